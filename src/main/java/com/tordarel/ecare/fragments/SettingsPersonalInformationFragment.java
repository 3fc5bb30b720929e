/*
 * Shows the signed-in user's profile and lets them change three things: the contact phone, the
 * contact email and the e-bill address. Each change starts in a ChoiseDialog whose result comes
 * back through onActivityResult. Requests run as HttpsAsyncTaskLoader loaders, each with its own
 * id and callback object. A contact change first checks the EMBG entered against the number, and
 * only then sends the update. An e-bill change is validated first, then activated, and on success
 * the profile is fetched again. Pending input is kept in fields between these steps, and dialogs
 * are posted through mHandler, which onPause clears.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.ProfileInfo;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requires a host activity that implements OnScrollChangedCallback, checked in onAttach. The host
 * must also be a MainActivity for the change links to work. Profile data is loaded once in
 * onResume and cached in mProfileInfo after that.
 */
public class SettingsPersonalInformationFragment extends Fragment {

    /**
     * Loader ids and dialog request codes share one numbering but are used separately. Ids go to
     * LoaderManager, and request codes are matched in onActivityResult. Each loader id must be
     * unique within this fragment's LoaderManager.
     */
    private static final int PROFILE_INFO_LOADER_ID = 0;
    private static final int PAPERLESS_BILL_CONFIRMATION_DIALOG_REQUEST_CODE = 1;
    private static final int PAPERLESS_BILL_ACTIVATE_LOADER_ID = 2;
    private static final int PAPERLESS_BILL_VALIDATE_LOADER_ID = 3;
    private static final int PAPERLESS_BILL_ACTIVATION_DIALOG_REQUEST_CODE = 4;
    private static final String PAPERLESS_BILL_ERROR_DIALOG_TAG = "paperless_bill_error_dialog";
    private static final String PAPERLESS_BILL_ACTIVATION_DIALOG_TAG = "paperless_bill_activation_dialog";
    private static final int UPDATE_CUSTOMER_DATA_REQUEST_CODE = 5;
    private static final int CHECK_EMBG_LOADER_ID = 6;
    private static final int UPDATE_CUSTOMER_DATA_LOADER_ID = 7;

    private App app = App.getApplication();
    /**
     * Pending contact-update input from the dialog. Set in onActivityResult, read by the EMBG
     * check and the update request, and reset to "" once either flow ends.
     */
    private String mContactEmbg;
    private String mContactPhone;
    private String mContactEmail;

    /**
     * Second step of a contact change: sends the new phone or email for this number and account.
     * Started only from mCheckEmbgForMsisdnCallback after the EMBG is accepted.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mUpdateCustomerDataCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("msisdn", app.getMsisdn());
                obj.put("banId", App.getApplication().getBanId());
                // Only non-empty values are sent. Because onActivityResult sets just one of phone
                // or email, the request normally carries a single contact field.
                if (mContactPhone != null && !mContactPhone.isEmpty()) {
                    obj.put("contactPhone", mContactPhone);
                }

                if (mContactEmail != null && !mContactEmail.isEmpty()) {
                    obj.put("contactEmail", mContactEmail);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/updateCustomerData", obj);
        }

        // Success means extractReturnInfo parsed the response and its code equals RETURN_CODE_OK.
        // Any parse failure counts as failure too.
        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject response) {
            boolean success = true;

            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(response);
                if (returnInfo.mReturnCode != ReturnInfo.RETURN_CODE_OK) {
                    success = false;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                success = false;
            }

            if (success) {

                // The phone is checked before the email, so if both were somehow set only the
                // phone dialog and phone event appear. If neither is set, no dialog is shown at
                // all.
                if (mContactPhone != null && !mContactPhone.isEmpty()) {
                    displayCustomerUpdateDialog("txt_my_profile_contact_phone", "successful_contact_phone_txt");

                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Povekje").setAction("MP_Update contact phone").setLabel("Successful").build());
                } else if (mContactEmail != null && !mContactEmail.isEmpty()) {
                    displayCustomerUpdateDialog("txt_my_profile_contact_email", "successful_contact_email_txt");


                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Povekje").setAction("MP_Update contact e-mail").setLabel("Successful").build());
                }

                // Clearing here keeps a later update from resending the old value, since
                // onCreateLoader reads these fields directly.
                mContactEmail = "";
                mContactPhone = "";
            } else {
                if (mContactPhone != null && !mContactPhone.isEmpty()) {
                    displayCustomerUpdateDialog("txt_my_profile_contact_phone", "service_unavailable_northbound");

                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Povekje").setAction("MP_Update contact phone").setLabel("Unsuccessful").build());
                } else if (mContactEmail != null && !mContactEmail.isEmpty()) {
                    displayCustomerUpdateDialog("txt_my_profile_contact_email", "service_unavailable_northbound");


                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Povekje").setAction("MP_Update contact e-mail").setLabel("Unsuccessful").build());
                }

                mContactEmail = "";
                mContactPhone = "";
            }

            // initLoader reuses an existing loader with the same id and can hand back its old
            // result. Destroying the loader here makes the next update build a fresh request.
            LoaderManager.getInstance(SettingsPersonalInformationFragment.this).destroyLoader(UPDATE_CUSTOMER_DATA_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };


    /**
     * First step of a contact change: asks the server whether mContactEmbg matches the current
     * number. The update is started only when the response reports it valid.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mCheckEmbgForMsisdnCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            JSONObject obj = new JSONObject();
            try {
                // This uses getCurrentMsisdn, while the update request uses getMsisdn. The two
                // checks may therefore name different numbers, depending on App.
                obj.put("msisdn", App.getApplication().getCurrentMsisdn());
                obj.put("lastEmbgNumbers", mContactEmbg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/checkEmbgForMsisdn", obj);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject response) {
            boolean success = true;

            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(response);
                if (returnInfo.mReturnCode != ReturnInfo.RETURN_CODE_OK) {
                    success = false;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                success = false;
            }

            if (success) {
                try {
                    // getJSONObject and getBoolean throw if either key is missing. That exception
                    // is logged at the catch below and ends in an error dialog, with no update.
                    boolean isValidEmbg = response.getJSONObject("GetTokenForCemSelfcare").getBoolean("validEmbgForMsisdn");
                    if (isValidEmbg) {
                        // The update loader is started from inside this callback. Its id differs
                        // from CHECK_EMBG_LOADER_ID, so it does not collide with the loader being
                        // finished.
                        LoaderManager.getInstance(SettingsPersonalInformationFragment.this).initLoader(UPDATE_CUSTOMER_DATA_LOADER_ID, null, mUpdateCustomerDataCallback);
                    } else {
                        // The EMBG is cleared after a rejection, so a later attempt has to enter
                        // it again. The pending phone and email are cleared as well.
                        mContactEmbg = "";
                        mContactEmail = "";
                        mContactPhone = "";

                        displayPaperlessBillErrorDialog(getString("e-bill_unsuccessful_activation_info"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
            }

            // Covers a bad return code, an unparsable response, and a missing or malformed
            // GetTokenForCemSelfcare block. All three clear the pending input and show the
            // service-unavailable message.
            if (!success) {
                mContactEmbg = "";
                mContactEmail = "";
                mContactPhone = "";
                // The dialog is posted, not shown directly, so the fragment transaction runs
                // outside the loader callback. onPause drops it if the fragment pauses first.
                mHandler.post(() -> displayPaperlessBillErrorDialog(getString("e-service_unavailable_northbound")));
            }

            // Destroyed for the same reason as the update loader: each new EMBG check must send a
            // new request, not reuse the last one.
            LoaderManager.getInstance(SettingsPersonalInformationFragment.this).destroyLoader(CHECK_EMBG_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Cached parsed profile. Null until the first successful load, and onResume uses null to
     * decide whether to fetch.
     */
    private ProfileInfo mProfileInfo;

    private TextView titleTextView;
    /**
     * Address and EMBG entered in the e-bill dialog. Both the validate and activate requests read
     * them when their loaders are created.
     */
    private String mPaperlessEmail;
    private String mPaperlessEmbg;
    private OnScrollChangedCallback mCallback;
    private ScrollView mainScrollView;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built it. onPause
     * removes every pending message.
     */
    private Handler mHandler = new Handler();
    /**
     * Captured once at construction. Later changes in App are not seen by the e-bill requests that
     * use it.
     */
    private String mUserMsisdn = App.getApplication().getReplacedUserMsisdn();
    private TextView usernameTextView;
    private TextView emailTextTextView;
    private TextView emailTextView;
    private TextView addressInvoiceTextTextView;
    private TextView addressInvoiceTextView;
    private RelativeLayout eBillLayout;
    private TextView eBillTextTextView;
    private TextView eBillTextView;
    private TextView contactNumberTextTextView;
    private TextView contactNumberTextView;
    private RelativeLayout contactEmailLayout;
    private TextView contactEmailTextTextView;
    private TextView contactEmailTextView;
    private TextView changeEBillAddressTextView;
    private TextView changeContactNumberTextView;
    private TextView changeContactEmailAddressTextView;
    private View mProgressBar;
    private RelativeLayout contactNumberLayout;
    private Tracker mTracker;

    private TextView personalInfoSettingsTitle;
    private TextView personalInfoSettingsDescription;

    /**
     * Forwards each scroll of mainScrollView to the host, so the host can react to this screen's
     * scroll position. Registered in onResume and removed in onPause.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's own root layout params are not resolved
        // against a parent.
        View v = inflater.inflate(R.layout.fragment_settings_personal_information, null);

        setupViews(v);

        return v;
    }

    /**
     * Sets only the static header texts. The profile fields are found and filled later in
     * displayProfileInfo, once data exists.
     */
    private void setupViews(View v) {
        mainScrollView = v.findViewById(R.id.mainScrollView);
        titleTextView = v.findViewById(R.id.titleTextView);
        titleTextView.setText(getString("my_profile"));

        personalInfoSettingsTitle = v.findViewById(R.id.personalInfoSettingsTitle);

        personalInfoSettingsDescription = v.findViewById(R.id.personalInfoSettingsDescription);
        personalInfoSettingsDescription.setText(getString("txt_personal_info_desc"));

        // Residential advanced and master profiles get one title and a visible description. Every
        // other profile type gets a different title with the description hidden.
        if (App.getApplication().getProfileType() == ProfileType.RESIDENTIAL_ADVANCED ||
                App.getApplication().getProfileType() == ProfileType.RESIDENTIAL_MASTER) {
            personalInfoSettingsTitle.setText(getString("personal_info_btn"));
            personalInfoSettingsDescription.setVisibility(View.VISIBLE);
        } else {
            personalInfoSettingsTitle.setText(getString("personal_info_btn_bus_prp"));
            personalInfoSettingsDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the profile for the current number, language and channel. A successful result is
     * parsed into mProfileInfo and the views.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mProfileInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App app = App.getApplication();
            JSONObject obj = new JSONObject();
            try {
                obj.put("msisdn", app.getCurrentMsisdn());
                obj.put("language", app.getLocale());
                obj.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/getProfileInfo", obj);
            // The progress bar is shown as the loader is created and hidden first thing in
            // onLoadFinished.
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject response) {
            hideProgressBar();
            String errorDescription = null;

            boolean success = true;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(response);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    parseProfileInfoResponse(response);
                } else {
                    success = false;
                    // The server's description is kept and later passed to getString as a text
                    // key. If it is null, displayErrorDialog falls back to a default key.
                    errorDescription = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                success = false;
            }

            if (!success) {
                final String fErrorDescription = errorDescription;
                mHandler.post(() -> displayErrorDialog(fErrorDescription));
            }

            // Destroyed so that a later initLoader, such as the one after e-bill activation,
            // fetches fresh data instead of replaying this result.
            LoaderManager.getInstance(SettingsPersonalInformationFragment.this).destroyLoader(PROFILE_INFO_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Final step of an e-bill change. It sends the chosen address and EMBG with
     * activateWithValidation set to false, because validation has already passed in
     * mPaperlessBillValidate.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mPaperlessBillActivate = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            JSONObject obj = new JSONObject();
            try {
                App app = App.getApplication();
                obj.put("email", mPaperlessEmail);
                obj.put("embg", mPaperlessEmbg);

                obj.put("activateWithValidation", false);

                obj.put("msisdn", mUserMsisdn);
                obj.put("language", app.getLocale());
                obj.put("channel", "mcare-Android");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The contract password, when App has one, is added after the main fields. That is why
            // it sits outside the try block.
            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), obj);

            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/activateEbill", obj);
            showProgressBar();

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject response) {
            hideProgressBar();

            String errorName = null;
            boolean success = true;

            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(response);
                if (returnInfo.mReturnCode != ReturnInfo.RETURN_CODE_OK) {
                    success = false;
                    errorName = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                success = false;
            }

            if (success) {
                try {
                    JSONObject paperlessData = response.getJSONObject("ActivateEbill");
                    final String responseCode = paperlessData.getString("responseCode");
                    // responseCode decides the dialog. "1" shows the success dialog, which also
                    // reloads the profile. "104" and "-1" map to their own messages, and any other
                    // value gets the generic unsuccessful text.
                    mHandler.post(() -> {
                        switch (responseCode) {
                            case "1":
                                // This post is nested inside an already posted runnable, so the
                                // success dialog runs one more message later, still subject to
                                // onPause clearing the queue.
                                mHandler.post(() -> displayPaperlessActivationSuccess(getString("e-bill_change_text_successful")));
                                break;
                            case "104":
                                displayPaperlessBillErrorDialog(getString("e-invalid_email_address"));
                                break;
                            case "-1":
                                displayPaperlessBillErrorDialog(getString("e-service_unavailable_northbound"));
                                break;
                            default:
                                displayPaperlessBillErrorDialog(getString("e-bill_unsuccessful_activation_info"));
                                break;
                        }

                        if (responseCode.equals("1"))
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Povekje").setLabel("Successful").setAction("Update e-bill email").build());
                        else
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Povekje").setLabel("Unsuccessful").setAction("Update e-bill email").build());
                    });
                } catch (Exception ex) {
                    // Any failure reading ActivateEbill or responseCode, such as a missing key,
                    // ends up here with the generic message.
                    mHandler.post(() -> displayPaperlessBillErrorDialog(getString("e-bill_unsuccessful_activation_info")));
                }
            } else {
                // errorName holds the server description and is used as a text key. Without one,
                // the fallback key is used. The lookup happens now, but the dialog is posted.
                if (errorName == null) {
                    errorName = "failed_to_change_paperless_state";
                }

                final String errorMessage = getString(errorName);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayPaperlessBillErrorDialog(errorMessage);
                    }
                });
            }

            LoaderManager.getInstance(SettingsPersonalInformationFragment.this).destroyLoader(PAPERLESS_BILL_ACTIVATE_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * First step of an e-bill change: asks the server to validate the address and EMBG from the
     * dialog. Only responseCode "1" moves on to activation.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mPaperlessBillValidate = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            JSONObject obj = new JSONObject();

            try {
                App app = App.getApplication();
                obj.put("embg", mPaperlessEmbg);
                obj.put("email", mPaperlessEmail);
                obj.put("msisdn", mUserMsisdn);
                obj.put("language", app.getLocale());
                obj.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), obj);

            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/validateEbill", obj);
            showProgressBar();

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject response) {
            hideProgressBar();

            boolean success = true;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(response);

                if (returnInfo.mReturnCode != ReturnInfo.RETURN_CODE_OK) {
                    success = false;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                success = false;
            }

            if (success) {
                try {
                    JSONObject paperlessData = response.getJSONObject("ValidateEbill");
                    final String responseCode = paperlessData.getString("responseCode");
                    mHandler.post(() -> {
                        switch (responseCode) {
                            case "103":
                                displayPaperlessBillErrorDialog(getString("e-bill_unsuccessful_activation_info"));
                                break;
                            case "104":
                                displayPaperlessBillErrorDialog(getString("e-invalid_email_address"));
                                break;
                            case "-1":
                                displayPaperlessBillErrorDialog(getString("e-service_unavailable_northbound"));
                                break;
                            case "1": {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("paperless_state", true);
                                // restartLoader drops any loader already using this id and creates
                                // a new one with mPaperlessBillActivate, so the activation request
                                // always starts fresh.
                                LoaderManager.getInstance(SettingsPersonalInformationFragment.this).restartLoader(PAPERLESS_BILL_ACTIVATE_LOADER_ID, bundle, mPaperlessBillActivate);
                                break;
                            }
                            default:
                                displayPaperlessBillErrorDialog(getString("e-bill_unsuccessful_activation_info"));
                                break;
                        }

                        // Every outcome except "1" is logged as an unsuccessful validation to both
                        // analytics trackers. Success is logged later by the activation step.
                        if (!responseCode.equals("1")) {
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("BM_Change ebill_unsuccessful validation").setAction("button_press").build());

                            FirebaseLogHelper.buttonPressEventWithCategory("BM_Change ebill_unsuccessful validation", "Povekje");
                        }
                    });
                } catch (Exception ex) {
                    mHandler.post(() -> displayPaperlessBillErrorDialog(getString("e-bill_unsuccessful_activation_info")));
                }
            } else {
                // A bad return code or an unreadable return info gives the generic unsuccessful
                // message, whatever the server described.
                final String errorMessage = getString("e-bill_unsuccessful_activation_info");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayPaperlessBillErrorDialog(errorMessage);
                    }
                });
            }

            LoaderManager.getInstance(SettingsPersonalInformationFragment.this).destroyLoader(PAPERLESS_BILL_VALIDATE_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Builds a new ProfileInfo from ProfileInfo.accountDetails and keeps only items with both a
     * name and a non-empty value. For example, {itemName:x, itemValue:""} is skipped.
     */
    private void parseProfileInfoResponse(JSONObject response) {
        try {
            ProfileInfo tempProfileInfo = new ProfileInfo();
            // If the key is absent, or parsing throws, mProfileInfo and App's copy stay as they
            // were, and displayProfileInfo is not called.
            if (response.has("ProfileInfo")) {
                JSONObject profileInfo = response.getJSONObject("ProfileInfo");
                JSONArray accountDetails = profileInfo.getJSONArray("accountDetails");
                for (int i = 0; i < accountDetails.length(); i++) {
                    JSONObject detailItem = accountDetails.getJSONObject(i);
                    if (detailItem.has("itemName") &&
                            detailItem.has("itemValue") &&
                            !detailItem.getString("itemValue").isEmpty()) {
                        ProfileInfo.ProfileInfoItem item = new ProfileInfo.ProfileInfoItem();
                        item.mName = detailItem.getString("itemName");
                        item.mValue = detailItem.getString("itemValue");
                        tempProfileInfo.add(item);
                    }
                }

                // Stored both here and in App, then displayed. displayProfileInfo iterates
                // mProfileInfo, so it must be set first.
                mProfileInfo = tempProfileInfo;
                App.getApplication().setProfileInfo(tempProfileInfo);

                displayProfileInfo();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds and fills all profile views. It needs mProfileInfo to be non-null, which holds for
     * both callers: onResume checks it, and parseProfileInfoResponse sets it first. It does
     * nothing once the view is gone.
     */
    private void displayProfileInfo() {
        View v = getView();
        if (v != null) {
            usernameTextView = v.findViewById(R.id.usernameTextView);

            emailTextTextView = v.findViewById(R.id.emailTextTextView);
            emailTextTextView.setText(getString("txt_my_profile_email"));
            emailTextView = v.findViewById(R.id.emailTextView);

            addressInvoiceTextTextView = v.findViewById(R.id.addressInvoiceTextTextView);
            addressInvoiceTextTextView.setText(getString("invoice_adress"));
            addressInvoiceTextView = v.findViewById(R.id.addressInvoiceTextView);

            eBillLayout = v.findViewById(R.id.eBilLayout);
            eBillTextTextView = v.findViewById(R.id.eBillTextTextView);
            eBillTextTextView.setText(getString("txt_my_profile_ebill"));
            eBillTextView = v.findViewById(R.id.eBillTextView);
            changeEBillAddressTextView = v.findViewById(R.id.changeEBillAddressTextView);
            changeEBillAddressTextView.setText(getString("btn_update_personal_info"));
            changeEBillAddressTextView.setPaintFlags(changeEBillAddressTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // The link's visibility comes straight from App's menu-item visibility for the current
            // profile, under the key "9.1.1".
            changeEBillAddressTextView.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("9.1.1"));

            // Each change link closes the host's header navigation menu first, which relies on the
            // host being a MainActivity, and then opens its own dialog.
            changeEBillAddressTextView.setOnClickListener(v1 -> {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                }

                changeEBillClicked();
            });

            contactNumberLayout = v.findViewById(R.id.contactNumberLayout);
            // Any result other than VISIBLE from App, including INVISIBLE, is turned into GONE, so
            // hidden rows take no space.
            boolean isContactNumberVisible = App.getApplication().getMenuItemVisibilityForCurrentProfile("9.11.3") == View.VISIBLE;
            contactNumberLayout.setVisibility(isContactNumberVisible ? View.VISIBLE : View.GONE);
            contactNumberTextTextView = v.findViewById(R.id.contactNumberTextTextView);
            contactNumberTextTextView.setText(getString("txt_my_profile_contact_phone"));
            contactNumberTextView = v.findViewById(R.id.contactNumberTextView);

            changeContactNumberTextView = v.findViewById(R.id.changeContactNumberTextView);
            changeContactNumberTextView.setText(getString("btn_update_personal_info"));
            changeContactNumberTextView.setPaintFlags(changeContactNumberTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            boolean isChangeContactNumberVisible = App.getApplication().getMenuItemVisibilityForCurrentProfile("9.11.1") == View.VISIBLE;
            changeContactNumberTextView.setVisibility(isChangeContactNumberVisible ? View.VISIBLE : View.GONE);
            changeContactNumberTextView.setOnClickListener(v12 -> {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                }

                changeContactPhoneClicked();
            });

            boolean isContactEmailVisible = App.getApplication().getMenuItemVisibilityForCurrentProfile("9.11.4") == View.VISIBLE;
            contactEmailLayout = v.findViewById(R.id.contactEmailLayout);
            contactEmailLayout.setVisibility(isContactEmailVisible ? View.VISIBLE : View.GONE);
            contactEmailTextTextView = v.findViewById(R.id.contactEmailTextTextView);
            contactEmailTextTextView.setText(getString("txt_my_profile_contact_email"));
            contactEmailTextView = v.findViewById(R.id.contactEmailTextView);

            changeContactEmailAddressTextView = v.findViewById(R.id.changeContactEmailAddressTextView);
            changeContactEmailAddressTextView.setText(getString("btn_update_personal_info"));
            changeContactEmailAddressTextView.setPaintFlags(changeEBillAddressTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            boolean isChangeContactEmailVisible = App.getApplication().getMenuItemVisibilityForCurrentProfile("9.11.2") == View.VISIBLE;
            changeContactEmailAddressTextView.setVisibility(isChangeContactEmailVisible ? View.VISIBLE : View.GONE);
            changeContactEmailAddressTextView.setOnClickListener(v13 -> {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                }

                changeContactEmailClicked();
            });

            // Default to empty strings, so a field missing from the profile leads to a hidden row
            // or the placeholder text below, never a null.
            String name = "";
            String surname = "";
            String email = "";
            String ebill = "";
            String contactPhone = "";
            String contactEmail = "";
            String street = "";
            String number = "";
            String zip = "";
            String city = "";

            // Item names are matched case-insensitively. If a name appears more than once, the
            // last value wins.
            for (ProfileInfo.ProfileInfoItem item : mProfileInfo) {
                if (item.mName.equalsIgnoreCase("txt_my_profile_name")) {
                    name = item.mValue;
                } else if (item.mName.equalsIgnoreCase("txt_my_profile_surname")) {
                    surname = item.mValue;
                } else if (item.mName.equalsIgnoreCase("txt_my_profile_email")) {
                    email = item.mValue;
                    // Mask the local part, keeping its first three and last characters
                    String[] emailParts = email.split("@");
                    if (emailParts.length > 1 && emailParts[0].length() > 4) {
                        String part1 = emailParts[0].substring(0, 3);
                        char part2 = emailParts[0].charAt(emailParts[0].length() - 1);

                        for (int i = 0; i < emailParts[0].length() - 4; i++) {
                            part1 += "*";
                        }

                        // Only the text right after the first "@" is kept as the domain. Anything
                        // after a second "@" is dropped.
                        email = part1 + part2 + "@" + emailParts[1];
                    }
                } else if (item.mName.equalsIgnoreCase("txt_my_profile_ebill")) {
                    ebill = item.mValue;
                } else if (item.mName.equalsIgnoreCase("txt_my_profile_contact_phone")) {
                    contactPhone = item.mValue;
                } else if (item.mName.equalsIgnoreCase("txt_my_profile_contact_email")) {
                    contactEmail = item.mValue;
                } else if (item.mName.equalsIgnoreCase("txt_my_profile_address_street")) {
                    street = item.mValue;
                } else if (item.mName.equalsIgnoreCase("txt_my_profile_address_number")) {
                    number = item.mValue;
                } else if (item.mName.equalsIgnoreCase("txt_my_profile_city")) {
                    city = item.mValue;
                } else if (item.mName.equalsIgnoreCase("txt_my_profile_zip")) {
                    zip = item.mValue;
                }
            }

            // Name and surname are trimmed and joined with one space. If both are missing, the
            // result is a single space.
            usernameTextView.setText(String.format("%s %s", name.trim(), surname.trim()));
            if (!email.isEmpty()) {
                emailTextView.setText(email);
            } else {
                emailTextTextView.setVisibility(View.GONE);
                emailTextView.setVisibility(View.GONE);
            }

            // The e-bill row's visibility is set both ways here. A reload can therefore show or
            // hide it to match the latest data.
            if (!ebill.isEmpty()) {
                eBillTextView.setText(ebill);

                eBillLayout.setVisibility(View.VISIBLE);
            } else {
                eBillLayout.setVisibility(View.GONE);
            }

            // Empty contact phone or email shows the empty_info_field text instead of hiding the
            // row, so the change link stays reachable.
            if (!contactPhone.isEmpty()) {
                contactNumberTextView.setText(contactPhone);
            } else {
                contactNumberTextView.setText(getString("empty_info_field"));
            }

            if (!contactEmail.isEmpty()) {
                contactEmailTextView.setText(contactEmail);
            } else {
                contactEmailTextView.setText(getString("empty_info_field"));
            }

            // Shown only when a street exists, in the form "street number zip, city". For example
            // "Main 5 1000, Town". Other parts may be blank, which leaves extra spaces.
            if (!street.isEmpty()) {
                String address = String.format("%s %s %s, %s", street, number, zip, city);
                addressInvoiceTextView.setText(address);
            } else {
                addressInvoiceTextTextView.setVisibility(View.GONE);
                addressInvoiceTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The last argument is true for the phone dialog and false for the email one. Both report to
     * UPDATE_CUSTOMER_DATA_REQUEST_CODE, and onActivityResult reads whichever extra comes back.
     */
    private void changeContactPhoneClicked() {
        DialogFragment dialogFragment = ChoiseDialog.createPaperlessBillDialog(getString("txt_my_profile_contact_phone"),
                getString("txt_my_profile_contact_number_info"), getString("txt_my_profile_contact_number_verify"),
                getString("btn_update_personal_info"), getString("cancel"), true);
        // The target fragment and request code route the dialog's result back to this fragment's
        // onActivityResult.
        dialogFragment.setTargetFragment(SettingsPersonalInformationFragment.this, UPDATE_CUSTOMER_DATA_REQUEST_CODE);
        if (getFragmentManager() != null) {
            dialogFragment.show(getFragmentManager(), null);
        }
    }


    private void changeContactEmailClicked() {
        DialogFragment dialogFragment = ChoiseDialog.createPaperlessBillDialog(getString("txt_my_profile_contact_email"),
                getString("txt_my_profile_contact_email_info"), getString("txt_my_profile_contact_email_verify"),
                getString("btn_update_personal_info"), getString("cancel"), false);
        dialogFragment.setTargetFragment(SettingsPersonalInformationFragment.this, UPDATE_CUSTOMER_DATA_REQUEST_CODE);
        if (getFragmentManager() != null) {
            dialogFragment.show(getFragmentManager(), null);
        }
    }

    /**
     * Logs the tap to both analytics trackers, then opens the e-bill dialog. Its result arrives
     * under PAPERLESS_BILL_CONFIRMATION_DIALOG_REQUEST_CODE.
     */
    private void changeEBillClicked() {
        mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("BM_Change ebill").setAction("button_press").build());

        FirebaseLogHelper.buttonPressEventWithCategory("BM_Change ebill", "Povekje");

        DialogFragment dialogFragment = ChoiseDialog.createPaperlessBillDialog(getString("paperless_bill"),
                getString("e-bill_change_text"), getString("e-bill_verification"), getString("e-bill_change_button"),
                getString("cancel"), false);
        dialogFragment.setTargetFragment(SettingsPersonalInformationFragment.this, PAPERLESS_BILL_CONFIRMATION_DIALOG_REQUEST_CODE);
        if (getFragmentManager() != null) {
            dialogFragment.show(getFragmentManager(), null);
        }
    }

    /**
     * Starts e-bill validation with mPaperlessEmail and mPaperlessEmbg, which must already be set
     * by onActivityResult. The bundle passed here is not read by onCreateLoader.
     */
    private void onEmailEBill() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("paperless_state", true);

        LoaderManager.getInstance(this).restartLoader(PAPERLESS_BILL_ACTIVATE_LOADER_ID, bundle, mPaperlessBillValidate);
    }

    /**
     * If an error dialog with this tag is already shown, a new message is dropped instead of
     * stacking a second dialog.
     */
    private void displayPaperlessBillErrorDialog(String message) {
        if (getFragmentManager() != null) {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(PAPERLESS_BILL_ERROR_DIALOG_TAG);
            if (dialog != null) {
                return;
            }

            dialog = ChoiseDialog.createOkDialog(App.getApplication(), message);
            dialog.show(getFragmentManager(), PAPERLESS_BILL_ERROR_DIALOG_TAG);
        }
    }

    /**
     * Besides the dialog, this reloads the profile so the new e-bill address appears. The reload
     * only happens when no success dialog is already showing and a FragmentManager exists.
     */
    private void displayPaperlessActivationSuccess(String message) {
        if (getFragmentManager() != null) {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(PAPERLESS_BILL_ACTIVATION_DIALOG_TAG);
            if (dialog != null) {
                return;
            }

            dialog = ChoiseDialog.createOkDialog(App.getApplication(), message);
            dialog.setTargetFragment(SettingsPersonalInformationFragment.this, PAPERLESS_BILL_ACTIVATION_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), PAPERLESS_BILL_ACTIVATION_DIALOG_TAG);

            // Works only because the profile loader was destroyed after its last result. Otherwise
            // initLoader would reuse that loader and its old data.
            LoaderManager.getInstance(SettingsPersonalInformationFragment.this).initLoader(PROFILE_INFO_LOADER_ID, null, mProfileInfoLoaderCallbacks);
            showProgressBar();
        }
    }

    /**
     * errorName is a text key, not display text. A null key falls back to the generic
     * profile-request failure message.
     */
    private void displayErrorDialog(String errorName) {
        if (errorName == null) {
            errorName = "profile_info_request_failed";
        }

        DialogFragment errorDialog = InfoDialog.createInfoDialog(App.getApplication(),
                getString("mcare"), getString(errorName));
        if (getFragmentManager() != null) {
            errorDialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Both arguments are text keys looked up with getString. For example,
     * ("txt_my_profile_contact_phone", "successful_contact_phone_txt").
     */
    private void displayCustomerUpdateDialog(String titleKey, String messageKey) {
        DialogFragment errorDialog = InfoDialog.createInfoDialog(App.getApplication(),
                getString(titleKey), getString(messageKey));
        if (getFragmentManager() != null) {
            errorDialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Fails fast when the host does not implement OnScrollChangedCallback, because onResume and
     * the scroll listener call mCallback without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }

        mCallback = (OnScrollChangedCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment no longer holds on to the activity.
        mCallback = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress bar is looked up from the root view, so it can live outside this fragment's
        // layout. show and hide do nothing if it is not found.
        mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tracker is fetched here, before any view or loader exists, because the loader
        // callbacks and click handlers use it without a null check.
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();

        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Sends a 0,0 scroll position at once, so the host updates for this screen even before the
        // user scrolls.
        mCallback.onScrollListener(mainScrollView, 0, 0);

        mTracker.setScreenName("Settings Personal Information Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Fetches only on the first resume, or after a failed first load. Later resumes redraw
        // from the cache without a network call.
        if (mProfileInfo == null) {
            LoaderManager.getInstance(this).initLoader(PROFILE_INFO_LOADER_ID, null, mProfileInfoLoaderCallbacks);
            showProgressBar();
        } else {
            displayProfileInfo();
        }
    }

    @Override
    public void onPause() {
        // Removes every queued dialog and tracker runnable. A result that lands during a pause is
        // therefore not shown when the fragment resumes.
        mHandler.removeCallbacksAndMessages(null);

        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        hideProgressBar();
        super.onPause();
    }

    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up display text by key name through App, rather than through the fragment's resource
     * ids.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 0 with the needed extras is acted on. Anything else, such as a
        // dismissed dialog, is ignored and leaves the pending fields untouched.
        switch (requestCode) {
            case PAPERLESS_BILL_CONFIRMATION_DIALOG_REQUEST_CODE:
                if (resultCode == 0 && data != null && data.getStringExtra("email") != null) {
                    // Both email and EMBG must be present before the e-bill flow starts. A result
                    // missing either one is ignored.
                    if (data.getStringExtra("embg") != null) {
                        mPaperlessEmail = data.getStringExtra("email");
                        mPaperlessEmbg = data.getStringExtra("embg");

                        onEmailEBill();
                    }
                }

                break;
            case UPDATE_CUSTOMER_DATA_REQUEST_CODE:
                // The EMBG is required for a contact change. The email extra is checked before the
                // phone extra, so if both were present only the email would be updated.
                if (resultCode == 0 && data != null && data.getStringExtra("embg") != null) {
                    mContactEmbg = data.getStringExtra("embg");

                    if (data.getStringExtra("email") != null) {
                        mContactEmail = data.getStringExtra("email");
                    } else if (data.getStringExtra("phone") != null) {
                        mContactPhone = data.getStringExtra("phone");
                    }

                    // If the check loader with this id still existed, initLoader would reuse it.
                    // Its callback destroys it after each result, so each confirmed dialog sends a
                    // new check.
                    LoaderManager.getInstance(SettingsPersonalInformationFragment.this).initLoader(CHECK_EMBG_LOADER_ID, null, mCheckEmbgForMsisdnCallback);
                }

                break;

        }
    }
}
