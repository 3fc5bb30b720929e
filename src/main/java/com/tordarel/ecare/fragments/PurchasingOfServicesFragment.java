/*
 * Shows the subscriber's service options grouped into expandable categories, and runs activation,
 * deactivation and swap flows from them. Data arrives through a chain of loaders on this
 * fragment's LoaderManager. Loader 0 fetches the swap_active options. A successful result starts
 * the swap-promotion eligibility check, and that check, or a failed swap fetch, starts one
 * getOptions loader per service tag with ids 1 to n. Each tag response is stored in
 * mHashMapOptions under its loader id, and the screen is rebuilt on the main thread, swap
 * categories first, only once every tag has answered. Activation choices are kept in fields,
 * confirmed through dialogs that report back via onActivityResult, and finished by
 * ServiceActivationCallback, whose outcome mListener turns into a result dialog.
 */
package com.tordarel.ecare.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.Survey;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.DateTimeParser;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.SurveyUtil;
import com.tordarel.ecare.util.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must implement OnScrollChangedCallback, checked in onAttach, and is cast to
 * MainActivity in several places. Category headers and rows are inflated at runtime into the
 * root_layout container of fragment_purchasing_of_services_layout.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class PurchasingOfServicesFragment extends Fragment {

    private static final String OPTIONS_MAP = "options_map";
    /**
     * Request code of the generic error dialog. When that dialog returns RESULT_CANCELED,
     * onActivityResult restarts the activation loader with the stored option id and active flag.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 99;
    /**
     * Request code of the activate/deactivate confirmation dialogs and of the prepaid
     * insufficient-funds dialog. A RESULT_CANCELED under this code starts the activation request.
     */
    private static final int ACTIVATE_DIALOG_REQUEST_CODE = 1;
    /**
     * Loader id of the activation request that onActivityResult builds from the stored selection
     * fields.
     */
    private static final int LOADER_ID = 99;
    /**
     * Used both as the log tag of getOptions responses and as the fragment tag that stops a second
     * categories error dialog from opening.
     */
    private static final String TAG = "getOptions";
    /**
     * Loader id of the survey request started by checkForSurvey after a successful activation.
     */
    private static final int SURVEY_LOADER_ID = 2;
    /**
     * Loader id of the swap-promotion eligibility check. It is destroyed before the per-tag
     * loaders start, because the first tag loader also uses id 1.
     */
    private static final int CHECK_SWAP_PROMO_LOADER_ID = 1;
    /**
     * Serves both as the request code given to the success dialog and as the result code that
     * onActivityResult matches before refreshing the account status.
     */
    private static final int OPEN_ACCOUNT_STATUS_CODE = 2;
    /**
     * Together with the following flags and strings, this is selection state written by
     * onServiceActivationClick and read back in onActivityResult when the confirmation dialog
     * returns.
     */
    private String mSelectedOptionId;
    /**
     * Header delivered by ServiceActivationCallback. The single-error dialog uses it as its title,
     * and the multiple-conflicts dialog resolves it as a string key.
     */
    private String dialogHeader;
    private boolean mShouldActivateClickedService;
    private boolean mIsClickedServiceActive;
    private boolean mCharge;
    private FirebaseLogHelper.PurchasingOfServicesType mPurchasingOfServiceType;
    private String mType;
    private String mOptionName;
    private LinearLayout mCategoryOfServicesLinearLayout;
    private LinearLayout mRootLinearLayout;
    /**
     * Service tags to request, one getOptions loader per entry. Its size is also the completion
     * target for mHashMapOptions. It is cleared after every full render, so the next resume or
     * refresh reads the tags again.
     */
    private List<String> mServiceTagsList = new ArrayList<>();
    /**
     * Category display names, matched to mServiceTagsList by index. Index i names the results of
     * loader i + 1.
     */
    private List<String> mCategoryNames = new ArrayList<>();
    /**
     * Results per tag, keyed by the tag loader id (1 to n). Each value is a list of category
     * Options, one per key of the response's Options object, and each carries its options list.
     */
    private HashMap<Integer, ArrayList<Option>> mHashMapOptions = new HashMap<>();
    /**
     * Swap options from the swap_active request. They are stored under loader id 0, so rendering
     * reads them starting from index 0.
     */
    private HashMap<Integer, ArrayList<Option>> mHashMapSwapOptions = new HashMap<>();
    private ArrayList<Option> mArrayListOptions = new ArrayList<>();
    /**
     * Posts rendering and dialogs onto the main thread. Pending posts are dropped in onPause so
     * they do not run against a paused screen.
     */
    private Handler mHandler = new Handler();
    private boolean isRefreshing = false;
    /**
     * Both values come from the eligibility check and are kept across state saves. They decide the
     * swap header description and what the swap button does.
     */
    private String nextSwapDate;
    private boolean swapPromoEligible;

    private ProfileType profileType = App.getApplication().getProfileType();

    /**
     * Loads the S52 survey and hands it to MainActivity when it has questions and is not finished.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mSurveyLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle bundle) {
            String url = SurveyUtil.getSurveyUrl(SurveyUtil.SurveyNumber.S52.toString());
            return new HttpsAsyncTaskLoader(getActivity(), url, null, null, true);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            Log.d("Survey", "data:" + data);
            if (data != null) {
                Survey survey = SurveyUtil.parseSurvey(data);
                // Every condition must hold: no parse error, at least one question, not already
                // finished, and a MainActivity host. Otherwise nothing is shown.
                if (survey.error == null && survey.questions != null && survey.questions.size() > 0 && !survey.finish && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).displaySurvey(survey);
                }
            }
            // Destroying the loader makes the next checkForSurvey create a new request instead of
            // receiving this delivered result again.
            LoaderManager.getInstance(PurchasingOfServicesFragment.this).destroyLoader(SURVEY_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    private OnScrollChangedCallback mCallback;

    private View mProgressBar;
    private Tracker mTracker;
    private NestedScrollView mainScrollView;
    private SwipeRefreshLayout swipe_refresh_purchasing_of_services;
    /**
     * Forwards the scroll view's current offsets to the host. It is registered in onResume and
     * removed in onPause.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };


    public static PurchasingOfServicesFragment create() {
        return new PurchasingOfServicesFragment();
    }

    private boolean getShouldActivateClickedService() {
        return mShouldActivateClickedService;
    }

    private String getOptionName() {
        return mOptionName;
    }

    public String getType() {
        return mType;
    }

    public boolean getCharge() {
        return mCharge;
    }

    private FirebaseLogHelper.PurchasingOfServicesType getPurchasingOfServiceType() {
        return mPurchasingOfServiceType;
    }

    /**
     * Clears the App-level map that holds each category's expand state, so states from an earlier
     * instance are not reused. It also takes the analytics tracker used in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = App.getApplication();
        app.clearPurchasingOfServiceMap();
        mTracker = app.getDefaultTracker();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    	// Fails fast when the host cannot receive scroll callbacks, because onResume and the
    	// scroll listener call mCallback without a null check.
    	if (!(context instanceof OnScrollChangedCallback)) {
	    	throw new RuntimeException("Must implement callback");
	    }

        mCallback = (OnScrollChangedCallback) context;
    }

    @Override
    public void onDetach() {
        // Asks MainActivity to save this screen's state while the activity is still reachable,
        // before the callback reference is dropped.
        if(getActivity() != null){
            Log.d("savedstate","saved state from purchasing of services fragment");
            ((MainActivity)getActivity()).savePurchasingOfServicesFragmentState();
        }

        mCallback = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scroll tracking runs only while the fragment is resumed, which pairs with the removal in
        // onPause.
        mainScrollView.getViewTreeObserver()
                .addOnScrollChangedListener(onScrollChangedListener);
        // Reports a 0,0 offset, so the host's scroll-dependent header starts from its top state on
        // every resume.
        mCallback.onScrollListener(mainScrollView, 0, 0);

        mTracker.setScreenName("Purchasing of Services Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Purchasing of Services Screen");

       if(getActivity() != null){
           ((MainActivity)getActivity()).setOnStartScrollAttributes();
       }
        // Removes previously built categories so the rebuild below does not add them a second
        // time.
        if (mRootLinearLayout != null) {
            mRootLinearLayout.removeAllViews();
        }

        // Tags and names are reloaded only when empty. After a render mServiceTagsList is empty
        // again, while mCategoryNames keeps its last values.
        if(mServiceTagsList.isEmpty()){
            mServiceTagsList = App.getApplication().enumerateTagsFromDynamicItemsForParent("3");
            mServiceTagsList = Utils.cleanArrayForFixedNumber(mServiceTagsList);
        }
        if(mCategoryNames.isEmpty()) {
            mCategoryNames = App.getApplication().enumerateTagsTitlesFromDynamicItemsForParent("3");
            mCategoryNames = Utils.cleanCategoryNamesForFixedNumber(mCategoryNames);
        }

        // When the cached results cover every tag, for example after a restored state, the screen
        // is rebuilt without network: 3 tags and 3 map entries restore, while 2 entries start the
        // loader chain at id 0. With no tags and an empty map, 0 equals 0, so an empty restore
        // runs.
        if(mHashMapOptions.size() == mServiceTagsList.size()){
            restoreInstance();

        } else {
            LoaderManager.getInstance(this).initLoader(0, null, mLoaderSwapActiveCallbacks);
        }
    }

    /**
     * Rebuilds the screen from the cached maps in the same order as the render in
     * mLoaderCallbacks, then clears the tag list and hides the progress bar.
     */
    private void restoreInstance() {
        // Indexes from 0 because loader 0 stored the swap results, so a one-entry map reads key 0.
        for (int i = 0; i<mHashMapSwapOptions.size(); i++){
            ArrayList<Option> arrayListOptions =mHashMapSwapOptions.get(i);
            if(arrayListOptions != null && arrayListOptions.size() > 0) {
                for (int j = 0; j < arrayListOptions.size(); j++) {
                    Option option = arrayListOptions.get(j);
                    // Each swap category gets its own header. The row call that follows adds into
                    // that header through mCategoryOfServicesLinearLayout, so the two calls must
                    // stay paired in this order.
                    createSwapCategoryServiceItem(getView(), getString("activation_tv_package"));
                    setServicesSwapCategoryForTag(option, getString("activation_tv_package"));
                }
            }
        }
        for (int i = 0; i < mHashMapOptions.size(); i++) {
            // The lookup uses i + 1 because keys are loader ids: tag index 0 was fetched by loader
            // 1.
            ArrayList<Option> arrayListOptions = mHashMapOptions.get(i + 1);
            if (arrayListOptions != null && arrayListOptions.size() > 0) {
                for (int j = 0; j < arrayListOptions.size(); j++) {
                    Option option = arrayListOptions.get(j);
                    // For the "available" tag the category option's name is passed on, and
                    // createCategoryServiceItem uses it as the title for non-prepaid profiles.
                    if (mServiceTagsList.get(i).equals("available")) {
                        createCategoryServiceItem(getView(), mServiceTagsList.get(i), mCategoryNames.get(i), option.name);
                    } else {
                        createCategoryServiceItem(getView(), mServiceTagsList.get(i), mCategoryNames.get(i), "");
                    }
                    setServicesCategoryForTag(option, mCategoryNames.get(i));
                }
            }
        }
        // Clearing the tags makes the next onResume or refresh re-read them and fetch again,
        // unless the cache still matches.
        mServiceTagsList.clear();
        hideProgressBar();
    }

    @Override
    public void onPause() {
        // Drops any queued render or dialog post, then stops scroll tracking and hides the shared
        // progress bar.
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver()
                .removeOnScrollChangedListener(onScrollChangedListener);
        hideProgressBar();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(OPTIONS_MAP,mHashMapOptions);
        outState.putSerializable("swapOption", mHashMapSwapOptions);
        outState.putSerializable("swapOptionEligible", swapPromoEligible);
        outState.putSerializable("swapOptionEligibleDate", nextSwapDate);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Restores the cached maps first, so the size check in onResume can rebuild from them
        // without network. A missing map falls back to an empty one.
        View layout = inflater.inflate(R.layout.fragment_purchasing_of_services_layout, null);

        if(savedInstanceState !=null) {
            mHashMapOptions = (HashMap<Integer, ArrayList<Option>>) savedInstanceState.getSerializable(OPTIONS_MAP);
            Log.d("savedinstance", "purchasing of services has saved instance");
            if (mHashMapOptions == null) {
                Log.d("savedinstance", "mHashMapOptionsis was null ");
                mHashMapOptions = new HashMap<>();
            } else {
                Log.d("savedinstance", "mHashMapOptions size is" + mHashMapOptions.size());
            }

            mHashMapSwapOptions = (HashMap<Integer, ArrayList<Option>>) savedInstanceState.getSerializable("swapOption");
            Log.d("savedinstance", "purchasing of services has saved instance");
            if (mHashMapSwapOptions == null) {
                Log.d("savedinstance", "mHashMapOptionsis was null ");
                mHashMapSwapOptions = new HashMap<>();
            } else {
                Log.d("savedinstance", "mHashMapOptions size is" + mHashMapOptions.size());
            }
            swapPromoEligible = savedInstanceState.getBoolean("swapOptionEligible");
            nextSwapDate = savedInstanceState.getString("swapOptionEligibleDate");
        }

        TextView titleTV = layout.findViewById(R.id.title_text_view);
        titleTV.setText(getString("purchasing_of_services"));

        // The header text is split on blank lines: the first part is the title and the rest is
        // joined with spaces as the description. For example, "A\n\nB\n\nC" gives title "A" and
        // description "B C".
        String header_title = getString("addons_header_title_msg");
        String[] splitHeaderTitle = header_title.split("\n\n");
        TextView addon_header_tv_title=layout.findViewById(R.id.addons_header_title_text_view);
        addon_header_tv_title.setText(splitHeaderTitle[0]);

        String nextTitle="";
        if(splitHeaderTitle.length>1) {
            for (int i = 1; i < splitHeaderTitle.length; i++) {
                nextTitle += " " + splitHeaderTitle[i];
            }
        }
        TextView addon_header_tv_descrption=layout.findViewById(R.id.addons_header_description_text_view);

        // When there is no second part, the description repeats the trimmed title text.
        if(nextTitle.isEmpty()){
            addon_header_tv_descrption.setText(splitHeaderTitle[0].trim());
        } else {
            addon_header_tv_descrption.setText(nextTitle.trim());
        }




        mainScrollView=layout.findViewById(R.id.main_scroll_view);

        // Asks the host for a transparent background. Any failure, including a non-MainActivity
        // host, is only logged.
        try {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).updateBackgroundImage(getResources().getDrawable(R.drawable.transparent));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        swipe_refresh_purchasing_of_services=layout.findViewById(R.id.swipe_refresh_purchasing_of_services);
        swipe_refresh_purchasing_of_services.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.lava_transparent));
        swipe_refresh_purchasing_of_services.setColorSchemeColors(getResources().getColor(R.color.lava_transparent));
        // Hide the refresh indicator circle through reflection
        try {
            // Reads the private mCircleView field of SwipeRefreshLayout and makes its image fully
            // transparent, so the built-in spinner stays hidden. If the field is absent or not
            // accessible, the error is logged and the default spinner stays.
            Field mCircleView = swipe_refresh_purchasing_of_services.getClass().getDeclaredField("mCircleView");
            mCircleView.setAccessible(true);
            ImageView progress = (ImageView) mCircleView.get(swipe_refresh_purchasing_of_services);
            progress.setAlpha((float) 0.0);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // A pull-to-refresh discards cached tag results and restarts the whole loader chain from
        // the swap_active request.
        swipe_refresh_purchasing_of_services.setOnRefreshListener(() -> {
            // The built-in indicator is stopped at once; the loaders show the fragment's own
            // progress bar instead.
            swipe_refresh_purchasing_of_services.setRefreshing(false);
            isRefreshing = true;
            if (mRootLinearLayout != null) {
                mRootLinearLayout.removeAllViews();
            }
            if(mServiceTagsList.isEmpty()){
                mServiceTagsList = App.getApplication().enumerateTagsFromDynamicItemsForParent("3");
                mServiceTagsList = Utils.cleanArrayForFixedNumber(mServiceTagsList);
            }
            if(mCategoryNames.isEmpty()) {
                mCategoryNames = App.getApplication().enumerateTagsTitlesFromDynamicItemsForParent("3");
                mCategoryNames = Utils.cleanCategoryNamesForFixedNumber(mCategoryNames);
            }
            // A new map is needed so that the completion check counts only responses from this
            // refresh.
            mHashMapOptions = new HashMap<>();
            // Loader 0 was destroyed when its last run finished, so initLoader creates a new
            // request rather than replaying an old result.
            LoaderManager.getInstance(this).initLoader(0, null, mLoaderSwapActiveCallbacks);
        });

        return layout;
    }

    /**
     * Resolves keyed strings through App, as opposed to Fragment's resource-id getString.
     */
    private String getString(String str){
        return App.getApplication().getString(str);
    }

    /**
     * Inflates one category header and appends it to the root layout. Returns without effect when
     * the view is gone.
     */
    public void createCategoryServiceItem(View layout, String tag, String name, String option) {
        if (layout == null) {
            return;
        }

        String catName = "";

        // Updates the root layout field that onResume and refresh clear before rebuilding.
        mRootLinearLayout = layout.findViewById(R.id.root_layout);

        // The new header is kept in a field because setServicesCategoryForTag adds its row into
        // this header's container.
        mCategoryOfServicesLinearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.purchasing_of_services_category_row_layout, null);
        TextView tv = mCategoryOfServicesLinearLayout.findViewById(R.id.textView_purchasing_of_services_category_title);
        // "Available services" gets a fixed localized title for prepaid profiles and the passed
        // option name for other profiles. Every other name is mapped through getCategoryTitle.
        if (name.equalsIgnoreCase("Available services")) {
            if (App.getApplication().getProfileType() == ProfileType.PREPAID) {
                catName = getString("available_services_title");
            } else {
                catName = option;
            }
        } else {
            catName = getCategoryTitle(name);
        }
        tv.setText(catName);
        mRootLinearLayout.addView(mCategoryOfServicesLinearLayout);
    }

    /**
     * Builds the swap category header, whose description depends on whether the subscriber can
     * swap now.
     */
    public void createSwapCategoryServiceItem(View layout, String packageName) {
        if (layout == null) {
            return;
        }

        String catName;

        mRootLinearLayout = layout.findViewById(R.id.root_layout);

        mCategoryOfServicesLinearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.purchasing_of_services_category_row_layout, null);
        TextView tv = mCategoryOfServicesLinearLayout.findViewById(R.id.textView_purchasing_of_services_category_title);
        catName = getString("activation_tv_package");
        tv.setText(catName);
        TextView tvDescription=mCategoryOfServicesLinearLayout.findViewById(R.id.textView_purchasing_of_services_category_descritpion);
        tvDescription.setVisibility(View.VISIBLE);
        // Eligible subscribers see the swap info text. Otherwise the next allowed swap date is put
        // into the date_next_swap text.
        if (swapPromoEligible) {
            String text = getString("info_swap");
            tvDescription.setText(text);
        } else {
            // A missing date becomes an empty string without parsing. setSwapOptionsList instead
            // passes an empty string through the parser.
            String date = nextSwapDate != null ? DateTimeParser.parseSwapDateToDate(nextSwapDate) : "";
            String description = getString("date_next_swap");
            String before = "%s DD.MM.YYYY %s";
            // Collapses the literal "%s DD.MM.YYYY %s" placeholder to a single %s, which
            // String.format then fills. For example, a text "Next: %s DD.MM.YYYY %s." becomes
            // "Next: %s." and then "Next: " followed by the date.
            description = description.replace(before, "%s");
            String tempDescription = String.format(description, date);

            tvDescription.setText(tempDescription);
        }
        mRootLinearLayout.addView(mCategoryOfServicesLinearLayout);
    }

    private String getSelectedOptionId() {
        return mSelectedOptionId;
    }

    private boolean isClickedServiceActive() {
        return mIsClickedServiceActive;
    }

    /**
     * Adds one expandable row of options to the header most recently created by
     * createCategoryServiceItem. Returns when the category has no options list.
     */
    private void setServicesCategoryForTag(final Option option, final String name){
        if (option.options==null){
            return;
        }
        LinearLayout linearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.service_row_layout, null);

        final LinearLayout more_less_layout = linearLayout.findViewById(R.id.more_less_layout);

        final TextView textView_more_less = linearLayout.findViewById(R.id.textView_purchasing_of_services_service_row_title);
        final ImageView imageView_more_less = linearLayout.findViewById(R.id.imageView_purchasing_of_services_service_row);
        final LinearLayout services_list_layout = linearLayout.findViewById(R.id.services_list_layout);

        FirebaseLogHelper.PurchasingOfServicesType type;
        String key;
        final App app= App.getApplication();
        // The analytics type comes from the category and option names. Prepaid "Available
        // services" overrides it to AVAILABLE.
        type = Utils.getCategoryType(name, option.name);
        // The key is the displayed title. It names the category's expand state in the App map, so
        // categories that share a title also share a state.
        if (name.equalsIgnoreCase("Available services")) {
            if (App.getApplication().getProfileType() == ProfileType.PREPAID) {
                key = getString("available_services_title");
                type = FirebaseLogHelper.PurchasingOfServicesType.AVAILABLE;
            } else {
                key = option.name;
            }
        } else {
            key = getCategoryTitle(name);
        }

        final FirebaseLogHelper.PurchasingOfServicesType finalType = type;
        final String str = key;
        // A stored expanded state shows every option with the "less" control. Otherwise only the
        // first option shows, with the "more" control.
        if(app.getValueForKeyInPurchasingOfServicesStateMap(str)){
            setOptionsList(option.options, services_list_layout,finalType);
            textView_more_less.setText(getString("less_txt").toLowerCase());
            imageView_more_less.setImageDrawable(getResources().getDrawable(R.drawable.collapse_arrow_middle));
        } else {
            ArrayList<Option> firstOptionList = new ArrayList<>();
            firstOptionList.add(option.options.get(0));
            setOptionsList(firstOptionList, services_list_layout,finalType);
            textView_more_less.setText(getString("more_txt_button").toLowerCase());
            imageView_more_less.setImageDrawable(getResources().getDrawable(R.drawable.expand_arrow_middle));
        }

        // The row goes into the container of the current header field, which is why header and row
        // creation must alternate.
        final LinearLayout main_layout = mCategoryOfServicesLinearLayout.findViewById(R.id.purchasing_of_services_category_container);
        // With fewer than two options there is nothing to expand, so the more/less control is
        // hidden.
        if (option.options!= null && option.options.size() < 2) {
            more_less_layout.setVisibility(View.GONE);
        }else{
            // Appear and disappear animations are off while size changes animate, so the row
            // resizes smoothly when options are added or removed. A transition is attached only if
            // the layout has none.
            LayoutTransition transition = new LayoutTransition();
            transition.disableTransitionType(LayoutTransition.DISAPPEARING);
            transition.disableTransitionType(LayoutTransition.APPEARING);
            transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

            if (more_less_layout.getLayoutTransition() == null) {
                more_less_layout.setLayoutTransition(transition);
            }

            more_less_layout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);


            more_less_layout.setOnClickListener(view -> {
                String buttonText = textView_more_less.getText().toString();
                // The current state is read back from the control's text, compared with the
                // lower-cased "more" string. Each toggle also stores the new state in the App map
                // so that re-renders keep it.
                if (buttonText.equals(getString("more_txt_button").toLowerCase())) {
                    FirebaseLogHelper.logFirebasePurchasingOfServiceOnMoreCLicked(finalType);
                    setOptionsList(option.options, services_list_layout,finalType);
                    textView_more_less.setText(getString("less_txt").toLowerCase());
                    imageView_more_less.setImageDrawable(getResources().getDrawable(R.drawable.collapse_arrow_middle));
                    app.setItemInPurchasingOfServicesStateMap(str, true);
                } else {
                    ArrayList<Option> firstOption = new ArrayList<>();
                    firstOption.add(option.options.get(0));
                    setOptionsList(firstOption, services_list_layout,finalType);
                    textView_more_less.setText(getString("more_txt_button").toLowerCase());
                    imageView_more_less.setImageDrawable(getResources().getDrawable(R.drawable.expand_arrow_middle));
                    app.setItemInPurchasingOfServicesStateMap(str, false);

                }

            });
        }
        main_layout.addView(linearLayout);
    }

    /**
     * Works like setServicesCategoryForTag for swap options, but shows swap buttons instead of
     * checkboxes and adds a description line.
     */
    private void setServicesSwapCategoryForTag(final Option option, final String name){
        if (option.options==null){
            return;
        }
        LinearLayout linearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.service_row_layout, null);

        final LinearLayout more_less_layout = linearLayout.findViewById(R.id.more_less_layout);

        final TextView textView_more_less = linearLayout.findViewById(R.id.textView_purchasing_of_services_service_row_title);
        final TextView tv_description = linearLayout.findViewById(R.id.services_list_description);
        final ImageView imageView_more_less = linearLayout.findViewById(R.id.imageView_purchasing_of_services_service_row);
        final LinearLayout services_list_layout = linearLayout.findViewById(R.id.services_list_layout);

        FirebaseLogHelper.PurchasingOfServicesType type;
        String key;
        final App app= App.getApplication();
        type = Utils.getCategoryType(name, option.name);
            // A single fixed key, so every swap category shares one expand state.
            key = "swapOption";


        final FirebaseLogHelper.PurchasingOfServicesType finalType = type;
        final String str = key;
        if(app.getValueForKeyInPurchasingOfServicesStateMap(str)){
            setSwapOptionsList(option.options, services_list_layout,finalType);
            textView_more_less.setText(getString("less_txt").toLowerCase());
            imageView_more_less.setImageDrawable(getResources().getDrawable(R.drawable.collapse_arrow_middle));
        } else {
            ArrayList<Option> firstOptionList = new ArrayList<>();
            firstOptionList.add(option.options.get(0));
            setSwapOptionsList(firstOptionList, services_list_layout,finalType);
            textView_more_less.setText(getString("more_txt_button").toLowerCase());
            imageView_more_less.setImageDrawable(getResources().getDrawable(R.drawable.expand_arrow_middle));
        }

        final LinearLayout main_layout = mCategoryOfServicesLinearLayout.findViewById(R.id.purchasing_of_services_category_container);
        // The additional-packages text shows when there is a single option and whenever the list
        // is expanded. Collapsing hides it.
        tv_description.setText(getString("info_additional_packages"));
        if (option.options!= null && option.options.size() < 2) {
            more_less_layout.setVisibility(View.GONE);
            tv_description.setVisibility(View.VISIBLE);
        }else{
            LayoutTransition transition = new LayoutTransition();
            transition.disableTransitionType(LayoutTransition.DISAPPEARING);
            transition.disableTransitionType(LayoutTransition.APPEARING);
            transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

            if (more_less_layout.getLayoutTransition() == null) {
                more_less_layout.setLayoutTransition(transition);
            }

            more_less_layout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);


            more_less_layout.setOnClickListener(view -> {
                String buttonText = textView_more_less.getText().toString();
                if (buttonText.equals(getString("more_txt_button").toLowerCase())) {
                    FirebaseLogHelper.logFirebasePurchasingOfServiceOnMoreCLicked(finalType);
                    setSwapOptionsList(option.options, services_list_layout,finalType);
                    textView_more_less.setText(getString("less_txt").toLowerCase());
                    imageView_more_less.setImageDrawable(getResources().getDrawable(R.drawable.collapse_arrow_middle));
                    app.setItemInPurchasingOfServicesStateMap(str, true);
                    tv_description.setVisibility(View.VISIBLE);
                } else {
                    ArrayList<Option> firstOption = new ArrayList<>();
                    firstOption.add(option.options.get(0));
                    setSwapOptionsList(firstOption, services_list_layout,finalType);
                    textView_more_less.setText(getString("more_txt_button").toLowerCase());
                    imageView_more_less.setImageDrawable(getResources().getDrawable(R.drawable.expand_arrow_middle));
                    app.setItemInPurchasingOfServicesStateMap(str, false);
                    tv_description.setVisibility(View.GONE);

                }

            });
        }
        main_layout.addView(linearLayout);
    }

    /**
     * Maps the English category names from the dynamic items to localized titles.
     */
    private String getCategoryTitle(String name) {
        switch (name) {
            case "Active services":
                return  getString("active_services_title");
            case "Security services":
                return  getString("security_title");
            case "Tv_paketi services":
            return  getString("tv_paketi_title");
            case "Media Mob services":
            return  getString("MediaMob_service_title");
            case "Insurance Mob services":
            return  getString("InsurenceMob_title");
            case "Fixed bundles":
            return  getString("fixed_title");
            case "Promotional services":
            return  getString("packages_promotional_services");
            case "Barrings":
            return  getString("barrings_title");
            case "Media Fix services":
            return  getString("MediaFix_service_title");
            case "Insurance Fix services":
                return  getString("InsurenceFix_title");

            // Names outside the list get this literal title.
            default:
                return "TEST SWAP";
        }
    }

    /**
     * Fills a category's list with one row per option, each with an info tap target and a checkbox
     * that toggles the option's status.
     */
    private void setOptionsList(ArrayList<Option> options, LinearLayout categoryLayout, FirebaseLogHelper.PurchasingOfServicesType type) {
        if (categoryLayout != null) {
            // The transition is removed before clearing so the old rows vanish without animation.
            // One is attached again in the loop below.
            categoryLayout.setLayoutTransition(null);
            categoryLayout.removeAllViews();
        }
        // A null list leaves the layout empty, while an empty list also hides it.
        if (options == null) {
            return;
        }

        if (options.size() == 0) {
            categoryLayout.setVisibility(View.GONE);
            return;
        }


        for (Option option : options) {
            View layout = getActivity().getLayoutInflater().inflate(R.layout.service_activation_layout, null);
            TextView tv_title = layout.findViewById(R.id.textView_service_activation_title);
            TextView tv_desciption = layout.findViewById(R.id.textView_service_activation_description);
            ImageView imageView = layout.findViewById(R.id.toggleButton_service_activation);
            LinearLayout swap_layout = layout.findViewById(R.id.service_activation_item_layout);
            TextView swap_button = layout.findViewById(R.id.swap_button);
            swap_button.setVisibility(View.GONE);
            LayoutTransition transition = new LayoutTransition();
            transition.enableTransitionType(LayoutTransition.APPEARING);
            transition.enableTransitionType(LayoutTransition.DISAPPEARING);

            // Only the first pass of the loop attaches a transition, because later passes find one
            // already set.
            if (categoryLayout.getLayoutTransition() == null) {
                categoryLayout.setLayoutTransition(transition);
            }


            // Tapping the row logs an info event and opens the service details dialog.
            swap_layout.setOnClickListener(v -> {
                FirebaseLogHelper.logFirebaseOnServiceInfoClicked(type);

                onServiceClicked(option, type);
            });

            // An option whose status is on asks for deactivation, and an option whose status is
            // off asks for activation.
            final boolean shouldActivateClickedService = !option.status;
            imageView.setOnClickListener(v -> {
                if (getActivity() != null){
                    ((MainActivity)getActivity()).closeHeaderNavigationMenu();
                }
                final String price = option.price;

                // A price counts as a charge unless it is "0.0", "0" or the Java literal "N\\A"
                // (text N\A), ignoring case. For example, "0" gives false and "150" gives true.
                final boolean charge = !price.equalsIgnoreCase("0.0") && !price.equalsIgnoreCase("0") && !price.equalsIgnoreCase("N\\A");

                onServiceActivationClick(shouldActivateClickedService, option.id, charge,option.sufficientAmountPP,
                        option.type,option.name,price, option.termsOfUseKey, option.validityType, type );
            });

            // Icons: editable and active shows selected, non-editable and active shows
            // selected-disabled, and inactive shows the plain box.
            int imageId = R.drawable.ic_check_box;
            if (option.isEditable) {
                if (option.status) {
                    imageId = R.drawable.ic_check_box_selected;
                }
            } else {
                if (option.status) {
                    imageId = R.drawable.ic_checkbox_selected_disabled;
                }
            }


            tv_title.setText(option.name);
            // Rows fetched under the "active" tag show validity, with placeholders replaced by
            // localized words and the whole text lower-cased. Other rows show price and currency.
            // An active row with a null validity keeps the layout's default text.
            if(option.tag !=null && option.tag.equals("active")) {
                if (option.validity != null) {
                    tv_desciption.setText(String.format("%s: %s", getString("validity"), Utils.updateValidityToDate(option.validity)
                            .replace("<validity_from>", getString("validity_from"))
                            .replace("<validity_to>", getString("validity_to"))
                            .replace("validity_na", getString("validity_na")).toLowerCase()));
                }
            } else {
                tv_desciption.setText(String.format("%s %s %s", getString("price"), option.price, getString("mkd").toLowerCase()));
            }

            imageView.setImageResource(imageId);
            // Non-editable options cannot be toggled, because their checkbox is disabled.
            imageView.setEnabled(option.isEditable);
            categoryLayout.addView(layout);

        }

    }

    /**
     * Fills a swap category's list. The checkbox is hidden, and an underlined swap button either
     * opens the swap screen or explains when swapping becomes possible.
     */
    private void setSwapOptionsList(ArrayList<Option> options, LinearLayout categoryLayout,  FirebaseLogHelper.PurchasingOfServicesType type) {
        if (categoryLayout != null) {
            categoryLayout.setLayoutTransition(null);
            categoryLayout.removeAllViews();
        }
        if (options == null) {
            return;
        }

        if (options.size() == 0) {
            categoryLayout.setVisibility(View.GONE);
            return;
        }


        for (Option option : options) {
            View layout = getActivity().getLayoutInflater().inflate(R.layout.service_activation_layout, null);
            TextView tv_title = layout.findViewById(R.id.textView_service_activation_title);
            TextView tv_desciption = layout.findViewById(R.id.textView_service_activation_description);
            ImageView imageView = layout.findViewById(R.id.toggleButton_service_activation);
            imageView.setVisibility(View.GONE);
            LinearLayout swap_layout = layout.findViewById(R.id.service_activation_item_layout);
            Bundle bundle=new Bundle();
            bundle.putSerializable("swapOption", option);
            final TextView swap_button = layout.findViewById(R.id.swap_button);
            // This text is always replaced below, by the swap or the unavailable label.
            swap_button.setText(getString("more_info_netsef"));
            swap_button.setPaintFlags(swap_button.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

            // Only eligible subscribers reach SwapPurchasingOfServicesFragment. Others get an
            // error dialog stating the next swap date.
            if (swapPromoEligible) {
                swap_button.setOnClickListener(view -> {
                    openSwapPurchasingOfServicesFragment(option);
                });
                swap_button.setText(getString("more_info_swap"));
            } else {
                swap_button.setText(getString("txt_unavailable"));
                // A null date is turned into an empty string before parsing, so the parser never
                // receives null here.
                String date = nextSwapDate == null ? "" : nextSwapDate;
                date = DateTimeParser.parseSwapDateToDate(date);

                String description = getString("date_next_swap");
                String before = "%s DD.MM.YYYY %s";
                description = description.replace(before, "%s");
                String tempDescription = String.format(description, date);
                // The message is built once per row and captured, so it reflects the date known
                // when the list was built.
                swap_button.setOnClickListener(view -> {
                    displayErrorDialog(tempDescription);
                });

            }

            LayoutTransition transition = new LayoutTransition();
            transition.enableTransitionType(LayoutTransition.APPEARING);
            transition.enableTransitionType(LayoutTransition.DISAPPEARING);

            if (categoryLayout.getLayoutTransition() == null) {
                categoryLayout.setLayoutTransition(transition);
            }


            swap_layout.setOnClickListener(v -> {
                FirebaseLogHelper.logFirebaseOnServiceInfoClicked(type);
                onServiceClicked(option, type);
            });


            tv_title.setText(option.name);
            if(option.tag !=null && option.tag.equals("active")) {
                if (option.validity != null) {
                    tv_desciption.setText(String.format("%s: %s", getString("validity"), Utils.updateValidityToDate(option.validity)
                            .replace("<validity_from>", getString("validity_from"))
                            .replace("<validity_to>", getString("validity_to"))
                            .replace("validity_na", getString("validity_na")).toLowerCase()));
                }
            } else {
                tv_desciption.setText(String.format("%s %s %s", getString("price"), option.price, getString("mkd").toLowerCase()));
            }
            categoryLayout.addView(layout);

        }

    }

        /**
         * Handles results from the confirmation, error, categories-error and success dialogs,
         * which are told apart first by result code and then by request code.
         */
        @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle = new Bundle();
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                switch (requestCode) {
                    case ACTIVATE_DIALOG_REQUEST_CODE:
                        if (resultCode == Activity.RESULT_CANCELED) {
                            // Packs the stored selection (option id, requested state, charge, type
                            // and name) for the activation request. The callback reports to
                            // mListener, and the progress bar stays until mListener hides it.
                            bundle.putString("optionID", getSelectedOptionId());
                            bundle.putBoolean("status", getShouldActivateClickedService());
                            bundle.putBoolean("charge", getCharge());
                            bundle.putString("type",getType());
                            bundle.putString("optionName",getOptionName());
                            ServiceActivationCallback activationCallback = new ServiceActivationCallback(getActivity(), LoaderManager.getInstance(this), mListener, getShouldActivateClickedService(),getPurchasingOfServiceType());
                            showProgressBar();
                            LoaderManager.getInstance(this).initLoader(LOADER_ID, bundle, activationCallback);
                        }
                        break;
                    case ERROR_DIALOG_REQUEST_CODE:
                        // Re-sends the request with the option's stored active flag. restartLoader
                        // forces a new request even when loader 99 still holds an earlier result.
                        bundle.putString("optionID", getSelectedOptionId());
                        bundle.putBoolean("status", isClickedServiceActive());
                        ServiceActivationCallback callback = new ServiceActivationCallback(getActivity(), LoaderManager.getInstance(this), mListener, false,FirebaseLogHelper.PurchasingOfServicesType.DEFAULT);
                        showProgressBar();
                        LoaderManager.getInstance(this).restartLoader(LOADER_ID, bundle, callback);
                        break;
                    default:
                        // Categories error dialog closed: reload the options
                        Utils.cleanArrayForFixedNumber(mServiceTagsList);
                        LoaderManager.getInstance(this).initLoader(0, null, mLoaderSwapActiveCallbacks);
                }
                break;
            // The success dialog returns this code. MainActivity then refreshes the account
            // status, so balances reflect the change.
            case OPEN_ACCOUNT_STATUS_CODE:
                if (requestCode == OPEN_ACCOUNT_STATUS_CODE) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).refreshAccountStatus();
                    }
                }
                break;
        }
    }

    /**
     * The progress bar lives in the host's layout, so it is looked up from the root view once the
     * activity exists. Both show and hide rely on this lookup having run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    /**
     * Runs on the main thread via the handler. It hides the progress bar and stores the header.
     * Success shows the result dialog and may start a survey. A failure is shown as a
     * pending-activation notice when its message equals the conflict text, and as an error dialog
     * otherwise.
     */
    private ServiceActivationCallback.ServiceActivationListener mListener = (success, optionId, type, message, header) -> mHandler.post(() -> {
        hideProgressBar();
        dialogHeader=header;
        if(success) {
            showSuccessfulActivationDialog(getString("option_status_set_title"),message);
            checkForSurvey();
        } else {
            if(message.equals(getString("conflict_product_already_activated"))) {
                displayErrorDialogPendingActivation(getString("conflict_product_already_activated"));
            } else {
                displayErrorDialog(message);
            }
        }
    });

    /**
     * Fetches the options for one service tag per loader id and renders the whole screen once
     * every tag has a result.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            // The tag is copied into the loader's user data so that onLoadFinished can stamp it on
            // each parsed option.
            String tag = args.getString("tag");
            Bundle bundle = new Bundle();
            bundle.putString("tag", tag);
            Loader loader = new HttpsAsyncTaskLoader(getActivity(), "https://ecare-backend.example/mcarev3/api/api/ecare/getOptions", JsonUtils.createOptionParams(tag), bundle);

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            Log.d(TAG, "Response: " + data);
            boolean success = false;
            String errorDescription = null;
            // The id is kept so that a failure dialog can use it as its request code.
            int id = loader.getId();
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    Bundle bundle = ((HttpsAsyncTaskLoader) loader).getUserData();
                    ArrayList<Option> optionCategoryArrayList = new ArrayList<>();
                    // Each key of Options becomes one category Option, named by the key, whose
                    // options list holds the parsed entries.
                    JSONObject optionsObject = data.getJSONObject("Options");
                    Iterator<String> iterator = optionsObject.keys();
                    for (; iterator.hasNext(); ) {
                        String key = iterator.next();
                        // A malformed key is logged and skipped, and the other keys still build
                        // their categories.
                        try {
                            JSONArray jsonArray = (JSONArray) optionsObject.get(key);
                            ArrayList<Option> options = new ArrayList<>();
                            Option optionCategory = new Option();
                            optionCategory.name = key;
                            for (int k = 0; k < jsonArray.length(); k++) {
                                Option option = new Option();
                                JSONObject optionObj = jsonArray.getJSONObject(k);
                                option.name = optionObj.getString("name");
                                option.id = optionObj.getString("id");
                                option.description = optionObj.getString("description");
                                option.isEditable = optionObj.getBoolean("IsEditable");
                                option.price = optionObj.getString("price");
                                option.sufficientAmountPP = optionObj.getBoolean("sufficientAmountPP");
                                option.validityType = optionObj.getString("validityType");
                                option.validity = optionObj.getString("validity");
                                option.status = optionObj.getBoolean("status");
                                option.type = optionObj.getString("type");
                                // A JSON null or absent termsOfUseKey becomes a Java null, not an
                                // empty or "null" string.
                                option.termsOfUseKey = optionObj.isNull("termsOfUseKey") ? null : optionObj.optString("termsOfUseKey", null);
                                option.tag = bundle.getString("tag");
                                options.add(option);
                            }
                            optionCategory.options = options;
                            optionCategoryArrayList.add(optionCategory);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The results are stored under this loader's id (1 to n), which the render
                    // loop reads as i + 1.
                    mHashMapOptions.put(loader.getId(), optionCategoryArrayList);
                    success = true;
                } else {
                    errorDescription = returnInfo.mDescription;
                }

            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (success) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rendering waits for all tags: with 3 tags, the first two responses only
                        // fill the map and the third triggers the build. A failed tag never adds
                        // an entry, so the build does not run.
                        if (mHashMapOptions.size() == mServiceTagsList.size()) {
                            for(int i=0; i < mHashMapSwapOptions.size(); i++) {
                                ArrayList<Option> arrayListOptions =mHashMapSwapOptions.get(i);
                                if(arrayListOptions!=null && arrayListOptions.size() > 0) {
                                    for (int j = 0; j < arrayListOptions.size(); j++) {
                                        Option option = arrayListOptions.get(j);
                                            createSwapCategoryServiceItem(getView(), getString("activation_tv_package"));
                                            setServicesSwapCategoryForTag(option, getString("activation_tv_package"));
                                    }
                                }
                            }
                            for (int i = 0; i < mHashMapOptions.size(); i++) {
                                // Each tag loader is destroyed as its results are used, so the
                                // next refresh's initLoader sends new requests.
                                LoaderManager.getInstance(PurchasingOfServicesFragment.this).destroyLoader(i + 1);
                                ArrayList<Option> arrayListOptions = mHashMapOptions.get(i + 1);

                                if (arrayListOptions != null && arrayListOptions.size() > 0) {
                                    for (int j = 0; j < arrayListOptions.size(); j++) {
                                        Option option = arrayListOptions.get(j);
                                        if (mServiceTagsList.get(i).equals("available")) {
                                            createCategoryServiceItem(getView(), mServiceTagsList.get(i), mCategoryNames.get(i), option.name);
                                        } else {
                                            createCategoryServiceItem(getView(), mServiceTagsList.get(i), mCategoryNames.get(i), "");
                                        }
                                        setServicesCategoryForTag(option, mCategoryNames.get(i));
                                    }
                                }
                            }
                            // Resets the tag list and refresh state, hides the progress bar and
                            // makes the fragment container visible once the screen is built.
                            mServiceTagsList.clear();
                            swipe_refresh_purchasing_of_services.setRefreshing(false);
                            isRefreshing = false;
                            hideProgressBar();
                            if (getActivity() != null) {
                                getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            } else {
                hideProgressBar();

                // A server description is treated as a string key. Failures without one use the
                // generic request-failed text.
                String error = getString(errorDescription == null ? "purchasing_of_services_request_failed" : errorDescription);

                // The dialog is given the failed loader id as request code. When that id is
                // neither 1 nor 99, the default branch of onActivityResult restarts the chain.
                mHandler.post(() -> displayCategoriesErrorDialog(error, id));
            }

        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
        }
    };


    /**
     * Asks whether the subscriber may swap now and when the next swap is allowed, then starts the
     * per-tag loaders whatever the outcome.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderCheckSwapPromoElgCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            // The request carries the subscriber number, locale and channel. A JSON error is only
            // logged and the request goes ahead with whatever was added.
            JSONObject params = new JSONObject();
            try {
                params.put("msisdn", App.getApplication().getCurrentMsisdn());
                params.put("language", App.getApplication().getLocale());
                params.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("Swap_P", "checkSwapPromoElg: requestParams:" + params);
            Loader loader = new HttpsAsyncTaskLoader(getActivity(), "https://ecare-backend.example/mcarev3/api/api/ecare/checkSwapPromoElg", params, args);

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            Log.d("Swap_P", "response: requestParams:" + data);
            hideProgressBar();
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    Bundle bundle = ((HttpsAsyncTaskLoader) loader).getUserData();
                    Option optionSwap = null;
                    try {
                        if (bundle != null) {
                            optionSwap = (Option) bundle.getSerializable("swapOption");
                        }
                    } catch (Exception e) {
                    }
                    // Each value is updated only if present. Missing fields keep earlier values,
                    // including ones restored from saved state.
                    if (data.has("CheckSwapPromo")) {
                        JSONObject checkSwapPromoElg = data.getJSONObject("CheckSwapPromo");
                        if (checkSwapPromoElg.has("nextSwapDate")) {
                            nextSwapDate = checkSwapPromoElg.getString("nextSwapDate");
                        }
                        if (checkSwapPromoElg.has("swapPromoEligible")) {
                            swapPromoEligible = checkSwapPromoElg.getBoolean("swapPromoEligible");
                        }
                    }

                }
            } catch (Exception e) {
                // Any failure is logged, and the per-tag loaders below still start.
                e.printStackTrace();
            }
            // Must come before the loop, because the first tag loader reuses id 1 and would
            // otherwise be bound to this existing loader.
            LoaderManager.getInstance(PurchasingOfServicesFragment.this).destroyLoader(CHECK_SWAP_PROMO_LOADER_ID);
            // Starts one loader per tag, ids i + 1, each carrying its tag in the args bundle.
            for(int i = 0; i< mServiceTagsList.size(); i++){
                Bundle bundle = new Bundle();
                bundle.putString("tag", mServiceTagsList.get(i));
                LoaderManager.getInstance(PurchasingOfServicesFragment.this).initLoader( i +1, bundle, mLoaderCallbacks);

            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
            Log.d("Swap_P", "checkSwapPromoElg: onLoaderReset:");
        }
    };

    /**
     * First step of the chain: fetches the swap_active options and chooses the next step by
     * success.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderSwapActiveCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            Bundle bundle = new Bundle();
            // This tag is stamped on every parsed swap option, so none counts as "active" in the
            // row descriptions.
            bundle.putString("tag", "swap_active");
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare-backend.example/mcarev3/api/api/ecare/getOptions", JsonUtils.createOptionParams("swap_active"), bundle);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            Log.d("getOptions 2", "response: " + data);
            boolean success = false;
            int id = loader.getId();
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    Bundle bundle = ((HttpsAsyncTaskLoader) loader).getUserData();
                    ArrayList<Option> optionCategoryArrayList = new ArrayList<>();
                    JSONObject optionsObject = data.getJSONObject("Options");
                    Iterator<String> iterator = optionsObject.keys();
                    for (; iterator.hasNext(); ) {
                        String key = iterator.next();
                        try{
                        JSONArray jsonArray = (JSONArray) optionsObject.get(key);
                        ArrayList<Option> options = new ArrayList<>();
                        Option optionCategory = new Option();
                        optionCategory.name = key;
                        for (int k = 0; k < jsonArray.length(); k++) {
                            Option option = new Option();
                            JSONObject optionObj = jsonArray.getJSONObject(k);
                            option.name = optionObj.getString("name");
                            option.id = optionObj.getString("id");
                            option.description = optionObj.getString("description");
                            option.isEditable = optionObj.getBoolean("IsEditable");
                            // Unlike the tag parser, this one does not read sufficientAmountPP.
                            option.price = optionObj.getString("price");
                            option.validityType = optionObj.getString("validityType");
                            option.validity = optionObj.getString("validity");
                            option.status = optionObj.getBoolean("status");
                            option.type = optionObj.getString("type");
                            option.termsOfUseKey = optionObj.isNull("termsOfUseKey") ? null : optionObj.optString("termsOfUseKey", null);
                            option.tag = bundle.getString("tag");
                            options.add(option);
                        }
                        optionCategory.options = options;
                        optionCategoryArrayList.add(optionCategory);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        // Success is set for every key, including one whose parse failed and was
                        // skipped.
                        success = true;
                    }
                    // Stored under loader id 0, the first key the swap render loops read.
                    mHashMapSwapOptions.put(loader.getId(), optionCategoryArrayList);
                    success = true;
                } else {
                    success = false;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The loader is destroyed whatever the result, so the next refresh or resume creates a
            // new one.
            LoaderManager.getInstance(PurchasingOfServicesFragment.this).destroyLoader(loader.getId());
            // The eligibility check runs only after a successful swap fetch. Otherwise the tag
            // loaders start directly and the swap values keep their earlier state.
            if (success) {
                LoaderManager.getInstance(PurchasingOfServicesFragment.this).initLoader(CHECK_SWAP_PROMO_LOADER_ID, null, mLoaderCheckSwapPromoElgCallbacks);
            }else{
                for(int i = 0; i< mServiceTagsList.size(); i++){
                    Bundle bundle = new Bundle();
                    bundle.putString("tag", mServiceTagsList.get(i));
                    LoaderManager.getInstance(PurchasingOfServicesFragment.this).initLoader( i +1, bundle, mLoaderCallbacks);

                }
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Stores the selection for onActivityResult, then shows the fitting dialog: deactivation
     * confirmation, prepaid insufficient-funds notice, or activation confirmation. Every one
     * targets ACTIVATE_DIALOG_REQUEST_CODE.
     */
    public void onServiceActivationClick(final boolean shouldActivateClickedService, final String OptionID, final boolean charge,
                                         final boolean sufficientAmountPP, final String type, final String optionName, final String price,
                                         String termsOfUseKey, String validityType, final FirebaseLogHelper.PurchasingOfServicesType purchasingOfServiceType) {
        mSelectedOptionId = OptionID;
        mShouldActivateClickedService = shouldActivateClickedService;
        mCharge = charge;
        mType = type;
        mOptionName = optionName;
        mPurchasingOfServiceType = purchasingOfServiceType;

        ChoiseDialog dialog;
        // Deactivation texts are formatted with name, price and validity type.
        if (!shouldActivateClickedService) {
            dialog = ChoiseDialog.createPackageIYesNoDialog(App.getApplication(), mOptionName, this.getString("deactivate_service_title"),
                    String.format(getString("deactivate_service_info"),optionName, price, validityType),
                    OptionID, false, false, termsOfUseKey, purchasingOfServiceType);
            dialog.setTargetFragment(this, ACTIVATE_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), null);
        } else {
            // This block applies to prepaid profiles only: a positive price without sufficient
            // funds gets an OK notice instead of a confirmation. For example, price "20" with
            // sufficientAmountPP false gets the notice.
            if(App.getApplication().getProfileType().equals(ProfileType.PREPAID) && Double.parseDouble(price) >0 && !sufficientAmountPP) {
                dialog = ChoiseDialog.createOkDialog(App.getApplication(), getString("text_prp_activation_fail"));
                dialog.setTargetFragment(this, ACTIVATE_DIALOG_REQUEST_CODE);
                dialog.show(getFragmentManager(), null);
            } else {
                // The activation event is logged when the confirmation is offered, before the user
                // answers.
                FirebaseLogHelper.logFirebaseOnServiceActivation(purchasingOfServiceType);
                dialog = ChoiseDialog.createPackageIYesNoDialog(App.getApplication(), mOptionName, this.getString("activate_service_title"),
                        String.format( getString("activate_service_info"),optionName, price, validityType),
                        OptionID, true, true, termsOfUseKey, purchasingOfServiceType);
                dialog.setTargetFragment(this, ACTIVATE_DIALOG_REQUEST_CODE);
                dialog.show(getFragmentManager(), null);
            }
        }
    }

    /**
     * Closes the header menu and opens the service details dialog for the tapped option.
     */
    public void onServiceClicked(Option item, FirebaseLogHelper.PurchasingOfServicesType type) {
        if(getActivity()!= null){
            ((MainActivity)getActivity()).closeHeaderNavigationMenu();
        }

        Log.d("onServiceClicked", item.toString());
        if (getFragmentManager() != null) {
            ServiceDialog dialog = ServiceDialog.create(item, type, "PurchasingOfServicesFragment");
            dialog.show(getFragmentManager(), "serviceDialog");
        }
    }

    private void showProgressBar(){
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar(){
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows at most one categories error dialog. When several tag loaders fail, the later posts
     * find the tagged dialog and return.
     */
    private void displayCategoriesErrorDialog(String error, int requestCode) {
        if(getActivity() !=null){
            ((MainActivity)getActivity()).closeHeaderNavigationMenu();
        }
        if(getFragmentManager() == null) {
            return;
        }
         DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(TAG);
        if (dialog != null) {
            return;
        }
        dialog = ChoiseDialog.createOkDialog(App.getApplication(), error);
        dialog.setTargetFragment(this, requestCode);
        dialog.show(getFragmentManager(), TAG);
        // Runs the show transaction now, so a following call's findFragmentByTag sees this dialog.
        getFragmentManager().executePendingTransactions();
    }


    /**
     * Messages containing ";" are treated as several conflicts. For example, "a;b" splits into 2
     * parts and opens the conflicts dialog, while "a;" splits into 1 part because trailing empty
     * strings are dropped, and opens the single dialog.
     */
    private void displayErrorDialog(String error) {
        if(getActivity() !=null){
            ((MainActivity)getActivity()).closeHeaderNavigationMenu();
        }
        String[] stringStatuses=error.split(";");
        if (getFragmentManager() == null) {
            return;
        }
        if(!(stringStatuses.length>1)){
            DialogFragment dialog = ChoiseDialog.createOkWithTitleDialog(App.getApplication(), error,dialogHeader);
            dialog.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), null);
        }else{
            // Here dialogHeader is resolved as a string key, whereas the single-error dialog uses
            // it as the literal title.
            DialogFragment dialog = MultipleConflictsDialog.create(App.getApplication(), error, getString(dialogHeader), getString("ok"), null);
            dialog.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), null);

        }
    }


    /**
     * Shows the pending-activation notice unless an InfoDialog is already showing. It has no
     * target fragment, so nothing comes back through onActivityResult.
     */
    private void displayErrorDialogPendingActivation(String error) {
        if(getActivity() !=null){
            ((MainActivity)getActivity()).closeHeaderNavigationMenu();
        }
        if (getFragmentManager() == null) {
            return;
        }
        InfoDialog infoDialog = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
        if (infoDialog != null) {
            return;
        }
        DialogFragment dialog = InfoDialog.createInfoDialog(App.getApplication(), getString("option_status_set_title"), error);
        dialog.show(getFragmentManager(), "InfoDialog");
    }

    /**
     * Shows the success notice unless an InfoDialog is already up. It targets
     * OPEN_ACCOUNT_STATUS_CODE so the account status can be refreshed afterwards.
     */
    private void showSuccessfulActivationDialog(String header,String paragraf){
        if(getActivity() !=null){
            ((MainActivity)getActivity()).closeHeaderNavigationMenu();
        }
        if (getFragmentManager() == null) {
            return;
        }
        InfoDialog dialog = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
        if (dialog != null) {
            return;
        }
        DialogFragment infoDialog = InfoDialog.createInfoDialog(App.getApplication(), getString("option_status_set_title"),paragraf);
        infoDialog.setTargetFragment(this, OPEN_ACCOUNT_STATUS_CODE);
        infoDialog.show(getFragmentManager(), "InfoDialog");
    }

    /**
     * Adds the swap screen on top of this one, keeping this fragment underneath, with slide
     * animations. It is put on the back stack so Back returns here.
     */
    public void openSwapPurchasingOfServicesFragment(Option option) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        Fragment fragment = SwapPurchasingOfServicesFragment.create(option);
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_from_right_fragment,
                    R.anim.no_animation,
                    R.anim.no_animation,
                    R.anim.slide_out_to_right_fragment);
            transaction.add(R.id.fragment_container, fragment);
            transaction.addToBackStack("SwapPurchasingOfServicesFragment");
            transaction.commit();
        }
    }

    /**
     * Starts the survey loader only when SurveyUtil says the S52 survey should be created.
     */
    private void checkForSurvey() {
        if (SurveyUtil.shouldCreateSurvey(SurveyUtil.SurveyNumber.S52))
            LoaderManager.getInstance(this).initLoader(SURVEY_LOADER_ID, null, mSurveyLoaderCallbacks);
    }

}
