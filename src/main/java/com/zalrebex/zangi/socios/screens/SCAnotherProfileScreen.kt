/*
 * A profile screen whose list shows a fixed set of fifteen EventItem2 entries. It relies on
 * SCBaseProfileScreen to create the RecyclerView and add it to the layout. Its own init only
 * builds a ProfileListAdapter, hands it the list and attaches it. The list is created once per
 * instance when the screen is constructed and is not changed afterwards.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.adapter2.ProfileListAdapter
import com.zalrebex.zangi.socios.components.EventItem2

class SCAnotherProfileScreen(context: Context) : SCBaseProfileScreen(context) {
    /**
     * Assigned in init. Reading it before init has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: ProfileListAdapter
    /**
     * Every entry has the same name, text, date, place and true flag. Only the second uses a
     * different drawable. This declaration must stay above the init block, because Kotlin runs
     * property initializers and init blocks in textual order. Moving it below would leave list
     * null when init assigns it to the adapter.
     */
    private val list = listOf(
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.apartament,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        ),
        EventItem2(
            R.drawable.sc_minion,
            "Sandra",
            "Lorem ipsum dolor sit amet, consetetur sadipscing\nelitr, sed diam nonumy eirmod tempor.",
            "1 march 2020",
            "Amsterdam",
            true
        )
    )

    /**
     * The superclass constructor, including SCBaseProfileScreen's init, finishes before this block
     * runs. So recyclerView already exists and has been added to contentView, and this block only
     * needs to connect the adapter.
     */
    init {
        adapter = ProfileListAdapter(context)
        // The items are set before the adapter is attached, so the RecyclerView sees the full list
        // from its first layout.
        adapter.items = list
        recyclerView.adapter = adapter
    }
}
