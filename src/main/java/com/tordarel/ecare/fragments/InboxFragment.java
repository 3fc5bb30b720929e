/*
 * Hosts the inbox screen: a header with a back button, a one-page ViewPager whose page is
 * InboxAllFragment, and a dot that signals unread messages. onActivityCreated starts a loader that
 * posts the msisdn, language and channel to the inbox service. On an OK reply, parseResponse turns
 * the InboxList array into InboxMessage objects and keeps only those whose validTo date lies in
 * the future. It hands them to each InboxAllFragment among the child fragments. The unread state
 * is stored on App and shown on the dot, and the child calls updateNotificationRedDot after a
 * message is marked read.
 */
package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.InboxMessage;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends Fragment{

    /**
     * Loader IDs are scoped per LoaderManager, so this 0 does not clash with the child fragment's
     * own loader 0.
     */
    private static final int LOADER_ID = 0;

    /**
     * Created in init and cleared in onDestroy, where removeCallbacksAndMessages(null) drops every
     * post still pending.
     */
    private Handler mHandler;
    private View mProgressBar;
    private ViewPager inbox_viewpager;
    private View inbox_dot_view;

    public static InboxFragment getInstance() {
        return new InboxFragment();
    }

    private void init(View view) {
        mHandler = new Handler();
        view.findViewById(R.id.header_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAGEcare", "on Inbox Heder clicked");
            }
        });

        ImageView back_imageview = view.findViewById(R.id.back_imageview);
        back_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the main header before going back, since this screen's header replaces
                // it.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setHeaderVisibilityFromInbox(View.VISIBLE);
                    getActivity().onBackPressed();
                }
            }
        });

        TextView inbox_text_view= view.findViewById(R.id.inbox_text_view);
        inbox_text_view.setText(getString("inbox"));

        // Uses the child fragment manager so the pages are children of this fragment;
        // displayInboxData and InboxAllFragment's getParentFragment check both depend on that.
        InboxPagerAdapter pagerAdapter = new InboxPagerAdapter(getChildFragmentManager());
        inbox_viewpager = view.findViewById(R.id.inbox_viewpager);
        inbox_viewpager.setOffscreenPageLimit(3);
        inbox_viewpager.setAdapter(pagerAdapter);

        inbox_dot_view = view.findViewById(R.id.inbox_dot_view);
        TextView all_text_view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.item_inbox_tab,null).findViewById(R.id.all_text_view);
        all_text_view.setText("\u0421\u0418\u0422\u0415       ");
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            // Looked up from the root view because the progress bar lives in the surrounding
            // layout; if it is not found, show and hide do nothing.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
        // onLoadFinished destroys this loader, so each later call here creates a new loader and
        // sends a fresh request.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, mInboxLoaderCallbacks);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox, null);
        init(view);
        return view;
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mInboxLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            App app = App.getApplication();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msisdn", app.getCurrentMsisdn());
                jsonObject.put("language", app.getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpsAsyncTaskLoader httpsAsyncTaskLoader = new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/getFCMInbox", jsonObject);
            // The bar is shown when the loader is created and hidden in onLoadFinished.
            showProgressBar();
            return httpsAsyncTaskLoader;
        }


        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            // Hidden before parsing, so it goes away whether the reply is OK, carries an error
            // code, or cannot be read.
            hideProgressBar();
            boolean loaded = false;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    parseResponse(data);
                    loaded = true;
                } else {
                    String errorMsg = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            if (!loaded) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            // Destroyed after each result, so no finished loader with this ID is left for
            // initLoader to reuse.
            LoaderManager.getInstance(InboxFragment.this).destroyLoader(LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mHandler!=null) mHandler.removeCallbacksAndMessages(null);
    }

    private void parseResponse(JSONObject data) {
        boolean hasUnreadNotification = false;
        try {
            ArrayList<InboxMessage> allNotification = new ArrayList<>();
            // getJSONArray throws when InboxList is missing; the catch then skips display, and
            // hasUnreadNotification stays false, so the dot is hidden.
            JSONArray initialResponse = data.getJSONArray("InboxList");
            for (int i = 0; i < initialResponse.length(); i++) {
                JSONObject notificationObj = initialResponse.getJSONObject(i);
                InboxMessage inboxMessage = new InboxMessage();
                if (notificationObj.has("validTo"))
                    inboxMessage.setValidTo(notificationObj.getString("validTo"));
                if (notificationObj.has("validFrom"))
                    inboxMessage.setValidFrom(notificationObj.getString("validFrom"));
                if (notificationObj.has("msgType"))
                    inboxMessage.setMsgType(notificationObj.getString("msgType"));
                if (notificationObj.has("title"))
                    inboxMessage.setTitle(notificationObj.getString("title"));
                if (notificationObj.has("body"))
                    inboxMessage.setBody(notificationObj.getString("body"));
                if (notificationObj.has("url"))
                    inboxMessage.setUrl(notificationObj.getString("url").replaceAll("\\\\", ""));
                if (notificationObj.has("openScreen"))
                    inboxMessage.setOpenScreen(notificationObj.getString("openScreen"));
                if (notificationObj.has("fcmId"))
                    inboxMessage.setFcmId(notificationObj.getString("fcmId"));

                // Validity is checked before the read state. Only valid unread messages turn the
                // dot on, and a message with no read field never sets it here.
                boolean valid = shouldDisplayInboxMessage(inboxMessage);
                if (notificationObj.has("read")) {
                    inboxMessage.setRead(notificationObj.getBoolean("read"));
                    if (!inboxMessage.isRead() && valid) hasUnreadNotification = true;
                }
                // Messages whose validTo is missing, unparseable or already past are dropped from
                // the list entirely.
                if (valid) allNotification.add(inboxMessage);
            }
            displayInboxData(allNotification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when parsing failed, in which case both App's flag and the dot become false.
        App.getApplication().setUnreadNotification(hasUnreadNotification);
        inbox_dot_view.setVisibility(hasUnreadNotification?View.VISIBLE:View.GONE);
    }

    private boolean shouldDisplayInboxMessage(InboxMessage message) {
        // A message without validTo is never shown.
        if(message.getValidTo()==null) return false;
        try {
            // The pattern expects a day, an English month abbreviation and a two-digit year,
            // parsed to midnight local time. A message therefore stops showing at the start of its
            // validTo day, and any other format throws and hides it.
            long validTo = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH).parse(message.getValidTo()).getTime();
            if(System.currentTimeMillis()<validTo) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private void displayInboxData(List<InboxMessage> array) {
        // Hands the list to each InboxAllFragment currently attached as a child; if none is
        // attached yet, nothing receives the data.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if(fragment instanceof InboxAllFragment){
                ((InboxAllFragment) fragment).setNotificationsData(array);
            }
        }
    }

    public void updateNotificationRedDot(boolean hasUnreadNotification) {
        // Called by InboxAllFragment after the server confirms a message as read.
        inbox_dot_view.setVisibility(hasUnreadNotification?View.VISIBLE:View.GONE);
    }

    /**
     * Parses a day.month.year string and returns true only when that moment is later than now;
     * unparseable input returns false.
     */
    public boolean isValidDate(String dateString) {
        try {
            Date providedDate = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(dateString);
            Date currentDate = new Date();
            return currentDate.before(providedDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }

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

    /**
     * Pager adapter with a single page; every position gets a new InboxAllFragment and an empty
     * title.
     */
    public class InboxPagerAdapter extends FragmentStatePagerAdapter {

        public InboxPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                default:{
                    return InboxAllFragment.getInstance();
                }
            }
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                default:{
                    return "";
                }
            }
        }
    }
}
