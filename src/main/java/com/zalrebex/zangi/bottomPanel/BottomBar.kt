/*
 * Draws a bottom tab strip of icons (smiles, gifs, stickers, search, delete) straight onto its own
 * canvas instead of using child views. onLayout computes a square frame for each icon, onDraw
 * paints the icon that matches bottomBarState into each frame, and onTouchEvent hit-tests the same
 * frames. A touch on a tab frame updates bottomBarState, calls the delegate and invalidates, which
 * triggers a redraw with the new selection. The gifs icon depends on Constants.syncEnabled and the
 * sticker icon on Constants.IS_SEND_STICKER. The search and delete icons are drawn only in the
 * SMILE state. The icons and the line paint live in the companion object, so every BottomBar
 * instance shares them.
 */
package com.zalrebex.zangi.bottomPanel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache

class BottomBar constructor(context: Context) : ViewGroup(context) {
    /**
     * Recomputed in every onDraw from bottomBarState; true only for SMILE, where it makes the
     * delete and search icons visible.
     */
    private var showDeleteAndSearchButton = false
    /**
     * Width from the last onLayout, used as the length of the top divider line.
     */
    private var viewWidth: Int = 0
    /**
     * These frames are filled by onLayout and serve both as drawable bounds in onDraw and as touch
     * hit areas in onTouchEvent.
     */
    private val smilesDrawableFrame = Rect()
    private val searchDrawableFrame = Rect()
    private val gifsDrawableFrame = Rect()
    private val stickerDrawableFrame = Rect()
    private val deleteDrawableFrame = Rect()

    var bottomBarDelegate: BottomBarDelegate? = null
    /**
     * Defaults to SMILE; assigning it from outside does not call invalidate, so the icons change
     * only on the next draw.
     */
    var bottomBarState: BottomBarState = BottomBarState.SMILE

    enum class BottomBarState {
        SMILE, GIF, STICKER, SEARCHEMOJI
    }

    /**
     * stateClick fires after bottomBarState has already been updated, so it can read the new tab;
     * deleteClick fires only on ACTION_DOWN over the delete frame.
     */
    interface BottomBarDelegate {
        fun stateClick()

        fun deleteClick()
    }

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        // ViewGroup skips onDraw by default; without this line no icons or divider would appear.
        setWillNotDraw(false)
        // linePaint is shared through the companion object, so constructing any BottomBar resets
        // its color and stroke for all instances.
        BottomBar.linePaint.setColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.conversationview_unread_message_divider_line_color))
        BottomBar.linePaint.setStrokeWidth(0.4f)
    }

    override fun onDraw(canvas: Canvas) {
        if (canvas == null) return
        canvas.drawLine(0F, 0F, viewWidth.toFloat(), 0.4f, linePaint);

        // Each branch assigns all four shared drawable variables, so the current state alone
        // decides which icons are drawn, even if another instance drew last.
        when (bottomBarState) {
            BottomBarState.SMILE -> {
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = selectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showDeleteAndSearchButton = true
            }
            BottomBarState.GIF -> {
                gifsDrawable = selectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = unselectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showDeleteAndSearchButton = false
            }
            BottomBarState.STICKER -> {
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = selectedStickerDrawable
                smilesDrawable = unselectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showDeleteAndSearchButton = false
            }
            BottomBarState.SEARCHEMOJI -> {
                searchDrawable = selectedSearchDrawable
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = unselectedSmilesDrawable
                showDeleteAndSearchButton = false
            }
        }

        if (Constants.syncEnabled) {
            gifsDrawable?.bounds = gifsDrawableFrame
            gifsDrawable?.draw(canvas)
        }
        smilesDrawable?.bounds = smilesDrawableFrame
        smilesDrawable?.draw(canvas)
        if (Constants.IS_SEND_STICKER) {
            stickerDrawable?.bounds = stickerDrawableFrame
            stickerDrawable?.draw(canvas)
        }
        if (showDeleteAndSearchButton) {
            // deleteDrawable is declared without a nullable type here, so it is drawn without a
            // safe call.
            deleteDrawable.bounds = deleteDrawableFrame
            deleteDrawable.draw(canvas)

            searchDrawable?.bounds = searchDrawableFrame
            searchDrawable?.draw(canvas)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Example with width 1080, height 150, a 96 px icon and a 36 px gap: gifs spans x 492..588
        // and y 27..123. Smiles starts at 360 and sticker at 624.
        val startX = (r - l) / 2
        viewWidth = r - l
        gifsDrawableFrame.left = startX - drawablesSize / 2
        gifsDrawableFrame.top = (b - t - drawablesSize) / 2
        gifsDrawableFrame.right = gifsDrawableFrame.left + drawablesSize
        gifsDrawableFrame.bottom = gifsDrawableFrame.top + drawablesSize

        smilesDrawableFrame.left = gifsDrawableFrame.left - drawablesSize - drawablePadding
        smilesDrawableFrame.top = gifsDrawableFrame.top
        smilesDrawableFrame.right = smilesDrawableFrame.left + drawablesSize
        smilesDrawableFrame.bottom = smilesDrawableFrame.top + drawablesSize

        stickerDrawableFrame.left = gifsDrawableFrame.right + drawablePadding
        stickerDrawableFrame.top = gifsDrawableFrame.top
        stickerDrawableFrame.right = stickerDrawableFrame.left + drawablesSize
        stickerDrawableFrame.bottom = gifsDrawableFrame.bottom

        // The delete icon sits 1.5 icon sizes in from r; with r 1080 and a 96 px icon it starts at
        // 936. Search mirrors it at 48 from the left.
        deleteDrawableFrame.left = r - drawablesSize -drawablesSize/2
        deleteDrawableFrame.top = gifsDrawableFrame.top
        deleteDrawableFrame.right = deleteDrawableFrame.left + drawablesSize
        deleteDrawableFrame.bottom = gifsDrawableFrame.bottom

        searchDrawableFrame.left = drawablesSize / 2
        searchDrawableFrame.top = gifsDrawableFrame.top
        searchDrawableFrame.right = searchDrawableFrame.left + drawablesSize
        searchDrawableFrame.bottom = gifsDrawableFrame.bottom
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        // Every action, including moves, is hit-tested against the tab frames, so dragging within
        // a frame repeats the state change and stateClick; only delete is limited to ACTION_DOWN.
        if (Constants.syncEnabled && gifsDrawableFrame.contains(event.x.toInt(), event.y.toInt())) {
            bottomBarState = BottomBarState.GIF
            bottomBarDelegate?.stateClick()
            invalidate()
        }

        if (smilesDrawableFrame.contains(event.x.toInt(), event.y.toInt())) {
            bottomBarState = BottomBarState.SMILE
            bottomBarDelegate?.stateClick()
            invalidate()
        }

        if (stickerDrawableFrame.contains(event.x.toInt(), event.y.toInt())) {
            bottomBarState = BottomBarState.STICKER
            bottomBarDelegate?.stateClick()
            invalidate()
        }

        if (event.action == MotionEvent.ACTION_DOWN && deleteDrawableFrame.contains(event.x.toInt(), event.y.toInt())) {
            bottomBarDelegate?.deleteClick()
        }

        if (searchDrawableFrame.contains(event.x.toInt(), event.y.toInt())) {
            bottomBarState = BottomBarState.SEARCHEMOJI
            invalidate()
            bottomBarDelegate?.stateClick()
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true
    }

    companion object {
        /**
         * Read once from IconCache when the class is first used; all instances share these
         * objects.
         */
        private val unselectedSmilesDrawable: Drawable? = IconCache.instance.unselectedSmilesDrawable
        private val selectedSmilesDrawable: Drawable? = IconCache.instance.selectedSmilesDrawable
        private val unselectedGifsDrawable: Drawable? = IconCache.instance.unselectedGifsDrawable
        private val selectedGifsDrawable: Drawable? = IconCache.instance.selectedGifsDrawable
        private val unselectedStickerDrawable: Drawable? = IconCache.instance.unselectedStickerDrawable
        private val selectedStickerDrawable: Drawable? = IconCache.instance.selectedStickerDrawable
        private val unselectedSearchDrawable: Drawable? = IconCache.instance.unselectedSearchDrawable
        private val selectedSearchDrawable: Drawable? = IconCache.instance.selectedSearchDrawable
        private val deleteDrawable = IconCache.instance.deleteDrawable

        /**
         * Drawing slots reassigned in onDraw according to bottomBarState.
         */
        private var gifsDrawable: Drawable? = null
        private var smilesDrawable: Drawable? = null
        private var stickerDrawable: Drawable? = null
        private var searchDrawable: Drawable? = null
        /**
         * The icon edge and the gap between tabs in pixels, computed once for the whole class.
         */
        private val drawablesSize = 32.dpToPx()
        private val drawablePadding = 12.dpToPx()

        private var linePaint : TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    }

}
