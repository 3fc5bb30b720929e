/*
 * Shows a promo pop-up for a single option and activates that option through a loader when the
 * user taps activate. create stores the option and a profile type; onCreateDialog picks texts by
 * profile type, shows the current number and wires up the activate button. The activation listener
 * replaces this dialog with an InfoDialog on both success and failure. It first sets
 * dismissWithoutSendingResult, so onDismiss neither reports result code 5 to the target fragment
 * nor logs the no-click event.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;

public class PromoPackageDialog extends DialogFragment {
    public static String PROMO_OPTION = "promoOption";
    public static String PROMO_PACKAGE = "promoPackage";
    /**
     * Result code sent to the target fragment when the dialog closes without handing off to an
     * InfoDialog.
     */
    private static final int PROMO_PACKAGE_DIALOG_REQUEST_CODE = 5;
    public static String PROFILE_TYPE ="profileType";
    private Option option;
    /**
     * Set before this dialog dismisses itself in favour of an InfoDialog, so that onDismiss stays
     * silent.
     */
    private boolean dismissWithoutSendingResult = false;
    private static final int VERIFY_PERMISSIONS_CODE = 4;
    private final static int OK_CODE = 2;
    /**
     * Loader id used for the activation request in this fragment's LoaderManager.
     */
    public static int ACTIVATE_LOADER_ID = 10;
    private ServiceActivationCallback mLoaderActivationCallbacks;
    private String profileType="";
    private Tracker mTracker;
    /**
     * Handles the activation outcome as a later message posted through a new Handler. If no
     * FragmentManager is left, it only dismisses. Otherwise it shows a success text chosen by the
     * app's current profile type, or the failure message.
     */
    ServiceActivationCallback.ServiceActivationListener mListener = ((isSuccessful, statusCode, statusText, message, extra)
            -> new Handler().post(new Runnable() {
        @Override
        public void run() {
            if (getFragmentManager() != null) {
                if (isSuccessful) {
                    showSuccessfulActivationDialog(getString("option_status_set_title"), getString((App.getApplication().getProfileType() == ProfileType.PREPAID
                            ? "text_addon_activation_prepaid_success"
                            : "text_addon_activation_postpaid_success")));
                } else {
                    displayErrorDialogPendingActivation(message);
                }
            } else {
                dismiss();
            }
        }
    }));

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 from a child dialog closes this one.
        if (requestCode == OK_CODE) {
            dismiss();
        }
    }

    /**
     * Closes the host's header navigation menu, casting the host to MainActivity. It then shows
     * the message in an InfoDialog unless one is already showing, and dismisses this dialog
     * quietly. Only mListener calls it, after finding a FragmentManager.
     */
    private void displayErrorDialogPendingActivation(String message){
        if(getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        InfoDialog infoDialog = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
        if (infoDialog != null) return;

        infoDialog = InfoDialog.createVerifyPermission(getString("option_status_set_title"),
                message,
                App.getApplication().getString("ok"),
                VERIFY_PERMISSIONS_CODE);
        // The InfoDialog reports to this dialog's target fragment with code 4.
        infoDialog.setTargetFragment(getTargetFragment(), VERIFY_PERMISSIONS_CODE);
        infoDialog.show(getFragmentManager(), "InfoDialog");
        dismissWithoutSendingResult = true;
        this.dismiss();
    }

    /**
     * Same flow as displayErrorDialogPendingActivation, but showing the success message.
     */
    private void showSuccessfulActivationDialog(String title, String message) {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        InfoDialog infoDialog = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
        if (infoDialog != null) return;
        infoDialog = InfoDialog.createVerifyPermission(getString("option_status_set_title"),
                message,
                App.getApplication().getString("ok"),
                VERIFY_PERMISSIONS_CODE);

        infoDialog.setTargetFragment(getTargetFragment(), VERIFY_PERMISSIONS_CODE);
        infoDialog.show(getFragmentManager(), "InfoDialog");
        // Must come before dismiss so that onDismiss skips the result and the no-click event.
        dismissWithoutSendingResult = true;
        this.dismiss();
    }

    /**
     * Builds the dialog; the option is stored in the arguments as a Serializable.
     */
    public static PromoPackageDialog create(Option promoOption, String profileType){
        PromoPackageDialog fragment = new PromoPackageDialog();
        Bundle args = new Bundle();
        args.putSerializable(PROMO_OPTION, promoOption);
        args.putString(PROFILE_TYPE,profileType);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_promo_package_dialog_layout, null);
        Bundle args = getArguments();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        mTracker = App.getApplication().getDefaultTracker();
        TextView titleTextView = view.findViewById(R.id.title_text_view);
        TextView titleTextViewTwo = view.findViewById(R.id.title_text_view_2);
        TextView promoPackageDescriptionTextView = view.findViewById(R.id.promo_package_description_text_view);
        TextView descriptionTextView = view.findViewById(R.id.description_text_view);
        ImageView backgroundImageView = view.findViewById(R.id.background_image_view);
        ImageView giftImageView = view.findViewById(R.id.gift_image_view);

        // With no arguments, the screen events, the option, the texts and the activate button are
        // all skipped, and the layout is shown as inflated.
        if (args != null) {
            mTracker.setScreenName("G_popup_screen");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            FirebaseLogHelper.screenEvent(getActivity(), "G_popup_screen");

            option = (Option) args.getSerializable(PROMO_OPTION);
            profileType = args.getString(PROFILE_TYPE);

            // Marks the option id as already shown when an option is present.
            if(option!=null){
                App.getApplication().setPromoOptionShown(option.id);
            }

            // Default texts; "fixed" and "prepaid" replace them, while other or null profile types
            // keep them.
            String titleString = getString("text_mb_key_pop_desc");
            String promoDescriptionString = getString("text_mb_key_pop_header");
            String descriptionString = getString("text_popup_addon_desc_pospaid");

            if(profileType!=null) {
                if (profileType.equals("fixed")) {
                    titleString = getString("text_mb_key_fix_desc");
                    promoDescriptionString = getString("text_mb_key_fix_header");
                    descriptionString = getString("text_popup_addon_desc_fix");

                } else if (profileType.equals("prepaid")) {
                    titleString = getString("text_mb_key_prp_desc");
                    promoDescriptionString = getString("text_mb_key_prp_header");
                    descriptionString = getString("text_popup_addon_desc_prepaid");
                }
            }

            titleTextView.setText(titleString);
            promoPackageDescriptionTextView.setText(promoDescriptionString.toUpperCase());
            descriptionTextView.setText(descriptionString);


            // Hides the background image and shows the gift icon instead.
            backgroundImageView.setVisibility(View.GONE);
            giftImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_gift));

            ((TextView) view.findViewById(R.id.number_text_view)).setText(String.format("%s %s",
                    getString("ben_ban"),
                    App.getApplication().getCurrentMsisdn()));

            View yesButton = view.findViewById(R.id.yes_button);
            ((TextView) yesButton.findViewById(R.id.button_text_view)).setText(getString("activate"));
            // Each tap logs the press and then starts activation of the stored option.
            yesButton.setOnClickListener(v -> {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setLabel("G_popup_Activate")
                        .setAction("G_popup_Activate")
                        .build());
                FirebaseLogHelper.buttonPressEvent("G_popup_Activate");

                activatePromoOption(option);
            });

        }
        // The dialog is built even without arguments; a touch outside cancels it, which runs
        // onDismiss.
        AlertDialog promoPackageDialog = dialogBuilder.create();
        promoPackageDialog.setView(view, 0, 0, 0, 0);
        promoPackageDialog.setCanceledOnTouchOutside(true);
        promoPackageDialog.setInverseBackgroundForced(true);

        return promoPackageDialog;
    }

    /**
     * Requests activation with status and shouldEnable set to true and charge set to false.
     * mLoaderActivationCallbacks receives the loader's result and passes it on to mListener.
     */
    private void activatePromoOption(Option option){
        Bundle result = new Bundle();
        result.putString("optionID", option.id);
        result.putBoolean("status", true);
        result.putBoolean("charge", false);
        result.putString("type", option.type);
        result.putString("optionName", option.name);
        result.putBoolean("shouldEnable", true);

        mLoaderActivationCallbacks = new ServiceActivationCallback(getActivity(), LoaderManager.getInstance(this), mListener, false, FirebaseLogHelper.PurchasingOfServicesType.DEFAULT);
        LoaderManager.getInstance(this).initLoader(ACTIVATE_LOADER_ID, result, mLoaderActivationCallbacks);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every close except the InfoDialog hand-off: the target fragment gets result code
        // 5 with no data, and the close is logged as a no-click event.
        if (!dismissWithoutSendingResult) {
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), PROMO_PACKAGE_DIALOG_REQUEST_CODE, null);
            }

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("NewYearPop-up promo_noclick")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("NewYearPop-up promo_noclick");
        }
    }

    @Override
    public void show(@NonNull FragmentManager fragmentManager, @Nullable String tag) {
        try {
            // Adds the fragment with a plain commit; if the transaction throws, the exception is
            // printed and the dialog is not shown.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when the key lookup throws.
     */
    private String getString(String tag){
        String temp = "";
        try {
            temp = App.getApplication().getString(tag);
        }catch (Exception e){
            e.printStackTrace();
        }
        return temp;
    }
}
