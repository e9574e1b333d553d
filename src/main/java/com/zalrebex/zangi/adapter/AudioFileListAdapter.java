/*
 * Lists audio file entries, each row showing a fixed audio icon, the entry's date in the name
 * field and a formatted size. ItemDetails supplies the date through getDate and the size as a
 * decimal string through getText. getView parses that string and formats it with ImageFileUtils.
 * Rows are reused through a static holder kept in the view tag.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.items.ItemDetails;

import java.util.List;

public class AudioFileListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * isEmpty treats a null list as empty, while getCount, getItem and getView need a non-null
     * list.
     */
    private List<ItemDetails> filesList = null;

    public AudioFileListAdapter(Context context, List<ItemDetails> filesList) {
        this.mContext = context;
        this.filesList = filesList;
    }

    public int getCount() {
        return filesList.size();
    }

    public Object getItem(int position) {
        return filesList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    static class AudioItemViewHolder {
        ImageView fileImage;
        TextView fileName;
        TextView fileSize;
    }

    /**
     * Every row is enabled, so none are treated as separators.
     */
    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AudioItemViewHolder holder = null;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent and false applies the parent's layout parameters without
            // attaching the row, which the list does itself.
            row = inflater.inflate(R.layout.audio_file_item, parent, false);
            holder = new AudioItemViewHolder();
            holder.fileImage = (ImageView) row.findViewById(R.id.file_image);
            holder.fileName = (TextView) row.findViewById(R.id.file_name);
            holder.fileSize = (TextView) row.findViewById(R.id.file_size);
            row.setTag(holder);
        } else {
            holder = (AudioItemViewHolder) row.getTag();
        }
        ItemDetails item = filesList.get(position);
        holder.fileImage.setImageResource(R.drawable.audio_msg);
        holder.fileName.setText(item.getDate());
        // getText must hold a whole number: for example "2048" parses to 2048 before formatting,
        // while non-numeric text throws NumberFormatException.
        long size = Long.parseLong(item.getText());
        String sizeString = ImageFileUtils.formatFileSize(size, false);
        holder.fileSize.setText(sizeString);
        return row;
    }

    @Override
    public boolean isEmpty() {
        return filesList == null || filesList.isEmpty();
    }

    /**
     * Ids are positions, so they stay stable only as long as items keep their positions.
     */
    public boolean hasStableIds() {
        return true;
    }
}
