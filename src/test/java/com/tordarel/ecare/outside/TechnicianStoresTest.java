/*
 * Robolectric tests of the digital technician and the store map. The technician test opens
 * TroubleshootActivity for a fixed number, reaches the FlutterFragment inside CemRendererFragment
 * and calls the app over its BinaryMessenger with send, which collects each reply in an Answer. A
 * Wi-Fi scan's reply is read only after a SCAN_RESULTS_AVAILABLE_ACTION broadcast and settle, so
 * that order matters. The map tests read Maps.describe lines for the camera and the markers, and
 * drive permissions and a location fix through Device.
 */
package com.tordarel.ecare.outside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.Maps;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.ui.DigitalTechnicianActivity;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.ui.SplashActivity;
import com.tordarel.ecare.ui.TroubleshootActivity;
import com.torredor.cemrenderer.lib.CemRendererFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The digital technician on the Flutter stand-in, the store locator on the map stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TechnicianStoresTest {

    /** Collects the one answer a channel call gets. */
    static final class Answer implements MethodChannel.Result {
        /**
         * Set by success, which may itself store null, so a preset value tells whether success
         * ran.
         */
        Object value;
        /**
         * The error code, or notImplemented; a failed call leaves value unset.
         */
        String error;

        public void success(Object result) {
            value = result;
        }

        public void error(String code, String message, Object details) {
            // Only the code is kept; message and details are dropped.
            error = code;
        }

        public void notImplemented() {
            error = "notImplemented";
        }
    }

    private static Answer send(BinaryMessenger messenger, String channel, String method, Object args) {
        Answer answer = new Answer();
        // Replies may arrive after send returns, so the scan replies below are read only after a
        // broadcast and settle.
        messenger.send(channel, new MethodCall(method, args), answer);
        return answer;
    }

    @Test
    public void technicianListsFixedNumbersAndRunsTheToolWithWifiData() throws Exception {
        Device device = PushInboxTest.home().click("support_image_view").click("digital_technician_menu_item");
        device.current(DigitalTechnicianActivity.class);
        assertTrue(device.texts(), device.texts().contains("Ilindenska 5, Skopje"));
        // Calls the click handler directly with a mobile number, which must lead to the no-token
        // text.
        device.current(DigitalTechnicianActivity.class).onMsisdnClickListener(new MsisdnObject("38971200003", false));
        device.settle();
        assertTrue("no token for a mobile number", device.texts().contains(App.getApplication().getString("cem_withouttoken_1")));
        // The fixed number is tapped by its shown text, including the leading plus.
        device.back().click("+38923200004");
        TroubleshootActivity troubleshoot = device.current(TroubleshootActivity.class);
        // The casts assume the activity's first fragment is CemRendererFragment and its first
        // child is the FlutterFragment.
        CemRendererFragment cem = (CemRendererFragment) troubleshoot.getSupportFragmentManager().getFragments().get(0);
        FlutterFragment flutter = (FlutterFragment) cem.getChildFragmentManager().getFragments().get(0);
        // A token/ route shows the fixed number got a token, unlike the mobile number above.
        assertTrue(flutter.getArguments().getString("initial_route").startsWith("token/"));
        BinaryMessenger messenger = flutter.getFlutterEngine().getDartExecutor().getBinaryMessenger();

        Answer info = send(messenger, "external_tools", "wifi-info", null);
        // The error code is the failure message, so a failed wifi-info call shows why.
        assertNotNull(info.error, info.value);
        ScanResult net = new ScanResult();
        net.SSID = "HomeNet";
        net.BSSID = "00:11:22:33:44:55";
        // In the 2.4 GHz band 2437 MHz is channel 6, the value asserted for this network below.
        net.frequency = 2437;
        net.level = -50;
        net.capabilities = "[WPA2]";
        WifiManager wifi = (WifiManager) Device.context().getSystemService(Context.WIFI_SERVICE);
        // Results are set on the shadow WifiManager before the scan is requested, so the broadcast
        // can deliver this list.
        shadowOf(wifi).setScanResults(Arrays.asList(net));
        Answer scan = send(messenger, "external_tools", "wifi-scan", null);
        Device.context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        device.settle();
        // The reply is a list of maps, one per network, and the channel comes back as a string.
        Map<?, ?> found = (Map<?, ?>) ((List<?>) scan.value).get(0);
        assertEquals("HomeNet", found.get("ssid"));
        assertEquals("6", found.get("channel"));
        // A second scan, with a wifi-info call sent while it waits, must still get the broadcast's
        // list.
        Answer waiting = send(messenger, "external_tools", "wifi-scan", null);
        send(messenger, "external_tools", "wifi-info", null); // while the scan waits
        Device.context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        device.settle();
        assertNotNull("the scan gets the broadcast's list", waiting.value);
        // A method the channel does not handle answers notImplemented.
        assertEquals("notImplemented", send(messenger, "external_tools", "bluetooth", null).error);

        send(messenger, "cemrenderer", "result", "{\"type\":\"cancelled\"}");
        Answer reply = new Answer();
        // Preset so that a null afterwards shows success was called with null and not skipped.
        reply.value = "no reply";
        messenger.send("cemrenderer", new MethodCall("result", "{\"type\":\"cancelled\"}"), reply);
        assertEquals("the Dart side's call completes", null, reply.value);
        // A cancelled result keeps TroubleshootActivity open, while the ok result below returns to
        // the digital technician screen.
        device.settle().current(TroubleshootActivity.class);
        send(messenger, "cemrenderer", "result", "{\"type\":\"ok\"}");
        device.settle();
        device.current(DigitalTechnicianActivity.class);
    }

    @Test
    public void shopsFromTheLoginScreenShowStoresOfKnownTypesAsMarkers() {
        // From a fresh launch, Accept and the English choice lead to the login screen's store
        // link.
        Device device = new Device().launch(SplashActivity.class, null)
                .click("Accept").click("choose_english_button").click("Find a store");
        String map = Maps.describe(device.current(LogInActivity.class));
        assertTrue("the fragment's default camera without a location: " + map,
                map.contains("[map] camera 41.648288,21.806145 zoom 7.0"));
        assertTrue(map, map.contains("[marker] Center shops | 1 | 41.9981,21.4254"));
        assertTrue(map, map.contains("[marker] Partner shops | 2 | 41.0297,21.3292"));
        // Splitting on the marker tag yields one more piece than there are markers, so two markers
        // give three pieces, minus one is 2.
        assertEquals("centres and partner shops, not other points of sale: " + map, 2, map.split("\\[marker]").length - 1);
        // Selects a marker by its title; its info texts, each line ending in a newline, are
        // checked next.
        device.marker("Center shops");
        assertTrue(device.texts(), device.texts().contains("address: Makedonija 1\n"));
        assertTrue(device.texts(), device.texts().contains("working_week_hours: 09:00-21:00\n"));
        device.marker("Partner shops");
        assertTrue(device.texts(), device.texts().contains("address: Shirok Sokak 20\n"));
        // Only the selected shop's details show, so the first shop's address must be gone.
        assertFalse(device.texts(), device.texts().contains("Makedonija 1"));
        // Allowed, a later visit centres on the phone's first fix and marks it.
        map = Maps.describe(device.answerPermissions(true).back().click("Find a store").location("41.99,21.43").current());
        assertTrue(map, map.contains("[map] camera 41.99,21.43 zoom 15.0"));
        // The phone's marker has an empty first field, hence the two spaces before the bar.
        assertTrue(map, map.contains("[marker]  | Your Location! | 41.99,21.43"));
    }

    @Test
    public void locationLeftBeforeTheFirstFixIsMarkedAfterReturning() {
        Device device = new Device().launch(SplashActivity.class, null)
                .click("Accept").click("choose_english_button").click("Find a store");
        // The fix arrives only after the screen was left and returned to, and the phone's marker
        // must still be placed.
        device.answerPermissions(true).back().click("Find a store").leaveAndReturn().location("41.99,21.43");
        String map = Maps.describe(device.current(LogInActivity.class));
        assertTrue(map, map.contains("[marker]  | Your Location! | 41.99,21.43"));
    }
}
