/*
 * Robolectric tests that drive the app from its splash screen through the terms dialog, the
 * first-run language choice, log in, the saved session and logout, checking the screens shown and
 * the state left in App and in the splash preferences. Each test uses its own Device, which
 * launches activities, types into and clicks views by id or text, and settles pending work before
 * the next step. The returningUser and logIn helpers set up the stored state that lets Splash skip
 * the terms and language steps, so tests that call them start at the log-in screen.
 */
package com.tordarel.ecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.SplashActivity;
import com.tordarel.ecare.ui.StringTable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, the language, log in and the session. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * One Device per test instance; its calls return the Device, so a test chains them and reads
     * the current screen between steps.
     */
    private final Device device = new Device();
    /**
     * The shared application object, used both to seed state before a launch and to read the
     * result afterwards.
     */
    private final App app = App.getApplication();

    /**
     * Same preferences file and mode that Splash reads, so values written here decide whether the
     * terms dialog shows.
     */
    private SharedPreferences splashPrefs() {
        return Device.context().getSharedPreferences("splash_shared_preferences", Context.MODE_PRIVATE);
    }

    /** The terms accepted and the language chosen earlier, as Splash and ChooseLanguage store them. */
    private void returningUser() {
        // The stored terms version is the two terms texts joined, so Splash finds them unchanged
        // and skips the dialog; commit() writes at once, before the launch reads the file.
        splashPrefs().edit().putBoolean("is_tos_accepted", true).putBoolean("choose_lang_shown", true)
                .putString("is_tos_accepted_for_version", app.getLocalString("tos_text") + app.getLocalString("tos_text2")).commit();
        // With a language already set, Splash goes straight to LogInActivity instead of the
        // language chooser.
        app.changeLanguage("en");
    }

    /**
     * Returns the Device right after the log-in click; callers assert where it landed,
     * MainActivity on success or LogInActivity on failure.
     */
    private Device logIn(String user, String password) {
        returningUser();
        device.launch(SplashActivity.class, null).current(LogInActivity.class);
        return device.type("log_in_username_edit_text", user).type("log_in_password_edit_text", password)
                .click("log_in_button");
    }

    @Test
    public void termsOnceThenTextsFetchedOnlyWhenTheirVersionChanged() throws Exception {
        // No stored acceptance in a fresh test, so the first launch must show TosDialog.
        assertTrue(device.launch(SplashActivity.class, null).describe().contains("TosDialog"));
        device.click("Accept");
        assertEquals("ChooseLanguageActivity", device.current().getClass().getSimpleName());
        assertTrue(splashPrefs().getBoolean("is_tos_accepted", false));
        // The first run has already fetched the string table, since the Macedonian intro text
        // resolves.
        assertEquals("Изберете јазик", app.getString("Choose_language_intro_mk"));

        // A table whose "mark" key exists only here; if Splash refetched, the key would vanish.
        StringTable marker = new StringTable(new JSONObject().put("android_version", "7.0").put("mark", "cached"));
        app.setStringTable(marker);
        // The terms are now accepted and the language chosen, so this relaunch lands on the log-in
        // screen.
        device.launch(SplashActivity.class, null).current(LogInActivity.class); // no terms again
        assertEquals("same version: the table is kept", "cached", app.getString("mark"));

        // Marking the stored version as "0" makes the server's version look newer, so the next
        // start refetches.
        app.setResourceByLanguageVersion("0");
        device.launch(SplashActivity.class, null).current(LogInActivity.class);
        // The fetched table replaced the marker table, so the key falls back to the missing-key
        // text, and the stored version is "1" afterwards.
        assertEquals("<mark missing>", app.getString("mark"));
        assertTrue(app.isResourceByLanguageVersionUpToDate("1"));
    }

    @Test
    public void updateDialogWhenTheServersAndroidVersionIsNewer() throws Exception {
        returningUser();
        app.setResourceByLanguageVersion("1");
        // With version "1" stored the table is not refetched, so this table's android_version of
        // 99.0, newer than the app's, makes Splash offer the update.
        app.setStringTable(new StringTable(new JSONObject().put("android_version", "99.0")));
        assertTrue(device.launch(SplashActivity.class, null).describe().contains("AppUpdateDialog"));
    }

    @Test
    public void connectionProblemShowsTheAppsErrorDialogThenGoesOn() {
        returningUser();
        ConnectivityManager cm = (ConnectivityManager) Device.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network Splash cannot reach the server and shows the app's own
        // ChoiseDialog with the connection_problem text.
        shadowOf(cm).setActiveNetworkInfo(null);
        device.launch(SplashActivity.class, null);
        assertTrue(device.describe().contains("ChoiseDialog"));
        assertNotNull(device.find(app.getLocalString("connection_problem")));
        // Pressing the positive button lets the start go on to the log-in screen despite the
        // failure.
        device.click("button_info_dialog_positive").current(LogInActivity.class);
    }

    @Test
    public void languageChosenOnFirstRunAndChangedInSettings() {
        // No returningUser here: the test accepts the terms and picks English itself, as on a
        // first install.
        device.launch(SplashActivity.class, null).click("Accept").click("choose_english_button");
        device.current(LogInActivity.class);
        assertEquals("en", app.getLocale());
        assertNotNull(device.find("Log in"));

        // back() first closes the image banner shown over the home screen after log in, then the
        // settings fragment is opened.
        device.type("log_in_username_edit_text", "petra").type("log_in_password_edit_text", "petra123")
                .click("log_in_button").back().current(MainActivity.class).switchFragment("settings"); // the image banner closed
        // Choosing Macedonian switches the locale and the loaded string table, as both Macedonian
        // texts asserted next show.
        device.settle().click("language_button").click("Македонски");
        assertEquals("mk", app.getLocale());
        assertEquals("Изберете јазик", app.getString("Choose_language_intro_mk"));
        assertEquals("Почетна", app.getString("account_status"));
    }

    @Test
    public void logInWithUsernameShowsHomeTabsDrawerAndProfile() {
        MainActivity main = logIn("marko", "marko123").current(MainActivity.class);
        assertTrue(device.describe().contains("AccountStatusFragment"));
        assertEquals("38971200002", app.getMsisdn());
        assertTrue(app.hasSavedCredentials());
        // More than one menu item in the bottom navigation, so the home tabs are in place.
        assertTrue(main.bottomNavigationMenuView().getMenu().size() > 1);
        // The drawer header shows the account's name; trim() drops padding around the text.
        assertEquals("Marko Markovski", String.valueOf(((android.widget.TextView) main.findViewById(R.id.first_last_name_text_view)).getText()).trim());
    }

    @Test
    public void logInWithEmail() {
        // An e-mail address as username resolves to the same account and msisdn as the plain
        // username.
        logIn("marko@mail.example", "marko123").current(MainActivity.class);
        assertEquals("38971200002", app.getMsisdn());
    }

    @Test
    public void wrongPasswordShowsServersErrorAndEmptyFieldTheAppsOwn() {
        logIn("petra", "wrong99");
        device.current(LogInActivity.class);
        // The wrong password's message is the server's text, shown in an info dialog that must be
        // closed first.
        assertNotNull(device.find("Wrong username or password."));
        device.click("button_info_dialog_positive");
        // An empty field is caught by the app before any request: the error is set on the EditText
        // and no token is stored.
        device.type("log_in_password_edit_text", "").click("log_in_button").current(LogInActivity.class);
        assertEquals("Please fill in this field.", String.valueOf(((EditText) device.find("log_in_password_edit_text")).getError()));
        assertNull(app.getUserToken());
    }

    @Test
    public void savedLoginResumesWithoutPasswordAndLogoutReturnsToLogin() {
        logIn("petra", "petra123").current(MainActivity.class);
        String token = app.getUserToken();
        // Finishing the activity and relaunching Splash stands for closing and reopening the app.
        device.current().finish(); // the app is closed and started again
        // With saved credentials Splash goes straight to MainActivity, and the token must equal
        // the earlier one.
        device.settle().launch(SplashActivity.class, null).current(MainActivity.class);
        assertEquals(token, app.getUserToken());

        // Logout clears both the token and the saved credentials, so the next start would ask for
        // a password again.
        device.current().findViewById(R.id.logout_layout).performClick();
        device.settle().current(LogInActivity.class);
        assertTrue(device.describe().contains("LogInFragment"));
        assertNull(app.getUserToken());
        assertTrue(!app.hasSavedCredentials());
    }
}
