/*
 * Binds a list of sticker packs to RecyclerView rows that show an avatar, the pack name, a price
 * and status marks. Each bind looks up the pack through the engine's sticker service, which the
 * companion getter fetches on every use. When a local avatar file exists, it is decoded; otherwise
 * a download is requested and the image is cleared. Price and purchase state decide the purchased
 * mark, and when chat is enabled, profile flags can show a free-offer label on unpaid packs.
 * Tapping the label opens the sticker market for that pack, while tapping the row reports its
 * position to listener.
 */
package com.zalrebex.zangi.screens.stikers

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.StickerMarketActivity
import com.zalrebex.zangi.core.model.http.StickerListItem
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.core.api2.StickerManager
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ImageFileUtils
import java.io.File

open class StickerListAdapter(
    private val mContext: Context,
    private val mStickersList: ArrayList<StickerListItem>
) : RecyclerView.Adapter<StickerListAdapter.StickerViewHolder>() {

    /**
     * Density suffix read once for mContext and appended to the pack id to form the name of the
     * avatar to download.
     */
    private val densityName: String = ImageFileUtils.getDensityFolderSuffix(mContext)
    /**
     * Receives row taps. The click handler dereferences it with !!, so it must be set before any
     * row is tapped.
     */
    var listener: OnStickerClickListener? = null

    interface OnStickerClickListener {
        fun onStickerClick(position: Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.stickers_resualt_list_item, parent, false)
        return StickerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
        val stickerProduct = mStickersList[position]

        // The lookup uses the pack id converted with toInt(). A null result takes the pack-name
        // branch below, the same as a pack that is not downloaded.
        var stickerPack : StickerBucket? = stickerService.getStickerPack(stickerProduct.stickerPackageId.toInt())

        if(stickerPack != null && stickerPack!!.isDownloaded()) {
            // For a downloaded pack, the avatar path comes from getStickerPath. If that file is
            // missing, avatar.png is requested under the id plus densityName, for example id 12
            // gives "12" followed by the suffix. The image is set to null so a recycled row shows
            // no old picture.
            val file = File(stickerService.getStickerPath( stickerProduct.stickerPackageId.toString() + ""))
            if(file.exists()) {
                val bm = BitmapFactory.decodeFile(file.absolutePath)
                holder.avatar.setImageBitmap(bm)
            }
            else {
                val name = stickerProduct.stickerPackageId.toString() + densityName
                Engine.getInstance().zangiStickerService.downloadSticker(name, "avatar.png", "")
                holder.avatar.setImageBitmap(null)
            }
        } else {
            // Otherwise the path comes from getPackName. If the file exists but decodeFile returns
            // null, it is treated like a missing file and triggers the same download.
            val file = File(stickerService.getPackName( stickerProduct.stickerPackageId.toString() + "" ))
            if(file.exists()) {
                val bm = BitmapFactory.decodeFile(file.absolutePath)
                if(bm == null){
                    val name = stickerProduct.stickerPackageId.toString() + densityName
                    Engine.getInstance().zangiStickerService.downloadSticker(name, "avatar.png", "")
                    holder.avatar.setImageBitmap(null)
                }else {
                    holder.avatar.setImageBitmap(bm)
                }
            }
            else {
                val name = stickerProduct.stickerPackageId.toString() + densityName
                Engine.getInstance().zangiStickerService.downloadSticker(name, "avatar.png", "")
                holder.avatar.setImageBitmap(null)
            }
        }
        holder.groupName.text = stickerProduct.name
        // free and purchased are nullable and read with !!, so an item lacking them throws here.
        // For a free pack, the purchased mark shows only when the pack is known and downloaded.
        if(stickerProduct.free!!) {
            holder.price.text = mContext.getText(R.string.free_title)
            var stickerPackage = stickerService.getStickerPack(stickerProduct.stickerPackageId.toInt())
            if(stickerPackage != null){
                if(stickerPackage.isDownloaded()){
                    holder.purchasedStatus.visibility = View.VISIBLE
                } else {
                    holder.purchasedStatus.visibility = View.GONE
                }
            } else {
                holder.purchasedStatus.visibility = View.GONE
            }
        } else {
            // For a paid pack, the purchased mark is set only when purchased is true. Otherwise
            // its visibility is left unchanged here, and only the chat check below may hide it.
            holder.price.text = stickerProduct.price
            if(stickerProduct.purchased!!) {
                var stickerPackage = stickerService.getStickerPack(stickerProduct.stickerPackageId.toInt())
                if(stickerPackage != null){
                    if(stickerPackage.isDownloaded()){
                        holder.purchasedStatus.visibility = View.VISIBLE
                    } else {
                        holder.purchasedStatus.visibility = View.GONE
                    }
                } else {
                    holder.purchasedStatus.visibility = View.GONE
                }
            }
        }


        // The free label shows only when chat is enabled, the pack is neither free nor purchased,
        // and either profile flag equals 1. Showing it also hides the purchased mark, and every
        // other case hides the label.
        if (AppConstants.chatEnabled){

            if(!stickerProduct.free!! && !stickerProduct.purchased!!) {
                // Both flags default to 0 when not stored.
                val stickerInviteAvailable = Engine.getInstance().profileService.getInt(AppConstants.stickerInviteAvailableKey, 0)
                val stickerShareAvailable = Engine.getInstance().profileService.getInt(AppConstants.stickerShareAvailableKey, 0)
                if (stickerInviteAvailable == 1 || stickerShareAvailable == 1) {
                    holder.freeLabel.visibility = View.VISIBLE
                    holder.purchasedStatus.visibility = View.GONE
                } else {
                    holder.freeLabel.visibility = View.GONE
                }
            } else {
                holder.freeLabel.visibility = View.GONE
            }
        }else{
            holder.freeLabel.visibility = View.GONE
        }

        // Uses the position captured at bind time. It stores that pack's id in the profile, puts 4
        // under the screen-state key of the launch bundle, and starts StickerMarketActivity.
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity context.
        holder.freeLabel.setOnClickListener {
            Engine.getInstance().profileService.setInt(AppConstants.stickerPackageIdKey, mStickersList[position].stickerPackageId.toInt())
            val intent = Intent(mContext, StickerMarketActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Engine.getInstance().screenService.getLaunchBundle().putInt("com.zalrebex.sociosnetwork.STICKERS_SCREEN_STATE", 4)
            mContext.startActivity(intent)
        }
        holder.itemView.setOnClickListener {
            // Reports the position captured at bind time, not the holder's current adapter
            // position.
            listener!!.onStickerClick(position)
        }
    }

    override fun getItemCount(): Int {
        return mStickersList.size
    }

    /**
     * Looks up the row's views once per holder, so each bind only sets content.
     */
    inner class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById<View>(R.id.sticker_avatar) as ImageView
        val groupName: TextView = itemView.findViewById<View>(R.id.sticker_group_name) as TextView
        val price: TextView = itemView.findViewById<View>(R.id.sticker_group_priice) as TextView
        val freeLabel: TextView = itemView.findViewById<View>(R.id.get_free_stickers) as TextView
        val purchasedStatus: ImageView = itemView.findViewById<View>(R.id.sticker_group_purchased_status) as ImageView
    }

    /**
     * stickerService is a getter, so every access fetches the service from Engine.getInstance()
     * again instead of caching it.
     */
    companion object StickerServiceAccess {
        protected val stickerService: StickerManager
            get() {
                val engine = Engine.getInstance()
                return engine.zangiStickerService
            }
    }
}
