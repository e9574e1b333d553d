/*
 * Callbacks for a nullable bitmap: alone, with a position, or with its profile model. All three
 * default to doing nothing.
 */
package com.zalrebex.zangi.listener

import android.graphics.Bitmap
import com.zalrebex.zangi.socios.components.ProfileModel

interface BitmapListener {
    fun onBitmapReady(bitmap: Bitmap?) {}
    fun onBitmapIndexed(bitmap: Bitmap?, position: Int) {}
    fun onBitmapReadyForModel(bitmap: Bitmap?, itemModel: ProfileModel) {}
}
