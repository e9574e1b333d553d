package com.zalrebex.zangi.screens.settings.more.settings

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.utils.SimpleTextView

/**
 * RecyclerView adapter that shows each SettingItem's summary in a ServiceAdapterItemView row and
 * reports row clicks through listener. A null list is treated as empty, giving zero rows.
 */
class ServicesAdapter(private val services: ArrayList<SettingItem>?) : RecyclerView.Adapter<ServicesAdapter.ServicesViewHolder>() {

    var listener: ServiceSelectionListener? = null

    inner class ServicesViewHolder(view: ServiceAdapterItemView) : RecyclerView.ViewHolder(view) {
        val nameView: SimpleTextView? = view.serviceName
    }

    override fun getItemCount(): Int {
        return services?.size ?: 0
    }

    override fun onBindViewHolder(holder: ServicesViewHolder, position: Int) {
        if (services != null) {
            holder.nameView?.text = services[position].summary
            // The handler captures the position given at bind time, so a click reports the item
            // that was at that index when the row was last bound.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // listener is read at click time, so it can be set or replaced after binding;
                    // with none set, clicks do nothing.
                    listener?.onServiceSelected(services[position])
                }
            })
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ServicesViewHolder {
        val context = viewGroup.context
        val view = ServiceAdapterItemView(context)
        return ServicesViewHolder(view)
    }
}
