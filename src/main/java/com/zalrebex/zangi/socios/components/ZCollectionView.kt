/*
 * Shows a list of items in a RecyclerView that the view builds and owns, and positions it from the
 * frames it is given. A DelegateAdapter holds the items and calls back into this class through
 * AdapterDelegate. This class then hands view creation and binding on to a CollectionDelegate.
 * Callers change the list through the adapter-backed wrappers here and refresh it with the notify
 * methods. The sizes the list gets come from measure(frame), and its final placement comes from
 * the frame setter.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.adapter2.AdapterDelegate
import com.zalrebex.zangi.adapter2.DelegateAdapter
import com.zalrebex.zangi.adapter2.OnPositionListener
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.socios.screens.ScreenMode
import androidx.appcompat.view.ContextThemeWrapper

class ZCollectionView<T : Any> : ZView, AdapterDelegate<T> {

    /**
     * Assigned only inside createRecyclerView, so every constructor must call that before any
     * other member touches the adapter.
     */
    private lateinit var adapter: DelegateAdapter<T>
    /**
     * Must be set before the list creates its first row: onCreateViewHolder applies !! to getView,
     * so a null delegate throws there.
     */
    var delegate: CollectionDelegate? = null
    lateinit var recyclerView: RecyclerView
    var rightMargin = 0
    var isRegistrationPage = true
    var isscroolBarVisibly = true

    /**
     * The list gets an animator that runs add and remove animations over 200 ms.
     */
    constructor(context: Context) : super(context) {
        createRecyclerView()
        val itemAnimator = DefaultItemAnimator()
        itemAnimator.addDuration = 200L
        itemAnimator.removeDuration = 200L
        recyclerView.itemAnimator = itemAnimator
    }

    /**
     * Both flags are stored before createRecyclerView runs, because it reads isscroolBarVisibly.
     * Reversing the order would always build the list with the default of true.
     */
    constructor(context: Context, isscroolBarVisibly: Boolean, isRegistrationPage: Boolean = true) : super(context) {
        this.isRegistrationPage = isRegistrationPage
        this.isscroolBarVisibly = isscroolBarVisibly
        createRecyclerView()
        val itemAnimator = DefaultItemAnimator()
        itemAnimator.addDuration = 200L
        itemAnimator.removeDuration = 200L
        recyclerView.itemAnimator = itemAnimator
    }



    /**
     * Returns the ordinal of a SociosListItem's itemViewType, e.g. TYPE_OF_TEXT_SECTION gives its
     * enum position. Any item that is not a SociosListItem yields -1.
     */
    override fun getItemViewType(list: List<T>, position: Int): Int {
        if (list[position] is SociosListItem){
            val item = list[position] as SociosListItem
            return when (item.itemViewType) {
                ItemViewType.TYPE_OF_ITEM_VIEW -> {
                    ItemViewType.TYPE_OF_ITEM_VIEW.ordinal
                }
                ItemViewType.TYPE_OF_ZOTHER_VIEW ->{
                    ItemViewType.TYPE_OF_ZOTHER_VIEW.ordinal
                }
                ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST ->{
                    ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST.ordinal
                }
                ItemViewType.TYPE_OF_TEXT_SECTION ->{
                    ItemViewType.TYPE_OF_TEXT_SECTION.ordinal
                }
                ItemViewType.TYPE_OF_INVITE_TO_SOCIOS_VIEW ->{
                    ItemViewType.TYPE_OF_INVITE_TO_SOCIOS_VIEW.ordinal
                }
                ItemViewType.TYPE_OF_TEXT_SECTION_AND_LINE ->{
                    ItemViewType.TYPE_OF_TEXT_SECTION_AND_LINE.ordinal
                }
            }
        }
        return -1
    }

    private fun createRecyclerView() {
        // The adapter receives this view as its AdapterDelegate, so its type, create and bind
        // callbacks come back to the overrides below.
        adapter = DelegateAdapter(context, this)
        if (isscroolBarVisibly)  {
        // Wrapping the context in scrollbar_style gives the list that theme's scrollbar. Turning
        // fading off keeps the vertical bar shown while the list is idle.
        val contextThemeWrapper = ContextThemeWrapper(context, R.style.scrollbar_style)
        recyclerView = RecyclerView(contextThemeWrapper)
        recyclerView.isScrollbarFadingEnabled = false
        recyclerView.isVerticalScrollBarEnabled = true}
        else {
        recyclerView = RecyclerView(
            context)
        }
        recyclerView.adapter = adapter

        // Tells RecyclerView that changes to its content do not alter its own size.
        recyclerView.setHasFixedSize(true)
        addView(recyclerView)
    }

    fun addOrRemoveSubMenu(position: Int, menuItem: T?, isClose: Boolean = false, offset: Int = 0, tabType: ScreenMode = ScreenMode.ANOTHER_TYPE){
        adapter.addItem(position, menuItem, false, offset, tabType)
    }

    fun addSubMenuProfileTab(position: Int, menuItem: T?) {
        // menuItem is forced non-null, so passing null throws.
        adapter.appendItem(menuItem!!, position, recyclerView)
    }

    fun addSubMenu(position: Int, menuItem: T?, isClose: Boolean = false, offset: Int = 0, list: ArrayList<Int>? = null, isBlock: Boolean = false, first: Int = 0, last: Int = 0) {
        adapter.insertItem(menuItem!!, position, recyclerView, isClose, offset, list, isBlock, first, last)
    }

    fun removeSubMenu() {
        adapter.removeItem()
    }

    fun setDefoultPosition() {
        adapter.clearSelection()
    }

    fun setOnItemClickListener(listener: OnPositionListener) {
        adapter.clickListener = listener
    }

    /**
     * Empties the adapter's list without notifying it, so the caller must follow this with
     * notifyDataSetChanged.
     */
    fun clear() {
        adapter.items.clear()
    }

    /**
     * The getter returns the adapter's own list, so edits to it change the adapter's data without
     * a refresh. The setter swaps the list and redraws every row.
     */
    var dataSource: ArrayList<T>
        get() {
            return adapter.items
        }
        set(value) {
            adapter.items = value
            adapter.notifyDataSetChanged()
        }

    var layoutManager: RecyclerView.LayoutManager?
        get() {
            return recyclerView.layoutManager
        }
        set(value) {
            // On API 17 and above the list is forced to left-to-right before the layout manager is
            // attached.
            if (Build.VERSION.SDK_INT >= 17) {
                recyclerView.layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
            recyclerView.layoutManager = value
        }

    fun notifyDataSetChanged() {
        adapter.notifyDataSetChanged()
    }

    fun notifyAdapterItem(position: Int) {
        adapter.notifyItemChanged(position)
    }

    override fun onBindView(viewHolder: ItemViewHolder, position: Int) {
        // The adapter's currentPosition is passed alongside the row's own position, so the
        // delegate can tell the current row from the others.
        delegate?.onConfigureProperties(viewHolder.itemView, position, adapter.currentPosition)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(delegate?.getView(viewType)!!)
    }

    override var frame: Frame
        get() = super.frame
        set(value) {
            super.frame = value
            rightMargin = if (isRegistrationPage) dpToPx(16) else 0
            rightMargin = 0
            // The list is placed at 0,0 and spans the frame height and the frame width minus
            // rightMargin.
            recyclerView.layout(0, 0, frame.width.toInt() - rightMargin, frame.height.toInt())
        }

    override fun measure(frame: Frame) {
        // Measured before the frame lays it out: a layout without a measure first dropped its
        // pending layout request, so a sub-menu inserted by a click never showed.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(frame.size.width.toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(frame.size.height.toInt(), View.MeasureSpec.EXACTLY))
        super.measure(frame)
        // On the registration page the list is measured 10 dp shorter than the frame. For example,
        // a 600 px frame height at a density where 10 dp is 30 px gives 570 px.
        if (isRegistrationPage) {
            recyclerView.measure(View.MeasureSpec.makeMeasureSpec(frame.size.width.toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(frame.size.height.toInt() - dpToPx(10), View.MeasureSpec.EXACTLY))
        } else {
            recyclerView.measure(View.MeasureSpec.makeMeasureSpec(frame.size.width.toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(frame.size.height.toInt(), View.MeasureSpec.EXACTLY))
        }
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(frame.size.width.toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(frame.size.height.toInt(), View.MeasureSpec.EXACTLY))
    }
}
