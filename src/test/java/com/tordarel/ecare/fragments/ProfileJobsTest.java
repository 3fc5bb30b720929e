/*
 * Robolectric tests that log in with the SecurityJobsTest helpers, open the settings screen from
 * MainActivity and check the personal-information screen. They check the e-mail shown for the
 * user, the PUK shown under security, and that a mistyped contact number is refused. Each step
 * settles before views are read by their resource names.
 */
package com.tordarel.ecare.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Profile: personal information from getProfileInfo and the PUK screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Test
    public void personalInformationAndPuk() {
        Device d = SecurityJobsTest.login("marko", "marko123");
        d.current(MainActivity.class).openSettingsFragment();
        d.settle().click("personal_info_button");
        assertTrue(d.texts(), d.texts().contains("marko@mail.example"));

        // security opens the settings fragment again from the current MainActivity before tapping
        // puk_button, so the personal-information screen need not be closed first.
        SecurityJobsTest.security(d).click("puk_button");
        assertEquals("23456789", ((TextView) d.find("puk_text_view")).getText().toString());
    }

    /** A contact number one digit too long is refused with the reason. */
    @Test
    public void contactNumberTooLongIsRefusedWithTheReason() {
        Device d = SecurityJobsTest.login("marko", "marko123");
        d.current(MainActivity.class).openSettingsFragment();
        d.settle().click("personal_info_button").click("changeContactNumberTextView");
        ((EditText) d.find("paperless_email_edit_text")).setText("701234567");
        // The EMBG boxes stay empty here, yet the expected message is the phone reason,
        // invalid_contact_phone.
        d.click("button_info_dialog_positive");
        assertTrue(d.texts(), d.texts().contains(App.getApplication().getString("invalid_contact_phone")));
    }
}
