/*
 * Robolectric tests drive the login screen from a fresh start through one Device, typing into and
 * clicking views by id or text. They check the screen the device describes, the app's current
 * number, dialog texts and the SMS the backend last sent. Each test begins with loginScreen, which
 * fails at once unless LogInFragment is showing. Verification codes are read back from the
 * backend's last SMS to a number, and opens checks the VIEW intent that a shortcut starts.
 */
package com.tordarel.ecare.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login screen's ways in, from the start as a new user. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenJobsTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Device.
     */
    private final Device device = new Device();

    /**
     * Moves the device to the login screen and returns it for chaining, with the description as
     * the failure message so a wrong start shows which screen was reached.
     */
    private Device loginScreen() {
        device.loginScreen();
        assertTrue(device.describe(), device.describe().contains("LogInFragment"));
        return device;
    }

    private static String code(String msisdn) {
        // Drops every non-digit from the last SMS to the number, so "Your code 1234." becomes
        // "1234"; any other digits in the text would stay in the result too.
        return Device.backend().lastSms(msisdn).replaceAll("\\D", "");
    }

    private String dialog() {
        // Gives an empty string when no dialog message view exists, so assertEquals shows a
        // readable mismatch instead of throwing a NullPointerException on the cast.
        return String.valueOf(device.find("textView_info_dialog_message") == null ? ""
                : ((android.widget.TextView) device.find("textView_info_dialog_message")).getText());
    }

    private Device sendCodeTo(String msisdn) {
        // The same button requests a code here and is tapped again later to submit the typed code.
        return device.type("editText_register_user_msisdn", msisdn).click("button_msisdn_verification_code");
    }

    @Test
    public void logInWithNumberAndTheSmsCodeReadFromTheIncomingSms() {
        loginScreen().click("log_in_with_msisdn_button");
        sendCodeTo("38971200003");
        // The SMS arrives; the receiver hands its text to the waiting fragment, which verifies it.
        device.sms().current(MainActivity.class);
        assertEquals("38971200003", App.getApplication().getCurrentMsisdn());
        // After log out, a username login has its password again: Security offers to change it.
        device.current(MainActivity.class).logout();
        device.settle().type("log_in_username_edit_text", "dejan").type("log_in_password_edit_text", "dejan123!")
                .click("log_in_button").back().current(MainActivity.class).openSettingsFragment();
        assertNotNull(device.settle().click("security_button").find("change_password_container"));
    }

    @Test
    public void wrongCodeAndFixedNumberGetTheAppsMessages() {
        loginScreen().click("log_in_with_msisdn_button");
        // A number this short is expected to get the invalid-number message rather than a code.
        sendCodeTo("0701");
        assertEquals(App.getApplication().getString("invalid_msisdn"), dialog());
        // Each dialog is dismissed with its OK button before the next attempt on the same form.
        device.click("OK");
        sendCodeTo("38923200004");
        assertEquals(App.getApplication().getString("service_not_available_for_fix_number"), dialog());
        device.click("OK");
        // Prefixing an x keeps the real digits but makes the code wrong, so the failure comes from
        // verification and not from an empty field.
        sendCodeTo("38971200003").type("editText_register_user_sms_code", "x" + code("38971200003"));
        device.click("button_msisdn_verification_code");
        assertEquals(App.getApplication().getString("verify_code_request_failed"), dialog());
    }

    @Test
    public void networkLoginOverMobileData() {
        // With the network set to mobile before auto-login, the number comes from the network, and
        // current(MainActivity.class) expects the main screen.
        loginScreen().network("mobile").click("auto_login_button").current(MainActivity.class);
        assertEquals("the network's SIM", "38970100001", App.getApplication().getCurrentMsisdn());
    }

    @Test
    public void onWifiTheNumberIsNotRecognised() {
        loginScreen().network("wifi").click("auto_login_button");
        assertTrue(device.describe(), device.describe().contains("LoginAutoStatusFragment"));
        // The retry text must be among the screen's texts, which also serve as the failure
        // message.
        assertTrue(device.texts(), device.texts().contains(App.getApplication().getString("unsuccessful_autologin3_text")));
        device.network("mobile").current(MainActivity.class); // cellular data comes up: the screen retries by itself
    }

    private void fillRegistration(String username) { // in the form's order, from the focused username
        device.type("editText_register_user_username", username)
                .type("editText_register_user_password", "Ivan12345!"); // leaving the username field checks isUniqueUsername
    }

    @Test
    public void registerAMobileNumberAndATakenUsernameIsRefused() {
        loginScreen().click("log_in_with_msisdn_button").click("log_in_registration_text_view");
        device.click(App.getApplication().getString("mobile_convergent"));
        sendCodeTo("38970100009").type("editText_register_user_sms_code", code("38970100009"))
                .click("button_msisdn_verification_code");
        fillRegistration("marko");
        // The taken username is refused when focus leaves the username field inside
        // fillRegistration.
        assertEquals(App.getApplication().getString("username_already_exists"), dialog());
        device.click("OK");
        // Appends up to five digits taken from the clock's nanoseconds modulo 100000, so repeated
        // runs are unlikely to reuse a name that is already registered.
        String name = "ivan" + System.nanoTime() % 100000;
        fillRegistration(name);
        device.type("editText_register_user_confirm_password", "Ivan12345!").type("editText_register_user_email", "ivan@mail.example")
                .type("editText_register_user_first_name", "Ivan").type("editText_register_user_last_name", "Ivanov")
                .click("button_register_user");
        assertEquals(App.getApplication().getString("registration_successful"), dialog());
    }

    @Test
    public void registerAFixedNumberWithTheContractPassword() {
        loginScreen().click("log_in_with_msisdn_button").click("log_in_registration_text_view");
        device.click(App.getApplication().getString("fixed_services"));
        // The code is read from another number's SMS than the fixed number typed, so the test
        // relies on the fixed number's code being sent to that mobile number.
        sendCodeTo("38923200004").type("editText_register_user_sms_code", code("38971200002"))
                .click("button_msisdn_verification_code");
        // After the code, a fixed number needs its contract password before the registration form
        // shows.
        device.type("editTextContractPassword", "4321").click("buttonSendContractPass");
        assertTrue(device.describe(), device.describe().contains("RegisterUserFragment"));
    }

    @Test
    public void recoverThePasswordOfAUsernameOnTheNumber() {
        loginScreen().click("log_in_with_msisdn_button").click("log_in_registration_text_view");
        device.click("forgot_password_text_view");
        sendCodeTo("38970100010").type("editText_register_user_sms_code", code("38970100010"))
                .click("button_msisdn_verification_code");
        // Picks one of the usernames listed for the number by its text and confirms it; the
        // backend then sends the new password by SMS, checked below.
        device.click("vesna").click("button_username_confirmation");
        assertEquals(App.getApplication().getString("txt_reset_password_success"), ShadowToast.getTextOfLatestToast());
        assertTrue(Device.backend().lastSms("38970100010").startsWith("Your new password"));
    }

    /**
     * Clicks the view and returns the data URI of the VIEW intent it started; if no activity was
     * started, next is null and the test errors.
     */
    private String opens(String id) {
        device.find(id).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each opens call
        // sees only what its own click started.
        Intent next = shadowOf(device.current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next.getDataString();
    }

    @Test
    public void shortcutsOpenTheirPagesAndScreens() {
        loginScreen();
        App app = App.getApplication();
        // The expected URIs come from the app's string table rather than literals.
        assertEquals(app.getString("plati_smetka"), opens("open_payment_view"));
        assertEquals(app.getString("prp_registracija"), opens("open_prepaid_registration_view"));
        assertEquals(app.getString("tos"), opens("terms_and_conditions_text_view"));
        device.settle().click("open_stores_blue_layout");
        assertTrue(device.describe(), device.describe().contains("StoreLocatorFragment"));
        // Back from the store locator returns to the login screen, where the menu icon is tapped.
        device.back().click("menu_image_view").click(app.getString("send_request")); // the right-hand drawer's first row
        assertTrue(device.describe(), device.describe().contains("Support"));
    }
}
