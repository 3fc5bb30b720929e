/*
 * Shows a segment-specific header and one red button per gift Option passed in the arguments. A
 * tap starts an activation loader whose ServiceActivationCallback reports to mListener. That
 * listener posts a step that shows an InfoDialog to the same target fragment and dismisses this
 * dialog with dismissWithoutSendingResult set. Every other way of closing runs onDismiss, which
 * tells the target fragment no gift was chosen.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.util.FirebaseLogHelper;

import java.util.ArrayList;

/**
 * Offers the gift options of a "popup_promo" pop-up, one button each; a tap activates that option
 * for free. The outcome replaces this dialog with an InfoDialog (request code 4 to the target);
 * closing without a choice reports request code 5 to the target, like the other promo dialogs.
 */
public class GiftPopupDialog extends DialogFragment {

    private static final String GIFT_OPTIONS = "giftOptions";
    private static final String PROFILE_TYPE = "profileType";
    /**
     * Used both as the InfoDialog's own code and as the request code it reports to the target
     * fragment.
     */
    private static final int VERIFY_PERMISSIONS_CODE = 4;
    /**
     * Sent as the result code in onDismiss, while the request code is whatever the target was set
     * with.
     */
    private static final int GIFT_POPUP_DIALOG_REQUEST_CODE = 5;
    /**
     * initLoader reuses a loader with this id that already exists, so a second tap while one
     * activation is running does not start another.
     */
    private static final int ACTIVATE_LOADER_ID = 10;

    /**
     * Set only on the activation path, just before dismiss, so onDismiss skips the "closed without
     * choice" report.
     */
    private boolean dismissWithoutSendingResult = false;

    /**
     * Posted because fragment transactions are not allowed inside the loader callback.
     */
    private final ServiceActivationCallback.ServiceActivationListener mListener = (isSuccessful, optionId, reason, message, errorType)
            -> new Handler().post(() -> {
        // The posted step can run after this dialog is detached; in that case nothing is shown.
        if (getFragmentManager() == null) return;
        // The success text depends on the app's current profile type, not on the segment argument;
        // a failure shows the server's message.
        InfoDialog infoDialog = InfoDialog.createVerifyPermission(getString("option_status_set_title"),
                isSuccessful ? getString(App.getApplication().getProfileType() == ProfileType.PREPAID
                        ? "text_addon_activation_prepaid_success" : "text_addon_activation_postpaid_success") : message,
                getString("ok"), VERIFY_PERMISSIONS_CODE);
        // The InfoDialog takes over the target, so its result reaches the same fragment that was
        // waiting for this dialog.
        infoDialog.setTargetFragment(getTargetFragment(), VERIFY_PERMISSIONS_CODE);
        infoDialog.show(getFragmentManager(), "InfoDialog");
        // The flag must be set before dismiss, because dismiss leads to onDismiss, which reads it.
        dismissWithoutSendingResult = true;
        dismiss();
    });

    /**
     * name is the key the caller records the gift as shown under, so it is not needed here.
     */
    public static GiftPopupDialog create(ArrayList<Option> options, String name, String segment) {
        // name is not stored; only the options and the segment go into the arguments.
        GiftPopupDialog dialog = new GiftPopupDialog();
        Bundle args = new Bundle();
        args.putSerializable(GIFT_OPTIONS, options);
        args.putString(PROFILE_TYPE, segment);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_gift_popup, null);
        Bundle args = getArguments();
        String profileType = args != null ? args.getString(PROFILE_TYPE) : null;
        // The same texts per segment as PromoPackageDialog; anything but "fixed" or "prepaid"
        // gets the postpaid ones.
        boolean fixed = "fixed".equals(profileType), prepaid = "prepaid".equals(profileType);
        ((TextView) view.findViewById(R.id.title_text_view)).setText(getString(fixed ? "text_mb_key_fix_desc"
                : prepaid ? "text_mb_key_prp_desc" : "text_mb_key_pop_desc"));
        ((TextView) view.findViewById(R.id.description_text_view)).setText(getString(fixed ? "text_mb_key_fix_header"
                : prepaid ? "text_mb_key_prp_header" : "text_mb_key_pop_header"));
        // Closing with the cross goes through onDismiss and so reports result code 5.
        view.findViewById(R.id.close_image_view).setOnClickListener(v -> dismiss());

        LinearLayout optionsLayout = view.findViewById(R.id.gift_options_layout);
        @SuppressWarnings("unchecked")
        ArrayList<Option> options = args != null ? (ArrayList<Option>) args.getSerializable(GIFT_OPTIONS) : null;
        if (options != null) {
            for (Option option : options) {
                // Inflating against optionsLayout without attaching gives the button LinearLayout
                // params, which makes the MarginLayoutParams cast below valid.
                View button = LayoutInflater.from(getActivity()).inflate(R.layout.item_red_button, optionsLayout, false);
                ((TextView) button.findViewById(R.id.button_text_view)).setText(option.name != null ? option.name.toUpperCase() : "");
                button.setOnClickListener(v -> activateGiftOption(option));
                ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).topMargin = 30;
                optionsLayout.addView(button);
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setView(view, 0, 0, 0, 0);
        // A tap outside also closes the dialog and reports result code 5 through onDismiss.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * The keys ServiceActivationCallback reads, as for the promo dialogs; a gift is not charged.
     */
    private void activateGiftOption(Option option) {
        Bundle args = new Bundle();
        args.putString("optionID", option.id);
        args.putBoolean("status", true);
        args.putBoolean("charge", false);
        args.putString("type", option.type);
        args.putString("optionName", option.name);
        args.putBoolean("shouldEnable", true);
        // The last argument is passed as false and purchases are logged as DEFAULT; the listener
        // is the posted handler above.
        LoaderManager.getInstance(this).initLoader(ACTIVATE_LOADER_ID, args, new ServiceActivationCallback(getActivity(),
                LoaderManager.getInstance(this), mListener, false, FirebaseLogHelper.PurchasingOfServicesType.DEFAULT));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Without a target fragment the close is not reported anywhere.
        if (!dismissWithoutSendingResult && getTargetFragment() != null) {
            // No data Intent is sent; the target learns only that the pop-up closed without a gift
            // being taken.
            getTargetFragment().onActivityResult(getTargetRequestCode(), GIFT_POPUP_DIALOG_REQUEST_CODE, null);
        }
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
