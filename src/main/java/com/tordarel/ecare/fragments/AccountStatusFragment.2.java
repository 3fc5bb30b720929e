package com.tordarel.ecare.fragments;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.AccountStatus;
import com.tordarel.ecare.model.AccountStatusBundle;
import com.tordarel.ecare.model.AccountStatusUsage;
import com.tordarel.ecare.model.OneTimeCharge;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.SpecialTariff;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.model.UsageList;
import com.tordarel.ecare.model.ValidDate;
import com.tordarel.ecare.model.Vault;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.JsonUtils;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the account status for one msisdn and, once the status call answers, starts the follow-up
 * loaders: 1 for last bills (not prepaid), 3 for targeted offers, 8 for profile info and 7 for the
 * vault tariff.
 */
public class AccountStatusFragment extends Fragment {

    private App mApplication;
    private String mMsisdn;
    private String mBenId;
    private LinearLayout one_time_installment_charges_container;

    private final Handler mHandler = new Handler();

    private LinearLayout mLinearLayoutBundlesContainer;
    private LinearLayout mLinearLayoutBundlesMoreLayout;
    private TextView mMoreBundlesTextView;
    private Boolean areBundlesExpanded = false;

    private LinearLayout vault_bundle_layout;

    private ArrayList<Double> mOneTimeInstallmentChargesAmountArrayList;
    private double mOneTimeInstallmentChargesTotal;

    private ArrayList<OneTimeCharge> mOneTimeChargeArrayList;
    private ArrayList<OneTimeCharge> mOneTimeCreditChargesArrayList;
    private ArrayList<OneTimeCharge> mOneTimeInstallmentChargesArrayList;
    private ArrayList<SpecialTariff> mSpecialTariffList;
    private ArrayList<AccountStatusBundle> accountStatusBundles;

    private ProfileType profileType;

    private AccountStatus mAccountStatus;


    private UsageList freeUsageArray;
    private UsageList paidUsageArray;
    private ArrayList<TargetedOffer> mTargetedOffers = new ArrayList<>();

    /**
     * Ids of mark-offer loaders that may still be running. They are re-attached after each status
     * response so their results reach mMarkOfferLoaderCallbacks.
     */
    private HashSet<Integer> mActiveMarkOfferLoaderIds = new HashSet<Integer>();

    private String tariff = "";

    /**
     * Counts calls that are finished or skipped. Prepaid adds 2 per status response because the
     * last-bills call is skipped, so the count matches postpaid.
     */
    private int countRefreshingApi = 0;

    private Vault vault = null;

    private boolean showEmptyBundles = false;

    /**
     * Callback for loader id 0, which posts accountStatusForMsisdn. The response is parsed on
     * mHandler, and loader 0 is destroyed straight after, so the next initLoader(0, ...) sends a
     * new request.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderAccountStatusCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(final int id, final Bundle args) {
            JSONObject jsonObject = new JSONObject();
            try {

                jsonObject.put("banID", mApplication.getBanId());
                jsonObject.put("benID", mBenId);
                jsonObject.put("msisdn", mMsisdn);
                jsonObject.put("language",mApplication.getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), "https://ecare-backend.example/mcarev3/api/api/ecare/accountStatusForMsisdn", jsonObject);
            // The progress bar is shown when the request is built, not when it is sent.
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(final Loader<JSONObject> loader, final JSONObject data) {


            // This is counted before the response is checked, so a failed or malformed response
            // still counts as one finished call.
            countRefreshingApi++;

            boolean has_successful_response = false;

            try {

                // If the return info can't be read, InvalidDataException skips every follow-up
                // loader below and hides the progress bar. has_successful_response stays false, so
                // the failure branch still runs.
                if (JsonUtils.extractReturnInfo(data).mReturnCode == 200) {
                    has_successful_response = true;

                }

                final LoaderManager loaderManager = LoaderManager.getInstance(AccountStatusFragment.this);
                // profileType must be set before a response arrives; a null value throws here.
                if (!profileType.equals(ProfileType.PREPAID)) {
                    loaderManager.initLoader(1, null, mLastBillsLoaderCallbacks);
                } else
                    countRefreshingApi++;

                // Cleared before loader 3 is attached, so offers from an earlier response are not
                // kept.
                mTargetedOffers = new ArrayList<>();
                loaderManager.initLoader(3, null, mTargetedOffersLoaderCallbacks);

                loaderManager.initLoader(8, null, mProfileInfoLoaderCallbacks);

                // Re-attach mark-offer loaders that are still alive
                for (Integer loaderId : mActiveMarkOfferLoaderIds) {
                    final Loader<JSONObject> _loader = loaderManager.getLoader(loaderId);
                    if (_loader != null) {
                        // initLoader with an id that already exists keeps the running loader and
                        // only swaps its callbacks. No mark-offer request is sent again.
                        loaderManager.initLoader(loaderId, null, mMarkOfferLoaderCallbacks);
                    }
                }

            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                hideProgressBar();
            }


            if (has_successful_response) {

                // Parsing and view updates run later on mHandler's thread. By then loader 0 is
                // already destroyed, but data is held by the lambda.
                mHandler.post(() -> {


                    mAccountStatus = new AccountStatus();

                    try {

                        // Any missing required key throws JSONException and ends this whole block
                        // (caught below). Steps already done stay applied, and fragment_container
                        // may stay hidden.
                        final JSONObject accountStatus = data.getJSONObject("AccountStatus");
                        mAccountStatus.actualCreditStatus = accountStatus.getDouble("actualCreditStatus");

                        // Prepaid requires basicTariffName, basicTariffId and SpecialTariffs.
                        // Postpaid requires Free and Paid.
                        if (profileType.equals(ProfileType.PREPAID)) {
                            mAccountStatus.basicTariffName = accountStatus.getString("basicTariffName");
                            mAccountStatus.tariffId = accountStatus.getString("basicTariffId");

                            ArrayList<SpecialTariff> specialTariffArrayList = new ArrayList<>();
                            JSONArray specialTariffs = accountStatus.getJSONArray("SpecialTariffs");

                            for (int i = 0; i < specialTariffs.length(); i++) {

                                JSONObject obj = specialTariffs.getJSONObject(i);
                                final SpecialTariff specialTariff = new SpecialTariff();
                                specialTariff.tariffID = obj.getString("tariffID");
                                specialTariff.specialTariffName = obj.getString("specialTariffName");
                                specialTariff.specialTariffDescription = obj.getString("specialTariffDescription");

                                // validTillDate is optional. When it is missing, the tariff's
                                // validTillDate is not assigned here.
                                if (obj.has("validTillDate")) {
                                    final ValidDate validDate = new ValidDate();
                                    JSONObject validTillDate = obj.getJSONObject("validTillDate");

                                    String day = validTillDate.getString("day");
                                    String hour = validTillDate.getString("hour");
                                    String month = validTillDate.getString("month");
                                    String year = validTillDate.getString("year");
                                    // Empty date parts become "0", so a date of "", "5", "3",
                                    // "2024" is stored as day "0".
                                    validDate.day = day.isEmpty()?"0" : day;
                                    validDate.hour = hour.isEmpty()?"0" : hour;
                                    validDate.month = month.isEmpty()?"0" : month;
                                    validDate.year = year.isEmpty()?"0" : year;
                                    specialTariff.validTillDate = validDate;
                                }
                                specialTariffArrayList.add(specialTariff);
                            }
                            mSpecialTariffList = specialTariffArrayList;
                            addSpecialTarrifRows(mSpecialTariffList);

                            // The credit-charge list is only replaced when the key is present.
                            // Without it, the list from an earlier response is kept.
                            if (accountStatus.has("OneTimeCreditCharges")) {
                                JSONArray creditCharges = accountStatus.getJSONArray("OneTimeCreditCharges");
                                mOneTimeCreditChargesArrayList = new ArrayList<>();

                                for (int i = 0; i < creditCharges.length(); i++) {
                                    JSONObject oneTimeCharges = creditCharges.getJSONObject(i);

                                    final OneTimeCharge oneTimeCharge = new OneTimeCharge();
                                    oneTimeCharge.mAmount = oneTimeCharges.getDouble("oneTimeChargesAmount");
                                    oneTimeCharge.mType = oneTimeCharges.getString("oneTimeChargesType");
                                    oneTimeCharge.mVat = oneTimeCharges.getDouble("oneTimeChargesVAT");
                                    if (oneTimeCharges.has("oneTimeChargesEffectiveDate")) {
                                        oneTimeCharge.oneTimeChargesEffectiveDate = oneTimeCharges.getString("oneTimeChargesEffectiveDate");
                                    } else
                                        oneTimeCharge.oneTimeChargesEffectiveDate = "";
                                    mOneTimeCreditChargesArrayList.add(oneTimeCharge);
                                }
                            }

                        } else { // Postpaid Case
                            JSONObject accountStatistics = accountStatus;
                            freeUsageArray = new UsageList();
                            paidUsageArray = new UsageList();

                            JSONArray free = accountStatistics.getJSONArray("Free");

                            for (int i = 0; i < free.length(); i++) {
                                JSONObject freeObj = free.getJSONObject(i);

                                AccountStatusUsage statusUsage = new AccountStatusUsage();
                                statusUsage.setItem(freeObj.getString("label"));
                                statusUsage.setEvents(freeObj.getString("events"));
                                statusUsage.setTotalUnits(freeObj.getString("totalUnits"));
                                statusUsage.setUnit(freeObj.getString("unit"));
                                statusUsage.setAmount(freeObj.getDouble("amount"));
                                // A missing effectiveDate is stored as "", never null.
                                if (freeObj.has("effectiveDate")) {
                                    statusUsage.setEffectiveDate(freeObj.getString("effectiveDate"));
                                } else
                                    statusUsage.setEffectiveDate("");

                                freeUsageArray.add(statusUsage);
                            }

                            JSONArray paid = accountStatistics.getJSONArray("Paid");

                            for (int i = 0; i < paid.length(); i++) {
                                JSONObject paidObj = paid.getJSONObject(i);

                                AccountStatusUsage statusUsage = new AccountStatusUsage();
                                statusUsage.setItem(paidObj.getString("label"));
                                statusUsage.setEvents(paidObj.getString("events"));
                                statusUsage.setTotalUnits(paidObj.getString("totalUnits"));
                                statusUsage.setUnit(paidObj.getString("unit"));
                                statusUsage.setAmount(paidObj.getDouble("amount"));
                                if (paidObj.has("effectiveDate")) {
                                    statusUsage.setEffectiveDate(paidObj.getString("effectiveDate"));
                                } else
                                    statusUsage.setEffectiveDate("");

                                paidUsageArray.add(statusUsage);
                            }
                        }

                        // Always reset, so a response without OneTimeCharges leaves an empty list,
                        // not the previous one.
                        mOneTimeChargeArrayList = new ArrayList<>();

                        if (accountStatus.has("OneTimeCharges")) {

                            final JSONArray oneTimeCharges = accountStatus.getJSONArray("OneTimeCharges");
                            for (int i = 0; i < oneTimeCharges.length(); i++) {
                                final JSONObject oneTimeCharges_obj = oneTimeCharges.getJSONObject(i);
                                final OneTimeCharge oneTimeCharge = new OneTimeCharge();
                                oneTimeCharge.mAmount = oneTimeCharges_obj.getDouble("oneTimeChargesAmount");
                                oneTimeCharge.mType = oneTimeCharges_obj.getString("oneTimeChargesType");
                                oneTimeCharge.mVat = oneTimeCharges_obj.getDouble("oneTimeChargesVAT");
                                if (oneTimeCharges_obj.has("oneTimeChargesEffectiveDate")) {
                                    oneTimeCharge.oneTimeChargesEffectiveDate = oneTimeCharges_obj.getString("oneTimeChargesEffectiveDate");
                                } else
                                    oneTimeCharge.oneTimeChargesEffectiveDate = "";

                                mOneTimeChargeArrayList.add(oneTimeCharge);
                            }
                        }

                        if (accountStatus.has("OneTimeInstallmentCharges")) {
                            final JSONArray oneTimeInstallmentCharges = accountStatus.getJSONArray("OneTimeInstallmentCharges");
                            mOneTimeInstallmentChargesArrayList = new ArrayList<>();
                            mOneTimeInstallmentChargesAmountArrayList = new ArrayList<>();
                            // The total is reset before summing. Amounts 100.0 and 50.5 give
                            // 150.5.
                            mOneTimeInstallmentChargesTotal = 0;
                            for (int i = 0; i < oneTimeInstallmentCharges.length(); i++) {
                                final JSONObject oneTimeInstallmentCharges_obj = oneTimeInstallmentCharges.getJSONObject(i);
                                final OneTimeCharge oneTimeCharge = new OneTimeCharge();
                                oneTimeCharge.mAmount = oneTimeInstallmentCharges_obj.getDouble("oneTimeChargesAmount");
                                oneTimeCharge.mType = oneTimeInstallmentCharges_obj.getString("oneTimeChargesType");
                                oneTimeCharge.mVat = oneTimeInstallmentCharges_obj.getDouble("oneTimeChargesVAT");
                                if (oneTimeInstallmentCharges_obj.has("oneTimeChargesEffectiveDate")) {
                                    oneTimeCharge.oneTimeChargesEffectiveDate = oneTimeInstallmentCharges_obj.getString("oneTimeChargesEffectiveDate");
                                } else
                                    oneTimeCharge.oneTimeChargesEffectiveDate = "";

                                mOneTimeInstallmentChargesTotal += oneTimeCharge.mAmount;
                                mOneTimeInstallmentChargesAmountArrayList.add(oneTimeCharge.mAmount);
                                mOneTimeInstallmentChargesArrayList.add(oneTimeCharge);
                            }


                            // The list was just created, so only the empty check matters. An empty
                            // array hides the container the same way a missing key does.
                            if (mOneTimeInstallmentChargesAmountArrayList != null && !mOneTimeInstallmentChargesAmountArrayList.isEmpty()) {
                                one_time_installment_charges_container.setVisibility(View.VISIBLE);
                                createOneTimeInstallments(mOneTimeInstallmentChargesAmountArrayList);
                            } else {
                                one_time_installment_charges_container.setVisibility(View.GONE);
                            }


                        } else {
                            one_time_installment_charges_container.setVisibility(View.GONE);
                        }


                        final ArrayList<AccountStatusBundle> bundles = new ArrayList<>();
                        // Bundles is required for both profile types.
                        final JSONArray jsonArrayBundles = accountStatus.getJSONArray("Bundles");
                        if (jsonArrayBundles.length() > 0) {
                            for (int i = 0; i < jsonArrayBundles.length(); i++) {
                                final JSONObject bundlesObj = jsonArrayBundles.getJSONObject(i);
                                final AccountStatusBundle statusBundle = new AccountStatusBundle();
                                statusBundle.bundleTitle = bundlesObj.getString("title");


                                statusBundle.maxValue = bundlesObj.getString("max");
                                statusBundle.usedValue = bundlesObj.getString("usage");


                                // Drop a trailing ".00" from the used amount
                                if (statusBundle.usedValue.contains(".00")) {
                                    statusBundle.usedValue = statusBundle.usedValue.substring(0, statusBundle.usedValue.indexOf(".0"));
                                }


                                statusBundle.bundleUnit = bundlesObj.getString("unit");
                                // Unlike special tariffs, empty bundle date parts are kept as they
                                // are, not turned into "0".
                                if (bundlesObj.has("validTillDate")) {
                                    final JSONObject validTillDate = bundlesObj.getJSONObject("validTillDate");
                                    statusBundle.bundleValidity = new ValidDate();
                                    statusBundle.bundleValidity.hour = validTillDate.getString("hour");
                                    statusBundle.bundleValidity.day = validTillDate.getString("day");
                                    statusBundle.bundleValidity.month = validTillDate.getString("month");
                                    statusBundle.bundleValidity.year = validTillDate.getString("year");
                                }
                                bundles.add(statusBundle);
                            }

                            // The container starts hidden on every response; setBundles decides
                            // what is shown.
                            mLinearLayoutBundlesContainer.setVisibility(View.GONE);
                            // The expanded state is kept in App, so it survives a reload of this
                            // fragment.
                            areBundlesExpanded = App.getApplication().areAccountStatusBundlesExpanded();
                            setBundlesHeader();

                            if (App.getApplication().areAccountStatusBundlesExpanded()) {
                                Log.d("AccountStatusBundles", "called from api bundels expanded");
                                mMoreBundlesTextView.setText(getString("less_txt").toLowerCase());
                                setBundles(bundles, false, false);
                            } else {
                                Log.d("AccountStatusBundles", "called from api bundels show only first");
                                mMoreBundlesTextView.setText(getString("more_txt_button").toLowerCase());
                                // The log marks this call as showing only the first bundle. The
                                // full list is still stored below for expanding later.
                                setBundles(bundles, true, false);
                            }

                            accountStatusBundles = bundles;
                            setAccountStatusValues(mAccountStatus);

                        } else {
                            setBundlesHeader();
                            setAccountStatusValues(mAccountStatus);

                            mLinearLayoutBundlesMoreLayout.setVisibility(View.GONE);
                            // Never reset to false in this callback, so it stays set even if a
                            // later response has bundles.
                            showEmptyBundles = true;

                        }


                        // The posted runnable may run after the fragment is detached, so the
                        // activity and view are checked before use.
                        if (getActivity() != null)
                            getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                        if (getView() != null)
                            getView().findViewById(R.id.scroll_view_account_status).setVisibility(View.VISIBLE);

                        if (accountStatus.has("VaultBundle")) {
                            JSONObject vaultObj = accountStatus.getJSONObject("VaultBundle");
                            // The vault stays visible only on this path; a missing key hides it
                            // below.
                            if (vaultObj != null)
                                try {
                                    vault = new Vault();
                                    vault.setActive(vaultObj.getBoolean("active"));
                                    vault.setAvailable(vaultObj.getString("available"));
                                    vault.setBcUsed(vaultObj.getString("bcUsed"));
                                    vault.setMaxQuota(vaultObj.getString("maxQuota"));
                                    vault.setName(vaultObj.getString("name"));
                                    vault.setRemaining(vaultObj.getString("remaining"));
                                    vault.setShow(vaultObj.getBoolean("show"));
                                    vault.setUnit(vaultObj.getString("unit"));

                                    // The quota and remaining amount are published app-wide before
                                    // the vault tariff loader starts.
                                    App.getApplication().setMaxQuota(vault.getMaxQuota());
                                    App.getApplication().setVaultDeductForPromo(vault.getRemaining());

                                    // The fragment arguments are passed on as the loader's args.
                                    LoaderManager.getInstance(AccountStatusFragment.this).initLoader(7, getArguments(), mLoaderVaultTariffCallback);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).setOrderTrackingVisibility();
                                        ((MainActivity) getActivity()).setNetflixVisibility();
                                    }
                                }
                        } else {
                            vault_bundle_layout.setVisibility(View.GONE);

                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).setOrderTrackingVisibility();
                                ((MainActivity) getActivity()).setNetflixVisibility();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } else { //Not successful response
                mHandler.post(() -> {
                    mAccountStatus = new AccountStatus();
                    // -1.0 and "/" mark a failed load for setAccountStatusValues.
                    mAccountStatus.actualCreditStatus = -1.0;
                    if (profileType.equals(ProfileType.PREPAID)) {
                        mAccountStatus.basicTariffName = "/";
                        mAccountStatus.tariffId = "/";

                        // Prepaid lists become null on failure, while postpaid usage lists become
                        // empty. Readers must handle both.
                        mSpecialTariffList = null;
                        mOneTimeCreditChargesArrayList = null;
                    } else { // Postpaid Case
                        freeUsageArray = new UsageList();
                        paidUsageArray = new UsageList();
                    }

                    mOneTimeChargeArrayList = new ArrayList<>();
                    one_time_installment_charges_container.setVisibility(View.GONE);

                    mLinearLayoutBundlesContainer.setVisibility(View.GONE);
                    areBundlesExpanded = App.getApplication().areAccountStatusBundlesExpanded();
                    setBundlesHeader();
                    // null, not empty, marks that no bundles were loaded.
                    accountStatusBundles = null;
                    setAccountStatusValues(mAccountStatus);

                    if (getActivity() != null)
                        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                    if (getView() != null)
                        getView().findViewById(R.id.scroll_view_account_status).setVisibility(View.VISIBLE);

                    vault_bundle_layout.setVisibility(View.GONE);


                });
            }

            // This runs before the posted runnables execute. Destroying loader 0 here does not
            // drop the response they use.
            LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(0);
        }

        @Override
        public void onLoaderReset(final Loader<JSONObject> loader) {

        }
    };





}
