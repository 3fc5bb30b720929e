/*
 * Builds a dialog with a title, a message, a button and an icon. Both the button and the icon call
 * openSlavcoAndDismiss, and the close icon only dismisses. The host may be MainActivity or
 * DigitalTechnicianActivity. Whichever it is receives the icon view through setSlavchoImg, and its
 * openSlavcoSupport is called on tap.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.DigitalTechnicianActivity;
import com.tordarel.ecare.ui.MainActivity;

public class DigitalTechnicianDialog extends DialogFragment {

    public static DigitalTechnicianDialog create() {
        return new DigitalTechnicianDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.digital_technician_dialog_layout, null);


        TextView dialogTitle = view.findViewById(R.id.textView_dialog_title);
        dialogTitle.setText(App.getApplication().getString("cem_withouttoken_1"));

        TextView dialogMessage = view.findViewById(R.id.textView_dialog_message);
        dialogMessage.setText(App.getApplication().getString("cem_withouttoken_2"));

        View slavcoButton = view.findViewById(R.id.dialog_button);
        slavcoButton.setOnClickListener(v -> openSlavcoAndDismiss());

        TextView slavcoButtonTextView = slavcoButton.findViewById(R.id.button_text_view);
        slavcoButtonTextView.setText(App.getApplication().getString("cem_slavco"));

        ImageView closeDialogView = view.findViewById(R.id.close_icon);
        closeDialogView.setOnClickListener(v -> dismiss());

        ImageView slavcoIcon = view.findViewById(R.id.slavco_image_view);
        slavcoIcon.setOnClickListener(v -> openSlavcoAndDismiss());

        // The icon is handed to the host only for these two activity types; other hosts leave it
        // as set in the layout.
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setSlavchoImg(slavcoIcon);
            } else if (getActivity() instanceof DigitalTechnicianActivity) {
                ((DigitalTechnicianActivity) getActivity()).setSlavchoImg(slavcoIcon);
            }
        }

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout draw its own shape.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // The view is attached with zero spacing on all sides, so the layout fills the dialog
        // window.
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setInverseBackgroundForced(true);
        return dialog;
    }

    public void openSlavcoAndDismiss() {
        // When not attached, nothing happens and the dialog stays open. With a host of another
        // type, the dialog is dismissed without opening anything.
        if(getActivity() != null) {
            if(getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).openSlavcoSupport();
            } else if(getActivity() instanceof DigitalTechnicianActivity) {
                ((DigitalTechnicianActivity)getActivity()).openSlavcoSupport();
            }
            dismiss();
        }
    }
}
