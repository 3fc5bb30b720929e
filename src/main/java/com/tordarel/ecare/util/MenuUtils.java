/*
 * Holds the menu's string ids and maps a menu tag to its top-level id, display name and icon
 * drawables. Ids are dotted strings, and deeper ids extend shorter ones; for example,
 * CHANGE_CONTACT_PHONE "9.11.1" extends PERSONAL_INFO "9.11". Each mapping method calls equals on
 * the tag, so a null tag throws NullPointerException. The methods don't accept the same set of
 * tags: "logout" has a name and icons but no id, while "account_status" has an id and a name but
 * makes both icon methods throw.
 */
package com.tordarel.ecare.util;

import android.app.Application;
import android.content.Context;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;

public class MenuUtils {
	/**
	 * Prefixes shared by the BANNER_ ids ("11.x") and the PANEL_ ids ("12.x") below.
	 */
	public static final String CAROUSEL = "11";
	public static final String PANEL = "12";


	/**
	 * Constants are not in numeric order, and values are plain strings, so "9.1" (MY_INFO) and
	 * "9.10" (CHANGE_THEME) are distinct ids. Search the whole list before reusing a value.
	 */
	public static final String MY_INFO = "9.1";
    public static final String TEXT = "1.2";
    public static final String MORE_DETAILS = "1.3";
    public static final String NOT_INTERESTED = "8.1";
    public static final String INTERESTED = "8.2";
    public static final String MSISDN_MENU = "10";
    public static final String NET_PROTECT = "9.17";
    public static final String ACCOUNT_DELETION = "9.13";
    public static final String ORDER_TRACKING = "9.14";
    public static final String DIGITAL_TREE = "9.15";
    public static final String NETFLIX = "9.16";

	/**
	 * Banner ids run in sequence from "11.1" to "11.14" across the PAKETI, TO_WEB and TO_SCREEN
	 * sets, and the FIXED set continues from "11.15" to "11.19".
	 */
	public static final String BANNER_PAKETI_1 = "11.1";
    public static final String BANNER_PAKETI_2 = "11.2";
    public static final String BANNER_PAKETI_3 = "11.3";
    public static final String BANNER_PAKETI_4 = "11.4";
	public static final String BANNER_TO_WEB_1 = "11.5";
    public static final String BANNER_TO_WEB_2 = "11.6";
    public static final String BANNER_TO_WEB_3 = "11.7";
    public static final String BANNER_TO_WEB_4 = "11.8";
    public static final String BANNER_TO_WEB_5 = "11.9";
    public static final String BANNER_TO_SCREEN_1 = "11.10";
    public static final String BANNER_TO_SCREEN_2 = "11.11";
    public static final String BANNER_TO_SCREEN_3 = "11.12";
    public static final String BANNER_TO_SCREEN_4 = "11.13";
    public static final String BANNER_TO_SCREEN_5 = "11.14";

	public static final String BANNER_FIXED_PAKETI_1 = "11.15";
    public static final String BANNER_FIXED_TO_WEB_1 = "11.16";
    public static final String BANNER_FIXED_TO_WEB_2 = "11.17";
    public static final String BANNER_FIXED_TO_WEB_3 = "11.18";
    public static final String BANNER_FIXED_TO_WEB_4 = "11.19";

	/**
	 * Panel ids run from "12.1" to "12.9"; the three constants after them go back to the "9.x"
	 * family.
	 */
	public static final String PANEL_BALANCE_POSTPAID_SCREEN = "12.1";
    public static final String PANEL_BALANCE_PREPAID_SCREEN = "12.2";
    public static final String PANEL_NET_SEF_EXCHANGE_SCREEN = "12.3";
    public static final String PANEL_ADDITIONAL_PACKAGE_SCREEN = "12.4";
    public static final String PANEL_CREDIT_TRANSFER_SCREEN = "12.5";
    public static final String PANEL_NETFLIX_SCREEN = "12.6";
    public static final String PANEL_TARIFF_CHANGE_SCREEN = "12.7";
    public static final String PANEL_MY_PROFILE_SCREEN = "12.8";
    public static final String PANEL_TOP_UP_SCREEN = "12.9";
    public static final String DM_BANNER = "9.6";
    public static final String DIGITAL_TECHNICIAN = "9.7";
    public static final String GROUP_ICON = "9.8";
	public static final String DIGITAL_TECHNICIAN_BANNER = "1.12";
	public static final String COVER_CARD = "1.11";

	public static final String BUNDLES = "1.5";
	public static final String SPECIAL_TARIFF = "1.8";
	/**
	 * SOS_RECHARGE "5.5" and SOS_CREDIT "5.4" further down are separate ids in the same "5.x"
	 * family as the recharge entries.
	 */
	public static final String SOS_RECHARGE = "5.5";

	public static final String LAST_N_RECHARGES = "5.1";
	public static final String HISTORY = "2.5";

	/**
	 * Three-segment ids that extend UNBILLED_AMOUNT "1.1".
	 */
	public static final String COVER_PROMO_POPUP = "1.1.3";
    public static final String OPTION_PROMO_POPUP = "1.1.2";

	public static final String VIP_CENTERS = "6.1";
    /**
     * Extends VIP_CENTERS; PARTNER_SHOPS and OTHER_SHOPS are paired with their _LIST ids in the
     * same way below.
     */
    public static final String VIP_CENTERS_LIST = "6.1.1";
    public static final String PARTNER_SHOPS = "6.2";
	public static final String BASIC_TARIFF = "1.7";
	public static final String CHANGE_TARIFF_ACCOUNT = "1.7.1";

    public static final String PARTNER_SHOPS_LIST = "6.2.1";
    public static final String OTHER_SHOPS = "6.3";
    public static final String OTHER_SHOPS_LIST = "6.3.1";
    public static final String SERVICES_INFO = "9.12";
    public static final String PERSONAL_INFO = "9.11";
	public static final String CHANGE_CONTACT_PHONE = "9.11.1";
    public static final String CHANGE_CONTACT_EMAIL = "9.11.2";
    public static final String CONTACT_PHONE_PREVIEW = "9.11.3";
    public static final String CONTACT_EMAIL_PREVIEW = "9.11.4";
    public static final String FREE_CALL = "9.5";

	public static final String MAKE_RECHARGE = "5.2";
	public static final String VOUCHER_RECHARGE = "5.3";
	public static final String SOS_CREDIT = "5.4";

	public static final String AVAILABLE_SERVICES = "3.2";

	public static final String TOTAL_BILL = "1.4";
	public static final String BILL_PDF = "2.8";

	public static final String MEDIA_MOB_SERVICES = "3.6";
	public static final String TV_PAKETI_SERVICES = "3.9";

	public static final String BARRINGS = "3.3";

	public static final String ADVANCED_OPTIONS = "9.3.2";

	public static final String LOCK_SCREEN_NESTED = "9.3.3";
	public static final String OPEN_AMOUNT = "2.1";
	public static final String MAKE_PAYMENT = "2.2";
	public static final String UNBILLED_AMOUNT = "1.1";
	public static final String CURRENT_PROFILE = "9.3.1";
	public static final String CHANGE_MAIL = "9.1.1";
	public static final String CHANGE_TARIFF_MY_PROFILE = "9.1.2";
	public static final String ACTIVE_SERVICES = "3.1";
	public static final String SECURITY_SERVICES = "3.8";
	public static final String MEDIA_FIX_SERVICES = "3.7";
	public static final String PROMOTIONAL_SERVICES = "3.5";
	public static final String INSURANCE_MOB_SERVICES = "3.11";
	public static final String INSURANCE_FIX_SERVICES = "3.10";
	/**
	 * Equals the id that getMenuItemIdForTag returns for the "purchasing_of_services" tag.
	 */
	public static final String PURCHASE_OF_SERVICES = "3";
	public static final String PAPERLESS_BILL = "2.4";
	/**
	 * SUMMARY_BILL, DETAILED_BILL and INVOICE_INFO extend this id, which in turn extends HISTORY
	 * "2.5".
	 */
	public static final String SELECT_MONTHLY_BILL = "2.5.1";
	public static final String SUMMARY_BILL = "2.5.1.2";
	public static final String DETAILED_BILL = "2.5.1.3";
	public static final String ACTUAL_CREDIT_STATUS = "1.6";
	public static final String VAULT = "1.5.1";
	public static final String INVOICE_INFO = "2.5.1.1";
	public static final String RATE = "7.1";
	public static final String VIDEO_SUPPORT = "7.2";
	public static final String CHANGE_THEME = "9.10";
	public static final String LANGUAGE = "9.2";
	public static final String SECURITY = "9.3";
	public static final String LOCK_SCREEN = "9.4";
	public static final String OPEN_AMOUNT_MAKE_PAYMENT = "1.9";
	public static final String PROMISED_PAYMENT = "2.7";
	public static final String TEMPORARY_LOGIN = "9.3.5";


	private MenuUtils() {}

	/**
	 * Returns the top-level id, from "1" to "13", for each known tag by walking an equals chain.
	 * Unknown tags, "logout" among them, give null, so callers must check for it. For example,
	 * "settings" gives "9", the prefix of the MY_INFO, LANGUAGE and SECURITY ids.
	 */
	public static String getMenuItemIdForTag(String tag) {
		if (tag.equals("account_status")) {
			return "1";
		} else if (tag.equals("bill_info")) {
			return "2";
		} else if (tag.equals("purchasing_of_services")) {
			return "3";
		} else if (tag.equals("post2pre")) {
			return "4";
		} else if (tag.equals("recharges")) {
			return "5";
		} else if (tag.equals("stores")) {
			return "6";
		} else if (tag.equals("qa")) {
			return "7";
		} else if (tag.equals("targeted_offers")) {
			return "8";
		} else if (tag.equals("settings")) {
			return "9";
		} else if (tag.equals("net_sef")) {
			return "10";
		} else if (tag.equals("orders")) {
			return "11";
		} else if (tag.equals("digitree")) {
			return "12";
		} else if (tag.equals("netflix")) {
			return "13";
		} else {
			return null;
		}
	}

	/**
	 * Most tags resolve through App.getString with a resource key, and several keys differ from
	 * the tag: "stores" uses "shops", "settings" uses "my_profile", and "net_sef" uses
	 * "vault_text_header". The last two tags return literal, untranslated text. Unknown tags give
	 * an empty string rather than null.
	 */
	public static String getMenuItemNameForTag(Application application, String tag) {
		App mApp = (App) application;
		if (tag.equals("account_status")) {
			return mApp.getString("account_status");
		} else if (tag.equals("purchasing_of_services")) {
			return mApp.getString("purchasing_of_services");
		} else if (tag.equals("bill_info")) {
			return mApp.getString("bill_info");
		} else if (tag.equals("recharges")) {
			return mApp.getString("recharges");
		} else if (tag.equals("targeted_offers")) {
			return mApp.getString("targeted_offers");
		} else if (tag.equals("qa")) {
			return mApp.getString("qa");
		} else if (tag.equals("stores")) {
			return mApp.getString("shops");
		} else if (tag.equals("settings")) {
			return mApp.getString("my_profile");
		} else if (tag.equals("post2pre")) {
			return mApp.getString("post2pre");
		} else if (tag.equals("logout")) {
			return mApp.getString("txt_logout");
		} else if (tag.equals("net_sef")) {
			return mApp.getString("vault_text_header");
		} else if (tag.equals("orders")) {
			return mApp.getString("order_tracking_main_button");
		} else if (tag.equals("digitree")) {
			return "A1 Digi Tree";
		} else if (tag.equals("netflix")) {
			return "Netflix";
		} else {
			return "";
		}
	}

	/**
	 * Only eight tags have icons. Any other tag throws IllegalArgumentException, including tags
	 * that getMenuItemIdForTag accepts such as "account_status", so callers must filter tags
	 * first.
	 */
	public static int getMenuImageIdForTag(Context ctx, String tag) {
		if (tag.equals("qa")) {
			return R.drawable.chat_icon;
		} else if (tag.equals("stores")) {
			return R.drawable.store_icon_selected;
		} else if (tag.equals("settings")) {
			return R.drawable.myprofile_icon_active_2;
		} else if (tag.equals("logout")) {
			return R.drawable.off_icon;
		} else if (tag.equals("net_sef")) {
			return R.drawable.exchange_icon;
		} else if (tag.equals("orders")) {
			return R.drawable.orders_icon_selected;
		} else if (tag.equals("digitree")) {
			return R.drawable.tree;
		} else if (tag.equals("netflix")) {
			return R.drawable.netflix_icon;
		}else{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns the same drawable as getMenuImageIdForTag for every tag, only in a different test
	 * order. Changing an icon in one method leaves the other unchanged.
	 */
	public static int getSelectedMenuImageIdForTag(Context ctx, String tag) {
		if (tag.equals("qa")) {
			return R.drawable.chat_icon;
		} else if (tag.equals("stores")) {
			return R.drawable.store_icon_selected;
		} else if (tag.equals("orders")) {
			return R.drawable.orders_icon_selected;
		} else if (tag.equals("settings")) {
			return R.drawable.myprofile_icon_active_2;
		} else if (tag.equals("logout")) {
			return R.drawable.off_icon;
		} else if (tag.equals("net_sef")) {
			return R.drawable.exchange_icon;
		} else if (tag.equals("digitree")) {
			return R.drawable.tree;
		} else if (tag.equals("netflix")) {
			return R.drawable.netflix_icon;
		} else {
			throw new IllegalArgumentException();
		}
	}
}
