/*
 * Shows the transport service's Giphy list as a grid, or a centered "no GIFs" message when the
 * list is empty. The grid (RecyclerView plus adapter) and the empty-state layout are each built
 * lazily, on first access through the recyclerView and noGifLayout getters. Taps, long presses and
 * scroll deltas go out through gifDelegate. NotificationCenter observers, registered on attach and
 * removed on detach, update the bottom padding and reload the list. startGifAnimation and
 * stopGifAnimation only forward to the adapter's requestRefresh and flushPending.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.screens.gifs.GifLibraryAdapter
import com.zalrebex.zangi.utils.AppUtils

class GifView(context: Context, var viewHeight: Int, var spans: Int) : FrameLayout(context), GifLibraryAdapter.GifLibraryListener {

    /**
     * Forwards each vertical scroll delta in pixels to the delegate; scrolling down by 24 px
     * reports 24f, and nothing happens while gifDelegate is null.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            gifDelegate?.checkBottomTabScroll(dy.toFloat())
        }
    }
    var gifDelegate: GifView.GifDelegate? = null
    var gifLibraryRecyclerViewAdapter: GifLibraryAdapter? = null
    private var gifLayoutManager: GridLayoutManager? = null
    var _recyclerView: RecyclerView? = null
    var _noGifLayout: LinearLayout? = null
    /**
     * Read once at construction; a null list from the service becomes an empty list, so the
     * emptiness checks never see null.
     */
    var allGif: ArrayList<Giphy> = (Engine.getInstance().transportService.getGiphyList() ?: ArrayList())
    private fun addObservers() {
        // Reading recyclerView here creates the grid if only the empty-state layout existed so
        // far; padding falls back to 0 without a delegate.
        NotificationCenter.addObserver(this, NotificationId.STICKER_ITEM_PARAMS_CHANGED) {
            recyclerView.setPadding(0, 0, 0, gifDelegate?.getBottomPadding() ?: 0)

        }

        // allGif and the adapter each get their own call to getGiphyList, then visibility is
        // recomputed from allGif alone.
        NotificationCenter.addObserver(this, NotificationId.UPDATE_BOTTOM_SHEET_GIF_STATE) {
            allGif = (Engine.getInstance().transportService.getGiphyList() ?: ArrayList())
            gifLibraryRecyclerViewAdapter?.setGiphies2((Engine.getInstance().transportService.getGiphyList() ?: ArrayList()))
            setGifLayoutVisibiliy()

        }

    }

    /**
     * Reached only from the recyclerView getter while _recyclerView is null; the adapter's
     * GridLayoutManager is the same instance later installed on the RecyclerView.
     */
    private fun createAdapter() {
        _recyclerView = RecyclerView(context)
        _recyclerView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            _recyclerView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }

        _recyclerView?.visibility = View.VISIBLE
        _recyclerView?.addOnScrollListener(onScrollListener)
        addView(_recyclerView)

        gifLibraryRecyclerViewAdapter = GifLibraryAdapter(allGif, context, spans)
        gifLibraryRecyclerViewAdapter?.listener = this
        gifLibraryRecyclerViewAdapter?.layoutManager = GridLayoutManager(context, spans)
        gifLibraryRecyclerViewAdapter?.layoutManager?.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Span size is the item's frame width truncated to Int, so with spans = 4 an item
                // of width 2.0 fills half a row; a null frame throws here.
                return gifLibraryRecyclerViewAdapter!!.items[position].frame!!.width.toInt()
            }
        })
        _recyclerView?.adapter = gifLibraryRecyclerViewAdapter

        gifLayoutManager = gifLibraryRecyclerViewAdapter?.layoutManager
        _recyclerView?.layoutManager = gifLayoutManager
    }

    /**
     * Property initializers run first, so allGif is already loaded. A non-empty list creates only
     * the grid; an empty list creates only the empty-state layout, because _recyclerView is never
     * touched on that branch.
     */
    init {
        this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }

        // Nested scrolling is enabled only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            isNestedScrollingEnabled = true
        }

        if (!allGif.isEmpty()) {
            if (_noGifLayout != null && _noGifLayout?.visibility == View.VISIBLE) {
                _noGifLayout?.visibility = View.GONE
            }
            recyclerView.visibility = View.VISIBLE
            startGifAnimation()
        } else {
            noGifLayout.visibility = View.VISIBLE
            _recyclerView?.visibility = View.GONE
        }
    }

    /**
     * Implemented by the host: receives the chosen or long-pressed GIF and scroll deltas, and
     * supplies the bottom padding for the grid.
     */
    interface GifDelegate {

        fun sendGif(gif: GiphyResult?)
        fun getBottomPadding(): Int
        fun checkBottomTabScroll(fl: Float)
        fun onGifLongPress(gif: GiphyResult?)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with onDetachedFromWindow, which removes this view from NotificationCenter, so
        // the observers exist only while attached.
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserverFromAll(this)
    }

    /**
     * Builds a vertical column of a 17sp title over a 12sp description, with bottom padding equal
     * to bottom_bar_height so the text sits above the bottom bar.
     */
    private fun createNoGifLayout() {
        _noGifLayout = LinearLayout(context)
        val noRecentStickerParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        noRecentStickerParam.addRule(RelativeLayout.CENTER_IN_PARENT)
        _noGifLayout?.layoutParams = noRecentStickerParam
        _noGifLayout?.orientation = LinearLayout.VERTICAL
        _noGifLayout?.gravity = Gravity.CENTER
        val resources = MainApplication.getMainContext().resources
        _noGifLayout?.setPadding(0, 0, 0, resources?.getDimensionPixelOffset(R.dimen.bottom_bar_height) ?: 0)
        val titleTextView = TextView(context)
        val recentStickerTextParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        recentStickerTextParam.addRule(RelativeLayout.CENTER_IN_PARENT)
        recentStickerTextParam.bottomMargin = AppUtils.scaleDpToPx(10)
        titleTextView.layoutParams = recentStickerTextParam
        titleTextView.gravity = Gravity.CENTER
        titleTextView.text = this.resources.getString(R.string.no_gifs_title)
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        titleTextView.setTextColor(ContextCompat.getColor(context, R.color.recent_stick_text_color))
        _noGifLayout?.addView(titleTextView)


        val descriptionTextView = TextView(context)
        val recentStickerTextParam1 = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        recentStickerTextParam1.addRule(RelativeLayout.CENTER_IN_PARENT)
        descriptionTextView.layoutParams = recentStickerTextParam1
        descriptionTextView.gravity = Gravity.CENTER
        descriptionTextView.text = this.resources.getString(R.string.no_gifs_desc)
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        descriptionTextView.setTextColor(ContextCompat.getColor(context, R.color.recent_stick_text_color))

        _noGifLayout?.addView(descriptionTextView)

        addView(_noGifLayout)
    }

    /**
     * First access calls createAdapter, which sets _recyclerView; later accesses return the same
     * view.
     */
    private val recyclerView: RecyclerView
        get() {
            if (_recyclerView == null) {
                createAdapter()
            }
            return _recyclerView!!
        }

    private val noGifLayout: LinearLayout
        get() {
            if (_noGifLayout == null) {
                createNoGifLayout()
            }
            return _noGifLayout!!
        }

    override fun sendGif(gif: GiphyResult?) {

        gifDelegate?.sendGif(gif)
    }

    override fun onLongClick(gif: GiphyResult?) {

        gifDelegate?.onGifLongPress(gif)
    }


    /**
     * Swaps in a new grid layout manager with spanCount columns and the same width-based span
     * lookup, then reapplies the bottom padding and refreshes the adapter.
     */
    fun reCreateGifState(spanCount: Int, bottomPadding: Int) {
        gifLibraryRecyclerViewAdapter?.layoutManager = GridLayoutManager(context, spanCount)
        gifLibraryRecyclerViewAdapter?.layoutManager?.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return gifLibraryRecyclerViewAdapter!!.items[position].frame!!.width.toInt()
            }
        })

        gifLayoutManager = gifLibraryRecyclerViewAdapter?.layoutManager
        recyclerView.layoutManager = gifLayoutManager
        recyclerView.setPadding(0, 0, 0, bottomPadding)
        startGifAnimation()
    }

    /**
     * Chooses grid or empty state from allGif; showing the grid starts the animation, hiding it
     * stops the animation first, and the empty layout is created on first need.
     */
    fun setGifLayoutVisibiliy() {
        if (!allGif.isEmpty()) {
            _noGifLayout?.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            startGifAnimation()
        } else {
            stopGifAnimation()
            noGifLayout.visibility = View.VISIBLE
            _recyclerView?.visibility = View.GONE
        }
    }

    fun startGifAnimation() {
        gifLibraryRecyclerViewAdapter?.requestRefresh()
    }

    fun stopGifAnimation() {
        gifLibraryRecyclerViewAdapter?.flushPending()
    }
}
