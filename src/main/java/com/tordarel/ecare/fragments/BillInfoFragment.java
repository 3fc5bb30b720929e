/*
 * Fragment that fetches the recent bills for the ban/ben and current MSISDN through
 * HttpsAsyncTaskLoader requests, keeps them in mBills and mOpenAmount, and renders a bill list, an
 * open-amount line and a line chart of up to four bills. Each loader callback parses the JSON
 * reply, destroys its own loader and posts UI work through mHandler, whose pending posts onPause
 * removes. Paperless-bill activation runs confirmation dialog, then validate request, then
 * activate request, and the promised-payment switch runs check request, then confirmation dialog,
 * then create request, with dialog answers coming back through onActivityResult. The
 * doSomethingOnCheck flags let the code flip a switch back without running that switch's listener
 * again. updateViews must run before setViewHandlers and displayData, since it binds the views and
 * switches they use.
 */
package com.tordarel.ecare.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Bill;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.BoldSerifTextView;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.Constants;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.Utils;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a MainActivity that also implements OnScrollChangedCallback: onAttach throws
 * otherwise, and many methods cast getActivity() to MainActivity.
 */
public class BillInfoFragment extends Fragment {
    /**
     * Bound to the looper of the thread that constructs the fragment. Loader results post their
     * dialogs and view changes through it, and onPause drops everything still queued, so a result
     * that lands while the screen is pausing never shows its dialog.
     */
    private final Handler mHandler = new Handler();

    /**
     * Built in onCreateView with '.' as the decimal separator and at most two fraction digits. It
     * is used for the open amount, bill rows and chart labels.
     */
    private DecimalFormat df;
    private static final String BAN_ID_KEY = "ban_id";
    private static final String BEN_ID_KEY = "ben_id";
    private static final String MSISDNS_KEY = "msisdns";
    private static final String OPEN_AMMOUNT_KEY = "open_ammount";
    private static final String BILLS_KEY = "bills";
    private static final String PAPERLESS_STATE_KEY = "paperless_state";
    private static final String IS_PAPERLESS_KEY = "is_paperless";
    private static final String EMAIL_KEY = "email";
    private static final String EMBG_KEY = "embg";
    /**
     * Dialog request codes, passed with setTargetFragment and matched in onActivityResult. They
     * are separate from the loader ids below, so equal numbers in the two groups do not clash.
     */
    private static final int LAST_BILLS_ERROR_DIALOG_REQUEST_CODE = 0;
    private static final String LAST_BILLS_ERROR_DIALOG_TAG = "last_bills_error_dialog";
    private static final int PAPERLESS_BILL_CONFIRMATION_DIALOG_REQUEST_CODE = 1;
    private static final String PAPERLESS_BILL_ERROR_DIALOG_TAG = "paperless_bill_error_dialog";
    private static final int INVALID_INDEX = -1;
    /**
     * Loader ids for LoaderManager. Each onLoadFinished destroys its own id, so the next
     * initLoader with that id creates a fresh request instead of replaying the old result.
     */
    private static final int LAST_BILLS_LOADER_ID = 0;
    private static final int PAPERLESS_BILL_LOADER_ID = 1;
    private static final int LAST_OPEN_BILLS_LOADER_ID = 4;
    private static final int PAPERLESS_BILL_ACTIVATE_LOADER_ID = 5;
    private static final int CHECK_DELAYED_BILL_LOADER_ID = 2;
    private static final int CREATE_DELAYED_BILL_LOADER_ID = 3;
    private static final int PAPERLESS_BILL_ACTIVATION_DIALOG_REQUEST_CODE = 4;
    private static final String PAPERLESS_BILL_ACTIVATION_DIALOG_TAG = "paperless_bill_activation_dialog";

    private static final int CHECK_PROMISED_PAYMENT_DIALOG_REQUEST_CODE = 2;
    private static final String CHECK_PROMISE_DIALOG_TAG = "check_promise_dialog";

    private static final int CREATE_PROMISED_PAYMENT_DIALOG_REQUEST_CODE = 3;
    private static final String CREATE_PROMISE_DIALOG_TAG = "create_promise_dialog";

    private Switch paperlessBillButton;
    private Switch delayed_bill_switch;
    private View mProgressBar;
    private Tracker mTracker;
    private String mBanId;
    private String mBenId;
    private ArrayList<MsisdnObject> mMsisdnsAtBen;
    private String mOpenAmount;
    private ArrayList<Bill> mBills;
    private boolean mIsPaperless;
    /**
     * When true, parseResponse leaves mIsPaperless as it is instead of taking paperlessState from
     * the server. It is set after a state restore and after a successful activation, so a later
     * bill reload cannot turn the paperless view off again.
     */
    private boolean mShouldOverridePaperlessStateFromLoader;
    private String mPaperlessEmail;
    private String mPaperlessEmbg;
    private NestedScrollView mainScrollView;
    private OnScrollChangedCallback mCallback;
    private RelativeLayout paperless_bill_active_container;
    private RelativeLayout delayed_bill_layout;
    /**
     * Set to false just before the code itself unchecks paperlessBillButton. The listener then
     * skips one call and resets the flag to true, so the programmatic change does not reopen the
     * paperless dialog.
     */
    private boolean doSomethingOnCheck = true;
    /**
     * Same one-shot skip for delayed_bill_switch. Every programmatic flip in the promise flow
     * clears it first, so the check request is not sent again.
     */
    private boolean doSomethingOnCheck2 = true;
    private SwipeRefreshLayout swipe_refresh_bill_info;
    private View openAmountContainer;
    private View makePaymentContainer;
    private View paperlessBillContainer;

    /**
     * Factory that stores the ids and the MSISDN list in the arguments so they survive recreation.
     * onCreate reads them back, and setViewHandlers and the last-bills loader need a non-null
     * list, so the fragment must be built through this method.
     */
    public static BillInfoFragment create(String banId, String benId, ArrayList<MsisdnObject> msisdnsAtBen) {
        BillInfoFragment fragment = new BillInfoFragment();

        Bundle args = new Bundle();
        args.putString(BAN_ID_KEY, banId);
        args.putString(BEN_ID_KEY, benId);
        args.putSerializable(MSISDNS_KEY, msisdnsAtBen);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Cuts the string at the first '.', with no rounding. For example "1234.56" gives "1234" and
     * "1234" is returned unchanged. It runs on the open amount in parseResponse.
     */
    private static String removeDecimal(String s) {
        int decimal = s.indexOf(".");

        if (decimal == -1) {
            return s;
        }

        return s.substring(0, decimal);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = App.getApplication();
        mTracker = app.getDefaultTracker();

        // Without arguments the three fields stay null, and mMsisdnsAtBen is dereferenced later in
        // setViewHandlers and the last-bills loader.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mBanId = arguments.getString(BAN_ID_KEY);
            mBenId = arguments.getString(BEN_ID_KEY);
            // Unchecked cast. The list was stored with putSerializable in create.
            mMsisdnsAtBen = (ArrayList<MsisdnObject>) arguments.getSerializable(MSISDNS_KEY);
        }
    }

    /**
     * Saves the loaded bills and the open amount so a recreated fragment can redraw without a
     * network call. mIsPaperless is written under two keys that hold the same value. The ids and
     * MSISDN list do not need saving here because they live in the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PAPERLESS_STATE_KEY, mIsPaperless);
        outState.putSerializable(BILLS_KEY, mBills);
        outState.putString(OPEN_AMMOUNT_KEY, mOpenAmount);
        outState.putBoolean(IS_PAPERLESS_KEY, mIsPaperless);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the root of the XML are not applied
        // against the container.
        View rootView = inflater.inflate(R.layout.fragment_bill_info, null);

        // Copies the default-locale symbols but forces '.' as the decimal separator. The formatted
        // amounts then always use a dot, whatever the device locale.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');

        // No grouping and at most two fraction digits. For example 1234.5 gives "1234.5", 1234.0
        // gives "1234", and 1234.567 gives "1234.57".
        df = new DecimalFormat("#######.##", otherSymbols);

        // On recreation the saved bills come back. onResume then sees a non-null mBills and
        // redraws from it instead of reloading.
        if (savedInstanceState != null) {
            mIsPaperless = savedInstanceState.getBoolean(PAPERLESS_STATE_KEY);
            // Keeps the restored paperless state even if a later last-bills reply reports a
            // different paperlessState.
            mShouldOverridePaperlessStateFromLoader = true;
            mBills = (ArrayList<Bill>) savedInstanceState.getSerializable(BILLS_KEY);
            mIsPaperless = savedInstanceState.getBoolean(IS_PAPERLESS_KEY);
            mOpenAmount = savedInstanceState.getString(OPEN_AMMOUNT_KEY);
        }

        // Order matters: updateViews binds paperlessBillButton and delayed_bill_switch, and
        // setViewHandlers attaches listeners to them.
        updateViews(rootView);
        setViewHandlers(rootView);

        return rootView;
    }

    /**
     * Keeps the activity as the scroll callback. onResume calls it on each resume, and onDetach
     * clears it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    /**
     * Before detaching, asks MainActivity to save this fragment's state while the activity is
     * still reachable.
     */
    @Override
    public void onDetach() {
        if (getActivity() != null){
            Log.d("savedstate", "saved state from bill info fragment");
            ((MainActivity) getActivity()).saveBillInfoFragmentState();
        }
        mCallback = null;
        super.onDetach();
    }

    /**
     * Binds the containers and switches to fields and sets their first visibility from the
     * profile's menu item codes through App. It also fills the static labels using the App string
     * keys.
     */
    private void updateViews(View rootView) {
        openAmountContainer = rootView.findViewById(R.id.open_amount_container);
        makePaymentContainer = rootView.findViewById(R.id.make_payment_container);
        paperlessBillContainer = rootView.findViewById(R.id.paperless_bill_container);
        View billHistoryContainer = rootView.findViewById(R.id.history_container);

        App app = App.getApplication();
        // Each code is passed to App.getMenuItemVisibilityForCurrentProfile, whose returned View
        // visibility constant is applied as is.
        openAmountContainer.setVisibility(app.getMenuItemVisibilityForCurrentProfile("2.1"));
        makePaymentContainer.setVisibility(app.getMenuItemVisibilityForCurrentProfile("2.2"));
        paperlessBillContainer.setVisibility(app.getMenuItemVisibilityForCurrentProfile("2.4"));
        // If that code resolves to GONE, both the open amount and the payment button are hidden,
        // whatever their own codes returned.
        if(app.getMenuItemVisibilityForCurrentProfile("1.9") == View.GONE) {
            openAmountContainer.setVisibility(View.GONE);
            makePaymentContainer.setVisibility(View.GONE);
        }
        billHistoryContainer.setVisibility(app.getMenuItemVisibilityForCurrentProfile("2.5"));

        TextView openAmountText = (LightTextView) rootView.findViewById(R.id.open_amount_text);
        openAmountText.setText(getString("open_amount"));
        TextView paperlessBillText = rootView.findViewById(R.id.paperless_bill_text);
        paperlessBillText.setText(getString("paperless_bill_not_active_txt"));
        TextView billHistoryText = (BoldSerifTextView) rootView.findViewById(R.id.history_text);
        billHistoryText.setText(getString("bill_que_msg"));

        // Bound here because displayData and the paperless loader callbacks later toggle it. It
        // must be set before any of them run.
        paperlessBillButton = rootView.findViewById(R.id.paperless_bill_switch);

        delayed_bill_layout = rootView.findViewById(R.id.delayed_bill_layout);
        TextView delayed_bill_title_text_view = rootView.findViewById(R.id.delayed_bill_title_text_view);
        TextView delayed_bill_description_text_view = rootView.findViewById(R.id.delayed_bill_description_text_view);
        delayed_bill_switch = rootView.findViewById(R.id.delayed_bill_switch);
        paperless_bill_active_container = rootView.findViewById(R.id.paperless_bill_active_container);
        TextView paperless_active_bill_text = rootView.findViewById(R.id.paperless_active_bill_text);

        delayed_bill_title_text_view.setText(getString("promised_payment_header_info"));
        delayed_bill_description_text_view.setText(getString("promised_payment_txt_info"));
        paperless_active_bill_text.setText(getString("paperless_bill_active_txt"));

        // The background swap is wrapped in try/catch so a failure there does not stop the view
        // from being built. The exception is only printed.
        try {
            if(getActivity() != null) {
                ((MainActivity) getActivity()).updateBackgroundImage(getResources().getDrawable(R.drawable.transparent));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Wires the payment button, the paperless info text, pull-to-refresh and the promised-payment
     * switch. It must run after updateViews, which assigns delayed_bill_switch and
     * paperlessBillButton.
     */
    private void setViewHandlers(View view) {
        View makePaymentContainer = view.findViewById(R.id.make_payment_container);
        TextView makePaymentButtonTextView = makePaymentContainer.findViewById(R.id.button_text_view);
        makePaymentButtonTextView.setText(getString("make_payment"));
        // Replaces the visibility updateViews set from the profile. The button starts hidden and
        // is shown below only when the current MSISDN is among this ben's MSISDNs.
        makePaymentContainer.setVisibility(View.GONE);
        makePaymentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseLogHelper.buttonPressEventWithCategory("Smetki", "Bills_Bill_CTA pay");
                onMakePaymentButtonClicked();
            }
        });

        View paperlessButtonContainer = view.findViewById(R.id.paperless_bill_text);
        paperlessButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPaperlessBillInfoTextButtonClicked();
            }
        });

        // Case-insensitive match against App's current MSISDN. Entries with a null mMsisdn are
        // skipped, and an empty list leaves the button hidden.
        for (int i = 0; i < mMsisdnsAtBen.size(); i++) {
            MsisdnObject object = mMsisdnsAtBen.get(i);
            if (object.mMsisdn != null && object.mMsisdn.equalsIgnoreCase(App.getApplication().getCurrentMsisdn())) {
                makePaymentContainer.setVisibility(View.VISIBLE);
                paperlessBillButton.setVisibility(View.VISIBLE);
            }
        }

        // Kept in a field so onResume and onPause can add and remove the scroll listener on its
        // ViewTreeObserver.
        mainScrollView = view.findViewById(R.id.main_scroll_view);
        swipe_refresh_bill_info = view.findViewById(R.id.swipe_refresh_bill_info);
        swipe_refresh_bill_info.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.lava_transparent));
        swipe_refresh_bill_info.setColorSchemeColors(getResources().getColor(R.color.lava_transparent));

        // Hide the refresh indicator by making its circle view transparent
        try {
            // Reads the private field by name through reflection. If that field does not exist or
            // is not an ImageView, the exception is caught and printed, and the indicator stays
            // visible.
            Field field = swipe_refresh_bill_info.getClass().getDeclaredField("mCircleView");
            field.setAccessible(true);
            ImageView imageView = (ImageView) field.get(swipe_refresh_bill_info);
            imageView.setAlpha(0.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The spinner is cleared at once and the bill request runs behind the fragment's own
        // progress bar. initLoader reuses a still-running last-bills loader instead of starting a
        // second one.
        swipe_refresh_bill_info.setOnRefreshListener(() -> {
            swipe_refresh_bill_info.setRefreshing(false);
            LoaderManager.getInstance(BillInfoFragment.this).initLoader(LAST_BILLS_LOADER_ID, null, mLastBillsLoaderCallbacks);
            // A paperless validation loader that still exists is only reattached to its callbacks,
            // never started new. When none exists, nothing is requested.
            Loader<JSONObject> activatePaperlessBillLoader = LoaderManager.getInstance(BillInfoFragment.this).getLoader(PAPERLESS_BILL_LOADER_ID);
            if (activatePaperlessBillLoader != null) {
                LoaderManager.getInstance(BillInfoFragment.this).initLoader(
                        PAPERLESS_BILL_LOADER_ID, null, mPaperlessBillValidate);
            }
        });

        // Only a change to checked starts the check request. Unchecking by the user does nothing.
        // When the code flips the switch, doSomethingOnCheck2 is false and this call only resets
        // it.
        delayed_bill_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (doSomethingOnCheck2) {
                if (isChecked){
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("Create Promise Payment").setAction("button_press").build());
                    FirebaseLogHelper.buttonPressEvent("Create Promise Payment");
                    FirebaseLogHelper.buttonPressEventWithCategory("Bills_Delay bill payment", "Smetki");
                    LoaderManager.getInstance(BillInfoFragment.this).initLoader(CHECK_DELAYED_BILL_LOADER_ID, null, mCheckPromisedPaymentLoaderCallbacks);
                }
            } else doSomethingOnCheck2 = true;
        });
    }

    //region ON PAUSE / ON RESUME
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            // The progress bar is looked up from the root view of the window, not from this
            // fragment's layout. If it is not found it stays null, and show/hideProgressBar then
            // do nothing.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause, so the header menu closes on scroll only while the
        // fragment is resumed.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports a zero scroll position to the activity each time the fragment resumes.
        mCallback.onScrollListener(mainScrollView,0,0);
        mTracker.setScreenName("Bill Info Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Bill Info Screen");
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setBillInfoScrollAttributes();
        }
        // With bills already in memory, from a restore or an earlier load, the screen is redrawn
        // from them. A reload runs only when App's refresh flag is set, and the flag is cleared
        // once the load starts.
        if (mBills != null) {
            if (App.getApplication().isRefreshLastBillsBills()) {
                LoaderManager.getInstance(this).initLoader(LAST_BILLS_LOADER_ID, null, mLastBillsLoaderCallbacks);
                App.getApplication().setRefreshLastBillsBills(false);
            }
            displayData(getView());
            if (getActivity() != null) {
                getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            }
        } else {
            // First display with no bills yet: start the bill request. A paperless validation
            // loader left over, for example across a configuration change, is reattached and shows
            // the progress bar until it reports.
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            loaderManager.initLoader(LAST_BILLS_LOADER_ID, null, mLastBillsLoaderCallbacks);
            Loader<JSONObject> activatePaperlessBillLoader = loaderManager.getLoader(PAPERLESS_BILL_LOADER_ID);
            if (activatePaperlessBillLoader != null) {
                showProgressBar();
                loaderManager.initLoader(PAPERLESS_BILL_LOADER_ID, null, mPaperlessBillValidate);
            }
        }

        // App can ask for the ben/ban chooser when this screen opens. It is shown only when the
        // stored account JSON parses to a Ban with more than one ben, and the flag is cleared
        // either way so it fires once.
        if (App.getApplication().isShowChooseBenBanDialog()) {
            Gson gson = new Gson();
            Ban ban = gson.fromJson(App.getApplication().getAccountBanBenMsisdn(null), Ban.class);

            if (ban != null && ban.mBens != null && ban.mBens.size() > 1 && getFragmentManager() != null) {
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                }
                BillInfoMakePaymentChooseBenBanFragmentDialog.create(false).show(getFragmentManager(), "makePaymentBenBanDialog");
            }
            App.getApplication().setShowChooseBenBanDialog(false);
        }
    }

    @Override
    public void onPause() {
        // Drops every Runnable that the loader callbacks posted but that has not run yet, so no
        // dialog or view change runs while the fragment is paused.
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        hideProgressBar();

        super.onPause();
    }

    /**
     * Closes the header menu on any scroll of the view tree it is registered on.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
        }
    };
    //endregion

    //region ON CLICK HANDLERS
    private void onMakePaymentButtonClicked() {
        // With no fragment manager the click is ignored. With more than one ben the user first
        // picks one in the chooser dialog. Otherwise the open bills are fetched directly.
        if (getFragmentManager() != null) {
            Gson gson = new Gson();
            Ban ban = gson.fromJson(App.getApplication().getAccountBanBenMsisdn(null), Ban.class);

            if (ban != null && ban.mBens != null && ban.mBens.size() > 1) {
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                }
                BillInfoMakePaymentChooseBenBanFragmentDialog.create(false).show(getFragmentManager(), "makePaymentBenBanDialog");
            } else {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setLabel("Make Payment")
                        .setAction("button_press")
                        .build());
                FirebaseLogHelper.buttonPressEvent("Make Payment");
                // restartLoader, not initLoader, so every click sends a new open-bills request
                // even if an older one is still pending.
                LoaderManager.getInstance(this).restartLoader(LAST_OPEN_BILLS_LOADER_ID, null, mLastOpenBillsLoaderCallbacks);
            }
        }
    }

    /**
     * Opens the activation dialog only while mIsPaperless is false. Its answer, with the email and
     * embg extras, comes back to onActivityResult under
     * PAPERLESS_BILL_CONFIRMATION_DIALOG_REQUEST_CODE.
     */
    private void onPaperlessBillButtonClicked() {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        if (!mIsPaperless) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Paperless Bill Presented")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("Paperless Bill Presented");
            DialogFragment dialog = ChoiseDialog.createPaperlessBillDialog(getString("paperless_bill"),
                    getString("paperless_bill_info_text"),
                    getString("e-bill_verification"),
                    getString("activate"),
                    getString("cancel"),
                    false);
            // Routes the dialog result to this fragment's onActivityResult.
            dialog.setTargetFragment(this, PAPERLESS_BILL_CONFIRMATION_DIALOG_REQUEST_CODE);
            if (getFragmentManager() != null) {
                dialog.show(getFragmentManager(), null);
            }
        }
    }

    /**
     * Both helpers allow a null mProgressBar, which happens before onActivityCreated or when the
     * view is not found.
     */
    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
    //endregion

    //region NETWORKING
    //region LOADER CALLBACKS
    private final LoaderManager.LoaderCallbacks<JSONObject> mLastBillsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        // Callbacks for the bill history: build the request, then parse it through parseResponse
        // into mBills, mOpenAmount and maybe mIsPaperless.
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int i, @Nullable Bundle bundle) {
            App app = App.getApplication();

            JSONObject inputParameters = new JSONObject();
            try {
                inputParameters.put("billCount", Constants.BILL_ENTRY_COUNT);
                inputParameters.put("benId", mBenId);
                inputParameters.put("banID", mBanId);

                // The MSISDN is sent only when the ben has at least one MSISDN. With an empty list
                // the request names just the ban and ben.
                if (mMsisdnsAtBen.size() > 0) {
                    inputParameters.put("msisdn", app.getCurrentMsisdn());
                }
                inputParameters.put("channel", JsonUtils.CHANNEL);
                inputParameters.put("language", app.getLocale());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Adds the contract password to the request only if JsonUtils finds one. The request
            // then goes out through HttpsAsyncTaskLoader.
            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), inputParameters);
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare.example/mcarev3/api/api/ecare/getLastBills", inputParameters);
            // The progress bar is shown when the loader is created. onLoadFinished hides it again.
            showProgressBar();

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject jsonObject) {
            // A reply counts as a success only if the return code is OK and parseResponse replaced
            // mBills. A parse that throws partway leaves the old list in place and is reported as
            // a failure.
            hideProgressBar();

            boolean success = false;
            String failMessage = null;

            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    // Compares references, not contents. parseResponse always assigns a new list
                    // when it finishes, so an unchanged reference means the parse failed.
                    ArrayList<Bill> previousBills = mBills;
                    parseResponse(jsonObject);
                    if (mBills != previousBills) {
                        displayData(getView());
                        success = true;
                    }
                } else {
                    failMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // Both outcomes are posted through mHandler, so the dialog or view change waits for
            // the handler's turn and is dropped if onPause runs first.
            if (success) {
                mHandler.post(() -> {
                    FirebaseLogHelper.eventStatusEventWithCategory("Bills_Activate ebill_successful", "Smetki");
                    if (getActivity() != null) {
                        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                    }
                });
            } else {
                String finalFailMessage = failMessage;
                // The server description, when present, is passed to getString as a lookup key.
                // Otherwise the failed_to_load_data key is used.
                final String errorMsg = getString(finalFailMessage == null ? "failed_to_load_data" : finalFailMessage);
                mHandler.post(() -> {
                    FirebaseLogHelper.eventStatusEventWithCategory("Bills_Activate ebill_unsuccessful", "Smetki");
                    displayLastBillsErrorDialog(errorMsg);
                });
            }
            // Destroying the loader here means the next initLoader with this id, on resume or
            // refresh, sends a new request instead of returning this cached result.
            LoaderManager.getInstance(BillInfoFragment.this).destroyLoader(LAST_BILLS_LOADER_ID);
            hideProgressBar();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Requests only open bills for the current MSISDN to start a payment. Unlike the history
     * request it does not touch mBills and parses into a local list.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLastOpenBillsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int i, @Nullable Bundle bundle) {
            App app = App.getApplication();

            JSONObject inputParameters = new JSONObject();
            try {
                // Uses BILL_OPEN_ENTRY_COUNT and billType "open" instead of the history count,
                // with no ban or ben ids.
                inputParameters.put("billCount", Constants.BILL_OPEN_ENTRY_COUNT);
                inputParameters.put("billType", "open");
                inputParameters.put("msisdn", app.getCurrentMsisdn());
                inputParameters.put("language", app.getLocale());
                inputParameters.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), inputParameters);
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare.example/mcarev3/api/api/ecare/getLastBills", inputParameters);
            showProgressBar();

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject jsonObject) {
            hideProgressBar();
            // Both values start empty, so a failed or malformed reply ends in the no-open-bills
            // dialog.
            String openAmount = "";
            ArrayList<Bill> dataBills = new ArrayList<>();

            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    try {
                        JSONObject billInfoObject = jsonObject.getJSONObject("BillInfo");
                        openAmount = billInfoObject.getString("openAmount");
                        JSONArray billArray = billInfoObject.getJSONArray("Bill");
                        for (int i = 0; i < billArray.length(); i++) {
                            JSONObject billObject = billArray.getJSONObject(i);

                            Bill bill = new Bill();
                            bill.mBillId = billObject.getString("billID");
                            bill.mBenId = billObject.getString("benID");
                            bill.mInvoiceId = billObject.getString("invoiceId");

                            bill.billAmount = billObject.getDouble("billAmount");
                            bill.billOpenAmount = billObject.getDouble("billOpenAmount");
                            // A bill counts as paid when its status equals "closed", ignoring
                            // case. Any other status leaves it unpaid.
                            bill.mIsPaid = billObject.getString("status").equalsIgnoreCase("closed");
                            bill.mIsPossibleToPay = billObject.getBoolean("isPossibleToPay");
                            bill.mCycleRunMonth = billObject.getString("cycleRunMonth");
                            bill.mCycleRunYear = billObject.getString("cycleRunYear");

                            JsonUtils.parseDate(bill.mFromPeriod, billObject.getJSONObject("fromPeriod"));
                            JsonUtils.parseDate(bill.mDueDateToPay, billObject.getJSONObject("dueDateToPay"));

                            dataBills.add(bill);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // If a JSONException stops the loop early, the bills parsed before it are still
            // offered.
            final String openAmountText = openAmount;
            mHandler.post(() -> {
                if (dataBills.size() > 0) {
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                    }
                    // The payment dialog gets the open amount text, the invoice id of the first
                    // returned bill and the whole list.
                    BillInfoMakePaymentBenFragmentDialog.create("", openAmountText, dataBills.get(0).mInvoiceId, dataBills, true).show(getFragmentManager(), "makePaymentDialog");
                } else {
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                    }
                    // Shown when nothing was parsed, which covers an OK reply with no bills and
                    // any failed request.
                    InfoDialog
                            .createInfoDialog(App.getApplication(), getString("mcare"), getString("no_open_bills"))
                            .show(getFragmentManager(), null);
                }
            });

            // Destroyed so the next payment click builds a new request. The click path uses
            // restartLoader in any case.
            LoaderManager.getInstance(BillInfoFragment.this).destroyLoader(LAST_OPEN_BILLS_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * First step of paperless activation: checks the embg and email from the confirmation dialog.
     * Only a "1" response code moves on to the activate request.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mPaperlessBillValidate = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int i, @Nullable Bundle bundle) {
            App app = App.getApplication();

            JSONObject inputParameters = new JSONObject();
            try {
                // Both values come from the dialog extras in onActivityResult and stay null if the
                // dialog returned none.
                inputParameters.put(EMBG_KEY, mPaperlessEmbg);
                inputParameters.put(EMAIL_KEY, mPaperlessEmail);
                inputParameters.put("msisdn", app.getCurrentMsisdn());
                inputParameters.put("language", app.getLocale());
                inputParameters.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), inputParameters);
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare.example/mcarev3/api/api/ecare/validateEbill", inputParameters);
            showProgressBar();

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject jsonObject) {
            hideProgressBar();
            boolean success = false;

            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // On success the reply must contain a ValidateEbill object with a responseCode string.
            // If either is missing, the catch below posts the generic unsuccessful-activation
            // dialog.
            if (success) {
                try {
                    JSONObject paperlessBillValidateInfo = jsonObject.getJSONObject("ValidateEbill");
                    String responseCode = paperlessBillValidateInfo.getString("responseCode");

                    mHandler.post(() -> {
                        // "1" starts activation with restartLoader so a fresh request is made.
                        // "-1", "103" and "104" map to their own messages, and any other code gets
                        // the same text as "103".
                        switch (responseCode) {
                            case "1": {
                                Bundle args = new Bundle();
                                args.putBoolean(PAPERLESS_STATE_KEY, true);
                                LoaderManager.getInstance(BillInfoFragment.this).restartLoader(PAPERLESS_BILL_ACTIVATE_LOADER_ID, args, mPaperlessBillActivate);

                                break;
                            }
                            case "-1": {
                                displayPaperlessBillErrorDialog(getString("e-service_unavailable_northbound"));
                                break;
                            }
                            case "103": {
                                displayPaperlessBillErrorDialog(getString("e-bill_unsuccessful_activation_info"));
                                break;
                            }
                            case "104": {
                                displayPaperlessBillErrorDialog(getString("e-invalid_email_address"));
                                break;
                            }
                            default: {
                                displayPaperlessBillErrorDialog(getString("e-bill_unsuccessful_activation_info"));
                                break;
                            }
                        }

                        // Analytics records one of two labels, successful or unsuccessful after
                        // validation, after the switch has already acted.
                        if (responseCode.equals("1")) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_action")
                                    .setLabel("Bills_Activate ebill_successful after validation")
                                    .setAction("button_press")
                                    .build());

                            FirebaseLogHelper.buttonPressEventWithCategory("Bills_Activate ebill_successful after validation", "Smetki");

                        } else {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_action")
                                    .setLabel("Bills_Activate ebill_unsuccessful after validation")
                                    .setAction("button_press")
                                    .build());
                            FirebaseLogHelper.buttonPressEventWithCategory("Bills_Activate ebill_unsuccessful after validation", "Smetki");
                        }
                    });
                } catch (Exception e) {
                    mHandler.post(() -> displayPaperlessBillErrorDialog(getString("e-bill_unsuccessful_activation_info")));
                }
            } else {
                // A non-OK return code or an unreadable reply both show the generic
                // unsuccessful-activation message. The server description is not used here.
                String finalFailMessage = getString("e-bill_unsuccessful_activation_info");
                mHandler.post(() -> displayPaperlessBillErrorDialog(finalFailMessage));
            }
            // The validation loader is destroyed whatever the result, so
            // initiateEnablePaperlessBillRequest always starts a new check.
            LoaderManager.getInstance(BillInfoFragment.this).destroyLoader(PAPERLESS_BILL_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Second step of paperless activation, run only after validation returned "1". It sends the
     * same email and embg to the activate endpoint.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mPaperlessBillActivate = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int i, @Nullable Bundle bundle) {
            App app = App.getApplication();

            JSONObject inputParameters = new JSONObject();
            try {
                inputParameters.put(EMAIL_KEY, mPaperlessEmail);
                inputParameters.put(EMBG_KEY, mPaperlessEmbg);
                // activateWithValidation is sent as false, together with a fixed channel string
                // instead of JsonUtils.CHANNEL.
                inputParameters.put("activateWithValidation", false);
                inputParameters.put("msisdn", app.getCurrentMsisdn());
                inputParameters.put("language", app.getLocale());
                inputParameters.put("channel", "mcare-Android");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), inputParameters);
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare.example/mcarev3/api/api/ecare/activateEbill", inputParameters);
            showProgressBar();

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject jsonObject) {
            hideProgressBar();
            String failMessage = null;
            boolean success = false;

            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                } else {
                    failMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // As in validation, success needs an ActivateEbill object with a responseCode. A
            // missing one lands in the catch and the generic message.
            if (success) {
                try {
                    JSONObject paperlessBillActivateInfo = jsonObject.getJSONObject("ActivateEbill");
                    String responseCode = paperlessBillActivateInfo.getString("responseCode");

                    mHandler.post(() -> {
                        switch (responseCode) {
                            case "1": {
                                // Posted a second time from inside the handler post, so the state
                                // change runs one queue turn later and is still dropped if onPause
                                // clears the handler first.
                                mHandler.post(() -> {
                                    // Marks the account paperless and pins the state so the next
                                    // bill reload cannot reset it. It locks the switch, shows the
                                    // active container, then redraws through displayData.
                                    mIsPaperless = true;
                                    mShouldOverridePaperlessStateFromLoader = true;
                                    paperlessBillButton.setClickable(false);
                                    paperlessBillButton.setEnabled(false);
                                    paperless_bill_active_container.setVisibility(View.VISIBLE);
                                    paperlessBillContainer.setVisibility(View.GONE);
                                    displayPaperlessActivationSuccess(getString("e-bill_successful_activation_info"));
                                    displayData(getView());
                                });
                                break;
                            }
                            case "-1": {
                                displayPaperlessBillErrorDialog(getString("e-service_unavailable_northbound"));
                                break;
                            }
                            // No "103" case here; that code falls into default, which shows the
                            // same unsuccessful-activation message.
                            case "104": {
                                displayPaperlessBillErrorDialog(getString("e-invalid_email_address"));
                                break;
                            }
                            default: {
                                displayPaperlessBillErrorDialog(getString("e-bill_unsuccessful_activation_info"));
                                break;
                            }
                        }
                    });
                } catch (Exception e) {
                    mHandler.post(() -> displayPaperlessBillErrorDialog(getString("e-bill_unsuccessful_activation_info")));
                }


            } else {
                // A non-OK return code uses the server description as a getString key. Without
                // one, the failed_to_change_paperless_state key is used.
                String finalFailMessage = getString(failMessage == null ? "failed_to_change_paperless_state" : failMessage);
                mHandler.post(() -> displayPaperlessBillErrorDialog(finalFailMessage));
            }
            LoaderManager.getInstance(BillInfoFragment.this).destroyLoader(PAPERLESS_BILL_ACTIVATE_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Callbacks for the setPaperlessBillState request. They share PAPERLESS_BILL_LOADER_ID with
     * the validation callbacks, so LoaderManager uses whichever callbacks the loader was first
     * created with.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mPaperlessBillLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int i, @Nullable Bundle bundle) {
            App app = App.getApplication();

            JSONObject inputParameters = new JSONObject();
            try {
                // shouldEnable and email are added only when the bundle carries a true state. A
                // null bundle or a false flag sends just the ids and client data.
                if (bundle != null) {
                    boolean shouldEnable = bundle.getBoolean(PAPERLESS_STATE_KEY);
                    if (shouldEnable) {
                        inputParameters.put("shouldEnable", shouldEnable);
                        inputParameters.put("email", mPaperlessEmail);
                    }
                }

                // Uses the ban and ben from App, not mBanId and mBenId from this fragment's
                // arguments.
                inputParameters.put("banID", app.getBanId());
                inputParameters.put("benID", app.getBenId());
                inputParameters.put("msisdn", app.getCurrentMsisdn());
                inputParameters.put("language", app.getLocale());
                inputParameters.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), inputParameters);
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare.example/mcarev3/api/api/ecare/setPaperlessBillState", inputParameters);
            showProgressBar();

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject jsonObject) {
            hideProgressBar();
            boolean success = false;
            String failMessage = null;

            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                } else {
                    failMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // Success applies the same paperless state change as the activate flow, but shows a
            // toast instead of a dialog.
            if (success) {
                mHandler.post(() -> {
                    Toast.makeText(getActivity(), getString("success_paperless_bill"), Toast.LENGTH_SHORT).show();
                    mIsPaperless = true;
                    mShouldOverridePaperlessStateFromLoader = true;
                    paperlessBillButton.setClickable(false);
                    paperlessBillButton.setEnabled(false);
                    paperless_bill_active_container.setVisibility(View.VISIBLE);
                    paperlessBillContainer.setVisibility(View.GONE);
                    displayData(getView());
                });
            } else {
                String finalFailMessage = getString(failMessage == null ? "failed_to_change_paperless_state" : failMessage);
                mHandler.post(() -> displayPaperlessBillErrorDialog(finalFailMessage));
            }
            // Destroys the shared paperless loader id whichever result came back.
            LoaderManager.getInstance(BillInfoFragment.this).destroyLoader(PAPERLESS_BILL_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * First step of the promised payment: asks whether the current MSISDN can delay its bill. The
     * reply goes to parseCheckPromiseResponse, which decides between the confirmation dialog and
     * an explanation.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mCheckPromisedPaymentLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int i, @Nullable Bundle bundle) {
            App app = App.getApplication();

            JSONObject inputParameters = new JSONObject();
            try {
                inputParameters.put("msisdn", app.getCurrentMsisdn());
                // Fixed channel string and no contract password, unlike the bill and paperless
                // requests.
                inputParameters.put("channel", "mcare");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare.example/mcarev3/api/api/ecare/checkPromisedPayment", inputParameters);
            showProgressBar();

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject jsonObject) {
            hideProgressBar();
            boolean success = false;
            String failMessage = null;

            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                } else {
                    failMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (success) {
                parseCheckPromiseResponse(jsonObject);
            } else {
                // On failure the switch is flipped back with doSomethingOnCheck2 cleared first, so
                // the flip does not send another check. The server description is used as a string
                // key; without one, an empty key is looked up.
                String finalFailMessage = getString(failMessage == null ? "" : failMessage);
                mHandler.post(() -> {
                    doSomethingOnCheck2 = false;
                    delayed_bill_switch.setChecked(!delayed_bill_switch.isChecked());
                    displayCreatePromiseDialog(finalFailMessage);
                });
            }
            // Destroyed so the next check of the switch creates a fresh loader through initLoader.
            LoaderManager.getInstance(BillInfoFragment.this).destroyLoader(CHECK_DELAYED_BILL_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Last step of the promised payment, started from onActivityResult after the user confirms in
     * the dialog.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mCreatePromisedPaymentLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        // Kept on the callbacks object and overwritten from the bundle on each create. The code
        // value is then used again in onLoadFinished to pick the result message.
        String ban = "";
        int code = 0;

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int i, @Nullable Bundle bundle) {
            App app = App.getApplication();

            JSONObject inputParameters = new JSONObject();
            try {
                // The bundle comes from onActivityResult. A missing "ban" extra gives null here,
                // and a missing "code" gives 0.
                if (bundle != null) {
                    ban = bundle.getString("ban");
                    code = bundle.getInt("code");
                }
                inputParameters.put("msisdn", app.getCurrentMsisdn());
                inputParameters.put("channel", "mcare");
                // A null or empty ban falls back to App's current ban id.
                inputParameters.put("ban", ban == null || ban.isEmpty() ? app.getBanId() : ban);
                inputParameters.put("code", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare.example/mcarev3/api/api/ecare/createPromisedPayment", inputParameters);
            showProgressBar();

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject jsonObject) {
            hideProgressBar();
            boolean success = false;
            String failMessage = null;

            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                } else {
                    // On a non-OK return code or an unreadable reply, the switch is flipped back
                    // right here, not through mHandler, with the listener skipped through
                    // doSomethingOnCheck2.
                    doSomethingOnCheck2 = false;
                    delayed_bill_switch.setChecked(!delayed_bill_switch.isChecked());
                    failMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                doSomethingOnCheck2 = false;
                delayed_bill_switch.setChecked(!delayed_bill_switch.isChecked());
                e.printStackTrace();
            }

            if (success) {
                // The code from the request, not from the reply, selects the promised_payment_new_
                // message shown on success.
                parseCreatePromiseResponse(jsonObject, this.code);
            } else {
                // Falls back to the promised_payment_genericException key when the server gave no
                // description.
                String finalFailMessage = getString(failMessage == null ? "promised_payment_genericException" : failMessage);
                mHandler.post(() -> displayCreatePromiseDialog(finalFailMessage));
            }
            LoaderManager.getInstance(BillInfoFragment.this).destroyLoader(CREATE_DELAYED_BILL_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Reads code, date, ban and eligible. Any missing field throws a JSONException, which is only
     * printed, so no dialog appears and the switch stays checked.
     */
    private void parseCheckPromiseResponse(@NonNull JSONObject jsonObject) {
        try {
            int code = jsonObject.getInt("code");
            String date = jsonObject.getString("date");
            String ban = jsonObject.getString("ban");
            boolean eligible = jsonObject.getBoolean("eligible");
            String status = jsonObject.getString("status");

            // Valid codes are 1 to 12. A code of 0 or less, or 13 and up, unchecks the switch and
            // shows the generic message.
            if (code <= 0 || code >= 13) {
                doSomethingOnCheck2 = false;
                delayed_bill_switch.setChecked(!delayed_bill_switch.isChecked());
                displayCreatePromiseDialog(getString("promised_payment_genericException"));
            } else {
                // Codes 9, 10 and 11 are logged with the code in the label; for example code 9
                // gives "Bills_Delay bill payment-Exit9".
                if (code > 8 && code < 12) {
                    String label = "Bills_Delay bill payment-Exit" + code;
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Smetki").setLabel(label).setAction(label).build());
                    FirebaseLogHelper.eventStatusEventWithCategory(label, "Smetki");
                }
                // Only an eligible reply with code 3, 8, 10 or 12 asks for confirmation. For
                // example eligible code 10 gets the confirmation dialog, while code 9, or an
                // ineligible code 3, gets the message for its code.
                if (eligible && (code == 3 || code == 8 || code == 10 || code == 12)) {
                    displayAreYouSureMessage(code, date, ban);
                } else {
                    doSomethingOnCheck2 = false;
                    delayed_bill_switch.setChecked(!delayed_bill_switch.isChecked());
                    // The message key is built from the code, such as promised_payment_new_9.
                    String msg = getString("promised_payment_new_" + code);
                    // A message holding a DD.MM.YYYY or %s.%s.%s placeholder gets the server date.
                    // Both placeholders become one %s filled by String.format. For example "due
                    // DD.MM.YYYY" becomes "due %s", then the date.
                    if (msg.contains("DD.MM.YYYY") || msg.contains("%s.%s.%s")) {
                        String date_to_show = date;

                        // A date with dashes has every dash turned into a dot, so it matches the
                        // dotted form in the message.
                        if (date_to_show.contains("-")) {
                            date_to_show = date_to_show.replaceAll("-", ".");
                        }

                        msg = msg.replace("DD.MM.YYYY", "%s");
                        msg = msg.replace("%s.%s.%s", "%s");
                        msg = String.format(msg, date_to_show);
                    }
                    displayCreatePromiseDialog(msg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after a successful create request. The code passed in comes from the request, since
     * this reply is read only for date and status.
     */
    private void parseCreatePromiseResponse(@NonNull JSONObject jsonObject, int code) {
        try {
            String date = jsonObject.getString("date");
            String status = jsonObject.getString("status");

            // Only status "ok", ignoring case, counts as created. The message uses the same
            // placeholder replacement as the check step.
            if (status.equalsIgnoreCase("ok")) {
                String msg = getString("promised_payment_new_" + code);
                if (msg.contains("DD.MM.YYYY") || msg.contains("%s.%s.%s")) {
                    String date_to_show = date;

                    if (date_to_show.contains("-")) {
                        date_to_show = date_to_show.replaceAll("-", ".");
                    }

                    msg = msg.replace("DD.MM.YYYY", "%s");
                    msg = msg.replace("%s.%s.%s", "%s");
                    msg = String.format(msg, date_to_show);
                }
                displayCreatePromiseDialog(msg);
                // After a successful promise the switch stays checked and is disabled, so another
                // request cannot be started from this view.
                delayed_bill_switch.setEnabled(false);
            } else {
                // Any other status unchecks the switch without running its listener and shows the
                // generic message.
                doSomethingOnCheck2 = false;
                delayed_bill_switch.setChecked(!delayed_bill_switch.isChecked());
                displayCreatePromiseDialog(getString("promised_payment_genericException"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses BillInfo into a local list and assigns mOpenAmount and mBills only at the end. A
     * JSONException at any bill leaves the previous state untouched, which the last-bills callback
     * uses to detect failure.
     */
    private void parseResponse(@NonNull JSONObject jsonObject) {
        try {
            JSONObject billInfoObject = jsonObject.getJSONObject("BillInfo");
            String openAmount = billInfoObject.getString("openAmount");
            boolean paperlessState = billInfoObject.getBoolean("paperlessState");
            ArrayList<Bill> dataBills = new ArrayList<>();

            JSONArray billArray = billInfoObject.getJSONArray("Bill");
            for (int i = 0; i < billArray.length(); i++) {
                JSONObject billObject = billArray.getJSONObject(i);

                Bill bill = new Bill();
                bill.mBillId = billObject.getString("billID");
                bill.mBenId = billObject.getString("benID");
                bill.mInvoiceId = billObject.getString("invoiceId");
                bill.billAmount = billObject.getDouble("billAmount");
                bill.billOpenAmount = billObject.getDouble("billOpenAmount");
                bill.mIsPaid = billObject.getString("status") != null && billObject.getString("status").equalsIgnoreCase("closed");
                bill.mIsPossibleToPay = billObject.getBoolean("isPossibleToPay");
                bill.mCycleRunMonth = billObject.getString("cycleRunMonth");
                bill.mCycleRunYear = billObject.getString("cycleRunYear");

                JsonUtils.parseDate(bill.mFromPeriod, billObject.getJSONObject("fromPeriod"));
                JsonUtils.parseDate(bill.mDueDateToPay, billObject.getJSONObject("dueDateToPay"));

                dataBills.add(bill);
            }

            // The server's paperless flag is taken only until a restore or an activation has
            // pinned the local value.
            if (!mShouldOverridePaperlessStateFromLoader) {
                mIsPaperless = paperlessState;
            }

            // The open amount is stored without its fraction, so "1234.56" is kept as "1234".
            mOpenAmount = removeDecimal(openAmount);
            mBills = dataBills;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion
    //endregion

    //region DATA DISPLAY

    private void displayData(View view) {
        // An ebill request flagged in App opens the paperless dialog once, then the flag is
        // cleared. It runs before the null check, so it fires even when no bills are loaded yet.
        if (App.getApplication().shouldShowEbill()) {
            onPaperlessBillButtonClicked();
            App.getApplication().setShowEbill(false);
        }
        // With no bills loaded, only the payment button is hidden and nothing else is drawn.
        if (mBills == null) {
            makePaymentContainer.setVisibility(View.GONE);
            return;
        } else {
            try {
                // A zero open amount hides the amount, payment and delay sections. A value that
                // fails to parse is caught and changes nothing.
                double openAmountt = Double.valueOf(mOpenAmount);
                if (openAmountt == 0){
                    makePaymentContainer.setVisibility(View.GONE);
                    openAmountContainer.setVisibility(View.GONE);
                    delayed_bill_layout.setVisibility(View.GONE);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // The first unpaid bill among the visible top rows. It picks the month shown in the
        // notification line.
        Bill billToPay = null;
        LinearLayout billsList = view.findViewById(R.id.bills_list);
        // Both lists are emptied first so repeated calls, from resume, reload or activation, do
        // not add the rows twice.
        billsList.removeAllViews();

        LinearLayout billsMoreList = view.findViewById(R.id.bills_more_list);
        billsMoreList.removeAllViews();

        RelativeLayout bills_more_less_layout = view.findViewById(R.id.bills_more_less_layout);
        TextView bills_more_less_text = view.findViewById(R.id.bills_more_less_text);
        ImageView bills_more_less_image_view = view.findViewById(R.id.bills_more_less_image_view);
        // The expanded state is kept in App, not in this fragment, so it survives leaving and
        // coming back to the screen.
        bills_more_less_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (App.getApplication().areBillsExpanded()) {
                    Log.d("Bills", "Bills hide");
                    bills_more_less_text.setText(getString("more_txt_button").toLowerCase());
                    bills_more_less_image_view.setImageDrawable(getResources().getDrawable(R.drawable.expand_arrow_middle));
                    billsMoreList.setVisibility(View.GONE);
                    App.getApplication().setBillsExpanded(false);
                } else {
                    Log.d("Bills", "Bills show");
                    bills_more_less_text.setText(getString("less_txt").toLowerCase());
                    bills_more_less_image_view.setImageDrawable(getResources().getDrawable(R.drawable.collapse_arrow_middle));
                    billsMoreList.setVisibility(View.VISIBLE);
                    App.getApplication().setBillsExpanded(true);
                }
            }
        });
        boolean unpaidBillsExist = false;
        // With more than five bills, the first five go into the main list and billToPay is looked
        // for only among them.
        if (mBills.size() > 5) {
            bills_more_less_layout.setVisibility(View.VISIBLE);
            for (int i = 0; i < 5; i++) {
                Bill bill = mBills.get(i);
                addBillItem(bill, billsList, i);
                billsList.requestLayout();

                if (!bill.mIsPaid) {
                    unpaidBillsExist = true;
                    if (billToPay == null) {
                        billToPay = bill;
                    }
                }
            }
            // The extra list shows indices 5 up to 11 at most. For example 8 bills give 3 extra
            // rows, and 15 bills give 7, so the last 3 bills are not shown.
            for (int i = 5; i < ((int) (mBills.size()) > 12 ? 12 : mBills.size()); i++) {
                Bill bill = mBills.get(i);
                addBillItem(bill, billsMoreList, i);
                billsList.requestLayout();

                if (!bill.mIsPaid) {
                    unpaidBillsExist = true;
                }
            }
        } else {
            // Five or fewer bills all go into the main list, and the more/less toggle is hidden.
            for (int i = 0; i < mBills.size(); i++) {
                bills_more_less_layout.setVisibility(View.GONE);
                Bill bill = mBills.get(i);
                addBillItem(bill, billsList, i);
                billsList.requestLayout();

                if (!bill.mIsPaid) {
                    unpaidBillsExist = true;
                    if (billToPay == null) {
                        billToPay = bill;
                    }
                }
            }
        }

        // The chart is rebuilt from the full list each time; setupBillChart plots at most the
        // first four bills.
        setupBillChart(view, mBills);

        // Applies the stored expanded state to the new rows and sets the toggle text and arrow to
        // match.
        if (App.getApplication().areBillsExpanded()) {
            Log.d("AccountStatusBundles", "called from api bundels expanded");
            bills_more_less_text.setText(getString("less_txt").toLowerCase());
            bills_more_less_image_view.setImageDrawable(getResources().getDrawable(R.drawable.collapse_arrow_middle));
            billsMoreList.setVisibility(View.VISIBLE);
        } else {
            Log.d("AccountStatusBundles", "called from api bundels show only first");
            bills_more_less_text.setText(getString("more_txt_button").toLowerCase());
            bills_more_less_image_view.setImageDrawable(getResources().getDrawable(R.drawable.expand_arrow_middle));
            billsMoreList.setVisibility(View.GONE);
        }

        TextView yourBillMonthTextView = view.findViewById(R.id.your_bill_month_text_view);
        // An empty list hides the open amount and delay sections and replaces the history label
        // with the no-bills text.
        if (mBills.size() == 0){
            view.findViewById(R.id.open_amount_container).setVisibility(View.GONE);
            TextView billHistoryText = (BoldSerifTextView) view.findViewById(R.id.history_text);
            billHistoryText.setText(getString("no_bills_txt"));
            delayed_bill_layout.setVisibility(View.GONE);
        } else if (unpaidBillsExist) {
            App app = App.getApplication();
            delayed_bill_layout.setVisibility(app.getMenuItemVisibilityForCurrentProfile("2.7"));
            yourBillMonthTextView.setVisibility(View.VISIBLE);
            yourBillMonthTextView.setText(String.format(getString("bill_notification_msg"),
                    getString(Utils.getMonthAsString((billToPay != null ? billToPay.mFromPeriod : mBills.get(0).mFromPeriod).mMonth))));

        } else {
            // When every drawn bill is paid, the amount, payment and delay sections are hidden.
            openAmountContainer.setVisibility(View.GONE);
            makePaymentContainer.setVisibility(View.GONE);
            delayed_bill_layout.setVisibility(View.GONE);
        }

        TextView openAmountField = view.findViewById(R.id.open_amount_field);
        try {
            // Formatted through df when mOpenAmount parses as a number. Otherwise the raw string
            // is shown, with the same lower-cased unit text after it.
            double oa = Double.valueOf(mOpenAmount);
            String amount = df.format(oa);
            openAmountField.setText(String.format(Locale.US,"%s %s", amount, getString("mkd").toLowerCase()));
        } catch (Exception e){
            openAmountField.setText(String.format(Locale.US,"%s %s", mOpenAmount, getString("mkd").toLowerCase()));
        }


        // Shows either the active-state container or the activation container. The switch listener
        // is attached only when not yet paperless.
        if (mIsPaperless) {
            paperless_bill_active_container.setVisibility(View.VISIBLE);
            paperlessBillContainer.setVisibility(View.GONE);
        } else {
            paperless_bill_active_container.setVisibility(View.GONE);
            // Unless doSomethingOnCheck has been cleared for a programmatic change, any change of
            // the switch, checked or not, opens the activation dialog.
            // onPaperlessBillButtonClicked itself checks mIsPaperless.
            paperlessBillButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (doSomethingOnCheck) {
                        FirebaseLogHelper.buttonPressEventWithCategory("Bills_Activate ebill_toggle", "Smetki");
                        onPaperlessBillButtonClicked();
                    } else doSomethingOnCheck = true;
                }
            });
        }
    }

    /**
     * Draws a chart with no touch, axes or legend, and up to four points, each labelled with its
     * amount and cycle month.
     */
    private void setupBillChart(@NonNull View rootView, @NonNull List<Bill> bills) {
        // The wrapper is made visible only when there are bills. With none it keeps its layout
        // visibility and an empty data set is drawn.
        if (bills.size() > 0){
            LinearLayout bills_view_chart_wrapper = rootView.findViewById(R.id.bills_view_chart_wrapper);
            bills_view_chart_wrapper.setVisibility(View.VISIBLE);
        }
        TextView bills_view_chart_title = rootView.findViewById(R.id.bills_view_chart_title);
        bills_view_chart_title.setText(getString("bill_presentment"));

        LineChart lineChart = rootView.findViewById(R.id.bills_chart);
        lineChart.getDescription().setEnabled(false);

        lineChart.setTouchEnabled(false);

        // Extra offsets leave room for the label bitmaps drawn around each point.
        lineChart.setExtraLeftOffset(60);
        lineChart.setExtraRightOffset(60);
        lineChart.setExtraBottomOffset(60);
        lineChart.setExtraTopOffset(30);

        lineChart.setDragDecelerationFrictionCoef(0.9f);

        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setHighlightPerDragEnabled(false);

        lineChart.getAxisLeft().setEnabled(false);
        lineChart.getAxisLeft().setDrawGridLines(false);
        lineChart.getAxisLeft().setDrawAxisLine(false);

        lineChart.getAxisRight().setEnabled(false);
        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisRight().setDrawAxisLine(false);

        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getXAxis().setEnabled(false);

        lineChart.getLegend().setEnabled(false);

        ArrayList<Entry> values = new ArrayList<>();

        float counter = 0;
        // Walks indices 3 down to 0 and gives x positions 0, 1, 2, 3 in that order. For example
        // with 6 bills, bills[3] is at x=0 and bills[0] at x=3. With 2 bills, bills[1] is at x=0
        // and bills[0] at x=1.
        for (int i = 3; i >= 0; i--) {
            if (bills.size() > i) {
                Bill bill = bills.get(i);
                Entry entry = new Entry(counter, (float) bill.billAmount);

                // Unpaid bills get the red dot. Paid bills get the black dot, or the white dot
                // when the app theme is DARK_THEME.
                if (!bill.mIsPaid) {
                    entry.setIcon(writeOnDrawable(
                            R.drawable.chart_red_dot,
                            df.format(bill.billAmount) + "\n" + getString("mkd").toLowerCase(),
                            getString(Utils.getMonthAsString(bill.mCycleRunMonth))));
                } else {
                    BitmapDrawable drawable = writeOnDrawable(
                            R.drawable.chart_black_dot,
                            df.format(bill.billAmount) + "\n" + getString("mkd").toLowerCase(),
                            getString(Utils.getMonthAsString(bill.mCycleRunMonth)));

                    String theme = App.getApplication().getApplicationTheme();

                    if (theme.equals("LIGHT_THEME")) {
                        drawable = writeOnDrawable(
                                R.drawable.chart_black_dot,
                                df.format(bill.billAmount) + "\n" + getString("mkd").toLowerCase(),
                                getString(Utils.getMonthAsString(bill.mCycleRunMonth)));

                    } else if (theme.equals("DARK_THEME")) {
                        drawable = writeOnDrawable(
                                R.drawable.chart_white_dot,
                                df.format(bill.billAmount) + "\n" + getString("mkd").toLowerCase(),
                                getString(Utils.getMonthAsString(bill.mCycleRunMonth)));
                    }

                    entry.setIcon(drawable);
                }

                values.add(entry);

                counter++;
            }
        }

        // A single data set with an empty label, since the legend is turned off.
        LineDataSet dataSet = new LineDataSet(values, "");
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setColor(getResources().getColor(R.color.lava_black));
        dataSet.setLineWidth(1f);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawValues(false);

        LineData lineData = new LineData(dataSet);
        lineData.setDrawValues(false);

        // Data is set after invalidate, and notifyDataSetChanged tells the chart to recompute from
        // the new entries.
        lineChart.invalidate();
        lineChart.setData(lineData);
        lineChart.notifyDataSetChanged();
        lineChart.requestLayout();
        lineChart.setVisibility(View.VISIBLE);
    }

    /**
     * Draws two centred lines of text onto a copy of a drawable resource and returns it as a
     * BitmapDrawable. The chart uses these as point icons.
     */
    public BitmapDrawable writeOnDrawable(int drawableId, String text1, String text2) {

        // decodeResource returns an immutable bitmap, so it is copied as mutable ARGB_8888 for the
        // Canvas to draw on.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(getResources().getColor(R.color.lava_black));
        textPaint.setTextSize(getResources().getDimension(R.dimen.chart_text_size));

        // The padding dimensions move the first line up and the second line down from their base
        // positions.
        int textHeightShiftUp = (int) getResources().getDimension(R.dimen.chart_padding_top);
        int textHeightShiftDown = (int) getResources().getDimension(R.dimen.chart_padding_bottom);

        Canvas canvas1 = new Canvas(bm);

        // Center each text line horizontally on the bitmap
        float xText1Pos = (bm.getWidth() - textPaint.measureText(text1)) / 2;
        float xText2Pos = (bm.getWidth() - textPaint.measureText(text2)) / 2;

        // Baselines are fixed fractions of the bitmap height. For example with height 100, a shift
        // up of 10 and a shift down of 8, text1 sits at 40 - 10 = 30 and text2 at 62.5 + 8 = 70.5.
        // A bitmap 100 wide with text 40 wide puts x at 30.
        float yText1Pos = (float) (((bm.getHeight() / 2.5)) - textHeightShiftUp);
        float yText2Pos = (float) (((bm.getHeight() / 1.6)) + textHeightShiftDown);
        // Draw the text

        canvas1.drawText(text1, xText1Pos, yText1Pos, textPaint);
        canvas1.drawText(text2, xText2Pos, yText2Pos, textPaint);
        // Wrapped with this fragment's resources so the drawable uses the display density.
        return new BitmapDrawable(getResources(), bm);
    }

    /**
     * Inflates one bill row and appends it to the container. index is the bill's position in
     * mBills, so a tap opens that exact bill.
     */
    private void addBillItem(@NonNull Bill bill, @NonNull ViewGroup container, int index) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Null parent, so the row's root layout params are not applied until addView.
        @SuppressLint("InflateParams") View billView = inflater.inflate(R.layout.item_bill, null);
        TextView billDateEditText = billView.findViewById(R.id.bill_date_edit_text);
        TextView billAmountEditText = billView.findViewById(R.id.bill_amount_edit_text);
        LightTextView bill_end_date_text_view = billView.findViewById(R.id.bill_end_date_text_view);

        // Shows the month name for the start of the billing period, followed by its year.
        billDateEditText.setText(String.format("%s %s", getString(Utils.getMonthAsString(bill.mFromPeriod.mMonth)), bill.mFromPeriod.mYear));

        // Rounded to a whole number before formatting, so 1234.6 shows as "1235" and no decimals
        // appear in rows.
        billAmountEditText.setText(df.format(Math.round(bill.billAmount)) + " " + getString("mkd").toLowerCase());
        // The format string comes from the closed key for paid bills or new_due_invoice_txt_info
        // for unpaid ones. Either way it receives the due day, month and year in that order.
        bill_end_date_text_view.setText(String.format(getString(bill.mIsPaid ? "closed" : "new_due_invoice_txt_info"), bill.mDueDateToPay.mDay, bill.mDueDateToPay.mMonth, bill.mDueDateToPay.mYear));
        billAmountEditText.setTextColor(getResources().getColor(bill.mIsPaid ? R.color.lava_medium_gray : R.color.lava_red));
        bill_end_date_text_view.setTextColor(getResources().getColor(bill.mIsPaid ?  R.color.lava_medium_gray : R.color.lava_black));
        // Adds the underline flag to the flags the view already has instead of replacing them.
        bill_end_date_text_view.setPaintFlags(bill_end_date_text_view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Captures the index at build time. Since the lists are rebuilt after each mBills change,
        // it points into the current list.
        billView.setOnClickListener(view -> showBillDetails(index));

        container.addView(billView);
    }
    //endregion

    //region SHOW DETAILS ON BILL CLICK
    private void showBillDetails(int index) {
        // Opens the detail screen for mBills[index] if the profile allows the detail menu item.
        // Otherwise it only closes the header menu.
        if(getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        App app = App.getApplication();
        if (!app.isMenuItemVisibleForCurrentProfile("2.5.1")) {
            return;
        }

        FirebaseLogHelper.buttonPressEventWithCategory("Bills_Bill info", "Smetki");

        // getBillToPayIndex returns the highest unpaid index, or 0 when all bills are paid. It
        // gives -1 only for a null or empty list, so with bills present an invoice id is always
        // passed.
        Bill bill = mBills.get(index);
        int billPayIndex = getBillToPayIndex();

        if (getFragmentManager() != null) {
            // The two branches differ only in the invoice id passed: empty with no bills, else the
            // invoice of the bill to pay.
            if (billPayIndex == -1) {
                BillInfoBillDetailsFragment fragment = BillInfoBillDetailsFragment.create(mBanId, mBenId, bill,
                        mMsisdnsAtBen, index, mBills, mOpenAmount,"");

                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(null)
                        .commit();
            } else {
                BillInfoBillDetailsFragment fragment = BillInfoBillDetailsFragment.create(mBanId, mBenId, bill,
                        mMsisdnsAtBen, index, mBills, mOpenAmount, mBills.get(billPayIndex).mInvoiceId);

                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
    //endregion

    //region DIALOGS
    private void displayLastBillsErrorDialog(String errorMsg) {
        // A dialog already shown under the same tag is left as is, so repeated failures do not
        // stack error dialogs. Dismissing it with RESULT_CANCELED retries the load in
        // onActivityResult.
        if(getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        if (getFragmentManager() != null) {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(LAST_BILLS_ERROR_DIALOG_TAG);
            if (dialog != null) {
                return;
            }

            dialog = ChoiseDialog.createOkDialog(App.getApplication(), errorMsg);
            dialog.setTargetFragment(this, LAST_BILLS_ERROR_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), LAST_BILLS_ERROR_DIALOG_TAG);
        }
    }

    /**
     * Shows the activation success text in an OK dialog, using the same guard against duplicate
     * tags as the error dialogs.
     */
    private void displayPaperlessActivationSuccess(String errorMsg){
        if(getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        if (getFragmentManager() != null) {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(PAPERLESS_BILL_ACTIVATION_DIALOG_TAG);
            if (dialog != null) {
                return;
            }

            dialog = ChoiseDialog.createOkDialog(App.getApplication(), errorMsg);
            dialog.setTargetFragment(this, PAPERLESS_BILL_ACTIVATION_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), PAPERLESS_BILL_ACTIVATION_DIALOG_TAG);
        }
    }

    /**
     * Resets the switch before showing the error. If it was checked, the flag is cleared so the
     * uncheck skips the listener once. If it was already off, setChecked makes no change and the
     * flag stays true.
     */
    private void displayPaperlessBillErrorDialog(String errorMsg) {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        doSomethingOnCheck = !paperlessBillButton.isChecked();
        paperlessBillButton.setChecked(false);
        if (getFragmentManager() != null) {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(PAPERLESS_BILL_ERROR_DIALOG_TAG);
            if (dialog != null) {
                return;
            }

            dialog = ChoiseDialog.createOkDialog(App.getApplication(), errorMsg);
            dialog.show(getFragmentManager(), PAPERLESS_BILL_ERROR_DIALOG_TAG);
        }
    }

    /**
     * Confirmation for the promised payment. The ban and code go into the dialog, which returns
     * them as extras for the create request.
     */
    private void displayAreYouSureMessage(int code, String date, String ban) {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        if (getFragmentManager() != null) {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(CHECK_PROMISE_DIALOG_TAG);
            if (dialog != null) {
                return;
            }

            dialog = ChoiseDialog.createPromisedPayment(getString("promised_payment_header_modul_text"),
                    getString("promised_payment_modal_info"),
                    getString("promised_payment_button_confirm"),
                    getString("promised_payment_button_exit"), ban, code);
            dialog.setTargetFragment(this, CHECK_PROMISED_PAYMENT_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), CHECK_PROMISE_DIALOG_TAG);
        }
    }

    /**
     * One shared dialog for every promised-payment result, success or error, with a fixed title
     * key. A dialog still showing under the tag blocks a new one, so a later message can be lost.
     */
    private void displayCreatePromiseDialog(String errorMsg) {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        if (getFragmentManager() != null) {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(CREATE_PROMISE_DIALOG_TAG);
            if (dialog != null) {
                return;
            }

            dialog = ChoiseDialog.createOkWithTitleDialog(App.getApplication(), errorMsg, "promised_payment_header_modul_text");
            dialog.setTargetFragment(this, CREATE_PROMISED_PAYMENT_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), CREATE_PROMISE_DIALOG_TAG);
        }
    }

    /**
     * Handles answers from the dialogs targeted at this fragment. In each branch, RESULT_CANCELED
     * is the go-ahead (retry, activate, confirm) and any other code is treated as closing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String label;
        switch (requestCode) {
            case LAST_BILLS_ERROR_DIALOG_REQUEST_CODE: {
                // Retries the bill load with restartLoader so a new request is sent.
                if (resultCode == Activity.RESULT_CANCELED) {
                    LoaderManager.getInstance(this).restartLoader(LAST_BILLS_LOADER_ID, null, mLastBillsLoaderCallbacks);
                }
                break;
            }
            case PAPERLESS_BILL_CONFIRMATION_DIALOG_REQUEST_CODE: {
                // Stores the email and embg extras that are present; missing extras keep earlier
                // values. Validation then starts only if the account is not already paperless.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (!mIsPaperless) {
                        if (data != null) {
                            if (data.getStringExtra(EMAIL_KEY) != null) {
                                mPaperlessEmail = data.getStringExtra(EMAIL_KEY);
                            }
                            if (data.getStringExtra(EMBG_KEY) != null) {
                                mPaperlessEmbg = data.getStringExtra(EMBG_KEY);
                            }
                        }
                        initiateEnablePaperlessBillRequest();
                    }
                } else {
                    if (!mIsPaperless) {
                        // Closing the dialog unchecks the switch without reopening the dialog,
                        // using the same flag rule as displayPaperlessBillErrorDialog, and logs
                        // the close.
                        doSomethingOnCheck = !paperlessBillButton.isChecked();
                        paperlessBillButton.setChecked(false);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("ui_action")
                                .setLabel("Bills_Activate ebill_Verification_Close")
                                .setAction("button_press")
                                .build());
                        FirebaseLogHelper.buttonPressEventWithCategory("Bills_Activate ebill_Verification_Close", "Smetki");
                    }
                }
                break;
            }
            case CHECK_PROMISED_PAYMENT_DIALOG_REQUEST_CODE: {
                // Copies the code and ban extras into the loader bundle. data is read without a
                // null check, so this branch expects the dialog to always return an Intent.
                if (resultCode == Activity.RESULT_CANCELED) {
                    label = "Bills_Delay bill payment_confirmation";
                    Bundle args = new Bundle();

                    if (data.hasExtra("code")) {
                        args.putInt("code", data.getIntExtra("code", 0));
                    }
                    if (data.hasExtra("ban")) {
                        args.putString("ban", data.getStringExtra("ban"));
                    }

                    // restartLoader so each confirmation sends a new create request.
                    LoaderManager.getInstance(this).restartLoader(CREATE_DELAYED_BILL_LOADER_ID, args, mCreatePromisedPaymentLoaderCallbacks);
                } else {
                    // Declining only logs the label; the switch is not reset here.
                    label = "Bills_Delay bill payment_notConfirmed";
                }
                FirebaseLogHelper.eventStatusEventWithCategory(label, "Smetki");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Smetki").setLabel(label).setAction(label).build());

                break;
            }
            case PAPERLESS_BILL_ACTIVATION_DIALOG_REQUEST_CODE: {
                break;
            }
            case CREATE_PROMISED_PAYMENT_DIALOG_REQUEST_CODE: {
                break;
            }
        }
    }

    /**
     * Starts the validation step of paperless activation with a null bundle. If a loader with that
     * id still exists, initLoader reattaches to it instead of sending a new request.
     */
    private void initiateEnablePaperlessBillRequest() {
        Bundle args = new Bundle();
        args.putBoolean(PAPERLESS_STATE_KEY, true);
        LoaderManager.getInstance(this).initLoader(PAPERLESS_BILL_LOADER_ID, null, mPaperlessBillValidate);
    }
    //endregion

    //region HELPERS
    private int getBillToPayIndex() {
        // Returns INVALID_INDEX only for a null or empty list.
        if (mBills == null || mBills.size() == 0) {
            return INVALID_INDEX;
        }

        // Scans from the end, so the highest-index unpaid bill wins. For example with paid flags
        // [false, true, false] it returns 2.
        for (int i = mBills.size() - 1; i >= 0; i--) {
            Bill bill = mBills.get(i);
            if (!bill.mIsPaid) {
                return i;
            }
        }

        // With every bill paid it falls back to index 0, not INVALID_INDEX.
        return 0;
    }

    /**
     * Collects the unpaid bills of mBills in list order. mBills must be non-null, since the loop
     * reads it without a check.
     */
    private ArrayList<Bill> getBillsToPay() {
        ArrayList<Bill> billsToPay = new ArrayList<>();
        for (Bill bill : mBills) {
            if (!bill.mIsPaid) {
                billsToPay.add(bill);
            }
        }

        return billsToPay;
    }

    /**
     * Looks text up by key through App instead of Android resource ids. Every getString(String)
     * call in this fragment, including server descriptions used as keys, goes through it.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    /**
     * Opens a plain info dialog with the paperless explanation and an OK button. Unlike the
     * switch, it never starts activation.
     */
    private void onPaperlessBillInfoTextButtonClicked() {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        if(getFragmentManager() != null) {
            InfoDialog.create(getString("paperless_bill") , getString("paperless_bill_info_text"), getString("ok"))
                    .show(getFragmentManager(), null);
        }
    }
    //endregion
}
