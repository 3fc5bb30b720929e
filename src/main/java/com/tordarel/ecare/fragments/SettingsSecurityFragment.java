/*
 * Builds the security settings screen, where labels come from App string keys and each option's
 * visibility depends on profile type, saved credentials, login kind, stored numbers and
 * fingerprint support. Clicks are routed to the MainActivity host, which swaps in other fragments
 * or asks for the lock-code screen. Three loaders send JSON requests: one upgrades the profile
 * with a contract password, and two form a chain that fetches the account structure and then the
 * usernames before launching LogInActivity. The account chain shares mBan, mListOfMsisdns and
 * mSizeMsisdns between parseData and the usernames callback. The host must implement
 * OnScrollChangedCallback, and the progress bar must be found in onActivityCreated before any
 * loader starts.
 */
package com.tordarel.ecare.fragments;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.Utils;
import com.tordarel.ecare.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * <p>
 * Handles the switch from residential profile with basic options to a
 * residential profile with advanced options.
 */
public class SettingsSecurityFragment extends Fragment {

    /**
     * Id of the profile-upgrade loader; the three ids differ so LoaderManager keeps a separate
     * loader and result for each request.
     */
    private static final int LOADER_ID = 0;

    private static final int LOADER_ID_ACCOUNT_BAN_BEN_MSISDN = 2;

    private static final int LOADER_ID_GET_USERNAMES = 3;

    /**
     * Bundle key that carries the typed contract password from initiaiteRequest to the upgrade
     * loader's onCreateLoader.
     */
    private static final String CONTRACT_PASSWORD_KEY = "contract_password";

    /**
     * Boolean preference read in setViewHandlers; when it is absent it defaults to false, which
     * hides the delete-account button.
     */
    private static final String USERNAME_LOGIN = "username_login";

    private static final String PREFERENCES_NAME = "touch_biometrics_shared_preferences";

    /**
     * Indicator for the current profile.
     */
    private TextView currentProfileText, accountDeletionText;

    /**
     * Set only by parseData after every ben has been read; the ban/ben callback clears it first,
     * so a non-null value afterwards means that parse succeeded.
     */
    private Ban mBan;

    private LinearLayout currentProfileLayout;

    private LinearLayout currentProfileWrapper;

    private View currentProfileSeparator;

    private ImageView image_view_more_info;

    private TextView lock_screen_title_text, lock_screen_pin_title_text, lock_screen_touch_text;

    private TextView moreInfoTextView;

    private ScrollView mainScrollView;

    private TextView puk_text;

    /**
     * The host activity, set in onAttach and cleared in onDetach; scroll offsets of mainScrollView
     * are forwarded to it.
     */
    private OnScrollChangedCallback mCallback;

    private TextView changePasswordText;

    /**
     * Lives in the activity's layout, not in this fragment's layout; it stays null until
     * onActivityCreated finds it, and showProgressBar/hideProgressBar depend on that.
     */
    private View mProgressBar;

    private Tracker mTracker;

    /**
     * Handler for statements that must be run in the main thread.
     */
    private Handler mHandler = new Handler();

    /**
     * getRootView() climbs to the window's root, so progress_bar is searched across the whole
     * activity layout and not just this fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    /**
     * Tracker fetched once and reused for every screen view and button event this fragment sends.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    /**
     * The layout is inflated without a parent, so the container plays no part in resolving the
     * root's layout params.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_security, null);
        // Must run before setViewHandlers, which changes padding, text and visibility on the
        // lock-screen TextView fields that updateViews assigns.
        updateViews(view);
        setViewHandlers(view);

        return view;
    }

    /**
     * Data is refreshed on every resume, so a profile change made on another screen shows up when
     * the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so only one listener is attached while the
        // fragment is resumed.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports position (0, 0) to the host on each resume, before any scroll event arrives.
        mCallback.onScrollListener(mainScrollView, 0, 0);
        if (getView() != null) {
            updateData(getView());
        }
        // [START SET CURRENT SCREEN NAME]
        mTracker.setScreenName("Security Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Security Screen");
        // [END SET CURRENT SCREEN NAME]
    }

    /**
     * Runnables posted by loader callbacks, such as dialogs or the LogInActivity start, are
     * dropped here so none of them run while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        mHandler.removeCallbacksAndMessages(null);
        hideProgressBar();
    }

    @Override
    public void onDetach() {
        // The scroll listener was already removed in onPause, so onScrollChanged no longer reaches
        // this field once it is null.
        super.onDetach();
        mCallback = null;
    }

    /**
     * Caches view references in fields and fills every label through getString(String), which
     * resolves keys through App and not through Android resources.
     */
    private void updateViews(View view) {
        ((TextView) view.findViewById(R.id.title_text_view))
                .setText(getString("security"));

        currentProfileLayout = view.findViewById(R.id.current_profile_layout);
        currentProfileWrapper = view.findViewById(R.id.current_profile_wrapper);
        currentProfileSeparator = view.findViewById(R.id.current_profile_separator);
        currentProfileText = view.findViewById(R.id.current_profile_text);
        currentProfileText.setText(getString("current_profile"));

        changePasswordText = view.findViewById(R.id.change_password_text);
        changePasswordText.setText(getString("change_password"));

        lock_screen_title_text = view.findViewById(R.id.lock_screen_title_text);
        lock_screen_title_text.setText(getString("lock_screen"));
        // Hidden by default; setViewHandlers shows it only when the fingerprint option becomes
        // available.
        lock_screen_title_text.setVisibility(View.GONE);

        lock_screen_pin_title_text = view.findViewById(R.id.lock_screen_pin_title_text);
        lock_screen_pin_title_text.setText(getString("lock_screen"));

        lock_screen_touch_text = view.findViewById(R.id.lock_screen_touch_text);
        lock_screen_touch_text.setText(getString("using_fingerprint"));

        ((EditText) view.findViewById(R.id.contract_password_edit_text))
                .setHint(getString("txt_hint_contract_pass"));

        ((TextView) view.findViewById(R.id.upgrade_profile_button).findViewById(R.id.button_text_view))
                .setText(getString("button_contract_pass"));

        moreInfoTextView = view.findViewById(R.id.text_view_more_info);
        // Lower-cased collapsed label; onMoreInfoClicked switches between this text and the
        // lower-cased "less" text.
        moreInfoTextView.setText(getString("more_txt_button").toLowerCase());

        image_view_more_info = view.findViewById(R.id.image_view_more_info);
        mainScrollView = view.findViewById(R.id.main_scroll_view);

        puk_text = view.findViewById(R.id.puk_text);
        puk_text.setText(getString("puk"));

        ((TextView) view.findViewById(R.id.create_username_text))
                .setText(getString("create_user"));

        accountDeletionText = view.findViewById(R.id.delete_account_text);
        accountDeletionText.setText(getString("delete_user_title"));

    }

    /**
     * Sets visibility and click listeners once per created view, while updateData re-applies some
     * of the same visibility rules on every resume.
     */
    private void setViewHandlers(View view) {
        App application = App.getApplication();

        boolean advancedContainerShow = false;

        View advancedOptionsContainer = view.findViewById(R.id.advanced_options_container);
        // Parses the stored account JSON and is true only when it holds more than one number
        // across all bens.
        boolean hasMultipleMsisdns = hasMultipleMsisdns(application.getAccountBanBenMsisdn(null));
        // An advanced residential profile with several stored numbers and saved credentials logs
        // an analytics event, and advancedContainerShow records the case for the more-info
        // listener.
        if (application.getProfileType() == ProfileType.RESIDENTIAL_ADVANCED && hasMultipleMsisdns && App.getApplication().hasSavedCredentials()) {

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Advanced Settings Presented")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("Advanced Settings Presented");

            advancedOptionsContainer.setVisibility(View.VISIBLE);
            advancedContainerShow = true;
        } else if (application.isMsisdnLogin() || !application.hasSavedCredentials()) {
            advancedOptionsContainer.setVisibility(View.GONE);
        }
        advancedOptionsContainer.setVisibility(View.VISIBLE);
        View createUsernameContainer = view.findViewById(R.id.create_username_container);
        // Offered only to a user whom App reports as logged in without a username.
        createUsernameContainer.setVisibility(application
                .hasUserLoggedInWithoutUsername() ? View.VISIBLE
                : View.GONE);
        createUsernameContainer.setOnClickListener(v -> onCreateUsernameButtonClicked());

        ImageView createUsernameIcon = view.findViewById(R.id.create_username_icon);

        view.findViewById(R.id.lock_screen);
        // Each navigation click first closes the host's header menu; the cast requires the host to
        // be a MainActivity, otherwise it throws ClassCastException.
        view.findViewById(R.id.lock_screen_frame).setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            onLockScreenButtonClicked();
        });
        ImageView lockScreenIcon = view.findViewById(R.id.lock_screen_icon);

        ImageView lockTouchScreenIcon = view.findViewById(R.id.lock_screen_touch_icon);
        View lock_screen_touch_frame = view.findViewById(R.id.lock_screen_touch_frame);

        // Starts hidden, and only the nested checks below can make it visible.
        lock_screen_touch_frame.setVisibility(View.GONE);


        // The fingerprint option needs a context, API 23 or later, a secure keyguard, fingerprint
        // hardware with at least one enrolled finger, and saved credentials; all of them must
        // hold.
        if (getContext() != null) {

            KeyguardManager keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (keyguardManager.isKeyguardSecure()) {
                    FingerprintManagerCompat manager = FingerprintManagerCompat.from(getContext());
                    if (manager.isHardwareDetected() && manager.hasEnrolledFingerprints() && application.hasSavedCredentials()) {
                        // setPadding takes pixels, so both options are indented by 50 px under the
                        // lock-screen title shown below, and the PIN row is relabelled
                        // "using_pin".
                        lock_screen_touch_text.setPadding(50, 5, 10, 5);
                        lock_screen_pin_title_text.setPadding(50, 5, 10, 5);
                        lock_screen_touch_frame.setVisibility(View.VISIBLE);
                        lock_screen_title_text.setVisibility(View.VISIBLE);
                        lock_screen_pin_title_text.setText(getString("using_pin"));
                    }
                }
            }
        }


        // Passes true to the lock-code request, where the PIN row passes false.
        lock_screen_touch_frame.setOnClickListener(v -> {
            onLockTouchScreenButtonClicked();
        });

        ImageView mChangePasswordIcon = view.findViewById(R.id.change_password_icon);

        View mChangePass = view.findViewById(R.id.change_password_container);

        // With a number-based login, the change-password and lock-screen rows are both hidden.
        if (application.isMsisdnLogin()) {
            mChangePass.setVisibility(View.GONE);
            view.findViewById(R.id.lock_screen).setVisibility(View.GONE);
        }
        mChangePass.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            onChangePasswordButtonClicked();
        });

        view.findViewById(R.id.upgrade_profile_button).setOnClickListener(v -> onUpgradeProfileClicked());

        // Java lambdas can only capture effectively final locals, so the flag is copied; the
        // listener keeps the value computed here even if updateData later changes visibility.
        boolean finalAdvancedContainerShow = advancedContainerShow;
        LinearLayout layoutMoreInfoContainer = view.findViewById(R.id.layout_more_info);
        layoutMoreInfoContainer.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            onMoreInfoClicked(view, finalAdvancedContainerShow);
        });

        View pukButton = view.findViewById(R.id.puk_button);
        // The profile-based visibility is applied first, and then any current number that is not a
        // mobile number forces GONE, overriding it.
        pukButton.setVisibility(application.getMenuItemVisibilityForCurrentProfile("9.1"));
        if (!Utils.isMobileNumber(App.getApplication().getCurrentMsisdn())) {
            pukButton.setVisibility(View.GONE);
        }
        pukButton.setOnClickListener(v -> {
            FirebaseLogHelper.buttonPressEventWithCategory("BM_Puk", "Povekje");
            onPukButtonClicked();
        });


        ImageView pukIcon = view.findViewById(R.id.puk_icon);

        // Without a context there are no preferences, username_login stays false, and the
        // delete-account button is hidden.
        SharedPreferences sharedPreferences = getContext() != null ? getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) : null;
        boolean username_login = false;
        if (sharedPreferences != null) {
            username_login = sharedPreferences.getBoolean(USERNAME_LOGIN, false);

        }

        // Example: the profile gives VISIBLE and username_login is true, so the button shows; the
        // profile gives INVISIBLE, so vis becomes GONE and the button is removed, not just hidden.
        int vis = application.getMenuItemVisibilityForCurrentProfile("9.13");

        // Account deletion is only offered to visible profiles that logged in with a username
        if (vis != View.VISIBLE || !username_login) {
            vis = View.GONE;
        }
        View buttonDeleteAccount = view.findViewById(R.id.delete_account_button);
        buttonDeleteAccount.setVisibility(vis != View.GONE ? View.VISIBLE : View.GONE);
        buttonDeleteAccount.setOnClickListener(v -> onAccountDeleteButtonClicked());
    }

    /**
     * Called on every resume; the profile label is taken from the string array at the enum's
     * ordinal, so that array's order must match ProfileType and be at least as long.
     */
    private void updateData(View view) {
        String[] profileTypes = getResources().getStringArray(R.array.profile_types);

        App application = App.getApplication();
        ProfileType profileType = application.getProfileType();
        ((TextView) view.findViewById(R.id.current_profile_field)).setText(application.getProfileTypeByLanguage(profileTypes[profileType.ordinal()]));

        TextView currentProfileDescription = view.findViewById(R.id.current_profile_field_description);
        currentProfileDescription.setText(getString("current_profile_info_text"));

        // Collapsed again on every resume, whatever onMoreInfoClicked last set.
        currentProfileDescription.setVisibility(View.GONE);

        TextView advancedProfileDescription = view.findViewById(R.id.advanced_profile_field_description);
        advancedProfileDescription.setText(getString("advanced_options_info_text"));

        View advancedOptionsContainer = view.findViewById(R.id.advanced_options_container);
        View lockScreenFrame = view.findViewById(R.id.lock_screen_frame);

        // The base visibility comes from the profile key; the advanced case then forces it visible
        // and logs a separate screen view, a number-based login or missing credentials force it
        // hidden, and any other case keeps the base value.
        advancedOptionsContainer.setVisibility(application.getMenuItemVisibilityForCurrentProfile("9.3.2"));
        boolean hasMultipleMsisdns = hasMultipleMsisdns(application.getAccountBanBenMsisdn(null));
        if (application.getProfileType() == ProfileType.RESIDENTIAL_ADVANCED && hasMultipleMsisdns && App.getApplication().hasSavedCredentials()) {
            advancedOptionsContainer.setVisibility(View.VISIBLE);
            mTracker.setScreenName("Advanced Settings Screen");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            FirebaseLogHelper.screenEvent(getActivity(), "Advanced Settings Screen");
        } else if (application.isMsisdnLogin() || !application.hasSavedCredentials()) {
            advancedOptionsContainer.setVisibility(View.GONE);
        }

        // The lock-screen row follows its profile key, but missing saved credentials always remove
        // it.
        lockScreenFrame.setVisibility(application.getMenuItemVisibilityForCurrentProfile("9.3.3"));
        if (!application.hasSavedCredentials()) {
            lockScreenFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Walks ban → bens → msisdns, adding each number both to its Ben and to the shared
     * mListOfMsisdns; a missing key throws JSONException before mBan is assigned, so nothing is
     * saved and mBan stays null.
     */
    private void parseData(JSONObject object) {
        try {
            Ban ban = new Ban();
            JSONObject banObject = object.getJSONObject("ban");
            ban.mBanId = banObject.getString("banId");
            JSONArray bensArray = banObject.getJSONArray("bens");

            for (int i = 0; i < bensArray.length(); i++) {
                JSONObject benObject = bensArray.getJSONObject(i);
                Ben billingEntity = new Ben();
                billingEntity.mBenId = benObject.getString("benId");

                JSONArray msisdnArray = benObject.getJSONArray("msisdns");
                for (int j = 0; j < msisdnArray.length(); j++) {
                    JSONObject msisdnObject = msisdnArray.getJSONObject(j);

                    MsisdnObject jsonMsisdnObj = new MsisdnObject(
                            msisdnObject.getString("msisdn"),
                            msisdnObject.getBoolean("isFixed"));
                    billingEntity.mMsisdns.add(jsonMsisdnObj);
                    mListOfMsisdns.add(jsonMsisdnObj);
                }
                // Overwritten for each ben, so it ends as the count of the last ben: bens holding
                // 2 and then 1 numbers leave it at 1.
                mSizeMsisdns = billingEntity.mMsisdns.size();
                ban.mBens.add(billingEntity);

            }
            mBan = ban;
            // Stored as Gson JSON in App, the same format hasMultipleMsisdns reads back with
            // fromJson.
            String accountBanBenMsisdnString = new Gson().toJson(mBan);
            App.getApplication().saveAccountBanBenMsisdn(accountBanBenMsisdnString);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gson returns null for null input, which counts as zero numbers; every number under every ben
     * is counted, so one ben with one number gives false and two bens with one number each give
     * true.
     */
    private boolean hasMultipleMsisdns(String msisdnList) {
        Gson gson = new Gson();
        Ban billingAccount = gson.fromJson(msisdnList, Ban.class);
        int countMsisdn = 0;

        if (billingAccount != null) {

            for (Ben billingEntity : billingAccount.mBens) {
                for (MsisdnObject billingMsisdns : billingEntity.mMsisdns) {
                    countMsisdn++;
                }
            }
        }

        return countMsisdn > 1;
    }

    /* LISTENERS*/
    private void onCreateUsernameButtonClicked() {

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setLabel("Create_Profile_Banner_YES")
                .setAction("button_press")
                .build());
        FirebaseLogHelper.buttonPressEventWithCategory("Create_Profile_Settings_YES", "Povekje");
        // Non-prepaid profiles first load the account structure, whose callback then starts the
        // usernames loader; prepaid profiles go straight to the usernames request.
        if (App.getApplication().getProfileType() != ProfileType.PREPAID) {
            LoaderManager.getInstance(this).initLoader(LOADER_ID_ACCOUNT_BAN_BEN_MSISDN, null, mLoaderCallbacksBanBenMsisidn);
        }else{
            LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_USERNAMES, null, mLoaderCallbackGetUserNames);
        }

    }

    /**
     * Fragment-coordinator relations
     * <p>
     * <p>
     * Password change
     */

    private void onChangePasswordButtonClicked() {
        // Navigation goes through the host activity; while the fragment is detached, the click
        // does nothing.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(new ChangePasswordFragment(), true);
        }
    }

    /**
     * Lock screen screen unlock
     */
    private void onLockScreenButtonClicked() {
        // The false flag marks the PIN entry; the fingerprint entry below passes true.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).requestLockCodeModificationFragment(false);
        }
    }

    /**
     * Lock Screen unlock using fingerprint if HW support fingerprint
     */
    private void onLockTouchScreenButtonClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).requestLockCodeModificationFragment(true);
        }
    }

    /**
     * Puk screen
     */
    private void onPukButtonClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(new PukFragment(), true);
        }
    }

    /**
     * Account deletion screen
     */
    private void onAccountDeleteButtonClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(new AccountDeletionFragment(), true);
        }
    }

    /**
     * Switch from Residential profile with basic options to Residential profile with
     * advanced options.
     */

    private void onUpgradeProfileClicked() {
        // The contract password is read from the field, or stays empty if there is no view, and is
        // checked locally; a malformed one shows a dialog and returns without sending any request.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setLabel("Upgrade Profile")
                .setAction("button_press")
                .build());
        FirebaseLogHelper.buttonPressEvent("Upgrade Profile");
        // Local validation
        String contractPassword = "";
        if (getView() != null) {
            contractPassword = ((EditText) getView().findViewById(R.id.contract_password_edit_text)).getText().toString();
        }
        if (!ValidationUtils.isContractPasswordWellFormed(contractPassword)) {
            DialogFragment dialogFragment = InfoDialog
                    .createInfoDialog(App.getApplication(), getString("mcare"), getString("enter_valid_contract_password"));
            if (getFragmentManager() != null) {
                dialogFragment.show(getFragmentManager(), null);
            }
            return;
        }
        FirebaseLogHelper.buttonPressEventWithCategory("BM_My profile_Password and security_profile", "Povekje");
        initiaiteRequest(contractPassword);
    }

    /**
     * Expands or collapses the current profile description.
     */
    private void onMoreInfoClicked(View view, boolean show) {

        // The current visibility of the description decides the direction, so each click flips
        // between expanded and collapsed and updates the arrow and label to match.
        TextView currentProfileDescription = view.findViewById(R.id.current_profile_field_description);

        if (currentProfileDescription.getVisibility() == View.VISIBLE) {
            currentProfileDescription.setVisibility(View.GONE);
            image_view_more_info.setImageDrawable(getResources().getDrawable(R.drawable.expand_arrow_middle));
            moreInfoTextView.setText(getString("more_txt_button").toLowerCase());

        } else {
            currentProfileDescription.setVisibility(View.VISIBLE);
            image_view_more_info.setImageDrawable(getResources().getDrawable(R.drawable.collapse_arrow_middle));
            moreInfoTextView.setText(getString("less_txt").toLowerCase());
        }
    }

    /**
     * restartLoader drops any earlier loader with this id, so every valid click sends a fresh
     * request carrying the newly typed password instead of redelivering an old result.
     */
    private void initiaiteRequest(String password) {
        Bundle args = new Bundle();
        args.putString(CONTRACT_PASSWORD_KEY, password);
        LoaderManager.getInstance(this).restartLoader(LOADER_ID, args, mLoaderCallbacks);
    }

    /**
     * Requires onActivityCreated to have set mProgressBar; a null bar makes this throw.
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * The dialog is shown only when a fragment manager is available.
     */
    private void displayErrorDialog(String txt) {
        DialogFragment txtDialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), txt);
        if (getFragmentManager() != null) {
            txtDialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Stores the new role before {@link MainActivity#onProfileTypeChanged()} is called.
     *
     * @param role the role, part of the response body.
     */
    private void switchProfile(String role) {
        // The role is stored in App before the host is told the profile changed, so the host reads
        // the new role when it rebuilds.
        App.getApplication().setTokenRole(role);
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            Toast.makeText(mainActivity, getString("advanced_privileges_granted"),
                    Toast.LENGTH_LONG).show();
            mainActivity.onProfileTypeChanged();
        }
    }

    /**
     * Loaders
     * <p>
     * Handles the profile upgrade request with the contract password, done in an async way
     */
    @SuppressLint("StaticFieldLeak")
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        // Builds the upgrade request body; a JSONException is only logged, and the request is
        // still sent with whatever fields were put. The progress bar is shown as the loader is
        // created.
        @SuppressLint("NewApi")
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App app = App.getApplication();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("contractPassword", args.getString(CONTRACT_PASSWORD_KEY));
                jsonObject.put("username", app.getUsername());
                jsonObject.put("msisdn", app.getCurrentMsisdn());
                jsonObject.put("language", app.getLocale());

                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = "https://api.operator.example/mcarev3/api/api/ecare/getProfile";
            HttpsAsyncTaskLoader jsonSwitchLoader = new HttpsAsyncTaskLoader(getActivity(), url, jsonObject);
            showProgressBar();
            return jsonSwitchLoader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            hideProgressBar();

            String role = null;
            String errDescription = null;
            boolean successfulRequest = false;
            try {
                ReturnInfo info = JsonUtils.extractReturnInfo(data);
                if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    role = data.getString("role");
                    successfulRequest = true;
                } else {
                    errDescription = info.mDescription;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (successfulRequest) {
                String finalRole = role;
                // The work is posted to mHandler so it runs on the main thread's queue, and
                // onPause can cancel it if the fragment pauses first.
                mHandler.post(() -> switchProfile(finalRole));
            } else {
                // The server description is used as a string key; without one, a generic failure
                // key is used.
                String message = getString(errDescription == null ?
                        "failed_to_acquire_advanced_privileges" : errDescription);
                mHandler.post(() -> displayErrorDialog(message));
                // Destroyed only on failure, which keeps the error from being redelivered;
                // initiaiteRequest's restartLoader replaces any kept loader anyway.
                LoaderManager.getInstance(SettingsSecurityFragment.this).destroyLoader(LOADER_ID);
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    /**
     * Filled by parseData and read by the usernames callback to pick the registration screen and
     * the default number.
     */
    private List<MsisdnObject> mListOfMsisdns = new ArrayList<>();
    private int mSizeMsisdns;

    //GetUserNames

    @SuppressLint("StaticFieldLeak")
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbackGetUserNames = new LoaderManager.LoaderCallbacks<JSONObject>() {
        // Builds the usernames request from the current number, locale and channel, showing the
        // progress bar as the loader is created.
        @Override
        public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {

            showProgressBar();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msisdn", App.getApplication().getCurrentMsisdn());
                jsonObject.put("language", App.getApplication().getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "https://api.operator.example/mcarev3/api/api/ecare/getUsernames";
            return new HttpsAsyncTaskLoader(getActivity(), url, jsonObject);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            hideProgressBar();
            ArrayList<String> usernamesList = new ArrayList<>();
            String errDescription = null;
            boolean successfulRequest = false;

            try {
                ReturnInfo info = JsonUtils.extractReturnInfo(data);
                if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    JSONArray jsonArray = data.getJSONArray("Usernames");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        usernamesList.add(jsonArray.optString(i));
                    }
                    successfulRequest = true;
                } else {
                    errDescription = info.mDescription;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (successfulRequest) {
                // Non-empty usernames open the usernames screen; otherwise a POSTPAID subscriber
                // with mSizeMsisdns above 1 opens the contract screen, and everyone else opens
                // registration with the first collected number or, when none were collected, the
                // current one.
                mHandler.post(() -> {
                    Intent intent = new Intent(getActivity(), LogInActivity.class);
                    // These flags start LogInActivity in a new task and clear the existing task,
                    // so the current activity stack is discarded.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (getActivity() != null) {
                        if (usernamesList.size() > 0) {
                            intent.putExtra("showFragment", "openUsernamesFragment");
                            intent.putExtra("usernamesList", usernamesList);
                        } else {
                            if (App.getApplication().getSubscriberType() != null &&
                                    App.getApplication().getSubscriberType().equals("POSTPAID")
                                    && mSizeMsisdns > 1) {
                                intent.putExtra("showFragment", "openContractFragment");
                            } else {
                                intent.putExtra("showFragment", "openRegisterFragment");
                                if (mListOfMsisdns.size() > 0) {
                                    intent.putExtra("msisdn", mListOfMsisdns.get(0).mMsisdn);
                                } else {
                                    intent.putExtra("msisdn", App.getApplication().getCurrentMsisdn());
                                }

                            }
                        }
                        // The registration origin is recorded in App before the login activity
                        // starts.
                        App.getApplication().setRegistrationFromCreateUsername("createUsernameFromSettings");
                        startActivity(intent);
                    } else {
                        displayErrorDialog(getString("get_usernames_request_failed"));
                    }
                });
            } else {
                String message = getString(errDescription == null ?
                        "get_usernames_request_failed" : errDescription);
                mHandler.post(() -> displayErrorDialog(message));
            }

            //destroy loader after
            LoaderManager.getInstance(SettingsSecurityFragment.this).destroyLoader(LOADER_ID_GET_USERNAMES);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };


    /**
     * First step of the create-username chain for non-prepaid profiles, fetching the account's
     * ban, bens and numbers.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksBanBenMsisidn = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @SuppressLint("NewApi")
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App app = App.getApplication();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msisdn", app.getCurrentMsisdn());
                jsonObject.put("language", app.getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = "https://api.operator.example/mcarev3/api/api/ecare/accountBanBenMsisdn";
            HttpsAsyncTaskLoader jsonSwitchLoader = new HttpsAsyncTaskLoader(getActivity(), url, jsonObject);
            showProgressBar();
            return jsonSwitchLoader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            hideProgressBar();

            String errDescription = null;
            boolean successfulRequest = false;
            try {
                ReturnInfo info = JsonUtils.extractReturnInfo(data);
                if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    // Cleared so that success is judged only by this response's parse.
                    mBan = null;
                    parseData(data);
                    if (mBan != null) {
                        successfulRequest = true;
                    }
                } else {
                    errDescription = info.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            if (successfulRequest) {
                // On success the chain continues with the usernames loader, posted so it starts
                // from the handler's queue.
                mHandler.post(() -> LoaderManager.getInstance(SettingsSecurityFragment.this)
                        .initLoader(LOADER_ID_GET_USERNAMES, null, mLoaderCallbackGetUserNames));
            } else {
                String message = getString(errDescription == null ?
                        "failed_to_load_data" : errDescription);
                mHandler.post(() -> displayErrorDialog(message));
            }

            // Destroyed whatever the outcome, so the next create-username click requests the
            // account data again.
            LoaderManager.getInstance(SettingsSecurityFragment.this).destroyLoader(LOADER_ID_ACCOUNT_BAN_BEN_MSISDN);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };


    /**
     * Scroll listener
     */

    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        // Forwards the scroll view's current offsets to the host; it is attached only between
        // onResume and onPause.
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView,
                    mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    /**
     * Every label key, and every server error description used as a key, is resolved through App
     * instead of Android resources.
     */
    private String getString(String title) {
        return App.getApplication().getString(title);
    }

}
