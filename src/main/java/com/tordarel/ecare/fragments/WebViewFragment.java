/*
 * Shows a web page inside a fragment, topped either by its own header bar (title text and back
 * button) or by a placeholder view that lets the hosting MainActivity adjust its layout. The URL,
 * header mode, icon and title travel in the arguments Bundle built by getInstance. onCreateView
 * reads them back into fields before init builds the views and starts the load, so the fields hold
 * their defaults until then. A progress bar found in the window's view tree is shown in
 * onActivityCreated in placeholder mode, and WebViewController hides it once a page finishes with
 * no redirect pending.
 */
package com.tordarel.ecare.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.WebView;

public class WebViewFragment extends Fragment {
    /**
     * Bundle keys shared by getInstance and onCreateView; if the two sides disagree, the fragment
     * silently falls back to the field defaults.
     */
    private static final String urlKey = "theUrl";
    private static final String useCustomHeaderKey = "useCustomHeader";
    private static final String iconKey = "icon";
    private static final String titleKey = "title";

    /**
     * Looked up in the window's root view, not this fragment's layout, so it stays null when that
     * tree has no R.id.progress_bar.
     */
    private View progressBar;
    private String theUrl = "";
    private boolean useCustomHeader = true;
    private int icon = 0;
    private String title = "";

    /**
     * Settings go into the arguments Bundle rather than into fields, so they come back through
     * getArguments when the system recreates the fragment.
     */
    public static WebViewFragment getInstance(String theUrl, boolean useCustomHeader, int icon, String title) {
        Bundle args = new Bundle();
        args.putString(urlKey, theUrl);
        args.putString(titleKey, title);
        args.putBoolean(useCustomHeaderKey, useCustomHeader);
        args.putInt(iconKey, icon);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after onCreateView, so useCustomHeader already holds the argument value when it is
     * tested here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (null != view) {
            View rootView = view.getRootView();
            progressBar = rootView.findViewById(R.id.progress_bar);
            // Only placeholder mode turns the bar on; in custom-header mode its visibility is left
            // as it was.
            if (!useCustomHeader) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // root view.
        View rootView = inflater.inflate(R.layout.fragment_web_view, null, false);
        Bundle args = getArguments();
        // With no arguments the defaults stand: empty URL, custom header on, icon 0, empty title.
        // getString(urlKey) has no default, so a Bundle without that key leaves theUrl null.
        if (null != args) {
            theUrl = args.getString(urlKey);
            useCustomHeader = args.getBoolean(useCustomHeaderKey, true);
            icon = args.getInt(iconKey, 0);
            title = args.getString(titleKey, "");
        }
        init(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Must run after the argument fields are set, because both header visibility and the URL to
     * load depend on them.
     */
    private void init(View rootView) {
        View headerPlaceholder = rootView.findViewById(R.id.header_placeholder_view);
        headerPlaceholder.setVisibility(useCustomHeader ? View.GONE : View.VISIBLE);
        if (!useCustomHeader) {
            if (getActivity() instanceof MainActivity) {
                // The callback runs 100 ms later, when getActivity may return null or another
                // activity, so the type is checked again before casting.
                headerPlaceholder.postDelayed(() -> {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity)getActivity()).setBillInfoScrollAttributes();
                    }
                }, 100);
            }
        }
        // Set opposite to the placeholder above, so exactly one of the header bar and the
        // placeholder is visible.
        rootView.findViewById(R.id.header_layout).setVisibility(useCustomHeader ? View.VISIBLE : View.GONE);
        ImageView inboxImageView = rootView.findViewById(R.id.inbox_image_view);
        View inboxImageBackgroundView = rootView.findViewById(R.id.inbox_image_view_backgground);
        View dotView = rootView.findViewById(R.id.inbox_dot_view);
        // The inbox icon, its background and its dot are always hidden; the inbox text view is
        // reused to show the title.
        inboxImageView.setVisibility(View.GONE);
        inboxImageBackgroundView.setVisibility(View.GONE);
        dotView.setVisibility(View.GONE);
        TextView inboxTextView = rootView.findViewById(R.id.inbox_text_view);
        inboxTextView.setText(title);
        ImageView backImageView = rootView.findViewById(R.id.back_image_view);
        // Back taps go to the activity's back handling and are ignored once the fragment has no
        // activity.
        backImageView.setOnClickListener(v -> {
                    if (null != getActivity()) {
                        getActivity().onBackPressed();
                    }
                }
        );

        // The app's own WebView class is used for the view, while the client callbacks below
        // receive android.webkit.WebView. JavaScript and DOM storage are enabled, and wide
        // viewport with overview mode fits pages to the view width.
        WebView mWebView = rootView.findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setWebViewClient(new WebViewController());
        // theUrl is null only when the arguments lacked the URL key; an empty string is still
        // passed to loadUrl.
        if (null != theUrl) {
            mWebView.loadUrl(theUrl);
        }
    }

    /**
     * Uses two flags so the progress bar is hidden only after a load ends with no redirect in
     * flight. Example: a link is tapped, so loadingFinished becomes false. If the page redirects
     * before finishing, the next call sees loadingFinished false and sets redirect. The following
     * onPageFinished only clears redirect, and the one after it hides the bar.
     */
    public class WebViewController extends WebViewClient {
        boolean loadingFinished = true;
        boolean redirect = false;

        /**
         * Loads every navigated URL into the same WebView and returns true, so the WebView does
         * not also start its own load of that URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView web, String url) {
            if (!loadingFinished) {
                redirect = true;
            }
            loadingFinished = false;
            web.loadUrl(url);
            return true;
        }

        /**
         * Marks a load as in progress, which lets a navigation arriving before it finishes count
         * as a redirect.
         */
        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            Log.d("WEB_FR", "onPageStarted:" + url);
            loadingFinished = false;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);
            // A finish that arrives while a redirect is pending is consumed without touching the
            // progress bar.
            if (!redirect) {
                loadingFinished = true;
                if (null != progressBar) {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                redirect = false;
            }
        }
    }
}
