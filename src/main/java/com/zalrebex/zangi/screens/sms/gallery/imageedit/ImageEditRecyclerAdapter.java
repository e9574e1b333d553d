/*
 * Feeds a RecyclerView strip of thumbnails for the items being edited, with one highlighted
 * selection that follows the activity's ViewPager. Photo thumbnails go through a
 * MediaItemBitmapLoader using a request object cached per path. Video thumbnails are fetched from
 * MediaStore by video id. Outside draw state, tapping a thumbnail pauses the current video page if
 * there is one, moves the pager to that position and moves the highlight. The highlight is a mask
 * plus a remove button: selectPosition updates holders on screen, and onViewAttachedToWindow
 * reapplies it to holders that come back into view.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.MediaItemBitmapLoader;
import com.zalrebex.zangi.screens.sms.gallery.model.BucketInfo;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.ChatScreenManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageEditRecyclerAdapter extends RecyclerView.Adapter<ImageEditRecyclerAdapter.ThumbnailViewHolder> {

    private ZangiImageEditActivity activity;
    private List<ImageVideoTransferModel> items;
    private MediaItemBitmapLoader imageLoader;

    /**
     * Adapter position whose thumbnail shows the mask and remove button; it starts at 0.
     */
    private int selectedPosition = 0;
    /**
     * Makes sure position 0 gets its highlight directly on the first bind only.
     */
    private boolean initialHighlight = true;

    /**
     * Keyed by photo path, so repeated binds of the same photo pass the loader the same BucketInfo
     * object.
     */
    private Map<String, Object> requestCache = new HashMap<>();

    public ImageEditRecyclerAdapter(ZangiImageEditActivity activity, List<ImageVideoTransferModel> items, int addButtonVisibility) {
        this.activity = activity;
        this.items = items;
        // Bitmap loader sized to 100 dp converted to pixels.
        this.imageLoader = new MediaItemBitmapLoader(this.activity, ChatScreenManager.INSTANCE.scaleDpToPx(100));
    }

    /**
     * Changes only a holder currently laid out at that position; if it is off screen the lookup
     * returns null and onViewAttachedToWindow applies the state later.
     */
    public void setOverlayVisibility(int position, int visibility) {
        ImageEditRecyclerAdapter.ThumbnailViewHolder holder = (ImageEditRecyclerAdapter.ThumbnailViewHolder) activity.getMyRecyclerView().findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.thumbnailMaskView.setVisibility(visibility);
            holder.removeButton.setVisibility(visibility);
        }
    }

    public Object getItem(int i) {
        return this.items.get(i);
    }

    /**
     * Hides the old position before showing the new one. When both are the same, for example 2
     * then 2, the overlay ends up visible.
     */
    public void selectPosition(int selectedPosition) {
        setOverlayVisibility(this.selectedPosition, View.GONE);
        setOverlayVisibility(selectedPosition, View.VISIBLE);
        this.selectedPosition = selectedPosition;
    }

    public void setItems(List<ImageVideoTransferModel> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, final int position) {
        final ImageVideoTransferModel transferModel = (ImageVideoTransferModel) getItem(position);
        if (transferModel.getGalleryObject().getType() == GalleryObjectType.PHOTO_ENTRY) {
            PhotoEntry photoEntry = (PhotoEntry) transferModel.getGalleryObject();
            int size = ImageFileUtils.thumbSize;

            if (requestCache.containsKey(photoEntry.path)) {
                Object object = requestCache.get(photoEntry.path);
                imageLoader.loadImage(object, holder.thumbnailView, R.drawable.file_not_found);
            } else {
                // The request is square at four times the thumb size; for example, a thumbSize of
                // 100 asks for 400 by 400.
                BucketInfo bucketInfo = new BucketInfo(photoEntry.path, size * 4, size * 4);
                requestCache.put(photoEntry.path, bucketInfo);
                imageLoader.loadImage(bucketInfo, holder.thumbnailView, R.drawable.file_not_found);
            }

            holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while drawing. The check looks at the item the pager
                    // currently shows, not the tapped one, so the video being left is the one
                    // paused.
                    if (!activity.getIsInDrawState()) {
                        ImageVideoTransferModel model = (ImageVideoTransferModel) getItem(activity.getMyViewPager().getCurrentItem());
                        if (model.getGalleryObject().getType() == GalleryObjectType.VIDEO_ENTRY) {
                            activity.getViewParAdapter().pauseVideo(position, activity.getMyViewPager());
                        }
                        activity.getMyViewPager().setCurrentItem(position);
                        activity.getImageEditRecyclerAdapter().selectPosition(position);
                    }
                }
            });

            // Only the first bind of position 0 sets the highlight here; later binds rely on
            // onViewAttachedToWindow.
            if (initialHighlight && position == 0) {
                initialHighlight = false;
                holder.thumbnailMaskView.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
            }
        } else if (transferModel.getGalleryObject().getType() == GalleryObjectType.VIDEO_ENTRY) {
            VideoEntry videoEntry = (VideoEntry) transferModel.getGalleryObject();
            int size = ImageFileUtils.thumbSize;

            Bitmap videoThumbnailsBitmap = null;
            if (videoEntry != null) {
                // The mini-size thumbnail is fetched synchronously on every bind, without the
                // request cache used for photos.
                videoThumbnailsBitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), videoEntry.videoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            } else {
                videoThumbnailsBitmap = ThumbnailUtils.createVideoThumbnail(videoEntry.path, MediaStore.Images.Thumbnails.MINI_KIND);
            }
            holder.thumbnailView.setImageBitmap(videoThumbnailsBitmap);

            holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activity.getIsInDrawState()) {
                        ImageVideoTransferModel model = (ImageVideoTransferModel) getItem(activity.getMyViewPager().getCurrentItem());
                        if (model.getGalleryObject().getType() == GalleryObjectType.VIDEO_ENTRY) {
                            activity.getViewParAdapter().pauseVideo(position, activity.getMyViewPager());
                        }
                        activity.getMyViewPager().setCurrentItem(position);
                        activity.getImageEditRecyclerAdapter().selectPosition(position);
                    }
                }
            });

            if (initialHighlight && position == 0) {
                initialHighlight = false;
                holder.thumbnailMaskView.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_edit_recycler_item, parent, false);
        return new ThumbnailViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailView;
        private ImageView thumbnailMaskView;
        private ImageView removeButton;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail_imageView);
            thumbnailMaskView = (ImageView) itemView.findViewById(R.id.thumbnail_imageView_mask);
            removeButton = (ImageView) itemView.findViewById(R.id.remove_btn);

            // Every remove button shares the activity's click listener.
            removeButton.setOnClickListener(activity.getMClickListener());
        }
    }

    // Show the selection overlay only on the holder at the selected position
    @Override
    public void onViewAttachedToWindow(ThumbnailViewHolder holder) {
        // Compares the holder's layout position with selectedPosition.
        if (holder.getLayoutPosition() != selectedPosition) {
            holder.thumbnailMaskView.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
        } else {
            holder.thumbnailMaskView.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
        }
        super.onViewAttachedToWindow(holder);
    }
}
