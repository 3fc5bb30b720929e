/*
 * Fragment that searches a knowledge base and opens a chosen article. A search from the keyboard
 * action or the button passes the query text to the query loader, which posts a JSON payload over
 * HTTPS, parses the returned list into mArticles and hands it to the list adapter. Tapping a row
 * stores that article's id in mArticleIdToLoad, which the article loader reads to build its own
 * request; a good response swaps in an ArticleFragment. Both loaders share the progress bar and a
 * Handler that queues toasts and fragment transactions, and onResume reattaches a surviving loader
 * so its result reaches the callbacks.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.ArticleSummaryAdapter;
import com.tordarel.ecare.model.ArticleSummaryItem;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsAndAnswersFragment extends Fragment {
    private static final int QUERY_LOADER_ID = 0;
    /**
     * onResume checks QUERY_LOADER_ID first, so this loader is only reattached when no query
     * loader survives.
     */
    private static final int ARTICLE_LOADER_ID = 1;
    private static final String QUERY_KEY = "query";
    /**
     * The article id must survive recreation because the article loader reads the field, not
     * loader args.
     */
    private static final String ARTICLE_ID_KEY = "articleIdToLoad";

    private ArticleSummaryAdapter mArticlesAdapter;
    private Tracker mTracker;
    private View mProgressBar;

    /**
     * Always replaced by a new list, never changed in place; the query callback detects a
     * successful parse by comparing references.
     */
    private List<ArticleSummaryItem> mArticles = new ArrayList<>();
    /**
     * Set in onArticleSelected before the article loader restarts; read both when the request is
     * built and later when the posted runnable creates ArticleFragment.
     */
    private String mArticleIdToLoad;
    /**
     * onPause removes every queued runnable, so toasts or transactions posted to this handler and
     * not yet run are dropped.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root view's layout_ attributes are not resolved
        // against the container.
        LayoutInflater localInflater = LayoutInflater.from(getActivity());
        View rootView = localInflater.inflate(R.layout.fragment_questions_and_answers, null);
        updateViews(rootView);
        setViewHandlers(rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
        // Only the article id is restored; mArticles starts empty again unless the query loader
        // redelivers.
        if (savedInstanceState != null) {
            mArticleIdToLoad = savedInstanceState.getString(ARTICLE_ID_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARTICLE_ID_KEY, mArticleIdToLoad);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Question-Answer Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Question-Answer Screen");
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // The query loader survives only after a non-empty result, since empty and failed searches
        // destroy it; initLoader then replays that result and rebuilds the list.
        Loader queryLoader = loaderManager.getLoader(QUERY_LOADER_ID);
        if (queryLoader != null) {
            // The progress bar is shown because the reattached loader may still be running;
            // onLoadFinished hides it.
            showProgressBar();
            loaderManager.initLoader(QUERY_LOADER_ID, null, mQueryLoaderCallbacks);
        } else {
            Loader articleLoader = loaderManager.getLoader(ARTICLE_LOADER_ID);
            if (articleLoader != null) {
                showProgressBar();
                loaderManager.initLoader(ARTICLE_LOADER_ID, null, mArticleLoaderCallbacks);
            }
        }
    }

    @Override
    public void onPause() {
        // Clears pending toasts and fragment transactions so none run while the fragment is
        // paused.
        mHandler.removeCallbacksAndMessages(null);
        hideProgressBar();
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            // Searched from the window's root view rather than this fragment's layout;
            // showProgressBar and hideProgressBar, including the call in onPause, need this lookup
            // to have set the field.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    private void updateViews(final View rootView) {
        final EditText queryEditText = rootView.findViewById(R.id.query_edit_text);
        // This getString is the private helper below, which resolves a text key through App, not
        // the resource-id overload.
        queryEditText.setHint(getString("keyword"));
        queryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a query and is consumed; other actions return
                // false so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onQueryButtonClicked(queryEditText);
                    return true;
                }
                return false;
            }
        });
    }

    private void setViewHandlers(final View rootView) {
        final ImageButton imageButton = rootView.findViewById(R.id.query_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQueryButtonClicked(imageButton);
            }
        });

        mArticlesAdapter = new ArticleSummaryAdapter(getActivity());
        ListView listView = rootView.findViewById(R.id.articles_list);
        listView.setAdapter(mArticlesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                // The null check covers clicks after detachment; the cast requires the host to be
                // MainActivity.
                if (getActivity() != null)
                    ((MainActivity)getActivity()).closeHeaderNavigationMenu();
                // The list position indexes mArticles directly, which matches the adapter because
                // displayData hands it that list.
                onArticleSelected(position);
            }
        });
    }

    private void onQueryButtonClicked(View view) {

        String queryText = getQueryText();

        // Empty text sends nothing, but a single space has length 1 and is sent.
        if (queryText.length() < 1) {
            return;
        }

        // Hide Keyboard
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The passed view only supplies the window token needed to dismiss the keyboard.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Perform query
        Bundle args = new Bundle();
        args.putString(QUERY_KEY, queryText);
        // restartLoader drops any earlier query loader, so repeating the same text still sends a
        // fresh request.
        LoaderManager.getInstance(this).restartLoader(QUERY_LOADER_ID, args, mQueryLoaderCallbacks);
    }

    private void onArticleSelected(int position) {
        if ((position >= 0) && (position < mArticles.size())) {
            mArticleIdToLoad = mArticles.get(position).mId;
            // No args are passed; the id travels through mArticleIdToLoad, and restart forces a
            // new request even if an article loader exists.
            LoaderManager.getInstance(this).restartLoader(ARTICLE_LOADER_ID, null, mArticleLoaderCallbacks);
        }
    }

    private String getQueryText() {
        View rootView = getView();
        // getView is non-null only while the view exists; callers are UI events that happen in
        // that window.
        EditText editText = rootView.findViewById(R.id.query_edit_text);
        return editText.getText().toString();
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * The new list is assigned only after every item parses; if the third of three items lacks
     * "id", mArticles keeps its old object and the callback treats the search as failed.
     */
    private void parseQueryResponse(JSONObject jsonObject) {
        try {
            List<ArticleSummaryItem> articles = new ArrayList<>();
            JSONArray articlesArray = jsonObject.getJSONArray("Articles");
            for (int i = 0; i < articlesArray.length(); ++i) {
                JSONObject articleJsonObject = articlesArray.getJSONObject(i);
                ArticleSummaryItem item = new ArticleSummaryItem();
                item.mId = articleJsonObject.getString("id");
                item.mTitle = articleJsonObject.getString("name");
                articles.add(item);
            }
            mArticles = articles;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseAndDisplayArticleResponse(JSONObject jsonObject) {
        try {
            final String title = jsonObject.getString("title");
            final String content = jsonObject.getString("content");
            // Posting defers the transaction to the handler, so a pause before it runs cancels the
            // navigation; the runnable reads mArticleIdToLoad when it runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ArticleFragment articleFragment = ArticleFragment.create(mArticleIdToLoad, title, content);
                    // Adding to the back stack lets Back return to the search results.
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, articleFragment).addToBackStack(null).commit();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void displayData() {
        mArticlesAdapter.setItems(mArticles);
    }

    private void displayNoArticlesFound() {
        Toast.makeText(getActivity(), this.getString("knowledge_base_no_articles_found"), Toast.LENGTH_LONG).show();
    }

    /**
     * onCreateLoader is reached only through restartLoader with args, because onResume calls
     * initLoader just when the loader already exists, so args is non-null here.
     */
    LoaderManager.LoaderCallbacks<JSONObject> mQueryLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            JSONObject payload = new JSONObject();
            try {
                payload.put(QUERY_KEY, args.getString(QUERY_KEY));
                payload.put("msisdn", App.getApplication().getMsisdn());
                payload.put("language", App.getApplication().getLocale());
                payload.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(QuestionsAndAnswersFragment.this.getActivity(), "https://www.carrier.example/mcarev3/api/api/ecare/searchKnowledgeBase", payload);
            // Shown at creation; every onLoadFinished hides it first.
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            hideProgressBar();
            boolean success = false;
            String errorMessage = null;
            try {
                // If extractReturnInfo throws, success stays false and errorMessage null, giving
                // the generic failure toast.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    // success is set only when parsing replaced mArticles, so a response that
                    // fails to parse raises an error toast and drops its loader.
                    List<ArticleSummaryItem> previousArticles = mArticles;
                    parseQueryResponse(data);
                    success = mArticles != previousArticles;
                    // A non-empty result keeps the loader so onResume can replay it.
                    if (success && mArticles.size() > 0) {
                        displayData();
                    } else if (success) {
                        // An empty result still clears the old rows; destroying the loader stops
                        // onResume replaying the no-articles toast.
                        displayData();
                        displayNoArticlesFound();
                        LoaderManager.getInstance(QuestionsAndAnswersFragment.this).destroyLoader(QUERY_LOADER_ID);
                    }
                } else {
                    // The server's description is later passed to the getString helper as a text
                    // key.
                    errorMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException ide) {
                ide.printStackTrace();
            }
            if (!success) {
                final String finalErrorMessage = errorMessage;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(finalErrorMessage != null ? finalErrorMessage : "knowledge_base_query_failed"), Toast.LENGTH_LONG).show();
                    }
                });
                // Destroying a failed loader stops onResume from repeating the error toast.
                LoaderManager.getInstance(QuestionsAndAnswersFragment.this).destroyLoader(QUERY_LOADER_ID);
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    LoaderManager.LoaderCallbacks<JSONObject> mArticleLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            JSONObject payload = new JSONObject();
            try {
                // Read when the loader is created, so onArticleSelected must set the field before
                // restarting.
                payload.put("articleId", mArticleIdToLoad);
                payload.put("msisdn", App.getApplication().getMsisdn());
                payload.put("language", App.getApplication().getLocale());
                payload.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(QuestionsAndAnswersFragment.this.getActivity(), "https://www.carrier.example/mcarev3/api/api/ecare/getArticleByContent", payload);
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            hideProgressBar();
            boolean success = false;
            String errorMessage = null;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    // parseAndDisplayArticleResponse only logs a JSONException, so success is
                    // set only when the body has both fields it reads.
                    parseAndDisplayArticleResponse(data);
                    success = data.has("title") && data.has("content");
                } else {
                    errorMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException ide) {
                ide.printStackTrace();
            }
            if (!success) {
                final String finalErrorMessage = errorMessage;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(finalErrorMessage != null ? finalErrorMessage : "knowledge_base_article_retrieval_failed"), Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Destroyed after every result, success or not, so onResume finds an article loader
            // only while a request is still in flight.
            LoaderManager.getInstance(QuestionsAndAnswersFragment.this).destroyLoader(ARTICLE_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };
}
