/*
 * Shows the tariffs a subscriber may switch to and starts the change-tariff confirmation dialog.
 * On resume, if no tariffs are held yet, a loader posts the MSISDN to the allowTC endpoint. The
 * reply either fills a list of TariffOptions bound to the RecyclerView, or shows an info dialog
 * saying why a change is not allowed. The customer fields from that reply are kept in fields and
 * reused by the eligibility request sent on an item click and by the dialog opened from the choose
 * button. While resumed, the main scroll view's scroll offsets are forwarded to the host
 * activity's callback.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.ChangeTariffAdapter;
import com.tordarel.ecare.model.TariffOptions;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click listener, so list item clicks and the choose button both come back
 * here to reuse the state held from the allowTC reply.
 */
public class ChangeTariffFragment extends Fragment implements ChangeTariffAdapter.OnClickListener {

    /**
     * Separate loader IDs let the list request and the per-click eligibility request run and be
     * destroyed independently within the same LoaderManager.
     */
    private static final int TARIFF_OPTIONS_LOADER_ID = 0;
    private static final int TARIFF_ELIGIBLE_LOADER_ID = 1;
    private OnScrollChangedCallback mCallback;
    private ChangeTariffAdapter changeTariffAdapter;
    /**
     * Set on each item click and read later by the eligibility loader and the choose button. It
     * stays null until the first item click.
     */
    private TariffOptions clickedTariffOption;

    private String promotions = "";
    /**
     * Scratch buffer shared across loop iterations while parsing the tariff list. It is reset
     * after the last product key of each tariff, so each tariff starts with an empty buffer.
     */
    private StringBuilder promotionsList = new StringBuilder();

    /**
     * Read once in the constructor, so the allowTC request uses the MSISDN current when the
     * fragment was built. The eligibility request reads getCurrentMsisdn at request time instead.
     */
    private String mUserMsisdn;

    private RecyclerView tariffsRecyclerView;
    private ScrollView mainScrollView;

    private TextView tariffChangeTitle;
    private TextView chooseTariffTitle;
    private TextView introTextTariffChange;
    private TextView tariffChangeDisclaimer;

    private List<TariffOptions> tariffOptions;
    private Tracker mTracker;
    private View mProgressBar;

    /**
     * These four values come from the allowTC reply and stay null until it parses. Both the
     * eligibility request and the confirmation dialog pass them on unchanged.
     */
    private String customerId;
    private String ban;
    private String productGroup;
    private String customerType;

    public ChangeTariffFragment() {
        mUserMsisdn = App.getApplication().getReplacedUserMsisdn();
    }

    public static ChangeTariffFragment newInstance() {
        return new ChangeTariffFragment();
    }

    /**
     * Same as newInstance but with an empty arguments Bundle attached.
     */
    public static ChangeTariffFragment create() {
        ChangeTariffFragment changeTariffFragment = newInstance();
        Bundle args = new Bundle();
        changeTariffFragment.setArguments(args);
        return changeTariffFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_change_tariff, null);
        initLayoutComponents(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The progress bar is looked up from the root view rather than this fragment's layout, so
        // it may be a view owned by the activity. The show and hide helpers tolerate it being
        // absent.
        mProgressBar = view.getRootView().findViewById(R.id.progress_bar);
    }

    /**
     * Binds the views and fills every title from the app's keyed string table instead of Android
     * resources.
     */
    public void initLayoutComponents(View view) {
        mainScrollView = view.findViewById(R.id.main_scroll_view);
        tariffsRecyclerView = view.findViewById(R.id.tariffs_recycler_view);
        tariffsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        tariffChangeTitle = view.findViewById(R.id.tariff_change_title);
        tariffChangeTitle.setText(getString("tariff_change_title_1"));

        chooseTariffTitle = view.findViewById(R.id.choose_tariff_textView);
        chooseTariffTitle.setText(getString("tariff_change_title_2"));
        String applicationTheme = App.getApplication().getApplicationTheme();
        // Only these two theme names change the subtitle colour; any other value leaves the
        // layout's colour.
        if (applicationTheme.equals("LIGHT_THEME")) {
            chooseTariffTitle.setTextColor(Color.parseColor("#666666"));
        } else if (applicationTheme.equals("DARK_THEME")) {
            chooseTariffTitle.setTextColor(Color.parseColor("#F2F2F2"));
        }

        introTextTariffChange = view.findViewById(R.id.intro_txt_tariff_change);
        introTextTariffChange.setText(getString("intro_txt_tariff_change"));

        tariffChangeDisclaimer = view.findViewById(R.id.tariff_change_disclaimer);
        tariffChangeDisclaimer.setText(getString("tariff_change_disclaimer"));
    }

    /**
     * Overloads Fragment's getString with a String key that resolves through the App string table.
     * Every text lookup in this class goes through it.
     */
    private String getString(String s) {
        return App.getApplication().getString(s);
    }

    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            // INVISIBLE keeps the bar's space in the layout, unlike GONE.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnScrollChangedCallback; attaching to any other context throws,
        // which guarantees mCallback is set while attached.
        if (context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause, so scroll events reach the callback
        // only while resumed. The initial call reports a zero offset to the host.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);

        // Log Screen
        mTracker.setScreenName("Change Tariff Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Change Tariff Screen");
        // Assumes the host activity is a MainActivity; another activity type would fail the cast.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnStartScrollAttributes();
        }
        // The list is requested only when nothing has been parsed yet, so returning to the screen
        // after a successful load does not fetch again.
        if (tariffOptions == null || tariffOptions.size() == 0) {
            LoaderManager.getInstance(this).initLoader(TARIFF_OPTIONS_LOADER_ID, null, mTariffsLoaderCallbacks);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    /**
     * Forwards the current scroll X and Y on every scroll of mainScrollView; registered only
     * between onResume and onPause.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(),
                    mainScrollView.getScrollY());
        }
    };

    /**
     * Handles the allowTC request: builds it from mUserMsisdn, parses the reply into tariffOptions
     * and the customer fields, or explains with a dialog why no change is possible.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mTariffsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("msisdn", mUserMsisdn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If putting the MSISDN fails, the exception is only printed and the request is still
            // sent with whatever jsonParam holds.
            return new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/allowTC", jsonParam);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            // Replies that arrive after the fragment is detached are dropped before touching views
            // or the fragment manager.
            if (!isAdded()) {
                return;
            }
            hideProgressBar();
            try {
                // A non-OK return code shows the generic unavailable dialog. An unparseable reply
                // throws InvalidDataException, which is handled below with the same dialog.
                if (JsonUtils.extractReturnInfo(data).mReturnCode != ReturnInfo.RETURN_CODE_OK) {
                    InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("service_unavailable_northbound")).show(getFragmentManager(), null);
                } else {
                    tariffOptions = new ArrayList<>();
                    // n collects the description lines of the current tariff and, like
                    // promotionsList, is reset after that tariff's last product key.
                    StringBuilder n = new StringBuilder();
                    try {
                        JSONObject responseObject = data.getJSONObject("AllowTC");
                        boolean allowTariffChange = responseObject.getBoolean("allowTariffChange");
                        JSONArray tariffList = responseObject.getJSONArray("tariffList");
                        // The customer fields are stored before the allowTC flag is checked, so
                        // they hold the reply's values even when no tariffs are shown.
                        customerId = responseObject.getString("customerId");
                        ban = responseObject.getString("ban");
                        productGroup = responseObject.getString("productGroup");
                        customerType = responseObject.getString("customerType");
                        if (allowTariffChange && tariffList.length() > 0) {
                            for (int i = 0; i < tariffList.length(); i++) {
                                TariffOptions tariffOption = new TariffOptions();
                                JSONObject tariffJsonObject = tariffList.getJSONObject(i);
                                tariffOption.tariffId = tariffJsonObject.getString("tariffId");
                                tariffOption.productId = tariffJsonObject.getString("productId");
                                tariffOption.tariffName = tariffJsonObject.getString("tariffName");
                                // The tariff's productId is itself a key into the app string
                                // table, whose value lists product keys. For example, a value of
                                // "a","b","c_price" loses its quotes, giving a,b,c_price, which
                                // splits into three keys.
                                String productId = App.getApplication().getString(tariffOption.productId);
                                String cleanProductId = productId.replaceAll("\"", "");
                                String[] preProducts = cleanProductId.split(",");
                                for (int k = 0; k <= preProducts.length - 1; k++) {
                                    String preProductId = preProducts[k];
                                    // Keys containing _price are not looked up. Other keys are
                                    // resolved, and the resolved text is kept only if it contains
                                    // neither "missing" nor "java".
                                    if (!preProductId.contains("_price")) {
                                        String preformatedKey = getString(preProductId);
                                        if (!preformatedKey.contains("missing") && !preformatedKey.contains("java")) {
                                            n.append(preformatedKey).append("\n");
                                            // promotionsList gets each kept text followed by ";".
                                            // With keys a and b resolving to A and B, the tariff
                                            // ends with promotionsList "A;B;" and description
                                            // "A\nB\n".
                                            tariffOption.promotionsList = String.valueOf(promotionsList.append(preformatedKey).append(";"));
                                        }
                                    }
                                    if (preProducts[k].contains("_price")) {
                                        // If several keys contain _price, the last one wins; price
                                        // holds the raw key, not resolved text.
                                        tariffOption.price = preProducts[k];
                                    }
                                    // Rewritten on every key, so after the loop it holds all lines
                                    // gathered for this tariff.
                                    tariffOption.description = String.valueOf(n);
                                    // On the last key the buffers are cleared so the next tariff
                                    // does not inherit this tariff's lines or promotions.
                                    if (k == preProducts.length - 1) {
                                        promotions = promotionsList.toString();
                                        n = new StringBuilder();
                                        promotionsList = new StringBuilder();
                                    }
                                }
                                tariffOptions.add(tariffOption);
                            }
                            // A new adapter is created for each successful reply, with this
                            // fragment as its click listener.
                            if (tariffsRecyclerView != null && tariffOptions != null) {
                                changeTariffAdapter = new ChangeTariffAdapter(getContext(), tariffOptions, ChangeTariffFragment.this);
                                tariffsRecyclerView.setAdapter(changeTariffAdapter);
                            }
                        } else {
                            // The default message is used when statusMessage is absent or matches
                            // none of the three exact strings below.
                            String message = getString("tariff_change_not_allowed");
                            if (responseObject.has("statusMessage")) {
                                String statusMessage = responseObject.getString("statusMessage");
                                // Matching is on the exact server text, so any change in wording
                                // falls back to the default message.
                                switch (statusMessage) {
                                    case "Tariff change was performed in last 30 days":
                                        message = getString("tariff_change_freeze_pop_up");
                                        break;
                                    case "Not available tariffs for this MSISDN":
                                        message = getString("tariff_change_highest_tariff");
                                        break;
                                    case "Subscriber has cb left less then 3 months":
                                        message = getString("tc_not_eligible");
                                        break;
                                }
                            }
                            InfoDialog.createInfoDialog(App.getApplication(), App.getApplication().getString("mcare"), message).show(getFragmentManager(), null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("service_unavailable_northbound")).show(getFragmentManager(), null);
            }
            // The loader is destroyed after each reply. Otherwise, a later initLoader with the
            // same ID would redeliver the old result instead of sending a new request.
            LoaderManager.getInstance(ChangeTariffFragment.this).destroyLoader(TARIFF_OPTIONS_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    @Override
    public void onTariffItemClick(TariffOptions optionsItemClicked, int position) {
        clickedTariffOption = optionsItemClicked;
        // clickedTariffOption must be set before this call, because onCreateLoader reads it. If an
        // eligibility request is still running, restartLoader drops its result and sends a new one.
        LoaderManager.getInstance(this).restartLoader(TARIFF_ELIGIBLE_LOADER_ID, null, mTariffELigibleCallback);
    }

    /**
     * Sends the clicked tariff together with the customer fields from the allowTC reply to the
     * eligible endpoint, and stores the extra promotions it returns on the clicked option.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mTariffELigibleCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            JSONObject jsonParam = new JSONObject();
            try {
                // Relies on clickedTariffOption having been set by onTariffItemClick, and on the
                // customer fields having been filled by a successful allowTC reply.
                jsonParam.put("msisdn", App.getApplication().getCurrentMsisdn());
                jsonParam.put("tariffId", clickedTariffOption.tariffId);
                jsonParam.put("productId", clickedTariffOption.productId);
                jsonParam.put("customerId", customerId);
                jsonParam.put("ban", ban);
                jsonParam.put("customerType", customerType);
                jsonParam.put("productGroup", productGroup);
                jsonParam.put("cugId", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/eligible", jsonParam);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            if (!isAdded()) {
                return;
            }
            hideProgressBar();
            try {
                // A non-OK code or invalid data leaves addPromotions unchanged and shows nothing,
                // apart from hiding the progress bar.
                if (JsonUtils.extractReturnInfo(data).mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    List<String> addPromotions = new ArrayList<>();
                    try {
                        JSONObject responseObject = data.getJSONObject("Eligible");
                        if (responseObject.has("addPromotionsList")) {
                            JSONArray addPromotionsList = responseObject.getJSONArray("addPromotionsList");
                            for (int i = 0; i < addPromotionsList.length(); i++) {
                                // Only each entry's productName is kept; entries without one
                                // throw, and that ends the parse in the catch below.
                                addPromotions.add(i, addPromotionsList.getJSONObject(i).getString("productName"));
                            }
                            StringBuilder stringBuilder = new StringBuilder();
                            for (int j = 0; j < addPromotions.size(); j++) {
                                // Each name becomes a bulleted line, so names X and Y give "•
                                // X\n•    Y\n". A missing list stores an empty string instead.
                                stringBuilder.append("•    ").append(addPromotions.get(j)).append("\n");
                            }
                            clickedTariffOption.addPromotions = stringBuilder.toString();
                        } else {
                            clickedTariffOption.addPromotions = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            // Destroyed after every reply, so each item click produces a new request rather than a
            // cached result.
            LoaderManager.getInstance(ChangeTariffFragment.this).destroyLoader(TARIFF_ELIGIBLE_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    @Override
    public void onChooseTariffButtonClick() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        if (getFragmentManager() != null) {
            // Passes promotionsList, which was built while parsing the tariff list, not the
            // addPromotions text from the eligibility reply.
            ChangeTariffDialog.create(clickedTariffOption.tariffName,
                    clickedTariffOption.tariffId,
                    clickedTariffOption.productId,
                    customerId,
                    customerType,
                    productGroup,
                    ban,
                    clickedTariffOption.promotionsList)
                    .show(getFragmentManager(), null);
        }
    }
}
