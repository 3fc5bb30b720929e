/*
 * Builds side-menu rows from a list of tag strings, resolving each tag's label and icon through
 * MenuUtils. The row equal to the active tag gets red text and the selected icon; all others get
 * black text and the plain icon. setData and setActiveItem both call notifyDataSetChanged, so
 * either change redraws the list. Rows reuse inflated views through a holder stored in the view
 * tag, and the separator is hidden under the last row.
 */
package com.tordarel.ecare.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.util.MenuUtils;

import java.util.List;

public class SideMenuAdapter extends BaseAdapter {

    private List<String> mItems;
    /**
     * Compared with equals against each item tag, so matching is exact and case-sensitive.
     */
    private String mActiveItemTag = "";

    public void setData(List<String> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public void setActiveItem(String tag) {
        mActiveItemTag = tag;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // Only fresh views are inflated and given a holder; recycled ones are read back from their
        // tag below.
        if (itemView == null) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_side_menu, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mImage = itemView.findViewById(R.id.image);
            viewHolder.mText = itemView.findViewById(R.id.menu_text_view);
            viewHolder.mNewViewText = itemView.findViewById(R.id.new_item_view);
            viewHolder.separator_view = itemView.findViewById(R.id.separator_view);

            itemView.setTag(viewHolder);
        }

        String item = mItems.get(position);
        ViewHolder viewHolder = (ViewHolder) itemView.getTag();

        // Both branches set the colour and the icon, so a recycled row never keeps an earlier
        // row's highlight.
        if (item.equals(mActiveItemTag)) {
            viewHolder.mText.setTextColor(
                    ContextCompat.getColor(viewHolder.mImage.getContext(), R.color.lava_red));
            viewHolder.mImage.setImageDrawable(
                    AppCompatResources.getDrawable(viewHolder.mImage.getContext(),
                            MenuUtils.getSelectedMenuImageIdForTag(
                                    viewHolder.mImage.getContext(), item)));
        } else {
            viewHolder.mText.setTextColor(
                    ContextCompat.getColor(viewHolder.mImage.getContext(), R.color.lava_black));
            viewHolder.mImage.setImageDrawable(
                    AppCompatResources.getDrawable(viewHolder.mImage.getContext(),
                            MenuUtils.getMenuImageIdForTag(
                                    viewHolder.mImage.getContext(), item)));
        }

        // The new-item badge is always hidden here.
        viewHolder.mNewViewText.setVisibility(View.GONE);
        // Only the last row hides its separator; with five items, position 4 hides it and
        // positions 0 to 3 show it. Showing it again in the else branch undoes the hide on a
        // recycled last row.
        if (position == mItems.size() - 1) {
            viewHolder.separator_view.setVisibility(View.GONE);
        } else {
            viewHolder.separator_view.setVisibility(View.VISIBLE);
        }

        // The label comes from MenuUtils using the application context, not from the tag string
        // itself.
        viewHolder.mText.setText(MenuUtils.getMenuItemNameForTag(App.getApplication(), item));

        return itemView;
    }

    private static class ViewHolder {
        public ImageView mImage;
        public TextView mText, mNewViewText;
        public View separator_view;
    }
}
