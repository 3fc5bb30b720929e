/*
 * Shows a terms-of-service dialog built from a custom layout and reports the user's choice to its
 * target fragment through onActivityResult, using the target request code and RESULT_TOS_ACCEPTED
 * or RESULT_TOS_DECLINED. Before any text is set, the application's language is switched to its
 * current locale and its local string table is rebuilt, so every label comes from that table.
 * Cancelling the dialog counts as declining.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;

public class TosDialog extends DialogFragment {
    /**
     * Passed as the resultCode argument to the target fragment's onActivityResult, with null data;
     * callers set a target with setTargetFragment before showing, since both result paths call
     * getTargetFragment().
     */
    public static final int RESULT_TOS_ACCEPTED     = 0;
    public static final int RESULT_TOS_DECLINED     = 1;

    /**
     * Assigned in onCreateDialog; setViewHandlers and changeTosLanguage both look up children in
     * it, so they run only after the inflate.
     */
    private View mRootView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_tos, null);
        setViewHandlers();

        // Set texts
        changeTosLanguage(App.getApplication().getLocale());

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        // The transparent window background and the zero spacing in setView leave only the custom
        // layout's own background and margins visible.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.setView(mRootView,0,0,0,0);
        alertDialog.setInverseBackgroundForced(true);
        return alertDialog;
    }

    // Dialog was cancelled without choosing
    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside touch sends RESULT_TOS_DECLINED, so the target receives a result
        // on every exit path.
        onTosDeclined();
    }

    private void setViewHandlers() {
        View positiveButton = mRootView.findViewById(R.id.positive_button);
        View negativeButton = mRootView.findViewById(R.id.negative_button);

        positiveButton.setOnClickListener(v -> onTosAccepted());
        negativeButton.setOnClickListener(v -> onTosDeclined());
    }

    private void changeTosLanguage(String language) {
        App application = App.getApplication();
        // Runs before every getString lookup below, so the labels are read after the language
        // switch and string-table rebuild.
        application.changeLanguage(language);
        application.createLocalStrings();

        TextView titleView = mRootView.findViewById(R.id.title);
        TextView messageView = mRootView.findViewById(R.id.message);
        TextView message2View = mRootView.findViewById(R.id.message2);
        View positiveButtonView = mRootView.findViewById(R.id.positive_button);
        Button negativeButton = mRootView.findViewById(R.id.negative_button);

        // toUpperCase() without an argument uses the default locale, which changeTosLanguage has
        // just set to the TOS language.
        titleView.setText(getString("tos_title").toUpperCase());
        messageView.setText(getString("tos_text"));
        message2View.setText(getString("tos_text2"));

        // The positive button is a compound view whose label is its inner button_text_view, while
        // the negative button is a plain Button.
        TextView positiveButtonTextView = positiveButtonView.findViewById(R.id.button_text_view);
        positiveButtonTextView.setText(getString("accept"));
        negativeButton.setText(getString("decline"));
    }

    private void onTosAccepted() {
        // The result goes to the target before dismiss.
        getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_TOS_ACCEPTED, null);
        dismiss();
    }

    private void onTosDeclined() {
        getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_TOS_DECLINED, null);
        dismiss();
    }

    /**
     * Overload taking a String key, which reads the application's local string table instead of
     * Android string resources.
     */
    private String getString(String stringKey) {
        return App.getApplication().getLocalString(stringKey);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Commit the transaction here so a state-loss exception can be caught
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
