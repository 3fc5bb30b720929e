/*
 * Shows a dialog that lists the account's BEN entries under its BAN, lets the user pick one, and
 * on confirmation loads that entry's open bills from the server. The BEN list comes from a JSON
 * string held by App, which Gson parses into a Ban. Checking a row fills currentArgs and title,
 * and the next button hands currentArgs to a LoaderManager loader. A successful response is parsed
 * into Bill objects and opens the payment dialog; an error or an empty bill list opens an OK
 * dialog instead, and this dialog dismisses itself after opening either one. A Handler created in
 * updateViews delays the error dialog and is cleared on detach.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.Bill;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.Constants;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillInfoMakePaymentChooseBenBanFragmentDialog extends DialogFragment {
    private App application;
    /**
     * These are Bundle keys for the selection that a row's check handler stores in currentArgs;
     * only MSISDN is read back, by onCreateLoader.
     */
    private static String BAN_ID = "banId";
    private static String BEN_ID = "benId";
    private static String MSISDN = "msisdn";
    /**
     * Holds the args of the row checked most recently. It stays null until a row is checked, and
     * initLoader passes it to onCreateLoader as args.
     */
    private Bundle currentArgs;
    /**
     * Text of the checked row, for example "123 / 45", passed on as the payment dialog's title.
     */
    String title = "";
    private boolean isFromAccountStatus;

    private View mProgressBar;
    /**
     * Created in updateViews and used only to post the error dialog; onDetach clears it and sets
     * it to null.
     */
    private Handler mHandler;

    private Tracker mTracker;

    private static final String LAST_BILLS_ERROR_DIALOG_TAG = "last_bills_error_dialog";
    /**
     * The same id is used to init and to destroy the loader, so each press of next after a
     * finished load starts a new request.
     */
    private static final int LAST_OPEN_BILLS_LOADER_ID = 0;

    private LoaderManager.LoaderCallbacks<JSONObject> mLastBillsLoaderCallbacks =
        new LoaderManager.LoaderCallbacks<JSONObject>() {
            @Override
            public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                // Builds the request body from the selected MSISDN plus fixed fields. A
                // JSONException while filling it is only logged, so the request goes out with
                // whatever fields were put before the failure. The contract password is added
                // afterwards when available, and the progress bar is shown as the loader is
                // created.
                App application = App.getApplication();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("billCount", Constants.BILL_OPEN_ENTRY_COUNT);
                    jsonObject.put("channel", JsonUtils.CHANNEL);
                    jsonObject.put("msisdn", args.getString(MSISDN));
                    jsonObject.put("language", application.getLocale());
                    jsonObject.put("billType", "open");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(),
                    jsonObject);

                HttpsAsyncTaskLoader httpsAsyncTaskLoader =
                    new HttpsAsyncTaskLoader(getActivity(),
                        "https://ecare.example/mcarev3/api/api/ecare/getLastBills",
                        jsonObject);
                showProgressBar();
                return httpsAsyncTaskLoader;
            }

            @Override
            public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                // The response counts as success only when its ReturnInfo code is RETURN_CODE_OK.
                // An InvalidDataException from extraction leaves success false with no
                // description, which leads to failed_to_load_data.
                boolean success = false;
                String errorDescription = null;

                hideProgressBar();

                try {
                    ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                    if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                        success = true;
                        parseResponse(data);
                    } else {
                        errorDescription = returnInfo.mDescription;
                    }
                } catch (JsonUtils.InvalidDataException e) {
                    e.printStackTrace();
                }

                if (!success) {
                    // For a non-OK return, the server's description is the name handed to
                    // getString, so the text shown is looked up by that name rather than shown
                    // raw.
                    final String errorMessage = getString(errorDescription == null
                        ? "failed_to_load_data"
                        : errorDescription);
                    Log.d("ACCOUNT STATUS ", "Грешка  Сметки");
                    // The error dialog is posted to the handler so it opens after this callback
                    // has returned; onDetach removes the pending post if the fragment leaves
                    // first.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            displayLastBillsErrorDialog(errorMessage);
                        }
                    });
                }
                // Destroying the loader after every result makes the next initLoader build a new
                // loader and send a new request instead of redelivering this result.
                LoaderManager.getInstance(BillInfoMakePaymentChooseBenBanFragmentDialog.this).destroyLoader(LAST_OPEN_BILLS_LOADER_ID);
            }

            @Override
            public void onLoaderReset(Loader<JSONObject> loader) {

            }
        };

    /**
     * Maps each element of BillInfo.Bill to a Bill. A status of "closed", in any letter case,
     * marks the bill paid. The bill's fromPeriod and dueDateToPay objects are handed to
     * JsonUtils.parseDate with the bill's date fields.
     */
    void parseResponse(JSONObject data) {
        try {
            JSONObject billInfoJSONObject = data.getJSONObject("BillInfo");
            String openAmount = billInfoJSONObject.getString("openAmount");

            ArrayList<Bill> bills = new ArrayList<>();
            JSONArray billJsonArray = billInfoJSONObject.getJSONArray("Bill");
            for (int i = 0; i < billJsonArray.length(); ++i) {
                JSONObject billJsonObject = billJsonArray.getJSONObject(i);
                Bill bill = new Bill();
                bill.mBillId = billJsonObject.getString("billID");
                bill.mBenId = billJsonObject.getString("benID");
                bill.mInvoiceId = billJsonObject.getString("invoiceId");
                bill.billAmount = billJsonObject.getDouble("billAmount");
                bill.billOpenAmount = billJsonObject.getDouble("billOpenAmount");
                String status = billJsonObject.getString("status");
                bill.mIsPaid = status.equalsIgnoreCase("closed") ? true : false;
                bill.mIsPossibleToPay = billJsonObject.getBoolean("isPossibleToPay");
                bill.mCycleRunMonth = billJsonObject.getString("cycleRunMonth");
                bill.mCycleRunYear = billJsonObject.getString("cycleRunYear");

                JSONObject fromPeriodJSONObject = billJsonObject.getJSONObject("fromPeriod");
                JsonUtils.parseDate(bill.mFromPeriod, fromPeriodJSONObject);

                JSONObject toPeriodJSONObject = billJsonObject.getJSONObject("dueDateToPay");
                JsonUtils.parseDate(bill.mDueDateToPay, toPeriodJSONObject);

                bills.add(bill);
            }

            // An empty Bill array shows the no_unpaid_invoices message instead of opening the
            // payment dialog. A JSONException on any bill ends parsing and shows the generic
            // failed_to_load_data message.
            if (bills.size() == 0) {
                displayLastBillsErrorDialog(getString("no_unpaid_invoices"));
            } else {
                openBillsMakePaymentBenFragmentDialog(title, openAmount, bills);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            displayLastBillsErrorDialog(getString("failed_to_load_data"));
        }
    }

    /**
     * Closes the header navigation menu when the fragment still has an activity.
     */
    private void displayLastBillsErrorDialog(String errorMessage) {
        if (getActivity() != null)
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();

        DialogFragment dialog =
            (DialogFragment) getFragmentManager().findFragmentByTag(LAST_BILLS_ERROR_DIALOG_TAG);
        // If an error dialog with this tag is already showing, the method returns without showing
        // a second one and without dismissing this dialog.
        if (dialog != null) {
            return;
        }

        // The OK dialog is targeted at this fragment, and this dialog is dismissed only after the
        // OK dialog has been shown.
        dialog = ChoiseDialog.createOkDialog(App.getApplication(), errorMessage);
        dialog.setTargetFragment(BillInfoMakePaymentChooseBenBanFragmentDialog.this, 0);
        dialog.show(getFragmentManager(), LAST_BILLS_ERROR_DIALOG_TAG);

        dismiss();
    }

    /**
     * Stores the flag in the fragment arguments, which onCreateDialog reads back; the framework
     * keeps arguments when the fragment is recreated.
     */
    public static BillInfoMakePaymentChooseBenBanFragmentDialog create(boolean isFromAccountStatus) {
        BillInfoMakePaymentChooseBenBanFragmentDialog billsMakePaymentChooseBenBanFragmentDialog =
            new BillInfoMakePaymentChooseBenBanFragmentDialog();

        Bundle args = new Bundle();
        args.putBoolean("isFromAccountStatus", isFromAccountStatus);
        billsMakePaymentChooseBenBanFragmentDialog.setArguments(args);
        return billsMakePaymentChooseBenBanFragmentDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = App.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume sends a screen view to the analytics tracker and a screen event through
        // FirebaseLogHelper.
        mTracker.setScreenName("Make Payment Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Make Recharge Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mHandler != null) {
            // Drops any pending error-dialog post so it cannot run after the fragment has left its
            // activity.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater =
            (LayoutInflater) (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View view = inflater.inflate(R.layout.fragment_pay_bill_ban_ben, null);
        if (getArguments() != null) {
            isFromAccountStatus = getArguments().getBoolean("isFromAccountStatus");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        updateViews(view);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setInverseBackgroundForced(true);
        return dialog;
    }

    /**
     * Binds the title texts, the next and cancel buttons, and one row per BEN. The next button
     * stays disabled until a row is selected through its ring image.
     */
    private void updateViews(View view) {
        mProgressBar = view.findViewById(R.id.progress_bar);
        final ArrayList<CheckBox> checkBoxList = new ArrayList<>();
        mHandler = new Handler();
        TextView choose_ban_ben_title_textview =
            view.findViewById(R.id.choose_ben_ban_title);
        choose_ban_ben_title_textview.setText(getString("bill_payment"));

        TextView choose_ban_ben_description_textview =
            view.findViewById(R.id.choose_ben_ban_description);
        choose_ban_ben_description_textview.setText(getString("choose_customer_number"));

        final View next_button = view.findViewById(R.id.next_button);
        TextView next_button_tv = next_button.findViewById(R.id.button_text_view);
        next_button_tv.setText(getString("agree"));

        next_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoaderManager.getInstance(BillInfoMakePaymentChooseBenBanFragmentDialog.this).initLoader(LAST_OPEN_BILLS_LOADER_ID, currentArgs, mLastBillsLoaderCallbacks);
            }
        });
        // After this line, only the ring image click handler below enables or disables the button.
        next_button.setEnabled(false);

        Button cancel_button = view.findViewById(R.id.cancel_button);
        cancel_button.setText(getString("cancel"));
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        LinearLayout bens_container = view.findViewById(R.id.bens_container);


        // The account's BAN, BEN and MSISDN data is stored as a JSON string. If Gson returns null,
        // no rows are added and next can never be enabled.
        String ben_ban_msisdn_json_string = application.getAccountBanBenMsisdn(null);
        final Ban ban = new Gson().fromJson(ben_ban_msisdn_json_string, Ban.class);
        int index = 0;
        if (ban != null) {
            for (final Ben ben : ban.mBens) {
                LayoutInflater linflater =
                    (LayoutInflater) getActivity().getLayoutInflater();
                final View item_view = linflater.inflate(R.layout.item_ban_ben, null, false);

                final TextView ban_ben_textview =
                    item_view.findViewById(R.id.ban_ben_textview);
                try {
                    // Integer.valueOf prints the BEN id as a number, so BAN "123" with BEN "0045"
                    // shows "123 / 45". A non-numeric or null BEN id throws, and the fallback then
                    // prints the id as text when both ids are non-null; otherwise the layout's
                    // text is kept.
                    ban_ben_textview.setText(
                        String.format(Locale.US, "%s / %d", ban.mBanId, Integer.valueOf(ben.mBenId)));
                } catch (Exception ex) {
                    if (ban.mBanId != null && ben.mBenId != null) {
                        ban_ben_textview.setText(
                            String.format(Locale.US, "%s / %s", ban.mBanId,
                                          ben.mBenId));
                    }
                    ex.printStackTrace();
                }

                // Hides the divider on the first row only, so no line appears above the first
                // entry.
                if (index == 0) {
                    View divider_view = item_view.findViewById(R.id.divider_view);
                    divider_view.setVisibility(View.INVISIBLE);
                }

                final CheckBox checkbox =
                    item_view.findViewById(R.id.ban_ben_checkbox);
                // The check handler compares this BEN id tag to find the other rows to uncheck, so
                // rows that share the same id do not uncheck each other.
                checkbox.setTag(ben.mBenId);
                checkBoxList.add(checkbox);

                final ImageView checkBoxImageView =
                    item_view.findViewById(R.id.ban_ben_checkbox_image_view);
                checkBoxImageView.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));

                checkbox.setChecked(false);
                checkbox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            // Checking a row unchecks every row with a different tag, and each of
                            // those rows' listeners resets its ring to gray, leaving one red ring.
                            // The selection then goes into a fresh Bundle with the BAN id, the BEN
                            // id and the BEN's first MSISDN.
                            if (isChecked) {
                                for (CheckBox cb : checkBoxList) {
                                    if (!cb.getTag().equals(checkbox.getTag()))
                                        cb.setChecked(false);
                                }

                                checkBoxImageView.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
                                Bundle args = new Bundle();
                                args.putString(BAN_ID, ban.mBanId);
                                args.putString(BEN_ID, ben.mBenId);
                                // Only the first MSISDN of the BEN is sent; an empty list throws
                                // here.
                                args.putString(MSISDN, ben.mMsisdns.get(0).mMsisdn);
                                Log.d("MSISDN", ben.mMsisdns.get(0).mMsisdn);
                                currentArgs = args;
                                title = ban_ben_textview.getText().toString();
                            } else {
                                checkBoxImageView.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                            }
                        }
                    });
                // The ring image toggles the row: it flips the checkbox and sets the next button
                // to match. A Firebase button event named Status_Bill_BEN or Bills_Bill_BEN,
                // depending on isFromAccountStatus, is logged only when a row is selected.
                checkBoxImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkbox.isChecked()) {
                            try {
                                checkbox.setChecked(false);
                                next_button.setEnabled(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            String popupName = isFromAccountStatus ? "Status_Bill_BEN" : "Bills_Bill_BEN";
                            FirebaseLogHelper.buttonPressEventWithCategory(popupName, isFromAccountStatus ? "Sostojba" : "Smetki");
                            try {
                                checkbox.setChecked(true);
                                next_button.setEnabled(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                bens_container.addView(item_view);
                ++index;
            }
        }
    }

    /**
     * Looks up a text by name through App instead of Android resource ids, so the fragment must
     * still be attached to an activity.
     */
    private String getString(String name) {
        return ((App) getActivity().getApplication()).getString(name);
    }

    /**
     * Opens the payment dialog with the first bill's invoice id, or "" when the list is empty or
     * its first entry is null, and then dismisses this dialog.
     */
    private void openBillsMakePaymentBenFragmentDialog(String title, String openAmount, ArrayList<Bill> bills) {
        if (getActivity() != null)
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();

        BillInfoMakePaymentBenFragmentDialog.create(title, openAmount, (bills != null && bills.size() > 0 && bills.get(0) != null) ? bills.get(0).mInvoiceId : "", bills, false).show(getFragmentManager(), "makePaymentDialog");
        dismiss();
    }

    /**
     * mProgressBar is null until updateViews runs, so this helper and hideProgressBar do nothing
     * before then.
     */
    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the fragment with a plain commit. An IllegalStateException, such as a commit after the
     * state has been saved, or any other exception is only logged, and the dialog is not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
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
