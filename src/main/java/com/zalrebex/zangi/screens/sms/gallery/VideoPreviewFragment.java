/*
 * Previews one video and sends it with an optional caption. Call setTransferModel before the view
 * is created, because onCreateView reads the model's video URL to prepare playback. prepareVideo
 * shows a thumbnail as the VideoView background until play is pressed, then puts it back along
 * with the play button when playback ends. The send menu item stores the trimmed caption on the
 * model and creates the message and sends the file. It then clears GalleryTransferManager's models
 * and finishes the activity.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback;
import com.zalrebex.zangi.screens.utils.ImageLoader;

public class VideoPreviewFragment extends BaseCallScreenFragment {

    private VideoView videoView;
    private Button playButton;
    private MediaController mediaController;
    private VideoTransferModel transferModel;
    private EditText captionInput;
    private GalleryCallback host;

    /**
     * With a model, the thumbnail is looked up in this order: the ImageLoader cache keyed by video
     * URL, then the media store thumbnail for the model's gallery id, then a frame decoded from
     * videoUrl. Without a model, only the last source is tried.
     */
    private void prepareVideo(String videoUrl) {
        mediaController = new MediaController(getActivity());
        Bitmap bitmap = null;
        Drawable drawable = null;
        if (transferModel != null) {
            bitmap = ImageLoader.getCache().getBitmapFromCache(transferModel.getVideoUrl());
            if (bitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), transferModel.getGalleryId(), MediaStore.Images.Thumbnails.MINI_KIND, options);
            }
            if (bitmap == null) {
                bitmap = ThumbnailUtils.createVideoThumbnail(videoUrl, MediaStore.Video.Thumbnails.MINI_KIND);
            }
        } else {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoUrl, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        // The drawable is built even when every thumbnail source returned null.
        drawable = new BitmapDrawable(getResources(), bitmap);
        // setBackground exists only from API 16; older versions use setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= 16) {
            videoView.setBackground(drawable);
        } else
            videoView.setBackgroundDrawable(drawable);
        // Captured for the completion listener, so the same thumbnail comes back when playback
        // ends.
        final Drawable finalDrawable = drawable;
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (Build.VERSION.SDK_INT >= 16) {
                    videoView.setBackground(finalDrawable);
                } else
                    videoView.setBackgroundDrawable(finalDrawable);
                // Removing the controller when playback ends hides the playback bar until play is
                // pressed again, which attaches it once more.
                videoView.setMediaController(null);
                playButton.setVisibility(View.VISIBLE);
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

            }
        });
        videoView.setVideoPath(videoUrl);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The thumbnail background is cleared first, because a background on a VideoView
                // is drawn over the playing video.
                if (Build.VERSION.SDK_INT >= 16)
                    videoView.setBackground(null);
                else
                    videoView.setBackgroundDrawable(null);
                videoView.setMediaController(mediaController);
                playButton.setVisibility(View.GONE);
                videoView.start();
            }
        });

        // Nothing is playing yet right after setVideoPath, so this normally shows the play button.
        if (!videoView.isPlaying()) {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    public GalleryCallback startTakePhoto() {
        return host;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery_send_file_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_preview_fragment, null);
        // Needed so that onCreateOptionsMenu is called and the send item is added.
        setHasOptionsMenu(true);
        videoView = (VideoView) view.findViewById(R.id.picker_video_view);
        playButton = (Button) view.findViewById(R.id.play_button_video_view);
        captionInput = (EditText) view.findViewById(R.id.video_desc);

        prepareVideo(transferModel.getVideoUrl());
        if (startTakePhoto() != null) {
            startTakePhoto().setActionBarTitle(R.string.selected_file);
            // Hides the bottom selection view while a single file is being previewed.
            startTakePhoto().setBottomSelectionViewVisibility(false);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item) {
            // The caption is trimmed, so input made only of whitespace becomes an empty caption.
            transferModel.setCaption(captionInput.getText().toString().trim());
            transferModel.createMessageToDBAndSendFile();
            // Clears every pending transfer model once this one is sent, so no earlier selection
            // stays queued.
            GalleryTransferManager.INSTANCE.getAllModels().clear();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        // Every item is passed on to super, including after a send.
        return super.onOptionsItemSelected(item);
    }

    public void setTransferModel(VideoTransferModel model) {
        transferModel = model;
    }

    public void setHost(GalleryCallback host) {
        this.host = host;
    }
}
