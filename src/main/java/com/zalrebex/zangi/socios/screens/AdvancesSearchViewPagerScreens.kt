/*
 * Shows a three-column grid of SociosListItem tiles inside a FrameLayout, where tapping a parent
 * tile opens an inline sub-menu row beneath it and tapping a leaf tile toggles its selection.
 * Every index used here is an index into the collection view's live data source, read through
 * `list`, so inserting or removing rows shifts every later position. Header rows of type
 * TYPE_OF_TEXT_SECTION_AND_LINE collapse or expand the section below them, and the removed rows
 * are parked in offeringHiddenList and lookingForHiddenList. Those two lists are captured from the
 * data source when a header is first bound. In OBJECTIVES mode, sub-menu offsets are chosen by
 * comparing positions with lookingForHiddenList.size + 1 and by the collapse flags. Tile taps are
 * passed to the RegistrationDelegate after the selection state has been updated.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.adapter2.OnPositionListener
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.socios.components.CollectionDelegate
import com.zalrebex.zangi.socios.components.ItemClickListener
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SCTextSectionAndLineSearchView
import com.zalrebex.zangi.socios.components.ScProfileGoalsTextSection
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZAdvancesOtherViewHaveList
import com.zalrebex.zangi.socios.components.ZCollectionItemView
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZOtherView
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import java.lang.ref.WeakReference

/**
 * Acts as the collection view's delegate, supplying cells in getView and binding them in
 * onConfigureProperties, and as text-field listener for the ZOtherView editors it creates.
 */
class AdvancesSearchViewPagerScreens(context: Context, isShowArrow: Boolean = false, tabType: ScreenMode = ScreenMode.OBJECTIVES) : FrameLayout(context), CollectionDelegate, ZTextFieldListener {

    /**
     * Computed on every read, so it always reflects the collection view's current data source; it
     * is valid only after init has created collectionView.
     */
    private val list: ArrayList<SociosListItem> get() = collectionView.dataSource
    lateinit var collectionView: ZCollectionView<SociosListItem>
    /**
     * Held weakly; each use goes through get(), so once the referent is collected, click
     * forwarding stops and the opened view type falls back to TYPE_OF_ZOTHER_VIEW.
     */
    var delegate: WeakReference<RegistrationDelegate>? = null
    /**
     * Handed unchanged to every ZAdvancesOtherViewHaveList that getView creates.
     */
    var oteherDelegate: WeakReference<ItemClickListener>? = null
    var isShowArrow = false
    var tabType: ScreenMode = tabType
    /**
     * Starts at -1 from init; getSubList, initOfferingHiddenListAndLookingForHiddenLists and
     * hideOpenedItemWhenHideItemIsClicked overwrite it with 0.
     */
    var offeringItemStartPosition = 0
    var lookingForItemStartPosition = 0
    /**
     * True means the next header click removes that section's rows; hideItemsByClickedPosition
     * flips it after every click, so it starts true while the rows are visible.
     */
    var isOfferingHidden = true
    var isLookingForHidden = true
    /**
     * Holds the rows between the first header and the next TYPE_OF_TEXT_SECTION_AND_LINE row; the
     * same instances are removed from and re-inserted into the data source on each collapse and
     * expand.
     */
    private var offeringHiddenList: ArrayList<SociosListItem> = ArrayList<SociosListItem>()
    private var lookingForHiddenList: ArrayList<SociosListItem> = ArrayList<SociosListItem>()
    init {

        this.isShowArrow = isShowArrow
        this.tabType = tabType
        this.offeringItemStartPosition = -1
        this.lookingForItemStartPosition = -1
        // Runs after tabType and the flags are assigned, because the click handler and the layout
        // manager built here read them.
        createCollectionView()
    }

    /**
     * Taps on inline editor rows (both ZOTHER view types) fall through every branch and are not
     * forwarded to the delegate.
     */
    private fun addClickToCollectionView() {
        collectionView.setOnItemClickListener(object : OnPositionListener {
            override fun onPositionChanged(position: Int) {
                if (position < 0)
                    return

                val listItem = list[position]
                // Stores the tapped index on the item, because selectItem and the
                // notifyAdapterItem call below read it from there.
                listItem.position = position
                if (listItem.itemViewType != ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST && listItem.itemViewType != ItemViewType.TYPE_OF_ZOTHER_VIEW) {
                    // Parent tiles toggle an inline sub-menu: checkSelectedItem first un-hovers
                    // other opened parents, then this parent is closed if it was hovered and
                    // opened otherwise.
                    if (listItem.hasChildren()) {
                        checkSelectedItem(position)
                        if (listItem.isHovered) {
                            listItem.isHovered = false
                            // After closing, the parent stays editable only if at least one of its
                            // children is still hovered, so a parent with chosen children keeps
                            // its highlight.
                            listItem.isEditable = checkDeSelectedSubItem(listItem)
                            deselectItem(position)
                        } else {
                            listItem.isEditable = true
                            selectItem(listItem)
                        }

                    } else {
                        // SORT mode is exclusive: every other editable row is cleared and redrawn
                        // before this row is toggled.
                        if (tabType == ScreenMode.SORT) {
                            val size = list.size
                            for (i in 0 until size) {
                                if (position != i){
                                    val subItem = list[i]
                                    if (subItem.isEditable){
                                        subItem.isEditable = false
                                        subItem.isHovered = false
                                        collectionView.notifyAdapterItem(i)
                                    }
                                }
                            }
                            // SEARCH_MOST_RELEVANT cycles through badgeCount: null becomes 1 and
                            // selected, any non-zero value becomes 0 and stays selected, and 0
                            // becomes null and cleared. So three taps starting from null give 1,
                            // 0, then null.
                            if (listItem.viewType == ProfileOption.SEARCH_MOST_RELEVANT) {
                                if (listItem.badgeCount == null || listItem.badgeCount != 0) {
                                    if (listItem.badgeCount == null) {
                                        listItem.position = position
                                        listItem.isHovered = true
                                        listItem.isEditable = true
                                        listItem.badgeCount = 1
                                    } else {
                                        listItem.position = position
                                        listItem.isHovered = true
                                        listItem.isEditable = true
                                        listItem.badgeCount = 0
                                    }
                                } else {
                                    listItem.position = position
                                    listItem.isHovered = false
                                    listItem.isEditable = false
                                    listItem.badgeCount = null
                                }
                            } else {
                                // Every other SORT option drops its badge and toggles hovered and
                                // editable together.
                                listItem.badgeCount = null
                                listItem.position = position
                                listItem.isHovered = !listItem.isHovered
                                listItem.isEditable = listItem.isHovered
                            }

                        } else {
                            listItem.isHovered = !listItem.isHovered
                            listItem.isEditable = listItem.isHovered
                        }
                        // Uses the index stored on the item, which equals the tapped position set
                        // above.
                        collectionView.notifyAdapterItem(listItem.position)

                    }

                    // Reached for every non-editor tap, after all state changes above have been
                    // applied.
                    delegate?.get()?.collectionViewItemClick(position, collectionView)
                }

            }
        })
    }

    /**
     * True shows the up arrow and false the down arrow; callers pass the collapse flag before
     * flipping it.
     */
    private fun changeItemBackgroundIconByFlag(view: SCTextSectionAndLineSearchView, flag: Boolean) {
        if (flag) {
            view.membersOfferingIcon?.background = ContextCompat.getDrawable(context, R.drawable.ic_sc_arrow_up_light)
        } else {
            view.membersOfferingIcon?.background = ContextCompat.getDrawable(context, R.drawable.ic_arrow_down_blue)
        }
    }

    /**
     * Returns true when any child is hovered; an empty child list gives false.
     */
    private fun checkDeSelectedSubItem(listItem: SociosListItem): Boolean {
        return if (listItem.children.size == 0)
            false
        else {
            for (child in listItem.children) {
                if (child.isHovered)
                    return true

            }
            return false
        }
    }

    /**
     * Un-hovers every hovered parent except the one at position. It returns true at the first such
     * parent that has a hovered child, leaving that parent's isEditable unchanged and later
     * parents unvisited; otherwise each such parent also loses isEditable.
     */
    private fun checkSelectedItem(position: Int): Boolean {
        val size = list.size
        for (i in 0 until size) {
            if (i == position)
                continue
            val listItem = list[i]
            if (listItem.hasChildren() && listItem.isHovered) {
                listItem.isHovered = false
                val size1 = listItem.children.size
                for (j in 0 until size1) {
                    if (listItem.children[j].isHovered)
                        return true
                }
                listItem.isEditable = false
            }
        }
        return false
    }

    private fun createCollectionView() {
        // Registered as delegate, so the collection view gets its cells and bindings from getView
        // and onConfigureProperties.
        collectionView = ZCollectionView(context, false, false)
        collectionView.id = R.id.sc_collection_view_id
        collectionView.delegate = this
        collectionView.layoutManager = createLayoutManager()
        addView(collectionView)
        addClickToCollectionView()
    }

    /**
     * Headers and inline editor rows span all 3 columns; every other tile takes one column, so
     * ordinary tiles sit three to a row.
     */
    private fun createLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Throws if a row has no itemViewType.
                    val itemViewType = list[position].itemViewType!!
                    return when (itemViewType) {
                        ItemViewType.TYPE_OF_TEXT_SECTION, ItemViewType.TYPE_OF_TEXT_SECTION_AND_LINE, ItemViewType.TYPE_OF_ZOTHER_VIEW, ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST -> 3
                        else -> 1
                    }
                }
            }
        }
    }

    /**
     * Outside OBJECTIVES, removal is requested with position -1 and the given subPosition. In
     * OBJECTIVES, a non-zero subPosition adds an extra removal call. Positions up to
     * lookingForHiddenList.size + 1 use offset 1 only when the first section is collapsed
     * (isOfferingHidden false); later positions always use offset 1. For example, with four parked
     * rows, position 3 is at most 5 and takes the first branch.
     */
    private fun deselectItem(position: Int, subPosition: Int = 0) {
        if (tabType != ScreenMode.OBJECTIVES) {
            collectionView.addOrRemoveSubMenu(-1, null, false, subPosition)
        } else {
            if (subPosition != 0)
                collectionView.addOrRemoveSubMenu(position, null, false, subPosition, tabType)

            if (position <= (lookingForHiddenList.size + 1)) {
                if (!isOfferingHidden)
                    collectionView.addOrRemoveSubMenu(position, null, false, 1, tabType)
                else
                    collectionView.addOrRemoveSubMenu(position, null, false, subPosition, tabType)

            } else
                collectionView.addOrRemoveSubMenu(position, null, false, 1, tabType)
        }
    }

    /**
     * Full screen width and the given height at origin 0,0; the same frame shape is used both to
     * measure and to lay out the child.
     */
    private fun getCollectionViewFrame(maxHeight: Int): Frame {
        return Frame().apply {
            size.height = maxHeight.toFloat()
            size.width = BaseScreen.getConfigurationService().screenWidth.toFloat()
            origin.x = 0f
            origin.y = 0f
        }
    }


    /**
     * Splits the list at the second header, assuming index 0 is the first header. For [H, a, b,
     * H2, c, d], the loop collects a and b and stops at H2 with indexofFirstTitle 2, which becomes
     * 4, so the second list is [c, d]. Index 0 returns the first list and any other index returns
     * the second.
     */
    private fun getSubList(index: Int): ArrayList<SociosListItem> {
        val offeringList: ArrayList<SociosListItem> = ArrayList()
        val looOganForList: ArrayList<SociosListItem> = ArrayList()

        var indexofFirstTitle = 0
        var size = list.size
        for (i in 1 until size) {
            if (list[i].itemViewType != ItemViewType.TYPE_OF_TEXT_SECTION_AND_LINE) {
                offeringList.add(list[i])
                indexofFirstTitle = i
            } else
                break

        }
        // Adding 2 steps past the header that follows the last collected row; when no row is
        // collected, the second list starts at index 2.
        indexofFirstTitle += 2
        size = list.size
        for (i in indexofFirstTitle until size)
            looOganForList.add(list[i])

        offeringItemStartPosition = 0
        lookingForItemStartPosition = indexofFirstTitle
        return if (index == 0) offeringList
        else looOganForList
    }

    /**
     * Position 0 is the first header and any other position is the second. Collapsing first closes
     * an open sub-menu in that section and then removes the parked rows. Expanding re-inserts the
     * first section right after index 0 and the second section at the end of the list.
     */
    private fun hideItemsByClickedPosition(view: SCTextSectionAndLineSearchView, position: Int) {
        if (position == 0) {
            if (isOfferingHidden) {
                hideOpenedItemWhenHideItemIsClicked(position)
                val temp = offeringHiddenList
                list.removeAll(offeringHiddenList)
                offeringHiddenList = temp
            } else
                list.addAll(1, offeringHiddenList)

            changeItemBackgroundIconByFlag(view, isOfferingHidden)
            isOfferingHidden = !isOfferingHidden
        } else {
            if (isLookingForHidden) {
                val temp = lookingForHiddenList
                hideOpenedItemWhenHideItemIsClicked(position)
                list.removeAll(lookingForHiddenList)
                lookingForHiddenList = temp
            } else
                list.addAll(lookingForHiddenList)

            changeItemBackgroundIconByFlag(view, isLookingForHidden)
            isLookingForHidden = !isLookingForHidden
        }
        // Full refresh, because inserting or removing a section shifts the positions of every
        // later row.
        collectionView.notifyDataSetChanged()
    }

    /**
     * Closes the sub-menu of the first hovered parent in the section being collapsed; it returns
     * early when that section's flag is already false.
     */
    private fun hideOpenedItemWhenHideItemIsClicked(position: Int) {
        offeringItemStartPosition = 0
        lookingForItemStartPosition = offeringHiddenList.size
        val startIndex: Int
        val size: Int
        if (position == offeringItemStartPosition) {
            if (!isOfferingHidden)
                return

            startIndex = offeringItemStartPosition
            size = getSubList(position).size
        } else {
            if (!isLookingForHidden)
                return
            if (isOfferingHidden) {
                startIndex = getSubList(position).size
                size = startIndex + getSubList(lookingForItemStartPosition).size
            } else {
                // When the first section is collapsed, the scan covers the whole list from index
                // 0.
                startIndex = offeringItemStartPosition
                size = list.size
            }

        }

        for (i in startIndex until size) {
            if (list[i].hasChildren() && list[i].isHovered) {
                list[i].isHovered = false
                list[i].isEditable = checkDeSelectedSubItem(list[i])

                // Only the first hovered parent found is closed, because selectItem removes any
                // existing sub-menu before adding one. The deselectItem offsets depend on the
                // section and on whether the first section is collapsed.
                if (startIndex == offeringItemStartPosition && isOfferingHidden) {
                    deselectItem(i)
                } else  if (!isOfferingHidden) {
                    deselectItem(list.size - 1, 1)
                }else
                    deselectItem(i, 1)


                return
            }
        }
    }

    /**
     * Uses the same split as getSubList but fills the two given lists in place; it is called only
     * while both parked lists are empty.
     */
    private fun initOfferingHiddenListAndLookingForHiddenLists(offeringList: ArrayList<SociosListItem>, looOganForList: ArrayList<SociosListItem>) {
        offeringList.clear()
        looOganForList.clear()
        var indexofFirstTitle = 0
        var size = list.size
        for (i in 1 until size) {
            if (list[i].itemViewType != ItemViewType.TYPE_OF_TEXT_SECTION_AND_LINE) {
                offeringList.add(list[i])
                indexofFirstTitle = i
            } else
                break

        }
        indexofFirstTitle += 2
        size = list.size
        for (i in indexofFirstTitle until size)
            looOganForList.add(list[i])

        offeringItemStartPosition = 0
        lookingForItemStartPosition = indexofFirstTitle
    }

    /**
     * Inserts a new row that shares the parent's children list. Its view type comes from the
     * delegate when the delegate returns one, and TYPE_OF_ZOTHER_VIEW otherwise.
     */
    private fun selectItem(listItem: SociosListItem) {
        listItem.isHovered = true
        val subItem = SociosListItem()
        subItem.enabled = true
        subItem.children = listItem.children
        subItem.itemViewType =  if (delegate?.get()?.getOpenedItemViewType(listItem) != null) delegate?.get()?.getOpenedItemViewType(listItem)!! else ItemViewType.TYPE_OF_ZOTHER_VIEW
        subItem.setAlpha(x)
        // Clears any sub-menu already shown before adding the new one.
        collectionView.removeSubMenu()
        if (tabType != ScreenMode.OBJECTIVES) {
            collectionView.addSubMenu(listItem.position, subItem)
        } else {
            // Uses the same section threshold and offsets as deselectItem, so removals match the
            // earlier insertions.
            if (listItem.position <= (lookingForHiddenList.size + 1)) {
                if (!isOfferingHidden)
                    collectionView.addSubMenu(listItem.position, subItem, true,1)
                else
                    collectionView.addSubMenu(listItem.position, subItem, true)
            } else {
                collectionView.addSubMenu(listItem.position, subItem, false,1)
            }
        }
    }

    /**
     * Matches the adapter's view type against ItemViewType ordinals; a type not listed leaves view
     * null, so the final !! throws.
     */
    override fun getView(viewType: Int): View {
        var view: View? = null
        var params: ViewGroup.LayoutParams? = null

        if (viewType == ItemViewType.TYPE_OF_ITEM_VIEW.ordinal) {
            view = ZCollectionItemView(context, true, false, false, false)
            // Adds 24dp on every side of the image inside a cell 110dp tall.
            view.generalImage.setPadding(view.generalImage.paddingLeft + 24.dpToPx(), view.generalImage.paddingTop + 24.dpToPx(), view.generalImage.paddingRight + 24.dpToPx(), view.generalImage.paddingBottom + 24.dpToPx())
            params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 110.dpToPx())
            view.setPadding(15.dpToPx(), view.top, 15.dpToPx(), view.bottom)

        }
        if (viewType == ItemViewType.TYPE_OF_ZOTHER_VIEW.ordinal) {

            view = ZOtherView(context, null, false)
            // Text events from the editor come back to this class through ZTextFieldListener.
            view.editText.zDelegate = WeakReference(this)
            params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 250.dpToPx())
        }

        if (viewType == ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST.ordinal) {

            view = ZAdvancesOtherViewHaveList(context, null, false)
            view.delegate = oteherDelegate
            params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 250.dpToPx())
        }

        if (viewType == ItemViewType.TYPE_OF_TEXT_SECTION.ordinal) {
            view = ScProfileGoalsTextSection(context).apply {
                XPosition = 30f.dpToPxFloat()

            }
            params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 90.dpToPx())
        }

        if (viewType == ItemViewType.TYPE_OF_TEXT_SECTION_AND_LINE.ordinal) {
            view = SCTextSectionAndLineSearchView(context)
            params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 70.dpToPx())
        }

        view?.layoutParams = params
        return view!!
    }




     /**
      * integer must be non-null for the ZOTHER view types, or !! throws.
      */
     override fun onConfigureProperties(item: View, position: Int, integer: Int?) {
        val listItem = list[position]
         when (list[position].itemViewType) {
            ItemViewType.TYPE_OF_ZOTHER_VIEW -> {
                if (item is ZOtherView) {
                    // The index passed to configure is reduced by one whenever the first row has a
                    // non-empty title.
                    if (!list[0].title.isNullOrEmpty()) {
                        item.configure(listItem, integer!! - 1)
                    } else
                        item.configure(listItem, integer!!)

                }
            }
            ItemViewType.TYPE_OF_ITEM_VIEW -> {
                if (item is ZCollectionItemView) {
                    item.configure(listItem)
                }
            }
            ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST -> {
                if (item is ZAdvancesOtherViewHaveList) {
                    // More than 400 children caps the height at 200dp; otherwise the height is
                    // 80dp per line of four children, rounded up. For example, 9 children give 9 %
                    // 4 = 1, so 9 / 4 + 1 = 3 lines and 240dp.
                    if (listItem.children.size > 400)
                        item.updtaeItemSize(200.dpToPx())
                    else {
                        val lines = if (listItem.children.size % 4 == 0) listItem.children.size / 4 else (listItem.children.size / 4) + 1
                        item.updtaeItemSize(lines*80.dpToPx())
                    }
                    // Single-click mode follows the first child's verified flag and expects at
                    // least one child.
                    item.isSingleClick = listItem?.children?.get(0)?.verified == true
                    item.setDataSource(listItem.children)
                    if (tabType != ScreenMode.OBJECTIVES) {
                        item.configure(listItem, integer!!)

                    } else {
                        // In OBJECTIVES mode, configure receives integer minus 1 in the first
                        // section and integer minus 2 after it, using the threshold that
                        // selectItem uses.
                        if (position <= (lookingForHiddenList.size + 1)) {
                            item.configure(listItem, integer!! - 1)
                        } else
                            item.configure(listItem, integer!! - 2)
                    }
                }
            }
            ItemViewType.TYPE_OF_TEXT_SECTION -> {
                if (item is ScProfileGoalsTextSection) {
                    item.sectionTex = listItem.title
                }
            }
            ItemViewType.TYPE_OF_TEXT_SECTION_AND_LINE -> {
                if (item is SCTextSectionAndLineSearchView) {
                    item.membersOfferingTextView?.apply { text = listItem.title }

                    // The parked lists are captured on the first header bind, while the data
                    // source still holds every row.
                    if (offeringHiddenList.isEmpty() && lookingForHiddenList.isEmpty())
                        initOfferingHiddenListAndLookingForHiddenLists(offeringHiddenList, lookingForHiddenList)

                    item.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            // position is captured when the row is bound, so the click is ignored
                            // if that index is now out of range or no longer a header.
                            if (position == -1 || position >= list.size || list[position].itemViewType != ItemViewType.TYPE_OF_TEXT_SECTION_AND_LINE)
                                return

                            hideItemsByClickedPosition(item, position)
                        }

                    })
                }
            }
            else -> {}
        }

    }


    /**
     * Sizes the child through its frame only, using this view's current height.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        collectionView.frame = getCollectionViewFrame(height)
    }

    /**
     * Takes exactly the sizes from both specs, whatever their mode, and measures the collection
     * view to that height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        collectionView.measure(getCollectionViewFrame(heightSize))

        setMeasuredDimension(widthSize, heightSize)
    }

    /**
     * Both text-field callbacks defer to the listener interface's default implementations.
     */
    override fun onZTextFieldKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
       return super.onZTextFieldKeyDown(keyCode, event)
    }

    override fun onZTextFieldTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        super.onZTextFieldTextChanged(s, start, before, count)
    }

    /**
     * Replaces the backing list that `list` reads through; offeringHiddenList and
     * lookingForHiddenList are left unchanged.
     */
    fun setDataSource(dataSource: ArrayList<SociosListItem>) {
        collectionView.dataSource = dataSource
    }

    /**
     * Marks the row at position editable and then redraws all cells; a position outside the list
     * throws.
     */
    fun selectConcierge(position: Int) {
        list[position].isEditable = true
        if ((list[position].children?.size ?: 0) > 1)
         // Index 1 is accessed only when the child list holds at least two items.
         list[position].children[1].isEditable = true
        collectionView.notifyDataSetChanged()
    }
}
