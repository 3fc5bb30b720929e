package com.tordarel.ecare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.R;
import com.tordarel.ecare.backend.Backend;
import com.tordarel.ecare.fragments.WebViewFragment;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.ui.MainActivity;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home jobs, from the start as a new user. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    static Device home(String user, String password) {
        Device device = new Device().logIn(user, password);
        device.current(MainActivity.class);
        return device;
    }

    /** Answers the consent pop-up (no to both), which a user must do to reach the screen under it; the image banner that follows is closed. */
    public static Device declineConsents(Device device) {
        return device.click("direct_marketing_no_textview").back().click("profiling_no_textview").back().back();
    }

    private static String text(Device device, String id) {
        assertNotNull(id + " on " + device.describe() + "\n" + device.texts(), device.find(id));
        return String.valueOf(((android.widget.TextView) device.find(id)).getText());
    }

    /** Postpaid home; first pop-up is the image banner, its URL served with the host; orders (the stepper is at "On its way"). */
    @Test
    public void postpaidHomeAndOrders() {
        Device device = home("marko", "marko123");
        assertEquals("+38971200002", text(device, "textViewHeaderTitleMsisdn"));
        assertEquals("Go M", text(device, "textViewHeaderTitleTariff"));
        assertEquals("14.00 mkd", text(device, "status_credit_amount_text_view"));
        assertEquals("New packages for your home. See them under Packages.", text(device, "banner_text_view"));
        assertFalse(App.getApplication().getStringTable().serialize().contains("{server}"));
        device.click("close_image_view");

        device.current(MainActivity.class).switchFragment("orders");
        assertTrue(device.describe(), device.describe().contains("OrderTrackingFragment"));
        assertEquals("WS-1001", text(device, "orderTrackingOrderNumber"));
        assertEquals("On its way", text(device, "orderTrackingOrderStatus"));
    }

    /** An order the web shop has not dated yet (no dateEntered) still opens. */
    @Test
    public void orderWithoutEntryDate() throws Exception {
        String order = Device.backend().numberValue("38971200002", "order");
        Device.backend().putNumberValue("38971200002", "order", "{\"webShopOrderId\": \"WS-1002\", \"statusOrder\": \"AUTO_DELIVERY_ONGOING\"}");
        try {
            Device device = home("marko", "marko123").click("close_image_view");
            device.current(MainActivity.class).switchFragment("orders");
            assertEquals("WS-1002", text(device, "orderTrackingOrderNumber"));
        } finally {
            Device.backend().putNumberValue("38971200002", "order", order);
        }
    }

    /** The pop-ups' first branch: ana has Net Protect active and unanswered consents. */
    @Test
    public void businessNetProtect() throws Exception {
        String consents = Device.backend().numberValue("38978300005", "consents");
        try {
            Device device = home("ana", "ana12345");
            assertTrue(device.describe(), device.describe().contains("DirectMarketingDialog"));
            declineConsents(device).click("net_protect_image_view");
            assertTrue(device.describe(), device.describe().contains("WebViewFragment"));
        } finally {
            Device.backend().putNumberValue("38978300005", "consents", consents);
        }
    }

    /** Prepaid home: credit, tariff and the prepaid banner. */
    @Test
    public void prepaidHome() {
        Device device = home("petra", "petra123");
        assertEquals("150.00 mkd", text(device, "status_credit_amount_text_view"));
        assertEquals("Smart", text(device, "textView_account_status_prepaid_basic_tariff_name"));
        assertEquals("More data for your prepaid number. See it under Packages.", text(device, "banner_text_view"));
    }

    /** The home for vesna: her profile gives the greeting her name, the header her tariff (password recovery may have sent her a new password). */
    @Test
    public void prepaidHomeGreetsByName() {
        String sms = Device.backend().lastSms("38970100010");
        Device device = home("vesna", sms != null && sms.startsWith("Your new password: ") ? sms.substring(19) : "vesna123");
        assertTrue(text(device, "greeting_user"), text(device, "greeting_user").endsWith("\nVesna"));
        assertEquals("Smart", text(device, "textView_account_status_prepaid_basic_tariff_name"));
    }

    /** The home's remainder: the panel's balance item opens BalanceFragment; its unbilled amount leads to the summary and the current month's itemised bill. */
    @Test
    public void balanceAndUnbilledDetails() {
        Device device = device("marko", "marko123").click("Balance");
        assertTrue(device.describe(), device.describe().endsWith("BalanceFragment"));
        assertEquals("12 GB", text(device, "available_amount_text_view"));
        assertNull(device.find("status_card_string_text_view")); // the prepaid lines are for prepaid only
        device.click("linear_layout_actual_credit_and_unbilled_status").click("account_summary_bill_layout");
        assertEquals("14.00 mkd", text(device, "traffic_total_field"));
        assertEquals("14.00 MKD", text(device, "textView_detailed_account_status_unbilled_total_amount"));
        device.back().click("account_detailed_bill_for_current_month_layout");
        PullToRefreshListView list = (PullToRefreshListView) device.find("detailed_bill_list");
        assertEquals(4, list.getRefreshableView().getAdapter().getCount());
    }

    /** Prepaid balance: a special tariff without a validity date (api.md allows it) is listed all the same. */
    @Test
    public void prepaidBalanceSpecialTariffWithoutValidity() throws Exception {
        String special = Device.backend().numberValue("38970100001", "specialTariffs");
        try {
            org.json.JSONArray list = new org.json.JSONArray(special);
            list.getJSONObject(0).remove("validTill");
            Device.backend().putNumberValue("38970100001", "specialTariffs", list.toString());
            Device device = device("petra", "petra123").click("Balance");
            assertEquals("Family number", text(device, "textView_account_status_prepaid_special_tariff_name"));
        } finally {
            Device.backend().putNumberValue("38970100001", "specialTariffs", special);
        }
    }

    /** The current month's itemised bill, all of it loaded, lists each event once after leaving the app and returning. */
    @Test
    public void unbilledDetailsListedOnceAfterReturning() {
        Device device = device("marko", "marko123").click("Balance");
        device.click("linear_layout_actual_credit_and_unbilled_status").click("account_summary_bill_layout");
        device.back().click("account_detailed_bill_for_current_month_layout").leaveAndReturn();
        PullToRefreshListView list = (PullToRefreshListView) device.find("detailed_bill_list");
        assertEquals(4, list.getRefreshableView().getAdapter().getCount());
    }

    /** The drawer's number list and the header number's MsisdnsDialog switch the number and the home reruns for it; a number outside the account changes nothing. */
    @Test
    public void switchNumber() throws Exception {
        String consents = Device.backend().numberValue("38971200002", "consents");
        try {
            Device device = device("marko", "marko123");
            device.click("navigation_more").click("msisdn_layout").click("+38971200003");
            assertEquals("+38971200003", text(device, "textViewHeaderTitleMsisdn"));
            assertEquals("Go S", text(device, "textViewHeaderTitleTariff"));
            assertEquals("Elena Markovska", text(declineConsents(device).click("navigation_more"), "first_last_name_text_view"));
            device.back().click("textViewHeaderTitleMsisdn").click("+38923200004 -");
            assertEquals("+38923200004", text(device, "textViewHeaderTitleMsisdn"));
            assertEquals("Home Net 300", text(device, "textViewHeaderTitleTariff"));
            assertEquals("Your bill for February is ready.", text(device, "your_bill_month_text_view"));
            device.current(MainActivity.class).onMsisdnClickListener(new MsisdnObject("38970100001", false));
            assertEquals("+38923200004", text(device.settle(), "textViewHeaderTitleMsisdn"));
            assertEquals("38923200004", App.getApplication().getCurrentMsisdn());
        } finally {
            Device.backend().putNumberValue("38971200002", "consents", consents);
        }
    }

    /** Petra's add-on offer card: "More" shows it, "Yes" activates its option, "No" marks it seen; the list refreshes. */
    @Test
    public void targetedOffers() throws Exception {
        Backend backend = Device.backend();
        String[] keys = {"offers", "options", "balance"}, saved = new String[3];
        for (int i = 0; i < 3; i++) saved[i] = backend.numberValue("38970100001", keys[i]);
        try {
            Device device = device("petra", "petra123");
            assertEquals("Internet 1 GB", text(device, "title_text_view"));
            device.click("open_targeted_offer_details_button");
            assertEquals("1 GB for 7 days. Activate now.", text(device, "offer_description_text_view"));
            device.back().click("interested_button");
            assertEquals("Activate Internet 1 GB?", text(device, "textView_info_dialog_message_gray"));
            device.click("button_text_view");
            assertEquals("The package is active. The price was taken from your credit.", text(device, "textView_info_dialog_message"));
            assertEquals(App.getApplication().getString("option_status_set_titlte"), text(device, "textView_info_dialog_title"));
            assertNull(device.find("paperless_email_edit_text")); // an OK dialog shows only its own fields
            assertTrue(backend.numberValue("38970100001", "options").contains("PP_NET_1GB"));
            assertEquals("50", backend.numberValue("38970100001", "balance").replace(".0", ""));
            assertNull(device.back().find("interested_button"));

            backend.putNumberValue("38970100001", "offers", saved[0]);
            device.refresh("swipe_refresh_account_status"); // a pull repeats the chain: the new credit and the offer again
            assertEquals("50.00 mkd", text(device, "status_credit_amount_text_view"));
            device.back().click("not_interested_button"); // the image banner that the chain brings again closed first
            assertEquals("Thank you. We will not show you this offer again.", text(device, "textView_info_dialog_message"));
            assertEquals("[]", backend.numberValue("38970100001", "offers"));
            assertNull(device.back().find("not_interested_button"));
        } finally {
            for (int i = 0; i < 3; i++) backend.putNumberValue("38970100001", keys[i], saved[i]);
        }
    }

    /** A carousel banner to the web opens its page with the subscriber, number and language appended. */
    @Test
    public void bannerToWeb() {
        Device device = device("marko", "marko123");
        androidx.viewpager2.widget.ViewPager2 pager = (androidx.viewpager2.widget.ViewPager2) device.find("offersViewPager");
        for (int i = 0; i < pager.getAdapter().getItemCount(); i++) {
            pager.setCurrentItem(i, false);
            device.settle();
            for (Fragment page : device.current(MainActivity.class).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                    .getChildFragmentManager().getFragments()) {
                if (page.isResumed() && page.getArguments().getString("image").contains("banner_to_web")) {
                    page.getView().findViewById(R.id.imageView).performClick();
                }
            }
        }
        Fragment page = device.settle().current(MainActivity.class).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(device.describe(), page instanceof WebViewFragment);
        assertEquals(Device.backend().url() + "/page/banner_to_web_1_link?SUBID=200002&MSISDN=38971200002&lan=en",
                page.getArguments().getString("theUrl"));
    }

    /** The pop-ups in checkForPopups' order, one a home load: image banner, ESG banner, e-recharge, then the free promo package, which activates it. */
    @Test
    public void prepaidPopupsInOrder() throws Exception {
        String options = Device.backend().numberValue("38970100001", "options");
        try {
            Device device = device("petra", "petra123");
            device.refresh("swipe_refresh_account_status");
            assertTrue(device.describe(), device.describe().endsWith("ImageBannerDialog"));
            device.back().refresh("swipe_refresh_account_status");
            assertEquals("Top up online and get free data.", text(device, "banner_text_view"));
            device.back().refresh("swipe_refresh_account_status");
            assertEquals("Weekend minutes: free calls at weekends for 7 days. It ends by itself.", text(device, "description_text_view"));
            device.click("Activate");
            assertTrue(Device.backend().numberValue("38970100001", "options").contains("PP_WEEKEND"));
            assertEquals("150.0", Device.backend().numberValue("38970100001", "balance"));
            device.back().refresh("swipe_refresh_account_status");
            assertFalse(device.describe(), device.describe().contains("Dialog"));
        } finally {
            Device.backend().putNumberValue("38970100001", "options", options);
        }
    }

    /** Ana answers the direct-marketing dialog (it stays for the second answer) and updateConsents stores both answers and every channel; then the image banner, then her gift, activated free. */
    @Test
    public void businessConsentsAndGift() throws Exception {
        String consents = Device.backend().numberValue("38978300005", "consents"), options = Device.backend().numberValue("38978300005", "options");
        try {
            Device device = device("ana", "ana12345").click("direct_marketing_yes_textview");
            assertEquals("Your choices are saved.", text(device, "textView_info_dialog_message"));
            device.back().click("profiling_no_textview");
            assertFalse(device.describe(), device.describe().contains("DirectMarketingDialog"));
            assertEquals("New packages for your business. See them under Packages.", text(device, "banner_text_view"));
            String stored = Device.backend().numberValue("38978300005", "consents");
            assertTrue(stored, stored.contains("\"DM\":\"YES\"") && stored.contains("\"PROFILING\":\"NO\"")
                    && stored.contains("[\"APP\",\"CALL\",\"E_MAIL\",\"POST\",\"SMS\",\"SOCIAL\"]"));

            device.back().back().refresh("swipe_refresh_account_status");
            assertTrue(device.describe(), device.describe().endsWith("GiftPopupDialog"));
            device.click("GIFT 5 GB");
            assertEquals("The package is active. It will appear on your next bill.", text(device, "textView_info_dialog_message"));
            assertTrue(Device.backend().numberValue("38978300005", "options").contains("BB_GIFT_GB"));
        } finally {
            Device.backend().putNumberValue("38978300005", "consents", consents);
            Device.backend().putNumberValue("38978300005", "options", options);
        }
    }

    /** Marko's fixed line has an overdue bill: once its consent dialog is answered, the next load brings the overdue pop-up. */
    @Test
    public void overduePopup() throws Exception {
        String consents = Device.backend().numberValue("38971200002", "consents");
        try {
            Device device = device("marko", "marko123").click("textViewHeaderTitleMsisdn").click("+38923200004 -");
            declineConsents(device).refresh("swipe_refresh_account_status");
            assertEquals("You have an overdue bill. Please pay it to keep your services on.", text(device, "textView_info_dialog_message"));
        } finally {
            Device.backend().putNumberValue("38971200002", "consents", consents);
        }
    }

    /** The home as the user leaves it after logging in: the image banner closed. */
    private static Device device(String user, String password) {
        return new Device().home(user, password);
    }
}
