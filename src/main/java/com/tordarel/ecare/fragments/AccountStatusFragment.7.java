package com.tordarel.ecare.fragments;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.AccountDetailedInfoData;
import com.tordarel.ecare.model.AccountStatus;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Bill;
import com.tordarel.ecare.model.OneTimeCharge;
import com.tordarel.ecare.model.UsageList;
import com.tordarel.ecare.model.Vault;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.SeekArc;
import com.tordarel.ecare.util.FirebaseLogHelper;
import java.util.ArrayList;

/**
 * Account status screen. It holds view references filled by initLayoutComponents and the data
 * handed to the detail and payment screens. Every navigation helper closes MainActivity's header
 * menu first and does nothing more when the fragment is not attached.
 */
public class AccountStatusFragment extends Fragment{
	
	private NestedScrollView mainScrollView;
	private ImageView weatherImageView;
	private TextView greetingUserTextView;
	
	private LinearLayout creditStatusLayout;

	private TextView statusCreditStringTextView;
	private TextView statusCreditAmountTextView;
	private TextView statusCardStringTextView;
	private LightTextView statusCardAmountTextView;
	
	private RelativeLayout num_status_layout_post;
	private TextView status_text_view;
	private TextView status_description_text_view;
	private View status_dot_view;
	
	private RelativeLayout num_status_layout_prepaid;
	private TextView status_text_view_prepaid;
	private TextView status_description_text_view_prepaid;
	private View status_dot_view_prepaid;
	
	private LinearLayout vault_bundle_layout;
	private TextView vault_bundle_name_text_view;
	private TextView vault_bundle_description_text_view;
	private TextView max_text_view;
	private TextView min_text_view;
	private View vault_clickable_view;
    private TextView available_amount_text_view;
	private TextView available_text_view;
	private TextView info_for_netsef_text_view;
    private View net_sef_more_button;
    private SeekArc seekArc;
	private RelativeLayout mCreditStatusBasicTariffInfoLayout;
	private TextView mTextViewBasicTariffName;
	private TextView mTextViewBasicTariffMsisdn;
	private LightTextView mTextViewUnbilledAmountDescription;
	private TextView mTextViewActualCreditStatusUnbilledAmountTitle;
	private TextView mTextViewUnbilledAmount;
	private LinearLayout mLinearLayoutActualCreditStatus;
	private LinearLayout mLinearLayoutBasicTariff;
	private LinearLayout one_time_installment_charges_container;
	private LinearLayout mLinearLayoutBundlesContainer;

	private LinearLayout mLinearLayoutBundlesMoreLayout;
	private LinearLayout mLinearLayoutSpecialTariff;
	private LinearLayout mLinearLayoutSpecialTariffHeader;
	private LinearLayout openAmountContainer;
	private View makePaymentContainer;
	private View rechargeView;
	private ArrayList<Bill> mBills;
	private ArrayList<OneTimeCharge> mOneTimeChargeArrayList;
	private ArrayList<OneTimeCharge> mOneTimeInstallmentChargesArrayList;
	private UsageList freeUsageArray;
	private UsageList paidUsageArray;
	private ArrayList<Double> mOneTimeInstallmentChargesAmountArrayList;
	private String dialogHeader = "";
	private Vault vault = null;

	private String mBenId;
	private Tracker mTracker;
	/**
	 * Set only when the BEN/BAN chooser dialog is shown for an account with more than one BEN.
	 */
	private boolean isPayNowClicked;
	/**
	 * Does nothing while vault is null. The NetSef info text and "more" button are only set up
	 * when isFromCurrentClick is true; otherwise they keep their current state.
	 */
	private void showVault(boolean isFromCurrentClick) {
		if(vault != null){
			vault_bundle_name_text_view.setText(getString("vault_text_header"));
			vault_bundle_description_text_view.setText(getString(vault.isActive() ?  "vault_text_active_info" : "vault_text_notactive_info"));
			available_text_view.setText(getString("vault_text_available_string"));
			if(isFromCurrentClick) {
				info_for_netsef_text_view.setText(getString("info_for_netsef"));
				info_for_netsef_text_view.setVisibility(View.VISIBLE);
				((TextView)net_sef_more_button.findViewById(R.id.button_text_view)).setText(getString("more_info_netsef"));
				net_sef_more_button.setVisibility(View.VISIBLE);
				net_sef_more_button.setOnClickListener(v -> openA1NetSefFragment());
			}
			available_amount_text_view.setText(String.format("%s %s", vault.getRemaining(), vault.getUnit()));
			max_text_view.setText(String.format("%s %s", vault.getMaxQuota(), vault.getUnit()));
			min_text_view.setText(String.format("%s %s", 0, vault.getUnit()));
			vault_clickable_view.setOnClickListener(v -> {
				if (getActivity()!=null)((MainActivity)getActivity()).closeHeaderNavigationMenu();
				DialogFragment dialog = VaultDialog.create(vault);
				if(getFragmentManager() != null) dialog.show(getFragmentManager(), "vaultDialog");
			});
			// Progress is a percentage because seekArc's max is 100. For example, remaining "3.5"
			// and max quota "10" give round(35.0) = 35. If either value fails to parse, the
			// exception is logged and progress stays 0.
			int progress = 0;
			try {
				double maxVaultAmount = Double.valueOf(vault.getMaxQuota());
				double remainingVaultAmount = Double.valueOf(vault.getRemaining());
				progress = (int)Math.round(remainingVaultAmount/maxVaultAmount*100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			seekArc.setProgress(progress , parseMilestones(vault.getMaxQuota()), vault.getMaxQuota());
			// The menu item visibility is applied first so that the isShow check below can only
			// hide the layout, never show it.
			vault_bundle_layout.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("1.5.1"));
			//Hide the vault layout when its menu item is visible but the vault is not to be shown
			if (vault_bundle_layout.getVisibility() == View.VISIBLE && !vault.isShow()){
				vault_bundle_layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Nothing happens without a fragment manager. An account with more than one BEN gets the
	 * chooser dialog. Otherwise the press is tracked and loader 6 is restarted, so each click
	 * fetches again instead of reusing the previous result.
	 */
	private void onMakePaymentButtonClicked() {
		if (getFragmentManager()!=null) {
			String ban = App.getApplication().getAccountBanBenMsisdn(null);
			Ban account = new Gson().fromJson(ban, Ban.class);
			// Gson returns null for a null JSON string, so a missing stored BAN leads to the
			// direct payment path.
			if (account != null && account.mBens!= null && account.mBens.size() > 1) {
				BillInfoMakePaymentChooseBenBanFragmentDialog dialog = BillInfoMakePaymentChooseBenBanFragmentDialog.create(true);
				dialog.show(getFragmentManager(), "makePaymentBenBanDialog");
				isPayNowClicked = true;
			} else {
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("ui_action")
						.setLabel("Make Payment")
						.setAction("button_press").build());
                FirebaseLogHelper.buttonPressEvent("Make Payment");
				LoaderManager.getInstance(this).restartLoader(6, null, mLastOpenBillsLoaderCallbacks);
			}
		}
	}


	/**
	 * Returns -1 for a null or empty list. Otherwise it scans from the end and returns the highest
	 * index whose bill is unpaid. If every bill is paid it returns 0, not -1. For example, paid
	 * flags [false, true, false] give 2, and [true, true] give 0.
	 */
	private int getBillToPayIndex() {
		int index = mBills != null && mBills.size() != 0 ? 0 : -1;
		if(index == 0) {
			for(int i = mBills.size() - 1; i >= 0; i--) {
				if(!mBills.get(i).mIsPaid) {
					index = i;
					break;
				}
			}
		}
		return index;
	}
	
	/**
	 * Keeps the original order of the unpaid bills. mBills must be non-null here.
	 */
	private ArrayList<Bill> getBillsToPay() {
		ArrayList<Bill> billsToPay = new ArrayList<>();
		for(Bill bill : mBills) {
			if(!bill.mIsPaid) billsToPay.add(bill);
		}
		return billsToPay;
	}
	
	/**
	 * At most one dialog tagged "last_bills_error_dialog" is shown at a time. Its result returns
	 * to this fragment with request code 1. Any exception while showing it is printed and
	 * swallowed.
	 */
	private void displayLastBillsErrorDialog(String string) {
		try{
			if (getActivity()!=null)((MainActivity)getActivity()).closeHeaderNavigationMenu();
			DialogFragment errorDialog = null;
			if(getFragmentManager() != null) errorDialog = ((DialogFragment)getFragmentManager().findFragmentByTag("last_bills_error_dialog"));
			if(errorDialog != null) return;
			DialogFragment errorFragment = ChoiseDialog.createOkDialog(App.getApplication(), string);
			errorFragment.setTargetFragment(this, 1);
			errorFragment.show(getFragmentManager(), "last_bills_error_dialog");
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The detail data is stored on App before MainActivity opens the month chooser, which reads it
	 * from there. The unbilled amount falls back to 0.0 without an account status. The last bill
	 * is element 0, which is set only when bills exist.
	 */
	private void openAccountDetailedChooseFragment(boolean isFromInstallments){
		if (getActivity()!=null)((MainActivity)getActivity()).closeHeaderNavigationMenu();
		AccountDetailedInfoData additionalInfo = new AccountDetailedInfoData();
		additionalInfo.setFreeUsageArray(freeUsageArray);
		additionalInfo.setPaidUsageArray(paidUsageArray);
		additionalInfo.setmOneTimeChargeArrayList(mOneTimeChargeArrayList);
		additionalInfo.setmOneTimeInstallmentChargesArrayList(mOneTimeInstallmentChargesArrayList);
		additionalInfo.setmOneTimeInstallmentChargesAmountArrayList(mOneTimeInstallmentChargesAmountArrayList);
		additionalInfo.setFromOneInstallments(isFromInstallments);
		additionalInfo.setUnbilledAmount(mAccountStatus != null ? mAccountStatus.actualCreditStatus : 0.0);
		additionalInfo.setDetailedInfo(getString("txt_account_status_detailed_info"));
		if(mBills != null && mBills.size() > 0) additionalInfo.setLastBill(mBills.get(0));
		App.getApplication().setAccountDetailedInfoData(additionalInfo);
		if(getActivity() != null) ((MainActivity)getActivity()).openCurrentMonthChooseFragment();
	}

	private void openRechargeBillsFragment(){
		if (getActivity()!=null && ((MainActivity)getActivity()).bottomNavigationMenuView()!=null)((MainActivity)getActivity()).bottomNavigationMenuView().setSelectedItemId(R.id.navigation_bill);
	}

	/**
	 * Replaced on the shared container and added to the back stack, so Back returns to this
	 * screen. The same applies to the tariff, Netflix and balance screens.
	 */
	private void openA1NetSefFragment() {
		if (getActivity()!=null)((MainActivity)getActivity()).closeHeaderNavigationMenu();
        FirebaseLogHelper.eventStatusEventWithCategory("Sostojba", "Packages_exchange_learn more");
		A1NetSefFragment fragment = A1NetSefFragment.create();
		if (getFragmentManager() != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
	
	/**
	 * Two events are sent for the same tap, one per tracking scheme. They are sent before the
	 * fragment manager check, so they fire even when no transaction follows.
	 */
	private void openChangeTariffFragment() {
		if (getActivity() != null) ((MainActivity)getActivity()).closeHeaderNavigationMenu();
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Tariff change")
				.setLabel("button press")
				.setAction("Tariff_change_entry").build());
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action")
				.setAction("button_press")
				.setLabel("Tariff_change_option_clicked_GA4")
				.build());
		ChangeTariffFragment fragment = ChangeTariffFragment.create();
		if (getFragmentManager() != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
	
	private void openNetflixFragment() {
		if (getActivity()!=null)((MainActivity)getActivity()).closeHeaderNavigationMenu();
		NetflixFragment fragment = NetflixFragment.create();
		if (getFragmentManager() != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	private void openSettingsFragment(){
		if (getActivity()!=null) {
			((MainActivity)getActivity()).closeHeaderNavigationMenu();
			((MainActivity)getActivity()).openSettingsFragment();
		}
	}

	private void openBalanceFragment(){
		if (getActivity()!=null)((MainActivity)getActivity()).closeHeaderNavigationMenu();
		BalanceFragment fragment = BalanceFragment.create(mBenId, mMsisdn);
		if (getFragmentManager() != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
		// Tracked after the transaction is committed, even when no fragment manager was available.
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action")
				.setAction("button_press")
				.setLabel("New_balance_screen_open \u2013 customer opens the Balance screen")
				.build());
	}

	private void initLayoutComponents(View view){

		mLinearLayoutBasicTariff = (LinearLayout) view.findViewById(R.id.linear_layout_account_status_prepaid_basic_tariff);
		mCreditStatusBasicTariffInfoLayout = (RelativeLayout) view.findViewById(R.id.account_credit_status_prepaid_basic_tariff_layout);
		LinearLayout mCreditStatusBasicTariffInfoLayoutRecharge = (LinearLayout) view.findViewById(R.id.recharge_credit_status_prepaid_basic_layout);
		// These containers start hidden. The recharge row, special tariff header and installment
		// container are all set to GONE here.
		mCreditStatusBasicTariffInfoLayoutRecharge.setVisibility(View.GONE);
		mLinearLayoutSpecialTariff = (LinearLayout) view.findViewById(R.id.linear_layout_account_status_prepaid_special_tariffs);
		mLinearLayoutSpecialTariffHeader = (LinearLayout) view.findViewById(R.id.linear_layout_account_status_prepaid_special_tariffs_header);
		mLinearLayoutSpecialTariffHeader.setVisibility(View.GONE);
		mTextViewUnbilledAmountDescription = (LightTextView) view.findViewById(R.id.textView_account_status_amount_description);
		mTextViewActualCreditStatusUnbilledAmountTitle = (TextView) view.findViewById(R.id.textView_actual_credit_and_unbilled_status_title);
		mLinearLayoutActualCreditStatus = (LinearLayout) view.findViewById(R.id.linear_layout_actual_credit_and_unbilled_status);
		mTextViewUnbilledAmount = (TextView) view.findViewById(R.id.textView_account_status_amount);
		mTextViewBasicTariffName = (TextView) view.findViewById(R.id.textView_account_status_prepaid_basic_tariff_name);
		mTextViewBasicTariffMsisdn = (TextView) view.findViewById(R.id.textView_account_status_prepaid_basic_tariff_msisdn);
		
		mLinearLayoutBundlesContainer = (LinearLayout) view.findViewById(R.id.bundles_container);
		mLinearLayoutBundlesMoreLayout = (LinearLayout) view.findViewById(R.id.bundles_more_layout);
		// Only the size-change animations run for the bundles layout. Children pop in and out
		// without fade animations.
		LayoutTransition layoutTransition = new LayoutTransition();
		layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
		layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
		layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		layoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		// An existing transition, for example one from the layout XML, is kept. In either case
		// CHANGING is enabled on the next line, which is safe because the transition is non-null
		// by then.
		if (mLinearLayoutBundlesMoreLayout.getLayoutTransition() == null)mLinearLayoutBundlesMoreLayout.setLayoutTransition(layoutTransition);
		mLinearLayoutBundlesMoreLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		
		openAmountContainer = (LinearLayout) view.findViewById(R.id.open_amount_container);
		makePaymentContainer = view.findViewById(R.id.make_payment_container);
		
		statusCreditStringTextView = (TextView) view.findViewById(R.id.status_credit_string_text_view);
		statusCreditAmountTextView = (TextView) view.findViewById(R.id.status_credit_amount_text_view);
		
		statusCardStringTextView = (TextView) view.findViewById(R.id.status_card_string_text_view);
		statusCardAmountTextView = (LightTextView) view.findViewById(R.id.status_card_amount_text_view);
		
		rechargeView = view.findViewById(R.id.recharge_button);
		
		creditStatusLayout = (LinearLayout) view.findViewById(R.id.credit_status_layout);
		
		greetingUserTextView = (TextView) view.findViewById(R.id.greeting_user);
		weatherImageView = (ImageView) view.findViewById(R.id.weather_image_view);
		
		mainScrollView = (NestedScrollView) view.findViewById(R.id.scroll_view_account_status);

		yourBillMonthTextView = (TextView) view.findViewById(R.id.your_bill_month_text_view);
		
		openAmountTextView = (TextView) view.findViewById(R.id.open_amount_field);
		
		one_time_installment_charges_container = (LinearLayout) view.findViewById(R.id.one_time_installment_charges_container);
		one_time_installment_charges_container.setVisibility(View.GONE);

		// Both rows open the same detail screen. The flag tells it whether the entry came from
		// installments.
		mLinearLayoutActualCreditStatus.setOnClickListener(v -> {
            FirebaseLogHelper.buttonPressEventWithCategory("Status_Unbilled amount", "Sostojba");
            openAccountDetailedChooseFragment(false);
        });
		
		one_time_installment_charges_container.setOnClickListener(v -> {
            FirebaseLogHelper.buttonPressEventWithCategory("Status_Unbilled amount_installments", "Sostojba");
            openAccountDetailedChooseFragment(true);
        });
		
		num_status_layout_post = (RelativeLayout) view.findViewById(R.id.num_status_layout_post);
		status_dot_view = view.findViewById(R.id.status_dot_view);
		status_text_view = (TextView) view.findViewById(R.id.status_text_view);
		status_description_text_view = (TextView) view.findViewById(R.id.status_description_text_view);
		
		num_status_layout_prepaid = (RelativeLayout) view.findViewById(R.id.num_status_layout_prepaid);
		status_dot_view_prepaid = view.findViewById(R.id.status_dot_view_prepaid);
		status_text_view_prepaid = (TextView) view.findViewById(R.id.status_text_view_prepaid);
		status_description_text_view_prepaid = (TextView) view.findViewById(R.id.status_description_text_view_prepaid);

		vault_bundle_layout = (LinearLayout) view.findViewById(R.id.vault_bundle_layout);
		vault_bundle_name_text_view = (TextView) view.findViewById(R.id.vault_bundle_name_text_view);
		vault_bundle_description_text_view = (TextView) view.findViewById(R.id.vault_bundle_description_text_view);
        available_amount_text_view = (TextView) view.findViewById(R.id.available_amount_text_view);
		available_text_view = (TextView) view.findViewById(R.id.available_text_view);
		info_for_netsef_text_view = (TextView) view.findViewById(R.id.info_for_netsef_text_view);
		net_sef_more_button = view.findViewById(R.id.net_sef_more_button);
		max_text_view = (TextView) view.findViewById(R.id.max_text_view);
		min_text_view = (TextView) view.findViewById(R.id.min_text_view);
		vault_clickable_view = view.findViewById(R.id.vault_clickable_view);
		seekArc = (SeekArc) view.findViewById(R.id.seekArc);
		// The arc spans 182 degrees starting at -2, ignores touches inside it, and reads progress
		// as 0 to 100. showVault depends on this range.
		seekArc.setTouchInSide(false);
		seekArc.setStartAngle(-2);
		seekArc.setSweepAngle(182);
		seekArc.setMax(100);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = getView();
		// The progress bar is looked up from the root view because it lives in the activity
		// layout, outside this fragment's own view.
		if(v != null) mProgressBar = v.getRootView().findViewById(R.id.progress_bar);
	}

	/**
	 * Returns silently without a fragment manager or while a dialog with this tag is showing. Its
	 * result comes back with request code 4.
	 */
	private void displayErrorDialogWithVerifyPermissionsCallbackDialog(String string) {
		try{
			if (getActivity()!=null)((MainActivity)getActivity()).closeHeaderNavigationMenu();
			DialogFragment errorDialog;
			if(getFragmentManager() != null) errorDialog =  (DialogFragment)getFragmentManager().findFragmentByTag("errorDialogWithVerifyPermissions");
			else return;
			if(errorDialog != null) return;
			errorDialog = ChoiseDialog.createOkDialog(App.getApplication(), string);
			errorDialog.setTargetFragment(this, 4);
			errorDialog.show(getFragmentManager(), "errorDialogWithVerifyPermissions");
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void displayErrorDialog(String string) {
		try{
			if (getActivity()!=null)((MainActivity)getActivity()).closeHeaderNavigationMenu();
			// A message containing ";" is treated as several conflicts and goes to
			// MultipleConflictsDialog. Any other message gets a single OK dialog.
			String[] lines = string.split(";");
			Fragment errorDialog;
			if(getFragmentManager() != null) errorDialog = getFragmentManager().findFragmentByTag("errorDialogTag");
			else return;
			// Only an existing "errorDialogTag" dialog blocks a new one.
			if(errorDialog != null) return;
			if(lines.length > 1) {
				DialogFragment errorFragment = MultipleConflictsDialog.create(App.getApplication(), string, getString(dialogHeader), getString("ok"), null);
				errorFragment.setTargetFragment(this, 0);
				// Shown without a tag, so the duplicate check above does not find it, and repeated
				// calls can stack these dialogs.
				errorFragment.show(getFragmentManager(), null);
			} else {
				DialogFragment errorFragment = ChoiseDialog.createOkWithTitleDialog(App.getApplication(), string, dialogHeader);
				errorFragment.setTargetFragment(this, 0);
				errorFragment.show(getFragmentManager(), "errorDialogTag");
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private View mProgressBar;
	private AccountStatus mAccountStatus;
	private String mMsisdn;
	
	private TextView yourBillMonthTextView;
	private TextView openAmountTextView;

}
