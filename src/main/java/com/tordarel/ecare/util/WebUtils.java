/*
 * Opens a URL in whatever app handles ACTION_VIEW for it, falling back to a toast when none
 * exists.
 */
package com.tordarel.ecare.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.tordarel.ecare.App;

/**
 * Web related utils
 */
public class WebUtils {

    public static void openWebPage(FragmentActivity activity, String url) {
        App application = (App) activity.getApplication();
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            // The message text comes from the App's own string lookup by key, not from Android
            // resources.
            Toast.makeText(activity, application.getString("unable_to_open_web_browser"), Toast.LENGTH_LONG).show();
        }
    }

    private WebUtils() {
    }

}
