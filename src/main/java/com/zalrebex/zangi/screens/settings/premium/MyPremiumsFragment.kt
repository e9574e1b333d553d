package com.zalrebex.zangi.screens.settings.premium

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.items.ItemViewHolder

/**
 * The subscriptions of a premium user: the monthly subscription while premium is active, nothing
 * otherwise.
 */
class MyPremiumsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = MyPremiumsFragmentView(requireContext())
        val items = ArrayList<PremiumItem>()
        // The one card is built from string resources, not from purchase data. A non-premium user
        // gets an empty list.
        if (PremiumManager.isPremium) {
            items.add(PremiumItem(getString(R.string.sc_subscription_text), getString(R.string.monthly),
                getString(R.string.one_month), getString(R.string.premium_page_txt_4_d)))
        }
        view.recycler.adapter = PremiumsAdapter(items)
        return view
    }

    private class PremiumsAdapter(private val items: List<PremiumItem>) : RecyclerView.Adapter<ItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return ItemViewHolder(MyPremiumsAdapterItemView(parent.context))
        }

        /**
         * The cast holds only because onCreateViewHolder always makes a MyPremiumsAdapterItemView.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            (holder.itemView as MyPremiumsAdapterItemView).configureItem(items[position])
        }

        override fun getItemCount(): Int = items.size
    }
}
