/*
 * Waits for a permission request's result and opens the chat background chooser on its
 * SettingsFragment, but only when every requested permission was granted.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.util.Pair;

import com.zalrebex.zangi.core.utils.PermissionHelper;

import java.util.ArrayList;

class ChatBackgroundCallback implements PermissionHelper.PermissionCallback {
    final SettingsFragment settingsFragment;

    ChatBackgroundCallback(SettingsFragment fragmen) {
        this.settingsFragment = fragmen;
    }

    @Override
    public void onResult(ArrayList<Pair<String, Boolean>> result, boolean allGranted) {
        // When any permission is denied, nothing is done.
        if (allGranted) {
            settingsFragment.startRecordVideo();
        }
    }
}
