/*
 * Turns a vertical swipe on the full-screen image into a drag-to-dismiss gesture. On the first
 * mostly vertical move past a threshold, it hides the pager and shows the callback's preview
 * image, sized to the snapshot bitmap. From then on it moves that image with the finger while
 * fading the background. On release it sets the shared AnimationState flag and hands off to
 * ImageTransitionAnimator, which either closes the browser after a long enough drag or returns the
 * image. A second finger or a zoomed image stops the drag, and while the flag is set every event
 * is swallowed.
 */
package com.zalrebex.zangi.mediabrowser

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.sms.TouchImageView
import kotlin.math.abs

/**
 * Delegates every ViewAnimationCallback method to the given callback, so this listener and the
 * ImageTransitionAnimator it creates (passing itself) reach the same host.
 */
class ImageDragTouchListener(viewAnimationCallback: ViewAnimationCallback) : View.OnTouchListener, ViewAnimationCallback by viewAnimationCallback {

    private var isDragging = false
    private var touchDownX = -1f
    private var touchDownY = -1f
    private var lastTouchY = -1f
    /**
     * Vertical travel past this value, with the move mostly vertical, starts a drag; fadeDistance
     * scales the background fade and closeDistance decides between closing and returning on
     * release.
     */
    private val dragThreshold = dpToPx(10)
    private var dragStartY = 0f
    private val fadeDistance = dpToPx(70)
    private val closeDistance = dpToPx(100)
    /**
     * The preview view is requested from the callback on first use and reused for later drags.
     */
    private val fullImagePreviewLazy = lazy { getPreviewImage() }
    private val fullImagePreview get() = fullImagePreviewLazy.value
    private val rootView = viewAnimationCallback.getRootView()
    private var useCallbackView = true

    /**
     * While useCallbackView is true, each read asks the callback for the current thumbnail instead
     * of keeping a copy.
     */
    private val animatorView: AnimatorView?
        get() = if (useCallbackView) getAnimatorView2() else cachedAnimatorView
    private var cachedAnimatorView: AnimatorView? = null
    private var scaledHeight = 0f

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returning true while a transition runs consumes the event, so no drag can start or
        // continue until the animator clears the flag.
        if (AnimationState.isAnimating()) {
            return true
        }
        var response = false
        if (event != null) {
            // A second finger ends any drag: if one was in progress the image animates back, and
            // the event is returned unconsumed (false).
            if (event.pointerCount > 1) {
                if (isDragging && !AnimationState.isAnimating()) {
                    AnimationState.setAnimating(true)
                    ImageTransitionAnimator.returnToThumbnail(this)
                }

                lastTouchY = -1f
                isDragging = false

                return response
            }
            // A zoomed TouchImageView keeps its own handling; the drag state is reset without
            // animating.
            if (v is TouchImageView && v.isImageZoomed) {

                lastTouchY = -1f
                isDragging = false
                return response
            }
        }

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchY = -1f
                touchDownX = event.x
                touchDownY = event.y
                isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // If ACTION_DOWN was missed (both still -1), the first move serves as the down
                // point.
                if (touchDownX == -1f) {
                    touchDownX = event.x
                }
                if (touchDownY == -1f) {
                    touchDownY = event.y
                }
                if (!isDragging) {
                    val x = abs(touchDownX - event.x)
                    val y = abs(touchDownY - event.y)
                    // A drag starts only when vertical travel beats horizontal, which leaves
                    // horizontal swipes alone; e.g. dx 5 and dy 40 px with a 30 px threshold
                    // starts it.
                    if (y > x && y > dragThreshold) {
                        setPagerVisibility(View.INVISIBLE)
                        isDragging = true

                        fullImagePreview.visibility = View.VISIBLE
                        fullImagePreview.scaleType = ImageView.ScaleType.CENTER_CROP
                        fullImagePreview.setImageBitmap(getSnapshotBitmap())

                        val viewWidth: Float
                        // Fits the snapshot into the root view keeping its aspect ratio, then
                        // centres it; e.g. 540x540 in 1080x1920 gives scaleX 2 < scaleY 3.56, so
                        // 1080x1080 at translationY 420.
                        scaledHeight = fullImagePreview.drawable?.intrinsicHeight?.toFloat() ?: 0f
                        val scaledWidth = fullImagePreview.drawable?.intrinsicWidth?.toFloat() ?: 0f
                        val scaleX = rootView.width / scaledWidth
                        val scaleY = rootView.height / scaledHeight

                        if (scaleX > scaleY) {
                            viewWidth = scaledWidth * scaleY
                            scaledHeight = rootView.height.toFloat()
                        } else {
                            viewWidth = rootView.width.toFloat()
                            scaledHeight *= scaleX
                            fullImagePreview.x = 0f
                        }
                        fullImagePreview.layoutParams?.width = viewWidth.toInt()
                        fullImagePreview.layoutParams?.height = scaledHeight.toInt()
                        fullImagePreview.translationY = (rootView.height - scaledHeight) / 2f
                        fullImagePreview.translationX = (rootView.width - viewWidth) / 2f
                        lastTouchY = event.y
                        // dragStartY anchors the fade, lastTouchY the step-by-step movement.
                        dragStartY = event.y
                    }
                } else {
                    if (lastTouchY == -1f) {
                        lastTouchY = event.y
                    }
                    // The animator view is hidden during the drag so the moving preview is not
                    // shown twice.
                    val animatorView = animatorView
                    animatorView?.view?.let {
                        if (it.visibility == View.VISIBLE) {
                            it.visibility = View.INVISIBLE
                        }
                    }
                    if (fullImagePreview.visibility != View.VISIBLE) {
                        fullImagePreview.visibility = View.VISIBLE
                    }
                   if (getCurrentPage() == 0) {
                       setPagerVisibility(View.INVISIBLE)
                   }
                    // Background alpha falls linearly with distance from dragStartY and is clamped
                    // at 0.5, so half of fadeDistance already reaches the floor.
                    val alpha = 1 - (abs(dragStartY - event.y) / fadeDistance)
                    setBackgroundAlpha(if (alpha > 0.5f) alpha else 0.5f)
                    // Moves by the delta since the last event rather than to an absolute position,
                    // so the image keeps its offset from the finger.
                    fullImagePreview.y = fullImagePreview.y + (event.y - lastTouchY)
                    lastTouchY = event.y
                    setToolbarVisibility(View.GONE)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    if (!AnimationState.isAnimating()) {
                        AnimationState.setAnimating(true)
                        // Distance is measured from the original down point; only a lifted finger
                        // beyond closeDistance closes, while CANCEL or a short drag returns the
                        // image.
                        val diff = abs(event.y - touchDownY)
                        if (diff > closeDistance && event?.action == MotionEvent.ACTION_UP) {
                            ImageTransitionAnimator.closeWithAnimation(this, true)
                        } else {
                            ImageTransitionAnimator.returnToThumbnail(this)
                        }
                    }
                }
                useCallbackView = true
                isDragging = false
                // -1 marks the down point as unknown for the next gesture.
                touchDownX = -1f
                touchDownY = -1f
            }
        }
        return response
    }
}
