/*
 * Builds an alert dialog with a header, up to three messages cut from one semicolon-separated
 * string, and a single button, and reports outcomes to a target fragment through onActivityResult.
 * create stores the texts in the arguments bundle, and onCreateDialog reads them back. Pressing
 * the button sends a result chosen by whether negative button text was supplied, and onDismiss
 * sends another result chosen by the target request code. Without a target fragment set by the
 * caller, no results are delivered and the dialog just closes.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tordarel.ecare.R;

public class MultipleConflictsDialog extends DialogFragment {

    private static final String BUTTON_TEXT_KEY = "buttonText";
    /**
     * Used in onDismiss both as the request code that is checked and as the result code that is
     * sent back.
     */
    public static final int OK_CODE = 2;
    private static final int RESTART_POS_CODE = 3;
    private static final int VERIFY_PERMISSIONS_CODE = 4;
    private static final int ERROR_DIALOG_ELIGIBLE_REQUEST_CODE = 5;
    private static final int RESTART_TARIFF_CHANGE = 6;

    public MultipleConflictsDialog() {}

    private static final String RESPONSE_CODE = "responseCode";
    private static final String HEADER_KEY = "header";
    private static final String MESSAGE_KEY = "message";
    private static final String NEGATIVE_BUTTON_TEXT_KEY = "negativeButtonText";
    public static final int RESPONSE_CODE_POSITIVE = 0;
    public static final int RESPONSE_CODE_NEGATIVE = 1;

    /**
     * Texts are stored as given; a null negativeButtonText later makes the button report
     * RESPONSE_CODE_NEGATIVE.
     */
    public static MultipleConflictsDialog create(Application application, String message, String header, String buttonText, String negativeButtonText) {
        MultipleConflictsDialog fragment = new MultipleConflictsDialog();
        Bundle bundle = new Bundle();
        bundle.putString(HEADER_KEY, header);
        bundle.putString(MESSAGE_KEY, message);
        bundle.putString(BUTTON_TEXT_KEY, buttonText);
        bundle.putString(NEGATIVE_BUTTON_TEXT_KEY, negativeButtonText);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        String header = bundle.getString(HEADER_KEY);
        String message = bundle.getString(MESSAGE_KEY);
        String buttonText = bundle.getString(BUTTON_TEXT_KEY);
        String negativeButtonText = bundle.getString(NEGATIVE_BUTTON_TEXT_KEY);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.multiple_conficts_dialog_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setInverseBackgroundForced(true);

        String delims = ";";
        // String.split drops trailing empty tokens and the loop fills at most three views.
        // Example: "A;B" shows the first two messages and the first separator; "A;" yields one
        // token; "A;B;C;D" shows only A, B and C.
        String[] arrayToken = message.split(delims);

        TextView dialogTitle = view.findViewById(R.id.textView_info_dialog_title);
        dialogTitle.setText(header);

        TextView dialogMessage = view.findViewById(R.id.textView_info_dialog_message);
        TextView dialogMessage2 = view.findViewById(R.id.textView_info_dialog_message_2);
        TextView dialogMessage3 = view.findViewById(R.id.textView_info_dialog_message_3);
        View separator1 = view.findViewById(R.id.textView_info_dialog_separator_1);
        View separator2 = view.findViewById(R.id.textView_info_dialog_separator_2);

        // Set the first message, the second message, the third message
        for (int i = 0; i < arrayToken.length; i++){

            if (i == 0){
                dialogMessage.setText(arrayToken[0]);
                dialogMessage.setVisibility(View.VISIBLE);
            }

            if (i == 1){
                dialogMessage2.setText(arrayToken[1]);
                dialogMessage2.setVisibility(View.VISIBLE);
                separator1.setVisibility(View.VISIBLE);
            }

            if (i == 2){
                dialogMessage3.setText(arrayToken[2]);
                dialogMessage3.setVisibility(View.VISIBLE);
                separator2.setVisibility(View.VISIBLE);
            }
        }


        View positiveButton = view.findViewById(R.id.button_info_dialog_positive);
        positiveButton.setVisibility(View.VISIBLE);
        TextView positiveButoonText = positiveButton.findViewById(R.id.button_text_view);
        positiveButoonText.setText(buttonText);
        // Dismisses first, then sends a result. With no negative text, the result is
        // RESPONSE_CODE_NEGATIVE with no intent. Otherwise it is RESPONSE_CODE_POSITIVE with an
        // intent that carries all the arguments, so the target can read the texts back.
        positiveButton.setOnClickListener(v -> {
            dismiss();
            if (negativeButtonText == null) {
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), RESPONSE_CODE_NEGATIVE, null);
                }
            } else {
                if (getTargetFragment() != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtras(bundle);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), RESPONSE_CODE_POSITIVE, resultIntent);
                }
            }
        });


        AlertDialog alertDialog = builder.create();
        // The transparent window background and zero view spacing leave all visuals to the
        // inflated layout.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.setView(view, 0, 0, 0, 0);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setInverseBackgroundForced(true);
        return alertDialog;
    }

    /**
     * Runs on any dismissal, including an outside tap or the button, so a target with one of these
     * request codes can get both the button result and this one. Request codes 4, 2 and 5 are
     * echoed back as the result code; any other code sends nothing from here.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {

        if (getTargetFragment() != null) {

            if (getTargetRequestCode() == VERIFY_PERMISSIONS_CODE) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), VERIFY_PERMISSIONS_CODE, null);
            } else if (getTargetRequestCode() == OK_CODE) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), OK_CODE, null);
            } else if (getTargetRequestCode() == ERROR_DIALOG_ELIGIBLE_REQUEST_CODE) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), ERROR_DIALOG_ELIGIBLE_REQUEST_CODE, null);
            }
        }
        // The base class is called after the callbacks, so its dismissal handling comes last.
        super.onDismiss(dialog);
    }

    /**
     * Adds the fragment with a plain commit; a failing commit is logged and the dialog is not
     * shown.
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
