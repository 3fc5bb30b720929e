package com.tordarel.ecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tordarel.ecare.ui.Menu;
import com.tordarel.ecare.ui.StringTable;
import com.tordarel.ecare.util.Encryption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules App keeps for every screen: menu visibility, versions, credentials, texts. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    private static JSONObject item(String order, String hidden, String pp, String rm) throws Exception {
        JSONObject access = new JSONObject();
        for (String p : new String[] {"PP", "BB", "BA", "BM", "RA", "RM", "VB", "VA", "VM"}) {
            access.put(p, "0");
        }
        access.put("PP", pp).put("RM", rm);
        return new JSONObject().put("order", order).put("tag", "t" + order).put("screen", "s")
                .put("isHidden", hidden).put("profileAccess", access).put("menuItem", new JSONArray());
    }

    @Test
    public void menuItemVisibilityFollowsProfileAndHiddenFlag() throws Exception {
        App app = App.getApplication();
        JSONArray root = new JSONArray().put(item("1", "0", "1", "0")).put(item("2", "1", "1", "1"));
        app.setMenu(new Menu(root));
        app.setSessionData("token", "PP", "38970100001", "B1", "E1");
        assertTrue(app.isMenuItemVisibleForCurrentProfile("1"));
        assertFalse(app.isMenuItemVisibleForCurrentProfile("2"));
        assertFalse(app.isMenuItemVisibleForCurrentProfile("9"));
        app.setSessionData("token", "RM", "38971200002", "B2", "E2");
        assertEquals(View.GONE, app.getMenuItemVisibilityForCurrentProfile("1"));
        assertTrue(app.isMasterProfile());
    }

    @Test
    public void versionsAreUpToDateOnlyWhenStored() throws Exception {
        App app = App.getApplication();
        assertFalse(app.isResourceByLanguageVersionUpToDate("3"));
        app.setResourceByLanguageVersion("3");
        assertTrue(app.isResourceByLanguageVersionUpToDate("3"));
        assertFalse(app.isResourceByLanguageVersionUpToDate("4"));
        app.setMenuVersion("7");
        assertFalse("no menu stored yet", app.isMenuVersionUpToDate("7"));
        app.setMenu(new Menu(new JSONArray()));
        assertTrue(app.isMenuVersionUpToDate("7"));
    }

    @Test
    public void savedCredentialsAreEncryptedAndSurviveLogoutOfTheSessionOnly() {
        App app = App.getApplication();
        String saved = Encryption.getDefault("Key", "Salt", new byte[16]).encryptOrNull("marko:marko123");
        assertFalse(saved.contains("marko123"));
        app.saveEncryptedCredentials(saved);
        assertTrue(app.hasSavedCredentials());
        app.setUserCredentials("marko", "marko123", false);
        assertFalse("remember me off drops them", app.hasSavedCredentials());
    }

    @Test
    public void textsFallBackToTheMissingKeyText() throws Exception {
        App app = App.getApplication();
        app.setStringTable(new StringTable(new JSONObject("{\"hello\":\"Hi %s\"}")));
        assertEquals("Hi Ana", app.getString("hello", "Ana"));
        assertEquals("<nope missing>", app.getString("nope"));
        app.clearStringTable();
        assertEquals("<hello missing>", app.getString("hello"));
        assertNull(app.getUserToken());
    }
}
