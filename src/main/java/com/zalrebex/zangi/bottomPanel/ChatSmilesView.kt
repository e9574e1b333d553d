/*
 * Stacks the emoji picker, a lazily built sticker page and a lazily built GIF page under a bottom
 * tab bar in a coordinator layout, and forwards their callbacks to one Listener.
 * updateViewsVisibility switches the visible page for a bar state, creating the sticker or GIF
 * page on first use. Scroll deltas from the pages feed checkBottomTabScroll, which hides or shows
 * the bar by sliding it down. The bar's tag records whether it is hidden, and showBottomTab and
 * recreateView rely on that tag.
 */
package com.zalrebex.zangi.bottomPanel

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.emojies.BezierInterpolator
import com.zalrebex.zangi.emojies.EmojiView
import com.zalrebex.zangi.utils.AppUtils

@SuppressLint("ViewConstructor")
class ChatSmilesView(context: Context, private var thisHeight: Int,
                     private var currentWidth: Int,
                     state: BottomBar.BottomBarState,
                     listener: Listener) : CoordinatorLayout(context), GifView.GifDelegate, StickerView.Delegate, EmojiView.EmojiListener, BottomBar.BottomBarDelegate {

    /**
     * Read from the bottom_bar_height dimension in init; 0 when the resources are null.
     */
    private var bottomBarHeight = 0
    private var _gifView: GifView? = null
    private var _stickerView: StickerView? = null
    var bottomBar: BottomBar? = null
    var emojiView: EmojiView? = null
    var state = BottomBar.BottomBarState.SMILE
    var delegate: Listener? = null
    private var bottomTabContainerAnimation: AnimatorSet? = null
    /**
     * Running total of scroll deltas since the bar last moved or the total was reset.
     */
    private var lastBottomScrollDy = 0f

    interface Listener {
        fun stateClick()
        fun deleteClick()
        fun openKeyPad(view: View?)
        fun backFromSearch()
        fun onClearEmojiRecent()
        fun getBottomPadding(): Int
        fun getScreenWidth(): Int
        fun onEmojiSelected(symbol: String)
        fun onStickerClick(name: String)
        fun onGifLongPress(gif: GiphyResult?)
        fun sendGif(gif: GiphyResult?)
        fun getCurrentWidth(): Int
    }

    init {
        val resources = MainApplication.getMainContext().resources
        bottomBarHeight = resources?.getDimensionPixelOffset(R.dimen.bottom_bar_height) ?: 0
        this.state = BottomBar.BottomBarState.SMILE
        delegate = listener
        this.currentWidth = currentWidth
        // The emoji view is added before the bar so the bar draws above it; the sticker and GIF
        // pages are added later and raise the bar again themselves.
        createEmojiView(context)
        createBottomBar()
        // The requested state is only stored here; no page is switched until updateViewsVisibility
        // runs.
        this.state = state
    }

    private fun createBottomBar() {
        bottomBar = BottomBar(getContext())
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, bottomBarHeight)
        layoutParams.gravity = Gravity.BOTTOM
        bottomBar?.setLayoutParams(layoutParams)
        bottomBar?.bottomBarDelegate = this
        addView(bottomBar)
    }

    private fun createEmojiView(context: Context) {
        emojiView = EmojiView(context, thisHeight, this)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        emojiView?.setLayoutParams(layoutParams)
        addView(emojiView)
    }

    private fun createGifView() {
        _gifView = GifView(getContext(), thisHeight, currentWidth)
        _gifView?.gifDelegate = this
        addView(getGifView())
        // The new page is added after the bar and would cover it, so the bar is raised back to the
        // top.
        bottomBar?.bringToFront()
    }

    private fun createStickerView() {
        _stickerView = StickerView(getContext(), thisHeight)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        _stickerView?.setLayoutParams(layoutParams)
        _stickerView?.delegate = this
        addView(_stickerView)
        bottomBar?.bringToFront()
    }

    /**
     * Builds and adds the GIF page if needed, unlike reading _gifView directly, which may still be
     * null.
     */
    private fun getGifView(): GifView {
        if (_gifView == null) {
            createGifView()
        }
        return _gifView!!
    }

    private fun getStickerView(): StickerView {
        if (_stickerView == null) {
            createStickerView()
        }
        return _stickerView!!
    }

    override fun backFromSearch() {
        delegate?.backFromSearch()
    }

    /**
     * Hides the bar after 48 dp of accumulated downward scroll and shows it after 48 dp upward.
     * Example: if 48 dp is 144 px and the bar is shown, deltas of 100 and 50 reach 150 and hide
     * it. A total pointing toward the state the bar is already in is reset to 0, so movement the
     * other way starts from zero.
     */
    override fun checkBottomTabScroll(dy: Float) {
        lastBottomScrollDy += dy
        val dp = AppUtils.dpToPxCeil(48f)
        if (lastBottomScrollDy >= dp) {
            showBottomTab(false, true)
        } else if (lastBottomScrollDy <= -dp) {
            showBottomTab(true, true)
        } else {
            if (bottomBar?.tag == null && lastBottomScrollDy < 0 || bottomBar?.tag != null && lastBottomScrollDy > 0) {
                lastBottomScrollDy = 0f
            }
        }
    }

    override fun deleteClick() {
        delegate?.deleteClick()
    }

    override fun getBottomPadding() = delegate?.getBottomPadding() ?: 0

    fun getCurrentWidth() = delegate?.getCurrentWidth() ?: 0

    fun getScreenWidth() = delegate?.getScreenWidth()

    override fun onClearEmojiRecent() {
        // Ignored while emoji search is open, so clearing recents is forwarded only outside
        // SEARCHEMOJI.
        if (state != BottomBar.BottomBarState.SEARCHEMOJI) {
            delegate?.onClearEmojiRecent()
        }
    }

    override fun onEmojiSelected(symbol: String) {
        delegate?.onEmojiSelected(symbol)
    }

    override fun onGifLongPress(item: GiphyResult?) {
        delegate?.onGifLongPress(item)
    }

    override fun onStickerClick(name: String) {
        delegate?.onStickerClick(name)
    }

    /**
     * After a width change, refreshes the current sticker or GIF page, then forces the bar
     * visible.
     */
    fun recreateView(newWidth: Int) {
        when (state) {
            BottomBar.BottomBarState.STICKER -> {
                getStickerView().viewPagerAdapter?.onConfigChanged()
            }
            BottomBar.BottomBarState.GIF -> {
                getGifView().stopGifAnimation()
                getGifView().reCreateGifState(newWidth, getBottomPadding())
            }
            else -> {
            }
        }
        // Marking the bar hidden first gets showBottomTab past its early return, so the show runs
        // even if the bar was already shown.
        bottomBar?.tag = 1
        showBottomTab(true, true)
    }

    override fun sendGif(item: GiphyResult?) {
        delegate?.sendGif(item)
    }

    fun setViewsBottomPadding(bottomPadding: Int) {
        // Reaches the sticker page only if it has already been created; otherwise the padding is
        // not kept.
        _stickerView?.viewPagerAdapter?.setBottomPadding(bottomPadding)
    }

    override fun showBottomTab(show: Boolean, animated: Boolean) {
        lastBottomScrollDy = 0f
        // A null tag means shown and 1 means hidden; a request for the current state returns
        // without starting an animation.
        if (show && bottomBar?.tag == null || !show && bottomBar?.tag != null) {
            return
        }
        // Cancels any running slide so two animators never drive translationY at once.
        if (bottomTabContainerAnimation != null) {
            bottomTabContainerAnimation?.cancel()
            bottomTabContainerAnimation = null
        }
        bottomBar?.tag = if (show) null else 1
        if (animated) {
            bottomTabContainerAnimation = AnimatorSet()
            // Slides the bar to 0 to show it or 54 dp down to hide it, over 200 ms with an ease
            // curve.
            bottomTabContainerAnimation?.play(ObjectAnimator.ofFloat(bottomBar, TRANSLATION_Y, (if (show) 0 else AppUtils.dpToPxCeil(54f)).toFloat()))
            bottomTabContainerAnimation?.duration = 200
            bottomTabContainerAnimation?.interpolator = BezierInterpolator.EASE
            bottomTabContainerAnimation?.start()
        } else {
            bottomBar?.setTranslationY((if (show) 0 else AppUtils.dpToPxCeil(54f)).toFloat())
        }
    }

    override fun stateClick() {
        delegate?.stateClick()
    }

    /**
     * Stores the state and shows one page. Only the STICKER and GIF branches create their pages;
     * the other branches change those pages only if they already exist.
     */
    fun updateViewsVisibility(bottomBarState: BottomBar.BottomBarState) {
        state = bottomBarState
        when (bottomBarState) {
            BottomBar.BottomBarState.SMILE -> {
                emojiView?.setVisibility(View.VISIBLE)
                emojiView?.searchStateVisibility(false)
                _stickerView?.setVisibility(View.GONE)
                _gifView?.setVisibility(View.GONE)
                _gifView?.stopGifAnimation()
            }
            BottomBar.BottomBarState.SEARCHEMOJI -> {
                emojiView?.setVisibility(View.VISIBLE)
                emojiView?.searchStateVisibility(true)
                delegate?.openKeyPad(emojiView?.searchInput)
                _stickerView?.setVisibility(View.GONE)
                _gifView?.setVisibility(View.GONE)
                _gifView?.stopGifAnimation()
            }
            BottomBar.BottomBarState.STICKER -> {
                getStickerView().setVisibility(View.VISIBLE)
                emojiView?.setVisibility(View.GONE)
                _gifView?.setVisibility(View.GONE)
                _gifView?.stopGifAnimation()
            }
            BottomBar.BottomBarState.GIF -> {
                emojiView?.setVisibility(View.GONE)
                // Builds the GIF page on first use and starts its animation; every other state
                // stops that animation.
                getGifView().startGifAnimation()
                _stickerView?.setVisibility(View.GONE)
                getGifView().setVisibility(View.VISIBLE)
            }
            else -> {
            }
        }
    }
}
