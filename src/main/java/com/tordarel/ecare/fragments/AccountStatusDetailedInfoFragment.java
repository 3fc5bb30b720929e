/*
 * Renders the unbilled account status. It builds rows for free and paid usage, lists one-time
 * charges and one-time installment charges with their totals, and shows the unbilled amount. All
 * of it is read from the application-wide AccountDetailedInfoData in onCreateView. The host
 * activity must implement OnScrollChangedCallback, checked in onAttach. While resumed, the main
 * scroll view's position is forwarded to that callback, and any open tooltip is dismissed on
 * scroll. Order matters in onCreateView: initLayoutComponents assigns the container and text
 * fields the setData methods write to, and the data getters fill the array fields that the final
 * visibility decision reads.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.AccountDetailedInfoData;
import com.tordarel.ecare.model.AccountStatusUsage;
import com.tordarel.ecare.model.OneTimeCharge;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AccountStatusDetailedInfoFragment extends Fragment {

    /**
     * These views are only touched by showNoBillsLayout, which swaps current_bill_layout out for
     * no_bills_layout.
     */
    private TextView no_bills_title;
    private TextView no_bills_desc;
    private LinearLayout no_bills_layout;
    private FrameLayout current_bill_layout;

    private TextView mDetailedInfoTitle;
    private TextView mUnbilledAmountTextView;
    private LinearLayout mLinearLayoutFreeUsageRoot;
    private LinearLayout mLinearLayoutPaidUsageRoot;
    /**
     * These array fields keep what the getters read, so onCreateView can check emptiness after
     * rendering. They stay null when no data was available, even though the getters hand callers
     * an empty list.
     */
    private ArrayList<AccountStatusUsage> mFreeUsageArray;
    private ArrayList<AccountStatusUsage> mPaidUsageArray;
    private ArrayList<OneTimeCharge> mOneTimeChargesArray;
    /**
     * Written by both getPaidDataFromBundle and getUnbilleTitleAndAmount. Only the latter resets
     * it to 0 when the data is null.
     */
    private double mUnbilledAmount;
    private String mDetailedInfoText;
    private OnScrollChangedCallback mCallback;
    /**
     * These tags choose which container setDataForDetailedInfo appends rows to; any other value
     * appends nothing.
     */
    private static final String TAG_FREE = "free";
    private static final String TAG_PAID = "paid";
    private Tracker mTracker;
    private ToolTipRelativeLayout toolTipRelativeLayout;
    private ScrollView mainScrollView;

    /**
     * This listener is registered in onResume and removed in onPause. Because onPause always
     * precedes onDetach, mCallback is still set whenever it fires.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // A scroll closes any shown tooltip, which lets the traffic header open a new one on
            // its next tap.
            if (toolTipRelativeLayout != null && toolTipRelativeLayout.getChildCount() > 0) {
                toolTipRelativeLayout.removeAllViews();
            }

            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After registering, it reports position 0,0 at once, so the host starts from the
        // top-of-scroll state before any real scroll.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);

        mTracker.setScreenName("Details Account Status Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(),"Details Account Status Screen");
    }

    @Override
    public void onPause() {
        // The listener is removed before super.onPause so no scroll event arrives once the
        // fragment is pausing.
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.account_status_detailed_info_layout, null, false);

        // This must run before the setData calls below, because they write into the containers and
        // text views it assigns.
        initLayoutComponents(rootView);

        AccountDetailedInfoData data = App.getApplication().getAccountDetailedInfoData();
        // Each setDataForDetailedInfo call also rewrites the unbilled amount text. The paid call
        // runs second, so its value is the one shown.
        setDataForDetailedInfo(getFreeDataFromBundle(data), TAG_FREE, data);
        setDataForDetailedInfo(getPaidDataFromBundle(data), TAG_PAID, data);
        setDataForOneTimeCharges(getOneTimeChargesData(data), rootView);
        setDataForOneTimeInstallmentCharges(getOneTimeInstallmentChargesData(data), rootView);
        sendFirebaseScreenEventAccordingToBundleData();

        // There are three outcomes. If free, paid and one-time charges are all non-null and empty,
        // only the no-bills layout shows. If only free and paid are non-null and empty, the
        // traffic block is hidden while the charges stay. Otherwise the paid total is computed.
        // With no data at all the usage fields stay null, no empty check matches, and the else
        // branch shows a total of 0.00.
        if (mFreeUsageArray != null && mFreeUsageArray.size() == 0 &&
                mPaidUsageArray != null && mPaidUsageArray.size() == 0 &&
                mOneTimeChargesArray != null && mOneTimeChargesArray.size() == 0) {
            showNoBillsLayout();
        }else if((mFreeUsageArray != null && mFreeUsageArray.size() == 0) && (mPaidUsageArray != null && mPaidUsageArray.size() == 0)){
            View trafficContainer = rootView.findViewById(R.id.traffic_container);
            trafficContainer.setVisibility(View.GONE);
        }else {
            setTraficTotailAmount(rootView);
        }

        String viewBackground = "";
        String themeName = App.getApplication().getApplicationTheme();
        // Any theme name other than the two listed gets the light background colour for the
        // tooltip.
        if (themeName.equals("LIGHT_THEME")) {
            viewBackground = "#f4f4f4";
        } else if (themeName.equals("DARK_THEME")) {
            viewBackground = "#666666";
        } else {
            viewBackground = "#f4f4f4";
        }

        // The colour is copied to a final local because the click lambda below captures it.
        final String tipColor = viewBackground;
        ViewGroup trafficHeaderContainer = rootView.findViewById(R.id.traffic_header_container);
        toolTipRelativeLayout = rootView.findViewById(R.id.tooltip_layout);
        trafficHeaderContainer.setOnClickListener((v) -> {
            // A tooltip opens only when none is showing. Repeated taps do nothing until a scroll
            // clears toolTipRelativeLayout.
            if(toolTipRelativeLayout.getChildCount() == 0){
                ToolTip toolTip = new ToolTip()
                        .withText(getString("unbilled_amt_disclaimer_info"))
                        .withColor(Color.parseColor(tipColor))
                        .withTextColor(getResources().getColor(R.color.lava_black))
                        .withShadow()
                        .withAnimationType(ToolTip.AnimationType.NONE);
                toolTipRelativeLayout.showToolTipForView(toolTip, trafficHeaderContainer);
            }
        });

        return rootView;
    }

    private void setTraficTotailAmount(View rootView) {
        // Only paid usage counts toward this total, and free usage rows are left out. Example:
        // paid amounts 12.5 and 3.25 give "15.75" followed by the lowercased currency text.
        double amount = 0;
        if (mPaidUsageArray != null) {
            for(AccountStatusUsage item : mPaidUsageArray) {
                amount += item.getAmount();
            }
        }
        TextView mTraficTotalField = rootView.findViewById(R.id.traffic_total_field);
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        mTraficTotalField.setText(String.format(Locale.US, "%.2f %s", amount, getString("mkd").toLowerCase()));
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // A host that lacks the callback fails fast when attached, rather than failing later on
        // the first scroll.
        if (!(activity instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }
        mCallback = (OnScrollChangedCallback)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach so the fragment holds no reference to a detached activity.
        mCallback = null;
    }

    private ArrayList<OneTimeCharge> getOneTimeChargesData(AccountDetailedInfoData data) {
        // With no data this stores and returns a new empty list, so the emptiness check in
        // onCreateView treats it as empty rather than null.
        if (data == null) {
            mOneTimeChargesArray = new ArrayList<>();
        }else{
            mOneTimeChargesArray = data.getmOneTimeChargeArrayList();
        }

        return mOneTimeChargesArray;
    }

    private ArrayList<OneTimeCharge> getOneTimeInstallmentChargesData(AccountDetailedInfoData data) {
        // Starts empty and is replaced by whatever the data returns, which may be null.
        // setDataForOneTimeInstallmentCharges accepts null.
        ArrayList<OneTimeCharge> mOneTimeInstalmentArray = new ArrayList<>();
        if (data != null) {
            mOneTimeInstalmentArray = data.getmOneTimeInstallmentChargesArrayList();
        }

        return mOneTimeInstalmentArray;
    }

    private void setDataForOneTimeCharges(ArrayList<OneTimeCharge> charges, View rootView) {
        // Title
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The charges list must be non-null here, because size() is called directly. An empty list
        // hides the whole panel.
        boolean isItSet = charges.size() > 0;
        View oneTimeChargesPanel = rootView.findViewById(R.id.one_time_charges_panel);
        oneTimeChargesPanel.setVisibility(isItSet ? View.VISIBLE : View.GONE);

        TextView mOneTimeChargesTotalField = rootView.findViewById(R.id.one_time_charges_total_field);

        ViewGroup oneTimeChargesContainer = rootView.findViewById(R.id.one_time_charges_container);
        // Clearing first keeps rows from doubling if the view is filled again.
        oneTimeChargesContainer.removeAllViews();
        double totalAmount = 0;

        for(OneTimeCharge charge: charges) {
            View itemSummaryCharge = inflater.inflate(R.layout.item_summary_charge, null);

            TextView mTextViewType = itemSummaryCharge.findViewById(R.id.type_field);
            TextView mTextViewVat = itemSummaryCharge.findViewById(R.id.vat_field);
            TextView mTextViewNetAmount = itemSummaryCharge.findViewById(R.id.net_amount_field);
            TextView effectiveDate = itemSummaryCharge.findViewById(R.id.date_field);

            mTextViewType.setText(charge.mType);
            // VAT is shown with two decimals, while the net amount uses %s and prints the double
            // as is. Example: amounts 150.0 and 49.99 show rows "150.0" and "49.99" and a total of
            // "199.99".
            mTextViewVat.setText(String.format(Locale.US, "%.2f",charge.mVat));
            mTextViewNetAmount.setText(String.format(Locale.US, "%s", charge.mAmount));
            // The effective date is reformatted, and an unparseable value shows as an empty
            // string.
            effectiveDate.setText(getEffectiveDate(charge.oneTimeChargesEffectiveDate));

            oneTimeChargesContainer.addView(itemSummaryCharge);

            totalAmount += charge.mAmount;
        }

        mOneTimeChargesTotalField.setText(String.format(Locale.US, "%.2f %s", totalAmount, getString("mkd").toLowerCase()));
    }

    private void setDataForOneTimeInstallmentCharges(ArrayList<OneTimeCharge> charges, View rootView) {
        // Unlike the one-time charges method, this treats a null list like an empty one: the panel
        // is hidden and the total shows 0.00.
        boolean isItSet = charges != null && charges.size() > 0;

        // Title
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View oneTimeChargesPanel = rootView.findViewById(R.id.one_time_installment_charges_panel);
        oneTimeChargesPanel.setVisibility(isItSet ? View.VISIBLE : View.GONE);

        TextView mOneTimeChargesTotalField = rootView.findViewById(R.id.one_time_installment_charges_total_field);

        ViewGroup oneTimeChargesContainer = rootView.findViewById(R.id.one_time_installment_charges_container);
        oneTimeChargesContainer.removeAllViews();
        double totalAmount = 0;

        if (charges != null) {
            for(OneTimeCharge charge: charges) {
                View itemSummaryCharge = inflater.inflate(R.layout.item_summary_charge, null);

                TextView mTextViewType = itemSummaryCharge.findViewById(R.id.type_field);
                TextView mTextViewVat = itemSummaryCharge.findViewById(R.id.vat_field);
                TextView mTextViewNetAmount = itemSummaryCharge.findViewById(R.id.net_amount_field);
                TextView effectiveDate = itemSummaryCharge.findViewById(R.id.date_field);
                mTextViewType.setText(charge.mType);
                mTextViewVat.setText(String.format(Locale.US, "%.2f",charge.mVat));
                mTextViewNetAmount.setText(String.format(Locale.US, "%s", charge.mAmount));
                effectiveDate.setText(getEffectiveDate(charge.oneTimeChargesEffectiveDate));

                oneTimeChargesContainer.addView(itemSummaryCharge);

                totalAmount += charge.mAmount;
            }
        }

        mOneTimeChargesTotalField.setText(String.format(Locale.US, "%.2f %s", totalAmount, getString("mkd").toLowerCase()));
    }

    /**
     * Set data to approprieate layout
     */
    private void setDataForDetailedInfo(ArrayList<AccountStatusUsage> data, String tagFreeOrPaid, AccountDetailedInfoData dataInfo){

        // The data is never null here, because both getters return a new empty list instead of
        // null.
        for(int i = 0; i < data.size(); i ++) {
            AccountStatusUsage usage = data.get(i);
            // Rows are inflated through getActivity(), so this needs the fragment to be attached,
            // which holds during onCreateView.
            LinearLayout rowItem = (LinearLayout)getActivity().getLayoutInflater()
                    .inflate(R.layout.account_status_detailed_info_row_layout, null);

            TextView mTextViewDirection = rowItem.findViewById(R.id.textView_account_status_detailed_info_direction);
            TextView mTextViewEvents = rowItem.findViewById(R.id.textView_account_status_detailed_info_events);
            TextView mTextViewVolume = rowItem.findViewById(R.id.textView_account_status_detailed_info_volume);
            TextView mTextViewAmount = rowItem.findViewById(R.id.textView_account_status_detailed_info_amount);

            mTextViewDirection.setText(usage.getItem());
            mTextViewEvents.setText(String.valueOf(usage.getEvents()));
            // getUnit must be non-null. SMS rows show only the unit count, and other units get the
            // unit appended. Example: totalUnits "120" with unit "min" shows "120 min".
            if (!usage.getUnit().equalsIgnoreCase("sms")) {
                mTextViewVolume.setText(String.format("%s %s", usage.getTotalUnits(), usage.getUnit()));
            } else {
                mTextViewVolume.setText(usage.getTotalUnits());
            }
            mTextViewAmount.setText(String.valueOf(usage.getAmount()));

            if (tagFreeOrPaid.equals(TAG_FREE)) {
                mLinearLayoutFreeUsageRoot.addView(rowItem);
            }else if (tagFreeOrPaid.equals(TAG_PAID)) {
                mLinearLayoutPaidUsageRoot.addView(rowItem);
            }
        }

        // The unbilled amount is refreshed from dataInfo after each call's rows, and reset to 0
        // when dataInfo is null.
        getUnbilleTitleAndAmount(dataInfo);
        mUnbilledAmountTextView.setText(String.format(Locale.US, "%.2f %s", mUnbilledAmount, getString(("txt_currency_mkd"))));
    }

    /**
     * Get list of array for free usage elements
     */
    private ArrayList<AccountStatusUsage> getFreeDataFromBundle(AccountDetailedInfoData data){
        // When data is null the field keeps its earlier value, which is null on a new instance.
        // The caller still gets an empty list to loop over.
        if (data != null) {
            mFreeUsageArray = data.getFreeUsageArray();
        }

        if(mFreeUsageArray == null){
            return new ArrayList<>();
        }

        return mFreeUsageArray;
    }

    /**
     * Reads the unbilled amount and detailed info text
     */
    private void getUnbilleTitleAndAmount(AccountDetailedInfoData data){
        if (data != null) {
            mUnbilledAmount = data.getUnbilledAmount();
            mDetailedInfoText = data.getDetailedInfo();
        } else {
            mUnbilledAmount = 0;
            mDetailedInfoText = "";
        }
    }

    /**
     * Logs the screen event by category, depending on the arguments
     */
    private void sendFirebaseScreenEventAccordingToBundleData(){
        // No Firebase event is logged when the fragment has no arguments. A missing flag reads as
        // false, which gives the plain unbilled-amount event name.
        Bundle bundle = getArguments();
        if (bundle != null){
            String screenEvent  = "Status_Unbilled amount_screen";
            boolean isOneInstallments = bundle.getBoolean("isFromOneInstallments");
            if (isOneInstallments)
                screenEvent = "Status_Unbilled amount_installments screen";

            FirebaseLogHelper.eventStatusEventWithCategory(screenEvent, "Sostojba");
        }
    }

    /**
     * Get list of array for paid usage elements
     */
    private ArrayList<AccountStatusUsage> getPaidDataFromBundle(AccountDetailedInfoData data){
        if (data != null) {
            mPaidUsageArray = data.getPaidUsageArray();
            // Besides the paid list, this loads the unbilled amount and detailed info text, which
            // getUnbilleTitleAndAmount later sets again.
            mUnbilledAmount = data.getUnbilledAmount();
            mDetailedInfoText = data.getDetailedInfo();
        }
        if (mPaidUsageArray == null) {
            return new ArrayList<>();
        }

        return mPaidUsageArray;
    }

    private String getString(String resoursePath) {
        return App.getApplication().getString(resoursePath);
    }

    /**
     * Initialize layout elements
     */
    private void initLayoutComponents(View rootView) {
        // mainScrollView must be set before onResume, which registers the scroll listener on it.
        mainScrollView = rootView.findViewById(R.id.main_scroll_view);


        // Traffic
        TextView trafficText = rootView.findViewById(R.id.traffic_text);
        trafficText.setText(getString("traffic"));

        //Free usage container and title
        mLinearLayoutFreeUsageRoot = rootView.findViewById(R.id.linear_layout_detailed_info_free_container);
        // The free and paid category titles are looked up inside their own containers, not from
        // the root view.
        TextView mFreeTitle = mLinearLayoutFreeUsageRoot.findViewById(R.id.textView_account_status_detailed_info_category_free);
        mFreeTitle.setText(getString("detailed_info_free_minutes").toUpperCase());

        //Paid usage container and title
        mLinearLayoutPaidUsageRoot = rootView.findViewById(R.id.linear_layout_detailed_info_paid_container);
        TextView mPaidTitle = mLinearLayoutPaidUsageRoot.findViewById(R.id.textView_account_status_detailed_info_category_paid);
        mPaidTitle.setText(getString("detailed_info_paid_minutes").toUpperCase());

        //Unbilled title and amount
        mUnbilledAmountTextView = rootView.findViewById(R.id.textView_detailed_account_status_unbilled_total_amount);
        TextView mUnbilledAmountTitleTextView = rootView.findViewById(R.id.textView_detailed_account_status_unbilled_total_amount_title);
        mUnbilledAmountTitleTextView.setText(getString("txt_detailed_account_status_unbilled_total_amount_title"));

        mDetailedInfoTitle = rootView.findViewById(R.id.textView_acccount_status_detailed_info_title);
        mDetailedInfoTitle.setText(getString("txt_acccount_status_detailed_info_title"));

        current_bill_layout = rootView.findViewById(R.id.current_bill_layout);
        no_bills_layout = rootView.findViewById(R.id.no_bills_layout);
        no_bills_title = rootView.findViewById(R.id.no_bills_title);
        no_bills_desc = rootView.findViewById(R.id.no_bills_desc);

        TextView mUnbilledUsageTextViewDirection = rootView.findViewById(R.id.textView_account_status_detailed_info_direction_title);
        TextView mUnbilledUsageTextViewEvents = rootView.findViewById(R.id.textView_account_status_detailed_info_events_title);
        TextView mUnbilledUsageTextViewVolume = rootView.findViewById(R.id.textView_account_status_detailed_info_volume_title);
        TextView mUnbilledUsageTextViewAmount = rootView.findViewById(R.id.textView_account_status_detailed_info_amount_title);

        mUnbilledUsageTextViewDirection.setText(getString("detailed_info_account_status_direction"));
        mUnbilledUsageTextViewEvents.setText(getString("detailed_info_account_status_events"));
        mUnbilledUsageTextViewVolume.setText(getString("detailed_info_account_status_volume"));
        mUnbilledUsageTextViewAmount.setText(getString("detailed_info_account_status_net_amount"));

        // One time charges
        TextView oneTimeChargesText = rootView.findViewById(R.id.one_time_charges_text);
        oneTimeChargesText.setText(getString("one_time_charges"));

        TextView typeOneTimeChargesText = rootView.findViewById(R.id.type_one_time_charges_text);
        typeOneTimeChargesText.setText(getString("type"));

        TextView vatPercentText = rootView.findViewById(R.id.vat_percent_text);
        vatPercentText.setText(getString("vat_percent"));

        TextView netAmountOneTimeChargesText = rootView.findViewById(R.id.net_amount_one_time_charges_text);
        netAmountOneTimeChargesText.setText(getString("net_amount"));


        // One time installment charges
        TextView oneTimeInstallmentChargesText = rootView.findViewById(R.id.one_time_installment_charges_text);
        oneTimeInstallmentChargesText.setText(getString("non_invoiced_installments"));

        TextView typeOneTimeInstallmentChargesText = rootView.findViewById(R.id.type_one_time_installment_charges_text);
        typeOneTimeInstallmentChargesText.setText(getString("non_invoiced_installments_name"));

        TextView vatInstallmentPercentText = rootView.findViewById(R.id.vat_one_time_installment_percent_text);
        vatInstallmentPercentText.setText(getString("vat_percent"));

        TextView netAmountOneTimeInstallmentChargesText = rootView.findViewById(R.id.net_one_time_installment_amount_one_time_charges_text);
        netAmountOneTimeInstallmentChargesText.setText(getString("net_amount"));
    }

    private void showNoBillsLayout() {
        // Hides the whole current bill block and clears the detailed info title, so only the
        // no-bills title and description stay visible.
        current_bill_layout.setVisibility(View.GONE);
        no_bills_layout.setVisibility(View.VISIBLE);

        mDetailedInfoTitle.setText("");

        no_bills_title.setText(getString("txt_acccount_status_detailed_info_title"));
        no_bills_desc.setText(getString("no_detailed_bill_available_text"));
    }

    private String getEffectiveDate(String dateString) {
        try {

            // The input is expected as "yyyy/MM/dd hh:mm:ss" and the output is "dd.MM.yyyy". A
            // null or non-matching input throws inside the try, its stack trace is printed, and an
            // empty string is returned.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.ENGLISH);
            Date date = sdf.parse(dateString);
            SimpleDateFormat sdfNew = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            return sdfNew.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
