package com.zalrebex.zangi.core.model.sms.links.interfaces;

import android.graphics.Bitmap;

import com.zalrebex.zangi.core.model.sms.links.MessageLink;

/**
 * Gets a link once its preview was fetched, with the preview image (or null).
 */
public interface FetchURICallback {
    /**
     * Implementations must accept a null bitmap; the link is passed either way.
     */
    void callback(MessageLink link, Bitmap bitmap);
}
