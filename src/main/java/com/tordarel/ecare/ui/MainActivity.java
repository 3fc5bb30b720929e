/*
 * Hosts the signed-in home screen: a single fragment container driven by a bottom tab bar, a side
 * drawer with a number switcher, and a floating header with support, inbox and shortcut buttons.
 * Tab taps, drawer rows, push-notification extras and both back paths all end in switchFragment,
 * replaceFragment or an added back-stack transaction on R.id.fragment_container. The four
 * top-level screens keep Fragment.SavedState snapshots that are reapplied when their tab opens
 * again. Backend calls go through LoaderManager with HttpsAsyncTaskLoader, each under a fixed
 * loader id that its callback destroys on completion so the next initLoader sends a fresh request.
 */
package com.tordarel.ecare.ui;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.squareup.picasso.Picasso;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.SideMenuAdapter;
import com.tordarel.ecare.adapters.SideMenuMsisdnAdapter;
import com.tordarel.ecare.fragments.A1NetSefFragment;
import com.tordarel.ecare.fragments.AccountStatusChooseDetailedInfoFragment;
import com.tordarel.ecare.fragments.AccountStatusFragment;
import com.tordarel.ecare.fragments.BalanceFragment;
import com.tordarel.ecare.fragments.BillInfoFragment;
import com.tordarel.ecare.fragments.BillInfoPostToPreFragment;
import com.tordarel.ecare.fragments.ChangeTariffFragment;
import com.tordarel.ecare.fragments.ChoiseDialog;
import com.tordarel.ecare.fragments.DigitalTechnicianDialog;
import com.tordarel.ecare.fragments.DigitalTreeDescriptionFragment;
import com.tordarel.ecare.fragments.DigitalTreeFragment;
import com.tordarel.ecare.fragments.DigitalTreeNotificationFragment;
import com.tordarel.ecare.fragments.InboxFragment;
import com.tordarel.ecare.fragments.InfoDialog;
import com.tordarel.ecare.fragments.InvalidTokenDialog;
import com.tordarel.ecare.fragments.MsisdnsDialog;
import com.tordarel.ecare.fragments.NetflixFragment;
import com.tordarel.ecare.fragments.OrderTrackingFragment;
import com.tordarel.ecare.fragments.PaymentFragment;
import com.tordarel.ecare.fragments.PaymentResultDialog;
import com.tordarel.ecare.fragments.PurchasingOfServicesFragment;
import com.tordarel.ecare.fragments.QuestionAndAnswerSupportFragment;
import com.tordarel.ecare.fragments.RechargesFragment;
import com.tordarel.ecare.fragments.RechargesMakeRechargeFragment;
import com.tordarel.ecare.fragments.RechargesSosRechargeFragment;
import com.tordarel.ecare.fragments.RechargesVoucherRechargeFragment;
import com.tordarel.ecare.fragments.SettingsFragment;
import com.tordarel.ecare.fragments.SettingsLockScreenBiometricFragment;
import com.tordarel.ecare.fragments.SettingsLockScreenFragment;
import com.tordarel.ecare.fragments.SettingsUserSettingsDirectMarketingFragment;
import com.tordarel.ecare.fragments.StoreLocatorFragment;
import com.tordarel.ecare.fragments.SupportChooseFragment;
import com.tordarel.ecare.fragments.SurveyFragmentDialog;
import com.tordarel.ecare.fragments.TargetedOffersFragment;
import com.tordarel.ecare.fragments.VisualSupportFragment;
import com.tordarel.ecare.fragments.WebViewFragment;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.PanelItem;
import com.tordarel.ecare.model.ProfileInfo;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.SubscriberInfo;
import com.tordarel.ecare.model.Survey;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.network.ConnectionHelper;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.FragmentFactory;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.KeyboardUtil;
import com.tordarel.ecare.util.LocaleUtil;
import com.tordarel.ecare.util.MenuUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.OnTabMenuChangeCallback;
import com.tordarel.ecare.util.SurveyUtil;
import com.tordarel.ecare.util.Utils;
import com.tordarel.ecare.viewmodels.PanelViewModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scroll and tab-badge callbacks that hosted fragments call back into, and the row
 * listener of the drawer's number list; all three run on the main thread and change views held in
 * the fields below.
 */
public class MainActivity extends AppCompatActivity implements OnScrollChangedCallback, OnTabMenuChangeCallback, SideMenuMsisdnAdapter.Listener {
    /**
     * Request code for the lock screen opened from onResume; onActivityResult finishes this
     * activity when that request returns result code 1, so the content is never shown without
     * unlocking.
     */
    private static final int REQUEST_CODE_MOVE_APPLICATION_TO_FOREGROUND = 0;
    /**
     * Request code for the PIN check started by requestLockCodeModificationFragment; when it
     * returns result code 0, onActivityResult sets mResumeMode so the next onResume opens the PIN
     * modification screen.
     */
    public static final int REQUEST_CODE_MODIFY_LOCK_CODE_PIN = 1;
    /**
     * Handled in onActivityResult like the PIN code, but a result code 0 leads to the biometric
     * modification screen on the next resume.
     */
    public static final int REQUEST_CODE_MODIFY_LOCK_CODE_BIOMETRIC = 3;
    /**
     * Bundle key under which onSaveInstanceState stores mActiveMenuTag and restoreInstanceState
     * reads it back after recreation.
     */
    private static final String ACTIVE_MENU_TAG_KEY = "active_menu_tag";
    /**
     * Bundle key for mResumeMode, stored as its ordinal rather than its name, so the saved int
     * only means the same mode while ResumeMode keeps its constant order.
     */
    private static final String RESUME_MODE_KEY = "resume_mode";
    /**
     * Tag of the digital technician error dialog; displayDigitalTechnicianErrorDialog looks it up
     * first so repeated errors do not stack a second dialog.
     */
    private static final String ERROR_DIALOG_TAG = "errorDialog";
    /**
     * Tag of the headless DialogResultFragment added in onCreate; showExitConfirmationDialog
     * targets that fragment so the yes/no answer reaches handleDialogResponse.
     */
    private static final String RESULT_FRAGMENT_TAG = "result_fragment";
    /**
     * Loader ids and request codes live in separate spaces, so this id sharing the value 1 with
     * REQUEST_CODE_MODIFY_LOCK_CODE_PIN causes no clash; loader ids only need to differ from each
     * other.
     */
    private static final int REMOVE_DEVICE_TOKEN_LOADER_ID = 1;
    /**
     * Loader id for sending the push token; the bundle passed with it carries TOKEN_KEY.
     */
    private static final int ADD_TOKEN_LOADER_ID = 0;
    /**
     * Loader id for the active-options request made when the header net-protect button is tapped.
     */
    private static final int ACTIVE_OPTIONS_LOADER_ID = 15;
    /**
     * Request code attached to the dialog that reports the net-protect service as not active.
     */
    private static final int NET_PROTECT_PORTAL_CODE = 16;
    /**
     * Used both as the bundle key that carries the push token into the loader and as the JSON
     * field name in the add-token request.
     */
    private static final String TOKEN_KEY = "token";
    /**
     * Preference flag read in onResume; while it is true, the biometric-passed flag is cleared on
     * every resume so the lock check runs again.
     */
    private static final String USERNAME_LOGIN = "username_login";
    /**
     * Last GetOrderStatus payload; it stays null until the order-status loader succeeds, and
     * setOrderTrackingVisibility returns early while it is null.
     */
    private JSONObject orderStatusObject = null;
    /**
     * Tags of the first four postpaid tabs in tab order; setMenuVisibility maps index 0 to 3 onto
     * the status, bill, packages and credit items, so reordering this list changes which tab item
     * gets removed for a hidden tag.
     */
    private static final List<String> TAB_MENU_POSTPAID_TAGS = Arrays.asList(
            "account_status", "bill_info", "purchasing_of_services", "post2pre"
    );

    /**
     * Prepaid counterpart of TAB_MENU_POSTPAID_TAGS, index for index with the same four tab items;
     * the bill slot holds recharges and the credit slot holds stores.
     */
    private static final List<String> TAB_MENU_PREPAID_TAGS = Arrays.asList(
            "account_status", "recharges", "purchasing_of_services", "stores"
    );
    /**
     * Candidate drawer tags for non-prepaid profiles; setMenuItems keeps only those the current
     * profile may see, and the visibility setters append further tags at runtime.
     */
    private static final List<String> MENU_TAGS = Arrays.asList(
            "settings", "qa",
            "stores"
    );

    /**
     * Request code whose result makes an attached account-status fragment re-check its permissions
     * in onActivityResult.
     */
    private static final int COVER_BENEFIT_POPUP_REQUEST_CODE = 13;

    /**
     * Drawer candidates for prepaid profiles; stores is left out because prepaid reaches it
     * through the credit tab.
     */
    private static final List<String> MENU_TAGS_PREPAID = Arrays.asList(
            "settings", "qa"
    );

    /**
     * Mode used when no saved state exists, so a freshly created activity checks for the lock
     * screen on its first resume.
     */
    private static final ResumeMode DEFAULT_RESUME_MODE = ResumeMode.OPEN_LOCK_SCREEN;
    /**
     * Loader id that the inbox callbacks destroy when their reply has been handled.
     */
    private static final int GET_NOTIFICATIONS_LOADER_ID = 3;
    /**
     * Loader id for marking a push notification as read; started from
     * checkIfFromPushNotificationAndOpenProperFragment with the fcmId in its bundle.
     */
    private static final int SET_NOTIFICATION_READ_LOADER_ID = 4;
    /**
     * Loader id for the survey fetch; initLoader hands back an existing loader with the same id
     * instead of creating one, so only one survey request runs at a time.
     */
    private static final int SURVEY_LOADER_ID = 5;
    /**
     * Loader id for the subscriber-info request that setMsisdnAndStartAccountStatus starts after a
     * number switch.
     */
    private static final int GET_SUBSCRIBER_INFO_LOADER_ID = 6;
    /**
     * Request code that, like COVER_BENEFIT_POPUP_REQUEST_CODE, makes an attached account-status
     * fragment re-check its permissions.
     */
    private static final int NEW_YEAR_POPUP_REQUEST_CODE = 8;
    /**
     * Loader id for the order-status request, started in onCreate and again whenever the More tab
     * is chosen.
     */
    private static final int ORDER_STATUS_LOADER_ID = 14;
    /**
     * Shared preferences file that onResume reads for the USERNAME_LOGIN flag.
     */
    private static final String PREFERENCES_NAME = "touch_biometrics_shared_preferences";
    /**
     * Saved states of the top-level screens, captured by saveStateIfNeeded, replaceFragment and
     * the save*FragmentState methods, and applied by switchFragment through setInitialSavedState;
     * setting one to null makes that screen start fresh next time.
     */
    private Fragment.SavedState accountState;
    private Fragment.SavedState billsState;
    private Fragment.SavedState purchasingOfServicesState;
    private Fragment.SavedState rechargesState;
    /**
     * Decides what onResume does; onResume itself moves it on, and onActivityResult and
     * requestLockCodeModificationFragment set it before the next resume.
     */
    private ResumeMode mResumeMode = DEFAULT_RESUME_MODE;
    private TextView mMsisdnTextView;
    private RecyclerView mListViewMsisdns;
    private SearchView search_msisdn_view;
    private RelativeLayout side_msisdns_view;
    private RelativeLayout menuListContainer;
    TextView logoutTextView;
    /**
     * Active services returned by the backend, keyed by {@link Option#id}.
     */
    private final HashMap<String, Option> activeServices = new HashMap<>();
    /**
     * Insertion-ordered, so createPanelItems returns the items in the order they were put.
     */
    Map<String, PanelItem> panelItemMap = new LinkedHashMap<>();
    private TextView digitalTechMenuTextView;
    private View supportMenuLayout;
    private TextView supportMenuTextView;
    /**
     * Tag kept across recreation through the instance-state bundle; restoreInstanceState may set
     * it to null when the key is absent.
     */
    private String mActiveMenuTag = "";
    private TextView slavcoMenuTextView;
    /**
     * Written by the global layout listener on every layout pass; onBackClicked reads it to close
     * the soft keyboard before popping a screen.
     */
    private boolean isKeyboardOpened;

    private View mProgressBar;
    /**
     * View model holding the panel items; the net-sef and other visibility setters add or remove
     * the 12.3 and 12.6 entries there.
     */
    private PanelViewModel panelViewModel;

    private ImageView headerButton;
    private RelativeLayout main_container;

    private View supportImageBackground;
    private View fadingGrayView;
    private RelativeLayout vipLogoBackgoundLayout;

    private ImageView tree_image_view;
    private View tree_image_view_background;
    private ImageView net_protect_image_view;
    private View net_protect_image_view_background;
    private ImageView supportImageView;
    private View slavco_image_view_background;
    private View digital_technician_image_view_background;
    private View inbox_image_view_background;
    private ImageView slavco_image_view;
    private ImageView digital_technician_image_view;
    private View headerNavigationMenu;
    private ImageView inbox_image_view;
    private View inbox_dot_view;

    /**
     * Last vertical offset seen by onScrollListener; comparing the new offset with it tells
     * scrolling down from scrolling up. The set*ScrollAttributes methods reset it to 0 when a
     * screen presets the header.
     */
    private int oldScrollY = 0;

    public ImageView imageViewBackground;
    private DrawerLayout drawer_layout;
    BottomNavigationView bottomNavigationMenuView;

    /**
     * When true, choosing the More tab leaves More highlighted (navigationViewSelected becomes -1)
     * instead of posting a re-selection of the previous tab 100 ms later; the More branch of the
     * tab listener clears it.
     */
    private boolean shouldSelectMore = false;
    /**
     * Set before a tab is selected from code so the listener, seeing that tab already remembered,
     * only highlights it instead of loading the screen again; the listener clears it on that pass.
     */
    private boolean wasNavigationMoreSelected = false;
    /**
     * Set after a number switch so the following status-tab selection loads the screen even when
     * the status tab is already remembered; the first selection that is not such a repeat clears
     * it.
     */
    private boolean isOnChangeMsisdn = false;

    /**
     * True while a support screen is on top; the scroll handler then leaves the support button
     * without its dark background unless the digital technician is visible.
     */
    private boolean isSupportFragment;
    /**
     * When this or isOrderTrackingFragment is set, scrolling back near the top does not turn the
     * header icons white; updateBackButton and setAccountStatusScrollAttributes set it for their
     * screens.
     */
    private boolean isAccountStatusFragment = false;
    private boolean isOrderTrackingFragment = false;
    /**
     * Id of the tab last switched to. -1 means none, so the next tap always switches; -2 marks
     * that More was selected from code and must neither open the drawer nor restore a previous
     * tab.
     */
    private int navigationViewSelected = R.id.navigation_status;
    /**
     * When true, the next saveStateIfNeeded or replaceFragment skips capturing the current
     * screen's state and clears the flag; number and language changes set it so state from the old
     * number or language is not saved.
     */
    private boolean shouldRefresh = false;
    /**
     * Created in onCreate and onResume and set to null in onPause after its queued callbacks are
     * removed, so delayed work posted through it does not run while paused.
     */
    private Handler handler;
    private Tracker mTracker;
    /**
     * Account tree parsed from the stored ban/ben JSON by setMenuItems and hasFixedMsisdn; each
     * ben lists its msisdns, and a number switch looks up its ben here.
     */
    private Ban mBan;
    private SideMenuAdapter mSideMenuAdapter;
    private SideMenuMsisdnAdapter mSideMenuMsisdnAdapter;
    /**
     * Flat list of every msisdn under mBan; it is the full data set the drawer search filters, and
     * it is never filtered itself.
     */
    private List<MsisdnObject> mAvailableMsisdns;
    private String mActiveMsisdn;
    /**
     * Drawer tags in display order; a row position in the list view is an index into this list, so
     * the adapter must be given the list again after every change.
     */
    private List<String> mAvailableMenuTags;

    public String msisdn;
    /**
     * Profile fields filled from ProfileInfo by getProfileInfoData; tariff is also set by
     * setProfileInfo and compared by the digital-tree and setNetflixVisibility checks.
     */
    public String firstName = "";
    public String lastName = "";
    public String tariff;
    public String address;
    public String dueDate;
    public String puk;

    private String token = "";

    /**
     * Listens for local "logout_request" broadcasts while resumed. If the user signed in without a
     * username and the broadcast flags an expired session, the app restarts at the splash screen;
     * any other logout request shows the invalid-token dialog over the current screen.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean popUpVisible = App.getApplication().hasUserLoggedInWithoutUsername();
            boolean isLogoutSessionExpired = intent.getBooleanExtra("logout_request_session_expired", false);
            if (popUpVisible && isLogoutSessionExpired) {
                closeHeaderNavigationMenu();
                // CLEAR_TASK together with NEW_TASK removes every activity of the task, so back
                // cannot return to this screen after the restart.
                Intent intent_ = new Intent(MainActivity.this, SplashActivity.class);
                intent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_);
            } else {
                closeHeaderNavigationMenu();
                DialogFragment dialogFragment = InvalidTokenDialog.create();
                if (getSupportFragmentManager() != null) {
                    dialogFragment.show(getSupportFragmentManager(), null);
                }
            }
        }
    };

    /**
     * Returns the bill-info snapshot for callers to apply themselves; switchFragment restores only
     * the account, purchasing and recharges states.
     */
    public Fragment.SavedState getBillsState() {
        return billsState;
    }

    /**
     * Snapshots the bill-info screen only when it is the fragment in the container and attached;
     * saveFragmentInstanceState throws for a fragment its manager does not hold, and any exception
     * is printed and the old snapshot kept.
     */
    public void saveBillInfoFragmentState() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof BillInfoFragment && fragment.isAdded()) {
            try {
                billsState = getSupportFragmentManager().saveFragmentInstanceState(fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same pattern as saveBillInfoFragmentState, for the account-status screen and accountState.
     */
    public void saveAccountStatusFragmentState() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof AccountStatusFragment && fragment.isAdded()) {
            try {
                accountState = getSupportFragmentManager().saveFragmentInstanceState(fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as saveBillInfoFragmentState, for the purchasing-of-services screen and
     * purchasingOfServicesState.
     */
    public void savePurchasingOfServicesFragmentState() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof PurchasingOfServicesFragment && fragment.isAdded()) {
            try {
                purchasingOfServicesState = getSupportFragmentManager().saveFragmentInstanceState(fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as saveBillInfoFragmentState, for the recharges screen and rechargesState.
     */
    public void saveRechargesFragmentState() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof RechargesFragment && fragment.isAdded()) {
            try {
                rechargesState = getSupportFragmentManager().saveFragmentInstanceState(fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the app to another number: drops the saved screen states, rebuilds the drawer,
     * finds the ben that owns the chosen msisdn, stores the new ban/ben/msisdn triple and returns
     * to the status tab, then requests subscriber info. If no ben holds the number, the stored
     * selection and the tab stay as they were, though the subscriber-info request still runs.
     */
    private void setMsisdnAndStartAccountStatus(MsisdnObject msisdnObject) {
        accountState = null;
        billsState = null;
        purchasingOfServicesState = null;
        // Makes the next state save a no-op so the old number's screen is not captured as the
        // fresh state for the new number.
        shouldRefresh = true;
        // setMenuItems reloads mBan from storage and rebuilds the drawer adapters, and the ben
        // lookup below reads that reloaded mBan.
        setMenuItems();
        String activeBenId = null;
        // The loops do not stop at the first match, so if a number appears under several bens the
        // last one becomes the active ben id.
        for (Ben ben : mBan.mBens) {
            for (MsisdnObject msisdn : ben.mMsisdns) {
                if (msisdn.mMsisdn.equals(msisdnObject.mMsisdn)) {
                    activeBenId = ben.mBenId;
                    App.getApplication().setBenId(activeBenId);
                }
            }
        }

        if (activeBenId != null) {
            mActiveMsisdn = msisdnObject.mMsisdn;
            App.getApplication().setBanBenMsisdnData(mActiveMsisdn, mBan.mBanId, activeBenId);
            // Shown with a leading plus sign, for example 123456789 becomes +123456789; the side
            // number list is hidden and the menu list shown again.
            mMsisdnTextView.setText(String.format("+%s", mActiveMsisdn));
            side_msisdns_view.setVisibility(View.GONE);
            menuListContainer.setVisibility(View.VISIBLE);
            // Lets the status-tab selection below load the screen even if the status tab is
            // already remembered as selected.
            isOnChangeMsisdn = true;
            selectFirstTabMenuItem();
        }

        // initLoader with a live id would return the existing loader without a new request; the
        // callback destroys it on completion, so each number switch fetches subscriber info anew.
        LoaderManager.getInstance(this).initLoader(GET_SUBSCRIBER_INFO_LOADER_ID, null, mLoaderCallbacksSubscriberInfo);
    }

    /**
     * Builds the whole screen. Saved state is restored before any view work, the drawer is set up
     * before the tab bar, and the first screen is chosen only after setTabMenu has installed the
     * tab listener, because push routing selects tabs and switchFragment closes the drawer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        panelViewModel = new ViewModelProvider(this).get(PanelViewModel.class);
        App app = (App) getApplication();
        String themeName = app.getApplicationTheme();
        // Any stored theme name other than these two leaves the default night mode untouched.
        if (themeName.equals("LIGHT_THEME")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (themeName.equals("DARK_THEME")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        firstName = "";
        lastName = "";
        tariff = "";
        // The push token is requested only when push is enabled in the app settings, the user has
        // saved credentials, and the system allows this app to show notifications.
        if (app.arePushNotificationsEnabled()) {
            boolean isLoggedIn = app.hasSavedCredentials();
            boolean isDisplayableNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();

            if (isLoggedIn && isDisplayableNotificationsEnabled) {
                getFirebaseToken();
            }
        }
        restoreInstanceState(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview; here it is
        // applied only below API level 23.
        if (Build.VERSION.SDK_INT < 23) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        handler = new Handler();
        LocaleUtil.applyLocale((App) getApplication());
        // Order status is requested at start so the "orders" drawer entry can appear as soon as
        // data arrives.
        LoaderManager.getInstance(this).initLoader(ORDER_STATUS_LOADER_ID, null, mGetOrderStatusLoaderCallbacks);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        mProgressBar = findViewById(R.id.progress_bar);
        mTracker = ((App) getApplication()).getDefaultTracker();
        main_container = findViewById(R.id.main_container);

        initMenuDrawer();

        // The loading animation is a local HTML asset in a WebView inside the progress overlay;
        // the transparent background lets the screen show through around it.
        LollipopFixedWebView logoView = findViewById(R.id.progress_bar).findViewById(R.id.loader_web_view);
        logoView.setBackgroundColor(Color.TRANSPARENT);
        logoView.loadUrl("file:///android_asset/loader.html");

        findViewById(R.id.image_view_scroll).setEnabled(false);
        imageViewBackground = findViewById(R.id.image_view_background);
        fadingGrayView = findViewById(R.id.fading_gray_view);
        headerButton = findViewById(R.id.header_button);

        LayoutTransition lt = new LayoutTransition();
        lt.enableTransitionType(LayoutTransition.DISAPPEARING);

        vipLogoBackgoundLayout = findViewById(R.id.vipLogoBackgroundLayout);
        vipLogoBackgoundLayout.setLayoutTransition(lt);


        supportImageBackground = findViewById(R.id.support_image_view_backgground);
        supportImageBackground.setVisibility(View.GONE);
        inbox_image_view_background = findViewById(R.id.inbox_image_view_background);

        FrameLayout supportFrameLayout = findViewById(R.id.support_frame_layout);
        supportImageView = findViewById(R.id.support_image_view);
        slavco_image_view_background = findViewById(R.id.slavco_image_view_background);
        slavco_image_view_background.setVisibility(View.GONE);

        // The support header button shows only when menu item 9.8 is VISIBLE for the profile;
        // INVISIBLE or any other value becomes GONE.
        supportFrameLayout.setVisibility(App.getApplication()
                .getMenuItemVisibilityForCurrentProfile("9.8") == View.VISIBLE ? View.VISIBLE : View.GONE);

        slavco_image_view = findViewById(R.id.slavco_image_view);
        slavco_image_view.setOnClickListener(v -> openSlavcoSupport());
        setSlavchoImg(slavco_image_view);
        findViewById(R.id.digital_technician_frame_layout);
        digital_technician_image_view_background = findViewById(R.id.digital_technician_image_view_background);
        digital_technician_image_view_background.setVisibility(View.GONE);
        digital_technician_image_view = findViewById(R.id.digital_technician_image_view);
        digital_technician_image_view.setOnClickListener(v -> onDigitalTechnicianButtonClicked());

        // Tapping the logo goes to the status tab and shows the support button, unless the status
        // screen is already on top.
        final ImageView vipLogo = findViewById(R.id.vip_logo);
        vipLogo.setOnClickListener(v -> {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (!(f instanceof AccountStatusFragment)) {
                bottomNavigationMenuView.setSelectedItemId(R.id.navigation_status);
                supportImageView.setVisibility(View.VISIBLE);
            }
        });
        // INVISIBLE rather than GONE keeps the logo's space, so the header layout does not shift.
        vipLogo.setVisibility(View.INVISIBLE);


        inbox_dot_view = findViewById(R.id.inbox_dot_view);
        inbox_image_view = findViewById(R.id.inbox_image_view);
        inbox_image_view.setOnClickListener(v -> openInboxFragment());
        headerNavigationMenu = findViewById(R.id.header_navigation_menu);
        // The support button toggles the small header menu; navigation, drawer opening and
        // scrolling hide it again through closeHeaderNavigationMenu.
        supportImageView.setOnClickListener(v -> {
            if (headerNavigationMenu.getVisibility() == View.VISIBLE) {
                headerNavigationMenu.setVisibility(View.GONE);
            } else {
                headerNavigationMenu.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.slavco_menu_item).setOnClickListener(v -> openSlavcoSupport());

        slavcoMenuTextView = findViewById(R.id.slavco_menu_item_text_view);
        slavcoMenuTextView.setText(getString("ask_slavco"));
        ImageView slavchoImg = findViewById(R.id.slavcho_menu_item_image_view);
        setSlavchoImg(slavchoImg);

        findViewById(R.id.digital_technician_menu_item).setOnClickListener(v -> onDigitalTechnicianButtonClicked());
        // The menu row is shown only when isDigitalTechnicianVisible passes for menu item 9.7.
        findViewById(R.id.digital_technician_menu_item).setVisibility(isDigitalTechnicianVisible() ? View.VISIBLE : View.GONE);
        digitalTechMenuTextView = findViewById(R.id.digital_technician_menu_item_text_view);
        digitalTechMenuTextView.setText(getString("cem_name"));

        supportMenuLayout = findViewById(R.id.support_menu_item);
        supportMenuLayout.setOnClickListener(v -> openSupportFragment());

        supportMenuTextView = findViewById(R.id.support_menu_item_text_view);
        supportMenuTextView.setText(getString("send_request"));

        tree_image_view = findViewById(R.id.tree_image_view);
        tree_image_view.setOnClickListener(view -> openDigitalTreeFragment());
        tree_image_view_background = findViewById(R.id.tree_image_view_background);
        tree_image_view_background.setVisibility(View.GONE);

        net_protect_image_view_background = findViewById(R.id.net_protect_image_view_background);
        net_protect_image_view_background.setVisibility(View.GONE);
        net_protect_image_view = findViewById(R.id.net_protect_image_view);
        // The net-protect button takes the visibility value for menu item 9.17 as is, so it may
        // also be INVISIBLE.
        net_protect_image_view.setVisibility(App.getApplication()
                .getMenuItemVisibilityForCurrentProfile("9.17"));
        net_protect_image_view.setOnClickListener(view -> checkIfNetProtectIsActive());

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager restores the earlier result fragment by tag, so a
        // new one is added only when none is found.
        if (fragmentManager.findFragmentByTag(RESULT_FRAGMENT_TAG) == null) {
            DialogResultFragment fragment = new DialogResultFragment();
            fragmentManager.beginTransaction().add(fragment, RESULT_FRAGMENT_TAG).commit();
        }
        // The back button follows the back stack on every change, and is set once now for the
        // initial, empty stack.
        fragmentManager.addOnBackStackChangedListener(this::updateBackButton);
        updateBackButton();
        setTabMenu();

        // Chooses the first screen, possibly from push-notification extras; it relies on the tab
        // listener installed by setTabMenu above.
        checkIfFromPushNotificationAndOpenProperFragment();

        setTheme(R.style.MyApp_Theme_Dark_NoTitleBar);

        // Starts keyboard detection; setMenuDrawerEnabled removes and adds this same listener when
        // the drawer is locked or unlocked.
        main_container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Loads the image from the URL stored under the A1_Guru_Slavco_img key into the given view
     * with Picasso; blank values and values containing "missing" or "Missing" leave the view as it
     * is.
     */
    public void setSlavchoImg(ImageView slavchoImg) {
        String imgUrl = getString("A1_Guru_Slavco_img");
        if (imgUrl != null && !imgUrl.trim().isEmpty()) {
            if (!(imgUrl.contains("missing") || imgUrl.contains("Missing"))) {
                Picasso.get().load(imgUrl).into(slavchoImg);
            }
        }
    }

    /**
     * Runs on every layout pass of main_container. Keyboard height is the root view height minus
     * the bottom of the visible window frame: with a 2000 px root and a frame bottom of 1200,
     * keypadHeight is 800, above the 300 px threshold (15%), so the tab bar hides and
     * isKeyboardOpened becomes true.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            Rect r = new Rect();
            main_container.getWindowVisibleDisplayFrame(r);
            int screenHeight = main_container.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Decided before the tabs are set, so these screens do not show and hide them on every layout pass.
            boolean fullScreen = fragment instanceof DigitalTreeFragment || fragment instanceof DigitalTreeDescriptionFragment
                    || fragment instanceof DigitalTreeNotificationFragment || fragment instanceof NetflixFragment;

            // the soft keyboard is treated as open when it covers more than 15% of the screen
            if (keypadHeight > screenHeight * 0.15) {
                bottomNavigationMenuView.setVisibility(View.GONE);
                isKeyboardOpened = true;
            } else {
                bottomNavigationMenuView.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
                isKeyboardOpened = false;
            }
            // Full-screen pages also hide the header on every pass, and hide the tab bar again
            // with a null check.
            if (fullScreen) {
                if (bottomNavigationMenuView != null) {
                    bottomNavigationMenuView.setVisibility(View.GONE);
                }
                setHeaderVisibility(View.GONE);
            }
        }
    };

    /**
     * Registers the logout receiver and applies mResumeMode once. The mode is moved to its next
     * value before acting, so a lock screen opened here is not opened again when this activity
     * resumes after it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (handler == null) {
            handler = new Handler();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver, new IntentFilter("logout_request"));

        switch (mResumeMode) {
            case NORMAL:
                // NORMAL covers exactly one resume after the lock screen returns; reverting to
                // OPEN_LOCK_SCREEN makes later resumes check again.
                this.mResumeMode = ResumeMode.OPEN_LOCK_SCREEN;
                break;

            case OPEN_LOCK_SCREEN:
                final App app = (App) getApplication();
                // The lock screen is shown only if biometric unlock has not already passed in this
                // run and either a lock code or biometric unlock is set up.
                if (!app.isBiometricUnlockPassed() && (app.isLockCodeActive() || app.isBiometricUnlockEnabled())) {
                    this.mResumeMode = ResumeMode.NORMAL;
                    // AllowBack.NO keeps the user from backing out of the lock screen; a result
                    // code of 1 then finishes this activity in onActivityResult.
                    LockScreenActivity.startActivity(this, REQUEST_CODE_MOVE_APPLICATION_TO_FOREGROUND, LockScreenActivity.AllowBack.NO);
                }
                break;

            // Set by onActivityResult after the PIN was verified; opening the screen here, once
            // the activity is resumed, keeps the fragment transaction out of the window after
            // state has been saved.
            case OPEN_LOCK_CODE_MODIFICATION_FRAGMENT:
                this.mResumeMode = ResumeMode.OPEN_LOCK_SCREEN;
                openLockCodeModificationFragment(false);
                break;

            case OPEN_LOCK_CODE_BIOMETIC_MODIFICATION_FRAGMENT:
                this.mResumeMode = ResumeMode.OPEN_LOCK_SCREEN;
                openLockCodeModificationFragment(true);
        }

        // While the USERNAME_LOGIN preference is true, the biometric-passed flag is cleared on
        // every resume, so the next OPEN_LOCK_SCREEN check shows the lock again.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences.getBoolean(USERNAME_LOGIN, false)) {
            App.getApplication().setBiometricUnlockPassed(false);
        }
    }

    /**
     * Unregisters the receiver added in onResume, so logout broadcasts are handled only while
     * resumed, and drops every queued handler callback, such as a survey still waiting to show.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * The mode is saved as its ordinal and turned back into a constant by index in
     * restoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(RESUME_MODE_KEY, this.mResumeMode.ordinal());
        outState.putString(ACTIVE_MENU_TAG_KEY, mActiveMenuTag);
    }

    /**
     * On a fresh start the bundle is null and the field defaults stay in place.
     */
    private void restoreInstanceState(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        int resumeModeOrdinal = bundle.getInt(RESUME_MODE_KEY, DEFAULT_RESUME_MODE.ordinal());
        // values()[ordinal] would throw for an ordinal past the end, so ResumeMode must keep its
        // constants and their order.
        this.mResumeMode = ResumeMode.values()[resumeModeOrdinal];

        // Bundle.getString returns null when the key is absent, so mActiveMenuTag can become null
        // here.
        mActiveMenuTag = bundle.getString(ACTIVE_MENU_TAG_KEY);
    }

    /**
     * Handles the system back key in stages: close the drawer if it is open, pop one back-stack
     * entry if there is one (unless the direct-marketing settings hold unsaved changes), otherwise
     * return to the status tab, and only on the status screen with the drawer already closed ask
     * whether to exit. Header visibility is then fixed for the screen that was on top.
     */
    @Override
    public void onBackPressed() {
        closeHeaderNavigationMenu();
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int fragmentCount = getSupportFragmentManager().getBackStackEntryCount();
        boolean shouldCloseApp = false;
        // shouldCloseApp is true only when this press did not close the drawer, so one press
        // closes the drawer and a later press may ask to exit.
        if (drawer_layout != null && drawer_layout.isDrawerOpen(GravityCompat.START)) {
            // close navigation menu
            drawer_layout.closeDrawer(GravityCompat.START);
        } else {
            shouldCloseApp = true;
        }
        // Re-enables the drawer and the tab bar, which the payment screen disables through
        // updateBackButton.
        setMenuDrawerEnabled(true);

        if (fragmentCount > 0) {


            if (f instanceof StoreLocatorFragment) {
                supportImageView.setVisibility(View.VISIBLE);
            }
            if (f instanceof SettingsUserSettingsDirectMarketingFragment &&
                    ((SettingsUserSettingsDirectMarketingFragment) f).hasMadeAnyChanges()) {
                ((SettingsUserSettingsDirectMarketingFragment) f).checkForNotSavedData();
            } else {
                // Any exception from the pop is ignored and the press changes nothing more on the
                // stack.
                try {
                    getSupportFragmentManager().popBackStackImmediate();
                } catch (Exception e) {
                }
            }

            // Re-highlights the tab that belongs to the screen now on top.
            setSelectedBottomNaviationOnBackPressed();
        } else if (!(f instanceof AccountStatusFragment)) {
            // With an empty back stack on any screen other than account status, back goes to the
            // status tab instead of asking to exit.
            setHeaderVisibility(View.VISIBLE);
            bottomNavigationMenuView.setSelectedItemId(R.id.navigation_status);
        } else if (shouldCloseApp) {
            showExitConfirmationDialog();
        }
        // f is the screen from before the pop, so this reacts to leaving the inbox, which hid the
        // header when it opened; setHeaderVisibilityFromInbox shows it again 100 ms later.
        if (f instanceof InboxFragment) {
            setHeaderVisibilityFromInbox(View.VISIBLE);
        } else if (!(f instanceof WebViewFragment)) {
            setHeaderVisibility(View.VISIBLE);
        }

        // Leaving the biometric lock settings pops one more entry, so the screen below it is
        // closed as well.
        if (f instanceof SettingsLockScreenBiometricFragment) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Adds or removes the "net_sef" drawer entry and panel item 12.3 (position 2) according to the
     * app's milestone flag, then re-runs the digital-tree, order-tracking and setNetflixVisibility
     * checks, which read the same tag list.
     */
    public void refreshNetSefVisibility() {
        if (mSideMenuAdapter != null && mAvailableMenuTags != null) {
            if (App.getApplication().ismShowMilestones()) {
                // The contains check keeps repeated calls from listing the tag twice; removing a
                // tag that is not there does nothing.
                if (!mAvailableMenuTags.contains("net_sef")) {
                    mAvailableMenuTags.add("net_sef");
                }
                panelViewModel.addPanelItem("12.3", new PanelItem(2,
                        "net_Sef_exchange_screen_title", "net_Sef_exchange_screen_icon"));
            } else {
                mAvailableMenuTags.remove("net_sef");
                panelViewModel.removePanelItem("12.3");
            }
            mSideMenuAdapter.setData(mAvailableMenuTags);
        }

        setDigitalTreeVisibility();
        setOrderTrackingVisibility();
        setNetflixVisibility();
    }

    /**
     * "orders" is listed only when menu item 9.14 is visible and the last order status has at
     * least one key; before any order status arrives the method returns without touching the list.
     */
    public void setOrderTrackingVisibility() {
        if (mSideMenuAdapter == null || mAvailableMenuTags == null || orderStatusObject == null) {
            return;
        }
        if (App.getApplication().getMenuItemVisibilityForCurrentProfile("9.14") == View.VISIBLE && orderStatusObject.length() > 0) {
            if (!mAvailableMenuTags.contains("orders")) {
                mAvailableMenuTags.add("orders");
            }
        } else {
            mAvailableMenuTags.remove("orders");
        }
        mSideMenuAdapter.setData(mAvailableMenuTags);
    }

    /**
     * Decides the "digitree" drawer entry and the header tree button. For the three business
     * profile types the entry also needs the tariff to equal, ignoring case, the text stored under
     * get_employee_from_BB; every other profile needs only menu item 9.15.
     */
    public void setDigitalTreeVisibility() {
        if (mSideMenuAdapter == null || mAvailableMenuTags == null) {
            return;
        }
        if (App.getApplication().getMenuItemVisibilityForCurrentProfile("9.15") == View.VISIBLE) {
            if (App.getApplication().getProfileType() == ProfileType.BUSINESS_ADVANCED ||
                    App.getApplication().getProfileType() == ProfileType.BUSINESS_BASIC || App.getApplication().getProfileType() == ProfileType.BUSINESS_MASTER) {
                // The comparison ignores case, so a tariff "abc" matches a stored "ABC"; an empty
                // tariff never matches.
                if (!tariff.isEmpty() && tariff.equalsIgnoreCase(getString("get_employee_from_BB"))) {
                    // The tree button and its background are shown only when the tag is newly
                    // added; if the tag was already listed they keep their current visibility.
                    if (!mAvailableMenuTags.contains("digitree")) {
                        mAvailableMenuTags.add("digitree");
                        tree_image_view.setVisibility(View.VISIBLE);
                        tree_image_view_background.setVisibility(View.VISIBLE);
                    }
                } else {
                    mAvailableMenuTags.remove("digitree");
                    tree_image_view.setVisibility(View.GONE);
                    tree_image_view_background.setVisibility(View.GONE);
                }
            } else {
                if (!mAvailableMenuTags.contains("digitree")) {
                    mAvailableMenuTags.add("digitree");
                    tree_image_view.setVisibility(View.VISIBLE);
                    tree_image_view_background.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mAvailableMenuTags.remove("digitree");
            tree_image_view.setVisibility(View.GONE);
            tree_image_view_background.setVisibility(View.GONE);
        }
        mSideMenuAdapter.setData(mAvailableMenuTags);
    }

    /**
     * Same rule as setDigitalTreeVisibility with menu item 9.16, for the "netflix" drawer entry
     * and panel item 12.6 at position 4; unlike the tree check, the panel item is re-added on
     * every pass that keeps the entry.
     */
    public void setNetflixVisibility() {
        if (mSideMenuAdapter == null || mAvailableMenuTags == null) {
            return;
        }
        if (App.getApplication().getMenuItemVisibilityForCurrentProfile("9.16") == View.VISIBLE) {
            if (App.getApplication().getProfileType() == ProfileType.BUSINESS_ADVANCED ||
                    App.getApplication().getProfileType() == ProfileType.BUSINESS_BASIC || App.getApplication().getProfileType() == ProfileType.BUSINESS_MASTER) {
                if (!tariff.isEmpty() && tariff.equalsIgnoreCase(getString("get_employee_from_BB"))) {
                    if (!mAvailableMenuTags.contains("netflix")) {
                        mAvailableMenuTags.add("netflix");
                    }
                    panelViewModel.addPanelItem("12.6", new PanelItem(4, "netflix_screen_title", "netflix_screen_icon"));
                } else {
                    mAvailableMenuTags.remove("netflix");
                    panelViewModel.removePanelItem("12.6");
                }
            } else {
                if (!mAvailableMenuTags.contains("netflix")) {
                    mAvailableMenuTags.add("netflix");
                }
                panelViewModel.addPanelItem("12.6", new PanelItem(4, "netflix_screen_title", "netflix_screen_icon"));
            }
        } else {
            mAvailableMenuTags.remove("netflix");
            panelViewModel.removePanelItem("12.6");
        }
        mSideMenuAdapter.setData(mAvailableMenuTags);
    }

    /**
     * Sets the App flag to refresh account status from the vault, then leaves the current screen
     * exactly as a back-key press would.
     */
    public void refreshAccountStatusFromVault() {
        App.getApplication().setRefreshAccountStatusFromVault(true);
        onBackPressed();
    }

    public void refreshAccountStatus() {
        onBackPressed();
    }

    /**
     * Maps the screen on top to its tab: recharges share the bill tab, and the store locator maps
     * to the credit tab only for prepaid profiles. Any other screen leaves the highlight
     * unchanged.
     */
    public void setSelectedBottomNaviationOnBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f instanceof AccountStatusFragment) {
            bottomNavigationMenuView.setSelectedItemId(R.id.navigation_status);
        } else if (f instanceof BillInfoFragment || f instanceof RechargesFragment) {
            bottomNavigationMenuView.setSelectedItemId(R.id.navigation_bill);
        } else if (f instanceof PurchasingOfServicesFragment) {
            bottomNavigationMenuView.setSelectedItemId(R.id.navigation_packages);
        } else if (f instanceof BillInfoPostToPreFragment || (f instanceof StoreLocatorFragment
                && App.getApplication().getProfileType().equals(ProfileType.PREPAID))) {
            bottomNavigationMenuView.setSelectedItemId(R.id.navigation_credit);
        }
    }

    /**
     * Opens the screen named by a push notification's "openScreen" extra. A non-null "fcmId" also
     * marks that notification as read on the backend. With no extras or no screen, account status
     * opens, and a "url" extra opens in the app's WebView over it.
     */
    private void checkIfFromPushNotificationAndOpenProperFragment() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.d("PUSH", "Extras not null");
            String openFragment = extras.getString("openScreen");
            String fcmId = extras.getString("fcmId");
            String urlPrepaid = extras.getString("url");
            // Marking the notification as read does not depend on which screen opens below.
            if (fcmId != null) {
                Bundle bundle = new Bundle();
                bundle.putString("fcmId", fcmId);
                LoaderManager.getInstance(this).initLoader(SET_NOTIFICATION_READ_LOADER_ID, bundle, mSetFCMRead);
            }
            if (openFragment != null) {
                Log.d("PUSH", "openFragment " + openFragment);
                switch (openFragment) {
                    case "bills":
                        // Opens the bill tab when bill info is visible, or for prepaid when
                        // recharges is visible; the tab listener then picks recharges or bill info
                        // by profile type.
                        if ((App.getApplication().getProfileType().equals(ProfileType.PREPAID)
                                && App.getApplication().isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("recharges")))
                                || App.getApplication().isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("bill_info"))
                        ) {
                            bottomNavigationMenuView.setSelectedItemId(R.id.navigation_bill);
                            break;
                        }
                        // Falls back to the status screen, which openOnCreateFragment loads only
                        // if the container is still empty.
                        openOnCreateFragment("account_status");
                        break;

                    case "packages":
                        Log.d("PUSH", "openFragment PUSH_NOTIFICATION_PURCHASING_OF_SERVICES");
                        if (App.getApplication().isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("purchasing_of_services"))) {
                            bottomNavigationMenuView.setSelectedItemId(R.id.navigation_packages);
                        } else {
                            openOnCreateFragment("account_status");
                        }
                        break;

                    case "accountStatus":
                        openOnCreateFragment("account_status");
                        break;

                    // The status screen goes first and the offer page built from the push payload
                    // is pushed on top of it; missing string extras become null fields and a
                    // missing offerSelected reads as 0.
                    case "offers":
                        openOnCreateFragment("account_status");
                        TargetedOffer offer = new TargetedOffer();
                        offer.description = extras.getString("body");
                        offer.name = extras.getString("title");
                        offer.id = extras.getString("offerId");
                        offer.imageKey = extras.getString("offerImageUrl");
                        offer.mSelected = extras.getInt("offerSelected");
                        openTargetedOffersFragment(offer);
                        break;

                    case "e-bill":
                        if ((!App.getApplication().getProfileType().equals(ProfileType.PREPAID)) && App.getApplication()
                                .isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("bill_info"))) {
                            // The e-bill flag is set before the tab is selected so the bill screen
                            // can act on it when it is created.
                            App.getApplication().setShowEbill(true);
                            bottomNavigationMenuView.setSelectedItemId(R.id.navigation_bill);
                            break;
                        }
                        openOnCreateFragment("account_status");
                        break;

                    // For a prepaid profile with post2pre visible this opens the status screen;
                    // every other profile or visibility goes to the credit tab.
                    case "postToPrepaid":
                        if ((App.getApplication().getProfileType().equals(ProfileType.PREPAID)
                                && (App.getApplication().isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("post2pre"))))
                        ) {
                            openOnCreateFragment("account_status");
                            break;
                        }
                        bottomNavigationMenuView.setSelectedItemId(R.id.navigation_credit);
                        break;

                    case "recharges":
                        if ((App.getApplication().getProfileType().equals(ProfileType.PREPAID)
                                && App.getApplication().isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("recharges")))
                                || App.getApplication().isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("bill_info"))
                        ) {
                            bottomNavigationMenuView.setSelectedItemId(R.id.navigation_bill);
                            break;
                        }
                        openOnCreateFragment("account_status");
                        break;

                    default:
                        openOnCreateFragment("account_status");
                        break;
                }
            } else {
                // No target screen: status opens first, and a url extra opens in the WebView on
                // top, so back returns to status.
                openOnCreateFragment("account_status");
                if (urlPrepaid != null) openWebViewFragment(urlPrepaid);
            }
        } else {
            openOnCreateFragment("account_status");
        }
    }

    /**
     * Acts only when the container is empty, so a screen already placed (by a tab selection above,
     * or restored after recreation) is not replaced.
     */
    private void openOnCreateFragment(String tag) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (f == null) {
            switchFragment(tag);
        }
    }

    /**
     * Added with a back-stack entry so back returns to the screen that called it.
     */
    public void openCurrentMonthChooseFragment() {
        closeHeaderNavigationMenu();
        replaceFragment(new AccountStatusChooseDetailedInfoFragment(), true);
    }

    /**
     * Requests the current push token asynchronously; on success it is passed to the marketing SDK
     * and sent to the backend through the add-token loader. A failed request is only logged and an
     * empty token is ignored.
     */
    private void getFirebaseToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("Firebase", "getFirebaseToken failed", task.getException());
                return;
            }

            if (task.getResult() != null && !task.getResult().isEmpty()) {
                String token = task.getResult();
                Log.d("Salesforce", "firebase token received");

                Bundle bundle = new Bundle();
                bundle.putString(TOKEN_KEY, token);
                MarketingCloudSdk.requestSdk(sdk -> sdk.getPushMessageManager().setPushToken(token));
                // The bundle reaches onCreateLoader only when the loader is first created; the
                // callback destroys the loader after each reply so a later token is sent again.
                LoaderManager.getInstance(this).initLoader(ADD_TOKEN_LOADER_ID, bundle, mAddFCMDeviceTokenLoaderCallbacks);
            }
        });
    }

    /**
     * With a PIN active and the PIN route chosen, the lock screen must verify it first (back
     * allowed), and onActivityResult then sets the mode that opens the modification screen on
     * resume. Biometric modification with biometrics already enabled opens directly, as does every
     * other case.
     */
    public void requestLockCodeModificationFragment(boolean biometricUnlockEnabled) {
        App app = (App) getApplication();

        if (app.isLockCodeActive() && !biometricUnlockEnabled) {
            // NORMAL keeps the coming onResume from showing the plain lock screen as well;
            // onActivityResult replaces it when the PIN check succeeds.
            mResumeMode = ResumeMode.NORMAL;
            LockScreenActivity.startActivity(this, REQUEST_CODE_MODIFY_LOCK_CODE_PIN, LockScreenActivity.AllowBack.YES);

        } else if (biometricUnlockEnabled && app.isBiometricUnlockEnabled()) {
            // NORMAL here skips the lock check on the next resume.
            mResumeMode = ResumeMode.NORMAL;
            openLockCodeModificationFragment(biometricUnlockEnabled);

        } else {
            openLockCodeModificationFragment(biometricUnlockEnabled);

        }
    }

    /**
     * Result code 2 from any request logs out. The lock-screen request codes turn result codes
     * into finishing or into the next ResumeMode, and the two popup codes make an attached
     * account-status fragment re-check its permissions.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 2) {
            logout();
            return;

        } else if (requestCode == REQUEST_CODE_MOVE_APPLICATION_TO_FOREGROUND
                && resultCode == 1) {
            // The foreground lock screen returned 1, so the activity closes instead of showing
            // content.
            finish();

        } else if (requestCode == REQUEST_CODE_MODIFY_LOCK_CODE_PIN
                && resultCode == 0) {
            mResumeMode = ResumeMode.OPEN_LOCK_CODE_MODIFICATION_FRAGMENT;

        } else if (requestCode == REQUEST_CODE_MODIFY_LOCK_CODE_BIOMETRIC
                && resultCode == 0) {
            mResumeMode = ResumeMode.OPEN_LOCK_CODE_BIOMETIC_MODIFICATION_FRAGMENT;

        } else if (requestCode == NEW_YEAR_POPUP_REQUEST_CODE) {
            // Searches every fragment the manager holds, not only the container, for the status
            // screen; nothing happens when none is found or it is not added.
            Fragment fragment = null;
            for (Fragment fragmentIn : getSupportFragmentManager().getFragments()) {
                if (fragmentIn instanceof AccountStatusFragment) {
                    fragment = fragmentIn;
                    break;
                }
            }
            if (fragment == null) return;

            if (fragment.isAdded()) {
                ((AccountStatusFragment) fragment).verifyPermissions();
            }

        } else if (requestCode == COVER_BENEFIT_POPUP_REQUEST_CODE) {
            Fragment fragment = null;
            for (Fragment fragmentIn : getSupportFragmentManager().getFragments()) {
                if (fragmentIn instanceof AccountStatusFragment) {
                    fragment = fragmentIn;
                    break;
                }
            }
            if (fragment == null) return;

            if (fragment.isAdded()) {
                ((AccountStatusFragment) fragment).verifyPermissions();
            }
        }
    }

    private void openLockCodeModificationFragment(boolean biometricUnlockEnabled) {
        if (biometricUnlockEnabled) {
            replaceFragment(SettingsLockScreenBiometricFragment.create(), true);
        } else {
            replaceFragment(SettingsLockScreenFragment.create(), true);
        }
    }

    /**
     * Opens the support Q&A screen unless it is already on top: logs the tap, hides the support
     * button, and marks More as selected from code (-2 plus shouldSelectMore) so the tab bar
     * highlights More without opening the drawer.
     */
    private void openSupportFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(currentFragment instanceof QuestionAndAnswerSupportFragment)) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Support")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("Support");
            supportImageView.setVisibility(View.GONE);
            supportImageBackground.setVisibility(View.GONE);
            navigationViewSelected = -2;
            shouldSelectMore = true;
            bottomNavigationMenuView.setSelectedItemId(R.id.navigation_more);
            replaceFragment(QuestionAndAnswerSupportFragment.create(), true);
            isAccountStatusFragment = false;
            isSupportFragment = true;
        }
    }

    /**
     * Same code-driven More selection as openSupportFragment, for the settings screen.
     */
    public void openSettingsFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(currentFragment instanceof SettingsFragment)) {
            navigationViewSelected = -2;
            shouldSelectMore = true;
            bottomNavigationMenuView.setSelectedItemId(R.id.navigation_more);
            replaceFragment(SettingsFragment.create(), true);
        }
    }

    /**
     * Opens the link stored under slavco_link with ACTION_VIEW in whatever app handles it; a
     * missing handler or an unparsable link is ignored.
     */
    public void openSlavcoSupport() {
        closeHeaderNavigationMenu();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setLabel("BM_Support_Chatbot")
                .setAction("button_press")
                .build());
        FirebaseLogHelper.buttonPressEvent("BM_Support_Chatbot");
        String url = getString("slavco_link");

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (Exception a) {
        }
    }

    /**
     * Any exception on the way, including from the analytics calls, is caught and only printed.
     */
    public void onDigitalTechnicianButtonClicked() {
        try {
            closeHeaderNavigationMenu();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("BM_Support_DigitalTechnician")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.eventStatusEventWithCategory("BM_Support_DigitalTechnician", "Povekje");
            openDigitalTechnicianActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openDigitalTechnicianActivity() {
        Intent intent = new Intent(this, DigitalTechnicianActivity.class);
        intent.putExtra("title", getString("cem_name"));

        startActivity(intent);
    }

    public void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the dialog only when none with ERROR_DIALOG_TAG is present, so repeated errors do not
     * stack dialogs.
     */
    private void displayDigitalTechnicianErrorDialog() {
        closeHeaderNavigationMenu();
        DialogFragment dialog = getSupportFragmentManager() == null ? null :
                (DialogFragment) getSupportFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
        if (dialog != null) {
            return;
        } else {
            dialog = DigitalTechnicianDialog.create();
        }

        dialog.show(getSupportFragmentManager(), "errorDialog");
    }

    /**
     * Rebuilds the bottom tab bar from R.menu.navigation on each call, including after a language
     * change. Existing items are removed first so inflating does not duplicate them, icons and
     * titles are set by profile type, the selection listener is installed, and tabs hidden for the
     * profile are removed last.
     */
    private void setTabMenu() {
        ProfileType profileType = ((App) getApplication()).getProfileType();
        bottomNavigationMenuView = findViewById(R.id.main_bottom_tab_navigation);
        // Titles are indexed by menu position 0 to 4, so both arrays must follow the item order in
        // R.menu.navigation.
        String[] bottomMenuTitles = new String[]{getString("mcare"), getString("bill_info"),
                getString("purchasing_of_services"), getString("post2pre"), getString("more_txt_button")};
        String[] bottomMenuTitlesPrepaid = new String[]{getString("mcare"), getString("make_recharge_info_text"),
                getString("purchasing_of_services"), getString("stores"), getString("more_txt_button")};

        bottomNavigationMenuView.getMenu().removeItem(R.id.navigation_status);
        bottomNavigationMenuView.getMenu().removeItem(R.id.navigation_bill);
        bottomNavigationMenuView.getMenu().removeItem(R.id.navigation_packages);
        bottomNavigationMenuView.getMenu().removeItem(R.id.navigation_credit);
        bottomNavigationMenuView.getMenu().removeItem(R.id.navigation_more);

        bottomNavigationMenuView.inflateMenu(R.menu.navigation);
        // A null tint keeps each icon's own colours instead of a selection tint.
        bottomNavigationMenuView.setItemIconTintList(null);

        Menu menu = bottomNavigationMenuView.getMenu();
        // Positions 1 and 3 are the bill and credit tabs; prepaid shows the recharge and location
        // icons there.
        if (profileType.equals(ProfileType.PREPAID)) {
            menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.menu_recharge));
            menu.getItem(3).setIcon(getResources().getDrawable(R.drawable.menu_location));
            bottomMenuTitles = bottomMenuTitlesPrepaid;
        } else {
            menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.menu_bill));
            menu.getItem(3).setIcon(getResources().getDrawable(R.drawable.menu_credit));
        }
        // Runs before setMenuVisibility removes items, so all five positions still line up with
        // the title array.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setTitle(bottomMenuTitles[i]);
        }

        bottomNavigationMenuView.setOnNavigationItemSelectedListener(item -> {
            // Moving focus to a dummy field and clearing it takes focus away from any input in the
            // old screen.
            findViewById(R.id.dummy_edit_text).requestFocus();
            findViewById(R.id.dummy_edit_text).clearFocus();

            closeHeaderNavigationMenu();
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Unsaved direct-marketing changes block the tab change: the screen is asked to
            // confirm, and returning false keeps the old tab highlighted.
            if (f instanceof SettingsUserSettingsDirectMarketingFragment &&
                    ((SettingsUserSettingsDirectMarketingFragment) f).hasMadeAnyChanges()) {
                ((SettingsUserSettingsDirectMarketingFragment) f).checkForNotSavedData();
                return false;
            } else if (item.getItemId() != R.id.navigation_more) {
                setHeaderVisibility(View.VISIBLE);
            } else {
                // Selecting More refreshes order status so the "orders" drawer entry is current
                // when the drawer opens.
                LoaderManager.getInstance(this).initLoader(ORDER_STATUS_LOADER_ID, null, mGetOrderStatusLoaderCallbacks);
            }
            // After a theme change, or when leaving the tariff-change screen, the remembered tab
            // is reset so even a tap on the same tab loads its screen.
            if (App.getApplication().isThemeChanged()) {
                navigationViewSelected = -1;
                App.getApplication().setThemeChanged(false);
            }

            if (f instanceof ChangeTariffFragment) {
                navigationViewSelected = -1;
            }
            // A tap on the remembered tab is normally accepted without reloading. The one
            // exception is the bill tab while another screen is on top and no code-driven
            // re-selection is pending; then it loads bills or recharges again.
            if (navigationViewSelected == item.getItemId() && !isOnChangeMsisdn) {
                if (item.getItemId() == R.id.navigation_bill && (!(f instanceof BillInfoFragment) &&
                        !(f instanceof RechargesFragment) && !(f instanceof AccountStatusChooseDetailedInfoFragment) &&
                        !wasNavigationMoreSelected)) {
                } else {
                    wasNavigationMoreSelected = false;
                    return true;
                }
            } else {
                isOnChangeMsisdn = false;
            }
            // More is never remembered as the last tab, so the delayed re-selection can restore
            // the previous one.
            if (item.getItemId() != R.id.navigation_more) {
                navigationViewSelected = item.getItemId();
            }
            switch (item.getItemId()) {
                case R.id.navigation_status:
                    switchFragment("account_status");
                    return true;
                case R.id.navigation_bill:
                    if (profileType.equals(ProfileType.PREPAID)) {
                        switchFragment("recharges");
                    } else {
                        switchFragment("bill_info");
                    }
                    return true;
                case R.id.navigation_credit:
                    if (profileType.equals(ProfileType.PREPAID)) {
                        switchFragment("stores");
                        // The prepaid store locator hides the header but keeps its space.
                        setHeaderVisibility(View.INVISIBLE);
                    } else {
                        switchFragment("post2pre");
                    }
                    return true;
                case R.id.navigation_more:
                    // -2 means More was selected from code: no drawer, and the memory resets to
                    // -1. Otherwise the drawer opens; with shouldSelectMore the highlight stays on
                    // More, else 100 ms later the previous tab is re-selected with
                    // wasNavigationMoreSelected set, so it is only highlighted and not reloaded.
                    if (navigationViewSelected != -2) {
                        drawer_layout.openDrawer(GravityCompat.START);
                        if (shouldSelectMore) {
                            navigationViewSelected = -1;
                            shouldSelectMore = false;
                        } else {
                            bottomNavigationMenuView.postDelayed(() -> {
                                wasNavigationMoreSelected = true;
                                bottomNavigationMenuView.setSelectedItemId(navigationViewSelected);
                            }, 100L);
                        }
                    } else {
                        navigationViewSelected = -1;
                    }
                    return true;
                case R.id.navigation_packages:
                    switchFragment("purchasing_of_services");
                    return true;
            }
            return false;
        });

        // Removal comes after icons and titles are set because removing items shifts the positions
        // used above.
        setMenuVisibility(profileType);
    }

    private void setHeaderVisibility(int visibility) {
        findViewById(R.id.include_layout).setVisibility(visibility);
    }

    /**
     * Shows or hides the header 100 ms later through handler, which is only set between onCreate
     * or onResume and onPause.
     */
    public void setHeaderVisibilityFromInbox(int visibility) {
        handler.postDelayed(() -> setHeaderVisibility(visibility), 100L);
    }

    /**
     * Walks the four tab tags for the profile type; index i decides which tab item is removed when
     * that tag's menu item is hidden for the profile. More has no tag and always stays.
     */
    private void setMenuVisibility(ProfileType profileType) {
        App app = (App) getApplication();
        List<String> bottomTabMenuIds = TAB_MENU_POSTPAID_TAGS;

        if (profileType.equals(ProfileType.PREPAID)) {
            bottomTabMenuIds = TAB_MENU_PREPAID_TAGS;
        }
        for (int i = 0; i < bottomTabMenuIds.size(); i++) {
            if (!app.isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag(bottomTabMenuIds.get(i)))) {
                switch (i) {
                    case 0:
                        bottomNavigationMenuView.getMenu().removeItem(R.id.navigation_status);
                        break;
                    case 1:
                        bottomNavigationMenuView.getMenu().removeItem(R.id.navigation_bill);
                        break;
                    case 2:
                        bottomNavigationMenuView.getMenu().removeItem(R.id.navigation_packages);
                        break;
                    case 3:
                        bottomNavigationMenuView.getMenu().removeItem(R.id.navigation_credit);
                        break;
                }
            }
        }
    }

    /**
     * Updates the drawer header texts, stores the tariff, and re-runs the two tariff-dependent
     * checks for the drawer entries.
     */
    public void setProfileInfo(String firstName, String lastName, String tariff) {
        firstLastNameTextView.setText(String.format("%s %s", firstName.trim(), lastName));
        firstLastNameTextView.requestLayout();
        tariffTextView.setText(tariff);
        this.tariff = tariff;

        setDigitalTreeVisibility();
        setNetflixVisibility();

    }

    /**
     * Reads the framework's config_showNavigationBar boolean through getIdentifier; an id of 0
     * means the resource is absent, which counts as no navigation bar.
     */
    public boolean hasNavBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    private TextView firstLastNameTextView;
    private TextView tariffTextView;

    /**
     * Sets up the drawer: listeners, header views, the msisdn search and switcher, logout, and the
     * menu list through setMenuItems. It must run before any switchFragment call, which closes
     * drawer_layout.
     */
    private void initMenuDrawer() {
        drawer_layout = findViewById(R.id.drawer_layout);
        drawer_layout.setScrimColor(getResources().getColor(R.color.lava_black_50));

        drawer_layout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                closeHeaderNavigationMenu();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // Closing the drawer clears selection state in the screens that support it and
                // hides a keyboard left open by the number search.
                clearSelection();
                KeyboardUtil.hideKeyboard(MainActivity.this);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });


        App app = (App) getApplication();
        ProfileInfo info = app.getProfileInfo();
        // Profile fields are read first; the name text further down is filled from them.
        if (info != null) {
            getProfileInfoData(info);
        }

        final LinearLayout logoFrame = drawer_layout.findViewById(R.id.logo_frame);
        LinearLayout headerFrame = drawer_layout.findViewById(R.id.header_frame);

        mMsisdnTextView = drawer_layout.findViewById(R.id.msisdn_text_view);
        mMsisdnTextView.setText("");
        ImageView headerImageView = drawer_layout.findViewById(R.id.header_image_view);
        firstLastNameTextView = drawer_layout.findViewById(R.id.first_last_name_text_view);
        firstLastNameTextView.setText("");

        tariffTextView = drawer_layout.findViewById(R.id.tariff_text_view);
        tariffTextView.setText("");

        ImageView msisdnMenuImageView = drawer_layout.findViewById(R.id.msisdn_menu);
        mListViewMsisdns = drawer_layout.findViewById(R.id.listViewMsisdns);

        side_msisdns_view = drawer_layout.findViewById(R.id.side_msisdns_view);
        search_msisdn_view = drawer_layout.findViewById(R.id.search_msisdn_view);

        menuListContainer = drawer_layout.findViewById(R.id.menu_list_linear_layout);

        LinearLayout logoutLayout = drawer_layout.findViewById(R.id.logout_layout);
        logoutTextView = drawer_layout.findViewById(R.id.menu_logout_text_view);
        ImageView logoutImageView = drawer_layout.findViewById(R.id.image_logout);

        // The light theme uses side_bar and the dark theme side_bar_light_gray; a failure only
        // prints the stack trace.
        try {
            String themeName = App.getApplication().getApplicationTheme();
            if (themeName.equals("LIGHT_THEME")) {
                headerImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.side_bar, null));
            } else if (themeName.equals("DARK_THEME")) {
                headerImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.side_bar_light_gray, null));
            }
        } catch (Exception a) {
            a.printStackTrace();

        }

        try {
            // search_src_text is the SearchView's inner text field; if the lookup or styling
            // fails, the field keeps its default look.
            EditText searchEditText = search_msisdn_view.findViewById(R.id.search_src_text);
            searchEditText.setHintTextColor(getResources().getColor(R.color.lava_medium_gray));
            searchEditText.setTextColor(getResources().getColor(R.color.lava_medium_gray));
            searchEditText.setBackground(null);
        } catch (Exception a) {
        }
        search_msisdn_view.setQueryHint(getString("search_no"));
        search_msisdn_view.setIconifiedByDefault(false);
        // A phone keypad is shown for number entry.
        search_msisdn_view.setInputType(InputType.TYPE_CLASS_PHONE);
        search_msisdn_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // On an empty query the adapter is given the full list again.
                if (!newText.isEmpty()) {
                    List<MsisdnObject> tempMsisdnList = new ArrayList<MsisdnObject>();
                    String tempText = newText;
                    // Each number is brought to national form first: a leading +389 or 389 becomes
                    // 0, so +38971234567 and 38971234567 both compare as 071234567.
                    for (MsisdnObject msisdn : mAvailableMsisdns) {
                        String phoneNumber = msisdn.mMsisdn;
                        if (phoneNumber.startsWith("+389")) {
                            phoneNumber = phoneNumber.replace("+389", "0");
                        } else if (phoneNumber.startsWith("389")) {
                            phoneNumber = phoneNumber.replaceFirst("389", "0");
                        }
                        // A query starting with 389 is rewritten the same way and matched as a
                        // prefix; a number also matches when it contains the raw query, without
                        // adding it twice.
                        if (newText.startsWith("389")) {
                            tempText = newText.replaceFirst("389", "0");
                            if (phoneNumber.startsWith(tempText)) {
                                tempMsisdnList.add(msisdn);
                            }
                            if (phoneNumber.contains(newText)) {
                                if (!tempMsisdnList.contains(msisdn))
                                    tempMsisdnList.add(msisdn);
                            }
                        } else if (newText.startsWith("+389")) {
                            // A query starting with +389 is rewritten to start with 0 and matched
                            // only as a prefix.
                            tempText = newText.replace("+389", "0");
                            if (phoneNumber.startsWith(tempText)) {
                                tempMsisdnList.add(msisdn);
                            }
                        } else if (tempText.startsWith("+") || tempText.startsWith("+3") || tempText.startsWith("+38")) {
                            // Any other query starting with a plus, such as +38, keeps every
                            // number in the list.
                            tempMsisdnList.add(msisdn);
                        } else {
                            // Remaining queries match anywhere in the normalised number, for
                            // example 234 finds 071234567.
                            if (phoneNumber.contains(tempText)) {
                                tempMsisdnList.add(msisdn);
                            }
                        }
                    }
                    // The adapter gets a new list on each change; an empty query hands it the full
                    // list again.
                    mSideMenuMsisdnAdapter.setData(tempMsisdnList);
                } else {
                    mSideMenuMsisdnAdapter.setData(mAvailableMsisdns);
                }
                return true;
            }
        });

        logoutTextView.setText(getString("txt_logout"));
        logoutImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.off_icon, null));
        logoutImageView.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.lava_black)));
        logoutLayout.setOnClickListener(v -> {
            FirebaseLogHelper.buttonPressEventWithCategory("BM_Sign out", "Povekje");
            logout();
        });

        // The switcher icon follows menu item 10 and is hidden anyway for single-number accounts.
        msisdnMenuImageView.setVisibility(app.getMenuItemVisibilityForCurrentProfile("10"));

        if (!App.getApplication().hasMultipleMsisdns()) {
            msisdnMenuImageView.setVisibility(View.GONE);
        }
        // The click handler is attached only when the switcher is visible at this point; a later
        // visibility change does not add it.
        if (msisdnMenuImageView.getVisibility() == View.VISIBLE) {
            findViewById(R.id.msisdn_layout).setOnClickListener(v -> {
                if (side_msisdns_view.getVisibility() == View.VISIBLE) {
                    side_msisdns_view.setVisibility(View.GONE);
                    menuListContainer.setVisibility(View.VISIBLE);
                } else {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ui_action")
                            .setLabel("Msisdn Selection Presented")
                            .setAction("button_press")
                            .build());
                    FirebaseLogHelper.buttonPressEvent("Msisdn Selection Presented");
                    // Keeps the highlighted row in line with the active number before the list is
                    // shown.
                    if (!mSideMenuMsisdnAdapter.getActiveItemTag().equals(mActiveMsisdn)) {
                        mSideMenuMsisdnAdapter.setActiveItem(mActiveMsisdn);
                    }
                    side_msisdns_view.setVisibility(View.VISIBLE);
                    menuListContainer.setVisibility(View.GONE);
                }
            });
        }

        if (app.getCurrentMsisdn() != null) {
            // Values longer than 9 characters get a plus sign, for example 38971234567 becomes
            // +38971234567, while a 9-character 071234567 is shown as is.
            mMsisdnTextView.setText(app.getCurrentMsisdn().length() > 9 ? String.format("+%s", app.getCurrentMsisdn()) : app.getCurrentMsisdn());
        }
        tariffTextView.setText("");
        firstLastNameTextView.setText(String.format("%s %s", firstName, lastName));

        setMenuItems();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Screens taller than 1920 px get a minimum header image height and 30dp padding around
        // the logo and header frames.
        int displayHeight = outMetrics.heightPixels;
        int optimalLogoPadding = (int) getResources().getDimension(R.dimen.padding_30dp);
        int optimalHeaderLogoHeight = (int) getResources().getDimension(R.dimen.side_menu_header_img_height);

        if (displayHeight > 1920) {
            headerImageView.setMinimumHeight(optimalHeaderLogoHeight);
            logoFrame.setPadding(optimalLogoPadding, optimalLogoPadding, optimalLogoPadding, optimalLogoPadding);
            headerFrame.setPadding(0, optimalLogoPadding, 0, optimalLogoPadding);
        }
    }

    /**
     * Locks or unlocks the drawer and shows or hides the tab bar together. Disabling also removes
     * the keyboard listener, which would otherwise show the tab bar again on the next layout pass;
     * enabling adds it back.
     */
    public void setMenuDrawerEnabled(boolean enabled) {
        if (drawer_layout != null) {
            drawer_layout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        if (main_container != null) {
            if (enabled) {
                main_container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } else {
                main_container.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
        if (bottomNavigationMenuView != null) {
            bottomNavigationMenuView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Forwards to clearSelection on whichever of the five screens is on top; any other screen is
     * left alone.
     */
    private void clearSelection() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f instanceof QuestionAndAnswerSupportFragment) {
            ((QuestionAndAnswerSupportFragment) f).clearSelection();
        } else if (f instanceof BillInfoPostToPreFragment) {
            ((BillInfoPostToPreFragment) f).clearSelection();
        } else if (f instanceof RechargesMakeRechargeFragment) {
            ((RechargesMakeRechargeFragment) f).clearSelection();
        } else if (f instanceof RechargesSosRechargeFragment) {
            ((RechargesSosRechargeFragment) f).clearSelection();
        } else if (f instanceof RechargesVoucherRechargeFragment) {
            ((RechargesVoucherRechargeFragment) f).clearSelection();
        }
    }

    /**
     * Maps profile items, matched by name ignoring case, onto the public fields. dueDate gets a
     * leading space and puk the localized puk label, so a value 1234 becomes "<label>: 1234".
     */
    private void getProfileInfoData(ProfileInfo info) {
        for (ProfileInfo.ProfileInfoItem item : info) {
            if (item.mName.equalsIgnoreCase("txt_my_profile_name")) {
                firstName = item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_surname")) {
                lastName = item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_address")) {
                address = item.mValue.trim();
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_tariff_name")) {
                tariff = item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_contract")) {
                dueDate = " " + item.mValue;
            } else if (item.mName.equalsIgnoreCase("txt_my_profile_puk")) {
                puk = getString("puk") + ": " + item.mValue;
            }
        }
    }

    /**
     * A profile-type change ends the session through logout.
     */
    public void onProfileTypeChanged() {
        logout();
    }

    /**
     * Clears the saved states and sets shouldRefresh so screens rebuild, then rebuilds the drawer
     * and tabs and re-reads the header texts in the new language.
     */
    public void onLanguageChanged() {
        accountState = null;
        billsState = null;
        purchasingOfServicesState = null;
        shouldRefresh = true;
        setMenuItems();
        setTabMenu();
        logoutTextView.setText(getString("txt_logout"));
        slavcoMenuTextView.setText(getString("ask_slavco"));
        digitalTechMenuTextView.setText(getString("cem_name"));
        supportMenuTextView.setText(getString("send_request"));
    }

    /**
     * Rebuilds the drawer from stored data: filters the menu tags for the profile, parses the ban
     * JSON into mBan, creates new adapters, fills the number list and marks the current number,
     * starts address lookups for fixed lines, and shows search only above 9 numbers. The new tag
     * list drops tags the visibility setters added before, so those setters must run again
     * afterwards.
     */
    private void setMenuItems() {
        App app = (App) getApplication();
        ProfileType profileType = ((App) getApplication()).getProfileType();
        List<String> menuItemIds = MENU_TAGS;

        if (profileType.equals(ProfileType.PREPAID)) {
            menuItemIds = MENU_TAGS_PREPAID;
        }
        mAvailableMenuTags = new ArrayList<>();
        for (String menuItemId : menuItemIds) {
            if (app.isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag(menuItemId))) {
                mAvailableMenuTags.add(menuItemId);
            }
        }

        String currentMsisdn = app.getCurrentMsisdn();

        String banBenData = app.getAccountBanBenMsisdn(null);
        // Gson returns null for null input, which leaves mBan null and the number list empty.
        mBan = new Gson().fromJson(banBenData, Ban.class);

        mSideMenuAdapter = new SideMenuAdapter();
        mSideMenuMsisdnAdapter = new SideMenuMsisdnAdapter(this, null);

        mAvailableMsisdns = new ArrayList<>();

        if (mBan != null) {
            for (Ben ben : mBan.mBens) {
                for (MsisdnObject msisdn : ben.mMsisdns) {
                    mAvailableMsisdns.add(msisdn);
                    // If the current number is not found, mActiveMsisdn keeps its previous value.
                    if (msisdn.mMsisdn.equals(currentMsisdn)) {
                        mActiveMsisdn = msisdn.mMsisdn;
                    }
                }
            }
            mListViewMsisdns.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            mListViewMsisdns.setAdapter(mSideMenuMsisdnAdapter);
            mSideMenuMsisdnAdapter.setData(mAvailableMsisdns);
            mSideMenuMsisdnAdapter.setActiveItem(mActiveMsisdn);

            fetchInstallationAddresses(mAvailableMsisdns);
        }
        // With 10 or more numbers the search box appears; 9 or fewer show the plain list.
        if (mAvailableMsisdns.size() > 9) {
            search_msisdn_view.setVisibility(View.VISIBLE);
        } else {
            search_msisdn_view.setVisibility(View.GONE);
        }
        mSideMenuAdapter.setData(mAvailableMenuTags);

        ListView mListViewSideMenu = drawer_layout.findViewById(R.id.menu_list_view);
        mListViewSideMenu.setAdapter(mSideMenuAdapter);
        mListViewSideMenu.setOnItemClickListener(mSideMenuClickListener);
    }

    /**
     * Starts one profile request per fixed msisdn; each reply may add an installation address to
     * that number's row.
     */
    public void fetchInstallationAddresses(List<MsisdnObject> availableMsisdns) {
        List<MsisdnObject> fixedMsisdns = new ArrayList<>();

        for (MsisdnObject msisdn : availableMsisdns) {
            if (msisdn.isFixed) {
                fixedMsisdns.add(msisdn);
            }
        }
        for (MsisdnObject msisdn : fixedMsisdns) {
            fetchProfileInfo(msisdn);
        }
    }

    /**
     * Fetches the profile info of a fixed msisdn and stores its installation address.
     */
    public void fetchProfileInfo(MsisdnObject msisdn) {
        // The loader id is the object's hash code, giving each msisdn its own loader; since the
        // loader is destroyed when its reply is handled, calling this again for the same object
        // sends a new request.
        int index = msisdn.hashCode();
        LoaderManager.getInstance(this).initLoader(index, null,
                new LoaderManager.LoaderCallbacks<JSONObject>() {
                    @NonNull
                    @Override
                    public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
                        // The progress overlay is shown for each request and hidden on each reply.
                        showProgressBar();
                        String mMsisdn = msisdn.mMsisdn;
                        JSONObject requestObject = new JSONObject();

                        try {
                            requestObject.put("msisdn", mMsisdn);
                            requestObject.put("language", App.getApplication().getLocale());
                            requestObject.put("channel", JsonUtils.CHANNEL);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return new HttpsAsyncTaskLoader(MainActivity.this,
                                "https://www.operator.example/mcarev3/api/api/ecare/getProfileInfo", requestObject);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
                        hideProgressBar();
                        try {
                            // Only an HTTP_OK return code with a non-empty address updates the
                            // row; invalid data is only printed, and the loader is destroyed
                            // either way.
                            ReturnInfo info = JsonUtils.extractReturnInfo(data);
                            if (info.mReturnCode == HttpsURLConnection.HTTP_OK) {
                                String address = parseProfileInfoResponse(data);
                                if (!address.isEmpty()) {
                                    msisdn.setInstallationAddress(address);
                                    // now update the adapter
                                    if (mSideMenuMsisdnAdapter != null) {
                                        mSideMenuMsisdnAdapter.updateAdapterWithInstallationAddress(msisdn);
                                    }
                                }
                            }
                        } catch (JsonUtils.InvalidDataException e) {
                            e.printStackTrace();
                        }
                        LoaderManager.getInstance(MainActivity.this).destroyLoader(loader.getId());
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
                    }
                });
    }

    /**
     * Parses the profile info response and extracts the installation address.
     */
    private String parseProfileInfoResponse(JSONObject data) {
        // Returns an empty string when the ProfileInfo key or a matching item is missing or the
        // JSON cannot be read; if several items carry the installation address name, the last one
        // wins.
        String address = "";
        String key = "ProfileInfo";

        try {
            if (data.has(key)) {
                JSONObject subscriberInfo = data.getJSONObject(key);
                JSONArray profileInfo = subscriberInfo.getJSONArray("accountDetails");
                for (int i = 0; i < profileInfo.length(); i++) {
                    JSONObject item = profileInfo.getJSONObject(i);
                    if (item.has("itemName") && item.has("itemValue")) {
                        ProfileInfo.ProfileInfoItem profileItem = new ProfileInfo.ProfileInfoItem();
                        profileItem.mName = item.has("itemName") ? item.getString("itemName") : "";
                        profileItem.mValue = item.has("itemValue") ? item.getString("itemValue") : "";
                        if (profileItem.mName.equalsIgnoreCase("txt_my_installation_address")) {
                            // we want get the installation address only
                            address = profileItem.mValue;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * Re-parses the stored account JSON on each call, replacing mBan, and returns true at the
     * first fixed msisdn found.
     */
    private boolean hasFixedMsisdn() {
        App app = (App) getApplication();
        String banBenData = app.getAccountBanBenMsisdn(null);
        mBan = new Gson().fromJson(banBenData, Ban.class);
        if (mBan != null) {
            for (Ben ben : mBan.mBens) {
                for (MsisdnObject msisdn : ben.mMsisdns) {
                    if (msisdn.isFixed) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isDigitalTechnicianVisible() {
        return isDigitalTechnicianVisible("9.7");
    }

    /**
     * The Digital Technician is visible only if the given menu item is visible for the current profile and
     * the current msisdn is not a mobile number or the account has at least one fixed msisdn.
     *
     * @return whether to show the Digital Technician button
     */
    public boolean isDigitalTechnicianVisible(String menuItemId) {
        App app = (App) getApplication();
        boolean isDigitalTechVisibleForCustomer = (app.getMenuItemVisibilityForCurrentProfile(menuItemId) == View.VISIBLE);
        String currentMsisdn = app.getCurrentMsisdn();

        return isDigitalTechVisibleForCustomer && (!Utils.isMobileNumber(currentMsisdn) || hasFixedMsisdn());
    }

    private void selectFirstTabMenuItem() {
        bottomNavigationMenuView.setSelectedItemId(R.id.navigation_status);
    }

    /**
     * Code-driven jump to recharges: the bill tab is remembered and wasNavigationMoreSelected set,
     * so highlighting it below does not load a second screen.
     */
    public void selectRechargesFromAccountStatus() {
        navigationViewSelected = R.id.navigation_bill;
        wasNavigationMoreSelected = true;
        switchFragment(RechargesFragment.create(true));
        bottomNavigationMenuView.setSelectedItemId(R.id.navigation_bill);
    }

    /**
     * Same code-driven bill-tab selection as selectRechargesFromAccountStatus, for the
     * make-recharge screen.
     */
    public void selectMakeRechargesFromAccountStatus() {
        navigationViewSelected = R.id.navigation_bill;
        wasNavigationMoreSelected = true;
        switchFragment(RechargesMakeRechargeFragment.create(true));
        bottomNavigationMenuView.setSelectedItemId(R.id.navigation_bill);
    }

    /**
     * Pops every back-stack entry immediately, one at a time, then replaces the container content
     * without a back-stack entry, so the new screen becomes the root.
     */
    private void popAllBackStackFragments(Fragment fragment) {
        closeHeaderNavigationMenu();
        FragmentManager fm = getSupportFragmentManager();
        int fragmentCount = fm.getBackStackEntryCount();
        for (int i = 0; i < fragmentCount; i++) {
            fm.popBackStackImmediate();
        }
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * The status flag reflects the new screen before the transaction starts.
     */
    public void switchFragment(Fragment fragment){
        isAccountStatusFragment = fragment instanceof AccountStatusFragment;
        popAllBackStackFragments(fragment);
    }

    /**
     * Saves the state of the current top-level screen, then replaces it, with a back-stack entry
     * when showBackButton is true. While shouldRefresh is set, a call only clears the flag and
     * places no screen.
     */
    public void replaceFragment(Fragment fragment, boolean showBackButton) {
        isAccountStatusFragment = false;
        closeHeaderNavigationMenu();
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!shouldRefresh) {
            if (f instanceof AccountStatusFragment) {
                accountState = getSupportFragmentManager().saveFragmentInstanceState(f);
                isAccountStatusFragment = true;
            } else if (f instanceof BillInfoFragment) {
                billsState = getSupportFragmentManager().saveFragmentInstanceState(f);
            } else if (f instanceof RechargesFragment) {
                rechargesState = getSupportFragmentManager().saveFragmentInstanceState(f);
            } else if (f instanceof PurchasingOfServicesFragment) {
                purchasingOfServicesState = getSupportFragmentManager().saveFragmentInstanceState(f);
            }
            if (showBackButton) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
            }
        } else {
            shouldRefresh = false;
        }
    }

    /**
     * Opens a screen by menu tag through FragmentFactory. The current screen's state is saved, a
     * saved state for the target is applied, the back stack is emptied and the replace is executed
     * at once. Only the listed screens keep a back-stack entry, so back returns to the root screen
     * below them. An unknown tag leaves the current screen in place.
     */
    public void switchFragment(String tag) {
        closeHeaderNavigationMenu();
        final View fragment_container = findViewById(R.id.fragment_container);
        Fragment fragment = null;
        fragment = FragmentFactory.create(tag);
        saveStateIfNeeded();
        if (fragment != null) {
            boolean addToBackStack = (fragment instanceof StoreLocatorFragment &&
                    !App.getApplication().getProfileType().equals(ProfileType.PREPAID))
                    || fragment instanceof QuestionAndAnswerSupportFragment
                    || fragment instanceof SupportChooseFragment
                    || fragment instanceof SettingsFragment
                    || fragment instanceof A1NetSefFragment
                    || fragment instanceof OrderTrackingFragment
                    || fragment instanceof DigitalTreeFragment
                    || fragment instanceof NetflixFragment;
            // setInitialSavedState only works before the fragment is added; bill info has no
            // branch here and always starts fresh on this path.
            if (tag.equals("account_status") && accountState != null) {
                fragment.setInitialSavedState(accountState);
            } else if (tag.equals("purchasing_of_services") && purchasingOfServicesState != null) {
                fragment.setInitialSavedState(purchasingOfServicesState);
            } else if (tag.equals("recharges") && rechargesState != null) {
                fragment.setInitialSavedState(rechargesState);
            }

            ProfileType profileType = ((App) getApplication()).getProfileType();

            FragmentManager fm = getSupportFragmentManager();
            // For prepaid every screen except stores shows the header; stores hides it in the tab
            // listener.
            if (!tag.equals("stores") && profileType.equals(ProfileType.PREPAID)) {
                setHeaderVisibility(View.VISIBLE);
            }

            // The container is hidden during the pops and the replace, then shown again at the end
            // even when no fragment was created.
            fragment_container.setVisibility(View.GONE);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            // The pops run before the commit, so the new transaction is applied on top of the
            // emptied stack.
            int fragmentCount = fm.getBackStackEntryCount();
            for (int i = 0; i < fragmentCount; i++) {
                fm.popBackStackImmediate();
            }
            fragmentTransaction.commit();
            // executePendingTransactions makes the new screen current before this method returns,
            // so later findFragmentById calls see it.
            getSupportFragmentManager().executePendingTransactions();
            drawer_layout.closeDrawer(GravityCompat.START);
        }

        fragment_container.setVisibility(View.VISIBLE);
        isAccountStatusFragment = tag.equals("account_status");
    }

    /**
     * Same state-saving step as replaceFragment, without a transaction; it consumes shouldRefresh
     * the same way.
     */
    private void saveStateIfNeeded() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!shouldRefresh) {
            if (f instanceof AccountStatusFragment) {
                accountState = getSupportFragmentManager().saveFragmentInstanceState(f);
            } else if (f instanceof BillInfoFragment) {
                billsState = getSupportFragmentManager().saveFragmentInstanceState(f);
            } else if (f instanceof RechargesFragment) {
                rechargesState = getSupportFragmentManager().saveFragmentInstanceState(f);
            } else if (f instanceof PurchasingOfServicesFragment) {
                purchasingOfServicesState = getSupportFragmentManager().saveFragmentInstanceState(f);
            }
        } else {
            shouldRefresh = false;
        }
    }

    public void openChooseMsisdnDialog() {
        closeHeaderNavigationMenu();
        DialogFragment msisdnsDialog = MsisdnsDialog.create();
        msisdnsDialog.show(getSupportFragmentManager(), "msisdnDialog");
    }

    /**
     * Closes the payment screen with a back press, then shows a result dialog. Postpaid success
     * with a description uses the formatted amount text plus the in-progress notice and survey
     * S53; prepaid success or a null description uses the short success text and survey S54. A
     * failure shows its dialog without a survey.
     */
    public void openPaymentResultDialog(boolean isSuccess, String amountPaid, String paymentResultDescription) {
        onBackPressed();
        closeHeaderNavigationMenu();
        DialogFragment dialog = null;
        SurveyUtil.SurveyNumber surveyType = SurveyUtil.SurveyNumber.NONE;
        if (isSuccess) {
            surveyType = SurveyUtil.SurveyNumber.S53;
            String description = String.format(getString("payment_successful"), amountPaid, paymentResultDescription);
            String descriptionRequest = String.format("%s\n\n%s", description, getString("payment_in_progress"));

            if (App.getApplication().getProfileType() == ProfileType.PREPAID || paymentResultDescription == null) {
                // The amount goes to analytics as a whole number; a value such as 10.50, or null,
                // fails to parse and reports 0.
                long analyticValue = 0;
                try {
                    analyticValue = Long.valueOf(amountPaid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("event_status")
                        .setLabel("Successful recharge")
                        .setValue(analyticValue)
                        .build());
                FirebaseLogHelper.eventStatusEvent("Successful recharge", analyticValue);
                descriptionRequest = getString("success_payment_info_txt");
                surveyType = SurveyUtil.SurveyNumber.S54;
            }

            dialog = PaymentResultDialog.create(getString("success_payment_info_header_txt"), new SpannableString(descriptionRequest));
        } else {
            SpannableString s;
            String description = getString("unsuccessful_payment_info_txt");
            String headerDescription;
            if (App.getApplication().getProfileType() == ProfileType.PREPAID) {
                long analyticValue = 0;
                try {
                    analyticValue = Long.parseLong(amountPaid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("event_status")
                        .setLabel("Unsuccessful recharge")
                        .setValue(analyticValue)
                        .build());
                FirebaseLogHelper.eventStatusEvent("Unsuccessful recharge", analyticValue);
                description = getString("unsuccessful_etopup_info_txt");
                s = new SpannableString(description);
                headerDescription = getString("unsuccessful_etopup_info_header_txt");
            } else {
                // Postpaid failure text: the first sentence, up to the first period, is red and
                // bold, and the last 10 characters are bold black; the text must have at least 10
                // characters for the last span to start inside it.
                String[] descriptionParts = description.split("\\.");
                s = new SpannableString(description);
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, descriptionParts[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new StyleSpan(Typeface.BOLD), 0, descriptionParts[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new StyleSpan(Typeface.BOLD), description.length() - 10, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new ForegroundColorSpan(Color.BLACK), description.length() - 10, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                headerDescription = getString("unsuccessful_payment_info_header_txt");
            }
            dialog = PaymentResultDialog.create(headerDescription, s);
        }
        dialog.show(getSupportFragmentManager(), "msisdnDialog");
        if (surveyType != SurveyUtil.SurveyNumber.NONE) {
            checkForSurvey(surveyType);
        }
    }

    /**
     * Asks the server only when SurveyUtil says this survey should be created; the survey number
     * travels under "id" as its enum name.
     */
    private void checkForSurvey(SurveyUtil.SurveyNumber surveyNumber) {
        Bundle bundle = new Bundle();
        bundle.putString("id", surveyNumber.toString());
        if (SurveyUtil.shouldCreateSurvey(surveyNumber)) {
            LoaderManager.getInstance(this).initLoader(SURVEY_LOADER_ID, bundle, mSurveyLoaderCallbacks);
        }
    }

    /**
     * No survey is queued while paused, because handler is null then, and onPause removes a survey
     * still waiting.
     */
    public void displaySurvey(Survey survey) {
        //open SurveyFragmentDialog after 3 seconds
        if (survey != null && handler != null) {
            handler.postDelayed(() -> {
                closeHeaderNavigationMenu();
                DialogFragment surveyDialog = SurveyFragmentDialog.create(survey);
                if (getFragmentManager() != null) {
                    surveyDialog.show(getSupportFragmentManager(), "SurveyFragmentDialog");
                }
            }, 3000);
        }
    }

    /**
     * Adds the inbox over the current screen instead of replacing it, so the screen below keeps
     * its views and back pops the inbox with a slide-out. More is selected from code, and the
     * header stays hidden until back.
     */
    public void openInboxFragment() {
        closeHeaderNavigationMenu();
        saveStateIfNeeded();
        InboxFragment inboxFragment = InboxFragment.getInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_from_right_fragment, R.anim.no_animation, R.anim.no_animation, R.anim.slide_out_to_right_fragment);
        ft.add(R.id.fragment_container, inboxFragment);
        ft.addToBackStack("InboxFragment");
        ft.commit();
        navigationViewSelected = -2;
        shouldSelectMore = true;
        bottomNavigationMenuView.setSelectedItemId(R.id.navigation_more);
        clearSelection();
        KeyboardUtil.hideKeyboard(this);
        setHeaderVisibility(View.GONE);
    }

    /**
     * Same overlay pattern as the inbox, with a back-stack entry, but the tab bar is left
     * untouched.
     */
    public void openDigitalTreeFragment() {
        isAccountStatusFragment = false;
        closeHeaderNavigationMenu();
        saveStateIfNeeded();
        DigitalTreeFragment digitalTreeFragment = DigitalTreeFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_from_right_fragment, R.anim.no_animation, R.anim.no_animation, R.anim.slide_out_to_right_fragment);
        ft.add(R.id.fragment_container, digitalTreeFragment);
        ft.addToBackStack("DigitalTreeFragment");
        ft.commit();
        clearSelection();
        KeyboardUtil.hideKeyboard(this);
        setHeaderVisibility(View.GONE);
    }

    /**
     * Adds the web page over the current screen with a back-stack entry; the header is hidden when
     * isJs is true.
     */
    public void openWebViewFragment(String url, boolean isJs, int messageType, String messageId) {
        isAccountStatusFragment = false;
        closeHeaderNavigationMenu();
        WebViewFragment webViewFragment = WebViewFragment.getInstance(url, isJs, messageType, messageId);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_from_right_fragment, R.anim.no_animation, R.anim.no_animation, R.anim.slide_out_to_right_fragment);
        ft.add(R.id.fragment_container, webViewFragment);
        ft.addToBackStack("WebViewFragment");
        ft.commit();
        setHeaderVisibility(isJs ? View.GONE : View.VISIBLE);
    }

    /**
     * Unlike the four-argument version, this replaces the container content, with a back-stack
     * entry, and always shows the header.
     */
    public void openWebViewFragment(String url) {
        isAccountStatusFragment = false;
        closeHeaderNavigationMenu();
        WebViewFragment fragment = WebViewFragment.getInstance(url, false, 0, "");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        setHeaderVisibility(View.VISIBLE);

    }

    /**
     * Replaces the content with the offer screen, with a back-stack entry so back returns to the
     * screen below.
     */
    public void openTargetedOffersFragment(TargetedOffer offer) {
        isAccountStatusFragment = false;
        closeHeaderNavigationMenu();
        TargetedOffersFragment targetedOffersFragment = TargetedOffersFragment.create(offer);
        if (getSupportFragmentManager() != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, targetedOffersFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            setHeaderVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the header back button: the direct-marketing settings are always asked to confirm,
     * with or without changes; otherwise one entry is popped if the stack has any, and with an
     * empty stack the drawer opens.
     */
    public void onBackClicked() {
        closeHeaderNavigationMenu();

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f instanceof StoreLocatorFragment) {
            supportImageView.setVisibility(View.VISIBLE);
        }
        if (f instanceof SettingsUserSettingsDirectMarketingFragment) {
            ((SettingsUserSettingsDirectMarketingFragment) f).checkForNotSavedData();
        } else if (supportFragmentManager.getBackStackEntryCount() > 0) {

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (isKeyboardOpened) {
                // toggleSoftInput flips the keyboard state, so it is called only when the layout
                // listener saw the keyboard open, closing it before the pop.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }

            supportFragmentManager.popBackStackImmediate();
            setSelectedBottomNaviationOnBackPressed();
        } else {
            drawer_layout.openDrawer(GravityCompat.START);
        }
        if (!(f instanceof WebViewFragment)) {
            setHeaderVisibility(View.VISIBLE);
        }
        setMenuDrawerEnabled(true);
    }

    /**
     * With push enabled, the backend token is removed first and the removal callback finishes the
     * logout; otherwise App state is cleared at once and the task restarts at the splash screen.
     */
    public void logout() {
        if (App.getApplication().arePushNotificationsEnabled()) {
            removeTokenThenLogout();
        } else {
            App.getApplication().saveUserLoggedInWithoutUsername(false);
            ((App) getApplication()).logout();
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Sends the push token with the current number, channel and language; the reply is not read,
     * and the loader is destroyed so a later token is sent again.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mAddFCMDeviceTokenLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            App app = App.getApplication();
            JSONObject requestObj = new JSONObject();
            try {
                requestObj.put("msisdn", app.getCurrentMsisdn());
                requestObj.put("channel", JsonUtils.CHANNEL);
                requestObj.put("language", app.getLocale());
                // args carries TOKEN_KEY from getFirebaseToken, the only place shown that starts
                // this loader.
                requestObj.put(TOKEN_KEY, args.getString(TOKEN_KEY));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(MainActivity.this,
                    "https://www.operator.example/mcarev3/api/api/ecare/addFCMDeviceToken", requestObj);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            LoaderManager.getInstance(MainActivity.this).destroyLoader(ADD_TOKEN_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
        }
    };

    /**
     * Removes this device's push tokens for the current number, then logs out in onLoadFinished
     * whatever the reply, so a failed call still ends the session.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mRemoveFCMDeviceTokensLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle bundle) {
            App app = App.getApplication();

            JSONObject requestObject = new JSONObject();
            try {
                requestObject.put("msisdn", app.getCurrentMsisdn());
                requestObject.put("language", app.getLocale());
                requestObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(MainActivity.this,
                    "https://www.operator.example/mcarev3/api/api/ecare/removeFCMDeviceTokens", requestObject);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            App.getApplication().saveUserLoggedInWithoutUsername(false);
            App.getApplication().logout();

            // Unlike the non-push path in logout, the splash screen is started without clearing
            // the task; finish removes only this activity.
            Intent intent = new Intent(MainActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
            LoaderManager.getInstance(MainActivity.this).destroyLoader(REMOVE_DEVICE_TOKEN_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Fetches order status for the number given by getReplacedUserMsisdn. A valid reply with a
     * non-empty GetOrderStatus object is stored in App and updates the "orders" entry; an empty
     * object is kept in orderStatusObject without changing visibility.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mGetOrderStatusLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            App app = App.getApplication();
            JSONObject requestObject = new JSONObject();
            try {
                requestObject.put("msisdn", app.getReplacedUserMsisdn());
                requestObject.put("language", app.getLocale());
                requestObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(MainActivity.this,
                    "https://www.operator.example/mcarev3/api/api/ecare/getOrderStatus", requestObject);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            int returnCode;
            try {
                returnCode = JsonUtils.extractReturnInfo(data).mReturnCode;
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                LoaderManager.getInstance(MainActivity.this).destroyLoader(ORDER_STATUS_LOADER_ID);
                return;
            }
            if (returnCode == HttpsURLConnection.HTTP_OK && data.has("GetOrderStatus")) {
                try {
                    orderStatusObject = data.getJSONObject("GetOrderStatus");
                    if (orderStatusObject != null && orderStatusObject.length() > 0) {
                        App.getApplication().setOrderTrackingInfo(orderStatusObject);
                        setOrderTrackingVisibility();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            LoaderManager.getInstance(MainActivity.this).destroyLoader(ORDER_STATUS_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
        }
    };

    private void removeTokenThenLogout() {
        LoaderManager.getInstance(this).initLoader(REMOVE_DEVICE_TOKEN_LOADER_ID, null, mRemoveFCMDeviceTokensLoaderCallbacks);
    }

    /**
     * Glide ties the load to this activity's lifecycle; any exception is only printed.
     */
    public void setBackgroundImage(String url) {
        try {
            Glide.with(this).load(url).into(imageViewBackground);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Runs on every back-stack change. Shows the header back button while the stack has entries,
     * sets the status and order flags and icon colours for the screen on top, clears the
     * background image for any screen but account status, and sets the header shortcut buttons for
     * store, payment and support screens.
     */
    private void updateBackButton() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            headerButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back_button, null));
            headerButton.setColorFilter(Color.WHITE);
            headerButton.setVisibility(View.VISIBLE);
            headerButton.animate().translationY(0);
            // The click listener is set again on each change, replacing the previous one.
            headerButton.setOnClickListener(view -> onBackClicked());
        } else {
            headerButton.setVisibility(View.GONE);
        }
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (f instanceof AccountStatusFragment) {
            isAccountStatusFragment = true;
        } else {
            imageViewBackground.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.transparent, null));
            if (f instanceof OrderTrackingFragment) {
                isOrderTrackingFragment = true;
                headerButton.setColorFilter(Color.BLACK);
            } else if (f instanceof BalanceFragment) {
                headerButton.setColorFilter(Color.BLACK);
                isAccountStatusFragment = true;
            }
        }
        if (f instanceof StoreLocatorFragment) {
            supportImageView.setVisibility(View.GONE);
            slavco_image_view.setVisibility(View.GONE);
            tree_image_view.setVisibility(View.GONE);
            net_protect_image_view.setVisibility(View.GONE);
            digital_technician_image_view.setVisibility(View.GONE);
            supportImageBackground.setVisibility(View.GONE);
            slavco_image_view_background.setVisibility(View.GONE);
            digital_technician_image_view_background.setVisibility(View.GONE);
            tree_image_view_background.setVisibility(View.GONE);
            net_protect_image_view_background.setVisibility(View.GONE);
            isSupportFragment = false;
        } else if (!(f instanceof QuestionAndAnswerSupportFragment || f instanceof SupportChooseFragment)) {
            // The payment screen locks the drawer and hides the tab bar; onBackPressed and
            // onBackClicked enable them again.
            if (f instanceof PaymentFragment) {
                setMenuDrawerEnabled(false);
                headerButton.setColorFilter(Color.BLACK);
            } else {
                supportImageView.setVisibility(View.VISIBLE);
                supportMenuLayout.setVisibility(View.VISIBLE);
                slavco_image_view.setVisibility(View.GONE);
                slavco_image_view_background.setVisibility(View.GONE);
                digital_technician_image_view.setVisibility(View.GONE);
                digital_technician_image_view_background.setVisibility(View.GONE);
                isSupportFragment = false;
            }
        } else {
            if (f instanceof QuestionAndAnswerSupportFragment) {
                QuestionAndAnswerSupportFragment fragment = (QuestionAndAnswerSupportFragment) f;
                fragment.scrollToTop();
            }
            supportMenuLayout.setVisibility(View.GONE);
            // On support screens the support button shows only when the digital technician is
            // visible; when it is hidden, slavco_image_view is shown in its place.
            supportImageView.setVisibility(isDigitalTechnicianVisible() ? View.VISIBLE : View.GONE);
            if (supportImageView.getVisibility() == View.GONE) {
                slavco_image_view.setVisibility(View.VISIBLE);
                supportImageBackground.setVisibility(View.GONE);
                slavco_image_view_background.setVisibility(View.GONE);
            }
            isSupportFragment = true;
        }
    }

    public void updateBackgroundImage(Drawable drawable) {
        try {
            imageViewBackground.setImageDrawable(drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateBackgroundColor(int color) {
        try {
            imageViewBackground.setBackgroundColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restyles the header as content scrolls. The first grandchild of the scroll view sets the
     * thresholds through its screen position and height. Scrolling down past its bottom gives dark
     * icons with backgrounds; scrolling up past its top gives a white bar with dark icons; near
     * the top the icons turn white again except on order-tracking and account-status screens.
     */
    @Override
    public void onScrollListener(ViewGroup scrollView, int l, int t) {
        final View view = ((ViewGroup) scrollView.getChildAt(0)).getChildAt(0);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        closeHeaderNavigationMenu();
        // oldScrollY <= t means scrolling down or staying put: going from 100 to 140 takes this
        // branch, going from 140 to 100 the other one.
        if (oldScrollY <= t) {
            // The logo bar is shown only within the first 5 px of scrolling down.
            if (t < 5) {
                vipLogoBackgoundLayout.setVisibility(View.VISIBLE);
            } else {
                vipLogoBackgoundLayout.setVisibility(View.GONE);
            }
            if (t > location[1] + view.getHeight()) {
                if (!isSupportFragment) {
                    supportImageView.setColorFilter(Color.BLACK);
                    supportImageBackground.setVisibility(View.VISIBLE);
                } else {
                    if (isDigitalTechnicianVisible()) {
                        supportImageView.setColorFilter(Color.BLACK);
                        supportImageBackground.setVisibility(View.VISIBLE);
                    }
                }
                tree_image_view.setColorFilter(Color.BLACK);
                if (tree_image_view.getVisibility() == View.VISIBLE) {
                    tree_image_view_background.setVisibility(View.VISIBLE);
                }

                if (slavco_image_view.getVisibility() == View.VISIBLE) {
                    slavco_image_view_background.setVisibility(View.VISIBLE);
                }
                net_protect_image_view.setColorFilter(Color.BLACK);
                // The background follows menu item 9.17 rather than the button's current
                // visibility.
                net_protect_image_view_background.setVisibility(App.getApplication()
                        .getMenuItemVisibilityForCurrentProfile("9.17"));
            } else {
                if (!isOrderTrackingFragment && !isAccountStatusFragment) {
                    supportImageView.setColorFilter(Color.WHITE);
                    supportImageBackground.setVisibility(View.GONE);
                    tree_image_view.setColorFilter(Color.WHITE);
                    tree_image_view_background.setVisibility(View.GONE);
                    net_protect_image_view.setColorFilter(Color.WHITE);
                    net_protect_image_view_background.setVisibility(View.GONE);
                }
            }
            if (!isOrderTrackingFragment && !isAccountStatusFragment) {
                headerButton.setColorFilter(Color.WHITE);
                vipLogoBackgoundLayout.setBackgroundColor(Color.TRANSPARENT);
                fadingGrayView.setVisibility(View.GONE);
            }
        } else {
            vipLogoBackgoundLayout.setVisibility(View.VISIBLE);
            if (t > location[1]) {
                vipLogoBackgoundLayout.setBackgroundColor(Color.WHITE);
                fadingGrayView.setVisibility(View.VISIBLE);
                headerButton.setColorFilter(Color.BLACK);
                digital_technician_image_view.setColorFilter(Color.BLACK);
                tree_image_view.setColorFilter(Color.BLACK);
                if (tree_image_view.getVisibility() == View.VISIBLE) {
                    tree_image_view_background.setVisibility(View.VISIBLE);
                }
                net_protect_image_view.setColorFilter(Color.BLACK);
                net_protect_image_view_background.setVisibility(App.getApplication()
                        .getMenuItemVisibilityForCurrentProfile("9.17"));
                if (!isSupportFragment) {
                    supportImageView.setColorFilter(Color.BLACK);
                    supportImageView.setVisibility(View.VISIBLE);
                    supportImageBackground.setVisibility(View.VISIBLE);
                }
            } else {
                vipLogoBackgoundLayout.setBackgroundColor(Color.TRANSPARENT);
                fadingGrayView.setVisibility(View.GONE);
                if (!isOrderTrackingFragment && !isAccountStatusFragment) {
                    headerButton.setColorFilter(Color.WHITE);
                    tree_image_view.setColorFilter(Color.WHITE);
                    slavco_image_view_background.setVisibility(View.GONE);
                    tree_image_view_background.setVisibility(View.GONE);

                    net_protect_image_view.setColorFilter(Color.WHITE);
                    net_protect_image_view_background.setVisibility(View.GONE);
                    if (isDigitalTechnicianVisible() || !isSupportFragment) {
                        supportImageView.setColorFilter(Color.WHITE);
                        supportImageView.setVisibility(View.VISIBLE);
                        supportImageBackground.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Kept for the next call's direction test.
        oldScrollY = t;
    }

    /**
     * Sets a numbered badge icon on the bill tab for counts 1 to 9, a plain badge for any other
     * non-zero value including negatives, and the plain bill icon for 0.
     */
    @Override
    public void onChangeTabMenuListener(int number) {
        if (number == 0) {
            refreshTabMenu(R.drawable.menu_bill);
        } else {
            switch (number) {
                case 1:
                    refreshTabMenu(R.drawable.menu_bill_notification_1);
                    break;
                case 2:
                    refreshTabMenu(R.drawable.menu_bill_notification_2);
                    break;
                case 3:
                    refreshTabMenu(R.drawable.menu_bill_notification_3);
                    break;
                case 4:
                    refreshTabMenu(R.drawable.menu_bill_notification_4);
                    break;
                case 5:
                    refreshTabMenu(R.drawable.menu_bill_notification_5);
                    break;
                case 6:
                    refreshTabMenu(R.drawable.menu_bill_notification_6);
                    break;
                case 7:
                    refreshTabMenu(R.drawable.menu_bill_notification_7);
                    break;
                case 8:
                    refreshTabMenu(R.drawable.menu_bill_notification_8);
                    break;
                case 9:
                    refreshTabMenu(R.drawable.menu_bill_notification_9);
                    break;
                default:
                    refreshTabMenu(R.drawable.menu_bill_notification);
                    break;
            }
        }
    }

    /**
     * Index 1 is the bill tab after setTabMenu; the icon is skipped when bill info is hidden,
     * because the bill tab has then been removed and index 1 holds another tab.
     */
    private void refreshTabMenu(int drawable) {
        if (App.getApplication().isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("bill_info"))) {
            bottomNavigationMenuView.getMenu().getItem(1).setIcon(getResources().getDrawable(drawable));
        }
    }

    /**
     * Preset header look for the bill screen at scroll 0: dark icons with backgrounds over a
     * transparent bar; resetting oldScrollY makes the next scroll count from the top.
     */
    public void setBillInfoScrollAttributes() {
        oldScrollY = 0;
        supportImageBackground.setVisibility(View.VISIBLE);
        if (tree_image_view.getVisibility() == View.VISIBLE) {
            tree_image_view_background.setVisibility(View.VISIBLE);
        }
        net_protect_image_view_background.setVisibility(App.getApplication()
                .getMenuItemVisibilityForCurrentProfile("9.17"));
        fadingGrayView.setVisibility(View.GONE);
        vipLogoBackgoundLayout.setVisibility(View.VISIBLE);
        vipLogoBackgoundLayout.setBackgroundColor(Color.TRANSPARENT);
        headerButton.setColorFilter(Color.BLACK);
        supportImageView.setColorFilter(Color.BLACK);
        tree_image_view.setColorFilter(Color.BLACK);
        net_protect_image_view.setColorFilter(Color.BLACK);
    }

    /**
     * Same preset as setBillInfoScrollAttributes for order tracking, also making sure the back
     * button is visible.
     */
    public void setOrderTrackingScrollAttributes() {
        oldScrollY = 0;
        supportImageBackground.setVisibility(View.VISIBLE);
        if (tree_image_view.getVisibility() == View.VISIBLE) {
            tree_image_view_background.setVisibility(View.VISIBLE);
        }
        net_protect_image_view_background.setVisibility(App.getApplication()
                .getMenuItemVisibilityForCurrentProfile("9.17"));

        fadingGrayView.setVisibility(View.GONE);
        vipLogoBackgoundLayout.setVisibility(View.VISIBLE);
        headerButton.setVisibility(View.VISIBLE);
        vipLogoBackgoundLayout.setBackgroundColor(Color.TRANSPARENT);
        headerButton.setColorFilter(Color.BLACK);
        tree_image_view.setColorFilter(Color.BLACK);
        supportImageView.setColorFilter(Color.BLACK);
        net_protect_image_view.setColorFilter(Color.BLACK);

    }

    /**
     * Preset for account status; it keeps the back button colour and marks the status screen so
     * scrolling up does not turn icons white.
     */
    public void setAccountStatusScrollAttributes() {
        oldScrollY = 0;
        supportImageBackground.setVisibility(View.VISIBLE);
        if (tree_image_view.getVisibility() == View.VISIBLE) {
            tree_image_view_background.setVisibility(View.VISIBLE);
        }
        net_protect_image_view_background.setVisibility(App.getApplication()
                .getMenuItemVisibilityForCurrentProfile("9.17"));
        fadingGrayView.setVisibility(View.GONE);
        vipLogoBackgoundLayout.setVisibility(View.VISIBLE);
        vipLogoBackgoundLayout.setBackgroundColor(Color.TRANSPARENT);
        tree_image_view.setColorFilter(Color.BLACK);
        supportImageView.setColorFilter(Color.BLACK);
        net_protect_image_view.setColorFilter(Color.BLACK);
        isAccountStatusFragment = true;
    }

    /**
     * Preset for the support chooser: every shortcut background hidden and all icons white over a
     * transparent bar.
     */
    public void setChooseSupportScrollAttributes() {
        oldScrollY = 0;
        supportImageBackground.setVisibility(View.GONE);
        slavco_image_view_background.setVisibility(View.GONE);
        digital_technician_image_view_background.setVisibility(View.GONE);
        tree_image_view_background.setVisibility(View.GONE);
        net_protect_image_view_background.setVisibility(View.GONE);
        fadingGrayView.setVisibility(View.GONE);
        vipLogoBackgoundLayout.setVisibility(View.VISIBLE);
        vipLogoBackgoundLayout.setBackgroundColor(Color.TRANSPARENT);
        headerButton.setColorFilter(Color.WHITE);
        supportImageView.setColorFilter(Color.WHITE);
        digital_technician_image_view.setColorFilter(Color.WHITE);
        tree_image_view.setColorFilter(Color.WHITE);
        net_protect_image_view.setColorFilter(Color.WHITE);
    }

    /**
     * Start-of-screen preset: shortcut backgrounds hidden and header icons white, with scroll
     * tracking reset to 0.
     */
    public void setOnStartScrollAttributes() {
        oldScrollY = 0;
        supportImageBackground.setVisibility(View.GONE);
        tree_image_view_background.setVisibility(View.GONE);
        net_protect_image_view_background.setVisibility(View.GONE);
        fadingGrayView.setVisibility(View.GONE);
        vipLogoBackgoundLayout.setVisibility(View.VISIBLE);
        vipLogoBackgoundLayout.setBackgroundColor(Color.TRANSPARENT);
        headerButton.setColorFilter(Color.WHITE);
        supportImageView.setColorFilter(Color.WHITE);
        digital_technician_image_view.setColorFilter(Color.WHITE);
        tree_image_view.setColorFilter(Color.WHITE);
        net_protect_image_view.setColorFilter(Color.WHITE);
    }

    /**
     * Fetches the inbox for the current number and shows the red dot when at least one unread
     * message has a validTo date, parsed as dd-MMM-yy in English, still in the future. Unread
     * messages without validTo, or with a date that does not parse, do not count.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mInboxLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            App app = App.getApplication();
            JSONObject requestObject = new JSONObject();

            try {
                requestObject.put("msisdn", app.getCurrentMsisdn());
                requestObject.put("language", app.getLocale());
                requestObject.put("channel", JsonUtils.CHANNEL);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(MainActivity.this,
                    "https://www.operator.example/mcarev3/api/api/ecare/getFCMInbox", requestObject);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            boolean unread = false;
            try {
                ReturnInfo info = JsonUtils.extractReturnInfo(data);
                if (info.mReturnCode == HttpsURLConnection.HTTP_OK && data.has("InboxList")) {
                    try {
                        JSONArray inboxArray = data.getJSONArray("InboxList");
                        for (int i = 0; i < inboxArray.length(); i++) {
                            JSONObject message = inboxArray.getJSONObject(i);
                            if (message.has("read") && !message.getBoolean("read")) {
                                if (message.has("validTo")) {
                                    try {
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
                                        String validTo = message.getString("validTo");
                                        Log.d("valid123", "onLoadFinished: " + validTo);
                                        // Parsing gives the start of that day in the device time
                                        // zone, so a message stops counting when its validTo day
                                        // begins.
                                        long millisecondsValidTo = simpleDateFormat.parse(validTo).getTime();
                                        if (System.currentTimeMillis() < millisecondsValidTo) {
                                            unread = true;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        Log.d("valid123", "onLoadFinished: " + e.getLocalizedMessage());
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            // Any failure leaves unread false, which hides the dot.
            inbox_dot_view.setVisibility(unread ? View.VISIBLE : View.GONE);
            LoaderManager.getInstance(MainActivity.this).destroyLoader(GET_NOTIFICATIONS_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Marks one notification as read by its fcmId for app.getMsisdn(); the reply is not read and
     * the loader is destroyed.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mSetFCMRead = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            App app = App.getApplication();
            JSONObject requestObject = new JSONObject();

            try {
                requestObject.put("read", true);
                requestObject.put("fcmId", args.getString("fcmId"));
                requestObject.put("msisdn", app.getMsisdn());
                requestObject.put("language", app.getLocale());
                requestObject.put("channel", JsonUtils.CHANNEL);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(MainActivity.this,
                    "https://www.operator.example/mcarev3/api/api/ecare/setFCMRead", requestObject);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            LoaderManager.getInstance(MainActivity.this).destroyLoader(SET_NOTIFICATION_READ_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Builds the survey URL from the id and fetches it; a survey is shown only when it parses
     * without error, has at least one question and is not finished.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mSurveyLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            String surveyNumber = "";
            if (args != null) {
                surveyNumber = args.getString("id");
            }
            String surveyUrl = SurveyUtil.getSurveyUrl(surveyNumber);

            return new HttpsAsyncTaskLoader(MainActivity.this, surveyUrl, null, null, true);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            Log.d("Survey", "data:" + data);
            if (data != null) {
                Survey survey = SurveyUtil.parseSurvey(data);
                if (survey.error == null) {
                    if (survey.questions != null && survey.questions.size() > 0) {
                        if (!survey.finish) {
                            displaySurvey(survey);
                        }
                    }
                }
            }
            LoaderManager.getInstance(MainActivity.this).destroyLoader(SURVEY_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Stores the subscriber type, segment and fixed-line flag in App; subscriberId is optional,
     * while a missing required field stops the parse and leaves the earlier info in place.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksSubscriberInfo = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle bundle) {
            JSONObject requestObject = new JSONObject();
            try {
                App app = App.getApplication();
                requestObject.put("msisdn", app.getCurrentMsisdn());
                requestObject.put("language", app.getLocale());
                requestObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(MainActivity.this,
                    "https://www.operator.example/mcarev3/api/api/ecare/getSubscriberInfo", requestObject);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            try {
                ReturnInfo info = JsonUtils.extractReturnInfo(data);
                Log.i("mReturnCode ", "subscriber " + info.mReturnCode);
                if (info.mReturnCode == HttpsURLConnection.HTTP_OK) {
                    try {
                        SubscriberInfo subscriberInfo = new SubscriberInfo();
                        JSONObject jsonObject = data.getJSONObject("SubscriberInfo");
                        if (jsonObject.has("subscriberId")) {
                            subscriberInfo.subscriberId = jsonObject.getString("subscriberId");
                        }

                        subscriberInfo.subscriberType = jsonObject.getString("subscriberType");
                        subscriberInfo.customerSegment = jsonObject.getString("customerSegment");
                        subscriberInfo.isFixed = jsonObject.getBoolean("isFixed");
                        App.getApplication().setSubscriberInfo(subscriberInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            LoaderManager.getInstance(MainActivity.this).destroyLoader(GET_SUBSCRIBER_INFO_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * For request code 1000, once both storage permissions are granted the bill PDF is saved
     * through the legacy method; if either is denied nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1000) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    App.getApplication().saveBillPdfLegacy(this);
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
    }

    public BottomNavigationView bottomNavigationMenuView() {
        return bottomNavigationMenuView;
    }

    /**
     * Headless fragment used as the target of dialogs, since a DialogFragment reports through its
     * target fragment's onActivityResult; it hands the request and result codes on to the
     * activity.
     */
    public static class DialogResultFragment extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (getActivity() != null) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.handleDialogResponse(requestCode, resultCode);
                }
            }
        }
    }

    /**
     * Looks up localized text by key in App; the platform's getString(int) for resources stays
     * available as a separate overload.
     */
    private String getString(String key) {
        App application = (App) getApplication();
        return application.getString(key);
    }

    /**
     * Yes/no exit dialog aimed at the result fragment, reporting back under
     * EXIT_CONFIRMATION_REQUEST_CODE.
     */
    private void showExitConfirmationDialog() {
        closeHeaderNavigationMenu();
        FragmentManager fm = getSupportFragmentManager();
        Fragment resultFragment = fm.findFragmentByTag(RESULT_FRAGMENT_TAG);
        DialogFragment dialog = ChoiseDialog.createYesNoDialog(getApplication(), getString("exit_confirmation"));
        dialog.setTargetFragment(resultFragment, EXIT_CONFIRMATION_REQUEST_CODE);
        dialog.show(fm, null);
    }

    private static final int EXIT_CONFIRMATION_REQUEST_CODE = 2;

    /**
     * Result code 0 confirms exit. Without saved credentials the current number, account data and
     * session are cleared first so nothing of this session stays stored; with credentials only the
     * activity closes.
     */
    private void handleDialogResponse(int requestCode, int resultCode) {
        if (requestCode == EXIT_CONFIRMATION_REQUEST_CODE) {
            if (resultCode == 0) {
                App app = (App) getApplication();
                if (!app.hasSavedCredentials()) {
                    app.clearCurrentMsisdn(null);
                    app.clearAccountBanBen(null);
                    app.setMsisdnLogin(false);
                    app.saveUserLoggedInWithoutUsername(false);
                    app.setSessionData(null, null, null, null, null);
                }
                finish();
            }
        }
    }

    public void closeHeaderNavigationMenu() {
        if (headerNavigationMenu.getVisibility() == View.VISIBLE) {
            headerNavigationMenu.setVisibility(View.GONE);
        }
    }

    /**
     * NORMAL skips the lock check once, OPEN_LOCK_SCREEN checks on resume, and the other two open
     * a lock-code modification screen on resume.
     */
    private enum ResumeMode {
        NORMAL, OPEN_LOCK_SCREEN, OPEN_LOCK_CODE_MODIFICATION_FRAGMENT,
        OPEN_LOCK_CODE_BIOMETIC_MODIFICATION_FRAGMENT
    }

    /**
     * The row position indexes mAvailableMenuTags, which must be the list last given to the
     * adapter; an out-of-range position is caught and printed. More is selected from code with
     * shouldSelectMore, then the screen opens and the tabs are filtered again.
     */
    private final AdapterView.OnItemClickListener mSideMenuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                String menuTag = mAvailableMenuTags.get(position);
                if (menuTag.equalsIgnoreCase("stores")) {
                    supportImageView.setVisibility(View.INVISIBLE);
                    slavco_image_view.setVisibility(View.INVISIBLE);
                    digital_technician_image_view.setVisibility(View.INVISIBLE);
                }
                if (menuTag.equalsIgnoreCase("orders")) {
                    isOrderTrackingFragment = true;
                }
                shouldSelectMore = true;
                bottomNavigationMenuView.setSelectedItemId(R.id.navigation_more);
                switchFragment(menuTag);
                setMenuVisibility(((App) getApplication()).getProfileType());
                FirebaseLogHelper.sendFirebaseEventOnSideMenuItemClick(menuTag);

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Asks the backend for active options; the callback decides between opening the net-protect
     * page and an info dialog.
     */
    private void checkIfNetProtectIsActive() {
        Bundle activeServicesBundle = new Bundle();
        activeServicesBundle.putString("tag", "active");
        LoaderManager.getInstance(this).initLoader(ACTIVE_OPTIONS_LOADER_ID, activeServicesBundle, mActiveServicesLoaderCallbacks);
    }

    /**
     * Collects every active option into activeServices keyed by id, then on the main handler
     * checks whether any id in the comma-separated NetProtect_products string is active. A match
     * opens the page through netProtectServiceFound, no match shows the not-active dialog, and a
     * failed request shows the service-unavailable dialog.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mActiveServicesLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            showProgressBar();

            String tag = args != null ? args.getString("tag") : "active";

            Bundle userData = new Bundle();

            return new HttpsAsyncTaskLoader(MainActivity.this,
                    "https://www.operator.example/mcarev3/api/api/ecare/getOptions", JsonUtils.createOptionParams(tag), userData);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            boolean netProtectServiceFound = false;
            try {
                ReturnInfo info = JsonUtils.extractReturnInfo(data);
                if (info.mReturnCode == HttpsURLConnection.HTTP_OK) {
                    // Set as soon as the return code is OK: it means the request succeeded, not
                    // that a net-protect service was found.
                    netProtectServiceFound = true;
                    Bundle userData = ((HttpsAsyncTaskLoader) loader).getUserData();

                    JSONObject options = data.getJSONObject("Options");
                    Iterator<String> categoryIterator = options.keys();

                    while (categoryIterator.hasNext()) {
                        String currentCategoryName = categoryIterator.next();
                        try {
                            JSONArray currentOptions = (JSONArray) options.get(currentCategoryName);
                            ArrayList<Option> allOptions = new ArrayList<>();
                            Option category = new Option();
                            category.name = currentCategoryName;
                            category.categoryName = "Active services";

                            for (int i = 0; i < currentOptions.length(); i++) {
                                Option of = new Option();
                                JSONObject object = currentOptions.getJSONObject(i);
                                of.name = object.getString("name");
                                of.id = object.getString("id");
                                of.categoryName = "Active services";
                                of.description = object.getString("description");
                                of.isEditable = object.getBoolean("IsEditable");
                                of.price = object.getString("price");
                                of.validityType = object.getString("validityType");
                                of.validity = object.getString("validity");
                                of.status = object.getBoolean("status");
                                of.type = object.getString("type");
                                of.termsOfUseKey = object.isNull("termsOfUseKey") ? null : object.optString("termsOfUseKey", null);
                                of.tag = userData.getString("tag");
                                allOptions.add(of);
                                // Later replies add or overwrite entries in activeServices by id.
                                activeServices.put(of.id, of);
                            }

                            category.options = allOptions;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (netProtectServiceFound) {

                // Split on commas with any surrounding spaces, so "X, Y ,Z" gives X, Y and Z.
                String[] netProtectServices = getString("NetProtect_products").split("\\s*,\\s*");

                // While paused, handler is null and no result is shown.
                if (handler != null) {
                    handler.post(() -> {
                        if (!activeServices.isEmpty()) {
                            for (String netProtectServiceID : netProtectServices) {
                                final Option currentOption = activeServices.containsKey(netProtectServiceID)
                                        ? activeServices.get(netProtectServiceID) : null;

                                if (currentOption != null) {
                                    netProtectServiceFound();
                                    return;
                                }
                            }
                        }
                        hideProgressBar();
                        DialogFragment dialog = InfoDialog.createNetProtectDialog(App.getApplication().getString("mcare"), getString("Net_protect_not_active"));
                        dialog.setTargetFragment(dialog.getTargetFragment(), NET_PROTECT_PORTAL_CODE);
                        dialog.show(getSupportFragmentManager(), null);
                    });
                }
            } else {
                hideProgressBar();
                InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("service_unavailable_northbound")).show(getSupportFragmentManager(), "");
            }

            LoaderManager.getInstance(MainActivity.this).destroyLoader(ACTIVE_OPTIONS_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * The page opens only over mobile data, as checked by ConnectionHelper; otherwise an info
     * dialog says a mobile network is needed.
     */
    private void netProtectServiceFound() {
        hideProgressBar();
        if (ConnectionHelper.isConnectedToCellularData(this)) {
            openWebViewFragment(getString("Net_protect_link"));
        } else {
            InfoDialog.createInfoDialog(App.getApplication(), App.getApplication().getString("mcare"), getString("Net_protect_no_mobile_network")).show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Rebuilds panelItemMap: balance item 12.2 or 12.1 at position 0 by profile type, then 12.4,
     * 12.5, tariff change 12.7 only for mobile numbers with menu item 1.7.1 visible, then 12.8 and
     * 12.9. Positions 2 and 4 are not used here; the visibility setters give items 12.3 and 12.6
     * those positions.
     */
    public Map<String, PanelItem> createPanelItems() {
        ProfileType profileType = App.getApplication().getProfileType();

        panelItemMap.clear();
        if (profileType.equals(ProfileType.PREPAID)) {
            panelItemMap.put("12.2", new PanelItem(0,
                    "balance_screen_prepaid_title", "balance_screen_prepaid_icon"));
        } else {
            panelItemMap.put("12.1", new PanelItem(0,
                    "balance_screen_postpaid_title", "balance_screen_postpaid_icon"));
        }
        panelItemMap.put("12.4", new PanelItem(1,
                "additional_package_screen_title", "additional_package_screen_icon"));
        panelItemMap.put("12.5", new PanelItem(3,
                "credit_transfer_screen_title", "credit_transfer_screen_icon"));
        if (App.getApplication().getMenuItemVisibilityForCurrentProfile("1.7.1") == View.VISIBLE &&
                Utils.isMobileNumber(App.getApplication().getCurrentMsisdn())) {
            panelItemMap.put("12.7", new PanelItem(5,
                    "tariff_change_screen_title", "tariff_change_screen_icon"));
        }
        panelItemMap.put("12.8", new PanelItem(6,
                "my_profile_screen_title", "my_profile_screen_icon"));
        panelItemMap.put("12.9", new PanelItem(7,
                "top_up_screen_title", "top_up_screen_icon"));
        return panelItemMap;
    }

    /**
     * On the two support screens a chosen number goes to that screen only; anywhere else it
     * becomes the app's active number through setMsisdnAndStartAccountStatus.
     */
    @Override
    public void onMsisdnClickListener(MsisdnObject msisdnObject) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f instanceof QuestionAndAnswerSupportFragment) {
            ((QuestionAndAnswerSupportFragment) f).onMsisdnSelected(msisdnObject);
        } else if (f instanceof VisualSupportFragment) {
            ((VisualSupportFragment) f).onMsisdnSelected(msisdnObject);
        } else {
            mActiveMsisdn = msisdnObject.mMsisdn;
            setMsisdnAndStartAccountStatus(msisdnObject);
        }
    }

    public void updateNotificationRedDot(boolean show) {
        inbox_dot_view.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
