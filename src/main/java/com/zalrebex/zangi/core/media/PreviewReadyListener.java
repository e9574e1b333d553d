/*
 * Callback the preview view invokes once its camera preview has started.
 */
package com.zalrebex.zangi.core.media;

public interface PreviewReadyListener {
    public void onPreviewReady();
}
