/*
 * Shows a VideoFilesFoldersFragment's loaded albums. It sets a new adapter over fragment.albums on
 * the grid, stores that adapter back in the fragment, hides the progress bar and shows the grid.
 * It changes views, so it must run on the UI thread.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.view.View;

import com.zalrebex.zangi.adapter.VideoFilesFoldersAdapter;

class VideoFoldersUpdater implements Runnable {
    final VideoFilesFoldersFragment fragment;

    VideoFoldersUpdater(VideoFilesFoldersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.videoGrid.setAdapter(fragment.adapter = new VideoFilesFoldersAdapter(fragment.getActivity(), fragment.albums));
        fragment.progressBar.setVisibility(View.GONE);
        fragment.videoGrid.setVisibility(View.VISIBLE);
    }
}
