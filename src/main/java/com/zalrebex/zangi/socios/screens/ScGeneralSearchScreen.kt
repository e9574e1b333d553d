package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

/**
 * The general-search panel: the list of categories, recent queries and results, and a
 * "results" bar that takes the list's place while the advanced search is open. The panel's
 * other children (the drag handle and the gold line) are placed by SCSearchScreen.
 */
class ScGeneralSearchScreen(context: Context) : FrameLayout(context) {

    val recyclerView: RecyclerView = RecyclerView(context)
    val result: TextView = TextView(context)

    init {
        recyclerView.layoutManager = LinearLayoutManager(context)
        addView(recyclerView)

        result.gravity = Gravity.CENTER
        result.textSize = 16f
        result.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        result.text = context.getString(R.string.sc_search_recult)
        result.visibility = GONE
        addView(result)
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        recyclerView.adapter = adapter
    }

    /**
     * The list gets the full width and the height below LIST_TOP, never less than 0. For example,
     * a 1000px spec at density 2 leaves 1000 − 148 = 852px. The results bar is always 50dp. Other
     * children get the panel's own specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        recyclerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxOf(height - LIST_TOP.dpToPx(), 0), MeasureSpec.EXACTLY))
        result.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(RESULT_HEIGHT.dpToPx(), MeasureSpec.EXACTLY))
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !== recyclerView && child !== result) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec)
            }
        }
        // The panel takes exactly the sizes in the specs, whatever their mode.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The list and the results bar start below the drag handle (74dp).
        val width = right - left
        recyclerView.layout(0, LIST_TOP.dpToPx(), width, bottom - top)
        // The results bar covers the top 50dp of the list. At density 2 it spans 148px to 248px.
        result.layout(0, LIST_TOP.dpToPx(), width, LIST_TOP.dpToPx() + RESULT_HEIGHT.dpToPx())
    }

    /**
     * Both values are in dp and are converted on every measure and layout.
     */
    companion object {
        private const val LIST_TOP = 74
        private const val RESULT_HEIGHT = 50
    }
}
