/*
 * Shows video albums as cells, each with a thumbnail of the album's first sorted video, the album
 * name and its video count. The album list given to the constructor is kept by reference and read
 * on each call, so changes to it show after the adapter is notified. getView builds a
 * GalleryImagesAndVideoFoldersUI cell on first use, caches its three child views in a holder, and
 * refills them on every call.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.screens.sms.gallery.VideoFilesFoldersFragment;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.ui.GalleryImagesAndVideoFoldersUI;
import com.zalrebex.zangi.screens.utils.VideoThumbnailLoader;

import java.util.ArrayList;

public class VideoFilesFoldersAdapter extends BaseAdapter {

    private Context mContext;
    private VideoThumbnailLoader albumsThumbnailsLoader;
    private ArrayList<VideoFilesFoldersFragment.AlbumEntry> albumsSorted = null;

    public VideoFilesFoldersAdapter(Context context, ArrayList<VideoFilesFoldersFragment.AlbumEntry> albumsSorted) {
        this.mContext = context;
        this.albumsSorted = albumsSorted;
        albumsThumbnailsLoader = new VideoThumbnailLoader(this.mContext);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public int getCount() {
        return albumsSorted.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // A null list and an empty list both count as empty.
        return albumsSorted == null || albumsSorted.isEmpty();
    }

    @Override
    public VideoFilesFoldersFragment.AlbumEntry getItem(int i) {
        return albumsSorted.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AlbumViewHolder holder;

        if (view == null) {
            // With no context given, the application context is used to build the cell.
            if (mContext == null)
            {
                mContext = MainApplication.Companion.getContext();
            }

            view = new GalleryImagesAndVideoFoldersUI(mContext);
            holder = new AlbumViewHolder();

            holder.thumbnail = (ImageView) view.findViewById(R.id.media_photo_image);
            holder.albumName = (TextView) view.findViewById(R.id.album_name);
            holder.albumCount = (TextView) view.findViewById(R.id.album_count);

            view.setTag(holder);

        } else {
            holder = (AlbumViewHolder) view.getTag();
        }

        VideoFilesFoldersFragment.AlbumEntry entry = albumsSorted.get(i);
        // The first sorted video supplies the thumbnail, so each album passed in must hold at
        // least one video for this get to succeed.
        VideoEntry thumbnailVideoEntry = entry.getSortedVideos().get(0);
        if (thumbnailVideoEntry != null) {
            // A load starts only when the entry has a path; otherwise a recycled view keeps the
            // image it showed before.
            if (thumbnailVideoEntry.path != null) {
                albumsThumbnailsLoader.loadImage(entry.getSortedVideos().get(0), holder.thumbnail, R.drawable.def_imade_tumb);
            }
        }
        holder.albumName.setText(entry.name);
        // The count comes from the album's videos list, not its sorted list.
        holder.albumCount.setText(entry.videos.size() + "");
        return view;
    }

    static class AlbumViewHolder {
        ImageView thumbnail;
        TextView albumName;
        TextView albumCount;
    }
}
