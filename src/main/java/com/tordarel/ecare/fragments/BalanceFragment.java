/*
 * Shows the balance screen for one subscriber number: the credit or unbilled amount, bundle usage
 * rows, special tariffs, installment charges, a number-status row and a vault gauge. onResume
 * either redraws everything from fields, which come from an earlier result or the saved Bundle, or
 * starts the account-status loader. That loader's result starts the last-bills loader (non-prepaid
 * only) and the profile-info loader, and a VaultBundle in it starts the vault-tariff loader. The
 * callbacks, click handlers and onSaveInstanceState all share the parsed fields, and
 * countRefreshingApi ties the loaders' completions to hiding the progress bar.
 */
package com.tordarel.ecare.fragments;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.AccountDetailedInfoData;
import com.tordarel.ecare.model.AccountStatus;
import com.tordarel.ecare.model.AccountStatusBundle;
import com.tordarel.ecare.model.AccountStatusUsage;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.Bill;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.OneTimeCharge;
import com.tordarel.ecare.model.ProfileInfo;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.SpecialTariff;
import com.tordarel.ecare.model.UsageList;
import com.tordarel.ecare.model.ValidDate;
import com.tordarel.ecare.model.Vault;
import com.tordarel.ecare.model.VaultMilestone;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.BoldSerifTextView;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.SeekArc;
import com.tordarel.ecare.util.Constants;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Представува екран за Биланс.
 */
public class BalanceFragment extends Fragment
{

    /**
     * Keys for the saved-instance Bundle written in onSaveInstanceState and read in
     * restoreSavedState. BEN_ID_KEY and MSISDN_KEY are the exceptions: create writes them into the
     * fragment arguments and onCreate reads them. Each key has one put and one matching get, so
     * renaming only one side makes that value come back as null or as its default.
     */
    private static final String TARIFF = "tariff";
    private static final String VAULT = "vault";
    private static final String MSISDN_KEY = "msisdn";
    /**
     * Loader ids are scoped to this fragment's LoaderManager. Each callback object below is used
     * with exactly one id, and initLoader reuses any loader already registered under an id, so two
     * callbacks sharing an id would get each other's loader.
     */
    private static final int CHECK_VAULT_TARIFF_LOADER_ID = 7;
    private static final int PROFILE_INFO_LOADER_ID = 8;
    private static final String ACCOUNT_STATUS_KEY = "account_status";
    private static final String FREE_USAGE_ARRAY_KEY = "free_usage";
    private static final String PAID_USAGE_ARRAY_KEY = "paid_usage";
    private static final String ONE_TIME_CHARGE_ARRAY_KEY = "one_tme_charge";
    private static final String ONE_TIME_INSTALLMENT_CHARGES_AMOUNT_ARRAY_KEY = "one_time_installment_amount_array_charges";
    private static final String ONE_TIME_INSTALLMENT_CHARGES_ARRAY_KEY = "one_time_installment_array_charges";
    private static final String ACCOUNT_BUNDLES_KEY = "account_status_bundles";
    private static final String BILLS_KEY = "bills";
    private static final String FIRST_NAME_KEY = "first_name";
    private static final String DUE_DATE_KEY = "due_date";
    private static final String ONE_TIME_INSTALLMENT_CHARGES_KEY = "one_time_installment_charges";
    private static final String SPECIAL_TARIFF_KEY = "special_tariff";
    private static final String BEN_ID_KEY = "ben_id";
    private static final String PROFILE_STATUS = "profileStatus";

    /**
     * LOADER_ID is the account-status request, and it is destroyed after every result.
     * LAST_BILLS_LOADER_ID is never destroyed here, so onResume uses restartLoader when bills must
     * be fetched again.
     */
    private static final int LOADER_ID = 0;
    private static final int LAST_BILLS_LOADER_ID = 1;

    /**
     * Latest parsed account status. Each account-status result replaces it with a new object. On a
     * failed response it holds actualCreditStatus -1, which setAccountStatusValues displays as
     * "/".
     */
    private AccountStatus mAccountStatus;

    /**
     * balanceHeaderTariffName and balanceHeaderTariffMsisdn stay null until setBundlesHeader or
     * parseProfileInfoResponse looks them up. Writers outside setBundlesHeader therefore check
     * them for null before writing.
     */
    private TextView balanceHeaderTariffName;
    private TextView balanceHeaderTitle;
    /**
     * Kept so setBundlesHeader can remove the previous listener before adding a new one. Without
     * the removal, every header refresh would add another listener to balanceHeaderTitle.
     */
    private View.OnLayoutChangeListener mHeaderTitleLayoutListener;
    private TextView balanceHeaderTariffMsisdn;
    private LinearLayout mLinearLayoutActualCreditStatus;
    private LinearLayout mLinearLayoutBasicTariff;
    private LinearLayout mLinearLayoutSpecialTariff;
    private LinearLayout mLinearLayoutSpecialTariffHeader;

    private TextView mTextViewUnbilledAmount;
    private LightTextView mTextViewUnbilledAmountDescription;
    private SeekArc seekArc;
    private TextView available_amount_text_view, available_text_view, min_text_view, max_text_view, info_for_netsef_text_view;
    private View net_sef_more_button;
    private TextView mTextViewActualCreditStatusUnbilledAmountTitle;

    private ImageView mMoreBundlesImageView;
    /**
     * Filled only for non-prepaid profiles, from the Free and Paid arrays.
     * openAccountDetailedChooseFragment passes them on to the detailed-info screen unchanged.
     */
    private UsageList freeUsageArray;
    private UsageList paidUsageArray;
    /**
     * Non-null only after a successful response with at least one bundle, or after a restore.
     * onResume treats non-null as the sign that the screen can be redrawn from fields without a
     * new account-status request.
     */
    private ArrayList<AccountStatusBundle> accountStatusBundles;
    private TextView mMoreBundlesTextView;
    private LinearLayout mLinearLayoutBundlesContainer;
    private LinearLayout mLinearLayoutNoBundlesLayout;
    private RelativeLayout mMoreBundlesRelativeLayout;
    private View mProgressBar;
    /**
     * Set by parseResponse from the last-bills response. Its first element is handed to the
     * detailed-info screen as the last bill.
     */
    private ArrayList<Bill> mBills;
    private View rechargeView;
    private LinearLayout rechargeCreditStatusPrepaidBasicLayout;
    private ArrayList<OneTimeCharge> mOneTimeChargeArrayList;
    /**
     * Filled only in the prepaid branch from OneTimeCreditCharges, and reset to null by a failed
     * prepaid response. It is not written to the saved Bundle, so it is null again after
     * recreation.
     */
    private ArrayList<OneTimeCharge> mOneTimeCreditChargesArrayList = null;
    private ArrayList<OneTimeCharge> mOneTimeInstallmentChargesArrayList;
    /**
     * Holds one amount per installment charge, in response order, with duplicates kept.
     * createOneTimeInstallments relies on those duplicates to multiply each distinct amount by its
     * count.
     */
    private ArrayList<Double> mOneTimeInstallmentChargesAmountArrayList;


    /**
     * Pattern "#######.##" with a '.' separator whatever the locale: at most two fraction digits
     * and no trailing zeros, so 2.5 prints "2.5" and 10.0 prints "10". Used for bundle values and
     * installment rows. setAccountStatusValues builds its own two-decimal format instead.
     */
    private DecimalFormat df;



    private LightTextView statusCardAmountTextView;
    private TextView statusCreditAmountTextView;
    private TextView statusCreditStringTextView;

    private TextView statusCardStringTextView;

    private LinearLayout oneTimeInstallmentChargesContainer;
    /**
     * The sum of installment amounts from the last response. It is subtracted from
     * actualCreditStatus for the unbilled display.
     */
    private double mOneTimeInstallmentChargesTotal;

    private ToolTipRelativeLayout toolTipRelativeLayout;

    /**
     * Used for prepaid profiles only. It stays null until a successful prepaid response or a
     * restore, and showRestoredData redraws the special tariff rows only when it is non-null.
     */
    private ArrayList<SpecialTariff> mSpecialTariffList;

    private App mApplication;
    private OnScrollChangedCallback mCallback;

    /**
     * vault_bundle_layout wraps the vault gauge. mLinearLayoutBundlesMoreLayout holds the
     * more/less control and gets the layout transition that setupViews configures.
     */
    private LinearLayout vault_bundle_layout, mLinearLayoutBundlesMoreLayout;
    private View vault_clickable_view;
    private BoldSerifTextView vault_bundle_name_text_view;
    private TextView vault_bundle_description_text_view;

    /**
     * The status row exists in two variants: the *_prepaid views serve prepaid profiles and the
     * others serve every other profile type. showAccountStatus makes at most one of the two
     * layouts visible.
     */
    private TextView status_text_view, status_text_view_prepaid, status_description_text_view, status_description_text_view_prepaid;
    private RelativeLayout num_status_layout_post, num_status_layout_prepaid;
    private View status_dot_view, status_dot_view_prepaid;

    /**
     * mBenId and mMsisdn come from the fragment arguments when present, otherwise from the
     * application in onCreate. The account-status request and the header use them, while the
     * bills, vault and profile requests read the application's current values instead.
     */
    private String mBenId;

    private String mMsisdn;

    private NestedScrollView mainScrollView;

    /**
     * Profile fields parsed from the profile-info response. firstName, dueDate and tariff survive
     * recreation through the saved Bundle; lastName does not.
     */
    private String firstName = "";
    private String lastName = "";

    private String tariff = "";
    private String dueDate = "";
    /**
     * Read from the application in onCreateView and used to split prepaid handling from every
     * other profile type. setupViews runs before it is assigned, so that method and several others
     * read App.getApplication().getProfileType() directly.
     */
    private ProfileType profileType;
    /**
     * Set from the VaultBundle of a successful response or from the saved Bundle. showVault does
     * nothing while it is null.
     */
    private Vault vault = null;
    /**
     * Local copy of the application-wide expanded flag. The more/less click handler sets both, and
     * each account-status result copies the application flag back into this field.
     */
    private Boolean areBundlesExpanded = false;
    private ArrayList<MsisdnObject> msisdns = new ArrayList<>();

    /**
     * The Handler is bound to the thread that constructs the fragment. Loader results are parsed
     * and drawn inside runnables posted here, so they run after the current onLoadFinished call
     * has returned.
     */
    private final Handler mHandler = new Handler();

    /**
     * Forwards each scroll of mainScrollView to the host activity. It is added in onResume and
     * removed in onPause, so it reports only while the fragment is resumed.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener()
    {
        @Override
        public void onScrollChanged() {
            if (mCallback != null) {
                mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
            }
        }
    };

    private Tracker mTracker;
    /**
     * Counts finished loader results. The account-status callback adds one, or two for prepaid
     * profiles because they skip the bills request. The bills and profile-info callbacks each add
     * one, and when the count reaches 4 they reset it and hide the progress bar. onPause sets it
     * back to zero.
     */
    private int countRefreshingApi = 0;
    /**
     * While false, the bills and profile-info callbacks hide the progress bar as soon as each one
     * finishes. It is set back to false when the counter reaches 4.
     */
    private boolean isRefreshing = false;
    private String profileStatus;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        App application = App.getApplication();
        mTracker = application.getDefaultTracker();

        // Arguments from create take priority. A fragment built with newInstance, or given an
        // empty Bundle, shows the application's current ben and number instead.
        Bundle args = getArguments();
        if (args == null || args.isEmpty()){
            App app = App.getApplication();
            mBenId = app.getBenId();
            mMsisdn = app.getCurrentMsisdn();
        } else {
            mBenId = args.getString(BEN_ID_KEY);
            mMsisdn	= args.getString(MSISDN_KEY);
        }

        // msisdns points at the ben's own list when a ben exists; otherwise it keeps the empty
        // list it was initialised with.
        Ben ben = application.getBen();
        if (ben != null) {
            msisdns = ben.mMsisdns;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the two known theme names change the default night mode. Any other stored value
        // leaves it as it is.
        String theme = App.getApplication().getApplicationTheme();
        if (theme.equals("LIGHT_THEME")){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (theme.equals("DARK_THEME")){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        // Paired with the removal in onPause. The direct call reports position 0,0 to the host at
        // once, before any real scroll event arrives. mCallback was set in onAttach.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView,0,0);

        // Reports the screen view on every resume, both through the Google Analytics tracker and
        // through FirebaseLogHelper.
        mTracker.setScreenName("Balance Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(),"Balance Screen" );

        if(getActivity() != null){

            ((MainActivity)getActivity()).updateBackgroundImage(ResourcesCompat.getDrawable(getResources(), R.drawable.transparent, null));
            ((MainActivity)getActivity()).setBillInfoScrollAttributes();
        }
        // Cached path: bundles are already in memory and no vault-triggered refresh was requested,
        // so the screen is redrawn from fields. Bills are fetched again only when the application
        // flag asks for it, and the flag is cleared right after the restart so later resumes skip
        // it.
        if (accountStatusBundles != null && !App.getApplication().isRefreshAccountStatusFromVault()) {
            if (App.getApplication().isRefreshLastBillsAccount()) {
                LoaderManager.getInstance(this).restartLoader(LAST_BILLS_LOADER_ID, getArguments(), mLastBillsLoaderCallbacks);
                App.getApplication().setRefreshLastBillsAccount(false);
            }
            showRestoredData();
        } else {
            // getLoader is non-null only while an account-status request is still alive, because
            // the callback destroys its loader after each result. In that case the progress bar is
            // shown again. Otherwise initLoader creates a new loader through onCreateLoader, which
            // shows the bar itself.
            Loader<JSONObject> loader = LoaderManager.getInstance(this).getLoader(LOADER_ID);
            if (loader != null) {
                showProgressBar();
            }
            Log.d("AccountStatusAPI","init loader account status callback");
            LoaderManager.getInstance(this).initLoader(LOADER_ID, getArguments(), mLoaderAccountStatusCallback);
            // Clears the vault refresh flag so that the next resume can take the cached path
            // again.
            App.getApplication().setRefreshAccountStatusFromVault(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting here makes results that arrive after a pause start counting from zero.
        countRefreshingApi = 0;
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement OnScrollChangedCallback; attaching this fragment to any
        // other context fails at once.
        if (!(context instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }
        mCallback = (OnScrollChangedCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent and not attached; the fragment manager adds the returned view
        // to the container.
        View rootView = inflater.inflate(R.layout.fragment_balance, null, false);

        // Builds the shared df before setupViews and before any loader result can format numbers
        // with it.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
        dfs.setDecimalSeparator('.');
        df = new DecimalFormat("#######.##", dfs);

        setupViews(rootView);

        // Collapses the bundle list application-wide each time a view is created, so a new view
        // starts with at most three bundle rows.
        mApplication 	= App.getApplication();
        mApplication.setAccountStatusBundlesExpanded(false);

        profileType 	= mApplication.getProfileType();

        balanceHeaderTitle = rootView.findViewById(R.id.balanceHeaderTitle);
        balanceHeaderTitle.setText(getString("txt_my_profile_tariff_name"));

        // Section visibility comes from the application's per-profile menu configuration, looked
        // up by item code.
        mLinearLayoutBasicTariff.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.7"));
        mLinearLayoutSpecialTariff.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.8"));

        // Prepaid profiles get the recharge block, the credit balance and the SIM validity text.
        // Every other profile type gets the unbilled-amount block and its description instead.
        if (profileType.equals(ProfileType.PREPAID))
        {
            mLinearLayoutActualCreditStatus.setVisibility(View.GONE);
            rechargeCreditStatusPrepaidBasicLayout.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.6"));
            statusCreditStringTextView.setText(getString("txt_credit_balance"));

            String twoLines = getString("prp_validity_msg_info");
            statusCardStringTextView.setText(twoLines);
            TextView buttonText = rechargeView.findViewById(R.id.button_text_view);
            buttonText.setText(getString("recharge"));

        } else {
            mLinearLayoutActualCreditStatus.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.1"));
            mTextViewActualCreditStatusUnbilledAmountTitle.setText(getString("txt_account_status_unbilled_amount"));

            mTextViewUnbilledAmountDescription.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.2"));
            mTextViewUnbilledAmountDescription.setText(getString("unbilled_amount_description"));
        }

        TextView mTextViewAccountStatusPrepaidSpecialTariffsTitle = rootView.findViewById(R.id.textView_account_status_prepaid_special_tariffs_title);
        mTextViewAccountStatusPrepaidSpecialTariffsTitle.setText(getString("txt_account_status_special_tariffs_title"));

        mMoreBundlesRelativeLayout = rootView.findViewById(R.id.layout_more_bundles);
        mMoreBundlesTextView = rootView.findViewById(R.id.text_view_more_bundles);
        mMoreBundlesImageView = rootView.findViewById(R.id.image_view_more_bundles);
        mMoreBundlesTextView.setText(getString("more_txt_button").toLowerCase());

        // Toggles between the first three bundle rows and the full list. Collapsing passes
        // force=true so setBundles removes the rows after index 2. Expanding appends rows from
        // index 3, and only when more than three bundles exist. Both the field and the application
        // flag are updated, so a later result or a restore keeps the same state.
        mMoreBundlesRelativeLayout.setOnClickListener(view -> {
            if (getActivity() != null)
                ((MainActivity)getActivity()).closeHeaderNavigationMenu();

            if (areBundlesExpanded)
            {
                mMoreBundlesTextView.setText(getString("more_txt_button").toLowerCase());
                mMoreBundlesImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.expand_arrow_middle, null));
                setBundles(accountStatusBundles,true,true);
                mApplication.setAccountStatusBundlesExpanded(false);
                areBundlesExpanded = false;
            }
            else
            {
                FirebaseLogHelper.buttonPressEventWithCategory( "Status_usage_more", "Sostojba");
                mMoreBundlesTextView.setText(getString("less_txt").toLowerCase());
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setLabel("More Account Bundles")
                        .setAction("button_press")
                        .build());
                FirebaseLogHelper.buttonPressEvent("More Account Bundles");
                mMoreBundlesImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.collapse_arrow_middle, null));
                if (accountStatusBundles != null && accountStatusBundles.size() > 3)
                    setBundles(accountStatusBundles,false,true);
                mApplication.setAccountStatusBundlesExpanded(true);
                areBundlesExpanded = true;
            }
        });

        // Closes the header menu, logs the tap and asks MainActivity to switch to recharges.
        rechargeView.setOnClickListener(view -> {
            if (getActivity() != null)
                ((MainActivity)getActivity()).closeHeaderNavigationMenu();

            FirebaseLogHelper.buttonPressEventWithCategory( "Status_Recharge", "Sostojba");
            if (getActivity() != null)
                ((MainActivity)getActivity()).selectRechargesFromAccountStatus();
        });

        toolTipRelativeLayout = rootView.findViewById(R.id.tooltip_layout);

        // Underlined to mark the amount as tappable; a tap shows the disclaimer tooltip below.
        mTextViewUnbilledAmount.setPaintFlags(mTextViewUnbilledAmount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTextViewUnbilledAmountDescription.setPaintFlags(mTextViewUnbilledAmountDescription.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        String theme = App.getApplication().getApplicationTheme();
        String colorLightGrey = "#f4f4f4";
        String colorDarkGrey = "#666666";
        // Picks the dark grey only when the theme is exactly DARK_THEME; any other value gives the
        // light grey. The colour is captured once here, so a theme change takes effect only on a
        // newly created view.
        String selectedThemeColor = !theme.equals("LIGHT_THEME") && theme.equals("DARK_THEME") ? colorDarkGrey : colorLightGrey;
        mTextViewUnbilledAmount.setOnClickListener(v -> {
            // No child in the tooltip layout means no tooltip is showing, so repeated taps do not
            // stack tooltips.
            if (toolTipRelativeLayout.getChildCount() == 0)
            {
                ToolTip toolTip = new ToolTip()
                        .withText(getString("unbilled_amt_disclaimer_info"))
                        .withColor(Color.parseColor(selectedThemeColor))
                        .withTextColor(getResources().getColor(R.color.lava_black))
                        .withShadow()
                        .withAnimationType(ToolTip.AnimationType.NONE);
                toolTipRelativeLayout.showToolTipForView(toolTip, mTextViewUnbilledAmount);
            }
        });

        // Restores fields after the views exist but before onResume, which uses the restored
        // accountStatusBundles to choose between redrawing and a new request.
        restoreSavedState(savedInstanceState);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up from the root of the view hierarchy. Until this runs, showProgressBar and
        // hideProgressBar do nothing, because they check the field for null.
        mProgressBar = view.getRootView().findViewById(R.id.progress_bar);
    }

    /**
     * Binds the view fields, sets fixed labels and attaches click listeners. It must run before
     * anything else touches these fields, which is why onCreateView calls it first.
     */
    private void setupViews(View rootView){
        mainScrollView = rootView.findViewById(R.id.mainBalanceScrollView);
        mLinearLayoutBasicTariff = rootView.findViewById(R.id.linear_layout_account_status_prepaid_basic_tariff);
        mLinearLayoutSpecialTariff = rootView.findViewById(R.id.linear_layout_account_status_prepaid_special_tariffs);
        mLinearLayoutSpecialTariffHeader = rootView.findViewById(R.id.linear_layout_account_status_prepaid_special_tariffs_header);
        mLinearLayoutSpecialTariffHeader.setVisibility(View.GONE);
        mTextViewUnbilledAmountDescription = rootView.findViewById(R.id.textView_account_status_amount_description);
        mTextViewActualCreditStatusUnbilledAmountTitle = rootView.findViewById(R.id.textView_actual_credit_and_unbilled_status_title);
        mLinearLayoutActualCreditStatus = rootView.findViewById(R.id.linear_layout_actual_credit_and_unbilled_status);
        mTextViewUnbilledAmount = rootView.findViewById(R.id.textView_account_status_amount);
        BoldSerifTextView bundlesTitleTextView = rootView.findViewById(R.id.bundles_title_text_view);
        bundlesTitleTextView.setText(getString("bundles_title"));
        // Read from the application because the profileType field is only assigned after this
        // method returns.
        Boolean isPrepaid = App.getApplication().getProfileType().equals(ProfileType.PREPAID) ;
        bundlesTitleTextView.setVisibility(isPrepaid ? View.GONE : View.VISIBLE);
        mLinearLayoutBundlesContainer = rootView.findViewById(R.id.bundles_container);
        mLinearLayoutBundlesMoreLayout = (LinearLayout) rootView.findViewById(R.id.bundles_more_layout);
        mLinearLayoutNoBundlesLayout = rootView.findViewById(R.id.no_bundles_layout);
        TextView noBundleHeaderTextView = rootView.findViewById(R.id.no_bundles_title_text_view);
        noBundleHeaderTextView.setText(getString("empty_FUC_header"));
        TextView noBundleDescriptionTextView = rootView.findViewById(R.id.no_bundles_description_text_view);
        noBundleDescriptionTextView.setText(getString("empty_FUC"));
        View openPackagesButton = rootView.findViewById(R.id.open_bundles_packages_btn);
        TextView buttonText = openPackagesButton.findViewById(R.id.button_text_view);
        buttonText.setText(getString("Dopolnitelni_paketi_btn"));
        // Switches to the purchasing screen and selects the packages tab in the bottom navigation.
        openPackagesButton.setOnClickListener(view -> switchFragment(new PurchasingOfServicesFragment(), R.id.navigation_packages));
        // Animates only the sibling moves caused by rows appearing or disappearing, not the rows
        // themselves. A transition already set on the layout is kept, and in either case CHANGING
        // is enabled for size changes inside it.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        if (mLinearLayoutBundlesMoreLayout.getLayoutTransition() == null)
            mLinearLayoutBundlesMoreLayout.setLayoutTransition(layoutTransition);
        mLinearLayoutBundlesMoreLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        statusCreditStringTextView = rootView.findViewById(R.id.status_credit_string_text_view);
        statusCreditAmountTextView = rootView.findViewById(R.id.status_credit_amount_text_view);
        statusCardStringTextView = rootView.findViewById(R.id.status_card_string_text_view);
        statusCardAmountTextView = rootView.findViewById(R.id.status_card_amount_text_view);
        rechargeView = rootView.findViewById(R.id.recharge_button);
        rechargeCreditStatusPrepaidBasicLayout = rootView.findViewById(R.id.recharge_credit_status_prepaid_basic_layout);
        oneTimeInstallmentChargesContainer = rootView.findViewById(R.id.one_time_installment_charges_container);
        // Hidden until a response or a restore supplies installment amounts.
        oneTimeInstallmentChargesContainer.setVisibility(View.GONE);
        // Both entry points open the same detailed screen; the boolean tells it whether the
        // installments row was the one tapped.
        mLinearLayoutActualCreditStatus.setOnClickListener(view -> {
            FirebaseLogHelper.buttonPressEventWithCategory( "Status_Unbilled amount", "Sostojba");
            openAccountDetailedChooseFragment(false);
        });
        oneTimeInstallmentChargesContainer.setOnClickListener(view -> {
            FirebaseLogHelper.buttonPressEventWithCategory( "Status_Unbilled amount_installments", "Sostojba");
            openAccountDetailedChooseFragment(true);
        });
        num_status_layout_post = rootView.findViewById(R.id.num_status_layout_post);
        status_dot_view = rootView.findViewById(R.id.status_dot_view);
        status_text_view = rootView.findViewById(R.id.status_text_view);
        status_description_text_view = (TextView) rootView.findViewById(R.id.status_description_text_view);
        num_status_layout_prepaid = (RelativeLayout) rootView.findViewById(R.id.num_status_layout_prepaid);
        status_dot_view_prepaid = rootView.findViewById(R.id.status_dot_view_prepaid);
        status_text_view_prepaid = (TextView) rootView.findViewById(R.id.status_text_view_prepaid);
        status_description_text_view_prepaid = (TextView) rootView.findViewById(R.id.status_description_text_view_prepaid);

        vault_bundle_layout = rootView.findViewById(R.id.vault_bundle_layout);
        vault_bundle_name_text_view = rootView.findViewById(R.id.vault_bundle_name_text_view);
        vault_bundle_description_text_view = rootView.findViewById(R.id.vault_bundle_description_text_view);
        available_amount_text_view = rootView.findViewById(R.id.available_amount_text_view);
        available_text_view = (TextView) rootView.findViewById(R.id.available_text_view);
        info_for_netsef_text_view = (TextView) rootView.findViewById(R.id.info_for_netsef_text_view);
        net_sef_more_button = rootView.findViewById(R.id.net_sef_more_button);
        max_text_view = (TextView) rootView.findViewById(R.id.max_text_view);
        min_text_view = (TextView) rootView.findViewById(R.id.min_text_view);
        vault_clickable_view = rootView.findViewById(R.id.vault_clickable_view);
        // The arc spans 182 degrees starting at -2 with a 0 to 100 range, which matches the
        // whole-number percentage computed in showVault. Touches inside the arc are ignored.
        seekArc = rootView.findViewById(R.id.seekArc);
        seekArc.setTouchInSide(false);
        seekArc.setStartAngle(-2);
        seekArc.setSweepAngle(182);
        seekArc.setMax(100);
    }

    /**
     * Writes the amounts, tariff name and number from an account status. The SIM validity line is
     * filled from dueDate even when the status is null.
     */
    private void setAccountStatusValues(final AccountStatus accountStatus)
    {
        if (accountStatus != null)
        {
            // This local df shadows the field. Pattern "######0.00" always prints two fraction
            // digits and a leading zero, so 0.5 becomes "0.50".
            DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.getDefault());
            sym.setDecimalSeparator('.');
            DecimalFormat df = new DecimalFormat("######0.00", sym);

            // Unbilled amount equals credit status minus the installment total, rounded to whole
            // units with US formatting. Example: 1500.4 - 1000.0 = 500.4, shown as "500" followed
            // by the lower-cased currency text. On the failure path it becomes -1 - 0, shown as
            // "-1".
            if(mTextViewUnbilledAmount != null)
                mTextViewUnbilledAmount.setText(String.format(Locale.US ,"%.0f %s",(accountStatus.actualCreditStatus-mOneTimeInstallmentChargesTotal), getString("txt_currency_mkd").toLowerCase()));
            // -1.0 is the value the failure path stores, and it is shown as "/" instead of a
            // number.
            if(statusCreditAmountTextView != null)
                statusCreditAmountTextView.setText(String.format("%s %s",accountStatus.actualCreditStatus == -1.0 ? "/" : df.format(accountStatus.actualCreditStatus), getString("mkd").toLowerCase()));
            if (balanceHeaderTariffName != null && accountStatus.basicTariffName != null)
            {
                balanceHeaderTariffName.setText(accountStatus.basicTariffName);
            }

            // Number rule used in several places: a number longer than nine characters without '+'
            // gets one prefixed, so "12345678901" becomes "+12345678901". Nine characters or
            // fewer, or a number already containing '+', is shown unchanged. With no number, the
            // application's prefixed number is used.
            if (balanceHeaderTariffMsisdn != null){
                String msisdnToSet = "";
                if (mMsisdn != null){
                    if (mMsisdn.length() > 9 && !mMsisdn.contains("+")){
                        msisdnToSet = "+" + mMsisdn;
                    } else {
                        msisdnToSet = mMsisdn;
                    }
                } else {
                    msisdnToSet = App.getApplication().getCurrentMsisdnWithPlus();
                }
                balanceHeaderTariffMsisdn.setText(msisdnToSet);
            }
        }
        // Runs even when accountStatus is null, so a restored or parsed dueDate still fills the
        // validity line.
        if (dueDate != null && !dueDate.isEmpty()){
            statusCardAmountTextView.setText(String.format(getString("prp_validity_sim_untill_txt"), dueDate));
        }
    }

    /**
     * Draws bundle rows into the container according to how many rows it already holds. Without
     * force, a container that already has rows is left alone, so repeated results do not add
     * duplicates. Example with five bundles: a collapsed first load adds indices 0 to 2, expanding
     * with three rows appends 3 and 4, and collapsing with five rows removes 4 and then 3.
     */
    private void setBundles(ArrayList<AccountStatusBundle> accountStatusBundles, Boolean showOnlyFirst, Boolean force){

        if (mLinearLayoutBundlesContainer != null && accountStatusBundles != null)
        {
            int countAddedBundles = mLinearLayoutBundlesContainer.getChildCount();
            if (!force) {
                if (countAddedBundles > 0) {
                    return;
                }
            }
            // Removing from the end keeps the indices of the remaining rows stable while the loop
            // runs.
            if (showOnlyFirst && countAddedBundles > 3) {
                for(int i = mLinearLayoutBundlesContainer.getChildCount() - 1; i > 2; i--)
                {
                    mLinearLayoutBundlesContainer.removeViewAt(i);
                }
            } else {
                // Exactly three rows present is the collapsed state; with more bundles this
                // appends the rest.
                if (countAddedBundles == 3) {
                    if (accountStatusBundles.size() > 3) {
                        for(int i = 3; i < accountStatusBundles.size(); i++)
                            setUpAccountStatusBundle(accountStatusBundles.get(i));
                    } else {
                        for(int i = 0; i < Math.min(accountStatusBundles.size(), 3); i++)
                            setUpAccountStatusBundle(accountStatusBundles.get(i));
                    }
                } else {
                    // An empty list hides the more/less control and shows the empty-state layout,
                    // for non-prepaid profiles only.
                    if (accountStatusBundles.isEmpty()) {
                        mLinearLayoutBundlesMoreLayout.setVisibility(View.GONE);
                        showNoBundlesLayout();
                    } else {
                        // With three or fewer bundles there is nothing to expand, so the more/less
                        // button is hidden.
                        if (accountStatusBundles.size() <= 3) {
                            mMoreBundlesRelativeLayout.setVisibility(View.GONE);
                        }
                        if (showOnlyFirst) {
                            for(int i = 0; i < Math.min(accountStatusBundles.size(), 3); i++)
                                setUpAccountStatusBundle(accountStatusBundles.get(i));
                        } else {
                            // Expanded drawing on a container that is not at three rows: with more
                            // than three bundles, rows are added from index 3 onward; otherwise
                            // all bundles are added.
                            if (accountStatusBundles.size() > 3) {
                                for(int i = 3; i < accountStatusBundles.size(); i++)
                                    setUpAccountStatusBundle(accountStatusBundles.get(i));
                            } else {
                                for(int i = 0; i < Math.min(accountStatusBundles.size(), 3); i++)
                                    setUpAccountStatusBundle(accountStatusBundles.get(i));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the header views, attaches the number-switch tap where allowed, and fills in number
     * and tariff. It returns early while the fragment has no view, so callers running before
     * onCreateView completes change nothing.
     */
    private void setBundlesHeader(){
        if (getView() == null)
            return;

            View rootView = getView();
            balanceHeaderTariffName = rootView.findViewById(R.id.balanceHeaderTariffName);
            balanceHeaderTariffMsisdn = rootView.findViewById(R.id.balanceHeaderTariffMsisdn);

            setClickActionToMsisdn();

            if (mHeaderTitleLayoutListener != null)
                balanceHeaderTitle.removeOnLayoutChangeListener(mHeaderTitleLayoutListener);
            // Re-applies number and tariff after each layout pass of the title, as long as a
            // tariff is known. getLineCount is 0 before the title is laid out, so nothing is
            // written until then.
            mHeaderTitleLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (tariff != null && !tariff.isEmpty()){
                        if (balanceHeaderTitle.getLineCount() >= 1){
                            String msisdnToSet = "";
                            if (mMsisdn != null){
                                if (mMsisdn.length() > 9 && !mMsisdn.contains("+")){
                                    msisdnToSet = "+" + mMsisdn;
                                } else {
                                    msisdnToSet = mMsisdn;
                                }
                            } else {
                                msisdnToSet = App.getApplication().getCurrentMsisdnWithPlus();
                            }
                            balanceHeaderTariffMsisdn.setText(msisdnToSet);
                            balanceHeaderTariffName.setText(tariff);
                        }
                    }
                }
            };
            balanceHeaderTitle.addOnLayoutChangeListener(mHeaderTitleLayoutListener);

            ImageView msisdnsImageView = rootView.findViewById(R.id.imageViewMsisdns);

            // Shown only when the menu configuration allows it and the account has several numbers
            // under a business, residential or VPN master profile.
            msisdnsImageView.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("10"));

            if (msisdnsImageView.getVisibility() == View.VISIBLE)
            {
                msisdnsImageView.setVisibility(
                        App.getApplication().hasMultipleMsisdns() && (
                            App.getApplication().getProfileType() == ProfileType.BUSINESS_MASTER ||
                            App.getApplication().getProfileType() == ProfileType.RESIDENTIAL_MASTER ||
                            App.getApplication().getProfileType() == ProfileType.VPN_MASTER
                        ) ? View.VISIBLE : View.GONE
                );
            }
            msisdnsImageView.setOnClickListener(view->{
                if(getActivity() != null){
                    ((MainActivity)getActivity()).openChooseMsisdnDialog();
                }
            });
            // Unlike the listener above, a null mMsisdn here leaves the number empty instead of
            // falling back to the application's number.
            String msisdnToSet = "";
            if (mMsisdn != null){
                if (mMsisdn.length() > 9 && !mMsisdn.contains("+")){
                    msisdnToSet = "+" + mMsisdn;
                } else {
                    msisdnToSet = mMsisdn;
                }
            }
            balanceHeaderTariffMsisdn.setText(msisdnToSet);
            if (tariff != null && !tariff.isEmpty()){
                balanceHeaderTariffName.setText(tariff);
            }

    }
    /**
     * Inflates one usage row for a bundle and appends it to the container. Callers decide which
     * bundles are drawn and in what order.
     */
    private void setUpAccountStatusBundle(AccountStatusBundle accountStatusBundle)
    {
        View bundleView = getLayoutInflater().inflate(R.layout.bundle_progress_bar_layout, null);

        ProgressBar progressBar = bundleView.findViewById(R.id.progressBar_account_status_bundle_progress);
        TextView textViewTitle = bundleView.findViewById(R.id.textView_account_status_bundle_name);
        TextView textViewValidity = bundleView.findViewById(R.id.textView_account_status_bundle_validity);
        LightTextView textViewValues = bundleView.findViewById(R.id.textView_account_status_bundle_progress_values);

        ImageView statusImageView = bundleView.findViewById(R.id.progressBar_account_status_bundle_progress_image_view);
        RelativeLayout layout = bundleView.findViewById(R.id.relative_layout_progress);

        if(accountStatusBundle.bundleTitle != null)
            textViewTitle.setText(accountStatusBundle.bundleTitle.trim());
        if(accountStatusBundle.bundleValidity != null){
            Boolean isPrepaid = App.getApplication().getProfileType().equals(ProfileType.PREPAID);
            textViewValidity.setText(String.format("%s %s", getString("valid_till"),isPrepaid ? accountStatusBundle.bundleValidity.getValidDate() : accountStatusBundle.bundleValidity.getValidDateWithoutHour()));
        }
        // maxValue and usedValue default to 0 when missing or unparsable. A parsed value is also
        // written back onto the bundle as df-formatted text, so the object in accountStatusBundles
        // changes; for example "10.50" becomes "10.5".
        double maxValue = 0f;
        if (accountStatusBundle.maxValue != null && !accountStatusBundle.maxValue.isEmpty()){
            try {
                maxValue = Double.parseDouble(accountStatusBundle.maxValue);
                accountStatusBundle.maxValue = df.format(maxValue);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        double usedValue = 0f;
        if (accountStatusBundle.usedValue != null && !accountStatusBundle.usedValue.isEmpty()) {
            try {
                usedValue = Double.parseDouble(accountStatusBundle.usedValue);
                accountStatusBundle.usedValue = df.format(usedValue);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 999999999 or more counts as unlimited: the text shows the used amount and the unlimited
        // label instead of a maximum. bundleUnit is compared with equalsIgnoreCase on the bundle's
        // own value, so it must not be null.
        if (maxValue >= 999999999){
            if(accountStatusBundle.bundleUnit.equalsIgnoreCase("Min")){
                textViewValues.setText(String.format("%s %s %s %s %s", accountStatusBundle.usedValue, getString("munites_txt"), getString("from_txt"), getString("unlimited").toLowerCase(), getString("used_txt") ));
            } else if (accountStatusBundle.bundleUnit.equalsIgnoreCase("SMS")){
                textViewValues.setText(String.format("%s %s %s %s %s", accountStatusBundle.usedValue, getString("sms_txt"), getString("from_txt"), getString("unlimited").toLowerCase(), getString("used_txt") ));
            } else {
                textViewValues.setText(String.format("%s %s %s %s %s",  accountStatusBundle.usedValue, accountStatusBundle.bundleUnit ,getString("from_txt"), getString("unlimited").toLowerCase(), getString("used_txt") ));
            }
            statusImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.ic_checkmark_green, null));
        } else {
            // For MB and GB the unit is joined to the number without a space, giving "1.5GB" and
            // "10GB". Other units are separated by spaces. A missing used value shows "0" only in
            // this MB/GB case.
            if (accountStatusBundle.bundleUnit.equalsIgnoreCase("MB") || accountStatusBundle.bundleUnit.equalsIgnoreCase("GB")){
                textViewValues.setText(String.format("%s%s %s %s%s %s",(accountStatusBundle.usedValue == null || accountStatusBundle.usedValue.isEmpty()) ? "0" : accountStatusBundle.usedValue, accountStatusBundle.bundleUnit, getString("from_txt"), accountStatusBundle.maxValue, accountStatusBundle.bundleUnit, getString("used_txt") ));
            }else  if (accountStatusBundle.bundleUnit.equalsIgnoreCase("Min")){
                textViewValues.setText(String.format("%s %s %s %s %s %s",accountStatusBundle.usedValue, getString("munites_txt"), getString("from_txt"), accountStatusBundle.maxValue, getString("munites_txt"), getString("used_txt") ));
            } else if (accountStatusBundle.bundleUnit.equalsIgnoreCase("SMS")){
                textViewValues.setText(String.format("%s %s %s %s %s %s",accountStatusBundle.usedValue, getString("sms_txt"), getString("from_txt"), accountStatusBundle.maxValue, getString("sms_txt"), getString("used_txt") ));
            } else {
                textViewValues.setText(String.format("%s %s %s %s %s %s", accountStatusBundle.usedValue, accountStatusBundle.bundleUnit, getString("from_txt"), accountStatusBundle. maxValue, accountStatusBundle.bundleUnit, getString("used_txt") ));
            }
        }

        // Colour thresholds on used/max: above 0.85 is red, above 0.5 is orange, otherwise green.
        // Example: 6 of 10 gives 0.6, so orange. This overrides the checkmark set above for
        // unlimited bundles, where used/max is close to 0 and ends up green.
        double percentage = usedValue / maxValue;
        Drawable progressDrawable = ResourcesCompat.getDrawable(getResources(),R.drawable.circular_progress_bar_green, null);
        if (percentage>0.85)
        {
            progressDrawable = ResourcesCompat.getDrawable(getResources(),R.drawable.circular_progress_bar_red, null);
            statusImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.ic_exclamation_red_bundles, null));
        }
        else if (percentage>0.5)
        {
            progressDrawable = ResourcesCompat.getDrawable(getResources(),R.drawable.circular_progress_bar_orange, null);
            statusImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.ic_exclamation_orange, null));
        } else {
            statusImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.ic_checkmark_green, null));
        }
        progressBar.setProgressDrawable(progressDrawable);
        // Max and progress are zeroed before the new range is set. Values are scaled by 100 to
        // keep two decimals as integers: 1.5 of 10 becomes progress 150 of a max of 1000.
        progressBar.setMax(0);
        progressBar.setProgress(0);
        progressBar.setMax((int)(100*maxValue));
        progressBar.setProgress((int)(100*usedValue));

        // A tap logs an event by unit type and opens PackageDialog for this bundle. The dialog's
        // upgrade action selects the packages tab and then dismisses the dialog.
        layout.setOnClickListener(view -> {
            if(getActivity() != null){
                ((MainActivity)getActivity()).closeHeaderNavigationMenu();
            }
            FirebaseLogHelper.buttonPressEventWithCategory( "Status_usage", "Sostojba");
            if(accountStatusBundle.bundleUnit.equalsIgnoreCase("Min")){
                FirebaseLogHelper.buttonPressEventWithCategory( "Status_usage_minutes", "Sostojba");
            } else if (accountStatusBundle.bundleUnit.equalsIgnoreCase("SMS")){
                FirebaseLogHelper.buttonPressEventWithCategory( "Status_usage_SMS", "Sostojba");
            }else {
                FirebaseLogHelper.buttonPressEventWithCategory( "Status_usage_data", "Sostojba");
            }
            PackageDialog packageDialog = PackageDialog.create(accountStatusBundle);
            packageDialog.onButtonUpgrade = view1 -> {
                if(getActivity() != null){
                    ((MainActivity)getActivity()).bottomNavigationMenuView().setSelectedItemId(R.id.navigation_packages);
                }
                packageDialog.dismiss();
                FirebaseLogHelper.buttonPressEventWithCategory( "Status_usage_update", "Sostojba");
            };
            packageDialog.show(getFragmentManager(), "packageDialog");
        });

        mLinearLayoutBundlesContainer.addView(bundleView);
    }

    /**
     * Shows a warning row when the lower-cased profile status contains "grace" for prepaid or
     * "suspended" for other profiles, and in that case also hides the bundle list and its
     * more/less control. Any other status hides the matching status row, and a null status hides
     * both rows.
     */
    private void showAccountStatus(String profileStatus){
        if (profileStatus != null)
        {
            if (App.getApplication().getProfileType().equals(ProfileType.PREPAID)){
                if (profileStatus.toLowerCase().contains("grace")){

                    status_dot_view_prepaid.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.xml_orange_circle, null));
                    status_text_view_prepaid.setText(getString("prepaid_grace"));
                    status_description_text_view_prepaid.setText(getString("call_contact_center"));
                    status_description_text_view_prepaid.setVisibility(View.GONE);
                    num_status_layout_prepaid.setVisibility(View.VISIBLE);
                    mLinearLayoutBundlesContainer.setVisibility(View.GONE);
                    mLinearLayoutBundlesMoreLayout.setVisibility(View.GONE);
                    num_status_layout_post.setVisibility(View.GONE);

                } else {
                    num_status_layout_prepaid.setVisibility(View.GONE);
                }

            } else {
                if (profileStatus.toLowerCase().contains("suspended")){
                    status_dot_view.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.xml_orange_circle, null));
                    status_text_view.setText(getString("suspended"));
                    status_description_text_view.setText(getString("call_contact_center"));
                    status_description_text_view.setVisibility(View.GONE);
                    num_status_layout_post.setVisibility(View.VISIBLE);
                    mLinearLayoutBundlesContainer.setVisibility(View.GONE);
                    mLinearLayoutBundlesMoreLayout.setVisibility(View.GONE);
                    num_status_layout_prepaid.setVisibility(View.GONE);

                } else {
                    num_status_layout_post.setVisibility(View.GONE);
                }
            }
        } else {
            num_status_layout_post.setVisibility(View.GONE);
            num_status_layout_post.setVisibility(View.GONE);
            num_status_layout_prepaid.setVisibility(View.GONE);

        }
    }

    /**
     * Gathers the current usage, charge and installment data into one AccountDetailedInfoData,
     * stores it on the application object and asks MainActivity to open the current-month screen.
     * With no account status yet the unbilled amount is 0, and the last bill is set only when
     * bills have loaded.
     */
    private void openAccountDetailedChooseFragment(boolean isFromInstallments)
    {
        if(getActivity() != null){
            ((MainActivity)getActivity()).closeHeaderNavigationMenu();
        }
        AccountDetailedInfoData data = new AccountDetailedInfoData();
        data.setFreeUsageArray(freeUsageArray);
        data.setPaidUsageArray(paidUsageArray);
        data.setmOneTimeChargeArrayList(mOneTimeChargeArrayList);
        data.setmOneTimeInstallmentChargesArrayList(mOneTimeInstallmentChargesArrayList);
        data.setmOneTimeInstallmentChargesAmountArrayList(mOneTimeInstallmentChargesAmountArrayList);
        data.setFromOneInstallments(isFromInstallments);
        data.setUnbilledAmount(mAccountStatus!=null ? mAccountStatus.actualCreditStatus : 0);
        data.setDetailedInfo(getString("txt_account_status_detailed_info"));
        if(mBills != null && !mBills.isEmpty()){
            data.setLastBill(mBills.get(0));
        }


        App.getApplication().setAccountDetailedInfoData(data);

        if (getActivity() != null)
            ((MainActivity)getActivity()).openCurrentMonthChooseFragment();
    }

    /**
     * The empty-state layout is shown only for non-prepaid profiles.
     */
    private void showNoBundlesLayout()
    {
        if (App.getApplication().getProfileType() != ProfileType.PREPAID)
        {
            mLinearLayoutNoBundlesLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mLinearLayoutNoBundlesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the whole screen from fields without new requests, in the same order a fresh result
     * uses: header, special tariffs for prepaid, bundles, amounts, installments, status and vault.
     */
    private void showRestoredData(){

        setBundlesHeader();

        if (profileType.equals(ProfileType.PREPAID) && mSpecialTariffList != null)
        {
            addSpecialTariffRows(mSpecialTariffList);
            statusCardAmountTextView.setText(String.format(getString("prp_validity_sim_untill_txt"), dueDate));
        }

        mLinearLayoutBundlesContainer.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.5"));
        Boolean shouldShowFullBundleList = false;
        if (App.getApplication().areAccountStatusBundlesExpanded()){
            Log.d("BalanceBundles", "called from api bundles expanded");
            mMoreBundlesTextView.setText(getString("less_txt").toLowerCase());
            // force is false in both calls, so rows already in the container are kept. On a
            // freshly inflated view the container is empty and the rows are built.
            setBundles(accountStatusBundles, shouldShowFullBundleList,shouldShowFullBundleList);
        } else {
            Log.d("BalanceBundles", "called from api bundles show only first");
            mMoreBundlesTextView.setText(getString("more_txt_button").toLowerCase());
            setBundles(accountStatusBundles, true, shouldShowFullBundleList);
        }

        setAccountStatusValues(mAccountStatus);

        if(getActivity() != null){
            getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        }
        if(getView() != null){
            getView().findViewById(R.id.mainBalanceScrollView).setVisibility(View.VISIBLE);
        }

        if (mOneTimeInstallmentChargesAmountArrayList != null && !mOneTimeInstallmentChargesAmountArrayList.isEmpty()) {
            oneTimeInstallmentChargesContainer.setVisibility(View.VISIBLE);
            createOneTimeInstallments(mOneTimeInstallmentChargesAmountArrayList);
        }

        showAccountStatus(profileStatus);
        showVault(App.getApplication().ismShowMilestones());

    }

    /**
     * Rebuilds the special tariff rows from scratch after clearing the container. An empty list
     * hides the section, its header and the container. A row without validTillDate keeps the
     * layout's default validity text.
     */
    private void addSpecialTariffRows(ArrayList<SpecialTariff> specialTariffList)
    {
        if (getView() != null){
            LinearLayout container = getView().findViewById(R.id.linear_layout_container_account_status_prepaid_special_tariffs);
            if (container != null)
            {
                container.removeAllViews();
                if (specialTariffList.isEmpty())
                {
                    mLinearLayoutSpecialTariff.setVisibility(View.GONE);
                    mLinearLayoutSpecialTariffHeader.setVisibility(View.GONE);
                    container.setVisibility(View.GONE);
                }
                else
                {
                    mLinearLayoutSpecialTariffHeader.setVisibility(View.VISIBLE);
                    container.setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < specialTariffList.size(); i++)
                {
                    SpecialTariff specialTariff = specialTariffList.get(i);
                    LinearLayout specialTariffRow = (LinearLayout)getLayoutInflater().inflate(R.layout.account_status_prepaid_special_tariff_layout, null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    specialTariffRow.setLayoutParams(params);
                    TextView specialTariffName = specialTariffRow.findViewById(R.id.textView_account_status_prepaid_special_tariff_name);
                    TextView specialTariffValidity = specialTariffRow.findViewById(R.id.textView_acccount_status_prepaid_special_tariff_validity);

                    specialTariffName.setText(specialTariff.specialTariffName);
                    if (specialTariff.validTillDate != null)
                        specialTariffValidity.setText("".concat(String.format("%s %s",getString("validity"),specialTariff.validTillDate.getValidDate())));

                    container.addView(specialTariffRow);
                }
            }
        }
    }

    private void createOneTimeInstallments(ArrayList<Double> oneTimeInstallments)
    {
        // Groups equal amounts: one row per distinct amount, showing amount times its occurrence
        // count. Example: [500.0, 500.0, 300.0] gives rows "1000" and "300", each followed by the
        // currency text. HashSet order is unspecified, so the rows need not follow response order.
        final HashSet<Double> uniqueSet = new HashSet<>(oneTimeInstallments);
        final ArrayList<Double> list = new ArrayList<>(uniqueSet);

        oneTimeInstallmentChargesContainer.removeAllViews();
        for (int i = 0; i < list.size(); i++)
        {
            RelativeLayout container = (RelativeLayout)getLayoutInflater().inflate(R.layout.item_one_time_installment, null);
            LightTextView oneTimeInstallmentChargesView = container.findViewById(R.id.textView_one_time_installment_charges);
            oneTimeInstallmentChargesView.setPaintFlags(oneTimeInstallmentChargesView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            oneTimeInstallmentChargesView.setText(getString("non_invoiced_installments"));
            String colorLightGrey = "#f4f4f4";
            String colorDarkGrey = "#666666";
            // The dark grey is chosen only for DARK_THEME, the same rule as the unbilled-amount
            // tooltip.
            String selectedThemeColor = "DARK_THEME".equals(App.getApplication().getApplicationTheme()) ? colorDarkGrey : colorLightGrey;
            TextView installmentChargesView = container.findViewById(R.id.textView_one_time_installment_charges_amount);
            installmentChargesView.setPaintFlags(installmentChargesView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            String selectedColor = selectedThemeColor;
            installmentChargesView.setOnClickListener(view -> {
                FirebaseLogHelper.buttonPressEventWithCategory( "Status_Unbilled amount_installments", "Sostojba");
                if (toolTipRelativeLayout != null && toolTipRelativeLayout.getChildCount() == 0)
                {
                    ToolTip toolTip = new ToolTip()
                            .withText(getString("unbilled_amt_disclaimer_info"))
                            .withColor(Color.parseColor(selectedColor))
                            .withTextColor(getResources().getColor(R.color.lava_black))
                            .withShadow()
                            .withAnimationType(ToolTip.AnimationType.NONE);
                    toolTipRelativeLayout.showToolTipForView(toolTip, installmentChargesView);
                }
            });
            // Each row's text multiplies the distinct amount by how many times it appears in the
            // full list, then formats it with df.
            installmentChargesView.setText(String.format(Locale.US ,"%s %s",
                    df.format(list.get(i)*countOneTimeInstallmentOccurrences(oneTimeInstallments, list.get(i))),
                    getString("mkd").toLowerCase()));
            oneTimeInstallmentChargesContainer.addView(container);
        }
    }

    /**
     * Counts exact matches. Each Double is unboxed for the == test, so values are compared
     * numerically, not by reference. A null element would throw during unboxing.
     */
    public static int countOneTimeInstallmentOccurrences(ArrayList<Double> list, double value)
    {
        int count = 0;
        for (Double n : list)
        {
            if (n == value)
                count++;
        }
        return count;
    }

    /**
     * Walks ProfileInfo.accountDetails, collects each name/value pair into a ProfileInfo stored on
     * the application, and routes known names to fields and views: tariff, first name, surname,
     * contract date and status. A JSONException stops the walk before anything is stored on the
     * application or passed to MainActivity.
     */
    private void parseProfileInfoResponse(JSONObject jsonObject){
        try {
            // The direct-marketing flag is cleared before parsing, whatever the response contains.
            App.getApplication().setShowDirectMarketing(false);

            ProfileInfo parsedResult = new ProfileInfo();
            if (jsonObject.has("ProfileInfo")){
                JSONObject profileInfoJsonObject = jsonObject.getJSONObject("ProfileInfo");
                JSONArray accountDetails = profileInfoJsonObject.getJSONArray("accountDetails");
                for (int i = 0; i < accountDetails.length(); i++){
                    JSONObject accountDetail = accountDetails.getJSONObject(i);
                    // Entries missing either key are skipped entirely, so they never reach the
                    // stored ProfileInfo.
                    if (!accountDetail.has("itemName")|| !accountDetail.has("itemValue")){
                        continue;
                    }
                    ProfileInfo.ProfileInfoItem item = new ProfileInfo.ProfileInfoItem();
                    if (accountDetail.has("itemName")){
                        item.mName = accountDetail.getString("itemName");
                    } else {
                        item.mName = "";
                    }

                    if (accountDetail.has("itemValue")){
                        item.mValue = accountDetail.getString("itemValue");
                    } else {
                        item.mValue = "";
                    }

                    if (item.mName.equalsIgnoreCase("txt_my_profile_tariff_name")){
                        tariff = item.mValue;
                        String msisdnToSet = "";
                        if (mMsisdn != null){
                            if (mMsisdn.length() > 9 && !mMsisdn.contains("+")){
                                msisdnToSet = "+" + mMsisdn;
                            } else {
                                msisdnToSet = mMsisdn;
                            }
                        } else {
                            msisdnToSet = App.getApplication().getCurrentMsisdnWithPlus();
                        }

                        // If setBundlesHeader has not run yet, the header views are looked up
                        // under other ids. A failure there is only logged.
                        if (balanceHeaderTariffName != null){
                            balanceHeaderTariffName.setText(tariff);
                            if (balanceHeaderTariffMsisdn != null) {
                                balanceHeaderTariffMsisdn.setText(msisdnToSet);
                            }
                        } else{
                            try {
                                View rootView = getView();
                                if (rootView != null)
                                {
                                    balanceHeaderTariffName = rootView.findViewById(R.id.textViewHeaderTitleTariff);
                                    balanceHeaderTariffName.setText(tariff);
                                    balanceHeaderTariffMsisdn = rootView.findViewById(R.id.textViewHeaderTitleMsisdn);
                                    balanceHeaderTariffMsisdn.setText(msisdnToSet);
                                    setClickActionToMsisdn();
                                }
                            }catch(Exception e){
                                Log.d("ProfileInfo", "profile test view is try to get catch");
                            }

                        }
                    } else if (item.mName.equalsIgnoreCase("txt_my_profile_name")){
                        firstName = item.mValue;
                    } else if (item.mName.equalsIgnoreCase("txt_my_profile_surname")){
                        lastName = item.mValue;
                    } else if (item.mName.equalsIgnoreCase("txt_my_profile_contract")){
                        // The contract value is used as the SIM validity date on the status card,
                        // and it is saved as dueDate.
                        dueDate = item.mValue;
                        statusCardAmountTextView.setText(String.format(getString("prp_validity_sim_untill_txt"), dueDate));
                    } else if (item.mName.equalsIgnoreCase("txt_my_profile_status")){
                        // Stored so a restore or a redraw can call showAccountStatus again with
                        // the same value.
                        profileStatus = item.mValue;
                        showAccountStatus(profileStatus);
                    }
                    parsedResult.add(item);
                }

                // Stored on the application only after the whole array parsed; the names and
                // tariff are then passed to MainActivity.
                App.getApplication().setProfileInfo(parsedResult);
                if(getActivity() != null){
                    ((MainActivity)getActivity()).setProfileInfo(firstName, lastName, tariff);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the vault gauge from the vault field and does nothing while vault is null.
     * shouldShowMilestones adds the info text and the more-info button. The gauge shows the
     * remaining amount of maxQuota as a percentage, with the milestone scale from parseMilestones.
     */
    private void showVault(boolean shouldShowMilestones){

        if (vault != null){

            vault_bundle_name_text_view.setText(getString("vault_text_header"));
            vault_bundle_description_text_view.setText(getString(vault.isActive() ? "vault_text_active_info" : "vault_text_notactive_info"));
            available_text_view.setText(getString("vault_text_available_string"));
            if (shouldShowMilestones){
                info_for_netsef_text_view.setText(getString("info_for_netsef"));
                info_for_netsef_text_view.setVisibility(View.VISIBLE);
                TextView netSefMoreBtn = net_sef_more_button.findViewById(R.id.button_text_view);
                netSefMoreBtn.setText(getString("more_info_netsef"));
                net_sef_more_button.setVisibility(View.VISIBLE);
                net_sef_more_button.setOnClickListener(view->openA1NetSefFragment());
            }
            available_amount_text_view.setText(String.format("%s %s", vault.getRemaining(), vault.getUnit()));
            max_text_view.setText(String.format("%s %s", vault.getMaxQuota(), vault.getUnit()));
            min_text_view.setText(String.format("%s %s", 0, vault.getUnit()));
            vault_clickable_view.setOnClickListener(view -> {

                if(getActivity() != null){
                    ((MainActivity)getActivity()).closeHeaderNavigationMenu();
                }
                DialogFragment dialog =  VaultDialog.create(vault);
                if (getFragmentManager() != null)
                {
                    dialog.show(getFragmentManager(), "vaultDialog");
                }
            });
            // Percentage is remaining/max rounded to a whole number: remaining "5" of max "20"
            // gives 25. Unparsable strings leave it at 0.
            int percentage = 0;
            try{
                    double max = Double.parseDouble(vault.getMaxQuota());
                    double remaining = Double.parseDouble(vault.getRemaining());
                    percentage = (int) Math.round((remaining/max)*100);
            } catch (Exception e){
                e.printStackTrace();
        }
            seekArc.setProgress(percentage,parseMilestones(vault.getMaxQuota()),vault.getMaxQuota());
            // The block is visible only when the menu configuration allows it and the vault
            // reports show as true.
            vault_bundle_layout.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("1.5.1"));
            if (vault_bundle_layout.getVisibility() == View.VISIBLE){
                if (!vault.isShow()){
                    vault_bundle_layout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns null unless the application's show-milestones flag is set; the brace-less if covers
     * the whole try. The scale JSON comes from the vault_milestones_scale text and is indexed by
     * "forMaxVault" plus maxQuota, so maxQuota "20" reads key forMaxVault20. A missing key or bad
     * JSON is logged and returns null.
     */
    private VaultMilestone parseMilestones(String maxQuota){

        Log.d("VAULT", "parseMilestones maxValue " + maxQuota);

        if (App.getApplication().ismShowMilestones())
        try
        {
            JSONObject jsonAllMilestones =  new JSONObject(getString("vault_milestones_scale"));
            Log.d("VAULT", "parseMilestones jsonAllMilestones " + jsonAllMilestones);
            return new Gson().fromJson(jsonAllMilestones.getString("forMaxVault" + maxQuota), VaultMilestone.class);
        } catch (Exception e)
        {
            Log.e("VAULT", "parseMilestones Exception ", e);
        }
        return null;
    }

    /**
     * Replaces the activity's fragment container with A1NetSefFragment and adds the change to the
     * back stack, so Back returns to this screen.
     */
    private void openA1NetSefFragment()
    {
        if(getActivity() != null){
            ((MainActivity)getActivity()).closeHeaderNavigationMenu();
        }
        FirebaseLogHelper.eventStatusEventWithCategory( "Sostojba", "Packages_exchange_learn more");
        A1NetSefFragment netSefFragment = A1NetSefFragment.create();


        if (getFragmentManager() != null)
        {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, netSefFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
    /**
     * Parses BillInfo.Bill into Bill objects, counting a bill as paid when its status equals
     * "closed", ignoring case. Every key read is required. A missing one throws and leaves mBills
     * unchanged, because the list is assigned only after the loop completes.
     */
    private void parseResponse(JSONObject jsonObject) {
        try
        {
            JSONObject billInfo = jsonObject.getJSONObject("BillInfo");
            JSONArray billsArray = billInfo.getJSONArray("Bill");

            ArrayList<Bill> bills = new ArrayList<>();

            for (int i = 0; i < billsArray.length(); i++)
            {
                JSONObject jsonBill = billsArray.getJSONObject(i);
                Bill bill = new Bill();

                bill.mBillId = jsonBill.getString("billID");
                bill.mBenId = jsonBill.getString("benID");
                bill.mInvoiceId = jsonBill.getString("invoiceId");
                bill.billAmount = jsonBill.getDouble("billAmount");
                bill.billOpenAmount = jsonBill.getDouble("billOpenAmount");
                String paymentStatus = jsonBill.getString("status");
                bill.mIsPaid = paymentStatus.equalsIgnoreCase("closed") ? true : false;
                bill.mIsPossibleToPay = jsonBill.getBoolean("isPossibleToPay");
                bill.mCycleRunMonth = jsonBill.getString("cycleRunMonth");
                bill.mCycleRunYear = jsonBill.getString("cycleRunYear");


                JsonUtils.parseDate(bill.mFromPeriod, jsonBill.getJSONObject("fromPeriod"));
                JsonUtils.parseDate(bill.mDueDateToPay, jsonBill.getJSONObject("dueDateToPay"));
                bills.add(bill);
            }
            mBills = bills;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static final int LAST_BILLS_ERROR_DIALOG_REQUEST_CODE = 1;
    private static final String LAST_BILLS_ERROR_DIALOG_TAG = "last_bills_error_dialog";

    /**
     * Shows at most one error dialog: if one with this tag is already present, it returns. The
     * dialog targets this fragment with LAST_BILLS_ERROR_DIALOG_REQUEST_CODE, and any exception
     * while showing it is only logged.
     */
    private void displayLastBillsErrorDialog(String errorMessage) {
        try {
            if (getActivity() != null)
                ((MainActivity)getActivity()).closeHeaderNavigationMenu();

            if (getFragmentManager() != null){
                DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag(LAST_BILLS_ERROR_DIALOG_TAG);
                if (fragment != null) return;
                fragment = ChoiseDialog.createOkDialog(App.getApplication(), errorMessage);
                fragment.setTargetFragment(BalanceFragment.this, LAST_BILLS_ERROR_DIALOG_REQUEST_CODE);
                fragment.show(getFragmentManager(), LAST_BILLS_ERROR_DIALOG_TAG);

            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Loads the account status for the fragment's ben and number, starts the follow-up requests
     * and draws the main part of the screen.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderAccountStatusCallback = new LoaderManager.LoaderCallbacks<JSONObject>()
    {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {

            // The body uses mBenId and mMsisdn from onCreate, not the application's current
            // values. A JSONException while building it is only logged.
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("banID", mApplication.getBanId());
                jsonObject.put("benID", mBenId);
                jsonObject.put("msisdn", mMsisdn);
                jsonObject.put("language", mApplication.getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/accountStatusForMsisdn", jsonObject);

            // Runs only when a new loader is created, not when initLoader reconnects to an
            // existing one.
            showProgressBar();

            return loader;
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, final JSONObject jsonObject) {

            // Adds one finished result to the counter described at countRefreshingApi.
            countRefreshingApi++;
            boolean isOk = false;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                isOk = returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK;
                // Follow-up requests start before the result is drawn: bills for non-prepaid
                // profiles only, profile info for every profile. They start even when the return
                // code is not OK; only an unreadable ReturnInfo skips them and hides the progress
                // bar.
                LoaderManager loaderManager  = LoaderManager.getInstance(BalanceFragment.this);
                if (!profileType.equals(ProfileType.PREPAID)){
                    loaderManager.initLoader(LAST_BILLS_LOADER_ID, null, mLastBillsLoaderCallbacks);
                } else {
                    countRefreshingApi++;
                }

                loaderManager.initLoader(PROFILE_INFO_LOADER_ID, null, mProfileInfoLoaderCallbacks);
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                hideProgressBar();
            }
            if (isOk)
            {
                // Parsing and drawing run in a posted runnable. A JSONException anywhere inside
                // stops the remaining steps and keeps the fields assigned so far, including the
                // new, partly filled mAccountStatus.
                mHandler.post(() ->
                {
                    mAccountStatus = new AccountStatus();
                    try
                    {
                        JSONObject jsonAccountStatus = jsonObject.getJSONObject("AccountStatus");
                        mAccountStatus.actualCreditStatus = jsonAccountStatus.getDouble("actualCreditStatus");
                        // Prepaid responses must carry basicTariffName, basicTariffId and
                        // SpecialTariffs. OneTimeCreditCharges is optional.
                        if (profileType.equals(ProfileType.PREPAID))
                        {
                            mAccountStatus.basicTariffName = jsonAccountStatus.getString("basicTariffName");
                            mAccountStatus.tariffId = jsonAccountStatus.getString("basicTariffId");

                            ArrayList<SpecialTariff> specialTariffArrayList = new ArrayList<>();
                            JSONArray specialTariffsJSONArray = jsonAccountStatus.getJSONArray("SpecialTariffs");

                            for (int i = 0; i < specialTariffsJSONArray.length(); i++)
                            {
                                JSONObject specialTariffJSONObject = specialTariffsJSONArray.getJSONObject(i);
                                SpecialTariff specialTariff = new SpecialTariff();
                                specialTariff.tariffID = specialTariffJSONObject.getString("tariffID");
                                specialTariff.specialTariffName = specialTariffJSONObject.getString("specialTariffName");
                                specialTariff.specialTariffDescription = specialTariffJSONObject.getString("specialTariffDescription");
                                if(specialTariffJSONObject.has("validTillDate")){
                                    ValidDate validTillDate = new ValidDate();
                                    JSONObject jsonDate = specialTariffJSONObject.getJSONObject("validTillDate");
                                    String day = jsonDate.getString("day");
                                    String hour = jsonDate.getString("hour");
                                    String month = jsonDate.getString("month");
                                    String year = jsonDate.getString("year");

                                    // Empty date parts become "0" here. The bundle dates parsed
                                    // below are copied as they are.
                                    validTillDate.day = day.isEmpty() ? "0" : day;
                                    validTillDate.hour = hour.isEmpty() ? "0" : hour;
                                    validTillDate.month = month.isEmpty() ? "0" : month;
                                    validTillDate.year = year.isEmpty() ? "0" : year;
                                    specialTariff.validTillDate = validTillDate;
                                }

                                specialTariffArrayList.add(specialTariff);
                            }

                            mSpecialTariffList = specialTariffArrayList;
                            addSpecialTariffRows(specialTariffArrayList);

                            if(jsonAccountStatus.has("OneTimeCreditCharges")){
                                JSONArray jsonOneTimeCreditChargesArray = jsonAccountStatus.getJSONArray("OneTimeCreditCharges");
                                mOneTimeCreditChargesArrayList = new ArrayList<>();
                                for(int i=0; i<jsonOneTimeCreditChargesArray.length(); i++){
                                    JSONObject chargeJsonObject = jsonOneTimeCreditChargesArray.getJSONObject(i);
                                    OneTimeCharge charge = new OneTimeCharge();
                                    charge.mAmount = chargeJsonObject.getDouble("oneTimeChargesAmount");
                                    charge.mType = chargeJsonObject.getString("oneTimeChargesType");
                                    charge.mVat = chargeJsonObject.getDouble("oneTimeChargesVAT");
                                    if (chargeJsonObject.has("oneTimeChargesEffectiveDate")){
                                        charge.oneTimeChargesEffectiveDate = chargeJsonObject.getString("oneTimeChargesEffectiveDate");
                                    } else {
                                        charge.oneTimeChargesEffectiveDate = "";
                                    }

                                    mOneTimeCreditChargesArrayList.add(charge);
                                }
                            }
                        }
                        else
                        {
                            // Non-prepaid responses must carry Free and Paid arrays. Each entry
                            // needs label, events, totalUnits, unit and amount, while
                            // effectiveDate defaults to an empty string.
                            freeUsageArray = new UsageList();
                            paidUsageArray = new UsageList();

                            JSONArray freeArray = jsonAccountStatus.getJSONArray("Free");

                            for (int i = 0; i < freeArray.length(); i++)
                            {
                                JSONObject usageJsonObject = freeArray.getJSONObject(i);
                                AccountStatusUsage freeUsage = new AccountStatusUsage();

                                freeUsage.setItem(usageJsonObject.getString("label"));
                                freeUsage.setEvents(usageJsonObject.getString("events"));
                                freeUsage.setTotalUnits(usageJsonObject.getString("totalUnits"));
                                freeUsage.setUnit(usageJsonObject.getString("unit"));
                                freeUsage.setAmount(usageJsonObject.getDouble("amount"));
                                if(usageJsonObject.has("effectiveDate")){
                                    String effectiveDate = usageJsonObject.getString("effectiveDate");
                                    freeUsage.setEffectiveDate(effectiveDate);
                                } else {
                                    freeUsage.setEffectiveDate("");
                                }
                                freeUsageArray.add(freeUsage);
                            }

                            JSONArray paidArray = jsonAccountStatus.getJSONArray("Paid");

                            for (int i = 0; i < paidArray.length(); i++)
                            {
                                JSONObject usageJsonObject = paidArray.getJSONObject(i);
                                AccountStatusUsage paidUsage = new AccountStatusUsage();

                                paidUsage.setItem(usageJsonObject.getString("label"));
                                paidUsage.setEvents(usageJsonObject.getString("events"));
                                paidUsage.setTotalUnits(usageJsonObject.getString("totalUnits"));
                                paidUsage.setUnit(usageJsonObject.getString("unit"));
                                paidUsage.setAmount(usageJsonObject.getDouble("amount"));
                                if(usageJsonObject.has("effectiveDate")){
                                    String effectiveDate = usageJsonObject.getString("effectiveDate");
                                    paidUsage.setEffectiveDate(effectiveDate);
                                } else {
                                    paidUsage.setEffectiveDate("");
                                }

                                paidUsageArray.add(paidUsage);
                            }


                        }

                        // OneTimeCharges is optional for both profile types; without it the list
                        // is empty, not null.
                        mOneTimeChargeArrayList = new ArrayList<>();
                        if(jsonAccountStatus.has("OneTimeCharges")){
                            JSONArray jsonOneTimeChargesArray = jsonAccountStatus.getJSONArray("OneTimeCharges");
                            for (int i = 0; i < jsonOneTimeChargesArray.length(); i++) {
                                JSONObject chargeJsonObject = jsonOneTimeChargesArray.getJSONObject(i);
                                OneTimeCharge charge = new OneTimeCharge();
                                charge.mAmount = chargeJsonObject.getDouble("oneTimeChargesAmount");
                                charge.mType = chargeJsonObject.getString("oneTimeChargesType");
                                charge.mVat = chargeJsonObject.getDouble("oneTimeChargesVAT");
                                if (chargeJsonObject.has("oneTimeChargesEffectiveDate")){
                                    charge.oneTimeChargesEffectiveDate = chargeJsonObject.getString("oneTimeChargesEffectiveDate");
                                } else {
                                    charge.oneTimeChargesEffectiveDate = "";
                                }

                                mOneTimeChargeArrayList.add(charge);
                            }
                        }

                        // Installment amounts are summed into mOneTimeInstallmentChargesTotal,
                        // which setAccountStatusValues subtracts from the credit status. Without
                        // the key, the total, both lists and the row are cleared.
                        if(jsonAccountStatus.has("OneTimeInstallmentCharges")){
                            JSONArray jsonOneTimeInstallmentChargesArray = jsonAccountStatus.getJSONArray("OneTimeInstallmentCharges");
                            mOneTimeInstallmentChargesArrayList = new ArrayList<>();
                            mOneTimeInstallmentChargesAmountArrayList = new ArrayList<>();
                            mOneTimeInstallmentChargesTotal = 0.00;
                            for (int i = 0; i < jsonOneTimeInstallmentChargesArray.length(); i++) {
                                JSONObject chargeJsonObject = jsonOneTimeInstallmentChargesArray.getJSONObject(i);
                                OneTimeCharge charge = new OneTimeCharge();
                                charge.mAmount = chargeJsonObject.getDouble("oneTimeChargesAmount");
                                charge.mType = chargeJsonObject.getString("oneTimeChargesType");
                                charge.mVat = chargeJsonObject.getDouble("oneTimeChargesVAT");
                                if (chargeJsonObject.has("oneTimeChargesEffectiveDate")){
                                    charge.oneTimeChargesEffectiveDate = chargeJsonObject.getString("oneTimeChargesEffectiveDate");
                                } else {
                                    charge.oneTimeChargesEffectiveDate = "";
                                }

                                mOneTimeInstallmentChargesTotal += charge.mAmount;
                                mOneTimeInstallmentChargesAmountArrayList.add(charge.mAmount);
                                mOneTimeInstallmentChargesArrayList.add(charge);
                            }

                            // The amount list is created just above, so this test only separates
                            // an empty array from a filled one.
                            if (mOneTimeInstallmentChargesAmountArrayList != null && !mOneTimeInstallmentChargesAmountArrayList.isEmpty())
                            {
                                oneTimeInstallmentChargesContainer.setVisibility(View.VISIBLE);
                                createOneTimeInstallments(mOneTimeInstallmentChargesAmountArrayList);
                            }
                            else
                            {
                                oneTimeInstallmentChargesContainer.setVisibility(View.GONE);
                            }
                        } else {
                            mOneTimeInstallmentChargesTotal = 0.00;
                            mOneTimeInstallmentChargesArrayList = null;
                            mOneTimeInstallmentChargesAmountArrayList = null;
                            oneTimeInstallmentChargesContainer.setVisibility(View.GONE);
                        }

                        // Bundles is required. Rows are drawn with force=false, so only an empty
                        // container gets rows, and accountStatusBundles is replaced afterwards.
                        ArrayList<AccountStatusBundle> accountStatusBundlesArrayList = new ArrayList<>();
                        JSONArray bundlesArray = jsonAccountStatus.getJSONArray("Bundles");

                        if (bundlesArray.length() > 0)
                        {
                            for (int i = 0; i < bundlesArray.length(); i++)
                            {
                                JSONObject bundleJsonObject = bundlesArray.getJSONObject(i);
                                AccountStatusBundle statusBundle = new AccountStatusBundle();

                                statusBundle.bundleTitle = bundleJsonObject.getString("title");
                                statusBundle.maxValue = bundleJsonObject.getString("max");
                                statusBundle.usedValue = bundleJsonObject.getString("usage");

                                // Usage text containing ".00" is cut at the first ".0", so "12.00"
                                // becomes "12".
                                if(statusBundle.usedValue.contains(".00")){
                                    statusBundle.usedValue = statusBundle.usedValue.substring(0,statusBundle.usedValue.indexOf(".0"));
                                }

                                statusBundle.bundleUnit = bundleJsonObject.getString("unit");
                                if(bundleJsonObject.has("validTillDate")){
                                    JSONObject validityObject = bundleJsonObject.getJSONObject("validTillDate");
                                    statusBundle.bundleValidity = new ValidDate();
                                    statusBundle.bundleValidity.hour = validityObject.getString("hour");
                                    statusBundle.bundleValidity.day = validityObject.getString("day");
                                    statusBundle.bundleValidity.month = validityObject.getString("month");
                                    statusBundle.bundleValidity.year = validityObject.getString("year");
                                }

                                accountStatusBundlesArrayList.add(statusBundle);
                            }

                            mLinearLayoutBundlesContainer.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.5"));
                            // Copies the application's expanded flag so the more/less button text
                            // and the next tap agree with the drawn rows.
                            areBundlesExpanded = App.getApplication().areAccountStatusBundlesExpanded();

                            setBundlesHeader();


                            if (App.getApplication().areAccountStatusBundlesExpanded()){
                                Log.d("BalanceBundles", "called from api bundles expanded");
                                mMoreBundlesTextView.setText(getString("less_txt").toLowerCase());
                                setBundles(accountStatusBundlesArrayList, false, false);
                            } else {
                                Log.d("BalanceBundles", "called from api bundles show only first");
                                mMoreBundlesTextView.setText(getString("more_txt_button").toLowerCase());
                                setBundles(accountStatusBundlesArrayList, true, false);
                            }

                            // Assigned only here, after a non-empty bundle list; this is what lets
                            // onResume take the cached path next time.
                            accountStatusBundles = accountStatusBundlesArrayList;
                            setAccountStatusValues(mAccountStatus);
                            mLinearLayoutNoBundlesLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            // With no bundles, accountStatusBundles is not updated. On a first
                            // load it stays null, so the next onResume requests the account status
                            // again.
                            setBundlesHeader();
                            setAccountStatusValues(mAccountStatus);
                            mLinearLayoutBundlesMoreLayout.setVisibility(View.GONE);
                            showNoBundlesLayout();
                        }

                        if(getActivity() != null){
                            getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                        }
                        if(getView() != null){
                            getView().findViewById(R.id.mainBalanceScrollView).setVisibility(View.VISIBLE);
                        }


                        // A VaultBundle stores its quota values on the application and starts the
                        // vault-tariff request, whose result calls showVault. Without one the
                        // vault block is hidden.
                        if(jsonAccountStatus.has("VaultBundle")){
                            JSONObject jsonVault = jsonAccountStatus.getJSONObject("VaultBundle");
                            try{
                                vault = new Vault();

                                vault.setActive(jsonVault.getBoolean("active"));
                                vault.setAvailable(jsonVault.getString("available"));
                                vault.setBcUsed(jsonVault.getString("bcUsed"));
                                vault.setMaxQuota(jsonVault.getString("maxQuota"));
                                vault.setName(jsonVault.getString("name"));
                                vault.setRemaining(jsonVault.getString("remaining"));
                                vault.setShow(jsonVault.getBoolean("show"));
                                vault.setUnit(jsonVault.getString("unit"));

                                App.getApplication().setMaxQuota(vault.getMaxQuota());
                                App.getApplication().setVaultDeductForPromo(vault.getRemaining());

                                LoaderManager.getInstance(BalanceFragment.this).initLoader(CHECK_VAULT_TARIFF_LOADER_ID, getArguments(), mLoaderVaultTariffCallback);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            vault_bundle_layout.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                        e.printStackTrace();
                        }
                });
            }
            else
            {
               // On failure, placeholder values are filled in: -1 credit and "/" names for
               // prepaid, empty usage lists for others. Installments are cleared and the row
               // hidden.
               mHandler.post(() ->
                {
                    mAccountStatus = new AccountStatus();
                    mAccountStatus.actualCreditStatus = -1;
                    if (profileType.equals(ProfileType.PREPAID)){
                        mAccountStatus.basicTariffName = "/";
                        mAccountStatus.tariffId = "/";
                        mSpecialTariffList = null;
                        mOneTimeCreditChargesArrayList = null;
                    } else {
                        freeUsageArray = new UsageList();
                        paidUsageArray = new UsageList();
                    }
                    mOneTimeChargeArrayList = new ArrayList<>();
                    mOneTimeInstallmentChargesTotal = 0.00;
                    mOneTimeInstallmentChargesArrayList = null;
                    mOneTimeInstallmentChargesAmountArrayList = null;
                    oneTimeInstallmentChargesContainer.setVisibility(View.GONE);
                    mLinearLayoutBundlesContainer.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.5"));
                    areBundlesExpanded = App.getApplication().areAccountStatusBundlesExpanded();

                    setBundlesHeader();


                    // Nulling this makes the next onResume request the account status again
                    // instead of redrawing.
                    accountStatusBundles = null;

                    setAccountStatusValues(mAccountStatus);

                    if(getActivity() != null){
                        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                    }
                    if(getView() != null){
                        getView().findViewById(R.id.mainBalanceScrollView).setVisibility(View.VISIBLE);
                    }

                    vault_bundle_layout.setVisibility(View.GONE);
                });
            }

            // Destroyed after every result so the next initLoader with LOADER_ID creates a new
            // request instead of delivering this one again.
            LoaderManager.getInstance(BalanceFragment.this).destroyLoader(LOADER_ID);
        }
    };

    /**
     * Loads the recent bills for the application's current number and reports failures in a
     * dialog.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLastBillsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {

            App app = App.getApplication();

            JSONObject jsonObject = new JSONObject();
            try {
                // billCount, ben and number come from the application, not the fragment arguments.
                // The contract password is added when the helper finds one.
                jsonObject.put("billCount", Constants.BILL_ENTRY_COUNT);
                jsonObject.put("banID", app.getBanId());
                jsonObject.put("benId", app.getBenId());
                jsonObject.put("msisdn", app.getCurrentMsisdn());
                jsonObject.put("language", app.getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), jsonObject);

            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/getLastBills", jsonObject);
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {}

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, final JSONObject jsonObject) {

            // Adds one finished result to the counter.
            countRefreshingApi++;
            boolean isOk = false;
            String errorMessage = null;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK)
                {
                    parseResponse(jsonObject);
                    isOk = true;
                }
                else {
                    errorMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (isOk) {
                mHandler.post(() -> {
                    if(getActivity() != null){
                        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                    }
                });
            }
            else
            {
                // The server description is passed to getString as a key. With no description, the
                // failed_to_load_data key is used.
                String error = getString(errorMessage == null ? "failed_to_load_data" : errorMessage);
                mHandler.post(() -> displayLastBillsErrorDialog(error));
            }
            // With isRefreshing false, the bar is hidden as soon as this result arrives, even if
            // other requests are still running.
            if (!isRefreshing){
                hideProgressBar();
            }
            // Reaching 4 resets the counter and the refresh flag and hides the bar.
            if (countRefreshingApi == 4){
                countRefreshingApi = 0;
                hideProgressBar();
                isRefreshing = false;
            }
        }
    };

    /**
     * Asks whether vault milestones apply to the current number and redraws the vault accordingly.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderVaultTariffCallback = new LoaderManager.LoaderCallbacks<JSONObject>()
    {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("msisdn", App.getApplication().getCurrentMsisdn());
                jsonObject.put("language", App.getApplication().getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/checkVaultTariff", jsonObject);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject jsonObject) {
            boolean isOk = false;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                isOk = returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK;
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            // On success the show-milestones flag is stored on the application and the vault is
            // redrawn with it; any failure draws the vault without milestones. The loader is
            // destroyed only on success, so after a failure a later initLoader with this id reuses
            // it.
            if (isOk) {
                try {
                    Log.d("RESTORE", "mShowMilestones data " + jsonObject);
                    JSONObject data = jsonObject.getJSONObject("CheckVaultTariff");
                    Log.d("RESTORE", "mShowMilestones " + data);
                    App.getApplication().setmShowMilestones(data.getBoolean("showmilestones"));
                    showVault(App.getApplication().ismShowMilestones());
                    LoaderManager.getInstance(BalanceFragment.this).destroyLoader(CHECK_VAULT_TARIFF_LOADER_ID);

                } catch (JSONException e) {
                    showVault(false);
                    e.printStackTrace();
                }

            } else {
                showVault(false);
            }
        }
    };
    /**
     * Loads profile details for the application's current number; parseProfileInfoResponse fills
     * the header, names, due date and status from them.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mProfileInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>()
    {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args)
        {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msisdn", App.getApplication().getCurrentMsisdn());
                jsonObject.put("language", App.getApplication().getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/getProfileInfo", jsonObject);
            Log.d("ProfileInfo", "params:" + jsonObject);
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader)
        {
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject jsonObject)
        {
            Log.d("ProfileInfo", "data:" + jsonObject);
            // Adds one finished result to the counter.
            countRefreshingApi++;
            boolean success = false;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                success = returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK;
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            // On failure, the name and tariff fields are emptied in a posted runnable. The header
            // keeps its text, because the layout listener writes only a non-empty tariff.
            if (success)
            {
                parseProfileInfoResponse(jsonObject);
            }
            else
            {
                mHandler.post(() ->
                {
                    firstName = "";
                    lastName = "";
                    tariff = "";
                });
            }
            if (!isRefreshing){
                hideProgressBar();
            }
            if (countRefreshingApi == 4){
                hideProgressBar();
                isRefreshing = false;
                countRefreshingApi = 0;
            }
            // Destroyed so that each account-status result starts a new profile request through
            // initLoader.
            LoaderManager.getInstance(BalanceFragment.this).destroyLoader(PROFILE_INFO_LOADER_ID);
        }
    };

    /**
     * Reads back what onSaveInstanceState stored. Failed casts are swallowed by empty catch blocks
     * and leave the field unchanged. Keys never written give null, or 0.0 for the installment
     * total.
     */
    private void restoreSavedState(Bundle savedInstanceState)
    {
        if (savedInstanceState == null) return;

        mAccountStatus = (AccountStatus)savedInstanceState.getSerializable(ACCOUNT_STATUS_KEY);
        try
        {
            freeUsageArray = (UsageList) savedInstanceState.getSerializable(FREE_USAGE_ARRAY_KEY);
            paidUsageArray = (UsageList) savedInstanceState.getSerializable(PAID_USAGE_ARRAY_KEY);
        }
        catch (Exception e)
        {

        }
        if(savedInstanceState.getSerializable(ONE_TIME_CHARGE_ARRAY_KEY) != null){
            try {
                mOneTimeChargeArrayList = (ArrayList<OneTimeCharge>) savedInstanceState.getSerializable(ONE_TIME_CHARGE_ARRAY_KEY);
            } catch (Exception e){

            }
        }
        try
        {
            accountStatusBundles = (ArrayList<AccountStatusBundle>) savedInstanceState.getSerializable(ACCOUNT_BUNDLES_KEY);
        }
        catch (Exception e)
        {

        }
        mBills = (ArrayList<Bill>)savedInstanceState.getSerializable(BILLS_KEY);
        firstName = savedInstanceState.getString(FIRST_NAME_KEY);
        if (savedInstanceState.getSerializable(SPECIAL_TARIFF_KEY) != null)
        {
            try{
                mSpecialTariffList = (ArrayList<SpecialTariff>) savedInstanceState.getSerializable(SPECIAL_TARIFF_KEY);
            } catch (Exception e){

            }
        }
        mOneTimeInstallmentChargesTotal = savedInstanceState.getDouble(ONE_TIME_INSTALLMENT_CHARGES_KEY);
        try{

            mOneTimeInstallmentChargesArrayList = (ArrayList<OneTimeCharge>) savedInstanceState.getSerializable(ONE_TIME_INSTALLMENT_CHARGES_ARRAY_KEY);
            mOneTimeInstallmentChargesAmountArrayList = (ArrayList<Double>) savedInstanceState.getSerializable(ONE_TIME_INSTALLMENT_CHARGES_AMOUNT_ARRAY_KEY);
        } catch (Exception e){

        }

        dueDate = savedInstanceState.getString(DUE_DATE_KEY);
        profileStatus = savedInstanceState.getString(PROFILE_STATUS);
        tariff = savedInstanceState.getString(TARIFF);
        // Vault is read only when present, so a missing key keeps the field's null default and
        // showVault draws nothing.
        if (savedInstanceState.getSerializable(VAULT) != null){
            vault = (Vault) savedInstanceState.getSerializable(VAULT);
        }
    }

    /**
     * Null lists are written as null entries. Only the special tariff list and the vault are
     * skipped when null, so restore leaves those fields at their defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putSerializable(ACCOUNT_STATUS_KEY, mAccountStatus);
        savedInstanceState.putSerializable(FREE_USAGE_ARRAY_KEY, freeUsageArray);
        savedInstanceState.putSerializable(PAID_USAGE_ARRAY_KEY, paidUsageArray);
        savedInstanceState.putSerializable(ONE_TIME_CHARGE_ARRAY_KEY, mOneTimeChargeArrayList);
        savedInstanceState.putSerializable(ACCOUNT_BUNDLES_KEY, accountStatusBundles);
        savedInstanceState.putSerializable(BILLS_KEY, mBills);
        if(firstName != null){
            savedInstanceState.putString(FIRST_NAME_KEY, firstName.trim());
        }

        savedInstanceState.putDouble(ONE_TIME_INSTALLMENT_CHARGES_KEY, mOneTimeInstallmentChargesTotal);
        savedInstanceState.putSerializable(ONE_TIME_INSTALLMENT_CHARGES_ARRAY_KEY, mOneTimeInstallmentChargesArrayList);
        savedInstanceState.putSerializable(ONE_TIME_INSTALLMENT_CHARGES_AMOUNT_ARRAY_KEY, mOneTimeInstallmentChargesAmountArrayList);
        // Skipped when null, so showRestoredData's null check also skips the special tariff rows
        // after a restore.
        if (mSpecialTariffList != null)
            savedInstanceState.putSerializable(SPECIAL_TARIFF_KEY, mSpecialTariffList);
        savedInstanceState.putString(DUE_DATE_KEY, dueDate);
        savedInstanceState.putString(PROFILE_STATUS, profileStatus);
        savedInstanceState.putString(TARIFF, tariff);
        if (vault != null){
            savedInstanceState.putSerializable(VAULT, vault);
        }
    }

    /**
     * Does nothing unless the host is MainActivity. A null menuId switches the fragment without
     * changing the bottom navigation selection.
     */
    private void switchFragment(Fragment fragment, Integer menuId) {
        if (getActivity() instanceof MainActivity) {
            MainActivity main = (MainActivity) getActivity();
            main.switchFragment(fragment);
            if (menuId != null) {
                main.bottomNavigationMenuView().setSelectedItemId(menuId);
            }
        }
    }

    /**
     * Both helpers do nothing until onViewCreated has found the progress bar.
     */
    private void showProgressBar()
    {
        if (mProgressBar != null)
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the bar's space in the layout rather than removing it.
     */
    private void hideProgressBar()
    {
        if (mProgressBar != null)
        {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks texts up by key through the application object rather than by Android resource id; the
     * screen's labels, messages and formats all come through this overload.
     */
    private String getString(String key){
        return App.getApplication().getString(key);
    }

   /**
    * Adds the number-switch tap only for accounts with several numbers under a business,
    * residential or VPN master profile. It returns early while the number view is not yet
    * resolved.
    */
   private void setClickActionToMsisdn() {
        if (balanceHeaderTariffMsisdn == null)
            return;
        if (App.getApplication().hasMultipleMsisdns() && (
                App.getApplication().getProfileType() == ProfileType.BUSINESS_MASTER ||
                        App.getApplication().getProfileType() == ProfileType.RESIDENTIAL_MASTER ||
                        App.getApplication().getProfileType() == ProfileType.VPN_MASTER
        ))
        {
            balanceHeaderTariffMsisdn.setOnClickListener(view->{
                if(getActivity() != null){
                    ((MainActivity)getActivity()).openChooseMsisdnDialog();
                }
            });
        }
    }

    /**
     * Create the new fragment.
     */
    public static BalanceFragment newInstance() {
        return new BalanceFragment();
    }

    /**
     * Create the new fragment, and pass some data.
     */
    public static BalanceFragment create(String benId, String msisdn)
    {
        // Both values may be null; the Bundle still holds the two keys, so onCreate takes the
        // arguments path and does not fall back to the application.
        BalanceFragment fragment = BalanceFragment.newInstance();
        Bundle arguments = new Bundle();

        arguments.putString(BEN_ID_KEY, benId);
        arguments.putString(MSISDN_KEY, msisdn);
        fragment.setArguments(arguments);

        return fragment;
    }
}
