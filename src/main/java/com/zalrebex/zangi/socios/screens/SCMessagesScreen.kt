/*
 * Builds a screen of two message cards stacked inside a vertically scrolling area. The constructor
 * nests the views as contentView, then scrollViewContainer, then scrollView, then frameLayout, and
 * both ZMessagesView cards go into frameLayout. onMeasure gives every child a fixed size, and
 * onLayout places each one with a Rect from a helper. The second card is placed from the first
 * card's bottom edge, so the first card must be laid out before it.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Rect
import android.widget.FrameLayout
import android.widget.ScrollView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.socios.components.InviteMessages
import com.zalrebex.zangi.socios.components.ZMessagesView
import com.zalrebex.zangi.socios.layouts.SCBaseViewNativeAndroid
import com.zalrebex.zangi.utils.UIUtils

class SCMessagesScreen(context: Context) : SCBaseViewNativeAndroid(context) {
    lateinit var messagesView1: ZMessagesView
    lateinit var messagesView2: ZMessagesView
    lateinit var frameLayout: FrameLayout
    lateinit var scrollView: ScrollView
    lateinit var scrollViewContainer: FrameLayout
    var items: List<ZMessagesView> = ArrayList()
    /**
     * Height of the scrolled content: 680dp, against a 500dp scroll view, leaves 180dp to scroll.
     */
    var frameLayoutHeight = dpToPx(680)

    /**
     * Each entry supplies one card's data: list[0] goes to messagesView1 and list[1] to
     * messagesView2. The body text comes from profileService under its key, with the string
     * resource passed as the default.
     */
    private val list = arrayListOf(
        InviteMessages(
            resources.getString(R.string.sc_contact_request),
            ZangiEngine.getInstance().profileService.getString("SC_INVITE_SOCIOS_TEXT", resources.getString(R.string.sc_messages_input_text_1)),
            resources.getString(R.string.sc_message_title_text)
        ),
        InviteMessages(
            resources.getString(R.string.sc_settings_invite_to_socios),
            ZangiEngine.getInstance().profileService.getString("SC_INVITE_TO_SOCIOS_TEXT", resources.getString(R.string.sc_messages_input_text_2)),
            resources.getString(R.string.sc_message_title_text)
        )
    )

    /**
     * The order is required because each create step adds its view to the one made before it.
     * Running any step earlier would touch a lateinit property that is not yet set and throw.
     */
    init {
        createScrollViewContainer()
        createScrollView()
        createFrameLayout()
        createMessagesView1()
        createMessagesView2()
        contentView.isClickable = false
    }

    private fun createFrameLayout() {
        frameLayout = FrameLayout(context)
        scrollView.addView(frameLayout)
    }

    private fun createMessagesView1() {
        messagesView1 = ZMessagesView(context)
        messagesView1.setDataSource(list[0])
        frameLayout.addView(messagesView1)
    }

    private fun createMessagesView2() {
        messagesView2 = ZMessagesView(context)
        messagesView2.setDataSource(list[1])
        frameLayout.addView(messagesView2)
    }

    /**
     * Keeps the scroll bars visible by turning off fading and setting a long fade duration.
     */
    private fun createScrollView() {
        scrollView = ScrollView(context)
        scrollView.isVerticalScrollBarEnabled = true
        scrollView.isHorizontalScrollBarEnabled = true
        scrollView.isScrollbarFadingEnabled = false
        scrollView.scrollBarFadeDuration = 50000
        scrollView.scrollBarFadeDuration = 50000

        scrollViewContainer.addView(scrollView)
    }

    private fun createScrollViewContainer() {
        scrollViewContainer = FrameLayout(context)
        contentView.addView(scrollViewContainer)
    }

    /**
     * Spans this screen's full width and the fixed content height, starting at the scroll view's
     * origin.
     */
    private fun getFrameLayoutFrame(): Rect {
        val rect =  Rect()
        rect.left = 0
        rect.top = 0
        rect.right = rect.left + width
        rect.bottom = rect.top + frameLayoutHeight
        return rect
    }

    /**
     * Centres the first card horizontally by subtracting half its width from half of this screen's
     * width. It uses the card's current size, so on a 400dp-wide screen a 345dp card gets left =
     * 200 − 172 = 28dp, top = 65dp and bottom = 225dp.
     */
    private fun getMessagesRect1(): Rect {
        val rect =  Rect()
        rect.left = (width/2) - (messagesView1.width/2)
        rect.top = dpToPx(65)
        rect.right = rect.left + (messagesView1.width)
        rect.bottom = rect.top + (messagesView1.height)
        return rect
    }

    /**
     * Reads messagesView1.bottom, which is only current after messagesView1.layout has run in
     * onLayout. With the first card ending at 225dp, this card starts at 261dp and, at 160dp tall,
     * ends at 421dp.
     */
    private fun getMessagesRect2(): Rect {
        val rect =  Rect()
        rect.left = (width/2) - (messagesView2.width/2)
        rect.top = messagesView1.bottom + dpToPx(36)
        rect.right = rect.left + (messagesView2.width)
        rect.bottom = rect.top + (messagesView2.height)
        return rect
    }

    /**
     * Keeps the container's current width and height and only moves its top to 52dp.
     */
    private fun getScrollViewContainerFrame(): Rect {
        val rect =  Rect()
        rect.left = 0
        rect.top = dpToPx(52)
        rect.right = rect.left + (scrollViewContainer.width)
        rect.bottom = rect.top + (scrollViewContainer.height)
        return rect
    }

    /**
     * Offsets the scroll view 28dp inside the container and keeps its current height.
     */
    private fun getScrollViewFrame(): Rect {
        val rect =  Rect()
        rect.left = 0
        rect.top = dpToPx(28)
        rect.right = rect.left + (width)
        rect.bottom = rect.top + (scrollView.height)
        return rect
    }

    /**
     * After the base class handles the delta, this asks the second card to lay itself out again.
     */
    override fun initScrollDeltaY(deltaY: Float) {
        super.initScrollDeltaY(deltaY)
        messagesView2.requestLayout()
    }

    /**
     * Each frame helper builds a new Rect on every call. Repeated calls within one pass give the
     * same values, because they read sizes that do not change during the pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val r = getContentVascasciewRect()
        contentView.layout(r.left, r.top, r.right, r.bottom)
        val rectMessagesView1 = getMessagesRect1()
        messagesView1.layout(rectMessagesView1.left, rectMessagesView1.top, rectMessagesView1.right, rectMessagesView1.bottom)
        val rectMessagesView2 = getMessagesRect2()
        messagesView2.layout(rectMessagesView2.left, rectMessagesView2.top, rectMessagesView2.right, rectMessagesView2.bottom)
        scrollViewContainer.layout(getScrollViewContainerFrame().left, getScrollViewContainerFrame().top, getScrollViewContainerFrame().right, getScrollViewContainerFrame().bottom)
        scrollView.layout(getScrollViewFrame().left, getScrollViewFrame().top, getScrollViewFrame().right, getScrollViewFrame().bottom)
        frameLayout.layout(getFrameLayoutFrame().left, getFrameLayoutFrame().top, getFrameLayoutFrame().right, getFrameLayoutFrame().bottom)
    }

    /**
     * Fills this view's width and height, except that the top is moved down to the action bar
     * height minus 18dp.
     */
    fun getContentVascasciewRect(): Rect {
        val rect =  Rect()
        rect.left = 0
        rect.top = 0
        rect.right = width
        rect.bottom = height
        rect.top = UIUtils.getActionBarHeight(context)-dpToPx(18)
        return rect
    }

    /**
     * Gives back the size stored in the spec whatever its mode, so this screen takes all the space
     * it is offered.
     */
    private fun resolveDefaultSize(spec: Int): Int {
        val des = MeasureSpec.getMode(spec)
        val specSize = when(des) {
            MeasureSpec.UNSPECIFIED -> MeasureSpec.getSize(spec)
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(spec)
            MeasureSpec.AT_MOST -> MeasureSpec.getSize(spec)
            else -> MeasureSpec.getSize(spec)
        }
        return specSize
    }

    /**
     * Fixes every child's size without asking it: 500dp for the container and scroll view, 680dp
     * for the content, and 345dp by 160dp for each card.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)
        // These sizes are exact measure specs built with MeasureSpec.makeMeasureSpec.
        scrollViewContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(500), MeasureSpec.EXACTLY))
        scrollView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(500), MeasureSpec.EXACTLY))
        frameLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frameLayoutHeight, MeasureSpec.EXACTLY))
        messagesView1.measure(MeasureSpec.makeMeasureSpec(dpToPx(345), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(160), MeasureSpec.EXACTLY))
        messagesView2.measure(MeasureSpec.makeMeasureSpec(dpToPx(345), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(160), MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }
}
