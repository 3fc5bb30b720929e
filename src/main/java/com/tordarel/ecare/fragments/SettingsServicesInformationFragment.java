/*
 * Shows the current subscriber's profile details (tariff, contract date, PUK, bill cycle, tax
 * number and account/subscriber ids) and lets the user start a tariff change once the server
 * confirms it is allowed. On resume, if no profile is held yet, a loader posts the profile
 * request. Its result is parsed into a ProfileInfo, stored on the App and drawn by
 * displayProfileInfo; otherwise the held profile is simply redrawn. The underlined tariff-change
 * link starts a second loader, whose answer either opens ChangeTariffFragment or shows an info
 * dialog with the reason. Both loaders are destroyed after delivering, and the host activity
 * receives scroll positions of the main scroll view while the fragment is resumed.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must implement OnScrollChangedCallback (enforced in onAttach) and is also cast to
 * MainActivity when closing the header menu or replacing this fragment.
 */
public class SettingsServicesInformationFragment extends Fragment {

    /**
     * The two ids keep the profile request and the tariff eligibility request apart in this
     * fragment's LoaderManager. Each loader is destroyed after its result, so reusing an id starts
     * a fresh request.
     */
    private static final int PROFILE_INFO_LOADER_ID = 0;
    private static final int TARIFF_OPTIONS_LOADER_ID = 1;

    private App app = App.getApplication();

    /**
     * Used only to post the error dialog out of the loader callback; onPause clears it, so a
     * dialog still queued at pause is never shown.
     */
    private Handler mHandler = new Handler();

    /**
     * Null until the first successful parse. In onResume, its nullness decides between loading the
     * profile from the server and just redrawing it.
     */
    private ProfileInfo mProfileInfo;
    private OnScrollChangedCallback mCallback;
    private Tracker mTracker;

    private View mProgressBar;

    /**
     * Read once when the fragment is constructed and used only for the tariff eligibility request.
     * The profile request and the mobile-number checks read getCurrentMsisdn at call time instead.
     */
    private String mUserMsisdn = App.getApplication().getReplacedUserMsisdn();

    private TextView taxNumberTextTextView;
    private TextView taxNumberTextView;
    private TextView changeTariffBtnTextView;
    private TextView contractDueDateTextTextView;
    private TextView contractDueDateTextView;
    private TextView tariffNameTextView;
    private TextView tariffNameTextTextView;
    private TextView pukTextView;
    private TextView pukTextTextView;
    private TextView banBenTextTextView;
    private TextView banBenTextView;
    private ScrollView mainScrollView;
    private TextView titleTextView;
    private TextView servicesInfoSettingsTitle;

    /**
     * Forwards every scroll of mainScrollView to the host with its current offsets. It is
     * registered in onResume and removed in onPause, so it only fires while the fragment is
     * resumed.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_settings_services_information, null);

        // Only the titles are set here; the data rows are filled later by displayProfileInfo, once
        // profile data exists.
        updateViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress bar is found from the window's root view, not this fragment's layout.
        // show/hide null-check it, and onPause hides it because it outlives this fragment's view.
        mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    private void updateViews(View view) {
        mainScrollView = view.findViewById(R.id.mainScrollView);

        titleTextView = view.findViewById(R.id.titleTextView);
        // All texts come from the App's key-based lookup through the private getString(String),
        // not from Android string resources.
        titleTextView.setText(getString("my_profile"));

        servicesInfoSettingsTitle = view.findViewById(R.id.servicesInfoSettingsTitle);
        servicesInfoSettingsTitle.setText(getString("services_info"));
    }

    /**
     * Builds a new ProfileInfo only when the response has a "ProfileInfo" object. Entries of
     * accountDetails are kept only if they have both itemName and itemValue and the value is
     * non-empty. For example, [{itemName:"a", itemValue:"x"}, {itemName:"b", itemValue:""}] yields
     * one item. A missing accountDetails array throws JSONException, which is only printed;
     * mProfileInfo then stays as it was and nothing is displayed.
     */
    private void parseProfileInfoResponse(JSONObject result) {
        try {
            ProfileInfo profileInfo = new ProfileInfo();
            if (result.has("ProfileInfo")) {
                JSONObject object = result.getJSONObject("ProfileInfo");

                JSONArray accountDetails = object.getJSONArray("accountDetails");
                for (int i = 0; i < accountDetails.length(); i++) {
                    // Reuses the outer variable for each entry; the "ProfileInfo" object is no
                    // longer needed once accountDetails has been read.
                    object = accountDetails.getJSONObject(i);
                    if (object.has("itemName") && object.has("itemValue") &&
                            !object.getString("itemValue").isEmpty()) {
                        ProfileInfo.ProfileInfoItem profileInfoItem = new ProfileInfo.ProfileInfoItem();
                        profileInfoItem.mName = object.getString("itemName");
                        profileInfoItem.mValue = object.getString("itemValue");
                        profileInfo.add(profileInfoItem);
                    }
                }

                // Must be assigned before displayProfileInfo, which iterates mProfileInfo. The
                // same list is also handed to the App.
                mProfileInfo = profileInfo;
                App.getApplication().setProfileInfo(mProfileInfo);

                displayProfileInfo();
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when the fragment has no view. It looks every view up again on each call, so
     * onResume can call it repeatedly with the held profile.
     */
    private void displayProfileInfo() {

        View view = getView();

        if (view != null) {

            taxNumberTextTextView = view.findViewById(R.id.taxNumberTextTextView);
            taxNumberTextTextView.setText(getString("txt_my_profile_edb"));

            taxNumberTextView = view.findViewById(R.id.taxNumberTextView);

            changeTariffBtnTextView = view.findViewById(R.id.changeTariffBtnTextView);
            String tariffChangeTitle1 = getString("tariff_change_title_1");
            SpannableString content = new SpannableString(tariffChangeTitle1);
            // Underlines the whole label, from index 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, tariffChangeTitle1.length(), 0);
            changeTariffBtnTextView.setText(content);

            // Each click closes the header menu and then calls initLoader. After an earlier
            // request has finished and been destroyed, this starts a new request; a click during a
            // running request reuses the existing loader.
            changeTariffBtnTextView.setOnClickListener((View v) -> {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                }
               LoaderManager.getInstance(SettingsServicesInformationFragment.this).initLoader(TARIFF_OPTIONS_LOADER_ID, null, mTariffsLoaderCallbacks);
            });

            // Tariff change is offered only when menu item "9.1.2" is visible for a mobile number
            boolean showTariffChangeMenuItem = App.getApplication().getMenuItemVisibilityForCurrentProfile(
                    "9.1.2") == 0
                    && Utils.isMobileNumber(App.getApplication().
                    getCurrentMsisdn());

            // GONE also removes the link from the layout, not just from sight.
            changeTariffBtnTextView.setVisibility(showTariffChangeMenuItem ? View.VISIBLE : View.GONE);

            contractDueDateTextTextView = view.findViewById(R.id.contractDueDateTextTextView);

            contractDueDateTextView = view.findViewById(R.id.contractDueDateTextView);

            tariffNameTextView = view.findViewById(R.id.tariffNameTextView);

            tariffNameTextTextView = view.findViewById(R.id.tariffNameTextTextView);

            // These three values are collected during the scan and applied afterwards. A row's
            // visibility depends on whether a value was found, or, for the bill cycle, on two
            // values together.
            String puk = "";
            String billCycleDate = "";
            String billCycle = "";
            // Item names are matched case-insensitively and also serve as label keys: the tariff
            // label is looked up with the item's own name. A later item with the same name
            // overwrites an earlier one, and unknown names are ignored.
            for (ProfileInfo.ProfileInfoItem item : mProfileInfo) {
                if (item.mName.equalsIgnoreCase("txt_my_profile_tariff_name")) {
                    tariffNameTextView.setText(item.mValue);
                    tariffNameTextTextView.setText(this.getString(item.mName));
                }
                else if (item.mName.equalsIgnoreCase("txt_my_profile_contract")) {

                    // The prepaid label is set first and then replaced by the contract label for
                    // any profile type other than PREPAID.
                    contractDueDateTextTextView.setText(this.getString("txt_my_profile_contract_pre_paid"));
                    contractDueDateTextView.setText(item.mValue);

                    if (!app.getProfileType().equals(ProfileType.PREPAID)) {
                        contractDueDateTextTextView.setText(this.getString("txt_my_profile_contract"));
                    }

                }
                else if (item.mName.equalsIgnoreCase("txt_my_profile_puk")) {

                    // The PUK is only kept for mobile numbers; otherwise puk stays empty and its
                    // row is hidden below.
                    if (Utils.isMobileNumber(App.getApplication().getCurrentMsisdn()))
                        puk = item.mValue;
                }
                else if (item.mName.equalsIgnoreCase("txt_my_profile_bill_cycle_date")) {
                    billCycleDate = item.mValue;
                }
                else if (item.mName.equalsIgnoreCase("txt_my_profile_bill_cycle")) {
                    billCycle = item.mValue;
                }
                else if (item.mName.equalsIgnoreCase("txt_my_profile_edb")) {
                    taxNumberTextTextView.setVisibility(View.VISIBLE);
                    taxNumberTextView.setVisibility(View.VISIBLE);
                    taxNumberTextView.setText(item.mValue);
                }
            }

            pukTextView = view.findViewById(R.id.pukTextView);

            pukTextTextView = view.findViewById(R.id.pukTextTextView);

            if (!puk.isEmpty()) {
                pukTextTextView.setText(this.getString("puk"));
                pukTextView.setText(puk);

                pukTextTextView.setVisibility(View.VISIBLE);
                pukTextView.setVisibility(View.VISIBLE);
            }
            else {
                pukTextTextView.setVisibility(View.GONE);
                pukTextView.setVisibility(View.GONE);
            }

            TextView billCycleTextTextView = view.findViewById(R.id.billCycleTextTextView);
            billCycleTextTextView.setText(this.getString("txt_my_profile_bill_cycle_date"));

            TextView billCycleTextView = view.findViewById(R.id.billCycleTextView);

            // The row is shown only when both the date and the cycle are non-empty, even though
            // only the date is displayed.
            if (!billCycleDate.isEmpty() && !billCycle.isEmpty()) {
                billCycleTextView.setText(billCycleDate);

                billCycleTextTextView.setVisibility(View.VISIBLE);
                billCycleTextView.setVisibility(View.VISIBLE);
            }
            else {
                billCycleTextTextView.setVisibility(View.GONE);
                billCycleTextView.setVisibility(View.GONE);
            }

            banBenTextTextView = view.findViewById(R.id.banBenTextTextView);
            banBenTextTextView.setText(this.getString("subscriber_number"));

            banBenTextView = view.findViewById(R.id.banBenTextView);

            String banId;

            // A null id is treated as "0", and "0" for either id hides the row. For example, ban
            // "12" and ben null hides it, while "12" and "34" shows "12 / 34 " with a trailing
            // space.
            if(App.getApplication().getBanId() == null) {
                banId = "0";
            } else {
                banId = App.getApplication().getBanId();
            }
            String benId;
            if(App.getApplication().getBenId() == null) {
                benId = "0";
            } else {
                benId = App.getApplication().getBenId();
            }

            if (!banId.equals("0") && !benId.equals("0")) {
                banBenTextView.setText(String.format("%s / %s ", banId, benId));

                banBenTextTextView.setVisibility(View.VISIBLE);
                banBenTextView.setVisibility(View.VISIBLE);
            } else {
                banBenTextTextView.setVisibility(View.GONE);
                banBenTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null descriptionId falls back to the generic failure key. Any other value, including a
     * server description passed from the profile callback, is itself used as a lookup key. Nothing
     * is shown without a FragmentManager.
     */
    private void displayErrorDialog(String descriptionId) {

        String description = descriptionId == null ? this.getString(
                "profile_info_request_failed") : this.getString(descriptionId);

        DialogFragment dialogFrag = InfoDialog.createInfoDialog(App.getApplication(),
                this.getString("mcare"), description);

        if (getFragmentManager() != null) {
            dialogFrag.show(getFragmentManager(), null);
        }
    }

    /**
     * Nothing happens when the fragment is detached from its activity.
     */
    private void replaceFragment(Fragment fragment) {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).replaceFragment(fragment, true);
        }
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
     * Overloads Fragment's resource getString with a String key that resolves through the App.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Attaching to a host without the callback fails immediately, so mCallback is non-null
        // between onAttach and onDetach.
        if (!(activity instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }
        mCallback = (OnScrollChangedCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mProfileInfo == null) {
            // initLoader returns the existing loader if one with this id is still alive, so a
            // resume during a running request does not send a second one.
            LoaderManager.getInstance(this).initLoader(PROFILE_INFO_LOADER_ID, null, mProfileInfoLoaderCallbacks);
            showProgressBar();
        } else {
            displayProfileInfo();
        }

        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports a position of 0,0 to the host right after registering, before any scroll event
        // arrives.
        mCallback.onScrollListener(mainScrollView, 0, 0);

        mTracker.setScreenName("Settings Services Information Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        // Drops any queued error dialog and stops scroll reports before pausing.
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        hideProgressBar();
        super.onPause();
    }

    /**
     * Handles the tariff eligibility check started from the tariff-change link.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mTariffsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
            // onCreateLoader runs only when no loader with this id exists, so the progress bar
            // appears only for a new request.
            showProgressBar();
            JSONObject params = new JSONObject();
            try {
                params.put("msisdn", mUserMsisdn);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(SettingsServicesInformationFragment.this.getActivity(),
                    "https://www.operator.example/mcarev3/api/api/ecare/allowTC", params);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject result) {
            // When the fragment is no longer added, the result is ignored and the destroyLoader
            // call at the end is skipped as well.
            if (!isAdded()) {
                return;
            }

            hideProgressBar();
            try {
                // An InvalidDataException from this call leads to the generic "service
                // unavailable" dialog in the outer catch.
                final ReturnInfo returnInfo = JsonUtils.extractReturnInfo(result);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    try {
                        JSONObject items =
                            result.getJSONObject("AllowTC");
                        // A missing AllowTC object or allowTariffChange flag throws inside this
                        // try; the generic catch only prints it, and no dialog is shown.
                        boolean allowTariffChange = items.getBoolean("allowTariffChange");
                        if (allowTariffChange) {
                            if (getActivity() != null)
                                ((MainActivity)getActivity()).closeHeaderNavigationMenu();

                            // Two analytics events are sent for the same press, one per event
                            // naming scheme, before navigating.
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Tariff change").setLabel("button press").setAction("Tariff_change_entry").build());
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("Tariff_change_option_clicked_GA4").build());
                            SettingsServicesInformationFragment.this.replaceFragment(new ChangeTariffFragment());
                        } else {
                            // The default message is kept unless statusMessage exactly equals one
                            // of the three server texts below; each of those selects a more
                            // specific message key.
                            String message = SettingsServicesInformationFragment.this.getString("tariff_change_not_allowed");
                            if (items.has("statusMessage")) {
                                String status = items.getString("statusMessage");
                                switch (status) {
                                    case "Tariff change was performed in last 30 days":
                                        message = SettingsServicesInformationFragment.this.getString("tariff_change_freeze_pop_up");
                                        break;

                                    case "Not available tariffs for this MSISDN":
                                        message = SettingsServicesInformationFragment.this.getString("tariff_change_highest_tariff");
                                        break;

                                    case "Subscriber has cb left less then 3 months":
                                        message = SettingsServicesInformationFragment.this.getString("tc_not_eligible");
                                        break;
                                }
                            }
                            InfoDialog.createInfoDialog(App.getApplication(),
                                    SettingsServicesInformationFragment.this.getString("mcare"), message)
                                    .show(SettingsServicesInformationFragment.this.getFragmentManager(), null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-OK return code shows the generic "service unavailable" dialog, not the
                    // server's description.
                    InfoDialog.createInfoDialog(App.getApplication(),
                            SettingsServicesInformationFragment.this.getString("mcare"),
                            SettingsServicesInformationFragment.this.getString("service_unavailable_northbound"))
                            .show(SettingsServicesInformationFragment.this.getFragmentManager(), null);
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                InfoDialog.createInfoDialog(App.getApplication(),
                        SettingsServicesInformationFragment.this.getString("mcare"),
                        SettingsServicesInformationFragment.this.getString("service_unavailable_northbound"))
                        .show(SettingsServicesInformationFragment.this.getFragmentManager(), null);
            }
            // Destroying the loader means the next click sends a new request instead of receiving
            // this cached result again.
            LoaderManager.getInstance(SettingsServicesInformationFragment.this).destroyLoader(TARIFF_OPTIONS_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {}
    };

    /**
     * Loads the profile for the current MSISDN, language and channel.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mProfileInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
            App app = App.getApplication();

            JSONObject params = new JSONObject();
            try {
                params.put("msisdn", app.getCurrentMsisdn());
                params.put("language", app.getLocale());
                params.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(SettingsServicesInformationFragment.this.getActivity(),
                    "https://www.operator.example/mcarev3/api/api/ecare/getProfileInfo", params);
            // Also shows the progress bar, which onResume has already shown; making it visible
            // twice has no extra effect.
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject result) {
            hideProgressBar();
            String description = null;
            // success means only that the return code was OK. If parsing then finds no
            // "ProfileInfo", or fails, nothing is displayed and no error dialog appears.
            boolean success = false;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(result);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                    parseProfileInfoResponse(result);
                }
                else {
                    // The server's description is later used as a string key in
                    // displayErrorDialog. If extractReturnInfo throws instead, description stays
                    // null and the generic message is used.
                    description = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // Display error dialog if any error occurred.
            if (!success) {
                final String error = description;
                // The dialog is posted to the handler instead of being shown inside the loader
                // callback. onPause discards it if it has not yet run.
                mHandler.post(() -> displayErrorDialog(error));
            }

            // Destroying the loader lets a later resume with no profile held start a fresh request
            // rather than receive this result again.
            LoaderManager.getInstance(SettingsServicesInformationFragment.this).destroyLoader(PROFILE_INFO_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {}
    };
}
