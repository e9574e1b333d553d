/*
 * Renders one GIF cell as two stacked children of the same size: a Glide-driven
 * ConversationItemImageView for the animated GIF and a plain ImageView thumbnail filled through an
 * ImageLoader. configureItem sizes the cell from the item's frame. It then either shows only the
 * thumbnail, or loads the GIF while the thumbnail stays on top. When Glide reports the GIF ready,
 * a listener waits 500 ms on the main handler, then hides the thumbnail and starts the animation.
 * Taps pass a permission check before the GifItemDelegate sends the GIF, and long presses go
 * straight to the delegate.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemImageView
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.AppUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

class GifLibraryRecyclerViewAdapterItem(context: Context) : RelativeLayout(context) {
    @JvmField
	internal var simpleDraweeView: ConversationItemImageView? = null
    /**
     * Used for both the width and the height of the initial square size, and converted from dp in
     * init.
     */
    private val ITEM_HEIGHT = 83.5f
    /**
     * The gap in raw pixels, not converted from dp, left on every side of the thumbnail and the
     * GIF view.
     */
    private val FREE_SPACE_BETWEEN_ITEMS = 1
	/**
	 * Replaced by each configureItem call. The click listeners index into whatever list is stored
	 * here at the moment they fire.
	 */
	var giphies = ArrayList<GiphyResult>()
	var delegate: GifItemDelegate? = null
    @JvmField
	internal var thumbView: ImageView? = null
    private var mFileImageLoader: ImageLoader? = null
	/**
	 * When true, the next animated configureItem reloads the GIF even if the view already shows
	 * the same item id. It is reset to false as soon as that reload starts.
	 */
	var configChanged = false

    interface GifItemDelegate {
        fun onLongClick(giphy: GiphyResult)
        fun sendGif(giphy: GiphyResult)
    }

    private fun createSimpleDraweeView(params: RelativeLayout.LayoutParams) {
        val simpleDraweeView = ConversationItemImageView(context)
        this.simpleDraweeView = simpleDraweeView
        this.simpleDraweeView?.visibility = View.GONE
        this.simpleDraweeView?.layoutParams = params
        this.simpleDraweeView?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(this.simpleDraweeView)
    }

    private fun createThumbView(params: ViewGroup.LayoutParams) {
        thumbView = ImageView(context)
        thumbView?.visibility = View.GONE
        thumbView?.layoutParams = params
        thumbView?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(thumbView)
    }

    private fun sendMessagePacketFromPreview(giphyResult: GiphyResult) {
        delegate?.sendGif(giphyResult)
    }

    /**
     * Both children start GONE and share one 83.5 dp square params object until configureItem
     * gives each its own size.
     */
    init {
        layoutParams = ViewGroup.LayoutParams(AppUtils.dpToPx(ITEM_HEIGHT).toInt(), AppUtils.dpToPx(ITEM_HEIGHT).toInt())
        val params = LayoutParams(AppUtils.dpToPx(ITEM_HEIGHT).toInt(), AppUtils.dpToPx(ITEM_HEIGHT).toInt())
        createSimpleDraweeView(params)
        createThumbView(params)
        mFileImageLoader = GifFileImageLoader(context, context, true)
    }

	/**
	 * position must be a valid index into giphies, and frame sizes are truncated to Int pixels.
	 * Example: a 200 x 150 frame gives the cell and the GIF view 200 x 150 params, and the
	 * thumbnail 198 x 148 with 1 px margins on each side.
	 */
	fun configureItem(animate: Boolean, giphies: ArrayList<GiphyResult>, position: Int) {
        this.giphies = giphies
        val item = this.giphies[position]
        var params = LayoutParams(item.frame.width.toInt(), item.frame.height.toInt())
        layoutParams = params
        // These margins still take effect after the assignment above, because the cell and the GIF
        // view share this same params object.
        params.setMargins(FREE_SPACE_BETWEEN_ITEMS, FREE_SPACE_BETWEEN_ITEMS, FREE_SPACE_BETWEEN_ITEMS, FREE_SPACE_BETWEEN_ITEMS)
        simpleDraweeView?.layoutParams = params
        // Static mode shows only the thumbnail. No Glide request or click listener is set up on
        // this path.
        if (!animate) {
            simpleDraweeView?.visibility = View.GONE
            thumbView?.visibility = View.VISIBLE
            val thumbParams = LayoutParams(item.frame.width.toInt() - FREE_SPACE_BETWEEN_ITEMS * 2, item.frame.height.toInt() - FREE_SPACE_BETWEEN_ITEMS * 2)
            thumbParams.rightMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbParams.leftMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbParams.topMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbParams.bottomMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbView?.layoutParams = thumbParams
            thumbView?.tag = item.id
            mFileImageLoader?.loadImage(item.urlGif, thumbView, 0)
            return
        }
        // Animated mode keeps the thumbnail visible above the GIF view, since it was added later,
        // until the delayed runnable hides it.
        thumbView?.visibility = View.VISIBLE
        params = LayoutParams(item.frame.width.toInt() - FREE_SPACE_BETWEEN_ITEMS * 2, item.frame.height.toInt() - FREE_SPACE_BETWEEN_ITEMS * 2)
        params.rightMargin = FREE_SPACE_BETWEEN_ITEMS
        params.leftMargin = FREE_SPACE_BETWEEN_ITEMS
        params.topMargin = FREE_SPACE_BETWEEN_ITEMS
        params.bottomMargin = FREE_SPACE_BETWEEN_ITEMS
        thumbView?.layoutParams = params
        simpleDraweeView?.visibility = View.VISIBLE

        // The animation from the previous binding is stopped first, so a recycled cell does not
        // keep playing while it is rebound.
        var drawable = simpleDraweeView?.drawable
        if (drawable is Animatable) {
            (drawable as Animatable).stop()
        }
        // Fast path for when the same item is already loaded and no config change was flagged. The
        // existing drawable is restarted and the thumbnail hidden without a new request, and the
        // click listeners from the earlier binding stay in place.
        if (simpleDraweeView?.imageTag == (item.id) && !configChanged) {
            if (drawable is Animatable) {
                thumbView?.visibility = View.GONE
                (drawable as Animatable).start()
            }
            return
        }
        configChanged = false
        simpleDraweeView?.imageTag = (item.id)
        // animate is always true here, because the static branch returned earlier.
        val requestListener = GifGlideRequestListener(this@GifLibraryRecyclerViewAdapterItem, animate)
        if (simpleDraweeView != null) {
            val requestOptions = RequestOptions()
            val requestBuilder = Glide.with(context!!).asGif()
            // Decodes the GIF at the item's frame size rather than at the view's measured size.
            requestBuilder.apply(requestOptions.override(item.frame.size.width.toInt(), item.frame.size.height.toInt()))
            requestBuilder.load(item.urlGif)
            requestBuilder.listener(requestListener)
            requestBuilder.into(simpleDraweeView!!)
        }

        // If requestPermission returns true, the GIF is sent at once. Otherwise sending waits for
        // the callback and happens only when every requested permission was granted.
        simpleDraweeView?.setOnClickListener {
			if (PermissionHelper.requestPermission(context, 1007, false, object: PermissionHelper.PermissionCallback{
				override fun onResult(list: ArrayList<Pair<String, Boolean>>?, isAllGranted: Boolean) {
					if (isAllGranted) {
						sendMessagePacketFromPreview(giphies[position])
					}
				}
			})){
				sendMessagePacketFromPreview(giphies[position])
			}
        }
        // Returning true consumes the long press, so no click follows it.
        simpleDraweeView?.setOnLongClickListener {
            delegate?.onLongClick(giphies[position])
            true
        }
        // Starts whatever drawable the view holds right after the request is issued. The loaded
        // GIF itself is started later by GifAnimationStartRunnable.
        drawable = simpleDraweeView?.drawable
        if (drawable is Animatable) {
            (drawable as Animatable).start()
        }

    }

    /**
     * Only the decoding step is customised: the data is treated as a file path, and BitmapFactory
     * returns null when the file cannot be decoded.
     */
    class GifFileImageLoader(context: Context?, appContext: Context?, addToCache: Boolean) : ImageLoader(appContext, addToCache) {

        protected override fun processBitmap(data: Any): Bitmap? {
            return BitmapFactory.decodeFile(data as String)
        }
    }

    /**
     * Holds the cell and the mode for one Glide request, so that the delayed start can reach the
     * cell's views.
     */
    private class GifGlideRequestListener(item: GifLibraryRecyclerViewAdapterItem, animate: Boolean) :
        RequestListener<GifDrawable> {
        private val animate: Boolean
        val item: GifLibraryRecyclerViewAdapterItem

        /**
         * Returning false leaves failure handling to Glide. The thumbnail stays visible.
         */
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
            return false
        }

        /**
         * Returning false lets Glide set the GifDrawable on the view itself. Only the start of the
         * animation is deferred by 500 ms.
         */
        override fun onResourceReady(
            resource: GifDrawable?,
            model: Any?,
            target: Target<GifDrawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            MainApplication.getMainHandler().postDelayed(GifAnimationStartRunnable(this), 500)
            return false
        }

        // Hides the thumbnail and starts the GIF animation once loading has finished
        private class GifAnimationStartRunnable internal constructor(private val listener: GifGlideRequestListener) : Runnable {
            override fun run() {
                if (!listener.animate) return
                listener.item.thumbView?.visibility = View.GONE
                // The drawable is read from the view when the runnable runs, not taken from the
                // loaded resource. If the cell is rebound within the 500 ms, the runnable acts on
                // the newer drawable.
                var drawable = listener.item.simpleDraweeView?.drawable
                if (drawable is Animatable) {
                    (drawable as Animatable).start()
                }
            }

        }

        init {
            this.item = item
            this.animate = animate
        }
    }
}
