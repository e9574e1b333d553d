/*
 * Builds the pages of a sticker panel pager from a list of tab providers, where each page is
 * either a recent-stickers grid or a sticker bucket view, chosen by the provider's tab type.
 * Clicks, scrolls and bucket selections from those page views come back through the delegate
 * interfaces this class implements, and are passed on to one BottomPanelListener. The recent page
 * reuses one StickerRecentAdapter. Its grid layout manager is rebuilt from the display rotation
 * both when the page is created and when the configuration changes. After a recent sticker is
 * clicked, the recent list is re-sorted newest first.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.sms.SmilesTabHostStrip
import com.zalrebex.zangi.screens.sms.h0.api.TabProvider
import com.zalrebex.zangi.screens.sms.h0.tabs.DefaultTabProvider
import com.zalrebex.zangi.screens.sms.h0.tabs.TabType
import com.zalrebex.zangi.screens.stikers.StickerRecentAdapter
import java.util.Collections

class StickerPagerAdapter(private val context: Context) : PagerAdapter(),
    StickerRecentAdapter.OnStickerClickListener,
    StickerViewPagerItem.Delegate, ChatRecentViewBottomAdapterItem.ConfigChangeListener,
    SmilesTabHostStrip.IconTabProvider {

    /**
     * setItems replaces this list, and addItem and addItems append to it; each then calls
     * notifyDataSetChanged so getCount stays in step.
     */
    var items: ArrayList<TabProvider> = ArrayList()
        private set
    var listener: BottomPanelListener? = null

    var stickerAdapter: StickerRecentAdapter? = null
        private set
    private var gridLayoutManager: GridLayoutManager? = null
    /**
     * Loaded once when the adapter is built; the first StickerRecentAdapter is created from it,
     * and onStickerClick2 indexes and re-sorts it.
     */
    private var recentStickers = BaseScreen.getStickerService().getRecentStickersItems()

    /**
     * Only the most recently instantiated bucket page is kept, so setBottomPadding pads just that
     * one.
     */
    private var bucketView: StickerViewPagerItem? = null
    private var recentView: ChatRecentViewBottomAdapterItem? = null

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        private var scrollCount = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            scrollCount++
            listener?.checkBottomTabScroll(dy.toFloat())
            // Fires only on an upward scroll faster than 6 (dy < -6) after more than 15 callbacks:
            // for example, the 16th callback with dy = -10 fires and resets the count, while dy =
            // -5 does not fire and the count keeps growing.
            if (dy < -6 && scrollCount > 15) {
                listener?.onScrollLimitReached()
                scrollCount = 0
            }
        }
    }

    /**
     * Landscape (ROTATION_90 or ROTATION_270) takes its span count from the adapter, or 3 if there
     * is no adapter yet. Portrait, or a missing activity (which gives a null rotation), always
     * uses 3 columns.
     */
    override fun onConfigChanged() {
        val activity = ChatScreenManager.activityRef?.get()
        val rotation = activity?.windowManager?.defaultDisplay?.rotation
        gridLayoutManager = if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            val spanCount = stickerAdapter?.computeSpanCount(true) ?: 3
            GridLayoutManager(context, spanCount)
        } else {
            GridLayoutManager(context, 3)
        }
        recentView?.layoutManager = gridLayoutManager
        stickerAdapter?.notifyDataSetChanged()
    }

    /**
     * instantiateItem returns the page view itself as the key, so a view matches only its own key.
     */
    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun checkBottomTabScroll(dy: Float) {
        listener?.checkBottomTabScroll(dy)
    }

    /**
     * The cast holds because instantiateItem returns the View it added.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * Throws ClassCastException if the item at this position is some other TabProvider
     * implementation.
     */
    override fun getTab(position: Int): DefaultTabProvider {
        return items[position] as DefaultTabProvider
    }

    override fun canSelectTab(position: Int): Boolean {
        return true
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val itemType = getItemType(position)
        val view: View = when (itemType) {
            ItemType.BUCKET.ordinal -> {
                // A new view is built on every instantiation, overwriting the previous bucketView
                // reference.
                bucketView = StickerViewPagerItem(context)
                // The tag includes the position, for example "BUCKET2" for position 2; the recent
                // page uses the constant tag "RECENT".
                bucketView?.tag = "BUCKET$position"

                bucketView?.delegateStickerViewPager = this

                val stickersBucket = (items[position] as DefaultTabProvider).getStickerPack()
                // Reported each time the page is instantiated, not only when it is shown, and only
                // for packs that have boxes.
                if (!stickersBucket.boxes.isEmpty()) listener?.onBucketSelected(position, stickersBucket)

                bucketView?.configureItem(stickersBucket)

                bucketView as StickerViewPagerItem
            }

            ItemType.RECENT.ordinal -> {
                recentView = ChatRecentViewBottomAdapterItem(context)
                recentView?.tag = "RECENT"
                recentView?.delegate = this

                // The adapter is created once. Later instantiations keep it and refresh its items
                // from the sticker service.
                if (stickerAdapter == null) {
                    stickerAdapter = StickerRecentAdapter(this, recentStickers, context)
                } else {
                    stickerAdapter?.setRecentItems(BaseScreen.getStickerService().getRecentStickersItems())
                }

                val activity = ChatScreenManager.activityRef?.get()
                val rotation = activity?.windowManager?.defaultDisplay?.rotation
                // Uses the same rotation rule as onConfigChanged.
                val layoutManager = if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    val spanCount = stickerAdapter?.computeSpanCount(true) ?: 3
                    GridLayoutManager(context, spanCount)
                } else {
                    GridLayoutManager(context, 3)
                }
                // The shared listener's scroll counter carries over from one recent view to the
                // next.
                recentView?.addOnScrollListener(scrollListener)
                // Stored so that onConfigChanged can replace it later.
                gridLayoutManager = layoutManager
                recentView?.adapter = stickerAdapter
                recentView?.layoutManager = layoutManager

                stickerAdapter?.notifyDataSetChanged()

                recentView as ChatRecentViewBottomAdapterItem
            }


            else -> View(context)
        }

        collection.addView(view)
        return view
    }

    /**
     * Any other TabType maps to 0, which is RECENT.ordinal, so such tabs are given the recent
     * page.
     */
    fun getItemType(position: Int): Int {
        return when (items[position].tab) {
            TabType.BUCKET -> ItemType.BUCKET.ordinal
            TabType.RECENT -> ItemType.RECENT.ordinal
            else -> 0
        }
    }

    /**
     * Returns 0 while no listener is set.
     */
    override fun getBottomPadding(): Int {
        return listener?.bottomPadding ?: 0
    }

    fun setBottomPadding(bottomPadding: Int) {
        bucketView?.setPadding(0, 0, 0, bottomPadding)
    }

    override fun onStickerClick(name: String) {
        listener?.onStickerClick(name)
    }

    fun setItems(_items: List<TabProvider>) {
        items = ArrayList(_items)
        notifyDataSetChanged()
    }

    fun addItem(_item: TabProvider) {
        items.add(_item)
        notifyDataSetChanged()
    }

    fun addItems(_items: List<TabProvider>) {
        this.items.addAll(_items)
        notifyDataSetChanged()
    }

    override fun onStickerClick2(position: Int) {
        // An index at or past the end returns early; for example, position 3 in a list of 3 items.
        if (position > recentStickers.size - 1) return

        val item = recentStickers[position]
        if (item == null) return

        // The sticker is recorded as recent before its download is resolved, so a missing download
        // still counts as a use but skips the listener, the time stamp and the re-sort.
        BaseScreen.getStickerService().addRecentSticker(item, true)
        val stickerDownloadPath = BaseScreen.getStickerService().getStickerDownload(item.fileName) ?: return
        val stickerName = stickerDownloadPath.getImageFileName(false)
        listener?.onStickerClick(stickerName)
        // Stamping the time before sorting moves the clicked sticker to the front of the list.
        item.lastUsedTime = System.currentTimeMillis()
        sortRecentStickers()
        stickerAdapter?.notifyDataSetChanged()
    }

    private fun sortRecentStickers() {
        // Sorts the shared list in place, so StickerRecentAdapter sees the new order after
        // notifyDataSetChanged.
        Collections.sort(recentStickers, RecentStickerComparator)
    }

    override fun onScrollUp() {
        listener?.onScrollLimitReached()
    }

    interface BottomPanelListener {
        fun checkBottomTabScroll(dy: Float)
        fun onStickerClick(stickerText: String)
        fun onScrollLimitReached()
        fun onBucketSelected(position: Int, bucket: StickerBucket)
        val bottomPadding: Int
    }


    /**
     * getItemType relies on these ordinals: RECENT is 0 and BUCKET is 1.
     */
    enum class ItemType {
        RECENT,
        BUCKET
    }

    // Most recently used stickers first
    private object RecentStickerComparator : Comparator<RecentStickersItem> {
        /**
         * Sorts by lastUsedTime in descending order. Equal times return 0, and Collections.sort is
         * stable, so such items keep their relative order.
         */
        override fun compare(lhs: RecentStickersItem, rhs: RecentStickersItem): Int {
            return when {
                lhs.lastUsedTime > rhs.lastUsedTime -> -1
                lhs.lastUsedTime < rhs.lastUsedTime -> 1
                else -> 0
            }
        }
    }
}
