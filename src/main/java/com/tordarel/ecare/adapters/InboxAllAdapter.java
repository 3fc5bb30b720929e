/*
 * Shows inbox messages in a RecyclerView, each row giving a date, a title and a body that opens
 * when the row is tapped. Read rows get a light grey background and unread rows a white one; the
 * first tap on an unread message reports it to the Listener and marks it read. The open state
 * lives on the InboxMessage objects. The adapter remembers the last tapped position so that
 * tapping another row closes the previous one. remove drops a row and keeps that remembered
 * position in step with the shorter list.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.InboxMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InboxAllAdapter extends RecyclerView.Adapter<InboxAllAdapter.ViewHolder> {

    /**
     * Position of the last tapped row, or -1 when there is none; it is read by ViewHolder.onClick
     * and adjusted by remove.
     */
    private int prevClickedHoldingAssetModelPosition = -1;
    private Context mContext;
    private List<InboxMessage> notifications;
    private Listener mListener;
    private Handler handler = new Handler();
    HashMap<InboxMessage, Runnable> pendingRunnables = new HashMap<>();
    private static final int PENDING_REMOVAL_TIMEOUT = 3000; // 3sec

    public interface Listener {
        void onNotificationClick(InboxMessage diallingReason);
        void onNotificationMoreClick(InboxMessage diallingReason);
    }

    /**
     * Messages marked for removal; remove takes an item out of this list before removing its row.
     */
    private List<InboxMessage> itemsPendingRemoval;

    public InboxAllAdapter(Context context, Listener listener, List<InboxMessage> items) {
        this.mContext = context;
        this.mListener = listener;
        this.notifications = items;
        itemsPendingRemoval = new ArrayList<>();


    }

    public void setData(List<InboxMessage> items) {
        notifications = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inbox_notification, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final InboxMessage item = notifications.get(position);

        //bind your data here
        holder.notification_date_text_view.setText(item.getValidFrom());
        holder.notification_title_text_view.setText(item.getTitle());
        holder.notification_description_text_view.setText(item.getBody());
        holder.notification_more_text_view.setText(getString("more_txt_button"));

        // The background and the body's visibility are set in every branch because holders are
        // recycled between read and unread rows and between open and closed ones.
        if (item.isRead()) {
            holder.notification_wraper.setBackgroundColor(mContext.getResources().getColor(R.color.lava_light_gray));
        } else {
            holder.notification_wraper.setBackgroundColor(mContext.getResources().getColor(R.color.lava_white));
        }



        if (item.isExpanded()) {
            holder.notification_description_wraper.setVisibility(View.VISIBLE);
        } else {
            holder.notification_description_wraper.setVisibility(View.GONE);
        }


        // The holder itself handles row taps, and it reads its position at tap time rather than
        // using the position it was bound with.
        holder.itemView.setOnClickListener(holder);

        // The more link passes this bind's message to the listener without changing its read or
        // open state.
        holder.notification_more_text_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onNotificationMoreClick(item);
            }
        });


    }

    @Override
    public int getItemCount() {
        if (notifications != null)
            return notifications.size();
        return 0;
    }


    public List<InboxMessage> getData() {
        return notifications;
    }

    private String getString(String stringName) {
        return App.getApplication().getString(stringName);
    }

    /**
     * Not static, so it can read the adapter's list and last tapped position and call
     * notifyItemChanged.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView notification_date_text_view;
        public TextView notification_title_text_view;
        public TextView notification_description_text_view;
        public RelativeLayout notification_description_wraper;
        public ImageView notification_image_view;
        public LinearLayout notification_wraper;
        public TextView notification_more_text_view;

        ViewHolder(final View parent) {
            super(parent);

            notification_date_text_view = parent.findViewById(R.id.notification_date_text_view);
            notification_title_text_view = parent.findViewById(R.id.notification_title_text_view);
            notification_image_view = parent.findViewById(R.id.notification_image_view);
            notification_wraper = parent.findViewById(R.id.notification_wraper);
            notification_description_wraper = parent.findViewById(R.id.notification_description_wraper);
            notification_description_text_view = parent.findViewById(R.id.notification_description_text_view);
            notification_more_text_view = parent.findViewById(R.id.notification_more_text_view);
        }

        @Override
        public void onClick(View v) {
            Log.d("inbox","getLayoutPosition   "+getLayoutPosition());
            Log.d("inbox","prevClickedHoldingAssetModelPosition   "+prevClickedHoldingAssetModelPosition);
            // Closes the previous row when a different row is tapped. For example, after row 2 is
            // opened, a tap on row 5 closes row 2 and redraws it, opens row 5 and stores 5.
            // Tapping row 5 again skips this block and just closes it.
            if (prevClickedHoldingAssetModelPosition != -1 && prevClickedHoldingAssetModelPosition != getLayoutPosition()) {
                InboxMessage newModel = notifications.get(prevClickedHoldingAssetModelPosition);
                if(newModel.isExpanded()) {
                    newModel.setExpanded(false);
                }
                notifyItemChanged(prevClickedHoldingAssetModelPosition);

            }
            InboxMessage model = notifications.get(getLayoutPosition());

            // The listener hears about a message only on its first tap, because read is set
            // straight after the call.
            if(!model.isRead()){
                mListener.onNotificationClick(model);
                model.setRead(true);
            }

            if(model.isExpanded()) {
                model.setExpanded(false);
            } else {
                model.setExpanded(true);
            }
            // The rebind shows the new state through onBindViewHolder, including the read
            // background.
            notifyItemChanged(getLayoutPosition());

            prevClickedHoldingAssetModelPosition = getLayoutPosition();
        }
    }


    /**
     * Removes the item at position from the pending-removal list and from the list shown. Only
     * that row is animated out. The stored last tapped row position is shifted to match, or
     * cleared if that row is the one removed.
     */
    public void remove(int position) {
        InboxMessage item = notifications.get(position);
        if (itemsPendingRemoval.contains(item)) {
            itemsPendingRemoval.remove(item);
        }
        // For example, if row 4 was the last tapped, removing row 2 moves that message to index 3,
        // so the stored position becomes 3; removing row 4 itself clears the stored position.
        if (notifications.contains(item)) {
            notifications.remove(position);
            notifyItemRemoved(position);
            if (prevClickedHoldingAssetModelPosition == position) {
                prevClickedHoldingAssetModelPosition = -1;
            } else if (prevClickedHoldingAssetModelPosition > position) {
                prevClickedHoldingAssetModelPosition--;
            }
        }
    }




}
