/*
 * Declares the host operations that the drag listener and transition animator delegate to: preview
 * image, snapshot, root view, thumbnail lookup, and background, toolbar and pager visibility.
 */
package com.zalrebex.zangi.mediabrowser

import android.graphics.Bitmap
import android.view.View

interface ViewAnimationCallback {

    fun getInitialScale(): Float
    fun getPreviewImage(): RoundImageView
    fun setBackgroundAlpha(alpha: Float)
    fun animateBackgroundAlpha(fromAlpha: Float, toAlpha: Float, animationDuration: Long)
    fun getRootView(): View
    fun getSnapshotBitmap(): Bitmap?
    fun setToolbarVisibility(visibility: Int)
    fun dismissFullPreview()
    fun setPagerVisibility(visibility: Int)
    fun getAnimatorView2(): AnimatorView?
    fun getCurrentPage(): Int
}
