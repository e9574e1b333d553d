/*
 * Wraps `PopupWindow` to keep an optional scroll listener registered on the anchor view's
 * `ViewTreeObserver`. The listener is attached after a dropdown show or an anchored update, and
 * removed on dismiss or when shown at a fixed location. While `scrollListener` is null, both
 * attach and detach return at once.
 */
package com.zalrebex.zangi.emojies

import android.view.View
import android.view.ViewTreeObserver
import android.widget.PopupWindow

import com.zalrebex.zangi.core.utils.Logger

class ScrollAwarePopupWindow(contentView: View, width: Int, height: Int) :
    PopupWindow(contentView, width, height) {

    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null
    private var scrollObserver: ViewTreeObserver? = null

    override fun dismiss() {
        // Focus is cleared before dismissing. Exceptions from the platform dismiss are swallowed
        // so the listener is still detached.
        isFocusable = false
        try {
            super.dismiss()
        } catch (e: Exception) {
        }

        detachScrollListener()
    }

    private fun detachScrollListener() {
        if (scrollListener == null) return
        if (scrollObserver != null) {
            // Only an alive observer accepts removal. A dead one throws, so it is just dropped.
            if (scrollObserver!!.isAlive) {
                scrollObserver!!.removeOnScrollChangedListener(scrollListener)
            }
            scrollObserver = null
        }
    }


    override fun showAsDropDown(anchor: View, xOffset: Int, yOffset: Int) {
        try {
            // If showing fails, the error is logged under the "EmojiView" tag and no listener is
            // attached.
            super.showAsDropDown(anchor, xOffset, yOffset)
            attachScrollListener(anchor)
        } catch (e: Exception) {
            Logger.info("EmojiView", e.message)
        }

    }

    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        detachScrollListener()
    }

    override fun update(anchor: View, xOffset: Int, yOffset: Int, width: Int, height: Int) {
        super.update(anchor, xOffset, yOffset, width, height)
        attachScrollListener(anchor)
    }

    override fun update(anchor: View, width: Int, height: Int) {
        super.update(anchor, width, height)
        attachScrollListener(anchor)
    }


    private fun attachScrollListener(parent: View) {
        if (scrollListener == null) return
        // An observer is taken only while the anchor is attached to a window. Otherwise it is
        // null, and the listener is removed from the old observer and added nowhere.
        val newScrollObserver = if (parent.windowToken != null) parent.viewTreeObserver else null
        if (newScrollObserver != scrollObserver) {
            if (scrollObserver != null) {
                if (scrollObserver!!.isAlive) {
                    scrollObserver!!.removeOnScrollChangedListener(scrollListener)
                }
            }
            newScrollObserver?.addOnScrollChangedListener(scrollListener)
        }
    }
}
