/*
 * Shows a dialog at the bottom of the screen that invites the user to create a profile. Each time
 * the dialog is built, it clears the "logged in without username" flag in App and logs a screen
 * view to both the analytics Tracker and FirebaseLogHelper. "Yes" and "No" each log a button press
 * to both. "Yes" then asks LogInActivity to open the registration web view, and "No" just
 * dismisses.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;

public class CreateUsernameDialog extends DialogFragment {

    private Tracker mTracker;

    public static CreateUsernameDialog create() {
        CreateUsernameDialog createUsernameDialog = new CreateUsernameDialog();
        return createUsernameDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_create_username_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        mTracker = App.getApplication().getDefaultTracker();
        // The flag is cleared as soon as the dialog is built, whichever button the user then
        // picks.
        App.getApplication().saveUserLoggedInWithoutUsername(false);

        mTracker.setScreenName("Create_Profile_Banner");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(),"Create_Profile_Banner");
        FirebaseLogHelper.eventStatusEventWithCategory("Create_Profile_Banner", "Before Login");

        TextView dialogTitleText = view.findViewById(R.id.title_text_view);
        dialogTitleText.setText(getString("user_profile"));

        TextView dialogTextDescription = view.findViewById(R.id.user_settings_description_text_view);
        dialogTextDescription.setText(getString("session_expired"));

        TextView yourNumberTextText = view.findViewById(R.id.number_text_text_view);
        // The number label and number value are hidden, because this version of the layout shows
        // no phone number.
        yourNumberTextText.setVisibility(View.GONE);

        TextView yourNumberText = view.findViewById(R.id.number_text_view);
        yourNumberText.setVisibility(View.GONE);

        TextView yesTextView = view.findViewById(R.id.yes_textview);
        yesTextView.setText(getString("yes"));
        yesTextView.setOnClickListener(v -> {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Create_Profile_Banner_YES")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("Create_Profile_Banner_YES");
            FirebaseLogHelper.buttonPressEventWithCategory("Create_Profile_Banner_YES", "Before Login");
            // The dialog is dismissed only when the host is LogInActivity; with any other host,
            // "Yes" leaves the dialog open.
            if(getActivity() != null && getActivity() instanceof LogInActivity) {
                ((LogInActivity)getActivity()).openRegisterUserWebView();
                dismiss();
            }
        });

        TextView noTextView = view.findViewById(R.id.no_textview);
        noTextView.setText(getString("no"));
        noTextView.setOnClickListener(v -> {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Create_Profile_Banner_NO")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("Create_Profile_Banner_NO");
            FirebaseLogHelper.buttonPressEventWithCategory("Create_Profile_Banner_NO", "Before Login");

            dismiss();
        });

        TextView interestedTextView = view.findViewById(R.id.interestedTextView);
        interestedTextView.setText(getString("new_user"));

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout draw its own shape. Gravity anchors
            // the dialog to the bottom centre.
            dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // The view is attached with zero spacing on all sides, so the layout fills the dialog
        // window.
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setInverseBackgroundForced(true);
        return dialog;
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getString(String key) {
        // If the lookup throws, an empty string is shown instead of the text.
        try {
            return App.getApplication().getString(key);
        } catch (Exception e) {
            return "";
        }
    }
}
