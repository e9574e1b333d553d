/*
 * Shows a vertical feed of ProfileModel entries as text cards, image cards or a trailing loading
 * row, picked per item by its sortOrder. The caller brackets fetching more entries with
 * addLoadingItem and removeLoadingItem, and the loading flag makes the last position render as the
 * placeholder. Binding fills the card views, loads avatars through ContactAvatarLoader and sends
 * taps to the weakly held UserProfileListener with the item's address. Image cards read the shared
 * ImageLoader cache; on a miss they download the bitmap named by the item's note, cache it and
 * rebind the row.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.listener.BitmapListener
import com.zalrebex.zangi.listener.UserProfileListener
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.LayoutUtils
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.socios.components.HomeItemType
import com.zalrebex.zangi.socios.components.ProfileModel
import com.zalrebex.zangi.socios.components.ScHomeItemHaveText
import com.zalrebex.zangi.socios.components.ScHomeItemHevaImage
import com.zalrebex.zangi.socios.utils.DescriptionFormatter
import com.zalrebex.zangi.utils.DateTimeUtils
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList

class HomeFeedAdapter(private val context: Context, arrayList: ArrayList<ProfileModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This is the caller's own list object, so any outside change must be followed by a notify
     * call to keep RecyclerView in step.
     */
    val items: ArrayList<ProfileModel> = arrayList
    private val avatarLoader = ContactAvatarLoader(MainApplication.getContext(), R.drawable.ic_default_contact_avatar)
    /**
     * The listener is held weakly, so taps do nothing while it is unset or after it has been
     * collected.
     */
    var listener: WeakReference<UserProfileListener>? = null
    /**
     * True only between addLoadingItem and removeLoadingItem; during that time the last position
     * is treated as the placeholder.
     */
    private var loading = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val settings = BaseScreen.getConfigurationService()
        val settings2 = settings
        val width = settings2.getScreenWidth()
        if (viewType == HomeItemType.TEXT) {
            val layout: FrameLayout = ScHomeItemHaveText(context)
            // Cards are the screen width minus 20.dpToPx() wide and 200.dpToPx() tall, with
            // 16.dpToPx() top and side margins; if 20.dpToPx() is 60 on a 1080-pixel screen, a
            // card is 1020 pixels wide.
            val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(width - 20.dpToPx(), 200.dpToPx())
            params.topMargin = 16.dpToPx()
            LayoutUtils.setHorizontalMargin(params, 16.dpToPx())
            layout.setLayoutParams(params)
            return ItemViewHolder(layout)
        }
        if (viewType == HomeItemType.IMAGE) {
            val layout: FrameLayout = ScHomeItemHevaImage(context)
            val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(width - 20.dpToPx(), 200.dpToPx())
            params.topMargin = 16.dpToPx()
            LayoutUtils.setHorizontalMargin(params, 16.dpToPx())
            layout.setLayoutParams(params)
            return ItemViewHolder(layout)
        }
        // Any view type other than TEXT or IMAGE, including LOADING and unknown sortOrder values,
        // gets the inflated loading row at full screen width and 80.dpToPx() tall.
        val inflate = LayoutInflater.from(MainApplication.getContext()).inflate(R.layout.item_loading, parent, false)
        val linearLayoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(width, 80.dpToPx())
        inflate.setLayoutParams(linearLayoutParams)
        return ItemViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // while loading, the last item is the loading placeholder
        return if (loading) {
            if (position == items.size - 1) {
                HomeItemType.LOADING
            } else {
                items.get(position).sortOrder
            }
        } else items.get(position).sortOrder
    }

    /**
     * Appends an empty ProfileModel as the placeholder slot, so getItemViewType maps the new last
     * position to LOADING.
     */
    fun addLoadingItem() {
        loading = true
        items.add(ProfileModel())
        notifyItemInserted(items.size - 1)
    }

    /**
     * Assumes the placeholder is still the last item, since whatever sits at the end is removed;
     * on an empty list, get(-1) throws IndexOutOfBoundsException.
     */
    fun removeLoadingItem() {
        loading = false
        val i = items.size
        if (items.get(i - 1) != null) {
            items.removeAt(i - 1)
            notifyItemRemoved(i - 1)
        }
    }

    /**
     * Runs downloadBitmap off the main thread on MainApplication.mainExecutor. The result, which
     * may be null, comes back with the caller's index in onPostExecute, which AsyncTask runs on
     * the main thread.
     */
    private fun loadImageInBackground(url: String, index: Int, bitmapListener: BitmapListener?) {
        object : AsyncTask<String?, Void?, Bitmap?>() {
            override fun doInBackground(vararg params: String?): Bitmap? {
                val url = params[0]
                return if (url == null) {
                    null
                } else {
                    downloadBitmap(url)
                }
            }

            override fun onPostExecute(bitmap: Bitmap?) {
                super.onPostExecute(bitmap)
                bitmapListener?.onBitmapIndexed(bitmap, index)
            }
        }.executeOnExecutor(MainApplication.mainExecutor, url)
    }

    /**
     * Returns null on any IOException, including a malformed URL or a failed connection, and also
     * when BitmapFactory cannot decode the stream; the connection is disconnected in every case.
     */
    fun downloadBitmap(src: String): Bitmap? {
        var myBitmap: Bitmap? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(src)
            connection = url.openConnection() as HttpURLConnection
            connection.setDoInput(true)
            connection.connect()
            val input = connection.getInputStream()
            myBitmap = input.use { BitmapFactory.decodeStream(it) }
        } catch (ignored: IOException) {
        } finally {
            connection?.disconnect()
        }
        return myBitmap
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both binders run for every row, but each one acts only on its own view type, so the
        // loading row is left unbound.
        val viewType = holder.getItemViewType()
        val item: ProfileModel = items.get(position)
        val address2 = item.address
        bindTextView(holder, viewType, address2, item)
        bindImageView(holder, viewType, item, position)
    }

    private fun bindImageView(holder: RecyclerView.ViewHolder, viewType: Int, item: ProfileModel, position: Int) {
        if (viewType == HomeItemType.IMAGE) {
            val itemView = holder.itemView as ScHomeItemHevaImage
            itemView.userName?.setText(item.firstName)
            val address = item.address
            // images are cached under the first name followed by the address
            val bitmap = ImageLoader.getCache().getBitmapFromCache(item.firstName + address)
            if (bitmap == null) {
                // The note field serves as the image URL. A null note becomes an empty string,
                // which fails URL parsing inside downloadBitmap and yields null, so nothing is
                // cached.
                var note: String? = item.note
                if (note == null) {
                    note = ""
                }
                loadImageInBackground(note, position, object : BitmapListener {
                    override fun onBitmapIndexed(bitmap1: Bitmap?, i1: Int) {
                        if (bitmap1 != null) {
                            val imageLoader = ImageLoader.getCache()
                            imageLoader.addBitmapToCache(item.firstName + address, bitmap1)
                            // The holder may have been recycled for another row during the
                            // download, so the image is set directly only if the holder still sits
                            // at the requested position.
                            if (holder.adapterPosition == i1) {
                                itemView.imageView?.setImageBitmap(bitmap1)
                            }
                            // Rebinding the position lets the next onBindViewHolder find the
                            // bitmap in the cache and take the else branch.
                            notifyItemChanged(i1)
                        }
                    }
                })
            } else {
                itemView.imageView?.setImageBitmap(bitmap)
            }
            // The avatar is keyed by the item's address; image cards pass a trailing true, which
            // the text card leaves out.
            avatarLoader.loadImage(address, itemView.userImageView, R.drawable.ic_default_contact_avatar, true)
            itemView.userImageView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.get()?.openUserProfileInfoPage(address)
                }
            })
            itemView.imageView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.get()?.openUserProfileInfoPage(address)
                }
            })
        }
    }

    private fun bindTextView(holder: RecyclerView.ViewHolder, viewType: Int, address: String, item: ProfileModel) {
        if (viewType == HomeItemType.TEXT) {
            val itemView = holder.itemView as ScHomeItemHaveText
            itemView.userName?.setText(item.firstName)
            itemView.subDescription?.setText(item.lastName)
            // lastName is put into the view first and is then replaced by what
            // DescriptionFormatter.linkifyView returns for that view, so these two calls keep
            // their order.
            itemView.subDescription?.setText(DescriptionFormatter.linkifyView(itemView.subDescription, context))
            itemView.day?.let { day ->
                val formatRelativeDate = DateTimeUtils.formatRelativeDate(MainApplication.getContext(), item.timestamp)
                day.setText(formatRelativeDate)
            }
            avatarLoader.loadImage(address, itemView.userImageView, R.drawable.ic_default_contact_avatar)
            itemView.userImageView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.get()?.openUserProfileInfoPage(address)
                }
            })
            itemView.frame?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.get()?.openUserProfileInfoPage(address)
                }
            })
        }
    }
}
