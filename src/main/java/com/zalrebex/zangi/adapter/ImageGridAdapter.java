/*
 * Shows a grid of image thumbnails, one per KeyValueItem. The key is what the thumbnail loader
 * loads, and the value identifies the item for selection. setItems sorts and copies items into the
 * adapter's own list, setSelectedId marks items whose value equals the id, and both redraw the
 * grid. Taps report the adapter position to the ItemClickListener.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.items.KeyValueItem;
import com.zalrebex.zangi.screens.utils.FileThumbnailLoader;

import java.util.ArrayList;
import java.util.Collections;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageGridViewHolder> {
    public class ImageGridViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView selectedImage;

        public ImageGridViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.item_image);
            selectedImage = (ImageView) itemView.findViewById(R.id.item_image_select);

            // The position is read at tap time and NO_POSITION taps are dropped, so a row being
            // removed does not report a stale index.
            itemView.setOnClickListener(view -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(getAdapterPosition());
                }
            });
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Owned list: setItems copies into it, so later changes to the caller's list do not show here.
     */
    private final ArrayList<KeyValueItem> items = new ArrayList<>();

    private final FileThumbnailLoader imageLoader = new FileThumbnailLoader(MainApplication.Companion.getMainContext());
    private ItemClickListener itemClickListener;
    /**
     * Compared with each item's value on bind, so every item with that value shows as selected.
     */
    private String selectedId;
    private String searchText;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ImageGridViewHolder holder, int position) {
        KeyValueItem item = items.get(position);

        imageLoader.loadImage(item.getKey(), holder.image, R.drawable.deletet_file);
        // The selection mark is set or hidden on every bind so recycled cells do not keep it.
        if (selectedId.equals(item.getValue())) {
            holder.selectedImage.setVisibility(View.VISIBLE);
        } else {
            holder.selectedImage.setVisibility(View.GONE);
        }
    }

    @Override
    public ImageGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.row_background_grid, parent, false);
        ImageGridViewHolder viewHolder = new ImageGridViewHolder(view);

        return viewHolder;
    }

    public void setSearchText(String inputSearchText) {
        // Null and empty input both become an empty string.
        searchText = TextUtils.isEmpty(inputSearchText) ? "" : inputSearchText;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItems(ArrayList<KeyValueItem> items) {
        this.items.clear();
        // Sorts the caller's list in place using KeyValueItem's compareTo, then copies it into
        // items.
        Collections.sort(items, KeyValueItem::compareTo);
        this.items.addAll(items);

        notifyDataSetChanged();
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;

        notifyDataSetChanged();
    }
}
