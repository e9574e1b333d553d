/*
 * Shows GIF search results in a RecyclerView, first as still thumbnails and then as animated GIFs.
 * It asks a listener for the next page near the end of the list. Each bind loads the thumbnail
 * with Glide. The GIF load starts and the click handlers are attached only once the thumbnail
 * arrives. A tap sends the GIF into the current conversation on a background thread unless the
 * recipient is blocked; a long press goes to the listener.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.calls.CallUtils
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.utils.AppUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class GifSearchAdapter(giphyResults: List<GiphyResult>, private val context: Context) : RecyclerView.Adapter<GifSearchAdapter.GifSearchViewHolder>() {

    private var results: ArrayList<GiphyResult> = ArrayList()

    private val tag = GifSearchAdapter::class.java.canonicalName

    private val pageSize = 25

    /**
     * With resultOffset, drives paging in onBindViewHolder; this class only reads both.
     */
    var resultOffset: Int = 0

    var requestedOffset: Int = 0

    init {
        results.addAll(giphyResults)
        // called only for its side effects, the result is not kept
        Engine.getInstance().transportService
    }

    interface GifSearchListener {
        fun updateSearch(offset: Int)

        fun onGifLongPress(giphyResult: GiphyResult)
    }

    var listener: GifSearchListener? = null

    override fun getItemCount(): Int {
        return results.size
    }

    fun clearResults() {
        results.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the frame width scaled so the frame's height would equal maxGifHeight; e.g. 240 x
     * 240 with 120 gives scale 2 and 120.
     */
    private fun computeGifHeight(i: Int, maxGifHeight: Int): Int {
        val scale = (results[i].frame.height / maxGifHeight).toDouble()
        val frameWidth = results[i].frame.width.toDouble()
        return (frameWidth / scale).toInt()
    }

    fun addResults(giphyResults: List<GiphyResult>) {
        results.addAll(giphyResults)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifSearchViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.gifs_recycler_view_item, parent, false)
        return GifSearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: GifSearchViewHolder, position: Int) {

        // Holders are recycled, so the gif view is hidden and the thumbnail shown until the new
        // loads finish.
        holder.gifView.visibility = View.GONE

        holder.thumbView.visibility = View.VISIBLE

        // The width is computed for a 120 dp height while both views are 100 dp high.
        val targetWidth = computeGifHeight(position, 120)

        val layoutParams = RelativeLayout.LayoutParams(
                AppUtils.scaleDpToPx(targetWidth),
                AppUtils.scaleDpToPx(100)
        )
        holder.thumbView.layoutParams = layoutParams

        val imageRequestListener = object : RequestListener<Bitmap> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                return false
            }

            // Shows the loading animation and starts the GIF load; returning false lets Glide
            // still put the bitmap into thumbView.
            override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                holder.loadingView.visibility = View.VISIBLE
                holder.loadingView.playAnimation()

                holder.gifView.visibility = View.VISIBLE
                holder.thumbView.visibility = View.VISIBLE

                val layoutParams = RelativeLayout.LayoutParams(
                        AppUtils.scaleDpToPx(targetWidth),
                        AppUtils.scaleDpToPx(100))

                holder.gifView.layoutParams = layoutParams

                val gifRequestListener = object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(resource: GifDrawable?, model: Any?, target: Target<GifDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        holder.loadingView.visibility = View.GONE
                        holder.loadingView.cancelAnimation()
                        holder.thumbView.visibility = View.GONE
                        holder.gifView.visibility = View.VISIBLE
                        return false
                    }
                }
                // The position is read from the holder when the thumbnail arrives, since the
                // holder may have been rebound by then; load exceptions are only logged.
                try {
                    Glide.with(context)
                            .asGif()
                            .load(results[holder.adapterPosition].urlGif)
                            .listener(gifRequestListener)
                            .into(holder.gifView)
                } catch (e: Exception) {
                    Logger.error(tag, "Crash when scrolling gif")
                    Logger.error(tag, e.localizedMessage)
                }

                holder.gifView.setOnClickListener(View.OnClickListener {
                    // Sends only after the GIF finished loading, with a conversation open and its
                    // number not blocked. currentMessage is passed along and then cleared.
                    if (holder.loadingView.visibility == View.GONE && ChatScreenManager.currentConversation != null && validateRecipient(ChatScreenManager.currentConversation!!.e164number)) {
                        MainApplication.getBackgroundExecutor().execute {
                            val socketService = Engine.getInstance().socketService
                            socketService.handleEvent(results[holder.adapterPosition], ChatScreenManager.currentConversation!!.conversationJid,
                                    ChatScreenManager.currentConversation!!.isGroup, true, ChatScreenManager.currentMessage)
                            ChatScreenManager.currentMessage = null
                        }
                    }
                })
                // Returning true consumes the long press, so no click follows.
                holder.gifView.setOnLongClickListener(View.OnLongClickListener {
                    listener?.onGifLongPress(results[holder.adapterPosition])
                    true
                })
                return false
            }
        }

        Glide.with(context).asBitmap()
                .load(results[position].urlThumb)
                .listener(imageRequestListener)
                .into(holder.thumbView)

        // Asks for the next page when binding one of the last four items past position 20, the
        // current page is full and that page wasn't requested yet. E.g. resultOffset 0 with 25
        // results: binding 21 to 24 calls updateSearch(25) until requestedOffset is 25.
        if (position >= 20 && position > results.size - 5 && requestedOffset != resultOffset + pageSize && results.size == resultOffset + pageSize) {
            listener?.updateSearch(resultOffset + pageSize)
        }
    }

    /**
     * Null or one-character numbers pass unchecked; a blocked number shows the block dialog and
     * stops the send.
     */
    private fun validateRecipient(recipient: String?): Boolean {
        if (recipient != null && recipient.length > 1) {
            if (Engine.getInstance().callService.getBlockedNumber(recipient) != null) {
                CallUtils.showBlockDialog(ChatScreenManager.activityRef?.get(), recipient, null)
                return false
            }
        }
        return true
    }

    inner class GifSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are asserted non-null, so a layout without these ids throws when the holder is
         * created.
         */
        val thumbView: ImageView = itemView.findViewById<ImageView>(R.id.taburetka)!!
        val gifView: ImageView = itemView.findViewById<ImageView>(R.id.taburetka_gif)!!
        val loadingView: LottieAnimationView = itemView.findViewById<LottieAnimationView>(R.id.media_animation_view)!!

        init {
            loadingView.setAnimation("loading.json")
        }
    }

    companion object {
        private val GIF_KEY = "gifKeyForItem"
    }
}
