/*
 * Builds the ViewPager pages for the gallery items being edited, inflating a video page or a photo
 * page from the type of each item's gallery object. A photo page decodes its image on the
 * background executor. The result is then applied on the main handler with its EXIF rotation. For
 * the current page only, that callback either replays the stored drawing actions or starts
 * cropping. A video page gets a VideoItemHolder, which is kept in a map by position so that
 * pauseVideo can reach the holder for the pager's current item. The draw-state, crop-on-load,
 * drawing-action and current-position setters are read when a page is built or when its bitmap
 * arrives, so they only affect pages handled after they are set.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel;
import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageEditPagerAdapter extends PagerAdapter {

    private ZangiImageEditActivity activity;
    /**
     * Overwritten by every instantiateItem call and returned from it, so it refers to the page
     * built last, which need not be the one on screen.
     */
    private View currentView;

    private List<ImageVideoTransferModel> items;
    /**
     * Strokes replayed as overlays onto the current photo page once its bitmap is set, but only
     * while in draw state.
     */
    private List<DrawingAction> drawingActions;

    /**
     * Caption field of the photo page built most recently; each photo page instantiation replaces
     * it.
     */
    public EditText descriptionEdit;
    private LinearLayout fileNotFoundContainer;

    private boolean inDrawState;
    /**
     * When true, cropping starts once the current page's bitmap is applied, unless drawings were
     * replayed for that page first.
     */
    private boolean startCropOnLoad;

    /**
     * Shared by all video pages and replaced each time a video page is built; every play button
     * attaches whichever controller is current when it is tapped.
     */
    private MediaController mediaController;
    private VideoItemHolder currentVideoHolder;

    /**
     * Keyed by pager position and filled on instantiation; destroyItem does not remove entries, so
     * a position maps to the holder built for it most recently.
     */
    private Map<Integer, VideoItemHolder> videoHolders = new HashMap<>();

    /**
     * Position treated as the visible page when deciding whether to hide the caption, replay
     * drawings or start cropping.
     */
    private int currentPosition;

    /**
     * The list itself is held, not a copy, so later changes to it show in getCount and getItem.
     */
    public ImageEditPagerAdapter(List<ImageVideoTransferModel> imageVideoTransferModels, ZangiImageEditActivity activity, View.OnTouchListener onTouchListener) {
        this.items = imageVideoTransferModels;
        this.activity = activity;
    }

    /**
     * Swaps the backing list; as with any PagerAdapter, notifyDataSetChanged must follow for the
     * pager to rebuild its pages.
     */
    public void setItems(List<ImageVideoTransferModel> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    public Object getItem(int i) {
        return this.items.get(i);
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final ImageVideoTransferModel transferModel = (ImageVideoTransferModel) getItem(position);
        if (transferModel.getGalleryObject().getType() == GalleryObjectType.VIDEO_ENTRY) {
            currentView = LayoutInflater.from(activity).inflate(R.layout.selected_to_edit_video_layout, container, false);

            final VideoEntry videoEntry = (VideoEntry) transferModel.getGalleryObject();

            // A fresh controller replaces the shared one, so pauseVideo hides the one made for the
            // latest video page.
            mediaController = new MediaController(activity);

            currentVideoHolder = new VideoItemHolder(currentView, videoEntry.path);

            File file = new File(videoEntry.path);
            // With the file present, the page shows the caption, play button and thumbnail;
            // without it, only the not-found container stays visible.
            if (file.exists()) {
                videoEntry.setFileExist(true);
                currentVideoHolder.videoDescriptionEdit.setText(videoEntry.getDescription());
                currentVideoHolder.bindDescription(videoEntry);
                if (!currentVideoHolder.videoView.isPlaying()) {
                    currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                }
                currentVideoHolder.videoView.setVideoPath(videoEntry.path);
                currentVideoHolder.setupPlayButton(videoEntry.path);

                Bitmap thumb;
                if (videoEntry != null) {
                    // The thumbnail is fetched from MediaStore by the video's id at mini size; if
                    // it comes back null, setBackgroundBitmap clears the background instead.
                    thumb = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), videoEntry.videoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                } else {
                    thumb = ThumbnailUtils.createVideoThumbnail(videoEntry.path, MediaStore.Images.Thumbnails.MINI_KIND);
                }
                currentVideoHolder.setBackgroundBitmap(thumb);
                // The same thumbnail is restored as the background once playback ends.
                currentVideoHolder.showThumbnailOnComplete(thumb);
            } else {
                videoEntry.setFileExist(false);
                currentVideoHolder.videoDescriptionEdit.setVisibility(View.GONE);
                currentVideoHolder.fileExistContainer.setVisibility(View.GONE);
                currentVideoHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
            }
            // Registered by position so pauseVideo can find this page's holder from the pager's
            // current item.
            videoHolders.put(position, currentVideoHolder);

            container.addView(currentView);
        } else if (transferModel.getGalleryObject().getType() == GalleryObjectType.PHOTO_ENTRY) {
            currentView = (LayoutInflater.from(activity).inflate(R.layout.selected_to_edit_image_layout, container, false));
            CropImageView imageView = (CropImageView) currentView.findViewById(R.id.image_view);
            imageView.delegate = activity;

            descriptionEdit = (EditText) currentView.findViewById(R.id.description_edit_text);
            fileNotFoundContainer = (LinearLayout) currentView.findViewById(R.id.file_not_found_container);
            final RelativeLayout drawingLayout = (RelativeLayout) currentView.findViewById(R.id.drawing_layout);

            final PhotoEntry photoEntry = (PhotoEntry) transferModel.getGalleryObject();
            // The text is filled before the watcher is added, so this initial fill does not write
            // back into the models.
            descriptionEdit.setText(photoEntry.getDescription());

            descriptionEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit is written to both the transfer model and the photo entry, keeping
                    // the two captions in step.
                    transferModel.setCaption(s.toString());
                    photoEntry.setDescription(s.toString());
                }
            });

            // The caption is hidden on the current page while drawing or cropping, so it does not
            // cover the image. The file check below keeps it hidden in that case.
            if ((inDrawState || startCropOnLoad) && currentPosition == position) {
                descriptionEdit.setVisibility(View.INVISIBLE);
            }
            final String originalFilePath = photoEntry.path;
            final String editedFilePath = photoEntry.editedPath;

            // An edited copy takes priority whenever its path is non-empty. For example, an
            // editedPath of "" falls back to the original path.
            final String filePath = (!TextUtils.isEmpty(editedFilePath) ? editedFilePath : originalFilePath);
            File file = new File(filePath);
            if (!file.exists()) {
                photoEntry.setFileExist(false);
                descriptionEdit.setVisibility(View.GONE);
                fileNotFoundContainer.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            } else {
                photoEntry.setFileExist(true);
                imageView.setVisibility(View.VISIBLE);
                // Uses the same rule as the check above, so the caption stays hidden on the
                // current page while drawing or cropping.
                descriptionEdit.setVisibility(((inDrawState || startCropOnLoad) && currentPosition == position) ? View.INVISIBLE : View.VISIBLE);
                fileNotFoundContainer.setVisibility(View.GONE);
                final CropImageView finalImageView = imageView;
                // Decode off the main thread, then apply the bitmap and restore drawings on the main thread
                MainApplication.Companion.getBackgroundExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The bitmap is scaled down to the activity's maximum image size. On
                            // IOException the trace is printed and the image view is left without
                            // a bitmap.
                            final Bitmap bitmap = ImageFileUtils.decodeScaledBitmap(filePath, ZangiImageEditActivity.Companion.getImageMaxSize());
                            MainApplication.Companion.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    finalImageView.setRotatedBitmap(bitmap, getExifRotation(filePath));

                                    // The flags and currentPosition are read when this callback
                                    // runs, not when the page was built, so a swipe in between
                                    // changes the outcome.
                                    if (inDrawState && currentPosition == position) {
                                        if (drawingActions != null && !drawingActions.isEmpty()) {
                                            // The view size is read after the bitmap is set. Each
                                            // stroke gets its own DrawingImageView overlay of that
                                            // size inside drawingLayout.
                                            int viewHeight = finalImageView.getHeight();
                                            int viewWidth = finalImageView.getWidth();

                                            for (DrawingAction drawingAction : drawingActions) {
                                                DrawingImageView drawingImageView =
                                                        new DrawingImageView(activity, drawingAction.color, drawingAction.strokeWidth,
                                                                new ViewGroup.LayoutParams(viewWidth, viewHeight));

                                                drawingLayout.addView(drawingImageView);

                                                // Scales each stroke from the width it was drawn at
                                                // to the current view width. For example, a stroke
                                                // drawn at 540 px replayed on a 1080 px view gives k
                                                // = 2.0; the float cast keeps the fraction.
                                                float k = (float)viewWidth / drawingAction.originalWidth;
                                                drawingImageView.drawByPath(drawingAction.getPath(), k);
                                            }
                                            // Returning here skips the crop start, so replayed
                                            // drawings take precedence over startCropOnLoad.
                                            return;
                                        }
                                    }
                                    if (startCropOnLoad && currentPosition == position) {
                                        activity.startCropping(false);
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            container.addView(currentView);
            // Tags the photo page with the shared page name followed by its position, for example
            // the name plus "3" at position 3; video pages get no tag.
            currentView.setTag(ZangiImageEditActivity.Companion.getViewPageName() + position);
        }
        return currentView;
    }

    public void setInDrawState(boolean enable) {
        inDrawState = enable;
    }

    /**
     * Turns the EXIF orientation tag into clockwise degrees. Only the three pure rotations give
     * 90, 180 or 270; normal, flipped or missing orientations give 0. Any exception, such as an
     * unreadable file, is printed and also yields 0.
     */
    public int getExifRotation(String path) {
        int rotate = 0;
        try {
            File imageFile = new File(path);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
            Logger.info("RotateImage", "Exif orientation: " + orientation);
            Logger.info("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires every page root to be a RelativeLayout; a different root type throws
        // ClassCastException here.
        container.removeView((RelativeLayout) object);
    }

    public void setDrawingActions(List<DrawingAction> drawingActions) {
        this.drawingActions = drawingActions;
    }

    public void setStartCropOnLoad(boolean flag) {
        startCropOnLoad = flag;
    }

    // Always recreate pages when the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Holds the views of one video page; its listeners switch the page between a thumbnail state
     * with a play button and a playback state with the media controller.
     */
    public class VideoItemHolder {
        String videoPath;
        VideoView videoView;
        Button playButton;
        EditText videoDescriptionEdit;
        RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;

        public VideoItemHolder(View view, String videoPath) {
            this.videoPath = videoPath;

            videoView = (VideoView) view.findViewById(R.id.video_view);
            playButton = (Button) view.findViewById(R.id.play_button_video_view);
            videoDescriptionEdit = (EditText) view.findViewById(R.id.description_edit_text_video);
            fileExistContainer = (RelativeLayout) view.findViewById(R.id.file_exist_container);
            fileNotFoundContainer = (LinearLayout) view.findViewById(R.id.file_not_found_container);
        }

        /**
         * When playback finishes, the page goes back to the thumbnail state: the background
         * returns, the controller is detached and the play button reappears.
         */
        public void showThumbnailOnComplete(final Bitmap bitmap) {
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setBackgroundBitmap(bitmap);
                    videoView.setMediaController(null);
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Each edit of the video caption is copied into the entry's description.
         */
        public void bindDescription(final VideoEntry videoEntry) {
            videoDescriptionEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    videoEntry.setDescription(s.toString());
                }
            });
        }

        /**
         * A null bitmap clears the background so the video frames are not covered by it. The SDK
         * 16 check chooses between setBackground and the older setBackgroundDrawable, and the
         * layout is refreshed either way.
         */
        public void setBackgroundBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    videoView.setBackground(new BitmapDrawable(bitmap));
                    videoView.requestLayout();
                } else {
                    videoView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    videoView.requestLayout();
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    videoView.setBackground(null);
                    videoView.requestLayout();
                } else {
                    videoView.setBackgroundDrawable(null);
                    videoView.requestLayout();
                }
            }
        }

        /**
         * Clears the thumbnail background so the video surface is visible, attaches the shared
         * controller and hides the button before starting playback.
         */
        public void setupPlayButton(final String path) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBackgroundBitmap(null);
                    videoView.setMediaController(mediaController);
                    playButton.setVisibility(View.GONE);
                    File file = new File(path);
                    if (!file.exists()) {
                        videoView.setVideoPath(path);
                    }
                    videoView.start();
                }
            });
        }
    }

    /**
     * Acts only when the pager's current item is a VideoTransferModel and uses that item's holder.
     * It hides the shared controller, pauses, shows the play button and detaches the controller.
     */
    public void pauseVideo(int position, ViewPager viewPager) {
        if (viewPager != null && items != null && items.get(viewPager.getCurrentItem()) instanceof VideoTransferModel) {
            currentVideoHolder = videoHolders.get(viewPager.getCurrentItem());

            if (mediaController.isShowing()) {
                mediaController.hide();
            }

            // Both branches do the same work, so the pause is applied when the view reports either
            // canPause or isPlaying.
            if (currentVideoHolder != null && currentVideoHolder.videoView.canPause()) {
                currentVideoHolder.videoView.pause();
                currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                currentVideoHolder.videoView.setMediaController(null);
            } else if (currentVideoHolder != null && currentVideoHolder.videoView.isPlaying()) {
                currentVideoHolder.videoView.pause();
                currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                currentVideoHolder.videoView.setMediaController(null);
            }
        }
    }
}
