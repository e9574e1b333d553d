package com.zalrebex.zangi.utils;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One link preview being fetched for a message: the link (label), the message key it is stored
 * under, the page's texts as LinkPreviewManager hands them on, and the preview image once loaded.
 */
public class ImageRequest {
    /** The link that was found in the text. */
    public String label;
    /** The message id the preview belongs to (also its image file's name). */
    public String key;
    /** Whether the text's first link is one that gets a preview (or a tel:/mailto: link). */
    public boolean cacheable;
    /**
     * An AtomicBoolean, so a compareAndSet from false to true succeeds for only one thread at a
     * time.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean(false);
    /** The page's description, title and canonical address (stored as such on the message). */
    public String url;
    public String thumbUrl;
    public String fileName;
    /** The link is a video page. */
    public boolean enabled;
    /** Set when the page had no usable image. */
    public String localPath;
    public Bitmap bitmap;
    public Object tag;
    public Function1<ImageRequest, Unit> callback;

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
