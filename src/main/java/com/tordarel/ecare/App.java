/*
 * Holds the app-wide state that every screen reaches through the static getApplication(), and
 * splits it into two kinds. Values that must outlive the process (session ids, encrypted
 * credentials, language, string table, menu, lock, theme, push and shown-once flags) are read and
 * written straight through one SharedPreferences file on every call. Per-run screen state lives
 * only in fields. onCreate restores the string table, the menu and the credentials from that file
 * before any screen asks for them. logout removes only the session part and leaves device settings
 * and most screen-state fields as they are.
 */
package com.tordarel.ecare;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.tordarel.ecare.model.AccountDetailedInfoData;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.ConsentData;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.PopupInfo;
import com.tordarel.ecare.model.ProfileInfo;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.SubscriberInfo;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.ui.Menu;
import com.tordarel.ecare.ui.StringTable;
import com.tordarel.ecare.util.Encryption;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.LocaleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The application object, reached through the static getApplication(). What must survive a
 * restart (session, saved credentials, language, string table, menu, lock, theme, flags) lives in
 * SharedPreferences; screen state that only lives while the process runs is kept in fields.
 */
public class App extends Application {

    /**
     * Every persisted value in this class lives in this single private preferences file; the keys
     * below are its only entries apart from the shown-once flags.
     */
    private static final String PREFERENCES_NAME = "app_shared_preferences";

    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_ROLE = "role";
    private static final String KEY_MSISDN = "msisdn";
    private static final String KEY_BAN_ID = "ban_id";
    private static final String KEY_BEN_ID = "ben_id";
    private static final String KEY_CURRENT_MSISDN = "current_msisdn";
    private static final String KEY_ACCOUNT_BAN_BEN_MSISDN = "account_ban_ben_msisdn";
    private static final String KEY_MSISDN_LOGIN = "msisdn_login";
    private static final String KEY_LOGGED_IN_WITHOUT_USERNAME = "logged_in_without_username";
    private static final String KEY_CREDENTIALS = "encrypted_credentials";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_STRING_TABLE = "string_table";
    private static final String KEY_RESOURCE_VERSION = "resource_by_language_version";
    private static final String KEY_MENU = "menu";
    private static final String KEY_MENU_VERSION = "menu_version";
    private static final String KEY_THEME = "application_theme";
    private static final String KEY_LOCK_CODE = "lock_code";
    private static final String KEY_BIOMETRIC_UNLOCK = "biometric_unlock_enabled";
    private static final String KEY_PUSH_ENABLED = "push_notifications_enabled";
    private static final String KEY_DM_DIALOG_SHOW_DATE = "direct_marketing_dialog_show_date";
    /**
     * Shown-once flags are stored as booleans under this prefix plus a kind and an id, e.g.
     * "shown:promo_option:42", which keeps them apart from the keys above; logout never removes
     * them.
     */
    private static final String SHOWN_PREFIX = "shown:";

    /**
     * The same key, salt and iv LogInFragment encrypts the "username:password" credentials with.
     */
    private static final String CREDENTIALS_KEY = "Key";
    private static final String CREDENTIALS_SALT = "Salt";

    /**
     * Texts needed before the server's string table is there (terms, first errors). They are
     * read from the app's string resources of the same name, in the chosen language.
     */
    private static final String[] LOCAL_STRING_KEYS = {
            "tos_title", "tos_text", "tos_text2", "accept", "decline", "connection_problem", "exit_confirmation"
    };

    /**
     * Assigned at the start of onCreate, so getApplication() returns null only for calls made
     * before the Application was created.
     */
    private static App sInstance;

    /**
     * Never null after onCreate: it starts empty and is filled from the stored table;
     * clearStringTable swaps in an empty table rather than null.
     */
    private StringTable mStringTable;
    /**
     * Built lazily by getLocalString and reset to null by changeLanguage, so the next read
     * rebuilds it in the new language.
     */
    private StringTable mLocalStrings;
    /**
     * Stays null until a menu is stored or set; every menu query checks for null and then answers
     * "not visible" or an empty list.
     */
    private Menu mMenu;
    private Tracker mTracker;

    private String mUsername;
    private String mPassword;
    private String mContractPassword;
    /**
     * Starts on in every new process and is not persisted; only the getter and setter below touch
     * it.
     */
    private boolean mRememberMeSwitchToggle = true;
    private SubscriberInfo mSubscriberInfo;
    private ProfileInfo mProfileInfo;
    private AccountDetailedInfoData mAccountDetailedInfoData;
    private List<ConsentData> mConsentDataList;
    private ArrayList<TargetedOffer> mTargetedOffers;
    private PopupInfo mPopupInfo;
    private Option mPromoOption;
    private ArrayList<Option> mMultiplePopupInfo;
    private Option mActiveNetflixOption;
    private JSONObject mOrderTrackingInfo;
    private String mLatitude;
    private String mLongitude;
    private String mMaxQuota;
    private String mVaultDeductForPromo;
    private String mRegistrationFromCreateUsername;
    /**
     * Per-key flags for the purchasing screens; a key never put reads as false, and the map lives
     * only as long as the process.
     */
    private final HashMap<String, Boolean> mPurchasingOfServicesStateMap = new HashMap<>();

    private boolean mAccountStatusBundlesExpanded;
    private boolean mBillsExpanded;
    private boolean mBiometricUnlockPassed;
    private boolean mThemeChanged;
    private boolean mUserTariffChanged;
    private boolean mShowMilestones;
    private boolean mShowChooseBenBanDialog;
    private boolean mShowEbill;
    private boolean mShowDirectMarketing;
    private boolean mShowLoginAuthentication;
    private boolean mUnreadNotification;
    private boolean mDirectMarketingProfiling;
    private boolean mAccountDeleted;
    private boolean mRefreshAccountStatusFromVault;
    private boolean mRefreshLastBillsAccount;
    private boolean mRefreshLastBillsBills;
    private boolean mRefreshLastBillsDetails;
    /**
     * Analytics counters that live as long as the process; each event increments first and logs
     * the new count, so a fresh process starts again at 1.
     */
    private int mBillDownloadButtonClicked;
    private int mBillDownloadSuccessful;
    private int mBillDownloadFailed;
    private int mVideoSupportCompletedFormSuccess;

    /**
     * Base64 text of the last downloaded bill and its file title; they are kept until the next
     * sendBillPDFBytesAndTitle, so saving twice writes the same bill again.
     */
    private String mBillPdfBytes;
    private String mBillPdfTitle;

    public static App getApplication() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that any getApplication() call made during the rest of start-up finds this
        // instance.
        sInstance = this;
        FirebaseApp.initializeApp(this);

        mStringTable = new StringTable();
        // A table saved by an earlier run is restored so texts exist before the server sends one;
        // with nothing stored the table stays empty.
        String strings = pref(KEY_STRING_TABLE);
        if (strings != null) {
            mStringTable.deserialize(strings);
        }
        String menu = pref(KEY_MENU);
        if (menu != null) {
            // A Menu is created only when one was stored; otherwise mMenu stays null, which makes
            // isMenuVersionUpToDate return false.
            mMenu = new Menu();
            mMenu.deserialize(menu);
        }
        // Fills mUsername and mPassword from the encrypted preference, so getUsername and
        // getPassword return the saved values after a process restart.
        restoreCredentials();

        // The channel EcareFirebaseMessagingService posts its notifications to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26 (O), hence the version check; the
            // channel id is the app_name string, and notifications posted to another id would have
            // no channel.
            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name), "FCM",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Firebase Cloud Messaging");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private SharedPreferences prefs() {
        // Looked up on every call; Android keeps one SharedPreferences instance per file name, so
        // repeated lookups reuse it.
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    private String pref(String key) {
        return prefs().getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    private void putPref(String key, String value) {
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // pref() read right after already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    private void putPref(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    // <editor-fold defaultstate="collapsed" desc="Session">

    public void setSessionData(String userToken, String role, String msisdn, String banId, String benId) {
        // A single editor stores all five values and the removal together. Removing the current
        // number makes getCurrentMsisdn fall back to the newly logged-in number instead of a
        // number switched to in an earlier session.
        prefs().edit()
                .putString(KEY_USER_TOKEN, userToken)
                .putString(KEY_ROLE, role)
                .putString(KEY_MSISDN, msisdn)
                .putString(KEY_BAN_ID, banId)
                .putString(KEY_BEN_ID, benId)
                .remove(KEY_CURRENT_MSISDN)
                .apply();
    }

    public String getUserToken() {
        return pref(KEY_USER_TOKEN);
    }

    public void setTokenRole(String outputRole) {
        putPref(KEY_ROLE, outputRole);
    }

    /**
     * From the session role ("PP", "BB", ...); UNKNOWN without a session.
     */
    public ProfileType getProfileType() {
        String role = pref(KEY_ROLE);
        // A missing role never reaches fromString; it maps straight to UNKNOWN.
        return role == null ? ProfileType.UNKNOWN : ProfileType.fromString(role);
    }

    public boolean isMasterProfile() {
        ProfileType profileType = getProfileType();
        // Only these three master types count; every other type, UNKNOWN included, returns false.
        return profileType == ProfileType.BUSINESS_MASTER || profileType == ProfileType.RESIDENTIAL_MASTER
                || profileType == ProfileType.VPN_MASTER;
    }

    /**
     * The text of the string table under that name (an entry of R.array.profile_types), or the
     * name itself when the table has no such key.
     */
    public String getProfileTypeByLanguage(String profileType) {
        String text = getString(profileType);
        // A fresh, empty StringTable returns whatever the table gives for a missing key, so an
        // equal result means the key was missing. For "PP" with no entry in the table, the result
        // is "PP" itself; with an entry, it is the translated text.
        return text.equals(new StringTable().getString(profileType)) ? profileType : text;
    }

    /**
     * The number the user logged in with.
     */
    public String getMsisdn() {
        return pref(KEY_MSISDN);
    }

    /**
     * The number chosen in the number switcher, or the logged-in number until one is chosen.
     */
    public String getCurrentMsisdn() {
        String current = pref(KEY_CURRENT_MSISDN);
        // Without a switched number this falls back to the login number, and returns null when
        // there is no session at all.
        return current != null ? current : getMsisdn();
    }

    /**
     * The user's number as replaced by the number switcher.
     */
    public String getReplacedUserMsisdn() {
        // Returns exactly what getCurrentMsisdn returns.
        return getCurrentMsisdn();
    }

    /**
     * Numbers longer than 9 digits get a leading '+', as the screens show them.
     */
    public String getCurrentMsisdnWithPlus() {
        String msisdn = getCurrentMsisdn();
        // Example: "12345678901" (11 digits) becomes "+12345678901", while "123456789" (9 digits)
        // and "+123..." come back unchanged; null passes through.
        return msisdn == null || msisdn.length() <= 9 || msisdn.startsWith("+") ? msisdn : "+" + msisdn;
    }

    /**
     * Sets the current number to the given one; null goes back to the logged-in number.
     */
    public void clearCurrentMsisdn(String msisdn) {
        // In spite of the name this stores the given number; passing null removes the key, so
        // getCurrentMsisdn reads the login number again.
        putPref(KEY_CURRENT_MSISDN, msisdn);
    }

    public String getBanId() {
        return pref(KEY_BAN_ID);
    }

    public String getBenId() {
        return pref(KEY_BEN_ID);
    }

    public void setBenId(String activeBenId) {
        putPref(KEY_BEN_ID, activeBenId);
    }

    public void setBanBenMsisdnData(String activeMsisdn, String banId, String activeBenId) {
        // Written by the number switcher. Unlike setSessionData, it leaves the token, role and
        // login number untouched and only moves the current number, ban and ben.
        prefs().edit()
                .putString(KEY_CURRENT_MSISDN, activeMsisdn)
                .putString(KEY_BAN_ID, banId)
                .putString(KEY_BEN_ID, activeBenId)
                .apply();
    }

    /**
     * bancJSON is the Gson JSON of a model.Ban.
     */
    public void saveAccountBanBenMsisdn(String bancJSON) {
        putPref(KEY_ACCOUNT_BAN_BEN_MSISDN, bancJSON);
    }

    /**
     * The stored Gson JSON of the model.Ban, or defaultValue when none is stored.
     */
    public String getAccountBanBenMsisdn(String defaultValue) {
        return prefs().getString(KEY_ACCOUNT_BAN_BEN_MSISDN, defaultValue);
    }

    /**
     * Replaces the stored ban tree with the given JSON; null removes it.
     */
    public void clearAccountBanBen(String bancJSON) {
        putPref(KEY_ACCOUNT_BAN_BEN_MSISDN, bancJSON);
    }

    /**
     * The ben of the stored ban tree whose id is the current ben id, or null.
     */
    public Ben getBen() {
        // The stored JSON is parsed again on every call. With nothing stored, Gson returns null
        // for the null input, and the method returns null.
        Ban ban = new Gson().fromJson(getAccountBanBenMsisdn(null), Ban.class);
        String benId = getBenId();
        if (ban != null && benId != null) {
            // Bens are compared by string equality on mBenId; the first match is returned.
            for (Ben ben : ban.mBens) {
                if (benId.equals(ben.mBenId)) {
                    return ben;
                }
            }
        }
        return null;
    }

    public boolean hasMultipleMsisdns() {
        Ban ban = new Gson().fromJson(getAccountBanBenMsisdn(null), Ban.class);
        int count = 0;
        if (ban != null) {
            for (Ben ben : ban.mBens) {
                // Numbers are summed over all bens. Two bens with one number each give 2, so true;
                // one ben with one number gives 1, so false.
                count += ben.mMsisdns.size();
            }
        }
        return count > 1;
    }

    public void setSubscriberInfo(SubscriberInfo subscriberInfo) {
        mSubscriberInfo = subscriberInfo;
    }

    public String getSubscriberId() {
        // mSubscriberInfo is null before setSubscriberInfo and after logout, so these getters
        // return null and isMsisdnFixed returns false.
        return mSubscriberInfo != null ? mSubscriberInfo.subscriberId : null;
    }

    public String getSubscriberType() {
        return mSubscriberInfo != null ? mSubscriberInfo.subscriberType : null;
    }

    /**
     * The subscriber's customer segment, sent as the weather request's customer type.
     */
    public String getCustomerType() {
        return mSubscriberInfo != null ? mSubscriberInfo.customerSegment : null;
    }

    /**
     * Whether the current number is a fixed line, from its subscriber info.
     */
    public boolean isMsisdnFixed() {
        return mSubscriberInfo != null && mSubscriberInfo.isFixed;
    }

    public void setProfileInfo(ProfileInfo profileInfo) {
        mProfileInfo = profileInfo;
    }

    public ProfileInfo getProfileInfo() {
        return mProfileInfo;
    }

    public boolean isMsisdnLogin() {
        return prefs().getBoolean(KEY_MSISDN_LOGIN, false);
    }

    public void setMsisdnLogin(boolean isMsisdnLogin) {
        putPref(KEY_MSISDN_LOGIN, isMsisdnLogin);
    }

    public boolean hasUserLoggedInWithoutUsername() {
        return prefs().getBoolean(KEY_LOGGED_IN_WITHOUT_USERNAME, false);
    }

    public void saveUserLoggedInWithoutUsername(boolean isMsisdnLogin) {
        putPref(KEY_LOGGED_IN_WITHOUT_USERNAME, isMsisdnLogin);
    }

    /**
     * Ends the session: clears the session, the saved credentials, the number login, what was loaded
     * for the user and its tariff change mark, the lock and the menu version (the menu is requested per number). Device settings such as
     * language, theme and shown-once flags stay, and so does the flag of a login without a username,
     * which the next login screen reads to offer creating one.
     */
    public void logout() {
        // One editor removes all session keys at once. Language, theme, push, string table, menu,
        // shown-once flags and the direct-marketing date are not touched.
        prefs().edit()
                .remove(KEY_USER_TOKEN)
                .remove(KEY_ROLE)
                .remove(KEY_MSISDN)
                .remove(KEY_BAN_ID)
                .remove(KEY_BEN_ID)
                .remove(KEY_CURRENT_MSISDN)
                .remove(KEY_ACCOUNT_BAN_BEN_MSISDN)
                .remove(KEY_CREDENTIALS)
                .remove(KEY_LOCK_CODE)
                .remove(KEY_BIOMETRIC_UNLOCK)
                .remove(KEY_MENU_VERSION)
                .remove(KEY_MSISDN_LOGIN)
                .apply();
        // Only these in-memory fields are reset; offers, popups, consents and the other
        // screen-state fields keep their values until they are set again.
        mUsername = null;
        mPassword = null;
        mContractPassword = null;
        mSubscriberInfo = null;
        mProfileInfo = null;
        mUserTariffChanged = false;
        // Reset so that the next login has to pass the unlock again.
        mBiometricUnlockPassed = false;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Credentials">

    /**
     * credentials is "username:password" encrypted by LogInFragment with util.Encryption.
     */
    public void saveEncryptedCredentials(String credentials) {
        putPref(KEY_CREDENTIALS, credentials);
    }

    /**
     * Without shouldSaveUserData ("remember me" off) the saved credentials are dropped, so the
     * next start shows the login screen.
     */
    public void setUserCredentials(String username, String password, boolean shouldSaveUserData) {
        mUsername = username;
        mPassword = password;
        // With "remember me" on, the stored credentials are left as they are; new ones are stored
        // only through saveEncryptedCredentials.
        if (!shouldSaveUserData) {
            putPref(KEY_CREDENTIALS, null);
        }
    }

    public boolean hasSavedCredentials() {
        return pref(KEY_CREDENTIALS) != null;
    }

    /**
     * After a restart the username and password come back from the saved credentials.
     */
    private void restoreCredentials() {
        String saved = pref(KEY_CREDENTIALS);
        // Decryption is tried only when something is stored; a null from decryptOrNull leaves both
        // fields null.
        Encryption encryption = saved == null ? null : Encryption.getDefault(CREDENTIALS_KEY, CREDENTIALS_SALT, new byte[16]);
        String credentials = encryption == null ? null : encryption.decryptOrNull(saved);
        // The first ':' splits the text, so the username cannot hold a colon but the password can.
        // "user:pa:ss" gives "user" and "pa:ss"; text without a colon leaves the fields unchanged.
        int separator = credentials == null ? -1 : credentials.indexOf(':');
        if (separator >= 0) {
            mUsername = credentials.substring(0, separator);
            mPassword = credentials.substring(separator + 1);
        }
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * Nothing in the app sets a contract password, so none is sent.
     */
    public boolean hasContractPassword() {
        // TextUtils.isEmpty treats null and "" alike, so both give false.
        return !TextUtils.isEmpty(mContractPassword);
    }

    public String getContractPassword() {
        return mContractPassword;
    }

    public boolean getRememberMeSwitchToggle() {
        return mRememberMeSwitchToggle;
    }

    public void setRememberMeSwitchToggle(boolean isChecked) {
        mRememberMeSwitchToggle = isChecked;
    }

    public String getRegistrationFromCreateUsername() {
        return mRegistrationFromCreateUsername;
    }

    public void setRegistrationFromCreateUsername(String from) {
        mRegistrationFromCreateUsername = from;
    }

    public boolean isAccountDeleted() {
        return mAccountDeleted;
    }

    public void setAccountDeleted(boolean accountDeleted) {
        mAccountDeleted = accountDeleted;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Strings and language">

    /**
     * The text for key in the current string table; a missing key reads as StringTable has it.
     */
    public String getString(String key) {
        // mStringTable is non-null from onCreate on, so this needs no null check.
        return mStringTable.getString(key);
    }

    public String getString(String key, Object... formatArgs) {
        // String.format uses the default locale. Example: a text "%s left" with "5 GB" gives "5 GB
        // left"; a text with more placeholders than arguments throws
        // MissingFormatArgumentException.
        return String.format(getString(key), formatArgs);
    }

    public StringTable getStringTable() {
        return mStringTable;
    }

    public void setStringTable(StringTable stringTable) {
        mStringTable = stringTable;
        // The table is stored in serialized form so that onCreate can restore it in the next
        // process.
        putPref(KEY_STRING_TABLE, stringTable.serialize());
    }

    public void clearStringTable() {
        // Empties both the in-memory table and its stored copy, so a restart also begins with no
        // texts.
        mStringTable = new StringTable();
        putPref(KEY_STRING_TABLE, null);
    }

    public boolean isResourceByLanguageVersionUpToDate(String version) {
        // A null version never counts as current. Stored "3" and server "3" give true; any
        // difference gives false, which leads the caller to reload.
        return version != null && version.equals(pref(KEY_RESOURCE_VERSION));
    }

    public void setResourceByLanguageVersion(String version) {
        putPref(KEY_RESOURCE_VERSION, version);
    }

    /**
     * Rebuilds the local texts in the current language.
     */
    public void createLocalStrings() {
        // Works on a copy, so the app's own configuration is not changed; the locale comes from
        // getLocale, e.g. "sq", whatever the device language.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(new Locale(getLocale()));
        Resources resources = createConfigurationContext(configuration).getResources();
        StringTable localStrings = new StringTable();
        for (String key : LOCAL_STRING_KEYS) {
            // getIdentifier returns 0 for a resource that does not exist; such keys are skipped
            // and then read as missing keys of StringTable.
            int id = resources.getIdentifier(key, "string", getPackageName());
            if (id != 0) {
                localStrings.addString(key, resources.getString(id));
            }
        }
        // Assigned only once the table is fully built, so a reader never sees it half filled.
        mLocalStrings = localStrings;
    }

    public String getLocalString(String key) {
        if (mLocalStrings == null) {
            createLocalStrings();
        }
        return mLocalStrings.getString(key);
    }

    /**
     * "mk", "en" or "sq"; "mk" until a language is chosen.
     */
    public String getLocale() {
        return prefs().getString(KEY_LANGUAGE, "mk");
    }

    public void changeLanguage(String languageToSwitchTo) {
        putPref(KEY_LANGUAGE, languageToSwitchTo);
        // Only the local texts are dropped; the server string table stays as it is until a new one
        // is set.
        mLocalStrings = null;
        LocaleUtil.applyLocale(this);
    }

    public Typeface getLightFont() {
        // Nothing is cached here; each font getter asks Typeface.create again.
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public Typeface getBoldFont() {
        return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    public Typeface getBoldSerifFont() {
        return Typeface.create(Typeface.SERIF, Typeface.BOLD);
    }

    public Typeface getRegularSerifFont() {
        return Typeface.create(Typeface.SERIF, Typeface.NORMAL);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Menu">

    public void setMenu(Menu mainMenu) {
        mMenu = mainMenu;
        // Stored in serialized form so that onCreate can rebuild mMenu in the next process.
        putPref(KEY_MENU, mainMenu.serialize());
    }

    /**
     * Also false while no menu is stored, so a menu is fetched.
     */
    public boolean isMenuVersionUpToDate(String serverMenuVersion) {
        // Example: with a menu loaded and stored version "7", server "7" gives true. Server "8",
        // no stored version (after logout) or no menu gives false.
        return mMenu != null && serverMenuVersion != null && serverMenuVersion.equals(pref(KEY_MENU_VERSION));
    }

    public void setMenuVersion(String serverMenuVersion) {
        putPref(KEY_MENU_VERSION, serverMenuVersion);
    }

    /**
     * Visible when the menu item with that dotted id exists, is not hidden and is open to the
     * current profile. Without a menu or id nothing is visible.
     */
    public boolean isMenuItemVisibleForCurrentProfile(String menuItemId) {
        // The profile type is read from preferences on every call, so a role changed through
        // setTokenRole takes effect at once.
        return mMenu != null && menuItemId != null && mMenu.isMenuItemVisible(menuItemId, getProfileType());
    }

    /**
     * View.VISIBLE or View.GONE, per isMenuItemVisibleForCurrentProfile.
     */
    public int getMenuItemVisibilityForCurrentProfile(String menuItemId) {
        return isMenuItemVisibleForCurrentProfile(menuItemId) ? View.VISIBLE : View.GONE;
    }

    public List<String> enumerateTagsFromDynamicItemsForParent(String parentId) {
        // Without a menu these return a new empty list, so callers can iterate with no null check.
        return mMenu == null ? new ArrayList<>() : mMenu.enumerateTagsFromDynamicItemsForParent(parentId, getProfileType());
    }

    public List<String> enumerateTagsTitlesFromDynamicItemsForParent(String parentId) {
        return mMenu == null ? new ArrayList<>() : mMenu.enumerateTagsTitlesFromDynamicItemsForParent(parentId, getProfileType());
    }

    public List<String> enumerateCarouselFromDynamicItemsForParent(String parentId) {
        return mMenu == null ? new ArrayList<>() : mMenu.enumerateCarouselFromDynamicItemsForParent(parentId, getProfileType());
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Lock, theme, push">

    public String getLockCode() {
        return pref(KEY_LOCK_CODE);
    }

    public boolean isLockCodeActive() {
        // An empty stored code counts as no lock, the same as a missing one.
        return !TextUtils.isEmpty(getLockCode());
    }

    /**
     * A null code removes the lock.
     */
    public void setLockCode(String lockCode) {
        putPref(KEY_LOCK_CODE, lockCode);
    }

    public boolean isBiometricUnlockEnabled() {
        // Off until it is enabled; logout removes the key, which brings back the default.
        return prefs().getBoolean(KEY_BIOMETRIC_UNLOCK, false);
    }

    public void setBiometricUnlockEnabled(boolean enabled) {
        putPref(KEY_BIOMETRIC_UNLOCK, enabled);
    }

    /**
     * Whether the lock was passed (or need not be asked again) since the app came back.
     */
    public boolean isBiometricUnlockPassed() {
        return mBiometricUnlockPassed;
    }

    public void setBiometricUnlockPassed(boolean passed) {
        mBiometricUnlockPassed = passed;
    }

    public void setShowLoginAuthentication(boolean show) {
        mShowLoginAuthentication = show;
    }

    /**
     * "DEFAULT_THEME", "LIGHT_THEME" or "DARK_THEME".
     */
    public String getApplicationTheme() {
        return prefs().getString(KEY_THEME, "DEFAULT_THEME");
    }

    public void setApplicationTheme(String theme) {
        putPref(KEY_THEME, theme);
    }

    public boolean isThemeChanged() {
        return mThemeChanged;
    }

    public void setThemeChanged(boolean themeChanged) {
        mThemeChanged = themeChanged;
    }

    public boolean arePushNotificationsEnabled() {
        // On by default, and logout does not remove the key, so the user's choice survives a
        // logout.
        return prefs().getBoolean(KEY_PUSH_ENABLED, true);
    }

    public void setPushNotificationsEnabled(boolean enabled) {
        putPref(KEY_PUSH_ENABLED, enabled);
    }

    public void setUnreadNotification(boolean hasUnreadNotification) {
        mUnreadNotification = hasUnreadNotification;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Shown-once flags">

    private boolean wasShown(String key) {
        // A flag never set reads as false, so each item counts as not shown until setShown is
        // called for its exact key.
        return prefs().getBoolean(SHOWN_PREFIX + key, false);
    }

    private void setShown(String key) {
        putPref(SHOWN_PREFIX + key, true);
    }

    public boolean wasPromoOptionShown(String id) {
        return wasShown("promo_option:" + id);
    }

    public void setPromoOptionShown(String optionID) {
        setShown("promo_option:" + optionID);
    }

    public boolean wasPromoOptionGiftShown(String promoName) {
        return wasShown("promo_gift:" + promoName);
    }

    public void setPromoOptionGiftShown(String promoName) {
        setShown("promo_gift:" + promoName);
    }

    public boolean wasOptionOverdueAmountShown(String promoId) {
        return wasShown("overdue_amount:" + promoId);
    }

    public void setPromoOptionOverdueAmountShown(String promoId) {
        setShown("overdue_amount:" + promoId);
    }

    public boolean wasEsgNotificationShown(String notificationString) {
        return wasShown("esg_notification:" + notificationString);
    }

    public void setEsgNotificationShown(String notificationString) {
        setShown("esg_notification:" + notificationString);
    }

    /**
     * Keyed on the banner's type, image and text, so a new banner shows again.
     */
    public boolean wasImageBannerShown(String type, String imageUrl, String text) {
        // Example key: "shown:image_banner:promo:img.png:Hello". Changing any one of the three
        // parts gives a new key that reads as not shown.
        return wasShown("image_banner:" + type + ":" + imageUrl + ":" + text);
    }

    public void setImageBannerShown(String type, String imageUrl, String text) {
        setShown("image_banner:" + type + ":" + imageUrl + ":" + text);
    }

    public boolean wasEsgOptionBannerShown(String type) {
        // Shares the "image_banner:" key space, so wasEsgOptionBannerShown("e_recharge") and
        // wasERechargeDialogShown read the same flag.
        return wasShown("image_banner:" + type);
    }

    public void setEsgOptionBannerShown(String type) {
        setShown("image_banner:" + type);
    }

    public boolean wasERechargeDialogShown() {
        return wasShown("image_banner:e_recharge");
    }

    public void setERechargeDialogShown() {
        setShown("image_banner:e_recharge");
    }

    public boolean isEmptyFucIsAlreadyShown() {
        // Reads and marks in one call: the first call ever returns false, and every later call,
        // even after a restart, returns true.
        boolean shown = wasShown("empty_fuc");
        setShown("empty_fuc");
        return shown;
    }

    public void setDirectMarketingDialogShowDate() {
        // Stores the current epoch milliseconds, which the check below compares against.
        prefs().edit().putLong(KEY_DM_DIALOG_SHOW_DATE, System.currentTimeMillis()).apply();
    }

    /**
     * At most once a day.
     */
    public boolean shouldShowDirectMarketingProfilingDialog() {
        long shown = prefs().getLong(KEY_DM_DIALOG_SHOW_DATE, 0);
        // Never stored gives 0, so the check is true. Shown 23 hours ago gives false; 24 hours or
        // more gives true. A clock set back below the stored time gives a negative difference and
        // so false.
        return System.currentTimeMillis() - shown >= DateUtils.DAY_IN_MILLIS;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Screen state">

    public boolean getDirectMarketingProfiling() {
        return mDirectMarketingProfiling;
    }

    public void setDirectMarketingProfiling(boolean askForConsents) {
        mDirectMarketingProfiling = askForConsents;
    }

    public List<ConsentData> getConsentDataList() {
        return mConsentDataList;
    }

    public void setConsentDataList(List<ConsentData> list) {
        mConsentDataList = list;
    }

    public void setShowDirectMarketing(boolean show) {
        mShowDirectMarketing = show;
    }

    public boolean areAccountStatusBundlesExpanded() {
        return mAccountStatusBundlesExpanded;
    }

    public void setAccountStatusBundlesExpanded(boolean expanded) {
        mAccountStatusBundlesExpanded = expanded;
    }

    public boolean areBillsExpanded() {
        return mBillsExpanded;
    }

    public void setBillsExpanded(boolean expanded) {
        mBillsExpanded = expanded;
    }

    public AccountDetailedInfoData getAccountDetailedInfoData() {
        return mAccountDetailedInfoData;
    }

    public void setAccountDetailedInfoData(AccountDetailedInfoData additionalInfo) {
        mAccountDetailedInfoData = additionalInfo;
    }

    public ArrayList<TargetedOffer> getTargetedOffers() {
        return mTargetedOffers;
    }

    public void setTargetedOffers(ArrayList<TargetedOffer> targetedOffers) {
        mTargetedOffers = targetedOffers;
    }

    public PopupInfo getPopupInfo() {
        return mPopupInfo;
    }

    public void setPopupInfo(PopupInfo info) {
        mPopupInfo = info;
    }

    public Option getPromoOption() {
        return mPromoOption;
    }

    public void setPromoOption(Option option) {
        mPromoOption = option;
    }

    public ArrayList<Option> getMultiplePopupInfo() {
        return mMultiplePopupInfo;
    }

    public void setMultiplePopupInfo(ArrayList<Option> options) {
        mMultiplePopupInfo = options;
    }

    public Option getActiveNetflixOption() {
        return mActiveNetflixOption;
    }

    public void setActiveNetflixOption(Option option) {
        mActiveNetflixOption = option;
    }

    public JSONObject getOrderTrackingInfo() {
        return mOrderTrackingInfo;
    }

    public void setOrderTrackingInfo(JSONObject orderStatusObject) {
        mOrderTrackingInfo = orderStatusObject;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    public String getMaxQuota() {
        return mMaxQuota;
    }

    public void setMaxQuota(String maxQuota) {
        mMaxQuota = maxQuota;
    }

    public String getVaultDeductForPromo() {
        return mVaultDeductForPromo;
    }

    public void setVaultDeductForPromo(String remaining) {
        mVaultDeductForPromo = remaining;
    }

    public boolean ismShowMilestones() {
        return mShowMilestones;
    }

    public void setmShowMilestones(boolean showMilestones) {
        mShowMilestones = showMilestones;
    }

    public boolean isShowChooseBenBanDialog() {
        return mShowChooseBenBanDialog;
    }

    public void setShowChooseBenBanDialog(boolean show) {
        mShowChooseBenBanDialog = show;
    }

    public boolean shouldShowEbill() {
        return mShowEbill;
    }

    public void setShowEbill(boolean show) {
        mShowEbill = show;
    }

    public boolean isUserTariffChanged() {
        return mUserTariffChanged;
    }

    public void setUserTariffChanged(boolean changed) {
        mUserTariffChanged = changed;
    }

    public boolean isRefreshAccountStatusFromVault() {
        return mRefreshAccountStatusFromVault;
    }

    public void setRefreshAccountStatusFromVault(boolean refresh) {
        mRefreshAccountStatusFromVault = refresh;
    }

    public boolean isRefreshLastBillsAccount() {
        return mRefreshLastBillsAccount;
    }

    public void setRefreshLastBillsAccount(boolean refresh) {
        mRefreshLastBillsAccount = refresh;
    }

    public boolean isRefreshLastBillsBills() {
        return mRefreshLastBillsBills;
    }

    public void setRefreshLastBillsBills(boolean refresh) {
        mRefreshLastBillsBills = refresh;
    }

    public boolean isRefreshLastBillsDetails() {
        return mRefreshLastBillsDetails;
    }

    public void setRefreshLastBillsDetails(boolean refresh) {
        mRefreshLastBillsDetails = refresh;
    }

    public void setItemInPurchasingOfServicesStateMap(String key, boolean value) {
        // A later put for the same key replaces the earlier value.
        mPurchasingOfServicesStateMap.put(key, value);
    }

    public boolean getValueForKeyInPurchasingOfServicesStateMap(String key) {
        Boolean value = mPurchasingOfServicesStateMap.get(key);
        // A missing key gives a null Boolean, which this turns into false without unboxing null.
        return value != null && value;
    }

    public void clearPurchasingOfServiceMap() {
        mPurchasingOfServicesStateMap.clear();
    }

    public int getVideoSupportCompletedFormSuccess() {
        return mVideoSupportCompletedFormSuccess;
    }

    public void setVideoSupportCompletedFormSuccess() {
        // Despite the name this counts up by one on each call rather than setting a value.
        mVideoSupportCompletedFormSuccess++;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Bill PDF">

    public int getBillDownloadButtonClicked() {
        return mBillDownloadButtonClicked;
    }

    public void setBillDownloadButtonClicked() {
        // Pre-increment, so the first click in a process logs 1.
        FirebaseLogHelper.eventStatusEventBillDownloadButtonPressed(++mBillDownloadButtonClicked);
    }

    /**
     * Keeps a downloaded bill (Base64 PDF) and its title for the save below.
     */
    public void sendBillPDFBytesAndTitle(String getBillPDFBytes, String title) {
        // Only holds the values; nothing is written until saveBillPdfScoped or saveBillPdfLegacy
        // runs.
        mBillPdfBytes = getBillPDFBytes;
        mBillPdfTitle = title;
    }

    /**
     * True when the storage permissions are held; otherwise asks for them with request code
     * 1000, whose result MainActivity handles by saving.
     */
    public boolean hasPermissions(FragmentActivity activity) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are requested as soon as one is missing, and the method returns
                // false at once; the user's answer arrives later through the activity's permission
                // callback.
                ActivityCompat.requestPermissions(activity, permissions, 1000);
                return false;
            }
        }
        return true;
    }

    /**
     * Android 10 and later: saves into the app's own Downloads folder, which needs no permission.
     */
    public void saveBillPdfScoped(FragmentActivity activity) {
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        try {
            // getExternalFilesDir returns null when external storage is not available; the
            // fallback is a Downloads folder under the internal files directory.
            saveBillPdf(directory != null ? directory : new File(activity.getFilesDir(), Environment.DIRECTORY_DOWNLOADS));
        } catch (IOException e) {
            // A failure is only printed here; the failed counter has already been logged in
            // saveBillPdf, and the caller receives no signal.
            e.printStackTrace();
        }
    }

    /**
     * Before Android 10: saves into the shared Downloads folder (needs the storage permissions).
     */
    public void saveBillPdfLegacy(FragmentActivity activity) throws IOException {
        // Unlike the scoped save, an IOException here reaches the caller.
        saveBillPdf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    private void saveBillPdf(File directory) throws IOException {
        // With no bill held, this returns quietly, and neither counter changes.
        if (mBillPdfBytes == null) {
            return;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed text, which the catch
            // below counts as a failure.
            byte[] pdf = Base64.decode(mBillPdfBytes, Base64.DEFAULT);
            // mkdirs also creates missing parent folders; if the folder neither exists nor can be
            // created, the save fails as an IOException.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot create " + directory);
            }
            // File separators in the title are replaced, so "a/b" becomes "a-b.pdf". A file with
            // the same name is overwritten, because FileOutputStream truncates it.
            File file = new File(directory, mBillPdfTitle.replace(File.separatorChar, '-') + ".pdf");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // try-with-resources closes the stream even when the write throws.
                out.write(pdf);
            }
            // Counted only after the stream is closed, so a success means the whole file was
            // written.
            FirebaseLogHelper.eventStatusEventBillDownloadSuccessful(++mBillDownloadSuccessful);
        } catch (IOException | IllegalArgumentException e) {
            FirebaseLogHelper.eventStatusEventBillDownloadFailed(++mBillDownloadFailed);
            // IllegalArgumentException is wrapped so that callers deal with IOException alone.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Analytics">

    public synchronized Tracker getDefaultTracker() {
        // Synchronized lazy creation, so concurrent callers share one tracker per process.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(BuildConfig.APPLICATION_ID);
        }
        return mTracker;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        // FirebaseAnalytics.getInstance hands back its shared instance, so nothing needs to be
        // cached here.
        return FirebaseAnalytics.getInstance(this);
    }

    // </editor-fold>
}
