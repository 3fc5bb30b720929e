package com.tordarel.ecare.fragments;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.analytics.Tracker;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.tordarel.ecare.App;
import com.tordarel.ecare.adapters.OffersCarouselAdapter;
import com.tordarel.ecare.adapters.TargetedOffersAdapter;
import com.tordarel.ecare.model.AccountStatus;
import com.tordarel.ecare.model.AccountStatusBundle;
import com.tordarel.ecare.model.Bill;
import com.tordarel.ecare.model.ConsentData;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.Offer;
import com.tordarel.ecare.model.OneTimeCharge;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.SpecialTariff;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.model.UsageList;
import com.tordarel.ecare.model.Vault;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.SeekArc;
import com.tordarel.ecare.util.ConsentUtil;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.OnTabMenuChangeCallback;
import com.tordarel.ecare.viewmodels.PanelViewModel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This screen shows account status. On load it runs its network requests in a chain through
 * LoaderManager: profile info, then consents when enabled, then weather.
 */
public class AccountStatusFragment extends Fragment {

	private static final String GREETING = "greeting";
	private static final String WEATHER_MSG = "weather_msg";
	private static final String WEATHER_ICON = "weather_icon";
	private static final String BILLS_KEY = "bills";
	private static final String MSISDN_KEY = "msisdn";
	private static final String BEN_ID_KEY = "ben_id";
	private static final String ACCOUNT_STATUS_KEY = "account_status";
	private static final String ACCOUNT_BUNDLES_KEY = "account_status_bundles";
	private static final String TARRIF = "tariff";
	private static final String DUE_DATE_KEY = "due_date";
	private static final String OPEN_AMOUNT_KEY = "open_ammount";
	private static final String PAID_USAGE_ARRAY_KEY = "paid_usage";
	private static final String FREE_USAGE_ARRAY_KEY = "free_usage";
	private static final String VAULT = "vault";
	private static final String  ONE_TIME_CHARGE_ARRAY_KEY = "one_tme_charge";
	private static final String ONE_TIME_INSTALLMENT_CHARGES_KEY = "one_time_installment_charges";
	private static final String ONE_TIME_INSTALLMENT_CHARGES_ARRAY_KEY = "one_time_installment_array_charges";
	private static final String ONE_TIME_INSTALLMENT_CHARGES_AMOUNT_ARRAY_KEY = "one_time_installment_amount_array_charges";
	private static final String FIRST_NAME_KEY = "first_name";
	private static final String TARGETED_OFFERS_KEY = "targeted_offers";
	private static final String SPECIAL_TARIFF_KEY = "special_tariff";
	private static final String IS_PAY_NOW_CLICKED = "isPayNowClicked";
	private static final String BACKGROUND_IMAGE_URL_KEY = "background_image_url";
	private static final String PROFILE_STATUS = "profileStatus";
	private static final String CURRENT_MSISDN_KEY = "current_msisdn";

	private static final int ERROR_DIALOG_REQUEST_CODE = 0;
	private static final int LAST_BILLS_ERROR_DIALOG_REQUEST_CODE = 1;
	/**
	 * Loader IDs key this fragment's LoaderManager and must stay distinct from each other. Request
	 * codes are a separate number space, so a loader ID may equal a request code, as 6 and 9 do
	 * here.
	 */
	private static final int LAST_OPEN_BILLS_LOADER_ID = 6;
	private static final int CHECK_VAULT_TARIFF_LOADER_ID = 7;
	private static final int GIFT_POPUP_REQUEST_CODE = 9;
	private static final int PROFILE_INFO_LOADER_ID = 8;
	private static final int SURVEY_LOADER_ID = 10;
	private static final int CONSENTS_LOADER_ID = 11;
	private static final int COVER_BENEFIT_POPUP_REQUEST_CODE =13 ;
	private static final int PROMO_OPTION_DIALOG_REQUEST_CODE = 5;
	private static final int GET_POPUP_INFO_LOADER_ID = 9;
	private static final int TARIFF_OPTIONS_LOADER_ID = 12;
	private static final int LOADER_ID = 0;
	private static final int LAST_BILLS_LOADER_ID = 1;
	private static final int WEATHER_LOADER_ID = 2;
	private static final int INVALID_INDEX = -1;
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 6;
	private String weather_msg;
	private String weather_icon;
	private static final String LAST_BILLS_ERROR_DIALOG_TAG = "last_bills_error_dialog";
	private static final String ERROR_DIALOG_TAG = "errorDialogTag";

	// Targeted Offers
	private static final int TARGETED_OFFERS_LOADER_ID = 3;
	private static final String OFFER_ID_KEY = "offer_id";
	private static final String IS_INTERESTED_KEY = "is_interested";

	private static final int ACTIVATE_OPTION_LOADER_ID = 4;
	private static final int ACTIVE_OPTIONS_LOADER_ID = 5;
	private static final int ACTIVATE_SERVICE_DIALOG_REQUEST_CODE = 7;

	private static final String MARKED_OFFER_IDS_KEY = "marked_offer_ids";
	private static final String MARK_OFFER_LOADER_IDS_KEY = "mark_offer_loaders";
	private static final String NEXT_MARK_OFFER_LOADER_ID_KEY = "next_mark_offer_loader_id";

	private static final int VERIFY_PERMISSIONS_CODE = 4;
	private static final int NEW_YEAR_POPUP_REQUEST_CODE = 8;

	/**
	 * The Handler binds to the Looper of the thread that constructs the fragment. The name resets
	 * and popup checks posted to it run there.
	 */
	private final Handler mHandler = new Handler();
	private ProfileType profileType;
	Map<String, Runnable> actionMap;
	private View status_dot_view;
	private View status_dot_view_prepaid;
	private RelativeLayout num_status_layout_prepaid;
	private RelativeLayout num_status_layout_post;
	private RecyclerView offerseRcycleView;

	private ArrayList<AccountStatusBundle> accountStatusBundles;
	private String mMsisdn;
	private String mBenId;
	private ArrayList<Bill> mBills;
	private AccountStatus mAccountStatus;

	private String mOpenAmount;
	private String firstName = "";
	private String lastName = "";
	private String tariff = "";
	private String dueDate = "";
	private String backgroundImage;
	private int countRefreshingApi=0;
	private boolean isRefreshing = false;
	private ImageView dummy_image_view;
	private ImageView dummy_image_view2;

	private OnScrollChangedCallback mCallback;
	private UsageList paidUsageArray;
	private UsageList freeUsageArray;
	private Vault vault=null;

	private ArrayList<OneTimeCharge> mOneTimeChargeArrayList;
	private ArrayList<OneTimeCharge> mOneTimeCreditChargesArrayList;
	private boolean isPayNowClicked;
	private ImageView weatherImageView;
	private TextView max_text_view;
	private TextView min_text_view;
	private TextView status_text_view_prepaid;
	private TextView status_text_view;
	private TextView vault_bundle_name_text_view;
	private TextView vault_bundle_description_text_view;
	private TextView status_description_text_view_prepaid;
	private TextView status_description_text_view;
	private TextView available_text_view;
	private TextView available_amount_text_view;
	private View net_sef_more_button;
	private TextView info_for_netsef_text_view;
	private SeekArc seekArc;
	private LinearLayout creditStatusLayout;
	private LinearLayout vault_bundle_layout;
	private View vault_clickable_view;
	OffersCarouselAdapter offersCarouselAdapter ;
	ArrayList<Offer> bannerOffers;
	private App mApplication;
	private ArrayList<SpecialTariff> mSpecialTariffList;
	private double mOneTimeInstallmentChargesTotal;
	private ArrayList<OneTimeCharge> mOneTimeInstallmentChargesArrayList;
	private ArrayList<Double> mOneTimeInstallmentChargesAmountArrayList;
	private ArrayList<MsisdnObject> msisdns = new ArrayList<>();
	private LinearLayout one_time_installment_charges_container;
	private View mProgressBar;
	private Tracker mTracker;
	private RelativeLayout mCreditStatusBasicTariffInfoLayout;
	private TextView mTextViewBasicTariffMsisdn;
	private TextView mTextViewBasicTariffName;
	private TextView mTextViewActualCreditStatusUnbilledAmountTitle;
	private TextView mTextViewUnbilledAmount;
	private LightTextView mTextViewUnbilledAmountDescription;
	private LinearLayout openAmountContainer;
	private RelativeLayout mMoreBundlesRelativeLayout;
	private TextView mMoreBundlesTextView;
	private ImageView mMoreBundlesImageView;
	private LinearLayout mLinearLayoutActualCreditStatus;
	private LinearLayout mLinearLayoutBasicTariff;
	private LinearLayout mLinearLayoutSpecialTariffHeader;
	private LinearLayout mLinearLayoutSpecialTariff;
	private LinearLayout mLinearLayoutBundlesContainer;
	private LinearLayout mLinearLayoutBundlesMoreLayout;
	private boolean showEmptyBundles=false;
	private boolean shouldVerifyPermissions = false;
	private View bundles_header;
	private OnTabMenuChangeCallback changeTabMenuCallback;
	private DecimalFormat df;
	private String greeting;
	private TextView greetingUserTextView;
	private Option optionToActivate;
	private String profileStatus;
	private View targeted_offers_list_layout;
	private TextView titleMsisdnTextView;
	private TextView titleTariffTextView;
	private TextView yourBillMonthTextView;


	private LightTextView statusCardAmountTextView;
	private TextView statusCardStringTextView;

	private View makePaymentContainer;
	private TextView openAmountTextView;
	private View rechargeView;

	private PanelViewModel panelViewModel;
	private RecyclerView panelRecyclerView;
	/**
	 * This value is read once, when the fragment is constructed. Later changes in App are not seen
	 * here.
	 */
	private final String mUserMsisdn=App.getApplication().getReplacedUserMsisdn();
	private LocationManager locationManager;
	private String mLatitude = "";
	private String mLongitude = "";
	private boolean weatherRequestSent = false;
	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {

		}

		@Override
		public void onProviderEnabled(String s) {

		}

		@Override
		public void onProviderDisabled(String s) {

		}

		@Override
		public void onLocationChanged(Location location)
		{
			// A non-null fix is stored app-wide. It starts the weather loader only if a weather
			// request was already flagged.
			if (location != null) {
				mLatitude = String.valueOf(location.getLatitude());
				mLongitude = String.valueOf(location.getLongitude());
				if(!mLatitude.isEmpty() && !mLongitude.isEmpty())
				{
					App.getApplication().setLatitude(mLatitude);
					App.getApplication().setLongitude(mLongitude);
					try
					{
						if (weatherRequestSent )
						{
							// Location fixes can arrive after the fragment is detached. This check
							// stops the weather loader from starting in that case.
							if (isAdded()) {
								LoaderManager.getInstance(AccountStatusFragment.this).initLoader(WEATHER_LOADER_ID, getArguments(), mLoaderWeatherCallback);
							}
						}
					}
					catch (Exception e){
						e.printStackTrace();
					}
					// This call sits outside the try, so updates are removed even if starting the
					// loader throws. Only the first non-null fix is used.
					locationManager.removeUpdates(this);
				}

			}

		}
	};
	private TextView statusCreditAmountTextView;
	private TextView statusCreditStringTextView;
	private SwipeRefreshLayout swipe_refresh_account_status;
	private ToolTipRelativeLayout toolTipRelativeLayout;
	private NestedScrollView mainScrollView;

	/**
	 * Any scroll closes open tooltips and then passes the scroll offsets on. mCallback and
	 * mainScrollView must be set before this listener is attached.
	 */
	private final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			if(toolTipRelativeLayout!=null && toolTipRelativeLayout.getChildCount()>0)
				toolTipRelativeLayout.removeAllViews();
			mCallback.onScrollListener(mainScrollView,mainScrollView.getScrollX(),mainScrollView.getScrollY());

		}

	};

	private Boolean areBundlesExpanded = false;
	private TargetedOffersAdapter mTargetedOffersAdapter;
	private ArrayList<TargetedOffer> mTargetedOffers = new ArrayList<>();
	private HashMap<String, String> mMarkedOfferIds = new HashMap<>();
	private HashSet<Integer> mActiveMarkOfferLoaderIds = new HashSet<>();
	/**
	 * Mark-offer loader IDs start at 1 and are handed out in sequence. The IDs still in use are
	 * tracked in mActiveMarkOfferLoaderIds.
	 */
	private int mNextMarkOfferLoaderId = 1;
	private TextView titleTextView;

	private String dialogHeader = "";

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so the caller must run on a
	 * thread that has one. The dialog and list updates then run on that thread's next loop pass.
	 */
	private final ServiceActivationCallback.ServiceActivationListener mServiceListener = (success, offerBpo, message, errorMessage, header) -> new Handler().post(() -> {
		hideProgressBar();
		this.dialogHeader = header;
		if (success) {
			showSuccessfulActivationDialog(getString("option_status_set_titlte"),
					getString(App.getApplication().getProfileType() == ProfileType.PREPAID
							? "text_addon_activation_prepaid_success" : "text_addon_activation_postpaid_success"));
			checkForSurvey();
			// the activated offer is no longer offered
			for (int i = 0; i < mTargetedOffers.size(); i++) {
				if (mTargetedOffers.get(i).offerBPO.equals(offerBpo)) {
					mTargetedOffers.remove(i);
					break;
				}
			}
			Log.d("1234l", "targ " + mTargetedOffers);
			mTargetedOffersAdapter.setData(mTargetedOffers, mMarkedOfferIds);
			mTargetedOffersAdapter.notifyDataSetChanged();
			mTargetedOffers.size();
		} else {
			displayErrorDialog(errorMessage);
		}
		// The activation loader is destroyed on success and on failure, so the next activation
		// sends a new request.
		LoaderManager.getInstance(this).destroyLoader(ACTIVATE_OPTION_LOADER_ID);
	});

	/**
	 * The profile info request decides whether the consents step runs before weather.
	 */
	private final LoaderManager.LoaderCallbacks<JSONObject> mProfileInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
		@Override
		public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
			JSONObject params = new JSONObject();
			try {
				params.put("msisdn", App.getApplication().getCurrentMsisdn());
				params.put("language", App.getApplication().getLocale());
				params.put("channel", JsonUtils.CHANNEL);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(),
					"https://ecare.example/mcarev3/api/api/ecare/getProfileInfo", params);
			Log.d("ProfileInfo", "params:" + params);
			// The spinner shows when the request is created and is hidden in onLoadFinished
			// according to the refresh state.
			showProgressBar();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
			Log.d("ProfileInfo", "data:" + data);
			// This count rises on every completion, refreshing or not. It drops back to 0 only
			// when it reaches exactly 4 below.
			countRefreshingApi++;
			// Only a 200 return code breaks out of this labeled block. A non-200 code or an
			// InvalidDataException falls through to clearing firstName, lastName and tariff.
			parsed: {
				try {
					if (JsonUtils.extractReturnInfo(data).mReturnCode == 200) {
						parseProfileInfoResponse(data);
						break parsed;
					}
				} catch (JsonUtils.InvalidDataException e) {
					e.printStackTrace();
				}
				mHandler.post(() -> {
					firstName = "";
					lastName = "";
					tariff = "";
				});
			}
			// Outside a pull-to-refresh the spinner hides at once. During a refresh it stays up
			// until the count reaches 4.
			if (!isRefreshing) {
				hideProgressBar();
			}
			// all requests of a pull-to-refresh have finished
			if (countRefreshingApi == 4) {
				hideProgressBar();
				isRefreshing = false;
				countRefreshingApi = 0;
			}
			// This loader is destroyed before the next one starts so that a later initLoader with
			// this ID builds a new request. An initLoader on a live ID would reuse the loader and
			// hand back its last result.
			LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(PROFILE_INFO_LOADER_ID);
			// The chain is profile info, then consents when this visibility value is 0, then
			// weather. Otherwise the popup check and weather start straight away.
			if (App.getApplication().getMenuItemVisibilityForCurrentProfile("9.6") == 0) {
				// The consents callback posts checkForPopups and starts weather itself, so either
				// branch checks popups once and starts weather once.
				LoaderManager.getInstance(AccountStatusFragment.this).initLoader(CONSENTS_LOADER_ID, getArguments(), mGetConsentsLoaderCallbacks);
			} else {
				mHandler.post(() -> checkForPopups(false));
				LoaderManager.getInstance(AccountStatusFragment.this).initLoader(WEATHER_LOADER_ID, getArguments(), mLoaderWeatherCallback);
			}
		}

		@Override
		public void onLoaderReset(Loader<JSONObject> loader) {

		}
	};

	/**
	 * The consents result sets the app-wide direct-marketing/profiling flag. It then always
	 * continues the chain with popups and weather.
	 */
	private final LoaderManager.LoaderCallbacks<JSONObject> mGetConsentsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
		@Override
		public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
			// The spinner shows as the consents request is built and is hidden as soon as a result
			// arrives.
			showProgressBar();
			JSONObject params = new JSONObject();
			try {
				params.put("msisdn", App.getApplication().getCurrentMsisdn());
				params.put("channel", "MSC");
				params.put("username", "");
				params.put("salesPoint", "");
				params.put("transactionID", "");
				params.put("profile", "STATE");
				params.put("customerID", App.getApplication().getSubscriberId());
				params.put("source", ConsentUtil.getConsentSource());
				params.put("taxID", "");
			} catch (Exception e) {}
			return new HttpsAsyncTaskLoader(getActivity(),
					"https://ecare.example/mcarev3/api/api/ecare/getConsents", params);
		}

		@Override
		public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
			hideProgressBar();
			boolean succeeded = false;
			try {
				if (JsonUtils.extractReturnInfo(data).mReturnCode == 200) {
					succeeded = true;
					ConsentData directMarketingConsent = ConsentUtil.parseData(data, ConsentUtil.ConsentCode.DM);
					ConsentData profilingConsent = ConsentUtil.parseData(data, ConsentUtil.ConsentCode.PROFILING);
					// ask for consents that have not been answered yet
					if (directMarketingConsent.isChecked != null
							&& directMarketingConsent.isChecked.equalsIgnoreCase(ConsentUtil.ConsentChecked.NAN.toString())
							|| profilingConsent.isChecked != null
							&& profilingConsent.isChecked.equalsIgnoreCase(ConsentUtil.ConsentChecked.NAN.toString())) {
						// This branch is reached when either consent reads NAN, compared
						// case-insensitively. Because && binds tighter than ||, each consent is
						// tested on its own, and a null isChecked does not trigger the prompt.
						// Both consents are stored even when only one is unanswered.
						List<ConsentData> list = new ArrayList<>();
						list.add(directMarketingConsent);
						list.add(profilingConsent);
						App.getApplication().setDirectMarketingProfiling(true);
						App.getApplication().setConsentDataList(list);
					} else {
						App.getApplication().setDirectMarketingProfiling(false);
					}
					succeeded = true;
				}
			} catch (JsonUtils.InvalidDataException e) {
				e.printStackTrace();
			}
			if (!succeeded) {
				hideProgressBar();
			}
			// Popups and weather go ahead whether the consents request succeeded or not.
			mHandler.post(() -> checkForPopups(false));
			LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(CONSENTS_LOADER_ID);
			LoaderManager.getInstance(AccountStatusFragment.this).initLoader(WEATHER_LOADER_ID, getArguments(), mLoaderWeatherCallback);
		}

		@Override
		public void onLoaderReset(Loader<JSONObject> loader) {

		}
	};
}
