/*
 * Single-method callback through which a finished Bitmap is handed to its listener.
 */
package com.zalrebex.zangi.callbacks;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap);
}
