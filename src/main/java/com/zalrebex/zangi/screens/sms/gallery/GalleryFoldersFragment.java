/*
 * Shows a grid of photo albums and opens an album's photos when one is tapped. On start it loads
 * albums from GalleryMediaLoader's data source on a background thread. It then moves to the UI
 * thread, swaps in the new list, builds an adapter for the grid, hides the progress layout and
 * shows the grid. A tap takes the album at that position and passes its photos to the host under
 * GalleryExtraKey.PHOTOS to show the thumbnails screen. Call setHost before views are created, or
 * taps and the bottom-selection toggle do nothing.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.adapter.GalleryFoldersAdapter;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryDataSource;
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryExtraKey;
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryScreen;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryFoldersFragment extends BaseCallScreenFragment {
    private static final String TAG = GalleryFoldersFragment.class.getCanonicalName();
    private GalleryFoldersAdapter adapter;
    /**
     * Each load replaces this list rather than adding to it, and grid positions index straight
     * into it.
     */
    private ArrayList<AlbumEntry> albums = new ArrayList<>();
    /**
     * Set by setHost; every use in this class checks it for null first.
     */
    private GalleryCallback host;
    private GridView albumGrid;
    private RelativeLayout progressLayout;

    public GalleryFoldersFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.gallery_folders_fragment_layout, null);
        RelativeLayout bottomSelection = (RelativeLayout) v.findViewById(R.id.selection_info);
        albumGrid = (GridView) v.findViewById(R.id.media_grid);
        progressLayout = (RelativeLayout) v.findViewById(R.id.progress_bar_rel);
        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position can index albums directly because the adapter was built over this
                // same list.
                if (startTakePhoto() != null) {
                    ArrayList<PhotoEntry> photos = albums.get(position).photos;

                    HashMap<GalleryExtraKey, Object> extras = new HashMap<GalleryExtraKey, Object>();
                    extras.put(GalleryExtraKey.PHOTOS, photos);
                    startTakePhoto().show(GalleryScreen.IMAGE_THUMBNAILS, extras);
                }
            }
        });
        if (startTakePhoto() != null) {
            startTakePhoto().setBottomSelectionViewVisibility(true);
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads again on every start, so coming back to the screen picks up albums that were added
        // since the last load.
        startRecordVideo();
    }

    public void startRecordVideo() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                GalleryDataSource gallery = GalleryMediaLoader.getDataSource();
                final ArrayList<AlbumEntry> loadedAlbums = gallery.getAlbums();
                // The fragment may have been detached while the load ran. With no activity there
                // is no UI thread to post to, so the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh adapter is built each load rather than updating the old one,
                        // since albums is replaced by a new list here.
                        albums = loadedAlbums;
                        albumGrid.setAdapter(adapter = new GalleryFoldersAdapter(getActivity(), albums));
                        progressLayout.setVisibility(View.GONE);
                        albumGrid.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();

    }

    /**
     * Returns the host given to setHost, or null if it has not been set.
     */
    public GalleryCallback startTakePhoto() {
        return host;
    }

    public void setHost(GalleryCallback host) {
        this.host = host;
    }

}
