/*
 * Builds the support menu screen. It fills each row's label from App string keys and shows or
 * hides rows by profile settings and by the host activity. Each row gets a click handler. Most
 * handlers send an analytics event and close the host's header menu, then either swap in another
 * fragment through MainActivity or start an activity. onResume logs a screen view and asks the
 * host to set its scroll attributes for this screen. The handlers and onResume cast the host to
 * MainActivity, so the fragment expects to live there.
 */
package com.tordarel.ecare.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.SupportCallOperatorActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;

public class SupportChooseFragment extends Fragment {

    /**
     * Analytics tracker set in onCreate, before the view exists, so onResume and every click
     * handler can use it.
     */
    private Tracker mTracker;

    /**
     * Takes no arguments; all content comes from App and the host activity when the view is built.
     */
    public static SupportChooseFragment create() {
        return new SupportChooseFragment();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The third argument, false, lets the container attach the returned view itself; attaching
        // here too would add it twice.
        View view = inflater.inflate(R.layout.fragment_choose_support, container, false);
        init(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen from a pushed fragment logs another
        // screen view.
        mTracker.setScreenName("Support Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Support Screen");
        // The host changes its own scroll behaviour for this screen, so it must run each time the
        // screen comes back, not only on first creation.
        if (getActivity() != null) ((MainActivity) getActivity()).setChooseSupportScrollAttributes();
    }

    private void init(View view) {
        mTracker = App.getApplication().getDefaultTracker();
        ((TextView) view.findViewById(R.id.title_text_view)).setText(getString("qa"));
        ((TextView) view.findViewById(R.id.title_support_text_view)).setText(getString("qa"));
        ((TextView) view.findViewById(R.id.send_request_support_text)).setText(getString("send_request"));
        ((TextView) view.findViewById(R.id.video_support_text)).setText(getString("btn_video_support"));
        ((TextView) view.findViewById(R.id.help_and_info_support_text)).setText(getString("help_and_info"));
        ((TextView) view.findViewById(R.id.slavco_support_text)).setText(getString("ask_slavco"));

        // The icon view goes to the host only when the host is a MainActivity; under any other
        // host the view is left as inflated.
        ImageView slavchoImg = view.findViewById(R.id.slavco_support_icon);
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setSlavchoImg(slavchoImg);
        }

        ((TextView) view.findViewById(R.id.digital_technician_support_text)).setText(getString("cem_name"));
        view.findViewById(R.id.send_request_support_layout).setOnClickListener((v) -> onSendRequestButtonClicked());
        View videoSupport = view.findViewById(R.id.video_support_layout);
        videoSupport.setOnClickListener((v) -> onVideoSupportButtonClicked());
        // The value App returns for this profile key is passed straight to setVisibility, so it
        // must be one of View.VISIBLE, INVISIBLE or GONE.
        videoSupport.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("7.2"));
        view.findViewById(R.id.help_and_info_support_layout).setOnClickListener((v) -> onHelpAndInfoButtonClicked());
        view.findViewById(R.id.slavco_support_layout).setOnClickListener((v) -> onSlavcoButtonClicked());
        // Starts false so the row stays hidden when there is no activity or the host is not a
        // MainActivity.
        boolean isDigitalTechnicianVisible = false;
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            isDigitalTechnicianVisible = ((MainActivity) getActivity()).isDigitalTechnicianVisible();
        }
        View digitalTechnicianSupport = view.findViewById(R.id.digital_technician_support_layout);
        digitalTechnicianSupport.setVisibility(!isDigitalTechnicianVisible ? View.GONE : View.VISIBLE);
        // The host is checked again at click time because the fragment may have been detached
        // since init ran.
        digitalTechnicianSupport.setOnClickListener((v) -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).onDigitalTechnicianButtonClicked();
        });
        View callSupport = view.findViewById(R.id.call_support_layout);
        callSupport.setOnClickListener((v) -> onCallSupportButtonClicked());
        callSupport.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("9.5"));
        ((TextView) view.findViewById(R.id.call_support_text)).setText(getString("call_contact_centar"));
    }

    private void onSendRequestButtonClicked() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setLabel("QA Presented")
                .setAction("button_press")
                .build());
        FirebaseLogHelper.buttonPressEvent("QA Presented");
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(QuestionAndAnswerSupportFragment.create(), true);
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

    }

    private void onVideoSupportButtonClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            ((MainActivity) getActivity()).replaceFragment(VisualSupportFragment.create(), true);
        }
    }

    private void onHelpAndInfoButtonClicked() {
        // Uri.parse and startActivity sit inside the try, so a link no installed app can open
        // (ActivityNotFoundException) is only printed. The menu close and analytics events have
        // already run by then.
        try {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Help and Info Presented")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("Help and Info Presented");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The web address is the text App returns for the key "support", so changing it needs
            // no code change.
            intent.setData(Uri.parse(getString("support")));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSlavcoButtonClicked() {
        try {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("BM_Support_Chatbot")
                    .setAction("button_press")
                    .build());
            // This event goes through a different helper than the other rows and carries a
            // category argument besides its label.
            FirebaseLogHelper.eventStatusEventWithCategory("BM_Support_Chatbot", "Povekje");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString("slavco_link")));

            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the fragment swaps above, this opens a separate activity, so it sends no analytics
     * events here.
     */
    private void onCallSupportButtonClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            Intent intent = new Intent(getActivity(), SupportCallOperatorActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Looks up text by string key through App, which the Fragment's own getString(int) cannot do,
     * and every label and link above goes through it.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
