/*
 * Shows one number's account overview and runs its network calls through this fragment's
 * LoaderManager. onResume starts the status loader. That callback starts last bills for
 * non-prepaid profiles, targeted offers and popup info. Popup info starts profile info, which
 * starts consents or weather, and consents then start weather. The callbacks share
 * countRefreshingApi, isRefreshing and the activity progress bar, and they post view work to
 * mHandler, which onPause clears. checkForPopups shows at most one popup per call and otherwise
 * ends in verifyPermissions, whose first location fix can re-run the weather request.
 * onSaveInstanceState and restoreSavedState round-trip the data that showRestoredData redraws.
 */
package com.tordarel.ecare.fragments;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.kingfisher.easyviewindicator.RecyclerViewIndicator;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.squareup.picasso.Picasso;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.OffersCarouselAdapter;
import com.tordarel.ecare.adapters.PanelAdapter;
import com.tordarel.ecare.adapters.TargetedOffersAdapter;
import com.tordarel.ecare.model.AccountDetailedInfoData;
import com.tordarel.ecare.model.AccountStatus;
import com.tordarel.ecare.model.AccountStatusBundle;
import com.tordarel.ecare.model.AccountStatusUsage;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.BannerOffer;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.Bill;
import com.tordarel.ecare.model.ConsentData;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.Offer;
import com.tordarel.ecare.model.OneTimeCharge;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.PanelItem;
import com.tordarel.ecare.model.PopupInfo;
import com.tordarel.ecare.model.ProfileInfo;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.SpecialTariff;
import com.tordarel.ecare.model.Survey;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.model.UsageList;
import com.tordarel.ecare.model.ValidDate;
import com.tordarel.ecare.model.Vault;
import com.tordarel.ecare.model.VaultMilestone;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.ui.CoverBenefitActivity;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.NewYearActivity;
import com.tordarel.ecare.ui.SeekArc;
import com.tordarel.ecare.util.ConsentUtil;
import com.tordarel.ecare.util.Constants;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.OnTabMenuChangeCallback;
import com.tordarel.ecare.util.SerializationUtils;
import com.tordarel.ecare.util.SurveyUtil;
import com.tordarel.ecare.util.Utils;
import com.tordarel.ecare.util.WeatherUtil;
import com.tordarel.ecare.viewmodels.PanelViewModel;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This screen shows account status. On load it runs its network requests in a chain through
 * LoaderManager: profile info, then consents when enabled, then weather.
 * <p>
 * Shows the account status for one msisdn and, once the status call answers, starts the follow-up
 * loaders: 1 for last bills (not prepaid), 3 for targeted offers, 8 for profile info and 7 for the
 * vault tariff.
 * <p>
 * Shows the account overview and drives its requests through loaders. Loaders 2 and 9 and the
 * mark-offer loaders are destroyed after success, and loaders 3 and 8 are chained from here. The
 * progress bar and the refresh counter are shared by all the callbacks.
 * <p>
 * Account status screen. It holds view references filled by initLayoutComponents and the data
 * handed to the detail and payment screens. Every navigation helper closes MainActivity's header
 * menu first and does nothing more when the fragment is not attached.
 * <p>
 * This fragment shows the account status: balance, unbilled amount, tariff and MSISDN header,
 * bundle usage rows, and special tariffs.
 */
public class AccountStatusFragment extends Fragment {

	/**
	 * Keys for arguments and saved state. create, onCreate, onSaveInstanceState and
	 * restoreSavedState write the same text as string literals instead of reading these constants.
	 * Renaming a constant here therefore changes no stored key, and changing a literal on only one
	 * side breaks the round trip between saving and restoring.
	 */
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

	/**
	 * Request codes come back through onActivityResult, while loader ids are keys in this
	 * fragment's LoaderManager, so an equal number in the two groups does not clash. The code
	 * below passes literal numbers that must stay equal to these constants. For example, target
	 * code 9 is used by the direct marketing dialog, and loader 9 is the popup info request.
	 */
	private static final int ERROR_DIALOG_REQUEST_CODE = 0;
	private static final int LAST_BILLS_ERROR_DIALOG_REQUEST_CODE = 1;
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
	/**
	 * Id of the status loader. Its callback destroys it after every response, so each
	 * initLoader(0) from onResume or from pull-to-refresh sends a new request instead of
	 * delivering the previous result again.
	 */
	private static final int LOADER_ID = 0;
	private static final int LAST_BILLS_LOADER_ID = 1;
	private static final int WEATHER_LOADER_ID = 2;
	/**
	 * Same value getBillToPayIndex returns when there are no bills at all.
	 */
	private static final int INVALID_INDEX = -1;
	/**
	 * Passed to requestPermissions in verifyPermissions and matched in onRequestPermissionsResult.
	 * It has nothing to do with loader 6, because permission codes and loader ids are looked up in
	 * different places.
	 */
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 6;
	/**
	 * Assigned only by restoreSavedState and set to null in onResume when the network location
	 * provider is off. It is saved and restored together with the other weather fields.
	 */
	private String weather_msg;
	/**
	 * Icon key taken from the weather response. It is null when the response has no icon or sends
	 * "/". showRestoredData maps it back to a drawable through WeatherUtil after recreation.
	 */
	private String weather_icon;
	/**
	 * Tags used to find an open dialog by name, so that a second failure does not stack another
	 * dialog over the first.
	 */
	private static final String LAST_BILLS_ERROR_DIALOG_TAG = "last_bills_error_dialog";
	private static final String ERROR_DIALOG_TAG = "errorDialogTag";

	// Targeted Offers
	private static final int TARGETED_OFFERS_LOADER_ID = 3;
	/**
	 * Argument keys for the mark-offer loaders. initiateMarkOfferRequest and the mark-offer
	 * callback use the same text as literals. The answer value is "0" for interested and "1" for
	 * not interested.
	 */
	private static final String OFFER_ID_KEY = "offer_id";
	private static final String IS_INTERESTED_KEY = "is_interested";

	/**
	 * Loader 4 runs the option activation through ServiceActivationCallback. Loader 5 loads the
	 * available options that a targeted offer is matched against. Request code 7 belongs to the
	 * confirm dialog whose result starts loader 4.
	 */
	private static final int ACTIVATE_OPTION_LOADER_ID = 4;
	private static final int ACTIVE_OPTIONS_LOADER_ID = 5;
	private static final int ACTIVATE_SERVICE_DIALOG_REQUEST_CODE = 7;

	/**
	 * Keys under which the answered offers, the running mark-offer loader ids and the next loader
	 * id are stored in the saved state.
	 */
	private static final String MARKED_OFFER_IDS_KEY = "marked_offer_ids";
	private static final String MARK_OFFER_LOADER_IDS_KEY = "mark_offer_loaders";
	private static final String NEXT_MARK_OFFER_LOADER_ID_KEY = "next_mark_offer_loader_id";

	/**
	 * Code 4 is the target code of the overdue-amount dialog. Code 8 is the request code used to
	 * start the new year popup activity.
	 */
	private static final int VERIFY_PERMISSIONS_CODE = 4;
	private static final int NEW_YEAR_POPUP_REQUEST_CODE = 8;

	/**
	 * The Handler binds to the Looper of the thread that constructs the fragment. The name resets
	 * and popup checks posted to it run there.
	 * <p>
	 * Created with the default constructor, so it posts to the looper of the thread that
	 * constructs the fragment.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Read from App in onCreateView. The status callback uses it to choose between the prepaid and
	 * the postpaid parse, so that callback relies on the view having been created before a
	 * response arrives.
	 */
	private ProfileType profileType;
	/**
	 * Built by setupPanelView in insertion order. handlePanelItemClick runs the first entry whose
	 * key appears in the clicked item's title.
	 */
	Map<String, Runnable> actionMap;
	private View status_dot_view;
	private View status_dot_view_prepaid;
	private RelativeLayout num_status_layout_prepaid;
	private RelativeLayout num_status_layout_post;
	private RecyclerView offerseRcycleView;

	/**
	 * Null until the first status response, and set back to null when that response fails.
	 * onResume treats null as the signal to load the status again instead of redrawing restored
	 * data. verifyPermissions replaces null with an empty list.
	 */
	private ArrayList<AccountStatusBundle> accountStatusBundles;
	/**
	 * Number and BEN id from the arguments, or from App when the fragment was created without
	 * arguments. They are sent in the status request and used to format the number shown in the
	 * header.
	 */
	private String mMsisdn;
	private String mBenId;
	/**
	 * Bills from the last successful last-bills response, in server order. The field stays null
	 * until then, and displayData returns at once while it is null.
	 */
	private ArrayList<Bill> mBills;
	/**
	 * Parsed status values. After a failed response it holds placeholder values, with
	 * actualCreditStatus set to -1.0 so that the credit text shows "/".
	 */
	private AccountStatus mAccountStatus;

	/**
	 * Open amount exactly as the server sent it. displayData parses it with Double.valueOf and
	 * falls back to the raw text when parsing fails.
	 */
	private String mOpenAmount;
	/**
	 * Profile fields filled by parseProfileInfoResponse. They start empty and are reset to empty
	 * when the profile info call fails.
	 */
	private String firstName = "";
	private String lastName = "";
	private String tariff = "";
	private String dueDate = "";
	private String backgroundImage;
	/**
	 * Counts calls that are finished or skipped. Prepaid adds 2 per status response because the
	 * last-bills call is skipped, so the count matches postpaid.
	 * <p>
	 * Counts answers during a pull-to-refresh. It is raised on success and on failure so the
	 * refresh always ends, and it goes back to 0 at 4.
	 * <p>
	 * Counts finished loads while refreshing. When it reaches 4 it is reset and isRefreshing is
	 * cleared.
	 */
	private int countRefreshingApi=0;
	/**
	 * True from a pull-to-refresh until countRefreshingApi reaches 4. While it is true, the
	 * profile info, last bills and weather callbacks leave the progress bar visible instead of
	 * hiding it after their own answer.
	 */
	private boolean isRefreshing = false;
	/**
	 * Targets of loadDummyGifsIfNeeded, which loads two animated images into them.
	 */
	private ImageView dummy_image_view;
	private ImageView dummy_image_view2;

	/**
	 * Host activity, cast in onAttach and cleared in onDetach. The scroll listener and onResume
	 * call it without a null check, so both rely on the fragment being attached.
	 */
	private OnScrollChangedCallback mCallback;
	/**
	 * Postpaid free and paid usage lines from the status response.
	 * openAccountDetailedChooseFragment hands them to the detail screen through App.
	 */
	private UsageList paidUsageArray;
	private UsageList freeUsageArray;
	/**
	 * Vault bundle from the status response or from saved state. It is null when the response had
	 * no vault, and showVault then draws nothing.
	 */
	private Vault vault=null;

	/**
	 * One-time charges from the status response. OneTimeCharges is read for every profile type,
	 * and OneTimeCreditCharges only for prepaid.
	 */
	private ArrayList<OneTimeCharge> mOneTimeChargeArrayList;
	private ArrayList<OneTimeCharge> mOneTimeCreditChargesArrayList;
	/**
	 * Set when the pay button opens the BEN choice dialog. In this fragment it is only written and
	 * saved.
	 */
	private boolean isPayNowClicked;
	/**
	 * weather image on top
	 */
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
	/**
	 * Configured in initLayoutComponents with a range of 0 to 100. showVault sets the remaining
	 * vault share on it as a percentage.
	 */
	private SeekArc seekArc;
	private LinearLayout creditStatusLayout;
	private LinearLayout vault_bundle_layout;
	private View vault_clickable_view;
	/**
	 * Carousel adapter and the list it shows. bannerOffers stays null when menu item "11" is not
	 * visible, and setOffersForCarousel then does nothing.
	 */
	OffersCarouselAdapter offersCarouselAdapter ;
	ArrayList<Offer> bannerOffers;
	private App mApplication;
	/**
	 * Prepaid special tariffs from the status response. They are saved only when non-null and
	 * redrawn by showRestoredData.
	 */
	private ArrayList<SpecialTariff> mSpecialTariffList;
	/**
	 * Sum of all OneTimeInstallmentCharges amounts. setAccountStatusValues subtracts it from
	 * actualCreditStatus, so a status of 1500 with installments of 200 and 100 shows 1200 as the
	 * unbilled amount.
	 */
	private double mOneTimeInstallmentChargesTotal;
	/**
	 * The installment charges and their bare amounts, both in response order.
	 * createOneTimeInstallments groups the amounts into rows. Both lists are null when the
	 * response has no installments.
	 */
	private ArrayList<OneTimeCharge> mOneTimeInstallmentChargesArrayList;
	private ArrayList<Double> mOneTimeInstallmentChargesAmountArrayList;
	/**
	 * Numbers of the current BEN, taken from App in onCreate. The list stays empty when App has no
	 * BEN.
	 */
	private ArrayList<MsisdnObject> msisdns = new ArrayList<>();
	private LinearLayout one_time_installment_charges_container;
	/**
	 * The activity-wide progress bar, found in onActivityCreated. showProgressBar and
	 * hideProgressBar do nothing until it has been found.
	 */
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
	/**
	 * Set when the status response has an empty Bundles array, and consumed by the next
	 * checkForPopups. That call then runs verifyPermissions only for prepaid profiles or when App
	 * reports the empty case as already shown.
	 */
	private boolean showEmptyBundles=false;
	/**
	 * Set by onResume before a fresh status load, unless the load was started by App's
	 * refresh-from-vault flag. verifyPermissions clears it, so the location step runs at most once
	 * per load.
	 */
	private boolean shouldVerifyPermissions = false;
	private View bundles_header;
	private OnTabMenuChangeCallback changeTabMenuCallback;
	/**
	 * Formats amounts with "." as separator and at most two decimals without trailing zeros. For
	 * example, 12.5 gives "12.5", 10.0 gives "10" and 3.456 gives "3.46".
	 */
	private DecimalFormat df;
	/**
	 * Greeting text built from the weather response. It is saved with the state and shown again by
	 * showRestoredData.
	 */
	private String greeting;
	private TextView greetingUserTextView;
	/**
	 * Option matched to a targeted offer. onActivityResult uses it to build the activation request
	 * once the confirm dialog returns.
	 */
	private Option optionToActivate;
	/**
	 * Status item from profile info. showAccountStatus searches it for "grace" or "suspended".
	 */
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
	 * <p>
	 * Captured once when the fragment is constructed. The allowTC request uses this value, while
	 * the other loaders read getCurrentMsisdn at creation time.
	 */
	private final String mUserMsisdn=App.getApplication().getReplacedUserMsisdn();
	/**
	 * Coordinates stored as strings. An empty string means the position is unknown, and the
	 * weather request then leaves latitude and longitude out.
	 */
	private LocationManager locationManager;
	private String mLatitude = "";
	private String mLongitude = "";
	/**
	 * Set when a weather loader is created, so that a location fix arriving later requests the
	 * weather again with coordinates.
	 */
	private boolean weatherRequestSent = false;
	/**
	 * One-shot location listener. verifyPermissions, verifyPermissionsWithoutRequest and
	 * onRequestPermissionsResult register it, and onPause removes it.
	 */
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
			if (location != null) {
				mLatitude = String.valueOf(location.getLatitude());
				mLongitude = String.valueOf(location.getLongitude());
				if(!mLatitude.isEmpty() && !mLongitude.isEmpty())
				{
					App.getApplication().setLatitude(mLatitude);
					App.getApplication().setLongitude(mLongitude);
					try
					{
						// A new request is made only when a weather loader was already created.
						// Otherwise the later chain from profile info or consents picks up the
						// stored coordinates. initLoader reuses loader 2 when it still exists, and
						// the weather callback destroys it only after an OK response.
						if (weatherRequestSent )
						{
							if (isAdded()) {
								LoaderManager.getInstance(AccountStatusFragment.this).initLoader(WEATHER_LOADER_ID, getArguments(), mLoaderWeatherCallback);
							}
						}
					}
					catch (Exception e){
						e.printStackTrace();
					}
					// Updates stop after the first usable fix, so each registration leads to at
					// most one extra weather request.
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
	 * Registered in onResume and removed in onPause. Any scroll closes an open tooltip and reports
	 * the new scroll position to the host.
	 */
	private final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			if(toolTipRelativeLayout!=null && toolTipRelativeLayout.getChildCount()>0)
				toolTipRelativeLayout.removeAllViews();
			mCallback.onScrollListener(mainScrollView,mainScrollView.getScrollX(),mainScrollView.getScrollY());

		}

	};

	/**
	 * Copy of App's expanded flag, taken when the bundles were last drawn from a status response.
	 */
	private Boolean areBundlesExpanded = false;
	private TargetedOffersAdapter mTargetedOffersAdapter;
	/**
	 * The adapter holds this list by reference until the field is replaced. After every
	 * replacement the new list must be passed again through setData. The parse sets the field to
	 * null when the Offers array cannot be read.
	 */
	private ArrayList<TargetedOffer> mTargetedOffers = new ArrayList<>();
	/**
	 * Maps each offer id to the answer sent for it, "0" or "1". The adapter reads it to draw
	 * answered offers, and it survives recreation as a serialized string.
	 */
	private HashMap<String, String> mMarkedOfferIds = new HashMap<>();
	/**
	 * Ids of mark-offer loaders that may still be running. They are re-attached after each status
	 * response so their results reach mMarkOfferLoaderCallbacks.
	 * <p>
	 * Loader ids started by markOfferSeen, saved so they survive recreation.
	 */
	// ids of the running mark-offer loaders
	private HashSet<Integer> mActiveMarkOfferLoaderIds = new HashSet<>();
	/**
	 * Mark-offer loader IDs start at 1 and are handed out in sequence. The IDs still in use are
	 * tracked in mActiveMarkOfferLoaderIds.
	 * <p>
	 * Next loader id to hand out; only ever incremented.
	 */
	private int mNextMarkOfferLoaderId = 1;
	private TextView titleTextView;
	/**
	 * Kept so that setBundlesHeader can remove the previous listener before adding a new one.
	 * Without the removal, every redraw would add one more listener to the title.
	 */
	private View.OnLayoutChangeListener mTitleLayoutListener;

	/**
	 * Title for the next error or conflicts dialog, set from the activation result. It starts as
	 * an empty string.
	 */
	private String dialogHeader = "";

	/**
	 * Called with the activation outcome, and the work is posted to a Handler created on the
	 * thread that calls the listener. Success shows the confirmation, checks for a survey and
	 * drops the offer, while failure shows the error. Loader 4 is destroyed in both cases, so the
	 * next activation sends a new request.
	 */
	private final ServiceActivationCallback.ServiceActivationListener mServiceListener = (success, offerBpo, message, errorMessage, header) -> new Handler().post(() -> {
		hideProgressBar();
		this.dialogHeader = header;
		if (success) {
			showSuccessfulActivationDialog("option_status_set_titlte",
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
			// The list is passed again because mTargetedOffers may have been replaced since the
			// adapter last received it.
			mTargetedOffersAdapter.setData(mTargetedOffers, mMarkedOfferIds);
			mTargetedOffersAdapter.notifyDataSetChanged();
			mTargetedOffers.size();
		} else {
			displayErrorDialog(errorMessage);
		}
		LoaderManager.getInstance(this).destroyLoader(ACTIVATE_OPTION_LOADER_ID);
	});

	/**
	 * Profile info callbacks, started by the popup info callback. Their result decides the next
	 * step of the chain: consents, or weather together with a popup check.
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
			showProgressBar();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
			Log.d("ProfileInfo", "data:" + data);
			// Counted on success and on failure alike, so that a pull-to-refresh can reach its
			// total of 4.
			countRefreshingApi++;
			// The labeled block lets a successful parse jump past the reset. A non-OK return code
			// and unreadable data both fall through to it.
			parsed: {
				try {
					if (JsonUtils.extractReturnInfo(data).mReturnCode == ReturnInfo.RETURN_CODE_OK) {
						parseProfileInfoResponse(data);
						break parsed;
					}
				} catch (JsonUtils.InvalidDataException e) {
					e.printStackTrace();
				}
				// Posted like the other view work. It clears the names that the greeting and the
				// activity header are built from.
				mHandler.post(() -> {
					firstName = "";
					lastName = "";
					tariff = "";
				});
			}
			if (!isRefreshing) {
				hideProgressBar();
			}
			// all requests of a pull-to-refresh have finished
			if (countRefreshingApi == 4) {
				hideProgressBar();
				isRefreshing = false;
				countRefreshingApi = 0;
			}
			// Destroyed so that the next initLoader(8) from the popup info callback sends a new
			// request instead of delivering this result again.
			LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(PROFILE_INFO_LOADER_ID);
			// getMenuItemVisibilityForCurrentProfile returns a View visibility, and 0 is
			// View.VISIBLE. Consents are therefore requested only when menu item "9.6" is shown;
			// otherwise popups are checked right away and the weather is loaded.
			if (App.getApplication().getMenuItemVisibilityForCurrentProfile("9.6") == 0) {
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
	 * Consent callbacks, started by profile info when menu item "9.6" is visible. They store the
	 * consent state in App before popups are checked.
	 */
	private final LoaderManager.LoaderCallbacks<JSONObject> mGetConsentsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
		@Override
		public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
			showProgressBar();
			JSONObject params = new JSONObject();
			// A failing put is swallowed, so the request is then sent with only the keys added
			// before it.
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
			// Records whether the return code was OK. Popups and weather run below either way.
			boolean succeeded = false;
			try {
				if (JsonUtils.extractReturnInfo(data).mReturnCode == ReturnInfo.RETURN_CODE_OK) {
					succeeded = true;
					ConsentData directMarketingConsent = ConsentUtil.parseData(data, ConsentUtil.ConsentCode.DM);
					ConsentData profilingConsent = ConsentUtil.parseData(data, ConsentUtil.ConsentCode.PROFILING);
					// ask for consents that have not been answered yet
					if (directMarketingConsent.isChecked != null
							&& directMarketingConsent.isChecked.equalsIgnoreCase(ConsentUtil.ConsentChecked.NAN.toString())
							|| profilingConsent.isChecked != null
							&& profilingConsent.isChecked.equalsIgnoreCase(ConsentUtil.ConsentChecked.NAN.toString())) {
						// Both consents are stored together, even when only one of them is
						// unanswered. The flag makes checkForPopups open the direct marketing
						// dialog. A null isChecked counts as answered.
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
			// Popups are checked only after the consent flag is stored, because checkForPopups
			// reads getDirectMarketingProfiling. The weather request then starts whatever the
			// outcome was.
			mHandler.post(() -> checkForPopups(false));
			// Destroyed so that a later consents request sends a new call instead of delivering
			// this result again.
			LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(CONSENTS_LOADER_ID);
			LoaderManager.getInstance(AccountStatusFragment.this).initLoader(WEATHER_LOADER_ID, getArguments(), mLoaderWeatherCallback);
		}

		@Override
		public void onLoaderReset(Loader<JSONObject> loader) {

		}
	};

    /**
     * Maps option ids to options. Every successful options load fills it, and nothing clears it,
     * so later loads add entries and replace entries that have the same id.
     */
    private final HashMap<String, Option> servicesForPurchasing = new HashMap <>();
    /**
     * Number of successful options loads since the fragment was created.
     */
    private int servicesLoaded = 0;
    /**
     * Offer being looked up. Its offerBPO is searched among the option ids, and its id is sent as
     * offerId when the matched option is activated.
     */
    private TargetedOffer offerToSearch = new TargetedOffer();

    /**
     * Status callbacks. The response fills the screen and, whatever its outcome, starts the
     * follow-up loaders, unless its return info cannot be read.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderAccountStatusCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(final int id, final Bundle args) {
            JSONObject jsonObject = new JSONObject();
            try {

                // banID comes from App, while benID and msisdn come from this fragment's arguments
                // or their App defaults.
                jsonObject.put("banID", mApplication.getBanId());
                jsonObject.put("benID", mBenId);
                jsonObject.put("msisdn", mMsisdn);
                jsonObject.put("language",mApplication.getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), "https://ecare-backend.example/mcarev3/api/api/ecare/accountStatusForMsisdn", jsonObject);
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(final Loader<JSONObject> loader, final JSONObject data) {


            countRefreshingApi++;

            // True only for an OK return code. The follow-up loaders below start for any response
            // whose return info can be read, even a non-OK one.
            boolean has_successful_response = false;

            try {

                if (JsonUtils.extractReturnInfo(data).mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    has_successful_response = true;

                }

                final LoaderManager loaderManager = LoaderManager.getInstance(AccountStatusFragment.this);
                // Last bills exist only for non-prepaid profiles. initLoader(1) reuses loader 1
                // when it is still held, because its callback never destroys it.
                if (!profileType.equals(ProfileType.PREPAID)) {
                    loaderManager.initLoader(1, null, mLastBillsLoaderCallbacks);
                } else
                    countRefreshingApi++;

                // Replaced rather than cleared, so the adapter, which still holds the previous
                // list, keeps showing it until new offers arrive.
                mTargetedOffers = new ArrayList<>();
                loaderManager.initLoader(3, null, mTargetedOffersLoaderCallbacks);

                // Pop-up info first: its callback starts profile info (loader 8).
                loaderManager.initLoader(9, null, mGetPopupInfoLoaderCallbacks);

                // Re-attach mark-offer loaders that are still alive
                for (Integer loaderId : mActiveMarkOfferLoaderIds) {
                    final Loader<JSONObject> _loader = loaderManager.getLoader(loaderId);
                    // getLoader returns null for ids that no longer have a loader. Only loaders
                    // still held by the LoaderManager get their callbacks back, and ids restored
                    // from saved state may refer to none.
                    if (_loader != null) {
                        loaderManager.initLoader(loaderId, null, mMarkOfferLoaderCallbacks);
                    }
                }

            } catch (JsonUtils.InvalidDataException e) {
                // When the return info cannot be read, no follow-up loader starts. The success
                // flag stays false, so the placeholder branch below runs.
                e.printStackTrace();
                hideProgressBar();
            }


            if (has_successful_response) {

                // Parsing and view updates are posted to mHandler, so onPause drops them when the
                // fragment pauses before they run.
                mHandler.post(() -> {


                    mAccountStatus = new AccountStatus();

                    try {

                        final JSONObject accountStatus = data.getJSONObject("AccountStatus");
                        // Read for both profile types. A missing required key in this block jumps
                        // to the JSONException catch, so every later step, including making the
                        // scroll view visible, is skipped.
                        mAccountStatus.actualCreditStatus = accountStatus.getDouble("actualCreditStatus");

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

                                if (obj.has("validTillDate")) {
                                    final ValidDate validDate = new ValidDate();
                                    JSONObject validTillDate = obj.getJSONObject("validTillDate");

                                    String day = validTillDate.getString("day");
                                    String hour = validTillDate.getString("hour");
                                    String month = validTillDate.getString("month");
                                    String year = validTillDate.getString("year");
                                    // Empty date parts become "0", so no part of a special
                                    // tariff's ValidDate is an empty string. Bundle dates below
                                    // are stored without this defaulting.
                                    validDate.day = day.isEmpty()?"0" : day;
                                    validDate.hour = hour.isEmpty()?"0" : hour;
                                    validDate.month = month.isEmpty()?"0" : month;
                                    validDate.year = year.isEmpty()?"0" : year;
                                    specialTariff.validTillDate = validDate;
                                }
                                specialTariffArrayList.add(specialTariff);
                            }
                            mSpecialTariffList = specialTariffArrayList;
                            // addSpecialTarrifRows needs getView(). Before the view exists it
                            // returns at once, and showRestoredData draws the rows later.
                            addSpecialTarrifRows(mSpecialTariffList);

                            // Credit charges are parsed only here and are not written to the saved
                            // state.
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

                            // Postpaid responses must contain both the Free and the Paid arrays. A
                            // missing effectiveDate becomes an empty string.
                            JSONArray free = accountStatistics.getJSONArray("Free");

                            for (int i = 0; i < free.length(); i++) {
                                JSONObject freeObj = free.getJSONObject(i);

                                AccountStatusUsage statusUsage = new AccountStatusUsage();
                                statusUsage.setItem(freeObj.getString("label"));
                                statusUsage.setEvents(freeObj.getString("events"));
                                statusUsage.setTotalUnits(freeObj.getString("totalUnits"));
                                statusUsage.setUnit(freeObj.getString("unit"));
                                statusUsage.setAmount(freeObj.getDouble("amount"));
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

                        // Reset before parsing, so that charges from an earlier response never
                        // carry over when the key is missing.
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
                            // The total restarts at 0 and adds every amount. For amounts of 300
                            // and 300 it becomes 600, and the amount list holds [300.0, 300.0].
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


                            // The list was just created, so the container is shown exactly when
                            // the array had at least one element.
                            if (mOneTimeInstallmentChargesAmountArrayList != null && !mOneTimeInstallmentChargesAmountArrayList.isEmpty()) {
                                one_time_installment_charges_container.setVisibility(View.VISIBLE);
                                createOneTimeInstallments(mOneTimeInstallmentChargesAmountArrayList);
                            } else {
                                one_time_installment_charges_container.setVisibility(View.GONE);
                            }


                        } else {
                            // Without installments the total is 0 and both lists are null, so the
                            // unbilled amount equals actualCreditStatus.
                            mOneTimeInstallmentChargesTotal = 0;
                            mOneTimeInstallmentChargesArrayList = null;
                            mOneTimeInstallmentChargesAmountArrayList = null;
                            one_time_installment_charges_container.setVisibility(View.GONE);
                        }


                        final ArrayList<AccountStatusBundle> bundles = new ArrayList<>();
                        // Bundles is required for every profile. A missing array ends the parse
                        // before the screen is made visible.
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
                                    // The cut is made at the first ".0", so "12.00" becomes "12".
                                    // Values without ".00", such as "12.50", are kept as sent.
                                    statusBundle.usedValue = statusBundle.usedValue.substring(0, statusBundle.usedValue.indexOf(".0"));
                                }


                                statusBundle.bundleUnit = bundlesObj.getString("unit");
                                // Bundle dates keep empty parts as sent, unlike special tariff
                                // dates.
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

                            // setBundles adds rows only when the container is empty. On a refresh
                            // with rows already on screen, the old rows therefore stay.
                            mLinearLayoutBundlesContainer.setVisibility(View.GONE);
                            // The expanded choice lives in App. onCreateView resets it to false,
                            // so a new view starts with the short list.
                            areBundlesExpanded = App.getApplication().areAccountStatusBundlesExpanded();
                            setBundlesHeader();

                            // Expanded shows the "less" label and calls setBundles with showAll
                            // false. Collapsed shows "more" and calls it with showAll true, which
                            // draws at most the first three rows.
                            if (App.getApplication().areAccountStatusBundlesExpanded()) {
                                Log.d("AccountStatusBundles", "called from api bundels expanded");
                                mMoreBundlesTextView.setText(getString("less_txt").toLowerCase());
                                setBundles(bundles, false, false);
                            } else {
                                Log.d("AccountStatusBundles", "called from api bundels show only first");
                                mMoreBundlesTextView.setText(getString("more_txt_button").toLowerCase());
                                setBundles(bundles, true, false);
                            }

                            // Stored only after drawing. onResume takes a non-null list as proof
                            // that data is on screen and redraws from it instead of loading again.
                            accountStatusBundles = bundles;
                            setAccountStatusValues(mAccountStatus);

                        } else {
                            setBundlesHeader();
                            setAccountStatusValues(mAccountStatus);

                            // With no bundles the more/less row is hidden, and the flag makes the
                            // next checkForPopups handle the empty case.
                            mLinearLayoutBundlesMoreLayout.setVisibility(View.GONE);
                            showEmptyBundles = true;

                        }


                        // Both views are made visible only after status data has been applied,
                        // here and in the failure branch.
                        if (getActivity() != null)
                            getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                        if (getView() != null)
                            getView().findViewById(R.id.scroll_view_account_status).setVisibility(View.VISIBLE);

                        if (accountStatus.has("VaultBundle")) {
                            JSONObject vaultObj = accountStatus.getJSONObject("VaultBundle");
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

                                    // Stored in App before loader 7 starts. showVault later draws
                                    // the arc from this same vault object.
                                    App.getApplication().setMaxQuota(vault.getMaxQuota());
                                    App.getApplication().setVaultDeductForPromo(vault.getRemaining());

                                    // initLoader(7) reuses the loader when it still exists. The
                                    // vault callback destroys it only after an OK response.
                                    LoaderManager.getInstance(AccountStatusFragment.this).initLoader(7, getArguments(), mLoaderVaultTariffCallback);

                                } catch (Exception e) {
                                    // A missing vault key leaves the vault partly filled and skips
                                    // loader 7, so the activity's visibility updates are run here
                                    // instead.
                                    e.printStackTrace();
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).setOrderTrackingVisibility();
                                        ((MainActivity) getActivity()).setNetflixVisibility();
                                    }
                                }
                        } else {
                            // Without a vault the layout is hidden, and the activity's visibility
                            // updates run at once because loader 7 is not started.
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
                    // Placeholder status. -1.0 makes the credit text "/", and prepaid profiles
                    // also show "/" as the tariff name and id.
                    mAccountStatus = new AccountStatus();
                    mAccountStatus.actualCreditStatus = -1.0;
                    if (profileType.equals(ProfileType.PREPAID)) {
                        mAccountStatus.basicTariffName = "/";
                        mAccountStatus.tariffId = "/";

                        mSpecialTariffList = null;
                        mOneTimeCreditChargesArrayList = null;
                    } else { // Postpaid Case
                        freeUsageArray = new UsageList();
                        paidUsageArray = new UsageList();
                    }

                    mOneTimeChargeArrayList = new ArrayList<>();
                    mOneTimeInstallmentChargesTotal = 0;
                    mOneTimeInstallmentChargesArrayList = null;
                    mOneTimeInstallmentChargesAmountArrayList = null;
                    one_time_installment_charges_container.setVisibility(View.GONE);

                    mLinearLayoutBundlesContainer.setVisibility(View.GONE);
                    areBundlesExpanded = App.getApplication().areAccountStatusBundlesExpanded();
                    setBundlesHeader();
                    // Null here makes the next onResume request the status again instead of
                    // redrawing.
                    accountStatusBundles = null;
                    setAccountStatusValues(mAccountStatus);

                    if (getActivity() != null)
                        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                    if (getView() != null)
                        getView().findViewById(R.id.scroll_view_account_status).setVisibility(View.VISIBLE);

                    vault_bundle_layout.setVisibility(View.GONE);


                });
            }

            // Destroyed after every response, so that the next initLoader(0) sends a new request.
            LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(0);
        }

        @Override
        public void onLoaderReset(final Loader<JSONObject> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<JSONObject> mLastBillsLoaderCallbacks;

    {
        // Last-bills callbacks. This loader is not destroyed after a response, so a later
        // initLoader(1) delivers the same result again. onActivityResult and onResume use
        // restartLoader to force a new request.
        mLastBillsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
            @Override
            public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                App app = App.getApplication();

                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("billCount", Constants.BILL_ENTRY_COUNT);
                    jsonParam.put("banID", app.getBanId());
                    jsonParam.put("benId", app.getBenId());
                    jsonParam.put("msisdn", app.getCurrentMsisdn());
                    jsonParam.put("language", app.getLocale());
                    jsonParam.put("channel", JsonUtils.CHANNEL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), jsonParam);
                Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(),
                        "https://www.ecare-operator.example/mcarev3/api/api/ecare/getLastBills", jsonParam);
                showProgressBar();
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                // Stays true unless the return code is OK. Unreadable data keeps it true and
                // leaves the description null.
                boolean failed = true;
                String description = null;
                countRefreshingApi++;
                try {
                    final ReturnInfo info = JsonUtils.extractReturnInfo(data);
                    if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                        failed = false;
                        parseResponse(data);
                        displayData();
                    } else {
                        description = info.mDescription;
                    }
                } catch (JsonUtils.InvalidDataException e) {
                    e.printStackTrace();
                }

                if (failed) {
                    // The server description is looked up as a string key. Without one, the text
                    // of "failed_to_load_data" is used.
                    String errorMessage = getString(description == null ? "failed_to_load_data" : description);
                    mHandler.post(() -> {
                        // The pay button is hidden. The dialog's target code 1 makes
                        // onActivityResult restart this loader when the dialog closes with result
                        // code 0.
                        makePaymentContainer.setVisibility(View.GONE);
                        displayLastBillsErrorDialog(errorMessage);
                    });
                } else {
                    mHandler.post(() -> {
                        if (getActivity() != null) {
                            getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                        }
                    });
                }
                if (!isRefreshing) {
                    hideProgressBar();
                }
                // the refresh is over once all four requests have answered
                if (countRefreshingApi == 4) {
                    countRefreshingApi = 0;
                    hideProgressBar();
                    isRefreshing = false;
                }
            }

            @Override
            public void onLoaderReset(Loader<JSONObject> loader) {
            }
        };
    }

    /**
     * Open-bills callbacks for the pay button. They use the same endpoint as last bills, with
     * BILL_OPEN_ENTRY_COUNT and billType "open".
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLastOpenBillsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App app = App.getApplication();

            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("billCount", Constants.BILL_OPEN_ENTRY_COUNT);
                jsonParam.put("billType", "open");
                jsonParam.put("msisdn", app.getCurrentMsisdn());
                jsonParam.put("language", app.getLocale());
                jsonParam.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), jsonParam);
            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare-operator.example/mcarev3/api/api/ecare/getLastBills", jsonParam);
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            // Hidden at once, because this request is not part of the refresh count.
            hideProgressBar();

            // Holds the open amount after an OK response and stays empty otherwise. It is passed
            // to the payment dialog as its amount text.
            String description = "";
            ArrayList<Bill> arrayList = new ArrayList<> ();
            try {
                final ReturnInfo info = JsonUtils.extractReturnInfo(data);
                if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    try {
                        JSONObject jsonObject = data.getJSONObject("BillInfo");
                        description = jsonObject.getString("openAmount");
                        JSONArray jsonArray = jsonObject.getJSONArray("Bill");
                        // A missing key in one bill jumps out of the loop, and the bills read
                        // before it are kept.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            Bill bill = new Bill();
                            bill.mBillId = jsonObject.getString("billID");
                            bill.mBenId = jsonObject.getString("benID");
                            bill.mInvoiceId = jsonObject.getString("invoiceId");
                            bill.billAmount = jsonObject.getDouble("billAmount");
                            bill.billOpenAmount = jsonObject.getDouble("billOpenAmount");
                            bill.mIsPaid = jsonObject.getString("status").equalsIgnoreCase("closed");
                            bill.mIsPossibleToPay = jsonObject.getBoolean("isPossibleToPay");
                            bill.mCycleRunMonth = jsonObject.getString("cycleRunMonth");
                            bill.mCycleRunYear = jsonObject.getString("cycleRunYear");

                            JsonUtils.parseDate(bill.mFromPeriod, jsonObject.getJSONObject("fromPeriod"));
                            JsonUtils.parseDate(bill.mDueDateToPay, jsonObject.getJSONObject("dueDateToPay"));
                            arrayList.add(bill);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            String finalDescription = description;
            mHandler.post(() -> {
                // Any failure leaves the list empty, so the no-open-bills message is shown instead
                // of an error dialog.
                if (!(arrayList.isEmpty())){
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                    }
                    // The first bill in response order supplies the invoice id passed to the
                    // dialog, together with all parsed bills.
                    BillInfoMakePaymentBenFragmentDialog dlg = BillInfoMakePaymentBenFragmentDialog.create("", finalDescription, arrayList.get(0).mInvoiceId, arrayList, true);
                    dlg.show(getFragmentManager(), "makePaymentDialog");
                } else{
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                    }
                    InfoDialog infoDialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("no_open_bills"));
                    infoDialog.show(getFragmentManager(), null);
                }
            });
            // Destroyed after each result. onMakePaymentButtonClicked uses restartLoader anyway,
            // so each tap sends a new request.
            LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(6);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Weather callbacks, started at the end of the profile info or consents step and by the first
     * location fix.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderWeatherCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            JSONObject jsonObject = new JSONObject();
            try {
                // A missing customer type is sent as "RESIDENTIAL".
                if (App.getApplication().getCustomerType() == null)
                    jsonObject.put("customerType", "RESIDENTIAL");
                else
                    jsonObject.put("customerType", App.getApplication().getCustomerType());

                if (mLatitude != null && !mLatitude.isEmpty())
                    jsonObject.put("latitude", mLatitude);
                if (mLongitude != null && !mLongitude.isEmpty())
                    jsonObject.put("longitude", mLongitude);
                jsonObject.put("msisdn", App.getApplication().getCurrentMsisdn());
                jsonObject.put("language", App.getApplication().getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Set when the loader is created, so a location fix arriving after this point triggers
            // another weather request.
            weatherRequestSent = true;
            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare-operator.example/mcarev3/api/api/ecare/getAcuWeatherForecast", jsonObject);
            // During a refresh the status loader has already shown the bar.
            if (!isRefreshing) {
                showProgressBar();
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            try {
                if (JsonUtils.extractReturnInfo(data).mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    parseWeatherData(data);
                    // Destroyed only after an OK response. After a failure the loader is kept, so
                    // a later initLoader(2) delivers that same failed result again and again falls
                    // back to the clock greeting.
                    LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(2);
                } else {
                    calculateGreeting();
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                calculateGreeting();
            }
            if (!isRefreshing) {
                hideProgressBar();
            }
            // Counted after the view work, on every path, toward the refresh total of 4.
            countRefreshingApi++;
            if (countRefreshingApi == 4) {
                hideProgressBar();
                isRefreshing = false;
                countRefreshingApi = 0;
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Popup info callbacks, started by the status callback. They store popup data in App and then
     * start profile info.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mGetPopupInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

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
            showProgressBar();
            return new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare-operator.example/mcarev3/api/api/ecare/getPopupInfo", jsonObject, null);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            // Cleared before parsing, so that popups from an earlier response are not shown again
            // when this one has none or fails.
            App.getApplication().setPromoOption(null);
            App.getApplication().setMultiplePopupInfo(null);
            App.getApplication().setPopupInfo(null);
            // When the fragment is no longer added the chain stops here, and profile info is not
            // requested.
            if (isAdded()) {
                try {
                    final ReturnInfo info = JsonUtils.extractReturnInfo(data);
                    if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                        // PopupInfo can be an object or an array. getPopupInfoAsObject tries the
                        // object form first and falls back to the array form.
                        if (data.has("PopupInfo")) {
                            getPopupInfoAsObject(data);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(9);
                // Profile info starts only after the popup data is stored, so checkForPopups,
                // reached later from profile info or consents, sees the new values.
                LoaderManager.getInstance(AccountStatusFragment.this).initLoader(8, null, mProfileInfoLoaderCallbacks);
            }

        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Options callbacks used to find the option behind an ADDON targeted offer. A match opens the
     * activation confirm dialog.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mServicesLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            // args must carry "tag". getServicesAndCheckForOffer passes "available", and a null
            // Bundle would throw here.
            String tag = args.getString("tag");
            Bundle userData = new Bundle();
            // The empty Bundle becomes the loader's user data, which onLoadFinished reads back.
            return new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare-operator.example/mcarev3/api/api/ecare/getOptions", JsonUtils.createOptionParams(tag), userData);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean isSuccessful = false;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    isSuccessful = true;
                    Bundle bundle = ((HttpsAsyncTaskLoader) loader).getUserData();
                    Iterator<String> iterator;
                    // Options maps each category name to an array of options.
                    JSONObject optionsInfo = data.getJSONObject("Options");
                    iterator = optionsInfo.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // A category that fails to parse is skipped, and the remaining categories
                        // are still read.
                        try {
                            JSONArray options = (JSONArray) optionsInfo.get(key);
                            ArrayList<Option> optionsList = new ArrayList<>();
                            Option option = new Option();
                            option.name = key;
                            option.categoryName = "Available services";
                            for (int x = 0; x < options.length(); x++) {
                                Option optionItem = new Option();
                                JSONObject optionJson = options.getJSONObject(x);
                                optionItem.name = optionJson.getString("name");
                                optionItem.id = optionJson.getString("id");
                                optionItem.categoryName = "Available services";
                                optionItem.description = optionJson.getString("description");
                                optionItem.isEditable = optionJson.getBoolean("IsEditable");
                                optionItem.price = optionJson.getString("price");
                                optionItem.validityType = optionJson.getString("validityType");
                                optionItem.validity = optionJson.getString("validity");
                                optionItem.status = optionJson.getBoolean("status");
                                optionItem.type = optionJson.getString("type");
                                optionItem.termsOfUseKey = optionJson.isNull("termsOfUseKey") ? null : optionJson.optString("termsOfUseKey", null);
                                optionItem.tag = bundle.getString("tag");
                                optionsList.add(optionItem);
                                // Every option is also indexed by id for the offer lookup below.
                                servicesForPurchasing.put(optionItem.id, optionItem);
                            }
                            option.options = optionsList;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    servicesLoaded++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isSuccessful) {
                mHandler.post(() -> {
                    // Destroyed only after success. After a failure, initLoader(5) would reuse
                    // this finished loader.
                    LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(5);
                    // The offer's BPO is looked up among the option ids. When no option has that
                    // id, only the progress bar is hidden and no dialog appears.
                    if (offerToSearch != null && offerToSearch.offerBPO != null) {
                        Option option = null;
                        if (servicesForPurchasing.containsKey(offerToSearch.offerBPO)) {
                            option = servicesForPurchasing.get(offerToSearch.offerBPO);
                        }
                        if (option != null) {
                            // Remembered so that onActivityResult can activate it after the
                            // confirm dialog.
                            optionToActivate = option;
                            targetedOfferFound(option);
                        }
                    }
                    hideProgressBar();
                });
            } else {
                hideProgressBar();
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Mark-offer callbacks, one loader per answer, with ids taken from mNextMarkOfferLoaderId.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mMarkOfferLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        // Answer parsed when a mark-offer loader is created. It is used only when the finished
        // loader's user data has no answer.
        int isInterested;

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            final App app = App.getApplication();

            JSONObject jsonParam = new JSONObject();
            try {
                String offer_id = args.getString("offer_id");
                String is_interested = args.getString("is_interested");
                jsonParam.put("offerId", offer_id);
                if (is_interested != null) {
                    // markOfferSeen passes only "0" or "1". Integer.parseInt would throw
                    // NumberFormatException for other text, and the JSONException catch does not
                    // handle that exception.
                    isInterested = Integer.parseInt(is_interested);
                }
                jsonParam.put("action", is_interested);
                jsonParam.put("msisdn", app.getCurrentMsisdn());
                jsonParam.put("language", app.getLocale());
                jsonParam.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // args are also stored as the loader's user data, so onLoadFinished can read which
            // answer was sent.
            return new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare-operator.example/mcarev3/api/api/ecare/markOfferSeen", jsonParam, args);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean failed = true;
            String description = null;

            // The id tells which of several concurrent mark-offer loaders finished.
            int loaderId = loader.getId();

            try {
                final ReturnInfo info = JsonUtils.extractReturnInfo(data);
                if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    failed = false;
                } else {
                    description = info.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // The id is dropped from the active set and its loader destroyed on success and on
            // failure, so a finished result is not delivered again.
            mActiveMarkOfferLoaderIds.remove(loaderId);
            LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(loaderId);

            if (failed) {
                String errorMessage = getString(description == null ? "error_mark_offer_seen" : description);
                mHandler.post(() -> displayErrorDialog(errorMessage));
            } else {
                Bundle userData = ((HttpsAsyncTaskLoader) loader).getUserData();
                String answer = userData != null ? userData.getString("is_interested") : null;
                final int interested = answer != null ? Integer.parseInt(answer) : isInterested;
                mHandler.post(() -> {
                    // Answer 0 shows the interested message and any other answer the
                    // not-interested one. displayErrorDialog serves here as a plain message
                    // dialog.
                    String messageTitle = getString(interested == 0 ? "send_offer_interested" : "send_offer_not_interested");
                    displayErrorDialog(messageTitle);
                    // Offers are requested again once the server has accepted the answer, so the
                    // list reflects the server's state.
                    LoaderManager.getInstance(AccountStatusFragment.this).initLoader(3, null, mTargetedOffersLoaderCallbacks);
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    // Targeted Offers loader
    private final LoaderManager.LoaderCallbacks<JSONObject> mTargetedOffersLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                @Override
                public androidx.loader.content.Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("msisdn", App.getApplication().getCurrentMsisdn());
                        params.put("language", App.getApplication().getLocale());
                        params.put("channel", JsonUtils.CHANNEL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(),
                            "https://www.operator.example/mcarev3/api/api/ecare/getOffers", params);

                    showProgressBar();
                    return loader;
                }

                @Override
                public void onLoadFinished(androidx.loader.content.Loader<JSONObject> loader, JSONObject data) {
                    // Counted toward the refresh total on success and on failure.
                    countRefreshingApi++;
                    boolean result = false;
                    String errorMessage = null;
                    try {
                        ReturnInfo info = JsonUtils.extractReturnInfo(data);
                        if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                            parseTargetedOffersResponse(data);
                            result = true;
                        } else {
                            errorMessage = info.mDescription;
                        }
                    } catch (JsonUtils.InvalidDataException e) {
                        e.printStackTrace();
                    }
                    // The carousel is filled whenever menu item "11" is visible, even after a
                    // failure, so the configured banners still appear.
                    if (App.getApplication().getMenuItemVisibilityForCurrentProfile("11") == 0) {
                        setOffersForCarousel();
                    }

                    if (result) {
                        mHandler.post(() -> {
                            if (getActivity() != null) {
                                getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                                displayTargetedOfferData(getView());
                            }
                        });

                    } else {
                        // The description is looked up as a string key. Without one, the generic
                        // load error text is used.
                        final String message = errorMessage != null ? getString(errorMessage)
                                : getString("failed_to_load_data");
                        mHandler.post(() -> displayErrorDialog(message));

                    }
                    if (countRefreshingApi==4) {
                        countRefreshingApi =0;
                        hideProgressBar();
                        isRefreshing=false;
                    }
                    // The bar is hidden after every offers response, also during a refresh.
                    hideProgressBar();
                    LoaderManager loaderManager = LoaderManager.getInstance(AccountStatusFragment.this);
                    // Destroyed so that a later initLoader(3), for example after a mark-offer
                    // answer, sends a new request.
                    loaderManager.destroyLoader(3);
                }

                @Override
                public void onLoaderReset(androidx.loader.content.Loader<JSONObject> loader) {

                }
            };

    /**
     * Button handlers for the offer cards. Positions index mTargetedOffers, which must match the
     * list the adapter shows.
     */
    private final TargetedOffersAdapter.Listener mTargetedOffersListener = new TargetedOffersAdapter.Listener() {
        @Override
        public void onInterested(int position) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Targeted Offer Interested - Account Status")
                    .setAction("button_press")
                    .build());

            FirebaseLogHelper.buttonPressEventWithCategory("Status_Offer for you_interested", "Sostojba");
            FirebaseLogHelper.buttonPressEvent("Targeted Offer Interested - Account Status");

            final TargetedOffer targetedOffer;
            try {
                targetedOffer = mTargetedOffers.get(position);
                // Offers that are not an ADDON with a BPO are answered with "0" at once. ADDON
                // offers go through the options lookup and the activation instead.
                if (!(targetedOffer.offerType != null
                        && targetedOffer.offerType.equalsIgnoreCase(TargetedOffer.ADDON)
                        && targetedOffer.offerBPO != null)) {
                    markOfferSeen(targetedOffer, String.valueOf(0));
                    return;
                }
                FirebaseLogHelper.buttonPressEventWithCategory("Banner_upsell_Activate", "Sostojba");
                getServicesAndCheckForOffer(targetedOffer);
            } catch (Exception e) {
            }


        }

        @Override
        public void onNotInterested(int position) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Targeted Offer Not Interested - Account Status")
                    .setAction("button_press")
                    .build());

            FirebaseLogHelper.buttonPressEvent("Targeted Offer Not Interested - Account Status");
            FirebaseLogHelper.buttonPressEventWithCategory("Status_Offer for you_not interested", "Sostojba");

            try {
                final TargetedOffer targetedOffer = mTargetedOffers.get(position);
                if (targetedOffer.offerType != null
                        && targetedOffer.offerType.equalsIgnoreCase(TargetedOffer.ADDON)) {
                    FirebaseLogHelper.buttonPressEventWithCategory("Banner_upsell_Not interested", "Sostojba");
                }
                // Every not-interested tap is sent as "1", whether or not the offer is an ADDON.
                markOfferSeen(targetedOffer, String.valueOf(1));
            } catch (Exception e) {
            }
        }

        @Override
        public void onDetailsOffer(int position) {
            // No try here, unlike the other two handlers, so the position must be valid.
            final TargetedOffer targetedOffer = mTargetedOffers.get(position);
            if(targetedOffer.offerType !=null && targetedOffer.offerType.equalsIgnoreCase(TargetedOffer.ADDON)){
                FirebaseLogHelper.buttonPressEventWithCategory("Banner_upsell_Screen", "Sostojba");
            }

            openTargetedOffersFragment(targetedOffer);
        }
    };

    /**
     * Vault tariff callbacks, started by the status parse when the response has a vault. They
     * decide whether the vault arc shows milestones.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderVaultTariffCallback =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                @Override
                public androidx.loader.content.Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("msisdn", App.getApplication().getCurrentMsisdn());
                        params.put("language", App.getApplication().getLocale());
                        params.put("channel", JsonUtils.CHANNEL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return new HttpsAsyncTaskLoader(getActivity(),
                            "https://www.operator.example/mcarev3/api/api/ecare/checkVaultTariff", params);
                }

                @Override
                public void onLoadFinished(androidx.loader.content.Loader<JSONObject> loader, JSONObject data) {
                    try {
                        ReturnInfo info = JsonUtils.extractReturnInfo(data);

                        // A non-OK answer turns milestones off and returns without destroying
                        // loader 7, so the next initLoader(7) delivers this same answer again.
                        if (info.mReturnCode != ReturnInfo.RETURN_CODE_OK) {
                            App.getApplication().setmShowMilestones(false);
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).setOrderTrackingVisibility();
                                ((MainActivity) getActivity()).setNetflixVisibility();
                            }
                            return;
                        }
                        try {
                            Log.d("RESTORE", "mShowMilestones " + "data " + data);
                            JSONObject resultJSON = data.getJSONObject("CheckVaultTariff");
                            Log.d("RESTORE", "mShowMilestones " + resultJSON);
                            App.getApplication().setmShowMilestones(resultJSON.getBoolean("showmilestones"));
                            LoaderManager loaderManager = LoaderManager.getInstance(AccountStatusFragment.this);
                            loaderManager.destroyLoader(7);
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).refreshNetSefVisibility();
                            }
                            // The milestone flag is passed as isFromCurrentClick, so the info text
                            // and the more button appear only when milestones are on.
                            showVault(App.getApplication().ismShowMilestones());
                        } catch (JSONException e) {
                            // The JSONException path keeps loader 7 and skips the activity's
                            // visibility updates.
                            App.getApplication().setmShowMilestones(false);
                            e.printStackTrace();
                        }
                    } catch (JsonUtils.InvalidDataException e) {
                        e.printStackTrace();
                        App.getApplication().setmShowMilestones(false);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).setOrderTrackingVisibility();
                            ((MainActivity) getActivity()).setNetflixVisibility();
                        }
                    }


                }

                @Override
                public void onLoaderReset(androidx.loader.content.Loader<JSONObject> loader) {

                }
            };

    /**
     * Survey callbacks, started by checkForSurvey after a successful activation.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mSurveyLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                @Override
                public androidx.loader.content.Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                    final String surveyUrl = SurveyUtil.getSurveyUrl(
                            SurveyUtil.SurveyNumber.S51.toString());
                    // The request is built without a body, using the five-argument constructor
                    // with its last flag set to true.
                    return new HttpsAsyncTaskLoader(getActivity(), surveyUrl, null, null, true);
                }

                @Override
                public void onLoadFinished(androidx.loader.content.Loader<JSONObject> loader, JSONObject data) {
                    Log.d("Survey", "data:" + data);

                    if (data != null) {
                        final Survey survey = SurveyUtil.parseSurvey(data);
                        // The survey is shown only when there is no error, there is at least one
                        // question, it is not finished, and the host is MainActivity.
                        if (survey.error == null && survey.questions != null && !survey.questions.isEmpty() && !survey.finish && getActivity() instanceof MainActivity) {
                            final MainActivity mainActivity = (MainActivity) getActivity();
                            mainActivity.displaySurvey(survey);
                        }
                    }

                    LoaderManager loaderManager = LoaderManager.getInstance(AccountStatusFragment.this);
                    // Destroyed so that checkForSurvey can start the survey request again later.
                    loaderManager.destroyLoader(10);
                }

                @Override
                public void onLoaderReset(androidx.loader.content.Loader<JSONObject> loader) {

                }
            };

    // Checks whether a tariff change is allowed before opening the tariff change screen
    private final LoaderManager.LoaderCallbacks<JSONObject> mTariffsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                // Started by the tariff_change panel action. It sends only the number captured at
                // construction.
                @Override
                public androidx.loader.content.Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                    showProgressBar();
                    JSONObject params = new JSONObject();
                    try {
                        params.put("msisdn", mUserMsisdn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return new HttpsAsyncTaskLoader(getActivity(),
                            "https://www.operator.example/mcarev3/api/api/ecare/allowTC", params);
                }

                @Override
                public void onLoadFinished(androidx.loader.content.Loader<JSONObject> loader, JSONObject data) {
                    // When the fragment is detached the result is dropped, and loader 12 stays
                    // alive.
                    if (!isAdded()) {
                        return;
                    }
                    hideProgressBar();
                    boolean validResponse;
                    try {
                        validResponse = JsonUtils.extractReturnInfo(data).mReturnCode == ReturnInfo.RETURN_CODE_OK;
                    } catch (JsonUtils.InvalidDataException e) {
                        e.printStackTrace();
                        validResponse = false;
                    }

                    if (validResponse) {
                        try {
                            JSONObject resultJSON = data.getJSONObject("AllowTC");
                            if (resultJSON.getBoolean("allowTariffChange")) {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                                }
                                openChangeTariffFragment();
                            } else {
                                String message = getString("tariff_change_not_allowed");
                                if (resultJSON.has("statusMessage")) {
                                    // The server message is matched word for word. Any other text
                                    // keeps the generic "tariff_change_not_allowed" message.
                                    switch (resultJSON.getString("statusMessage")) {
                                        case "Tariff change was performed in last 30 days":
                                            message = getString("tariff_change_freeze_pop_up");
                                            break;
                                        case "Not available tariffs for this MSISDN":
                                            message = getString("tariff_change_highest_tariff");
                                            break;
                                        case "Subscriber has cb left less then 3 months":
                                            message = getString("tc_not_eligible");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), message)
                                        .show(getFragmentManager(), null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"),
                                getString("service_unavailable_northbound"))
                                .show(getFragmentManager(), null);
                    }

                    LoaderManager loaderManager = LoaderManager.getInstance(AccountStatusFragment.this);
                    // Destroyed so that the next panel click sends a new check.
                    loaderManager.destroyLoader(12);
                }

                @Override
                public void onLoaderReset(androidx.loader.content.Loader<JSONObject> loader) {

                }
            };

    /**
     * Leaves the arguments null, so onCreate falls back to App's BEN id and current number.
     */
    public static AccountStatusFragment newInstance() {
        AccountStatusFragment fragment = new AccountStatusFragment();
        return fragment;
    }

    /**
     * The "ben_id" and "msisdn" keys set here are read back in onCreate.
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnScrollChangedCallback or attaching throws. The tab menu
        // callback is optional.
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
        changeTabMenuCallback = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App application = App.getApplication();
        mTracker = application.getDefaultTracker();

        Bundle args = getArguments();
        if (args == null) {
            mBenId = application.getBenId();
            mMsisdn = application.getCurrentMsisdn();
        } else {
            mBenId = args.getString("ben_id");
            // "msisdn" is used when present, and "current_msisdn" is the fallback key.
            mMsisdn = args.getString("msisdn", args.getString("current_msisdn"));
        }

        Ben ben = application.getBen();
        if (ben != null)
            msisdns = ben.mMsisdns;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the layout parameters of the root element are not applied.
        // The fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.account_status_layout, null, false);

        dummy_image_view = view.findViewById(R.id.dummy_image_view);
        dummy_image_view2 = view.findViewById(R.id.dummy_image_view2);

        if (getActivity() != null) {
            // Null when the fragment has no activity yet. onResume guards its use with a try.
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }


        DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.getDefault());
        symbol.setDecimalSeparator('.');
        df = new DecimalFormat("#######.##", symbol);

        // Must run before the visibility calls below, which use the fields it assigns.
        initLayoutComponents(view);

        mApplication = App.getApplication();
        // Every new view starts with the short bundle list.
        mApplication.setAccountStatusBundlesExpanded(false);
        profileType = mApplication.getProfileType();

        // The returned visibility constant is applied as it is.
        mLinearLayoutBasicTariff.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.7"));

        mCreditStatusBasicTariffInfoLayout.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.7"));


        mLinearLayoutSpecialTariff.setVisibility(View.GONE);

        if (profileType.equals(ProfileType.PREPAID)) {

            // The combined credit and unbilled row is hidden for both profile types.
            mLinearLayoutActualCreditStatus.setVisibility(View.GONE);
            creditStatusLayout.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.6"));
            statusCreditStringTextView.setText(getString("txt_credit_balance"));

            String string_text = getString("prp_validity_msg_info");
            statusCardStringTextView.setText(string_text);

            TextView textView = rechargeView.findViewById(R.id.button_text_view);
            textView.setText(getString("recharge"));

        } else {

            mLinearLayoutActualCreditStatus.setVisibility(View.GONE);
            mTextViewActualCreditStatusUnbilledAmountTitle.setText(getString("txt_account_status_unbilled_amount"));

            mTextViewUnbilledAmountDescription.setVisibility(mApplication.getMenuItemVisibilityForCurrentProfile("1.2"));
            mTextViewUnbilledAmountDescription.setText(getString("unbilled_amount_description"));
        }

        titleTextView = view.findViewById(R.id.textViewHeaderTitle);
        titleTextView.setText(getString("txt_my_profile_tariff_name"));

        TextView basicTariffTextView = view.findViewById(R.id.textView_account_status_prepaid_basic_tariff_title);
        basicTariffTextView.setText(getString("txt_my_profile_tariff_name"));

        TextView specialTariffTextView = view.findViewById(R.id.textView_account_status_prepaid_special_tariffs_title);
        specialTariffTextView.setText(getString("txt_account_status_special_tariffs_title"));

        mMoreBundlesRelativeLayout = view.findViewById(R.id.layout_more_bundles);
        mMoreBundlesTextView = view.findViewById(R.id.text_view_more_bundles);
        mMoreBundlesImageView = view.findViewById(R.id.image_view_more_bundles);
        mMoreBundlesTextView.setText(getString("more_txt_button").toLowerCase());
        Log.d("AccountStatusButton", "more first");


        // The same App instance as above, under another name.
        App application = App.getApplication();
        openAmountContainer.setVisibility(application.getMenuItemVisibilityForCurrentProfile("2.1"));
        makePaymentContainer.setVisibility(application.getMenuItemVisibilityForCurrentProfile("2.2"));

        // Menu item "1.9" set to GONE overrides "2.1" and "2.2" and hides both rows.
        if (application.getMenuItemVisibilityForCurrentProfile("1.9") == View.GONE) {
            openAmountContainer.setVisibility(View.GONE);
            makePaymentContainer.setVisibility(View.GONE);
        }


        LightTextView openAmountTextView = view.findViewById(R.id.open_amount_text);
        openAmountTextView.setText(String.format("%s", getString("open_amount")));

        TextView payTextView = makePaymentContainer.findViewById(R.id.button_text_view);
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

        this.toolTipRelativeLayout = view.findViewById(R.id.tooltip_layout);

        mTextViewUnbilledAmount.setPaintFlags(mTextViewUnbilledAmount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTextViewUnbilledAmountDescription.setPaintFlags(mTextViewUnbilledAmountDescription.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Themes other than "DARK_THEME" get the light tooltip color.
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
            // A second tap while a tooltip is open does nothing, and scrolling closes the tooltip.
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

        swipe_refresh_account_status = view.findViewById(R.id.swipe_refresh_account_status);

        swipe_refresh_account_status.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.lava_transparent));
        swipe_refresh_account_status.setColorSchemeColors(getResources().getColor(R.color.lava_transparent));

        // hide the default refresh indicator circle
        try {
            // Reads a private field of SwipeRefreshLayout by name. If the library renames it, the
            // exception is printed and the indicator circle stays visible.
            Field f = swipe_refresh_account_status.getClass().getDeclaredField("mCircleView");
            f.setAccessible(true);
            ImageView img = (ImageView) f.get(swipe_refresh_account_status);
            img.setAlpha(0F);
        } catch (Exception e) {
            e.printStackTrace();
        }

        swipe_refresh_account_status.setOnRefreshListener(
                () -> {
                    setupDigitalTechnician(view);
                    isRefreshing = true;
                    // The counter restarts at 0 so that the four answers of this refresh reach 4.
                    // setRefreshing(false) hides the swipe spinner at once, and the activity
                    // progress bar is shown instead.
                    countRefreshingApi = 0;
                    swipe_refresh_account_status.setRefreshing(false);
                    // Loader 0 is destroyed after each response, so this starts a new status
                    // request unless one is still running.
                    LoaderManager.getInstance(this).initLoader(0, getArguments(), mLoaderAccountStatusCallback);
                }
        );


        // The adapter receives the current list and map instances. Replacing either field later
        // requires a call to setData.
        mTargetedOffersAdapter = new TargetedOffersAdapter(App.getApplication(), getActivity(), mTargetedOffersListener, mTargetedOffers, mMarkedOfferIds);
        offerseRcycleView = view.findViewById(R.id.targeted_offers_list);
        targeted_offers_list_layout = view.findViewById(R.id.targeted_offers_list_layout);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        offerseRcycleView.setLayoutManager(linearLayoutManager);
        // PagerSnapHelper makes a fling stop on one offer card at a time.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(offerseRcycleView);

        offerseRcycleView.setAdapter(mTargetedOffersAdapter);

        offerseRcycleView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                FirebaseLogHelper.eventStatusEventWithCategory("Status_Offer for you_scroll", "Sostojba");
                // Returning false lets the RecyclerView handle the fling normally. The listener
                // only logs it.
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

        // Runs last, after all views exist. onResume draws the restored data through
        // showRestoredData.
        restoreSavedState(savedInstanceState);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Themes other than the two named leave the night mode unchanged.
        String theme = App.getApplication().getApplicationTheme();
        if (theme.equals("LIGHT_THEME")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (theme.equals("DARK_THEME")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports position 0,0 to the host each time the screen resumes.
        mCallback.onScrollListener(mainScrollView, 0, 0);

        mTracker.setScreenName("Account Status Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        try {
            // The whole block sits in a try because locationManager is null when the view was
            // created without an activity.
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
        // A fresh load runs when no bundles are on screen or when App's refresh-from-vault flag is
        // set. Otherwise the restored fields are redrawn.
        if (accountStatusBundles == null || App.getApplication().isRefreshAccountStatusFromVault()) {
            // A vault-triggered refresh does not repeat the location step.
            shouldVerifyPermissions = !App.getApplication().isRefreshAccountStatusFromVault();
            // A loader with id 0 exists only while a request runs, because its callback destroys
            // it. The bar is shown to cover that running request.
            if (LoaderManager.getInstance(this).getLoader(0) != null) {
                showProgressBar();
            }
            // load the information
            Log.d("AccountStatusAPi", "init loader account status callback");
            LoaderManager.getInstance(this).initLoader(0, getArguments(), mLoaderAccountStatusCallback);

            // Cleared, so the next resume without the flag redraws saved data.
            App.getApplication().setRefreshAccountStatusFromVault(false);
        } else {
            if (App.getApplication().isRefreshLastBillsAccount()) {
                // restartLoader forces a new bills request even though loader 1 may still hold an
                // older result.
                LoaderManager.getInstance(this).restartLoader(1, getArguments(), mLastBillsLoaderCallbacks);
                App.getApplication().setRefreshLastBillsAccount(false);
            }

            // Location is used only if a permission was already granted, and no prompt appears on
            // this path.
            verifyPermissionsWithoutRequest();
            showRestoredData(getView());
        }

        if (App.getApplication().isShowChooseBenBanDialog()) {
            Gson gson = new Gson();
            // The stored account is read as JSON with Gson. A null account, or one with a single
            // BEN, shows no dialog.
            Ban ban = gson.fromJson(App.getApplication().getAccountBanBenMsisdn(null), Ban.class);

            if (ban != null && ban.mBens != null && ban.mBens.size() > 1) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                }

                DialogFragment dialogFragment = BillInfoMakePaymentChooseBenBanFragmentDialog.create(true);
                if (getFragmentManager() != null) {
                    dialogFragment.show(getFragmentManager(), "makePaymentBenBanDialog");
                }
            }
            // The flag is cleared even when no dialog was shown.
            App.getApplication().setShowChooseBenBanDialog(false);
        }

        setupDigitalTechnician(getView());

    }

    @Override
    public void onPause() {
        // Pending posts, including parsed responses, popup checks and the delayed permission
        // request, are dropped when the fragment pauses.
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
        // Reset so that a refresh interrupted by a pause does not count stale answers later.
        countRefreshingApi = 0;
        super.onPause();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = getView();
		// Looked up from the root view, so the bar belongs to the activity layout and not to this
		// fragment's own layout.
		if(v != null) mProgressBar = v.getRootView().findViewById(R.id.progress_bar);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map and the set are stored as strings through SerializationUtils and read back with
        // matching converters in restoreSavedState.
        outState.putString("marked_offer_ids", SerializationUtils.serializeHashMap(mMarkedOfferIds));
        outState.putString("mark_offer_loaders",
                SerializationUtils.serializeHashSet(mActiveMarkOfferLoaderIds));
        outState.putInt("next_mark_offer_loader_id", mNextMarkOfferLoaderId);
        outState.putSerializable("account_status", mAccountStatus);
        outState.putSerializable("free_usage", freeUsageArray);
        outState.putSerializable("paid_usage", paidUsageArray);
        outState.putSerializable("one_tme_charge", mOneTimeChargeArrayList);
        outState.putSerializable("account_status_bundles", accountStatusBundles);
        outState.putSerializable("targeted_offers", mTargetedOffers);
        outState.putSerializable("bills", mBills);
        if (firstName != null) {
            outState.putString("first_name", firstName.trim());
        }
        outState.putString("background_image_url", backgroundImage);
        outState.putString("open_ammount", mOpenAmount);
        outState.putDouble("one_time_installment_charges",
                mOneTimeInstallmentChargesTotal);
        outState.putBoolean("isPayNowClicked", isPayNowClicked);
        outState.putSerializable("one_time_installment_array_charges", mOneTimeInstallmentChargesArrayList);
        outState.putSerializable("one_time_installment_amount_array_charges", mOneTimeInstallmentChargesAmountArrayList);
        outState.putString("greeting", greeting);
        outState.putString("weather_icon", weather_icon);
        outState.putString("weather_msg", weather_msg);
        // Saved only when non-null. restoreSavedState then leaves the field as it is.
        if (mSpecialTariffList != null) {
            outState.putSerializable("special_tariff", mSpecialTariffList);
        }


        outState.putString("due_date", dueDate);
        outState.putString("profileStatus", profileStatus);
        outState.putString("tariff", tariff);

        if (vault != null) {
            outState.putSerializable("vault", vault);
        }
    }

    /* END SECTION: Panel View Setup */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
            case 1:
                // Codes 0 and 1 are the target codes of the error, success and last-bills dialogs.
                // Each of these dialogs restarts the last-bills request when it closes with result
                // code 0.
                if (resultCode == 0) {
                    LoaderManager.getInstance(this).restartLoader(1, null, mLastBillsLoaderCallbacks);
                }
                break;

            case 4:
            case 5:
                // Codes 4 and 5 belong to the overdue dialog and the promo dialogs. Closing any of
                // them continues with the location step.
                verifyPermissions();
                break;

            case 7:
                if (resultCode == 0 && optionToActivate != null) {
                    Bundle optionsActivationLoaderBundle = new Bundle();
                    optionsActivationLoaderBundle.putString("optionID", optionToActivate.id);
                    // The status sent is the opposite of the option's current status, so an
                    // inactive option is switched on.
                    optionsActivationLoaderBundle.putBoolean("status", !optionToActivate.status);
                    // Charge is true unless the price is null, "0" or the text N\A, compared
                    // without regard to case.
                    optionsActivationLoaderBundle.putBoolean("charge", optionToActivate.price != null
                            && !optionToActivate.price.equalsIgnoreCase("0")
                            && !optionToActivate.price.equalsIgnoreCase("N\\A"));
                    optionsActivationLoaderBundle.putString("type", optionToActivate.type);
                    optionsActivationLoaderBundle.putString("optionName", optionToActivate.name);
                    optionsActivationLoaderBundle.putBoolean("shouldEnable", true);
                    optionsActivationLoaderBundle.putBoolean("isOffer", true);
                    // The offer id comes from offerToSearch, which was set when the options lookup
                    // for the offer started.
                    optionsActivationLoaderBundle.putString("offerId", offerToSearch.id);

                    ServiceActivationCallback callback = new ServiceActivationCallback(getActivity(),
                            LoaderManager.getInstance(this), mServiceListener, true,
                            Utils.getCategoryType(optionToActivate.categoryName, optionToActivate.name));

                    showProgressBar();

                    // initLoader reuses loader 4 while it exists. mServiceListener destroys it
                    // after each result.
                    LoaderManager.getInstance(this).initLoader(4,
                            optionsActivationLoaderBundle, callback);
                }
                break;

            case 9:
                // Passing true skips the direct marketing branch, so the next popup in the chain
                // can be shown.
                checkForPopups(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 6:
                // Both location permissions must be granted. "network" is the value of
                // LocationManager.NETWORK_PROVIDER.
                if (getContext() != null && ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.i("WEATHER", "requested location updates");
                    if (locationManager.getAllProviders().contains("network")) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    }
                }
                break;
        }
    }

    private void setupDigitalTechnician(View view) {
        //Digital Technician
        boolean show = false;
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            show = mainActivity.isDigitalTechnicianVisible("1.12");
        }
        // The activity decides the visibility for menu item "1.12". Without a MainActivity host
        // the banner is hidden.
        view.findViewById(R.id.digital_technician_banner_layout).setVisibility(
                show ? View.VISIBLE : View.GONE);

        ImageView imageView = view.findViewById(R.id.digital_technician_banner_image_view);

        String url = getString("cem_banner_image");
        // A blank image URL leaves the image view unchanged.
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
            // Visibility comes from menu item "1.11". An empty image key leaves the image
            // unloaded, while the click handler is still set.
            relativeLayout.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("1.11"));
            ImageView imageView = view.findViewById(R.id.cover_benefit_image_view);

            String imageUrl = getString("cover_card_image");

            if (!imageUrl.isEmpty()) {
                Picasso.get().load(imageUrl).into(imageView);
            }

            imageView.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();

                    // The template has three placeholders, filled in order with the subscriber id,
                    // the number and the locale.
                    String linkUrl = getString("cover_card_link") + "?SUBID=%s&MSISDN=%s&lan=%s";
                    String msisdn = App.getApplication().getCurrentMsisdn();
                    // convert the local number prefix to the international form
                    if (msisdn.startsWith("07")) {
                        // Only the first "07" is replaced, so "07" followed by seven digits
                        // becomes "3897" followed by the same digits. Numbers without that prefix
                        // are sent unchanged.
                        msisdn = msisdn.replaceFirst("07", "3897");
                    }
                    String url = String.format(linkUrl, App.getApplication().getSubscriberId(), msisdn, App.getApplication().getLocale());
                    mainActivity.openWebViewFragment(url);
                }
            });
        }
    }

    private void calculateGreeting() {
        Log.d("weather", "errror calculate greeting ");

        Calendar cal = Calendar.getInstance();
        int hours = cal.get(Calendar.HOUR_OF_DAY);

        // This local variable hides the greeting field, so the clock fallback does not change the
        // saved greeting.
        String greeting = "";
        // Hours 19 to 23 and 0 to 4 are night, 11 to 18 are day, and 5 to 10 are morning. At 10:59
        // the hour is 10, so the morning text is used.
        if (hours > 18 || hours < 5) {
            greeting = getString("header_greeting_night");
        } else {
            if (hours > 10) {
                greeting = getString("header_greeting_day");
            } else {
                greeting = getString("header_greeting_morning");
            }
        }


        if (firstName != null) {
            firstName = firstName.trim();
        } else {
            firstName = "";
        }

        // The first name goes on a second line. A null name shows as empty.
        greetingUserTextView.setText(String.format("%s" + "\n" + "%s", greeting, firstName));

    }

	private void initLayoutComponents(View view){

		mLinearLayoutBasicTariff = view.findViewById(R.id.linear_layout_account_status_prepaid_basic_tariff);
		mCreditStatusBasicTariffInfoLayout = view.findViewById(R.id.account_credit_status_prepaid_basic_tariff_layout);
		LinearLayout mCreditStatusBasicTariffInfoLayoutRecharge = view.findViewById(R.id.recharge_credit_status_prepaid_basic_layout);
		// The recharge row inside the prepaid tariff block is always hidden.
		mCreditStatusBasicTariffInfoLayoutRecharge.setVisibility(View.GONE);
		mLinearLayoutSpecialTariff = view.findViewById(R.id.linear_layout_account_status_prepaid_special_tariffs);
		mLinearLayoutSpecialTariffHeader = view.findViewById(R.id.linear_layout_account_status_prepaid_special_tariffs_header);
		mLinearLayoutSpecialTariffHeader.setVisibility(View.GONE);
		mTextViewUnbilledAmountDescription = view.findViewById(R.id.textView_account_status_amount_description);
		mTextViewActualCreditStatusUnbilledAmountTitle = view.findViewById(R.id.textView_actual_credit_and_unbilled_status_title);
		mLinearLayoutActualCreditStatus = view.findViewById(R.id.linear_layout_actual_credit_and_unbilled_status);
		mTextViewUnbilledAmount = view.findViewById(R.id.textView_account_status_amount);
		mTextViewBasicTariffName = view.findViewById(R.id.textView_account_status_prepaid_basic_tariff_name);
		mTextViewBasicTariffMsisdn = view.findViewById(R.id.textView_account_status_prepaid_basic_tariff_msisdn);
		
		mLinearLayoutBundlesContainer = view.findViewById(R.id.bundles_container);
		mLinearLayoutBundlesMoreLayout = view.findViewById(R.id.bundles_more_layout);
		LayoutTransition layoutTransition = new LayoutTransition();
		layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
		layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
		layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		layoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		// The transition is set only when the layout has none from XML. Either way CHANGING is
		// then enabled, which animates size changes inside the layout.
		if (mLinearLayoutBundlesMoreLayout.getLayoutTransition() == null)mLinearLayoutBundlesMoreLayout.setLayoutTransition(layoutTransition);
		mLinearLayoutBundlesMoreLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		
		openAmountContainer = view.findViewById(R.id.open_amount_container);
		makePaymentContainer = view.findViewById(R.id.make_payment_container);
		
		statusCreditStringTextView = view.findViewById(R.id.status_credit_string_text_view);
		statusCreditAmountTextView = view.findViewById(R.id.status_credit_amount_text_view);
		
		statusCardStringTextView = view.findViewById(R.id.status_card_string_text_view);
		statusCardAmountTextView = view.findViewById(R.id.status_card_amount_text_view);
		
		rechargeView = view.findViewById(R.id.recharge_button);
		
		creditStatusLayout = view.findViewById(R.id.credit_status_layout);
		
		greetingUserTextView = view.findViewById(R.id.greeting_user);
		weatherImageView = view.findViewById(R.id.weather_image_view);
		
		mainScrollView = view.findViewById(R.id.scroll_view_account_status);

		yourBillMonthTextView = view.findViewById(R.id.your_bill_month_text_view);
		
		openAmountTextView = (TextView) view.findViewById(R.id.open_amount_field);
		
		one_time_installment_charges_container = view.findViewById(R.id.one_time_installment_charges_container);
		// Hidden until a status response contains installments.
		one_time_installment_charges_container.setVisibility(View.GONE);

		mLinearLayoutActualCreditStatus.setOnClickListener(v -> {
            FirebaseLogHelper.buttonPressEventWithCategory("Status_Unbilled amount", "Sostojba");
            openAccountDetailedChooseFragment(false);
        });
		
		one_time_installment_charges_container.setOnClickListener(v -> {
            FirebaseLogHelper.buttonPressEventWithCategory("Status_Unbilled amount_installments", "Sostojba");
            openAccountDetailedChooseFragment(true);
        });
		
		num_status_layout_post = view.findViewById(R.id.num_status_layout_post);
		status_dot_view = view.findViewById(R.id.status_dot_view);
		status_text_view = view.findViewById(R.id.status_text_view);
		status_description_text_view = view.findViewById(R.id.status_description_text_view);
		
		num_status_layout_prepaid = view.findViewById(R.id.num_status_layout_prepaid);
		status_dot_view_prepaid = view.findViewById(R.id.status_dot_view_prepaid);
		status_text_view_prepaid = view.findViewById(R.id.status_text_view_prepaid);
		status_description_text_view_prepaid = view.findViewById(R.id.status_description_text_view_prepaid);

		vault_bundle_layout = view.findViewById(R.id.vault_bundle_layout);
		vault_bundle_name_text_view = view.findViewById(R.id.vault_bundle_name_text_view);
		vault_bundle_description_text_view = view.findViewById(R.id.vault_bundle_description_text_view);
        available_amount_text_view = view.findViewById(R.id.available_amount_text_view);
		available_text_view = view.findViewById(R.id.available_text_view);
		info_for_netsef_text_view = view.findViewById(R.id.info_for_netsef_text_view);
		net_sef_more_button = view.findViewById(R.id.net_sef_more_button);
		max_text_view = view.findViewById(R.id.max_text_view);
		min_text_view = view.findViewById(R.id.min_text_view);
		vault_clickable_view = view.findViewById(R.id.vault_clickable_view);
		seekArc = view.findViewById(R.id.seekArc);
		// The arc starts at -2 and sweeps 182, and its maximum of 100 matches the percentage
		// computed in showVault.
		seekArc.setTouchInSide(false);
		seekArc.setStartAngle(-2);
		seekArc.setSweepAngle(182);
		seekArc.setMax(100);
	}

    /**
     * Returns null when milestones are off, when the JSON text cannot be parsed, or when it has no
     * entry for this maximum. The key is "forMaxVault" followed by maxValue, so a maximum of "20"
     * reads "forMaxVault20".
     */
    private VaultMilestone parseMilestones(String maxValue) {

        VaultMilestone milestone = null;

        Log.d("VAULT", "parseMilestones maxValue " + maxValue);

        if (App.getApplication().ismShowMilestones()) {
            try {
                JSONObject jsonAllMilestones = new JSONObject(getString("vault_milestones_scale"));
                Log.d("VAULT", "parseMilestones jsonAllMilestones " + jsonAllMilestones);
                Gson gson = new Gson();
                milestone = gson.fromJson(jsonAllMilestones.getString("forMaxVault" + maxValue),
                        VaultMilestone.class);
            } catch (Exception e) {
                Log.e("VAULT", "parseMilestones Exception ", e);
            }
        }

        return milestone;
    }

    /**
     * The image key must resolve to a non-empty value without "missing", and menu item "9.15" must
     * be visible. The profile must not be one of the three business types, unless its tariff
     * equals the text of "get_employee_from_BB".
     */
    private boolean shouldShowEsgOptionBanner() {
        String image = App.getApplication().getString("promo_banner_popup_img_esg");

        return !image.isEmpty()
                && !image.contains("missing")
                && App.getApplication().getMenuItemVisibilityForCurrentProfile("9.15") == View.VISIBLE
                && ((App.getApplication().getProfileType() != ProfileType.BUSINESS_ADVANCED
                && App.getApplication().getProfileType() != ProfileType.BUSINESS_BASIC
                && App.getApplication().getProfileType() != ProfileType.BUSINESS_MASTER)
                || (!tariff.isEmpty() && tariff.equalsIgnoreCase(getString("get_employee_from_BB"))));
    }

    /**
     * Only for prepaid profiles, and only when "popup_free_gb_prepaid" resolves to usable text.
     * checkForPopups also checks that this popup was not shown before.
     */
    private boolean shouldShowERechargeDialog() {
        String message = getString("popup_free_gb_prepaid");
        return mApplication.getProfileType() == ProfileType.PREPAID && !message.isEmpty()
                && !message.contains("missing");
    }

    /**
     * Starts loader 5 for the "available" options. initLoader reuses an earlier loader that still
     * exists, because the callback destroys it only after success.
     */
    private void getServicesAndCheckForOffer(TargetedOffer offer) {
        offerToSearch = offer;
        Bundle optionsLoaderBundle = new Bundle();
        optionsLoaderBundle.putString("tag", "available");
        LoaderManager.getInstance(this).initLoader(5, optionsLoaderBundle, mServicesLoaderCallbacks);
    }

    /**
     * The dialog targets this fragment with code 7, so confirming leads to onActivityResult, which
     * starts the activation with optionToActivate.
     */
    private void targetedOfferFound(Option option) {
        FirebaseLogHelper.PurchasingOfServicesType type =
                Utils.getCategoryType(option.categoryName, option.name);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        ChoiseDialog dialog = ChoiseDialog.createPackageIYesNoDialog(App.getApplication(),
                option.name, getString("activate_service_title"),
                String.format(getString("activate_service_info"), option.name, option.price, option.validityType),
                option.id, true, true, option.termsOfUseKey, type);
        dialog.setTargetFragment(this, 7);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * One tab per page, each with a custom view. The selected tab's indicator is red and the
     * others are gray, and the first tab is highlighted at start.
     */
    private void setupOffersCarouselView(View view) {
        LinearLayout carouselContainer = view.findViewById(R.id.offersCarouselLayout);
        ViewPager2 carousel = view.findViewById(R.id.offersViewPager);
        TabLayout tabLayout = view.findViewById(R.id.offersTabLayout);

        // An existing list is kept, so its content survives a new view.
        if (bannerOffers == null) {
            bannerOffers = new ArrayList<>();
        }
        offersCarouselAdapter = new OffersCarouselAdapter(this, bannerOffers);
        carousel.setAdapter(offersCarouselAdapter);

        new TabLayoutMediator(tabLayout, carousel, (tab, position) -> {
            View customView = LayoutInflater.from(getContext()).inflate(R.layout.custom_carousel_tab, null);
            tab.setCustomView(customView);
        }).attach();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTabIndicatorColor(tab, R.color.lava_red);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTabIndicatorColor(tab, R.color.lava_gray);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        highlightFirstTab(tabLayout);
        carouselContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Targeted offers come first and the configured banners follow. A null or empty offer list
     * adds nothing, and App receives the offers only when there are some.
     */
    private void setOffersForCarousel() {
        if (bannerOffers == null) return;
        bannerOffers.clear();

        if (mTargetedOffers != null && !mTargetedOffers.isEmpty()) {
            bannerOffers.addAll(mTargetedOffers);
            App.getApplication().setTargetedOffers(mTargetedOffers);
        }

        setBannerOffers();
    }

    private void setBannerOffers() {
        Map<String, BannerOffer> itemMapOffer = getCarouselMenuItemOffer();

        // Order follows App's list of dynamic items under "11". Ids without an entry in the map
        // are skipped.
        for (String itemId : App.getApplication().enumerateCarouselFromDynamicItemsForParent("11")) {
            BannerOffer offer = itemMapOffer.get(itemId);
            if (offer != null) {
                bannerOffers.add(offer);
            }
        }

        if (offersCarouselAdapter != null) {
            offersCarouselAdapter.updateItems(bannerOffers);
            offersCarouselAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Banners keyed by menu id. The third argument is always an image key; web banners add a link
     * key as the second argument and screen banners a text key as the first. Ids "11.15" to
     * "11.19" exist only when App reports the number as fixed.
     */
    private Map<String, BannerOffer> getCarouselMenuItemOffer(){
        Map<String, BannerOffer> itemOfferMap = new HashMap<>();

        itemOfferMap.put("11.1", new BannerOffer("", "", "banner_paketi_1_image"));
        itemOfferMap.put("11.2", new BannerOffer("", "", "banner_paketi_2_image"));
        itemOfferMap.put("11.3", new BannerOffer("", "", "banner_paketi_3_image"));
        itemOfferMap.put("11.4", new BannerOffer("", "", "banner_paketi_4_image"));

        itemOfferMap.put("11.5", new BannerOffer("", "banner_to_web_1_link", "banner_to_web_1_image"));
        itemOfferMap.put("11.6", new BannerOffer("", "banner_to_web_2_link", "banner_to_web_2_image"));
        itemOfferMap.put("11.7", new BannerOffer("", "banner_to_web_3_link", "banner_to_web_3_image"));
        itemOfferMap.put("11.8", new BannerOffer("", "banner_to_web_4_link", "banner_to_web_4_image"));
        itemOfferMap.put("11.9", new BannerOffer("", "banner_to_web_5_link", "banner_to_web_5_image"));

        itemOfferMap.put("11.10", new BannerOffer("banner_to_screen_1_text","", "banner_to_screen_1_image"));
        itemOfferMap.put("11.11", new BannerOffer("banner_to_screen_2_text","", "banner_to_screen_2_image"));
        itemOfferMap.put("11.12", new BannerOffer("banner_to_screen_3_text","", "banner_to_screen_3_image"));
        itemOfferMap.put("11.13", new BannerOffer("banner_to_screen_4_text","", "banner_to_screen_4_image"));
        itemOfferMap.put("11.14", new BannerOffer("banner_to_screen_5_text","", "banner_to_screen_5_image"));

        if (App.getApplication().isMsisdnFixed()) {
            itemOfferMap.put("11.15", new BannerOffer("","", "banner_fixed_paketi_1_image"));
            itemOfferMap.put("11.16", new BannerOffer("","banner_fixed_to_web_1_link", "banner_fixed_to_web_1_image"));
            itemOfferMap.put("11.17", new BannerOffer("","banner_fixed_to_web_2_link", "banner_fixed_to_web_2_image"));
            itemOfferMap.put("11.18", new BannerOffer("","banner_fixed_to_web_3_link", "banner_fixed_to_web_3_image"));
            itemOfferMap.put("11.19", new BannerOffer("","banner_fixed_to_web_4_link", "banner_fixed_to_web_4_image"));
        }

        return itemOfferMap;
    }

    private void updateTabIndicatorColor(TabLayout.Tab tab, int colorRes) {
        View customView = tab.getCustomView();
        if (customView != null) {
            View indicator = customView.findViewById(R.id.tabIndicator);
            // The custom tab view must contain tabIndicator, or findViewById returns null.
            indicator.setBackgroundColor(getResources().getColor(colorRes));
        }
    }

    private void highlightFirstTab(TabLayout tabLayout) {
        TabLayout.Tab firstTab = tabLayout.getTabAt(0);
        if (firstTab != null) {
            firstTab.select();
            updateTabIndicatorColor(firstTab, R.color.lava_red);
        }
    }

    /* BEGIN SECTION: Panel View Setup */

    private void setupPanelView(View view) {
        ConstraintLayout panelLayout = view.findViewById(R.id.panelLayout);
        panelRecyclerView = view.findViewById(R.id.panelRecyclerView);

        actionMap = createActionMap();

        // The ViewModel is scoped to the activity, so its panel map is shared with any other user
        // of PanelViewModel in the same activity.
        panelViewModel = new ViewModelProvider(requireActivity()).get(PanelViewModel.class);

        // Builds the first list and also publishes the visible items to the ViewModel.
        ArrayList<PanelItem> items = getVisiblePanelItems();

        PanelAdapter adapter = new PanelAdapter(items, this::handlePanelItemClick);
        panelRecyclerView.setAdapter(adapter);

        setLayoutManager(items.size());

        // Later changes to the ViewModel map rebuild the list through updatePanelView. The
        // observer is tied to the view lifecycle and stops with the view.
        panelViewModel.getPanelItems().observe(getViewLifecycleOwner(), this::updatePanelView);
        panelLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Keys are matched as substrings of item titles in this insertion order. A title that contains
     * two keys runs the action of the earlier one.
     */
    private Map<String, Runnable> createActionMap() {
        Map<String, Runnable> map = new LinkedHashMap<>();
        map.put("net_Sef", this::openA1NetSefFragment);
        map.put("netflix", this::openNetflixFragment);
        map.put("my_profile", this::openSettingsFragment);
        map.put("balance", this::openBalanceFragment);

        map.put("top_up", () -> switchFragment(new RechargesMakeRechargeFragment(), R.id.navigation_bill));
        map.put("additional_package", () -> switchFragment(new PurchasingOfServicesFragment(), R.id.navigation_packages));
        map.put("credit_transfer", () -> switchFragment(new BillInfoPostToPreFragment(), R.id.navigation_credit));
        // Tariff change first asks the server, through loader 12, whether a change is allowed.
        map.put("tariff_change", () -> LoaderManager.getInstance(this)
                        .initLoader(12, null, mTariffsLoaderCallbacks));

        return map;
    }

    private void handlePanelItemClick(PanelItem item) {
        // A title that contains none of the keys does nothing.
        String title = item.getTitle();

        for (Map.Entry<String, Runnable> entry : actionMap.entrySet()) {
            if (title.contains(entry.getKey())) {
                entry.getValue().run();
                return;
            }
        }
    }

    private ArrayList<PanelItem> getVisiblePanelItems() {
        ArrayList<PanelItem> visibleItems = new ArrayList<>();
        Map<String, PanelItem> panelItemMap = new HashMap<>();

        // Without an activity the list is empty, and the ViewModel receives an empty map.
        if (getActivity() != null) {
            for (Map.Entry<String, PanelItem> entry : ((MainActivity) getActivity()).createPanelItems().entrySet()) {
                String menuItemId = entry.getKey();
                PanelItem item = entry.getValue();

                if (App.getApplication().getMenuItemVisibilityForCurrentProfile(menuItemId) == View.VISIBLE) {
                    visibleItems.add(item);
                    panelItemMap.put(menuItemId, item);
                }
            }
        }

        // Published before sorting. The map keeps items by menu id and has no order.
        panelViewModel.setPanelItems(panelItemMap);
        sortPanelItemsByIndex(visibleItems);
        return visibleItems;
    }

    private void updatePanelView(Map<String, PanelItem> updatedPanelItems) {
        // Skipped until setupPanelView has set the adapter.
        if (panelRecyclerView.getAdapter() != null) {
            ArrayList<PanelItem> visibleItems = new ArrayList<>();

            for (Map.Entry<String, PanelItem> entry : updatedPanelItems.entrySet()) {
                String menuItemId = entry.getKey();
                PanelItem item = entry.getValue();

                if (App.getApplication().getMenuItemVisibilityForCurrentProfile(menuItemId) == View.VISIBLE) {
                    visibleItems.add(item);
                }
            }

            sortPanelItemsByIndex(visibleItems);
            ((PanelAdapter) panelRecyclerView.getAdapter()).updateItems(visibleItems);
            setLayoutManager(visibleItems.size());
        }
    }

    private void sortPanelItemsByIndex(ArrayList<PanelItem> items) {
        // Sorted ascending by getIndex. Equal indexes keep their order, because Collections.sort
        // is stable.
        Collections.sort(items, new Comparator<PanelItem>() {
            @Override
            public int compare(PanelItem item1, PanelItem item2) {
                return Integer.compare(item1.getIndex(), item2.getIndex());
            }
        });
    }

    private void setLayoutManager(int itemCount) {
        // More than four items use two rows in the horizontal grid. Five items give rows of 3 and
        // 2, and four items give one row of 4.
        int spanCount = (itemCount > 4) ? 2 : 1;
        panelRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount, RecyclerView.HORIZONTAL, false));
    }

    private void switchFragment(Fragment fragment, Integer menuId) {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (menuId != null) {
                // The bottom menu item is selected before the fragment is switched. A null id
                // skips the selection.
                mainActivity.bottomNavigationMenuView().setSelectedItemId(menuId);
            }
            mainActivity.switchFragment(fragment);
        }
    }

private void loadDummyGifsIfNeeded() {

    // Runs only when menu item "1.1.2" is visible. Any failure is ignored and leaves the images
    // empty.
    if (App.getApplication().isMenuItemVisibleForCurrentProfile("1.1.2")) {
        /**
         * load dummy gif images, for now new year one
         */
        try {
            if (getContext() != null) {

                String greenGif = App.getApplication().getString("ny_full_android");
                // A value containing "missing" is replaced by a built-in address, the same marker
                // that other checks in this class treat as no value.
                if (greenGif.contains("missing")) {
                    greenGif = "https://media.example/snippets/videoFULL.gif";
                }

                Glide.with(getContext()).asGif().diskCacheStrategy(DiskCacheStrategy.ALL).load(greenGif).into(dummy_image_view);

                String backgroundGif = App.getApplication().getString("ny_background_android");
                if (backgroundGif.contains("missing")) {
                    backgroundGif = "https://media.example/snippets/videoBG.gif";
                }

                Glide.with(getContext()).asGif().diskCacheStrategy(DiskCacheStrategy.ALL).load(backgroundGif).into(dummy_image_view2);


            }  } catch (Exception ex) {
        }
    }
}

/**
 * Redraws the screen from fields after onResume found data. It sends no status request.
 */
private void showRestoredData(View view) {

    setBundlesHeader();
    if (!profileType.equals(ProfileType.PREPAID)) {
    } else {
        if (mSpecialTariffList != null) {
            addSpecialTarrifRows(mSpecialTariffList);
            statusCardAmountTextView.setText(String.format(getString("prp_validity_sim_untill_txt"), dueDate));
        }
    }
    // setBundles adds rows only to an empty container, which holds after the view was recreated.
    // Rows already present are left as they are.
    mLinearLayoutBundlesContainer.setVisibility(View.GONE);
    boolean flag=App.getApplication().areAccountStatusBundlesExpanded();
    if (flag) {
        Log.d("AccountStatusBundles", "called from api bundels expanded");
        mMoreBundlesTextView.setText(getString("less_txt").toLowerCase());
        setBundles(accountStatusBundles,false,false);
    } else {
        Log.d("AccountStatusBundles", "called from api bundels show only first");
        mMoreBundlesTextView.setText(getString("more_txt_button").toLowerCase());
        setBundles(accountStatusBundles,true,false);
    }



    setAccountStatusValues(mAccountStatus);
    if (getActivity() != null) {
        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
    }

    if (getView() != null) {

        getView().findViewById(R.id.scroll_view_account_status).setVisibility(View.VISIBLE);
    }

    // Only a non-empty installment list shows the container. Otherwise it stays hidden, as set in
    // initLayoutComponents.
    if (mOneTimeInstallmentChargesAmountArrayList != null && !mOneTimeInstallmentChargesAmountArrayList.isEmpty()) {
        one_time_installment_charges_container.setVisibility(View.VISIBLE);
        createOneTimeInstallments(mOneTimeInstallmentChargesAmountArrayList);
    }

    // displayData returns at once when no bills were restored.
    displayData();
    if (App.getApplication().getMenuItemVisibilityForCurrentProfile("11") == 0) {
        // Offers are reloaded only when the carousel is used, so setOffersForCarousel receives
        // current offers. restartLoader forces a new request.
        LoaderManager.getInstance(this).restartLoader(3, null, mTargetedOffersLoaderCallbacks);
    }

    if (greeting != null) {
        greetingUserTextView.setText(greeting);
    }

    if (weather_icon != null)
        weatherImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), WeatherUtil.getWeatherIcon(weather_icon), null));


    showAccountStatus(profileStatus);

    if(getActivity()!=null){
        ((MainActivity) getActivity()).refreshNetSefVisibility();
    }
    // Uses the same milestone flag as after the vault tariff check.
    showVault(App.getApplication().ismShowMilestones());
}

/**
 * The fields are assigned only after every bill was read, so a missing key leaves the previous
 * bills and open amount in place.
 */
private void parseResponse(JSONObject response) {
    try {

        ArrayList<Bill> billList;
        String openAmount;

        JSONObject billInfo = response.getJSONObject("BillInfo");
        openAmount = billInfo.getString("openAmount");


        billList = new ArrayList<>();
        JSONArray bills = billInfo.getJSONArray("Bill");
        for (int i = 0; i < bills.length(); i++) {

            JSONObject field = bills.getJSONObject(i);
            Bill bill = new Bill();
            bill.mBillId = field.getString("billID");
            bill.mBenId = field.getString("benID");
            bill.mInvoiceId = field.getString("invoiceId");
            bill.billAmount= field.getDouble("billAmount");
            bill.billOpenAmount=field.getDouble("billOpenAmount");
            // A "closed" status marks a bill as paid, ignoring case. Every other status counts as
            // unpaid.
            bill.mIsPaid = field.getString("status").equalsIgnoreCase("closed");
            bill.mIsPossibleToPay = field.getBoolean("isPossibleToPay");
            bill.mCycleRunMonth = field.getString("cycleRunMonth");
            bill.mCycleRunYear = field.getString("cycleRunYear");
            JsonUtils.parseDate(bill.mFromPeriod, field.getJSONObject("fromPeriod"));
            JsonUtils.parseDate(bill.mDueDateToPay, field.getJSONObject("dueDateToPay"));

            billList.add(bill);

        }


        mOpenAmount = openAmount;
        mBills = billList;

    } catch (JSONException e) {
        e.printStackTrace();
    }
}

/**
 * Parses weather data, header messages and weather icon
 */
private void parseWeatherData(JSONObject accountStatus) {
    try {

        if (accountStatus.has("header_msg")) {

            if (firstName != null) {
                firstName = firstName.trim();
            }
            greeting = String.format("%s\n%s", getString(accountStatus.getString("header_msg")), firstName);
            greetingUserTextView.setText(greeting);
        }
        Log.i("WEATHER", "weather_icon " + accountStatus.optString("weather_icon"));
        // An icon of "/", or no icon at all, clears the image and the saved icon key.
        if (accountStatus.has("weather_icon") && !accountStatus.getString("weather_icon").equals("/")) {
            weather_icon = accountStatus.getString("weather_icon");
            weatherImageView.setImageDrawable(getResources().getDrawable(WeatherUtil.getWeatherIcon(weather_icon)));
        } else {
            weather_icon = null;
            weatherImageView.setImageResource(android.R.color.transparent);
        }

    } catch (Exception i) {
        i.printStackTrace();
    }
}

/**
 * Fields absent from an offer keep TargetedOffer's defaults. A missing Offers array or a bad
 * element sets the list to null, which displayTargetedOfferData shows as the default offer.
 */
private void parseTargetedOffersResponse(JSONObject response) {
    JSONArray jsonArray;
    try {
        jsonArray = response.getJSONArray("Offers");
        ArrayList<TargetedOffer> targetedOffersArr = new ArrayList<>();

        for (int k = 0; k < jsonArray.length(); k++) {

            JSONObject currentOffer = jsonArray.getJSONObject(k);
            TargetedOffer currenTargetedOffer = new TargetedOffer();

            if (currentOffer.has("id"))
                currenTargetedOffer.id = currentOffer.getString("id");
            if (currentOffer.has("title"))
                currenTargetedOffer.name = currentOffer.getString("title");
            if (currentOffer.has("description"))
                currenTargetedOffer.description = currentOffer.getString("description");
            if (currentOffer.has("selected"))
                currenTargetedOffer.mSelected = currentOffer.getInt("selected");
            if (currentOffer.has("imageKey"))
                currenTargetedOffer.imageKey = currentOffer.getString("imageKey");
            if (currentOffer.has("offerType"))
                currenTargetedOffer.offerType = currentOffer.getString("offerType");
            if (currentOffer.has("offerBPO"))
                currenTargetedOffer.offerBPO = currentOffer.getString("offerBPO");
            if (currentOffer.has("offerName"))
                currenTargetedOffer.offerName = currentOffer.getString("offerName");

            targetedOffersArr.add(currenTargetedOffer);
        }
        mTargetedOffers = targetedOffersArr;
    } catch (JSONException e) {
        e.printStackTrace();
        mTargetedOffers = null;
    }
}

/**
 * Parses the profile info response for personal data of the user
 */
private void parseProfileInfoResponse(JSONObject response) {
    JSONArray jsonArray;
    try {
        App.getApplication().setShowDirectMarketing(false);
        ProfileInfo profileInfo = new ProfileInfo();
        if (response.has("ProfileInfo")) {
            JSONObject userInfoObject = response.getJSONObject("ProfileInfo");
            jsonArray = userInfoObject.getJSONArray("accountDetails");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objectAtCurrentIndex = jsonArray.getJSONObject(i);
                if (objectAtCurrentIndex.has("itemName") && objectAtCurrentIndex.has("itemValue")) {
                    ProfileInfo.ProfileInfoItem profileInfoItem = new ProfileInfo.ProfileInfoItem();
                    profileInfoItem.mName = objectAtCurrentIndex.has("itemName") ? objectAtCurrentIndex.getString("itemName") : "";
                    profileInfoItem.mValue = objectAtCurrentIndex.has("itemValue") ? objectAtCurrentIndex.getString("itemValue") : "";

                    // Items are recognised by their name key. The tariff item also fills the
                    // header title.
                    if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_tariff_name")) {
                        tariff = profileInfoItem.mValue;

                        String msisdn = null;
                        if (mMsisdn != null) {
                            // A value longer than nine characters without "+" gets a leading "+".
                            // An eleven-digit value becomes "+" plus those digits, and a
                            // nine-digit value stays unchanged.
                            if (mMsisdn.length() > 9 && !mMsisdn.contains("+")) {
                                msisdn = "+" + mMsisdn;
                            } else {
                                msisdn = mMsisdn;
                            }
                        } else {
                            msisdn = App.getApplication().getCurrentMsisdnWithPlus();
                        }
                        if (titleTariffTextView != null) {
                            titleTariffTextView.setText(tariff);
                            if (titleMsisdnTextView != null) {
                                titleMsisdnTextView.setText(msisdn);
                            }
                        } else {
                            // If the header views are not known yet, they are looked up from the
                            // fragment view, and the number click is wired at that point.
                            try {
                                View view = getView();
                                if (view != null) {
                                    titleTariffTextView = view.findViewById(R.id.textViewHeaderTitleTariff);
                                    titleTariffTextView.setText(tariff);
                                    titleMsisdnTextView = view.findViewById(R.id.textViewHeaderTitleMsisdn);
                                    titleMsisdnTextView.setText(msisdn);
                                    setClickActionToMsisdn();
                                }
                            } catch (Exception e) {
                                Log.d("ProfileInfo", "profile test view is try to get catch");
                            }
                        }
                    } else if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_name")) {
                        firstName = profileInfoItem.mValue;
                    } else if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_surname")) {
                        lastName = profileInfoItem.mValue;
                    } else if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_contract")) {
                        dueDate = profileInfoItem.mValue;
                        // The contract date also fills the prepaid validity text at once.
                        statusCardAmountTextView.setText(String.format(getString("prp_validity_sim_untill_txt"), dueDate));

                    } else if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_status")) {
                        profileStatus = profileInfoItem.mValue;
                    }
                    profileInfo.add(profileInfoItem);

                }
            }
            // App and the activity receive the parsed profile only when ProfileInfo was present.
            App.getApplication().setProfileInfo(profileInfo);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setProfileInfo(firstName, lastName, tariff);
            }
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
}

/**
 * Matching ignores case and works by substring. In every branch both status rows end up hidden.
 * The grace and suspended branches also set the status texts and hide the bundle list and its more
 * row.
 */
private void showAccountStatus(String status) {
    if (status != null) {
        if (App.getApplication().getProfileType().equals(ProfileType.PREPAID)) {
            if (status.toLowerCase().contains("grace")) {
                status_dot_view_prepaid.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.xml_orange_circle, null));
                status_text_view_prepaid.setText(getString("prepaid_grace"));
                status_description_text_view_prepaid.setText(getString("call_contact_center"));
                status_description_text_view_prepaid.setVisibility(View.GONE);
                num_status_layout_prepaid.setVisibility(View.GONE);
                mLinearLayoutBundlesContainer.setVisibility(View.GONE);
                mLinearLayoutBundlesMoreLayout.setVisibility(View.GONE);
                num_status_layout_post.setVisibility(View.GONE);
            } else {
                num_status_layout_prepaid.setVisibility(View.GONE);
            }


        } else {
            if (status.toLowerCase().contains("suspended")) {
                status_dot_view.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.xml_orange_circle, null));
                status_text_view.setText(getString("suspended"));
                status_description_text_view.setText(getString("call_contact_center"));
                status_description_text_view.setVisibility(View.GONE);
                num_status_layout_post.setVisibility(View.GONE);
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

private void displayData() {
    Log.d("BIlls", "bils are:");

    if (mBills == null) {
        return;
    }

    try {

        double opAmount = Double.valueOf(mOpenAmount);
        // An open amount of exactly 0 hides the pay button.
        if (opAmount == 0) {
            makePaymentContainer.setVisibility(View.GONE);
        }

        // Formatted with df, so "1234.50" gives "1234.5", followed by the lowercased text of key
        // "mkd". A non-numeric amount is shown as sent.
        openAmountTextView.setText(String.format(Locale.US, "%s %s", df.format(opAmount), getString("mkd").toLowerCase()));
    } catch (Exception e) {
        e.printStackTrace();
        openAmountTextView.setText(String.format(Locale.US, "%s %s", mOpenAmount, getString("mkd").toLowerCase()));
    }
    Log.d("BIlls", "mOpenAmount" + mOpenAmount);

    int numberOfUnpaidBills = 0;
    for (Bill b : mBills) {
        if (!b.mIsPaid) {
            numberOfUnpaidBills++;
        }
    }

    // The number of unpaid bills is passed to the host's tab menu.
    changeTabMenuCallback.onChangeTabMenuListener(numberOfUnpaidBills);


    // The first unpaid bill in list order supplies the month for the message, and the method
    // returns there.
    for (Bill b : mBills) {
        if (!b.mIsPaid) {
            yourBillMonthTextView.setText(String.format(getString("bill_notification_msg"),
                    getString(Utils.getMonthAsString(b.mCycleRunMonth))));
            return;
        }
    }

    // no unpaid bill: hide the open amount
    openAmountContainer.setVisibility(View.GONE);
}

private void displayTargetedOfferData(View rootView) {
    ImageView targetedOfferImageView = rootView.findViewById(R.id.targeted_offers_image);
    RelativeLayout targetedOffersLayout = rootView.findViewById(R.id.no_targeted_offers_layout);
    if (mTargetedOffers == null || mTargetedOffers.isEmpty()) {
        displayNoTargetedOffer(rootView);
    } else {
        mTargetedOffersAdapter.setData(mTargetedOffers, mMarkedOfferIds);
        mTargetedOffersAdapter.notifyDataSetChanged();
        // The page indicator is attached only when there is more than one offer.
        if (mTargetedOffers.size() > 1) {
            RecyclerViewIndicator indicator = rootView.findViewById(R.id.recyclerViewIndicator);
            indicator.setRecyclerView(offerseRcycleView);
            indicator.forceUpdateItemCount();
        }
        offerseRcycleView.setVisibility(View.VISIBLE);
        targeted_offers_list_layout.setVisibility(View.VISIBLE);
        targetedOffersLayout.setVisibility(View.GONE);
    }
}

private void displayNoTargetedOffer(View rootView) {
    if (rootView != null) {
        TextView noTargetedOffersTextView = rootView.findViewById(R.id.no_offers_text_view);
        LightTextView noTargetedOffersTextView1 = rootView.findViewById(R.id.no_offers_text_view1);
        // The fallback offer depends on the profile type. Its image is loaded only when imageKey
        // is not empty.
        TargetedOffer defaultTargetedOffer = Utils.getDefaultTargetedOfferForProfileType(App.getApplication());

        if (defaultTargetedOffer.imageKey != null && !defaultTargetedOffer.imageKey.isEmpty()) {
            Picasso.get().load(defaultTargetedOffer.imageKey).into((ImageView) rootView.findViewById(R.id.targeted_offers_image));
        }

        // Only the text before the first "." is shown on the second line. "First part. Second
        // part." shows "First part".
        String[] parts = defaultTargetedOffer.description.split("\\.");
        noTargetedOffersTextView.setText(defaultTargetedOffer.name);
        noTargetedOffersTextView1.setText(parts[0]);
        View targetedOffersButton = rootView.findViewById(R.id.open_targeted_offer_details_button);
        TextView textView = targetedOffersButton.findViewById(R.id.button_text_view);
        textView.setText(getString("more_txt_button"));
        targetedOffersButton.setOnClickListener(view1 -> {
            openTargetedOffersFragment(defaultTargetedOffer);
        });

        offerseRcycleView.setVisibility(View.GONE);
        targeted_offers_list_layout.setVisibility(View.GONE);
        rootView.findViewById(R.id.no_targeted_offers_layout).setVisibility(View.VISIBLE);
    }
}

    public void showSuccessfulActivationDialog(String message, String title) {

        try {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            // Uses the same tag as displayErrorDialog and is skipped while a dialog with that tag
            // is open, so the two never stack.
            if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("errorDialogTag") == null) {
                DialogFragment successfulActivationDialog = ChoiseDialog.createOkWithTitleDialog(
                        App.getApplication(),
                        title,
                        message);
                successfulActivationDialog.setTargetFragment(this, 0);
                successfulActivationDialog.show(getFragmentManager(), "errorDialogTag");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkForSurvey() {
        // The survey request starts only when SurveyUtil allows survey S51.
        if (SurveyUtil.shouldCreateSurvey(SurveyUtil.SurveyNumber.S51)) {
            LoaderManager.getInstance(this).initLoader(10, null, mSurveyLoaderCallbacks);
        }
    }

    private void setAccountStatusValues(AccountStatus statusValues) {
        if (statusValues != null) {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
            dfs.setDecimalSeparator('.');
            // This local format hides the field and always shows two decimals. 5 gives "5.00", and
            // 1234.567 gives "1234.57".
            DecimalFormat df = new DecimalFormat("######0.00", dfs);

            if (mTextViewUnbilledAmount != null) {
                // Printed rounded with no decimals. 1234.6 with no installments gives "1235".
                double unbilledAmount = statusValues.actualCreditStatus - mOneTimeInstallmentChargesTotal;
                mTextViewUnbilledAmount.setText(
                        String.format(
                                Locale.US,
                                "%.0f %s",
                                unbilledAmount,
                                getString("txt_currency_mkd").toLowerCase()));
            }

            // -1 is the placeholder from a failed response and shows as "/".
            if (statusCreditAmountTextView != null)
                statusCreditAmountTextView.setText(
                        String.format(
                                "%s %s",
                                statusValues.actualCreditStatus == -1
                                        ? "/"
                                        : df.format(statusValues.actualCreditStatus),
                                getString("mkd").toLowerCase()));

            if (mTextViewBasicTariffName != null)
                mTextViewBasicTariffName.setText(statusValues.basicTariffName);

            if (mTextViewBasicTariffMsisdn != null) {
                String msisdn;
                if (mMsisdn != null) {
                    msisdn =
                            mMsisdn.length() > 9 && !mMsisdn.contains("+") ? "+" + mMsisdn : mMsisdn;
                } else {
                    msisdn = App.getApplication().getCurrentMsisdnWithPlus();
                }
                mTextViewBasicTariffMsisdn.setText(msisdn);
            }
        }
        // The validity text is set from dueDate even when statusValues is null.
        if (dueDate != null && !dueDate.equals("")) {
            statusCardAmountTextView.setText(
                    String.format(
                            getString("prp_validity_sim_untill_txt"), dueDate));
        }
    }

    /**
     * Adds rows only when forSetUp is true or the container is empty. With an empty container,
     * showAll true adds the first min(3, size) rows. showAll false adds the rows from index 3 on
     * when there are more than three, and otherwise all of them. With forSetUp true, showAll true
     * and more than three rows, every row after the third is removed.
     */
    private void setBundles(
            ArrayList<AccountStatusBundle> accountStatusBundles, Boolean showAll, Boolean forSetUp) {
        if (mLinearLayoutBundlesContainer != null && accountStatusBundles != null) {
            int count = mLinearLayoutBundlesContainer.getChildCount();

            if (!forSetUp && count > 0) {
                return;
            }

            if (showAll && count > 3) {
                for (int i = mLinearLayoutBundlesContainer.getChildCount() - 1; i > 2; i--) {
                    mLinearLayoutBundlesContainer.removeViewAt(i);
                }
            } else {
                // With three rows on screen and more than three bundles, the remaining bundles are
                // appended. With three or fewer bundles, the first ones are added once more.
                if (count == 3) {
                    if (accountStatusBundles.size() > 3) {
                        for (int i = 3; i < accountStatusBundles.size(); i++) {
                            setUpAccountStatusBundle(accountStatusBundles.get(i));
                        }
                    } else {
                        for (int i = 0;
                                i < (accountStatusBundles.size() > 3 ? 3 : accountStatusBundles.size());
                                i++) {
                            setUpAccountStatusBundle(accountStatusBundles.get(i));
                        }
                    }
                } else {
                    if (accountStatusBundles != null) {
                        if (accountStatusBundles.size() == 0) {
                            // An empty list hides the whole more/less row. Three or fewer bundles
                            // hide only the more button.
                            mLinearLayoutBundlesMoreLayout.setVisibility(View.GONE);
                        } else {
                            if (accountStatusBundles.size() <= 3) {
                                mMoreBundlesRelativeLayout.setVisibility(View.GONE);
                            }
                            if (showAll) {
                                for (int i = 0;
                                        i
                                                < (accountStatusBundles.size() > 3
                                                        ? 3
                                                        : accountStatusBundles.size());
                                        i++) {
                                    setUpAccountStatusBundle(accountStatusBundles.get(i));
                                }
                            } else {
                                if (accountStatusBundles.size() > 3) {
                                    for (int i = 3; i < accountStatusBundles.size(); i++) {
                                        setUpAccountStatusBundle(accountStatusBundles.get(i));
                                    }
                                } else {
                                    for (int i = 0;
                                            i
                                                    < (accountStatusBundles.size() > 3
                                                            ? 3
                                                            : accountStatusBundles.size());
                                            i++) {
                                        setUpAccountStatusBundle(accountStatusBundles.get(i));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only for non-prepaid profiles. Each call looks up the header views again, swaps the layout
     * listener and sets the number. The tariff is set only once it is known.
     */
    private void setBundlesHeader() {
        if (!App.getApplication().getProfileType().equals(ProfileType.PREPAID)) {

            titleTextView = bundles_header.findViewById(R.id.textViewHeaderTitle);
            titleTariffTextView = bundles_header.findViewById(R.id.textViewHeaderTitleTariff);
            titleMsisdnTextView = bundles_header.findViewById(R.id.textViewHeaderTitleMsisdn);
            setClickActionToMsisdn();

            titleTextView.removeOnLayoutChangeListener(mTitleLayoutListener);
            mTitleLayoutListener =
                    (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        if (tariff == null || tariff.isEmpty()) return;

                        Log.d("1234", "onLayoutChange: " + titleTextView.getLineCount());
                        // When the title wraps to two lines, the number and the tariff are written
                        // again.
                        if (titleTextView.getLineCount() == 2) {
                            String msisdn;
                            if (mMsisdn != null) {
                                // A value longer than 9 characters without a "+" gets one.
                                msisdn = mMsisdn.length() > 9 && !mMsisdn.contains("+") ? "+" + mMsisdn : mMsisdn;
                            } else {
                                msisdn = App.getApplication().getCurrentMsisdnWithPlus();
                            }
                            titleMsisdnTextView.setText(msisdn);
                            titleTariffTextView.setText(tariff);
                        }
                    };
            titleTextView.addOnLayoutChangeListener(mTitleLayoutListener);

            ImageView msisdnIcon = bundles_header.findViewById(R.id.image_view_msisdns);
            msisdnIcon.setVisibility(
                    App.getApplication().getMenuItemVisibilityForCurrentProfile("10"));

            // Only master profiles with several numbers may switch between them
            if (msisdnIcon.getVisibility() == View.VISIBLE) {
                // The icon needs both menu item "10" and a master profile with several numbers.
                msisdnIcon.setVisibility(
                        App.getApplication().hasMultipleMsisdns()
                                && (App.getApplication().getProfileType() == ProfileType.BUSINESS_MASTER
                                        || App.getApplication().getProfileType() == ProfileType.RESIDENTIAL_MASTER
                                        || App.getApplication().getProfileType() == ProfileType.VPN_MASTER)
                                ? View.VISIBLE
                                : View.GONE);
            }

            msisdnIcon.setOnClickListener(
                    v -> {
                        if (getActivity() != null) ((MainActivity) getActivity()).openChooseMsisdnDialog();
                    });

            String msisdn = "";
            if (mMsisdn != null) {
                // Same "+" rule as in profile info. A null mMsisdn shows an empty number here.
                msisdn = mMsisdn.length() > 9 && !mMsisdn.contains("+") ? "+" + mMsisdn : mMsisdn;
            }

            titleMsisdnTextView.setText(msisdn);
            if (tariff != null && !tariff.isEmpty()) titleTariffTextView.setText(tariff);
            bundles_header.setVisibility(View.VISIBLE);
        }
    }

    private void setUpAccountStatusBundle(AccountStatusBundle accountStatusBundle) {
        View root = getLayoutInflater()
                .inflate(R.layout.bundle_progress_bar_layout, null);
        ProgressBar progressBar = root.findViewById(
                R.id.progressBar_account_status_bundle_progress);
        TextView title = root.findViewById(R.id.textView_account_status_bundle_name);
        TextView validTill = root.findViewById(R.id.textView_account_status_bundle_validity);
        LightTextView values = root.findViewById(R.id.textView_account_status_bundle_progress_values);
        ImageView image = root.findViewById(
                R.id.progressBar_account_status_bundle_progress_image_view);
        RelativeLayout progressLayout = root.findViewById(R.id.relative_layout_progress);

        if (accountStatusBundle.bundleTitle != null) {
            title.setText(accountStatusBundle.bundleTitle.trim());
        }
        if (accountStatusBundle.bundleValidity != null) {
            validTill.setText(
                    String.format(
                            "%s %s",
                            getString("valid_till"),
                            App.getApplication().getProfileType().equals(ProfileType.PREPAID)
                                    ? accountStatusBundle.bundleValidity.getValidDate()
                                    : accountStatusBundle.bundleValidity.getValidDateWithoutHour()));
        }
        double maxValue = 0;
        double leftValue = 0;

        if (accountStatusBundle.maxValue.length() != 0) {
            try {
                maxValue = Double.valueOf(accountStatusBundle.maxValue);
                // The bundle object receives the formatted text, so the package dialog and the
                // saved state see it too. A value that cannot be parsed stays as sent and counts
                // as 0.
                accountStatusBundle.maxValue = df.format(maxValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!accountStatusBundle.usedValue.isEmpty()) {
            try {
                leftValue = Double.parseDouble(accountStatusBundle.usedValue);
                accountStatusBundle.usedValue = df.format(leftValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A maximum of 999999999 or more is shown as unlimited, and the text contains no maximum.
        if (maxValue >= 999999999) {
            if (accountStatusBundle.bundleUnit.equalsIgnoreCase("Min")) {
                values.setText(
                        String.format(
                                "%s %s %s %s %s",
                                accountStatusBundle.usedValue,
                                getString("munites_txt"),
                                getString("from_txt"),
                                getString("unlimited").toLowerCase(),
                                getString("used_txt")));
            } else if (accountStatusBundle.bundleUnit.equalsIgnoreCase("SMS")) {
                values.setText(
                        String.format(
                                "%s %s %s %s %s",
                                accountStatusBundle.usedValue,
                                getString("sms_txt"),
                                getString("from_txt"),
                                getString("unlimited").toLowerCase(),
                                getString("used_txt")));
            } else {
                values.setText(
                        String.format(
                                "%s %s %s %s %s",
                                accountStatusBundle.usedValue,
                                accountStatusBundle.bundleUnit,
                                getString("from_txt"),
                                getString("unlimited").toLowerCase(),
                                getString("used_txt")));
            }
            image.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.ic_checkmark_green, null));
        } else if (accountStatusBundle.bundleUnit.equalsIgnoreCase("MB")
                || accountStatusBundle.bundleUnit.equalsIgnoreCase("GB")) {
            // MB and GB values have no space before the unit, and an empty used value shows as
            // "0". Used 2.5 of 10 GB gives "2.5GB", the "from_txt" text, "10GB", then the
            // "used_txt" text.
            values.setText(
                    String.format(
                            "%s%s %s %s%s %s",
                            accountStatusBundle.usedValue.isEmpty()
                                    ? "0"
                                    : accountStatusBundle.usedValue,
                            accountStatusBundle.bundleUnit,
                            getString("from_txt"),
                            accountStatusBundle.maxValue,
                            accountStatusBundle.bundleUnit,
                            getString("used_txt")));
        } else {
            if (accountStatusBundle.bundleUnit.equalsIgnoreCase("Min")) {
                values.setText(
                        String.format(
                                "%s %s %s %s %s %s",
                                accountStatusBundle.usedValue,
                                getString("munites_txt"),
                                getString("from_txt"),
                                accountStatusBundle.maxValue,
                                getString("munites_txt"),
                                getString("used_txt")));
            } else if (accountStatusBundle.bundleUnit.equalsIgnoreCase("SMS")) {
                values.setText(
                        String.format(
                                "%s %s %s %s %s %s",
                                accountStatusBundle.usedValue,
                                getString("sms_txt"),
                                getString("from_txt"),
                                accountStatusBundle.maxValue,
                                getString("sms_txt"),
                                getString("used_txt")));
            } else {
                values.setText(
                        String.format(
                                "%s %s %s %s %s %s",
                                accountStatusBundle.usedValue,
                                accountStatusBundle.bundleUnit,
                                getString("from_txt"),
                                accountStatusBundle.maxValue,
                                accountStatusBundle.bundleUnit,
                                getString("used_txt")));
            }
        }

        // Share used. With a maximum of 10, used 9 gives 0.9 (red), 6 gives 0.6 (orange) and 3
        // gives 0.3 (green). A maximum of 0 gives NaN with nothing used, which is green, and
        // Infinity otherwise, which is red.
        double percentage = leftValue / maxValue;
        Drawable progress =
                ResourcesCompat.getDrawable(
                        getResources(), R.drawable.circular_progress_bar_green, null);

        if (percentage > 0.85) {
            progress =
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.circular_progress_bar_red, null);
            image.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.ic_exclamation_red_bundles, null));
        } else if (percentage > 0.5) {
            progress =
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.circular_progress_bar_orange, null);
            image.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.ic_exclamation_orange, null));
        } else {
            image.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.ic_checkmark_green, null));
        }

        // reset the progress bar before setting the new values
        progressBar.setProgressDrawable(progress);
        progressBar.setMax(0);
        progressBar.setProgress(0);
        // Values are scaled by 100 so that two decimals survive the int cast, and 1.25 becomes
        // 125. The cast saturates, so an unlimited maximum becomes Integer.MAX_VALUE.
        progressBar.setMax((int) (maxValue * 100));
        progressBar.setProgress((int) (leftValue * 100));

        progressLayout.setOnClickListener(
                v -> {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                    }
                    FirebaseLogHelper.buttonPressEventWithCategory("Status_usage", "Sostojba");

                    if (accountStatusBundle.bundleUnit.equalsIgnoreCase("Min")) {
                        FirebaseLogHelper.buttonPressEventWithCategory("Status_usage_minutes", "Sostojba");
                    } else if (accountStatusBundle.bundleUnit.equalsIgnoreCase("SMS")) {
                        FirebaseLogHelper.buttonPressEventWithCategory("Status_usage_SMS", "Sostojba");
                    } else {
                        FirebaseLogHelper.buttonPressEventWithCategory("Status_usage_data", "Sostojba");
                    }

                    final PackageDialog packageDialog = PackageDialog.create(accountStatusBundle);
                    // The upgrade button switches the bottom menu to packages and closes the
                    // dialog.
                    packageDialog.onButtonUpgrade =
                            v1 -> {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).bottomNavigationMenuView()
                                            .setSelectedItemId(R.id.navigation_packages);
                                }
                                packageDialog.dismiss();
                                FirebaseLogHelper.buttonPressEventWithCategory("Status_usage_update", "Sostojba");
                            };
                    packageDialog.show(getFragmentManager(), "packageDialog");
                });

        mLinearLayoutBundlesContainer.addView(root);
    }

    /**
     * Needs the fragment view and returns without it. Old rows are removed first. Both branches
     * leave the header and the row container hidden, and an empty list also hides the outer
     * section.
     */
    private void addSpecialTarrifRows(ArrayList<SpecialTariff> specialTariff) {
        if (getView() == null) return;

        LinearLayout mLinearLayoutSpecialTariffs =
                getView()
                        .findViewById(
                                R.id.linear_layout_container_account_status_prepaid_special_tariffs);
        if (mLinearLayoutSpecialTariffs == null) return;

        mLinearLayoutSpecialTariffs.removeAllViews();
        if (specialTariff.isEmpty()) {
            mLinearLayoutSpecialTariff.setVisibility(View.GONE);
            mLinearLayoutSpecialTariffHeader.setVisibility(View.GONE);
            mLinearLayoutSpecialTariffs.setVisibility(View.GONE);
        } else {
            mLinearLayoutSpecialTariffHeader.setVisibility(View.GONE);
            mLinearLayoutSpecialTariffs.setVisibility(View.GONE);
        }

        for (int i = 0; i < specialTariff.size(); i++) {
            SpecialTariff tariff = specialTariff.get(i);
            LinearLayout specialTariffRow =
                    (LinearLayout) getLayoutInflater()
                            .inflate(R.layout.account_status_prepaid_special_tariff_layout, null);
            specialTariffRow.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView name =
                    specialTariffRow.findViewById(
                            R.id.textView_account_status_prepaid_special_tariff_name);
            TextView validity =
                    specialTariffRow.findViewById(
                            R.id.textView_acccount_status_prepaid_special_tariff_validity);

            name.setText(tariff.specialTariffName);
            // A tariff without validTillDate keeps the validity text from the layout.
            if (tariff.validTillDate != null)
                validity.setText(
                        String.format(
                                "%s %s",
                                getString("validity"),
                                tariff.validTillDate.getValidDate()));

            mLinearLayoutSpecialTariffs.addView(specialTariffRow);
        }
    }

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
			// The minimum label is always 0 in the vault unit.
			min_text_view.setText(String.format("%s %s", 0, vault.getUnit()));
			vault_clickable_view.setOnClickListener(v -> {
				if (getActivity()!=null)((MainActivity)getActivity()).closeHeaderNavigationMenu();
				DialogFragment dialog = VaultDialog.create(vault);
				if(getFragmentManager() != null) dialog.show(getFragmentManager(), "vaultDialog");
			});
			int progress = 0;
			try {
				double maxVaultAmount = Double.valueOf(vault.getMaxQuota());
				double remainingVaultAmount = Double.valueOf(vault.getRemaining());
				// Remaining amount as a rounded percentage of the maximum. 7.5 of 20 gives 37.5,
				// which rounds to 38. Non-numeric values leave the progress at 0.
				progress = (int)Math.round(remainingVaultAmount/maxVaultAmount*100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			seekArc.setProgress(progress , parseMilestones(vault.getMaxQuota()), vault.getMaxQuota());
			vault_bundle_layout.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("1.5.1"));
			//Hide the vault layout when its menu item is visible but the vault is not to be shown
			if (vault_bundle_layout.getVisibility() == View.VISIBLE && !vault.isShow()){
				vault_bundle_layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing without a fragment manager. More than one BEN opens the BEN choice. Otherwise
	 * loader 6 fetches the open bills and its callback opens the payment dialog, and restartLoader
	 * makes each tap send a new request.
	 */
	private void onMakePaymentButtonClicked() {
		if (getFragmentManager()!=null) {
			String ban = App.getApplication().getAccountBanBenMsisdn(null);
			Ban account = new Gson().fromJson(ban, Ban.class);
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
	 * Scans from the end for an unpaid bill, so paid, unpaid, unpaid returns 2. When every bill is
	 * paid it returns 0, and it returns -1 only when there are no bills.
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
	 * Requires mBills to be non-null and keeps the list order.
	 */
	private ArrayList<Bill> getBillsToPay() {
		ArrayList<Bill> billsToPay = new ArrayList<>();
		for(Bill bill : mBills) {
			if(!bill.mIsPaid) billsToPay.add(bill);
		}
		return billsToPay;
	}

	private void displayLastBillsErrorDialog(String string) {
		try{
			if (getActivity()!=null)((MainActivity)getActivity()).closeHeaderNavigationMenu();
			DialogFragment errorDialog = null;
			// Only one last-bills error dialog at a time, found by its tag.
			if(getFragmentManager() != null) errorDialog = ((DialogFragment)getFragmentManager().findFragmentByTag("last_bills_error_dialog"));
			if(errorDialog != null) return;
			DialogFragment errorFragment = ChoiseDialog.createOkDialog(App.getApplication(), string);
			// Target code 1 makes onActivityResult retry the bills request.
			errorFragment.setTargetFragment(this, 1);
			errorFragment.show(getFragmentManager(), "last_bills_error_dialog");
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Data reaches the detail screen through App instead of arguments. The unbilled amount is
	 * actualCreditStatus without the installments subtracted, or 0.0 before any status. The last
	 * bill is the first one in list order.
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
		// Switches to the bills tab. No fragment is created here.
		if (getActivity()!=null && ((MainActivity)getActivity()).bottomNavigationMenuView()!=null)((MainActivity)getActivity()).bottomNavigationMenuView().setSelectedItemId(R.id.navigation_bill);
	}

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

	private void openChangeTariffFragment() {
		if (getActivity() != null) ((MainActivity)getActivity()).closeHeaderNavigationMenu();
		// Two analytics events are sent for one tariff change entry.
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
		// The balance screen receives the same BEN id and number this fragment used.
		BalanceFragment fragment = BalanceFragment.create(mBenId, mMsisdn);
		if (getFragmentManager() != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action")
				.setAction("button_press")
				.setLabel("New_balance_screen_open \u2013 customer opens the Balance screen")
				.build());
	}

	private void displayErrorDialogWithVerifyPermissionsCallbackDialog(String string) {
		try{
			if (getActivity()!=null)((MainActivity)getActivity()).closeHeaderNavigationMenu();
			DialogFragment errorDialog;
			// Only one such dialog at a time, found by its own tag. Target code 4 leads to
			// verifyPermissions when it closes.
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
			// Text containing ";" counts as several lines, so "A;B" opens the conflicts dialog.
			// That dialog is shown without a tag, so later calls do not see it.
			String[] lines = string.split(";");
			Fragment errorDialog;
			if(getFragmentManager() != null) errorDialog = getFragmentManager().findFragmentByTag("errorDialogTag");
			else return;
			if(errorDialog != null) return;
			if(lines.length > 1) {
				// Here dialogHeader is resolved as a string key, while the single-line dialog
				// below receives it as plain text.
				DialogFragment errorFragment = MultipleConflictsDialog.create(App.getApplication(), string, getString(dialogHeader), getString("ok"), null);
				errorFragment.setTargetFragment(this, 0);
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

    /**
     * Does nothing without saved state. Lists are cast inside try blocks that leave the field
     * unchanged on failure. Fields read with plain getters become null when their key is absent.
     */
    private void restoreSavedState(Bundle savedState) {
        if (savedState == null) {
            return;
        }

        String markedOfferIdsString = savedState.getString("marked_offer_ids");
        if (markedOfferIdsString != null) {
            HashMap<String, String> markedOfferIds =
                    SerializationUtils.deserializeHashMap(markedOfferIdsString,
                            new SerializationUtils.NullStringConverter(),
                            new SerializationUtils.NullStringConverter());
            if (markedOfferIds != null) {
                mMarkedOfferIds = markedOfferIds;
            }
        }

        String markedOfferLoaderIdsString = savedState.getString("mark_offer_loaders");
        if (markedOfferLoaderIdsString != null) {
            HashSet<Integer> activeMarkOfferLoaderIds = SerializationUtils.deserializeHashSet(
                    markedOfferLoaderIdsString, new SerializationUtils.StringToIntegerConverter());
            if (activeMarkOfferLoaderIds != null) {
                mActiveMarkOfferLoaderIds = activeMarkOfferLoaderIds;
            }
        }

        // Defaults to 1, the starting value, when nothing was saved.
        mNextMarkOfferLoaderId = savedState.getInt("next_mark_offer_loader_id", 1);

        mAccountStatus = (AccountStatus) savedState.getSerializable("account_status");

        try {
            freeUsageArray = (UsageList) savedState.getSerializable("free_usage");
            paidUsageArray = (UsageList) savedState.getSerializable("paid_usage");
        } catch (Exception e) {

        }

        if (savedState.getSerializable("one_tme_charge") != null) {
            try {
                mOneTimeChargeArrayList =
                        (ArrayList<OneTimeCharge>) savedState.getSerializable("one_tme_charge");
            } catch (Exception e) {

            }
        }

        try {
            accountStatusBundles =
                    (ArrayList<AccountStatusBundle>) savedState.getSerializable("account_status_bundles");
        } catch (Exception e) {

        }
        try {
            mTargetedOffers = (ArrayList<TargetedOffer>) savedState.getSerializable("targeted_offers");
        } catch (Exception e) {

        }
        mBills = (ArrayList<Bill>) savedState.getSerializable("bills");

        firstName = savedState.getString("first_name");

        backgroundImage = savedState.getString("background_image_url");


        if (savedState.getSerializable("special_tariff") != null) {
            try {
                mSpecialTariffList = (ArrayList<SpecialTariff>) savedState.getSerializable("special_tariff");
            } catch (Exception e) {

            }
        }


        mOpenAmount = savedState.getString("open_ammount");
        mOneTimeInstallmentChargesTotal =
                savedState.getDouble("one_time_installment_charges");

        try {
            mOneTimeInstallmentChargesArrayList =
                    (ArrayList<OneTimeCharge>) savedState.getSerializable("one_time_installment_array_charges");
            mOneTimeInstallmentChargesAmountArrayList =
                    (ArrayList<Double>) savedState.getSerializable("one_time_installment_amount_array_charges");
        } catch (Exception e) {

        }

        dueDate = savedState.getString("due_date");
        profileStatus = savedState.getString("profileStatus");
        tariff = savedState.getString("tariff");

        greeting = savedState.getString("greeting");
        weather_icon = savedState.getString("weather_icon");
        weather_msg = savedState.getString("weather_msg");

        if (savedState.getSerializable("vault") != null) {
            vault =
                    (Vault) savedState.getSerializable("vault");
        }
    }

    private void setClickActionToMsisdn() {
        if (titleMsisdnTextView == null) {
            return;
        }
        // Only master profiles with several numbers get a click handler. Other profiles keep none.
        if (App.getApplication().hasMultipleMsisdns()
                && (App.getApplication().getProfileType() == ProfileType.BUSINESS_MASTER
                || App.getApplication().getProfileType() == ProfileType.RESIDENTIAL_MASTER
                || App.getApplication().getProfileType() == ProfileType.VPN_MASTER)) {
            titleMsisdnTextView.setOnClickListener(v -> {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).openChooseMsisdnDialog();
                }
            });
        }
    }

    /**
     * The answer is recorded and drawn by the adapter before the request is sent. Each call takes
     * a new loader id, so taps on several offers run side by side.
     */
    private void markOfferSeen(TargetedOffer targetedOffer, String isInterested) {
        mMarkedOfferIds.put(targetedOffer.id, isInterested);
        mTargetedOffersAdapter.notifyDataSetChanged();
        int loaderId = mNextMarkOfferLoaderId++;
        mActiveMarkOfferLoaderIds.add(loaderId);
        initiateMarkOfferRequest(targetedOffer.id, isInterested, loaderId);
    }

    private void initiateMarkOfferRequest(String offerId, String isInterested, int loaderId) {
        Bundle args = new Bundle();
        args.putString("offer_id", offerId);
        args.putString("is_interested", isInterested);
        // restartLoader, unlike initLoader, starts a new request with these arguments even when
        // the id already has a loader.
        LoaderManager.getInstance(this)
                .restartLoader(loaderId, args, mMarkOfferLoaderCallbacks);
    }

    private void openTargetedOffersFragment(TargetedOffer targetedOffer) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setLabel("Open Targeted Offer")
                .setAction("button_press")
                .build());

        FirebaseLogHelper.
                buttonPressEventWithCategory("Status_Offer for you", "Sostojba");

        FirebaseLogHelper.buttonPressEvent("Open Targeted Offer");

        TargetedOffersFragment fragment = TargetedOffersFragment.create(targetedOffer);
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void openDirectMarketingDialog() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        DialogFragment directMarketingDialog = DirectMarketingDialog.create();
        if (getFragmentManager() != null) {
            // Not cancelable, so back and outside taps do not close it. Target code 9 makes
            // onActivityResult call checkForPopups(true) to continue the chain.
            directMarketingDialog.setCancelable(false);
            directMarketingDialog.setTargetFragment(this, 9);
            directMarketingDialog.show(getFragmentManager(), "DirectMarketingDialog");
            // The show date is recorded only when a fragment manager exists.
            App.getApplication().setDirectMarketingDialogShowDate();
        }
    }

    /**
     * Tries the popups in a fixed order and shows the first one that applies. The order is direct
     * marketing, image banner, option banner, e-recharge, gift, overdue amount, new year activity,
     * cover benefit activity, then promo option. When none applies it ends in verifyPermissions,
     * except in the empty-bundles case when that case's condition fails.
     */
    public void checkForPopups(boolean wasDirectMarketingProfilingAlreadyShown) {

        Log.d("ProfileInfo", "check for popups");

        Option promoOption = App.getApplication().getPromoOption();
        PopupInfo info = App.getApplication().getPopupInfo();
        ArrayList<Option> giftInfoFullList = App.getApplication().getMultiplePopupInfo();
        Fragment directMarketingDialog = null;

        if (getFragmentManager() != null) {
            directMarketingDialog = getFragmentManager().findFragmentByTag("DirectMarketingDialog");
        }

        // An open direct marketing dialog also takes this branch, so no other popup opens over it.
        // A new dialog opens only when none is open.
        if (!wasDirectMarketingProfilingAlreadyShown && (directMarketingDialog != null
                || (App.getApplication().getMenuItemVisibilityForCurrentProfile("9.6") == 0
                && App.getApplication().getDirectMarketingProfiling()
                && App.getApplication().shouldShowDirectMarketingProfilingDialog()))) {
            if (directMarketingDialog == null) {
                openDirectMarketingDialog();
            }
        } else if (shouldShowBannerImage() &&
                !App.getApplication().wasImageBannerShown("image_banner", getBannerImageUrl(), getBannerText())) {
            ImageBannerDialog.createImageBannerDialog("image_banner", getBannerImageUrl(), getBannerText()).show(getFragmentManager(), null);
        } else if (shouldShowEsgOptionBanner() &&
                !App.getApplication().wasEsgOptionBannerShown("esg_option")) {
            ImageBannerDialog.createImageBannerDialog("esg_option", getString("promo_banner_popup_img_esg"), "").show(getFragmentManager(), null);
        } else if (shouldShowERechargeDialog() && !App.getApplication().wasERechargeDialogShown()) {
            ImageBannerDialog.createImageBannerDialog("e_recharge", App.getApplication().getString("popup_free_gb_prepaid"), "", getString("recharge")).show(getFragmentManager(), null);
        } else if (giftInfoFullList != null && showPromoGiftOption(giftInfoFullList)){
            // the gift popup has been shown by showPromoGiftOption
        } else if (info != null && info.overdueamount
                && !App.getApplication().wasOptionOverdueAmountShown(info.promoId.isEmpty() ? "overdueamount" : info.promoId)) {
            String dialogMessage = getString("overdueamount");
            if (info.promoSegment.equals("coverpopup")) {
                dialogMessage = getString("popup_overdue_amount");
            }
            this.displayErrorDialogWithVerifyPermissionsCallbackDialog(dialogMessage);
            App.getApplication()
                    .setPromoOptionOverdueAmountShown(!info.promoId.isEmpty() ? info.promoId : "overdueamount");
        } else if (info != null && !info.overdueamount && !info.typeOfPopup.equals("cover_popup")
                && !App.getApplication().wasPromoOptionShown(info.promoId)) {
                Intent mYearIntent = new Intent(getActivity(), NewYearActivity.class);
                mYearIntent.putExtra("bpoName", info.bpoName);
                mYearIntent.putExtra("promo", info.promoId);
                mYearIntent.putExtra("popupHW", info.popupHW);

                if (getActivity() != null) {
                    // Started from the activity, so request code 8 is returned to the activity and
                    // not to this fragment.
                    getActivity().startActivityForResult(mYearIntent, 8);
                }
        } else if (info != null && !info.overdueamount && info.typeOfPopup.equals("cover_popup")
                && !App.getApplication().wasPromoOptionShown("cover_benefit_gift_23")
                && Utils.isMobileNumber(App.getApplication().getCurrentMsisdn())){
            Intent mCoverIntent = new Intent(getActivity(), CoverBenefitActivity.class);
            mCoverIntent.putExtra("bpoName", info.bpoName);
            mCoverIntent.putExtra("promo", info.promoId);
            mCoverIntent.putExtra("popupHW", info.popupHW);

            if (getActivity() != null) {
                getActivity().startActivityForResult(mCoverIntent, 13);
            }
        } else if (promoOption != null && shouldShowPromoOption(promoOption)) {
            preparePromoOption(promoOption);

        } else if (showEmptyBundles) {
            showEmptyBundles = false;
            // In the empty-bundles case the location step runs only when App reports that case as
            // already shown or the profile is prepaid. Otherwise nothing more happens in this
            // call.
            if (App.getApplication().isEmptyFucIsAlreadyShown() || App.getApplication().getProfileType() == ProfileType.PREPAID) {
                verifyPermissions();
            }

        } else {
            verifyPermissions();
        }
    }

    /**
     * The shown-key joins the ids, so ids A and B give "popup_promo*A*B". It returns true only
     * when it showed the popup, and the key is recorded at once.
     */
    private boolean showPromoGiftOption(ArrayList<Option> list) {
        String segment = Utils.getPromoUserType(App.getApplication().getCurrentMsisdn());
        String promoName = "popup_promo";
        if (list.size() > 0) {
            for (Option o : list) {
                promoName += "*" + o.id;
            }
            if (App.getApplication().wasPromoOptionGiftShown(promoName)) {
                return false;
            } else {
                showGiftPopup(list, promoName, segment);
                App.getApplication().setPromoOptionGiftShown(promoName);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Several options share one key made of each id plus its validity, each followed by "*", so A
     * with 7 and B with 30 give "A7*B30*". A single option uses its id. An empty options list
     * throws at get(0).
     */
    private void preparePromoOption(Option promoOption) {
        String segment = Utils.getPromoUserType(App.getApplication().getCurrentMsisdn());

        if (promoOption.options.size() > 1) {
            String promoName = "";
            for (Option o : promoOption.options) {
                promoName += o.id + o.validity + "*";
            }
            if (!App.getApplication().wasPromoOptionShown(promoName)) {
                showPromoMultipleOption(promoOption.options, promoName, segment);
            } else {
                verifyPermissions();
            }
        } else {
            Option option = promoOption.options.get(0);
            if (!App.getApplication().wasPromoOptionShown(option.id)) {
                showPromoOption(option, segment);
            } else {
                verifyPermissions();
            }
        }
    }

    /**
     * Builds the same keys as preparePromoOption, so the two agree on whether the promo is still
     * new.
     */
    private boolean shouldShowPromoOption(Option promoOption) {
        Utils.getPromoUserType(App.getApplication().getCurrentMsisdn());

        if (promoOption.options.size() > 1) {
            String s = "";
            for (Option o : promoOption.options) {
                s += o.id + o.validity + "*";
            }
            return !App.getApplication().wasPromoOptionShown(s);
        } else {
            Option option = promoOption.options.get(0);
            return !App.getApplication().wasPromoOptionShown(option.id);
        }
    }

    private void showPromoOption(Option option, String segment) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        if (option != null) {
            // Target code 5 leads to verifyPermissions when the dialog closes. Without a fragment
            // manager the location step runs at once.
            PromoPackageDialog dialog = PromoPackageDialog.create(option, segment);
            if (getFragmentManager() != null) {
                dialog.setTargetFragment(AccountStatusFragment.this, 5);
                dialog.show(getFragmentManager(), "PromoOptionDialog");
            } else {
                verifyPermissions();
            }
        } else {
            verifyPermissions();
        }
    }

    private void showPromoMultipleOption(ArrayList<Option> option, String name, String segment) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        PromoMultipleOptionDialog dialog = PromoMultipleOptionDialog.create(option, name, segment);
        if (getFragmentManager() != null) {
            dialog.setTargetFragment(AccountStatusFragment.this, 5);
            dialog.show(getFragmentManager(), "PromoFixedOptionDialog");
        } else {
            verifyPermissions();
        }
    }

    private void showGiftPopup(ArrayList<Option> option, String name, String segment) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        // The gift dialog and the multiple option dialog use the same tag.
        GiftPopupDialog dialog = GiftPopupDialog.create(option, name, segment);
        if (getFragmentManager() != null) {
            dialog.setTargetFragment(this, 5);
            dialog.show(getFragmentManager(), "PromoFixedOptionDialog");
        } else {
            verifyPermissions();
        }
    }

    /**
     * Profile types other than the five listed give "", so shouldShowBannerImage finds no image
     * for them.
     */
    private String getBannerImageUrl() {
        String link = "";
        if (App.getApplication().getProfileType().equals(ProfileType.PREPAID)) {
            link = App.getApplication().getString("promo_banner_popup_img_prp");
        } else if (App.getApplication().getProfileType().equals(ProfileType.RESIDENTIAL_ADVANCED)) {
            link = App.getApplication().getString("promo_banner_popup_img_ra");
        } else if (App.getApplication().getProfileType().equals(ProfileType.RESIDENTIAL_MASTER)) {
            link = App.getApplication().getString("promo_banner_popup_img_rm");
        } else if (App.getApplication().getProfileType().equals(ProfileType.BUSINESS_ADVANCED)) {
            link = App.getApplication().getString("promo_banner_popup_img_ba");
        } else if (App.getApplication().getProfileType().equals(ProfileType.BUSINESS_MASTER)) {
            link = App.getApplication().getString("promo_banner_popup_img_bm");
        }
        return link;
    }

    /**
     * Same profile mapping as getBannerImageUrl, but for the banner text.
     */
    private String getBannerText() {
        String link = "";
        if (App.getApplication().getProfileType().equals(ProfileType.PREPAID)) {
            link = App.getApplication().getString("promo_banner_popup_txt_prp");
        } else if (App.getApplication().getProfileType().equals(ProfileType.RESIDENTIAL_ADVANCED)) {
            link = App.getApplication().getString("promo_banner_popup_txt_ra");
        } else if (App.getApplication().getProfileType().equals(ProfileType.RESIDENTIAL_MASTER)) {
            link = App.getApplication().getString("promo_banner_popup_txt_rm");
        } else if (App.getApplication().getProfileType().equals(ProfileType.BUSINESS_ADVANCED)) {
            link = App.getApplication().getString("promo_banner_popup_txt_ba");
        } else if (App.getApplication().getProfileType().equals(ProfileType.BUSINESS_MASTER)) {
            link = App.getApplication().getString("promo_banner_popup_txt_bm");
        }
        return link;
    }

    private boolean shouldShowBannerImage() {
        // && binds tighter than ||, so either a usable image or usable text is enough.
        return !getBannerImageUrl().isEmpty() && !getBannerImageUrl().contains("missing")
                || !getBannerText().isEmpty() && !getBannerText().contains("missing");
    }

    // This method is used when popupinfo is a JSON object
    private void getPopupInfoAsObject(JSONObject data) {
        JSONObject resultJSON;
        try {
            resultJSON = data.getJSONObject("PopupInfo");
            PopupInfo info = new PopupInfo();

            if (resultJSON.has("bpoName")) {
                info.bpoName = resultJSON.getString("bpoName");
            }
            if (resultJSON.has("promo")) {
                info.promoId = resultJSON.getString("promo");
            }
            if (resultJSON.has("promoSegment")) {
                info.promoSegment = resultJSON.getString("promoSegment");
            }
            if (resultJSON.has("typeOfPopup")) {
                info.typeOfPopup = resultJSON.getString("typeOfPopup");
            }
            if (resultJSON.has("popupHW")) {
                info.popupHW = resultJSON.getString("popupHW");
            }
            if (resultJSON.has("overdueamount")) {
                info.overdueamount = resultJSON.getBoolean("overdueamount");
            }
            // Without overdue, segment "popup" becomes a promo option with one inner option built
            // from the promo id and the BPO name. Another non-empty segment needs both values
            // present and is stored as popup info. An overdue entry is always stored.
            if (!info.overdueamount) {
                if (!info.promoSegment.isEmpty()) {
                    if (info.promoSegment.equalsIgnoreCase("popup")) {
                        Option option = new Option();
                        ArrayList<Option> optionArrayList = new ArrayList<>();
                        Option innerOption = new Option();
                        innerOption.id = info.promoId;
                        innerOption.name = info.bpoName;
                        optionArrayList.add(innerOption);
                        option.options = optionArrayList;
                        App.getApplication().setPromoOption(option);
                    } else if (!info.promoId.isEmpty() && !info.bpoName.isEmpty()) {
                        App.getApplication().setPopupInfo(info);
                    }
                }
            } else {
                App.getApplication().setPopupInfo(info);
            }
        } catch (Exception e) {
            // PopupInfo could not be read as an object, try it as an array
            getPopupInfoAsArray(data);
        }
    }

    // This method is used when popupinfo is a JSONArray
    private void getPopupInfoAsArray(JSONObject data) {
        JSONArray resultJSON;
        JSONObject responseObject;

        try {
            resultJSON = data.getJSONArray("PopupInfo");
            Option option = new Option();
            PopupInfo info = new PopupInfo();

            // Every entry becomes an inner option, while info keeps the fields of the last entry
            // that has them. Overdue is ORed across entries, so a single overdue entry is enough.
            boolean overdue = false;
            boolean popup = false;
            boolean coverPopup = false;
            boolean promoPopup = false;
            boolean popuprandom = false;

            ArrayList<Option> options = new ArrayList<>();
            for (int i = 0; i < resultJSON.length(); i++) {
                responseObject = resultJSON.getJSONObject(i);
                Option innerOption = new Option();

                if (responseObject.has("promoSegment")) {
                    info.promoSegment = responseObject.getString("promoSegment");
                    popuprandom = info.promoSegment.equals("popuprandom");
                }
                if (responseObject.has("bpoName")) {
                    innerOption.name = responseObject.getString("bpoName");
                    info.bpoName = responseObject.getString("bpoName");
                }
                if (responseObject.has("promo")) {
                    innerOption.id = responseObject.getString("promo");
                    info.promoId = responseObject.getString("promo");
                }
                if (responseObject.has("typeOfPopup")) {
                    // The type flags come from the last entry that has typeOfPopup.
                    popup = responseObject.getString("typeOfPopup")
                            .equals("popup");
                    promoPopup = responseObject.getString("typeOfPopup")
                            .equals("popup_promo");
                    coverPopup = responseObject.getString("typeOfPopup")
                            .equals("cover_popup");
                    info.typeOfPopup = responseObject.getString("typeOfPopup");

                }
                if (responseObject.has("overdueamount")) {
                    info.overdueamount = overdue || responseObject.getBoolean("overdueamount");
                    overdue = info.overdueamount;
                }
                if (responseObject.has("popupHW")) {
                    info.popupHW = responseObject.getString("popupHW");
                }
                if (responseObject.has("description")) {
                    innerOption.description = responseObject.getString("description");
                }

                options.add(innerOption);
            }
            option.options = options;
            // popup_promo takes precedence and stores all entries as gift options. Otherwise
            // overdue stores info, "popup" stores all entries as one promo option, and a random or
            // cover entry stores info.
            if (promoPopup) {
                App.getApplication().setMultiplePopupInfo(options);
            } else if (overdue || !options.isEmpty()) {
                if (overdue) {
                    App.getApplication().setPopupInfo(info);
                } else if (popup) {
                    App.getApplication().setPromoOption(option);
                } else if (popuprandom || coverPopup) {
                    App.getApplication().setPopupInfo(info);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * One row per distinct amount, showing the amount times its occurrences, so [500, 500, 250]
     * gives rows of 1000 and 250. Rows follow HashSet order, not response order, and old rows are
     * removed first.
     */
    private void createOneTimeInstallments(ArrayList<Double> amounts) {
        Set<Double> list1 = new HashSet<>(amounts);
        ArrayList<Double> distinctUnits = new ArrayList<>(list1);
        one_time_installment_charges_container.removeAllViews();
        for (int i=0; i<distinctUnits.size();i++) {
            RelativeLayout contentView =
                    (RelativeLayout) getLayoutInflater().inflate(R.layout.item_one_time_installment, null);
            LightTextView mNonInvoicedInstallment = (LightTextView) contentView.
                    findViewById(R.id.textView_one_time_installment_charges);
            mNonInvoicedInstallment.setPaintFlags(mNonInvoicedInstallment.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mNonInvoicedInstallment.setText(getString("non_invoiced_installments"));

            String tooltipColor = "DARK_THEME".equals(App.getApplication().getApplicationTheme()) ? "#666666" : "#f4f4f4";
            TextView unInvoicedAmt = (TextView) contentView.
                    findViewById(R.id.textView_one_time_installment_charges_amount);
            unInvoicedAmt.setPaintFlags(unInvoicedAmt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            unInvoicedAmt.setOnClickListener(view->{
                FirebaseLogHelper.buttonPressEventWithCategory("Status_Unbilled amount_installments", "Sostojba");
                if (toolTipRelativeLayout != null && toolTipRelativeLayout.getChildCount() == 0) {
                    ToolTip toolTipDialog = new ToolTip()
                            .withText(getString("unbilled_amt_disclaimer_info"))
                            .withColor(Color.parseColor(tooltipColor))
                            .withTextColor(getResources().getColor(R.color.lava_black))
                            .withShadow()
                            .withAnimationType(ToolTip.AnimationType.NONE);
                    toolTipRelativeLayout.showToolTipForView(toolTipDialog, unInvoicedAmt);
                }
            });

            Double sumInstallments = AccountStatusFragment.countOneTimeInstallmentOccurrences(amounts,
                    distinctUnits.get(i)) * distinctUnits.get(i);

            unInvoicedAmt.setText(String.format(Locale.US, "%s %s", df.format(sumInstallments),
                    getString("mkd").toLowerCase()));
            one_time_installment_charges_container.addView(contentView);
        }
    }

    /**
     * Each Double is unboxed and compared exactly, so only bit-identical amounts are counted
     * together.
     */
    public static int countOneTimeInstallmentOccurrences(ArrayList<Double> amounts, double distinctAmount) {
        int count = 0;
        for (Double amount : amounts) {
            if (amount == distinctAmount) {
                count += 1;
            }
        }
        return count;
    }

    public void verifyPermissions() {
        if (shouldVerifyPermissions && isAdded()) {
            try {
                // Delayed by one second and posted to mHandler, so onPause drops it if it has not
                // run yet.
                mHandler.postDelayed(() -> {

                    // A non-null list keeps the next onResume from loading the status again.
                    if (accountStatusBundles == null) {
                        accountStatusBundles = new ArrayList<>();
                    }

                    if (getContext() != null) {
                        if (ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                        0, 0, locationListener);
                            }
                        } else {
                            App.getApplication().setBiometricUnlockPassed(true);
                            // Both location permissions are requested with code 6. The answer
                            // arrives in onRequestPermissionsResult.
                            requestPermissions(new String[]{
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION},
                                    6);
                        }
                    }
                }, 1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared at once, even if the delayed task never runs.
            shouldVerifyPermissions = false;
        }
    }

    /**
     * Either permission is enough here, while onRequestPermissionsResult needs both.
     */
    private void verifyPermissionsWithoutRequest() {
        if (getContext() != null && (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        0, 0, locationListener);
            }
        }
    }

    private void showProgressBar() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        // INVISIBLE keeps the bar's space in the layout.
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Resolves text keys through App instead of the Fragment's resource lookup. Many callers treat
     * an empty result, or one containing "missing", as no value.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
