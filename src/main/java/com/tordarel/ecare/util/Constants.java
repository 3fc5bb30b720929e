/*
 * Holds shared constant values: event names, push-notification and intent keys, web addresses,
 * list tags, page sizes and timeouts. Every field is a static final int or String set from a
 * literal, so each is a compile-time constant that reading classes copy in when they are compiled;
 * after changing a value, every class that uses it must be recompiled.
 */
package com.tordarel.ecare.util;

public class Constants {

    public static final int MAX_INCORRECT_LOCK_CODE_ENTRIES = 3;

    /**
     * The two logout event names are distinct strings, so a receiver comparing them can tell the
     * two cases apart; keep them different.
     */
    public static final String LOGOUT_REQUEST_EVENT = "logout_request";
    public static final String LOGOUT_REQUEST_SESSION_EXPIRED = "logout_request_session_expired";

    public static final String PUSH_NOTIFICATION_URL = "url";
    public static final String PUSH_NOTIFICATION_FCM_ID = "fcmId";
    public static final String PUSH_NOTIFICATION_OPEN_SCREEN = "openScreen";
    public static final String PUSH_NOTIFICATION_SCREEN_PACKAGES = "packages";
    public static final String PUSH_NOTIFICATION_SCREEN_RECHARGES = "recharges";
    public static final String PUSH_NOTIFICATION_SCREEN_OFFERS = "offers";
    public static final String PUSH_NOTIFICATION_SCREEN_INBOX = "inbox";
    public static final String PUSH_NOTIFICATION_SCREEN_E_BILL = "e-bill";
    public static final String PUSH_NOTIFICATION_SCREEN_BILLS = "bills";
    public static final String PUSH_NOTIFICATION_SCREEN_ACCOUNT_STATUS = "accountStatus";
    public static final String PUSH_NOTIFICATION_SCREEN_POST_TO_PRE = "postToPrepaid";
    public static final String PUSH_NOTIFICATION_SCREEN_OFFER_ID = "offerId";
    public static final String PUSH_NOTIFICATION_SCREEN_OFFER_SELECTED = "offerSelected";
    public static final String PUSH_NOTIFICATION_SCREEN_OFFER_IMAGE_URL = "offerImageUrl";
    /**
     * Holds "title", the same value as titleKey, so the two keys cannot be told apart if used in
     * one bundle or payload.
     */
    public static final String PUSH_NOTIFICATION_SCREEN_OFFER_TITILE = "title";
    public static final String PUSH_NOTIFICATION_SCREEN_OFFER_BODY = "body";

    /**
     * This address already has a query string, so any extra parameter must be appended with '&',
     * not '?'; spaces in its values are encoded as '+'.
     */
    public static final String URL_BILL_PAYMENT_LOGIN = "https://www.operator.example/plati-smetka?portletAction=chooseUserType&utm_source=Mojot+app&utm_medium=Mojot+login+screen&utm_id=Plati+smetka+za+drug";
    public static final String URL_PRP_REGISTRATION = "https://www.operator.example/pripejd/registracija";
    public static final String URL_EMAIL_REGISTRATION = "https://www.operator.example/mojot-profil?portletAction=startRegistration";
    public static final String CREATE_USERNAME_SETTINGS = "createUsernameFromSettings";
    public static final String CREATE_USERNAME_LOGIN = "createUsernameFromLogin";
    public static final String FROM_FORGOT_PASSWORD = "fromForgotPassword";
    public static final String FROM_REGISTER = "fromRegister";

    /**
     * Both payment addresses spell out the same prefix as BASE_URL instead of being built from it,
     * so editing BASE_URL leaves them unchanged.
     */
    public static final String PAYMENT_OK_URL = "https://www.operator.example/mcarev3/api/api/ecare/onCsyOkUrl";
    public static final String PAYMENT_FAIL_URL = "https://www.operator.example/mcarev3/api/api/ecare/onCsyFailUrl";

    /**
     * Ends with a trailing slash inside the query value; keep it intact when editing.
     */
    public static final String CPAY_URL = "https://www.cpay.com.mk:443/client/Page/default.aspx?xml_id=/mk-MK/.loginToPay/.simple/";
    public static final String AUTO_LOGIN_URL = "https://www.operator.example/mcarev3/api/autoLogIn";

    /**
     * Tag values are lowercase with underscores; "fix" (TAG_FIX) and "fixed" (TAG_FIXED) are
     * different values and must not be merged.
     */
    public static final String TAG_ACTIVE = "active";
    public static final String TAG_SECURITY = "security";
    public static final String TAG_PROMO = "promo";
    public static final String TAG_BARRINGS = "barrings";
    public static final String TAG_TV_PAKETI = "tv_paketi";
    public static final String TAG_MEDIA_SERVICES_MOB = "media_services_mob";
    public static final String TAG_MEDIA_SERVICES_FIX = "media_services_fix";
    public static final String TAG_FIX = "fix";
    public static final String TAG_AVAILABLE = "available";
    public static final String TAG_FIXED = "fixed";
    public static final String TAG_INSURANCE_MOB = "insurance_mob";
    public static final String TAG_INSURANCE_FIX = "insurance_fix";

    public static final String SWAP_OPTION = "swapOption";
    public static final String SWAP_OPTION_ELIGIBLE = "swapOptionEligible";
    public static final String SWAP_OPTION_ELIGIBLE_DATE = "swapOptionEligibleDate";

    public static final String OPEN_BILLS = "open";

    public static final String INTENT_OPEN_FRAGMENT = "showFragment";
    public static final String INTENT_OPEN_USERNAMES_FRAGMENT = "openUsernamesFragment";
    public static final String INTENT_OPEN_REGISTER_FRAGMENT = "openRegisterFragment";
    public static final String INTENT_OPEN_CONTRACT_FRAGMENT = "openContractFragment";
    public static final String INTENT_USERNAMES = "usernamesList";
    public static final String INTENT_MSISDN = "msisdn";

    /**
     * Unlike the other names, these two are camel case, but they are ordinary constants like the
     * rest.
     */
    public static final String titleKey ="title";
    public static final String urlKey ="theUrl";

    /**
     * Ends with a slash, so relative paths joined to it should not begin with one.
     */
    public static final String BASE_URL = "https://www.operator.example/mcarev3/api/api/ecare/";
    public static final String SENDER_ID = "YOUR_FCM_SERVER_KEY";

    /**
     * Recharge entries are limited to 6, while both bill limits are 100.
     */
    public static final int RECHARGE_ENTRY_COUNT = 6;
    public static final int BILL_ENTRY_COUNT = 100;
    public static final int BILL_OPEN_ENTRY_COUNT = 100;

    /**
     * The socket and connection timeouts share the value 60000; change them separately if they
     * need to differ.
     */
    public static final int SOCKET_TIMEOUT = 60000;
    public static final int CONNECTION_TIMEOUT = 60000;

    /**
     * Format string with two %s slots, filled in order as survey id then language, for example
     * with String.format.
     */
    public static final String SURVEY_LINK = "https://survey.example/digi_runner.js?surveyId=%s&language=%s";
    /**
     * Embeds the same script address as SURVEY_LINK with the same two %s slots in the same order,
     * so both strings must be updated together.
     */
    public static final String SURVEY_HTML = "<!DOCTYPE html><html><head><script src=\"https://survey.example/digi_runner.js?surveyId=%s&language=%s\"></script></head><body></body></html>";

    /**
     * Has no trailing slash, unlike BASE_URL.
     */
    public static final String URL_CEM_RENDERER = "https://asmp-test.operator.example";

    public static final String USER_SETTINGS_DIRECT_MARKETING = "directMarketing";
    public static final String USER_SETTINGS_PUSH_NOTIFICATIONS = "pushNotifications";
}
