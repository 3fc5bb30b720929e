/*
 * Lets the user enter a phone number and step a recharge amount, confirm it, and then opens a
 * payment screen. The amount exists only as text in amountTextView, a number followed by the
 * lowercased "mkd" string, and each handler that needs the number strips that suffix and parses
 * it. Plus and minus change it by 100, and setButtonsWithCurrentAmmount greys out a button at
 * either end. Tapping recharge logs analytics, checks the number and the amount, and shows a
 * yes/no dialog targeted at this fragment; a result code of 0 in onActivityResult then swaps in
 * PaymentFragment. The host must implement OnScrollChangedCallback, which gets scroll offsets
 * between onResume and onPause.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.ValidationUtils;

public class RechargesMakeRechargeFragment extends Fragment {

    /**
     * Argument key written by create and read back in onCreateView.
     */
    private static final String IS_FROM_ACCOUNT_STATUS_KEY = "isFromAccountStatus";

    /**
     * Passed through setTargetFragment to the confirmation dialog; onActivityResult reacts only to
     * this code.
     */
    private static final int CONFIRMATION_DIALOG_REQUEST_CODE = 0;
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;

    private EditText msisdnEditText;
    private TextView amountTextView;
    private String appChosenTheme;
    private ImageView plusButtonIcon;
    private ImageView minusButtonIcon;
    /**
     * Chooses the analytics category and action on a recharge tap, and is passed on to
     * PaymentFragment.
     */
    private boolean isFromAccountStatus;

    private Tracker mTracker;

    private ScrollView mainScrollView;

    private OnScrollChangedCallback mCallback;

    /**
     * Forwards the scroll view's offsets to the host. It is added in onResume and removed in
     * onPause, so it only runs while mCallback is set.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    /**
     * Stores the flag in the argument bundle so it comes back after the framework recreates the
     * fragment.
     */
    public static RechargesMakeRechargeFragment create(boolean isFromAccountStatus) {
        RechargesMakeRechargeFragment makeRechargeFragment = new RechargesMakeRechargeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_FROM_ACCOUNT_STATUS_KEY, isFromAccountStatus);
        makeRechargeFragment.setArguments(bundle);
        return makeRechargeFragment;
    }

    public RechargesMakeRechargeFragment() {
        // The theme is read once here, so setButtonsWithCurrentAmmount styles by the theme current
        // when this instance was built.
        appChosenTheme = App.getApplication().getApplicationTheme();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_recharges_make_recharge, null);

        // With no arguments, as with the plain constructor, the flag stays false.
        if (getArguments() != null) {
            isFromAccountStatus = getArguments().getBoolean(IS_FROM_ACCOUNT_STATUS_KEY);
        }

        // updateViews must run first: it fills the fields that the click handlers and onResume
        // read.
        updateViews(view);
        setViewHandlers(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing at attach time keeps mCallback non-null for as long as the fragment is attached.
        if (context instanceof OnScrollChangedCallback) {
            this.mCallback = (OnScrollChangedCallback) context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment no longer holds the host.
        mCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Adding the listener here is paired with removing it in onPause. The call right after
        // reports a starting offset of 0,0 to the host.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);

        // Each resume resets the amount to 500, so a chosen amount is lost after pause and resume.
        // 500 falls in the middle branch, which re-enables both buttons.
        amountTextView.setText(String.format("%s%s", String.valueOf(500), getString("mkd").toLowerCase()));
        setButtonsWithCurrentAmmount((FrameLayout) getView().findViewById(R.id.plus_button),
                (FrameLayout) getView().findViewById(R.id.minus_button), 500);

        mTracker.setScreenName("Make Recharge Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        FirebaseLogHelper.screenEvent(getActivity(), "Make Recharge Screen");
    }

    @Override
    public void onPause() {
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void clearSelection() {
        // Does nothing before the view exists. Requesting and then clearing focus leaves the field
        // without focus.
        if (isAdded() && msisdnEditText != null) {
            msisdnEditText.requestFocus();
            msisdnEditText.clearFocus();
        }
    }

    private void updateViews(final View view) {
        App app = App.getApplication();
        msisdnEditText = view.findViewById(R.id.msisdn_edit_text);
        if(app.getMsisdn() != null) {
            // Numbers longer than 9 characters are shown with a leading "+". For example, an
            // 11-digit number gets "+" in front, and getMsisdn strips it again before validation.
            if (app.getMsisdn().length() > 9) {
                msisdnEditText.setText("+" + app.getMsisdn());
            } else {
                msisdnEditText.setText(app.getMsisdn());
            }
        }
        msisdnEditText.setHint(getString("msisdn"));

        amountTextView = view.findViewById(R.id.amount_text_view);
        amountTextView.setText(String.valueOf(500) + getString("mkd").toLowerCase());

        View rechargeButton = view.findViewById(R.id.recharge_button);
        TextView rechargeTextView = rechargeButton.findViewById(R.id.button_text_view);
        rechargeTextView.setText(getString("make_recharge_info_text"));

        // The text is split at blank lines: the first paragraph goes to the first TextView and the
        // second to the second. Any further paragraphs are not shown.
        String[] instructionText = getString("text_make_recharge_below_recharge").split("\n\n");
        TextView instructionTextView = view.findViewById(R.id.text_make_recharge_below_recharge);
        if (instructionText.length > 0) {
            instructionTextView.setText(instructionText[0]);
            if (instructionText.length >= 2) {
                TextView instructionTextView2 = view.findViewById(R.id.text_make_recharge_below_recharge2);
                instructionTextView2.setText(instructionText[1]);
            }
        }

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        titleTextView.setText(getString("make_recharge"));

        plusButtonIcon = view.findViewById(R.id.plus_button_icon);
        minusButtonIcon = view.findViewById(R.id.minus_button_icon);
    }

    private void setViewHandlers(View view) {
        View rechargeButton = view.findViewById(R.id.recharge_button);
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String category = isFromAccountStatus ? "Sostojba" : "Nadopolni";
                String action = isFromAccountStatus ? "Status_Recharge PGW_send" : "Recharge_Recharge PGW_send";

                FirebaseLogHelper.buttonPressEventWithCategory(action, category);

                onRechargeClicked();
            }
        });

        final FrameLayout plusButton = view.findViewById(R.id.plus_button);
        final FrameLayout minusButton = view.findViewById(R.id.minus_button);

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parses the shown text, e.g. "500" plus the suffix gives 500, which becomes 600.
                // Any exception is swallowed, so text that doesn't parse leaves the amount and the
                // buttons unchanged.
                try {
                    String amount = amountTextView.getText().toString();
                    amount = amount.replace(getString("mkd").toLowerCase(), "");

                    // Throws NumberFormatException if anything besides digits is left after the
                    // suffix is removed.
                    int amountValue = Integer.valueOf(amount);
                    amountValue += 100;

                    amountTextView.setText(String.format("%s%s", String.valueOf(amountValue), getString("mkd").toLowerCase()));

                    setButtonsWithCurrentAmmount(plusButton, minusButton, amountValue);
                } catch (Exception e) {}
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String amount = amountTextView.getText().toString();
                    amount = amount.replace(getString("mkd").toLowerCase(), "");

                    int amountValue = Integer.valueOf(amount);
                    // No lower bound is checked here. Clicks stop at 100 only because
                    // setButtonsWithCurrentAmmount disables this button once the amount reaches
                    // 100.
                    amountValue -= 100;

                    amountTextView.setText(String.format("%s%s", String.valueOf(amountValue), getString("mkd").toLowerCase()));

                    setButtonsWithCurrentAmmount(plusButton, minusButton, amountValue);
                } catch (Exception e) {}
            }
        });

        // onResume and onPause use this field, so this line must run before the fragment resumes.
        mainScrollView = view.findViewById(R.id.main_scroll_view);
    }

    /**
     * At 1000 or more the plus button is disabled; at 100 or less the minus button is disabled;
     * anything between re-enables both and resets both backgrounds. Each end branch touches only
     * one button and relies on an earlier middle-range call having enabled the other. For example,
     * 900 then plus gives 1000 and disables plus, and minus back to 900 re-enables it. Themes
     * other than the two named change only the enabled state at the ends.
     */
    private void setButtonsWithCurrentAmmount (FrameLayout plusButton, FrameLayout minusButton, int amount) {
        if (amount >= 1000) {
            plusButton.setEnabled(false);
            if (appChosenTheme.equals("LIGHT_THEME")) {
                plusButton.setBackground(getResources().getDrawable(R.drawable.button_gray_shape));
            } else if (appChosenTheme.equals("DARK_THEME")) {
                plusButton.setBackgroundColor(getResources().getColor(R.color.lava_gray));
                plusButtonIcon.setColorFilter(getResources().getColor(R.color.lava_heavy_gray));
            }
        } else if (amount <= 100) {
            minusButton.setEnabled(false);
            if (appChosenTheme.equals("LIGHT_THEME")) {
                minusButton.setBackground(getResources().getDrawable(R.drawable.button_gray_shape));
            } else if (appChosenTheme.equals("DARK_THEME")) {
                minusButton.setBackgroundColor(getResources().getColor(R.color.lava_gray));
                minusButtonIcon.setColorFilter(getResources().getColor(R.color.lava_heavy_gray));
            }
        } else {
            minusButton.setEnabled(true);
            plusButton.setEnabled(true);
            minusButton.setBackground(getResources().getDrawable(R.drawable.xml_black_button));
            plusButton.setBackground(getResources().getDrawable(R.drawable.xml_black_button));
            if (appChosenTheme.equals("DARK_THEME")) {
                plusButtonIcon.clearColorFilter();
                minusButtonIcon.clearColorFilter();
            }
        }
    }

    private void onRechargeClicked() {
        // Stays 0 if parsing fails, so the analytics event is still sent.
        long amountValue = 0;
        try {
            amountValue = Long.valueOf(amountTextView.getText().toString().replace(getString("mkd").toLowerCase(), ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setLabel("Make Recharge Prepaid")
                .setAction("button_press")
                .setValue(amountValue)
                .build());

        FirebaseLogHelper.buttonPressEvent("Make Recharge Prepaid");

        // The number is checked first and the amount second. The confirmation dialog appears only
        // when both pass, and each failure shows its own message.
        if (!ValidationUtils.isMsisdnValid(getMsisdn().replace("+", ""))) {
            InfoDialog dialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("invalid_msisdn"));
            dialog.show(getFragmentManager(), null);
        } else if (!isRechargeAmountValid()) {
            InfoDialog dialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("enter_recharge_amount"));
            dialog.show(getFragmentManager(), null);
        } else {
            DialogFragment dialog = ChoiseDialog.createYesNoDialog(App.getApplication(), getString("make_recharge"), getString("txt_make_recharge_popUp_redirect_message"));
            // Sends the dialog's result back through onActivityResult with
            // CONFIRMATION_DIALOG_REQUEST_CODE.
            dialog.setTargetFragment(this, CONFIRMATION_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONFIRMATION_DIALOG_REQUEST_CODE) {
            // Only result code 0 starts the payment; any other result leaves the screen as it is.
            if (resultCode == 0) {
                initiateRechargeRequest();
            }
        }
    }

    private void initiateRechargeRequest() {
        try {
            String msisdn = getMsisdn();
            // getRechargeAmount handles its own parse failure by showing a dialog and returning
            // "0".
            PaymentFragment paymentFragment = PaymentFragment.create(getRechargeAmount(), null, msisdn, isFromAccountStatus);
            // Navigation is skipped when there is no fragment manager. The back stack entry lets
            // Back return to this screen.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, paymentFragment).addToBackStack(null).commit();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private String getMsisdn() {
        // Reads the field from the current view rather than from the stored field. Without a view
        // it returns "", which fails number validation.
        EditText msisdnEditText = getView() != null ? (EditText) getView().findViewById(R.id.msisdn_edit_text) : null;
        return (msisdnEditText != null) && (msisdnEditText.getText() != null) ? msisdnEditText.getText().toString().replace("+", "") : "";
    }

    private String getRechargeAmount() {
        // If the text does not parse, shows the amount message and returns "0".
        String rechargeAmount = amountTextView.getText().toString().replace(getString("mkd").toLowerCase(), "");
        int amountValue = 0;
        try {
            amountValue = Integer.parseInt(rechargeAmount);
        } catch (NumberFormatException ex) {
            InfoDialog dialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("enter_recharge_amount"));
            dialog.show(getFragmentManager(), null);
        }

        return String.valueOf(amountValue);
    }

    private boolean isRechargeAmountValid() {
        // Validity is decided by ValidationUtils for the "recharge" case, applied to the parsed
        // amount string.
        return ValidationUtils.isAmountToPayValid(getRechargeAmount(), "recharge");
    }

    /**
     * All text on this screen comes from string keys resolved by App, not from Android resource
     * ids.
     */
    private String getString(String resourceKey) {
        App application = App.getApplication();
        return application.getString(resourceKey);
    }
}
