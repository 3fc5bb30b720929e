/*
 * Hosts the login flow. It reads notification extras from the launching intent and chooses the
 * first screen, either from a "showFragment" extra or, when credentials are saved and the user has
 * not logged out, by loading subscriber info over HTTPS and then requesting the menu. A successful
 * menu load goes to MainActivity, or first to the biometric activation screen, and the
 * notification extras are passed along either way. The back-stack listener and the scroll
 * callbacks share isSupport, headerButtonShouldBeVisible and oldScrollY to style the header, logo
 * and support icon. isOppenedFromLockScreenActivity and whichFragment make back navigation finish
 * the activity instead of only popping fragments.
 */
package com.tordarel.ecare.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.iam.InAppMessage;
import com.salesforce.marketingcloud.messages.iam.InAppMessageManager;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.fragments.ActivateBiometricsFragment;
import com.tordarel.ecare.fragments.ChoiseDialog;
import com.tordarel.ecare.fragments.ContractPasswordFragment;
import com.tordarel.ecare.fragments.CreateUsernameDialog;
import com.tordarel.ecare.fragments.FingerprintDialog;
import com.tordarel.ecare.fragments.InvalidTokenDialog;
import com.tordarel.ecare.fragments.LogInFragment;
import com.tordarel.ecare.fragments.QuestionAndAnswerSupportFragment;
import com.tordarel.ecare.fragments.RegisterChooseScreen;
import com.tordarel.ecare.fragments.RegisterFixedNumberNotifyUserFragment;
import com.tordarel.ecare.fragments.RegisterUserFragment;
import com.tordarel.ecare.fragments.RegisterUserMsisdnFragment;
import com.tordarel.ecare.fragments.StoreLocatorFragment;
import com.tordarel.ecare.fragments.UsernamesFragment;
import com.tordarel.ecare.model.SubscriberInfo;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.MenuLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInActivity extends AppCompatActivity implements MenuLoader.MenuListener, OnScrollChangedCallback, FingerprintDialog.FingerprintAuthenticationListener {

    /**
     * Tag of the fragment that showExitConfirmationDialog uses as the target for the dialog's
     * result.
     */
    private static final String RESULT_FRAGMENT_TAG = "exit_result_tag";
    /**
     * Tag of the headless ActivityResultFragment, so onCreate can find it again after recreation
     * instead of adding a second one.
     */
    private static final String ACTIVITY_RESULT_FRAGMENT_TAG = "activity_result_tag";
    private static final String ERROR_DIALOG_TAG = "error_dialog_tag";
    /**
     * Request code that handleDialogResponse matches to recognise the exit confirmation answer.
     */
    private static final int EXIT_CONFIRMATION_REQUEST_CODE = 3;
    /**
     * Used both as a key in the subscriber-info JSON request and as a fragment argument key.
     */
    private static final String MSISDN_KEY = "msisdn";
    private static final String HAS_PASS_PROVIDED = "hasPassProvided";
    private static final String USER_TOKEN_KEY = "userToken";
    /**
     * Preference file and keys that onGetMenuSuccess reads to decide whether to offer biometric
     * activation; this class never writes them.
     */
    private static final String PREFERENCES_NAME = "touch_biometrics_shared_preferences";
    private static final String USERNAME_LOGIN = "username_login";
    private static final String ACTIVATE_BIOMETRICS_SCREEN_SHOWN = "activate_biometrics_shown";
    /**
     * Loader id for the subscriber-info request; onLoadFinished destroys it so a later initLoader
     * with this id starts a new request instead of returning the old result.
     */
    public static final int LOADER_ID_GET_SUBSCRIBER_INFO = 4;
    /**
     * Set to true by the forgotPassword, support, stores and logIn start cases, so the logo click
     * and the header back button then finish the activity.
     */
    private boolean isOppenedFromLockScreenActivity = false;

    private ImageView headerButton;
    /**
     * Set by updateBackButton and read by the scroll handlers, so scrolling only shows the header
     * button again when a back arrow applies.
     */
    private boolean headerButtonShouldBeVisible;

    private View mProgressBar;
    private ImageView supportImageView;
    private ImageView vipLogo;
    private View supportImageBackground;
    private RelativeLayout vipLogoBackgoundLayout;
    private View fadingGrayView;
    /**
     * Last scroll offset, compared with each new offset to tell the scroll direction.
     */
    private int oldScrollY = 0;
    /**
     * Only looked up or created when no "showFragment" extra is present; displayErrorDialog sends
     * its dialog results to it.
     */
    private ActivityResultFragment mActivityResultFragment;
    /**
     * Holds the "showFragment" value; the register and usernames cases clear it, and while it
     * stays non-null onBackPressed finishes the activity.
     */
    private String whichFragment = null;
    private Tracker mTracker;
    /**
     * True while the support, store locator or login screen is shown; the scroll handlers then
     * leave the support icon as it is.
     */
    private boolean isSupport;

    /**
     * Notification extras kept from the launch intent and passed on to MainActivity or
     * ActivateBiometricsFragment.
     */
    private String pushNotificationsUrl;
    private String fcmId;

    private String title;
    private String body;
    private String id;
    private String imageUrl;
    private int selected;
    private String openScreen;
    private ImageView image_view_background;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Only the two named theme values change night mode; any other value leaves the current
        // default.
        if (App.getApplication().getApplicationTheme().equals("LIGHT_THEME")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (App.getApplication().getApplicationTheme().equals("DARK_THEME")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        if (getIntent().getExtras() != null) {
            openScreen = getIntent().getExtras().getString("openScreen");
            fcmId = getIntent().getExtras().getString("fcmId");

            // The offer fields are only read for "offers", and openMainActivity and
            // openActivateBiometricsFragment test the same condition before passing them on.
            if (openScreen != null && openScreen.equals("offers")) {
                title = getIntent().getExtras().getString("title");
                body = getIntent().getExtras().getString("body");
                id = getIntent().getExtras().getString("offerId");
                imageUrl = getIntent().getExtras().getString("offerImageUrl");
                selected = getIntent().getExtras().getInt("offerSelected");
            }

            pushNotificationsUrl = getIntent().getExtras().getString("url");
        }

        mProgressBar = findViewById(R.id.progress_bar);
        mTracker = ((App) getApplication()).getDefaultTracker();
        supportImageBackground = findViewById(R.id.support_image_view_backgground);
        headerButton = findViewById(R.id.header_button);
        fadingGrayView = findViewById(R.id.fading_gray_view);
        // Hidden until updateBackButton decides a back arrow applies.
        headerButton.setVisibility(View.GONE);
        vipLogoBackgoundLayout = findViewById(R.id.vipLogoBackgroundLayout);

        vipLogo = findViewById(R.id.vip_logo);
        vipLogo.setVisibility(View.INVISIBLE);
        // Opened from the lock screen, the logo closes the activity; otherwise it shows the login
        // screen unless that is already the current fragment.
        vipLogo.setOnClickListener(view -> {
            if (isOppenedFromLockScreenActivity) {
                isOppenedFromLockScreenActivity = false;
                finish();
            } else {
                if (!(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LogInFragment)) {
                    openLoginFragment();
                }
            }
        });


        supportImageView = findViewById(R.id.support_image_view);
        supportImageView.setOnClickListener(view -> {
            openSupportFragment();
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Runs after each back-stack change to restyle the background and support icon for the
        // fragment now shown, then refreshes the header back button.
        fragmentManager.addOnBackStackChangedListener(() -> {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

            if (fragment instanceof QuestionAndAnswerSupportFragment || fragment instanceof StoreLocatorFragment) {
                // Setting the drawable is wrapped in try/catch so that any failure is only logged
                // and the visibility updates below still run.
                try {
                    image_view_background.setImageDrawable(getResources().getDrawable(R.drawable.transparent));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isSupport = true;
                supportImageView.setVisibility(View.GONE);
            } else if (fragment instanceof LogInFragment) {
                supportImageView.setVisibility(View.GONE);
            } else {
                try {
                    image_view_background.setImageDrawable(getResources().getDrawable(R.drawable.img_login));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isSupport = false;
                // The biometric activation screen gets a black support icon, where other screens
                // keep the current tint.
                if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ActivateBiometricsFragment) {
                    supportImageView.setColorFilter(getResources().getColor(R.color.lava_black));
                }
                supportImageView.setVisibility(View.VISIBLE);
            }

            updateBackButton(fragment);
        });


        Intent intent = getIntent();
        // The presence of this extra chooses between the explicit start screen below and the
        // saved-credentials path in the else branch.
        boolean showLoginRegisterFragmentFirst = intent.hasExtra("showFragment");

        if (showLoginRegisterFragmentFirst) {
            whichFragment = intent.getStringExtra("showFragment");
            switch (whichFragment) {
                case "openRegisterFragment":
                    // The login fragment is placed first so the container is not empty when the
                    // user comes back from the external registration page.
                    openLoginFragment();
                    openRegisterUserWebView();
                    isOppenedFromLockScreenActivity = false;
                    whichFragment = null;
                    break;
                case "openUsernamesFragment":
                    openLoginFragment();
                    isOppenedFromLockScreenActivity = false;
                    // Starts as an empty list, so a failed cast leaves it empty; a missing extra
                    // gives null instead.
                    ArrayList<String> usernames = new ArrayList<>();
                    try {
                        usernames = (ArrayList<String>) intent.getSerializableExtra("usernamesList");
                    } catch (Exception e) {
                    }
                    openUsernamesFragment(usernames, "fromRegister");
                    whichFragment = null;
                    break;
                // whichFragment is not cleared here, so the first back press finishes the
                // activity.
                case "openContractFragment":
                    openLoginFragment();
                    isOppenedFromLockScreenActivity = false;
                    String msisdn = App.getApplication().getCurrentMsisdn();
                    openContractPasswordScreen(msisdn);
                    break;
                // The remaining cases mark a lock-screen launch, which makes the logo click and
                // the header back button finish the activity.
                case "forgotPassword":
                    isOppenedFromLockScreenActivity = true;
                    openForgotPasswordFragment();
                    break;
                case "support":
                    isOppenedFromLockScreenActivity = true;
                    openSupportFragment();
                    break;
                case "stores":
                    isOppenedFromLockScreenActivity = true;
                    openStoresFragment(true);
                    break;

                case "logIn":
                    isOppenedFromLockScreenActivity = true;
                    openLoginFragment();
                    break;
            }
        } else {
            // The create-username check only runs when the visibility of menu item "9.3.5" for the
            // current profile is 0.
            boolean checkCreateUsernameDialog = App.getApplication().getMenuItemVisibilityForCurrentProfile("9.3.5") == 0;
            // After recreation the fragment manager still holds this headless fragment, so it is
            // reused and only added when absent.
            mActivityResultFragment = (ActivityResultFragment) fragmentManager.findFragmentByTag(ACTIVITY_RESULT_FRAGMENT_TAG);

            if (mActivityResultFragment == null) {
                mActivityResultFragment = new ActivityResultFragment();
                fragmentManager.beginTransaction()
                        .add(mActivityResultFragment, ACTIVITY_RESULT_FRAGMENT_TAG)
                        .commitAllowingStateLoss();
            }

            // An empty container means a first launch rather than a restored state, and only then
            // is the start screen chosen.
            final Fragment containedFragment = fragmentManager.findFragmentById(R.id.fragment_container);
            if (containedFragment == null) {
                boolean loggedOut = getIntent().getBooleanExtra("loggedOut", false);
                App application = (App) getApplication();
                // With saved credentials and no "loggedOut" flag, subscriber info is loaded; in
                // every other case the session is cleared and the login screen is shown.
                if (application.hasSavedCredentials()) {
                    if (!loggedOut) {
                        LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_SUBSCRIBER_INFO, null, mLoaderCallbacksSubscriberInfo);
                    } else {
                        application.logout();
                        openLoginFragment();
                    }
                } else {
                    application.logout();
                    openLoginFragment();
                }
            }
            checkForCreateUsernameDialog(checkCreateUsernameDialog);
        }
        LollipopFixedWebView webView = mProgressBar.findViewById(R.id.loader_web_view);


        // The loader animation is a local HTML asset drawn over a transparent background.
        LollipopFixedWebView progressBarWebView = findViewById(R.id.loader_web_view);
        progressBarWebView.setBackgroundColor(0); // transparent
        progressBarWebView.loadUrl("file:///android_asset/loader.html");


        image_view_background = findViewById(R.id.image_view_background);
        try {
            image_view_background.setImageDrawable(getResources().getDrawable(R.drawable.img_login));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Loads subscriber info for the saved MSISDN, stores it in App and then always starts the menu
     * request, whatever the outcome.
     */
    private LoaderManager.LoaderCallbacks<JSONObject>
            mLoaderCallbacksSubscriberInfo = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // The progress indicator is shown as soon as the loader is created; onGetMenuSuccess
            // or onGetMenuError hides it later.
            showProgressBar();
            JSONObject requestData = new JSONObject();
            try {
                requestData.put(MSISDN_KEY, App.getApplication().getMsisdn());
                requestData.put("language", App.getApplication().getLocale());
                requestData.put("channel", JsonUtils.CHANNEL);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(LogInActivity.this, "https://www.operator.example/mcarev3/api/api/ecare/getSubscriberInfo", requestData);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            try {
                // Throws InvalidDataException on a malformed reply; it is caught below and the
                // menu request still goes ahead.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                Log.i("mReturnCode ", "subscriber " + returnInfo.mReturnCode);

                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {

                    try {
                        SubscriberInfo si = new SubscriberInfo();
                        JSONObject subscriberInfoJSONObject = data.getJSONObject("SubscriberInfo");

                        // subscriberId is optional and, when present, also becomes the marketing
                        // contact key; the next three fields are required, and a missing one
                        // throws, so the subscriber info is not stored.
                        if (subscriberInfoJSONObject.has("subscriberId")) {
                            setContactKey(subscriberInfoJSONObject.getString("subscriberId"));
                            si.subscriberId = subscriberInfoJSONObject.getString("subscriberId");
                        }

                        si.subscriberType = subscriberInfoJSONObject.getString("subscriberType");
                        si.customerSegment = subscriberInfoJSONObject.getString("customerSegment");
                        si.isFixed = subscriberInfoJSONObject.getBoolean("isFixed");

                        App.getApplication().setSubscriberInfo(si);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        hideProgressBar();
                    }
                }
            } catch (JsonUtils.InvalidDataException ex) {
                ex.printStackTrace();
            }

            // Runs on success, on error and on an unparsable reply alike, using flag 2 with
            // username login off.
            checkForMenu();
            LoaderManager.getInstance(LogInActivity.this).destroyLoader(LOADER_ID_GET_SUBSCRIBER_INFO);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };


    /**
     * Starts the menu request with flag 2 and username login off; the log text carries no value.
     */
    private void checkForMenu() {
        Log.d("Vip", "MenuString was ");
        initiateMenuRequest(2, false);
    }


    /**
     * Asks the marketing SDK for its instance asynchronously. It then registers the contact key
     * "mka1" plus the subscriber id (for example id 123 gives "mka1123"), sets the in-app message
     * status bar colour and installs a listener that lets every message show and logs when it is
     * shown or closed.
     */
    public void setContactKey(String subscriberId) {

        MarketingCloudSdk.requestSdk(sdk -> {
            JSONObject state;
            state = sdk.getSdkState();
            String contactKey = String.format("mka1%s", subscriberId);

            Log.d("Salesforce", "key  " + subscriberId);

            Log.d("Salesforce", "sdmk state  " + state.toString());
            Log.d("Salesforce", " push token " + sdk.getPushMessageManager().getPushToken());

            sdk.getRegistrationManager()
                    .edit()
                    .setContactKey(contactKey)
                    .commit();

            Log.d("Salesforce", " contact key" + sdk.getRegistrationManager().getContactKey());


            sdk.getInAppMessageManager().setStatusBarColor(getResources().getColor(R.color.lava_blue));

            sdk.getInAppMessageManager().setInAppMessageListener(new InAppMessageManager.EventListener() {

                @Override
                public boolean shouldShowMessage(final InAppMessage message) {
                    Log.v("Salesforce", "shouldShowMessage return true" + message.id());
                    return true;
                }

                @Override
                public void didShowMessage(final InAppMessage message) {
                    Log.v("Salesforce", "was displayed." + message.id());
                }

                @Override
                public void didCloseMessage(final InAppMessage message) {
                    Log.v("Salesforce", "was closed." + message.id());
                }
            });


        });

    }

    /**
     * Shows the create-username dialog only when the flag is set, the user logged in without a
     * username, no registration from that dialog is under way, and no dialog with that tag is
     * already showing.
     */
    private void checkForCreateUsernameDialog(boolean shouldDialogBeShown) {

        if (shouldDialogBeShown && App.getApplication().hasUserLoggedInWithoutUsername() &&
                App.getApplication().getRegistrationFromCreateUsername() == null &&
                getSupportFragmentManager().findFragmentByTag("CreateUsernameDialog") == null
        ) {

            CreateUsernameDialog.create().show(getSupportFragmentManager(), "CreateUsernameDialog");
        }
    }

    @Override
    public void onScrollListener(ViewGroup view, int x, int y) {
        ViewGroup root = (ViewGroup) view.getChildAt(0);

        View rootViewChild;

        if (root.getChildAt(0) instanceof ViewGroup) {
            ViewGroup docViewTmp = (ViewGroup) root.getChildAt(0);
            rootViewChild = docViewTmp.getChildAt(0);

        } else {
            rootViewChild = root.getChildAt(0);
        }

        int[] i1 = new int[2];
        rootViewChild.getLocationOnScreen(i1);

        // An unchanged offset counts as scrolling down: the header button and white band are
        // hidden until the top is reached again.
        if (oldScrollY <= y) {
            headerButton.setVisibility(View.INVISIBLE);
            vipLogoBackgoundLayout.setBackgroundColor(0);
            fadingGrayView.setVisibility(View.GONE);

            // Within 5 pixels of the top the header button is shown again if allowed and tinted
            // white; further down the logo is hidden.
            if (y < 5) {
                if (headerButtonShouldBeVisible) {
                    headerButton.setVisibility(View.VISIBLE);
                }
                headerButton.setColorFilter(getResources().getColor(R.color.lava_white));
                Log.d("Login", "show vip i1 =" + y);

            } else {
                vipLogo.setVisibility(View.GONE);
                Log.d("Login", "hide vip i1=" + y);
            }

            // The support icon gets its backdrop and black tint once y is past the content's
            // screen top, and returns to white otherwise.
            if (!isSupport) {
                if (y > i1[1]) {
                    supportImageBackground.setVisibility(View.VISIBLE);
                    supportImageView.setColorFilter(getResources().getColor(R.color.lava_black));
                } else {
                    supportImageBackground.setVisibility(View.GONE);
                    supportImageView.setColorFilter(-1);
                }
            }


        } else {
            // When scrolling up past the content top, the white header band and gray fade are
            // shown and the icons are tinted black for contrast.
            if (y > i1[1]) {
                vipLogoBackgoundLayout.setVisibility(View.VISIBLE);
                vipLogoBackgoundLayout.setBackgroundColor(getResources().getColor(R.color.lava_white));
                fadingGrayView.setVisibility(View.VISIBLE);
                headerButton.setColorFilter(getResources().getColor(R.color.lava_black));
                if (!isSupport) {
                    supportImageBackground.setVisibility(View.VISIBLE);
                    supportImageView.setColorFilter(getResources().getColor(R.color.lava_black));
                }

            } else {
                if (!isSupport) {
                    supportImageBackground.setVisibility(View.GONE);
                    supportImageView.setColorFilter(-1);
                }
                vipLogoBackgoundLayout.setBackgroundColor(0);
                fadingGrayView.setVisibility(View.GONE);
                headerButton.setColorFilter(-1);
            }

            if (headerButtonShouldBeVisible) {
                headerButton.setVisibility(View.VISIBLE);
            }
        }

        // Stored so the next callback can compare direction against this offset.
        oldScrollY = y;

    }

    /**
     * Puts the header into its top-of-page state. Resetting oldScrollY to 0 makes the next
     * callback with any non-negative y take the downward branch; isHidden chooses whether the
     * support icon is hidden or shown in white.
     */
    public void setOnStartScrollAttributs(boolean isHidden) {
        oldScrollY = 0;
        if (headerButtonShouldBeVisible) {
            headerButton.setVisibility(View.VISIBLE);
        }
        vipLogoBackgoundLayout.setBackgroundColor(0);

        if (isHidden)
            supportImageView.setVisibility(View.GONE);
        else{
            supportImageView.setVisibility(View.VISIBLE);
            supportImageView.setColorFilter(-1);
        }
        fadingGrayView.setVisibility(View.GONE);
        headerButton.setColorFilter(getResources().getColor(R.color.lava_white));
        headerButton.setColorFilter(getResources().getColor(R.color.lava_white));

    }

    /**
     * Looks up the view if it has not been assigned yet, so the tint can still be applied.
     */
    public void setSupportImageViewBlack() {
        if (supportImageView == null) {
            supportImageView = findViewById(R.id.support_image_view);
        }
        supportImageView.setColorFilter(getResources().getColor(R.color.lava_black));
    }

    /**
     * Shows a back arrow only when the back stack is non-empty and the fragment is the store
     * locator or support screen, or a registration from the create-username flow is under way
     * (then on any fragment). Otherwise it hides the button and clears headerButtonShouldBeVisible
     * so the scroll handlers do not bring it back.
     */
    private void updateBackButton(final Fragment containedFragment) {


        final int backStackCount = getSupportFragmentManager().getBackStackEntryCount();

        boolean fromCreateUsername = App.getApplication().getRegistrationFromCreateUsername() != null;

        if (backStackCount > 0 &&
                (containedFragment instanceof StoreLocatorFragment
                        || containedFragment instanceof QuestionAndAnswerSupportFragment || fromCreateUsername)) {
            headerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_back_button));
            headerButton.setColorFilter(-1);
            headerButton.setVisibility(View.VISIBLE);
            headerButtonShouldBeVisible = true;

            headerButton.setOnClickListener(view -> {
                onBackClicked();
            });
        } else {
            headerButtonShouldBeVisible = false;
            headerButton.setVisibility(View.GONE);
        }
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the indicator's layout space, unlike GONE.
     */
    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        Fragment containedFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        setOnStartScrollAttributs(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Log.d("onBackPressed", "count " + fragmentManager.getBackStackEntryCount());
        // Back from the login screen or with an empty stack closes the activity; otherwise the pop
        // happens immediately so the count logged below is already updated.
        if (fragmentManager.getBackStackEntryCount() == 0 || (containedFragment instanceof LogInFragment)) {
            finish();
        } else {
            fragmentManager.popBackStackImmediate();
        }

        // Leaving the contract password or fixed-number notice screen always ends on the login
        // screen, whatever the pop uncovered.
        if (containedFragment instanceof ContractPasswordFragment || containedFragment instanceof RegisterFixedNumberNotifyUserFragment) {
            openLoginFragment();
        }

        Log.d("onBackPressed", "BackStackEntryCount" + getSupportFragmentManager().getBackStackEntryCount());
        // A start screen chosen by extra (contract, forgot password, support, stores, login)
        // finishes the activity after any back press.
        if (whichFragment != null) finish();
    }

    /**
     * Handles the header back arrow: a lock-screen launch closes the activity; otherwise it pops
     * one entry asynchronously when one exists and, unlike onBackPressed, never finishes.
     */
    private void onBackClicked() {

        if (isOppenedFromLockScreenActivity) {
            finish();
        } else {
            setOnStartScrollAttributs(false);
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        }
    }


    /**
     * Shows a yes/no dialog whose result goes to the fragment found under RESULT_FRAGMENT_TAG with
     * request code 3; a DialogResultFragment there forwards it to handleDialogResponse.
     */
    private void showExitConfirmationDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment resultFragment = fragmentManager.findFragmentByTag(RESULT_FRAGMENT_TAG);
        DialogFragment dialog = ChoiseDialog.createYesNoDialog(getApplication(), getString("exit_confirmation"));
        dialog.setTargetFragment(resultFragment, EXIT_CONFIRMATION_REQUEST_CODE);
        dialog.show(fragmentManager, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After the menu loads, goes straight to MainActivity below API 23, without a secure lock
     * screen, without fingerprint hardware or with no enrolled fingerprint. Otherwise the
     * biometric activation screen is shown only if it was never shown before, remember-me is on
     * and the login used a username. For example, shown false, remember-me true and usernameLogin
     * false opens MainActivity.
     */
    @Override
    public void onGetMenuSuccess() {
        hideProgressBar();
        if (getApplicationContext() != null) {
            KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !keyguardManager.isKeyguardSecure()) {
                openMainActivity();
            } else {
                FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getApplicationContext());
                if (!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
                    openMainActivity();
                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
                    boolean usernameLogin = sharedPreferences.getBoolean(USERNAME_LOGIN, false);
                    boolean activateBiometricsFragmentShown = sharedPreferences.getBoolean(ACTIVATE_BIOMETRICS_SCREEN_SHOWN, false);

                    boolean rememberMeChecked = App.getApplication().getRememberMeSwitchToggle();
                    if (!activateBiometricsFragmentShown && rememberMeChecked && usernameLogin) {
                        openActivateBiometricsFragment();
                    } else {
                        openMainActivity();
                    }
                }
            }
        } else {
            openMainActivity();
        }
    }

    @Override
    public void onGetMenuError(String errorMsg, int errorCode) {
        hideProgressBar();
        openLoginFragment();
    }

    /**
     * Constructing MenuLoader starts the request; it reports back through onGetMenuSuccess or
     * onGetMenuError of this listener. Flags 1 and 2 come from ActivityResultFragment, and
     * checkForMenu uses 2.
     */
    public void initiateMenuRequest(int flag, boolean usernameLogin) {
        if (mProgressBar != null) {
            showProgressBar();
        }
        new MenuLoader(this, this, flag, usernameLogin);
    }


    /**
     * Replaces the current screen with the usernames list and adds a back-stack entry so back
     * returns to the previous screen.
     */
    public void openUsernamesFragment(ArrayList<String> usernames, String from) {
        Bundle args = new Bundle();
        args.putStringArrayList("usernames", usernames);
        args.putString("from", from);

        UsernamesFragment usernamesFragment = UsernamesFragment.newInstance(args);

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, usernamesFragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Replaces the container without a back-stack entry, so the login screen becomes the base.
     * isSupport is set so the scroll handlers leave the hidden support icon alone.
     */
    public void openLoginFragment() {
        isSupport = true;
        LogInFragment fragment = new LogInFragment();
        supportImageBackground.setVisibility(View.GONE);
        supportImageView.setVisibility(View.GONE);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Adds a back-stack entry so back returns to the previous screen.
     */
    private void openStoresFragment(boolean fromLockScreen) {
        StoreLocatorFragment fragment = new StoreLocatorFragment();
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.addToBackStack(null);
        ft.replace(R.id.fragment_container, fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Uses commit() rather than commitAllowingStateLoss, so calling it after the state is saved
     * throws.
     */
    public void openContractPasswordScreen(String msisdn) {
        Bundle args = new Bundle();
        args.putString(MSISDN_KEY, msisdn);
        ContractPasswordFragment fragment = ContractPasswordFragment.newInstance(args);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Sets the registration marker after committing; the commit runs later, so the back-stack
     * listener's updateBackButton already sees the marker and shows the back arrow.
     */
    public void openCreateUsernameRegistration() {
        RegisterChooseScreen registerChooseScreen = RegisterChooseScreen.newInstance();
        if (getSupportFragmentManager() == null) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, registerChooseScreen);
        ft.addToBackStack(null);
        ft.commit();

        App.getApplication().setRegistrationFromCreateUsername("createUsernameFromLogin");
    }

    /**
     * Opens the registration page in an external handler; when the localized link text contains
     * "missing", a built-in link is used instead, and the lack of any handler is only logged.
     */
    public void openRegisterUserWebView() {

        String link;
        if (getString("register_user_btn_link").contains("missing")) {
            link = "https://www.operator.example/mojot-portal?portletAction=startRegistration";
        } else
            link = getString("register_user_btn_link");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e("LoginActivity", "Email registration: No activity to handle this intent");
        }
    }

    /**
     * The user token is passed under the MSISDN key, next to the "has" value and the password
     * flag.
     */
    private void openRegisterUserFragment(String userToken, String has, boolean passProvided) {
        RegisterUserFragment registerUserFragment = new RegisterUserFragment();

        Bundle args = new Bundle();
        args.putString(MSISDN_KEY, userToken);
        args.putString("has", has);
        args.putBoolean(HAS_PASS_PROVIDED, passProvided);

        registerUserFragment.setArguments(args);

        if (getSupportFragmentManager() == null) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, registerUserFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Passes the same notification extras that openMainActivity forwards, so they are kept while
     * the user detours through biometric activation.
     */
    private void openActivateBiometricsFragment() {
        ActivateBiometricsFragment activateBiometricsFragment = new ActivateBiometricsFragment();
        Bundle args = new Bundle();
        if (openScreen != null) {
            args.putString("openScreen", openScreen);
            if (openScreen.equals("offers")) {
                args.putString("title", title);
                args.putString("body", body);
                args.putString("offerId", id);
                args.putString("offerImageUrl", imageUrl);
                args.putInt("offerSelected", selected);
            }
        }
        if (pushNotificationsUrl != null) {
            args.putString("url", pushNotificationsUrl);
        }
        if (fcmId != null) {
            args.putString("fcmId", fcmId);
        }

        activateBiometricsFragment.setArguments(args);

        if (getSupportFragmentManager() == null) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, activateBiometricsFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The logout receiver is registered only while resumed and removed in onPause, so
        // broadcasts sent while paused are not handled here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("logout_request"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }


    /**
     * On "logout_request", users logged in without a username whose session expired get the
     * create-username dialog; every other logout request shows the invalid-token dialog.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (App.getApplication().hasUserLoggedInWithoutUsername() &&
                    intent.getBooleanExtra("logout_request_session_expired", false)) {
                CreateUsernameDialog.create().show(getSupportFragmentManager(), "CreateUsernameDialog");
            } else {
                InvalidTokenDialog.create()
                        .show(getSupportFragmentManager(), null);
            }
        }
    };

    @Override
    public void onError() {
        ((App) getApplication()).setBiometricUnlockEnabled(false);
        ((App) getApplication()).setShowLoginAuthentication(false);
        openMainActivity();
    }

    @Override
    public void onSuccess() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setLabel("Activate Biometric Authentication")
                .setAction("button_press")
                .build());
        FirebaseLogHelper.buttonPressEvent("Activate Biometric Authentication");
        ((App) getApplication()).setBiometricUnlockEnabled(true);
        ((App) getApplication()).setShowLoginAuthentication(false);
        openMainActivity();
    }




    /**
     * Does nothing when support is already shown. Otherwise it logs the press, with an extra event
     * when it comes from the login screen, hides the support icon and pushes the support screen
     * onto the back stack.
     */
    public void openSupportFragment() {

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (!(fragment instanceof QuestionAndAnswerSupportFragment)) {
            if (fragment instanceof LogInFragment) {
                FirebaseLogHelper.buttonPressEventWithCategory("Support_out of app", "Before Login");

            }
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Support")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("Support");

            supportImageView.setVisibility(View.GONE);
            supportImageBackground.setVisibility(View.GONE);
            fragment = QuestionAndAnswerSupportFragment.create();

            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();


        }
    }

    /**
     * Shows the MSISDN verification screen in forgot-password mode without a back-stack entry, so
     * back from it finishes the activity.
     */
    private void openForgotPasswordFragment() {
        Fragment fragment = RegisterUserMsisdnFragment.create(RegisterUserMsisdnFragment.VerificationCase.FORGOT_PASSWORD);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.commitAllowingStateLoss();
    }


    /**
     * Starts MainActivity with the saved notification extras. CLEAR_TASK with NEW_TASK removes
     * this activity's task, so back from MainActivity does not return to login.
     */
    public void openMainActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        if (openScreen != null) {
            intent.putExtra("openScreen", openScreen);
            if (openScreen.equals("offers")) {
                intent.putExtra("title", title);
                intent.putExtra("body", body);
                intent.putExtra("offerId", id);
                intent.putExtra("offerImageUrl", imageUrl);
                intent.putExtra("offerSelected", selected);
            }
        }
        if (pushNotificationsUrl != null) {
            intent.putExtra("url", pushNotificationsUrl);
        }
        if (fcmId != null) {
            intent.putExtra("fcmId", fcmId);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Headless fragment that passes dialog results to the activity's handleDialogResponse while it
     * is attached.
     */
    public static class DialogResultFragment extends Fragment {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (getActivity() != null) {
                ((LogInActivity) getActivity()).handleDialogResponse(requestCode, resultCode);
            }
        }
    }

    /**
     * Headless fragment that handles dialog results for request codes 1 and 2. Result 0 repeats
     * the menu request with the same flag and the MSISDN-login setting, result 1 returns to the
     * login screen, and any other code or result is ignored.
     */
    public static class ActivityResultFragment extends Fragment {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            LogInActivity activity = (LogInActivity) getActivity();
            if (requestCode == 1) {
                if (resultCode == 0) {
                    if (activity != null) {
                        activity.initiateMenuRequest(1, App.getApplication().isMsisdnLogin());
                    }
                } else if (resultCode == 1) {
                    if (activity != null) {
                        activity.openLoginFragment();
                    }
                }
            } else if (requestCode == 2) {
                if (resultCode == 0) {
                    if (activity != null) {
                        activity.initiateMenuRequest(2, App.getApplication().isMsisdnLogin());
                    }
                } else if (resultCode == 1) {
                    if (activity != null) {
                        activity.openLoginFragment();
                    }
                }
            }
        }
    }

    /**
     * Looks up localized text by key from App instead of Android string resources.
     */
    private String getString(String name) {
        return ((App) getApplication()).getLocalString(name);
    }

    private String getStringFromStringTable(String stringName) {
        return ((App) getApplication()).getString(stringName);
    }

    /**
     * Shows at most one OK dialog at a time by checking its tag, and sends the result to
     * ActivityResultFragment with the given request code, where codes 1 and 2 are handled.
     */
    private void displayErrorDialog(String message, int requestCode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        final DialogFragment existingDialog = (DialogFragment) fragmentManager.findFragmentByTag(ERROR_DIALOG_TAG);
        if (existingDialog != null) {
            return;
        }
        final DialogFragment errorDialog = ChoiseDialog.createOkDialog(App.getApplication(), message);
        errorDialog.setTargetFragment(mActivityResultFragment, requestCode);
        errorDialog.show(getSupportFragmentManager(), ERROR_DIALOG_TAG);
    }

    /**
     * Finishes the activity only when the exit confirmation returns RESULT_CANCELED; other results
     * and request codes leave it open.
     */
    private void handleDialogResponse(int requestCode, int resultCode) {
        if (requestCode == EXIT_CONFIRMATION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }
}
