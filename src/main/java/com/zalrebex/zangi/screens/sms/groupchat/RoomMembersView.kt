/*
 * Hosts the room members list: a vertical RecyclerView with nested scrolling turned off, inset 18
 * dp on each side and placed 100 dp below the top.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.dpToPx

class RoomMembersView(context: Context): ViewGroup(context) {
    var  recyclerView: RecyclerView
    private val leftRightMargin = dpToPx(18)
    private val topM = dpToPx(100)


    init {
        recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.isNestedScrollingEnabled = false
        addView(recyclerView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            // The list runs from 100 dp down to this view's full height, and the strip above it
            // holds no other child.
            recyclerView.layout(leftRightMargin, topM, measuredWidth - leftRightMargin, bottom - top)

    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        recyclerView.measure(widthMeasureSpec, heightMeasureSpec - topM)
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)

    }

}
