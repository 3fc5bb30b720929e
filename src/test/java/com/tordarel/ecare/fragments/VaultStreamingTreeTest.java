package com.tordarel.ecare.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.R;
import com.tordarel.ecare.backend.Backend;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.SeekArc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Data vault, streaming subscription, digital tree, from the drawer and the home. */
@RunWith(RobolectricTestRunner.class)
public class VaultStreamingTreeTest {

    static final String MARKO = "38971200002";

    /** Opens the drawer from the More tab and taps the row that shows that text, as the user does. */
    static Device menu(Device d, String row) {
        return d.click("navigation_more").click(row);
    }

    /** Clicks the view with that id in the list row that shows that text. */
    static Device row(Device d, String text, int id) {
        View row = d.find(text);
        assertTrue(text + " not on " + d.texts(), row != null);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(id).performClick();
        return d.settle();
    }

    static String text(Device d, String id) {
        return String.valueOf(((TextView) d.find(id)).getText());
    }

    /** The home vault card with its milestones, the drawer's net_sef, an exchange and the trade history. */
    @Test
    public void vaultMilestonesExchangeAndHistory() throws Exception {
        Backend b = Device.backend();
        String vault = b.numberValue(MARKO, "vault"), options = b.numberValue(MARKO, "options");
        try {
            Device d = PrepaidServicesJobsTest.login("marko", "marko123");
            assertEquals("12 GB", text(d, "available_amount_text_view"));
            // vault_milestones_scale forMaxVault20: 5, 10 and 20 of 20 on the arc
            java.lang.reflect.Field dots = SeekArc.class.getDeclaredField("mMilestoneFractions");
            dots.setAccessible(true);
            assertArrayEquals(new float[] {0.25f, 0.5f, 1f}, (float[]) dots.get(d.find("seekArc")), 0.001f);

            menu(d, "Net Sef");
            assertEquals("Available: 12 GB", text(d, "a1_net_sef_header"));
            // the server's options first, then the milestone above the 12 GB left, from milestone_20_option_3
            assertTrue(d.texts(), d.texts().contains("5 GB for Net Sef 2 GB") && d.texts().contains("10 GB for Net Sef 5 GB"));
            row(d, "20 GB for 10 GB", R.id.a1_net_sef_option_unavailable_text);
            PrepaidServicesJobsTest.shows(d, "missing_data");
            d.back();

            d.click("Exchange").click("button_info_dialog_positive");
            PrepaidServicesJobsTest.shows(d, "text_addon_activation_postpaid_success");
            assertTrue(b.numberValue(MARKO, "vault").contains("\"remaining\":\"7\""));
            d.back(); // the success dialog returns to the home, refreshed from the vault
            assertTrue(d.describe(), d.describe().contains("AccountStatusFragment"));
            menu(d, "Net Sef"); // 7 GB left: the server offers the 5 GB milestone alone, 10 and 20 show once, unavailable
            assertTrue(d.texts(), d.texts().contains("10 GB for 5 GB") && !d.texts().contains("10 GB for Net Sef 5 GB"));
            d.click("Exchange").click("button_info_dialog_positive"); // the 5 GB milestone again
            PrepaidServicesJobsTest.shows(d, "text_addon_activation_postpaid_success");
            d.back();
            menu(d, "Net Sef"); // 2 GB left: every milestone unavailable
            assertTrue(d.texts(), d.texts().contains("5 GB for 2 GB") && !d.texts().contains("a1_net_sef_option_button_text"));
            d.click("a1_net_sef_trade_history");
            assertTrue(d.describe(), d.describe().contains("A1NetSefTradeHistoryFragment"));
            assertEquals(d.texts(), 4, d.texts().split("Net Sef 2 GB", -1).length); // the old trade and the two new ones
        } finally {
            b.putNumberValue(MARKO, "vault", vault);
            b.putNumberValue(MARKO, "options", options);
        }
    }

    /** The trade history still lists the trades after the user comes back to it from another screen. */
    @Test
    public void tradeHistoryShownAgainOnReturn() {
        Device d = PrepaidServicesJobsTest.login("marko", "marko123");
        menu(d, "Net Sef").click("a1_net_sef_trade_history");
        assertTrue(d.texts(), d.texts().contains("Net Sef 2 GB"));
        d.current(MainActivity.class).openSettingsFragment();
        d.settle().back();
        assertTrue(d.describe(), d.describe().endsWith("A1NetSefTradeHistoryFragment"));
        assertTrue(d.texts(), d.texts().contains("Net Sef 2 GB"));
    }

    /** The plans (active first), account recovery for another number and for one's own, then a plan change. */
    @Test
    public void netflixRecoveryAndPlanChange() throws Exception {
        Backend b = Device.backend();
        String options = b.numberValue(MARKO, "options");
        try {
            Device d = PrepaidServicesJobsTest.login("marko", "marko123");
            menu(d, "Netflix");
            assertEquals(App.getApplication().getString("netflix_active_plan"), text(d, "item_option_category_title"));
            assertEquals("Netflix Basic", text(d, "item_option_name"));
            assertEquals(d.texts(), 2, d.texts().split("Netflix Basic", -1).length); // not offered again

            d.click("netflix_account_recovery_button");
            assertEquals(App.getApplication().getMsisdn(), text(d, "netflix_account_enter_info_edit_text"));
            d.type("netflix_account_enter_info_edit_text", "38970100009"); // no Netflix there
            d.click("netflix_account_send_info_button");
            PrepaidServicesJobsTest.shows(d, "service_unavailable_northbound");
            d.back().type("netflix_account_enter_info_edit_text", "+" + MARKO);
            d.click("netflix_account_send_info_button");
            assertTrue(d.describe(), d.describe().contains("NetflixAccountRecoveryDialog"));
            assertTrue(b.lastSms(MARKO).contains("Netflix account recovery"));

            d.back().click("netflix_back_arrow");
            row(d, "Netflix Premium", R.id.choose_option_button);
            assertTrue(d.texts(), d.texts().contains("Change Netflix Basic to Netflix Premium?"));
            d.click("button_info_dialog_positive");
            PrepaidServicesJobsTest.shows(d, "netflix_succes");
            assertTrue(b.numberValue(MARKO, "options").contains("NF_PREMIUM") && !b.numberValue(MARKO, "options").contains("NF_BASIC"));
        } finally {
            b.putNumberValue(MARKO, "options", options);
        }
    }

    /** Petra's tree from the header icon, its unseen notification once, then the description. */
    @Test
    public void digitalTreeNotificationAndDescription() {
        Device d = PrepaidServicesJobsTest.login("petra", "petra123");
        d.click("tree_image_view");
        assertTrue(d.describe(), d.describe().contains("DigitalTreeNotificationFragment"));
        PrepaidServicesJobsTest.shows(d, "esg_notification_growth_title");
        d.click("close_button");
        assertTrue(d.describe(), d.describe().endsWith("DigitalTreeFragment"));
        assertEquals("37%", text(d, "tree_progress_tv_phase1"));
        assertEquals("60", text(d, "tree_progress_tv_phase2"));
        d.click("tree_more_wrapper");
        assertTrue(d.describe(), d.describe().contains("DigitalTreeDescriptionFragment"));
    }
}
