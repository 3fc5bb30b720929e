/*
 * Shows a single tree notification chosen by a key passed in its arguments. The screen has a title
 * picked from four keyed strings, a body whose placeholder is filled with a percentage, and a
 * remote background image. onCreate reads the key and percentage and at once records the key as
 * shown through App, which the tree screen checks before opening another notification. The close
 * button pops the back stack.
 */
package com.tordarel.ecare.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;

public class DigitalTreeNotificationFragment extends Fragment {

    private ImageView treeNotificationMainWrapper;
    /**
     * Argument keys written by create and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String NOTIFICATION_KEY = "notification";

    private static final String STATUS_PERCENT_KEY = "status_percent";

    private String notificationString;
    private String statusPercent;

    /**
     * Marks the notification as shown as soon as the fragment is created, before any view exists,
     * so it counts as shown even if the user closes the screen straight away.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            notificationString = args.getString(NOTIFICATION_KEY);
            statusPercent = args.getString(STATUS_PERCENT_KEY);
        }
        App.getApplication().setEsgNotificationShown(notificationString);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_digital_tree_notification,null,false);
        treeNotificationMainWrapper = view.findViewById(R.id.tree_notification_background);
        Picasso.get().load(getString("esg_notification_background")).into(target);

        setupClickListeners(view);
        setupTexts(view);
        return view;
    }

    /**
     * notificationString must be non-null here, since equalsIgnoreCase is called on it. Three
     * known keys get their own titles, matched case-insensitively, and any other key gets the
     * generic progress title. The body key is "esg_text_" plus the raw key. Example: a body of
     * "Your tree is at XX%" with statusPercent "40" becomes "Your tree is at 40%".
     */
    private void setupTexts(View v) {

        TextView titleText = v.findViewById(R.id.tree_notification_title);
        titleText.setText(notificationString.equalsIgnoreCase("ongoing_tree") ?
                getString("esg_title_tree_ongoing_tree") :
                notificationString.equalsIgnoreCase("growth_notification")?
                        getString("esg_notification_growth_title") :
                        notificationString.equalsIgnoreCase("planted_notification")?
                        getString("esg_notification_planted_title")
                        : getString("esg_title_tree_progress"));


        TextView bodyText = v.findViewById(R.id.tree_notification_body);
        String notificationBody = getString("esg_text_"+notificationString);

        bodyText.setText(notificationBody.contains("XX%")? notificationBody.replace("XX%", statusPercent+"%") : notificationBody);
    }

    private void setupClickListeners(View v) {
        ImageView closeButton = v.findViewById(R.id.close_button);
        // Pops this screen off the back stack, returning to the screen it replaced; the null check
        // covers clicks after the fragment is detached.
        closeButton.setOnClickListener(view -> {
            if(getFragmentManager() != null){
                getFragmentManager().popBackStack();
            }
        });
    }

    /*********************************************************************************************
     *
     * PICASSO BACKGROUND TARGET
     */

    private final Target target = new Target() {
        // The background bitmap is applied only while a context exists; failed loads leave the
        // layout's own background.
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            if (getContext() != null && getContext().getResources() != null) {
                treeNotificationMainWrapper.setBackground(new BitmapDrawable(getContext().getResources(), bitmap));
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };


    public static DigitalTreeNotificationFragment newInstance() {
        return new DigitalTreeNotificationFragment();
    }

    /**
     * Stores both values as string arguments so onCreate can read them back when the fragment is
     * created.
     */
    public static DigitalTreeNotificationFragment create(String notificationString, String statusPercent) {
        DigitalTreeNotificationFragment fragment = newInstance();
        Bundle bundle = new Bundle();
        bundle.putString(NOTIFICATION_KEY,notificationString);
        bundle.putString(STATUS_PERCENT_KEY, statusPercent);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
