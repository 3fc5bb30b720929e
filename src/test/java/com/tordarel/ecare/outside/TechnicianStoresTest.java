package com.tordarel.ecare.outside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import androidx.fragment.app.Fragment;

import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.fragments.StoreLocatorFragment;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.Store;
import com.tordarel.ecare.ui.DigitalTechnicianActivity;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.ui.SplashActivity;
import com.tordarel.ecare.ui.TroubleshootActivity;
import com.torredor.cemrenderer.lib.CemRendererFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** J32 the digital technician on the Flutter stand-in, J33 the store locator. */
@RunWith(RobolectricTestRunner.class)
public class TechnicianStoresTest {

    /** Collects the one answer a channel call gets. */
    static final class Answer implements MethodChannel.Result {
        Object value;
        String error;

        public void success(Object result) {
            value = result;
        }

        public void error(String code, String message, Object details) {
            error = code;
        }

        public void notImplemented() {
            error = "notImplemented";
        }
    }

    private static Answer send(BinaryMessenger messenger, String channel, String method, Object args) {
        Answer answer = new Answer();
        messenger.send(channel, new MethodCall(method, args), answer);
        return answer;
    }

    @Test
    public void j32TechnicianListsFixedNumbersAndRunsTheToolWithWifiData() throws Exception {
        Device device = PushInboxTest.home().click("support_image_view").click("digital_technician_menu_item");
        device.current(DigitalTechnicianActivity.class);
        assertTrue(device.texts(), device.texts().contains("Ilindenska 5, Skopje"));
        device.current(DigitalTechnicianActivity.class).onMsisdnClickListener(new MsisdnObject("38971200003", false));
        device.settle();
        assertTrue("no token for a mobile number", device.texts().contains(App.getApplication().getString("cem_withouttoken_1")));
        device.back().click("+38923200004");
        TroubleshootActivity troubleshoot = device.current(TroubleshootActivity.class);
        CemRendererFragment cem = (CemRendererFragment) troubleshoot.getSupportFragmentManager().getFragments().get(0);
        FlutterFragment flutter = (FlutterFragment) cem.getChildFragmentManager().getFragments().get(0);
        assertTrue(flutter.getArguments().getString("initial_route").startsWith("token/"));
        BinaryMessenger messenger = flutter.getFlutterEngine().getDartExecutor().getBinaryMessenger();

        Answer info = send(messenger, "external_tools", "wifi-info", null);
        assertNotNull(info.error, info.value);
        ScanResult net = new ScanResult();
        net.SSID = "HomeNet";
        net.BSSID = "00:11:22:33:44:55";
        net.frequency = 2437;
        net.level = -50;
        net.capabilities = "[WPA2]";
        WifiManager wifi = (WifiManager) Device.context().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(net));
        Answer scan = send(messenger, "external_tools", "wifi-scan", null);
        Device.context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        device.settle();
        Map<?, ?> found = (Map<?, ?>) ((List<?>) scan.value).get(0);
        assertEquals("HomeNet", found.get("ssid"));
        assertEquals("6", found.get("channel"));
        assertEquals("notImplemented", send(messenger, "external_tools", "bluetooth", null).error);

        send(messenger, "cemrenderer", "result", "{\"type\":\"cancelled\"}");
        device.settle().current(TroubleshootActivity.class);
        send(messenger, "cemrenderer", "result", "{\"type\":\"ok\"}");
        device.settle();
        device.current(DigitalTechnicianActivity.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void j33ShopsFromTheLoginScreenLoadStoresOfKnownTypes() throws Exception {
        Device device = new Device().launch(SplashActivity.class, null)
                .click("Accept").click("choose_english_button").click("open_stores_blue_layout");
        device.current(LogInActivity.class);
        StoreLocatorFragment stores = null;
        for (Fragment f : device.current(LogInActivity.class).getSupportFragmentManager().getFragments()) {
            if (f instanceof StoreLocatorFragment) stores = (StoreLocatorFragment) f;
        }
        assertNotNull(device.describe(), stores);
        Field list = StoreLocatorFragment.class.getDeclaredField("mArrayListStores");
        list.setAccessible(true);
        List<Store> shown = (List<Store>) list.get(stores);
        assertEquals("centres and partner shops, not other points of sale", 2, shown.size());
        assertEquals("Center City Mall store", shown.get(0).mName);
        assertEquals("Google play services not available", ShadowToast.getTextOfLatestToast());
    }
}
