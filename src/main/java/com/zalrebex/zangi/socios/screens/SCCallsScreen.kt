/*
 * A calls screen, built on SCAppBaseScreen and acting as a CollectionDelegate. Its init creates a
 * ZCollectionView and adds it directly to this view, not to contentView. On every layout pass, the
 * collection is moved to 100dp below contentView's top while its current width and height are
 * kept. As the delegate, it returns a new empty View for each position and leaves ZCallsItemView
 * items unconfigured.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.view.View
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.socios.components.CollectionDelegate
import com.zalrebex.zangi.socios.components.ZCallsItemView
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.SCAppBaseScreen
import com.zalrebex.zangi.dpToPx

class SCCallsScreen(context: Context) : SCAppBaseScreen(context), CollectionDelegate {
    /**
     * Assigned in init, so it exists before any measure or layout pass reaches it.
     */
    private lateinit var collectionView: ZCollectionView<ScreenItemModel>
    val list = listOf(
        ScreenItemModel("name 1"),
        ScreenItemModel("name 2"),
        ScreenItemModel("name 3"),
        ScreenItemModel("name 4"),
        ScreenItemModel("name 5"),
        ScreenItemModel("name 6"),
        ScreenItemModel("name 7"),
        ScreenItemModel("name 8"),
        ScreenItemModel("name 9"),
        ScreenItemModel("name 10"),
        ScreenItemModel("name 11"),
        ScreenItemModel("name 12"),
        ScreenItemModel("name 13"),
        ScreenItemModel("name 13"),
        ScreenItemModel("name 15"),
        ScreenItemModel("name 16"),
        ScreenItemModel("name 17"),
        ScreenItemModel("name 18"),
        ScreenItemModel("name 19"),
        ScreenItemModel("name 20"),
        ScreenItemModel("name 21"),
        ScreenItemModel("name 22"),
        ScreenItemModel("name 23"),
        ScreenItemModel("name 24"),
        ScreenItemModel("name 25"),
        ScreenItemModel("name 26"),
        ScreenItemModel("name 27"),
        ScreenItemModel("name 29")
    )

    init {
        createCollectionView()
    }

    private fun createCollectionView() {
        collectionView = ZCollectionView(context)
        addView(collectionView)
    }

    private fun getCollectionViewFrame(): Frame {
        val frame = Frame()
        frame.origin.x = 0f
        // x is always 0. Width and height are read back from collectionView.frame, so this frame
        // repositions the collection without resizing it.
        frame.origin.y = contentView.frame.origin.y + dpToPx(100)
        frame.size.width = collectionView.frame.width
        frame.size.height = collectionView.frame.height
        return frame
    }

    /**
     * A separate, blank View is returned for every position, with no recycling.
     */
    override fun getView(position: Int): View {
        return View(context)
    }

    override fun onConfigureProperties(item: View, index: Int, value: Int?) {
        if (item is ZCallsItemView) {

        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The frame is recomputed on each layout, after super.onLayout, so it follows
        // contentView's origin as it stands at that moment.
        val collectionViewFrame = getCollectionViewFrame()
        collectionView.layout(collectionViewFrame)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(frame.width.toInt(), frame.height.toInt())
        collectionView.measure(width, height)
        setMeasuredDimension(width, height)
    }
}
