/*
 * Fills this layout with a single ZCollectionView laid out as a three-column grid and serves as
 * its delegate, creating each cell view from an item's view type and then configuring it by
 * position. Clicks toggle an item's hovered and editable flags; for items with children they also
 * open or close a sub menu in the collection view. Sub-menu offsets and the configure index are
 * derived from the section structure of the data source, using getSubList and
 * getAdditionalItemArray. Every method reads the same state, `list` (the collection view's data
 * source) together with isEditMode and tabType, so setDataSource must run before cells are
 * configured or clicked.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.adapter2.OnPositionListener
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.CollectionDelegate
import com.zalrebex.zangi.socios.components.ScProfileGoalsTextSection
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionItemView
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZOtherView
import com.zalrebex.zangi.socios.components.ZOtherViewHaveList
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import java.lang.ref.WeakReference

/**
 * Shows a three column grid of selectable items in a collection view.
 * Items that have children open a sub menu with them when clicked.
 */
internal class SCObjectivesUi(context: Context) : FrameLayout(context), CollectionDelegate, ZTextFieldListener {

    /**
     * Assigned in init by createCollectionView; the `list` getter, the click listener and the
     * measure and layout code all depend on it.
     */
    lateinit var collectionView: ZCollectionView<SociosListItem>

    /**
     * Picks the offset rules in onConfigureProperties, selectItem and deselectItem; the OBJECTIVES
     * branches count items per section.
     */
    private var tabType = ScreenMode.OBJECTIVES
    /**
     * Receives click notifications and can supply the view type of an opened sub menu; when get()
     * returns null these calls are skipped.
     */
    var delegate: WeakReference<RegistrationDelegate>? = null

    /**
     * Lets every item accept clicks and switches the sub-menu and configure offset formulas; it is
     * also copied into ZOtherViewHaveList.isNotEditMode.
     */
    var isEditMode = false

    //////////////////////////////////  Init  ////////////////////////////////////

    init {
        // The collection view has to exist before anything else runs, since every member reaches
        // the data through it.
        createCollectionView()
    }

    //////////////////////////////////  UI methods  ///////////////////////////////////

    private fun createLayoutManager(): GridLayoutManager {
        val lm = GridLayoutManager(context, 3)
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The position indexes straight into the data source, so the span lookup stays
                // correct only while it matches the adapter's list.
                val type: ItemViewType = list[position].itemViewType
                when (type) {
                    ItemViewType.TYPE_OF_TEXT_SECTION -> {
                        // Text sections and both ZOther views span all 3 columns, while every
                        // other type takes one column, giving three cells per row.
                        return 3
                    }
                    ItemViewType.TYPE_OF_ZOTHER_VIEW -> return 3
                    ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST -> return 3
                    else -> return 1
                }
            }
        }

        return lm
    }

    private fun createCollectionView() {
        collectionView = ZCollectionView(context, false, false)
        collectionView.id = R.id.sc_collection_view_id
        collectionView.delegate = this
        collectionView.layoutManager = createLayoutManager()

        addView(collectionView)
        // The click listener is attached only after the view is created and added.
        addClickToCollectionView()
    }

    //////////////////////////////////  collection view settings  ///////////////////////////////////

    private fun getCollectionViewFrame(w: Int, h: Int): Frame {
        // The frame always starts at the origin and covers this layout's full width and height.
        val frame = Frame()
        frame.size.height = h.toFloat()
        frame.size.width = w.toFloat()
        frame.origin.x = 0f
        frame.origin.y = 0f
        return frame
    }

    //////////////////////////////////  Collection view delegate  ///////////////////////////////////

    override fun onConfigureProperties(view: View, pos: Int, itemViewType: Int?) {
        // The collection view calls this for each cell; pos indexes the data source directly.
        val dataSource = list
        val item = dataSource[pos]

        when (item.itemViewType) {
            ItemViewType.TYPE_OF_ITEM_VIEW -> {
                if (view is ZCollectionItemView) {
                    view.configure(item)
                }
            }
            ItemViewType.TYPE_OF_ZOTHER_VIEW -> {
                if (view is ZOtherView) {
                    // A non-empty title on the first item shifts the index passed to configure
                    // down by one; a null itemViewType throws here because of !!.
                    if (!list[0].title.isNullOrEmpty()) {
                        view.configure(item, itemViewType!! - 1)

                    } else {
                        view.configure(item, itemViewType!!)
                    }
                }
            }

            ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST -> {

                if (view is ZOtherViewHaveList) {
                    view.isNotEditMode = isEditMode

                    // More than 100 children gets a fixed 200dp height; otherwise height is rows
                    // of four times 115dp, so 9 children give 9/4 + 1 = 3 rows (345dp), 8 give 2
                    // rows (230dp) and 0 give 0.
                    if (item.children.size > 100) {
                        view.updtaeItemSize(200.dpToPx())

                    } else {
                        // four children per row
                        val size: Int
                        size = if (item.children.size % 4 == 0) {
                            item.children.size / 4
                        } else {
                            (item.children.size / 4) + 1
                        }

                        view.updtaeItemSize(size * 115.dpToPx())

                    }
                    // Data is set after sizing, and configure runs last.
                    view.setDataSource(item.children)

                    if (isEditMode) {
                        if (tabType != ScreenMode.OBJECTIVES) {
                            view.configure(item, itemViewType!!)

                        } else {
                            // Items up to the first section's count plus one belong to the first
                            // section and get itemViewType - 1; later ones get - 2 in edit mode.
                            if (pos <= getSubList(0).size + 1) {
                                view.configure(item, itemViewType!! - 1)

                            } else {
                                view.configure(item, itemViewType!! - 2)

                            }
                        }

                    } else {
                        if (tabType != ScreenMode.OBJECTIVES) {
                            view.configure(item, itemViewType!!)

                        } else {
                            if (pos <= getSubList(0).size + 1) {
                                view.configure(item, itemViewType!! - 1)

                            } else {
                                val count = when {
                                    // `% 3 % 3` equals `% 3`; a first section of 5 items gives
                                    // remainder 2, count 3 and itemViewType - 4, 4 items give
                                    // count 2, and 3 items give count 1.
                                    getSubList(0).size % 3 % 3 == 2 -> {
                                        3
                                    }
                                    getSubList(0).size % 3 % 3 == 1 -> {
                                        2
                                    }
                                    else -> {
                                        1
                                    }
                                }
                                view.configure(item, itemViewType!! - count - 1)
                            }
                        }
                    }
                }
            }
            ItemViewType.TYPE_OF_TEXT_SECTION -> {
                if (view is ScProfileGoalsTextSection) {
                    view.sectionTex = item.title
                }
            }
            else -> {
            }
        }
    }

    /**
     * Builds a view by comparing itemViewType with the enum ordinals; a value matching none of the
     * four leaves view null, and the `!!` below throws.
     */
    override fun getView(itemViewType: Int): View {
        var view: View? = null
        var params: ViewGroup.LayoutParams? = null

        if (itemViewType == ItemViewType.TYPE_OF_ITEM_VIEW.ordinal) {
            val zCollectionItemView = ZCollectionItemView(context, true, false, false, true)

            // Adds 24dp on every side on top of the image's current padding.
            zCollectionItemView.generalImage.setPadding(
                    zCollectionItemView.generalImage.paddingLeft + 24.dpToPx(),
                    zCollectionItemView.generalImage.paddingTop + 24.dpToPx(),
                    zCollectionItemView.generalImage.paddingRight + 24.dpToPx(),
                    zCollectionItemView.generalImage.paddingBottom + 24.dpToPx())

            view = zCollectionItemView
            // Grid cells have a fixed height of 110dp and take their width from the span.
            val paramsItem = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 110.dpToPx())
            params = paramsItem
            view.setPadding(15.dpToPx(), zCollectionItemView.top, 15.dpToPx(), zCollectionItemView.bottom)
        }
        if (itemViewType == ItemViewType.TYPE_OF_ZOTHER_VIEW.ordinal) {
            view = ZOtherView(context, null, false, true)

            // The text field reports back to this view through a weak reference.
            view.editText.zDelegate = WeakReference(this)
            val paramsItem = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 250.dpToPx())
            params = paramsItem
        }

        if (itemViewType == ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST.ordinal) {
            view = ZOtherViewHaveList(context, null, false, true)
            // Starts at 250dp; onConfigureProperties resizes it from the child count through
            // updtaeItemSize.
            val paramsItem = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 250.dpToPx())
            params = paramsItem
        }

        if (itemViewType == ItemViewType.TYPE_OF_TEXT_SECTION.ordinal) {
            view = ScProfileGoalsTextSection(context)
            // Horizontal offset of the section text, converted to pixels as a float.
            view.XPosition = 30.0f.dpToPxFloat()
            val paramsItem = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100.dpToPx())
            params = paramsItem
        }

        view!!.layoutParams = params
        return view
    }

    //////////////////////////////////  Click  ///////////////////////////////////

    private fun addClickToCollectionView() {
        collectionView.setOnItemClickListener(object : OnPositionListener {
            override fun onPositionChanged(position: Int) {
                // Negative positions are ignored.
                if (position >= 0) {
                    val dataSource = list
                    val item = dataSource[position]
                    // outside edit mode only products, services and other can be clicked
                    if (isEditMode || item.viewType == ProfileOption.PRODUCTS || item.viewType == ProfileOption.SERVICES || item.viewType == ProfileOption.OTHER) {
                        // Stored so that selectItem, the sub-menu calls and notifyAdapterItem use
                        // the position that was clicked.
                        item.position = position

                        if (item.hasChildren()) {
                            // Clears hover on the other parent items before this one is toggled;
                            // the Boolean result is not used.
                            checkSelectedItem(position)
                            if (item.isHovered) {
                                item.isHovered = false
                                // On closing, the item stays editable only if one of its children
                                // is still hovered.
                                item.isEditable = checkDeSelectedSubItem(item)
                                deselectItem(position)
                            } else {
                                item.isEditable = true
                                selectItem(item)
                            }

                        } else {
                            // A leaf simply toggles, editable follows hovered, and only its own
                            // cell is refreshed.
                            item.isHovered = !item.isHovered
                            item.isEditable = item.isHovered

                            collectionView.notifyAdapterItem(item.position)
                        }

                        // Runs for every accepted click, after the item state has changed.
                        delegate?.get()?.collectionViewItemClick(position, collectionView)
                    }
                }
            }
        })
    }

    /**
     * Walks every other item that has children; a hovered one is un-hovered and loses isEditable,
     * unless one of its children is hovered, in which case the method returns true at once,
     * keeping that item's isEditable and skipping the items after it.
     */
    private fun checkSelectedItem(position: Int): Boolean {
        for (i in 0 until list.size) {
            if (i != position) {
                val item = list[i]
                if (item.hasChildren()) {
                    if (item.isHovered) {
                        item.isHovered = false
                        for (j in 0 until item.children.size) {
                            if (item.children[j].isHovered) {
                                return true
                            }
                        }
                        item.isEditable = false
                    }
                }
            }
        }
        return false
    }

    private fun checkDeSelectedSubItem(item: SociosListItem): Boolean {
        // Empty children return false right away; the loop would give the same result.
        if (item.children.size == 0) {
            return false
        }

        for (subItem in item.children) {
            if (subItem.isHovered) {
                return true
            }
        }
        return false
    }

    private fun selectItem(item: SociosListItem) {
        item.isHovered = true
        // A synthetic item that holds the parent's children and becomes the sub-menu row.
        val subUser = SociosListItem()

        subUser.enabled = true
        subUser.children = item.children
        // Uses the delegate's view type when it returns non-null, otherwise TYPE_OF_ZOTHER_VIEW;
        // the delegate is queried twice.
        subUser.itemViewType = if (delegate?.get()?.getOpenedItemViewType(item) != null)
            delegate?.get()?.getOpenedItemViewType(item)!!
        else ItemViewType.TYPE_OF_ZOTHER_VIEW
        subUser.setAlpha(1f)

        // Any open sub menu is removed before a new one is added.
        collectionView.removeSubMenu()
        collectionView.isRegistrationPage = false

        if (tabType != ScreenMode.OBJECTIVES) {
            collectionView.addSubMenu(item.position, subUser)

        } else {
            if (isEditMode) {
                // In edit mode, first-section items open with isClose and later ones with offset
                // 1.
                if (item.position <= (getSubList(0).size)) {
                    collectionView.addSubMenu(item.position, subUser, isClose = true)

                } else {
                    collectionView.addSubMenu(item.position, subUser, offset = 1)

                }

            } else {

                if (item.position <= (getSubList(0).size)) {

                    // Outside edit mode the call gets the indices of the text sections and uses
                    // section sizes as offsets; a later item also passes both section sizes as
                    // first and last.
                    collectionView.addSubMenu(item.position, subUser, isClose = true, offset = getSubList(0).size, list = getAdditionalItemArray(), isBlock = true)
                } else {

                    collectionView.addSubMenu(item.position, subUser, isClose = false, offset = getSubList(0).size + (getSubList(item.position).size), list = getAdditionalItemArray(), isBlock = true, first = getSubList(0).size, last = (getSubList(item.position).size))
                }
            }
        }
    }

    /**
     * itemTV defaults to 0, and the one call here leaves it at that.
     */
    private fun deselectItem(position: Int, itemTV: Int = 0) {
        if (tabType != ScreenMode.OBJECTIVES) {
            collectionView.addOrRemoveSubMenu(-1, null, offset = itemTV)

        } else {
            if (isEditMode) {
                if (position <= (getSubList(0).size)) {
                    collectionView.addOrRemoveSubMenu(position, null, offset = itemTV, tabType = tabType)

                } else {
                    collectionView.addOrRemoveSubMenu(position, null, offset = 1, tabType = tabType)

                }

            } else {
                // Outside edit mode the offset is the number of cells in the first section's last
                // partial row, so 5 items give 2 and 6 give 0.
                collectionView.addOrRemoveSubMenu(-1, null, offset = getSubList(0).size % 3)
            }
        }
    }

    // Items of the first section (before the second text section) or of the second one, without list views
    private fun getSubList(position: Int): ArrayList<SociosListItem> {
        // Index 0 is skipped. Items up to the first text section form the first section and
        // `counter` ends at its last index; the second section starts at counter + 2, past that
        // text section.
        val afterSubMenu = ArrayList<SociosListItem>()
        val beforeSubMenu = ArrayList<SociosListItem>()
        var counter = 0

        // Example: [head, A, B, C, Section, D, E] gives counter 3, first section [A, B, C] and
        // second section [D, E]; a position above 4 returns the second one.
        for (i in 1 until list.size) {

            if (list[i].itemViewType == ItemViewType.TYPE_OF_TEXT_SECTION) {
                break
            } else {
                // List-type rows are left out of both sections but still move counter forward.
                if (list[i].itemViewType != ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST) {
                    beforeSubMenu.add(list[i])
                }

                counter = i
            }
        }

        for (i in (counter + 2) until list.size) {

            if (list[i].itemViewType != ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST)
                afterSubMenu.add(list[i])
        }

        if (position > (counter + 1)) {
            return afterSubMenu

        } else {
            return beforeSubMenu

        }
    }

    /**
     * Returns the index of every text section in the list, in order.
     */
    private fun getAdditionalItemArray(): ArrayList<Int> {
        val add = ArrayList<Int>()
        for (i in 0 until list.size) {
            if (list[i].itemViewType == ItemViewType.TYPE_OF_TEXT_SECTION) {
                add.add(i)
            }
        }
        return add
    }

    //////////////////////////////////  public // delegate methods  //////////////////////////////////
    fun setDataSource(dataSource: ArrayList<SociosListItem>) {
        // Replaces the data the grid shows; `list` reads this same property on each access.
        collectionView.dataSource = dataSource
    }

    fun setDefValue() {
        collectionView.setDefoultPosition()
    }

    /**
     * Has no cache; each access returns the collection view's current data source.
     */
    private val list: ArrayList<SociosListItem>
        get() {
            return collectionView.dataSource
        }

    //////////////////////////////////  Layout and measure  //////////////////////////////////

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the sizes are used; the measure-spec modes are ignored, and this view takes the
        // full size it is offered.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        val cvFrame = getCollectionViewFrame(width, height)

        // The collection view is measured twice, once with the raw sizes and once with the Frame
        // overload.
        collectionView.measure(cvFrame.size.width.toInt(), cvFrame.size.height.toInt())
        collectionView.measure(cvFrame)

        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        val w = right - left
        val h = bottom - top

        val cvFrame = getCollectionViewFrame(w, h)

        // Lays the collection view out from 0,0 to fill this view, then stores the matching frame.
        collectionView.layout(0, 0, cvFrame.width.toInt(), cvFrame.height.toInt())
        collectionView.frame = cvFrame
    }
}
