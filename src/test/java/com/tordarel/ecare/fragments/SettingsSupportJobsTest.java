/*
 * Robolectric tests for the settings and support screens, run through Device against the backend
 * replacement. They cover contact phone and e-mail changes checked against the EMBG's last four,
 * push notifications, marketing and profiling consents, the theme, About, feedback, support
 * tickets and call-back. settings logs in and opens SettingsFragment, and the contact helpers
 * chain the dialog steps from the personal-information screen. Contact tests put the changed value
 * back through the same dialog at their end. nightMode resets AppCompat's static delegates around
 * theme changes.
 */
package com.tordarel.ecare.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.SplashActivity;
import com.tordarel.ecare.util.ConsentUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Contact update, user settings, theme/About/feedback, support hub, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSupportJobsTest {

    /**
     * Looks the key up through App, so assertions compare against the same strings the app shows.
     */
    private static String s(String key) {
        return App.getApplication().getString(key);
    }

    /**
     * Logs in and opens SettingsFragment from MainActivity; settle lets the fragment change finish
     * before the device is returned.
     */
    static Device settings(String user, String password) {
        Device d = new Device().home(user, password);
        d.current(MainActivity.class).openSettingsFragment();
        return d.settle();
    }

    /**
     * A substring match of the key's string against all texts the device shows.
     */
    private static boolean shows(Device d, String key) {
        return d.texts().contains(s(key));
    }

    /** Changes a contact value through the dialog that link opens: the typed value and the EMBG's last four. */
    private static Device contact(Device d, String link, String value, String embg) {
        // Phone and e-mail alike go into the dialog's paperless_email_edit_text field.
        d.click(link).type("paperless_email_edit_text", value);
        // embg needs at least four characters. Each of the first four fills one box,
        // embg_code_field_1 to embg_code_field_4.
        for (int i = 0; i < 4; i++) {
            ((EditText) d.find("embg_code_field_" + (i + 1))).setText(embg.substring(i, i + 1));
        }
        // Settling lets the boxes' input be taken before the positive button submits.
        return d.settle().click("button_info_dialog_positive");
    }

    private static Device contactPhone(Device d, String digits, String embg) {
        return contact(d, "changeContactNumberTextView", digits, embg);
    }

    @Test
    public void contactPhoneChangedAfterTheEmbgCheck() {
        Device d = settings("marko", "marko123").click("personal_info_button");
        // 123 is refused with invalid_contact_phone, and two backs close the message and the
        // dialog before the next attempt.
        contactPhone(d, "123", "0123");
        assertTrue(d.texts(), shows(d, "invalid_contact_phone"));
        d.back().back();
        // 9999 does not match, so the change is refused with e-bill_unsuccessful_activation_info.
        // With 0123 it then succeeds.
        contactPhone(d, "70999888", "9999");
        assertTrue(d.texts(), shows(d, "e-bill_unsuccessful_activation_info"));
        d.back();
        contactPhone(d, "70999888", "0123");
        assertTrue(d.texts(), shows(d, "successful_contact_phone_txt"));
        d.back().back().click("personal_info_button");
        // The screen shows the stored number with 389 in front: 70999888 becomes 38970999888.
        assertEquals("38970999888", ((TextView) d.find("contactNumberTextView")).getText().toString());
        contactPhone(d, "71200002", "0123"); // back as it was
        assertEquals("38971200002", Device.backend().numberValue("38971200002", "contactPhone"));
    }

    @Test
    public void contactEmailChangedAfterARejectedPhoneLeavesThePhone() {
        Device d = settings("marko", "marko123").click("personal_info_button");
        // A phone change refused for its EMBG, then an e-mail change with the right one. The
        // stored phone stays 38971200002 while the e-mail changes.
        contactPhone(d, "70999888", "9999").back();
        contact(d, "changeContactEmailAddressTextView", "marko2@mail.example", "0123");
        assertTrue(d.texts(), shows(d, "successful_contact_email_txt"));
        assertEquals("38971200002", Device.backend().numberValue("38971200002", "contactPhone"));
        assertEquals("marko2@mail.example", Device.backend().numberValue("38971200002", "contactEmail"));
        contact(d.back(), "changeContactEmailAddressTextView", "marko@mail.example", "0123"); // back as it was
    }

    @Test
    public void pushOnSendsTheDeviceTokenOffRemovesIt() throws Exception {
        // Marko starts with push on. Off stops it; on again stores Device.FCM_TOKEN for his
        // number; off again stores an empty token.
        Device d = settings("marko", "marko123").click("user_settings_button").click("user_settings_push_notifications");
        CompoundButton push = (CompoundButton) d.find("activate_option_switch");
        assertTrue(push.isChecked());
        d.click("activate_option_switch");
        assertFalse(App.getApplication().arePushNotificationsEnabled());

        d.click("activate_option_switch");
        assertTrue(push.isChecked());
        assertTrue(App.getApplication().arePushNotificationsEnabled());
        assertEquals(Device.FCM_TOKEN, Device.backend().numberValue("38971200002", "fcmToken"));

        d.click("activate_option_switch");
        assertFalse(App.getApplication().arePushNotificationsEnabled());
        assertEquals("", Device.backend().numberValue("38971200002", "fcmToken"));
    }

    @Test
    public void directMarketingAndProfilingConsents() {
        // Marko starts with SMS on and e-mail off. E-mail is turned on and saved, read back as
        // checked after reopening, then turned off and saved again.
        Device d = settings("marko", "marko123").click("user_settings_button").click("user_settings_direct_marketing");
        CompoundButton email = (CompoundButton) d.find("settings_channel_email_switch");
        assertTrue(((CompoundButton) d.find("settings_channel_sms_switch")).isChecked());
        assertFalse(email.isChecked());
        email.setChecked(true);
        d.click("save_button");
        assertTrue(d.texts(), shows(d, "successful_notification"));
        // Two backs close the message and the channel screen before the row is opened again.
        d.back().back().click("user_settings_direct_marketing");
        email = (CompoundButton) d.find("settings_channel_email_switch");
        assertTrue(email.isChecked());
        email.setChecked(false);
        d.click("save_button").back().back();

        // Profiling yes is saved, and after reopening the screen the chosen view's tag carries
        // ConsentChecked.YES.
        d.click("user_settings_profiling").click("yes_textview");
        assertTrue(d.texts(), shows(d, "successful_notification"));
        d.back().back().click("user_settings_profiling");
        assertEquals(ConsentUtil.ConsentChecked.YES, d.find("yes_textview").getTag());
        d.click("no_textview");
        assertEquals(ConsentUtil.ConsentChecked.YES, d.find("no_textview").getTag());
    }

    /** Sets the night mode without recreating the activities earlier tests left open (AppCompat keeps them statically). */
    private static void nightMode(int mode) throws Exception {
        // setDefaultNightMode applies the mode to the delegates held in the private static field
        // sActivityDelegates. Emptying that collection through reflection first means only the
        // default mode changes.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    @Test
    public void darkThemeKeptAfterRestart_aboutAndFeedback() throws Exception {
        // The mode found at the start is put back after each theme step, so the default ends as it
        // began.
        int before = AppCompatDelegate.getDefaultNightMode();
        Device d = settings("marko", "marko123").click("change_theme_button");
        nightMode(before);
        d.click("dark_theme_button"); // back on SettingsFragment, which applies it
        assertTrue(d.describe(), d.describe().endsWith("SettingsFragment"));
        assertEquals("DARK_THEME", App.getApplication().getApplicationTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // After the mode is reset to unspecified, a fresh SplashActivity reads the stored
        // DARK_THEME and sets MODE_NIGHT_YES again.
        nightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        new Device().launch(SplashActivity.class, null);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        nightMode(before);
        d.click("change_theme_button").click("light_theme_button");
        assertEquals("LIGHT_THEME", App.getApplication().getApplicationTheme());
        nightMode(before);

        d.click("about_button");
        d.find("textView_tos").performClick();
        // outside keeps the intents sent outside the app in order, so the last one is the terms
        // page.
        assertEquals(s("tos"), d.settle().outside.get(d.outside.size() - 1).getDataString());
        d.click("textView_reportOrSuggest").click("sendReportButton"); // no rating: nothing is sent
        assertTrue(d.describe(), d.describe().contains("ReportBugOrSuggestFeatureDialog"));
        // Typing 4 on the rating bar gives the rating that lets the report be sent.
        d.type("rateAppRatingBar", "4").type("suggestFeatureEditText", "More dark screens").click("sendReportButton");
        assertTrue(d.texts(), shows(d, "review_success"));
    }

    @Test
    public void ticketNeedsEveryFieldThenIsSent() {
        Device d = new Device().home("marko", "marko123");
        // Help is reached from the drawer. With the category, name and e-mail but no reason, the
        // send is refused with required_field; after back, the reason is added and the form is
        // sent.
        VaultStreamingTreeTest.menu(d, "Help").click("send_request_support_layout");
        d.click("spinnerCategory").click("Bill");
        assertTrue("the box shows the pick: " + d.texts(), d.texts().contains("  -: Bill\n"));
        d.type("editTextFirstLastName", "Marko Markovski").type("editTextEmail", "marko@mail.example").click("buttonSend");
        assertTrue(d.texts(), shows(d, "required_field"));
        d.back().type("editTextReason", "No internet since morning").click("buttonSend");
        assertTrue(d.texts(), shows(d, "contact_form_sent_success_message"));
    }

    @Test
    public void videoSupportCallBackChatbotAndHelp() {
        Device d = new Device().home("marko", "marko123");
        VaultStreamingTreeTest.menu(d, "Help").click("video_support_layout");
        // The video-support form takes the same three fields as the ticket form and shows the same
        // success message.
        d.type("editTextFirstLastName", "Marko Markovski").type("editTextEmail", "marko@mail.example")
                .type("editTextReason", "A video call about the router, please").click("buttonSend");
        assertTrue(d.texts(), shows(d, "contact_form_sent_success_message"));
        d.back().back();

        // The chatbot row and the help row each open a page outside the app. The chatbot link is
        // therefore second to last in outside and the support page is last.
        d.click("slavco_support_layout").click("help_and_info_support_layout");
        assertEquals(s("slavco_link"), d.outside.get(d.outside.size() - 2).getDataString());
        assertEquals(s("support"), d.outside.get(d.outside.size() - 1).getDataString());

        // call_operator_button dials the prepaid contact centre with ACTION_DIAL and also asks for
        // a call-back.
        d.click("call_support_layout").click("call_operator_button");
        Intent dial = d.outside.get(d.outside.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + s("contact_centar_prepaid"), dial.getDataString());
        d.click("call_operator_button"); // the backend takes one call-back request a number
        assertTrue(d.texts(), shows(d, "drop_call"));
    }
}
