package com.tordarel.ecare.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.squareup.picasso.Picasso;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.TargetedOffersAdapter;
import com.tordarel.ecare.model.AccountStatusBundle;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.OnTabMenuChangeCallback;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class AccountStatusFragment extends Fragment {

    private String mBenId;
    private String mMsisdn;
    private ArrayList<MsisdnObject> msisdns = new ArrayList<>();
    private ArrayList<AccountStatusBundle> accountStatusBundles;

    private View mProgressBar;
    private LinearLayout creditStatusLayout;
    private TextView titleTextView;
    private TextView statusCreditStringTextView;
    private App mApplication;
    private TextView statusCardStringTextView;
    private ImageView dummy_image_view;
    private ImageView dummy_image_view2;

    private NestedScrollView mainScrollView;
    private RelativeLayout mCreditStatusBasicTariffInfoLayout;
    private LinearLayout mLinearLayoutActualCreditStatus;
    private RelativeLayout mMoreBundlesRelativeLayout;
    private LinearLayout mLinearLayoutBasicTariff;
    private LinearLayout mLinearLayoutSpecialTariff;
    private TextView mTextViewActualCreditStatusUnbilledAmountTitle;
    private LightTextView mTextViewUnbilledAmountDescription;
    private TextView mTextViewUnbilledAmount;

    private ProfileType profileType;

    private LinearLayout openAmountContainer;
    private View makePaymentContainer;
    private View rechargeView;
    private ImageView mMoreBundlesImageView;
    private TextView mMoreBundlesTextView;

    private ToolTipRelativeLayout toolTipRelativeLayout;
    private DecimalFormat df;
    private OnTabMenuChangeCallback changeTabMenuCallback;
    private TextView greetingUserTextView;

    private RecyclerView offerseRcycleView;
    private TargetedOffersAdapter mTargetedOffersAdapter;
    private ArrayList<TargetedOffer> mTargetedOffers = new ArrayList<>();
    private HashMap<String, String> mMarkedOfferIds = new HashMap<>();

    private OnScrollChangedCallback mCallback;
    private Tracker mTracker;
    private final Handler mHandler = new Handler();

    private LocationManager locationManager;
    private View targeted_offers_list_layout;
    private int countRefreshingApi = 0;
    private boolean isRefreshing = false;
    private String mLatitude = "";
    private String mLongitude = "";

    private String weather_icon, weather_msg;

    private String firstName = "";

    private View bundles_header;

    private SwipeRefreshLayout swipe_refresh_account_status;
    private boolean shouldVerifyPermissions = false;


    private void calculateGreeting() {
        Log.d("weather", "errror calculate greeting ");

        Calendar cal = Calendar.getInstance();
        int hours = cal.get(Calendar.HOUR_OF_DAY);

        String greeting = "";
        // Uses device local time. Hours 19–23 and 0–4 are night, 11–18 are day, and 5–10 are
        // morning.
        if (hours > 18 || hours < 5) {
            greeting = getString("header_greeting_night");
        } else {
            if (hours > 10) {
                greeting = getString("header_greeting_day");
            } else {
                greeting = getString("header_greeting_morning");
            }
        }


        // A null first name becomes empty, so the second line of the greeting is blank rather than
        // "null".
        if (firstName != null) {
            firstName = firstName.trim();
        } else {
            firstName = "";
        }

        greetingUserTextView.setText(String.format("%s" + "\n" + "%s", greeting, firstName));

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnScrollChangedCallback, or attaching fails. The tab menu
        // callback is optional and may stay null.
        if (!(context instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }
        mCallback = (OnScrollChangedCallback) context;
        if (context instanceof OnTabMenuChangeCallback) {
            changeTabMenuCallback = (OnTabMenuChangeCallback) context;
        }
    }

    @Override
    public void onDetach() {
        mCallback = null; // => avoid leaking
        // Cleared for the same reason as mCallback above.
        changeTabMenuCallback = null;
        super.onDetach();
    }

    public static AccountStatusFragment newInstance() {
        AccountStatusFragment fragment = new AccountStatusFragment();
        return fragment;
    }

    /**
     * The "ben_id" and "msisdn" keys written here travel in the same Bundle that is later passed
     * to the loaders through getArguments().
     */
    public static AccountStatusFragment create(String benId, String msisdn) {
        AccountStatusFragment fragment = AccountStatusFragment.newInstance();

        Bundle args = new Bundle();
        args.putString("ben_id", benId);
        args.putString("msisdn", msisdn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App application = App.getApplication();
        mTracker = application.getDefaultTracker();

        Bundle args = getArguments();
        // With no arguments, the fragment falls back to the app's current ben and msisdn.
        if (args == null) {
            mBenId = application.getBenId();
            mMsisdn = application.getCurrentMsisdn();
        } else {
            mBenId = args.getString("ben_id");
            mMsisdn = args.getString("current_msisdn");
        }

        Ben ben = application.getBen();
        if (ben != null)
            msisdns = ben.mMsisdns;
    }

    @Override
    public void onResume() {
        super.onResume();

        String theme = App.getApplication().getApplicationTheme();
        if (theme.equals("LIGHT_THEME")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (theme.equals("DARK_THEME")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        // This listener is added on every resume and must stay paired with its removal in onPause,
        // or each resume would stack another listener.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports a scroll position of 0,0 so the host resets its scroll-dependent header as the
        // screen appears.
        mCallback.onScrollListener(mainScrollView, 0, 0);

        mTracker.setScreenName("Account Status Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Any exception here, including one from a location manager that was never obtained, is
        // printed and ignored. The previous coordinates are then kept.
        try {
            // With the network provider off, the coordinates and weather fields are cleared.
            // Otherwise the app's stored coordinates are used only when both are present.
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLatitude = "";
                mLongitude = "";

                weather_msg = null;
                weather_icon = null;

            } else if (App.getApplication().getLongitude() != null && App.getApplication().getLatitude() != null) {
                mLatitude = App.getApplication().getLatitude();
                mLongitude = App.getApplication().getLongitude();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        FirebaseLogHelper.screenEvent(getActivity(), "Account Status Screen");

        if (getActivity() != null) {
            ((MainActivity) getActivity()).updateBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.lava_white, null));
            ((MainActivity) getActivity()).setAccountStatusScrollAttributes();
        }
        // Data is loaded only when nothing is cached yet or the app has flagged a refresh from the
        // vault. Otherwise the cached bundles are shown again without a network call.
        if (accountStatusBundles == null || App.getApplication().isRefreshAccountStatusFromVault()) {
            // Permissions are verified after loading only on a normal load, not on a
            // vault-triggered refresh.
            shouldVerifyPermissions = !App.getApplication().isRefreshAccountStatusFromVault();
            if (LoaderManager.getInstance(this).getLoader(0) != null) {
                showProgressBar();
            }
            // load the information
            Log.d("AccountStatusAPi", "init loader account status callback");
            // If a loader with id 0 already exists, initLoader reuses it and ignores the passed
            // arguments; that is also why the progress bar is shown in that case.
            LoaderManager.getInstance(this).initLoader(0, getArguments(), mLoaderAccountStatusCallback);

            // The flag is cleared right after the load starts, so later resumes take the
            // restored-data path until it is set again.
            App.getApplication().setRefreshAccountStatusFromVault(false);
        } else {
            if (App.getApplication().isRefreshLastBillsAccount()) {
                LoaderManager.getInstance(this).initLoader(1, getArguments(), mLastBillsLoaderCallbacks);
                App.getApplication().setRefreshLastBillsAccount(false);
            }

            verifyPermissionsWithoutRequest();
            showRestoredData(getView());
        }

        if (App.getApplication().isShowChooseBenBanDialog()) {
            Gson gson = new Gson();
            Ban ban = gson.fromJson(App.getApplication().getAccountBanBenMsisdn(null), Ban.class);

            // The chooser dialog appears only when the stored account has more than one ben. The
            // flag below is cleared either way, so the check runs once per time it is set.
            if (ban != null && ban.mBens != null && ban.mBens.size() > 1) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                }

                DialogFragment dialogFragment = BillInfoMakePaymentChooseBenBanFragmentDialog.create(true);
                if (getFragmentManager() != null) {
                    dialogFragment.show(getFragmentManager(), "makePaymentBenBanDialog");
                }
            }
            App.getApplication().setShowChooseBenBanDialog(false);
        }

        setupDigitalTechnician(getView());

    }

    @Override
    public void onPause() {
        // Passing null removes every pending callback and message on this handler, not just one
        // kind.
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        if (mProgressBar != null) {
            hideProgressBar();
        }
        if (getActivity() != null) {
            Log.d("savedstate", "saved state from account status fragment");
            ((MainActivity) getActivity()).saveAccountStatusFragmentState();
        }
        // Resets the refresh counter so the next resume or pull-to-refresh counts from zero.
        countRefreshingApi = 0;
        super.onPause();
    }

    /**
     * Looks up text by key through App, not through Android resources. It is separate from
     * Fragment.getString(int).
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.account_status_layout, null, false);

        dummy_image_view = view.findViewById(R.id.dummy_image_view);
        dummy_image_view2 = view.findViewById(R.id.dummy_image_view2);

        if (getActivity() != null) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }


        // The decimal separator is forced to '.' whatever the locale. With no grouping and at most
        // two fraction digits, 1234.567 formats as "1234.57" and 5.0 as "5".
        DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.getDefault());
        symbol.setDecimalSeparator('.');
        df = new DecimalFormat("#######.##", symbol);

        initLayoutComponents(view);

        mApplication = App.getApplication();
        mApplication.setAccountStatusBundlesExpanded(false);
        profileType = mApplication.getProfileType();

        // Both basic tariff views share the same visibility key, so they always show or hide
        // together.
        mLinearLayoutBasicTariff.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.7"));

        mCreditStatusBasicTariffInfoLayout.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.7"));


        // The special tariff section is always hidden on this screen.
        mLinearLayoutSpecialTariff.setVisibility(View.GONE);

        // Only PREPAID gets the credit balance and recharge texts. Every other profile type gets
        // the unbilled amount texts, and the actual credit status layout is hidden in both
        // branches.
        if (profileType.equals(ProfileType.PREPAID)) {

            mLinearLayoutActualCreditStatus.setVisibility(View.GONE);
            creditStatusLayout.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.6"));
            statusCreditStringTextView.setText(getString("txt_credit_balance"));

            String string_text = getString("prp_validity_msg_info");
            statusCardStringTextView.setText(string_text);

            TextView textView = (TextView) rechargeView.findViewById(R.id.button_text_view);
            textView.setText(getString("recharge"));

        } else {

            mLinearLayoutActualCreditStatus.setVisibility(View.GONE);
            mTextViewActualCreditStatusUnbilledAmountTitle.setText(getString("txt_account_status_unbilled_amount"));

            mTextViewUnbilledAmountDescription.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.2"));
            mTextViewUnbilledAmountDescription.setText(getString("unbilled_amount_description"));
        }

        titleTextView = (TextView) view.findViewById(R.id.textViewHeaderTitle);
        titleTextView.setText(getString("txt_my_profile_tariff_name"));

        TextView basicTariffTextView = (TextView) view.findViewById(R.id.textView_account_status_prepaid_basic_tariff_title);
        basicTariffTextView.setText(getString("txt_my_profile_tariff_name"));

        TextView specialTariffTextView = (TextView) view.findViewById(R.id.textView_account_status_prepaid_special_tariffs_title);
        specialTariffTextView.setText(getString("txt_account_status_special_tariffs_title"));

        mMoreBundlesRelativeLayout = (RelativeLayout) view.findViewById(R.id.layout_more_bundles);
        mMoreBundlesTextView = (TextView) view.findViewById(R.id.text_view_more_bundles);
        mMoreBundlesImageView = (ImageView) view.findViewById(R.id.image_view_more_bundles);
        mMoreBundlesTextView.setText(getString("more_txt_button").toLowerCase());
        Log.d("AccountStatusButton", "more first");


        App application = App.getApplication();
        openAmountContainer.setVisibility(application.getMenuItemVisibilityForCurrentProfile("2.1"));
        makePaymentContainer.setVisibility(application.getMenuItemVisibilityForCurrentProfile("2.2"));

        // When this key is GONE, it overrides the visibilities just set for the open amount and
        // payment containers.
        if (application.getMenuItemVisibilityForCurrentProfile("1.9") == View.GONE) {
            openAmountContainer.setVisibility(View.GONE);
            makePaymentContainer.setVisibility(View.GONE);
        }


        LightTextView openAmountTextView = (LightTextView) view.findViewById(R.id.open_amount_text);
        openAmountTextView.setText(String.format("%s", getString("open_amount")));

        TextView payTextView = (TextView) makePaymentContainer.findViewById(R.id.button_text_view);
        payTextView.setText(getString("make_payment"));

        makePaymentContainer.setOnClickListener((v) -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            FirebaseLogHelper.buttonPressEventWithCategory("Status_Bill_CTA pay", "Sostojba");
            onMakePaymentButtonClicked();
        });

        openAmountContainer.setOnClickListener((v) -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            FirebaseLogHelper.buttonPressEventWithCategory("Status_Bill_open amount", "Sostojba");
            openRechargeBillsFragment();
        });

        rechargeView.setOnClickListener((v) -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            FirebaseLogHelper.buttonPressEventWithCategory("Status_Recharge", "Sostojba");
            if (getActivity() != null) {
                ((MainActivity) getActivity()).selectRechargesFromAccountStatus();
            }
        });

        this.toolTipRelativeLayout = (ToolTipRelativeLayout) view.findViewById(R.id.tooltip_layout);

        // The underline flag is OR'd in so the existing paint flags are kept.
        mTextViewUnbilledAmount.setPaintFlags(mTextViewUnbilledAmount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTextViewUnbilledAmountDescription.setPaintFlags(mTextViewUnbilledAmountDescription.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        String theme = App.getApplication().getApplicationTheme();
        String backgroundTooltip;
        if (theme.equals("LIGHT_THEME")) {
            backgroundTooltip = "#f4f4f4";
        } else if (theme.equals("DARK_THEME")) {
            backgroundTooltip = "#666666";
        } else {
            backgroundTooltip = "#f4f4f4";
        }

        mTextViewUnbilledAmount.setOnClickListener(v -> {
            // A tooltip is added only when none is showing, so repeated taps do not stack
            // tooltips.
            if (toolTipRelativeLayout.getChildCount() == 0) {
                ToolTip toolTip = new ToolTip()
                        .withText(getString("unbilled_amt_disclaimer_info"))
                        .withColor(Color.parseColor(backgroundTooltip))
                        .withTextColor(getResources().getColor(R.color.lava_black))
                        .withShadow()
                        .withAnimationType(ToolTip.AnimationType.NONE);
                toolTipRelativeLayout.showToolTipForView(toolTip, mTextViewUnbilledAmount);
            }
        });

        swipe_refresh_account_status = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_account_status);

        swipe_refresh_account_status.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.lava_transparent));
        swipe_refresh_account_status.setColorSchemeColors(getResources().getColor(R.color.lava_transparent));

        // hide the default refresh indicator circle
        try {
            // The indicator circle is reached through the private field mCircleView because
            // SwipeRefreshLayout offers no public way to hide it. If that field is missing or
            // renamed, the exception is only printed and the transparent colours set above remain
            // the only masking.
            Field f = swipe_refresh_account_status.getClass().getDeclaredField("mCircleView");
            f.setAccessible(true);
            ImageView img = (ImageView) f.get(swipe_refresh_account_status);
            img.setAlpha(0F);
        } catch (Exception e) {
            e.printStackTrace();
        }

        swipe_refresh_account_status.setOnRefreshListener(
                () -> {
                    // The banner setup is repeated on each refresh, replacing the previous click
                    // listener.
                    setupDigitalTechnician(view);
                    isRefreshing = true;
                    countRefreshingApi = 0;
                    // The built-in indicator is stopped at once, and the loader carries the actual
                    // reload.
                    swipe_refresh_account_status.setRefreshing(false);
                    LoaderManager.getInstance(this).initLoader(0, getArguments(), mLoaderAccountStatusCallback);
                }
        );


        mTargetedOffersAdapter = new TargetedOffersAdapter(App.getApplication(), getActivity(), mTargetedOffersListener, mTargetedOffers, mMarkedOfferIds);
        offerseRcycleView = view.findViewById(R.id.targeted_offers_list);
        targeted_offers_list_layout = view.findViewById(R.id.targeted_offers_list_layout);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        offerseRcycleView.setLayoutManager(linearLayoutManager);
        // The carousel snaps to one offer per swipe.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(offerseRcycleView);

        offerseRcycleView.setAdapter(mTargetedOffersAdapter);

        offerseRcycleView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                FirebaseLogHelper.eventStatusEventWithCategory("Status_Offer for you_scroll", "Sostojba");
                // Returning false leaves the fling to RecyclerView's own handling, so this
                // listener only logs.
                return false;
            }
        });

        bundles_header = view.findViewById(R.id.bundles_header);

        if (App.getApplication().getMenuItemVisibilityForCurrentProfile("11") == View.VISIBLE) {
            setupOffersCarouselView(view);
        }

        if (App.getApplication().getMenuItemVisibilityForCurrentProfile("12") == View.VISIBLE) {
            setupPanelView(view);
        }

        // Runs after all views are bound, so restored state can be applied to them.
        restoreSavedState(savedInstanceState);

        return view;
    }

    private void setupDigitalTechnician(View view) {
        //Digital Technician
        boolean show = false;
        // The banner stays hidden unless the host is a MainActivity that reports it visible.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            show = mainActivity.isDigitalTechnicianVisible("1.12");
        }
        view.findViewById(R.id.digital_technician_banner_layout).setVisibility(
                show ? View.VISIBLE : View.GONE);

        ImageView imageView = view.findViewById(R.id.digital_technician_banner_image_view);

        String url = getString("cem_banner_image");
        // The image is loaded only for a non-blank URL, and otherwise the view keeps its current
        // content.
        if (url != null && url.trim().length() > 0)
            Picasso.get().load(url).into(imageView);

        view.findViewById(R.id.digital_technician_button)
                .setOnClickListener(v -> {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).onDigitalTechnicianButtonClicked();
                    }
                });
    }

    private void setupCoverBenefit(View view) {
        if (view != null) {
            RelativeLayout relativeLayout = view.findViewById(R.id.cover_benefit_layout);
            relativeLayout.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("1.11"));
            ImageView imageView = view.findViewById(R.id.cover_benefit_image_view);

            String imageUrl = getString("cover_card_image");

            if (!imageUrl.isEmpty()) {
                Picasso.get().load(imageUrl).into(imageView);
            }

            imageView.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();

                    // The three %s are filled in order: subscriber id, msisdn, then locale.
                    String linkUrl = getString("cover_card_link") + "?SUBID=%s&MSISDN=%s&lan=%s";
                    // The msisdn is read at tap time, so it follows whatever number is current
                    // when the image is pressed.
                    String msisdn = App.getApplication().getCurrentMsisdn();
                    // convert the local number prefix to the international form
                    if (msisdn.startsWith("07")) {
                        // For example, "07XXXXXXX" becomes "3897XXXXXXX". Only the first
                        // occurrence, at the start, is replaced.
                        msisdn = msisdn.replaceFirst("07", "3897");
                    }
                    String url = String.format(linkUrl, App.getApplication().getSubscriberId(), msisdn, App.getApplication().getLocale());
                    mainActivity.openWebViewFragment(url);
                }
            });
        }
    }
}
