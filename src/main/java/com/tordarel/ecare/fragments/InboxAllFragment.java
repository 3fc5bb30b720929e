/*
 * Shows the inbox messages in a vertical RecyclerView and reacts to taps on its rows. The parent
 * InboxFragment pushes parsed messages in through setNotificationsData. A row tap or a "more" tap
 * starts the mark-as-read loader with the message's fcmId. The "more" tap also opens a web page or
 * a main-screen tab, chosen by the message's url or openScreen value. When the server answers OK,
 * updateNotificationRedDot rescans the adapter's list and tells both the parent InboxFragment and
 * MainActivity whether any unread message remains. onCreateView must run before
 * setNotificationsData, because that method uses the views and adapter created there.
 */
package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.InboxAllAdapter;
import com.tordarel.ecare.model.InboxMessage;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.MenuUtils;
import com.tordarel.ecare.util.SwipeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxAllFragment extends Fragment implements InboxAllAdapter.Listener {
    /**
     * Bundle key that carries a message's fcmId to the loader; it is also the JSON field name in
     * the mark-as-read request body.
     */
    private static final String FCM_ID_KEY = "fcmId";
    /**
     * Both click handlers use this ID, so this fragment's LoaderManager tracks at most one
     * mark-as-read request at a time.
     */
    private static final int SET_NOTIFICATION_READ_LOADER_ID = 0;

    private LinearLayout no_notifications_layout;
    private RecyclerView notifications_recycler_view;
    /**
     * Holds the displayed messages; updateNotificationRedDot and the swipe handler read its data
     * list.
     */
    InboxAllAdapter inboxNotificationsAdapter;

    public static InboxAllFragment getInstance() {
        return new InboxAllFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View mainView = inflater.inflate(R.layout.fragment_inbox_notifications, null, false);
        TextView notification_footer_text_view = mainView.findViewById(R.id.notification_none_text_view);
        // The text comes from App's key-based string lookup (see getString below), not from
        // Android resource IDs.
        notification_footer_text_view.setText(getString("no_messages"));

        no_notifications_layout = mainView.findViewById(R.id.no_notifications_layout);
        // The empty-state layout and the list both start visible; setNotificationsData hides the
        // empty state only when it gets a non-empty list.
        no_notifications_layout.setVisibility(View.VISIBLE);
        //init RecyclerView for notifications list, set his adapter and set Adapter visibility
        notifications_recycler_view = mainView.findViewById(R.id.notifications_recycler_view);
        notifications_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        notifications_recycler_view.setVisibility(View.VISIBLE);
        // The adapter starts with an empty list and is filled later by setNotificationsData.
        inboxNotificationsAdapter = new InboxAllAdapter(getContext(), this, new ArrayList<InboxMessage>());
        notifications_recycler_view.setAdapter(inboxNotificationsAdapter);
        return mainView;
    }


    /**
     * Callbacks for the mark-as-read request: they build the JSON body from the loader args and
     * App's session data, and on an OK reply they refresh the unread indicators.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mSetFCMRead = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("read",true);
                // Both callers pass a Bundle that holds FCM_ID_KEY, so args is set on every path
                // shown.
                jsonObject.put(FCM_ID_KEY,args.getString(FCM_ID_KEY));
                jsonObject.put("msisdn", App.getApplication().getMsisdn());
                jsonObject.put("language", App.getApplication().getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The loader sends this JSON body to the mark-as-read service.
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/setFCMRead", jsonObject);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            try {
                // extractReturnInfo throws InvalidDataException for a reply it cannot read; in
                // that case the red dots are left unchanged.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if(returnInfo.mReturnCode==ReturnInfo.RETURN_CODE_OK) {
                    // On the "more" path the message was already flagged read before the request,
                    // so the rescan counts it as read; the plain click path does not change the
                    // flag.
                    updateNotificationRedDot();
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            // Destroying the loader after each result means the next click builds a fresh request
            // instead of reusing this finished loader.
            LoaderManager.getInstance(InboxAllFragment.this).destroyLoader(SET_NOTIFICATION_READ_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Sets up a left swipe on rows that removes the swiped message from the adapter only; no
     * server call is made.
     */
    private void enableSwipeToDelete() {
        SwipeUtil swipeToDeleteCallback = new SwipeUtil(ItemTouchHelper.LEFT, ItemTouchHelper.LEFT, getContext()) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                // The holder's current adapter position is the index into the adapter's data list.
                int position = viewHolder.getAdapterPosition();
                InboxMessage item = inboxNotificationsAdapter.getData().get(position);

                    // delete the item from recycler view
                inboxNotificationsAdapter.remove(position);
            }
        };

        // SwipeUtil draws this colour behind a row while it is swiped left; the label set next is
        // empty.
        swipeToDeleteCallback.setLeftcolorCode(getContext().getResources().getColor(R.color.lava_red));
        swipeToDeleteCallback.setLeftSwipeLable("");

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(notifications_recycler_view);
    }

    @Override
    public void onNotificationMoreClick(InboxMessage inboxMessage) {
        // Returns early when the fragment is detached, because every branch below casts
        // getActivity() to MainActivity.
        if (getActivity() == null) return;

        // Only unread messages that have a server id are reported. The local read flag and the
        // list refresh happen at once, without waiting for the reply.
        if (!inboxMessage.isRead() && inboxMessage.getFcmId() != null) {
            Bundle args = new Bundle();
            args.putString(FCM_ID_KEY, inboxMessage.getFcmId());
            // restartLoader replaces any earlier loader with this ID, so this fcmId is always sent.
            LoaderManager.getInstance(this).restartLoader(SET_NOTIFICATION_READ_LOADER_ID, args, mSetFCMRead);
            inboxMessage.setRead(true);
            inboxNotificationsAdapter.notifyDataSetChanged();
        }
        // A url takes priority, and openScreen is checked only when url is null.
        if (inboxMessage.getUrl() != null) {
            ((MainActivity) getActivity()).openWebViewFragment(inboxMessage.getUrl(), true, R.drawable.inbox_black, getString("inbox"));
        }else if(inboxMessage.getOpenScreen()!=null) {
            // Values that match no case do nothing; for example, "packages" only selects the
            // packages tab.
            switch (inboxMessage.getOpenScreen()){
                case "offers":{
                    ((MainActivity) getActivity()).bottomNavigationMenuView().setSelectedItemId(R.id.navigation_status);
                    // Builds an offer from the message's own fields, so the targeted-offers screen
                    // can show it without another request.
                    TargetedOffer offer = new TargetedOffer();
                    offer.description = inboxMessage.getBody();
                    offer.name = inboxMessage.getTitle();
                    offer.id=inboxMessage.getOfferId();
                    offer.imageKey = inboxMessage.getOfferImageUrl();
                    offer.mSelected = inboxMessage.getOfferSelected();
                    ((MainActivity) getActivity()).openTargetedOffersFragment(offer);
                    break;
                }
                case "accountStatus":{
                    ((MainActivity) getActivity()).bottomNavigationMenuView().setSelectedItemId(R.id.navigation_status);
                    break;
                }
                case "bills":
                case "recharges":
                    // Goes to the bill tab when the profile is prepaid and the recharges menu item
                    // is visible, or when the bill_info item is visible on any profile.
                    if((App.getApplication().getProfileType().equals(ProfileType.PREPAID) && App.getApplication().isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("recharges")))||App.getApplication().isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("bill_info"))) {
                        ((MainActivity) getActivity()).bottomNavigationMenuView().setSelectedItemId(R.id.navigation_bill);
                    }
                    break;
                case "packages":{
                    ((MainActivity) getActivity()).bottomNavigationMenuView().setSelectedItemId(R.id.navigation_packages);
                    break;
                }
                case "postToPrepaid":{
                    // Selects the credit tab when the profile is not prepaid, or when it is
                    // prepaid but the post2pre menu item is hidden.
                    if(!App.getApplication().getProfileType().equals(ProfileType.PREPAID)||!App.getApplication().isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("post2pre")))
                    {
                        ((MainActivity) getActivity()).bottomNavigationMenuView().setSelectedItemId(R.id.navigation_credit);
                    }
                    break;
                }
                case "e-bill":{
                    if(!App.getApplication().getProfileType().equals(ProfileType.PREPAID)) {
                        if (App.getApplication().isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("bill_info"))) {
                            // Only non-prepaid profiles with bill_info visible reach this line;
                            // App's e-bill flag is set before the bill tab is selected.
                            App.getApplication().setShowEbill(true);
                            ((MainActivity) getActivity()).bottomNavigationMenuView().setSelectedItemId(R.id.navigation_bill);

                        }
                    }
                    break;
                }
            }

        }
    }

    @Override
    public void onNotificationClick(InboxMessage inboxMessage) {
        // A plain tap reports only unread messages that carry an fcmId, and it leaves the local
        // read flag and the list unchanged.
        if (getActivity() == null || inboxMessage.isRead() || inboxMessage.getFcmId() == null) return;

        Bundle args = new Bundle();
        args.putString(FCM_ID_KEY, inboxMessage.getFcmId());
        LoaderManager.getInstance(this).restartLoader(SET_NOTIFICATION_READ_LOADER_ID, args, mSetFCMRead);
    }

    private void updateNotificationRedDot() {
        boolean hasUnreadNotification = false;
        // Stops at the first unread message; an empty list yields false, which hides both dots.
        for (InboxMessage notification : inboxNotificationsAdapter.getData()) {
            if (!notification.isRead()) {
                hasUnreadNotification = true;
                break;
            }
        }
        // The parent is told only when it is an InboxFragment, and the activity only when it is a
        // MainActivity.
        if(getParentFragment()!=null && getParentFragment() instanceof InboxFragment){
            ((InboxFragment) getParentFragment()).updateNotificationRedDot(hasUnreadNotification);
        }
        if(getActivity()!=null && getActivity() instanceof MainActivity){
            ((MainActivity) getActivity()).updateNotificationRedDot(hasUnreadNotification);
        }
    }

    public void setNotificationsData(List<InboxMessage> array) {
        // An empty list is ignored, so the earlier data and the current visibility of the
        // empty-state view stay as they are.
        if (array.size() > 0) {
            inboxNotificationsAdapter.setData(array);
            no_notifications_layout.setVisibility(View.GONE);
            notifications_recycler_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks strings up by key through App; this String overload sits alongside Fragment's
     * getString(int).
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
