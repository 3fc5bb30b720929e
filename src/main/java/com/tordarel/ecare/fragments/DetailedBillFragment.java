/*
 * Shows a subscriber's itemized bill as a paged list that loads more pages when pulled at the
 * bottom. It fetches either a closed billing cycle or the current unbilled month over HTTPS
 * through a loader. create stores the ids and cycle in the fragment arguments, onCreate restores
 * them with any saved items and paging cursor, and onResume starts the matching loader. Each
 * successful response appends its items to mBillItems, and its cycleToDate value becomes the day,
 * month, year and time cursor sent with the next request. Paging is switched off once the server
 * stops supplying a usable cursor. Tapping the net column loads any remaining pages, then sorts by
 * amount, alternating direction on each sort.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.DetailedBillAdapter;
import com.tordarel.ecare.model.DetailedBillItem;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailedBillFragment extends Fragment {
    private static final String BILL_ID_KEY = "bill_id";
    private static final String BAN_ID_KEY = "ban_id";
    private static final String BEN_ID_KEY = "ben_id";
    private static final String MSISDN_KEY = "msisdn";

    private static final String CYCLE_RUN_YEAR_KEY = "cycle_run_year";
    private static final String CYCLE_RUN_MONTH_KEY = "cycle_run_month";

    /**
     * Keys for onSaveInstanceState. CYCLE_RUN_MONTH_KEY and CYCLE_RUN_YEAR_KEY are also argument
     * keys, so on restore the saved paging cursor overrides the month and year passed to create.
     */
    private static final String DETAILED_BILL_ITEMS_KEY = "detailed_bill_items";
    private static final String PAGE_KEY = "page";

    private static final String CYCLE_RUN_DAY_KEY = "cycle_run_day";
    private static final String CYCLE_RUN_TIME_KEY = "cycle_run_time";

    private static final String MORE_DATA_AVAILABLE_KEY = "more_data_available";

    private String mBillId;
    private String mBanId;
    private String mBenId;
    private String mMsisdn;

    private String mCycleRunMonth;
    private String mCycleRunYear;

    /**
     * Each loader id has its own callbacks object: LOADER_ID pairs with mLoaderCallbacks for a
     * closed bill, and LOADER_ID_CURRENT_MONTH pairs with getUnbilledItemizedBillLoaderCallbacks
     * for the current month.
     */
    private static final int LOADER_ID = 0;
    private static final int LOADER_ID_CURRENT_MONTH = 1;
    private static final String CURRENT_MONTH_BILL_KEY = "current_month_bill";
    /**
     * The error dialog reports back to onActivityResult with this request code through
     * setTargetFragment, and only this code is handled there.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 0;
    private static final String ERROR_DIALOG_TAG = "error_dialog";

    /**
     * Holds every page received, in arrival order. The adapter is given this same list, and
     * sortBillItems reorders it in place.
     */
    private ArrayList<DetailedBillItem> mBillItems = new ArrayList<>();

    private DetailedBillAdapter mDetailedBillAdapter;
    private View mProgressBar;
    private Handler mHandler = new Handler();

    /**
     * Stays true until a page loads successfully outside a sort run. It decides between an error
     * dialog and a toast on failure, and for the current month it lets loadNextPage request while
     * the list is still empty.
     */
    private boolean mIsFirstPage = true;
    /**
     * Set when the net column is tapped while pages remain. While it is set, each successful page
     * posts a setRefreshing call that asks for the next page, and the sort runs once paging has
     * ended.
     */
    private boolean mIsLoadAllPagesInOrderToSort = false;
    /**
     * The day and time cursor fields start as "%" and are overwritten from each response's
     * cycleToDate. They are sent as cycleRunDay and cycleRunTime.
     */
    private String mCycleRunDay = "%";
    private String mCycleRunTime = "%";

    /**
     * Cleared only through disablePaging, when a response has no cycleToDate, has "%" or an
     * unparseable value there, or returns no items.
     */
    private boolean mIsMoreDataAvailable = true;

    /**
     * Set by parseResponseAndDisplay when a page cannot be parsed, and read by mLoaderCallbacks
     * immediately afterwards to decide whether the load succeeded.
     */
    private boolean mPageParseFailed = false;

    private Tracker mTracker;

    private TextView titleTextView;
    private LinearLayout no_bills_layout;
    private LinearLayout billsLinearLayout;
    private TextView no_bills_title;
    private TextView no_bills_desc;
    /**
     * Chooses the unbilled-month endpoint and its loader over the closed-bill ones, and picks the
     * plain title instead of the month-and-year title.
     */
    private boolean isCurrentMonthBill;

    /**
     * Direction for the next sortBillItems call, flipped after each sort: the first tap sorts
     * ascending, the second descending, and so on.
     */
    private boolean ascending = true;

    /**
     * month and year become the cycle shown in the title and the first request's cursor.
     * currentMonthBill selects the unbilled endpoint.
     */
    public static DetailedBillFragment create(String billId, String banId,
                                              String benId, String msisdn,
                                              String month, String year, boolean currentMonthBill) {
        DetailedBillFragment fragment = new DetailedBillFragment();
        Bundle b = new Bundle();
        b.putString(BILL_ID_KEY, billId);
        b.putString(BAN_ID_KEY, banId);
        b.putString(BEN_ID_KEY, benId);
        b.putString(MSISDN_KEY, msisdn);
        b.putString(CYCLE_RUN_MONTH_KEY, month);
        b.putString(CYCLE_RUN_YEAR_KEY, year);
        b.putBoolean(CURRENT_MONTH_BILL_KEY, currentMonthBill);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = App.getApplication().getDefaultTracker();

        Bundle b = getArguments();
        if (b != null) {
            mBillId = b.getString(BILL_ID_KEY);

            mBanId = b.getString(BAN_ID_KEY);
            mBenId = b.getString(BEN_ID_KEY);
            mMsisdn = b.getString(MSISDN_KEY);

            mCycleRunMonth = b.getString(CYCLE_RUN_MONTH_KEY);
            mCycleRunYear = b.getString(CYCLE_RUN_YEAR_KEY);

            isCurrentMonthBill = b.getBoolean(CURRENT_MONTH_BILL_KEY);
        }

        if (savedInstanceState != null) {
            // The restored list replaces the empty initial one through an unchecked cast. The
            // restored cursor and paging flag let the next request continue from the page the
            // previous instance reached.
            mBillItems = (ArrayList<DetailedBillItem>) savedInstanceState.getSerializable(DETAILED_BILL_ITEMS_KEY);

            mIsFirstPage = savedInstanceState.getBoolean(PAGE_KEY);

            mCycleRunDay = savedInstanceState.getString(CYCLE_RUN_DAY_KEY);
            mCycleRunMonth = savedInstanceState.getString(CYCLE_RUN_MONTH_KEY);
            mCycleRunYear = savedInstanceState.getString(CYCLE_RUN_YEAR_KEY);
            mCycleRunTime = savedInstanceState.getString(CYCLE_RUN_TIME_KEY);

            mIsMoreDataAvailable = savedInstanceState.getBoolean(MORE_DATA_AVAILABLE_KEY);
        }

        if(!mIsMoreDataAvailable) {
            disablePaging();
        }

        // The adapter is created once per fragment instance and given the item list.
        // setViewHandlers attaches it to the list view later.
        mDetailedBillAdapter = new DetailedBillAdapter(getActivity());
        mDetailedBillAdapter.setData(mBillItems);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DETAILED_BILL_ITEMS_KEY, mBillItems);

        outState.putBoolean(PAGE_KEY, mIsFirstPage);
        outState.putString(CYCLE_RUN_DAY_KEY, mCycleRunDay);
        outState.putString(CYCLE_RUN_MONTH_KEY, mCycleRunMonth);
        outState.putString(CYCLE_RUN_YEAR_KEY, mCycleRunYear);
        outState.putString(CYCLE_RUN_TIME_KEY, mCycleRunTime);

        outState.putBoolean(MORE_DATA_AVAILABLE_KEY, mIsMoreDataAvailable);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Searched from the window's root view, so the progress bar can sit anywhere in the
        // activity's view hierarchy rather than only in this fragment's layout.
        if(getView() != null && getView().getRootView() != null) {
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Detailed Bill Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Detailed Bill Screen");

        // There are three cases. Current month with every page loaded just shows the container.
        // Current month otherwise hides the container and (re)connects its loader. A closed bill
        // either loads its first page or shows restored items.
        if(isCurrentMonthBill && !mIsMoreDataAvailable) {
            showFragmentContainer();
        } else if(isCurrentMonthBill) {
            hideFragmentContainer();
            showProgressBar();
            // While more pages remain, the current month bill is requested on every resume through
            // initLoader. This reuses a loader that still exists, or creates a new one.
            LoaderManager.getInstance(this).initLoader(LOADER_ID_CURRENT_MONTH, null, getUnbilledItemizedBillLoaderCallbacks);
            showListViewProgressBar();
        } else {
            // An empty list means no page has been shown yet, so the container stays hidden behind
            // the progress bar until the first response.
            if(mBillItems.size() == 0) {
                hideFragmentContainer();
                showProgressBar();
                LoaderManager.getInstance(this).initLoader(LOADER_ID, null, mLoaderCallbacks);
            } else {
                showFragmentContainer();
                Loader<JSONObject> loader =
                        LoaderManager.getInstance(this)
                                .<JSONObject>getLoader(LOADER_ID);
                // A loader still registered means an earlier request has not finished, because
                // every finished load destroys its loader. initLoader reattaches the callbacks so
                // that result is delivered, and otherwise no new request is made.
                if (loader != null) {
                    showListViewProgressBar();
                    LoaderManager.getInstance(this).initLoader(LOADER_ID, null, mLoaderCallbacks);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops pending posted dialogs, toasts and next-page steps, so none of them run while the
        // fragment is paused.
        mHandler.removeCallbacksAndMessages(null);
        hideProgressBar();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if(getActivity() != null) {
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays while this
            // fragment is attached. onDetach clears it again, but only on API 23 and above.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(getActivity() != null && Build.VERSION.SDK_INT >= 23) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detailed_bill, null);
        updateViews(v);
        setViewHandlers(v);
        return v;
    }

    private void updateViews(View v) {
        TextView mDateTime = v.findViewById(R.id.date_time_text);
        TextView mDurationVolume = v.findViewById(R.id.duration_volume_text);
        TextView mZoneProvider = v.findViewById(R.id.zone_provider_text);
        TextView mDialedApn = v.findViewById(R.id.dialed_apn_text);
        TextView mNet = v.findViewById(R.id.net_text);
        titleTextView = v.findViewById(R.id.title_text_view);
        billsLinearLayout = v.findViewById(R.id.bills_container);
        no_bills_layout = v.findViewById(R.id.no_bills_layout);
        no_bills_title = v.findViewById(R.id.no_bills_title);
        no_bills_desc = v.findViewById(R.id.no_bills_desc);

        // Each column header stacks two localized labels on separate lines.
        mDateTime.setText(getString("date") + "\n" + getString("time"));
        mDurationVolume.setText(getString("duration") + "\n" + getString("volume"));
        mZoneProvider.setText(getString("zone") + "\n" + getString("state_provider"));
        // This header comes from a single string, with each space turned into a line break.
        mDialedApn.setText(getString("dialed_number_apn").replace(" ", "\n"));
        mNet.setText(getString("net") + "\n" + getString("mkd").toLowerCase());
        // For a closed bill, the title is formatted with the localized month name looked up
        // through Utils.getMonthAsString, followed by the year.
        String title = isCurrentMonthBill ? getString("detailed_bill") : String.format(getString("detailed_month_msg"), getString(Utils.getMonthAsString(mCycleRunMonth)), mCycleRunYear);
        titleTextView.setText(title);
        // Tapping the net header sorts the list by amount, loading all remaining pages first if
        // needed.
        mNet.setOnClickListener(view -> getAllBillDataAndThenSortIt());
    }

    private PullToRefreshListView listView;

    private void setViewHandlers(View v) {
        listView = v.findViewById(R.id.detailed_bill_list);
        // PULL_FROM_END fires the refresh listener when the user pulls at the bottom of the list.
        // A programmatic setRefreshing call reaches the same listener, and the sort run relies on
        // that.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setAdapter(mDetailedBillAdapter);
        listView.setOnRefreshListener(refreshView -> {
            // While pages remain, a refresh loads the next one. Otherwise the indicator is stopped
            // and any pending sort request is carried out now.
            if(mIsMoreDataAvailable) {
                loadNextPage();
            } else {
                hideListViewProgressBar();
                if(mIsLoadAllPagesInOrderToSort) {
                    mIsLoadAllPagesInOrderToSort = false;
                    sortBillItems();
                    listView.setTopRefreshingViewHidden();
                }
            }
        });

        ILoadingLayout loadingLayoutProxy = listView.getLoadingLayoutProxy();
        loadingLayoutProxy.setPullLabel(getString("pull_to_refresh"));
        loadingLayoutProxy.setReleaseLabel(getString("release_to_refresh"));
        loadingLayoutProxy.setRefreshingLabel(getString("refreshing"));
    }

    private void loadNextPage() {
        if(isCurrentMonthBill) {
            // For the current month bill, the first page comes only from onResume or a retry.
            // Pulling pages further only after some items are shown.
            if (mBillItems.size() != 0 || mIsFirstPage) {
                Loader<JSONObject> loader =
                        LoaderManager.getInstance(this)
                                .<JSONObject>getLoader(LOADER_ID_CURRENT_MONTH);
                // A registered loader means a request is already in flight, because finished loads
                // destroy theirs. Returning here prevents a second parallel request.
                if (loader != null) {
                    return;
                }
                // restartLoader creates a fresh loader, so onCreateLoader builds its request from
                // the cursor fields as they stand now.
                LoaderManager.getInstance(this)
                        .restartLoader(LOADER_ID_CURRENT_MONTH, null, getUnbilledItemizedBillLoaderCallbacks);
                showListViewProgressBar();
            }
        } else {
            // Closed-bill paging has no empty-list condition. Its refreshing indicator is started
            // by onCreateLoader instead of here.
            Loader<JSONObject> loader =
                    LoaderManager.getInstance(this)
                            .<JSONObject>getLoader(LOADER_ID);
            if (loader != null) {
                return;
            }
            LoaderManager.getInstance(this)
                    .restartLoader(LOADER_ID, null, mLoaderCallbacks);
        }
    }

    private void showListViewProgressBar() {
        listView.setRefreshing();
    }

    private void hideListViewProgressBar() {
        listView.onRefreshComplete();
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    private void showFragmentContainer() {
        // The container belongs to the activity, so getActivity must not be null when this runs.
        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
    }

    private void hideFragmentContainer() {
        getActivity().findViewById(R.id.fragment_container).setVisibility(View.GONE);
    }

    /**
     * The empty state hides the list, clears the top title and shows the same title inside the
     * empty-state panel with an explanation.
     */
    private void showNoBillsLayout() {
        billsLinearLayout.setVisibility(View.GONE);
        no_bills_layout.setVisibility(View.VISIBLE);
        titleTextView.setText("");
        no_bills_title.setText( isCurrentMonthBill ? getString("detailed_bill") : String.format(getString("detailed_month_msg"), getString(Utils.getMonthAsString(mCycleRunMonth)), mCycleRunYear));
        no_bills_desc.setText(getString("no_detailed_bill_available_text"));
    }

    private void displayErrorDialog(String message) {
        // The tag lookup keeps at most one error dialog. If one is already showing, the new
        // message is dropped.
        DialogFragment choiceFragment = (DialogFragment)
                getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);

        if (choiceFragment != null) {
            return;
        }

        choiceFragment = ChoiseDialog.createYesNoDialog(
                App.getApplication(), message);

        // The target fragment makes the dialog's result arrive in onActivityResult under
        // ERROR_DIALOG_REQUEST_CODE.
        choiceFragment.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
        choiceFragment.show(getFragmentManager(), ERROR_DIALOG_TAG);
    }

    private void displayToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Result code 0 from the dialog shows the progress bar and requests again through
            // loadNextPage with the current cursor, which a failed load does not advance.
            if(resultCode == 0) {
                showProgressBar();
                loadNextPage();
            }
        }
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks =
        new LoaderManager.LoaderCallbacks<JSONObject> (){

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            // The request body carries the account ids, the four cursor fields, the app locale and
            // the channel. The contract password is added after it when one is available.
            JSONObject params = new JSONObject();

            try {
                params.put("billID", mBillId);

                params.put("banID", mBanId);
                params.put("benID", mBenId);
                params.put("msisdn", mMsisdn);

                params.put("cycleRunDay", mCycleRunDay);
                params.put("cycleRunMonth", mCycleRunMonth);
                params.put("cycleRunYear", mCycleRunYear);
                params.put("cycleRunTime", mCycleRunTime);

                params.put("language", App.getApplication().getLocale());
                params.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), params);

            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://ecare.example/mcarev3/api/api/ecare/getItemizedBill", params);
            // Starts the list's refreshing indicator whenever a closed-bill request is created,
            // including the first page and retries.
            showListViewProgressBar();

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject response) {
            // Both indicators are hidden before the result is examined, so a failure does not
            // leave either one spinning.
            hideProgressBar();
            hideListViewProgressBar();

            boolean loadingSuccess = false;
            String errorResId = null;

            try {
                // If extractReturnInfo throws, loadingSuccess stays false and errorResId stays
                // null, so the generic failed_to_load_data message is shown.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(response);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    // Reset before parsing so an earlier failure does not stick. Success needs
                    // both an OK return code and a clean parse.
                    mPageParseFailed = false;
                    parseResponseAndDisplay(response);
                    loadingSuccess = !mPageParseFailed;
                } else {
                    // The server's description is used as a string key and is looked up through
                    // getString below.
                    errorResId = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (loadingSuccess) {
                // After a normal page, the first page is marked done, the container is shown and
                // the loader destroyed so loadNextPage can start the next one. For example, with
                // three pages and the net column tapped after page one, page two posts
                // setRefreshing, page three answers "%" and disables paging, and its post then
                // sorts.
                if(!mIsLoadAllPagesInOrderToSort) {
                    mIsFirstPage = false;
                    showFragmentContainer();
                    LoaderManager.getInstance(DetailedBillFragment.this).destroyLoader(LOADER_ID);
                } else {
                    LoaderManager.getInstance(DetailedBillFragment.this).destroyLoader(LOADER_ID);
                    // Posted so that the next page request or the sort runs after this callback
                    // has returned.
                    mHandler.post(() -> {
                        if(mIsMoreDataAvailable) {
                            listView.setRefreshing();
                        } else {
                            hideListViewProgressBar();
                            if (mIsLoadAllPagesInOrderToSort) {
                                mIsLoadAllPagesInOrderToSort = false;
                                sortBillItems();
                            }
                        }
                    });
                }
            } else {
                String message = null;
                if (errorResId == null) {
                    message = DetailedBillFragment.this.getString("failed_to_load_data");
                } else {
                    message = DetailedBillFragment.this.getString(errorResId);
                }

                String finalMessage = message;

                // A failure on the first page opens a dialog because nothing is shown yet. Later
                // failures only show a toast and keep the loaded rows.
                if (mIsFirstPage) {
                    mHandler.post(() -> {
                        displayErrorDialog(finalMessage);
                    });
                } else {
                    mHandler.post(() -> {
                        displayToast(finalMessage);
                    });
                }
                // The loader is destroyed on failure too, so a later pull or retry can start a new
                // one.
                LoaderManager.getInstance(DetailedBillFragment.this).destroyLoader(LOADER_ID);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Each array element becomes one item. The date, time and duration are optional, but any
     * missing field among the six string fields throws before addAll, so a broken page adds no
     * items and sets mPageParseFailed.
     */
    private void parseResponseAndDisplay(JSONObject response) {
        try {
            JSONArray billDataJson = response.getJSONArray("ItemizedBill");
            ArrayList<DetailedBillItem> billData = new ArrayList<DetailedBillItem>();
            for (int i = 0; i < billDataJson.length(); i++) {
                DetailedBillItem billItem = new DetailedBillItem();
                JSONObject billJson = billDataJson.getJSONObject(i);
                try {
                    // mHasDate is set only when the date object exists and parseDate completes
                    // without throwing. The time and duration flags below follow the same rule.
                    JsonUtils.parseDate(billItem.mDate, billJson.getJSONObject("dateOfEvent"));
                    billItem.mHasDate = true;
                } catch (JSONException e) {

                }

                try {
                    JsonUtils.parseTime(billItem.mTime, billJson.getJSONObject("timeOfEvent"));
                    billItem.mHasTime = true;
                } catch (JSONException e) {

                }

                try {
                    JsonUtils.parseTime(billItem.mDuration, billJson.getJSONObject("durationOfEvent"));
                    billItem.mHasDuration = true;
                } catch (JSONException e) {

                }

                billItem.mUnit = billJson.getString("unit");
                billItem.mCategory = billJson.getString("category");
                billItem.mDialedApn = billJson.getString("dialedApn");
                billItem.mProvider = billJson.getString("provider");
                billItem.mVolume = billJson.getString("volume");
                billItem.mAmount = billJson.getString("amount");

                billData.add(billItem);
            }
            mBillItems.addAll(billData);

            // cycleToDate ("year/month/day time") is the position the next page request starts from
            if(response.has("cycleToDate")) {
                String cycleToDate = response.getString("cycleToDate");
                // Either "%" or a page with no items ends paging.
                if(cycleToDate.equals("%") || billData.size() == 0) {
                    disablePaging();
                } else {
                    // Group 1 is the year, group 2 the month and group 3 the day, all digits
                    // separated by slashes. Spaces are skipped, and the rest becomes the time,
                    // which is empty when nothing follows the day. Any other shape ends paging.
                    Pattern p = Pattern.compile("(\\d+)/(\\d+)/(\\d+) *(.*)");
                    Matcher m = p.matcher(cycleToDate);
                    if(m.matches()) {
                        mCycleRunDay = m.group(3);
                        mCycleRunMonth = m.group(2);
                        mCycleRunYear = m.group(1);
                        mCycleRunTime = m.group(4);
                    } else {
                        disablePaging();
                    }
                }
            } else {
                disablePaging();
            }

            // This checks the whole list, so an empty later page leaves the rows already shown,
            // and the empty-state panel appears only when no item has arrived at all.
            if(mBillItems.size() > 0) {
                mDetailedBillAdapter.setData(mBillItems);
                mDetailedBillAdapter.notifyDataSetChanged();
            } else {
                showNoBillsLayout();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mPageParseFailed = true;
        }
    }

    /**
     * Looks up localized text by key name through the application object. Every string lookup in
     * this fragment goes through this method.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    /**
     * Does nothing without a view. Otherwise it clears the paging flag and stops the list from
     * responding to pulls.
     */
    private void disablePaging() {
        if(getView() != null) {
            mIsMoreDataAvailable = false;
            PullToRefreshListView listView = getView().findViewById(R.id.detailed_bill_list);
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    /**
     * With pages remaining, it sets the sort flag and starts the load chain through the refresh
     * listener. Otherwise it sorts immediately.
     */
    private void getAllBillDataAndThenSortIt() {
        if(mIsMoreDataAvailable) {
            mIsLoadAllPagesInOrderToSort = true;
            listView.setRefreshing();
        } else {
            sortBillItems();
        }
    }

    private void sortBillItems() {
        // With no list or one item or fewer, it returns without flipping the direction or touching
        // the list view.
        if(mBillItems == null || mBillItems.size() <= 1) return;
        if(ascending) {
            // Numeric comparison, so "9" sorts before "10.5", where plain string order would put
            // "10.5" first. Numbers come before amounts that are not numbers, which are compared
            // as lowercase strings.
            Collections.sort(mBillItems, (detailedBillItem, t1) -> {
                        try {
                            return compareAmounts(detailedBillItem.mAmount, t1.mAmount);
                        } catch (Exception e) {
                            return detailedBillItem.mAmount.toLowerCase().compareTo(t1.mAmount.toLowerCase());
                        }
                    }
            );
            ascending = false;
        } else {
            // The arguments are swapped for descending order. For example, amounts "9", "10.5" and
            // "n/a" sort ascending as 9, 10.5, n/a, and descending as n/a, 10.5, 9.
            Collections.sort(mBillItems, (detailedBillItem, t1) -> {
                        try {
                            return compareAmounts(t1.mAmount, detailedBillItem.mAmount);
                        } catch (Exception e) {
                            return t1.mAmount.toLowerCase().compareTo(detailedBillItem.mAmount.toLowerCase());
                        }
                    }
            );
            ascending = true;
        }
        mDetailedBillAdapter.setData(mBillItems);
        mDetailedBillAdapter.notifyDataSetChanged();
        // Ends any refreshing indicator and scrolls to the top so the new first row is visible.
        listView.onRefreshComplete();
        listView.scrollToTop();
    }

    /**
     * Both strings are parsed with Double.valueOf. Two numbers are compared numerically. When only
     * one is a number, it comes first: -1 when a is the number. Two non-numbers are compared as
     * lowercase strings.
     */
    private static int compareAmounts(String a, String b) {
        Double da = null;
        Double db = null;
        try {
            da = Double.valueOf(a);
        } catch (Exception e) {
        }
        try {
            db = Double.valueOf(b);
        } catch (Exception e) {
        }
        if (da != null && db != null) {
            return da.compareTo(db);
        } else if (da != null || db != null) {
            return da != null ? -1 : 1;
        }
        return a.toLowerCase().compareTo(b.toLowerCase());
    }

    /**
     * Same request body as mLoaderCallbacks but sent to the unbilled endpoint, without starting
     * the list indicator at creation. The response is parsed inline instead of through
     * parseResponseAndDisplay.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> getUnbilledItemizedBillLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<JSONObject> (){

                @NonNull
                @Override
                public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
                    JSONObject params = new JSONObject();

                    try {
                        params.put("billID", mBillId);

                        params.put("banID", mBanId);
                        params.put("benID", mBenId);
                        params.put("msisdn", mMsisdn);

                        params.put("cycleRunDay", mCycleRunDay);
                        params.put("cycleRunMonth", mCycleRunMonth);
                        params.put("cycleRunYear", mCycleRunYear);
                        params.put("cycleRunTime", mCycleRunTime);

                        params.put("language", App.getApplication().getLocale());
                        params.put("channel", JsonUtils.CHANNEL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), params);

                    Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(),
                            "https://ecare.example/mcarev3/api/api/ecare/getUnbilledItemizedBill", params);

                    return loader;
                }

                @Override
                public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject response) {
                    hideProgressBar();
                    hideListViewProgressBar();
                    boolean loadingSuccess = false;
                    String errorResId = null;
                    try {
                        ReturnInfo returnInfo = JsonUtils.extractReturnInfo(response);
                        if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                            // Success is assumed once the return code is OK and is reverted below
                            // if the page fails to parse.
                            loadingSuccess = true;
                            try {
                                JSONArray billDataJson = response.getJSONArray("ItemizedBill");
                                ArrayList<DetailedBillItem> billData = new ArrayList<DetailedBillItem>();
                                for (int i = 0; i < billDataJson.length(); i++) {
                                    DetailedBillItem billItem = new DetailedBillItem();
                                    JSONObject billJson = billDataJson.getJSONObject(i);
                                    try {
                                        JsonUtils.parseDate(billItem.mDate, billJson.getJSONObject("dateOfEvent"));
                                        billItem.mHasDate = true;
                                    } catch (JSONException e) {

                                    }

                                    try {
                                        JsonUtils.parseTime(billItem.mTime, billJson.getJSONObject("timeOfEvent"));
                                        billItem.mHasTime = true;
                                    } catch (JSONException e) {

                                    }

                                    try {
                                        JsonUtils.parseTime(billItem.mDuration, billJson.getJSONObject("durationOfEvent"));
                                        billItem.mHasDuration = true;
                                    } catch (JSONException e) {

                                    }

                                    billItem.mUnit = billJson.getString("unit");
                                    billItem.mCategory = billJson.getString("category");
                                    billItem.mDialedApn = billJson.getString("dialedApn");
                                    billItem.mProvider = billJson.getString("provider");
                                    billItem.mVolume = billJson.getString("volume");
                                    billItem.mAmount = billJson.getString("amount");

                                    billData.add(billItem);
                                }
                                // Items and the cursor are handled as in parseResponseAndDisplay:
                                // a broken item adds nothing, and "%", an empty page or an
                                // unmatched cycleToDate ends paging.
                                mBillItems.addAll(billData);

                                if(response.has("cycleToDate")) {
                                    String cycleToDate = response.getString("cycleToDate");
                                    if(cycleToDate.equals("%") || billData.size() == 0) {
                                        disablePaging();
                                    } else {
                                        Pattern p = Pattern.compile("(\\d+)/(\\d+)/(\\d+) *(.*)");
                                        Matcher m = p.matcher(cycleToDate);
                                        if(m.matches()) {
                                            mCycleRunDay = m.group(3);
                                            mCycleRunMonth = m.group(2);
                                            mCycleRunYear = m.group(1);
                                            mCycleRunTime = m.group(4);
                                        } else {
                                            disablePaging();
                                        }
                                    }
                                } else {
                                    disablePaging();
                                }

                                // The window progress bar is also hidden when the response
                                // arrives.
                                hideProgressBar();

                                if(mBillItems.size() > 0) {
                                    mDetailedBillAdapter.setData(mBillItems);
                                    mDetailedBillAdapter.notifyDataSetChanged();
                                } else {
                                    showNoBillsLayout();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loadingSuccess = false;
                            }

                        } else {
                            errorResId = returnInfo.mDescription;
                        }
                    } catch (JsonUtils.InvalidDataException e) {
                        e.printStackTrace();
                    }

                    // Same success, sort-chain and error handling as mLoaderCallbacks, but each
                    // path destroys LOADER_ID_CURRENT_MONTH so loadNextPage and onResume can
                    // create it again.
                    if (loadingSuccess) {
                        if(!mIsLoadAllPagesInOrderToSort) {
                            mIsFirstPage = false;
                            showFragmentContainer();
                            LoaderManager.getInstance(DetailedBillFragment.this).destroyLoader(LOADER_ID_CURRENT_MONTH);
                        } else {
                            LoaderManager.getInstance(DetailedBillFragment.this).destroyLoader(LOADER_ID_CURRENT_MONTH);
                            mHandler.post(() -> {
                                if(mIsMoreDataAvailable) {
                                    listView.setRefreshing();
                                } else {
                                    hideListViewProgressBar();
                                    if (mIsLoadAllPagesInOrderToSort) {
                                        mIsLoadAllPagesInOrderToSort = false;
                                        sortBillItems();
                                    }
                                }
                            });
                        }
                    } else {
                        String message = null;
                        if (errorResId == null) {
                            message = DetailedBillFragment.this.getString("failed_to_load_data");
                        } else {
                            message = DetailedBillFragment.this.getString(errorResId);
                        }

                        String finalMessage = message;

                        // The first page's failure uses the dialog, whose result code 0 reaches
                        // loadNextPage. mIsFirstPage lets that retry pass the empty-list check
                        // there.
                        if (mIsFirstPage) {
                            mHandler.post(() -> {
                                displayErrorDialog(finalMessage);
                            });
                        } else {
                            mHandler.post(() -> {
                                displayToast(finalMessage);
                            });
                        }
                        LoaderManager.getInstance(DetailedBillFragment.this).destroyLoader(LOADER_ID_CURRENT_MONTH);
                    }
                }

                // Nothing from the loader's data is kept outside mBillItems, so there is nothing
                // to release on reset.
                @Override
                public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

                }
            };
}
