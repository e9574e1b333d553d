/*
 * Binds a list of SociosGroupItem entries to SCSearchResultItem rows, using each item's groupId as
 * the view type to pick one of three row layouts. Avatars come from BitmapCache or are downloaded
 * on MainApplication.globalExecutor; the download callback fills both caches and updates the row
 * only if that row still shows the same caption, which boundCaptions tracks. A long press turns on
 * selection mode and rebinds every row so eligible rows show checkboxes. Checkbox state is kept in
 * each item's checkable flag, and clicks are reported through the weakly held listener.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.listener.BitmapListener
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.socios.components.SCSearchResultItem
import com.zalrebex.zangi.socios.components.SociosGroupItem
import com.zalrebex.zangi.socios.components.SociosViewCallbacks
import com.zalrebex.zangi.utils.AppUtils

import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap

/**
 * Maps each row view to the caption it was last bound with; the weak keys let discarded views be
 * collected. It is top-level, so all adapter instances share it.
 */
private val boundCaptions = WeakHashMap<SCSearchResultItem, String?>()

class SearchResultAdapter(
    private val context: Context,
    val items: ArrayList<SociosGroupItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // If the reference is cleared, every callback is skipped silently through the safe calls.
    var listener: WeakReference<SociosViewCallbacks>? = null
    // Only ever set to true here; while true, clicks on rows of the last kind toggle their
    // checkbox instead of requesting a share.
    var selectionMode = false

    // The viewType passed in is a groupId, not a position; every row is full width and 50dp tall.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val item = SCSearchResultItem(context)

        var lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(50)
        )

        // The margins are chosen from the view type; the default type's bottom margin is set again on bind
        if (viewType == SociosGroupItem.defaultType()) {

            // viewType is also used as an index into items here: if it is out of range or that
            // entry is inactive, the bottom margin is 37dp, otherwise 0.
            if (viewType < items.size && items[viewType].active) lp.bottomMargin = dpToPx(
                0
            ) else lp.bottomMargin = dpToPx(37)

        } else if (viewType == SociosGroupItem.twoType()) {

            lp.topMargin = dpToPx(0)

        } else if (viewType == SociosGroupItem.oneType()) {

            lp.topMargin = dpToPx(36)

        }

        item.layoutParams = lp

        return ItemViewHolder(item)

    }

    override fun getItemViewType(position: Int): Int {

        // A position past the end maps to type 0; otherwise groupId must be non-null or the !!
        // throws.
        return if (position >= items.size) 0 else items[position].groupId!!
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Indexing throws if position is out of range, even though the value is declared nullable.
        val item: SociosGroupItem? = items[position]
        val itemView = holder.itemView as SCSearchResultItem
        val tag = item?.tag
        val caption = item?.caption
        // The caption is recorded before any download starts, so a callback from this view's
        // earlier binding sees a mismatch and leaves the view alone.
        boundCaptions[itemView] = caption

        // Use the cached avatar or download it
        if (!TextUtils.isEmpty(caption)) {
            val avatarSize = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
            // The cache key joins caption and avatar size, e.g. caption "ab" with size 48 gives
            // "ab48"; AvatarLoadCallback builds the same key.
            val cachedBitmap = BitmapCache.getBitmap(caption + avatarSize)

            if (cachedBitmap == null) {
                val avatarUrl = item?.extraText ?: ""
                // The callback holds this view directly and sets the bitmap only if the view
                // still shows the same caption when the download ends.
                loadAvatar(avatarUrl, AvatarLoadCallback(tag, caption, itemView))
            } else {
                itemView?.imageIcon?.bitmap = cachedBitmap
            }
        }

        if (getItemViewType(position) == SociosGroupItem.defaultType()) {
            // The bottom margin is set again because a recycled holder keeps the layout params it
            // was created with.
            itemView?.configureItem(item?.title, item?.description, item?.iconResId, 0, item?.imageResId, item?.tag)
            (itemView?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin =
                if (item?.active == true) dpToPx(0) else dpToPx(37)

            // Rows that are not expandable lose their icon; all other rows, including a null item,
            // get an icon click that reports the item's active flag.
            if (item != null && item?.expandable == false) {
                itemView?.hideItemIcon()
            } else {
                itemView?.itemIcon?.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            listener?.get()?.onLoadingChanged(item?.active ?: false)
                        }
                    }
                )
            }
        } else if (getItemViewType(position) == SociosGroupItem.twoType()) {

            if (item != null && item?.expandable == false) {
                itemView?.setSigleLine(item.title)
            }

        } else {

            // Checkboxes show only in selection mode, and only for items that are neither
            // highlighted nor dimmed.
            if (selectionMode && item != null && !item.isHighlighted && !item.isDimmed) {
                itemView?.checkBox?.visibility = View.VISIBLE
            } else {
                itemView?.checkBox?.visibility = View.GONE
            }
            // The old listener is removed first so that setting isChecked below cannot fire a
            // previous binding's CheckChangeListener and write to a different item.
            itemView?.checkBox?.setOnCheckedChangeListener(null)
            itemView?.checkBox?.isChecked = item?.checkable == true

            // item!! throws here if the entry is null.
            itemView?.configureItem(
                item?.title,
                item?.description,
                item?.iconResId,
                View.GONE,
                item?.imageResId,
                item?.tag,
                item!!.isDimmed,
                item.isHighlighted
            );

            itemView?.background =  ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)

            itemView?.itemIcon?.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {

                        // A highlighted item is reported alone. An item that is not dimmed is
                        // reported together with every checkable item in the adapter. A dimmed
                        // item does nothing.
                        val selectedGroups = java.util.ArrayList<SociosGroupItem>()
                        selectedGroups.add(item ?: throw NullPointerException())

                        if (item?.isHighlighted == true) {
                            listener?.get()?.onGroupsLoaded(selectedGroups)
                        } else if (!item?.isDimmed!!) {
                            val checkableSelectedGroups: ArrayList<SociosGroupItem> =
                                ArrayList<SociosGroupItem>()
                            for (groupItem in items) {
                                if (groupItem?.checkable == true) {
                                    checkableSelectedGroups.add(groupItem)
                                }
                            }
                            listener?.get()?.onGroupSelected(checkableSelectedGroups, item)
                        }
                    }
                }
            )

            itemView?.setOnLongClickListener(
                object : View.OnLongClickListener {
                    override fun onLongClick(view: View): Boolean {
                        // Rebinding every row lets the selection-mode branches above show
                        // checkboxes and attach check listeners.
                        selectionMode = true
                        notifyDataSetChanged()
                        return true
                    }
                }
            )

            itemView?.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // In selection mode a click flips the checkbox and copies the new state to
                        // item.checkable. Otherwise the row's caption, tag and subtitle are sent
                        // to onShareRequested, with empty strings for missing values.
                        if (selectionMode) {
                            if (itemView?.checkBox?.isChecked == true) {
                                itemView?.checkBox?.isChecked = false
                                item?.checkable = false
                                return
                            }
                            itemView?.checkBox?.isChecked = true
                            item?.checkable = true
                            return
                        }
                        listener?.get()?.onShareRequested(
                            item?.caption ?: "",
                            item?.tag ?: "",
                            item?.subtitle ?: "",
                            item?.isHighlighted ?: throw NullPointerException()
                        )
                    }
                }
            )

            // This is attached after isChecked is set, so the initial state is not echoed back to
            // the item.
            if (selectionMode) {
                itemView?.checkBox?.setOnCheckedChangeListener(CheckChangeListener(item))
            }

        }

    }

    // Downloads and resizes on the shared executor; onPostExecute then passes the possibly null
    // bitmap to the listener on the main thread.
    private fun loadAvatar(src: String, listener: BitmapListener?) {
        object : AsyncTask<String?, Void?, Bitmap?>() {

            protected override fun doInBackground(vararg url: String?): Bitmap? {
                val bitmap: Bitmap?
                if (url[0] == null) {
                    return null
                }
                // If downloadBitmap fails, null is passed on to AppUtils.toAvatarBitmap.
                bitmap = AppUtils.toAvatarBitmap(downloadBitmap(url[0]!!), AvatarSizeType.SMALL)
                return bitmap
            }

            override fun onPostExecute(result: Bitmap?) {
                super.onPostExecute(result)
                listener?.onBitmapReady(result)
            }

        }.executeOnExecutor(MainApplication.globalExecutor, src)
    }

    // Returns null when an IOException occurs; decodeStream also returns null for data it cannot
    // decode. Any other exception propagates to the caller.
    fun downloadBitmap(src: String): Bitmap? {
        var url: URL
        var connection: HttpURLConnection? = null
        try {
            url = URL(src)
            connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            // Only IOException is caught; the stream is closed and the connection disconnected.
            connection.connect()
            return connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
        } finally {
            connection?.disconnect()
        }
        return null
    }

    // Nothing happens, not even caching, when the bitmap is null or the tag is empty.
    class AvatarLoadCallback(
        private val tag: String?,
        private val caption: String?,
        private val itemView: SCSearchResultItem?
    ) : BitmapListener {

        override fun onBitmapReady(bitmap: Bitmap?) {
            if (bitmap != null && !TextUtils.isEmpty(tag)) {
                val avatarSize = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
                val key = caption + avatarSize
                // The same bitmap is cached under the caption-plus-size key and, in ImageLoader's
                // cache, under the tag.
                BitmapCache.putBitmap(key, bitmap)
                ImageLoader.getCache().addBitmapToCache(tag!!, bitmap)
                // If the row was bound to caption "A" when the download started and later rebound
                // to "B", A's bitmap is still cached but not shown.
                if (itemView != null && boundCaptions[itemView] == caption) {
                    itemView.imageIcon?.bitmap = bitmap
                }
            }
        }
    }

    // Copies the user's checkbox changes to the item's checkable flag, which the icon click later
    // reads to collect selected groups.
    class CheckChangeListener(private val item: SociosGroupItem?) : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            item?.checkable = isChecked
        }
    }

}
