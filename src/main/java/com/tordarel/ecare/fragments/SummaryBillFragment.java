/*
 * Shows the summary of one bill: it requests the bill from a server through a loader, parses the
 * JSON reply into a SummaryBill and fills the totals and the per-section rows of the layout. The
 * ids given to create() travel through the fragment arguments into fields in onCreate and then
 * into the request body built in onCreateLoader. onLoadFinished checks the return code and calls
 * parseData, which sets mSummaryBill. It then posts either displayData or an error dialog on
 * mHandler. The dialog's result can restart the loader, and scroll changes of the main scroll view
 * are forwarded to the host activity.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.SummaryBill;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnScrollChangedCallback, and onAttach throws otherwise;
 * onResume also casts the activity to MainActivity.
 */
public class SummaryBillFragment extends Fragment {

    /**
     * Argument keys; create() writes them and onCreate reads them back, so both must use the same
     * constants.
     */
    private static final String BILL_ID_KEY = "bill_id";
    private static final String BAN_ID_KEY = "ban_id";
    private static final String BEN_ID_KEY = "ben_id";
    private static final String MSISDN_KEY = "msisdn";
    private static final String CYCLE_RUN_MONTH_KEY = "cycle_run_month";
    private static final String CYCLE_RUN_YEAR_KEY = "cycle_run_year";

    /**
     * Passed as the target request code of the error dialog; onActivityResult restarts the load
     * only for this code.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 0;
    private static final String ERROR_DIALOG_TAG = "error_dialog";

    /**
     * The only loader this fragment runs; onActivityResult restarts it with the literal 0, which
     * has the same value.
     */
    private static final int LOADER_ID = 0;

    /**
     * Set once in onCreate from the arguments and read in onCreateLoader to build the request
     * body.
     */
    private String mBillId;
    private String mBanId;
    private String mBenId;
    private String mMsisdn;
    private String cycleRunMonth;
    private String cycleRunYear;

    /**
     * A view from the host window, not from this fragment's layout, so it may be null; both show
     * and hide check for that.
     */
    private View mProgressBar;

    /**
     * Created on the thread that builds the fragment and used to defer UI work out of
     * onLoadFinished; onPause drops whatever is still queued.
     */
    private Handler mHandler = new Handler();

    /**
     * Null until a parse succeeds, and reset to null when a parse fails; displayData draws nothing
     * while it is null.
     */
    private SummaryBill mSummaryBill;
    /**
     * Assigned in updateViews during onCreateView; onResume and onPause use it without a null
     * check, so the view must exist by then.
     */
    private ScrollView mainScrollView;

    /**
     * Held only between onAttach and onDetach; the scroll listener that calls it is removed in
     * onPause, before detach.
     */
    private OnScrollChangedCallback mCallback;

    private Tracker mTracker;

    /**
     * Fragments are recreated with their arguments, so the ids go into a Bundle rather than into
     * fields, and onCreate restores them from there.
     */
    public static SummaryBillFragment create(String billId, String banId, String benId, String msisdn, String cycleRunMonth, String cycleRunYear) {
        SummaryBillFragment fragment = new SummaryBillFragment();
        Bundle args = new Bundle();
        args.putString(BILL_ID_KEY, billId);
        args.putString(BAN_ID_KEY, banId);
        args.putString(BEN_ID_KEY, benId);
        args.putString(MSISDN_KEY, msisdn);
        args.putString(CYCLE_RUN_MONTH_KEY, cycleRunMonth);
        args.putString(CYCLE_RUN_YEAR_KEY, cycleRunYear);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App application = App.getApplication();

        mTracker = application.getDefaultTracker();

        // getArguments() is dereferenced directly, so the fragment must be built through create()
        // or be given equivalent arguments.
        Bundle args = getArguments();
        mBillId = args.getString(BILL_ID_KEY);
        mBanId = args.getString(BAN_ID_KEY);
        mBenId = args.getString(BEN_ID_KEY);
        mMsisdn = args.getString(MSISDN_KEY);
        cycleRunMonth = args.getString(CYCLE_RUN_MONTH_KEY);
        cycleRunYear = args.getString(CYCLE_RUN_YEAR_KEY);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time rather than at the first scroll if the host does not take
        // scroll callbacks.
        if (context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released so the fragment does not hold the activity after detaching.
        mCallback = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the root's layout params from XML are not applied; the fragment
        // manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_summary_bill, null);
        updateViews(root);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getRootView climbs to the top of the window's view hierarchy, so the progress bar is
        // found in the host's layout.
        this.mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the removal in onPause, so only a resumed fragment reports scroll changes.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);

        // Reports a position of 0,0 at once, so the host can update its state before the user
        // scrolls.
        mCallback.onScrollListener(mainScrollView, 0, 0);

        mTracker.setScreenName("Summary Bill Screen");
        FirebaseLogHelper.screenEvent(getActivity(), "Summary Bill Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Hides the host's content container while data loads; displayData makes it visible again
        // once a bill is drawn.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).findViewById(R.id.fragment_container).setVisibility(View.GONE);
        }

        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        // An existing loader means a request was started before, for example before a pause, so
        // the spinner is shown again; onCreateLoader does not run in that case and cannot show it.
        if ((Loader<JSONObject>) loaderManager.<JSONObject>getLoader(LOADER_ID) != null) {
            showProgressBar();
        }
        // Creates the loader on first use. For an existing loader that already holds a result,
        // LoaderManager delivers it to onLoadFinished again, which redraws the data or repeats the
        // error after a pause dropped the posted work.
        loaderManager.initLoader(LOADER_ID, null, mLoaderCallbacks);
    }

    @Override
    public void onPause() {
        // Drops queued displayData or dialog runnables so none of them touches the views or the
        // fragment manager while the fragment is paused.
        mHandler.removeCallbacksAndMessages(null);

        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        // Hidden here because the spinner lives in the host window and would otherwise stay
        // visible after this screen leaves.
        hideProgressBar();
        super.onPause();
    }

    /**
     * Does nothing when the progress bar was not found.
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
     * Sets the static labels of every section from keyed strings and keeps a reference to the
     * scroll view; the values themselves are filled later by displayData.
     */
    private void updateViews(View root) {
        ((TextView) root.findViewById(R.id.discounts_text)).setText(getString("discounts"));
        final TextView discountTotalField = root.findViewById(R.id.discount_total_field);

        ((TextView) root.findViewById(R.id.type_text)).setText(getString("type"));
        ((TextView) root.findViewById(R.id.net_amount_text)).setText(getString("net_amount"));

        ((TextView) root.findViewById(R.id.traffic_text)).setText(getString("traffic"));
        final TextView trafficTotalField = root.findViewById(R.id.traffic_total_field);
        ((TextView) root.findViewById(R.id.direction_text)).setText(getString("direction"));
        ((TextView) root.findViewById(R.id.event_count_text)).setText(getString("event_count"));
        ((TextView) root.findViewById(R.id.volume_text)).setText(getString("volume"));
        ((TextView) root.findViewById(R.id.net_amount_traffic_text)).setText(getString("net_amount"));

        ((TextView) root.findViewById(R.id.one_time_charges_text)).setText(getString("one_time_charges"));
        final TextView oneTimeChargesTotalField = root.findViewById(R.id.one_time_charges_total_field);
        ((TextView) root.findViewById(R.id.type_one_time_charges_text)).setText(getString("type"));
        ((TextView) root.findViewById(R.id.vat_percent_text)).setText(getString("vat_percent"));
        ((TextView) root.findViewById(R.id.net_amount_one_time_charges_text)).setText(getString("net_amount"));

        ((TextView) root.findViewById(R.id.monthly_fee_text)).setText(getString("monthly_fee"));
        final TextView monthlyFeeTotalField = root.findViewById(R.id.monthly_fee_total_field);
        ((TextView) root.findViewById(R.id.type_monthly_fee_text)).setText(getString("type"));
        ((TextView) root.findViewById(R.id.vat_percent_monthly_fee_text)).setText(getString("vat_percent"));
        ((TextView) root.findViewById(R.id.net_amount_monthly_fee_text)).setText(getString("net_amount"));

        ((TextView) root.findViewById(R.id.total_amount_text)).setText(getString("total_amount"));
        final TextView summaryTotalField = root.findViewById(R.id.summary_total_field);

        // This assignment must happen before onResume, which registers the scroll listener on this
        // view.
        mainScrollView = root.findViewById(R.id.main_scroll_view);
    }

    /**
     * Builds the whole bill into a local object first, so a failure part way through never leaves
     * a half-filled mSummaryBill.
     */
    private void parseData(JSONObject jsonObject) {
        try {
            SummaryBill summaryBill = new SummaryBill();
            // The keys must match the server's exact spelling and case, including "MonthlyFee",
            // "Free" and "Paid"; any missing key throws and ends up in the catch below.
            JSONObject summaryBillJson = jsonObject.getJSONObject("SummaryBill");
            summaryBill.mSummaryTotal = summaryBillJson.getDouble("summaryTotal");
            summaryBill.mDiscountTotal = summaryBillJson.getDouble("discountTotal");
            summaryBill.mTrafficTotal = summaryBillJson.getDouble("trafficTotal");
            summaryBill.mOneTimeChargesTotal = summaryBillJson.getDouble("oneTimeChargesTotal");
            summaryBill.mMonthlyFeeTotal = summaryBillJson.getDouble("monthlyFeeTotal");

            // An empty array yields an empty list, and displayData then hides that section's
            // panel.
            JSONArray discountArray = summaryBillJson.getJSONArray("discounts");
            for (int i = 0; i < discountArray.length(); i++) {
                JSONObject discount = discountArray.getJSONObject(i);
                SummaryBill.Discount discountItem = new SummaryBill.Discount();
                discountItem.mType = discount.getString("discountType");
                discountItem.mAmount = discount.getDouble("discountAmount");
                summaryBill.mDiscounts.add(discountItem);
            }

            JSONArray oneTimeChargesArray = summaryBillJson.getJSONArray("oneTimeCharges");
            for (int i = 0; i < oneTimeChargesArray.length(); i++) {
                JSONObject oneTimeChargeInfo = oneTimeChargesArray.getJSONObject(i);
                SummaryBill.OneTimeCharge oneTimeCharge = new SummaryBill.OneTimeCharge();
                oneTimeCharge.mType = oneTimeChargeInfo.getString("oneTimeChargesType");
                oneTimeCharge.mAmount = oneTimeChargeInfo.getDouble("oneTimeChargesAmount");
                oneTimeCharge.mVat = oneTimeChargeInfo.getDouble("oneTimeChargesVAT");
                summaryBill.mOneTimeCharges.add(oneTimeCharge);
            }

            JSONArray monthlyFeeArray = summaryBillJson.getJSONArray("MonthlyFee");
            for (int i = 0; i < monthlyFeeArray.length(); i++) {
                JSONObject monthlyFeeInfo = monthlyFeeArray.getJSONObject(i);
                SummaryBill.MonthlyFeeItem monthlyFeeItem = new SummaryBill.MonthlyFeeItem();
                monthlyFeeItem.mType = monthlyFeeInfo.getString("monthlyFeeChargesType");
                monthlyFeeItem.mVat = monthlyFeeInfo.getDouble("monthlyFeeChargesVAT");
                monthlyFeeItem.mAmount = monthlyFeeInfo.getDouble("monthlyFeeChargesAmount");
                summaryBill.mMonthlyFees.add(monthlyFeeItem);
            }

            // Free and Paid traffic go into categories named by the "txt_free" and "txt_paid"
            // strings; those names are shown upper-cased later and decide the header colour.
            JSONArray trafficFreeArray = summaryBillJson.getJSONArray("Free");
            parseTrafficItem(trafficFreeArray,
                    summaryBill.getOrCreateAndAddTrafficCategory(getString("txt_free")));
            JSONArray trafficPaidArray = summaryBillJson.getJSONArray("Paid");
            parseTrafficItem(trafficPaidArray,
                    summaryBill.getOrCreateAndAddTrafficCategory(getString("txt_paid")));

            // Assigned only after every field has parsed. A missing key or wrong type aborts the
            // whole parse and clears the bill, so the caller treats the load as failed.
            mSummaryBill = summaryBill;
        } catch (JSONException e) {
            // Only JSONException is caught here; the caller sees the failure through mSummaryBill
            // being null.
            e.printStackTrace();
            mSummaryBill = null;
        }
    }

    /**
     * Appends one TrafficItem per array element to the given category, and a bad element throws to
     * parseData, which drops the whole bill.
     */
    private void parseTrafficItem(JSONArray jsonArray, SummaryBill.TrafficCategory supportParent) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject trafficObj = jsonArray.getJSONObject(i);
            SummaryBill.TrafficItem trafficItem = new SummaryBill.TrafficItem();
            // The event count is read as an int, while totalUnits is kept as text and shown next
            // to the unit as the server sent it.
            trafficItem.mEventCount = trafficObj.getInt("events");
            trafficItem.mTotalUnits = trafficObj.getString("totalUnits");
            trafficItem.mUnit = trafficObj.getString("unit");
            trafficItem.mAmount = trafficObj.getDouble("amount");
            trafficItem.mLabel = trafficObj.getString("label");
            supportParent.mTrafficItems.add(trafficItem);
        }

    }

    /**
     * Redraws every section from mSummaryBill. Each container is emptied first, so running it
     * again after a redelivered load does not duplicate rows.
     */
    private void displayData() {
        if (mSummaryBill == null) return;

        // The default locale's symbols are used but the decimal separator is forced to a dot. With
        // no grouping in the pattern, 1234.5 prints as "1234.50" and 0 prints as "0.00".
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        decimalFormatSymbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("######0.00", decimalFormatSymbols);

        ((TextView) getView().findViewById(R.id.title_text_view)).setText(String.format(getString("summary_info_bill_header"), getString(Utils.getMonthAsString(cycleRunMonth)), cycleRunYear));
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        ((TextView) getView().findViewById(R.id.discount_total_field)).setText(String.format("%s %s", decimalFormat.format(mSummaryBill.mDiscountTotal), getString("mkd").toLowerCase()));
        ((TextView) getView().findViewById(R.id.traffic_total_field)).setText(String.format("%s %s", decimalFormat.format(mSummaryBill.mTrafficTotal), getString("mkd").toLowerCase()));
        ((TextView) getView().findViewById(R.id.one_time_charges_total_field)).setText(String.format("%s %s", decimalFormat.format(mSummaryBill.mOneTimeChargesTotal), getString("mkd").toLowerCase()));
        ((TextView) getView().findViewById(R.id.monthly_fee_total_field)).setText(String.format("%s %s", decimalFormat.format(mSummaryBill.mMonthlyFeeTotal), getString("mkd").toLowerCase()));
        ((TextView) getView().findViewById(R.id.summary_total_field)).setText(String.format("%s %s", decimalFormat.format(mSummaryBill.mSummaryTotal), getString("mkd").toLowerCase()));


        // Each discount becomes one inflated row showing its type and its formatted amount.
        ViewGroup discountsContainer = getView().findViewById(R.id.discounts_container);
        discountsContainer.removeAllViews();
        for (SummaryBill.Discount discount : mSummaryBill.mDiscounts) {
            View discountView = inflater.inflate(R.layout.item_summary_bill_discount, null);
            final TextView discountTypeField = discountView.findViewById(R.id.discount_type_field);
            final TextView discountAmountField = discountView.findViewById(R.id.discount_amount_field);
            discountTypeField.setText(discount.mType);
            discountAmountField.setText(decimalFormat.format(discount.mAmount));
            discountsContainer.addView(discountView);
        }

        // Shared by every category header, giving each header a top margin of 20 pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 20, 0, 0);

        LinearLayout trafficContainer = getView().findViewById(R.id.traffic_container);
        trafficContainer.removeAllViews();
        // For each category a bold header is added, then one row per item, then a one-pixel gray
        // divider unless the category is the last one.
        for (int i = 0; i < mSummaryBill.mTraffic.size(); i++) {
            SummaryBill.TrafficCategory trafficCategory = mSummaryBill.mTraffic.get(i);
            TextView tv = new TextView(getActivity());
            ViewGroup.LayoutParams tvLayout = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(tvLayout);
            tv.setPadding(0, 15, 15, 20);
            // Any category whose name equals the first category's name gets the green header and
            // every other category gets the red one, so with two differently named categories the
            // first is green and the second red.
            if (trafficCategory.mCategoryName.equals(mSummaryBill.mTraffic.get(0).mCategoryName))
                tv.setTextColor(getResources().getColor(R.color.lava_light_green));
            else
                tv.setTextColor(getResources().getColor(R.color.lava_red));
            tv.setText(trafficCategory.mCategoryName.toUpperCase());
            tv.setTypeface(null, Typeface.BOLD);
            trafficContainer.addView(tv, lp);

            for (SummaryBill.TrafficItem trafficItem : trafficCategory.mTrafficItems) {
                View trafficView = inflater.inflate(R.layout.item_summary_bill_traffic, null);
                final TextView directionField = trafficView.findViewById(R.id.direction_field);
                final TextView eventCountField = trafficView.findViewById(R.id.event_count_field);
                final TextView volumeField = trafficView.findViewById(R.id.volume_field);
                final TextView netAmountField = trafficView.findViewById(R.id.net_amount_field);

                directionField.setText(trafficItem.mLabel);
                eventCountField.setText(String.format(Locale.US, "%d", trafficItem.mEventCount));
                // For "sms" units in any case the volume field is left unset and keeps the
                // inflated layout's text, since a volume adds nothing for messages.
                if (!trafficItem.mUnit.equalsIgnoreCase("sms"))
                    volumeField.setText(String.format(Locale.US, "%s %s", trafficItem.mTotalUnits, trafficItem.mUnit));
                netAmountField.setText(decimalFormat.format(trafficItem.mAmount));

                trafficContainer.addView(trafficView);
            }
            // With two categories the check 0 < 1 adds one divider between them, and none is added
            // after the last.
            if (i < mSummaryBill.mTraffic.size() - 1) {
                View view = new View(getActivity());
                ViewGroup.LayoutParams lpView = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                view.setLayoutParams(lpView);
                view.setBackgroundColor(getResources().getColor(R.color.lava_gray));
                trafficContainer.addView(view);
            }
        }

        ViewGroup oneTimeChargesContainer = getView().findViewById(R.id.one_time_charges_container);
        oneTimeChargesContainer.removeAllViews();
        for (SummaryBill.OneTimeCharge oneTimeCharge : mSummaryBill.mOneTimeCharges) {
            View chargeView = inflater.inflate(R.layout.item_summary_charge, null);
            final TextView typeField = chargeView.findViewById(R.id.type_field);
            final TextView vatField = chargeView.findViewById(R.id.vat_field);
            final TextView netAmountField = chargeView.findViewById(R.id.net_amount_field);

            typeField.setText(oneTimeCharge.mType);
            vatField.setText(decimalFormat.format(oneTimeCharge.mVat));
            netAmountField.setText(decimalFormat.format(oneTimeCharge.mAmount));

            oneTimeChargesContainer.addView(chargeView);
        }

        ViewGroup monthlyFeeContainer = getView().findViewById(R.id.monthly_fee_container);
        monthlyFeeContainer.removeAllViews();

        for (SummaryBill.MonthlyFeeItem monthlyFee : mSummaryBill.mMonthlyFees) {
            View monthlyFeeView = inflater.inflate(R.layout.item_summary_monthly_fee, null);
            final TextView typeField = monthlyFeeView.findViewById(R.id.type_field);
            final TextView vatField = monthlyFeeView.findViewById(R.id.vat_field);
            final TextView netAmountField = monthlyFeeView.findViewById(R.id.net_amount_field);

            typeField.setText(monthlyFee.mType);
            vatField.setText(decimalFormat.format(monthlyFee.mVat));
            netAmountField.setText(decimalFormat.format(monthlyFee.mAmount));

            monthlyFeeContainer.addView(monthlyFeeView);
        }

        // A category can exist with no items, so presence is decided by the items rather than by
        // the number of categories.
        boolean isTrafficPresent = false;
        for (SummaryBill.TrafficCategory trafficCategory : mSummaryBill.mTraffic) //in case there are no traffic items for Free and Paid category
            if (trafficCategory.mTrafficItems.size() > 0) {
                isTrafficPresent = true;
                break;
            }
        // Each panel is shown only when its list has at least one entry, so empty sections
        // disappear entirely.
        boolean isDiscountsPresent = mSummaryBill.mDiscounts.size() > 0;
        boolean isOneTimeChargesPresent = mSummaryBill.mOneTimeCharges.size() > 0;
        boolean isMonthlyFeePresent = mSummaryBill.mMonthlyFees.size() > 0;

        final View discountsPanel = getView().findViewById(R.id.discounts_panel);
        final View trafficPanel = getView().findViewById(R.id.traffic_panel);
        final View oneTimeChargesPanel = getView().findViewById(R.id.one_time_charges_panel);
        final View monthlyFeePanel = getView().findViewById(R.id.monthly_fee_panel);

        discountsPanel.setVisibility(isDiscountsPresent ? View.VISIBLE : View.GONE);
        trafficPanel.setVisibility(isTrafficPresent ? View.VISIBLE : View.GONE);
        oneTimeChargesPanel.setVisibility(isOneTimeChargesPresent ? View.VISIBLE : View.GONE);
        monthlyFeePanel.setVisibility(isMonthlyFeePresent ? View.VISIBLE : View.GONE);

        // Reverses the hiding done in onResume, now that the content is filled.
        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
    }

    /**
     * Shows at most one error dialog at a time: if a dialog with the tag is already in the
     * fragment manager, the new message is dropped.
     */
    private void displayErrorDialog(String message) {
        DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
        if (dialogFragment != null) return;

        // The dialog is built from the application context and the message text passed in.
        dialogFragment = ChoiseDialog.createYesNoDialog(App.getApplication(), message);
        // Sets this fragment as the target, so the dialog's result arrives in onActivityResult
        // with ERROR_DIALOG_REQUEST_CODE.
        dialogFragment.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
        dialogFragment.show(getFragmentManager(), ERROR_DIALOG_TAG);
    }

    /**
     * A result code of 0 from the error dialog triggers a new request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // restartLoader throws away the old loader and its failed result and runs onCreateLoader
        // again, which shows the spinner.
        if (requestCode == ERROR_DIALOG_REQUEST_CODE && resultCode == 0) {
            LoaderManager.getInstance(this).restartLoader(0, null, mLoaderCallbacks);
        }
    }

    /**
     * Every label and message on this screen is fetched by a string key through App rather than by
     * a resource id.
     */
    private String getString(String resourceName) {
        return App.getApplication().getString(resourceName);
    }

    /**
     * Connects the loader framework to this fragment: it builds the request, turns the reply into
     * a bill or an error, and holds no state between loads.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            // The request body carries the bill ids, the app locale and the channel.
            JSONObject data = new JSONObject();
            try {
                data.put("billID", mBillId);
                data.put("banID", mBanId);
                data.put("benID", mBenId);
                data.put("msisdn", mMsisdn);
                data.put("language", App.getApplication().getLocale());
                data.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException jsonException) {
                // If a put fails, the exception is only printed and the loader still sends the
                // partly filled object.
                jsonException.printStackTrace();
            }

            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare.example/mcarev3/api/api/ecare/getSummaryBill", data);

            // Shown only when a new loader is created; a reused loader gets its spinner from
            // onResume.
            showProgressBar();

            return loader;
        }

        // Hides the spinner first, then sets isSuccess only when the return code is OK and
        // parseData produced a bill.
        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject jsonObject) {
            hideProgressBar();
            // Stays false when the return code is not OK, when parsing fails, or when
            // extractReturnInfo throws.
            boolean isSuccess = false;
            String message = null;

            try {
                // An InvalidDataException from here skips the code check and leaves message null,
                // so the generic failure key is used.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);

                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    parseData(jsonObject);
                    // parseData reports failure only by leaving mSummaryBill null, so this check
                    // is what marks a bad reply as failed.
                    isSuccess = mSummaryBill != null;
                } else {
                    message = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // Both outcomes are posted rather than run here, because fragment transactions such as
            // showing the dialog cannot be committed inside onLoadFinished.
            if (isSuccess) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayData();
                    }
                });
            } else {
                // The server description, when present, is itself used as the key for getString;
                // otherwise the "failed_to_load_data" key is used.
                message = getString(message != null ? message : "failed_to_load_data");
                mHandler.post(new DisplayErrorDialogRunnable(message));
            }
        }

        // Nothing to release, since the fragment keeps no reference to the loader's data.
        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Forwards the scroll view's current offsets to the host on every scroll change while the
     * fragment is resumed.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    /**
     * Carries the message to displayErrorDialog when mHandler runs it, after onLoadFinished has
     * returned.
     */
    private class DisplayErrorDialogRunnable implements Runnable {

        private String mMessage;

        public DisplayErrorDialogRunnable(String message) {
            mMessage = message;
        }

        @Override
        public void run() {
            displayErrorDialog(mMessage);
        }
    }

}
