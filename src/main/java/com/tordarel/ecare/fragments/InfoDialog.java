/*
 * Shows a one-button message dialog whose header, message and button label come from arguments
 * that the static factories put in a Bundle. The target request code, set by the caller with
 * setTargetFragment, decides what a button tap does: report a result to the target fragment,
 * switch MainActivity to another fragment, or finish a CoverBenefitActivity. onDismiss reports a
 * result for the codes the button did not already report, so a dialog closed by an outside touch
 * still answers its target. The resultDelivered flag keeps these two paths from both reporting,
 * and show adds the dialog through its own transaction.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.CoverBenefitActivity;
import com.tordarel.ecare.ui.MainActivity;

/**
 * onCreateDialog reads the arguments, activity, window and target fragment directly, so the dialog
 * has to be built by a factory and shown while attached.
 */
@SuppressWarnings("ConstantConditions")
public class InfoDialog extends DialogFragment {
    /**
     * Public because callers pass it as the target request code, and the same value goes back as
     * the result code: request 2 yields onActivityResult(2, 2, null).
     */
    public static final int OK_CODE = 2;

    /**
     * Bundle keys written by the factories and read in onCreateDialog; a key a factory leaves out
     * reads back as null, so only createCoverBenefitDialog yields a close tag.
     */
    private static final String HEADER_KEY = "header";
    private static final String MESSAGE_KEY = "message";
    private static final String BUTTON_TEXT_KEY = "buttonText";
    private static final String RESPONSE_CODE = "responseCode";
    private static final String CLOSE_KEY = "closeTagKey";

    /**
     * Compared against getTargetRequestCode(): 4 and 5, like 2, are echoed back as result codes,
     * while 3, 6 and 16 only drive navigation in the button handler.
     */
    private static final int NET_PROTECT_PORTAL_CODE = 16;
    private final static int RESTART_POS_CODE = 3;
    private final static int RESTART_TARIFF_CHANGE = 6;
    private static final int ERROR_DIALOG_ELIGIBLE_REQUEST_CODE = 5;
    private static final int VERIFY_PERMISSIONS_CODE = 4;

    /**
     * Set when the button has already called onActivityResult, so that onDismiss skips its own
     * report.
     */
    private boolean resultDelivered;


    public InfoDialog() { }

    public static InfoDialog createVerifyPermission(final String header, final String message, final String buttonTag, int responseCode) {
        InfoDialog infoDialog = new InfoDialog();
        Bundle args = new Bundle();
        args.putString(HEADER_KEY, header);
        args.putString(MESSAGE_KEY, message);
        args.putString(BUTTON_TEXT_KEY, buttonTag);
        args.putInt(RESPONSE_CODE, responseCode);
        infoDialog.setArguments(args);
        return infoDialog;
    }

    /**
     * The label is the application's "ok" string, and a non-null closeTag makes the button finish
     * a hosting CoverBenefitActivity.
     */
    public static InfoDialog createCoverBenefitDialog(final String header, final String message, final String closeTag) {
        InfoDialog infoDialog = new InfoDialog();
        Bundle args = new Bundle();
        args.putString(HEADER_KEY, header);
        args.putString(MESSAGE_KEY, message);
        args.putString(BUTTON_TEXT_KEY, App.getApplication().getString("ok"));
        args.putString(CLOSE_KEY,closeTag);
        infoDialog.setArguments(args);
        return infoDialog;
    }

    /**
     * When paired with request code 16, this gives the wrap-content button and the switch to
     * PurchasingOfServicesFragment.
     */
    public static InfoDialog createNetProtectDialog(final String header, final String message) {
        InfoDialog infoDialog = new InfoDialog();
        Bundle args = new Bundle();
        args.putString(HEADER_KEY, header);
        args.putString(MESSAGE_KEY, message);
        args.putString(BUTTON_TEXT_KEY, App.getApplication().getString("Dopolnitelni_paketi_btn"));
        infoDialog.setArguments(args);
        return infoDialog;
    }

    public static InfoDialog create(String header, String message, String buttonTag) {
        InfoDialog infoDialog = new InfoDialog();
        Bundle args = new Bundle();
        args.putString(HEADER_KEY, header);
        args.putString(MESSAGE_KEY, message);
        args.putString(BUTTON_TEXT_KEY, buttonTag);
        infoDialog.setArguments(args);
        return infoDialog;
    }

    /**
     * Casts the Application to App, so only the app's own Application instance is accepted; its
     * "ok" string becomes the label.
     */
    public static InfoDialog createInfoDialog(Application context, String header, String message){
        App application = (App)context;
        return InfoDialog.create(header,message,application.getString("ok"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String header = args.getString(HEADER_KEY);
        String message = args.getString(MESSAGE_KEY);
        String buttonText = args.getString(BUTTON_TEXT_KEY);
        String closeTag = args.getString(CLOSE_KEY);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent and attached later through setView with zero spacing.
        View layout = inflater.inflate(R.layout.info_dialog_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setInverseBackgroundForced(true);

        TextView headerText = layout.findViewById(R.id.textView_info_dialog_title);
        TextView messageText = layout.findViewById(R.id.textView_info_dialog_message);
        View buttonPositive = layout.findViewById(R.id.button_info_dialog_positive);
        buttonPositive.setVisibility(View.VISIBLE);
        TextView buttonPosText = buttonPositive.findViewById(R.id.button_text_view);
        headerText.setText(header);
        messageText.setText(message);
        buttonPosText.setText(buttonText);
        // For request code 16, the button's params are replaced so it wraps its content.
        if(getTargetRequestCode() == NET_PROTECT_PORTAL_CODE){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonPositive.setLayoutParams(layoutParams);
        }
        // The checks are not chained with else, but a request code matches at most one of them,
        // while the close-tag check can combine with any. For example, code 3 from MainActivity
        // opens PurchasingOfServicesFragment and then dismisses.
        buttonPositive.setOnClickListener(v -> {
            // dismiss() below triggers onDismiss, which does not report OK_CODE again once the
            // button has delivered it.
            if(getTargetRequestCode() == OK_CODE) {
                resultDelivered = true;
                getTargetFragment().onActivityResult(getTargetRequestCode(), OK_CODE, null);
            }
            if(getTargetRequestCode() == RESTART_POS_CODE){
                PurchasingOfServicesFragment fragment = new PurchasingOfServicesFragment();
                if(getActivity()!=null&&getActivity() instanceof MainActivity)
                    ((MainActivity)getActivity()).switchFragment(fragment);
            }
            // Besides switching fragments, this also selects the packages item in the bottom
            // navigation.
            if(getTargetRequestCode() == RESTART_TARIFF_CHANGE){
                AccountStatusFragment accountStatusFragment = new AccountStatusFragment();
                if(getActivity()!=null&&getActivity() instanceof MainActivity){
                    ((MainActivity)getActivity()).switchFragment(accountStatusFragment);
                    ((MainActivity)getActivity()).bottomNavigationMenuView().setSelectedItemId(R.id.navigation_packages);
                }
            }
            // Not reported again from onDismiss, as with OK_CODE.
            if(getTargetRequestCode() == VERIFY_PERMISSIONS_CODE){
                resultDelivered = true;
                getTargetFragment().onActivityResult(getTargetRequestCode(), VERIFY_PERMISSIONS_CODE, null);
            }
            // Same switch as code 3, plus selecting the packages item.
            if (getTargetRequestCode() == NET_PROTECT_PORTAL_CODE) {
                PurchasingOfServicesFragment fragment = new PurchasingOfServicesFragment();
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).switchFragment(fragment);
                    ((MainActivity) getActivity()).bottomNavigationMenuView().setSelectedItemId(R.id.navigation_packages);
                }
            }
            // Only the presence of a close tag is checked, not its value.
            if (closeTag != null && getActivity() != null && getActivity() instanceof CoverBenefitActivity) {
                getActivity().finish();
            }

            // Every tap ends here, including code 5, which the button does not handle itself:
            // request 5 falls through to dismissal, and onDismiss then reports onActivityResult(5,
            // 5, null).
            InfoDialog.this.dismiss();
        });

        AlertDialog alertDialog = builder.create();
        // Clears the window background so that only the inflated layout's own background shows.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.setView(layout, 0, 0, 0, 0);
        // An outside touch closes the dialog through onDismiss alone, so codes 2, 4 and 5 are
        // still reported, but no navigation for 3, 6 or 16 happens.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setInverseBackgroundForced(true);

        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports only when a target is set and the button has not already reported; codes 3, 6
        // and 16 produce no result here.
        if (getTargetFragment() != null && !resultDelivered) {
            if(getTargetRequestCode() == VERIFY_PERMISSIONS_CODE){
                getTargetFragment().onActivityResult(getTargetRequestCode(), VERIFY_PERMISSIONS_CODE, null);
            }else if(getTargetRequestCode() == OK_CODE){
                getTargetFragment().onActivityResult(getTargetRequestCode(), OK_CODE, null);
            }else if(getTargetRequestCode() == ERROR_DIALOG_ELIGIBLE_REQUEST_CODE){
                getTargetFragment().onActivityResult(getTargetRequestCode(),ERROR_DIALOG_ELIGIBLE_REQUEST_CODE,null);
            }
        }
        super.onDismiss(dialog);
    }

    // Adds the dialog through a plain transaction; failures (e.g. after state save) are only logged
    @Override
    public void show(@NonNull FragmentManager fragmentManager, @Nullable String tag) {
        // If the commit fails, the dialog never appears and no result reaches the target.
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(InfoDialog.this, tag);
            transaction.commit();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
