package com.tordarel.ecare.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.ui.LockScreenActivity;
import com.tordarel.ecare.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28 security and J34 lock screen, from the start against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {

    static Device login(String user, String password) {
        return new Device().logIn(user, password);
    }

    static Device security(Device d) {
        d.current(MainActivity.class).openSettingsFragment();
        return d.settle().click("security_button");
    }

    /** Types a 4-digit code into the shown LockCodeField, box by box. */
    static void code(Device d, String code) {
        for (int i = 0; i < 4; i++) {
            ((EditText) d.find("lock_code_field_" + (i + 1))).setText(code.substring(i, i + 1));
        }
        d.settle();
    }

    @Test
    public void J28_J34_lockCodeSetAskedOnReturnThirdWrongLogsOut() {
        Device d = security(login("marko", "marko123"));
        d.click("lock_screen_frame");
        assertTrue(d.describe(), d.describe().contains("SettingsLockScreenFragment"));
        code(d, "1234");
        code(d, "1243"); // a mismatch starts over
        assertFalse(App.getApplication().isLockCodeActive());
        code(d, "1234");
        code(d, "1234");
        assertEquals("1234", App.getApplication().getLockCode());

        d.leaveAndReturn();
        d.current(LockScreenActivity.class);
        code(d, "1234");
        d.current(MainActivity.class);

        // changing the code asks for the current one first
        security(d).click("lock_screen_frame");
        d.current(LockScreenActivity.class);
        code(d, "1234");
        assertTrue(d.describe(), d.describe().contains("SettingsLockScreenFragment"));

        d.leaveAndReturn();
        code(d, "0000");
        code(d, "1111");
        d.current(LockScreenActivity.class);
        code(d, "2222");
        assertNull(App.getApplication().getLockCode());
        assertFalse(d.describe(), d.current() instanceof MainActivity);
    }

    @Test
    public void J28_lockCodeRemoved() {
        Device d = security(login("marko", "marko123"));
        App.getApplication().setLockCode("4321");
        d.click("lock_screen_frame");
        code(d, "4321");
        d.click("remove_lock_code_button");
        assertFalse(App.getApplication().isLockCodeActive());
        d.leaveAndReturn();
        d.current(MainActivity.class);
    }

    @Test
    public void J34_lockScreenLinksLeadToLoginScreens() {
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

}
