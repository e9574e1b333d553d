/*
 * Decodes the image file at a given path into a Bitmap for ImageLoader, casting the incoming data
 * to a path string.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zalrebex.zangi.screens.utils.ImageLoader

class BitmapFileLoader(context: Context, imageContext: Context, adjustViewBounds: Boolean) : ImageLoader(imageContext, adjustViewBounds) {

    override fun processBitmap(data: Any): Bitmap? {
        val imageUrl = data as String?
        return BitmapFactory.decodeFile(imageUrl)
    }
}
