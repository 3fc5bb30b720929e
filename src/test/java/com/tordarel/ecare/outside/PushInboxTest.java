/*
 * Robolectric tests of push messages and the in-app inbox for one logged-in number. push builds a
 * RemoteMessage from key/value pairs and hands it to a newly created
 * EcareFirebaseMessagingService, and notifications counts what was posted. read asks the backend
 * directly whether an inbox entry is marked read. call needs a prior login through home, because
 * it sends the app's stored user token. A typical test checks that an entry is unread, acts
 * through the UI, then checks that the backend flag flipped.
 */
package com.tordarel.ecare.outside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.services.EcareFirebaseMessagingService;
import com.tordarel.ecare.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Push notifications and the inbox, for marko's number 38971200002. */
@RunWith(RobolectricTestRunner.class)
public class PushInboxTest {

    /** The start as a new user, up to marko's home screen. */
    static Device home() {
        return new Device().home("marko", "marko123");
    }

    /** The backend's answer to a call made with the app's session, as the app would make it. */
    static JSONObject call(String endpoint, JSONObject body) throws Exception {
        // The URL is the backend base plus a fixed API path and the endpoint; with setDoOutput and
        // a written body, HttpURLConnection sends a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(Device.backend().url() + "/mcarev3/api/api/ecare/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The bearer token is the app's own, so call only works after a login such as home has
        // stored one.
        c.setRequestProperty("Authorization", "Bearer " + App.getApplication().getUserToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes Scanner return the whole body as one token; an empty body
            // makes next throw, and an HTTP error status makes getInputStream throw.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /**
     * Looks up an entry by fcmId in the fixed number's inbox and returns its read flag; the first
     * match wins, and a missing id fails with an AssertionError naming it.
     */
    static boolean read(String fcmId) throws Exception {
        JSONArray inbox = call("getFCMInbox", new JSONObject().put("msisdn", "38971200002")).getJSONArray("InboxList");
        for (int i = 0; i < inbox.length(); i++) {
            if (inbox.getJSONObject(i).getString("fcmId").equals(fcmId)) return inbox.getJSONObject(i).getBoolean("read");
        }
        throw new AssertionError("no " + fcmId);
    }

    private static void push(String... pairs) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("ecare@fcm.googleapis.com");
        // Arguments alternate key then value, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) message.addData(pairs[i], pairs[i + 1]);
        // Each push gets a new service instance built through Robolectric, so onCreate has run
        // before onMessageReceived.
        Robolectric.buildService(EcareFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    private static int notifications() {
        NotificationManager nm = (NotificationManager) Device.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts every notification the shadow manager holds, so the count covers all pushes in
        // the test, not only the last.
        return shadowOf(nm).getAllNotifications().size();
    }

    @Test
    public void pushOpensTheNamedScreenAndMarksItRead() throws Exception {
        Device device = home();
        assertFalse(read("fcm-23"));
        // The gcm.n keys give the message a visible notification, while openScreen and fcmId
        // travel as data that the tap is expected to act on.
        push("gcm.n.e", "1", "gcm.n.title", "New packages", "gcm.n.body", "See them", "openScreen", "packages", "fcmId", "fcm-23");
        assertEquals(1, notifications());
        device.tapNotification();
        // startsWith requires the fragment to follow MainActivity directly in the description.
        assertTrue(device.describe(), device.describe().startsWith("MainActivity > PurchasingOfServicesFragment"));
        assertTrue(read("fcm-23"));
        // A url alone opens in the app's WebView over the home; the packages push's extras are gone.
        push("gcm.n.e", "1", "gcm.n.title", "News", "gcm.n.body", "Read", "url", Device.backend().url() + "/page/news");
        device.tapNotification();
        assertTrue(device.describe(), device.describe().startsWith("MainActivity > WebViewFragment"));
        // Back from the WebView must land on the account status home, under the url push's page.
        assertTrue(device.back().describe(), device.describe().startsWith("MainActivity > AccountStatusFragment"));
    }

    @Test
    public void pushesWithoutANotificationOrFromMarketingCloudPostNothing() {
        // A data-only push with no gcm.n keys.
        push("openScreen", "bills");
        // A push carrying the _sid marker, with a title both in the notification keys and in the
        // data.
        push("_sid", "SFMC", "gcm.n.e", "1", "gcm.n.title", "Sale", "title", "Sale");
        // Neither push may post a notification, so the count stays 0.
        assertEquals(0, notifications());
    }

    @Test
    public void inboxIconListsValidMessagesAndOpeningOneMarksItRead() throws Exception {
        Device device = home().click("inbox_image_view");
        assertTrue(device.describe(), device.describe().contains("InboxFragment"));
        String texts = device.texts();
        assertTrue(texts, texts.contains("Your e-bill is ready"));
        assertFalse("expired messages are dropped", texts.contains("Old promotion"));
        assertFalse(read("fcm-21"));
        // Tapping the entry by its text must flip its read flag on the backend, checked next.
        device.click("Your e-bill is ready").settle();
        assertTrue(read("fcm-21"));
        assertNotNull(device.current(MainActivity.class));
    }
}
