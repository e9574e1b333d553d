/*
 * Supplies the pages of a ViewPager that previews media before it is edited or posted, with one
 * page per ImageVideoTransferModel. instantiateItem picks a page builder by the gallery object's
 * type. Local photos and videos are read straight from their paths. ImageAndVideo items are looked
 * up under profile storage and downloaded through ProfileMediaFacade when missing, with progress
 * shown on the page. Bitmap decoding and thumbnail queries run on the background executor, and
 * their view updates are posted to the main handler; video pages register a VideoHolder per
 * position so pauseVideoAt can reach the shown page's player.
 */
package com.zalrebex.zangi.socios.media;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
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
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.FileWorker.FileTransferBean;
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo;
import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.Typed;
import com.zalrebex.zangi.core.utils.enummap.MessageContentType;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.profilemedia.ProfileMediaFacade;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.CropImageView;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingAction;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingImageView;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Pages are built and attached synchronously, but their content fills in later from worker
 * callbacks. For that reason the async blocks capture their own page's views in final locals
 * rather than reading the shared fields, which the next page build overwrites.
 */
public class MediaEditPagerAdapter extends PagerAdapter {

    /**
     * One MediaController is shared by all video pages. Each video page build replaces it, and
     * play buttons read this field at tap time, so they attach whichever controller was created
     * last.
     */
    private MediaController mediaController;
    /**
     * Holds the holder of the most recently built video page, or, after pauseVideoAt, the holder
     * of the page the pager is showing.
     */
    private VideoHolder currentVideoHolder;
    /**
     * Video holders keyed by page position. Entries are only added, so building a page again at
     * the same position replaces its holder.
     */
    private Map<Integer, VideoHolder> videoHolders = new HashMap<>();
    private SCProfileMediaGaleryActivity activity;
    /**
     * Strokes to replay on the current page once its bitmap is decoded. The list is held by
     * reference, not copied.
     */
    private List<DrawingAction> drawingActions;
    private boolean drawingEnabled;
    /**
     * Position the activity marks as being edited. It is read when a page is built and again when
     * that page's image finishes loading.
     */
    private int currentPosition;
    /**
     * When true, the current page calls activity.startCropping(false) once its bitmap has been
     * applied.
     */
    private boolean cropping;
    private List<ImageVideoTransferModel> items;
    /**
     * Description field of the most recently built photo page. This need not be the page on
     * screen, since instantiateItem can be called for any position.
     */
    public EditText descriptionEdit;
    private LinearLayout fileNotFoundContainer;
    /**
     * Only the ImageAndVideo pages read this flag; local photo and video pages ignore it.
     */
    boolean hideDescription = false;
    /**
     * Root view of the page built last. The add methods set it, and instantiateItem returns it as
     * the page key.
     */
    View currentView;
    /**
     * Passed as the transfer target in every download request the gallery pages start.
     */
    String recipient = "";

    /**
     * Only the list and the activity are kept. The list is used by reference, so the caller's
     * later changes to it show through getCount and getItem.
     */
    public MediaEditPagerAdapter(final List<ImageVideoTransferModel> items, final SCProfileMediaGaleryActivity activity, final View.OnTouchListener listener) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // Identity comparison works because instantiateItem returns the page's root view itself as
        // the key object.
        return object == view;
    }

    // Forces every page to be recreated when the data set changes.
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException, as List.get does.
        return items.get(position);
    }

    /**
     * Pages already built are not revisited; the new value only affects pages built afterwards and
     * image loads still in flight.
     */
    public void setCurrentPosition(int pos) {
        currentPosition = pos;
    }

    /**
     * Only the list reference is swapped. The pager sees the change after notifyDataSetChanged,
     * when getItemPosition's POSITION_NONE makes it rebuild every page.
     */
    public void setItems(List<ImageVideoTransferModel> items) {
        this.items = items;
    }

    /**
     * The thumbnail query runs on the background executor, and the view work is posted to the main
     * handler. The posted block acts on the given holder, or on the one in currentVideoHolder at
     * call time.
     */
    private void loadVideoThumbnail(final ImageAndVideo imageAndVideo, final String filePath) {
        // Reads currentVideoHolder now, on the calling thread, so that field must already point at
        // the intended page's holder.
        loadVideoThumbnail(imageAndVideo, filePath, currentVideoHolder);
    }

    private void loadVideoThumbnail(final ImageAndVideo imageAndVideo, final String filePath, final VideoHolder holder) {
        MainApplication.Companion.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The item's field id is used as the MediaStore video id. The query runs on
                    // the background executor, not on the main thread.
                    final Bitmap b = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), imageAndVideo.getFieldId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
                    MainApplication.Companion.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // On the main thread the page leaves its loading state: the progress
                            // views go away and the video container appears.
                            holder.progressBar.setVisibility(View.GONE);
                            holder.progressText.setVisibility(View.GONE);
                            holder.fileExistContainer.setVisibility(View.VISIBLE);

                            // The play button is shown only while nothing is playing, so a page
                            // rebuilt mid-playback keeps the button hidden.
                            if (!holder.videoView.isPlaying()) {
                                holder.playButton.setVisibility(View.VISIBLE);
                            }
                            holder.videoView.setVideoPath(filePath);
                            // watchDescription is attached before the setText below, so that call
                            // fires the watcher and writes the same description back into the
                            // item.
                            holder.watchDescription(imageAndVideo);
                            holder.bindPlayButton(filePath);
                            holder.videoDescriptionEdit.setText(imageAndVideo.getDescription());
                            Bitmap bitmap = null;

                            // createVideoThumbnail decodes a frame from the file itself and is
                            // tried only when the MediaStore lookup returned null.
                            if (b == null) {
                                bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
                            }

                            if (bitmap != null) {
                                holder.setBackgroundThumbnail(bitmap);
                                holder.setCompletionThumbnail(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The gallery object's type decides the layout. VIDEO_ENTRY and PHOTO_ENTRY are local
        // media, while IMAGE_AND_VIDEO_TYPE splits on isVideo into downloadable image or video
        // pages.
        final ImageVideoTransferModel media = (ImageVideoTransferModel) getItem(position);
        if (media.getGalleryObject().getType() == GalleryObjectType.VIDEO_ENTRY) {
            addVideoEntryPage(container, position, (VideoEntry) media.getGalleryObject(), media);
        } else if (media.getGalleryObject().getType() == GalleryObjectType.PHOTO_ENTRY) {
            addPhotoPage(container, position, (PhotoEntry) media.getGalleryObject(), media);
        }else if(media.getGalleryObject().getType() == GalleryObjectType.IMAGE_AND_VIDEO_TYPE){
            final ImageAndVideo imageAndVideo = (ImageAndVideo) media.getGalleryObject();

            if(!imageAndVideo.isVideo()) {
                addGalleryImagePage(container, position, (ImageAndVideo) media.getGalleryObject(), media);
            }else{
                addGalleryVideoPage(container, position, imageAndVideo);
            }
        }
        // Each add method sets currentView and attaches it to the container before this returns it
        // as the page key.
        return currentView;
    }

    private void addPhotoPage(ViewGroup container, final int position, final PhotoEntry photoEntry, final ImageVideoTransferModel media) {
        currentView = LayoutInflater.from(activity).inflate(R.layout.selected_to_edit_image_layout, container, false);
        final CropImageView imageView = currentView.findViewById(R.id.image_view);
        imageView.delegate = activity;
        descriptionEdit = currentView.findViewById(R.id.description_edit_text);
        fileNotFoundContainer = currentView.findViewById(R.id.file_not_found_container);

        final RelativeLayout frameLayout = currentView.findViewById(R.id.drawing_layout);
        descriptionEdit.setText(photoEntry.getDescription());
        // The listener is added after setText, so the initial text does not echo back. Every later
        // edit goes both to the entry and to the model's caption.
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                photoEntry.setDescription(s.toString());
                media.setCaption(s.toString());
            }
        });

        // INVISIBLE rather than GONE keeps the field's space on the page being drawn on or
        // cropped.
        if ((drawingEnabled || cropping) && currentPosition == position) {
            descriptionEdit.setVisibility(View.INVISIBLE);
        }

        // An edited copy wins over the original file whenever its path is non-empty.
        final String path = !TextUtils.isEmpty(photoEntry.editedPath) ? photoEntry.editedPath : photoEntry.path;

        // A missing file marks the entry as absent and replaces both the image and the description
        // with the not-found container.
        if (!new File(path).exists()) {
            photoEntry.setFileExist(false);
            descriptionEdit.setVisibility(View.GONE);
            fileNotFoundContainer.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        } else {
            photoEntry.setFileExist(true);

            imageView.setVisibility(View.VISIBLE);
            // The visible branch repeats the edit-page check, so the INVISIBLE state set above is
            // not undone for the page being edited.
            if (!((drawingEnabled || cropping) && currentPosition == position)) {
                descriptionEdit.setVisibility(View.VISIBLE);
            }
            fileNotFoundContainer.setVisibility(View.GONE);
            MainApplication.Companion.getBackgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Decoding is capped at the edit activity's maximum image size. The EXIF
                        // rotation is read later, on the main thread, when the bitmap is applied.
                        final Bitmap b = ImageFileUtils.decodeScaledBitmap(path, ZangiImageEditActivity.Companion.getImageMaxSize());
                        MainApplication.Companion.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setRotatedBitmap(b, getExifRotation(path));
                                // Strokes are replayed only when drawing is on, this page is
                                // current and actions exist. Otherwise, a current page in cropping
                                // mode starts cropping instead.
                                if (drawingEnabled && currentPosition == position && drawingActions != null && !drawingActions.isEmpty()) {
                                    int height = imageView.getHeight();
                                    int width = imageView.getWidth();
                                    DrawingImageView drawingImageView;
                                    for (DrawingAction action : drawingActions) {

                                        drawingImageView = new DrawingImageView(activity, action.color, action.strokeWidth, new ViewGroup.LayoutParams(width, height));
                                        frameLayout.addView(drawingImageView);
                                        // Each stroke is rescaled from the width it was drawn at
                                        // to the view's width. For example, a stroke drawn at 720
                                        // px shown in a 1080 px view gets 1080 / 720 = 1.5.
                                        float multipleAspect = (float) width / action.originalWidth;
                                        drawingImageView.drawByPath(action.getPath(), multipleAspect);
                                    }
                                } else if (cropping && currentPosition == position) {
                                    activity.startCropping(false);
                                }
                            }
                        });
                    } catch (IOException e) {
                        // An IO failure only prints the stack trace, and the image view stays
                        // without a bitmap.
                        e.printStackTrace();
                    }
                }
            });
        }
        // The caption is synced once at build time, so the model carries the entry's description
        // even if the text is never edited.
        media.setCaption(photoEntry.getDescription());
        container.addView(currentView);
        currentView.setTag(ZangiImageEditActivity.Companion.getViewPageName() + position);
    }

    private void addGalleryImagePage(ViewGroup container, final int position, final ImageAndVideo imageAndVideo, final ImageVideoTransferModel media) {
        currentView = LayoutInflater.from(activity).inflate(R.layout.selected_to_edit_image_layout, container, false);
        final CropImageView imageView = currentView.findViewById(R.id.image_view);
        imageView.delegate = activity;
        descriptionEdit = currentView.findViewById(R.id.description_edit_text);
        fileNotFoundContainer = currentView.findViewById(R.id.file_not_found_container);
        // These locals pin this page's views for the download and decode callbacks. The fields are
        // overwritten when the next page is built, possibly before those callbacks run.
        final EditText pageDescription = descriptionEdit;
        final LinearLayout pageNotFound = fileNotFoundContainer;
        final CircularProgressBar progressBar = currentView.findViewById(R.id.sc_image_progress_bar);
        final TextView progressText = currentView.findViewById(R.id.teeeeeeeeeeeeeeeeext);
        final RelativeLayout frameLayout = currentView.findViewById(R.id.drawing_layout);
        descriptionEdit.setText(imageAndVideo.getDescription());

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                imageAndVideo.setDescription(s.toString());
                media.setCaption(s.toString());
            }
        });

        // When hideDescription is false, the check below sets the field back to VISIBLE,
        // except on the page being edited.
        if ((drawingEnabled || cropping) && currentPosition == position) {
            descriptionEdit.setVisibility(View.INVISIBLE);
        }

        // With hideDescription false, the field is shown on every page except the one being drawn
        // on or cropped.
        if(!hideDescription && !((drawingEnabled || cropping) && currentPosition == position)){
            descriptionEdit.setVisibility(View.VISIBLE);
        }

        final String fileName = imageAndVideo.getFileName();
        // Profile media are stored per user, as userNumber + "/" + fileName under the
        // profileImages folder.
        final String fileNameShort = imageAndVideo.getUserNumber() + "/" + fileName;
        final String internalPath = StoragePaths.INSTANCE.getPath(fileNameShort, MessageContentType.profileImages);

        // A missing local copy starts a download; an existing one is decoded at once through
        // loadImage.
        if (!new File(internalPath).exists()) {

            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            // The bar starts at 1 until the first progress callback replaces the value.
            progressBar.setProgress(1);

            FileTransferBean transferBean = new FileTransferBean();
            transferBean.configure(imageAndVideo);
            transferBean.setTo(recipient);
            // downloadFile is called here on the calling thread, unlike the gallery video page,
            // which wraps it in a new Thread. Its callbacks post all view work to the main
            // handler.
            ProfileMediaFacade.INSTANCE.downloadFile(transferBean, new Function1<Boolean, kotlin.Unit>() {
                @Override
                public kotlin.Unit invoke(Boolean success) {
                    // On failure, the page shows the not-found container in place of the image,
                    // the description and the bar.
                    if (!success) {
                        MainApplication.Companion.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                pageDescription.setVisibility(View.GONE);
                                pageNotFound.setVisibility(View.VISIBLE);
                                imageView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // On success only the percentage text is hidden here; loadImage hides the
                        // bar once the bitmap is ready.
                        MainApplication.Companion.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                progressText.setVisibility(View.GONE);
                            }
                        });
                        loadImage(imageView, position, internalPath, frameLayout, progressBar, pageDescription, pageNotFound);
                    }

                    return null;
                }
            }, new Function2<Integer, Integer, kotlin.Unit>() {
                @Override
                public kotlin.Unit invoke(Integer i1, Integer i2) {
                    MainApplication.Companion.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Integer division happens before the float conversion. For example,
                            // 30 of 120 gives 3000 / 120 = 25, shown as "25.0%" through
                            // String.valueOf.
                            float progress = (i1 * 100) / i2;

                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(progress);

                            progressText.setVisibility(View.VISIBLE);
                            progressText.setText(String.valueOf(progress) + "%");
                        }
                    });

                    return null;
                }
            });

        } else {
            loadImage(imageView, position, internalPath, frameLayout, progressBar, pageDescription, pageNotFound);
        }

        container.addView(currentView);
        currentView.setTag(ZangiImageEditActivity.Companion.getViewPageName() + position);
    }

    private void loadImage(final CropImageView imageView, final int position, String internalPath, final RelativeLayout frameLayout, final CircularProgressBar progressBar, final EditText pageDescription, final LinearLayout pageNotFound){
        // Shared by both branches of addGalleryImagePage. It decodes off the main thread, then on
        // the main thread reveals the image, drops the progress and not-found views and applies
        // the EXIF rotation.
        MainApplication.Companion.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap b = ImageFileUtils.decodeScaledBitmap(internalPath, ZangiImageEditActivity.Companion.getImageMaxSize());
                    MainApplication.Companion.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            pageNotFound.setVisibility(View.GONE);

                            imageView.setRotatedBitmap(b, getExifRotation(internalPath));
                            // Uses the same stroke replay, width scaling and cropping choice as
                            // the local photo pages.
                            if (drawingEnabled && currentPosition == position && drawingActions != null && !drawingActions.isEmpty()) {
                                int height = imageView.getHeight();
                                int width = imageView.getWidth();
                                DrawingImageView drawingImageView;
                                for (DrawingAction action : drawingActions) {

                                    drawingImageView = new DrawingImageView(activity, action.color, action.strokeWidth, new ViewGroup.LayoutParams(width, height));
                                    frameLayout.addView(drawingImageView);
                                    float multipleAspect = (float) width / action.originalWidth;
                                    drawingImageView.drawByPath(action.getPath(), multipleAspect);
                                }
                            } else if (cropping && currentPosition == position) {
                                activity.startCropping(false);
                            }
                            // hideDescription is checked again when the image arrives, so the
                            // field becomes GONE even if the flag was set after the page was
                            // built.
                            if(hideDescription){
                                pageDescription.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (IOException e) {
                    // A decode failure only logs. The progress bar stays up, because the
                    // main-thread block that hides it never runs.
                    e.printStackTrace();
                }
            }
        });
    }


    private void addVideoEntryPage(ViewGroup container, final int position, final VideoEntry videoEntry, final ImageVideoTransferModel media) {
        currentView = LayoutInflater.from(activity).inflate(R.layout.selected_to_edit_video_layout, container, false);
        // Replacing the shared controller here means later play taps on any page attach this one.
        mediaController = new MediaController(activity);

        // The holder binds to this page's views and becomes currentVideoHolder until another video
        // page is built or pauseVideoAt reassigns it.
        currentVideoHolder = new VideoHolder(currentView, videoEntry.path);

        // For a missing file, the description and player are hidden and only the not-found
        // container shows.
        if (!new File(videoEntry.path).exists()) {
            videoEntry.setFileExist(false);
            currentVideoHolder.videoDescriptionEdit.setVisibility(View.GONE);
            currentVideoHolder.fileExistContainer.setVisibility(View.GONE);
            currentVideoHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
        } else {
            videoEntry.setFileExist(true);

            if (!currentVideoHolder.videoView.isPlaying()) {
                currentVideoHolder.playButton.setVisibility(View.VISIBLE);
            }
            // Here setText precedes the listener, so the initial text does not fire it.
            currentVideoHolder.videoDescriptionEdit.setText(videoEntry.getDescription());
            currentVideoHolder.videoView.setVideoPath(videoEntry.path);
            currentVideoHolder.bindPlayButton(videoEntry.path);
            currentVideoHolder.videoDescriptionEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    videoEntry.setDescription(s.toString());
                    media.setCaption(videoEntry.getDescription());
                }
            });

            Bitmap b;
            if (videoEntry != null) {
                // The thumbnail is looked up by the entry's MediaStore video id on the calling
                // thread. A null result clears the background, because setBackgroundThumbnail
                // treats null that way.
                b = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), videoEntry.videoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            } else {
                b = ThumbnailUtils.createVideoThumbnail(videoEntry.path, MediaStore.Images.Thumbnails.MINI_KIND);
            }
            currentVideoHolder.setBackgroundThumbnail(b);
            // The same bitmap is restored as the background when playback completes.
            currentVideoHolder.setCompletionThumbnail(b);
        }
        media.setCaption(videoEntry.getDescription());
        // Registered by position so pauseVideoAt can find this page's player.
        videoHolders.put(position, currentVideoHolder);
        container.addView(currentView);
    }


    private void addGalleryVideoPage(ViewGroup container, final int position, final ImageAndVideo imageAndVideo) {
        currentView = LayoutInflater.from(activity).inflate(R.layout.selected_to_edit_video_layout, container, false);
        mediaController = new MediaController(activity);

        final String fileName = imageAndVideo.getFileName();
        final String fileNameShort = imageAndVideo.getUserNumber() + "/" + fileName;
        // Gallery videos use the same per-user layout as images, but under the profileVideos
        // folder.
        final String internalPath = StoragePaths.INSTANCE.getPath(fileNameShort, MessageContentType.profileVideos);

        currentVideoHolder = new VideoHolder(currentView, internalPath);
        // A final copy keeps download callbacks on this page's holder even after
        // currentVideoHolder moves to another page.
        final VideoHolder holder = currentVideoHolder;
        if(hideDescription){
            currentVideoHolder.videoDescriptionEdit.setVisibility(View.GONE);
        }
        // While the file downloads, the player container is hidden and the bar and percentage text
        // are brought to the front.
        if (!new File(internalPath).exists()) {

            currentVideoHolder.progressBar.setVisibility(View.VISIBLE);
            currentVideoHolder.progressBar.setProgress(1);
            currentVideoHolder.progressBar.bringToFront();
            currentVideoHolder.progressText.bringToFront();
            currentVideoHolder.progressText.setVisibility(View.VISIBLE);

            currentVideoHolder.fileExistContainer.setVisibility(View.GONE);

            final FileTransferBean transferBean = new FileTransferBean();
            transferBean.configure(imageAndVideo);
            transferBean.setTo(recipient);
            // The download runs on its own thread. On success, loadVideoThumbnail receives the
            // captured holder and runs its own query on the background executor.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ProfileMediaFacade.INSTANCE.downloadFile(transferBean, new Function1<Boolean, kotlin.Unit>() {
                        @Override
                        public kotlin.Unit invoke(Boolean success) {
                            if (success) {
                                loadVideoThumbnail(imageAndVideo, internalPath, holder);
                            } else {
                                MainApplication.Companion.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.progressBar.setVisibility(View.GONE);
                                        holder.progressText.setVisibility(View.GONE);
                                        holder.videoDescriptionEdit.setVisibility(View.GONE);
                                        holder.fileExistContainer.setVisibility(View.GONE);
                                        holder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            return null;
                        }
                    }, new Function2<Integer, Integer, kotlin.Unit>() {
                        @Override
                        public kotlin.Unit invoke(Integer i1, Integer i2) {
                            MainApplication.Companion.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The percentage uses the same integer division as the image
                                    // pages but is cast to int for the label, so 30 of 120 shows
                                    // "25%".
                                    float progress = (i1 * 100) / i2;

                                    holder.progressBar.setVisibility(View.VISIBLE);
                                    holder.progressBar.setProgress(progress);

                                    holder.progressText.setVisibility(View.VISIBLE);
                                    holder.progressText.setText((int)progress + "%");
                                }
                            });

                            return null;
                        }
                    });
                }
            }).start();
        } else {
            // The two-argument form works here because currentVideoHolder was set to this page's
            // holder earlier on this same thread.
            loadVideoThumbnail(imageAndVideo, internalPath);
        }

        videoHolders.put(position, currentVideoHolder);
        container.addView(currentView);
    }

    /**
     * Bundles one video page's views with the path they play, and wires playback, completion and
     * description behaviour onto those views.
     */
    public class VideoHolder {

        String videoPath;
        VideoView videoView;
        Button playButton;
        EditText videoDescriptionEdit;
        RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;
        CircularProgressBar progressBar;
        TextView progressText;


        public VideoHolder(final View view, final String videoPath) {
            this.videoPath = videoPath;
            videoView = view.findViewById(R.id.video_view);
            playButton = view.findViewById(R.id.play_button_video_view);

            videoDescriptionEdit = view.findViewById(R.id.description_edit_text_video);
            fileExistContainer = view.findViewById(R.id.file_exist_container);
            fileNotFoundContainer = view.findViewById(R.id.file_not_found_container);

            progressBar = view.findViewById(R.id.sc_image_progress_bar);
            progressText = view.findViewById(R.id.teeeeeeeeeeeeeeeeext);
        }

        /**
         * When playback ends, the page returns to its pre-play look: the thumbnail background, no
         * controller and a visible play button. A null thumb clears the background.
         */
        public void setCompletionThumbnail(final Bitmap thumb) {
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setBackgroundThumbnail(thumb);
                    videoView.setMediaController(null);
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * IMAGE_AND_VIDEO_TYPE entries are cast to ImageAndVideo and every other type to
         * VideoEntry, so only those two kinds may be passed. Unlike the page-level watchers, this
         * one updates no model caption.
         */
        public void watchDescription(final Typed entry) {
            videoDescriptionEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (entry.getType() == GalleryObjectType.IMAGE_AND_VIDEO_TYPE) {
                        ((ImageAndVideo) entry).setDescription(s.toString());
                    } else {
                        ((VideoEntry) entry).setDescription(s.toString());
                    }
                }
            });
        }

        /**
         * Null clears the background. The SDK check uses setBackground from Jelly Bean on and
         * setBackgroundDrawable before it, with requestLayout following either way.
         */
        public void setBackgroundThumbnail(final Bitmap bitmap) {
            if (bitmap != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(new BitmapDrawable(bitmap));
                    videoView.requestLayout();
                } else {
                    videoView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    videoView.requestLayout();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(null);
                    videoView.requestLayout();
                } else {
                    videoView.setBackgroundDrawable(null);
                    videoView.requestLayout();
                }
            }
        }

        public void bindPlayButton(final String videoPath) {
            // A tap clears the thumbnail background so it no longer covers the video, attaches the
            // shared controller as read at tap time, hides the button and starts playback.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setBackgroundThumbnail(null);
                    videoView.setMediaController(mediaController);
                    playButton.setVisibility(View.GONE);
                    if (!new File(videoPath).exists()) {
                        videoView.setVideoPath(videoPath);
                    }
                    videoView.start();
                }
            });
        }
    }

    public int getExifRotation(String path) {
        // Maps the EXIF orientation tag to degrees. ROTATE_90, ROTATE_180 and ROTATE_270 give 90,
        // 180 and 270, and every other value, including a missing tag read as NORMAL, gives 0.
        int rotatedValue = 0;
        try {
            File imageFile = new File(path);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotatedValue = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotatedValue = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotatedValue = 270;
                    break;
            }

            Logger.info("RotateImage", "Exif orientation: " + orientation);
            Logger.info("RotateImage", "Rotate value: " + rotatedValue);
        } catch (Exception e) {
            // Any read failure only prints the stack trace, and the method returns 0.
            e.printStackTrace();
        }
        return rotatedValue;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast relies on every page root inflated by the add methods being a RelativeLayout.
        // The page's entry in videoHolders is left in place.
        RelativeLayout view = (RelativeLayout) object;
        container.removeView(view);
    }

    public void setDrawingActions(final List<DrawingAction> actions) {
        // The list is kept by reference and read only when a page's bitmap finishes loading.
        drawingActions = actions;
    }

    public void setCropping(boolean cropping) {
        // Affects pages built afterwards and image loads still pending, not pages already shown.
        this.cropping = cropping;
    }


    /**
     * Acts on the page the pager is showing. It makes that page's holder currentVideoHolder, hides
     * the shared controller and pauses playback.
     */
    public void pauseVideoAt(int position, ViewPager pager) {

        // Returns before items.get when the pager's current index lies past the end of the list.
        if (pager.getCurrentItem() >= items.size()) {
            return;
        }
        // Only video items qualify: VIDEO_ENTRY, or ImageAndVideo whose isVideo is true.
        if (pager != null && items != null && (items.get(pager.getCurrentItem()).getGalleryObject().getType() == GalleryObjectType.VIDEO_ENTRY || (items.get(pager.getCurrentItem()).getGalleryObject().getType() == GalleryObjectType.IMAGE_AND_VIDEO_TYPE && ((ImageAndVideo)items.get(pager.getCurrentItem()).getGalleryObject()).isVideo()))) {
            currentVideoHolder = videoHolders.get(pager.getCurrentItem());
            if(mediaController.isShowing()){
                mediaController.hide();

            }
            // Pausing happens when the view can pause or reports that it is playing. Either way
            // the play button returns and the controller is detached from the player.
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
