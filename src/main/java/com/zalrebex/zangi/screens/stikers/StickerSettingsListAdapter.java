/*
 * Binds a list of DragItem objects to settings rows, each showing the item's bitmap, its name and
 * a checkbox image chosen from its checked flag. Rows are recycled through a ViewHolder kept as
 * the view tag. Every bound row gets a fresh ItemDragListener for its item, so drag events reach
 * the item currently shown in that row.
 */
package com.zalrebex.zangi.screens.stikers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.extended.dragview.DragItem;
import com.zalrebex.zangi.extended.dragview.ItemDragListener;

import java.util.List;

public class StickerSettingsListAdapter extends BaseAdapter {
    private List<DragItem> list;

    static class ViewHolder {
        ImageView itemImage;
        ImageView checkBox;
        TextView itemText;
    }

    private Context context;

    /**
     * The context must be an Activity, because getView casts it to Activity to get the layout
     * inflater; the list reference is kept as given.
     */
    public StickerSettingsListAdapter(Context context, List<DragItem> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int arg0) {
        return list.get(arg0);
    }

    public List<DragItem> getList() {
        return this.list;
    }

    @Override
    public long getItemId(int arg0) {
        // Uses the position as the id, so an item's id changes when items are reordered.
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.settings_list_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.item_image_view);
            viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.check_box_image);
            viewHolder.itemText = (TextView) convertView.findViewById(R.id.item_text_view);
            convertView.setTag(viewHolder);
        }

        // The tag was set when the row was inflated, so a recycled convertView already carries its
        // holder.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.itemImage.setImageBitmap(list.get(position).getBitmap());
        holder.itemText.setText(list.get(position).getName());
        if (list.get(position).isChecked()) {
            holder.checkBox.setImageResource(R.drawable.check_box_checked);
        } else {
            holder.checkBox.setImageResource(R.drawable.check_box);
        }
        // Replaced on every bind so that a recycled row's listener points at the item now at this
        // position.
        convertView.setOnDragListener(new ItemDragListener(list.get(position)));
        return convertView;
    }
}
