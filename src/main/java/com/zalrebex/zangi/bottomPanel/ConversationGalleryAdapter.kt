/*
 * Shows gallery photos and videos in a RecyclerView and lets the user tap them to pick media for
 * the current conversation. The selection is not kept in the adapter: every check, add and removal
 * goes through the shared GalleryTransferManager.allModels list. A tap runs isSelected, then
 * either toggleSelection or selectItem. It then tells the weakly held SelectionListener and
 * updates the tapped view. For a newly picked item, it also puts a thumbnail in the ImageLoader
 * cache. setItems must run before any binding, because item access uses non-null assertions.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.os.AsyncTask
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.TransferModel
import com.zalrebex.zangi.core.extensions.CollectionExtensions
import com.zalrebex.zangi.core.enums.GalleryObjectType
import com.zalrebex.zangi.core.utils.Typed
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.MediaSender
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

class ConversationGalleryAdapter(private var context: Context, private var mode: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val logTag = "myLogs"

    /**
     * Stays null until setItems runs; getItemCount then reports 0, so no binding or view-type
     * lookup happens before that.
     */
    private var items: MutableList<Typed>? = null
    private var photoViewType: Int = 0
    private val videoViewType: Int = 1

    private var listener: WeakReference<SelectionListener>? = null

    /**
     * Set only when a tap removes a selection; this makes the click handler rebind every row at
     * its end.
     */
    private var ignoringClicks: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Every holder gets the same kind of view whatever viewType is. The click lambda reads
        // item.source when the tap happens, so it follows whatever entry the view was last bound
        // to.
        val item = ConversationGalleryItem(context, mode)
        item.setOnClickListener {
            val selected: Boolean
            if (isSelected(item.source)) {
                // toggleSelection always returns true, so a tap on a selected item always leaves
                // it unselected.
                selected = !toggleSelection(item.source)
                ignoringClicks = true

            } else {
                ignoringClicks = false

                // Only a failed result shows a toast. Every case other than ADDED_SUCCESSFUL
                // leaves the item unselected.
                when (selectItem(item.source!!)) {
                    ConversationGalleryAdapter.AddResult.ADDED_SUCCESSFUL -> selected = true
                    ConversationGalleryAdapter.AddResult.VIDEO_WITH_PHOTO_LIMIT -> {
                        selected = false
                        BaseCallScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.gallery_image_or_video_limit)
                    }
                    ConversationGalleryAdapter.AddResult.VIDEO_WITH_VIDEO_LIMIT -> {
                        selected = false
                        BaseCallScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.gallery_video_limit)
                    }
                    ConversationGalleryAdapter.AddResult.MAX_COUNT_LIMIT -> {
                        selected = false
                        BaseCallScreenFragment.showCustomToast(MainApplication.getMainContext(), String.format(Locale.getDefault(),MainApplication.getMainContext().getString(R.string.gallery_selected_items_limit), AppUtils.getDefaultLimit()))
                    }
                    ConversationGalleryAdapter.AddResult.FILE_NOT_EXIST -> {
                        selected = false
                        BaseCallScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.file_not_found_desc)
                    }
                    else -> selected = false
                }
            }

            // After a successful add, selectItem has already notified the listener, so it receives
            // this same list twice.
            listener?.get()?.onSelectionChanged(GalleryTransferManager.allModels)
            // The tapped view shows the size of the whole selection, not a per-item number.
            item.setSelectedItemsCount(GalleryTransferManager.allModels.size.toString())
            item.setSelected(selected)
            if (selected) {
                val itemObj = item.source
                if (itemObj is VideoEntry) {
                    // A bitmap already cached under the file path is stored again as a copy, so
                    // the path-keyed entry does not share its mutable bitmap with the original.
                    val objectId = itemObj.path
                    val videoEntry = itemObj
                    val bitmap = ImageLoader.getCache().getBitmapFromCache("" + objectId)
                    if (bitmap != null) {
                        ImageLoader.getCache().addBitmapToCache(videoEntry.path, bitmap.copy(bitmap.config!!, true))
                    } else {
                        CacheImageTask(videoEntry.path, true).execute()
                    }
                } else if (itemObj is PhotoEntry) {
                    val objectId = itemObj.path
                    val photoEntry = itemObj
                    val bitmap = ImageLoader.getCache().getBitmapFromCache("$objectId")
                    if (bitmap != null) {
                        ImageLoader.getCache().addBitmapToCache(photoEntry.path, bitmap.copy(bitmap.config!!, true))
                    } else {
                        // No cached bitmap exists yet, so the thumbnail is built in the background
                        // by CacheImageTask, with isVideo set to false for photos.
                        CacheImageTask(photoEntry.path, false).execute()
                    }
                }
            }

            // Removing one selection shifts the order numbers shown on the other selected photos,
            // so all rows must rebind. For example, if the first of three selected photos is
            // removed, the other two go from 1 and 2 to 0 and 1.
            if (ignoringClicks) {
                notifyDataSetChanged()
            }

        }

        return ItemViewHolder(item)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView as ConversationGalleryItem
        // Both the selected flag and the order number are read from GalleryTransferManager each
        // time a row binds, not stored per row.
        view.configureItem(items!![position],
                isSelected(items!![position]),
                indexOfSelected(items!![position]))

    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Types other than photo and video fall through to 0, the same value as photos.
        when (items!![position].getType()) {
            GalleryObjectType.PHOTO_ENTRY -> return photoViewType
            GalleryObjectType.VIDEO_ENTRY -> return videoViewType
            else -> {
            }
        }
        return 0
    }

    fun getListener(): WeakReference<SelectionListener>? {
        return listener
    }

    fun setListener(listener: WeakReference<SelectionListener>?) {
        this.listener = listener
    }

    val selectedItems: List<ImageVideoTransferModel>
        get() = GalleryTransferManager.allModels

    fun setItems(_items: MutableList<Typed>) {
        // The caller's list is stored without copying, so updateSelectedItems writes its
        // replacements straight into that list.
        this.items = _items

        notifyDataSetChanged()
    }

    /**
     * Rebuilds the selection from the given models, in their order. Each model is cast to
     * PhotoEntry or VideoEntry according to whether it is an ImageTransferModel. Every shown item
     * with the same image or video id is replaced by that model and added again as a new transfer.
     * The work is the number of models times the number of items.
     */
    fun updateSelectedItems(selectedItems: List<ImageVideoTransferModel>) {
        clearSelection()

        for (sModel in selectedItems) {
            val size = items!!.size
            for (i in 0 until size) {
                if (sModel is ImageTransferModel) {
                    val entry = sModel as PhotoEntry
                    val itemGalleryId = items!![i] as? PhotoEntry

                    if (itemGalleryId == null) {
                        continue
                    }
                    if (itemGalleryId.imageId == entry.imageId) {
                        items!![i] = entry
                        addToSelected(entry)
                    }
                } else {
                    val entry = sModel as VideoEntry
                    val itemGalleryId = items!![i] as? VideoEntry

                    if (itemGalleryId == null) {
                        continue
                    }
                    if (itemGalleryId.videoId == entry.videoId) {
                        items!![i] = entry
                        addToSelected(entry)
                    }
                }
            }
        }


        listener?.get()?.onSelectionChanged(GalleryTransferManager.allModels)
        notifyDataSetChanged()
    }

    /**
     * Does nothing for a null item or a null type. Photo and video entries become transfers bound
     * to ChatScreenManager.currentConversationJid, which must be non-null at this point.
     */
    fun addToSelected(item: Typed?) {
        if (item == null)
            return

        val type: GalleryObjectType = item.getType() ?: return

        when (type) {
            GalleryObjectType.PHOTO_ENTRY -> {
                GalleryTransferManager.createPhotoTransfer(item as PhotoEntry, ChatScreenManager.currentConversationJid!!)
            }
            GalleryObjectType.VIDEO_ENTRY -> {
                GalleryTransferManager.createVideoTransfer(item as VideoEntry, ChatScreenManager.currentConversationJid!!)
            }
            else -> {
            }
        }
    }

    fun clearSelection() {
        GalleryTransferManager.removeAll()
    }

    /**
     * The count limit is checked before the file's existence. For example, with a limit of 10 and
     * 10 models already picked, the result is MAX_COUNT_LIMIT even if the file is missing.
     */
    private fun selectItem(item: Typed): AddResult {
        val MAX_COUNT = AppUtils.getDefaultLimit()

        if (GalleryTransferManager.allModels.size >= MAX_COUNT) return AddResult.MAX_COUNT_LIMIT

        if (!fileExists(item)) return AddResult.FILE_NOT_EXIST

        addToSelected(item)

        listener?.get()?.onSelectionChanged(GalleryTransferManager.allModels)

        return AddResult.ADDED_SUCCESSFUL
    }

    /**
     * true calls removeAll and false calls clear; neither branch adds anything. Both branches then
     * notify the listener and rebind all rows.
     */
    fun selectAll(check: Boolean) {
        if (check) {
            GalleryTransferManager.removeAll()
        } else {
            GalleryTransferManager.clear()
        }
        listener?.get()?.onSelectionChanged(GalleryTransferManager.allModels)
        notifyDataSetChanged()
    }

    /**
     * The listener is told only when the removal leaves the selection empty. The click handler
     * notifies it in every case anyway.
     */
    fun toggleSelection(item: Typed?): Boolean {
        toggleSelected(item)

        if (CollectionExtensions.count(GalleryTransferManager.allModels) == 0) {
            listener?.get()?.onSelectionChanged(GalleryTransferManager.allModels)
        }
        return true
    }

    /**
     * Entries that are neither photos nor videos look up id -1, so they count as selected only if
     * a model has galleryId -1.
     */
    private fun isSelected(item: Typed?): Boolean {
        val galleryId: Int
        if (item is PhotoEntry) {
            galleryId = item.imageId
        } else if (item is VideoEntry) {
            galleryId = item.videoId
        } else
            galleryId = -1

        return findByGalleryId(galleryId) != null
    }

    /**
     * Videos always get -1. For a photo, the result is its position in allModels, counting videos
     * too. For example, with [photo 5, video 9, photo 7], photo 7 gets 2.
     */
    private fun indexOfSelected(item: Typed?): Int {
        if (item !is PhotoEntry)
            return -1

        val galleryId = item.imageId

        val size = CollectionExtensions.count(GalleryTransferManager.allModels)
        for (i in 0 until size) {
            val model = GalleryTransferManager.allModels[i] as? ImageVideoTransferModel
            if (model != null && model.galleryId == galleryId)
                return i
        }

        return -1
    }

    private fun toggleSelected(item: Typed?) {
        GalleryTransferManager.removeObject(item)
    }

    /**
     * Returns the first model whose galleryId matches; models that are not ImageVideoTransferModel
     * never match.
     */
    private fun findByGalleryId(galleryId: Int): TransferModel? {

        for (model in GalleryTransferManager.allModels) {
            if ((model as? ImageVideoTransferModel)?.galleryId == galleryId)
                return model
        }
        return null
    }

    /**
     * Only photos and videos are checked on disk; any other type counts as existing.
     */
    private fun fileExists(item: Typed?): Boolean {
        if (item == null) return false

        when (item.getType()) {
            GalleryObjectType.PHOTO_ENTRY -> {
                val photoEntry = item as PhotoEntry
                return File(photoEntry.path).exists()
            }
            GalleryObjectType.VIDEO_ENTRY -> {
                val videoEntry = item as VideoEntry
                return File(videoEntry.path).exists()
            }
            else -> {
                return true
            }
        }
    }

    /**
     * selectItem returns these values, and the click handler turns each failure into its own
     * toast.
     */
    enum class AddResult {
        MAX_COUNT_LIMIT,
        VIDEO_WITH_PHOTO_LIMIT,
        VIDEO_WITH_VIDEO_LIMIT,
        ADDED_SUCCESSFUL,
        ADDED_UNSUCCESSFUL,
        FILE_NOT_EXIST
    }

    fun release() {

    }

    /**
     * Held through a WeakReference, so once the listener is collected every notification silently
     * does nothing. Each call passes the live shared selection list.
     */
    interface SelectionListener {
        fun onSelectionChanged(selectedItems: ArrayList<ImageVideoTransferModel>)
    }

    // Puts a thumbnail of the file into the image cache if it isn't cached yet.
    private class CacheImageTask internal constructor(private val filePath: String, private val isVideo: Boolean?) : AsyncTask<Void, Void, Void?>() {

        private val mImageCache = ImageLoader.getCache()

        /**
         * The cache is checked again here because it may have been filled between the tap and the
         * moment this task runs.
         */
        override fun doInBackground(vararg params: Void): Void? {
            if (mImageCache.getBitmapFromCache(filePath) == null) {
                val bitmap = MediaSender.createThumbnail(filePath, isVideo)
                mImageCache.addBitmapToCache(filePath, bitmap)
            }
            return null
        }
    }
}
