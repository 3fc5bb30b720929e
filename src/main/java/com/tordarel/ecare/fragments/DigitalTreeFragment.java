/*
 * Shows a tree-growth screen. Its progress bars, tree picture and follow-up notification screens
 * are filled from an options request to a remote API. onCreateView wires up the views, labels,
 * tooltips and a background that depends on the season. onResume then starts a loader whose
 * callback parses the response, sets the three progress bars, picks one of eleven tree images and
 * opens a notification fragment for each notification not yet shown. The tree image loads once
 * straight away and again, resized to the screen width, from a one-shot global-layout listener
 * that setupTreeGrowth registers. Every label and image URL is looked up by string key through
 * App.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.BoldSerifTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.RegularSerifTextView;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.SeasonUtil;
import com.tordarel.ecare.util.Utils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalTreeFragment extends Fragment {

    private ImageView treeProgressBackground;
    /**
     * Receives both the immediate tree image load from setupTreeGrowth and the resized reload from
     * layoutListener.
     */
    private ImageView treeGrowthImage;
    private RegularSerifTextView treeDescriptionText;
    private BoldSerifTextView treeTitleText;
    private BoldSerifTextView backButtonText;
    private BoldSerifTextView moreButtonText;

    private LinearLayout backButton;
    private LinearLayout moreButton;

    private ToolTipRelativeLayout treeToolTip;

    private ProgressBar progressBarPhase1;
    private ProgressBar progressBarPhase2;
    private ProgressBar progressBarPhase3;

    private TextView progressBarTextView1;
    private TextView progressBarTextView2;
    private TextView progressBarTextView3;

    private Tracker mTracker;
    /**
     * Found in onViewCreated through the root view, so it belongs to the host window rather than
     * this fragment's layout; it stays null if the root view has no such id.
     */
    private View mProgressBar;

    /**
     * Tree image URL chosen by setupTreeGrowth and read again by layoutListener; the empty default
     * tells both of them to skip loading.
     */
    private String mUrl = "";

    /**
     * Shared by initLoader in onResume and destroyLoader at the end of onLoadFinished, so both act
     * on the same loader.
     */
    public static final int ESG_OPTIONS_LOADER_ID  = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    /**
     * Logs the screen view to both analytics services and starts the options loader on every
     * resume; because onLoadFinished destroys the loader, a resume after a handled result creates
     * a new loader and repeats the request instead of reusing the old result.
     */
    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("DigiTree Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "DigiTree Screen");
        LoaderManager.getInstance(this).initLoader(ESG_OPTIONS_LOADER_ID, null, mLoaderCallbackEsgOptions);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout parameters are not applied to the
        // root; the helpers below only need this view's children, while the data that fills the
        // bars arrives later from the loader started in onResume.
        View view = inflater.inflate(R.layout.fragment_digital_tree,null,false);
        treeProgressBackground = view.findViewById(R.id.tree_progress_background);
        treeGrowthImage = view.findViewById(R.id.tree_growth_image);

        setupPhaseTooltip(view);
        setupClickListeners(view);
        setupTexts(view);
        setupSeasonBackground();

        return view;
    }

    @Override
    public void onDestroyView() {
        // layoutListener removes itself only after it has loaded a non-empty URL, so it is also
        // removed here in case that never happened before the view goes away.
        super.onDestroyView();
        treeGrowthImage.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = view.getRootView().findViewById(R.id.progress_bar);
    }

    private void setupClickListeners(View v) {
        //Back button
        backButton = v.findViewById(R.id.tree_back_wrapper);
        // Hands the click to the activity's back handling; the null check covers clicks that
        // arrive after the fragment is detached.
        backButton.setOnClickListener(view -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        //More button
        moreButton = v.findViewById(R.id.tree_more_wrapper);
        moreButton.setOnClickListener(view -> {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("digiPoveke")
                    .build());
            FirebaseLogHelper.buttonPressEvent("digiPoveke");
            // Sends the press to both analytics services before navigating; the cast below assumes
            // the host activity is MainActivity.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).replaceFragment(DigitalTreeDescriptionFragment.create(), true);
            }
        });
    }

    /**
     * Fills the title, description and both button labels from keyed strings via the String-keyed
     * getString overload near the end of this class, not from layout text.
     */
    private void setupTexts(View v) {
        treeTitleText = v.findViewById(R.id.tree_title_text);
        treeTitleText.setText(getString("text_esg_digi_tree"));

        treeDescriptionText = v.findViewById(R.id.tree_desc_text);
        treeDescriptionText.setText(getString("text_esg_digi_tree_tex"));

        backButtonText = v.findViewById(R.id.tree_back_text);
        backButtonText.setText(getString("text_esg_back"));

        moreButtonText = v.findViewById(R.id.tree_more_text);
        moreButtonText.setText(getString("text_esg_more"));
    }

    /**
     * Gives each of the three phase bars a click handler that shows one tooltip anchored to that
     * bar, each with its own text key, inside the single shared treeToolTip container; only the
     * first bar's click is also sent to analytics.
     */
    private void setupPhaseTooltip(View v) {
        treeToolTip = v.findViewById(R.id.tree_tooltip);

        progressBarPhase1 = v.findViewById(R.id.tree_progress_bar_phase1);
        progressBarTextView1 = v.findViewById(R.id.tree_progress_tv_phase1);
        progressBarPhase1.setOnClickListener(view -> {
            // First we have to remove all old popups, or they will stack on top of each other
            treeToolTip.removeAllViews();
            ToolTip toolTip = new ToolTip()
                    .withColor(Color.LTGRAY)
                    .withText(getString("text_esg_progress_trees"))
                    .withTextColor(getResources().getColor(R.color.lava_black))
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);
            treeToolTip.showToolTipForView(toolTip, progressBarPhase1);

            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("progresNaDrvo")
                    .build());
            FirebaseLogHelper.buttonPressEvent("progresNaDrvo");
        });

        progressBarPhase2 = v.findViewById(R.id.tree_progress_bar_phase2);
        progressBarTextView2 = v.findViewById(R.id.tree_progress_tv_phase2);
        progressBarPhase2.setOnClickListener(view -> {
            // First we have to remove all old popups, or they will stack on top of each other
            treeToolTip.removeAllViews();
            ToolTip toolTip = new ToolTip()
                    .withColor(Color.LTGRAY)
                    .withText(getString("text_esg_to_be_planted_trees"))
                    .withTextColor(getResources().getColor(R.color.lava_black))
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);
            treeToolTip.showToolTipForView(toolTip, progressBarPhase2);
        });

        progressBarPhase3 = v.findViewById(R.id.tree_progress_bar_phase3);
        progressBarTextView3 = v.findViewById(R.id.tree_progress_tv_phase3);
        progressBarPhase3.setOnClickListener(view -> {
            // First we have to remove all old popups, or they will stack on top of each other
            treeToolTip.removeAllViews();
            ToolTip toolTip = new ToolTip()
                    .withColor(Color.LTGRAY)
                    .withText(getString("text_esg_planted_trees"))
                    .withTextColor(getResources().getColor(R.color.lava_black))
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);
            treeToolTip.showToolTipForView(toolTip, progressBarPhase3);
        });
    }

    /**
     * Each argument must parse as a decimal int, since Integer.parseInt throws
     * NumberFormatException otherwise. Bar 1 keeps whatever max the layout gave it and shows its
     * value with a percent sign. Bars 2 and 3 get a max equal to their progress, so any positive
     * value draws a full bar, and their labels show the bare number. Example: "35", "12", "4"
     * gives bar 1 at 35 labelled "35%", and full bars 2 and 3 labelled "12" and "4".
     */
    private void setupPhaseProgress(String ongoingTreePercentage, String grownTreePercentage, String plantedTreePercentage){
        progressBarPhase1.setProgress(Integer.parseInt(ongoingTreePercentage));
        progressBarPhase2.setMax(Integer.parseInt(grownTreePercentage));
        progressBarPhase2.setProgress(Integer.parseInt(grownTreePercentage));
        progressBarPhase3.setMax(Integer.parseInt(plantedTreePercentage));
        progressBarPhase3.setProgress(Integer.parseInt(plantedTreePercentage));
        progressBarTextView1.setText(ongoingTreePercentage+"%");
        progressBarTextView2.setText(grownTreePercentage);
        progressBarTextView3.setText(plantedTreePercentage);
    }

    /**
     * Loads the season's image URL into the background target; a season string other than the four
     * cases leaves the background as it is.
     */
    private void setupSeasonBackground(){
        switch (getCurrentSeason()){
            case "spring":
                Picasso.get().load(getString("img_esg_spring")).into(target);
                break;
            case "summer":
                Picasso.get().load(getString("img_esg_summer")).into(target);
                break;
            case "autumn":
                Picasso.get().load(getString("img_esg_autumn")).into(target);
                break;
            case "winter":
                Picasso.get().load(getString("img_esg_winter")).into(target);
                break;
        }
    }

    /**
     * Registers layoutListener before the URL is chosen, so the resized reload runs on a later
     * layout pass. Utils.getDigitalTreeGrowthNumber turns the parsed percentage into a bucket, and
     * buckets 0 to 10 each have their own image key. Any other bucket leaves mUrl as it was, so
     * with the empty default nothing loads and the listener stays registered until onDestroyView.
     */
    private void setupTreeGrowth(String treeGrowthPercentage){
        treeGrowthImage.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        switch (Utils.getDigitalTreeGrowthNumber(Integer.parseInt(treeGrowthPercentage))){
            case 0:
                mUrl = getString("img_tree_0%");
                break;
            case 1:
                mUrl = getString("img_tree_1-10%");
                break;
            case 2:
                mUrl = getString("img_tree_11-20%");
                break;
            case 3:
                mUrl = getString("img_tree_21-30%");
                break;
            case 4:
                mUrl = getString("img_tree_31-40%");
                break;
            case 5:
                mUrl = getString("img_tree_41-50%");
                break;
            case 6:
                mUrl = getString("img_tree_51-60%");
                break;
            case 7:
                mUrl = getString("img_tree_61-70%");
                break;
            case 8:
                mUrl = getString("img_tree_71-80%");
                break;
            case 9:
                mUrl = getString("img_tree_81-90%");
                break;
            case 10:
                mUrl = getString("img_tree_91-100%");
                break;
        }
        // This first load is at the image's natural size; layoutListener later replaces it with a
        // copy resized to the screen width.
        if(!mUrl.isEmpty()) {
            Picasso.get().load(mUrl).into(treeGrowthImage);
        }
    }

    /*********************************************************************************************
     *
     * UTILITY FUNCTIONS
     *
     */

    private String getCurrentSeason(){
        // Passes the current month and day of the month to SeasonUtil.getSeason; the result must
        // match one of the strings switched on in setupSeasonBackground for any background to
        // load.
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH); // Calendar months are zero-based (January = 0, February = 1, etc.)
        int day = calendar.get(Calendar.DATE);

        return SeasonUtil.getSeason(month, day);
    }

    /*********************************************************************************************
     *
     * PICASSO BACKGROUND TARGET
     */

    private final Target target = new Target() {
        // Picasso keeps only a weak reference to a Target, so holding this one in a field keeps
        // the callback alive during the load; a bitmap that arrives after the fragment loses its
        // context is dropped, and a failed load leaves the previous background in place.
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            if (getContext() != null && getContext().getResources() != null) {
                treeProgressBackground.setBackground(new BitmapDrawable(getContext().getResources(), bitmap));
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /*********************************************************************************************
     *
     *  ON LAYOUT READY, SET BACKGROUND IMAGE AFTER WE CALCULATE LAYOUT CHANGES
     */

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Runs on layout passes of the tree image's view tree and does nothing while mUrl is
            // empty, staying registered. Example: a display 1080 pixels wide gives maxWidth 720,
            // and resize(720, 0) lets Picasso choose the height that keeps the image's aspect
            // ratio.
            if (getContext() != null) {
                if (!mUrl.isEmpty()) {
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    // The tree image is a bit smaller than the main wrapper image.
                    int maxWidth = (int) (metrics.widthPixels / 1.5);

                    Picasso.get()
                            .load(mUrl)
                            .resize(maxWidth, 0)
                            .into(treeGrowthImage);
                    // Removed once the resized load is issued, so the reload happens a single time
                    // rather than on every later layout pass.
                    treeGrowthImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        }
    };

    /*********************************************************************************************
     *
     *  LOADER TO LOAD OPTIONS
     */

    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbackEsgOptions =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                // Shows the shared progress bar, then builds a loader that posts the subscriber
                // number, channel and locale as JSON; if filling the params throws, the error is
                // only printed and the request goes out with whatever fields were already added.
                @Override
                public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                    showProgressBar();
                    String url = "https://www.operator.example/mcarev3/api/api/ecare/esgGetOptions";
                    JSONObject params = new JSONObject();
                    try {
                        params.put("msisdn", App.getApplication().getMsisdn());
                        params.put("channel", "mcare");
                        params.put("language", App.getApplication().getLocale());
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }
                    return new HttpsAsyncTaskLoader(getActivity(), url, params);
                }

                @Override
                public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                    // success becomes true only when the return code equals RETURN_CODE_OK. Codes
                    // 404 and 502 are also reported to both analytics services, while any other
                    // code or an InvalidDataException just leaves success false. description is
                    // kept even on failure because it serves below as the string key for the error
                    // dialog.
                    boolean success = false;
                    String description = null;
                    try {
                        ReturnInfo info = JsonUtils.extractReturnInfo(data);
                        description = info.mDescription;
                        if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                            success = true;
                        } else if(info.mReturnCode == 404) {
                            // Send HTTP 404 event
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("error")
                                    .setAction("api_response")
                                    .setLabel("404Digi")
                                    .build());

                            FirebaseLogHelper.sendApiResponseEvent("404Digi");

                        } else if(info.mReturnCode == 502) {
                            // Send HTTP 502 event
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("error")
                                    .setAction("api_response")
                                    .setLabel("502Digi")
                                    .build());
                            FirebaseLogHelper.sendApiResponseEvent("502Digi");

                        }

                    } catch (JsonUtils.InvalidDataException ex) {
                        ex.printStackTrace();
                    }

                    // Fields are read in order, so a missing key throws JSONException partway
                    // through; for example, a missing notificationList still leaves the bars and
                    // the tree image already set.
                    if(success){
                        try {
                            JSONObject esgGetOptions = data.getJSONObject("EsgGetOptions");
                            String treeGrowthPercentage = esgGetOptions.getString("ongoingTree");
                            String grownTreePercentage = esgGetOptions.getString("grownTree");
                            String plantedTreePercentage = esgGetOptions.getString("plantedTree");
                            setupPhaseProgress(treeGrowthPercentage, grownTreePercentage, plantedTreePercentage);
                            setupTreeGrowth(treeGrowthPercentage);
                            JSONArray notificationListArray = esgGetOptions.getJSONArray("notificationList");

                            // Each non-empty notification not yet marked as shown opens its own
                            // notification screen, carrying the ongoing percentage. The
                            // notification fragment marks its entry as shown in its own onCreate,
                            // so that entry is skipped on later resumes.
                            if(notificationListArray.length() > 0){
                                for(int i = 0 ; i < notificationListArray.length() ; i++) {
                                    String notificationString = notificationListArray.getString(i);
                                    if(notificationString != null && !notificationString.isEmpty() &&
                                            !App.getApplication().wasEsgNotificationShown(notificationString) &&
                                            getActivity() != null) {
                                        ((MainActivity) getActivity()).replaceFragment(DigitalTreeNotificationFragment.create(notificationString, treeGrowthPercentage), true);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With no description, a fixed fallback key is used; either way the value
                        // is a key into App's strings, not display text.
                        String descriptionKey = description == null ? "service_unavailable_northbound" : description;
                        String captionText = getString("mcare");
                        String contentText = getString(descriptionKey);
                        InfoDialog dialog = InfoDialog.createInfoDialog(App.getApplication(), captionText, contentText);
                        dialog.show(getFragmentManager(), null);
                    }

                    // Runs after both branches; destroying the loader here means the next
                    // initLoader in onResume starts a fresh request.
                    hideProgressBar();
                    LoaderManager.getInstance(DigitalTreeFragment.this)
                            .destroyLoader(ESG_OPTIONS_LOADER_ID);
                }

                @Override
                public void onLoaderReset(Loader<JSONObject> loader) {

                }
            };

    /**
     * Takes a key rather than a resource id, so it overloads Fragment's own getString(int) instead
     * of replacing it; all keyed text and image URLs in this class go through App.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }


    public static DigitalTreeFragment newInstance() {
        return new DigitalTreeFragment();
    }

    /**
     * Attaches an empty argument bundle; nothing in this class reads its arguments.
     */
    public static DigitalTreeFragment create() {
        DigitalTreeFragment fragment = newInstance();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Does nothing when onViewCreated found no progress_bar in the root view, and hideProgressBar
     * below has the same null check.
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
}
