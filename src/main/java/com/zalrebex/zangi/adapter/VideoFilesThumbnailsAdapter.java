/*
 * Fills a grid of video thumbnails and marks the ones the gallery callback reports as selected.
 * getView builds a GalleryImageAndVideoThumnalsAdapterUi cell on first use, caches its image,
 * overlay and icon in a holder, then loads the thumbnail and applies the selected or unselected
 * look. updateItem refreshes a single visible cell after a selection change without rebuilding the
 * grid, using the GridView passed to the constructor to find that cell.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.ui.GalleryImageAndVideoThumnalsAdapterUi;
import com.zalrebex.zangi.screens.utils.VideoThumbnailLoader;
import com.google.gson.Gson;

import java.util.ArrayList;

public class VideoFilesThumbnailsAdapter extends BaseAdapter {

    private GalleryCallback screenManager;
    private Context mContext;
    private ArrayList<VideoEntry> videos;
    /**
     * Grid that updateItem uses to map an item index to a visible child view.
     */
    private GridView mTumbGrid;
    private VideoThumbnailLoader albumsThumbnailsLoader;


    public VideoFilesThumbnailsAdapter(Context context, ArrayList<VideoEntry> videos, GalleryCallback screenManager, GridView tumbGrid) {
        this.mTumbGrid = tumbGrid;
        this.screenManager = screenManager;
        this.mContext = context;
        this.videos = videos;
        albumsThumbnailsLoader = new VideoThumbnailLoader(this.mContext);

    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public VideoEntry getItem(int i) {
        return videos.get(i);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    static class ThumbnailViewHolder {
        ImageView thumbImage;
        ImageView selectedIcon;
        View selectedBackground;
    }

    /**
     * Creates the cell view and fills the holder with its thumbnail, selection overlay and check
     * icon; falls back to the application context when none was given.
     */
    private View buildImageOutgoingView(final VideoEntry message, ThumbnailViewHolder holder, ViewGroup parent, final int position) {

        if (mContext == null)
        {
            mContext = MainApplication.Companion.getContext();
        }

        View outGoingView = new GalleryImageAndVideoThumnalsAdapterUi(mContext);
        holder.thumbImage = (ImageView) outGoingView.findViewById(R.id.thumbImage);
        holder.selectedBackground = outGoingView.findViewById(R.id.selected_image);
        holder.selectedIcon = (ImageView) outGoingView.findViewById(R.id.selected_icon);
        holder.thumbImage.invalidate();
        holder.selectedBackground.invalidate();


        return outGoingView;
    }

    private void fillImageOutgoingView(final VideoEntry message, ThumbnailViewHolder holder, final int position) {
        albumsThumbnailsLoader.loadImage(message, holder.thumbImage, R.drawable.def_imade_tumb);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        VideoEntry message = videos.get(i);
        return getViewImageOutgoing(i, view, viewGroup, message);
    }

    private View getViewImageOutgoing(int i, View view, ViewGroup viewGroup, final VideoEntry message) {
        ThumbnailViewHolder holder;
        if (view == null) {
            holder = new ThumbnailViewHolder();
            view = buildImageOutgoingView(message, holder, viewGroup, i);
            view.setTag(holder);

        } else {
            holder = (ThumbnailViewHolder) view.getTag();
        }
        // The thumbnail is loaded first, then the selection look is applied, so recycled cells
        // lose both the image and the selection state of their previous item.
        fillImageOutgoingView(message, holder, i);
        updateImageOutgoingView(message, holder, i);

        return view;
    }

    private void updateImageOutgoingView(VideoEntry message, ThumbnailViewHolder holder, int position) {
        // a video counts as selected when its id shows up in the serialized selection
        Gson gson = new Gson();
        // The whole selection is serialized on every bind, so each cell's cost grows with the
        // number of selected videos.
        String str = gson.toJson(screenManager.getSelectedVideos());
        // Matching is textual, so the id must be followed by a field or object delimiter.
        String vId = "\"videoId\":" + String.valueOf(message.videoId);
        // For videoId 12, a selected entry serialized as "videoId":12, matches, while
        // "videoId":123 does not, because the character after 12 is a digit.
        if (str.contains(vId + ",") || str.contains(vId + "}")) {
            // Selected cells get one overlay colour and a visible icon; unselected cells get the
            // other colour with the icon hidden.
            holder.selectedBackground.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedBackground.setBackgroundColor(Color.parseColor("#001976D1"));
            holder.selectedIcon.setVisibility(View.GONE);
        }
        holder.thumbImage.invalidate();
        holder.selectedBackground.invalidate();
    }

    public void updateItem(VideoEntry video) {
        if (video == null) {
            return;
        }
        // indexOf finds the entry by VideoEntry equality; a video not in this adapter's list is
        // ignored.
        int index = videos.indexOf(video);
        if (index >= 0) {
            try {
                // The child index is the item index minus the first visible position; for example,
                // index 10 with first visible 8 gives child 2. Items scrolled off screen give a
                // null child and are skipped.
                View itemView = mTumbGrid.getChildAt(index - mTumbGrid.getFirstVisiblePosition());
                if (itemView != null) {
                    ThumbnailViewHolder holder = (ThumbnailViewHolder) itemView.getTag();
                    updateImageOutgoingView(video, holder, index);
                }
            } catch (Exception e) {
                notifyDataSetChanged();
            }
        }
    }
}
