/*
 * Lists the subscribable service options and drives activating, deactivating, changing plan and
 * recovering the account for them. Each resume loads options in two passes through one loader id:
 * first the active options, which are flagged active and recorded on the application object, then
 * the rest, after which the whole list goes to the adapter. A tap stores the option, picks a mode
 * from its state, whether another option is active and whether the MSISDN is fixed, then shows a
 * yes/no dialog. Its result, via onActivityResult, either submits the status change at once or
 * first shows a form for MSISDN or email. Server results arrive through loader callbacks or the
 * activation listener and end in info or error dialogs, with the shared mode field choosing their
 * texts.
 */
package com.tordarel.ecare.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.NetflixOptionsAdapter;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.ui.BoldSerifTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.RegularSerifTextView;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's click listener so that taps on list rows come back into
 * onNetflixOptionClick.
 */
public class NetflixFragment extends Fragment implements NetflixOptionsAdapter.OnClickListener {

    /**
     * Targets the error dialogs; onActivityResult has no case for it, so their results fall
     * through to the default branch.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 99;
    /**
     * Request code of the yes/no dialog; a result code of 0 for it is treated as confirmation and
     * starts the chosen action.
     */
    private static final int ACTIVATE_DIALOG_REQUEST_CODE = 1;
    /**
     * Serves both as the request code of the success dialog and as the result code that triggers
     * an account status refresh.
     */
    private static final int OPEN_ACCOUNT_STATUS_CODE = 2;
    /**
     * Carries posted dialog work; its queue is cleared in onPause and onDestroy, so a dialog
     * posted after the screen stops being resumed is dropped.
     */
    private final Handler mHandler = new Handler();
    private RecyclerView netflixOptionsRecyclerView;
    private LinearLayout accountRecoveryLayout;
    private NestedScrollView nestedScrollView;
    private BoldSerifTextView netflixTitle;
    /**
     * Rebuilt empty on every resume and filled across both load passes, so active options always
     * precede the others in the list.
     */
    private ArrayList<Option> netflixOptions;
    /**
     * Loader id for activation requests made by setOptionStatus.
     */
    private static final int LOADER_ID = 0;
    /**
     * Reused for both load passes; the callback destroys the loader after each result so the next
     * initLoader builds a fresh one that reads the current pass flag.
     */
    private static final int NETFLIX_LOADER_ID = 3;
    /**
     * Loader id for the account recovery request, which reads the MSISDN from the form field when
     * the loader is created.
     */
    private static final int ACCOUNT_RECOVERY_LOADER_ID = 4;
    /**
     * Holds the last title delivered by the activation listener; displayErrorDialog resolves it as
     * a resource name or falls back to "mcare" when empty, and the fallback is written back into
     * the field.
     */
    private String dialogHeader = "";

    private LinearLayout accountEnterInfoLayout;
    private BoldSerifTextView accountEnterInfoTitle;
    private TextView accountEnterInfoDescription;
    private TextView accountSendToTextView;
    private EditText accountEnterInfoEditText;
    private ImageView accountEnterInfoInvalidEmailImg;
    private RegularSerifTextView accountSendInfoButton;

    /**
     * Set by onNetflixOptionClick and read after dialogs return, by setOptionStatus and by the
     * recovery button.
     */
    private Option selectedOption;
    private View mProgressBar;

    public static NetflixFragment newInstance() {
        return new NetflixFragment();
    }

    /**
     * Attaches an empty arguments bundle; getArguments is passed to the loaders, but their
     * onCreateLoader methods never read it, so instances from newInstance behave the same.
     */
    public static NetflixFragment create() {
        NetflixFragment fragment = newInstance();

        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * The ACTIVE modes mean an inactive option is being switched on and the DEACTIVATED modes mean
     * an active one is being switched off; a _FIX suffix marks that the application reports the
     * MSISDN as fixed.
     */
    private enum NetflixOptionMode {
        NETFLIX_ACTIVE,
        NETFLIX_ACTIVE_FIX,
        NETFLIX_DEACTIVATED,
        NETFLIX_DEACTIVATED_FIX,
        NETFLIX_ACCOUNT_RECOVERY,
        NETFLIX_CHANGE_PLAN,
    }

    private NetflixOptionMode netflixOptionMode;

    public NetflixFragment() {
        // Required empty public constructor
    }

    /**
     * Inflating with a null parent means the layout root gets no layout params from the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.netflix_fragment, null, false);

        setupViews(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up from the root of the view hierarchy rather than this fragment's layout; it
        // must be set before onResume starts the first load, because onCreateLoader shows it.
        mProgressBar = view.getRootView().findViewById(R.id.progress_bar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the pass flag and the list means every return to the screen reloads both
        // passes from scratch instead of appending duplicates.
        getActiveOptions = true;
        netflixOptions = new ArrayList<>();
        getNetflixOptions();
    }

    private void setupViews(View parent) {
        nestedScrollView = parent.findViewById(R.id.netflix_scroll_view);
        netflixTitle = parent.findViewById(R.id.netflix_title);
        netflixTitle.setText(getString("netflix_paketi_sub"));

        ImageView backArrow = parent.findViewById(R.id.netflix_back_arrow);
        // Back first closes the entry form and returns to the list with its title; only when the
        // form is hidden is back passed on to the activity.
        backArrow.setOnClickListener(v -> {
            if (accountEnterInfoLayout.getVisibility() == View.VISIBLE) {
                accountEnterInfoLayout.setVisibility(View.GONE);
                nestedScrollView.setVisibility(View.VISIBLE);
                netflixTitle.setText(getString("netflix_paketi_sub"));
            } else if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        setupRecyclerView(parent);

        accountRecoveryLayout = parent.findViewById(R.id.netflix_account_recovery_layout);
        TextView netflixAccountRecoveryTitle = parent.findViewById(R.id.netflix_account_recovery_title);
        netflixAccountRecoveryTitle.setText(getString("recovery_title"));
        TextView netflixAccountRecoveryDesc = parent.findViewById(R.id.netflix_account_recovery_desc);
        netflixAccountRecoveryDesc.setText(getString("recovery"));
        RegularSerifTextView netflixAccountRecoveryButton = parent.findViewById(R.id.netflix_account_recovery_button);
        netflixAccountRecoveryButton.setText(getString("btn_recovery"));
        // Recovery mode is chosen before the other flags and never reads the option, so this works
        // even before any option has been tapped and selectedOption is still null.
        netflixAccountRecoveryButton.setOnClickListener(v -> {
            setNetflixOptionMode(selectedOption, false, true);
            showAccountEnterUserInfoLayout();
        });

        accountEnterInfoLayout = parent.findViewById(R.id.netflix_account_enter_info_layout);
        accountEnterInfoTitle = parent.findViewById(R.id.netflix_account_enter_info_title);
        accountEnterInfoDescription = parent.findViewById(R.id.netflix_account_enter_info_desc);
        accountSendToTextView = parent.findViewById(R.id.netflix_account_enter_info_send_to);
        accountEnterInfoEditText = parent.findViewById(R.id.netflix_account_enter_info_edit_text);
        accountEnterInfoInvalidEmailImg = parent.findViewById(R.id.netflix_edit_text_invalid_email_img);
        accountSendInfoButton = parent.findViewById(R.id.netflix_account_send_info_button);
    }

    private void setupRecyclerView(View parent) {
        netflixOptionsRecyclerView = parent.findViewById(R.id.netflix_plans_recycler_view);
        netflixOptionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    }

    /**
     * Shared entry form for activation and recovery; the mode set beforehand decides texts, field
     * content and what the send button does, so setNetflixOptionMode must run first.
     */
    private void showAccountEnterUserInfoLayout() {
        boolean isActiveFix = getNetflixOptionMode() == NetflixOptionMode.NETFLIX_ACTIVE_FIX;
        boolean isAccountRecovery = getNetflixOptionMode() == NetflixOptionMode.NETFLIX_ACCOUNT_RECOVERY;
        accountEnterInfoInvalidEmailImg.setVisibility(View.GONE);
        netflixTitle.setText(getString("netflix"));

        String infoTitle = getString("recovery_number_sub");
        String infoDescription = getString("recovery_number");
        // Recovery keeps the recovery texts; otherwise fixed activation and plain activation each
        // get their own title and description pair.
        if (!isAccountRecovery) {
            if (!isActiveFix) {
                infoTitle = getString("netflix_activate_sub");
                infoDescription = getString("netflix_activate");
            } else {
                infoTitle = getString("netflix_activate_sub_fix");
                infoDescription = getString("netflix_activate_fix");
            }
        }
        accountEnterInfoTitle.setText(infoTitle);
        accountEnterInfoDescription.setText(infoDescription);

        String sendToText = getString(isActiveFix ? "netflix_number_sms_fix" : "netflix_number_sms");
        accountSendToTextView.setText(sendToText);
        // Recovery hides the send-to line, so its text set above only shows in the activation
        // modes.
        if (isAccountRecovery) {
            accountSendToTextView.setVisibility(View.GONE);
        } else {
            accountSendToTextView.setVisibility(View.VISIBLE);
        }

        // Recovery pre-fills the MSISDN in an editable numeric field; plain activation pre-fills
        // it with TYPE_NULL input; fixed activation takes free text for an email and leaves
        // whatever text the field already holds.
        if (isAccountRecovery) {
            accountEnterInfoEditText.setText(App.getApplication().getMsisdn());
            accountEnterInfoEditText.setHint("389XXxxxxxx");
            accountEnterInfoEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (!isActiveFix) {
            accountEnterInfoEditText.setText(App.getApplication().getMsisdn());
            accountEnterInfoEditText.setInputType(InputType.TYPE_NULL);
        } else {
            accountEnterInfoEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        accountSendInfoButton.setText(getString("button_contract_pass"));
        // The lambda captures the two flags computed on entry, so the button keeps acting for the
        // mode in force when the form was shown.
        accountSendInfoButton.setOnClickListener(view -> {
            if (isAccountRecovery) {
                requestAccountRecoveryLink();
            } else if (isActiveFix) {
                // Only fixed activation validates the field as an email; an invalid entry shows
                // the warning icon and sends nothing.
                if (isValidEmail(accountEnterInfoEditText.getText().toString())) {
                    accountEnterInfoInvalidEmailImg.setVisibility(View.GONE);
                    setOptionStatus(selectedOption);
                } else {
                    accountEnterInfoInvalidEmailImg.setVisibility(View.VISIBLE);
                }
            } else {
                setOptionStatus(selectedOption);
            }
        });

        // Swaps the list for the form; the back arrow reverses this swap.
        nestedScrollView.setVisibility(View.GONE);
        accountEnterInfoLayout.setVisibility(View.VISIBLE);
    }

    private void getNetflixOptions() {
        // Whether the active or the remaining options are fetched depends on getActiveOptions at
        // the time the loader is created.
        LoaderManager.getInstance(this).initLoader(NETFLIX_LOADER_ID, getArguments(), mLoaderNetflixOptionsCallback);
    }

    /**
     * Leaves the previous adapter and recovery layout untouched when nothing was loaded or the
     * views are not yet built.
     */
    private void displayNetflixOptions() {
        if (netflixOptions == null || netflixOptions.isEmpty() || netflixOptionsRecyclerView == null) {
            return;
        }

        NetflixOptionsAdapter netflixOptionsAdapter = new NetflixOptionsAdapter(getContext(), netflixOptions, this);
        netflixOptionsRecyclerView.setAdapter(netflixOptionsAdapter);

        // The recovery offer shows only when the first pass recorded an active option on the
        // application object.
        accountRecoveryLayout.setVisibility(App.getApplication().getActiveNetflixOption() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Priority is recovery, then plan change, then the option's own state; for example an inactive
     * option with a fixed MSISDN gives NETFLIX_ACTIVE_FIX, while an active one without it gives
     * NETFLIX_DEACTIVATED.
     */
    private void setNetflixOptionMode(Option selectedOption, boolean isChangePlan, boolean isAccountRecovery) {
        boolean isMsisdnFixed = App.getApplication().isMsisdnFixed();
        if (isAccountRecovery) {
            netflixOptionMode = NetflixOptionMode.NETFLIX_ACCOUNT_RECOVERY;
        } else if (isChangePlan) {
            netflixOptionMode = NetflixOptionMode.NETFLIX_CHANGE_PLAN;
        } else if (selectedOption.isNetflixOptionActive) {
            if (isMsisdnFixed) {
                netflixOptionMode = NetflixOptionMode.NETFLIX_DEACTIVATED_FIX;
            } else {
                netflixOptionMode = NetflixOptionMode.NETFLIX_DEACTIVATED;
            }
        } else {
            if (isMsisdnFixed) {
                netflixOptionMode = NetflixOptionMode.NETFLIX_ACTIVE_FIX;
            } else {
                netflixOptionMode = NetflixOptionMode.NETFLIX_ACTIVE;
            }
        }
    }

    private NetflixOptionMode getNetflixOptionMode() {
        return netflixOptionMode;
    }

    /**
     * Returns a resource name rather than text, which showSuccessfulActivationDialog resolves; for
     * example NETFLIX_CHANGE_PLAN with success and a fixed MSISDN yields "netflix_succes_sub_fix",
     * and the other modes return the given value unchanged.
     */
    private String getResponseTitle(String serverResponse, boolean isHttpSessionNew) {
        switch (getNetflixOptionMode()) {
            case NETFLIX_ACTIVE:
                return !isHttpSessionNew ? "netflix_unsuccesful_sub" : "netflix_succes_sub";
            case NETFLIX_ACTIVE_FIX:
                return !isHttpSessionNew ? "netflix_unsuccesful_sub" : "netflix_succes_sub_fix";
            case NETFLIX_CHANGE_PLAN:
                if (isHttpSessionNew) {
                    return !App.getApplication().isMsisdnFixed() ? "netflix_succes_sub" : "netflix_succes_sub_fix";
                } else {
                    return "netflix_unsuccesful_sub";
                }
            default:
                return serverResponse;
        }
    }

    /**
     * Same mode switch as getResponseTitle but returns resolved text; modes without a case, such
     * as the deactivations, keep the server's message.
     */
    private String getResponseMsg(String serverResponse, boolean isHttpSessionNew) {
        switch (getNetflixOptionMode()) {
            case NETFLIX_ACTIVE:
                return !isHttpSessionNew ? getString("netflix_unsuccesful") : getString("netflix_succes");
            case NETFLIX_ACTIVE_FIX:
                return !isHttpSessionNew ? getString("netflix_unsuccesful") : getString("netflix_succes_fix");
            case NETFLIX_CHANGE_PLAN:
                if (isHttpSessionNew) {
                    return !App.getApplication().isMsisdnFixed() ? getString("netflix_succes") : getString("netflix_succes_fix");
                } else {
                    return getString("netflix_unsuccesful");
                }
            default:
                return serverResponse;
        }
    }

    /**
     * True while the active options are being loaded and false during the second pass for the
     * remaining ones; it also marks each parsed option as active or not.
     */
    private boolean getActiveOptions = true;

    // Activation results arrive off the UI thread, so they are posted through the handler
    private final ServiceActivationCallback.ServiceActivationListener mListener =
            (isHttpSessionNew, serverErrorCode, returnId, serverResponse, title) -> mHandler.post(() -> {
                hideProgressBar();
                // Storing the title lets a later displayErrorDialog reuse it as its header.
                dialogHeader = title;
                if (isHttpSessionNew) {
                    // On success the mode-specific texts replace the server's wording; on failure
                    // the server title is resolved as a resource name and its message is shown as
                    // is.
                    showSuccessfulActivationDialog(getResponseTitle(title, true), getResponseMsg(serverResponse, true));
                } else {
                    displayErrorDialogPendingActivation(title, serverResponse);
                }
            });

    @Override
    public void onNetflixOptionClick(Option option, int position) {
        // Remembered because the actual request only happens after the confirmation dialog, and
        // possibly the entry form, return.
        selectedOption = option;
        onServiceActivationClick(option);
    }

    /**
     * Three cases: an active option is offered for deactivation, an inactive one while another is
     * active becomes a plan change, otherwise a package dialog offers plain activation with the
     * terms key. The mode is set before the dialog is shown so onActivityResult can read it.
     */
    private void onServiceActivationClick(Option selectedOption) {
        ChoiseDialog yesNoDialog;
        if (selectedOption.isNetflixOptionActive) {
            yesNoDialog = ChoiseDialog.createYesNoDialog(App.getApplication(), getString("netflix_deactivate"));
            setNetflixOptionMode(selectedOption, false, false);
        } else {
            if (App.getApplication().getActiveNetflixOption() != null) {
                // The plan change text has its XXX replaced by the active option's name and YYY by
                // the tapped one, so with "Plan A" active and "Plan B" tapped both names appear in
                // the prompt.
                yesNoDialog = ChoiseDialog.createYesNoDialog(App.getApplication(), App.getApplication().getString("mcare"),
                        getString("netflix_plan_change").replace("XXX", App.getApplication().getActiveNetflixOption().name).replace("YYY", selectedOption.name));
                setNetflixOptionMode(selectedOption, true, false);
            } else {
                yesNoDialog = ChoiseDialog.createPackageIYesNoDialog(App.getApplication(),
                        selectedOption.name, getString("activate_service_title"),
                        String.format(getString("activate_service_info"), selectedOption.name), selectedOption.id, true, true,
                        selectedOption.termsOfUseKey, FirebaseLogHelper.PurchasingOfServicesType.NETFLIX);
                setNetflixOptionMode(selectedOption, false, false);
            }
        }
        // Routes the dialog's result back to onActivityResult under ACTIVATE_DIALOG_REQUEST_CODE.
        yesNoDialog.setTargetFragment(this, ACTIVATE_DIALOG_REQUEST_CODE);
        yesNoDialog.show(getFragmentManager(), null);
    }

    /**
     * Builds the request that flips the option: status is the negation of its active flag, so an
     * active option is sent with false and an inactive one with true, always with charge false.
     */
    private void setOptionStatus(Option option) {
        Bundle userData = new Bundle();
        userData.putString("optionID", option.id);
        userData.putString("optionName", option.name);
        userData.putBoolean("charge", false);
        userData.putString("type", option.type);
        userData.putBoolean("status", !option.isNetflixOptionActive);
        userData.putString("language", App.getApplication().getLocale());

        // In fixed mode the field holds an email, which is sent only when non-empty, and the
        // MSISDN always comes from the app. In plain activation the field holds the MSISDN with "+"
        // removed, so "+38970000000" is sent as "38970000000". An empty field falls back to the
        // app's MSISDN, and the other modes always send the app's MSISDN.
        if (getNetflixOptionMode() == NetflixOptionMode.NETFLIX_ACTIVE_FIX) {
            if (accountEnterInfoEditText.getText() != null && accountEnterInfoEditText.getText().length() > 0) {
                userData.putString("email", accountEnterInfoEditText.getText().toString());
            }
            userData.putString("msisdn", App.getApplication().getMsisdn());
        } else if (getNetflixOptionMode() == NetflixOptionMode.NETFLIX_ACTIVE) {
            userData.putString("msisdn", accountEnterInfoEditText.getText() != null && accountEnterInfoEditText.getText().length() > 0 ?
                    accountEnterInfoEditText.getText().toString().replace("+", "") : App.getApplication().getMsisdn());
        } else {
            userData.putString("msisdn", App.getApplication().getMsisdn());
        }

        // The listener passed here receives the outcome and posts the result dialog through the
        // handler.
        final ServiceActivationCallback serviceActivationCallback = new ServiceActivationCallback(getActivity(),
                LoaderManager.getInstance(this), mListener, true, FirebaseLogHelper.PurchasingOfServicesType.NETFLIX);

        // The bar is hidden again by the listener when the outcome arrives.
        showProgressBar();
        // initLoader reuses a live loader with id 0 instead of building one with this bundle, so a
        // new request is made only when no such loader exists.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, userData, serviceActivationCallback);
    }

    /**
     * The MSISDN is read from the entry field inside onCreateLoader, so the form must be filled
     * before this call.
     */
    private void requestAccountRecoveryLink() {
        LoaderManager.getInstance(this).initLoader(ACCOUNT_RECOVERY_LOADER_ID, getArguments(), mLoaderAccountRecoveryCallback);
    }

    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderNetflixOptionsCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
            showProgressBar();
            // The tag picks the active list in the first pass and the full list in the second, and
            // is stored in the loader's user data so each parsed option records which pass
            // produced it.
            String tag = !getActiveOptions ? "netflix" : "netflix_active";
            Bundle userData = new Bundle();
            userData.putString("tag", tag);

            return new HttpsAsyncTaskLoader(getActivity(), "https://www.a1.mk/mcarev3/api/api/ecare/getOptions", JsonUtils.createOptionParams(tag), userData);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject rawResponse) {
            hideProgressBar();

            boolean isHttpSessionNew = false;
            String serverResponse = null;
            try {
                final ReturnInfo returnInfo = JsonUtils.extractReturnInfo(rawResponse);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    // Clearing the recorded option before parsing means a first pass that returns
                    // no active option hides the recovery offer later.
                    if (getActiveOptions) App.getApplication().setActiveNetflixOption(null);
                    Bundle userData = ((HttpsAsyncTaskLoader) loader).getUserData();
                    JSONObject jsonOptions = rawResponse.getJSONObject("Options");
                    // "Options" maps group names to arrays of options; the groups are flattened
                    // into one list.
                    Iterator<String> keys = jsonOptions.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // A missing or mistyped field throws here and skips the rest of that group
                        // only; elements already added stay in the list and other groups still
                        // parse.
                        try {
                            JSONArray jsonArray = (JSONArray) jsonOptions.get(key);
                            Option groupOption = new Option();
                            groupOption.name = key;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Option option = new Option();
                                JSONObject elem = jsonArray.getJSONObject(i);
                                option.id = elem.getString("id");
                                option.name = elem.getString("name");
                                option.type = elem.getString("type");
                                option.isEditable = elem.getBoolean("IsEditable");
                                option.status = elem.getBoolean("status");
                                option.description = elem.getString("description");
                                option.remainingUnits = elem.getString("remainingUnits");
                                option.validity = elem.getString("validity");
                                option.validityType = elem.getString("validityType");
                                option.price = elem.getString("price");
                                option.sufficientAmountPP = elem.getBoolean("sufficientAmountPP");
                                // An explicit JSON null and an absent key both give a null terms
                                // key.
                                option.termsOfUseKey = elem.isNull("termsOfUseKey") ? null : elem.optString("termsOfUseKey", null);
                                option.isNetflixOptionActive = getActiveOptions;
                                option.tag = userData.getString("tag");
                                netflixOptions.add(option);
                                // Each active option overwrites the recorded one, so after the
                                // loop the last active option parsed is the one kept.
                                if (getActiveOptions) App.getApplication().setActiveNetflixOption(option);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Marked successful even when some groups failed to parse, as long as the
                    // return code was OK.
                    isHttpSessionNew = true;
                } else {
                    serverResponse = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException | JSONException e) {
                e.printStackTrace();
            }

            // Destroying the loader lets the next initLoader with the same id create a new one,
            // which the second pass depends on.
            LoaderManager.getInstance(NetflixFragment.this).destroyLoader(NETFLIX_LOADER_ID);

            // A successful first pass flips the flag and starts the second; a successful second
            // pass shows the list; a failure in either pass stops the chain and shows an error.
            if (isHttpSessionNew) {
                if (getActiveOptions) {
                    getActiveOptions = false;
                    getNetflixOptions();
                } else {
                    displayNetflixOptions();
                }
            } else {
                // The server description is used as a resource name; when none was read the
                // generic service-unavailable key is used instead.
                serverResponse = getString(serverResponse == null ? "service_unavailable_northbound" : serverResponse);
                final String finalServerResponse = serverResponse;
                // Posted through the handler, so the dialog is dropped if the fragment pauses
                // before it runs.
                mHandler.post(() -> displayErrorDialog(finalServerResponse));
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderAccountRecoveryCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
            showProgressBar();
            JSONObject params = new JSONObject();
            try {
                // Strips "+" from the field, so "+38970123456" is sent as "38970123456"; an empty
                // field sends an empty string.
                String msisdn = accountEnterInfoEditText.getText() != null && accountEnterInfoEditText.getText().length() > 0
                        ? accountEnterInfoEditText.getText().toString().replace("+", "") : "";

                params.put("msisdn", msisdn);
                params.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(getActivity(), "https://www.a1.mk/mcarev3/api/api/ecare/accountRecovery", params);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject rawResponse) {
            hideProgressBar();

            boolean isHttpSessionNew = false;
            try {
                // Only the return code is checked; an unreadable response counts as failure, and
                // every failure shows the generic message without the server's description.
                final ReturnInfo returnInfo = JsonUtils.extractReturnInfo(rawResponse);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    isHttpSessionNew = true;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // Destroyed so that a later recovery request builds a new loader and rereads the
            // field.
            LoaderManager.getInstance(NetflixFragment.this).destroyLoader(ACCOUNT_RECOVERY_LOADER_ID);

            if (isHttpSessionNew) {
                NetflixAccountRecoveryDialog.showAccountRecoverySuccessDialog()
                        .show(getFragmentManager(), "NetflixAccountRecoveryDialog");
            } else {
                final String serverResponse = getString("service_unavailable_northbound");
                mHandler.post(() -> displayErrorDialog(serverResponse));
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Modes other than NETFLIX_ACTIVE and NETFLIX_ACTIVE_FIX, namely deactivation and plan
        // change, submit at once; those two first show the form to collect the MSISDN or email.
        switch (requestCode) {
            case ACTIVATE_DIALOG_REQUEST_CODE:
                if (resultCode == 0) {
                    if (getNetflixOptionMode() != (NetflixOptionMode.NETFLIX_ACTIVE)
                            && getNetflixOptionMode() != (NetflixOptionMode.NETFLIX_ACTIVE_FIX)
                            || getNetflixOptionMode() == NetflixOptionMode.NETFLIX_CHANGE_PLAN) {
                        setOptionStatus(selectedOption);
                    } else {
                        showAccountEnterUserInfoLayout();
                    }
                }
                break;
            case OPEN_ACCOUNT_STATUS_CODE:
                // The success dialog targets this code, and returning result code 2 makes the host
                // activity, cast to MainActivity, refresh the account status.
                if (resultCode == OPEN_ACCOUNT_STATUS_CODE && getActivity() != null) {
                    ((MainActivity) getActivity()).refreshAccountStatus();
                }
                break;

            default:
        }
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        // INVISIBLE keeps the bar's space in the layout, so hiding it does not shift surrounding
        // views.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void displayErrorDialog(String serverResponse) {
        if (getActivity() != null) ((MainActivity) getActivity()).closeHeaderNavigationMenu();

        // A message with semicolons counts as several conflicts; for example "A;B" splits into two
        // parts and opens the conflicts dialog with the whole string, while "A" alone opens a
        // single OK dialog.
        String[] multipleConflicts = serverResponse.split(";");
        if (getFragmentManager() != null) {
            DialogFragment dialog;
            if (multipleConflicts.length > 1) {
                // Here the stored header is resolved as a resource name, while the single-message
                // branch passes it unresolved as the dialog title.
                dialog = MultipleConflictsDialog.create(App.getApplication(), serverResponse, getString(dialogHeader), getString("ok"), null);
                dialog.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
                dialog.show(getFragmentManager(), null);
            } else {
                if (dialogHeader.isEmpty()) dialogHeader = "mcare";
                dialog = ChoiseDialog.createOkWithTitleDialog(App.getApplication(), serverResponse, dialogHeader);
                dialog.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
                dialog.show(getFragmentManager(), null);
            }
        }
    }

    private void displayErrorDialogPendingActivation(final String title, final String serverResponse) {
        if (getActivity() != null) ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        if (getFragmentManager() != null) {
            // A dialog already shown under the "InfoDialog" tag blocks another one, so results
            // arriving in quick succession do not stack dialogs.
            InfoDialog infoDialog = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
            if (infoDialog != null) {
                return;
            }

            // No target fragment is set here, so this dialog's result does not reach
            // onActivityResult.
            InfoDialog dialog = InfoDialog.createInfoDialog(App.getApplication(), getString(title), serverResponse);
            dialog.show(getFragmentManager(), "InfoDialog");
        }
    }

    private void showSuccessfulActivationDialog(final String title, final String serverResponse) {
        if (getActivity() != null) ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        if (getFragmentManager() != null) {
            InfoDialog infoDialog = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
            if (infoDialog != null) {
                return;
            }
            InfoDialog dialog = InfoDialog.createInfoDialog(App.getApplication(), getString(title), serverResponse);
            // Links the dialog to OPEN_ACCOUNT_STATUS_CODE so that closing it with that result
            // refreshes the account status.
            dialog.setTargetFragment(this, OPEN_ACCOUNT_STATUS_CODE);
            dialog.show(getFragmentManager(), "InfoDialog");
        }
    }

    /**
     * Null or empty text fails before the pattern is tried; otherwise the whole text must match
     * the platform email pattern, so text without an @ and a domain fails.
     */
    public boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the active option recorded on the application object so that it does not outlive
        // this screen, and drops any posted dialog work.
        App.getApplication().setActiveNetflixOption(null);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing cancels pending dialog posts, which is why errors or results arriving while the
        // screen is in the background are never shown.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Looks up strings by resource name through the application object; every text key in this
     * class, including server descriptions and titles, goes through this overload.
     */
    private String getString(String resName) {
        return App.getApplication().getString(resName);
    }
}
