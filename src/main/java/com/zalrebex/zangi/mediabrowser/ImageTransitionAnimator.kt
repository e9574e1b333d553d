/*
 * Builds and runs one animation of the shared preview image between a thumbnail and the
 * full-screen view. The constructor captures root and thumbnail geometry and fits the snapshot
 * bitmap into the root. It then picks a TransitionType from the closing and return flags and
 * whether the thumbnail is visible, sets the preview's start size and position, and configures an
 * AdditiveAnimator toward the target. startAnimation runs it; the listener callbacks then switch
 * the pager, thumbnail, toolbar, status bar and background alpha, and clear the AnimationState
 * flag when done. The companion holds the entry points used by the drag listener plus a helper
 * that adds the browser fragment.
 */
package com.zalrebex.zangi.mediabrowser

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.mediabrowser.ImageTransitionAnimator.TransitionType.*
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.LayoutUtils
import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator

/**
 * isClosing decides what onAnimationEnd does; canSwipeDown and isReturn only affect which
 * transition is chosen and how it starts.
 */
class ImageTransitionAnimator(viewAnimationCallback: ViewAnimationCallback, private val isClosing: Boolean, private val canSwipeDown: Boolean = true, isReturn: Boolean = false) : Animator.AnimatorListener, ViewAnimationCallback by viewAnimationCallback {

    /**
     * Thumbnail data is read lazily from the callback and then kept for the whole animation,
     * including the end callbacks.
     */
    private val animatorViewLazy = lazy { getAnimatorView2() }
    private val animatorView get() = animatorViewLazy.value
    private val thumbnailBounds = Rect()
    private val rootBounds = Rect()
    /**
     * Start at 1 and hold the snapshot size fitted into the root view; without a snapshot they
     * stay 1.
     */
    private var scaledWidth = 1f
    private var scaledHeight = 1f
    private var rootHeight = 0
    private var rootWidth = 0
    private var thumbnailVisible = true
    private var startScale = 1f
    private var transitionType = TransitionType.OPEN
    private val rootView = viewAnimationCallback.getRootView()
    private val cornerRadius = rootView.context.resources.getDimensionPixelOffset(R.dimen.video_photo_corner_radius).toFloat()
    private val activity = HomeActivity.getInstance()
    private val imageView: RoundImageView = getPreviewImage()
    private var thumbnailLeft = 0
    private var thumbnailTop = 0
    private var topClip = 0f
    private var bottomClip = 0f
    private var layoutHeight = 0
    private var layoutWidth = 0
    private var targetHeight = 0
    private var targetWidth = 0
    /**
     * Milliseconds, shared by the image animator and the background fade.
     */
    private var animationDuration = 200L
    private val animator: AdditiveAnimator

    init {
        // Rects and sizes are captured once here, so later layout changes are not seen by this
        // instance.
        rootView.getGlobalVisibleRect(rootBounds)
        rootWidth = rootView.width
        rootHeight = rootView.height
        val view: View? = animatorView?.view
        // True only when the thumbnail view exists, LayoutUtils reports it visible and it has a
        // visible on-screen rectangle, which fills thumbnailBounds.
        thumbnailVisible = view != null && LayoutUtils.isViewVisible(view) && view.getGlobalVisibleRect(thumbnailBounds)
        getSnapshotBitmap()?.let { it ->
            imageView.setImageBitmap(it)
            scaledWidth = it.width.toFloat()
            scaledHeight = it.height.toFloat()

            // Fits the bitmap inside the root keeping its aspect ratio by using the smaller scale;
            // e.g. 1000x500 in 1080x1920 gives scaleX 1.08 < scaleY 3.84, so 1080x540.
            if (animatorView?.view == null) {
                val scaleX = rootView.width / scaledWidth
                val scaleY = rootView.height.toFloat() / scaledHeight
                if (scaleX > scaleY) {
                    scaledWidth *= scaleY
                    scaledHeight *= scaleY
                } else {
                    scaledWidth *= scaleX
                    scaledHeight *= scaleX
                }
            } else {
                val scaleX = rootView.width / scaledWidth
                val scaleY = rootView.height.toFloat() / scaledHeight
                if (scaleX > scaleY) {
                    scaledWidth *= scaleY
                    scaledHeight *= scaleY
                } else {
                    scaledWidth *= scaleX
                    scaledHeight *= scaleX
                }
            }

        }
        // Offsets from the thumbnail bounds, added to its on-screen location to get the start or
        // end point.
        thumbnailLeft = animatorView?.bounds?.left ?: 0
        thumbnailTop = animatorView?.bounds?.top ?: 0

        // Used as the starting background alpha for every type but OPEN.
        startScale = if (isClosing || isReturn) getInitialScale() else 1f
        // Order matters: return wins over closing, and a close with swipe allowed but no visible
        // thumbnail slides down; e.g. closing, canSwipeDown true and thumbnail off-screen gives
        // CLOSE_DOWN_AFTER_MOVE, and with canSwipeDown false it gives CLOSE_DOWN.
        transitionType = when {
            !isClosing && !isReturn -> TransitionType.OPEN
            isReturn -> TransitionType.RETURN
            canSwipeDown && !thumbnailVisible -> TransitionType.CLOSE_DOWN_AFTER_MOVE
            thumbnailVisible -> TransitionType.CLOSE
            else -> TransitionType.CLOSE_DOWN
        }

        // OPEN grows from the thumbnail bitmap size to the fitted size; all other types start at
        // the fitted size and target the bitmap size, which only CLOSE animates to.
        when (transitionType) {
            OPEN -> {
                layoutHeight = animatorView?.bitmap?.height ?: 0
                layoutWidth = animatorView?.bitmap?.width ?: 0
                targetHeight = scaledHeight.toInt()
                targetWidth = scaledWidth.toInt()
            }
            else -> {
                layoutHeight = scaledHeight.toInt()
                layoutWidth = scaledWidth.toInt()
                targetHeight = animatorView?.bitmap?.height ?: 0
                targetWidth = animatorView?.bitmap?.width ?: 0
            }
        }
        val location = intArrayOf(0, 0)
        animatorView?.view?.getLocationOnScreen(location)
        // topClip is the part of the thumbnail hidden above a 56dp band below the root's top; it
        // applies when the visible rect starts exactly there and the view starts above it; e.g.
        // visible top 168 and view top 100 give 68.
        val topInset = rootBounds.top + dpToPx(56)

        topClip = if (topInset == thumbnailBounds.top
                && location[1] < thumbnailBounds.top) {
            (thumbnailBounds.top - location[1]).toFloat()
        } else 0f

        // Without a top clip, any shortfall of visible height against the bitmap height is clipped
        // at the bottom; e.g. bitmap 300 and visible 200 give 100.
        if (topClip == 0f) {
            bottomClip = if (thumbnailBounds.height() < (animatorView?.bitmap?.height ?: 0)) {
                ((animatorView?.bitmap?.height ?: 0) - thumbnailBounds.height()).toFloat()
            } else 0f
        }
        // The preview starts at layoutWidth x layoutHeight; OPEN and CLOSE then animate toward
        // targetWidth x targetHeight.
        val params = imageView.layoutParams
        params.width = layoutWidth
        params.height = layoutHeight

        // Created here but started only by startAnimation; this instance receives its start and
        // end callbacks.
        animator = AdditiveAnimator.animate(imageView)
                .setDuration(animationDuration)
                .addListener(this)
        when (transitionType) {
            OPEN -> {
                // OPEN starts at the thumbnail's screen position shifted into root coordinates and
                // moves to the centred fitted position.
                imageView.translationX = (location[0] + thumbnailLeft).toFloat()
                imageView.translationY = location[1] - rootBounds.top + thumbnailTop.toFloat()

                // Clips and corner radius shrink from the thumbnail values to 0 as the fraction
                // goes from 0 to 1, so the image ends square and unclipped.
                animator.translationX((rootWidth - scaledWidth) / 2)
                        .translationY((rootHeight - scaledHeight) / 2)
                        .width(targetWidth)
                        .height(targetHeight)
                        .addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
                            imageView.topClip = topClip * (1f - animation.animatedFraction)
                            imageView.bottomClip = bottomClip * (1f - animation.animatedFraction)
                            imageView.cornerRadius = cornerRadius * (1f - animation.animatedFraction)
                        })
            }
            CLOSE -> {

                // With canSwipeDown false the image is centred vertically first; otherwise it
                // keeps the y left by the drag.
                if (!canSwipeDown) {
                    imageView.translationY = (rootView.height - layoutHeight) / 2f
                }

                imageView.translationX = (rootWidth - scaledWidth) / 2

                // The reverse of OPEN: clips and corners grow from 0 to the thumbnail values while
                // the image moves back to the thumbnail.
                animator.translationX((location[0] + thumbnailLeft).toFloat())
                        .translationY(location[1] - rootBounds.top + thumbnailTop.toFloat())
                        .width(targetWidth)
                        .height(targetHeight)
                        .addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
                            imageView.topClip = topClip * animation.animatedFraction
                            imageView.bottomClip = bottomClip * animation.animatedFraction
                            imageView.cornerRadius = cornerRadius * animation.animatedFraction
                        })
            }

            // Slides the centred image off the bottom of the root; CLOSE_DOWN_AFTER_MOVE does the
            // same from wherever the drag left it.
            CLOSE_DOWN -> {
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.translationY = ((rootHeight - layoutHeight) / 2).toFloat()
                imageView.translationX = (rootWidth - scaledWidth) / 2
                animator.translationX((rootWidth - scaledWidth) / 2)
                        .translationY(rootView.bottom.toFloat())
            }
            CLOSE_DOWN_AFTER_MOVE -> {
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.translationX = (rootWidth - scaledWidth) / 2
                animator.translationX((rootWidth - scaledWidth) / 2).translationY(rootView.bottom.toFloat())
            }
            // RETURN centres the image vertically again from its dragged position, at the fitted
            // height.
            RETURN -> {
                imageView.translationX = (rootWidth - scaledWidth) / 2
                animator.translationX((rootWidth - scaledWidth) / 2).translationY((rootHeight - layoutHeight) / 2f)
            }
        }
    }

    /**
     * A close ends at once: the host dismisses the preview and the flag is cleared. Otherwise the
     * pager returns, and the overlay is hidden and the flag cleared only 600 ms later, so touches
     * stay blocked meanwhile.
     */
    override fun onAnimationEnd(ignored: Animator) {
        if (isClosing) {
            dismissFullPreview()
            imageView.visibility = View.GONE
            AnimationState.setAnimating(false)
        } else {
            setPagerVisibility(View.VISIBLE)
            imageView.postDelayed({ imageView.visibility = View.GONE
                AnimationState.setAnimating(false)
            }, 600)
        }
        // The thumbnail hidden in onAnimationStart is shown again in both cases.
        animatorView?.view?.visibility = View.VISIBLE
    }

    override fun onAnimationCancel(ignored: Animator) {

    }

    override fun onAnimationRepeat(ignored: Animator) {
        // Do nothing.
    }

    /**
     * The overlay image stands in for the thumbnail, which is hidden; a close also hides the
     * pager.
     */
    override fun onAnimationStart(ignored: Animator) {
        if (isClosing) {
            setPagerVisibility(View.INVISIBLE)
        }
        imageView.visibility = View.VISIBLE
        animatorView?.view?.visibility = View.INVISIBLE

        // OPEN fades the background in from 0 and sets a black status bar; RETURN fades back to 1
        // from startScale, and the close types fade from startScale to 0 and restore
        // R.color.status_bar_color.
        when (transitionType) {
            OPEN -> {
                setToolbarVisibility(View.VISIBLE)
                animateBackgroundAlpha(0f, 1f, animationDuration)
                if (this@ImageTransitionAnimator.activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this@ImageTransitionAnimator.activity.window.statusBarColor = Color.BLACK
                }
            }
            RETURN -> {
                animateBackgroundAlpha(startScale, 1f, animationDuration)
            }
            else -> {
                animateBackgroundAlpha(startScale, 0f, animationDuration)
                if (this@ImageTransitionAnimator.activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this@ImageTransitionAnimator.activity.window.statusBarColor = ContextCompat.getColor(this@ImageTransitionAnimator.activity, R.color.status_bar_color)
                }
            }
        }
    }

    fun startAnimation() {
        animator.start()
    }

    enum class TransitionType {
        OPEN,
        CLOSE,
        CLOSE_DOWN,
        CLOSE_DOWN_AFTER_MOVE,
        RETURN
    }


    /**
     * Each entry builds a new animator, whose constructor reads the current geometry, and starts
     * it; the drag listener sets AnimationState before calling.
     */
    companion object ImageBrowserLauncher {

        /**
         * Adds the browser fragment to the container viewId and to the back stack, and does
         * nothing when fragmentManager is null; commitAllowingStateLoss lets the commit run even
         * after state is saved.
         */
        fun showImageBrowser(imageBrowser: GalleryBrowserFragment, fragmentManager: FragmentManager?, viewId: Int) {
            fragmentManager?.beginTransaction()?.run {
                addToBackStack(GalleryBrowserFragment.TAG)
                add(viewId, imageBrowser, GalleryBrowserFragment.TAG)
                commitAllowingStateLoss()
            }
        }

        /**
         * isClosing is false, so at the end the pager is shown again rather than the preview
         * dismissed.
         */
        fun returnToThumbnail(viewAnimationCallback: ViewAnimationCallback) {
            val animator = ImageTransitionAnimator(viewAnimationCallback, isClosing = false, canSwipeDown = true, isReturn = true)
            animator.startAnimation()
        }

        /**
         * isSwipeDown becomes canSwipeDown, which decides how a close without a visible thumbnail
         * runs and whether CLOSE centres the image first.
         */
        fun closeWithAnimation(viewAnimationCallback: ViewAnimationCallback, isSwipeDown: Boolean) {
            val animator = ImageTransitionAnimator(viewAnimationCallback, isClosing = true, canSwipeDown = isSwipeDown, isReturn = false)
            animator.startAnimation()
        }

    }
}
