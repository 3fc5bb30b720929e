/*
 * End-to-end tests of the prepaid and postpaid service screens: voucher, SOS credit and SOS
 * recharge, card top-up amounts, add-on activation and deactivation with conflicts and terms of
 * use, package swap, credit transfer with its survey, and tariff change. Each test logs in from
 * the start through login(), then drives tabs and dialogs on the returned Device and checks screen
 * texts with shows(), which takes a string key rather than a text. Several tests check the shared
 * test backend through Device.backend(): SMS sent, options, accepted terms and consents, the
 * latter saved and restored around the swap test. toggle, deactivate, voucher and embg are
 * reusable steps shared by the tests.
 */
package com.tordarel.ecare.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.home.HomeJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recharges, credit transfer (and its survey), services, tariff change, from the start. */
@RunWith(RobolectricTestRunner.class)
public class PrepaidServicesJobsTest {

    static Device login(String user, String password) {
        return new Device().home(user, password);
    }

    static void shows(Device d, String key) {
        // Resolves the key in the current language first, so the check follows the string table
        // rather than fixed English.
        String text = App.getApplication().getString(key);
        assertTrue(key + " (" + text + ") not on " + d.describe() + "\n" + d.texts(), d.texts().contains(text));
    }

    static void voucher(Device d, String code) {
        // Field boundaries: characters 0-4, 4-8, 8-10 and 10-14 go to the four fields, each
        // clipped to the code's length. "1111222233" fills "1111", "2222", "33" and an empty
        // fourth field.
        int[] at = {0, 4, 8, 10, 14};
        for (int i = 0; i < 4; i++) {
            ((EditText) d.find("voucher_code_field_" + (i + 1))).setText(code.substring(Math.min(at[i], code.length()), Math.min(at[i + 1], code.length())));
        }
        d.click("recharge_button");
    }

    @Test
    public void historyVoucherSosCreditAndSosRecharge() {
        Device d = login("petra", "petra123");
        d.click("navigation_bill");
        // The bill tab of this account shows "Card", which shows the prepaid screen rather than
        // the postpaid bills.
        assertTrue(d.describe() + d.texts(), d.texts().contains("Card"));
        d.click("voucher_recharge_container");
        // A ten-digit code leaves the last field empty and is refused; the full fourteen-digit
        // code is then accepted after confirming.
        voucher(d, "1111222233");
        shows(d, "invalid_voucher_code");
        d.back();
        voucher(d, "11112222333344");
        d.click("button_info_dialog_positive");
        shows(d, "voucher_recharge_successful");
        d.back();
        // Redeeming the same code a second time is refused as invalid.
        voucher(d, "11112222333344");
        d.click("button_info_dialog_positive");
        shows(d, "invalid_voucher_code");
        d.back().back();
        d.click("sos_credit_container").click("button_info_dialog_positive");
        // Either SOS credit outcome passes, since which one the server gives is not fixed here;
        // the test checks only that the request got an answer.
        assertTrue(d.texts(), d.texts().contains(App.getApplication().getString("sos_credit_request_successful"))
                || d.texts().contains(App.getApplication().getString("sos_credit_request_failed")));
        d.back().click("sos_recharge_container");
        d.type("msisdn1", "38970100009").click("send_button").click("button_info_dialog_positive");
        shows(d, "sos_recharge_successful");
        // The SMS sent to the recharged number names the sender's own number.
        assertTrue(Device.backend().lastSms("38970100009").contains("38970100001"));
    }

    /** Card top-up: back in the app after the top amount, the amount is 500 again and can be raised. */
    @Test
    public void topUpAmountRaisedAgainAfterReturning() {
        Device d = login("petra", "petra123");
        d.click("navigation_bill").click("make_recharge_container");
        // Five taps on plus bring the amount to the top; leaving and returning resets it to 500,
        // and one more tap gives 600.
        for (int i = 0; i < 5; i++) d.click("plus_button");
        d.leaveAndReturn().click("plus_button");
        assertEquals("600" + App.getApplication().getString("mkd").toLowerCase(), ((android.widget.TextView) d.find("amount_text_view")).getText().toString());
    }

    /** Taps the checkbox of the service row that shows that name. */
    static void toggle(Device d, String name) {
        android.view.View row = d.find(name);
        assertTrue(name + " not on " + d.texts(), row != null);
        // Climbs from the service's name to the row holding its activation toggle, so the click
        // hits that service's own toggle.
        while (row.findViewById(com.tordarel.ecare.R.id.toggleButton_service_activation) == null) {
            row = (android.view.View) row.getParent();
        }
        row.findViewById(com.tordarel.ecare.R.id.toggleButton_service_activation).performClick();
        d.settle();
    }

    @Test
    public void activateThenConflict() {
        Device d = login("marko", "marko123");
        d.click("navigation_packages");
        toggle(d, "Music streaming");
        d.click("button_info_dialog_positive");
        shows(d, "text_addon_activation_postpaid_success");
        d.back().click("navigation_packages");
        // Roaming EU conflicts with two active options, so more than one conflict is listed in
        // MultipleConflictsDialog.
        toggle(d, "Roaming EU"); // conflicts with Internet 10 GB and Music streaming
        d.click("button_info_dialog_positive");
        assertTrue(d.describe(), d.describe().contains("MultipleConflictsDialog"));
    }

    @Test
    public void prepaidWithoutCreditIsRefused() {
        Device d = login("petra", "petra123");
        d.click("navigation_packages");
        PurchasingOfServicesFragment f = (PurchasingOfServicesFragment) d.current(com.tordarel.ecare.ui.MainActivity.class)
                .getSupportFragmentManager().findFragmentById(com.tordarel.ecare.R.id.fragment_container);
        // Calls the fragment's activation handler directly for a prepaid add-on, and the account's
        // missing credit leads to the failure text.
        f.onServiceActivationClick(true, "PP_NET_5GB", true, false, "addon", "Internet 5 GB", "300", null, "days", null);
        shows(d.settle(), "text_prp_activation_fail");
    }

    /** From the Packages tab: reloads the list and switches the option off (no terms box). */
    static void deactivate(Device d, String name) throws Exception {
        // Without the refresh the tab comes back from its saved list, where an option just
        // activated still shows off, and tapping it would try to activate it again.
        d.refresh("swipe_refresh_purchasing_of_services"); // without it the tab comes back from its saved list
        toggle(d, name);
        // Deactivation asks for no terms of use, so the terms checkbox must be absent.
        assertTrue(d.find("checkbox_terms_of_use") == null);
        d.click("button_info_dialog_positive");
        shows(d, "option_deactivated");
    }

    @Test
    public void deactivateAfterRefresh() throws Exception {
        Device d = login("marko", "marko123");
        d.click("navigation_packages");
        toggle(d, "Phone insurance");
        d.click("button_info_dialog_positive");
        shows(d, "text_addon_activation_postpaid_success");
        // Here the saved list shows the option off, so the next tap asks to activate it again and
        // is answered as already active.
        d.back().click("navigation_packages"); // restored from the saved list: still shown off
        toggle(d, "Phone insurance");
        d.click("button_info_dialog_positive");
        shows(d, "conflict_product_already_activated");
        deactivate(d.back(), "Phone insurance");
    }

    @Test
    public void termsOfUseLoggedWhenTicked() throws Exception {
        Device d = login("marko", "marko123");
        d.click("navigation_packages");
        toggle(d, "Net Protect");
        d.click("button_info_dialog_positive");
        // Confirming without ticking the terms box fails, and the backend records no acceptance.
        shows(d, "tou_unsuccesful_txt");
        assertTrue(Device.backend().numberValue("38971200002", "termsAccepted").isEmpty());
        ((android.widget.CheckBox) d.find("checkbox_terms_of_use")).setChecked(true);
        d.click("button_info_dialog_positive");
        shows(d, "text_addon_activation_postpaid_success");
        d.back().click("navigation_packages");
        deactivate(d, "Net Protect");
        // Acceptance is logged once at activation; deactivating adds no entry.
        assertEquals("[\"NET_PROTECT\"]", Device.backend().numberValue("38971200002", "termsAccepted"));
    }

    @Test
    public void swapPackageThenNextSwapDate() throws Exception {
        // declineConsents below changes this account's consents on the shared backend, so the
        // value is saved here and restored in finally.
        String consents = Device.backend().numberValue("38971200002", "consents");
        try {
            Device d = login("marko", "marko123");
            d.current(com.tordarel.ecare.ui.MainActivity.class).onMsisdnClickListener(new com.tordarel.ecare.model.MsisdnObject("38923200004", true));
            // After switching to the second number the consents prompt is declined so the Packages
            // tab can open.
            HomeJobsTest.declineConsents(d.settle()).click("navigation_packages");
            shows(d, "info_swap"); // checkSwapPromoElg: eligible
            String swap = App.getApplication().getString("swap_button");
            d.click("swap_button").click(swap).click("button_info_dialog_positive");
            shows(d, "info_status_activation_swap");
            String options = Device.backend().numberValue("38923200004", "options");
            // After the swap the number holds the new package's option and no longer the old one.
            assertTrue(options, options.contains("FX_TV_MOVIES") && !options.contains("FX_TV_SPORT"));
            d.click("button_info_dialog_positive");
            d.click("swap_button").click(swap).click("button_info_dialog_positive");
            // A second swap is refused with the next allowed date, 30 days from today in
            // dd.MM.yyyy form.
            assertTrue(d.texts(), d.texts().contains(java.time.LocalDate.now().plusDays(30).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))));
        } finally {
            Device.backend().putNumberValue("38971200002", "consents", consents);
        }
    }

    @Test
    public void transferToPrepaidAndBadNumber() {
        Device d = login("marko", "marko123");
        d.click("navigation_credit");
        // A number that is too short is refused before any transfer.
        d.type("msisdn", "3891");
        d.click("transfer_button");
        shows(d, "invalid_msisdn");
        d.back();
        d.type("msisdn", "38970100009");
        // The transfer starts at its highest amount, 300, so plus is already disabled; four taps
        // on minus reach 100, where minus is disabled.
        assertFalse("300 is the most", d.find("plus_button").isEnabled());
        d.click("minus_button").click("minus_button").click("minus_button").click("minus_button");
        assertFalse("100 is the least", d.find("minus_button").isEnabled());
        d.click("transfer_button");
        d.click("button_info_dialog_positive");
        shows(d, "post_to_pre_successful");
        // A successful transfer opens the credit transfer survey; a score of 9 leads to a
        // follow-up question with free text, and submitting it closes the dialog.
        assertTrue(d.texts(), d.texts().contains("How easy was the credit transfer?")); // survey 47
        d.click("9").click("survey_submit_button");
        assertTrue(d.texts(), d.texts().contains("What can we do better?"));
        d.type("focused", "More evening offers").click("survey_submit_button");
        assertFalse(d.describe(), d.describe().contains("SurveyFragmentDialog"));
    }

    static void embg(Device d, String code) {
        // Fills the four code fields one character each from code, then asks to activate the
        // tariff.
        for (int i = 0; i < 4; i++) {
            ((EditText) d.find("embg_code_field_" + (i + 1))).setText(code.substring(i, i + 1));
        }
        d.click("activate_tariff_button");
    }

    @Test
    public void tariffChangeWrongEmbgThenFrozenButOpenForTheNextUser() {
        Device d = login("petra", "petra123");
        d.current(com.tordarel.ecare.ui.MainActivity.class).openSettingsFragment();
        d.settle().click("change_tariff_btn_text_view");
        d.click("tariff_item_name").click("change_tariff_button").click("change_tariff_dialog_yes_button");
        // A wrong code keeps the screen open with an error message; the right code then confirms
        // the change.
        embg(d, "9999");
        assertTrue(d.texts(), d.find("activate_tariff_error_message") != null);
        embg(d, "0011");
        shows(d, "tariff_change_confrimation");
        d.back().back();
        d.current(com.tordarel.ecare.ui.MainActivity.class).openSettingsFragment();
        d.settle().click("change_tariff_btn_text_view");
        // After a change the tariff is frozen for this account, so reopening the screen shows the
        // freeze notice.
        shows(d, "tariff_change_freeze_pop_up");
        d.current(com.tordarel.ecare.ui.MainActivity.class).logout(); // marko's choice stays open after petra's change
        // Another account logged in on the same device must still be able to pick a tariff, so the
        // freeze belongs to the account that changed it.
        SecurityJobsTest.logInHere(d.settle(), "marko", "marko123").back().current(com.tordarel.ecare.ui.MainActivity.class).openSettingsFragment();
        d.settle().click("change_tariff_btn_text_view").click("tariff_item_name");
        assertTrue(d.texts(), d.find("change_tariff_button").isEnabled());
    }
}
