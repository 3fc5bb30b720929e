/*
 * Shows navigation drawer entries in a list, each row holding the icon and text of one DrawerItem.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordarel.ecare.R;
import com.tordarel.ecare.model.DrawerItem;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * Resource id 0 is passed because getView inflates drawer_item itself and never uses
     * ArrayAdapter's own row inflation.
     */
    public DrawerAdapter(Context context, List<DrawerItem> items) {

        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused and only a missing row is inflated; the icon and text views are
        // looked up again on each call.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(
                             R.layout.drawer_item, parent, false);
        }

        DrawerItem item = getItem(position);

        ImageView icon = convertView.findViewById(R.id.item_icon);
        TextView text = convertView.findViewById(R.id.item_text);

        icon.setImageResource(item.getIcon());
        text.setText(item.getText());

        return convertView;
    }

}
