/*
 * Shows the vault exchange screen: a list of options bought with accumulated vault data, plus
 * placeholder rows for milestones not yet reached. On resume with no cached list, a chain of
 * loaders runs in order: vault status first (stores the remaining amount), then the options
 * request, then displayData merges the server options with the milestone scale read from string
 * resources. Tapping a row opens ServiceDialog. The button callback re-checks the vault, then
 * opens a confirmation dialog whose result, through onActivityResult, starts the activation
 * loader. The activation listener posts the outcome dialogs on mHandler. selectedOption,
 * remainingVault, options, netSefOptions and dialogHeader carry state between these steps.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.A1NetSefAdapter;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.FirebaseLogHelper.PurchasingOfServicesType;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A1NetSefFragment extends Fragment implements A1NetSefAdapter.OnItemClickListener {
    private static final int OPTIONS_LOADER_ID = 1;
    private static final int VAULT_INITIAL_STATUS_LOADER_ID = 0;
    private static final int VAULT_STATUS_LOADER_ID = 2;
    private static final String OPTION_VAULT = "option_vault";
    private static final String OPTION_TAG_VAULT = "vault";
    private static final String VAULT_DEDUCT_FOR_PROMO_KEY = "vaultdeduct";
    private static final int LOADER_ID = 1;
    private static final int ERROR_DIALOG_REQUEST_CODE = 99;
    private static final int ACTIVATE_DIALOG_REQUEST_CODE = 1;
    private static final int OPEN_ACCOUNT_STATUS_CODE = 2;

    private Tracker mTracker;
    private NestedScrollView mainScrollView;
    private RecyclerView options_recycler_view;
    private Handler mHandler = new Handler();
    private View mProgressBar;
    /**
     * Options parsed from the server response. Only entries with a non-empty vaultMilestone are
     * kept.
     */
    private List<Option> options;
    /**
     * Set by onButtonlick. Read later by the vault check and by onActivityResult, so it must be
     * assigned before either of them runs.
     */
    private Option selectedOption;
    /**
     * Not reassigned anywhere in this class, so every activation and log call uses VAULT.
     */
    private PurchasingOfServicesType selectedType = PurchasingOfServicesType.VAULT;
    /**
     * Filled by the activation listener before an error dialog is shown. displayErrorDialog then
     * uses it as a title or as a string key.
     */
    private String dialogHeader = "";
    /**
     * The list actually handed to the adapter. It holds server options followed by placeholder
     * milestone rows. When non-empty, onResume redraws from it instead of reloading.
     */
    private List<Option> netSefOptions;
    /**
     * Starts as the promo deduct value in initLayoutComponents. It is then overwritten by the
     * initial status loader, and displayData compares milestones against it.
     */
    private String remainingVault;
    private OnScrollChangedCallback mCallback;

    /**
     * First step of the load chain. It fetches the current vault status so that displayData knows
     * how much vault is left before the options arrive.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mVaultInitialStatusLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            showProgressBar();
            final App app = App.getApplication();
            final Bundle userData = new Bundle();
            userData.putString("tag", OPTION_TAG_VAULT);
            JSONObject params = new JSONObject();
            try {
                params.put("msisdn", app.getCurrentMsisdn());
                params.put("language", app.getLocale());
                params.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The request body carries msisdn, language and channel. The "vault" tag travels in
            // userData so the response can be matched to it.
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/getVaultStatus", params, userData);

        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            if (isAdded()) {
                try {

                    // Only an OK return code updates remainingVault. On any other code the field
                    // keeps its earlier value.
                    if (JsonUtils.extractReturnInfo(data).mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                        try {
                            JSONObject jsonVaultStatus = data.getJSONObject("VaultStatus");
                            remainingVault = jsonVaultStatus.getString("vaultRemaining");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // These two steps sit outside the try blocks, so the options request starts even
                // when the status response failed to parse. Destroying the loader means the next
                // initLoader with this id makes a new request instead of re-delivering cached
                // data.
                LoaderManager.getInstance(A1NetSefFragment.this).destroyLoader(VAULT_INITIAL_STATUS_LOADER_ID);
                LoaderManager.getInstance(A1NetSefFragment.this).initLoader(OPTIONS_LOADER_ID, getArguments(), mOptionsLoaderCallbacks);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Second step of the chain. It fetches the vault-tagged options and turns them into Option
     * objects.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mOptionsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            showProgressBar();
            final Bundle userData = new Bundle();
            userData.putString("tag", OPTION_TAG_VAULT);
            // createOptionParams may return null. In that case the deduct key is not added and the
            // loader gets null params.
            JSONObject params = JsonUtils.createOptionParams(OPTION_TAG_VAULT);

            if (params != null) {
                try {
                    // Any failure while adding the promo deduct value is ignored, so the request
                    // goes out without it.
                    params.put(VAULT_DEDUCT_FOR_PROMO_KEY, App.getApplication().getVaultDeductForPromo());
                } catch (Exception exc) {
                }
            }
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/getOptions", params, userData);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            if (isAdded()) {
                try {
                    if (JsonUtils.extractReturnInfo(data).mReturnCode == ReturnInfo.RETURN_CODE_OK) {

                        // The tag set in onCreateLoader comes back here and is copied onto each
                        // parsed option.
                        Bundle userData = ((HttpsAsyncTaskLoader) loader).getUserData();

                        options = new ArrayList<>();
                        // "Options" maps group names to arrays of option objects. The groups are
                        // flattened into one list.
                        JSONObject jsonObject = data.getJSONObject("Options");
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String optionName = iterator.next();
                            try {
                                JSONArray optionsArray = (JSONArray) jsonObject.get(optionName);
                                Option option = new Option();
                                option.name = optionName;
                                for (int i = 0; i < optionsArray.length(); i++) {
                                    Option optionImpl = new Option();
                                    JSONObject optionsJsonObject = optionsArray.getJSONObject(i);

                                    // Keeps an entry only when the key exists and its value is
                                    // non-empty. Entries without a milestone cannot be exchanged
                                    // for vault, so they are dropped.
                                    if (!(!optionsJsonObject.has("vaultMilestone") || optionsJsonObject.getString("vaultMilestone").isEmpty())) {
                                        optionImpl.setId(optionsJsonObject.getString("id"));
                                        optionImpl.setName(optionsJsonObject.getString("name"));
                                        optionImpl.setType(optionsJsonObject.getString("type"));
                                        optionImpl.setEditable(optionsJsonObject.getBoolean("IsEditable"));
                                        optionImpl.setStatus(optionsJsonObject.getBoolean("status"));
                                        optionImpl.setDescription(optionsJsonObject.getString("description"));
                                        // remainingUnits is optional. Every other field is read
                                        // with a throwing getter, so a missing one ends the
                                        // current group at the catch below, while entries already
                                        // added stay in the list.
                                        if (optionsJsonObject.has("remainingUnits"))
                                            optionImpl.setRemainingUnits(optionsJsonObject.getString("remainingUnits"));
                                        optionImpl.setValidityType(optionsJsonObject.getString("validityType"));
                                        optionImpl.setValidity(optionsJsonObject.getString("validity"));
                                        optionImpl.setPrice(optionsJsonObject.getString("price"));
                                        optionImpl.setVaultMilestone(optionsJsonObject.getString("vaultMilestone"));
                                        // An explicit JSON null and a missing key both end up as a
                                        // null termsOfUseKey.
                                        optionImpl.setTermsOfUseKey(optionsJsonObject.isNull("termsOfUseKey")?null:optionsJsonObject.optString("termsOfUseKey",null));
                                        optionImpl.setTag(userData.getString("tag"));
                                        options.add(optionImpl);
                                    }
                                }

                                // Rebuilds the list after each group is parsed, so rows appear
                                // even if a later group throws.
                                displayData();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // Runs even when the return code was not OK or parsing failed. With no server
                // options, displayData falls back to showing every milestone as a placeholder.
                displayData();
                hideProgressBar();
                // Destroyed so that a later onResume with an empty list triggers a new request.
                LoaderManager.getInstance(A1NetSefFragment.this).destroyLoader(OPTIONS_LOADER_ID);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };
    /**
     * Runs on each exchange button press. It fetches a fresh vault balance before any activation
     * dialog opens.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mVaultStatusLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            showProgressBar();
            final App app = App.getApplication();
            final Bundle userData = new Bundle();
            userData.putString("tag", OPTION_TAG_VAULT);
            JSONObject params = new JSONObject();
            try {
                params.put("msisdn", app.getCurrentMsisdn());
                params.put("language", app.getLocale());
                params.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/getVaultStatus", params, userData);

        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            if (isAdded()) {
                try {
                    if (JsonUtils.extractReturnInfo(data).mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                        // This local hides the field, so this check never changes the
                        // remainingVault value that displayData uses.
                        String remainingVault = null;
                        try {
                            JSONObject jsonVaultStatus = data.getJSONObject("VaultStatus");
                            remainingVault = jsonVaultStatus.getString("vaultRemaining");
                            Log.d("VAULT_DIALOG", "vaultRemaining:" + remainingVault);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (remainingVault != null) {
                            try {
                                // Values that cannot be compared count as not enough vault
                                boolean enoughVault;
                                try {
                                    // Example: remaining "3.5" against milestone "2" gives true
                                    // and opens the confirmation. Remaining "1" against "2" gives
                                    // false and shows the missing-data dialog.
                                    enoughVault = Float.valueOf(remainingVault) >= Float.valueOf(selectedOption.vaultMilestone);
                                } catch (Exception e) {
                                    enoughVault = false;
                                }
                                if (enoughVault) {
                                    // Opens the confirmation dialog. Its result comes back through
                                    // onActivityResult with ACTIVATE_DIALOG_REQUEST_CODE.
                                    onServiceActivationClick(selectedOption, selectedType);
                                } else {
                                    try {
                                        if (getActivity() != null) {
                                            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                                        }
                                        DialogFragment infoDialog = ChoiseDialog.createOkDialog(
                                                App.getApplication(), getString("missing_data")
                                        );
                                        if (getFragmentManager() != null)
                                            infoDialog.show(getFragmentManager(), null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                hideProgressBar();
                // Destroying the loader makes each button press send a new status request instead
                // of reusing the last result.
                LoaderManager.getInstance(A1NetSefFragment.this).destroyLoader(VAULT_STATUS_LOADER_ID);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    public static A1NetSefFragment newInstance() {
        return new A1NetSefFragment();
    }

    /**
     * Attaches an empty argument bundle. displayData does nothing when getArguments() is null, so
     * a fragment made by newInstance alone would never show its list.
     */
    public static A1NetSefFragment create() {
        final A1NetSefFragment a1NetSefFragment = newInstance();
        final Bundle arguments = new Bundle();
        a1NetSefFragment.setArguments(arguments);
        return a1NetSefFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            // The progress bar lives in the activity's layout, so it is looked up from the root
            // view rather than from this fragment's view.
            mProgressBar = view.getRootView().findViewById(R.id.progress_bar);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added here and removed in onPause, so scroll events reach the activity only while this
        // fragment is resumed. The call at zero offsets resets the activity's scroll-dependent
        // state on each resume.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);
        // Dodaj tracer
        mTracker.setScreenName("A1 Net Sef Screen");

        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "A1 Net Sef Screen");
        // An empty cached list starts the full load chain. A filled one, for example after coming
        // back from the trade history screen, is redrawn without a network call.
        if (netSefOptions == null || netSefOptions.size() == 0)
            LoaderManager.getInstance(this).initLoader(VAULT_INITIAL_STATUS_LOADER_ID, getArguments(), mVaultInitialStatusLoaderCallbacks);
        else {
            displayData();
        }

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnStartScrollAttributes();
        }

    }

    @Override
    public void onPause() {
        // Drops any activation-result runnables still queued on mHandler, so no dialog is shown
        // while the fragment is paused.
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);

        super.onPause();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host activity that does not implement OnScrollChangedCallback fails here at attach
            // time instead of later during scrolling.
            mCallback = (OnScrollChangedCallback) context;
        } catch (ClassCastException e) {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout params of the XML root are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.a1_net_sef_fragment, null, false);
        initLayoutComponents(view);

        return view;
    }

    private void initLayoutComponents(View view) {
        mainScrollView = view.findViewById(R.id.main_scroll_view);
        options_recycler_view = view.findViewById(R.id.options_recycler_view);
        options_recycler_view.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        TextView header = view.findViewById(R.id.a1_net_sef_title);
        header.setText(getString("vault_text_header"));

        // A null promo value becomes an empty string so that the format and indexOf calls below do
        // not receive null.
        remainingVault = App.getApplication().getVaultDeductForPromo() != null ? App.getApplication().getVaultDeductForPromo() : "";
        String headerString = String.format(getString("txt_available_data"),
                remainingVault);
        header = view.findViewById(R.id.a1_net_sef_header);
        try {
            SpannableString spannableString = new SpannableString(headerString);
            // Colours from the first occurrence of the value through three characters past its
            // end. If the value is not found, or the range runs past the text, setSpan throws and
            // the catch shows the uncoloured text.
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lava_red)), headerString.indexOf(remainingVault), headerString.indexOf(remainingVault) + remainingVault.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            header.setText(spannableString);
        } catch (Exception exc) {
            header.setText(headerString);
        }

        header = view.findViewById(R.id.a1_net_sef_header_description);
        header.setText(getString("info_for_netsef"));

        header = view.findViewById(R.id.a1_net_sef_options_text);
        header.setText(getString("txt_exchange_data"));

        TextView tradeHistory = view.findViewById(R.id.a1_net_sef_trade_history);
        tradeHistory.setText(getString("trade_history"));
        tradeHistory.setPaintFlags(tradeHistory.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Opens the trade history screen and adds it to the back stack.
        tradeHistory.setOnClickListener(v -> {
            FirebaseLogHelper.buttonPressEventWithCategory("Packages_exchangeHistory", "Exchange");
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                ((MainActivity) getActivity()).replaceFragment(A1NetSefTradeHistoryFragment.create(), true);
            }
        });

        header = view.findViewById(R.id.a1_net_sef_tos_preview);
        header.setText(getString("text_tos_preview"));
        header.setPaintFlags(tradeHistory.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        header.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The target URL is itself read from a string key. Failures such as no app
                    // able to open it are swallowed, so the tap then does nothing.
                    i.setData(Uri.parse(getString("tos_preview")));
                    getActivity().startActivity(i);
                } catch (Exception exc) {
                }
            }

        });
    }

    /**
     * Builds netSefOptions from two sources: server options, and milestone placeholders taken from
     * the scale for the user's max quota. It then replaces the adapter. It is called from several
     * places, so it rebuilds the list from scratch each time.
     */
    private void displayData() {
        if (getArguments() != null) {
            String maxQuota = App.getApplication().getMaxQuota();
            Map<String, String> maxVaultMilestones = parseMilestones(maxQuota);
            // A null map means the scale could not be read or parsed. The list is then left
            // unchanged.
            if (maxVaultMilestones != null) {

                if (options == null)
                    options = new ArrayList<>();

                Set<String> optionKeySet = maxVaultMilestones.keySet();
                List<Integer> integerList = new ArrayList<>();
                netSefOptions = new ArrayList<>();
                for (String key : optionKeySet) {
                    try {
                        // Strips all non-digits, so "milestone3" becomes 3. Keys with no digits
                        // throw and are skipped. Sorting the numbers puts "milestone10" after
                        // "milestone2", which plain string order would not.
                        int id = Integer.parseInt(key.replaceAll("\\D+", ""));
                        integerList.add(id);
                    } catch (Exception e) {
                    }
                }
                Collections.sort(integerList);

                // Without server options, every milestone in the scale becomes a greyed-out
                // placeholder row, whatever the remaining vault.
                if (options.size() == 0) {
                    for (int i : integerList) {
                        try {
                            String vaultMilestones = maxVaultMilestones.get("milestone" + i);
                            String option = getString("milestone_" + maxQuota + "_option_" + i);
                            // A lookup result that contains " missing>" or is empty is treated as
                            // absent, so no row is made for that milestone.
                            if (!option.contains(" missing>") && !option.isEmpty()) {
                                Option netSef = new Option();
                                netSef.setName(option);
                                netSef.setValidity(getString("info_for_package"));
                                netSef.setNetSefOptionAvailable(false);
                                netSef.setVaultMilestone(vaultMilestones);
                                netSefOptions.add(netSef);
                            }
                        } catch (Exception exc) {
                        }
                    }
                } else {
                    // Server options come first. Placeholders are added after them only for
                    // milestones the user cannot yet reach.
                    netSefOptions.addAll(options);
                    // An empty or unparseable remaining value stays 0. Then every milestone above
                    // 0 gets a placeholder.
                    double remainingVaultDouble = 0;
                    try {
                        if (remainingVault != null && !remainingVault.isEmpty()) {
                            remainingVaultDouble = Double.valueOf(remainingVault);
                        }
                    } catch (Exception exc) {
                    }
                    for (int i : integerList) {
                        try {
                            String vaultMilestones = maxVaultMilestones.get("milestone" + i);
                            double vaultMilestonesDouble = 0;
                            if (vaultMilestones != null && !vaultMilestones.isEmpty()) {
                                vaultMilestonesDouble = Double.valueOf(vaultMilestones);
                            }
                            // Example: remaining 3 with milestones 2 and 5 adds only the
                            // milestone-5 placeholder, because 5 > 3 and 2 is not.
                            if (vaultMilestonesDouble > remainingVaultDouble) {
                                String option = getString("milestone_" + maxQuota + "_option_" + i);
                                if (!option.contains(" missing>") && !option.isEmpty()) {
                                    Option netSef = new Option();
                                    netSef.setName(option);
                                    netSef.setValidity(getString("info_for_package"));
                                    netSef.setNetSefOptionAvailable(false);
                                    netSef.setVaultMilestone(vaultMilestones);
                                    netSefOptions.add(netSef);
                                }
                            }
                        } catch (Exception exc) {
                        }
                    }

                }
                if (options_recycler_view != null) {
                    // A new adapter is set on every call, so the displayed rows always match the
                    // freshly built list.
                    options_recycler_view.setAdapter(new A1NetSefAdapter(options_recycler_view.getContext(), netSefOptions, this));
                }
            }
        }
    }

    private void showProgressBar() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads the JSON scale stored under the "vault_milestones_scale" string key and picks the
     * entry for the given max vault value. Gson then turns that entry into a map from milestone
     * key to milestone value. Any failure is logged and returns null.
     */
    private Map<String, String> parseMilestones(String maxVault) {
        try {
            JSONObject allMilestones = new JSONObject(getString("vault_milestones_scale"));
            Log.d("VAULT", "parseMilestones jsonAllMilestones " + allMilestones);
            Gson gson = new Gson();
            // getString turns the nested value into JSON text, which Gson then reads as the map.
            return gson.fromJson(allMilestones.getString("forMaxVault" + maxVault), new TypeToken<Map<String, String>>() {
            }.getType());
        } catch (Exception exc) {
            Log.e("VAULT", "parseMilestones Exception ", exc);
            return null;
        }
    }

    /**
     * Resolves text by key through App. This string overload sits beside Fragment's int-based
     * getString methods, and every lookup in this class goes through it.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    @Override
    public void onItemClick(Option option) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        // The tag is set before the dialog is created so that ServiceDialog receives a
        // vault-tagged option.
        if (getFragmentManager() != null && option != null) {
            option.setTag(OPTION_TAG_VAULT);
            ServiceDialog optionDialog = ServiceDialog.create(option, "A1NetSefFragment");
            optionDialog.show(getFragmentManager(), "serviceDialog");
        }
    }

    @Override
    public void onButtonlick(Option option) {

        FirebaseLogHelper.eventStatusEventWithCategory("Exchange", "Packages_exchange_yes");
        // Must be stored before the loader starts, because the vault check and onActivityResult
        // both read it.
        selectedOption = option;
        LoaderManager.getInstance(this).initLoader(VAULT_STATUS_LOADER_ID, getArguments(), mVaultStatusLoaderCallbacks);

    }

    @Override
    public void onUnavailableClick(Option option) {
        // Placeholder rows route here, so the user sees the same missing-data message as when the
        // vault check fails.
        displayErrorDialog(getString("missing_data"));
    }

    private void onServiceActivationClick(Option opt, PurchasingOfServicesType selectedType) {
        FirebaseLogHelper.logFirebaseOnServiceActivation(selectedType);
        final ChoiseDialog confirmationDialog = ChoiseDialog.createPackageIYesNoDialog(
                App.getApplication(),
                opt.name,
                getString("activate_service_title"),
                String.format(getString("activate_service_info"), opt.name, opt.price, opt.validityType),
                opt.id,
                true,
                true,
                opt.termsOfUseKey,
                selectedType);
        // Targeting this fragment sends the confirmation result to onActivityResult under
        // ACTIVATE_DIALOG_REQUEST_CODE.
        confirmationDialog.setTargetFragment(this, ACTIVATE_DIALOG_REQUEST_CODE);
        confirmationDialog.show(getFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Bundle bundle = new Bundle();
        switch (requestCode) {
            case ACTIVATE_DIALOG_REQUEST_CODE:
                // Only result code 0 continues to activation. Any other code leaves without
                // starting a request.
                if (resultCode != 0) {
                    return;
                }
                bundle.putString("optionID", selectedOption.id);

                // Register service activation
                bundle.putBoolean("status", true);
                // No charge is flagged when the price text is "0.0", "0" or the literal N\A,
                // compared without regard to case. Example: "0.0" gives false and "4.5" gives
                // true.
                bundle.putBoolean("charge", !(selectedOption.price.equalsIgnoreCase("0.0")) && !(selectedOption.price.equalsIgnoreCase("0")) && !(selectedOption.price.equalsIgnoreCase("N\\A")));
                bundle.putString("type", selectedOption.type);
                bundle.putString("optionName", selectedOption.name);

                // mListener receives the activation outcome and shows the matching dialog.
                ServiceActivationCallback loaderManager = new ServiceActivationCallback(getActivity(), LoaderManager.getInstance(this), mListener, true, selectedType);
                showProgressBar();
                LoaderManager.getInstance(this).initLoader(LOADER_ID, bundle, loaderManager);
                break;
            case OPEN_ACCOUNT_STATUS_CODE:
                switch (resultCode) {
                    // Result 2 from the success dialog asks the activity to refresh the account
                    // status using the new vault balance.
                    case 2:
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).refreshAccountStatusFromVault();
                        }
                        break;
                }
                break;
            default:
        }
    }

    private ServiceActivationCallback.ServiceActivationListener mListener = new ServiceActivationCallback.ServiceActivationListener() {
        @Override
        public void serviceActivationMessage(boolean success, String optionId, String reason, final String message, final String header) {
            // The listener may be called off the fragment's thread. Posting on mHandler runs the
            // UI work on the looper of the thread that created the fragment, and onPause clears
            // anything still queued.
            mHandler.post(() -> {
                hideProgressBar();
                dialogHeader = header;
                if (success) {
                    showSuccessfulActivationDialog(getString("option_status_set_title"), message);
                } else {
                    // This one message is compared by text and gets the InfoDialog flow. Every
                    // other failure goes through displayErrorDialog.
                    if (message.equals(getString("conflict_product_already_activated")))
                        displayErrorDialogPendingActivation(getString("conflict_product_already_activated"));
                    else
                        displayErrorDialog(message);
                }
            });
        }
    };

    private void displayErrorDialog(String message) {

        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        // A message split into several parts by ";" is shown in the multiple-conflicts dialog.
        // There dialogHeader is looked up as a string key, whereas in the single-message branch it
        // is used directly as the title.
        final String testMultipleMessages[] = message.split(";");
        if (getFragmentManager() != null) {
            if (testMultipleMessages.length > 1) {
                DialogFragment infoDialog = MultipleConflictsDialog.create(App.getApplication(), message, App.getApplication().getString(dialogHeader), App.getApplication().getString("ok"), null);
                infoDialog.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
                infoDialog.show(getFragmentManager(), null);
            } else {
                // An empty header falls back to a fixed title so that the dialog never shows a
                // blank heading.
                if (dialogHeader.isEmpty())
                    dialogHeader = "mcare";
                final DialogFragment infoDialog = ChoiseDialog.createOkWithTitleDialog(
                        App.getApplication(), message, dialogHeader);
                infoDialog.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
                infoDialog.show(getFragmentManager(), null);
            }
        }
    }

    private void displayErrorDialogPendingActivation(String message) {

        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        if (getFragmentManager() != null) {
            // Returns early when an InfoDialog with this tag is already showing, so repeated
            // results do not stack dialogs.
            final InfoDialog savedDialog = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");

            if (savedDialog != null) {
                return;
            }
            final InfoDialog infoDialog = InfoDialog.createInfoDialog(App.getApplication(), getString("option_status_set_title"),
                    message);
            infoDialog.show(getFragmentManager(), "InfoDialog");

        }
    }

    private void showSuccessfulActivationDialog(String title, String message) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        if (getFragmentManager() != null) {
            final InfoDialog savedDialog = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");

            if (savedDialog != null) {
                return;
            }

            final InfoDialog infoDialog = InfoDialog.createInfoDialog(App.getApplication(), getString(
                    "option_status_set_title"), message);
            // The target request code routes this dialog's result to the account refresh branch of
            // onActivityResult.
            infoDialog.setTargetFragment(this, OPEN_ACCOUNT_STATUS_CODE);
            infoDialog.show(getFragmentManager(), "InfoDialog");
        }
    }

    /**
     * Forwards each scroll of the main scroll view to the host activity with the current offsets.
     * It is registered only between onResume and onPause.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {

        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };
}
