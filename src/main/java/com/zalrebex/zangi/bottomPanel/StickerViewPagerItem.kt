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
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.utils.ImageLoader

/**
 * One sticker pack's page of the bottom sticker panel: a grid of the pack's box images. A tap
 * hands the sticker's name to the delegate; scrolling is reported so the panel can show its tabs.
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
        layoutManager = GridLayoutManager(context, 3)
        clipToPadding = false
        adapter = StickerGridAdapter()
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                delegateStickerViewPager?.checkBottomTabScroll(dy.toFloat())
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) delegateStickerViewPager?.onScrollUp()
            }
        })
    }

    /**
     * Shows the stickers of every box of the pack, in box order.
     */
    fun configureItem(bucket: StickerBucket) {
        stickers.clear()
        bucket.boxes?.forEach { box -> box.boxImages?.let { stickers.addAll(it) } }
        setPadding(0, 0, 0, delegateStickerViewPager?.getBottomPadding() ?: 0)
        adapter?.notifyDataSetChanged()
    }

    private inner class StickerGridAdapter : Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val imageView = ImageView(parent.context)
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
                delegateStickerViewPager?.onStickerClick(name)
            }
        }
    }
}
