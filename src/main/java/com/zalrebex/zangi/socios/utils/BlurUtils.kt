package com.zalrebex.zangi.socios.utils

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/**
 * Scale and radius are shared by every caller. A value set through the setters applies to all
 * later blurs.
 */
object BlurUtils {

    // The blur scale is the scale the original image will be resized to before applying the blur
    private var blurScale = 0.4f

    // Radius passed to the blur script for the downscaled image
    private var blurRadius = 7.5f

    fun setBitmapScale(scale: Float) {
        blurScale = scale
    }

    fun setBlurRadius(radius: Float) {
        blurRadius = radius
    }

    /**
     * Returns a new bitmap at the reduced size and leaves the input untouched. For example,
     * 1000x500 at scale 0.4 gives a 400x200 result.
     */
    fun blur(context: Context?, image: Bitmap): Bitmap {

        // If a side rounds to 0, createScaledBitmap throws. This happens with a 1 px side at scale
        // 0.4.
        val width = Math.round(image.width * blurScale)
        val height = Math.round(image.height * blurScale)

        // No filtering is used while scaling; the blur that follows smooths the result anyway.
        val inputBitmap = Bitmap.createScaledBitmap(image, width, height, false)
        val outputBitmap = Bitmap.createBitmap(inputBitmap)

        val rs = RenderScript.create(context)
        // U8_4 is four 8-bit channels per pixel, the layout both bitmap allocations must have.
        val theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        val tmpIn = Allocation.createFromBitmap(rs, inputBitmap)
        val tmpOut = Allocation.createFromBitmap(rs, outputBitmap)
        // The blur script accepts radii only above 0 and up to 25. Blurring the downscaled copy
        // spreads the blur further relative to the original.
        theIntrinsic.setRadius(blurRadius)
        theIntrinsic.setInput(tmpIn)
        theIntrinsic.forEach(tmpOut)
        // The output bitmap was only a same-size copy of the input. Here its pixels are replaced
        // by the blurred result.
        tmpOut.copyTo(outputBitmap)
        // Each call creates and releases its own RenderScript context and objects; nothing is kept
        // between calls.
        tmpIn.destroy()
        tmpOut.destroy()
        theIntrinsic.destroy()
        rs.destroy()
        return outputBitmap
    }

    /** The blurred copy of the image, as [blur] makes it. */
    fun blurBitmap(context: Context?, image: Bitmap): Bitmap = blur(context, image)
}
