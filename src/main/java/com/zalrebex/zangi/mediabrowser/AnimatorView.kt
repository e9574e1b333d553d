/*
 * Bundles a thumbnail's bitmap, view, bounds and id for the transition animations.
 */
package com.zalrebex.zangi.mediabrowser

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View

data class AnimatorView(val bitmap: Bitmap?, val view: View?, val bounds: Rect?, val dpId: Long)
