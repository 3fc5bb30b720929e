/*
 * Shows the subscriber's PUK code on a security screen, reading it from the profile info items
 * held by the App object, and sends a screen-view event each time the fragment resumes.
 */
package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.ProfileInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;

public class PukFragment extends Fragment {
    private Tracker mTracker;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.puk_layout, null);
        LinearLayout scrollView = root.findViewById(R.id.main_scroll_view);
        LinearLayout rootLayout = root.findViewById(R.id.puk_layout);
        View separator = root.findViewById(R.id.puk_separator);


        // Runs before the string lookups below.
        App.getApplication().createLocalStrings();
        ((TextView) root.findViewById(R.id.title_text_view)).setText(getString("security"));
        ((TextView) root.findViewById(R.id.puk_title)).setText(getString("puk"));

        TextView puk_num = root.findViewById(R.id.puk_text_view);
        // Scans every profile item. A later matching item with a value overwrites an earlier one,
        // and with no match the view keeps its layout text.
        for (ProfileInfo.ProfileInfoItem item : App.getApplication().getProfileInfo()) {
            if (item.mName.equalsIgnoreCase("txt_my_profile_puk")) {
                if (item.mValue != null) {
                    puk_num.setText(item.mValue);
                }
            }
        }

        // The host activity is cast to MainActivity.
        if(getActivity() != null)
            ((MainActivity) getActivity()).setOnStartScrollAttributes();
        return root;
    }

    /**
     * Exceptions from the lookup are not caught, so they propagate to onCreateView.
     */
    private String getString(String tag){
        return App.getApplication().getString(tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker is fetched here because onCreate runs before onResume, which uses it.
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so each return to the screen counts again.
        mTracker.setScreenName("Puk Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Puk Screen");
    }
}
