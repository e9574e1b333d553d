/*
 * Shows a registration step as a three-column grid of selectable items with a ZKeepView checkbox
 * row above the continue button. The grid's items live in collectionView.dataSource. getView
 * builds a view for each item type and onConfigureProperties fills it with that item's data.
 * Clicks toggle each item's isHovered and isEditable flags and insert or remove an inline sub-menu
 * row under items that have children. Frames for the keep view and the grid are computed after the
 * base layout, and selection changes and text input are passed to delegate.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.GridLayoutManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.show
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.adapter2.OnPositionListener
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.CollectionDelegate
import com.zalrebex.zangi.socios.components.ScProfileGoalsTextSection
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionItemView
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZKeepView
import com.zalrebex.zangi.socios.components.ZOtherView
import com.zalrebex.zangi.socios.components.ZOtherViewHaveList
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView
import java.lang.ref.WeakReference

/**
 * isStatusScreen is read during init to choose the click handler, so changing it after
 * construction does not swap the handler.
 */
public open class SCHobbiesScreen(
    context: Context,
    var isStatusScreen: Boolean = false,
    var isscroolBarVisibly: Boolean = true,
    showArrow: Boolean = false
) : SCBaseRegistrationView(context), CollectionDelegate, ZTextFieldListener {

    /**
     * Created in init; getList and dataSource both read its dataSource, so neither works before
     * init has run.
     */
    lateinit var collectionView: ZCollectionView<SociosListItem>
    /**
     * isCheckedAll and isSelectAll are recomputed only when item 0 is clicked outside status mode,
     * then copied onto every item.
     */
    var isCheckedAll = false
    var isSelectAll = false
    lateinit var keepView: ZKeepView
    /**
     * Read by getView when each grid cell is created, so a change affects only cells built
     * afterwards.
     */
    var isBorderEnabled = true

    init {
        isRegistrationPage = true
        setId(R.id.sc_hobbies_screen_id)
        if (showArrow == true) {
            arrowView.visibility = View.VISIBLE
        }
        // The grid is created before the keep view, but getCollectionViewFrame reads keepView only
        // at layout time, after both exist.
        createCollectionView()
        createKeepView()

    }

    fun clear() {
        collectionView.clear()
    }


    fun setTitleText(text: String) {
        titleLabel.show()
        titleLabel.text = text
    }

    fun setTitleDescriptionText(text: String) {
        titleDescriptionLabel.show()
        titleDescriptionLabel.text = text
    }

    override fun scrollDownCallback() {
        super.scrollDownCallback()
        // Scrolling down drops the extra lift, so getSkipButtonFrame places the button back at its
        // base position.
        skipButtonBaseTopMargin = 0f
    }


    override fun scrollUpCallback() {
        super.scrollUpCallback()
        // Example: if dpToPx(screenRealHeight) is 1200 px, y is about 727 px, and a keypadHeight
        // of 800 gives a margin of about 73 px. screenRealHeight must be non-null here or this
        // throws.
        val y = dpToPx(screenRealHeight!!) / 1.65f
        skipButtonBaseTopMargin = keypadHeight - y

    }

    /**
     * pushHeight is 190dp only when screenRealHeight < 540, the API level is at least 26 and the
     * keypad is open. In every other open-keypad case it is 145dp, and it is 0 whenever the keypad
     * is closed. The returned frame is then raised by 20dp.
     */
    override fun getInnerViewFrame(): Frame {
        if (screenRealHeight!! < 540) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pushHeight = if (isKeypadOpened) com.zalrebex.zangi.dpToPxFloat(190f) else 0f
            } else {
                pushHeight = if (isKeypadOpened) com.zalrebex.zangi.dpToPxFloat(145f) else 0f
            }
        } else {
            pushHeight = if (isKeypadOpened) com.zalrebex.zangi.dpToPxFloat(145f) else 0f
        }
        return super.getInnerViewFrame().also {
            it.origin.y = -com.zalrebex.zangi.dpToPxFloat(20f)
        }
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = getResources().getString(R.string.sc_hobbies_text)
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.hide()
    }

    /**
     * The button is 250dp by 30dp, centred as (frame width − 250dp) / 2. Example: at 1080 px wide
     * and 500 px for 250dp, x is 290. A larger skipButtonBaseTopMargin moves it higher.
     */
    override fun getSkipButtonFrame(): Frame {
        val height = com.zalrebex.zangi.dpToPxFloat(30f)
        val paddingSide = com.zalrebex.zangi.dpToPxFloat(250f)
        return Frame.BoundsFactory.zero().also {
            it.size.width = paddingSide
            it.size.height = height
            val x = (frame.size.width - it.width) / 2
            it.origin.x = x
            val y = contentView.frame.height - contentView.frame.y - skipButtonBaseTopMargin - dpToPx(100)
            it.origin.y = y
        }
    }

    override fun getInnerScrollViewFrame(): Frame {
        return super.getInnerScrollViewFrame().also {
            it.origin.y = -com.zalrebex.zangi.dpToPxFloat(50f)
        }
    }

    /**
     * Configures a recycled cell for the item at position. The `is` checks skip any cell whose
     * class does not match the item's type.
     */
    override fun onConfigureProperties(item: View, position: Int, itemWidth: Int?) {
        val data = getList()[position]
        when (getList()[position].itemViewType) {
            ItemViewType.TYPE_OF_ITEM_VIEW -> {
                if (item is ZCollectionItemView) {
                    item.configure(data)
                }
            }

            ItemViewType.TYPE_OF_ZOTHER_VIEW -> {
                if (item is ZOtherView) {
                    item.rightMargin = collectionView.rightMargin
                    // The cell width is reduced by 1 when the first list item has a non-empty
                    // title.
                    if (!TextUtils.isEmpty(getList()[0]!!.title)) {
                        item.configure(data, (itemWidth!! - 1))
                    } else {
                        item.configure(data, (itemWidth!!))
                    }
                    // Reads the item just before position, so this cell must never be at position
                    // 0. Its text is restored from that preceding item's subtitle.
                    if (!TextUtils.isEmpty(getList()[position - 1]!!.subtitle)) {
                        item.editText.setText(getList()[position - 1]!!.subtitle!!)
                    }
                }
            }
            ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST -> {
                if (item is ZOtherViewHaveList) {
                    item.rightMargin = collectionView.rightMargin
                    // The height uses ceil(children / 4) rows of 115dp each. Example: 9 children
                    // gives 9 % 4 = 1, so 2 + 1 = 3 rows and 345dp; 8 children gives exactly 2
                    // rows and 230dp.
                    val count = data.children.size % 4
                    val h: Int = if (count == 0) {
                        data.children.size / 4
                    } else {
                        (data.children.size / 4) + 1
                    }
                    item.updtaeItemSize(h * dpToPx(115))
                    item.setDataSource(data.children)
                    item.configure(data, itemWidth!!)
                }
            }
            ItemViewType.TYPE_OF_TEXT_SECTION -> {
                if(item is ScProfileGoalsTextSection){
                    item.sectionTex = data.title
                }
            }
            else -> {
            }
        }
    }

    /**
     * Compares viewType against ItemViewType ordinals. Any other value leaves view null, and the
     * final `!!` throws.
     */
    override fun getView(viewType: Int): View {
        var view: View? = null
        var layoutParams: ViewGroup.LayoutParams? = null
        if (viewType == ItemViewType.TYPE_OF_ITEM_VIEW.ordinal) {
            view = ZCollectionItemView(context, isBorderEnabled, false).also {
                // Adds 24dp of inner padding on each side of the item image. The cell itself is
                // 110dp tall and wraps its width.
                it.generalImage.setPadding(it.generalImage.paddingLeft + dpToPx(24), it.generalImage.paddingTop + dpToPx(24), it.generalImage.paddingRight + dpToPx(24), it.generalImage.paddingBottom + dpToPx(24))
            }
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(110))
            view.setPadding(dpToPx(15), view.top, dpToPx(15), view.bottom)
        }
        if (viewType == ItemViewType.TYPE_OF_ZOTHER_VIEW.ordinal) {
            view = ZOtherView(context).also {
                // Wiring the edit text to this screen through a weak reference routes typing into
                // onZTextFieldTextChanged.
                it.editText.zDelegate = WeakReference(this)
            }
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(250))
        }
        if (viewType == ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST.ordinal) {
            view = ZOtherViewHaveList(context)
            layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(250))
        }
        if(viewType == ItemViewType.TYPE_OF_TEXT_SECTION.ordinal){
            view = ScProfileGoalsTextSection(context).also {
                it.XPosition = dpToPxFloat(30f)
            }
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(90))
        }
        return view!!.also { it.layoutParams = layoutParams }
    }

    /**
     * Keeps continueButton's x and sits 20dp above its top. It reads continueButton's frame, so it
     * must run after super has laid that button out.
     */
    private fun getKeepViewFrame(): Frame {
        return Frame().also {
            it.size.width = com.zalrebex.zangi.dpToPxFloat(250f)
            it.size.height = com.zalrebex.zangi.dpToPxFloat(30f)
            it.origin.x = continueButton.frame.origin.x
            val y = continueButton.frame.y - com.zalrebex.zangi.dpToPxFloat(20f) - it.height
            it.origin.y = y
        }
    }

    /**
     * The grid starts 70dp below the content top and ends 10dp above the keep view, or above the
     * continue button when the keep view is not visible. Example: with keepView.y = 1500 and 70dp
     * = 140 px, the height is 1500 − 140 − 20 = 1340 px at density 2.
     */
    protected open fun getCollectionViewFrame(): Frame {
        val height = com.zalrebex.zangi.dpToPxFloat(70f)
        return Frame().also {
            it.size.width = contentView.frame.width
            if (keepView.visibility == View.VISIBLE) {
                it.size.height = keepView.y - height - dpToPx(10)
            } else {
                it.size.height = continueButton.y - height - dpToPx(10)
            }
            it.origin.x = 0f
            it.origin.y = height
        }
    }

    /**
     * The resting top is 300dp on screens with screenRealHeight >= 540 and 230dp otherwise.
     * scrollingDeltaY shifts it, clamped to between minY and that resting value. Example: 600 px
     * minus a delta of 150 gives 450, while a delta of +50 would give 650 and is clamped back to
     * 600.
     */
    override fun getContentViewFrame(animated: Boolean): Frame {
        val height = if (screenRealHeight!! >= 540) {
            com.zalrebex.zangi.dpToPxFloat(300f)
        } else {
            com.zalrebex.zangi.dpToPxFloat(230f)
        }

        var start = height + scrollingDeltaY
        start = when {
            start <= minY -> minY
            start >= height -> height
            else -> start
        }


        return Frame().also {
            it.size.width = frame.width
            it.size.height = frame.height
            it.origin.y = start
        }
    }

    /**
     * super runs first so continueButton is positioned, and the keep view comes before the grid
     * because the grid frame reads keepView.y.
     */
    override fun setFrames(animated: Boolean) {
        super.setFrames(animated)
        getKeepViewFrame().also {
            keepView.layout(it)
        }
        getCollectionViewFrame().also {
            collectionView.frame = it
        }
    }

    override fun setMeasure() {
        super.setMeasure()
        getKeepViewFrame().also {
            keepView.measure(it)
        }
        getCollectionViewFrame().also {
            collectionView.measure(it)
        }
    }

    /**
     * Forwards every text change from a ZOtherView edit field unchanged to the delegate.
     */
    override fun onZTextFieldTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        delegate?.get()?.onTextChangetListner(text)
    }

    private fun createCollectionView() {
        collectionView = ZCollectionView<SociosListItem>(context, isscroolBarVisibly).also {
            it.setId(R.id.sc_collection_view_id)
            // As the CollectionDelegate, this screen provides getView and onConfigureProperties
            // for each cell.
            it.delegate = this@SCHobbiesScreen
            it.layoutManager = createLayoutManager()
            innerView.addView(it)
        }
        // Must run after collectionView is assigned, because both handlers call methods on it.
        addClickToCollectionView()

    }

    protected open fun createKeepView() {
        keepView = ZKeepView(context).also {
            it.setId(R.id.sc_keep_view_id)
            // Every change of the checkbox state, whether from a tap or set in code, is reported
            // to the delegate.
            it.checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    delegate?.get()?.onKeepCheckBoxClick(isChecked)
                }
            })


            it.textLabel.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {
                    // The label toggles the box only while it is clickable. Setting isChecked also
                    // fires the listener above, so the delegate is called from both places.
                    if (keepView.checkBox.isClickable) {
                        keepView.checkBox.isChecked = !keepView.checkBox.isChecked
                        delegate?.get()?.onKeepCheckBoxClick(keepView.checkBox.isChecked)
                    }
                }
            })

            innerView.addView(it)
        }
    }

    /**
     * A three-column grid where text sections and both ZOtherView kinds span a full row and
     * ordinary items take one column. Example: seven plain items fill rows of 3, 3 and 1.
     */
    private fun createLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, 3).also {
            it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
                override fun getSpanSize(position: Int): Int {
                    return when(getList()[position].itemViewType){
                        ItemViewType.TYPE_OF_TEXT_SECTION ->{3}
                        ItemViewType.TYPE_OF_ZOTHER_VIEW -> {3}
                        ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST ->{3}
                        else ->{1}
                    }
                }

            }
        }
    }

    private fun addClickToCollectionView() {
        // Status mode allows several selections. The delegate hears about the click before any
        // state changes and receives onStatusScreenGenderItemModel after.
        if (isStatusScreen) {
            collectionView.setOnItemClickListener(object : OnPositionListener {
                override fun onPositionChanged(position: Int) {
                    delegate?.get()?.collectionViewItemClick(position, this@SCHobbiesScreen.collectionView)

                    val element = getList()[position]
                    element.position = position
                    if (element.hasChildren()) {
                        if (element.isHovered) {
                            element.isHovered = false
                            element.isEditable = false
                            deselectItem(position)
                        } else {
                            element.isEditable = true
                            selectItem(element)
                        }
                    } else {
                        // An item without children toggles its hovered state, and its editable
                        // flag always follows hovered.
                        element.isHovered = !element.isHovered
                        element.isEditable = element.isHovered
                        collectionView.notifyAdapterItem(element.position)
                    }

                    delegate?.get()?.onStatusScreenGenderItemModel(element, getList(), position)


                }
            })

        } else {
            // Outside status mode, a parent first closes other opened parents. Item 0, when
            // visible, toggles the whole list, and other visible items clear the rest.
            collectionView.setOnItemClickListener(object : OnPositionListener {
                override fun onPositionChanged(position: Int) {
                    val element = getList()[position]
                    element.position = position
                    if (element.hasChildren()) {
                        checkSelectedItem(position)
                        if (element.isHovered) {
                            element.isHovered = false
                            // A closing parent stays editable while any of its children is still
                            // hovered.
                            element.isEditable = checkDeSelectedSubItem(element)
                            deselectItem(position)
                        } else {
                            element.isEditable = true
                            selectItem(element)
                        }
                    } else {
                        if (element.visible) {
                            // Both new values are the inverse of item 0's current flags. Example:
                            // if item 0 is not hovered, every item, including item 0, becomes
                            // hovered.
                            if (position == 0) {
                                isSelectAll = !getList()[position].isHovered
                                isCheckedAll = !getList()[position].isEditable
                            }
                            for (i in 0 until getList().size) {
                                if (position == 0) {
                                    getList()[i]!!.isEditable = isCheckedAll
                                    getList()[i]!!.isHovered = isSelectAll
                                    collectionView.notifyAdapterItem(i)

                                } else {
                                    // The clicked visible item's own flags are not changed here;
                                    // only other editable items are cleared.
                                    if (position != i) {
                                        if (getList()[i]!!.isEditable) {
                                            getList()[i]!!.isEditable = false
                                            getList()[i]!!.isHovered = false
                                            collectionView.notifyAdapterItem(i)
                                        }
                                    }
                                }
                            }
                        } else {
                            // USERNAME items ignore clicks completely, including the delegate
                            // notification below.
                            if (element.viewType == ProfileOption.USERNAME) {
                                return
                            }
                            // Hidden items toggle their own flags, so several can be selected.
                            // Selecting one also clears item 0 when item 0 is visible and
                            // editable.
                            element.isHovered = !element.isHovered
                            element.isEditable = !element.isEditable
                            if (getList()[0]!!.isEditable) {
                                if (getList()[0]!!.visible) {
                                    getList()[0]!!.isEditable = false
                                    getList()[0]!!.isHovered = false
                                    collectionView.notifyAdapterItem(0)
                                }
                            }
                            collectionView.notifyAdapterItem(element.position)
                        }
                    }

                    delegate?.get()?.collectionViewItemClick(position, this@SCHobbiesScreen.collectionView, element)
                }
            })
        }


    }

    /**
     * Returns true if any child is hovered, and false for an empty child list.
     */
    private fun checkDeSelectedSubItem(element: SociosListItem): Boolean {
        if (element.children.size == 0) {
            return false
        }
        for (item in element.children) {
            if (item.isHovered) {
                return true
            }
        }
        return false
    }

    /**
     * For every other parent that is hovered, clears its hovered flag. It stops at the first such
     * parent that has a hovered child, leaving that parent editable and later items unchecked;
     * otherwise it clears the parent's editable flag.
     */
    private fun checkSelectedItem(position: Int): Boolean {
        for (i in 0 until getList().size) {
            if (i != position) {
                if (getList()[i]!!.hasChildren()) {
                    if (getList()[i]!!.isHovered) {
                        getList()[i]!!.isHovered = false
                        for (j in 0 until getList()[i]!!.children.size) {
                            if (getList()[i]!!.children[j].isHovered) {
                                return true
                            }
                        }
                        getList()[i]!!.isEditable = false
                    }
                }
            }
        }
        return false
    }

    /**
     * Builds a sub-menu item that shares the parent's children list. Its type comes from the
     * delegate, or TYPE_OF_ZOTHER_VIEW when the delegate returns null. Any existing sub-menu is
     * removed before the new one is inserted at element.position, which the click handler sets
     * first, so at most one sub-menu is open.
     */
    private fun selectItem(element: SociosListItem) {
        element.isHovered = true
        val item = SociosListItem().also {
            it.enabled = true
            it.children = element.children
        }
        item.itemViewType = if (delegate?.get()?.getOpenedItemViewType(element) != null) {
            delegate?.get()?.getOpenedItemViewType(element)!!
        } else {
            ItemViewType.TYPE_OF_ZOTHER_VIEW
        }
        item.setAlpha(1f)
        collectionView.removeSubMenu()
        collectionView.addSubMenu(element.position, item)

    }

    private fun deselectItem(position: Int) {
        // Passing null removes the sub-menu row next to position.
        collectionView.addOrRemoveSubMenu(position, null)

    }

    private fun getList(): ArrayList<SociosListItem> {
        return collectionView.dataSource
    }

    /**
     * Replacing the list does not reset isSelectAll or isCheckedAll.
     */
    var dataSource: ArrayList<SociosListItem>
        get() = collectionView.dataSource
        set(value) {
            collectionView.dataSource = value
        }


    /*====================================================================================*/
    /*================================  Contains checked element  ========================*/
    /*====================================================================================*/


    companion object {
        /**
         * Returns true if any item is editable; an empty list gives false.
         */
        fun containsCheckedItem(dataSource: ArrayList<SociosListItem>): Boolean {
            for (item in dataSource) {
                if (item.isEditable) {
                    return true
                }
            }
            return false
        }
    }
}
