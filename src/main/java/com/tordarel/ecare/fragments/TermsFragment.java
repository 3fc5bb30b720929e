/*
 * Shows the terms-of-service text, taken from the app's local string table, in a scroll view. It
 * reports each scroll position to the host activity and logs a screen view to analytics on every
 * resume.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.OnScrollChangedCallback;

public class TermsFragment extends Fragment {
    private Tracker mTracker;
    TextView mTextViewTermsOfService;
    private OnScrollChangedCallback mCallback;
    private ScrollView mainScrollView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checked at attach time because onResume and the scroll listener call mCallback without a
        // null check.
        if (context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final App app = App.getApplication();
        mTracker = app.getDefaultTracker();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.terms_of_service_layout, null);
        mTextViewTermsOfService = view.findViewById(R.id.textView_terms_of_service);
        mainScrollView = view.findViewById(R.id.main_scroll_view);
        // The text is set once each time the view is created.
        changeTosLanguage(App.getApplication().getLocale());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause. The immediate (0,0) report gives the host a
        // starting position before any scroll.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);
        mTracker.setScreenName("TOS Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "TOS Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(
                    mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    private void changeTosLanguage(String locale) {
        // createLocalStrings runs before the read, so tos_text is then looked up in that table
        // through getLocalString.
        App.getApplication().createLocalStrings();
        mTextViewTermsOfService.setText(getString("tos_text"));
    }


    /**
     * Reads from the local string table, whereas getStringTitle reads through App.getString.
     */
    private String getString(String argKey) {
        return App.getApplication().getLocalString(argKey);
    }

    private String getStringTitle(String argKey) {
        return App.getApplication().getString(argKey);
    }
}
