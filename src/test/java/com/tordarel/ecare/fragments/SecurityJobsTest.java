/*
 * Robolectric tests that drive the lock code, biometric unlock, password change, privilege
 * upgrade, account deletion and number login through Device against the backend replacement.
 * Device finds views by resource name or shown text, clicks them and settles pending work. The
 * static helpers login, security, code, logInHere and changePassword are chained by the tests here
 * and also called from ProfileJobsTest. security needs MainActivity to be the current activity.
 * Lock code and biometric state are read from App, and the one test that changes a number's
 * consents puts them back in a finally block.
 */
package com.tordarel.ecare.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Switch;

import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.home.HomeJobsTest;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.ui.LockScreenActivity;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Security and lock screen, from the start against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {

    /**
     * Builds a new Device for each call and takes it through Device.home with these credentials.
     * Callers then treat MainActivity as current.
     */
    static Device login(String user, String password) {
        return new Device().home(user, password);
    }

    /**
     * current(MainActivity.class) comes first, so MainActivity must be on top. settle lets the
     * fragment change finish before security_button is looked up, and the same device is returned,
     * now on the security screen.
     */
    static Device security(Device d) {
        d.current(MainActivity.class).openSettingsFragment();
        return d.settle().click("security_button");
    }

    /** Types a 4-digit code into the shown LockCodeField, box by box. */
    static void code(Device d, String code) {
        // Each box lock_code_field_1 to lock_code_field_4 gets one character, so "1234" puts 1, 2,
        // 3 and 4 in turn. The code needs at least four characters or substring throws
        // StringIndexOutOfBoundsException, and characters past the fourth are ignored.
        for (int i = 0; i < 4; i++) {
            ((EditText) d.find("lock_code_field_" + (i + 1))).setText(code.substring(i, i + 1));
        }
        // Settling after the fourth box lets the screen act on the whole code before the caller
        // asserts.
        d.settle();
    }

    @Test
    public void lockCodeSetAskedOnReturnThirdWrongLogsOut() {
        Device d = security(login("marko", "marko123"));
        // With no code set yet, the lock-screen row leads straight to SettingsLockScreenFragment.
        d.click("lock_screen_frame");
        assertTrue(d.describe(), d.describe().contains("SettingsLockScreenFragment"));
        // A new code is typed twice. Here 1234 then 1243 do not match, so nothing is stored and
        // 1234 has to be entered twice more.
        code(d, "1234");
        code(d, "1243"); // a mismatch starts over
        assertFalse(App.getApplication().isLockCodeActive());
        code(d, "1234");
        code(d, "1234");
        assertEquals("1234", App.getApplication().getLockCode());

        // With a code active, leaving and coming back shows LockScreenActivity, and the right code
        // returns to MainActivity.
        d.leaveAndReturn();
        d.current(LockScreenActivity.class);
        code(d, "1234");
        d.current(MainActivity.class);

        // changing the code asks for the current one first
        security(d).click("lock_screen_frame");
        d.current(LockScreenActivity.class);
        code(d, "1234");
        assertTrue(d.describe(), d.describe().contains("SettingsLockScreenFragment"));

        // The wrong codes 0000 and 1111 keep the lock screen up. The third wrong one, 2222, clears
        // the stored code and leaves MainActivity behind.
        d.leaveAndReturn();
        code(d, "0000");
        code(d, "1111");
        d.current(LockScreenActivity.class);
        code(d, "2222");
        assertNull(App.getApplication().getLockCode());
        assertFalse(d.describe(), d.current() instanceof MainActivity);
    }

    @Test
    public void lockCodeRemoved() {
        Device d = security(login("marko", "marko123"));
        // The code is put into App directly, so the test starts from an active code without the
        // set-and-confirm steps. The frame then asks for 4321 before remove_lock_code_button can
        // be reached.
        App.getApplication().setLockCode("4321");
        d.click("lock_screen_frame");
        code(d, "4321");
        d.click("remove_lock_code_button");
        assertFalse(App.getApplication().isLockCodeActive());
        d.leaveAndReturn();
        d.current(MainActivity.class);
    }

    @Test
    public void lockScreenLinksLeadToLoginScreens() {
        // No login: with a code set in App, LockScreenActivity is launched on its own to check its
        // two links.
        Device d = new Device();
        App.getApplication().setLockCode("1234");
        d.launch(LockScreenActivity.class, null);
        d.click("textView_forgot_password");
        assertTrue(d.describe(), d.describe().contains("LogInActivity > RegisterUserMsisdnFragment"));
        d.back();
        d.current(LockScreenActivity.class);
        d.click("textView_log_in");
        assertTrue(d.describe(), d.describe().contains("LogInActivity > LogInFragment"));
    }

    private static String text(String key) {
        return App.getApplication().getString(key);
    }

    static Device logInHere(Device d, String user, String password) {
        // Fills both log-in fields and presses log_in_button, so LogInFragment must be showing. It
        // returns the device for chaining.
        return d.type("log_in_username_edit_text", user).type("log_in_password_edit_text", password).click("log_in_button");
    }

    /**
     * Fills old, new and confirmation in that order and submits. It returns nothing, so callers
     * keep their own device reference.
     */
    static void changePassword(Device d, String old, String next, String confirm) {
        d.type("editText_old_user_password", old).type("editText_new_user_password", next)
                .type("editText_new_user_confirm_password", confirm).click("button_change_password");
    }

    @Test
    public void passwordChangedTheNewOneWorksAtTheNextLogin() {
        // Each refused attempt leaves a dialog open, which back closes before the next try. The
        // attempts are a confirmation that differs, a new password without a special character,
        // and a wrong old password.
        Device d = security(new Device().home("lena", "lena1234!")).click("change_password_container");
        changePassword(d, "lena1234!", "lena5678!", "lena5679!");
        assertTrue(d.texts(), d.texts().contains(text("txt_password_error_message")));
        d.back();
        changePassword(d, "lena1234!", "lena56789", "lena56789"); // no special character: not sent, the rule is shown
        assertTrue(d.describe(), d.describe().endsWith("ChangePasswordFragment > InfoDialog"));
        d.back();
        changePassword(d, "wrong123!", "lena5678!", "lena5678!");
        assertTrue(d.texts(), d.texts().contains(text("invalid_old_password")));
        d.back();
        // The accepted change shows password_success as a toast and logs out to LogInFragment. The
        // old password is then refused and the new one logs in.
        changePassword(d, "lena1234!", "lena5678!", "lena5678!");
        assertEquals(text("password_success"), ShadowToast.getTextOfLatestToast());
        assertTrue(d.describe(), d.describe().contains("LogInActivity > LogInFragment"));
        logInHere(d, "lena", "lena1234!");
        assertTrue(d.texts(), d.texts().contains(text("invalid_credentials")));
        d.back();
        logInHere(d, "lena", "lena5678!").current(MainActivity.class);
    }

    @Test
    public void upgradePrivilegesWithTheContractPasswordLogsOut() throws Exception {
        // Saves number 38971200003's consents before declineConsents answers the pop-up, which
        // changes them. finally writes them back even if an assertion fails.
        String consents = Device.backend().numberValue("38971200003", "consents");
        try {
            Device d = HomeJobsTest.declineConsents(new Device().home("igor", "igor1234!"));
            assertEquals(ProfileType.RESIDENTIAL_ADVANCED, App.getApplication().getProfileType());
            d.current(MainActivity.class).openSettingsFragment();
            d.settle().click("user_settings_button").click("user_settings_upgarde_privileges");
            // Contract code 1111 is refused with invalid_contract_code. After back, 4321 grants
            // the privileges and logs out, and the next login reports RESIDENTIAL_MASTER instead
            // of RESIDENTIAL_ADVANCED.
            d.type("contract_password_edit_text", "1111").click("upgrade_profile_button");
            assertTrue(d.texts(), d.texts().contains(text("invalid_contract_code")));
            d.back().type("contract_password_edit_text", "4321").click("upgrade_profile_button");
            assertEquals(text("advanced_privileges_granted"), ShadowToast.getTextOfLatestToast());
            assertTrue(d.describe(), d.describe().contains("LogInActivity > LogInFragment"));
            logInHere(d, "igor", "igor1234!").current(MainActivity.class);
            assertEquals(ProfileType.RESIDENTIAL_MASTER, App.getApplication().getProfileType());
        } finally {
            Device.backend().putNumberValue("38971200003", "consents", consents);
        }
    }

    @Test
    public void accountDeletedTheLoginScreenSaysSo() {
        Device d = security(new Device().home("dejan", "dejan123!")).click("delete_account_button");
        // The confirmation dialog's button is found by its shown text, the string for yes.
        d.click("buttonDeleteAccount").click(text("yes"));
        assertTrue(d.describe(), d.describe().contains("LogInActivity > LogInFragment"));
        assertTrue(d.texts(), d.texts().contains(text("delete_user_success")));
        d.back();
        logInHere(d, "dejan", "dejan123!");
        assertTrue(d.texts(), d.texts().contains(text("invalid_credentials")));
    }

    private static Device numberLogin() {
        // Logs in by network as mobile through auto_login_button, with no username or password
        // typed.
        Device d = new Device().loginScreen().network("mobile").click("auto_login_button");
        d.current(MainActivity.class);
        // A banner pop-up may or may not follow this login. When banner_text_view is found, back
        // closes it, so callers start from the home either way.
        return d.find("banner_text_view") == null ? d : d.back();
    }

    @Test
    public void createUsernameFromSecurityAfterANumberLogin() {
        Device d = numberLogin();
        security(d).click("create_username_container");
        assertTrue(d.describe(), d.describe().contains("LogInActivity > UsernamesFragment"));
        assertTrue(d.texts(), d.texts().contains("textViewUsername: petra"));
    }

    @Test
    public void createUsernameOfferedOnTheNextStartAfterANumberLogin() {
        // Starting SplashActivity again after a number login offers CreateUsernameDialog over
        // LogInFragment. Its yes starts an outside activity whose data URI is checked below.
        Device d = numberLogin().launch(SplashActivity.class, null);
        assertTrue(d.describe(), d.describe().contains("LogInActivity > LogInFragment > CreateUsernameDialog"));
        d.find("yes_textview").performClick();
        // LogInActivity reads the link from the app's own strings, which lack it: the portal's page
        assertEquals("https://www.operator.example/mojot-portal?portletAction=startRegistration",
                shadowOf(d.current()).getNextStartedActivity().getDataString());
    }

    @Test
    public void biometricsActivatedWhereLoginOffersItThenTheFingerUnlocks() {
        // Called before the Device logs in, so that the login offers ActivateBiometricsFragment.
        Device.fingerprint();
        Device d = new Device().logIn("petra", "petra123");
        assertTrue(d.describe(), d.describe().contains("LogInActivity > ActivateBiometricsFragment"));
        d.click("activate_button").finger(true).current(LockScreenActivity.class); // MainActivity's first resume asks for the finger
        assertTrue(App.getApplication().isBiometricUnlockEnabled());
        d.finger(false).current(LockScreenActivity.class); // a finger that does not match keeps it locked
        d.finger(true).current(MainActivity.class);
    }

    @Test
    public void biometricsDeclinedAtLoginNotOfferedAgainThenSetInSecurity() {
        Device.fingerprint();
        // Declining with cancel_text_view leaves biometric unlock off.
        Device d = new Device().logIn("petra", "petra123").click("cancel_text_view");
        assertFalse(App.getApplication().isBiometricUnlockEnabled());
        // After logout the next login goes straight to MainActivity without the biometrics offer.
        d.current(MainActivity.class).logout();
        logInHere(d.settle(), "petra", "petra123").current(MainActivity.class); // offered once only
        // An image banner may follow this login; back closes it so security finds MainActivity's
        // settings.
        if (d.describe().contains("ImageBannerDialog")) {
            d.back();
        }
        security(d).click("lock_screen_touch_frame");
        assertTrue(d.describe(), d.describe().endsWith("SettingsLockScreenBiometricFragment"));
        // A non-matching finger leaves the switch unchecked; a matching one turns biometric unlock
        // on.
        d.click("biometric_switch").finger(false);
        assertFalse(((Switch) d.find("biometric_switch")).isChecked());
        d.click("biometric_switch").finger(true);
        assertTrue(d.describe(), App.getApplication().isBiometricUnlockEnabled());
        d.leaveAndReturn().current(MainActivity.class); // back from the prompt: not locked
        // The second leave and return, with biometric unlock now on, brings up LockScreenActivity.
        d.leaveAndReturn().current(LockScreenActivity.class);
    }

}
