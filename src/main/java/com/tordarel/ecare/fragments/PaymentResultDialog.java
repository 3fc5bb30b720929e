/*
 * Shows the result of a payment as a dialog with a title, a styled description and a close
 * control. create puts both texts in the arguments bundle. onCreateDialog inflates a custom
 * layout, fills it from those arguments and wraps it in an AlertDialog with a transparent window
 * background. show is overridden to add the fragment in its own transaction and swallow any
 * exception that transaction throws, and string lookups fall back to empty text on failure.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.RegularSerifTextView;
import com.tordarel.ecare.util.StringUtils;

public class PaymentResultDialog extends DialogFragment {

    private Tracker mTracker;

    public PaymentResultDialog() {
    }

    public static PaymentResultDialog create(String title, SpannableString desc) {
        PaymentResultDialog infoDialogFragment = new PaymentResultDialog();
        Bundle data = new Bundle();
        data.putString("title", title);
        // putCharSequence keeps the SpannableString's styling spans, which storing it as a plain
        // String would drop.
        data.putCharSequence("desc", desc);
        infoDialogFragment.setArguments(data);
        return infoDialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle data = getArguments();
        String title = null;
        CharSequence desc = null;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.fragment_payment_result_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        TextView titleTextView = root.findViewById(R.id.isPaymentSuccessfulTitleTextView);
        LightTextView descTextView = root.findViewById(R.id.isPaymentSuccessfulDescriptionTextView);

        // Without arguments, the title and description views keep their layout defaults.
        if (data != null) {
            title = data.getString("title");
            desc = data.getCharSequence("desc");
            titleTextView.setText(title);
            descTextView.setText(desc);
        }

        RegularSerifTextView button = root.findViewById(R.id.button_text_view);
        button.setText(StringUtils.toSentenceCase(getString("close")));

        // Dismissal is wired to the backButton view; touching outside the dialog also cancels it
        // because of setCanceledOnTouchOutside below.
        root.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        try {
            // The transparent window background lets the custom layout's own shape show instead of
            // the default dialog frame.
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        alertDialog.setCanceledOnTouchOutside(true);
        // Zero spacing on every side makes the custom layout fill the dialog window.
        alertDialog.setView(root, 0, 0, 0, 0);
        alertDialog.setInverseBackgroundForced(true);

        return alertDialog;
    }

    /**
     * Returning an empty string on failure leaves the button text blank instead of letting the
     * lookup exception escape.
     */
    private String getString (String key){
        try {
            return App.getApplication().getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commit throws IllegalStateException once the host's state has been saved; that exception
        // is caught, so the dialog is then simply not shown.
        FragmentTransaction ft = null;
        try {
            ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
