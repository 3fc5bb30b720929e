/*
 * Shows a payment dialog where the user picks which open bill, or the whole open debt, to pay,
 * then hands the chosen amount to the payment screen. The create factory packs the beneficiary id,
 * open amount, invoice id, bill list and source flag into arguments, and onCreate unpacks them.
 * onCreateDialog inflates the layout and updateViews fills it. With several bills, a pay-all row
 * and one row per bill act as mutually exclusive choices, and each choice writes both the total
 * text view and mInvoiceId. The pay button reads the amount back from that total text, rounds and
 * validates it, and then replaces the screen with PaymentFragment.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Bill;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.Utils;
import com.tordarel.ecare.util.ValidationUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class BillInfoMakePaymentBenFragmentDialog extends DialogFragment {

    /**
     * Argument key for the beneficiary id. benId stays empty when no arguments bundle exists, and
     * updateViews then hides the description line.
     */
    private static String BEN_ID = "benId";
    private String benId = "";

    /**
     * OPEN_AMOUNT_KEY is also used as a string-resource key for the dialog title in updateViews,
     * so renaming it changes both.
     */
    private static final String OPEN_AMOUNT_KEY = "open_amount";
    private static final String INVOICE_ID_KEY = "invoice_id";
    private static final String BILLS_KEY = "bills";
    private static final String IS_FROM_ACCOUNT_STATUS_KEY = "isFromAccountStatus";
    /**
     * Raw open amount text. Every use parses it with Double.valueOf and falls back to showing the
     * string as given when parsing fails.
     */
    private String mOpenAmount;
    /**
     * Starts from the arguments and is overwritten by whichever row is selected. The last value
     * written is the one sent to PaymentFragment.
     */
    private String mInvoiceId;
    private ArrayList<Bill> bills;
    private boolean isFromAccountStatus;

    private static final int CONFIRMATION_DIALOG_REQUEST_CODE = 0;
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;

    /**
     * Set in onCreate and used in onResume, so onCreate must run first.
     */
    private Tracker mTracker;

    /**
     * Shows the amount as "<number> <currency>". Its text is the only source of the amount that
     * onPayButtonClicked sends.
     */
    private TextView totalAmountTextView;
    /**
     * Holds the checkbox of every selectable row, pay-all included, identified by tag. Selecting
     * one row unchecks all the others.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * Enabled only by tapping a row's image or in the single-bill case. It starts disabled.
     */
    private View payButton;

    /**
     * Builds the fragment through arguments rather than constructor fields, so Android can
     * recreate it with the same data. The bill list is stored as a Serializable.
     */
    public static BillInfoMakePaymentBenFragmentDialog create(String benId, String openAmount, String invoiceId, ArrayList<Bill> bills, boolean isFromAccountStatus) {
        BillInfoMakePaymentBenFragmentDialog fragment = new BillInfoMakePaymentBenFragmentDialog();
        Bundle args = new Bundle();
        args.putString(BEN_ID, benId);
        args.putString(OPEN_AMOUNT_KEY, openAmount);
        args.putString(INVOICE_ID_KEY, invoiceId);
        args.putSerializable(BILLS_KEY, bills);
        args.putBoolean(IS_FROM_ACCOUNT_STATUS_KEY, isFromAccountStatus);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads back every value that create stored, and takes the shared analytics tracker from the
     * application.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        App application = App.getApplication();
        mTracker = application.getDefaultTracker();

        if (getArguments() != null) {
            benId = getArguments().getString(BEN_ID);
            mOpenAmount = getArguments().getString(OPEN_AMOUNT_KEY);
            mInvoiceId = getArguments().getString(INVOICE_ID_KEY);
            bills = (ArrayList<Bill>) getArguments().getSerializable(BILLS_KEY);
            isFromAccountStatus = getArguments().getBoolean(IS_FROM_ACCOUNT_STATUS_KEY);
        }
    }

    /**
     * Reports a screen view to both analytics channels each time the dialog resumes, not only on
     * first display.
     */
    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Make Payment Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(),"Make Payment Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Wraps the inflated layout in a plain AlertDialog with no title or buttons. The window
     * background is made transparent so the layout's own transparent area and card show through.
     * Tapping outside cancels the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the view is attached to the dialog only later,
        // through setView.
        View v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_bill_info_make_payment, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Runs before the dialog is created so that all fields and listeners are ready when it
        // shows.
        updateViews(v);

        AlertDialog alert = builder.create();
        if (alert.getWindow() != null)
            alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The zero spacing removes the dialog's default padding around the custom view.
        alert.setView(v, 0, 0, 0, 0);
        alert.setCanceledOnTouchOutside(true);
        alert.setInverseBackgroundForced(true);
        return alert;
    }

    /**
     * Fills every view and wires the listeners. The decimal format keeps the default locale but
     * forces '.' as the separator and '0' as the zero digit, and it has no grouping. So 1234.567
     * becomes "1234.6" and 5 becomes "5.0".
     */
    private void updateViews(View v) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setZeroDigit('0');
        final DecimalFormat format = new DecimalFormat("######0.0", otherSymbols);

        TextView titleAmountTextView = v.findViewById(R.id.amount_title_text_view);
        titleAmountTextView.setText(getString(OPEN_AMOUNT_KEY));

        LightTextView amoundDescLightTextView = v.findViewById(R.id.amount_desc_text_view);
        // An empty beneficiary id hides the "for" line instead of showing a label with nothing
        // after it.
        if (!benId.isEmpty()) {
            amoundDescLightTextView.setText(getString("for_txt") + " " + benId);
        } else {
            amoundDescLightTextView.setVisibility(View.GONE);
        }

        TextView amountTextView = v.findViewById(R.id.amount_text_view);
        // An open amount that does not parse, such as "1234,5", is shown exactly as passed,
        // followed by the currency.
        try {
            double openAmount = Double.valueOf(mOpenAmount);
            amountTextView.setText(String.format("%s %s", format.format(openAmount), getString("mkd").toLowerCase()));
        } catch (Exception e) {
            e.printStackTrace();
            amountTextView.setText(String.format("%s %s", String.valueOf(mOpenAmount), getString("mkd").toLowerCase()));
        }
        // Taps on the outer layout and on the transparent area both close the dialog.
        v.findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final View transparentLayout = v.findViewById(R.id.transparent_layout);
        transparentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView totalAmountTextViewDesc = v.findViewById(R.id.total_amount_desc_text_view);
        totalAmountTextViewDesc.setText(getString("total_amount_for_payment_txt"));

        // This listener does nothing, but it makes the white card clickable. The card then takes
        // taps on itself instead of letting them reach the closing layouts behind it.
        v.findViewById(R.id.white_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        totalAmountTextView = v.findViewById(R.id.total_amount_text_view);
        // The total starts at "0.0" plus the currency until a row is selected, or until the
        // single-bill case sets it.
        totalAmountTextView.setText(String.format("%s %s", format.format(0), getString("mkd").toLowerCase()));

        View divider = v.findViewById(R.id.divider_view);

        final View openAmountLayout = v.findViewById(R.id.open_amount_layout);
        final View totalAmountLayout = v.findViewById(R.id.total_amount_layout);
        final View payButtonFrame = v.findViewById(R.id.pay_button_frame);
        payButton = v.findViewById(R.id.pay_button);
        ((TextView) payButton.findViewById(R.id.button_text_view)).setText(getString("pay"));
        // Logs the press under a status or bills category chosen by isFromAccountStatus, then
        // starts the amount check.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseLogHelper.buttonPressEventWithCategory(isFromAccountStatus ? "Status_Bill_finish payment" :
                        "Bills_Bill_finish payment", isFromAccountStatus ? "Sostojba" : "Smetki");
                onPayButtonClicked();
            }
        });
        // Stays disabled until a row image is tapped. The single-bill branch enables it directly.
        // With an empty bill list nothing enables it.
        payButton.setEnabled(false);
        final ScrollView scrollView = v.findViewById(R.id.scroll_bills);


        // Cancel button
        View cancelView = v.findViewById(R.id.cancel_button);
        // Logs a quit event under the same category scheme as the pay button, then closes the
        // dialog.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseLogHelper.buttonPressEventWithCategory(isFromAccountStatus ? "Status_Bill_finish payment_quit" : "Bills_Bill_finish payment_quit",isFromAccountStatus?"Sostojba":"Smetki");

                dismiss();
            }
        });

        final LinearLayout billsContainer = v.findViewById(R.id.bills_container);

        // Caps the bill list's height on each layout pass. The cap is the transparent area minus
        // the open-amount, total and pay-button sections, minus a 50 px margin. For example, 1800
        // − 300 − 200 − 250 − 50 = 1000, so a list measured at 1200 is set to 1000. The next pass
        // measures 1000, which is not above the cap, so the resizing stops. The cast requires the
        // scroll view's parent to be a ConstraintLayout.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int dividerViewHeight = 1;
                final int heightNeeded =
                        transparentLayout.getMeasuredHeight()
                                - openAmountLayout.getMeasuredHeight()
                                - totalAmountLayout.getMeasuredHeight()
                                - payButtonFrame.getMeasuredHeight()
                                - dividerViewHeight * 50;
                if (scrollView.getMeasuredHeight() > heightNeeded) {
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) scrollView.getLayoutParams();
                    lp.height = heightNeeded;
                    scrollView.setLayoutParams(lp);
                }
            }
        });

        // Adds the pay-all row before the bill rows, so it is shown on top and sits first in
        // checkBoxes.
        if (bills.size() > 1) {
            addPayAllOption(billsContainer);
            for (final Bill bill : bills) {
                View billToPayView = getActivity().getLayoutInflater().inflate(R.layout.item_make_payment, null);
                final CheckBox checkBox = billToPayView.findViewById(R.id.bill_to_pay_checkbox);
                // The bill id becomes the tag used to tell rows apart. Bills that share an id do
                // not uncheck each other.
                checkBox.setTag(bill.mBillId);
                checkBoxes.add(checkBox);
                final ImageView checkBoxImageView = billToPayView.findViewById(R.id.bill_to_pay_checkbox_image_view);
                checkBoxImageView.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                checkBox.setChecked(false);

                // The other rows are unchecked before this row writes the total. Each uncheck
                // fires that row's own listener, which blanks the total. In the opposite order the
                // new total would be wiped out.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if (checked) {
                            for (CheckBox _checkBox : checkBoxes) {
                                if (!_checkBox.getTag().equals(checkBox.getTag()))
                                    _checkBox.setChecked(false);
                            }
                            totalAmountTextView.setText(String.format("%s %s", format.format(bill.billOpenAmount), getString("mkd").toLowerCase()));
                            mInvoiceId = bill.mInvoiceId;
                            checkBoxImageView.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
                            FirebaseLogHelper.buttonPressEventWithCategory((isFromAccountStatus ? "Status_Bill_pay month" : "Bills_Bill_pay month"),(isFromAccountStatus?"Sostojba":"Smetki"));
                        } else {
                            totalAmountTextView.setText("");
                            checkBoxImageView.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                        }
                    }
                });

                // Tapping the image is how a row is toggled. The pay button's enabled state
                // follows the new checked state, so tapping another row keeps it enabled and
                // tapping the checked row disables it.
                checkBoxImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            checkBox.setChecked(!checkBox.isChecked());
                            payButton.setEnabled(checkBox.isChecked());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                TextView monthBillToPay = billToPayView.findViewById(R.id.month_bill_to_pay_text_view);
                // The month name comes from a string key that Utils builds from the cycle month,
                // followed by the cycle year.
                monthBillToPay.setText(getString(Utils.getMonthAsString(bill.mCycleRunMonth)) + " " + bill.mCycleRunYear);
                LightTextView dueDateBillToPay = billToPayView.findViewById(R.id.due_date_bill_to_pay_text_view);
                // The due-date format string receives day, month and year in that order.
                dueDateBillToPay.setText(String.format(getString("new_due_invoice_txt_info"), bill.mDueDateToPay.mDay, bill.mDueDateToPay.mMonth, bill.mDueDateToPay.mYear));
                TextView amountBillToPay = billToPayView.findViewById(R.id.amount_bill_to_pay_text_view);
                // Uses the same format as the total, so the row and the total show matching
                // numbers.
                amountBillToPay.setText(format.format(bill.billOpenAmount));
                TextView currencyBillToPay = billToPayView.findViewById(R.id.currency_bill_to_pay_text_view);
                currencyBillToPay.setText(getString("mkd").toLowerCase());

                billsContainer.addView(billToPayView);
            }

        } else if (bills.size() > 0) {
            payButton.setEnabled(true);
            Bill bill = bills.get(0);
            mInvoiceId = bill.mInvoiceId;
            View billToPayView = getActivity().getLayoutInflater().inflate(R.layout.item_make_payment, null);
            CheckBox checkBox = billToPayView.findViewById(R.id.bill_to_pay_checkbox);
            ImageView checkBoxImageView = billToPayView.findViewById(R.id.bill_to_pay_checkbox_image_view);
            checkBoxImageView.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            checkBox.setChecked(true);

            TextView monthBillToPay = billToPayView.findViewById(R.id.month_bill_to_pay_text_view);
            monthBillToPay.setText(getString(Utils.getMonthAsString(bill.mCycleRunMonth)) + " " + bill.mCycleRunYear);
            TextView dueDateBillToPay = billToPayView.findViewById(R.id.due_date_bill_to_pay_text_view);
            dueDateBillToPay.setText(String.format(getString("new_due_invoice_txt_info"), bill.mDueDateToPay.mDay, bill.mDueDateToPay.mMonth, bill.mDueDateToPay.mYear));
            TextView amountBillToPay = billToPayView.findViewById(R.id.amount_bill_to_pay_text_view);
            amountBillToPay.setText(format.format(bill.billOpenAmount));
            TextView currencyBillToPay = billToPayView.findViewById(R.id.currency_bill_to_pay_text_view);
            currencyBillToPay.setText(getString("mkd").toLowerCase());
            totalAmountTextView.setText(String.format("%s %s", format.format(bill.billOpenAmount), getString("mkd").toLowerCase()));
            billsContainer.addView(billToPayView);
        }
    }

    /**
     * Adds a row for the whole open debt. Unlike bill rows, it shows mOpenAmount through
     * String.valueOf(double) rather than the decimal format, so 1234.5 shows as "1234.5" and
     * 10000000 as "1.0E7". Double.valueOf still parses both when pay is pressed.
     */
    private void addPayAllOption(LinearLayout billsContainer) {
        View payAllView = getActivity().getLayoutInflater().inflate(R.layout.item_make_payment, null);
        final CheckBox checkBox = payAllView.findViewById(R.id.bill_to_pay_checkbox);
        //Hidden due date view
        payAllView.findViewById(R.id.due_date_bill_to_pay_text_view).setVisibility(View.GONE);
        checkBox.setTag("payAll");
        checkBoxes.add(checkBox);
        final ImageView checkBoxImageView = payAllView.findViewById(R.id.bill_to_pay_checkbox_image_view);
        checkBoxImageView.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
        checkBox.setChecked(false);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    for (CheckBox _checkBox : checkBoxes) {
                        if (!_checkBox.getTag().equals(checkBox.getTag()))
                            _checkBox.setChecked(false);
                    }
                    try {
                        double totalAmountToPay = Double.valueOf(mOpenAmount);
                        totalAmountTextView.setText(String.format("%s %s", String.valueOf(totalAmountToPay), getString("mkd").toLowerCase()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        totalAmountTextView.setText(String.format("%s %s", String.valueOf(mOpenAmount), getString("mkd").toLowerCase()));
                    }
                    // Paying the whole debt sends the invoice id of the last bill in the list.
                    Bill bill = bills.get(bills.size() - 1);
                    mInvoiceId = bill.mInvoiceId;
                    checkBoxImageView.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
                    FirebaseLogHelper.buttonPressEventWithCategory(isFromAccountStatus?"Status_Bill_pay full amount":"Bills_Bill_pay full amount",(isFromAccountStatus?"Sostojba":"Smetki"));
                } else {
                    totalAmountTextView.setText("");
                    checkBoxImageView.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                }
            }
        });

        // Toggles the pay-all selection and sets the pay button's enabled state to match the new
        // checked state.
        checkBoxImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBox.isChecked()) {
                    try {
                        checkBox.setChecked(false);
                        payButton.setEnabled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        checkBox.setChecked(true);
                        payButton.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The due date is hidden in this row, so the label is centred vertically and given bottom
        // padding to fill the row.
        TextView monthBillToPay = payAllView.findViewById(R.id.month_bill_to_pay_text_view);
        RelativeLayout.LayoutParams currencyLayoutParams = (RelativeLayout.LayoutParams) monthBillToPay.getLayoutParams();
        currencyLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        monthBillToPay.setLayoutParams(currencyLayoutParams);
        monthBillToPay.setPadding(0,0,0,15);
        monthBillToPay.setText(getString("open_debt"));
        TextView amountBillToPay = payAllView.findViewById(R.id.amount_bill_to_pay_text_view);
        try {
            double openAmount = Double.valueOf(mOpenAmount);
            amountBillToPay.setText(String.valueOf(openAmount));
        } catch (Exception e) {
            e.printStackTrace();
            amountBillToPay.setText(String.valueOf(mOpenAmount));
        }
        TextView currencyBillToPay = payAllView.findViewById(R.id.currency_bill_to_pay_text_view);
        currencyBillToPay.setText(getString("mkd").toLowerCase());

        billsContainer.addView(payAllView);
    }

    /**
     * Turns the displayed total into a whole number. With "1234,5 " the comma becomes a dot, the
     * value parses as 1234.5, and Math.round gives 1235. A blank or unparseable total throws
     * inside the try and leads to the same invalid-amount dialog as a failed validation.
     */
    private void onPayButtonClicked() {
        String amount = getAmountToPay().replace(",", ".");
        try {
            String amountToPay = String.valueOf(Math.round(Double.valueOf(amount)));
            if (ValidationUtils.isAmountToPayValid(amountToPay, "payment")) {
                initiatePaymentRequest(amountToPay);
            } else {
                // The dialog is shown only while a fragment manager is still attached.
                DialogFragment dialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("enter_valid_amount"));
                if (getFragmentManager() != null)
                    dialog.show(getFragmentManager(), null);
            }
        } catch (Exception e) {
            DialogFragment dialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("enter_valid_amount"));
            if (getFragmentManager() != null)
                dialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Adds the fragment with a plain commit inside a try. A commit after the host's state is saved
     * throws IllegalStateException, which is printed, and the dialog is then not shown rather than
     * crashing the app.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction fts = manager.beginTransaction();
            fts.add(this, tag);
            fts.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips only the lowercased currency word and leaves the space before it. Double.valueOf
     * trims surrounding whitespace, so "1234.6 " still parses.
     */
    private String getAmountToPay() {
        String amountToPayString = totalAmountTextView.getText().toString();
        amountToPayString = amountToPayString.replace(getString("mkd").toLowerCase(), "");
        return amountToPayString;
    }

    /**
     * Closes this dialog, then opens PaymentFragment with the amount, the selected invoice id and
     * the application's msisdn. The host must be a MainActivity. Any exception is printed and no
     * payment screen opens.
     */
    private void initiatePaymentRequest(String amountToPay) {
        dismiss();
        try {
            PaymentFragment fragment = PaymentFragment.create(amountToPay, mInvoiceId, App.getApplication().getMsisdn(), isFromAccountStatus);
            if (getActivity() != null)
                ((MainActivity) getActivity()).replaceFragment(fragment, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every text in this dialog is looked up by key name through App, not by resource id.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
