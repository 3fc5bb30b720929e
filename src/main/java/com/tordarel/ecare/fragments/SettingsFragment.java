/*
 * Shows the user's profile screen: a profile summary filled from a profile-info request, a
 * collapsible block of extra account details, and buttons that open the language, security, theme,
 * about, personal-data and service-data screens through the host MainActivity. Profile data is
 * requested by a loader on resume unless it is already held from an earlier load or a saved-state
 * bundle, and displayProfileInfo turns its name/value items into texts and row visibility.
 * Changing the e-bill address runs as a chain. A confirmation dialog returns email and embg values
 * through onActivityResult, then a validation request runs, then on response code "1" an
 * activation request runs, whose success reloads the profile. The change-tariff link first asks
 * the server whether a change is allowed before opening the tariff screen, and the profile and
 * e-bill callbacks post their dialogs through mHandler, which onPause clears.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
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
import com.tordarel.ecare.util.SerializationUtils;
import com.tordarel.ecare.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;

/**
 * The host activity must implement OnScrollChangedCallback, which onAttach checks. It is also cast
 * to MainActivity for navigation and for closing the header navigation menu.
 */
public class SettingsFragment extends Fragment {
    /**
     * Each request has its own loader ID so the four requests can coexist under one LoaderManager.
     * A callback destroys its ID after handling a result, so a later initLoader with the same ID
     * sends a new request instead of handing back the old result.
     */
    private static final int PROFILE_INFO_LOADER_ID = 0;
    private static final int PAPERLESS_BILL_ACTIVATE_LOADER_ID = 2;
    private static final int PAPERLESS_BILL_VALIDATE_LOADER_ID = 1;
    private static final int TARIFF_OPTIONS_LOADER_ID = 4;

    private static final int PAPERLESS_BILL_VALIDATION_DIALOG_REQUEST_CODE = 2;
    private static final String PAPERLESS_BILL_VALIDATION_DIALOG_TAG = "paperless_bill_validation_dialog";
    private static final int PAPERLESS_BILL_ACTIVATION_DIALOG_REQUEST_CODE = 3;
    /**
     * The success dialog is shown under this tag, and displayPaperlessActivationSuccess looks the
     * tag up first so a second success does not stack another dialog.
     */
    private static final String PAPERLESS_BILL_ACTIVATION_DIALOG_TAG = "paperless_bill_activation_dialog";
    /**
     * Target request code of the e-bill confirmation dialog; this is the only request code that
     * onActivityResult acts on.
     */
    private static final int PAPERLESS_BILL_CONFIRMATION_DIALOG_REQUEST_CODE = 1;
    /**
     * The error dialog is shown under this tag so displayPaperlessBillErrorDialog can skip showing
     * a second one while one is already present.
     */
    private static final String PAPERLESS_BILL_ERROR_DIALOG_TAG = "paperless_bill_error_dialog";

    /**
     * Bundle key for the profile info, stored as the String that SerializationUtils produces.
     */
    private static final String PROFILE_INFO_KEY = "profile_info";

    /**
     * Found in the root view of the whole hierarchy in onActivityCreated, so it is null before
     * that; showProgressBar and hideProgressBar do nothing while it is null.
     */
    private View mProgressBar;
    /**
     * Bound to the looper of the thread that constructs the fragment. The loader callbacks post
     * dialogs through it, and onPause removes every pending post.
     */
    private Handler mHandler = new Handler();

    private TextView titleTextView;
    private LinearLayout infoMoreButton;
    private TextView infoMoreButtonText;
    private LinearLayout infoMoreLayout;

    private LinearLayout myInfoLayout;
    private View myInfoLayoutSeparator;

    private TextView ebil_text_text_view;
    private TextView ban_ben_text_text_view;
    private TextView ban_ben_text_view;
    private TextView address_invoice_text_text_view;
    private TextView email_text_text_view;
    private TextView tax_number_text_text_view;

    /**
     * True while moreAccountInfoLayout is shown. It is flipped only by onInfoMoreButtonClicked and
     * is not written in onSaveInstanceState, so a recreated fragment starts with false.
     */
    private boolean isMoreInfoExpanded = false;
    private LinearLayout moreAccountInfoLayout;
    private ImageView moreAccountInfoImageView;

    private TextView languageText;
    private ImageView languageImage;

    private TextView usernameTextView;
    private TextView pukTextTextView;
    private TextView pukTextView;
    private TextView tariffNameTextTextView;
    private TextView tariffNameTextView;
    private TextView changeTariffTextView;

    private TextView contractDueDateTextTextView;

    private RelativeLayout usernameAddressLayout;

    private TextView settingsTextView;

    private TextView user_settings_title_text;
    private ImageView userSettingsImage;

    private TextView securityText;
    private ImageView securityImage;

    private TextView aboutText;
    private ImageView aboutImage;

    private TextView changeThemeText;
    private ImageView changeThemeImage;

    private View user_settings_button;
    private View languageButton;
    private View securityButton;
    private View aboutButton;
    private View changeThemeButton;

    private LinearLayout personalInfoButton;
    private TextView personalInfoTitleText;

    private LinearLayout servicesInfoButton;
    private TextView servicesInfoTitleText;

    private ScrollView mainScrollView;

    /**
     * Both values are set by onActivityResult from the confirmation dialog's extras before
     * validation starts. The validation and activation loaders read them when they build their
     * request bodies.
     */
    private String mPaperlessEmail;
    private String mPaperlessEmbg;

    /**
     * Null until a profile request is parsed or saved state is restored; onResume uses that null
     * to decide between requesting the profile and displaying what is held.
     */
    private ProfileInfo mProfileInfo;
    private Tracker mTracker;

    /**
     * Captured once at construction. The e-bill and tariff requests send this value, while the
     * profile request reads the current number from App each time it is created.
     */
    private String mUserMsisdn;

    public SettingsFragment() {
        mUserMsisdn = App.getApplication().getReplacedUserMsisdn();
    }

    private TextView addressTextView;
    private TextView contractDueDateTextView;
    private TextView bill_cycle_text_text_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView and onResume, so the tracker is set before any screen
        // hit or click handler uses it.
        mTracker = App.getApplication().getDefaultTracker();
    }

    private OnScrollChangedCallback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnScrollChangedCallback fails at once with a
        // RuntimeException rather than later on the first scroll.
        if (!(context instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }

        mCallback = (OnScrollChangedCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onPause, which removes the scroll listener, runs before onDetach, so the listener is
        // already unregistered when the callback reference is cleared here.
        mCallback = null;
    }

    /**
     * Forwards each scroll of mainScrollView to the host with the current offsets. It is added in
     * onResume and removed in onPause, so it reports only while the fragment is resumed.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, null);
        // The stored theme name picks the night mode: "LIGHT_THEME" forces day, "DARK_THEME"
        // forces night, and any other value leaves the current default mode as it was.
        String applicationTheme = App.getApplication().getApplicationTheme();
        if (applicationTheme.equals("LIGHT_THEME")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (applicationTheme.equals("DARK_THEME")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        // Order matters: updateViews assigns fields such as infoMoreButton, personalInfoButton and
        // servicesInfoButton that setViewHandlers then attaches listeners to.
        updateViews(view);
        setViewHandlers(view);
        // This sets mProfileInfo from the bundle, but getView() is still null inside onCreateView,
        // so displayProfileInfo returns early. onResume later finds the restored data and displays
        // it without a new request.
        restoreInstanceState(savedInstanceState);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress bar lives outside this fragment's own layout, so it is searched from the
        // root view rather than from the fragment view.
        if (getView() != null)
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so each resume/pause cycle registers the listener
        // once and removes it once.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Sends offset 0,0 to the host on every resume, before any real scroll event arrives.
        mCallback.onScrollListener(mainScrollView, 0, 0);
        // Re-read on each resume so the menu-item settings of the current profile apply when
        // returning to this screen.
        updateViewVisibility();
        mTracker.setScreenName("Settings Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Settings Screen");
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnStartScrollAttributes();
        }
        // With no profile data yet, initLoader starts the request and shows progress. The callback
        // destroys the loader after handling the result, so a later resume that still has no data
        // starts a fresh request.
        if (mProfileInfo == null) {
            LoaderManager.getInstance(this).initLoader(PROFILE_INFO_LOADER_ID, null, mProfileInfoLoaderCallbacks);
            showProgressBar();
        } else {
            displayProfileInfo();
        }
    }

    @Override
    public void onPause() {
        // Drops any dialog posted from a loader callback that has not run yet, so nothing queued
        // before the pause appears afterwards.
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        // The progress bar is shared with the rest of the hierarchy, so it is hidden here or it
        // would stay visible after leaving this screen.
        hideProgressBar();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only once a profile has been loaded; with nothing saved, the next creation
        // requests the profile again in onResume.
        if (mProfileInfo != null) {
            outState.putString(PROFILE_INFO_KEY, SerializationUtils.serializeProfileInfo(mProfileInfo));
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        // A first creation has no bundle, so there is nothing to restore.
        if (savedInstanceState == null) {
            return;
        }

        String serializedProfileInfo = savedInstanceState.getString(PROFILE_INFO_KEY);
        if (serializedProfileInfo != null) {
            mProfileInfo = SerializationUtils.deserializeProfileInfo(serializedProfileInfo);
            displayProfileInfo();
        }
    }

    /**
     * Binds the static part of the layout and sets labels from string keys. The personal-info and
     * services buttons are shown only when their menu-item keys report View.VISIBLE for the
     * current profile; any other value hides them as GONE.
     */
    private void updateViews(View view) {
        titleTextView = view.findViewById(R.id.title_text_view);
        titleTextView.setText(getString("my_profile"));
        infoMoreLayout = (view.findViewById(R.id.info_more_layout));

        myInfoLayout = (view.findViewById(R.id.my_info_layout));
        myInfoLayoutSeparator = view.findViewById(R.id.my_info_separator);


        languageText = view.findViewById(R.id.language_text);
        languageText.setText(getString("language"));
        languageImage = view.findViewById(R.id.language_image);

        user_settings_title_text = view.findViewById(R.id.user_settings_title_text);
        user_settings_title_text.setText(getString("user_settings"));
        userSettingsImage = view.findViewById(R.id.user_settings_image);


        securityText = view.findViewById(R.id.security_text);
        securityText.setText(getString("security"));
        securityImage = view.findViewById(R.id.security_image);
        aboutText = view.findViewById(R.id.about_text);
        aboutText.setText(getString("about_title"));
        aboutImage = view.findViewById(R.id.about_image);

        changeThemeText = view.findViewById(R.id.change_theme_text);
        changeThemeText.setText(getString("change_theme_button"));
        changeThemeImage = view.findViewById(R.id.change_theme_image);

        infoMoreButton = view.findViewById(R.id.info_more_button);
        infoMoreButtonText = view.findViewById(R.id.info_more_button_text);

        // Lower-cased to match the toggle text that onInfoMoreButtonClicked sets in both of its
        // branches.
        infoMoreButtonText.setText(getString("more_txt_button").toLowerCase());

        moreAccountInfoLayout = view.findViewById(R.id.more_account_info_layout);

        moreAccountInfoImageView = view.findViewById(R.id.info_more_image_view);

        usernameAddressLayout = view.findViewById(R.id.usernameAddressLayout);

        settingsTextView = view.findViewById(R.id.settings_text_view);
        settingsTextView.setText(getString("settings_txt_new"));
        personalInfoButton = view.findViewById(R.id.personal_info_button);
        boolean isEnabled = App.getApplication().getMenuItemVisibilityForCurrentProfile("9.11") == View.VISIBLE;
        personalInfoButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        personalInfoTitleText = view.findViewById(R.id.personal_info_title_text);
        // Residential advanced and master profiles get the "personal_info_btn" label, and every
        // other profile type gets "personal_info_btn_bus_prp".
        if (App.getApplication().getProfileType() != ProfileType.RESIDENTIAL_ADVANCED && App.getApplication().getProfileType() != ProfileType.RESIDENTIAL_MASTER)
            personalInfoTitleText.setText(getString("personal_info_btn_bus_prp"));
        else personalInfoTitleText.setText(getString("personal_info_btn"));
        servicesInfoButton = view.findViewById(R.id.services_info_button);
        isEnabled = App.getApplication().getMenuItemVisibilityForCurrentProfile("9.12") == View.VISIBLE;
        servicesInfoButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        servicesInfoTitleText = view.findViewById(R.id.services_info_title_text);
        servicesInfoTitleText.setText(getString("services_info"));

        mainScrollView = view.findViewById(R.id.main_scroll_view);


    }

    /**
     * Each handler first closes MainActivity's header navigation menu, then logs its analytics
     * event where it has one. It then opens its screen through replaceFragment, which passes true
     * as MainActivity.replaceFragment's second argument.
     */
    private void setViewHandlers(View view) {


        infoMoreButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            onInfoMoreButtonClicked();
        });

        user_settings_button = view.findViewById(R.id.user_settings_button);
        user_settings_button.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            replaceFragment(new SettingsUserSettingsChooseFragment());
        });

        languageButton = view.findViewById(R.id.language_button);
        languageButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            replaceFragment(new SettingsLanguageFragment());
            FirebaseLogHelper.buttonPressEventWithCategory("BM_My profile_Language", "Povekje");
        });
        changeThemeButton = view.findViewById(R.id.change_theme_button);
        changeThemeButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Povekje")
                    .setLabel("Button pressed")
                    .setAction("Theme").build());
            replaceFragment(new SettingsChangeThemeFragment());

        });
        // The value from the menu-item key is compared with View.VISIBLE, so any other state,
        // INVISIBLE included, hides the theme button as GONE.
        int isEnabled = App.getApplication().getMenuItemVisibilityForCurrentProfile("9.10");
        changeThemeButton.setVisibility(isEnabled == View.VISIBLE ? View.VISIBLE : View.GONE);

        securityButton = view.findViewById(R.id.security_button);
        securityButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            replaceFragment(new SettingsSecurityFragment());
            FirebaseLogHelper.buttonPressEventWithCategory("BM_My profile_Password and security", "Povekje");

        });

        aboutButton = view.findViewById(R.id.about_button);
        aboutButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            FirebaseLogHelper.buttonPressEventWithCategory("BM_TOS", "Povekje");

            onAboutButtonClicked();
        });

        personalInfoButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Povekje").setAction("MP_Customer data click").build());
            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("Click_on_customer_data__GA4").build());
            replaceFragment(new SettingsPersonalInformationFragment());
        });

        servicesInfoButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Povekje").setAction("MP_Service data clicks").build());
            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("Click_on_service_data__GA4").build());
            replaceFragment(new SettingsServicesInformationFragment());
        });
    }

    /**
     * Same navigation as replaceFragment(new AboutFragment()); nothing happens when the fragment
     * is not attached to an activity.
     */
    private void onAboutButtonClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(new AboutFragment(), true);
        }
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * Like newInstance but with an empty arguments bundle attached; this class reads no argument
     * from it.
     */
    public static SettingsFragment create() {
        SettingsFragment settingsFragment = SettingsFragment.newInstance();
        settingsFragment.setArguments(new Bundle());
        return settingsFragment;
    }

    /**
     * getMenuItemVisibilityForCurrentProfile returns a View visibility constant, so its value is
     * applied to these three buttons directly. The step is skipped when the view does not exist
     * yet.
     */
    private void updateViewVisibility() {

        App application = App.getApplication();
        if (getView() != null) {
            getView().findViewById(R.id.info_more_button).setVisibility(application.getMenuItemVisibilityForCurrentProfile("9.1"));
            getView().findViewById(R.id.language_button).setVisibility(application.getMenuItemVisibilityForCurrentProfile("9.2"));
            getView().findViewById(R.id.security_button).setVisibility(application.getMenuItemVisibilityForCurrentProfile("9.3"));
        }
    }

    /**
     * Toggles between the collapsed and expanded states of the extra account block, switching the
     * button text, the arrow drawable and the flag together. Both branches bring
     * usernameAddressLayout to the front so it draws above any sibling that overlaps it.
     */
    private void onInfoMoreButtonClicked() {
        if (this.isMoreInfoExpanded) {
            infoMoreButtonText.setText(getString("more_txt_button").toLowerCase());
            usernameAddressLayout.bringToFront();
            moreAccountInfoImageView.setImageDrawable(getResources().getDrawable(R.drawable.expand_arrow_middle));
            moreAccountInfoLayout.setVisibility(View.GONE);
            this.isMoreInfoExpanded = false;
        } else {
            infoMoreButtonText.setText(getString("less_txt").toLowerCase());
            usernameAddressLayout.bringToFront();
            moreAccountInfoLayout.setVisibility(View.VISIBLE);
            moreAccountInfoImageView.setImageDrawable(getResources().getDrawable(R.drawable.collapse_arrow_middle));
            this.isMoreInfoExpanded = true;
        }
    }

    private void replaceFragment(Fragment fragment) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(fragment, true);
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
     * Builds a new ProfileInfo from the accountDetails array, then replaces mProfileInfo with it,
     * stores it on App and displays it. Without a "ProfileInfo" key, nothing changes. A
     * JSONException, such as a missing accountDetails array, aborts before the replacement and
     * keeps the previous data.
     */
    private void parseProfileInfoResponse(JSONObject response) {
        try {
            ProfileInfo profileInfo = new ProfileInfo();

            if (response.has("ProfileInfo")) {
                JSONObject mainObject = response.getJSONObject("ProfileInfo");
                JSONArray list = mainObject.getJSONArray("accountDetails");
                for (int i = 0; i < list.length(); i++) {

                    JSONObject js = list.getJSONObject(i);

                    // Entries without both keys, or with an empty value, are dropped; for example
                    // {"itemName":"txt_my_profile_city","itemValue":""} adds nothing.
                    if (js.has("itemName") && js.has("itemValue") && !js.getString("itemValue").isEmpty()) {
                        ProfileInfo.ProfileInfoItem item = new ProfileInfo.ProfileInfoItem();
                        item.mName = js.getString("itemName");
                        item.mValue = js.getString("itemValue");
                        profileInfo.add(item);
                    }

                }
                // The field is replaced only after the whole array has been read, so a failure
                // partway through never leaves half-filled data in mProfileInfo.
                mProfileInfo = profileInfo;
                App.getApplication().setProfileInfo(mProfileInfo);

                displayProfileInfo();
            }

        } catch (
                JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Colours the status dot by case-insensitive substring tests run in order. A value containing
     * "active" gets the green circle, and one containing "suspended" or "grace" gets the orange
     * circle. Anything else, or null, hides the dot. For example "Suspended" and "Grace period"
     * both turn orange, and "Closed" hides the dot.
     */
    private void setStatus(String status, View view) {

        if (status != null
        ) {
            if (status.toLowerCase().contains("active")) {
                view.findViewById(R.id.dot_view).setBackground(getResources().

                        getDrawable(R.drawable.xml_green_circle));
            } else if (status.toLowerCase()

                    .contains("suspended") || status.toLowerCase().

                    contains("grace")) {
                view.findViewById(R.id.dot_view).setBackground(getResources().

                        getDrawable(R.drawable.xml_orange_circle));
            } else {
                view.findViewById(R.id.dot_view).setVisibility(View.GONE);
            }
        } else

        {
            view.findViewById(R.id.dot_view).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the profile summary from mProfileInfo and needs both a created view and non-null data.
     * It re-finds its views and resets labels on every call. Items are matched by case-insensitive
     * name, and when a name appears more than once the last item's value is what remains shown.
     */
    private void displayProfileInfo() {
        View view = getView();

        if (view == null) {
            return;
        }

        tariffNameTextView = view.findViewById(R.id.tariff_name_text_view);
        changeTariffTextView = view.findViewById(R.id.change_tariff_btn_text_view);
        String changeTariffSign = getString("tariff_change_title_1");
        SpannableString content = new SpannableString(changeTariffSign);
        // Underlines the whole label, from index 0 to its length, so the text reads as a link.
        content.setSpan(new UnderlineSpan(), 0, changeTariffSign.length(), 0);
        changeTariffTextView.setText(content);
        // The tap asks the server whether a tariff change is allowed before navigating. initLoader
        // reuses a loader already running under this ID instead of sending a second request.
        changeTariffTextView.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            LoaderManager.getInstance(this).initLoader(TARIFF_OPTIONS_LOADER_ID, null, mTariffsLoaderCallbacks);
        });
        // Shown only when the menu-item key is visible and Utils.isMobileNumber accepts the
        // current number; both conditions must hold.
        boolean isEnabled =
                App.getApplication().getMenuItemVisibilityForCurrentProfile("9.1.2") == View.VISIBLE
                        && Utils.isMobileNumber(App.getApplication().getCurrentMsisdn());
        changeTariffTextView.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        contractDueDateTextView = view.findViewById(R.id.contract_due_date_text_view);

        usernameTextView = view.findViewById(R.id.name_text_view);
        addressTextView = view.findViewById(R.id.address_text_view);

        tariffNameTextTextView = view.findViewById(R.id.tariff_name_text_text_view);


        contractDueDateTextTextView = view.findViewById(R.id.contract_due_date_text_text_view);

        pukTextView = view.findViewById(R.id.puk_text_view);
        pukTextTextView = view.findViewById(R.id.puk_text_text_view);

        bill_cycle_text_text_view = view.findViewById(R.id.bill_cycle_text_text_view);

        bill_cycle_text_text_view.setText(getString("txt_my_profile_bill_cycle_date"));
        TextView bill_cycle_text_view = view.findViewById(R.id.bill_cycle_text_view);

        ban_ben_text_text_view = view.findViewById(R.id.ban_ben_text_text_view);
        ban_ben_text_text_view.setText(getString("subscriber_number"));
        ban_ben_text_view = view.findViewById(R.id.ban_ben_text_view);

        // A missing id counts as "0", and if either id is "0" the row is hidden. Otherwise ids
        // "123" and "45" display as "123 / 45 " with a trailing space.
        String ban_tekst = App.getApplication().getBanId() == null ? "0" : App.getApplication().getBanId();
        String ben_tekst = App.getApplication().getBenId() == null ? "0" : App.getApplication().getBenId();
        if (ban_tekst.equals("0") || ben_tekst.equals("0")) {
            ban_ben_text_text_view.setVisibility(View.GONE);
            ban_ben_text_view.setVisibility(View.GONE);
        } else {
            String ban_ben = ban_tekst + " / " + ben_tekst + " ";
            ban_ben_text_view.setText(ban_ben);
        }


        address_invoice_text_text_view = view.findViewById(R.id.address_invoice_text_text_view);
        address_invoice_text_text_view.setText(getString("invoice_adress"));


        TextView address_invoice_text_view = view.findViewById(R.id.address_invoice_text_view);

        email_text_text_view = view.findViewById(R.id.email_text_text_view);
        email_text_text_view.setText(getString("txt_my_profile_email"));
        TextView email_text_view = view.findViewById(R.id.email_text_view);

        tax_number_text_text_view = view.findViewById(R.id.tax_number_text_text_view);
        tax_number_text_text_view.setText(getString("txt_my_profile_edb"));
        TextView tax_number_text_view = view.findViewById(R.id.tax_number_text_view);
        // Hidden by default; the loop below shows the row again only when the profile contains a
        // "txt_my_profile_edb" item.
        tax_number_text_text_view.setVisibility(View.GONE);
        tax_number_text_view.setVisibility(View.GONE);

        RelativeLayout ebil_layout = view.findViewById(R.id.ebil_layout);
        ebil_text_text_view = view.findViewById(R.id.ebil_text_text_view);
        ebil_text_text_view.setText(getString("txt_my_profile_ebill"));
        TextView ebil_text_view = view.findViewById(R.id.ebil_text_view);

        change_ebil_address_text_view = view.findViewById(R.id.change_ebil_address_text_view);
        change_ebil_address_text_view.setText(getString("e-bill_change_button"));
        change_ebil_address_text_view.setPaintFlags(change_ebil_address_text_view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The menu-item visibility constant is applied as it is, so the change link follows the
        // profile's setting exactly.
        change_ebil_address_text_view.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("9.1.1"));
        change_ebil_address_text_view.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            changeEbilClicked();
        });

        // Values collected by the loop default to empty strings, and the checks after the loop
        // hide each row whose item never appeared.
        String name = "";
        String lastName = "";
        String puk = "";
        String billCycleDate = "";
        String billCycle = "";
        String streetName = "";
        String streetNumber = "";
        String city = "";
        String postNumber = "";
        String status = "";
        String email = "";
        String ebill = "";
        App application = App.getApplication();

        for (ProfileInfo.ProfileInfoItem item : mProfileInfo) {
            if (item.mName.equalsIgnoreCase("txt_my_profile_name")) {
                name = item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_surname")) {
                lastName = item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_address")) {
                addressTextView.setText(item.mValue.trim());
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_tariff_name")) {
                tariffNameTextView.setText(item.mValue);
                // The label is looked up with the item's own name as the string key, so it follows
                // whatever key the server sent.
                tariffNameTextTextView.setText(getString(item.mName));
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_contract")) {
                // Prepaid profiles get the "txt_my_profile_contract_pre_paid" label, and all
                // others "txt_my_profile_contract"; the shown value is the same in both cases.
                if (application.getProfileType().equals(ProfileType.PREPAID)) {
                    contractDueDateTextTextView.setText(getString("txt_my_profile_contract_pre_paid"));
                    contractDueDateTextView.setText(item.mValue);
                } else {
                    contractDueDateTextTextView.setText(getString("txt_my_profile_contract"));
                    contractDueDateTextView.setText(item.mValue);
                }
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_puk") && Utils.isMobileNumber(
                    App.getApplication().getCurrentMsisdn())) {
                // Kept only when the current number is a mobile number. Otherwise the item matches
                // none of the later names and is ignored, so the PUK row is hidden below.
                puk = item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_edb")) {
                tax_number_text_text_view.setVisibility(View.VISIBLE);
                tax_number_text_view.setVisibility(View.VISIBLE);
                tax_number_text_view.setText(item.mValue);
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_bill_cycle")) {
                billCycle = item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_bill_cycle_date")) {
                billCycleDate = item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_address_street")) {
                streetName = item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_address_number")) {
                streetNumber = item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_city")) {
                city = item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_zip")) {
                postNumber = item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_email")) {
                email = item.mValue;
                String email_tmp_1 = "";
                String email_tmp_2 = "";
                String email_tmp_3 = "";

                // Mask the local part: keep its first three and last character
                String[] email_split = email.split("@");
                if (email_split.length > 1) {
                    if (email_split[0].length() > 4) {
                        email_tmp_1 = email_split[0].substring(0, 3);
                        email_tmp_2 = email_split[0].charAt(email_split[0].length() - 1) + "";
                        for (int i = 0; i < email_split[0].length() - 4; i++) {
                            email_tmp_3 = email_tmp_3 + "*";
                        }
                        email_tmp_3 = email_tmp_1 + email_tmp_3 + email_tmp_2;
                        email_tmp_3 = email_tmp_3 + "@" + email_split[1];
                        email = email_tmp_3;
                    }
                }
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_status")) {
                status = item.mValue;
                // The dot is coloured while the loop runs, so a repeated status item recolours it
                // with the later value.
                setStatus(status, view);
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_ebill")) {
                ebill = item.mValue;
            }

        }
        // Name and surname are trimmed and joined with one space; when neither item is present the
        // view shows a single space.
        usernameTextView.setText(String.format("%s %s", name.trim(), lastName.trim()));

        if (!puk.isEmpty()) {
            pukTextTextView.setText(getString("puk"));
            pukTextView.setText(puk);
        } else {
            pukTextTextView.setVisibility(View.GONE);
            pukTextView.setVisibility(View.GONE);
        }

        // The row needs both bill cycle values to be present, although only the date is displayed.
        if (!billCycleDate.isEmpty() && !billCycle.isEmpty()) {
            bill_cycle_text_view.setText(billCycleDate);
        } else {
            bill_cycle_text_text_view.setVisibility(View.GONE);
            bill_cycle_text_view.setVisibility(View.GONE);
        }

        // The street name alone decides whether the row shows. For example street "Main", number
        // "5", zip "1000" and city "Town" give "Main 5 1000, Town", and missing parts leave blanks
        // in the same pattern.
        if (!streetName.isEmpty()) {
            address_invoice_text_view.setText(
                    String.format("%s %s %s, %s", streetName, streetNumber, postNumber, city));
        } else {
            address_invoice_text_text_view.setVisibility(View.GONE);
            address_invoice_text_view.setVisibility(View.GONE);
        }

        if (!email.isEmpty()) {
            email_text_view.setText(email);
        } else {
            email_text_text_view.setVisibility(View.GONE);
            email_text_view.setVisibility(View.GONE);
        }

        // The e-bill layout is set both ways, so it also hides again when a reload no longer
        // contains an e-bill value.
        if (!ebill.isEmpty()) {
            ebil_layout.setVisibility(View.VISIBLE);
            ebil_text_view.setText(ebill);
        } else {
            ebil_layout.setVisibility(View.GONE);
        }


        // Requests a new layout pass after the many visibility changes above, so the profile block
        // and the following button are measured again.
        view.findViewById(R.id.relative_layout_profile_info).requestLayout();
        view.findViewById(R.id.about_button).requestLayout();
    }

    private TextView change_ebil_address_text_view;

    /**
     * Logs the tap, then opens the confirmation dialog with this fragment as target and the
     * confirmation request code, so the entered values come back through onActivityResult.
     */
    private void changeEbilClicked() {
        mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("BM_Change ebill").setAction("button_press").build());
        FirebaseLogHelper.buttonPressEventWithCategory("BM_Change ebill", "Povekje");

        DialogFragment paperlessBillDialog = ChoiseDialog.createPaperlessBillDialog(getString("paperless_bill"), getString("e-bill_change_text"), getString("e-bill_verification"), getString("e-bill_change_button"), getString("cancel"), false);
        paperlessBillDialog.setTargetFragment(this, PAPERLESS_BILL_CONFIRMATION_DIALOG_REQUEST_CODE);
        if (getFragmentManager() != null) {
            paperlessBillDialog.show(this.getFragmentManager(), null);
        }
    }

    private void onEmailebil() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("paperless_state", true);
        // restartLoader discards any earlier validation loader under this ID, so each confirmation
        // sends a new request built from the current email and embg fields.
        LoaderManager.getInstance(SettingsFragment.this).restartLoader(PAPERLESS_BILL_VALIDATE_LOADER_ID, bundle, mPaperlessBillValidate);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on the confirmation request code with result code 0, and only when both the
        // email and embg extras are present. The fields must be set before onEmailebil, because
        // the validation loader reads them when it is created.
        if (requestCode == PAPERLESS_BILL_CONFIRMATION_DIALOG_REQUEST_CODE && resultCode == 0) {
            if (data != null) {
                if (data.getStringExtra("email") != null && data.getStringExtra("embg") != null) {
                    mPaperlessEmail = data.getStringExtra("email");
                    mPaperlessEmbg = data.getStringExtra("embg");
                    onEmailebil();
                }
            }
        }
    }

    /**
     * Shows the success dialog, unless one is already present under its tag, and then reloads the
     * profile so the new e-bill value appears. initLoader starts a fresh request here because the
     * profile callback destroyed its loader after the earlier result.
     */
    private void displayPaperlessActivationSuccess(String description) {
        if (getFragmentManager() == null) {
            return;
        }

        DialogFragment activationDialog = (DialogFragment) getFragmentManager().findFragmentByTag(PAPERLESS_BILL_ACTIVATION_DIALOG_TAG);
        if (activationDialog != null) {
            return;
        }
        activationDialog = ChoiseDialog.createOkDialog(App.getApplication(), description);
        activationDialog.setTargetFragment(this, PAPERLESS_BILL_ACTIVATION_DIALOG_REQUEST_CODE);
        activationDialog.show(getFragmentManager(), PAPERLESS_BILL_ACTIVATION_DIALOG_TAG);
        
        LoaderManager.getInstance(this).initLoader(PROFILE_INFO_LOADER_ID, null, mProfileInfoLoaderCallbacks);
        showProgressBar();
    }

    /**
     * Shows at most one error dialog at a time: when a dialog with the error tag already exists,
     * the new message is not shown.
     */
    private void displayPaperlessBillErrorDialog(String description) {
        if (getFragmentManager() == null) {
            return;
        }

        DialogFragment paperlessErrorDialog = (DialogFragment) getFragmentManager().findFragmentByTag(PAPERLESS_BILL_ERROR_DIALOG_TAG);
        if (paperlessErrorDialog != null) {
            return;
        }

        ChoiseDialog.createOkDialog(App.getApplication(), description).show(getFragmentManager(), PAPERLESS_BILL_ERROR_DIALOG_TAG);
    }

    /**
     * The server description is used as a string key for getString, and a null message falls back
     * to the "profile_info_request_failed" key. Nothing is shown without a fragment manager.
     */
    private void displayErrorDialog(String errorMessage) {
        String text = (errorMessage != null ? errorMessage : "profile_info_request_failed");
        DialogFragment errorDialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString(text));
        if (getFragmentManager() != null)
            errorDialog.show(getFragmentManager(), null);
    }

    private void onLockScreenInfoButtonClicked() {
        DialogFragment lockInfoDialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("lock_screen_info_text"));
        if (getFragmentManager() != null)
            lockInfoDialog.show(getFragmentManager(), null);
    }

    /**
     * Loads the profile through HttpsAsyncTaskLoader. Success is parsed and displayed, and any
     * failure ends in an error dialog posted through mHandler.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mProfileInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App application = App.getApplication();
            // The body holds the current number, locale and channel. A JSONException is only
            // printed, so the request could still be sent with the fields added before the
            // failure.
            JSONObject json = new JSONObject();
            try {
                json.put("msisdn", application.getCurrentMsisdn());
                json.put("language", application.getLocale());
                json.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/getProfileInfo", json);
            // Progress is shown whenever a new profile request is created, including the reload
            // triggered by a successful e-bill activation.
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject response) {
            hideProgressBar();

            String errorMessage = null;
            boolean isProfileInfoRequestSuccessful = false;

            try {
                // Success means the extracted return code equals HTTP_OK (200). Any other code
                // keeps the server description for the dialog, and an InvalidDataException leaves
                // it null, so the fallback key is used.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(response);
                if (returnInfo.mReturnCode == HttpsURLConnection.HTTP_OK) {
                    parseProfileInfoResponse(response);
                    isProfileInfoRequestSuccessful = true;
                } else {
                    errorMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (!isProfileInfoRequestSuccessful) {
                String finalErrorMessage = errorMessage;
                // A copy is captured because errorMessage is reassigned and so cannot be used
                // inside the lambda. Posting lets the dialog run after onLoadFinished returns, and
                // onPause can still cancel it.
                mHandler.post(() -> displayErrorDialog(finalErrorMessage));
            }

            // Destroyed so that the next initLoader with this ID, from onResume or a successful
            // activation, sends a new request.
            LoaderManager.getInstance(SettingsFragment.this).destroyLoader(PROFILE_INFO_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Sends the activation request with the confirmed email and embg. The nested response code
     * then decides between the success dialog with a profile reload and one of several error
     * dialogs.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mPaperlessBillActivate = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App application = App.getApplication();

            JSONObject json = new JSONObject();
            try {
                json.put("email", mPaperlessEmail);
                json.put("embg", mPaperlessEmbg);
                json.put("activateWithValidation", false);
                json.put("msisdn", mUserMsisdn);
                json.put("language", application.getLocale());
                json.put("channel", "mcare-Android");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Adds the contract password to the body when App has one available, after the other
            // fields are set.
            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), json);
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/activateEbill", json);
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject response) {
            hideProgressBar();

            boolean isSuccessfullyActivated = false;
            String description = null;

            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(response);
                if (returnInfo.mReturnCode == HttpsURLConnection.HTTP_OK) {
                    isSuccessfullyActivated = true;
                } else {
                    description = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // HTTP success alone is not enough; ActivateEbill.responseCode decides. "1" is
            // success, "104" gives the invalid-email text, "-1" the service-unavailable text, and
            // any other code the unsuccessful-activation text. A missing object or field throws
            // and leads to the generic unsuccessful dialog.
            if (isSuccessfullyActivated) {
                try {
                    JSONObject activateEbill = response.getJSONObject("ActivateEbill");
                    String responseCode = activateEbill.getString("responseCode");
                    mHandler.post(() -> {

                        String finalDescription = null;
                        switch (responseCode) {
                            case "1":
                                // The success dialog is posted again, so it runs as a later
                                // message, after this runnable has finished and sent the success
                                // analytics event.
                                mHandler.post(() -> {
                                    displayPaperlessActivationSuccess(getString("e-bill_change_text_successful"));
                                });
                                break;
                            case "104":

                                finalDescription = getString("e-invalid_email_address");

                                displayPaperlessBillErrorDialog(finalDescription);
                                break;
                            case "-1":

                                finalDescription = getString("e-service_unavailable_northbound");

                                displayPaperlessBillErrorDialog(finalDescription);
                                break;
                            default:
                                finalDescription = getString("e-bill_unsuccessful_activation_info");
                                displayPaperlessBillErrorDialog(finalDescription);
                                break;
                        }

                        // The same response code splits the analytics into a successful and an
                        // unsuccessful event.
                        if (responseCode.equals("1")) {
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("BM_Change ebill_successful").setAction("button_press").build());
                            FirebaseLogHelper.buttonPressEventWithCategory("BM_Change ebill_successful", "Povekje");
                        } else {
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("BM_Change ebill_unsuccessful").setAction("button_press").build());
                            FirebaseLogHelper.buttonPressEventWithCategory("BM_Change ebill_unsuccessful", "Povekje");
                        }
                    });
                } catch (Exception e) {
                    mHandler.post(() -> {
                        String errorDescription = getString("e-bill_unsuccessful_activation_info");
                        displayPaperlessBillErrorDialog(errorDescription);
                    });

                }
            } else {

                // For a non-OK return, the server description is used as a string key, falling
                // back to "failed_to_change_paperless_state". It is resolved now, outside the
                // posted runnable.
                String finalDescription1 = getString(description == null ? "failed_to_change_paperless_state" : description);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayPaperlessBillErrorDialog(finalDescription1);
                    }
                });


            }

            // Destroyed so a later confirmation can start the chain again with a new request.
            LoaderManager.getInstance(SettingsFragment.this).destroyLoader(PAPERLESS_BILL_ACTIVATE_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
        }
    };
    /**
     * Sends the validation request. Response code "1" moves the chain on to activation, and every
     * other outcome ends in an error dialog.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mPaperlessBillValidate = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App application = App.getApplication();
            JSONObject json = new JSONObject();
            try {
                json.put("embg", mPaperlessEmbg);
                json.put("email", mPaperlessEmail);
                json.put("msisdn", mUserMsisdn);
                json.put("language", application.getLocale());
                json.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), json);
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/validateEbill", json);
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject response) {
            hideProgressBar();

            String description = null;
            boolean isSuccessfullyValidated = false;

            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(response);
                if (returnInfo.mReturnCode == HttpsURLConnection.HTTP_OK) {
                    isSuccessfullyValidated = true;
                } else {
                    description = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // The nested ValidateEbill.responseCode decides the outcome. "103" and unknown codes
            // show the unsuccessful-activation text, "104" the invalid-email text, and "-1" the
            // service-unavailable text.
            if (isSuccessfullyValidated) {
                try {
                    JSONObject validation = response.getJSONObject("ValidateEbill");
                    String responseCode = validation.getString("responseCode");
                    mHandler.post(() -> {

                        String finalDescription = null;
                        switch (responseCode) {
                            case "1":
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("paperless_state", true);
                                // restartLoader replaces any earlier activation loader, so the
                                // activation request is built from the email and embg that were
                                // just validated.
                                LoaderManager.getInstance(SettingsFragment.this).restartLoader(PAPERLESS_BILL_ACTIVATE_LOADER_ID, bundle, mPaperlessBillActivate);
                                break;
                            case "103":
                                finalDescription = getString("e-bill_unsuccessful_activation_info");
                                displayPaperlessBillErrorDialog(finalDescription);
                                break;
                            case "104":

                                finalDescription = getString("e-invalid_email_address");

                                displayPaperlessBillErrorDialog(finalDescription);
                                break;
                            case "-1":
                                finalDescription = getString("e-service_unavailable_northbound");
                                displayPaperlessBillErrorDialog(finalDescription);
                                break;
                            default:
                                finalDescription = getString("e-bill_unsuccessful_activation_info");
                                displayPaperlessBillErrorDialog(finalDescription);
                                break;
                        }
                        // Only failed validations are logged here; the success event is sent by
                        // the activation callback once activation completes.
                        if (!responseCode.equals("1")) {
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("BM_Change ebill_unsuccessful validation").setAction("button_press").build());
                            FirebaseLogHelper.buttonPressEventWithCategory("BM_Change ebill_unsuccessful validation", "Povekje");
                        }
                    });
                } catch (Exception e) {
                    mHandler.post(() -> {
                        String errorDescription = getString("e-bill_unsuccessful_activation_info");
                        displayPaperlessBillErrorDialog(errorDescription);
                    });
                }
            } else {
                // A non-OK return always shows the generic unsuccessful text; the server
                // description stored above is not used in this branch.
                String finalDescription = getString("e-bill_unsuccessful_activation_info");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayPaperlessBillErrorDialog(finalDescription);
                    }
                });
            }
            LoaderManager.getInstance(SettingsFragment.this).destroyLoader(PAPERLESS_BILL_VALIDATE_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
        }
    };


    /**
     * Asks the server whether the tariff may change. When allowed, it opens ChangeTariffFragment;
     * otherwise it shows an info dialog explaining why not.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mTariffsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            JSONObject json = new JSONObject();
            try {
                // The body carries only the number captured at construction.
                json.put("msisdn", mUserMsisdn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/allowTC", json);

        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            // A result delivered while the fragment is not added is ignored before any dialog or
            // navigation is attempted, and the loader is not destroyed on this path.
            if (!isAdded()) {
                return;
            }
            hideProgressBar();
            boolean isRequestSuccessful = false;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                isRequestSuccessful = returnInfo.mReturnCode == HttpsURLConnection.HTTP_OK;
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            // A true allowTariffChange logs two analytics events and navigates. A false value
            // shows a dialog whose text depends on the statusMessage field.
            if (isRequestSuccessful) {
                try {
                    JSONObject jsonObject = data.getJSONObject("AllowTC");
                    boolean allowTariffChange = jsonObject.getBoolean("allowTariffChange");
                    if (allowTariffChange) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                        }
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Tariff change")
                                .setLabel("button press")
                                .setAction("Tariff_change_entry").build());
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("Tariff_change_option_clicked_GA4").build());

                        ChangeTariffFragment fragment = new ChangeTariffFragment();

                        replaceFragment(fragment);
                    } else {
                        String infoText = getString("tariff_change_not_allowed");
                        // statusMessage is matched by exact, case-sensitive string. For example
                        // "Tariff change was performed in last 30 days" selects
                        // "tariff_change_freeze_pop_up", and a missing or unknown message keeps
                        // "tariff_change_not_allowed".
                        if (jsonObject.has("statusMessage")) {
                            String statusMessage = jsonObject.getString("statusMessage");
                            switch (statusMessage) {
                                case "Tariff change was performed in last 30 days":
                                    infoText = getString("tariff_change_freeze_pop_up");
                                    break;
                                case "Not available tariffs for this MSISDN":
                                    infoText = getString("tariff_change_highest_tariff");
                                    break;
                                case "Subscriber has cb left less then 3 months":
                                    infoText = getString("tc_not_eligible");
                                    break;
                                default:
                                    infoText = getString("tariff_change_not_allowed");
                                    break;
                            }
                        }

                        DialogFragment infoDialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), infoText);
                        infoDialog.show(getFragmentManager(), null);
                    }
                } catch (Exception e) {
                    // A missing AllowTC object or field is only printed: no dialog appears, and
                    // the loader is still destroyed below.
                    e.printStackTrace();
                }
            } else {

                // A non-OK return or an InvalidDataException both show the service-unavailable
                // text.
                DialogFragment infoDialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("service_unavailable_northbound"));
                infoDialog.show(getFragmentManager(), null);
            }
            // Destroyed so the next tap on the change-tariff link asks the server again instead of
            // reusing this answer.
            LoaderManager.getInstance(SettingsFragment.this).destroyLoader(TARIFF_OPTIONS_LOADER_ID);

        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };


    /**
     * Resolves a text by key through App rather than Android resources. This String overload sits
     * beside Fragment's own getString(int), so every call with a string key in this class lands
     * here.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
