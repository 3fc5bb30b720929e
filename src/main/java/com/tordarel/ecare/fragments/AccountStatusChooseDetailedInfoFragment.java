/*
 * Shows a two-option screen for the current account: a summary of account status and the detailed
 * bill for the current month. Tapping an option builds the matching fragment and hands it to the
 * hosting MainActivity through replaceFragment. The last bill is read from the application-wide
 * detailed info data when the view is created, and only the current-month option uses it. Each
 * resume logs a screen view to both the analytics Tracker and FirebaseLogHelper.
 */
package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Bill;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;

/**
 * Choose if you will have detailed information or detailed info for current month
 */
public class AccountStatusChooseDetailedInfoFragment extends Fragment {

	public AccountStatusChooseDetailedInfoFragment() {
	}

	public static AccountStatusChooseDetailedInfoFragment create() {
		return new AccountStatusChooseDetailedInfoFragment();
	}

	private Tracker mTracker;

	/**
	 * Stays null when the application holds no detailed info data, so the current-month option
	 * then falls back to bill id "0" and the application's BEN id.
	 */
	private Bill lastBill = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTracker = App.getApplication().getDefaultTracker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_account_status_choose_detailed_info, null);

        // The detailed info data is fetched twice, once for the null check and once for the read.
        if(App.getApplication().getAccountDetailedInfoData() != null) {
            lastBill = App.getApplication().getAccountDetailedInfoData().getLastBill();

        }
        init(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so a return from a pushed fragment logs a fresh screen view.
		mTracker.setScreenName("Support Screen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		FirebaseLogHelper.screenEvent(getActivity(), "Support Screen");

		// The cast assumes the host is MainActivity; any other host throws ClassCastException
		// here.
		if (getActivity() != null) {
			((MainActivity) getActivity()).setChooseSupportScrollAttributes();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void init(View rootView) {
		mTracker = App.getApplication().getDefaultTracker();

		// Label account
		TextView titleTextView = rootView.findViewById(R.id.title_text_view);
		titleTextView.setText(getString("tekovna_smetka"));

		TextView summaryBillTextView = rootView.findViewById(R.id.account_summary_bill_text);
		summaryBillTextView.setText(getString("summary"));

		TextView detailedBillCurrentMonth = rootView.findViewById(R.id.account_detailed_bill_for_current_month_text);
		detailedBillCurrentMonth.setText(getString("detailed_bill"));

		// The summary option opens AccountStatusDetailedInfoFragment with no arguments.
		rootView.findViewById(R.id.account_summary_bill_layout).setOnClickListener(v -> openAccountDetailedInfoFragment());

        rootView.findViewById(R.id.account_detailed_bill_for_current_month_layout).setOnClickListener(v -> openAccountDetailedBillCurrentMonthFragment());
	}

    private void openAccountDetailedInfoFragment() {
        AccountStatusDetailedInfoFragment fragment = new AccountStatusDetailedInfoFragment();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(fragment, true);
        }
    }

    private void openAccountDetailedBillCurrentMonthFragment() {
        // The BAN id always comes from the application, but the BEN id is replaced by the last
        // bill's BEN id when a last bill exists.
        String tmpBenId = App.getApplication().getBenId();
        String tmpBanId = App.getApplication().getBanId();

        String billId = "0";
        String benId = tmpBenId;
        if (lastBill != null) {
            billId = lastBill.mBillId;
            benId = lastBill.mBenId;
        }

        // -2 marks a failed parse. Examples: "41" gives 42 and opens bill "42". With no last bill,
        // "0" gives 1 and opens "1". A non-numeric "A7" leaves -2, so "A7" is passed unchanged.
        // "-5" gives -4, which is below zero, so "-5" is passed.
        int newBillId = -2;
        try{
            newBillId = Integer.valueOf(billId).intValue() + 1;
        }catch(Exception e) {
            // not numeric: the original bill id is used
        }

        // The current MSISDN comes from the application, and the trailing true is passed through
        // to DetailedBillFragment.create.
        DetailedBillFragment fragment = DetailedBillFragment.create(newBillId >= 0 ? String.valueOf(newBillId) : billId, tmpBanId, benId,App.getApplication().getCurrentMsisdn(), "%", "%", true);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(fragment, true);
        }
    }

	private String getString(String resoursePath) {
		return App.getApplication().getString(resoursePath);
	}

}
