/*
 * Shows a dialog where the user picks a 1–5 star rating and may type a comment, then sends both
 * with the user's MSISDN as a JSON object through a loader and reports the outcome in an
 * InfoDialog. The rating listener stores the chosen value in userRating, and the send button
 * starts the loader only once that value exists. The loader callbacks show the progress bar when
 * the request is created and hide it when the result arrives, then dismiss this dialog, show
 * success or failure, and destroy the loader.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.BoldSerifTextView;
import com.tordarel.ecare.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportBugOrSuggestFeatureDialog extends DialogFragment {
    /**
     * The one loader id, used both to start the send and to destroy it afterwards.
     */
    private static final int SEND_MAIL_LOADER_ID = 0;

    /**
     * Null until the user touches the rating bar; after that it holds the rating's whole-number
     * part as text, e.g. 3.5 becomes "3".
     */
    private String userRating;

    private View mProgressBar;
    private RatingBar rateAppRatingBar;
    private TextView rateAppTextView;
    private BoldSerifTextView reportOrSuggestTitle;
    private View sendReportButton;
    private TextView mandatoryFieldsTextView;
    private EditText suggestFeatureEditText;
    private Tracker mTracker;

    public static ReportBugOrSuggestFeatureDialog create() {
        return new ReportBugOrSuggestFeatureDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = layoutInflater.inflate(R.layout.fragment_report_or_suggest, null);

        mTracker = App.getApplication().getDefaultTracker();
        setupViews(dialogLayout);

        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own background shape show;
        // the view is then set with zero spacing on all four sides.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setView(dialogLayout, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setInverseBackgroundForced(true);

        return dialog;
    }

    private void setupViews(View dialogLayout) {
        mProgressBar = dialogLayout.findViewById(R.id.progress_bar);
        rateAppRatingBar = dialogLayout.findViewById(R.id.rateAppRatingBar);
        // Five stars with a maximum of five, starting empty and editable by the user.
        rateAppRatingBar.setNumStars(5);
        rateAppRatingBar.setMax(5);
        rateAppRatingBar.setRating(0);
        rateAppRatingBar.setIsIndicator(false);
        // The first two layers of the bar's progress drawable are tinted gray and red with
        // SRC_ATOP, which keeps each layer's shape and replaces its color.
        LayerDrawable stars = (LayerDrawable) rateAppRatingBar.getProgressDrawable();
        stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.lava_medium_gray),
                PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.lava_red),
                PorterDuff.Mode.SRC_ATOP);

        rateAppRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            userRating = String.valueOf((int) rating);
        });

        reportOrSuggestTitle = dialogLayout.findViewById(R.id.reportOrSuggestTitle);
        reportOrSuggestTitle.setText(getString("review_title_text"));

        rateAppTextView = dialogLayout.findViewById(R.id.rateAppTextView);
        // The asterisk marks the rating as the mandatory field named in the disclaimer text.
        rateAppTextView.setText(getString("review_score_text")+"*");
        sendReportButton = dialogLayout.findViewById(R.id.sendReportButton);
        ((TextView) sendReportButton.findViewById(R.id.button_text_view)).setText(getString("review_button_text"));
        sendReportButton.setOnClickListener(v -> {
            // Nothing is sent before a rating is chosen; the analytics event is sent only when a
            // send actually starts.
            if (userRating != null && !userRating.isEmpty()) {
                LoaderManager.getInstance(this).initLoader(SEND_MAIL_LOADER_ID, null, mSendMailCallback);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Povekje")
                        .setLabel("Send_review").setAction("Send review").build());
            }
        });

        mandatoryFieldsTextView = dialogLayout.findViewById(R.id.mandatoryFieldsTextView);
        mandatoryFieldsTextView.setText(getString("review_disclaimer_text"));

        suggestFeatureEditText = dialogLayout.findViewById(R.id.suggestFeatureEditText);
        suggestFeatureEditText.setHint(getString("review_free_text"));
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mSendMailCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            // Creating the loader is the start of the request, so the progress bar appears here.
            showProgressBar();
            JSONObject jsonObject = new JSONObject();
            try {
                // An empty text box sends an empty comment; userRating is non-null here because
                // the button checks it first.
                if (suggestFeatureEditText.getText() != null) {
                    jsonObject.put("comment", suggestFeatureEditText.getText().toString());
                } else {
                    jsonObject.put("comment", "");
                }
                jsonObject.put("rating", userRating);
                jsonObject.put("msisdn", App.getApplication().getMsisdn());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String baseLinkString = "https://ecare.example/mcarev3/api/api/ecare/sendMail";
            // The loader gets the activity, the endpoint and the JSON body built above.
            return new HttpsAsyncTaskLoader(getActivity(), baseLinkString, jsonObject);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {

            hideProgressBar();
            boolean reviewSend = false;

            try {
                // Only a return code equal to RETURN_CODE_OK counts as sent; data that JsonUtils
                // rejects leaves reviewSend false, so the failure message is shown.
                if (JsonUtils.extractReturnInfo(data).mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    reviewSend = true;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // This dialog closes first, then the result is shown in a separate InfoDialog.
            dismiss();
            if (reviewSend) {
                InfoDialog.createInfoDialog(App.getApplication(),
                        App.getApplication().getString("mcare"),
                        getString("review_success")).show(getFragmentManager(), null);
            } else {
                InfoDialog.createInfoDialog(App.getApplication(),
                        App.getApplication().getString("mcare"),
                        getString("review_fail")).show(getFragmentManager(), null);
            }
            // initLoader reuses an existing loader with the same id and hands back its old result,
            // so destroying it here makes the next send create a new request.
            LoaderManager.getInstance(ReportBugOrSuggestFeatureDialog.this).destroyLoader(SEND_MAIL_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    private void showProgressBar() {
        // The view is only there after setupViews, so both helpers check for null before touching
        // it.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            // INVISIBLE hides the progress bar but keeps its space in the layout.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
