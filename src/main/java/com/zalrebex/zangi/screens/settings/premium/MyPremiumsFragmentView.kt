/*
 * Builds in code a full-size relative layout that sits below the app bar and holds a header text
 * and a list under it. The header gets its own id so that the list's BELOW rule can refer to it.
 * The list gets a linear layout manager and margins here; the recycler is public so that the
 * caller can attach an adapter.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.content.Context
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx

class MyPremiumsFragmentView(context: Context) : RelativeLayout(context) {
    private lateinit var tvMySubscriptions: TextView
    lateinit var recycler: RecyclerView

    init {
        // The BELOW rule only takes effect when the parent is a RelativeLayout that contains a
        // view with the app bar id.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            addRule(RelativeLayout.BELOW, R.id.appbar_id)
        }
        createTvMySubscriptions()
        createRecycler()
    }

    private fun createRecycler() {
        recycler = RecyclerView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                addRule(RelativeLayout.BELOW, R.id.tv_my_subscription)
                setMargins(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(18))
            }
            layoutManager = LinearLayoutManager(context)
            // Tells the recycler that its own size does not change when the adapter's contents
            // change, so it can skip relayout on item updates.
            setHasFixedSize(true)
        }
        addView(recycler)
    }

    private fun createTvMySubscriptions() {
        tvMySubscriptions = TextView(context).apply {
            id = R.id.tv_my_subscription
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dpToPx(18)
                topMargin = dpToPx(18)
            }
            setTextColor(ContextCompat.getColor(context, R.color.my_subscription_text_color))
            // The string is read through the application context rather than this view's context.
            text = MainApplication.getMainContext().getText(R.string.my_subscrption)


            // A plain float passed to textSize is taken in scaled pixels.
            textSize = 18F
        }
        addView(tvMySubscriptions)
    }
}
