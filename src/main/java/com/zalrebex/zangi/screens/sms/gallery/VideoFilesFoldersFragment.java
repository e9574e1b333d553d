/*
 * Lists video albums in a grid and opens an album's videos when a tile is tapped. loadAlbums
 * fetches the albums on a background thread, replaces the albums list, and posts
 * VideoFoldersUpdater to the UI thread. A tap at position i passes album i's videos to the
 * GalleryCallback, which shows the VIDEO_THUMBNAILS screen. onResume registers an update listener
 * with the callback, or finishes the activity when no callback was set through setListener, and
 * onPause unregisters it.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.adapter.VideoFilesFoldersAdapter;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryUpdateListener;
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryExtraKey;
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryScreen;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class VideoFilesFoldersFragment extends BaseCallScreenFragment {
    private static final String TAG = VideoFilesFoldersFragment.class.getCanonicalName();
    VideoFilesFoldersAdapter adapter;
    /**
     * Reassigned whole from the loader thread and read on the UI thread by the click handler,
     * which indexes it by grid position.
     */
    ArrayList<AlbumEntry> albums = new ArrayList<>();
    GridView videoGrid;
    private GalleryCallback listener;
    /**
     * The same instance is registered in onResume and unregistered in onPause, so the unregister
     * call matches the registration.
     */
    private GalleryUpdateListener updateListener = new GalleryUpdateListener() {
        @Override
        public void onUpdate(Object obj, boolean z) {
        }
    };
    RelativeLayout progressBar;

    /**
     * Parcelable album holding an id, a name, a cover video and the album's videos.
     */
    public static class AlbumEntry implements Parcelable {
        public static final Creator<AlbumEntry> CREATOR = new Creator<AlbumEntry>() {
            public AlbumEntry createFromParcel(Parcel parcel) {
                return new AlbumEntry(parcel);
            }

            public AlbumEntry[] newArray(int i) {
                return new AlbumEntry[i];
            }
        };
        public VideoEntry cover;
        public int id;
        public String name;
        public ArrayList<VideoEntry> videos = new ArrayList<>();

        public int describeContents() {
            return 0;
        }

        /**
         * The video list starts empty and is filled through addVideo.
         */
        public AlbumEntry(int i, String str, VideoEntry videoEntry) {
            this.id = i;
            this.name = str;
            this.cover = videoEntry;
        }

        /**
         * Sorts in place, newest dateTaken first, and returns the same list. For example, dates
         * 100, 300 and 200 become 300, 200, 100. Comparing instead of subtracting avoids overflow
         * when casting a long difference to int.
         */
        public ArrayList<VideoEntry> getSortedVideos() {
            Collections.sort(this.videos, new Comparator<VideoEntry>() {
                public int compare(VideoEntry videoEntry, VideoEntry videoEntry2) {
                    long j = videoEntry.dateTaken;
                    long j2 = videoEntry2.dateTaken;
                    if (j > j2) {
                        return -1;
                    }
                    return j < j2 ? 1 : 0;
                }
            });
            return this.videos;
        }

        /**
         * The write order (id, name, cover, videos) must match the read order in the Parcel
         * constructor.
         */
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.id);
            parcel.writeString(this.name);
            parcel.writeParcelable(this.cover, i);
            parcel.writeTypedList(this.videos);
        }

        public void addVideo(VideoEntry videoEntry) {
            this.videos.add(videoEntry);
        }

        /**
         * Reads fields in the order writeToParcel wrote them, and replaces the initial empty list
         * with the one read from the parcel.
         */
        protected AlbumEntry(Parcel parcel) {
            this.id = parcel.readInt();
            this.name = parcel.readString();
            this.cover = (VideoEntry) parcel.readParcelable(VideoEntry.class.getClassLoader());
            this.videos = parcel.createTypedArrayList(VideoEntry.CREATOR);
        }
    }

    /**
     * Returns whatever was passed to setListener, which may be null.
     */
    public GalleryCallback startTakePhoto() {
        return this.listener;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with a null root, so the layout's own root parameters are not resolved against
        // a container. The albums are reloaded each time the view is created.
        View inflate = layoutInflater.inflate(R.layout.video_files_folders_fragment, null);
        this.videoGrid = (GridView) inflate.findViewById(R.id.video_grid);
        this.progressBar = (RelativeLayout) inflate.findViewById(R.id.progress_bar_rel);
        RelativeLayout selectionInfoContainer = (RelativeLayout) inflate.findViewById(R.id.selection_info_text_container);
        this.videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                if (VideoFilesFoldersFragment.this.startTakePhoto() != null) {
                    // The album's list is passed as stored, not the result of getSortedVideos.
                    ArrayList<VideoEntry> arrayList = VideoFilesFoldersFragment.this.albums.get(i).videos;
                    HashMap<GalleryExtraKey, Object> hashMap = new HashMap<>();
                    hashMap.put(GalleryExtraKey.VIDEOS, arrayList);
                    VideoFilesFoldersFragment.this.startTakePhoto().show(GalleryScreen.VIDEO_THUMBNAILS, hashMap);
                }
            }
        });
        loadAlbums();
        return inflate;
    }

    public void onPause() {
        super.onPause();
        if (startTakePhoto() != null) {
            startTakePhoto().unregisterUpdateEvent(this.updateListener);
        }
    }

    /**
     * Without a callback the screen cannot open any album, so the host activity is finished. When
     * the fragment is not attached to an activity, nothing happens.
     */
    public void onResume() {
        super.onResume();
        if (startTakePhoto() != null) {
            startTakePhoto().registerUpdateEvent(this.updateListener);

        } else if (getActivity() != null) {
            getActivity().finish();
        }

    }

    public void loadAlbums() {
        // A new thread starts on every call. If the fragment has lost its activity, the albums are
        // still replaced but no UI update is posted.
        new Thread(() -> {

            this.albums = GalleryMediaLoader.getInstance().loadVideoAlbums();
            if (VideoFilesFoldersFragment.this.getActivity() != null) {
                VideoFilesFoldersFragment.this.getActivity().runOnUiThread(new VideoFoldersUpdater(this));
            }
        }).start();
    }

    public void setListener(GalleryCallback galleryCallback) {
        this.listener = galleryCallback;
    }
}
