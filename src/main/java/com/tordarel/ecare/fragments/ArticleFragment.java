/*
 * Shows a help article's HTML in a web view and lets the user send one "helpful" vote for it.
 * Tapping the underlined helpful label opens a yes/close dialog targeted at this fragment. A
 * RESULT_CANCELED reply hides the label and restarts loader 0, whose callbacks post the article
 * id, a feedback value of "1", the current msisdn, locale and channel. A reply with the OK return
 * code destroys the loader, any other outcome schedules a restart, and onResume reattaches the
 * callbacks to a loader that still exists.
 */
package com.tordarel.ecare.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.LollipopFixedWebView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFragment extends Fragment {
    private static final int ARTICLE_FEEDBACK_LOADER_ID = 0;
    /**
     * Delay in milliseconds before a failed feedback post is sent again.
     */
    private static final long ARTICLE_FEEDBACK_RETRY_INTERVAL = 3000;
    private static final String ID_KEY = "id";
    private static final String TITLE_KEY = "title";
    private static final String CONTENT_KEY = "content";
    /**
     * Request code for the feedback dialog; it shares the value 0 with the loader id, but request
     * codes and loader ids are separate namespaces.
     */
    private static final int ARTICLE_FEEDBACK_DIALOG_ID = 0;

    private LoaderManager.LoaderCallbacks<JSONObject> mArticleFeedbackLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            // A JSONException is only printed, so the request still goes out with whichever fields
            // were put before it.
            JSONObject postParams = new JSONObject();
            try {
                postParams.put("articleId", mArticleId);
                postParams.put("feedback", "1");
                postParams.put("msisdn", App.getApplication().getCurrentMsisdn());
                postParams.put("language", App.getApplication().getLocale());
                postParams.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.operator.example/mcarev3/api/api/ecare/postArticleFeedback",
                    postParams,
                    args);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {

            boolean isInitiateRatingRequestSuccessful = false;

            try {
                // Destroying the loader on success means onResume finds no loader and does not
                // send the post again.
                if (JsonUtils.extractReturnInfo(data).mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    isInitiateRatingRequestSuccessful = true;
                    LoaderManager.getInstance(ArticleFragment.this).destroyLoader(ARTICLE_FEEDBACK_LOADER_ID);
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (isInitiateRatingRequestSuccessful) {
                return;
            }

            // Any other code, or an unparsable reply, restarts the request 3 s later, while the
            // screen stays usable. There is no limit on attempts while the fragment is added.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(ArticleFragment.this).restartLoader(ARTICLE_FEEDBACK_LOADER_ID, null, mArticleFeedbackLoaderCallbacks);
                }
            }, ARTICLE_FEEDBACK_RETRY_INTERVAL);

        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    private String mArticleId;
    private String mContent;
    private Tracker mTracker;

    public static ArticleFragment create(String id, String title, String content) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString(ID_KEY, id);
        args.putString(TITLE_KEY, title);
        args.putString(CONTENT_KEY, content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_article, null);
        readArguments();
        updateViews(fragmentView);
        setViewHandlers(fragmentView);
        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();

        mTracker.setScreenName("Question Answers Article Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Question Answers Article Screen");

        // A loader remains only until a post succeeds, so this reattaches the callbacks to an
        // unfinished feedback request, e.g. after the fragment is recreated; with no loader
        // nothing is sent.
        if (LoaderManager.getInstance(this).getLoader(ARTICLE_FEEDBACK_LOADER_ID) != null) {
            LoaderManager.getInstance(this).initLoader(ARTICLE_FEEDBACK_LOADER_ID, null, mArticleFeedbackLoaderCallbacks);
        }
    }

    /**
     * Missing arguments leave mArticleId and mContent null, so the web view gets no content.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mArticleId = args.getString(ID_KEY);
            mContent = args.getString(CONTENT_KEY);
        }
    }

    private void updateViews(View fragmentView) {
        LollipopFixedWebView webView = fragmentView.findViewById(R.id.article_web_view);
        // With a null base URL the page resolves against about:blank, so relative links and images
        // in the article have no site to resolve against.
        webView.loadDataWithBaseURL(null, mContent, "text/html", "UTF-8", null);

        TextView articleHelpfulButton = fragmentView.findViewById(R.id.article_helpful_button);
        // Visibility comes from the current profile's menu setting for item "7.1".
        articleHelpfulButton.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("7.1"));
        articleHelpfulButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        articleHelpfulButton.setText(getString("was_article_helpful"));
    }

    private void setViewHandlers(View fragmentView) {
        TextView articleHelpfulButton = fragmentView.findViewById(R.id.article_helpful_button);
        articleHelpfulButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showArticleFeedbackDialog();
            }
        });
    }

    private String getString(String stringName) {
        return App.getApplication().getString(stringName);
    }

    private void showArticleFeedbackDialog() {

        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        if (getFragmentManager() != null) {
            // Yes and close labels; the request code routes the answer back to onActivityResult.
            DialogFragment f = ChoiseDialog.create(getString("qa"), getString("was_article_helpful"), getString("yes"), getString("close"));
            f.setTargetFragment(ArticleFragment.this, ARTICLE_FEEDBACK_DIALOG_ID);
            f.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The label is hidden before the post so the vote cannot be sent twice from this view;
        // without a view nothing is sent.
        if (requestCode == ARTICLE_FEEDBACK_DIALOG_ID && resultCode == Activity.RESULT_CANCELED) {
            if (getView() != null) {
                TextView articleHelpfulButton = getView().findViewById(R.id.article_helpful_button);
                articleHelpfulButton.setVisibility(View.GONE);
                initiateRatingRequest();
            }
        }
    }

    private void initiateRatingRequest() {
        // restartLoader drops any earlier feedback loader and its result, so a fresh post always
        // starts with the current callbacks.
        LoaderManager.getInstance(this).restartLoader(ARTICLE_FEEDBACK_LOADER_ID, null, mArticleFeedbackLoaderCallbacks);
    }
}
