/*
 * Shows a fixed invalid-token notice with one OK button, using the same layout as InfoDialog but
 * with its gray message and negative button hidden. Closing it by the button, a back press or an
 * outside touch ends in onDismiss, which logs out through App and then calls MainActivity.logout
 * or LogInActivity.openLoginFragment, depending on the host. Texts come from App strings through a
 * private lookup that yields "" when the fragment is detached.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.ui.MainActivity;

public class InvalidTokenDialog extends DialogFragment {

    public static final int RESPONSE_CODE_NEGATIVE = 1;
    public static final int RESPONSE_CODE_POSITIVE = 0;

    /**
     * No arguments are set, since every text is fixed in onCreateDialog.
     */
    public static InvalidTokenDialog create() {
        InvalidTokenDialog invalidTokenDialog = new InvalidTokenDialog();
        return invalidTokenDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        try {
            InvalidTokenDialog.this.dismiss();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).logout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Needs an attached activity, because getActivity() is used directly.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.info_dialog_layout, null);
        TextView header = layout.findViewById(R.id.textView_info_dialog_title);
        TextView messageGray = layout.findViewById(R.id.textView_info_dialog_message_gray);
        TextView messageRegular = layout.findViewById(R.id.textView_info_dialog_message);
        View buttonPositive = layout.findViewById(R.id.button_info_dialog_positive);
        Button buttonNegative = layout.findViewById(R.id.button_info_dialog_negative);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());



        header.setText(getString("mcare"));
        // The shared layout's second message line and negative button are hidden, leaving the
        // title, one message and OK.
        messageGray.setVisibility(View.GONE);

        messageRegular.setText(getString("invalid_usertoken"));
        buttonNegative.setVisibility(View.GONE);

        TextView buttonPosText = (TextView) buttonPositive.findViewById
                (R.id.button_text_view);
        buttonPosText.setText(getString("ok"));
        buttonPositive.setVisibility(View.VISIBLE);


        // The button only dismisses; logout happens in onDismiss, as for every other way of
        // closing.
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InvalidTokenDialog.this.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        // The window is null-checked here before its background is cleared.
        if(alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        alertDialog.setView(layout, 0, 0, 0, 0);
        // Outside touches cancel the dialog, which runs onCancel as well as onDismiss.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setInverseBackgroundForced(true);

        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // App-level logout runs first for any host. The host-specific step that follows is skipped
        // for other activity types or when detached, since instanceof is false for null.
        App.getApplication().logout();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).logout();
        } else if (getActivity() instanceof LogInActivity){
            ((LogInActivity) getActivity()).openLoginFragment();
        }
    }

    @Override
    public void show(@NonNull FragmentManager fragmentManager, @Nullable String tag) {
        // Same guarded transaction as InfoDialog.show: if the commit fails, the dialog is not
        // shown and no logout follows.
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(InvalidTokenDialog.this, tag);
            transaction.commit();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Looks up a localized string from the application, or "" when detached
    private String getString(String key) {
        // The check uses the activity but the lookup uses the application, so a detached fragment
        // gets an empty title, message or label.
        if (getActivity() != null) {
            return App.getApplication().getString(key);
        } else {
            return "";
        }

    }
}
