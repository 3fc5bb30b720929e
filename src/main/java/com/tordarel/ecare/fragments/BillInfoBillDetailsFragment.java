/*
 * Shows one bill's details (period title, account identifiers, invoice number, due date, open
 * amount and paid status) from arguments packed by create, and lets the user pay, open the summary
 * or detailed views, or download the bill PDF. onCreateView fills the layout through updateViews
 * and wires clicks in setViewHandlers, which also captures the scroll view that onResume and
 * onPause attach to and detach from. Two loaders talk to the backend. One fetches the PDF on
 * demand and hands it to the application for saving. The other starts in onResume only when the
 * application flags a refresh, re-reads recent bills and redraws the screen if this bill's paid
 * status changed. Both destroy themselves after delivering a result and toggle a shared progress
 * overlay found in the host's root view.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Bill;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.Constants;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.StringUtils;
import com.tordarel.ecare.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnScrollChangedCallback, which onAttach enforces. Wherever
 * getActivity is cast, the host must also be a MainActivity.
 */
public class BillInfoBillDetailsFragment extends Fragment {

    /**
     * Argument bundle keys: create writes them and onCreate reads them back, so both sides must
     * use these same constants.
     */
    private static final String BAN_ID_KEY = "ban_id";
    private static final String BEN_ID_KEY = "ben_id";
    private static final String BILL_KEY = "bill";
    private static final String MSISDNS_KEY = "msisdns";
    private static final String POSITION_KEY = "position";
    private static final String BILLS_LIST_KEY = "billsList";
    private static final String OPEN_AMOUNT_KEY = "openAmount";
    private static final String INVOICE_KEY = "invoice";

    /**
     * The only request code that onActivityResult acts on.
     */
    private static final int MSISDN_REQUEST_CODE = 0;
    /**
     * Separate ids keep the two backend requests apart in this fragment's LoaderManager. Each
     * loader is destroyed after its result, so the same id can be started again.
     */
    private static final int LAST_BILLS_LOADER_ID = 1;
    private static final int BILL_PDF_LOADER_ID =  2;

    /**
     * Bound to the looper of the thread that constructs the fragment. Loader callbacks use it to
     * defer view redraws and PDF saving, and onPause clears it so queued work is dropped.
     */
    private Handler mHandler = new Handler();
    private Tracker mTracker;
    /**
     * The bill currently shown. The last-bills refresh replaces it when the paid status changes,
     * after which updateViews reads the new values.
     */
    private Bill mBill;
    private String mBanId;
    private String mBenId;
    /**
     * Numbers under the BEN. This stays null if the argument cast throws, because onCreate
     * swallows the exception.
     */
    private ArrayList<MsisdnObject> mMsisdnsAtBen;
    /**
     * Full bill list from the caller; the make-payment path collects the unpaid entries from it.
     */
    private ArrayList<Bill> mBills;
    private String invoiceId;
    /**
     * Shared progress overlay looked up in onActivityCreated. It is null until then, so
     * showProgressBar and hideProgressBar check it before use.
     */
    private View mProgressBar;
    /**
     * Assigned in setViewHandlers, which onCreateView calls, so it is set before onResume and
     * onPause touch it.
     */
    private ScrollView mainScrollView;
    /**
     * Index of this bill in the caller's list; values above 4 hide the detailed bill entry.
     */
    private int position;
    private ImageView downloadPdfButton;
    /**
     * Last PDF payload received from getBillPDF, kept after it is handed to the application.
     */
    private String finalGetBillPDFBytes;
    /**
     * Passed unchanged to the single-BEN payment dialog.
     */
    private String openAmount;
    /**
     * Set in onAttach and cleared in onDetach; it receives the scroll offsets of mainScrollView.
     */
    private OnScrollChangedCallback mCallback;

    /**
     * Puts every input into the arguments bundle so the values come back when the fragment is
     * recreated. The bill and both lists go in as Serializable, so Bill and MsisdnObject must be
     * serializable.
     */
    public static BillInfoBillDetailsFragment create(String banId,
                                                     String benId,
                                                     Bill bill,
                                                     ArrayList<MsisdnObject> msisdnsAtBen,
                                                     int position,
                                                     ArrayList<Bill> billsList,
                                                     String openAmount,
                                                     String invoiceId) {
        BillInfoBillDetailsFragment fragment = new BillInfoBillDetailsFragment();
        Bundle args = new Bundle();
        args.putString(BAN_ID_KEY, banId);
        args.putString(BEN_ID_KEY, benId);
        args.putSerializable(BILL_KEY, bill);
        args.putSerializable(MSISDNS_KEY, msisdnsAtBen);
        args.putInt(POSITION_KEY, position);
        args.putSerializable(BILLS_LIST_KEY, billsList);
        args.putString(OPEN_AMOUNT_KEY, openAmount);
        args.putString(INVOICE_KEY, invoiceId);
        fragment.setArguments(args);
        return fragment;
    }

    public BillInfoBillDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker is fetched before the arguments are read; onResume, the click handlers and
        // the PDF download send hits through it.
        mTracker = App.getApplication().getDefaultTracker();
        Bundle args = getArguments();
        if (args != null) {
            mBanId = args.getString(BAN_ID_KEY);
            mBenId = args.getString(BEN_ID_KEY);
            // mBill is not null-checked here, and updateViews dereferences it immediately, so the
            // caller must always supply a bill.
            mBill = (Bill) args.getSerializable(BILL_KEY);
            // Unchecked cast; any exception is swallowed and leaves mMsisdnsAtBen null.
            try {
                mMsisdnsAtBen = (ArrayList<MsisdnObject>) args.getSerializable(MSISDNS_KEY);
            }
            catch (Exception e) {

            }

            // Same pattern: a failed cast leaves mBills null, and the payment path then falls back
            // to this bill alone.
            try {
                mBills = (ArrayList<Bill>)args.getSerializable(BILLS_LIST_KEY);
            }
            catch (Exception e) {

            }

            // getInt yields 0 when the key is absent, which counts as a low position and keeps the
            // detailed entry governed by the profile.
            position = args.getInt(POSITION_KEY);
            invoiceId = args.getString(INVOICE_KEY);
            openAmount = args.getString(OPEN_AMOUNT_KEY);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Fails at attach time when the host cannot take scroll updates, because onResume and the
        // scroll listener call mCallback without a null check.
        if (activity instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) activity;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Bill Details Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Bill Details Screen");
        if (getActivity() != null) {
            // Each resume forces the activity's shared fragment container visible again.
            getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        }
        // The listener is added here and removed in onPause, so scroll events reach the host only
        // while this screen is resumed. The explicit (0, 0) call reports a starting position
        // before any scrolling happens.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);
        // The refresh runs once per flag set: the flag is cleared right after the loader starts,
        // so later resumes do not refetch until something sets it again.
        if (App.getApplication().isRefreshLastBillsDetails()) {
            LoaderManager.getInstance(this).initLoader(LAST_BILLS_LOADER_ID, getArguments(), mLastBillsLoaderCallbacks);
            App.getApplication().setRefreshLastBillsDetails(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. mainScrollView is captured inside setViewHandlers here,
        // before onResume registers the scroll listener on it.
        View view = inflater.inflate(R.layout.fragment_bill_info_bill_details, null);
        updateViews(view);
        setViewHandlers(view);
        return view;
    }

    /**
     * Forwards every scroll of mainScrollView, with its current x and y offsets, to the host
     * callback.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Passing null removes all pending callbacks and messages, which drops any redraw or PDF
        // save the loaders posted.
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Called again after a refresh on the same view, so every text, colour and visibility is set
     * outright from mBill, position and the profile's menu visibilities.
     */
    private void updateViews(View view) {
        TextView titleTextView = view.findViewById(R.id.title_text_view);
        // The title inserts "month year" into the localized bill_xx template. The month number
        // goes through Utils.getMonthAsString to obtain a string key, which getString then
        // localizes.
        titleTextView.setText(String.format(getString("bill_xx"), String.format("%s %s", getString(Utils.getMonthAsString(mBill.mFromPeriod.mMonth)), mBill.mFromPeriod.mYear)));
        TextView benBanTextView = view.findViewById(R.id.ben_ban_field);
        // The BAN is shown as stored and the BEN with leading zeros trimmed, joined by " / ".
        benBanTextView.setText(String.format("%s / %s", mBanId, StringUtils.trimLeadingZeros(mBenId)));
        TextView invoiceNumTextView = view.findViewById(R.id.invoice_num_field);
        invoiceNumTextView.setText(mBill.mInvoiceId);
        ProgressBar billProgressBar = view.findViewById(R.id.progressBar_account_status_bundle_progress);
        // Day.month.year, each part printed as stored without padding, formatted with Locale.US.
        String dueDateToPayString = String.format(Locale.US, "%s.%s.%s", mBill.mDueDateToPay.mDay, mBill.mDueDateToPay.mMonth, mBill.mDueDateToPay.mYear);
        TextView dueDateToPayTextView = view.findViewById(R.id.due_date_field);
        dueDateToPayTextView.setText(dueDateToPayString);
        View billOpenAmountLayout = view.findViewById(R.id.bill_open_amount_layout);
        // The open-amount row appears only for a partly paid bill. With billAmount 1200, an open
        // amount of 500 shows it, while 0 or 1200 hides it.
        billOpenAmountLayout.setVisibility((mBill.billOpenAmount != 0 && mBill.billOpenAmount != mBill.billAmount) ? View.VISIBLE : View.GONE);
        TextView billOpenAmountTextView = view.findViewById(R.id.bill_open_amount_text_view);
        billOpenAmountTextView.setText(getString("iznos_za_plakjanje"));
        TextView billOpenAmountTextView2 = view.findViewById(R.id.bill_open_amount_field);
        // Printed with no decimals, so 499.6 shows as 500, followed by the lowercased currency
        // label.
        billOpenAmountTextView2.setText(String.format(Locale.US, "%.0f %s", mBill.billOpenAmount, getString("mkd").toLowerCase()));
        TextView statusTextView = view.findViewById(R.id.status_field);
        View payNowView = view.findViewById(R.id.pay_now_view);
        ImageView statusImageView = view.findViewById(R.id.status_image_view);
        TextView payNowTextView = payNowView.findViewById(R.id.button_text_view);
        payNowTextView.setText(getString("make_payment"));
        // Paid bills get a full green ring (1 of 1), a closed label, a checkmark and no pay
        // button. Unpaid bills get a full red ring (10 of 10), an open label, an exclamation icon
        // and a visible pay button.
        if (mBill.mIsPaid) {
            billProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress_bar_green));
            billProgressBar.setMax(1);
            billProgressBar.setProgress(1);
            statusTextView.setText(getString("closed"));
            statusTextView.setTextColor(getResources().getColor(R.color.lava_light_green));
            statusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_green));
            payNowView.setVisibility(View.GONE);
        } else {
            statusTextView.setText(getString("open"));
            billProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress_bar_red));
            billProgressBar.setMax(10);
            billProgressBar.setProgress(10);
            statusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
            payNowView.setVisibility(View.VISIBLE);
            statusTextView.setTextColor(getResources().getColor(R.color.lava_red));
        }
        int visibility2_5_1_1;
        int visibility2_5_1_2;
        int visibility2_5_1_3;
        final App application = App.getApplication();
        View invoiceInfoContainer = view.findViewById(R.id.invoice_info_container);
        View summaryInfoContainer = view.findViewById(R.id.summary_bill_container);
        View detailInfoContainer = view.findViewById(R.id.detail_bill_container);
        // The returned int is applied directly as a View visibility, so the profile lookup must
        // return View visibility constants.
        visibility2_5_1_1 = application.getMenuItemVisibilityForCurrentProfile("2.5.1.1");
        visibility2_5_1_2 = application.getMenuItemVisibilityForCurrentProfile("2.5.1.2");
        invoiceInfoContainer.setVisibility(visibility2_5_1_1);
        summaryInfoContainer.setVisibility(visibility2_5_1_2);
        // Positions 0 to 4 follow the profile setting. From 5 on the detailed bill entry is always
        // hidden, e.g. position 5 gives GONE.
        if (position > 4) {
            detailInfoContainer.setVisibility(View.GONE);
        } else {
            visibility2_5_1_3 = application.getMenuItemVisibilityForCurrentProfile("2.5.1.3");
            detailInfoContainer.setVisibility(visibility2_5_1_3);
        }
        TextView invoiceInfoTextView = view.findViewById(R.id.invoice_info_text);
        invoiceInfoTextView.setText(getString("invoice_info"));
        TextView benBanTextView2 = view.findViewById(R.id.ben_ban_text_view);
        benBanTextView2.setText(getString("ben_ban"));
        TextView invoiceNumTextView2 = view.findViewById(R.id.invoice_num_text_view);
        invoiceNumTextView2.setText(getString("invoice_num"));
        downloadPdfButton = view.findViewById(R.id.invoice_download_pdf_button);
        int pdfVisibility = App.getApplication().getMenuItemVisibilityForCurrentProfile("2.8");
        // The PDF button shows only when the profile's value is 0, the value of View.VISIBLE; any
        // other value hides it.
        boolean shouldShowPdfButton = pdfVisibility == 0;
        downloadPdfButton.setVisibility(shouldShowPdfButton ? View.VISIBLE : View.GONE);
        downloadPdfButton.setOnClickListener(v -> downloadBillPDF());
        TextView dueDateTitleTextView = view.findViewById(R.id.due_date_text_view);
        dueDateTitleTextView.setText(getString("due_date_title"));
        TextView statusTextView2 = view.findViewById(R.id.status_text_view);
        statusTextView2.setText(getString("status"));
        TextView summaryTextView = view.findViewById(R.id.summary_bill_text);
        summaryTextView.setText(getString("summary"));
        TextView detailedBillTextView = view.findViewById(R.id.detail_bill_text);
        detailedBillTextView.setText(getString("detailed_bill"));
    }

    /**
     * Marks the download click and the biometric-unlock flag on the application, then sends two
     * analytics events. The value read after setBillDownloadButtonClicked goes on the first event.
     * Finally it starts the PDF loader.
     */
    private void downloadBillPDF() {
        App.getApplication().setBillDownloadButtonClicked();
        App.getApplication().setBiometricUnlockPassed(true);
        final int value = App.getApplication().getBillDownloadButtonClicked();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("total_download_clicked")
                .setLabel("Download PDF Button Clicked")
                .setValue(value)
                .build());

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("Pdf_download_GA4")
                .build());

        // initLoader reuses an existing loader with the same id. This acts as a fresh request only
        // because onLoadFinished destroys the loader after each result.
        LoaderManager.getInstance(this).initLoader(BILL_PDF_LOADER_ID, getArguments(), mGetBillPDF);
    }

    /**
     * Wires the summary, detailed and pay-now areas and captures mainScrollView. After a refresh
     * it runs again and replaces the earlier listeners.
     */
    private void setViewHandlers(View view) {
        View summaryView = view.findViewById(R.id.summary_bill_container);
        summaryView.setOnClickListener(v -> onSummaryButtonClicked());
        View detailedBillView = view.findViewById(R.id.detail_bill_container);
        detailedBillView.setOnClickListener(v -> onDetailedBillButtonClicked());
        View payNowView = view.findViewById(R.id.pay_now_view);
        payNowView.setOnClickListener(v -> onMakePaymentClicked());
        mainScrollView = view.findViewById(R.id.main_scroll_view);
    }

    private void onMakePaymentClicked() {
        if (getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.closeHeaderNavigationMenu();
        }
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setLabel("Make Payment")
                .setAction("button_press")
                .build());
        FirebaseLogHelper.buttonPressEvent("Make Payment");
        FirebaseLogHelper.buttonPressEventWithCategory("Bills_Bill info_pay now","Smetki");
        // pay now
        if (getFragmentManager() != null) {
            // The stored account JSON is parsed into a Ban. An account with more than one BEN goes
            // to a chooser dialog instead of paying from this bill directly.
            Ban billingAccount = new Gson().fromJson(App.getApplication().getAccountBanBenMsisdn(null), Ban.class);
            if (billingAccount != null && billingAccount.mBens != null && billingAccount.mBens.size() > 1) {
                BillInfoMakePaymentChooseBenBanFragmentDialog fragment = BillInfoMakePaymentChooseBenBanFragmentDialog.create(false);
                fragment.show(getFragmentManager(), "makePaymentBenBanDialog");
            } else {
                Bill theBill = mBill;
                // The payment dialog gets the unpaid bills from the full list, or only this bill
                // when no list was passed. For bills A (paid), B and C (unpaid), checkedBills is
                // B, C, and it can be empty if all are paid.
                ArrayList<Bill> checkedBills = new ArrayList<>();

                if (mBills != null) {
                    for (Bill currBill : mBills) {
                        if (currBill.mIsPaid == false) {
                            checkedBills.add(currBill);
                        }
                    }
                } else {
                    checkedBills.add(theBill);
                }

                // The first argument is an empty string; the open amount comes from the arguments
                // and the invoice id from this bill.
                BillInfoMakePaymentBenFragmentDialog fragment = BillInfoMakePaymentBenFragmentDialog.create("", openAmount, theBill.mInvoiceId, checkedBills, false);
                fragment.show(getFragmentManager(), "makePaymentDialog");
            }
        }
    }

    private void onSummaryButtonClicked() {
        if (getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.closeHeaderNavigationMenu();
        }

        FirebaseLogHelper.buttonPressEventWithCategory("Bills_Bill info_view","Smetki");

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setLabel("Bill Summary")
                .setAction("button_press")
                .build());

        FirebaseLogHelper.buttonPressEvent("Bill Summary");

        // Opens the summary for the BEN number that equals the current one. If none match, the tap
        // only logs analytics.
        for (MsisdnObject msisdnAtBen : mMsisdnsAtBen) {
            if (msisdnAtBen.mMsisdn.equals(App.getApplication().getCurrentMsisdn())) {
                SummaryBillFragment summaryBillFragment = SummaryBillFragment.create(mBill.mBillId, mBanId, mBenId, msisdnAtBen.mMsisdn, mBill.mCycleRunMonth, mBill.mCycleRunYear);
                if (getActivity() != null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.replaceFragment(summaryBillFragment, true);
                }
            }
        }
    }

    private void onDetailedBillButtonClicked() {
        if (getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.closeHeaderNavigationMenu();
        }

        FirebaseLogHelper.buttonPressEventWithCategory("Bills_Bill info_detailed view", "Smetki");

        if (getFragmentManager() != null) {
            // Unlike the summary, this skips MainActivity.replaceFragment. It swaps
            // fragment_container through the fragment manager and adds the change to the back
            // stack, so back returns here.
            DetailedBillFragment fragment = DetailedBillFragment.create(mBill.mBillId, mBanId, mBenId, App.getApplication().getCurrentMsisdn(), mBill.mCycleRunMonth, mBill.mCycleRunYear, false);
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            // The overlay lives in the host's root view rather than this fragment's layout, hence
            // the root lookup once the view exists.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for MSISDN_REQUEST_CODE opens the summary for the current number whatever
        // resultCode and data hold; other codes are ignored.
        switch (requestCode) {
            case MSISDN_REQUEST_CODE:
                SummaryBillFragment summaryBillFragment = SummaryBillFragment.create(mBill.mBillId, mBanId, mBenId, App.getApplication().getCurrentMsisdn(), mBill.mCycleRunMonth, mBill.mCycleRunYear);
                if (getActivity() != null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.replaceFragment(summaryBillFragment, true);
                }
                break;
        }
    }

    /**
     * PDF download. onCreateLoader builds the request and shows the overlay. onLoadFinished
     * extracts the payload, hands it to the application and schedules the save.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mGetBillPDF = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            // The request uses the bill's own BEN id rather than mBenId, and getMsisdn rather than
            // getCurrentMsisdn. A JSONException is only logged, so the request still goes out with
            // the fields added before the failure.
            JSONObject data = new JSONObject();
            try {
                data.put("billSeqNr", mBill.mBillId);
                data.put("ben", mBill.mBenId);
                data.put("ban", mBanId);
                data.put("msisdn", App.getApplication().getMsisdn());
                data.put("language", App.getApplication().getLocale());
                data.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/getBillPDF", data);
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            // Success needs an OK return code plus a getBillPDF object holding getBillPDFBytes.
            // Any parse or invalid-data failure leaves success false and leads to the toast.
            boolean success = false;
            String getBillPDFBytes = "";
            hideProgressBar();
            try {
                com.tordarel.ecare.network.ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    try {
                        JSONObject getBillPDFObject = data.getJSONObject("getBillPDF");
                        getBillPDFBytes = getBillPDFObject.getString("getBillPDFBytes");
                        success = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            if (success) {
                finalGetBillPDFBytes = getBillPDFBytes;
                // The application receives the payload together with the same title shown on
                // screen; the actual save runs later on the handler.
                App.getApplication().sendBillPDFBytesAndTitle(
                        finalGetBillPDFBytes,
                        String.format(
                                getString("bill_xx"),
                                String.format(
                                        "%s %s",
                                        getString(Utils.getMonthAsString(mBill.mFromPeriod.mMonth)),
                                        mBill.mFromPeriod.mYear)));
                // On Android Q and later the save goes through scoped storage and needs only an
                // attached activity. Older versions save only if hasPermissions passes; otherwise
                // nothing is written and no message is shown.
                mHandler.post(() -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (getActivity() != null) {
                                    App.getApplication().saveBillPdfScoped(getActivity());
                                }
                            } else {
                                if (App.getApplication().hasPermissions(getActivity())) {
                                    try {
                                        App.getApplication().saveBillPdfLegacy(getActivity());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                );
            } else {
                // The message is chosen by locale code; any locale other than these three shows an
                // empty toast.
                String toastMessage = "";
                switch (App.getApplication().getLocale()) {
                    case "mk":
                        toastMessage = "Ве молиме обидете се повторно!";
                        break;
                    case "sq":
                        toastMessage = "Ju lutemi provoni përsëri!";
                        break;
                    case "en":
                        toastMessage = "Please try again!";
                        break;
                    default:
                        break;
                }
                Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
            }
            // Destroying the loader discards its cached result, so the next tap sends a new
            // request. Hiding the overlay a second time only sets it GONE again.
            LoaderManager.getInstance(BillInfoBillDetailsFragment.this).destroyLoader(BILL_PDF_LOADER_ID);
            hideProgressBar();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Refreshes this bill: it asks for the last Constants.BILL_ENTRY_COUNT bills of the BEN and
     * looks for the one with the same bill id.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLastBillsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App appInstance = App.getApplication();
            JSONObject data = new JSONObject();
            try {
                data.put("billCount", Constants.BILL_ENTRY_COUNT);
                data.put("benId", mBenId);
                data.put("banID", mBanId);
                // A number goes into the request only when the BEN has at least one, and it is the
                // current number rather than an entry from the list.
                if (mMsisdnsAtBen.size() > 0) {
                    data.put("msisdn", appInstance.getCurrentMsisdn());
                }
                data.put("language", appInstance.getLocale());
                data.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // Runs after the try block, so it runs even when one of the puts failed.
            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), data);
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/getLastBills", data);
            BillInfoBillDetailsFragment.this.showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean success = false;
            BillInfoBillDetailsFragment.this.hideProgressBar();
            try {
                com.tordarel.ecare.network.ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    try {
                        JSONObject billInfoObject = data.getJSONObject("BillInfo");
                        JSONArray arrayBills = billInfoObject.getJSONArray("Bill");
                        for (int i = 0; i < arrayBills.length(); i++) {
                            JSONObject jsonObject = arrayBills.getJSONObject(i);
                            // Only the first entry with a matching billID is used; the loop breaks
                            // after it whether or not the status changed.
                            if (jsonObject.getString("billID").equals(BillInfoBillDetailsFragment.this.mBill.mBillId)) {
                                Bill newBill = new Bill();
                                newBill.mBillId = jsonObject.getString("billID");
                                newBill.mBenId = jsonObject.getString("benID");
                                newBill.mInvoiceId = jsonObject.getString("invoiceId");
                                newBill.billAmount = jsonObject.getDouble("billAmount");
                                newBill.billOpenAmount = jsonObject.getDouble("billOpenAmount");
                                // A status of "closed" in any letter case counts as paid; any
                                // other string counts as unpaid.
                                newBill.mIsPaid = (jsonObject.getString("status") != null) && (jsonObject.getString("status").equalsIgnoreCase("closed"));
                                newBill.mIsPossibleToPay = jsonObject.getBoolean("isPossibleToPay");
                                newBill.mCycleRunMonth = jsonObject.getString("cycleRunMonth");
                                newBill.mCycleRunYear = jsonObject.getString("cycleRunYear");
                                JsonUtils.parseDate(newBill.mFromPeriod, jsonObject.getJSONObject("fromPeriod"));
                                JsonUtils.parseDate(newBill.mDueDateToPay, jsonObject.getJSONObject("dueDateToPay"));

                                // If the match has the same status it is discarded, even when
                                // amounts or dates differ, and the screen keeps the old values.
                                if (newBill.mIsPaid != BillInfoBillDetailsFragment.this.mBill.mIsPaid) { // refresh the view only if the status has changed
                                    mBill = newBill;
                                    success = true;
                                }
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // The redraw is posted to the handler. If getView is null by then, mBill holds the new
            // bill but nothing is redrawn, and onPause drops the post entirely.
            if (success)
                mHandler.post(() -> {
                    View view = getView();
                    if (view != null) {
                        updateViews(view);
                        setViewHandlers(view);
                    }
                });

            // As with the PDF loader, destroying it means the next flagged resume makes a new
            // request instead of re-delivering this result.
            LoaderManager.getInstance(BillInfoBillDetailsFragment.this).destroyLoader(LAST_BILLS_LOADER_ID);
            BillInfoBillDetailsFragment.this.hideProgressBar();
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    /**
     * Looks strings up by key through the application rather than Android resources. It overloads
     * Fragment's getString(int), so every String-argument call in this class comes here.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    /**
     * Does nothing before onActivityCreated has found the overlay, e.g. if a loader fires earlier.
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
}
