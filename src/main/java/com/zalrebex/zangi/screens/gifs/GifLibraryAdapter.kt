/*
 * Builds a justified grid of local GIFs for a RecyclerView and passes taps and long presses on to
 * a listener. The constructor records the available width. It then hands the images to
 * setGalleries, which turns each Giphy that has both paths into a GiphyResult. Each result's frame
 * is scaled to a fixed row height and packed into rows. Item views report back through the
 * GifItemDelegate methods, which forward to listener. requestRefresh and flushPending share the
 * refreshPending flag, which every item also receives when it binds.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.utils.AppUtils

class GifLibraryAdapter(initialImages: ArrayList<Giphy>?, context: Context, width: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), GifLibraryRecyclerViewAdapterItem.GifItemDelegate {

    var lastIndex: Int? = 0

    var layoutManager: GridLayoutManager? = null

    /**
     * Only this frame's width is used, as the row width that setGalleries packs frames into.
     */
    private var layoutConfig: Frame

    var items: ArrayList<GiphyResult> = ArrayList()
        private set

    private var refreshPending: Boolean = false

    val isRefreshPending: Boolean
        get() = refreshPending

    private val tag = GifLibraryAdapter::class.java.canonicalName

    private var configChanged: Boolean = false

    private var optionalFrames = ArrayList<GiphyResult>()

    /**
     * Row height in dp: converted to px for frame heights, but truncated to 83 when scaling widths
     * in computeFrameWidth.
     */
    private val rowHeight = 83.5f

    var listener: GifLibraryListener? = null

    private val context: Context

    init {
        this.context = context
        layoutConfig = Frame.BoundsFactory.create()
        layoutConfig.size.width = width.toFloat()
        // Throws a NullPointerException when initialImages is null.
        lastIndex = initialImages!!.size - 1
        val fileLoader = BitmapFileLoader(context, context, true)
        setGiphies2(initialImages)
    }

    interface GifLibraryListener {
        fun sendGif(giphyResult: GiphyResult?)
        fun onLongClick(giphyResult: GiphyResult?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val gfif = GifLibraryRecyclerViewAdapterItem(context)
        gfif.delegate = this
        return ItemViewHolder(gfif)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Clears a pending refresh and redraws all items; does nothing if no refresh was requested.
     */
    fun flushPending() {
        if (refreshPending) {
            refreshPending = false
            notifyDataSetChanged()
        }
    }

    override fun onLongClick(giphyResult: GiphyResult) {
        listener?.onLongClick(giphyResult)
    }

    override fun sendGif(giphyResult: GiphyResult) {
        listener?.sendGif(giphyResult)
    }

    /**
     * Marks a refresh as pending and redraws, either at once or 200 ms later on the main handler.
     * The flag stays set after the redraw, so further calls are ignored until flushPending clears
     * it. The delayed redraw is skipped if flushPending ran first.
     */
    fun requestRefresh(slowScroll: Boolean = true) {
        if (!refreshPending) {
            refreshPending = true
            if (slowScroll) {
                val handler = MainApplication.getMainHandler()
                handler.postDelayed({
                    if (isRefreshPending) {
                        notifyDataSetChanged()
                    }
                }, 200)
            } else {
                notifyDataSetChanged()
            }
        }
    }

    fun setGiphies2(galleries: ArrayList<Giphy>) {
        setGalleries(galleries)
    }

    /**
     * optionalFrames holds the frames of the row being filled; they are the same objects stored in
     * imageResults, so row edits reach items. A frame that fits after the previous one joins the
     * row. Otherwise the overflow is split over the row plus the new frame as minusSize. Either
     * the row is widened to fill the width and the frame starts a new row, or every frame shrinks
     * by minusSize and the new one joins.
     */
    private fun setGalleries(giphies: ArrayList<Giphy>): ArrayList<Giphy> {
        val imageResults = ArrayList<GiphyResult>()
        optionalFrames.clear()
        // Both track the smallest width seen, and maxWidth is also capped at 300. Together they
        // choose between shrinking the row and starting a new one.
        var minWidth = 1000f
        var maxWidth = 300f
        for (i in giphies.indices) {
            val giphy = giphies[i]
            // Entries lacking a path or thumbnail path produce no item.
            if (giphy.path != null && giphy.thumbPath != null) {
                val imageResult = GiphyResult(giphy.id, giphy.path, giphy.thumbPath, giphy.width.toFloat(), giphy.height.toFloat(), Frame(0f, 0f,
                        AppUtils.scaleDpToPx(computeFrameWidth(giphy, rowHeight.toInt())), AppUtils.dpToPx(rowHeight)))

                imageResults.add(imageResult)
                // A frame wider than the row is clamped to it; a zero width falls back to the
                // current maxWidth.
                if (imageResult.frame!!.width > layoutConfig.width) imageResult.frame!!.size.width = layoutConfig.width
                if (imageResult.frame!!.width == 0f) imageResult.frame!!.size.width = maxWidth
                if (maxWidth > imageResult.frame!!.width) maxWidth = imageResult.frame!!.width
                if (imageResult.frame!!.width < minWidth) minWidth = imageResult.frame!!.width
                if (imageResults.size > 1) {
                    val prevAlbum = imageResults[imageResults.size - 2]
                    val artFrame = imageResult.frame
                    if (prevAlbum.frame!!.right + imageResult.frame!!.width < layoutConfig.width) {
                        artFrame?.origin?.x = prevAlbum.frame!!.right
                        artFrame?.origin?.y = prevAlbum.frame!!.origin.y
                        imageResult.frame = artFrame
                        optionalFrames.add(imageResult)
                    } else {
                        // Example with a 1000 px row holding 400 and 400: a 300 frame gives
                        // minusSize 100 / 3 ≈ 33.3, and 300 - 33.3 ≤ 300. So both frames grow by
                        // 100 to 500 and the 300 frame opens a new row. A 400 frame instead gives
                        // minusSize ≈ 66.7 and 333.3 > 300, so all three shrink to ≈ 333.3.
                        val minusSize: Float = (prevAlbum.frame!!.right + imageResult.frame!!.width - layoutConfig.width) / (optionalFrames.size + 1)
                        if (minWidth - minusSize <= maxWidth) {
                            // Spreads the unused space at the row's end evenly; the row is never
                            // empty here because the first item seeds it.
                            val pluseSize: Float = (layoutConfig.width - prevAlbum.frame!!.right) / (optionalFrames.size)

                            var bottom = 0f
                            // Widened frames are re-placed after their predecessors; the last
                            // one's bottom becomes the new row's top.
                            for (k in optionalFrames.indices) {
                                val rejectedImage = optionalFrames[k]
                                rejectedImage.frame!!.size.width = rejectedImage.frame!!.size.width + pluseSize
                                if (k != 0) {
                                    val prevRejectedAlbum = optionalFrames[k - 1]
                                    rejectedImage.frame!!.origin.x = prevRejectedAlbum.frame!!.right
                                    rejectedImage.frame!!.origin.y = prevRejectedAlbum.frame!!.origin.y
                                }
                                bottom = rejectedImage.frame!!.bottom
                            }
                            val frame = imageResult.frame
                            frame?.origin?.x = 0f
                            frame?.origin?.y = bottom
                            imageResult.frame = frame!!
                            maxWidth = when {
                                300f > imageResult.frame!!.size.width -> imageResult.frame!!.size.width
                                else -> 300f
                            }
                            minWidth = imageResult.frame!!.size.width
                            optionalFrames.clear()
                            optionalFrames.add(imageResult)
                        } else {
                            // Shrinks and re-chains the row horizontally, then places the new
                            // frame after the last one at the same y.
                            for (k in optionalFrames.indices) {
                                val rejectedImage = optionalFrames[k]
                                rejectedImage.frame!!.size.width = rejectedImage.frame!!.size.width - minusSize
                                if (rejectedImage.frame!!.width < minWidth) minWidth = rejectedImage.frame!!.width
                                if (k != 0) {
                                    val prevRejectedAlbum = optionalFrames[k - 1]
                                    rejectedImage.frame!!.origin.x = prevRejectedAlbum.frame!!.right
                                }
                                if (k == optionalFrames.size - 1) {
                                    imageResult.frame!!.size.width = imageResult.frame!!.size.width - minusSize
                                    if (imageResult.frame!!.width < minWidth) minWidth = imageResult.frame!!.width
                                    imageResult.frame!!.origin.x = rejectedImage.frame!!.right
                                    imageResult.frame!!.origin.y = rejectedImage.frame!!.origin.y
                                }
                            }
                            optionalFrames.add(imageResult)
                        }
                    }
                } else {
                    optionalFrames.clear()
                    val artFrame = imageResult.frame
                    artFrame?.origin?.x = 0f
                    artFrame?.origin?.y = 0f
                    imageResult.frame = artFrame!!
                    optionalFrames.add(imageResult)
                }
            }
        }
        items = imageResults
        notifyDataSetChanged()
        return arrayListOf()
    }

    /**
     * Width that keeps the aspect ratio at the given height; e.g. 400 x 166 at height 83 gives
     * scale 2 and width 200.
     */
    private fun computeFrameWidth(giphy: Giphy, rowHeight: Int): Int {
        val scale = (giphy.height / rowHeight).toDouble()
        val frameWidth = giphy.width.toDouble()
        return (frameWidth / scale).toInt()
    }

    /**
     * configChanged is copied to every bound item and cleared once the last position binds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val set = holder.itemView as GifLibraryRecyclerViewAdapterItem
        set.configChanged = configChanged
        if (position == itemCount - 1) {
            configChanged = false
        }
        set.configureItem(refreshPending, items, position)
    }
}
