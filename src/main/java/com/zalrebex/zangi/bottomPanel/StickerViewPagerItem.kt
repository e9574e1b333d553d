package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.model.sticker.BoxImage
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.utils.ImageLoader
import java.io.File

/**
 * One sticker pack's page of the bottom sticker panel: a grid of the pack's box images. A tap
 * adds the sticker to the recent ones and hands its name to the delegate; scrolling is reported
 * so the panel can show its tabs.
 */
class StickerViewPagerItem(context: Context) : RecyclerView(context) {

    interface Delegate {
        fun onStickerClick(name: String)
        fun checkBottomTabScroll(dy: Float)
        fun onScrollUp()
        fun getBottomPadding(): Int
    }

    var delegateStickerViewPager: Delegate? = null
    private val stickers = ArrayList<BoxImage>()

    private val imageLoader = object : ImageLoader(context, true) {
        override fun processBitmap(data: Any?): Bitmap? = BitmapFactory.decodeFile(data.toString())
    }

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Three columns. onCreateViewHolder divides the width by the same 3 for the cell height.
        layoutManager = GridLayoutManager(context, 3)
        // Lets the stickers scroll under the bottom padding that the delegate supplies.
        clipToPadding = false
        adapter = StickerGridAdapter()
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                delegateStickerViewPager?.checkBottomTabScroll(dy.toFloat())
                // Fires on an upward scroll that has reached the top, which can happen on several
                // scroll events in a row.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) delegateStickerViewPager?.onScrollUp()
            }
        })
    }

    /**
     * Shows the stickers of every box of the pack, in box order.
     */
    fun configureItem(bucket: StickerBucket) {
        stickers.clear()
        // the pack's boxes are stored apart from it (a pack read from the store carries none)
        BaseScreen.getStickerService().getStickersByPack(bucket.id).forEach { box -> box.boxImages?.let { stickers.addAll(it) } }
        // The padding is read on every configure, so set the delegate before calling
        // configureItem.
        setPadding(0, 0, 0, delegateStickerViewPager?.getBottomPadding() ?: 0)
        adapter?.notifyDataSetChanged()
    }

    private inner class StickerGridAdapter : Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val imageView = ImageView(parent.context)
            // Example: a 1080 px wide grid gives cells 360 px high. Before layout the width is 0,
            // so the cell wraps its image instead.
            val size = parent.width / 3
            imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (size > 0) size else ViewGroup.LayoutParams.WRAP_CONTENT)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            return object : ViewHolder(imageView) {}
        }

        override fun getItemCount(): Int = stickers.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val path = stickers[position].name ?: return
            imageLoader.loadImage(path, holder.itemView, 0)
            holder.itemView.setOnClickListener { _: View ->
                val name = BaseScreen.getStickerService().getStickerDownload(path)?.getImageFileName(false) ?: return@setOnClickListener
                // the sticker goes to the recent ones, as a market sticker (its file), as StickersAdapter does
                val recent = RecentStickersItem()
                recent.setxCount(stickers[position].xCount)
                recent.setyCount(stickers[position].yCount)
                recent.imageFile = File(path)
                recent.fileName = recent.imageFile.name
                recent.setIsMarketSticker(true)
                BaseScreen.getStickerService().addRecentSticker(recent, true)
                delegateStickerViewPager?.onStickerClick(name)
            }
        }
    }
}
