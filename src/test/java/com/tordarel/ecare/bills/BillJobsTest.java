/*
 * End-to-end tests of the bill tab and its payment flows, each starting from log in and an
 * optional switch to another number. bills() logs in, optionally picks a number as the number
 * switcher does, then opens the bill tab; shows, tick, text and embg are the assertion and input
 * steps the tests chain on the returned Device. Some tests change state shared with other tests,
 * the backend's consents value or the static Backend.gatewayPays and the default Locale, and each
 * restores it in a finally block so later tests see the usual values. Card payment tests read the
 * form the app posts to the gateway from Device.Browser.posted.
 */
package com.tordarel.ecare.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.backend.Backend;
import com.tordarel.ecare.home.HomeJobsTest;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

/** From the start: bills, paperless e-bill, promised payment and card payment. */
@RunWith(RobolectricTestRunner.class)
public class BillJobsTest {

    /** Logs in from the start and opens the bill tab, first picking msisdn as the number switcher does. */
    static Device bills(String user, String password, String msisdn) {
        // home() logs in from the start and leaves the Device on the home screen; a null msisdn
        // keeps the account's own number.
        Device d = new Device().home(user, password);
        if (msisdn != null) {
            // Calls the activity's number-switch handler directly with the chosen number, instead
            // of tapping it in the switcher.
            d.current(MainActivity.class).onMsisdnClickListener(new MsisdnObject(msisdn, true));
        }
        return d.click("navigation_bill");
    }

    static void shows(Device d, String text) {
        // The expected text must occur as a substring of the screen's collected texts; the failure
        // message carries the screen description and all texts to show what was there.
        assertTrue(text + " not on " + d.describe() + "\n" + d.texts(), d.texts().contains(text));
    }

    /** Clicks the view with that id in the row that shows that text. */
    static Device tick(Device d, String rowText, String id) {
        View row = d.find(rowText);
        // The id is looked up by name at run time, so callers pass resource names such as
        // "ban_ben_checkbox_image_view".
        int viewId = d.current().getResources().getIdentifier(id, "id", d.current().getPackageName());
        // Climbs from the view that shows the text up through its parents until an ancestor
        // contains the wanted id, so the click hits that row's own control rather than the same id
        // in another row.
        while (row.findViewById(viewId) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(viewId).performClick();
        // settle() lets the click's work finish before the caller's next step.
        return d.settle();
    }

    static String text(String key) {
        return App.getApplication().getString(key);
    }

    static Device embg(Device d, String email, String code) {
        ((EditText) d.find("paperless_email_edit_text")).setText(email);
        // Puts one character of code into each of the four code fields, so code needs at least
        // four characters or substring throws.
        for (int i = 0; i < 4; i++) {
            ((EditText) d.find("embg_code_field_" + (i + 1))).setText(code.substring(i, i + 1));
        }
        return d.click("button_info_dialog_positive");
    }

    @Test
    public void billsDetailsSummaryItemisedAndPdf() throws Exception {
        Device d = bills("marko", "marko123", null);
        // The expected strings start with a view id, as texts() reports them.
        shows(d, "bill_amount_edit_text: 753 mkd");
        shows(d, "bill_date_edit_text: January 2025");
        assertTrue(((LineChart) d.find("bills_chart")).getData().getDataSets().size() > 0);
        // Clicking a month in the list opens that month's invoice details.
        d.click("February 2025");
        shows(d, "invoice_num_field: INV42");
        d.click("invoice_download_pdf_button");
        // The PDF is saved in the app's external downloads directory under a name built from the
        // month; a length above zero proves bytes were written.
        File pdf = new File(d.current().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Bill February 2025.pdf");
        assertTrue(pdf.length() > 0);
        d.click("Summary");
        shows(d, "summary_total_field: 753.40 mkd");
        // back() returns from the summary to the invoice before the detailed list is opened.
        d.back().click("Detailed bill");
        PullToRefreshListView list = (PullToRefreshListView) d.find("detailed_bill_list");
        assertTrue(list.getRefreshableView().getAdapter().getCount() > 0);
        StringBuilder volumes = new StringBuilder("\n"); // the rows as the adapter fills them (the list has no height here)
        // Each row is built through the adapter's getView, since the list has no height here and
        // lays out no rows of its own.
        for (int i = 0; i < list.getRefreshableView().getAdapter().getCount(); i++) {
            TextView v = list.getRefreshableView().getAdapter().getView(i, null, list.getRefreshableView()).findViewById(com.tordarel.ecare.R.id.duration_volume_field);
            volumes.append(v == null ? "" : v.getText() + "\n");
        }
        // Matching "\n850 MB\n" as a whole line fails if the unit is appended twice or the value
        // sits beside other text.
        assertTrue(volumes.toString(), volumes.toString().contains("\n850 MB\n")); // the unit once
    }

    @Test
    public void paperlessBillFromBillsThenChangeFromSettings() {
        // The switch is on the second number, since the e-bill dialog opens from that number's
        // bill tab.
        Device d = bills("marko", "marko123", "38923200004").click("paperless_bill_switch");
        // An address without a domain suffix is rejected before the code is checked.
        embg(d, "marko@mail", "0123");
        shows(d, text("invalid_email_address"));
        // A valid address with a wrong code gets the unsuccessful notice; the last step reopens
        // the switch and uses the right code.
        embg(d.back(), "marko@mail.example", "9999");
        shows(d, text("e-bill_unsuccessful_activation_info"));
        embg(d.back().click("paperless_bill_switch"), "marko@mail.example", "0123");
        shows(d, text("e-bill_successful_activation_info"));
        // switchFragment("settings") opens settings the same way the menu's settings item does.
        d.back().current(MainActivity.class).switchFragment("settings"); // as the menu's settings item does
        // Changing the address from settings runs the same dialog: a wrong code fails first, then
        // a new address with the right code succeeds.
        embg(d.settle().click("info_more_button").click("change_ebil_address_text_view"), "marko@mail.example", "9999");
        shows(d, text("e-bill_unsuccessful_activation_info"));
        embg(d.back().click("change_ebil_address_text_view"), "marko2@mail.example", "0123");
        shows(d, text("e-bill_change_text_successful"));
    }

    @Test
    public void promisedPaymentOnceThenTheServersReason() throws Exception {
        // declineConsents changes this account's consents on the backend shared by all tests, so
        // the old value is saved here and put back in finally.
        String consents = Device.backend().numberValue("38971200002", "consents");
        try {
            Device d = bills("marko", "marko123", "38923200004").click("delayed_bill_switch");
            d.click(text("promised_payment_button_confirm"));
            // Only the text before the first "DD" is compared, so whatever follows it need not
            // match.
            shows(d, text("promised_payment_new_3").split("DD")[0]);
            // After the promise the test leaves through the status tab, declines the consents
            // prompt and comes back to the bill tab before asking again.
            HomeJobsTest.declineConsents(d.back().click("navigation_status")).click("navigation_bill");
            d.back().click("delayed_bill_switch"); // the active promise's notice closed first
            // The second request is refused with the server's reason, shown as the
            // promised_payment_new_2 text.
            shows(d, text("promised_payment_new_2").split("DD")[0]);
        } finally {
            Device.backend().putNumberValue("38971200002", "consents", consents);
        }
    }

    @Test
    public void cardPaymentOfOpenBillIsUnpaidByTheGateway() throws Exception {
        Device d = bills("marko", "marko123", "38923200004").click("Make payment");
        // Ticks the checkbox in the row for that bill, accepts the terms and pays; the posted form
        // carries the amount in hundredths, 135300 for 1353.00.
        tick(d, "200001 / 200002", "ban_ben_checkbox_image_view").click("I agree").click("pay_button");
        assertTrue(new String(Device.Browser.posted).contains("AmountToPay=135300"));
        // The test gateway does not pay here, so the result screen shows the unsuccessful header.
        assertEquals(text("unsuccessful_payment_info_header_txt"),
                ((TextView) d.find("isPaymentSuccessfulTitleTextView")).getText().toString());
    }

    /** Card payment on a phone whose language writes its own digits (Arabic): the bill's amount still reaches the gateway. */
    @Test
    public void cardPaymentWithArabicDigits() throws Exception {
        Device d = bills("marko", "marko123", "38923200004").click("Make payment");
        Locale locale = Locale.getDefault();
        // The default Locale is swapped only around the payment and restored in finally, so other
        // tests keep their digits.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        // Clearing the captured post first stops an earlier test's form from passing the
        // assertion.
        Device.Browser.posted = null;
        try {
            tick(d, "200001 / 200002", "ban_ben_checkbox_image_view").click("I agree").click("pay_button");
        } finally {
            Locale.setDefault(locale);
        }
        // The amount must still reach the gateway in ASCII digits, 135300, even though the locale
        // uses its own digits.
        assertTrue(d.describe(), Device.Browser.posted != null && new String(Device.Browser.posted).contains("AmountToPay=135300"));
    }

    @Test
    public void cardTopUpPaidWhenTheGatewayPays() throws Exception {
        Device d = bills("petra", "petra123", null).click(text("make_recharge"));
        ((EditText) d.find("msisdn_edit_text")).setText("38970100009");
        // Backend.gatewayPays is static and shared, so it is set only for the payment clicks and
        // reset in finally.
        Backend.gatewayPays = true;
        try {
            d.click("recharge_button").click(text("yes"));
        } finally {
            Backend.gatewayPays = false;
        }
        // For a top-up the form's Details3 holds the entered number, and the paying gateway leads
        // to the success header.
        assertTrue(new String(Device.Browser.posted).contains("Details3=38970100009"));
        assertEquals(text("success_payment_info_header_txt"),
                ((TextView) d.find("isPaymentSuccessfulTitleTextView")).getText().toString());
    }
}
