/*
 * Shows PanelItem entries as clickable tiles in a RecyclerView. Each item's title and icon are
 * keys resolved through App's text lookup, and a non-empty icon URL is loaded with Picasso.
 * Clicking a tile passes its item to the OnItemClickListener, and updateItems copies a new list
 * and rebinds all rows.
 */
package com.tordarel.ecare.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.PanelItem;
import com.tordarel.ecare.ui.BoldSerifTextView;

import java.util.ArrayList;
import java.util.List;

public class PanelAdapter extends RecyclerView.Adapter<PanelAdapter.PanelViewHolder> {

    private List<PanelItem> items;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(PanelItem item);
    }

    /**
     * Stores the list as given, while updateItems stores a copy.
     */
    public PanelAdapter(List<PanelItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PanelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_panel, parent, false);
        return new PanelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PanelViewHolder holder, int position) {
        PanelItem item = items.get(position);
        holder.bind(item, listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class PanelViewHolder extends RecyclerView.ViewHolder {

        private BoldSerifTextView itemTitle;
        private ImageView itemImage;

        public PanelViewHolder(@NonNull View itemView) {
            super(itemView);
            itemTitle = itemView.findViewById(R.id.item_title);
            itemImage = itemView.findViewById(R.id.item_image);
        }

        public void bind(PanelItem item, OnItemClickListener listener) {
            // getTitle and getIcon return lookup keys, resolved on every bind.
            itemTitle.setText(App.getApplication().getString(item.getTitle()));
            String iconUrl = App.getApplication().getString(item.getIcon());
            if (!iconUrl.isEmpty()) {
                Picasso.get().load(iconUrl).into(itemImage);
            } else {
                // Cancels any pending load for this recycled ImageView before clearing it, so an
                // older request finishing later cannot put a previous row's icon back.
                Picasso.get().cancelRequest(itemImage);
                itemImage.setImageDrawable(null);
            }
            itemView.setOnClickListener(v -> listener.onItemClick(item));
        }
    }

    public void updateItems(List<PanelItem> newItems) {
        // A null list is ignored and the current tiles stay as they are.
        if (newItems == null) return;
        items = new ArrayList<>(newItems);
        notifyDataSetChanged();
    }
}
