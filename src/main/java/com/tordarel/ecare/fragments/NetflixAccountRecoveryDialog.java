/*
 * Shows a fixed account-recovery success message in a cancelable alert dialog. Both texts are
 * looked up by key from App when the dialog is created, so callers pass nothing in. create only
 * attaches an empty arguments bundle; callers must still call show, which commits the add
 * transaction and logs any failure instead of throwing.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.BoldSerifTextView;

public class NetflixAccountRecoveryDialog extends DialogFragment {

    public NetflixAccountRecoveryDialog() {
    }

    public static NetflixAccountRecoveryDialog create() {
        NetflixAccountRecoveryDialog fragment = new NetflixAccountRecoveryDialog();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only builds the fragment; it does not display it.
     */
    public static NetflixAccountRecoveryDialog showAccountRecoverySuccessDialog() {
        return NetflixAccountRecoveryDialog.create();
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.netflix_account_recovery_dialog, null);

        BoldSerifTextView titleTextView = view.findViewById(R.id.title_text_view);
        titleTextView.setText(App.getApplication().getString("netflix_recovery_successful_msg_title"));

        TextView messageTextView = view.findViewById(R.id.message_text_view);
        messageTextView.setText(App.getApplication().getString("netflix_recovery_successful_msg"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setInverseBackgroundForced(true);
        AlertDialog alertDialog = builder.create();
        // The transparent window background lets the inflated layout supply the whole look, and
        // the view is set with zero spacing.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.setView(view, 0, 0, 0, 0);
        alertDialog.setInverseBackgroundForced(true);
        // Marks the dialog cancelable, so a back press can dismiss it.
        setCancelable(true);
        return alertDialog;
    }



    /**
     * Adds the fragment with a plain commit; a commit after the state has been saved throws
     * IllegalStateException, which is logged instead of crashing.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
