/*
 * Lets the user swap a TV package they already hold, passed in as the argument option, for another
 * eligible one. On resume it loads the eligible options into a two-column grid, and tapping one
 * opens a confirmation dialog. Confirming runs a promo eligibility check: if it passes, the old
 * option is deactivated, and only after that succeeds is the new option activated; otherwise a
 * dialog shows the next allowed swap date. Each network step runs through LoaderManager under its
 * own loader id, results are turned into UI work on mHandler, and dialogs report back through
 * onActivityResult using their target request codes.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.SwapPurchasingOfServicesAdapter;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.DateTimeParser;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives taps on grid items through onButtonlick, and requires its host activity to implement
 * OnScrollChangedCallback.
 */
public class SwapPurchasingOfServicesFragment extends Fragment
        implements SwapPurchasingOfServicesAdapter.OnItemClickListener {

    /**
     * Fragment tag that displayCategoriesErrorDialog uses to find a dialog it already showed, so
     * at most one such dialog is added.
     */
    private static final String TAG = "getOptions";
    private static final String OPTIONS_MAP = "options_map";
    private View mProgressBar;
    private String mType;
    private boolean mCharge;
    private boolean mShouldActivateClickedService;
    private boolean mIsClickedServiceActive;
    private FirebaseLogHelper.PurchasingOfServicesType mPurchasingOfServiceType;
    private OnScrollChangedCallback mCallback;
    private NestedScrollView mainScrollView;
    private boolean isRefreshing = false;
    private String dialogHeader;
    private Tracker mTracker;
    private String mOptionName;
    private String mSelectedOptionId;

    /**
     * Distinct loader ids, so each step of the swap flow can be started and destroyed on its own
     * in this fragment's LoaderManager.
     */
    private static final int SWAP_ELIGIBLE_LOADER_ID = 0;
    private static final int CHECK_SWAP_PROMO_LOADER_ID = 1;
    private static final int DEACTIVATE_LOADER_ID = 2;
    private static final int ACTIVATE_LOADER_ID = 3;

    /**
     * Request codes handed to setTargetFragment; onActivityResult branches on them.
     */
    private static final int ACTIVATE_DIALOG_REQUEST_CODE = 1;
    private static final int ERROR_DIALOG_REQUEST_CODE = 99;
    private static final int ERROR_DIALOG_ELIGIBLE_REQUEST_CODE = 5;

    private ArrayList<Option> mSwapOptionsArrayList;

    private Handler mHandler = new Handler();
    /**
     * Holds the posted deactivate result until it runs, so onResume can post it again after
     * onPause has emptied the handler queue.
     */
    private Runnable mPendingDeactivateResult;

    private RecyclerView swap_options_recycler;
    /**
     * oldOption is the package being replaced, read from the arguments; newOption is the last
     * tapped grid item, which the deactivate handler needs when its result arrives.
     */
    private Option oldOption;
    private Option newOption;

    /**
     * Stores the current option as a Serializable under "swapOption", which onCreateView reads
     * back into oldOption.
     */
    public static SwapPurchasingOfServicesFragment create(Option argOdlOption) {
        Bundle args = new Bundle();
        args.putSerializable("swapOption", argOdlOption);
        SwapPurchasingOfServicesFragment f = new SwapPurchasingOfServicesFragment();
        f.setArguments(args);
        return f;
    }

    public String getType() {
        return mType;
    }

    public boolean getCharge() {
        return mCharge;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final App app = App.getApplication();
        app.clearPurchasingOfServiceMap();
        mTracker = app.getDefaultTracker();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time because onResume and the scroll listener call mCallback without a
        // null check.
        if (context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to the activity after detaching.
        mCallback = null;

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause. Reporting offset (0,0) right away gives the host a
        // starting position before any scroll happens.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(
                mainScrollView, 0, 0);
        mTracker.setScreenName("TV Package Activation Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "TV Package Activation Screen");
        // The eligible list is fetched only when nothing is cached, so coming back with options
        // already loaded does not send the request again.
        if (mSwapOptionsArrayList == null || mSwapOptionsArrayList.isEmpty()) {
            LoaderManager.getInstance(this).initLoader(SWAP_ELIGIBLE_LOADER_ID, null, mLoaderSwapEligibleCallbacks);
        }
        // A deactivate result that was posted but then removed by onPause is posted again here, so
        // the swap can still go on to activation.
        if (mPendingDeactivateResult != null) {
            mHandler.post(mPendingDeactivateResult);
        }
    }


    @Override
    public void onPause() {
        // Drops every queued runnable, so no dialog or loader starts while paused; of these, only
        // the deactivate result is kept for reposting, through mPendingDeactivateResult.
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        hideProgressBar();
        super.onPause();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout parameters are not applied to the
        // root view here.
        View ret = inflater.inflate(R.layout.fragment_swap_purchasing_of_services, null);

        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // Any failure here is swallowed and leaves oldOption null.
                oldOption = (Option) bundle.getSerializable("swapOption");
            } catch (Exception ex) {
            }
        }

        TextView packageTextView = ret.findViewById(R.id.title_text_view);
        packageTextView.setText(getString("activation_tv_package"));
        TextView descriptionTextView = ret.findViewById(R.id.services_list_description);
        descriptionTextView.setText(getString("info_swap_button"));
        mainScrollView = ret.findViewById(R.id.main_scroll_view);
        try {
            // Asks the host to show a transparent background. The cast assumes the host is
            // MainActivity, and any exception is only printed.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).updateBackgroundImage(
                        getResources().getDrawable(R.drawable.transparent));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        swap_options_recycler = ret.findViewById(R.id.swap_options_recycler);
        // Two-column grid; the adapter is attached later, in the eligible loader's onLoadFinished.
        swap_options_recycler.setLayoutManager(new GridLayoutManager(swap_options_recycler.getContext(), 2));

        return ret;
    }

    /**
     * Resolves texts by string key through App rather than by Android resource id. The dialog
     * texts and the conflict message comparison in mActivateListener all go through it.
     */
    private String getString(String argKey) {
        return App.getApplication().getString(argKey);
    }


    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(
                    mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    /**
     * Activation result handler. Its work is posted to mHandler, which runs it on the thread the
     * fragment was created on. A failure whose message equals the
     * conflict_product_already_activated text gets an info dialog, deduplicated by tag; any other
     * failure gets an error dialog titled with header.
     */
    private ServiceActivationCallback.ServiceActivationListener mActivateListener = (success, error, tag, message, header) ->
            mHandler.post(() -> {
                hideProgressBar();
                dialogHeader = header;
                Log.d("Swap_P", " activate:" + success);
                if (success) {
                    showSuccessfulActivationDialog(getString("option_status_set_title"), getString("info_status_activation_swap"));
                } else {
                    if (message.equals(getString("conflict_product_already_activated"))) {
                        displayErrorDialogPendingActivation(getString("conflict_product_already_activated"));
                    } else {
                        displayErrorDialog(message);
                    }
                }
            });


    /**
     * Deactivation result handler. The runnable is stored in mPendingDeactivateResult before it is
     * posted and clears that field as its first step, so onResume reposts it only while it has not
     * yet run.
     */
    private ServiceActivationCallback.ServiceActivationListener mDeactivateListener = (success, error, tag, message, header) ->
            mHandler.post(mPendingDeactivateResult = () -> {
                mPendingDeactivateResult = null;
                Log.d("Swap_P", "deactivate:" + success);
                dialogHeader = header;
                if (success) {
                    Log.d("Swap_P", "deactivate successful call activate");
                    // call activate option
                    boolean charge = !newOption.price.equalsIgnoreCase("0.0") && !newOption.price.equalsIgnoreCase("0") && !newOption.price.equalsIgnoreCase("N\\A");

                    // charge is false when newOption.price equals, ignoring case, one of the three
                    // literals above; for example "0.0" gives false and "4.99" gives true. This
                    // bundle asks ServiceActivationCallback to enable newOption as a swap.
                    Bundle bundle = new Bundle();
                    bundle.putString("optionID", newOption.id);
                    bundle.putBoolean("status", true);
                    bundle.putBoolean("shouldEnable", true);
                    bundle.putBoolean("charge", charge);
                    bundle.putString("isSwapPromo", "swap");
                    bundle.putString("type", newOption.type);
                    bundle.putString("optionName", newOption.name);

                    ServiceActivationCallback serviceActivationCallback = new ServiceActivationCallback(getActivity(), LoaderManager.getInstance(this), mActivateListener, true, FirebaseLogHelper.PurchasingOfServicesType.SWAP);
                    // Activation starts only here, after deactivation succeeded; its result
                    // arrives in mActivateListener.
                    LoaderManager.getInstance(this).initLoader(ACTIVATE_LOADER_ID, bundle, serviceActivationCallback);
                    showProgressBar();
                } else {
                    hideProgressBar();
                    displayErrorDialog(message);
                }
            });

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVATE_DIALOG_REQUEST_CODE:
                // Result code 0 from the swap confirmation dialog starts the promo eligibility
                // check; any other code does nothing.
                if (resultCode == 0) {
                    // call checkSwapPromoElg
                    LoaderManager.getInstance(this).initLoader(CHECK_SWAP_PROMO_LOADER_ID, null, mLoaderCheckSwapPromoElgCallbacks);
                }
                break;
            // Both the not-eligible dialog and the success dialog use this code, so closing either
            // one leaves the screen through the activity's back handling. The case then falls into
            // default, which only breaks.
            case ERROR_DIALOG_ELIGIBLE_REQUEST_CODE:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            default:
                break;
        }
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderSwapEligibleCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            // Requests the options of category swap_eligible. The "tag" placed in the loader's
            // user data is copied onto every parsed option.
            if (!isRefreshing) {
                showProgressBar();
            }
            Bundle bundle = new Bundle();
            bundle.putString("tag", "swap_eligible");
            return new HttpsAsyncTaskLoader(getActivity(),
                    "https://ecare.example/mcarev3/api/api/ecare/getOptions", JsonUtils.createOptionParams("swap_eligible"), bundle);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject answer) {
            Log.d("12340", "response: " + answer);
            ArrayList<Option> optionsList = new ArrayList<>();
            try {
                // A non-OK return code leaves the list empty. Otherwise "Options" must be an
                // object in which each key maps to an array of option objects.
                if (JsonUtils.extractReturnInfo(answer).mReturnCode == ReturnInfo.RETURN_CODE_OK) {

                    final Bundle bundle = ((HttpsAsyncTaskLoader) loader).getUserData();
                    JSONObject object = answer.getJSONObject("Options");
                    Iterator<?> keys = object.keys();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // A value that is not an array, or an entry missing a field, ends the loop
                        // for that key only. Options already added from it stay in the list, and
                        // the remaining keys are still parsed.
                        try {
                            JSONArray categories = (JSONArray) object.get(key);
                            for (int i = 0; i < categories.length(); i++) {
                                Option option = new Option();
                                JSONObject categoryInfo = categories.getJSONObject(i);
                                option.name = categoryInfo.getString("name");
                                option.id = categoryInfo.getString("id");
                                option.description = categoryInfo.getString("description");
                                option.isEditable = categoryInfo.getBoolean("IsEditable");
                                option.price = categoryInfo.getString("price");
                                option.validityType = categoryInfo.getString("validityType");
                                option.validity = categoryInfo.getString("validity");
                                option.status = categoryInfo.getBoolean("status");
                                option.type = categoryInfo.getString("type");
                                option.tag = bundle.getString("tag");
                                optionsList.add(option);
                            }
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Destroying the loader makes the next initLoader with this id start a new request
            // instead of delivering this result again.
            LoaderManager.getInstance(SwapPurchasingOfServicesFragment.this).destroyLoader(SWAP_ELIGIBLE_LOADER_ID);
            // The adapter is rebuilt even after a failure, so errors show up as an empty grid. An
            // empty list also makes onResume fetch again.
            mSwapOptionsArrayList = optionsList;
            SwapPurchasingOfServicesAdapter swap_options_adapter = new SwapPurchasingOfServicesAdapter(swap_options_recycler.getContext(), optionsList, SwapPurchasingOfServicesFragment.this);
            swap_options_recycler.setAdapter(swap_options_adapter);
            hideProgressBar();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
        }
    };
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCheckSwapPromoElgCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            // args is null when started from onActivityResult, so this loader carries no user
            // data.
            if (!isRefreshing) {
                showProgressBar();
            }
            JSONObject requestParams = new JSONObject();

            try {
                requestParams.put("msisdn", App.getApplication().getCurrentMsisdn());
                requestParams.put("language", App.getApplication().getLocale());
                requestParams.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("Swap_P", "checkSwapPromoElg: requestParams:" + requestParams);

            return new HttpsAsyncTaskLoader(
                    getActivity(), "https://ecare.example/mcarev3/api/api/ecare/checkSwapPromoElg",
                    requestParams, args);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject answer) {
            Log.d("Swap_P", "response: requestParams:" + answer);

            hideProgressBar();
            String nextSwapDate = null;
            boolean swapPromoEligible = false;
            try {
                // A non-OK code, a missing field or any exception leaves eligibility false and
                // nextSwapDate null. Failures therefore take the not-eligible path, with an empty
                // date in the dialog.
                if (JsonUtils.extractReturnInfo(answer).mReturnCode == ReturnInfo.RETURN_CODE_OK && answer.has("CheckSwapPromo")) {
                    JSONObject c = answer.getJSONObject("CheckSwapPromo");
                    if (c.has("nextSwapDate"))
                        nextSwapDate = c.getString("nextSwapDate");
                    if (c.has("swapPromoEligible"))
                        swapPromoEligible = c.getBoolean("swapPromoEligible");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Destroyed so that a later confirmation sends a fresh check.
            LoaderManager.getInstance(SwapPurchasingOfServicesFragment.this).destroyLoader(CHECK_SWAP_PROMO_LOADER_ID);
            if (swapPromoEligible) {

                // Same charge rule as for activation, applied to oldOption's price.
                boolean charge = !oldOption.price.equalsIgnoreCase("0.0") && !oldOption.price.equalsIgnoreCase("0") && !oldOption.price.equalsIgnoreCase("N\\A");

                // deactivate the old option first; activation of the new one follows on success
                Bundle bundle = new Bundle();
                bundle.putString("optionID", oldOption.id);
                bundle.putBoolean("status", false);
                bundle.putBoolean("shouldEnable", false);
                bundle.putBoolean("charge", charge);
                bundle.putString("isSwapPromo", "swap");
                bundle.putString("type", oldOption.type);
                bundle.putString("optionName", oldOption.name);

                // Deactivation of oldOption; its result goes to mDeactivateListener, which then
                // starts activation of newOption.
                ServiceActivationCallback serviceActivationCallback = new ServiceActivationCallback(getActivity(), LoaderManager.getInstance(SwapPurchasingOfServicesFragment.this), mDeactivateListener, false, FirebaseLogHelper.PurchasingOfServicesType.SWAP);
                showProgressBar();
                LoaderManager.getInstance(SwapPurchasingOfServicesFragment.this).initLoader(DEACTIVATE_LOADER_ID, bundle, serviceActivationCallback);
            } else {

                if (getFragmentManager() != null) {
                    String finalNextSwapDate = nextSwapDate;
                    // Posted instead of shown directly, because fragment transactions are not
                    // allowed inside onLoadFinished.
                    mHandler.post(() -> {
                        String strDate = finalNextSwapDate != null ? DateTimeParser.parseSwapDateToDate(finalNextSwapDate) : "";
                        // The date_next_swap text carries the placeholder "%s DD.MM.YYYY %s".
                        // Collapsing it to a single %s lets String.format insert the parsed date,
                        // so "Next swap: %s DD.MM.YYYY %s" becomes "Next swap: " followed by the
                        // date.
                        String fullString = String.format(getString("date_next_swap").replace("%s DD.MM.YYYY %s", "%s"), strDate);
                        DialogFragment dialog = ChoiseDialog.createOkDialog(App.getApplication(), fullString);
                        // Targets ERROR_DIALOG_ELIGIBLE_REQUEST_CODE, so closing it leaves the
                        // screen.
                        dialog.setTargetFragment(SwapPurchasingOfServicesFragment.this, ERROR_DIALOG_ELIGIBLE_REQUEST_CODE);
                        dialog.show(getFragmentManager(), null);
                    });
                }
            }
        }


        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
            Log.d("Swap_P", "checkSwapPromoElg: onLoaderReset:");
        }

    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            // Searched from the root of the whole window's view tree, so the progress bar can
            // belong to the host's layout. It may stay null, and the show and hide helpers allow
            // for that.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            // INVISIBLE keeps the space the bar takes in the layout.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void displayCategoriesErrorDialog(String errorString, int errorDialogType) {
        if (getFragmentManager() != null) {

            // If a dialog is already shown under TAG, no second one is added. The
            // executePendingTransactions call below makes a newly shown dialog findable at once
            // for the next call.
            DialogFragment dialog =
                    (DialogFragment) getFragmentManager().findFragmentByTag(TAG);
            if (dialog != null) {
                return;
            }

            dialog = ChoiseDialog.createOkDialog(App.getApplication(), errorString);
            dialog.setTargetFragment(this, errorDialogType);
            dialog.show(getFragmentManager(), TAG);
            getFragmentManager().executePendingTransactions();
        }
    }

    private void displayErrorDialog(String errorString) {
        if (getFragmentManager() != null) {
            // Titled with dialogHeader, which the most recent listener result set.
            DialogFragment dialog = ChoiseDialog.createOkWithTitleDialog(App.getApplication(), errorString, dialogHeader);
            dialog.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), null);
        }
    }

    private void displayErrorDialogPendingActivation(String errorString) {
        if (getFragmentManager() != null) {

            // Shown under the tag "InfoDialog"; if one is already present, nothing is added.
            InfoDialog dialog =
                    (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
            if (dialog != null) {
                return;
            }

            dialog = InfoDialog.createInfoDialog(App.getApplication(), getString("option_status_set_title"), errorString);
            dialog.show(getFragmentManager(), "InfoDialog");
        }
    }

    private void showSuccessfulActivationDialog(String optionStatusSetTitle, String infoStatusActivation) {
        if (getFragmentManager() != null) {
            InfoDialog dialog =
                    (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
            if (dialog != null) {
                return;
            }
            InfoDialog mainInfoDialogFragment = InfoDialog.createInfoDialog(App.getApplication(), getString("option_status_set_title"), getString("info_status_activation_swap"));
            // With this target code, closing the success dialog leaves the screen through
            // onActivityResult.
            mainInfoDialogFragment.setTargetFragment(this, ERROR_DIALOG_ELIGIBLE_REQUEST_CODE);
            mainInfoDialogFragment.show(getFragmentManager(), "InfoDialog");
        }
    }


    @Override
    public void onButtonlick(Option newOption) {
        // Kept for the deactivate handler, which activates this option once the old one has been
        // removed.
        this.newOption = newOption;
        // The action_swap text has the placeholders "%sXXX%s" and "%sYYY%s". Each collapses to %s
        // so that format fills in the old and then the new package name, so "Swap %sXXX%s for
        // %sYYY%s" becomes "Swap A for B".
        String fullString = String.format(getString("action_swap").replace("%sXXX%s", "%s").replace("%sYYY%s", "%s"), oldOption.name, newOption.name);
        DialogFragment dialog = ChoiseDialog.createSwapPackageSwapNoDialog(App.getApplication(), fullString);
        dialog.setTargetFragment(this, ACTIVATE_DIALOG_REQUEST_CODE);
        dialog.show(getFragmentManager(), null);
    }
}
