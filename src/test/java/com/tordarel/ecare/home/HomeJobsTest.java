package com.tordarel.ecare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: the home jobs J10-J13, J25 and J26, from the start as a new user. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    static Device home(String user, String password) {
        Device device = new Device().logIn(user, password);
        device.current(MainActivity.class);
        return device;
    }

    private static String text(Device device, String id) {
        assertNotNull(id + " on " + device.describe() + "\n" + device.texts(), device.find(id));
        return String.valueOf(((android.widget.TextView) device.find(id)).getText());
    }

    /** J10 postpaid home; J12 first pop-up is the image banner, its URL served with the host; J25 orders (the stepper is at "during delivery"). */
    @Test
    public void postpaidHomeAndOrders() {
        Device device = home("marko", "marko123");
        assertEquals("+38971200002", text(device, "textViewHeaderTitleMsisdn"));
        assertEquals("Go M", text(device, "textViewHeaderTitleTariff"));
        assertEquals("14.00 mkd", text(device, "status_credit_amount_text_view"));
        assertEquals("Promo banner popup txt rm", text(device, "banner_text_view"));
        assertFalse(App.getApplication().getStringTable().serialize().contains("{server}"));
        device.click("close_image_view");

        device.current(MainActivity.class).switchFragment("orders");
        assertTrue(device.describe(), device.describe().contains("OrderTrackingFragment"));
        assertEquals("WS-1001", text(device, "orderTrackingOrderNumber"));
        assertEquals("Order tracking order during delivery", text(device, "orderTrackingOrderStatus"));
    }

    /** J26 and J12's first branch: ana has Net Protect active and unanswered consents. */
    @Test
    public void businessNetProtect() {
        Device device = home("ana", "ana12345");
        assertTrue(device.describe(), device.describe().contains("DirectMarketingDialog"));
        device.click("net_protect_image_view");
        assertTrue(device.describe(), device.describe().contains("WebViewFragment"));
    }

    /** J10 prepaid: credit, tariff and the prepaid banner. */
    @Test
    public void prepaidHome() {
        Device device = home("petra", "petra123");
        assertEquals("150.00 mkd", text(device, "status_credit_amount_text_view"));
        assertEquals("Smart", text(device, "textView_account_status_prepaid_basic_tariff_name"));
        assertEquals("Promo banner popup txt prp", text(device, "banner_text_view"));
    }
}
