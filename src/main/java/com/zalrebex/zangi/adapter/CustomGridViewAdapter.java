/*
 * Fills a grid with BitmapEntry items, each shown as a title and a bitmap with a background
 * resource. The cell layout comes from the resource id given to the constructor and must contain
 * the item_text and item_image views. Cells are reused through a static holder kept in the view
 * tag.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.items.BitmapEntry;

import java.util.ArrayList;

public class CustomGridViewAdapter extends ArrayAdapter<BitmapEntry> {
    /**
     * Must be an Activity, because getView casts it to obtain a layout inflater.
     */
    Context context;
    int layoutResourceId;
    /**
     * The same list handed to ArrayAdapter, so changes made through the adapter's add or remove
     * also change what getView reads.
     */
    ArrayList<BitmapEntry> data = new ArrayList<BitmapEntry>();

    public CustomGridViewAdapter(Context context, int layoutResourceId,
                                 ArrayList<BitmapEntry> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        GridItemViewHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context)
                    .getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new GridItemViewHolder();
            holder.itemText = (TextView) row.findViewById(R.id.item_text);
            holder.itemImage = (ImageView) row.findViewById(R.id.item_image);
            RelativeLayout layout = (RelativeLayout) row
                    .findViewById(R.id.main_grid_layout);
            row.setTag(holder);
        } else {
            holder = (GridItemViewHolder) row.getTag();
        }

        BitmapEntry picture = data.get(position);
        holder.itemText.setText(picture.getTitle());
        // The bitmap and background are set on every bind so a reused cell never keeps the
        // previous item's picture.
        holder.itemImage.setImageBitmap(picture.getBitmap());
        // getCount is used as a drawable resource id for the background; a value of 0 removes the
        // background.
        holder.itemImage.setBackgroundResource(picture.getCount());

        return row;
    }

    static class GridItemViewHolder {
        TextView itemText;
        ImageView itemImage;
    }
}
