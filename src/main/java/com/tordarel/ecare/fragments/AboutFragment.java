package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.Utils;

public class AboutFragment extends Fragment {
    private ScrollView mainScrollView;
    private OnScrollChangedCallback mCallback;

    private Tracker mTracker;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnScrollChangedCallback throws, because
        // scroll updates are sent only to the host.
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
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the listener is not left on the view tree
        // while the screen is paused.
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.about_layout, null);
        mainScrollView = rootView.findViewById(R.id.main_scroll_view);
        // Runs before setupViews, which reads all of its texts from App by key.
        App.getApplication().createLocalStrings();
        setupViews(rootView);
        return rootView;
    }

    /**
     * Passes each scroll offset of the main scroll view on to the host.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    private void setupViews(View rootView) {
        TextView textView;

        textView = rootView.findViewById(R.id.title_text_view);
        textView.setText(getString("about"));

        LinearLayout linearLayout = rootView.findViewById(R.id.version_layout);
        View separator = rootView.findViewById(R.id.textView_version_separator);

        textView = rootView.findViewById(R.id.textView_version);
        textView.setText(getVersionString());

        textView = rootView.findViewById(R.id.textView_copyright_info);
        textView.setText(getString("copyright_notice"));

        textView = rootView.findViewById(R.id.textView_powered_by);
        textView.setText(getString("powered_by"));

        textView = rootView.findViewById(R.id.textView_tos);
        textView.setText(getString("terms_and_conditions"));
        // OR-ing the flag adds the underline while keeping the paint flags already set.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Any exception, such as ActivityNotFoundException when nothing can open the address, is
        // printed and swallowed, so the tap does not end the screen.
        textView.setOnClickListener(view -> {
            try {
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                }

                Intent i = new Intent(Intent.ACTION_VIEW);
                // The address comes from the string table under the key tos, not from a constant
                // in this class.
                i.setData(Uri.parse(getString("tos")));
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        TextView reportOrSuggestOption = rootView.findViewById(R.id.textView_reportOrSuggest);
        reportOrSuggestOption.setText(getString("review_trigger"));
        reportOrSuggestOption.setPaintFlags(reportOrSuggestOption.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        reportOrSuggestOption.setOnClickListener(view -> {
            // Without a fragment manager, no dialog is shown and no analytics event is sent.
            if (getFragmentManager() != null) {

                ReportBugOrSuggestFeatureDialog reportBugOrSuggestFeatureDialog = ReportBugOrSuggestFeatureDialog.create();
                reportBugOrSuggestFeatureDialog.show(getFragmentManager(), ReportBugOrSuggestFeatureDialog.class.getSimpleName());

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Povekje")
                        .setLabel("Popup Triger")
                        .setAction("Send review")
                        .build());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private String getLocalString(String key) {
        MainActivity activity = (MainActivity) getActivity();
        return App.getApplication().getLocalString(key);
    }

    private String getVersionString() {
        String versionString = Utils.getVersionString(getActivity());
        // An empty version yields an empty string rather than a bare label. Otherwise the label
        // and the version are joined by a space; for example, version 3.2 gives the label text
        // followed by " 3.2".
        return TextUtils.isEmpty(versionString) ? "" : String.format("%s %s", getString("version"), versionString);
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();

        mTracker.setScreenName("About Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "About Screen");

        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports a zero offset immediately, so the host resets to the top state on each resume.
        mCallback.onScrollListener(mainScrollView, 0, 0);
    }
}
