/*
 * Drives HttpsAsyncTaskLoader.loadInBackground directly on the test thread against Device's
 * backend and checks how it answers. Each test gets its activity from activity(), which records
 * into logouts the session-expired flag of every logout broadcast. Broadcasts from
 * LocalBroadcastManager reach receivers only when the main looper runs, so device.settle() must
 * come before logouts or the screen is read.
 */
package com.tordarel.ecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.SplashActivity;
import com.tordarel.ecare.util.Constants;
import com.tordarel.ecare.util.JsonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The session's branches in HttpsAsyncTaskLoader: 205 renews and repeats once, 401 logs out, offline answer. */
@RunWith(RobolectricTestRunner.class)
public class SessionLoaderTest {

    /**
     * JUnit makes a new instance for each test, so device and logouts start fresh every time.
     */
    private final Device device = new Device();
    private final App app = App.getApplication();
    private final List<Boolean> logouts = new ArrayList<>();

    /**
     * Calls loadInBackground synchronously, with no LoaderManager, and returns the loader's JSON
     * answer, which can be null.
     */
    private JSONObject load(Activity activity, String endpoint, JSONObject params) {
        return new HttpsAsyncTaskLoader(activity, Constants.BASE_URL + endpoint, params).loadInBackground();
    }

    private Activity activity() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered on each new activity; getBooleanExtra records false when the broadcast
        // carries no session-expired extra.
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logouts.add(intent.getBooleanExtra(Constants.LOGOUT_REQUEST_SESSION_EXPIRED, false));
            }
        }, new IntentFilter(Constants.LOGOUT_REQUEST_EVENT));
        return a;
    }

    private JSONObject subscriber() throws Exception {
        return new JSONObject().put("msisdn", "38970100001").put("language", "en").put("channel", JsonUtils.CHANNEL);
    }

    @Test
    public void expiredSessionIsRenewedWithTheStoredLoginAndTheRequestRepeated() throws Exception {
        Activity a = activity();
        // Logs in with the right password, then stores the returned token, banID and benID so
        // later requests carry a valid session.
        app.setUserCredentials("petra", "petra123", true);
        JSONObject login = new JSONObject();
        JsonUtils.addLoginObjectToJsonObject(app, login);
        JSONObject session = load(a, "logIn", login);
        app.setSessionData(session.getString("userToken"), "PP", "38970100001", session.getString("banID"), session.getString("benID"));

        // Expires the stored session on the backend, so getMenu must renew it from the stored
        // login; a 200 answer with a new token shows the renewal worked and the request was sent
        // again.
        Device.backend().expireSessions();
        JSONObject answer = load(a, "getMenu", subscriber());
        device.settle();
        assertEquals(200, JsonUtils.extractReturnInfo(answer).mReturnCode);
        assertNotEquals(session.getString("userToken"), app.getUserToken());
        assertTrue(logouts.isEmpty());
    }

    @Test
    public void failedRenewalAndUnauthorizedBroadcastLogout() throws Exception {
        Activity a = activity();
        // The wrong stored password makes renewal fail after the expired token, so the first load
        // is null and broadcasts expired=true; the null token then broadcasts false.
        app.setUserCredentials("petra", "not-hers", true);
        app.setSessionData("expired-token", "PP", "38970100001", "B", "B");
        assertNull(load(a, "getMenu", subscriber()));
        app.setSessionData(null, "PP", "38970100001", "B", "B");
        assertNull(load(a, "getMenu", subscriber()));
        device.settle();
        assertEquals("205 then failed renewal: expired; 401: not", List.of(true, false), logouts);
    }

    @Test
    public void offlineAnswersConnectionProblemWithoutARequest() throws Exception {
        Activity a = activity();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the loader answers by itself, with return code 10 and description
        // connection_problem.
        shadowOf(cm).setActiveNetworkInfo(null);
        JSONObject answer = load(a, "getMenu", subscriber());
        assertEquals(10, JsonUtils.extractReturnInfo(answer).mReturnCode);
        assertEquals("connection_problem", JsonUtils.extractReturnInfo(answer).mDescription);
    }

    @Test
    public void unauthorizedInMainActivityLeadsBackToTheLoginScreen() throws Exception {
        // Marks the terms and language choice as done in the splash preferences, storing the two
        // terms texts joined as the accepted version, so the launch below reaches the login
        // fields.
        SharedPreferences splash = Device.context().getSharedPreferences("splash_shared_preferences", Context.MODE_PRIVATE);
        splash.edit().putBoolean("is_tos_accepted", true).putBoolean("choose_lang_shown", true)
                .putString("is_tos_accepted_for_version", app.getLocalString("tos_text") + app.getLocalString("tos_text2")).commit();
        device.launch(SplashActivity.class, null).type("log_in_username_edit_text", "petra")
                .type("log_in_password_edit_text", "petra123").click("log_in_button");
        MainActivity main = device.current(MainActivity.class);
        // Keeps the logged-in ids but drops the token; the null answer should make MainActivity
        // show InvalidTokenDialog, and its positive button should lead back to LogInActivity.
        app.setSessionData(null, "PP", "38970100001", app.getBanId(), app.getBenId());
        assertNull(load(main, "getMenu", subscriber()));
        assertTrue(device.settle().describe().contains("InvalidTokenDialog"));
        device.click("button_info_dialog_positive").current(LogInActivity.class);
        assertTrue(device.describe().contains("LogInFragment"));
    }
}
