/*
 * Builds a non-cancelable update prompt from an image URL, a text and a button label passed in the
 * arguments, hiding each part that is empty or contains "missing", and opens the app store when
 * the button is tapped. show adds the dialog through its own transaction and swallows commit
 * failures instead of throwing.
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
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.tordarel.ecare.R;
import com.tordarel.ecare.util.Utils;

public class AppUpdateDialog extends DialogFragment {
    private static final String OPTION_ID_KEY = "optionId";
    private static final String APP_UPDATE_IMAGE_KEY = "appUpdateImage";
    private static final String APP_UPDATE_TEXT_KEY = "appUpdateText";
    private static final String APP_UPDATE_BUTTON_TEXT_KEY = "buttonText";

    /**
     * Delegates unchanged to create.
     */
    public static AppUpdateDialog createAppUpdateDialog(String optionId,String imageUrl, String text,String buttonText) {
        return create(optionId,imageUrl, text,buttonText);
    }

    public static AppUpdateDialog create(String optionID, String imageUrl, String text, String buttonText) {
        AppUpdateDialog f = new AppUpdateDialog();
        Bundle args = new Bundle();
        args.putString(OPTION_ID_KEY, optionID);
        args.putString(APP_UPDATE_IMAGE_KEY, imageUrl);
        args.putString(APP_UPDATE_TEXT_KEY, text);
        args.putString(APP_UPDATE_BUTTON_TEXT_KEY,buttonText);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.app_update_dialog_layout, null);

        Bundle args = getArguments();
        String optionId = args.getString(OPTION_ID_KEY);
        String imageUrl = args.getString(APP_UPDATE_IMAGE_KEY);
        String text = args.getString(APP_UPDATE_TEXT_KEY);
        String buttonText = args.getString(APP_UPDATE_BUTTON_TEXT_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setInverseBackgroundForced(true);

        ImageView imageView = view.findViewById(R.id.app_update_image);
        // An empty URL or one containing "missing" hides the image; otherwise Glide loads it, and
        // only while a context is still attached.
        if (imageUrl.isEmpty() || imageUrl.contains("missing")) {
            imageView.setVisibility(View.GONE);
        } else {
            if (getContext() != null) {
                Glide.with(getContext())
                        .load(imageUrl)
                        .into(imageView);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        TextView textViewInfo = view.findViewById(R.id.app_update_text);
        if (text.isEmpty() || text.contains("missing")) {
            textViewInfo.setVisibility(View.GONE);
        } else {
            textViewInfo.setText(text);
            textViewInfo.setVisibility(View.VISIBLE);
        }

        TextView appUpdateButton = view.findViewById(R.id.app_update_button);
        // The button alone also treats a null label as absent and hides it; the click listener
        // below is attached either way.
        if (buttonText == null || buttonText.isEmpty() || buttonText.contains("missing")) {
            appUpdateButton.setVisibility(View.GONE);
        } else {
            appUpdateButton.setText(buttonText);
            appUpdateButton.setVisibility(View.VISIBLE);
        }

        appUpdateButton.setOnClickListener(view1 -> {
            if (getContext() != null) {
                Utils.openAppStore(getContext());
            }
        });

        AlertDialog dialog = builder.create();
        // The transparent window background lets the inflated layout draw its own shape, and the
        // zero spacing in setView keeps that layout flush with the dialog's edges.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setInverseBackgroundForced(true);
        // Back presses and taps outside the dialog do not dismiss it.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException ignored) {
            ignored.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
