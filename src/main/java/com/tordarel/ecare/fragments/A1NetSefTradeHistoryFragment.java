/*
 * Fetches the signed-in line's trade history from the backend and lists it in a RecyclerView,
 * while passing its scroll position to the host activity. onResume starts a loader. Its callbacks
 * build the request body from App state, parse each returned entry into a TradeHistory with a
 * reformatted date, keep the list in tradesHistory and hand it to displayData. The list outlives
 * the view, so onCreateView shows whatever was already loaded, and a non-empty list stops onResume
 * from fetching again. The host must implement OnScrollChangedCallback; the scroll listener is
 * added in onResume and removed in onPause.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.A1NetSefTradeHistoryAdapter;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.TradeHistory;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A1NetSefTradeHistoryFragment  extends Fragment {

    private Option selectedOption;

    /**
     * Holds the parsed entries. It is null until the first successful load and is reset to null
     * when parsing fails; onResume treats null or empty as a reason to fetch again.
     */
    private List<TradeHistory> tradesHistory;

    private FirebaseLogHelper.PurchasingOfServicesType selectedType = FirebaseLogHelper.PurchasingOfServicesType.VAULT;

    private static final String OPTION_TAG_VAULT = "vault";

    private static final String VAULT_DEDUCT_FOR_PROMO_KEY = "vaultdeduct";

    private static final int ACTIVATE_DIALOG_REQUEST_CODE = 1;

    private static final int ERROR_DIALOG_REQUEST_CODE = 99;

    /**
     * Used both to start the loader in onResume and to destroy it once its result is handled, so
     * both calls must share this value.
     */
    private static final int TRADE_HISTORY_LOADER_ID = 0;

    private static final int LOADER_ID = 99;

    private Handler mHandler = new Handler();

    private RecyclerView trades_recycler_view;

    private NestedScrollView mainScrollView;

    private OnScrollChangedCallback mCallback;

    private Tracker mTracker;

    /**
     * Progress view taken from the host's root view in onActivityCreated, so it can be null;
     * showProgressBar and hideProgressBar check for that.
     */
    private View mProgressBar;


    /**
     * Callbacks for the trade-history request. The loader is destroyed after each result, so every
     * initLoader call in onResume goes through onCreateLoader again and sends a new request.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mTradeHistoryLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            // Shown before the request is built and hidden again in onLoadFinished once the
            // response is handled.
            showProgressBar();

            App app = App.getApplication();
            JSONObject jsonData = new JSONObject();

            // A JSONException here is only printed, so the request still goes out with whichever
            // fields were put before it.
            try {
                jsonData.put("msisdn", app.getCurrentMsisdn());
                jsonData.put("language", app.getLocale());
                jsonData.put("channel", JsonUtils.CHANNEL);
                jsonData.put("ban", app.getBanId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("A1NetSef", "tradeHistory: " + jsonData);

            // The request body carries the current msisdn, locale, channel constant and BAN to the
            // trade-history endpoint.
            return new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/tradeHistory", jsonData);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject jsonObject) {
            // Once the fragment is detached, the result is dropped before any view or loader is
            // touched.
            if (!isAdded()) {
                return;
            }

            try {
                // Only an OK return code replaces the list; any other code leaves tradesHistory
                // and the adapter as they were.
                if (JsonUtils.extractReturnInfo(jsonObject).mReturnCode == ReturnInfo.RETURN_CODE_OK) {

                    tradesHistory = new ArrayList<TradeHistory>();

                    JSONArray jArray = jsonObject.getJSONArray("TradeHistory");

                    // Each entry must have all six string fields. A missing one throws, and the
                    // outer catch discards the partly built list.
                    for (int i = 0; i < jArray.length(); i++){
                        JSONObject json = jArray.getJSONObject(i);

                        TradeHistory tradeHistory = new TradeHistory();

                        String inputString = json.getString("dateentered");

                        // Converts the server timestamp from the yyyy-MM-ddTHH:mm:ss form to
                        // dd.MM.yyyy HH:mm, dropping the seconds; if parsing fails, the raw server
                        // string is kept as the displayed date.
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                            Date date = sdf.parse(inputString);

                            sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

                            inputString = sdf.format(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        tradeHistory.dateentered = inputString;
                        tradeHistory.deductedgb = json.getString("deductedgb");
                        tradeHistory.msisdn = json.getString("msisdn");
                        tradeHistory.productid = json.getString("productid");
                        tradeHistory.ban = json.getString("ban");
                        tradeHistory.productdescription = json.getString("productdescription");

                        tradesHistory.add(tradeHistory);
                    }
                    // Sets a new adapter only when the view already exists; otherwise onCreateView
                    // picks the list up later.
                    displayData();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Clearing the list makes the next onResume request the history again.
                tradesHistory = null;
            }
            // Runs after both the success and failure paths. Destroying the loader means the next
            // initLoader creates a fresh loader instead of handing back this cached result.
            hideProgressBar();
            LoaderManager.getInstance(A1NetSefTradeHistoryFragment.this).destroyLoader(TRADE_HISTORY_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
        }
    };



    /**
     * Passes every scroll of the main scroll view to the host, together with the current x and y
     * offsets.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    /**
     * The arguments are an empty bundle; onResume passes them to initLoader, and onCreateLoader
     * does not read them.
     */
    public static A1NetSefTradeHistoryFragment create() {
        A1NetSefTradeHistoryFragment fragment = new A1NetSefTradeHistoryFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        if (view != null) {
            // The progress bar lives in the activity's layout and is reached through the root
            // view, not through this fragment's layout.
            mProgressBar = view.getRootView().findViewById(R.id.progress_bar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports a zero offset right away, so the host starts from the top position each time the
        // screen resumes.
        mCallback.onScrollListener(mainScrollView, 0, 0);
        mTracker.setScreenName("Trade History Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Trade History Screen");

        // A loaded, non-empty list is reused when returning to the screen; an empty or failed
        // result triggers a new request on every resume.
        if (tradesHistory == null || tradesHistory.size() == 0) {
            LoaderManager.getInstance(this).initLoader(TRADE_HISTORY_LOADER_ID, getArguments(), mTradeHistoryLoaderCallbacks);
        }

        if(getActivity() != null) {
            ((MainActivity) getActivity()).setOnStartScrollAttributes();
        }
    }


    @Override
    public void onPause() {
        // Drops any callbacks still queued on mHandler so none run while paused.
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onPause();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnScrollChangedCallback; any other host fails at attach
        // time with a RuntimeException.
        if (context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released so the detached fragment keeps no reference to the activity.
        mCallback = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.a1_net_sef_trade_history_fragment, null, false);

        initLayoutComponents(view);
        // Re-attaches a list loaded earlier to the newly created RecyclerView when the view is
        // rebuilt while the fragment keeps its data.
        displayData();

        return view;
    }

    /**
     * Binds the views, gives the list a vertical layout manager and fills the static labels with
     * localized strings looked up by key.
     */
    private void initLayoutComponents(View view) {
        mainScrollView = view.findViewById(R.id.main_scroll_view);
        trades_recycler_view = view.findViewById(R.id.trades_recycler_view);
        trades_recycler_view.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        ((TextView)view.findViewById(R.id.a1_net_sef_trade_history_title)).setText(getString("trade_history"));
        ((TextView)view.findViewById(R.id.trade_history_date_text)).setText(getString("date"));
        ((TextView)view.findViewById(R.id.trade_history_data_text)).setText(getString("data_trade_history"));
        ((TextView)view.findViewById(R.id.trade_history_description_text)).setText(getString("trade_promo"));
    }

    private void displayData() {

        if(tradesHistory != null && trades_recycler_view != null){
            this.trades_recycler_view.setAdapter(new A1NetSefTradeHistoryAdapter(tradesHistory));
        }
    }


    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Texts come from App by string key, not from Android resource ids.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    private void displayErrorDialog(String message) {
        if (getFragmentManager() != null) {
            DialogFragment dialog;

            dialog = ChoiseDialog.createOkDialog(App.getApplication(), message);

            dialog.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), null);
        }

    }

    private void showSuccessDialog(String title, String description) {
        if (getFragmentManager() != null) {

            // An info dialog already shown under this tag prevents a second one from stacking.
            InfoDialog d = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");

            if (d != null) {
                return;
            }

            InfoDialog successDialog = InfoDialog.createInfoDialog(App.getApplication(), getString("option_status_set_title"), description);
            successDialog.show(getFragmentManager(), "InfoDialog");
        }
    }
}
