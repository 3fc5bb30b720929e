package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.MainActivity;

/**
 * Home pop-up of type "image_banner" (profile banner image and text), "esg_option" (ESG image)
 * or "e_recharge" (a message with a button to the recharge screen). The content is shown as an
 * image when it is a URL, otherwise as text. The pop-up is recorded as shown as soon as it is
 * built, under the same arguments the home screen checks with App.was*Shown.
 */
public class ImageBannerDialog extends DialogFragment {

    private static final String TYPE = "type";
    private static final String CONTENT = "content";
    private static final String TEXT = "text";
    private static final String BUTTON_TEXT = "buttonText";

    public static ImageBannerDialog createImageBannerDialog(String type, String content, String text) {
        return createImageBannerDialog(type, content, text, null);
    }

    /**
     * A non-null buttonText adds a button that opens the recharge screen.
     */
    public static ImageBannerDialog createImageBannerDialog(String type, String content, String text, String buttonText) {
        ImageBannerDialog dialog = new ImageBannerDialog();
        Bundle args = new Bundle();
        args.putString(TYPE, type);
        args.putString(CONTENT, content);
        args.putString(TEXT, text);
        args.putString(BUTTON_TEXT, buttonText);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_image_banner, null);
        Bundle args = requireArguments();
        String type = args.getString(TYPE);
        String content = args.getString(CONTENT, "");
        String text = args.getString(TEXT, "");
        String buttonText = args.getString(BUTTON_TEXT);

        if ("esg_option".equals(type)) {
            App.getApplication().setEsgOptionBannerShown(type);
        } else if ("e_recharge".equals(type)) {
            App.getApplication().setERechargeDialogShown();
        } else {
            App.getApplication().setImageBannerShown(type, content, text);
        }

        ImageView imageView = view.findViewById(R.id.banner_image_view);
        TextView textView = view.findViewById(R.id.banner_text_view);
        // Texts the table lacks come back containing "missing" and are left out.
        String message = "";
        if (content.startsWith("http")) {
            Picasso.get().load(content).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
            if (!content.contains("missing")) message = content;
        }
        if (!text.isEmpty() && !text.contains("missing")) message = message.isEmpty() ? text : message + "\n\n" + text;
        textView.setText(message);
        textView.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);

        View button = view.findViewById(R.id.banner_button);
        button.setVisibility(buttonText != null ? View.VISIBLE : View.GONE);
        ((TextView) button.findViewById(R.id.button_text_view)).setText(buttonText);
        button.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                activity.bottomNavigationMenuView().setSelectedItemId(R.id.navigation_bill);
                activity.switchFragment(new RechargesMakeRechargeFragment());
            }
            dismiss();
        });
        view.findViewById(R.id.close_image_view).setOnClickListener(v -> dismiss());

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
