/*
 * Builds an emoji keyboard: a tab strip above a ViewPager of emoji grids whose first page shows
 * recent emojis, a skin-tone picker popup opened by long press, and a search panel created on
 * first use. A tap on a cell runs selectEmoji, which applies any stored skin tone, records the
 * code in the recents and passes it to emojiListener. Emoji.skinTones and Emoji.recents are shared
 * by all grids and the search list, and adapters[0] is refreshed whenever recents change. The init
 * block must build the pager before the tab strip, which binds to it, and the picker before any
 * long press.
 */
package com.zalrebex.zangi.emojies

import android.animation.AnimatorInflater
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.screens.ChatScreenManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import kotlin.math.abs

@SuppressLint("ViewConstructor")
class EmojiView(context: Context, private var mHeight: Int, listener: EmojiListener) : CoordinatorLayout(context) {
    /**
     * One adapter per pager page, in creation order. Index 0 is the recents page, so adapters[0]
     * is what gets refreshed after recents change, and the EMOJI_LOADED payload is used as an
     * index into this list.
     */
    private val adapters = ArrayList<EmojiPageAdapter>()
    /**
     * Page containers built ahead of time, one per adapter at the same index. The pager adapter
     * adds and removes these same instances instead of creating new ones.
     */
    private val views = ArrayList<View>()
    private var appBar: AppBarLayout? = null
    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var frameLayout: FrameLayout? = null
    private var pagerSlidingTabStrip: PagerSlidingTabStrip? = null
    private val emojiGrids = ArrayList<RecyclerView>()
    private var pager: ViewPager? = null
    /**
     * True only while onMeasure runs. requestLayout reads it to drop the layout request that the
     * width change made during measuring would otherwise trigger.
     */
    private var isLayout = false
    private var pickerViewPopup: ScrollAwarePopupWindow? = null
    private var pickerView: EmojiColorPickerView? = null
    private var lastNotifyWidth = 0
    var emojiListener: EmojiListener? = null
    var searchInput: PasteEditText? = null
    private var icons: Array<Drawable>? = null
    /**
     * Cell size in pixels. It is used both to place the tone picker over the pressed cell and to
     * turn a finger position into a picker slot.
     */
    private var emojiSize = ChatScreenManager.scaleDpToPx(32)
    private var mSearchFrame: RelativeLayout? = null
    private var searchRecycler: RecyclerView? = null
    private var mEmojiSearchAdapter: EmojiSearchAdapter? = null
    private var tvNotFound: TextView? = null
    /**
     * Set once in init before any child is built. It chooses between a collapsing AppBarLayout and
     * a plain FrameLayout for the tab bar, and onMeasure reads whichever of appBar or frameLayout
     * matches, so it must not change afterwards.
     */
    private var widthScrollingToolbar = false


    /**
     * Calls createSearchState on first access, so mSearchFrame, searchInput and searchRecycler
     * stay null until search is first shown through this getter.
     */
    private val searchFrame: RelativeLayout
        get() {
            if (mSearchFrame == null) createSearchState(context)
            return mSearchFrame!!
        }

    private fun initTopTabsIcons() {
        // One drawable per page, indexed by page position, with the recents icon first to match
        // the recents page at index 0. Every IconCache entry must already be loaded, or the
        // non-null assertions throw during init.
        icons = arrayOf(
                IconCache.emijiTabRecentDrawable!!,
                IconCache.emijiTab1Drawable!!,
                IconCache.emijiTab2Drawable!!,
                IconCache.emijiTab3Drawable!!,
                IconCache.emijiTab4Drawable!!,
                IconCache.emijiTab5Drawable!!,
                IconCache.emijiTab6Drawable!!,
                IconCache.emijiTab7Drawable!!,
                IconCache.emijiTab8Drawable!!
        )
    }

    /**
     * Inserts a tone string into an emoji code. When a zero-width joiner (U+200D) sits before the
     * last one or two chars, the tone goes before that joiner suffix; otherwise the tone is simply
     * appended.
     */
    private fun addColorToCode(code: String, color: String): String {
        var color1 = color
        var code1 = code
        // For a 5-char code with the joiner at index 3, the last two chars move behind the tone,
        // giving code[0..3) + tone + code[3..5). When the joiner is at index length-3, the last
        // three chars are moved instead, which covers a two-unit char after the joiner.
        if (code1.length > 2 && code1[code.length - 2].code == 0x200d) {
            color1 += code1.substring(code1.length - 2)
            code1 = code1.substring(0, code1.length - 2)
        } else if (code1.length > 3 && code1[code.length - 3].code == 0x200d) {
            color1 += code1.substring(code1.length - 3)
            code1 = code1.substring(0, code1.length - 3)
        }
        return code1 + color1
    }

    @SuppressLint("ClickableViewAccessibility")
    private inner class ImageViewEmoji(context: Context) : androidx.appcompat.widget.AppCompatImageView(context) {
        private var touched = false
        private var downX = 0f
        private var downY = 0f
        private var lastX = 0f
        private var lastY = 0f
        /**
         * With an override, that code is sent to the listener as is and is not added to recents.
         * Without one, the cell's tag is used, it may be coloured, it is added to recents, and
         * then it is sent.
         */
        private fun selectEmoji(overrideCode: String?) {
            var imageCode: String = overrideCode ?: tag as String
            SpannableStringBuilder().append(imageCode)
            if (overrideCode == null) {
                // Recents already hold coloured codes, so the stored tone is only applied on the
                // category pages; the tone is also applied when the pager does not exist yet.
                if (pager == null || pager!!.currentItem != 0) {
                    val color = Emoji.skinTones[imageCode]
                    if (color != null) imageCode = addColorToCode(imageCode, color)
                }
                addEmojiToRecent(imageCode)
                emojiListener?.onEmojiSelected(Emoji.mapToSmileInput(imageCode))
            } else {
                emojiListener?.onEmojiSelected(Emoji.mapToSmileInput(overrideCode))
            }
        }

        init {
            background = null
            // A plain tap always takes the tag path of selectEmoji, so the stored tone and the
            // recents update apply.
            setOnClickListener { e: View -> selectEmoji(null) }
            setOnLongClickListener { e: View ->
                val code: String = e.tag as String
                // Only codes listed in emojiPopupSpecialEmoticons open the tone picker. Returning
                // true consumes the long press so that no click follows, and touched makes the
                // following touch events drive the picker.
                if (EmojiData.emojiPopupSpecialEmoticons.containsKey(code)) {
                    touched = true
                    // Saving the press point as the last position lets onTouchEvent measure how
                    // far the finger has moved before switching picker slots.
                    lastX = downX
                    lastY = downY
                    val color = Emoji.skinTones[code]
                    if (color != null) {
                        // Picker slot 0 means no tone, and slots 1 to 5 match the five tone
                        // strings in the same order that onTouchEvent maps back.
                        when (color) {
                            "\ud83c\udffb" -> pickerView?.selection = 1
                            "\ud83c\udffc" -> pickerView?.selection = 2
                            "\ud83c\udffd" -> pickerView?.selection = 3
                            "\ud83c\udffe" -> pickerView?.selection = 4
                            "\ud83c\udfff" -> pickerView?.selection = 5
                        }
                    } else {
                        pickerView?.selection = 0
                    }

                    // location is a shared two-element buffer filled with the cell's screen
                    // position, so its values must be read before any other getLocationOnScreen
                    // call.
                    e.getLocationOnScreen(location)

                    // Shifts the popup left so that the selected slot lands over the pressed cell:
                    // each slot is emojiSize plus 4dp wide, and 1dp is taken off. Slot 2, for
                    // example, shifts by 2*emojiSize + scaleDpToPx(7).
                    var xOffset = emojiSize * pickerView!!.selection + ChatScreenManager.scaleDpToPx(pickerView!!.selection * 4 - 1)
                    // Clamps the shift so the popup starts at least 10dp from the left screen edge
                    // or ends 5dp short of the right edge.
                    if (location[0] - xOffset < ChatScreenManager.scaleDpToPx(10)) {
                        xOffset += location[0] - xOffset - ChatScreenManager.scaleDpToPx(10)
                    } else if (location[0] - xOffset + popupWidth > ChatScreenManager.screenSize.x - ChatScreenManager.scaleDpToPx(5)) {
                        xOffset += location[0] - xOffset + popupWidth - (ChatScreenManager.screenSize.x - ChatScreenManager.scaleDpToPx(5))
                    }

                    // A cell partly scrolled above the grid's top has a negative top, and that
                    // part is subtracted so the popup still sits above the visible cell.
                    val iy = if (e.top < 0) e.top else 0
                    pickerView?.setEmoji(code, ChatScreenManager.scaleDpToPx(20) + xOffset + 1)
                    pickerViewPopup?.isFocusable = true

                    // A negative y offset lifts the popup above the anchor instead of dropping it
                    // below.
                    pickerViewPopup?.showAsDropDown(e, -xOffset, -e.measuredHeight - popupHeight + (e.measuredHeight - emojiSize * 4) / 2 - iy)

                    // Stops the grid from taking over the gesture, so the finger can slide
                    // sideways across the picker without scrolling the list.
                    e.parent.requestDisallowInterceptTouchEvent(true)
                    true
                } else {
                    // A long press on an emoji without tones on the recents page asks the listener
                    // to clear recents.
                    if (pager?.currentItem == 0) {
                        emojiListener?.onClearEmojiRecent()
                    }
                    false
                }
            }
            scaleType = ImageView.ScaleType.CENTER
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Redraws the cell when emoji images finish loading. The observer is removed on
            // detach, so recycled cells do not pile up registrations.
            NotificationCenter.addObserver(this@ImageViewEmoji, NotificationCenter.NotificationId.EMOJI_LOADED) { invalidate() }
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            NotificationCenter.removeObserverFromAll(this@ImageViewEmoji)
        }

        // Keeps the cell square: height follows the measured width
        @SuppressLint("DrawAllocation")
        public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = width
            setMeasuredDimension(width, height)
        }

        /**
         * While the picker is open, releasing the finger commits the highlighted slot and dragging
         * moves the highlight. downX and downY are recorded for every event so that a later long
         * press knows where the finger was.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (touched) {
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    if (pickerViewPopup != null && pickerViewPopup?.isShowing == true) {
                        pickerViewPopup?.dismiss()
                        val color: String? = when (pickerView?.selection) {
                            1 -> "\ud83c\udffb"
                            2 -> "\ud83c\udffc"
                            3 -> "\ud83c\udffd"
                            4 -> "\ud83c\udffe"
                            5 -> "\ud83c\udfff"
                            else -> null
                        }
                        var imageCode = tag as String
                        // On the recents page the chosen tone is sent once through the override
                        // path and is not stored, because recents items are already full codes.
                        if (pager?.currentItem == 0) {
                            if (color != null) {
                                selectEmoji(addColorToCode(imageCode, color))
                            } else {
                                selectEmoji(imageCode)
                            }
                        } else {
                            // On category pages the tone becomes the stored default for this emoji
                            // (slot 0 removes it), the cell is redrawn, and selectEmoji(null)
                            // reapplies it from skinTones before adding the emoji to recents and
                            // saving the colours.
                            if (color != null) {
                                Emoji.skinTones[imageCode] = color
                                imageCode = addColorToCode(imageCode, color)
                            } else {
                                Emoji.skinTones.remove(imageCode)
                            }
                            setImageDrawable(Emoji.getEmojiDrawable(imageCode))
                            selectEmoji(null)
                            Emoji.saveEmojiColor()
                        }
                    }
                    touched = false
                    // The -10000 sentinel marks that the finger has already left the press point,
                    // so every later move updates the slot without the distance check.
                    lastX = -10000f
                    lastY = -10000f
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    val dx = lastX - event.x
                    val dy = lastY - event.y
                    var outOfBounds = false
                    if (lastX != -10000f) {
                        // The first move farther than 0.2 cm from the press point, in either
                        // direction, starts slot tracking, so small jitter during the long press
                        // does not change the selection.
                        if (abs(dx) > ChatScreenManager.cmToPixels(.2f, true) || abs(dy) > ChatScreenManager.cmToPixels(.2f, false)) {
                            outOfBounds = true
                            lastX = -10000f
                            lastY = -10000f
                        }
                    } else {
                        outOfBounds = true
                    }
                    if (outOfBounds) {
                        getLocationOnScreen(location)
                        val xi = location[0] + event.x
                        pickerView?.getLocationOnScreen(location)
                        // Maps the finger's screen x to a slot of width emojiSize plus 4dp,
                        // starting 3dp into the picker. With emojiSize 32px, 4dp as 4px and 3dp as
                        // 3px, a finger 100px right of the picker's left edge gives (100-3)/36 =
                        // 2, clamped to 0..5.
                        val pos = ((xi - (location[0] + ChatScreenManager.scaleDpToPx(3))) / (emojiSize + ChatScreenManager.scaleDpToPx(4))).toInt()
                        pickerView?.selection = if (pos < 0) 0 else if (pos > 5) 5 else pos
                    }
                }
            }
            downX = event.x
            downY = event.y

            return super.onTouchEvent(event)
        }
    }

    fun addEmojiToRecent(code: String) {
        Emoji.addEmojiToRecent(code)
        // Recents are re-sorted only while the recents page is not on screen, so the visible grid
        // does not reorder under the user's finger.
        if (visibility != VISIBLE || pager?.currentItem != 0) {
            Emoji.sortEmoji()
        }
        Emoji.saveRecentEmoji()
        adapters[0].notifyDataSetChanged()
    }

    fun clearRecentEmoji() {
        Emoji.clearRecentEmoji()
        adapters[0].notifyDataSetChanged()
    }

    /**
     * page -1 reads Emoji.recents; any other value indexes EmojiData.dataEmoji.
     */
    private inner class EmojiPageAdapter(private val page: Int) : RecyclerView.Adapter<ItemViewHolder>() {
        override fun getItemCount(): Int {
            return if (page == -1) Emoji.recents.size else EmojiData.dataEmoji[page].size
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return ItemViewHolder(ImageViewEmoji(context))
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            var imageView: ImageViewEmoji? = holder.itemView as ImageViewEmoji
            if (imageView == null) {
                imageView = ImageViewEmoji(context)
            }
            var tag: String
            var imageCode: String
            if (page == -1) {
                tag = Emoji.recents[position]
                imageCode = tag
            } else {
                // The tag keeps the plain code and only the drawable gets the stored tone, so
                // long-press lookups in skinTones and emojiPopupSpecialEmoticons use the code
                // without a tone.
                tag = EmojiData.dataEmoji[page][position]
                imageCode = tag
                val color = Emoji.skinTones[imageCode]
                if (color != null) {
                    imageCode = addColorToCode(imageCode, color)
                }
            }
            imageView.setImageDrawable(Emoji.getEmojiDrawable(imageCode))
            imageView.tag = tag
        }
    }

    private inner class EmojiPagerAdapter : PagerAdapter(), PagerSlidingTabStrip.IconTabProvider {
        override fun getCount(): Int {
            return views.size
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view === any
        }

        /**
         * Returns the page view itself as the key object, which is what isViewFromObject compares
         * by identity.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view: View = views[position]
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view: View = views[position]
            container.removeView(view)
        }

        override fun canSelectPage(position: Int): Boolean {
            return true
        }

        /**
         * icons holds nine drawables, so positions must stay below nine.
         */
        override fun getPageIcon(position: Int): Drawable {
            return icons!![position]
        }
    }

    interface EmojiListener {
        fun onEmojiSelected(symbol: String)
        fun onClearEmojiRecent()
        fun checkBottomTabScroll(dy: Float)
        fun showBottomTab(show: Boolean, top: Boolean)
        fun backFromSearch()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (lastNotifyWidth != right - left) {
            lastNotifyWidth = right - left
        }
        super.onLayout(changed, left, top, right, bottom)
    }

    /**
     * Forces the tab bar's width to the given width, then measures the children at exactly that
     * width and the chosen height.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        isLayout = true
        val layoutParams: CoordinatorLayout.LayoutParams = if (widthScrollingToolbar) {
            appBar?.layoutParams as CoordinatorLayout.LayoutParams
        } else {
            frameLayout?.layoutParams as CoordinatorLayout.LayoutParams
        }
        layoutParams.width = MeasureSpec.getSize(widthMeasureSpec)
        var height = mHeight
        // Only a spec whose Int value is positive counts: EXACTLY specs, and UNSPECIFIED ones with
        // a non-zero size. An AT_MOST spec has its high bit set and is negative, so the last known
        // mHeight is kept for it.
        if (heightMeasureSpec > 0) {
            height = MeasureSpec.getSize(heightMeasureSpec)
        }
        mHeight = height
        super.onMeasure(MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        setMeasuredDimension(widthMeasureSpec, height)
        isLayout = false
    }

    private var popupWidth = 0
    private var popupHeight = 0

    private fun createPager(context: Context) {
        // Builds one grid more than there are data pages; the extra first grid is for recents.
        // Every grid shares onScrollListener, so scroll counts are pooled across pages.
        for (i in 0 until EmojiData.dataEmoji.size + 1) {
            val gridView = RecyclerView(context)
            gridView.layoutManager = GridAutofitLayoutManager(context, ChatScreenManager.scaleDpToPx(44), LinearLayoutManager.VERTICAL, false)
            // page -1 is the recent emoji page
            val adapter = EmojiPageAdapter(i - 1)
            gridView.addOnScrollListener(onScrollListener)

            gridView.adapter = adapter
            adapters.add(adapter)
            emojiGrids.add(gridView)
            val frameLayout = FrameLayout(context)
            // With the collapsing app bar the grid fills its page and scrolls the bar away through
            // nested scrolling. Without it, fixed margins keep the grid clear of the static tab
            // bar.
            if (widthScrollingToolbar) {
                gridView.isNestedScrollingEnabled = true
                frameLayout.addView(gridView, LayoutParamsHelper.createFrameLayoutParams(LayoutParamsHelper.MATCH_PARENT, LayoutParamsHelper.MATCH_PARENT, Gravity.START or Gravity.TOP))
            } else {
                frameLayout.addView(gridView, LayoutParamsHelper.createFrameLayoutParamsWithMargins(LayoutParamsHelper.MATCH_PARENT, LayoutParamsHelper.MATCH_PARENT, Gravity.START or Gravity.TOP, 0f, 40f, 0f, 40f))
            }
            views.add(frameLayout)
        }

        pager = ViewPager(context)
        // Keeps one page on each side of the current one attached.
        pager?.offscreenPageLimit = 1
        pager?.adapter = EmojiPagerAdapter()
        if (widthScrollingToolbar) pager?.isNestedScrollingEnabled = true
        val layoutParams = CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // ScrollingViewBehavior lays the pager out below the AppBarLayout and lets its scrolling
        // collapse the bar.
        if (widthScrollingToolbar) layoutParams.behavior = AppBarLayout.ScrollingViewBehavior()
        pager?.layoutParams = layoutParams
        addView(pager)
    }

    private val location = IntArray(2)

    @SuppressLint("InflateParams")
    private fun createPickerView(context: Context) {
        pickerView = EmojiColorPickerView(context, emojiSize)
        // The picker is a fixed 222dp by 56dp popup. The long-click code places it relative to the
        // pressed cell.
        pickerViewPopup = ScrollAwarePopupWindow(pickerView!!, ChatScreenManager.scaleDpToPx(222), ChatScreenManager.scaleDpToPx(56))
        pickerViewPopup?.isOutsideTouchable = true
        pickerViewPopup?.isClippingEnabled = true
        pickerViewPopup?.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        pickerViewPopup?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED
        pickerViewPopup?.contentView?.isFocusableInTouchMode = true
        // Closes the open picker when the menu key is released; any other key is passed on.
        pickerViewPopup?.contentView?.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_MENU && event.repeatCount == 0 && event.action == KeyEvent.ACTION_UP && pickerViewPopup != null && pickerViewPopup?.isShowing == true) {
                pickerViewPopup?.dismiss()
                return@setOnKeyListener true
            }
            false
        }
    }

    private fun createSearchState(context: Context) {
        mSearchFrame = RelativeLayout(context)
        mSearchFrame?.layoutParams = CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        mSearchFrame?.visibility = GONE
        tvNotFound = TextView(context)
        val tvNotFoundLayoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, dpToPx(48))
        tvNotFound?.layoutParams = tvNotFoundLayoutParams
        tvNotFound?.setTextColor(ContextCompat.getColor(context, R.color.recent_stick_text_color))
        tvNotFound?.text = context.getString(R.string.no_found_results)
        tvNotFound?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        tvNotFound?.gravity = Gravity.CENTER
        tvNotFound?.visibility = GONE
        mSearchFrame?.addView(tvNotFound)
        searchRecycler = RecyclerView(context)
        // Results are shown in a single horizontal row 48dp high, pinned to the top. The back
        // button and input below start 44dp down, beside each other.
        val layoutParams3 = RelativeLayout.LayoutParams(WRAP_CONTENT, dpToPx(48))
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        searchRecycler?.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false)
        searchRecycler?.layoutParams = layoutParams3
        searchRecycler?.minimumHeight = dpToPx(48)
        mSearchFrame?.addView(searchRecycler)
        searchRecycler?.adapter = emojiSearchAdapter
        // Empty text fills the result row with recents, so the panel starts with content.
        emojiSearchAdapter.filter("")
        val layoutParams = RelativeLayout.LayoutParams(dpToPx(48), dpToPx(48))
        layoutParams.topMargin = dpToPx(44)
        layoutParams.leftMargin = dpToPx(2)
        val searchIcon = ImageView(context)
        searchIcon.layoutParams = layoutParams
        searchIcon.setImageResource(R.drawable.ic_back_darck)
        searchIcon.scaleType = ImageView.ScaleType.CENTER
        searchIcon.setOnClickListener { emojiListener?.backFromSearch() }
        mSearchFrame?.addView(searchIcon)
        searchInput = PasteEditText(context)
        val tvSearchLayoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, dpToPx(48))
        tvSearchLayoutParams.topMargin = dpToPx(44)
        tvSearchLayoutParams.leftMargin = dpToPx(60)
        searchInput?.layoutParams = tvSearchLayoutParams
        searchInput?.setBackgroundColor(Color.TRANSPARENT)
        searchInput?.isCursorVisible = true
        searchInput?.hint = context.getString(R.string.search_emoji)
        // Asks for a send action while suppressing the enter action and the full-screen extract
        // editor.
        searchInput?.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEND
        searchInput?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        searchInput?.maxLines = 1
        searchInput?.ellipsize = TextUtils.TruncateAt.END
        searchInput?.setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
        searchInput?.setHintTextColor(ContextCompat.getColor(context, R.color.message_input_hint_color))
        searchInput?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        // All three callbacks re-run the filter on the text each one receives, so the results end
        // on the final text.
        searchInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                emojiSearchAdapter.filter(p0.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                emojiSearchAdapter.filter(p0.toString())
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                emojiSearchAdapter.filter(p0.toString())
            }
        })
        mSearchFrame?.addView(searchInput)
        addView(mSearchFrame)
    }

    /**
     * Created on first read and then reused, so the search list and the text watcher share one
     * adapter.
     */
    val emojiSearchAdapter: EmojiSearchAdapter
        get() {
            if (mEmojiSearchAdapter == null) mEmojiSearchAdapter = EmojiSearchAdapter()
            return mEmojiSearchAdapter as EmojiSearchAdapter
        }

    inner class EmojiSearchAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        private var results = ArrayList<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val ll = ImageViewEmoji(context)
            val layoutParams = CoordinatorLayout.LayoutParams(dpToPx(45), dpToPx(45))
            ll.layoutParams = layoutParams
            return ItemViewHolder(ll)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val sDrawable: ImageViewEmoji = holder.itemView as ImageViewEmoji
            val code: String = results[position]
            var emCode: String = code;
            val color: String? = Emoji.skinTones[emCode]
            if (color != null) {
                emCode = addColorToCode(emCode, color)
            }

            sDrawable.setImageDrawable(Emoji.getEmojiDrawable(emCode))
            sDrawable.tag = code
        }

        override fun getItemCount(): Int {
            return results.size
        }

        /**
         * Empty text shows recents; any other text asks the engine's transport service for
         * matching codes, whose result must be an ArrayList of String, or the cast throws.
         */
        fun filter(txt: String) {
            if (TextUtils.isEmpty(txt)) {
                results = Emoji.recents
            } else {
                results = ZangiEngine.getInstance().transportService.getSearchCodes(txt) as ArrayList<String>
            }

            // Text beginning with a space shows the not-found label without refreshing the list.
            if (txt.isNotEmpty() && txt[0] == ' ') {
                tvNotFound?.visibility = View.VISIBLE
                searchRecycler?.visibility = View.GONE
                return
            }

            // The list is only notified when there are results; an empty result just hides it.
            if (results.isEmpty()) {
                tvNotFound?.visibility = View.VISIBLE
                searchRecycler?.visibility = View.GONE
            } else {
                tvNotFound?.visibility = View.GONE
                searchRecycler?.visibility = View.VISIBLE
                notifyDataSetChanged()
            }
        }
    }

    internal fun setExpanded() {
        // Non-zero when the app bar is partly scrolled off the top, for example a height of 40 and
        // a bottom of 10 gives 30. In that case the bar is expanded with animation.
        val margin = (appBar?.height ?: 0) - (appBar?.bottom ?: 0)
        if (margin == 0) return

        if (widthScrollingToolbar) {
            appBar?.setExpanded(true, true)
        }
    }

    fun setScrollEnable() {
        if (widthScrollingToolbar) {
            // Turns off nested scrolling for the recents grid while recents are empty, so an empty
            // page cannot collapse the tab bar.
            emojiGrids[0].isNestedScrollingEnabled = !Emoji.recents.isEmpty()
        }
    }

    private fun createTopTabs(context: Context) {
        if (widthScrollingToolbar) {
            appBar = AppBarLayout(context)
            appBar?.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.color_white))
            appBar?.fitsSystemWindows = true
            appBar?.targetElevation = 0f
            appBar?.stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.drawable.appbar_always_elevated)


            appBar?.addOnOffsetChangedListener(appBarOffsetChangedListener)

            addView(appBar, LayoutParamsHelper.createLinearLayoutParams(MATCH_PARENT, 40))
        } else {
            frameLayout = FrameLayout(context)
            frameLayout?.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.color_white))
            frameLayout?.fitsSystemWindows = true

            addView(frameLayout, LayoutParamsHelper.createLinearLayoutParams(MATCH_PARENT, 40))
        }

        var params: AppBarLayout.LayoutParams? = null
        if (widthScrollingToolbar) {
            params = AppBarLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            collapsingToolbarLayout = CollapsingToolbarLayout(context)
            // SCROLL lets the bar leave with the content, and SNAP settles it fully shown or fully
            // hidden after a fling.
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            collapsingToolbarLayout?.layoutParams = params
            appBar?.addView(collapsingToolbarLayout)
        } else {
            val flParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            collapsingToolbarLayout = CollapsingToolbarLayout(context)
            collapsingToolbarLayout?.layoutParams = flParams
            frameLayout?.addView(collapsingToolbarLayout)
        }

        // Needs pager to exist already, which is why createPager runs before this in init.
        pagerSlidingTabStrip = PagerSlidingTabStrip(context, this@EmojiView)
        pagerSlidingTabStrip?.setViewPager(pager!!)
        collapsingToolbarLayout?.addView(pagerSlidingTabStrip)
    }

    // Fades the tab strip out as the app bar scrolls away
    private val appBarOffsetChangedListener = AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
        val y = appBarLayout.y
        // y is zero or negative as the bar scrolls up, so alpha is 1 + 3f. With a scroll range of
        // 90 and y = -30, f is -1/3 and alpha reaches 0, so the strip is gone after a third of the
        // range.
        val f = y / (appBar?.totalScrollRange ?: 0)
        collapsingToolbarLayout?.alpha = 1 - -3.0f * f
    }

    private val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        // Counts onScrolled callbacks, not pixels. After more than 15 callbacks, a scroll up of
        // over 6px re-expands the app bar and restarts the count.
        var sumDy = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            sumDy += 1
            // Every scroll step is passed on so the listener can show or hide its own bottom tabs.
            emojiListener?.checkBottomTabScroll(dy.toFloat())
            if (dy < -6 && sumDy > 15) {
                setExpanded()
                sumDy = 0
            }
        }
    }

    override fun requestLayout() {
        // Ignores layout requests made during onMeasure, where changing the tab bar's width would
        // otherwise request another pass.
        if (isLayout) {
            return
        }
        super.requestLayout()
    }

    fun searchStateVisibility(visible: Boolean) {
        if (visible) {
            // Uses the creating getter here, so showing search builds the panel the first time,
            // while hiding only touches it if it already exists.
            searchFrame.visibility = VISIBLE
            pager?.visibility = GONE
            appBar?.visibility = GONE
        } else {
            mSearchFrame?.visibility = GONE
            pager?.visibility = VISIBLE
            appBar?.visibility = VISIBLE
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Each time the view becomes visible or invisible, recents are re-sorted and the recents
        // grid is refreshed, matching the sort skipped in addEmojiToRecent while on screen.
        if (visibility != GONE) {
            Emoji.sortEmoji()
            adapters[0].notifyDataSetChanged()
        }
    }

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        emojiListener = listener

        //----------IF LOLLIPOP THAN APPBAR ELSE FRAMELAYOUT----------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) widthScrollingToolbar = true

        //----------Init Icons----------------------------------------------
        initTopTabsIcons()
        // Order matters: createTopTabs binds the tab strip to pager, and the long-click code
        // dereferences pickerView with a non-null assertion.
        createPager(context)
        createTopTabs(context)
        createPickerView(context)
        // Loads saved recents once and refreshes the recents grid built just above.
        Emoji.loadRecentEmoji()
        adapters[0].notifyDataSetChanged()
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The EMOJI_LOADED payload is taken as a page index into adapters, and only that page is
        // refreshed.
        NotificationCenter.addObserver(this@EmojiView, NotificationCenter.NotificationId.EMOJI_LOADED) { obj ->
            val id = obj as Int
            adapters[id].notifyDataSetChanged()
        }
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserverFromAll(this@EmojiView)
        // Closes an open tone picker so that the popup does not stay on screen after its anchor
        // leaves the window.
        if (pickerViewPopup?.isShowing == true) {
            pickerViewPopup?.dismiss()
        }
    }
}
