/*
 * Sends analytics events for user actions, screens, payments and API errors through the Firebase
 * Analytics instance that App holds, and for some events also through App's default Google
 * Analytics tracker. The generic senders at the top build a Bundle of string or number parameters
 * and log it under a fixed event name; the methods with a category also send a HitBuilders event
 * whose label is that same event name. The higher-level methods turn a PurchasingOfServicesType, a
 * side-menu key or a PaymentType into fixed action and category strings, then call those senders.
 * Every method is static and stateless.
 */
package com.tordarel.ecare.util;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.tordarel.ecare.App;

import java.util.HashMap;
import java.util.Map;

public class FirebaseLogHelper {

    /**
     * Logs a "button_press" event to Firebase only, with the action as its single parameter;
     * nothing goes to the tracker.
     */
    public static void buttonPressEvent(final String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        App.getApplication().getFirebaseAnalytics().logEvent("button_press", params);
    }

    /**
     * Sends the same press to both back ends: Firebase gets action and category as parameters, and
     * the tracker gets category and action with the label "button_press". All the package-screen
     * and side-menu methods below end here.
     */
    public static void buttonPressEventWithCategory(final String action, final String category) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("category", category);
        App.getApplication().getFirebaseAnalytics().logEvent("button_press", params);
        App.getApplication().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory(category).setLabel("button_press").setAction(action).build());
    }

    /**
     * Same two-way send as buttonPressEventWithCategory, under the event name and tracker label
     * "event_status" instead of "button_press".
     */
    public static void eventStatusEventWithCategory(final String action, final String category) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("category", category);
        App.getApplication().getFirebaseAnalytics().logEvent("event_status", params);
        App.getApplication().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory(category).setLabel("event_status").setAction(action).build());
    }

    /**
     * The extra pairs are written after action and category, so a map key named "action" or
     * "category" replaces those values in the Firebase Bundle. A null map throws
     * NullPointerException at entrySet before anything is sent.
     */
    public static void eventStatusEventWithCategoryAndAdditionalParams(final String action, final String category, final Map<String, String> additionalParams) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("category", category);
        for (Map.Entry<String, String> entry : additionalParams.entrySet()) {
            params.putString(entry.getKey(), entry.getValue());
        }
        App.getApplication().getFirebaseAnalytics().logEvent("event_status", params);
        // setAll copies the same map into the tracker hit, so both back ends get the extra pairs.
        App.getApplication().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory(category).setLabel("event_status").setAction(action).setAll(additionalParams).build());
    }

    /**
     * Builds the amount and number pair twice: as Bundle strings for Firebase and as a fresh
     * HashMap for the tracker's setAll. The payment methods below use it for the amount-carrying
     * half of each result, including the unsuccessful ones.
     */
    public static void eventStatusEventSuccessfulPaymentWithCategory(final String action, final String category, final String amount, final String number) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("category", category);
        params.putString("amount", amount);
        params.putString("number", number);
        App.getApplication().getFirebaseAnalytics().logEvent("event_status", params);
        Map<String, String> additionalParams = new HashMap<>();
        additionalParams.put("amount", amount);
        additionalParams.put("number", number);
        App.getApplication().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory(category).setLabel("event_status").setAction(action).setAll(additionalParams).build());
    }

    /**
     * Firebase-only "event_status" whose numeric value is stored with putLong, not as a string.
     */
    public static void eventStatusEvent(final String action, final long value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putLong("value", value);
        App.getApplication().getFirebaseAnalytics().logEvent("event_status", params);
    }

    public static void screenEvent(final Activity activity, final String screenName) {
        // The activity's simple class name is passed as the screen class, so Firebase shows the
        // caller's own class next to the given screen name.
        App.getApplication().getFirebaseAnalytics().setCurrentScreen(activity, screenName, activity.getClass().getSimpleName());
    }

    /**
     * Each of the three bill-download methods logs to Firebase only, under its own event name,
     * with one int parameter named after that event.
     */
    public static void eventStatusEventBillDownloadButtonPressed(final int clicked) {
        Bundle params = new Bundle();
        params.putInt("clicked", clicked);
        App.getApplication().getFirebaseAnalytics().logEvent("total_download_clicked", params);
    }

    public static void eventStatusEventBillDownloadSuccessful(final int downloadSuccessful) {
        Bundle params = new Bundle();
        params.putInt("download_successful", downloadSuccessful);
        App.getApplication().getFirebaseAnalytics().logEvent("bill_download_success", params);
    }

    public static void eventStatusEventBillDownloadFailed(final int downloadFailed) {
        Bundle params = new Bundle();
        params.putInt("download_failed", downloadFailed);
        App.getApplication().getFirebaseAnalytics().logEvent("bill_download_failed", params);
    }

    /**
     * Builds the "Packages_" action for opening a package type; NETFLIX, VAULT, SWAP and DEFAULT
     * have no case, so they are still logged with an empty action under "Paketi".
     */
    public static void logFirebasePurchasingOfServiceOnMoreCLicked(PurchasingOfServicesType type) {
        String action = "";
        switch (type) {
            case FIXED:
                action = "Packages_fix";
                break;
            case INSURANCE_FIX:
                action = "Packages_insurance_fix";
                break;
            case MEDIA_FIX:
                action = "Packages_media_fix_services";
                break;
            case AVAILABLE_NATIONAL:
                action = "Packages_mobile";
                break;
            case TV_PAKETI:
                action = "Packages_tv_paketi";
                break;
            case INSURANCE_MOB:
                action = "Packages_insurance_mob";
                break;
            case MEDIA_MOB:
                action = "Packages_media_mob_services";
                break;
            case SECURITY:
                action = "Packages_security";
                break;
            case AVAILABLE:
                action = "Packages_prepaid";
                break;
            case ACTIVE:
                action = "Packages_active services";
                break;
            case AVAILABLE_ROAMING:
                action = "Packages_roaming";
                break;
            case PROMO:
                action = "Packages_promo";
                break;
            case BARRINGS:
                action = "Packages_other";
                break;
        }
        buttonPressEventWithCategory(action, "Paketi");
    }

    /**
     * Builds the same action as the open event with "_info" appended. The unmatched types are the
     * same four: NETFLIX, VAULT, SWAP and DEFAULT.
     */
    public static void logFirebaseOnServiceInfoClicked(PurchasingOfServicesType type) {
        String action = "";
        switch (type) {
            case FIXED:
                action = "Packages_fix_info";
                break;
            case INSURANCE_FIX:
                action = "Packages_insurance_fix_info";
                break;
            case MEDIA_FIX:
                action = "Packages_media_fix_services_info";
                break;
            case INSURANCE_MOB:
                action = "Packages_insurance_mob_info";
                break;
            case MEDIA_MOB:
                action = "Packages_media_mob_services_info";
                break;
            case TV_PAKETI:
                action = "Packages_tv_paketi_info";
                break;
            case AVAILABLE_NATIONAL:
                action = "Packages_mobile_info";
                break;
            case SECURITY:
                action = "Packages_security_info";
                break;
            case AVAILABLE:
                action = "Packages_prepaid_info";
                break;
            case ACTIVE:
                action = "Packages_active services_info";
                break;
            case AVAILABLE_ROAMING:
                action = "Packages_roaming_info";
                break;
            case PROMO:
                action = "Packages_promo_info";
                break;
            case BARRINGS:
                action = "Packages_other_info";
                break;
        }
        buttonPressEventWithCategory(action, "Paketi");
    }

    /**
     * Builds the "_CTA" action for starting an activation. ACTIVE has no case here, unlike the
     * open and info events, so it joins NETFLIX, VAULT, SWAP and DEFAULT in sending an empty
     * action.
     */
    public static void logFirebaseOnServiceActivation(PurchasingOfServicesType type) {
        String action = "";
        switch (type) {
            case FIXED:
                action = "Packages_fix_CTA";
                break;
            case INSURANCE_FIX:
                action = "Packages_insurance_fix_CTA";
                break;
            case MEDIA_FIX:
                action = "Packages_media_fix_services_CTA";
                break;
            case INSURANCE_MOB:
                action = "Packages_insurance_mob_CTA";
                break;
            case MEDIA_MOB:
                action = "Packages_media_mob_services_CTA";
                break;
            case TV_PAKETI:
                action = "Packages_tv_paketi_CTA";
                break;
            case AVAILABLE_NATIONAL:
                action = "Packages_mobile_CTA";
                break;
            case SECURITY:
                action = "Packages_security_CTA";
                break;
            case AVAILABLE:
                action = "Packages_prepaid_CTA";
                break;
            case AVAILABLE_ROAMING:
                action = "Packages_roaming_CTA";
                break;
            case PROMO:
                action = "Packages_promo_CTA";
                break;
            case BARRINGS:
                action = "Packages_other_CTA";
                break;
        }
        buttonPressEventWithCategory(action, "Paketi");
    }

    /**
     * Builds the "_yes" confirm action. SWAP gets its own "Packages_fix_swap_activate" action
     * here, while ACTIVE, NETFLIX, VAULT and DEFAULT still send an empty action.
     */
    public static void logFirebaseOnServiceActivationYes(PurchasingOfServicesType type) {
        String action = "";
        switch (type) {
            case FIXED:
                action = "Packages_fix_yes";
                break;
            case INSURANCE_FIX:
                action = "Packages_insurance_fix_yes";
                break;
            case MEDIA_FIX:
                action = "Packages_media_fix_services_yes";
                break;
            case INSURANCE_MOB:
                action = "Packages_insurance_mob_yes";
                break;
            case MEDIA_MOB:
                action = "Packages_media_mob_services_yes";
                break;
            case TV_PAKETI:
                action = "Packages_tv_paketi_yes";
                break;
            case AVAILABLE_NATIONAL:
                action = "Packages_mobile_yes";
                break;
            case SECURITY:
                action = "Packages_security_yes";
                break;
            case AVAILABLE:
                action = "Packages_prepaid_yes";
                break;
            case AVAILABLE_ROAMING:
                action = "Packages_roaming_yes";
                break;
            case PROMO:
                action = "Packages_promo_yes";
                break;
            case BARRINGS:
                action = "Packages_other_yes";
                break;
            case SWAP:
                action = "Packages_fix_swap_activate";
                break;
        }
        buttonPressEventWithCategory(action, "Paketi");
    }

    /**
     * Builds the "_no" decline action. This is the only package method that checks for an empty
     * action, so ACTIVE (left empty on purpose), SWAP, NETFLIX, VAULT and DEFAULT send nothing at
     * all.
     */
    public static void logFirebaseOnServiceActivationNo(PurchasingOfServicesType type) {
        String action = "";
        switch (type) {
            case FIXED:
                action = "Packages_fix_no";
                break;
            case INSURANCE_FIX:
                action = "Packages_insurance_fix_no";
                break;
            case MEDIA_FIX:
                action = "Packages_media_fix_services_no";
                break;
            case INSURANCE_MOB:
                action = "Packages_insurance_mob_no";
                break;
            case MEDIA_MOB:
                action = "Packages_media_mob_services_no";
                break;
            case TV_PAKETI:
                action = "Packages_tv_paketi_no";
                break;
            case AVAILABLE_NATIONAL:
                action = "Packages_mobile_no";
                break;
            case SECURITY:
                action = "Packages_security_no";
                break;
            case AVAILABLE:
                action = "Packages_prepaid_no";
                break;
            case ACTIVE:
                break;
            case AVAILABLE_ROAMING:
                action = "Packages_roaming_no";
                break;
            case PROMO:
                action = "Packages_promo_no";
                break;
            case BARRINGS:
                action = "Packages_other_no";
                break;
        }
        if (!action.isEmpty()) {
            buttonPressEventWithCategory(action, "Paketi");
        }
    }

    /**
     * Records the activation result as "event_status", not as a press. SWAP maps to its own
     * action. There is no empty check, so ACTIVE, NETFLIX, VAULT and DEFAULT send an empty action.
     */
    public static void logFirebaseOnServiceActivationSuccessful(PurchasingOfServicesType type) {
        String action = "";
        switch (type) {
            case FIXED:
                action = "Packages_fix_successful";
                break;
            case INSURANCE_FIX:
                action = "Packages_insurance_fix_successful";
                break;
            case MEDIA_FIX:
                action = "Packages_media_fix_services_successful";
                break;
            case INSURANCE_MOB:
                action = "Packages_insurance_mob_successful";
                break;
            case MEDIA_MOB:
                action = "Packages_media_mob_services_successful";
                break;
            case TV_PAKETI:
                action = "Packages_tv_paketi_successful";
                break;
            case AVAILABLE_NATIONAL:
                action = "Packages_mobile_successful";
                break;
            case SECURITY:
                action = "Packages_security_successful";
                break;
            case AVAILABLE:
                action = "Packages_prepaid_successful";
                break;
            case ACTIVE:
                break;
            case AVAILABLE_ROAMING:
                action = "Packages_roaming_successful";
                break;
            case PROMO:
                action = "Packages_promo_successful";
                break;
            case BARRINGS:
                action = "Packages_other_successful";
                break;
            case SWAP:
                action = "Packages_fix_swap_successful";
                break;
        }
        eventStatusEventWithCategory(action, "Paketi");
    }

    /**
     * Mirror of the successful variant with "_unsuccessful" suffixes and the same coverage: SWAP
     * maps, and ACTIVE, NETFLIX, VAULT and DEFAULT send an empty action.
     */
    public static void logFirebaseOnServiceActivationUnsuccessful(PurchasingOfServicesType type) {
        String action = "";
        switch (type) {
            case FIXED:
                action = "Packages_fix_unsuccessful";
                break;
            case INSURANCE_FIX:
                action = "Packages_insurance_fix_unsuccessful";
                break;
            case MEDIA_FIX:
                action = "Packages_media_fix_services_unsuccessful";
                break;
            case INSURANCE_MOB:
                action = "Packages_insurance_mob_unsuccessful";
                break;
            case MEDIA_MOB:
                action = "Packages_media_mob_services_unsuccessful";
                break;
            case TV_PAKETI:
                action = "Packages_tv_paketi_unsuccessful";
                break;
            case AVAILABLE_NATIONAL:
                action = "Packages_mobile_unsuccessful";
                break;
            case SECURITY:
                action = "Packages_security_unsuccessful";
                break;
            case AVAILABLE:
                action = "Packages_prepaid_unsuccessful";
                break;
            case ACTIVE:
                break;
            case AVAILABLE_ROAMING:
                action = "Packages_roaming_unsuccessful";
                break;
            case PROMO:
                action = "Packages_promo_unsuccessful";
                break;
            case BARRINGS:
                action = "Packages_other_unsuccessful";
                break;
            case SWAP:
                action = "Packages_fix_swap_unsuccessful";
                break;

        }
        eventStatusEventWithCategory(action, "Paketi");
    }

    /**
     * Matches side-menu keys ignoring case; they are the same keys FragmentFactory.create compares
     * exactly. A null type throws NullPointerException at the first comparison.
     */
    public static void sendFirebaseEventOnSideMenuItemClick(String type) {
        if (type.equalsIgnoreCase("qa")) {
            FirebaseLogHelper.buttonPressEventWithCategory("BM_Support", "Povekje");
        } else if (type.equalsIgnoreCase("stores")) {
            FirebaseLogHelper.buttonPressEventWithCategory("BM_Location", "Povekje");
        } else if (type.equalsIgnoreCase("settings")) {
            FirebaseLogHelper.buttonPressEventWithCategory("BM_My profile", "Povekje");
        } else if (type.equalsIgnoreCase("net_sef")) {
            FirebaseLogHelper.buttonPressEventWithCategory("Packages_exchange_myProfile_learn more", "Povekje");
        }
        // other side menu items are not logged
    }

    /**
     * Sends two "event_status" events for one payment: a plain result, then an "_amount" result
     * that carries amount and accountNumber as "amount" and "number". For example, BILL_FROM_BILLS
     * with "500" and "123" logs "Bills_Bill_successful payment" under "Smetki", then
     * "Bills_Bill_successful payment_amount" with amount "500" and number "123".
     */
    public static void sendFirebaseEventPaymentSuccess(PaymentType type, String amount, String accountNumber) {
        // Starts as "Sostojba", which ACCOUNT_RECHARGE_PGW and BILL_FROM_ACCOUNT keep;
        // RECHARGE_PGW and BILL_FROM_BILLS overwrite it.
        String category = "Sostojba";
        String action = "";
        String categoryResultAction = "";
        switch (type) {
            case ACCOUNT_RECHARGE_PGW:
                action = "Status_Recharge PGW_successful payment";
                categoryResultAction = "Status_successful payment_amount";
                break;
            case RECHARGE_PGW:
                category = "Nadopolni";
                action = "Recharge_Recharge PGW_successful payment";
                categoryResultAction = "Recharge_successful payment_amount";
                break;
            case BILL_FROM_BILLS:
                category = "Smetki";
                action = "Bills_Bill_successful payment";
                categoryResultAction = "Bills_Bill_successful payment_amount";
                break;
            case BILL_FROM_ACCOUNT:
                action = "Status_Bill_successful payment";
                categoryResultAction = "Status_Bill_successful payment_amount";
                break;
            // Any other PaymentType clears the category but still sends both events, with empty
            // action and category strings.
            default:
                category = "";
                break;
        }
        eventStatusEventWithCategory(action, category);
        eventStatusEventSuccessfulPaymentWithCategory(categoryResultAction, category, amount, accountNumber);
    }

    /**
     * Handles only the two bill payment types, and both start from an empty category. The empty
     * check then skips every other PaymentType entirely, so no blank events are sent.
     */
    public static void sendFirebaseEventPaymentUnsuccessful(PaymentType type, String amount, String accountNumber) {
        String category = "";
        String action = "";
        String categoryResultAction = "";
        switch (type) {
            case BILL_FROM_BILLS:
                category = "Smetki";
                action = "Bills_Bill_unsuccessful payment";
                categoryResultAction = "Bills_Bill_unsuccessful payment_amount";
                break;
            case BILL_FROM_ACCOUNT:
                category = "Sostojba";
                action = "Status_Bill_unsuccessful payment";
                categoryResultAction = "Status_Bill_unsuccessful payment_amount";
                break;
        }
        if (!category.isEmpty()) {
            eventStatusEventWithCategory(action, category);
            // Goes through the "successful payment" sender only to attach amount and number; the
            // action string itself carries "unsuccessful".
            eventStatusEventSuccessfulPaymentWithCategory(categoryResultAction, category, amount, accountNumber);
        }
    }

    /**
     * Firebase-only "api_response" event whose single "error" parameter is the given string.
     */
    public static void sendApiResponseEvent(String error) {
        Bundle params = new Bundle();
        params.putString("error", error);
        App.getApplication().getFirebaseAnalytics().logEvent("api_response", params);
    }

    /**
     * The package-type keys that the switches above turn into action strings. NETFLIX, VAULT and
     * DEFAULT have no case in any of them, so they never produce a non-empty action.
     */
    public enum PurchasingOfServicesType {
        NETFLIX, VAULT, FIXED, SWAP, AVAILABLE_NATIONAL, AVAILABLE_ROAMING, AVAILABLE, ACTIVE, BARRINGS, PROMO, SECURITY, MEDIA_MOB, INSURANCE_MOB, TV_PAKETI, MEDIA_FIX, INSURANCE_FIX, DEFAULT
    }
}
