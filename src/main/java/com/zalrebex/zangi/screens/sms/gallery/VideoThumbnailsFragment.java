/*
 * Shows one album's videos in a grid, newest first, and lets taps toggle each video in the host's
 * selection. setVideos sorts the list by dateTaken, newest first, and must run before
 * onCreateView, which builds the adapter over that list. A tap on a video whose file exists adds
 * it if its id is not yet in the host's selection, and removes it otherwise. In pick mode, adding
 * a video also jumps to the send-file screen. While resumed, the fragment listens for host updates
 * and refreshes the matching adapter item.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.VideoFilesThumbnailsAdapter;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryUpdateListener;
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryExtraKey;
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryScreen;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class VideoThumbnailsFragment extends BaseCallScreenFragment {

    /**
     * Sorted in place by setVideos; grid positions index this same list.
     */
    private ArrayList<VideoEntry> videos;
    private VideoFilesThumbnailsAdapter adapter;
    private static final String TAG = VideoThumbnailsFragment.class.getCanonicalName();
    private GalleryCallback host;
    private GridView gridView;

    /**
     * When true, choosing a video opens the send screen at once, and the title shows select_file
     * instead of the gallery title.
     */
    boolean pickMode = false;

    public VideoThumbnailsFragment() {
        setScreenType(BaseCallScreenFragment.ScreenType.VIDEO_THUMBNAIL_GALLERRY_FRAGMENT);
        setPendingNumber(TAG);
    }

    public void setVideos(ArrayList<VideoEntry> videos) {
        Collections.sort(videos, new Comparator<VideoEntry>() {
            @Override
            public int compare(VideoEntry videoEntry, VideoEntry videoEntry1) {
                // Example: a dateTaken of 200 sorts before 100, so the newest comes first. Equal
                // dates compare as 0 and keep their order, because Collections.sort is stable.
                return videoEntry.dateTaken > videoEntry1.dateTaken ? -1 : videoEntry.dateTaken < videoEntry1.dateTaken ? 1 : 0;
            }
        });
        this.videos = videos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_albums_layout, null);
        gridView = (GridView) view.findViewById(R.id.video_items_tumbnails_grid);
        adapter = new VideoFilesThumbnailsAdapter(MainApplication.Companion.getMainContext(), videos, startTakePhoto(), gridView);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a video whose file still exists on disk can be toggled. A missing file, or
                // having no host, shows the not-supported toast instead.
                File videoFile = new File(videos.get(position).path);
                if (startTakePhoto() != null && videoFile.exists()) {
                    VideoEntry videoEntry = adapter.getItem(position);
                    GalleryCallback handler = startTakePhoto();
                    if (handler != null) {
                        HashMap<GalleryExtraKey, Object> extras = new HashMap<>();
                        extras.put(GalleryExtraKey.VIDEO_ITEM, videos.get(position));
                        // a video counts as selected when its id appears in the serialized selection
                        Gson gson = new Gson();
                        String json = gson.toJson(startTakePhoto().getSelectedVideos());
                        // Matches on the JSON text, so the id must be followed by a field or
                        // object delimiter.
                        String vId = "\"videoId\":" + String.valueOf(videoEntry.videoId);
                        // Example: for videoId 42 the search is for "videoId":42 followed by a
                        // comma or a closing brace, so a selected video with id 420 does not count
                        // as a match for 42.
                        if (!json.contains(vId + ",") && !json.contains(vId + "}")) {
                            startTakePhoto().addSelectedVideo(videoEntry, pickMode);
                            if (pickMode) {
                                // In pick mode a single tap both selects the video and moves on to
                                // the send screen.
                                startTakePhoto().show(GalleryScreen.SEND_FILE, null);
                            }
                        } else {
                            // A second tap on a selected video removes it, so repeated taps toggle
                            // the selection.
                            startTakePhoto().removeSelectedVideo(videoEntry);
                        }
                    }
                } else {
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, getString(R.string.not_supported_image), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        if (startTakePhoto() != null) {
            if (pickMode) {
                startTakePhoto().setActionBarTitle(R.string.select_file);
            } else {
                startTakePhoto().setActionBarTitle(R.string.gallery_activity_title);
            }
        }
        return view;
    }

    public void setHost(GalleryCallback host) {
        this.host = host;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so the listener is registered only between resume and pause.
        startTakePhoto().unregisterUpdateEvent(updateListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        startTakePhoto().registerUpdateEvent(updateListener);
    }

    /**
     * The host passes in the changed element; it is cast to VideoEntry and updated in the adapter.
     */
    private GalleryUpdateListener updateListener = new GalleryUpdateListener() {

        @Override
        public void onUpdate(Object element, boolean isSingle) {
            adapter.updateItem((VideoEntry) element);
        }
    };

    /**
     * Returns the host given to setHost, or null if it has not been set.
     */
    public GalleryCallback startTakePhoto() {
        return host;
    }
}
