/*
 * Drives a thumbnail strip for a media gallery screen, binding photo and video items from a shared
 * list and marking the selected item with a mask. Photo thumbnails go through an image loader with
 * a cached request per path, while video thumbnails are read straight from the media store.
 * Tapping a thumbnail moves the activity's view pager to that position and passes the position to
 * the adapter the activity returns from getImageEditRecyclerAdapter. The selection mask is kept in
 * step in two ways: directly on visible holders when the selection changes, and on attach for
 * holders that scroll into view.
 */
package com.zalrebex.zangi.socios.media;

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
import com.zalrebex.zangi.core.utils.Typed;
import com.zalrebex.zangi.screens.sms.gallery.MediaItemBitmapLoader;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.BucketInfo;
import com.zalrebex.zangi.utils.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaGalleryAdapter extends RecyclerView.Adapter<MediaGalleryAdapter.MediaViewHolder> {
    private SCProfileMediaGaleryActivity activity;
    private MediaItemBitmapLoader imageLoader;
    /**
     * Starts at 0, so position 0 is the masked item on attach until setSelectedPosition changes
     * it.
     */
    private int selectedPosition = 0;
    private List<ImageVideoTransferModel> items;
    /**
     * Lets the first bind of position 0 show the mask once; it is cleared right away, so rebinding
     * position 0 later does not show the mask again through this path.
     */
    private boolean firstLoadPending = true;
    /**
     * Maps a photo path to the request object first built for it, so later binds of the same path
     * hand the loader that same object instead of building a new one.
     */
    private Map<String, Object> requestCache = new HashMap<>();

    public MediaGalleryAdapter(SCProfileMediaGaleryActivity activity, List<ImageVideoTransferModel> items, int selectedPosition) {
        this.activity = activity;
        this.items = items;
        // The loader gets a size of 100 dp converted to pixels for the current screen density.
        imageLoader = new MediaItemBitmapLoader(this.activity, AppUtils.scaleDpToPx(100));
    }

    public void setItemMaskVisibility(int position, int visibility) {
        // Only holders currently laid out are found; for an off-screen position this returns null
        // and nothing changes, leaving onViewAttachedToWindow to set the mask when that item
        // appears.
        MediaViewHolder holder = (MediaViewHolder) activity.getMyRecyclerView().findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.maskView.setVisibility(visibility);
            holder.maskFrame.setVisibility(visibility);
        }
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public void setSelectedPosition(int selectedPosition) {
        if (selectedPosition < 0) {
            return;
        }
        if (selectedPosition > items.size()) {
            return;
        }
        // Order matters: the mask at the old position is hidden before the field is overwritten,
        // or the old index would be lost; moving from 2 to 5 hides the mask at 2, shows it at 5,
        // then stores 5.
        setItemMaskVisibility(this.selectedPosition, View.GONE);
        setItemMaskVisibility(selectedPosition, View.VISIBLE);
        this.selectedPosition = selectedPosition;
    }

    public void setItems(List<ImageVideoTransferModel> items) {
        // Only the reference is swapped and no notify call is made here, so the caller must
        // trigger any refresh of the list.
        this.items = items;
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailView;
        private ImageView maskView;
        private ImageView maskFrame;

        public MediaViewHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.thumbnail_imageView);
            maskView = itemView.findViewById(R.id.thumbnail_imageView_mask);
            maskFrame = itemView.findViewById(R.id.remove_btn);
        }
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        Object t = getItem(position);
        // Every item is expected to implement Typed; its type picks the branch that binds the
        // holder, and items of any other type get no thumbnail, click listener or mask handling
        // here.
        Typed obj = (Typed) t;

        if (obj.getType() == GalleryObjectType.PHOTO_ENTRY) {
            final PhotoEntry photoEntry = (PhotoEntry) obj;

            int imgSize = ImageFileUtils.thumbSize;
            if (requestCache.containsKey(photoEntry.path)) {
                Object req = requestCache.get(photoEntry.path);
                imageLoader.loadImage(req, holder.thumbnailView, R.drawable.file_not_found);
            } else {
                // Asks for photos at four times the shared thumbnail size in both dimensions; a
                // thumbSize of 64 requests 256 by 256.
                BucketInfo photoBucketInfo = new BucketInfo(photoEntry.path, imgSize * 4, imgSize * 4);
                requestCache.put(photoEntry.path, photoBucketInfo);
                imageLoader.loadImage(photoBucketInfo, holder.thumbnailView, R.drawable.file_not_found);
            }

            holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type is read from the item the pager currently shows, not the tapped one, to
                    // decide whether the playing video is paused first.
                    Object t = getItem(activity.getMyViewPager().getCurrentItem());
                    Typed obj = (Typed) t;
                    if (obj.getType() == GalleryObjectType.VIDEO_ENTRY || obj.getType() == GalleryObjectType.IMAGE_AND_VIDEO_TYPE) {
                        activity.getViewParAdapter().pauseVideoAt(position, activity.getMyViewPager());
                    }
                    activity.getMyViewPager().setCurrentItem(position);
                    activity.getImageEditRecyclerAdapter().setSelectedPosition(position);
                }
            });

            if (firstLoadPending && position == 0) {
                firstLoadPending = false;
                holder.maskView.setVisibility(View.VISIBLE);
                holder.maskFrame.setVisibility(View.VISIBLE);
            }

        } else if (obj.getType() == GalleryObjectType.VIDEO_ENTRY) {
            final VideoEntry videoEntry = (VideoEntry) obj;
            int imgSize = ImageFileUtils.thumbSize;
            Bitmap bitmap;
            if (videoEntry != null) {
                // Fetches the media store's mini-kind thumbnail for the video's id on the thread
                // that is binding the view.
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), videoEntry.videoId,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(videoEntry.path, MediaStore.Video.Thumbnails.MINI_KIND);
            }
             holder.thumbnailView.setImageBitmap(bitmap);

            holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object t = getItem(activity.getMyViewPager().getCurrentItem());
                    Typed obj = (Typed) t;
                    if (obj.getType() == GalleryObjectType.VIDEO_ENTRY || obj.getType() == GalleryObjectType.IMAGE_AND_VIDEO_TYPE) {
                        activity.getViewParAdapter().pauseVideoAt(position, activity.getMyViewPager());
                    }
                    activity.getMyViewPager().setCurrentItem(position);
                    activity.getImageEditRecyclerAdapter().setSelectedPosition(position);
                }
            });

            if (firstLoadPending && position == 0) {
                firstLoadPending = false;
                holder.maskView.setVisibility(View.VISIBLE);
                holder.maskFrame.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.image_edit_recycler_item, parent, false);
        // Inflated with attachToRoot false because the RecyclerView adds the item view itself.
        return new MediaViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewAttachedToWindow(MediaViewHolder holder) {
        // Runs for each holder entering the window, so a recycled holder never keeps a mask left
        // over from the item it showed before; only the holder at selectedPosition ends up masked.
        int position = holder.getLayoutPosition();
        if (position != selectedPosition) {
            holder.maskView.setVisibility(View.GONE);
            holder.maskFrame.setVisibility(View.GONE);
        } else {
            holder.maskView.setVisibility(View.VISIBLE);
            holder.maskFrame.setVisibility(View.VISIBLE);
        }

        super.onViewAttachedToWindow(holder);
    }
}
