/*
 * Shows roaming numbers in a RecyclerView, one custom row per entry with the country title, the
 * normalized number and a check mark on active entries. setItems replaces the adapter's own list
 * and rebinds every row. onBindViewHolder resolves the country through common storage and, for an
 * active entry, also saves its normalized number to the profile service. A tap on a row is passed
 * with its bound position to the listener set through setClickListener.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber
import com.zalrebex.zangi.items.RoamingRecyclerItem
import com.zalrebex.zangi.utils.AppUtils

class RoamingNumberAdapter(private val activity: Activity) : RecyclerView.Adapter<RoamingNumberAdapter.ViewHolder>() {
    /**
     * Backing list owned by the adapter; only setItems changes it, so getItemCount and getItem
     * reflect the last list passed there.
     */
    private val roamingNumbers: MutableList<ZangiRoamingNumber> = mutableListOf()
    private var clickListener: OnItemClickListener? = null

    /**
     * Takes the three child views from the row; each is asserted non-null, so building a holder
     * throws if the row has not created them.
     */
    class ViewHolder(itemView: RoamingRecyclerItem) : RecyclerView.ViewHolder(itemView) {
        val roamingNumberView: TextView = itemView.roamingNumber!!
        val roamingCountryView: TextView = itemView.roamingCountry!!
        val checkImageView: ImageView = itemView.checkImage!!
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    fun setClickListener(itemClickListener: OnItemClickListener?) {
        clickListener = itemClickListener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val roamingRecyclerItem = RoamingRecyclerItem(activity)
        return ViewHolder(roamingRecyclerItem)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        val commonStorage = MainApplication.commonStorage!!
        // The entry's countryName is the lookup key into common storage, and the title of the
        // returned item is what the row shows.
        val country = commonStorage.getItem(roamingNumbers[i].countryName)
        val countryName = country.title
        val mRoamingNumbers = roamingNumbers[i].roamingNumber
        // The active flag must be non-null, or binding this row throws.
        val active: Boolean = roamingNumbers[i].active!!

        viewHolder.roamingCountryView.text = countryName
        val normalizeRoamingNumber = AppUtils.normalizePhoneNumber(mRoamingNumbers)
        viewHolder.roamingNumberView.text = normalizeRoamingNumber
        // Each bind of an active row writes the stored active number again, so rebinding it on
        // scroll repeats the same write.
        if (active) {
            val engine: ZangiEngine = NotificationHelper.getInstance()
            engine.profileService.setString("ACTIV_ROAMING_NUMBER", normalizeRoamingNumber)
            viewHolder.checkImageView.visibility = View.VISIBLE
        } else viewHolder.checkImageView.visibility = View.GONE

        viewHolder.checkImageView.isShown
        // The lambda captures the position i from this bind, but reads the listener at tap time,
        // so a listener set later still receives taps and none set means taps are ignored.
        viewHolder.itemView.setOnClickListener {
            if (clickListener != null) clickListener!!.onItemClick(i)
        }
    }

    override fun getItemCount(): Int {
        return roamingNumbers.size
    }

    fun getClickListener(): OnItemClickListener? {
        return clickListener
    }

    /**
     * Throws IndexOutOfBoundsException for positions outside 0 until getItemCount().
     */
    fun getItem(position: Int): Any {
        return roamingNumbers[position]
    }

    /**
     * Copies the entries into the backing list, so later changes to the caller's list are not seen
     * until setItems is called again.
     */
    fun setItems(roamingContacts: List<ZangiRoamingNumber>) {
        roamingNumbers.clear()
        roamingNumbers.addAll(roamingContacts)
        notifyDataSetChanged()
    }
}
