/*
 * Shows a list of chat messages as fullscreen pager pages, one image or video per page, with
 * transfer progress, retry and cancel controls on each page. instantiateItem inflates a layout by
 * message type, wraps its views in a holder, stores the holder in the holders map under the
 * message id and tags the page view with that id. Transfer updates reach a holder in two ways:
 * TransferListener callbacks posted to the UI thread, or the public methods that look a holder up
 * by message id. Both end in the same static helpers that switch the progress bar, cancel button,
 * info layout and play button. setImageLoader and setTouchListener must be called before pages are
 * built, because page building reads both fields.
 */
package com.zalrebex.zangi.mediabrowser.fullscreen;

import com.zalrebex.zangi.core.FileWorker.FileTransferManager;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.giphy.Frame;
import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.extended.circularprogressbar.ProgressAnimationListener;
import com.zalrebex.zangi.mediabrowser.BottomBar;
import com.zalrebex.zangi.mediabrowser.ImageDragTouchListener;
import com.zalrebex.zangi.screens.sms.TouchImageView;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager adapter whose page objects are the inflated RelativeLayout roots. Because getItemPosition
 * returns POSITION_NONE, every notifyDataSetChanged call rebuilds all live pages from the current
 * state of their messages.
 */
public class FullscreenMediaAdapter extends PagerAdapter {

    /**
     * Read for the current item, which decides whether a page may auto-start its video, whether
     * the title is updated and which page the public video methods act on.
     */
    private ViewPager viewPager;
    private LayoutInflater inflater;
    private AppCompatActivity activity;
    /**
     * Used directly in instantiateItem for non-GIF images whose file exists, so it must be set
     * through setImageLoader before such a page is built.
     */
    private ImageLoader imageLoader;
    /**
     * Held as given; page positions index straight into it, and a null list gives a count of zero.
     */
    private List<ZangiMessage> messages;
    /**
     * Filled when a page is built and keyed by message id. destroyItem only removes the view, so
     * an entry outlives its page until a rebuilt page for the same id replaces it.
     */
    private Map<String, MediaHolder> holders = new HashMap<>();
    private androidx.appcompat.app.ActionBar actionBar;
    private BottomBar bottomBar;
    private ImageDragTouchListener touchListener;
    /**
     * A new controller is made each time a video page is built, so this holds the latest one.
     * Every VideoHolder's play listener and updateIconsForCurrentItem read it through the outer
     * instance.
     */
    private MediaController mediaController;
    /**
     * Public and optional; while it is null, updateIconsForCurrentItem changes no icons.
     */
    public IconsVisibilityListener iconsListener = null;
    // message id -> false when the video failed to play
    private HashMap<String, Boolean> errorMediaMap;
    /**
     * Set only when an image page is selected in updateIconsForCurrentItem.
     */
    private ImageHolder currentImageHolder;
    /**
     * Points to the holder of the most recently built video page, or to the selected video page
     * after updateIconsForCurrentItem. playVideo acts on whichever was set last.
     */
    private VideoHolder currentVideoHolder;
    /**
     * Starts true and is only ever set to false: once after a video auto-starts, and whenever an
     * image page is built. An adapter therefore auto-starts at most one video, and none after an
     * image page has been built.
     */
    private boolean autoPlayAllowed = true;

    /**
     * The inflater comes from the activity, and the list and bars are kept by reference for use by
     * every page.
     */
    public FullscreenMediaAdapter(AppCompatActivity activity, List<ZangiMessage> messages, ViewPager viewPager, androidx.appcompat.app.ActionBar actionBar, BottomBar bottomBar) {
        this.activity = activity;
        this.messages = messages;
        this.viewPager = viewPager;
        this.actionBar = actionBar;
        this.bottomBar = bottomBar;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the pager shows no pages.
        if (messages == null)
            return 0;
        else return messages.size();
    }

    // always recreate pages when the data set changes
    @Override
    public int getItemPosition(Object object) {
        // This is what makes finishMediaProgress and FinishProgressRunnable redraw a finished
        // transfer: the rebuilt page takes the file-present branch for its message.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page root itself, so a view matches only
        // itself. destroyItem relies on the same cast.
        return view == ((RelativeLayout) object);
    }

    /**
     * Builds a page for the message at this position, choosing the image or video layout by
     * message type. A type outside the four handled cases leaves viewLayout null, so nothing is
     * added and null is returned.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ZangiMessage message = messages.get(position);

        View viewLayout = null;
        switch (message.getMessageType()) {
            case thumb_image:
            case image:
                viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
                RelativeLayout viewContainer = (RelativeLayout) viewLayout.findViewById(R.id.view_pager_root);
                // Finds the shared progress, info and cancel views, plus the two image views and
                // the two state containers of this layout.
                ImageHolder imageHolder = new ImageHolder(viewLayout, message.getMsgId());

                // Building any image page blocks later video auto-start for this adapter, even if
                // the image page is not the current one.
                autoPlayAllowed = false;

                String mediaFile = message.getFilePath();
                File file = new File(mediaFile);
                // The full image is shown only when the local file exists and the transfer is not
                // marked failed. Otherwise a thumbnail or the not-found state is shown.
                if (file.exists() && message.isMessageTransferStatusFaild() == false) {
                    imageHolder.fileExistContainer.setVisibility(View.VISIBLE);
                    imageHolder.fileNotFoundContainer.setVisibility(View.GONE);
                    // GIFs go through Glide into the plain ImageView, loaded from the file
                    // ImageFileUtils derives from the remote path. The zoomable view is hidden for
                    // them.
                    if (message.isValidGif()) {
                        imageHolder.imageView.setVisibility(View.VISIBLE);
                        imageHolder.touchImageView.setVisibility(View.GONE);
                        RequestBuilder<GifDrawable> requestBuilder = Glide.with(MainApplication.Companion.getMainContext()).asGif();
                        requestBuilder.load(ImageFileUtils.getGifFile(message.getFileRemotePath()));
                        requestBuilder.into(imageHolder.imageView);
                    } else {
                        imageHolder.imageView.setVisibility(View.GONE);
                        imageHolder.touchImageView.setVisibility(View.VISIBLE);
                        Logger.info("====p ", "adapter load path: " + message);
                        // Non-GIF images load through the shared imageLoader into the zoomable
                        // view; this call fails if setImageLoader was never called.
                        imageLoader.loadImage(message, imageHolder.touchImageView, R.drawable.deletet_file);
                    }
                } else {
                    // Without a usable file, a stored thumbnail still counts as "file exists" for
                    // layout purposes. Only when the message has no thumbnail is the not-found
                    // container shown.
                    Bitmap thumb = message.getThumbnail(activity);
                    if (thumb != null) {
                        imageHolder.touchImageView.setImageBitmap(thumb);
                        imageHolder.fileNotFoundContainer.setVisibility(View.GONE);
                        imageHolder.fileExistContainer.setVisibility(View.VISIBLE);
                    } else {
                        imageHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                        imageHolder.fileExistContainer.setVisibility(View.GONE);
                    }
                }

                // The low-data failure is checked before the general failed status, so it gets its
                // own message. Only when neither applies is a running transfer attached.
                if (message.getTransferStatus() == MessageTransferStatus.transferFaildByLowDataUsage) {
                    imageHolder.showLowDataFailed();
                } else if (message.isMessageTransferStatusFaild()) {
                    imageHolder.showTransferFailed(message.isIncoming());
                } else {
                    // A listener is attached only for a positive transfer id whose status is
                    // sending or downloading. The listener then drives this holder's progress bar
                    // from transfer callbacks.
                    if (message.getFileTransferId() > 0
                            && (message.getTransferStatus() == MessageTransferStatus.transferSending
                            || message.getTransferStatus() == MessageTransferStatus.transferDownloading)) {
                        ZangiEngine.getInstance().getTransferService().attachMessage(message, createTransferListener(message, imageHolder, FullscreenMediaAdapter.this, activity));
                    }
                    imageHolder.setInfoVisible(false);
                }
                // Both listeners are set whatever the status: the info layout retries the
                // transfer, and the cancel button aborts it.
                imageHolder.setInfoClickListener(message);
                imageHolder.setCancelClickListener(message);
                // The same drag listener is shared by every page. If setTouchListener was not
                // called, null is passed here and no drag handling is attached.
                imageHolder.touchImageView.setOnTouchListener(touchListener);
                // A tap toggles the action bar and bottom bar together, keyed on the action bar's
                // state, so the two stay in step.
                imageHolder.touchImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                imageHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // The tag lets onFileTransferStarted find this page with findViewWithTag. The map
                // entry lets progress and failure calls find the holder by message id.
                holders.put(message.getMsgId(), imageHolder);
                viewLayout.setTag(message.getMsgId());
                break;
            case thumb_video:
            case video:
                viewLayout = inflater.inflate(R.layout.layout_fullscreen_video, container, false);
                RelativeLayout viewContainer1 = (RelativeLayout) viewLayout.findViewById(R.id.view_pager_root);
                // Becomes the adapter's current video holder even when this page is not the one on
                // screen.
                currentVideoHolder = new VideoHolder(viewLayout, message.getMsgId());
                // The new controller replaces the shared field; earlier video pages keep whatever
                // controller they already attached.
                mediaController = new MediaController(activity);

                currentVideoHolder.fileExistContainer.setVisibility(View.VISIBLE);
                // The thumbnail is drawn as the VideoView background until playback clears it.
                // setThumbnail also hides the play button.
                currentVideoHolder.setThumbnail(message.getThumbPath());

                // The same failure order as for images applies. A message that is only a
                // thumbnail, or still pending, gets the transfer attach and no playback setup at
                // all.
                if (message.getTransferStatus() == MessageTransferStatus.transferFaildByLowDataUsage) {
                    currentVideoHolder.showLowDataFailed();
                } else if (message.isMessageTransferStatusFaild()) {
                    currentVideoHolder.showTransferFailed(message.isIncoming());
                } else if (message.isThumbnailMessage() || message.getStatus() == MessageStatus.pending) {
                    if (message.getFileTransferId() > 0
                            && (message.getTransferStatus() == MessageTransferStatus.transferSending
                            || message.getTransferStatus() == MessageTransferStatus.transferDownloading)) {
                        ZangiEngine.getInstance().getTransferService().attachMessage(message, createTransferListener(message, currentVideoHolder, FullscreenMediaAdapter.this, activity));
                    }
                    currentVideoHolder.setInfoVisible(false);
                } else {
                    String fileName = message.getFilePath();
                    File file1 = new File(fileName);
                    // Playback is wired only when the local file exists; otherwise the not-found
                    // texts are shown instead.
                    if (file1.exists()) {
                        currentVideoHolder.videoView.setVisibility(View.VISIBLE);
                        currentVideoHolder.fileExistContainer.setVisibility(View.VISIBLE);
                        currentVideoHolder.fileNotFoundContainer.setVisibility(View.GONE);
                        // Auto-start needs all three conditions. For example, with the current
                        // item at 3, a video page built for position 4 takes the else branch and
                        // shows the play button without a controller.
                        if (!currentVideoHolder.videoView.isPlaying() && autoPlayAllowed && position == viewPager.getCurrentItem()) {
                            // The background thumbnail is removed so the video frames are not
                            // hidden behind it.
                            currentVideoHolder.setThumbnail((String) null);
                            currentVideoHolder.videoView.setMediaController(mediaController);
                            currentVideoHolder.videoView.start();
                            autoPlayAllowed = false;
                        } else {
                            // Pages that do not auto-start get no controller, so its overlay
                            // cannot appear until the play button attaches one.
                            currentVideoHolder.videoView.setMediaController(null);
                            currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                        }
                        currentVideoHolder.setInfoVisible(false);
                        // The path is set on every playable page, whether or not it auto-started,
                        // so the play button can start it later.
                        currentVideoHolder.videoView.setVideoPath(fileName);
                        // The error listener updates the holder of this page, kept at the time
                        // the page is built. Returning true marks the error as handled, so VideoView
                        // shows no dialog of its own.
                        final VideoHolder pageHolder = currentVideoHolder;
                        pageHolder.videoView.setOnErrorListener((mediaPlayer, i, i1) -> {
                            // The map is created lazily on the first playback error.
                            // updateIconsForCurrentItem treats a null map and an empty map the
                            // same way.
                            if (errorMediaMap == null) {
                                errorMediaMap = new HashMap<>();
                            }
                            // Recording the failure lets updateIconsForCurrentItem apply the
                            // invalid-file state again when this page is selected later.
                            errorMediaMap.put(message.getMsgId(), false);
                            pageHolder.fileExistContainer.setVisibility(View.GONE);
                            pageHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                            pageHolder.notFoundTitle.setText(R.string.croped_file);
                            pageHolder.notFoundDescription.setText(R.string.croped_file_is_not_valid);
                            return true;
                        });
                        // The play and completion listeners exist only on pages whose file was
                        // found at build time.
                        currentVideoHolder.setPlayClickListener(message);
                        currentVideoHolder.setCompletionListener(message);
                    } else {
                        currentVideoHolder.fileExistContainer.setVisibility(View.GONE);
                        currentVideoHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                        currentVideoHolder.notFoundTitle.setText(R.string.file_not_found);
                        currentVideoHolder.notFoundDescription.setText(R.string.file_not_found_desc);
                    }
                }
                // The retry and cancel listeners are attached to every video page, including
                // failed and pending ones.
                currentVideoHolder.setInfoClickListener(message);
                currentVideoHolder.setCancelClickListener(message);
                currentVideoHolder.videoView.setOnTouchListener(touchListener);
                currentVideoHolder.videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

                holders.put(message.getMsgId(), currentVideoHolder);
                viewLayout.setTag(message.getMsgId());
                break;
        }

        // Has an effect only when this position is the pager's current item, so building
        // neighbouring pages leaves the title alone.
        updateActionBar(message, position);
        // A null view means the message type had no layout, and nothing is attached to the
        // container.
        if (viewLayout != null) {
            ((ViewPager) container).addView(viewLayout);
            // The drag and tap handlers are also set on the page root, so taps outside the media
            // view toggle the bars too.
            viewLayout.setOnTouchListener(touchListener);
            viewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                        bottomBar.setVisibility(View.GONE);
                    } else {
                        actionBar.show();
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // This root is the key object that isViewFromObject and destroyItem receive later.
        return viewLayout;
    }

    /**
     * Called by the owner when a page is selected, not by the pager itself. The icon update reads
     * viewPager.getCurrentItem, so the pager must already report the new position.
     */
    public void onPageSelected(int position) {
        ZangiMessage message = getMessage(position);
        updateActionBar(message, position);
        updateIconsForCurrentItem();
    }

    /**
     * Pauses a video on the current page and sets the icon visibility for that page. For a video,
     * a visible controller is hidden, and the video is paused with its play button restored when
     * it can pause. Otherwise, only a video that is playing is paused.
     */
    private void updateIconsForCurrentItem() {
        int position = viewPager.getCurrentItem();
        ZangiMessage message = getMessage(position);
        // A page that has not been built yet has no holder, and nothing changes.
        MediaHolder holder = holders.get(message.getMsgId());
        if (holder != null) {
            if (holder instanceof VideoHolder) {
                currentVideoHolder = (VideoHolder) holder;
                // This checks the latest controller, which is the one attached when playback was
                // started through the play button or auto-start.
                if (mediaController.isShowing()) {
                    mediaController.hide();
                    if (currentVideoHolder != null && currentVideoHolder.videoView.canPause()) {
                        currentVideoHolder.videoView.pause();
                        currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                        currentVideoHolder.videoView.setMediaController(null);
                    }
                } else {
                    if (currentVideoHolder.videoView.isPlaying()) {
                        currentVideoHolder.videoView.pause();
                        currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                        currentVideoHolder.videoView.setMediaController(null);
                    }
                }

                if (currentVideoHolder.fileNotFoundContainer != null && iconsListener != null) {
                    // With no recorded playback errors, icons simply follow whether the not-found
                    // container is visible.
                    if (errorMediaMap == null || errorMediaMap.isEmpty()) {
                        if (currentVideoHolder.fileNotFoundContainer.getVisibility() == View.VISIBLE) {
                            iconsListener.setIconsVisibility(false);
                        } else {
                            iconsListener.setIconsVisibility(true);
                        }
                        return;
                    }

                    // Once any error is recorded, a page with no entry returns here without
                    // changing icons. For example, with errors {A:false}, selecting page B leaves
                    // the icons as they were.
                    if (errorMediaMap.get(message.getMsgId()) == null || errorMediaMap.get(message.getMsgId())) {
                        return;
                    }
                    // A recorded failure puts the invalid-file state back on the page, which may
                    // have been rebuilt since the error, and hides the icons.
                    if (errorMediaMap.get(message.getMsgId()) == false) {
                        currentVideoHolder.fileExistContainer.setVisibility(View.GONE);
                        currentVideoHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                        currentVideoHolder.notFoundTitle.setText(R.string.croped_file);
                        currentVideoHolder.notFoundDescription.setText(R.string.croped_file_is_not_valid);
                        iconsListener.setIconsVisibility(false);
                    }
                }
            } else if (holder instanceof ImageHolder) {
                currentImageHolder = (ImageHolder) holder;
                // Icons are hidden for an image whose not-found container is showing and shown
                // otherwise.
                if (currentImageHolder.fileNotFoundContainer != null && iconsListener != null) {
                    if (currentImageHolder.fileNotFoundContainer.getVisibility() == View.VISIBLE) {
                        iconsListener.setIconsVisibility(false);
                    } else {
                        iconsListener.setIconsVisibility(true);
                    }
                }
            }
        }
    }

    /**
     * Returns null instead of throwing for an index outside the list or a null list; the exception
     * is only printed. createAnimationParams and stopVideo check for that null.
     */
    public ZangiMessage getMessage(int index) {
        ZangiMessage message = null;
        try {
            message = messages.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Only detaches the page view. Its holder stays in the map and can still receive progress and
     * failure calls.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        RelativeLayout layout = (RelativeLayout) object;
        ((ViewPager) container).removeView(layout);
    }

    /**
     * Must be set before any non-GIF image page is built.
     */
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Acts only if a page was built for this id. The message is read fresh from storage so the
     * failure text matches its current direction.
     */
    public void onMediaFailed(String msgId) {
        MediaHolder holder = holders.get(msgId);
        if (holder != null) {
            Logger.info("NEW_ANIM", "failedMedia TR");
            ZangiMessage message = NotificationHelper.getInstance().getMessageStorage().getMessageById(msgId);
            showFailed(message, holder);
        }
    }

    /**
     * Puts a holder into its failed state: it stops and hides the progress bar, hides the cancel
     * button and a video's play button, then shows the upload or download retry info.
     */
    private static void showFailed(ZangiMessage message, MediaHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressBar.stopAnimation();
        holder.cancelButton.setVisibility(View.GONE);
        if (holder instanceof VideoHolder) {
            VideoHolder videoHolder = (VideoHolder) holder;
            videoHolder.playButton.setVisibility(View.GONE);
        }
        holder.showTransferFailed(message.isIncoming());
    }

    /**
     * Public entry for progress by message id, and the same update the TransferListener applies.
     * Unknown ids are ignored.
     */
    public void setMediaProgress(final String msgId, final long progress) {
        MediaHolder holder = holders.get(msgId);
        if (holder != null) {
            Logger.info("NEW_ANIM", "setMediaProgress TR");
            updateProgress(holder, progress);
        }
    }

    /**
     * Builds the animation parameters from the current page's remote path: the GIF and thumbnail
     * paths are derived from it by Giphy, with zero sizes and fresh frame bounds. Returns null
     * when the current position has no message.
     */
    public GiphyResult createAnimationParams() {
        int curPos = viewPager.getCurrentItem();
        ZangiMessage message = getMessage(curPos);
        if (message == null) {
            return null;
        }
        String path = message.getFileRemotePath();
        String gifPath = Giphy.Companion.gifPath(message.getFileRemotePath());
        String thumbPath = Giphy.Companion.gifThumbPath(message.getFileRemotePath());
        GiphyResult result = new GiphyResult(path, gifPath, thumbPath, 0, 0, Frame.BoundsFactory.create());
        Logger.info("NEW_ANIM", "prepareMediaAnimation TR");
        return result;
    }

    /**
     * Starts whichever video holder was set last by page building or selection. A video page must
     * have been built before this is called.
     */
    public void playVideo() {
        currentVideoHolder.videoView.start();
        currentVideoHolder.playButton.setVisibility(View.GONE);
    }

    /**
     * Returns true only when the current page is a video and playback could be stopped. The stop
     * goes to the holder found by the lookup.
     */
    public boolean stopVideo() {
        int curPos = viewPager.getCurrentItem();
        ZangiMessage message = getMessage(curPos);
        if (message != null) {
            MediaHolder holder = holders.get(message.getMsgId());
            // A missing holder, or an image holder, fails this check and the method returns false.
            if (holder instanceof VideoHolder) {
                if (((VideoHolder) holder).videoView.canPause()) {
                    ((VideoHolder) holder).videoView.stopPlayback();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Forces the in-progress look on every call: the bar and cancel button are shown, the info
     * layout and play button are hidden. Each view is changed only when its state differs.
     */
    private static void updateProgress(MediaHolder holder, long progress) {
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (holder.infoLayout.getVisibility() != View.GONE) {
            holder.infoLayout.setVisibility(View.GONE);
        }
        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        if (holder instanceof VideoHolder) {
            VideoHolder videoHolder = (VideoHolder) holder;
            if (videoHolder.playButton.getVisibility() != View.GONE) {
                videoHolder.playButton.setVisibility(View.GONE);
            }
        }

        // Low values are raised to 5 so the bar never looks empty; for example, 0 shows as 5 and
        // 42 shows as 42. completeProgress uses 100 as the end value.
        if (progress > 5) {
            holder.progressBar.setProgress(progress);
        } else {
            holder.progressBar.setProgress(5);
        }
    }

    /**
     * Completes the bar, then rebuilds every page, so the finished page switches to its
     * file-present layout.
     */
    public void finishMediaProgress(String mediaid) {
        MediaHolder holder = holders.get(mediaid);
        if (holder != null) {
            Logger.info("NEW_ANIM", "finishMediaProgress TR");
            completeProgress(holder, FullscreenMediaAdapter.this);
            FullscreenMediaAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Sets progress to 100 and, when the bar's animation ends, hides the bar and cancel button and
     * shows a video's play button. The listener-count check means a second completion while the
     * first animation still runs adds no second listener and does not restart it.
     */
    private static void completeProgress(final MediaHolder holder, final FullscreenMediaAdapter mediaAdapter) {
        if (holder.progressBar.getListeners().size() == 0) {
            holder.progressBar.setProgress(100);
            holder.progressBar.addListener(new ProgressAnimationListener() {
                @Override
                public void onAnimationEnd(float r) {
                    super.onAnimationEnd(r);
                    // The listener removes itself first, so the bar's listener count returns to
                    // zero and a later completion can add a new one.
                    holder.progressBar.removeListener(this);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.cancelButton.setVisibility(View.GONE);
                    if (holder instanceof VideoHolder) {
                        VideoHolder videoHolder = (VideoHolder) holder;
                        videoHolder.playButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Handles a transfer start only when it is for the page on screen and that page is attached to
     * the pager. A new listener is stored on the holder, the transfer id is set on the message
     * before attaching, and the starting progress look is shown.
     */
    public void onFileTransferStarted(String msgId, int fileTransferId) {
        int curItem = viewPager.getCurrentItem();
        ZangiMessage message = getMessage(curItem);
        if (message != null && message.getMsgId().equals(msgId)) {
            View viewLayout = viewPager.findViewWithTag(msgId);
            if (viewLayout == null) {
                return;
            }
            MediaHolder holder = holders.get(msgId);
            holder.transferListener = createTransferListener(message, holder, FullscreenMediaAdapter.this, activity);
            message.setFileTransferId(fileTransferId);
            ZangiEngine.getInstance().getTransferService().attachMessage(message, holder.transferListener);
            showProgressStart(activity, message, holder);
        }
    }

    /**
     * Shows the same state as updateProgress at its lowest value of 5. The video check uses the
     * message type, so a video message must have a VideoHolder for the cast to hold.
     */
    private static void showProgressStart(Context context, ZangiMessage message, MediaHolder holder) {
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (holder.infoLayout.getVisibility() != View.GONE) {
            holder.infoLayout.setVisibility(View.GONE);
        }
        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        if (message.isVideoMessage()) {
            VideoHolder videoHolder = (VideoHolder) holder;
            if (videoHolder.playButton.getVisibility() != View.GONE) {
                videoHolder.playButton.setVisibility(View.GONE);
            }
        }
        holder.progressBar.setProgress(5);
    }

    /**
     * Each call makes a new listener bound to one message and one holder, so every attach has its
     * own callbacks.
     */
    private static TransferCallback createTransferListener(ZangiMessage message, MediaHolder holder, FullscreenMediaAdapter mediaAdapter, Activity activity) {
        return new TransferListener(activity, message, holder, mediaAdapter);
    }

    /**
     * Sets the action bar title for the page at pos, but only if it is the current item. Incoming
     * thumbnail messages, and incoming full messages still pending, get the photo or video preview
     * title; all other cases get an empty title. For example, an incoming pending video shows
     * video_prev, and an outgoing thumb_image shows "".
     */
    private void updateActionBar(ZangiMessage message, int pos) {
        if (viewPager.getCurrentItem() != pos) {
            return;
        }
        switch (message.getMessageType()) {
            case image:
                if (message != null && message.isIncoming() && message.getStatus() == MessageStatus.pending) {
                    activity.getSupportActionBar().setTitle(R.string.photo_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;

            case video:
                if (message != null && message.isIncoming() && message.getStatus() == MessageStatus.pending) {
                    activity.getSupportActionBar().setTitle(R.string.video_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;

            case thumb_image:
                if (message != null && message.isIncoming()) {
                    activity.getSupportActionBar().setTitle(R.string.photo_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;

            case thumb_video:
                if (message != null && message.isIncoming()) {
                    activity.getSupportActionBar().setTitle(R.string.video_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;

            default:
                activity.getSupportActionBar().setTitle("");
        }

    }

    /**
     * Returns the live map, not a copy, so callers see and affect the adapter's own entries.
     */
    public Map<String, MediaHolder> getHolders() {
        return holders;
    }

    /**
     * Returns the same list the adapter indexes, so changes made through it need
     * notifyDataSetChanged.
     */
    public List<ZangiMessage> getMessages() {
        return messages;
    }

    /**
     * Pages read this field only while they are built, so pages built before the call keep their
     * old listener.
     */
    public void setTouchListener(ImageDragTouchListener dragTouchListener) {
        this.touchListener = dragTouchListener;
    }

    /**
     * Views shared by image and video pages: the retry info with its icon and text, the cancel
     * button and the circular progress bar. mediaId is what TransferListener compares against, to
     * ignore callbacks meant for another message.
     */
    public class MediaHolder {
        String mediaId = "";
        LinearLayout infoLayout;
        ImageView infoIcon;
        TextView infoText;
        ImageView cancelButton;
        CircularProgressBar progressBar;
        /**
         * Assigned only in onFileTransferStarted; listeners attached during page building are not
         * stored here.
         */
        public TransferCallback transferListener;

        public MediaHolder(View viewLayout, String msgId) {
            infoLayout = (LinearLayout) viewLayout.findViewById(R.id.media_info_layout);
            infoIcon = (ImageView) viewLayout.findViewById(R.id.media_info_icon);
            infoText = (TextView) viewLayout.findViewById(R.id.media_info_text);
            cancelButton = (ImageView) viewLayout.findViewById(R.id.media_cancel_button);
            progressBar = (CircularProgressBar) viewLayout.findViewById(R.id.media_progress_bar);
            mediaId = msgId;
        }

        public String getMediaId() {
            return mediaId;
        }

        /**
         * Changes the info layout only when its visibility actually differs.
         */
        public void setInfoVisible(boolean visible) {
            if (visible) {
                if (infoLayout.getVisibility() != View.VISIBLE) {
                    infoLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoLayout.getVisibility() != View.GONE) {
                    infoLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Incoming messages get the download icon and download-retry text, outgoing ones the
         * upload variants. Either way the info layout is made visible.
         */
        public void showTransferFailed(boolean incoming) {
            if (incoming) {
                infoIcon.setImageResource(R.drawable.download_full_media_button);
                infoText.setText(R.string.down_failed_retry);
            } else {
                infoIcon.setImageResource(R.drawable.upload_full_media_button);
                infoText.setText(R.string.upl_failed_retry);
            }
            setInfoVisible(true);
        }

        /**
         * Always uses the download icon and the low-data retry text.
         */
        public void showLowDataFailed() {
            infoIcon.setImageResource(R.drawable.download_full_media_button);
            infoText.setText(R.string.down_lowdata_retry);
            setInfoVisible(true);
        }

        /**
         * A refused cancel leaves everything as it was. A successful one marks the message failed,
         * saves it, then shows the failed state on this holder.
         */
        public void setCancelClickListener(final ZangiMessage message) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean result = FileTransferManager.INSTANCE.cancelTransfer(message);
                    if (result) {
                        message.setTransferStatus(MessageTransferStatus.transferFailed);
                        NotificationHelper.getInstance().getMessageStorage().updateMessage(message);
                        showFailed(message, MediaHolder.this);
                    }
                }
            });
        }

        /**
         * For an incoming message the tap downloads the file again. For an outgoing one it passes
         * the message, its chat and its recipient to the messaging service's updateMessage.
         */
        public void setInfoClickListener(final ZangiMessage message) {
            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.isIncoming()) {
                        FileTransferManager.INSTANCE.downloadFile(message);
                    } else {
                        NotificationHelper.getInstance().getMessagingService().updateMessage(message, message.getChat(), message.getTo());
                    }
                }
            });
        }
    }

    /**
     * The plain ImageView shows GIFs and the zoomable view shows other images; both sit inside the
     * file-exists container.
     */
    public class ImageHolder extends MediaHolder {
        ImageView imageView;
        TouchImageView touchImageView;
        private RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;

        public ImageHolder(View viewLayout, String msgId) {
            super(viewLayout, msgId);
            imageView = (ImageView) viewLayout.findViewById(R.id.imgDisplay);
            touchImageView = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay_touch);
            fileExistContainer = (RelativeLayout) viewLayout.findViewById(R.id.file_exist_container);
            fileNotFoundContainer = (LinearLayout) viewLayout.findViewById(R.id.file_not_found_container);
        }

        /**
         * Behaves exactly as the base class.
         */
        @Override
        public void showTransferFailed(boolean incoming) {
            super.showTransferFailed(incoming);
        }

        @Override
        public void showLowDataFailed() {
            super.showLowDataFailed();
        }
    }

    /**
     * Adds the video view, the play button and the not-found texts, which are rewritten for
     * missing or invalid files.
     */
    public class VideoHolder extends MediaHolder {
        VideoView videoView;
        Button playButton;
        private RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;
        private TextView notFoundTitle;
        private TextView notFoundDescription;

        public VideoHolder(View viewLayout, String msgId) {
            super(viewLayout, msgId);
            videoView = (VideoView) viewLayout.findViewById(R.id.video_view_id);
            playButton = (Button) viewLayout.findViewById(R.id.play_button_video_view);
            fileExistContainer = (RelativeLayout) viewLayout.findViewById(R.id.file_exist_container);
            fileNotFoundContainer = (LinearLayout) viewLayout.findViewById(R.id.file_not_found_container);
            notFoundTitle = (TextView) viewLayout.findViewById(R.id.tv_file_not_found);
            notFoundDescription = (TextView) viewLayout.findViewById(R.id.tv_file_not_found_description);
        }

        /**
         * The play button is hidden so a failed video cannot be started from its retry state.
         */
        @Override
        public void showTransferFailed(boolean incoming) {
            playButton.setVisibility(View.GONE);
            super.showTransferFailed(incoming);
        }

        @Override
        public void showLowDataFailed() {
            playButton.setVisibility(View.GONE);
            super.showLowDataFailed();
        }

        /**
         * Tap to play: clears the thumbnail background, attaches the adapter's latest controller,
         * hides the button and starts playback. If the message's file is gone, the path is rebuilt
         * as the auto-save folder plus message id plus extension. For example, id m1 with no
         * extension on a video gives folder + "m1.mp4".
         */
        public void setPlayClickListener(final ZangiMessage message) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setThumbnail((String) null);
                    videoView.setMediaController(mediaController);
                    playButton.setVisibility(View.GONE);
                    File f = new File(message.getFilePath());
                    if (f.exists() == false) {
                        String ext = message.getExt();
                        if (TextUtils.isEmpty(ext)) {
                            if (message.isVideoMessage()) {
                                ext = ".mp4";
                            } else {
                                ext = ".jpg";
                            }
                        }
                        String transferedFilePath = ImageFileUtils.getAutoSaveFolder() + message.getMsgId() + ext;
                        videoView.setVideoPath(transferedFilePath);
                    }
                    videoView.start();
                }
            };
            playButton.setOnClickListener(listener);
        }

        /**
         * When playback ends, the thumbnail background comes back, the controller is detached and
         * the play button is shown again.
         */
        public void setCompletionListener(final ZangiMessage message) {
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // setThumbnail hides the play button, so it has to run before the play button
                    // is shown on the next line.
                    setThumbnail(message.getThumbPath());
                    videoView.setMediaController(null);
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Takes an image file path: BitmapDrawable decodes it for the background, and null clears
         * the background. The play button is always hidden here, so callers show it afterwards if
         * needed.
         */
        public void setThumbnail(String thumbnail) {
            playButton.setVisibility(View.GONE);
            if (thumbnail != null) {
                // setBackground exists from API 16; older versions use the older setter with the
                // same effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(new BitmapDrawable(MainApplication.Companion.getMainContext().getResources(), thumbnail));
                } else {
                    videoView.setBackgroundDrawable(new BitmapDrawable(thumbnail));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }
            }
            // Making the view visible is posted to its queue, so it runs after the current
            // UI-thread work.
            videoView.post(new Runnable() {
                public void run() {
                    videoView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Receives transfer callbacks for one message and one holder, and does its UI work through
     * runOnUiThread. Each posted action first checks, ignoring case, that the holder still belongs
     * to the message.
     */
    static class TransferListener implements TransferCallback {

        final Activity activity;
        final ZangiMessage message;
        final MediaHolder holder;
        final FullscreenMediaAdapter adapter;

        TransferListener(Activity activity, ZangiMessage message, MediaHolder holder, FullscreenMediaAdapter adapter) {
            this.activity = activity;
            this.message = message;
            this.holder = holder;
            this.adapter = adapter;
        }

        @Override
        public void onProgress(int fileTransferId, final long progress) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMediaId())) {
                        Logger.info("NEW_ANIM", "setMediaProgress TR");
                        FullscreenMediaAdapter.updateProgress(holder, progress);
                    }
                }
            });
        }

        @Override
        public void onStart(int fileTransferId) {
            Logger.info("NEW_ANIM", "prepareMediaAnimation TR");
        }

        /**
         * Completes the bar and then rebuilds every page through the adapter, the same steps as
         * finishMediaProgress.
         */
        class FinishProgressRunnable implements Runnable {
            final TransferListener listener;

            FinishProgressRunnable(TransferListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                if (listener.message.getMsgId().equalsIgnoreCase(holder.getMediaId())) {
                    Logger.info("NEW_ANIM", "finishMediaProgress TR");
                    FullscreenMediaAdapter.completeProgress(listener.holder, adapter);
                    listener.adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * The finished file path is not used; rebuilding the pages reads the path from the
         * message.
         */
        @Override
        public void onComplete(int fileTransferId, String filePath) {
            activity.runOnUiThread(new FinishProgressRunnable(TransferListener.this));
        }

        /**
         * Shows the failed state through the same helper as onMediaFailed, using this listener's
         * own message.
         */
        class FailedRunnable implements Runnable {
            final TransferListener listener;

            FailedRunnable(TransferListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                if (listener.message.getMsgId().equalsIgnoreCase(holder.getMediaId())) {
                    Logger.info("NEW_ANIM", "failedMedia TR");
                    FullscreenMediaAdapter.showFailed(listener.message, listener.holder);
                }
            }
        }

        /**
         * A cancelled transfer gets the failed look, so its retry info appears.
         */
        @Override
        public void onCancel(int fileTransferId) {
            activity.runOnUiThread(new FailedRunnable(TransferListener.this));
        }

        /**
         * Does nothing.
         */
        @Override
        public void onStop() {

        }
    }

    /**
     * Told to hide icons when the current page shows its not-found or invalid-file state, and to
     * show them otherwise.
     */
    public interface IconsVisibilityListener {
        void setIconsVisibility(boolean visible);
    }
}
