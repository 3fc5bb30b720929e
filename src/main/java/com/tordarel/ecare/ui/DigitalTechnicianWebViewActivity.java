/*
 * Shows a web page full screen under a plain title and back arrow, taking the address and title
 * from the "theUrl" and "title" intent extras. The page talks back through a JavaScript object
 * named externalHook. JSInterface parses each posted JSON message and closes the screen when the
 * completion event arrives. WebViewController keeps every link inside this view and hides the
 * progress bar once a load ends with no redirect pending. The progressBar field, set in init, is
 * shared by both inner classes.
 */
package com.tordarel.ecare.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tordarel.ecare.R;

import org.json.JSONObject;

public class DigitalTechnicianWebViewActivity extends AppCompatActivity {
    /**
     * Both start as "". getString("theUrl") yields null when that extra is absent, which the check
     * in init guards against; title keeps "" through the default argument.
     */
    private String theUrl = "", title = "";
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_technician_web_view);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            theUrl = extras.getString("theUrl");
            title = extras.getString("title","");
        }
        // Runs after the extras are read, since it uses title and theUrl.
        init();
    }

    private void init() {
        progressBar = findViewById(R.id.progress_bar);
        // Stays visible until WebViewController sees a finished load, so a missing URL leaves it
        // showing.
        progressBar.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.digital_technician_text_view)).setText(title);
        ((ImageView) findViewById(R.id.back_image_view)).setOnClickListener(view -> onBackPressed());

        LollipopFixedWebView theWebView = findViewById(R.id.webView);
        WebSettings theWebSizze = theWebView.getSettings();
        // JavaScript must be on for the page to call externalHook. Wide viewport with overview
        // mode lays the page out at its own width and zooms out to fit.
        theWebSizze.setJavaScriptEnabled(true);
        theWebSizze.setUseWideViewPort(true);
        theWebSizze.setLoadWithOverviewMode(true);
        theWebSizze.setDomStorageEnabled(true);
        theWebView.setWebViewClient((new WebViewController()));
        theWebView.addJavascriptInterface(new JSInterface(this), "externalHook");
        if (theUrl != null) {
            theWebView.loadUrl(theUrl);
        }
    }

    public class JSInterface {
        Activity mActivity;

        JSInterface(Activity c) {
            mActivity = c;
        }

        // Receives JSON messages from the page; closes the screen when the session completes
        @JavascriptInterface
        public void postMessage(String data) {
            Log.d("DIGITAL_T", "" + data);
            if (progressBar != null) {
                // Bridge methods are called off the UI thread, so the parsing and the close are
                // posted to run on it.
                progressBar.post(() -> {
                    try {
                        // Malformed JSON, a non-string event or any other event is ignored. The
                        // match ignores case, so "Troubleshooting.Session.Completed" closes the
                        // screen too.
                        JSONObject json = new JSONObject(data);
                        if (json.has("event")) {
                            String event = json.getString("event");
                            if (event.equalsIgnoreCase("troubleshooting.session.completed")) {
                                mActivity.onBackPressed();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                });

            }
        }

    }

    public class WebViewController extends WebViewClient {
        boolean loadingFinished = true;
        boolean redirect = false;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            // A new URL arriving while a load is still under way counts as a redirect.
            if (!loadingFinished) {
                redirect = true;
            }
            loadingFinished = false;
            // Loading here and returning true keeps navigation inside this view.
            view.loadUrl(urlNewString);
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("WEB_FR", "onPageStarted:" + url);
            loadingFinished = false;
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After a redirect, the first finished callback only clears the flag; the bar goes
            // away once the target page itself finishes.
            if (!redirect) {
                loadingFinished = true;
                // The bar is hidden whichever URL the page finally lands on.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                redirect = false;
            }

        }
    }
}
