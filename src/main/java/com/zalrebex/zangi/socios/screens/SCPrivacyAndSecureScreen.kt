/*
 * Builds a privacy and security settings screen on top of SCBaseRegistrationView: six
 * ZPrivacyAndSecureViewItem rows stacked inside a scrolling FrameLayout, with the base view's
 * continue button, skip button and description label hidden and its arrow shown. The init block
 * builds the tree in order: a container added to innerView, a ScrollView inside it, a FrameLayout
 * inside that, then the rows. setMeasure sizes every child from the Rect getters and setFrames
 * places them. Each row's getter after the first reads the bottom of the row above, so rows must
 * be laid out top to bottom.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.socios.components.ZPrivacyAndSecureViewItem
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

class SCPrivacyAndSecureScreen(context: Context) : SCBaseRegistrationView(context) {

    /**
     * Read once at construction from the settings' navigationBarHeight. It is the container's
     * measure height, the scroll view's height before subtracting 100dp, and the starting value of
     * frameLayoutHeight.
     */
    val dpHeight = BaseCallScreenFragment.getSettings().navigationBarHeight
    val dpWidth = BaseCallScreenFragment.getSettings().screenWidth
    /**
     * Both the measure height and the frame height of the scrolled FrameLayout. It does not depend
     * on how tall the rows are.
     */
    var frameLayoutHeight = dpHeight
    /**
     * Stays 0 until the first setFrames, which sets it to dpToPx(-5). Every row top subtracts it,
     * so a negative value adds 5dp to each gap (twice for the first row).
     */
    private var marginForSmallDevices = 0

    lateinit var scrollViewContainer: FrameLayout
    lateinit var scrollView: ScrollView
    lateinit var frameLayout: FrameLayout
    lateinit var myOnlineStatusItem: ZPrivacyAndSecureViewItem
    lateinit var whenImTypingItem: ZPrivacyAndSecureViewItem
    lateinit var seenStatusItem: ZPrivacyAndSecureViewItem
    lateinit var blockedItem: ZPrivacyAndSecureViewItem
    lateinit var securityItem: ZPrivacyAndSecureViewItem
    lateinit var changePasswordItem: ZPrivacyAndSecureViewItem

    /**
     * The order is required because each step uses the lateinit created just before it. The
     * ScrollView goes into scrollViewContainer, and the rows go into frameLayout, so both must
     * exist first.
     */
    init {
        createScrollViewContainer()
        createScrollView()
        createFrameLayout()
        arrowView.visibility = View.VISIBLE
        createMyOnlineStatusItem()
        createWhenImTyping()
        createSeenStatusItem()
        createBlockedItem()
        createSecurityItem()
        createChangePasswordItem()
    }

    override fun createContinueButton() {
        super.createContinueButton()
        // The base class still creates the button, and this screen only hides it. The skip button
        // and the description label below follow the same pattern.
        continueButton.visibility = View.GONE
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.visibility = View.GONE
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = context.getString(R.string.sc_settings_privacy_and_security)
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.visibility = View.GONE
    }

    private fun createBlockedItem() {
        val title = context.getString(R.string.sc_blocked_text)
        val description = context.getString(R.string.sc_blocked_contacts_will_no_longer_be_able_to_text)
        blockedItem = createSubscriptionItemView(false, title, description, 8)
        frameLayout.addView(blockedItem)
    }

    private fun createChangePasswordItem() {
        val title = context.getString(R.string.my_account_change_password_title)
        changePasswordItem = createSubscriptionItemView(false, title, "", 8)
        frameLayout.addView(changePasswordItem)
    }

    private fun createScrollView() {
        scrollView = ScrollView(context)
        scrollView.isVerticalScrollBarEnabled = true
        scrollView.isHorizontalScrollBarEnabled = true
        // With fading disabled the scrollbar stays drawn instead of fading after scrolling stops.
        scrollView.isScrollbarFadingEnabled = false
        scrollView.scrollBarFadeDuration = 50000
        scrollView.scrollBarFadeDuration = 50000
        scrollViewContainer.addView(scrollView)
    }

    private fun createSecurityItem() {
        val title = context.getString(R.string.sc_security_text)
        val description = context.getString(R.string.sc_all_of_our_communication_is_secured_with_text)
        securityItem = createSubscriptionItemView(false, title, description, 8)
        frameLayout.addView(securityItem)
    }

    private fun createFrameLayout() {
        frameLayout = FrameLayout(context)
        scrollView.addView(frameLayout)
    }

    private fun createScrollViewContainer() {
        scrollViewContainer = FrameLayout(context)
        // innerView comes from the base class and is where this screen's whole scrolling tree is
        // attached.
        val innerView = innerView
        innerView.addView(scrollViewContainer)
    }

    private fun createMyOnlineStatusItem() {
        val title = context.getString(R.string.sc_show_my_online_status_text)
        myOnlineStatusItem = createSubscriptionItemView(false, title, "", 0)
        frameLayout.addView(myOnlineStatusItem)
    }

    private fun createSeenStatusItem() {
        val title = context.getString(R.string.show_seen)
        val description = context.getString(R.string.sc_disabling_this_option_will_not_text)
        seenStatusItem = createSubscriptionItemView(false, title, description, 0)
        frameLayout.addView(seenStatusItem)
    }

    private fun createWhenImTyping() {
        val title = context.getString(R.string.sc_show_when_im_typing_text)
        whenImTypingItem = createSubscriptionItemView(false, title, "", 0)
        frameLayout.addView(whenImTypingItem)
    }

    /**
     * Every row is built with isSubscribed false. The last argument goes to configure as
     * buttonPosition: 0 for the online-status, typing and seen rows, and 8 for the blocked,
     * security and change-password rows.
     */
    private fun createSubscriptionItemView(isSubscribed: Boolean, subscriptionTitle: String, subscriptionDescription: String, buttonPosition: Int): ZPrivacyAndSecureViewItem {
        val subscriptionItemView = ZPrivacyAndSecureViewItem(context)
        subscriptionItemView.configure(isSubscribed, subscriptionTitle, subscriptionDescription, buttonPosition)
        return subscriptionItemView
    }

    /**
     * Rows are laid out before the containers, in top-to-bottom order. Each row getter reads the
     * previous row's bottom, which only reflects the new position once that row's layout call has
     * run.
     */
    override fun setFrames(animated: Boolean) {
        super.setFrames(animated)

        // This is set before any rect is computed in this pass. setMeasure may run earlier while
        // it is still 0, but each rect's height is its top plus a fixed size, so measured sizes
        // are the same either way.
        marginForSmallDevices = dpToPx(-5)

        myOnlineStatusItem.layout(myOnlineStatusItemRect.left, myOnlineStatusItemRect.top, myOnlineStatusItemRect.right, myOnlineStatusItemRect.bottom)
        whenImTypingItem.layout(whenImTypingItemRect.left, whenImTypingItemRect.top, whenImTypingItemRect.right, whenImTypingItemRect.bottom)
        seenStatusItem.layout(seenStatusItemRect.left, seenStatusItemRect.top, seenStatusItemRect.right, seenStatusItemRect.bottom)
        blockedItem.layout(blockedItemRect.left, blockedItemRect.top, blockedItemRect.right, blockedItemRect.bottom)
        securityItem.layout(securityItemRect.left, securityItemRect.top, securityItemRect.right, securityItemRect.bottom)
        changePasswordItem.layout(changePasswordItemRect.left, changePasswordItemRect.top, changePasswordItemRect.right, changePasswordItemRect.bottom)

        scrollViewContainer.layout(scrollViewContainerFrame.left, scrollViewContainerFrame.top, scrollViewContainerFrame.right, scrollViewContainerFrame.bottom)
        scrollView.layout(scrollViewFrame.left, scrollViewFrame.top, scrollViewFrame.right, scrollViewFrame.bottom)
        frameLayout.layout(frameLayoutFrame.left, frameLayoutFrame.top, frameLayoutFrame.right, frameLayoutFrame.bottom)
    }

    override fun setMeasure() {
        super.setMeasure()

        scrollViewContainer.measure(width, dpHeight)
        // The scroll view is measured 100dp shorter than its container. The FrameLayout inside it
        // is measured at frameLayoutHeight, which starts equal to dpHeight.
        scrollView.measure(width, dpHeight - dpToPx(100))
        frameLayout.measure(width, frameLayoutHeight)

        // Row sizes come straight from the rects. The heights are 42, 42, 92, 75, 75 and 75dp. The
        // widths are width minus 44dp for the first four rows and width minus 26dp for the last
        // two. For example, with width 1080px at 3px per dp, the first row is 948px wide.
        val w1 = myOnlineStatusItemRect.right - myOnlineStatusItemRect.left
        val h1 = myOnlineStatusItemRect.bottom - myOnlineStatusItemRect.top
        myOnlineStatusItem.measure(w1, h1)

        val w2 = whenImTypingItemRect.right - whenImTypingItemRect.left
        val h2 = whenImTypingItemRect.bottom - whenImTypingItemRect.top
        whenImTypingItem.measure(w2, h2)

        val w3 = seenStatusItemRect.right - seenStatusItemRect.left
        val h3 = seenStatusItemRect.bottom - seenStatusItemRect.top
        seenStatusItem.measure(w3, h3)

        val w4 = blockedItemRect.right - blockedItemRect.left
        val h4 = blockedItemRect.bottom - blockedItemRect.top
        blockedItem.measure(w4, h4)

        val w5 = securityItemRect.right - securityItemRect.left
        val h5 = securityItemRect.bottom - securityItemRect.top
        securityItem.measure(w5, h5)

        val w6 = changePasswordItemRect.right - changePasswordItemRect.left
        val h6 = changePasswordItemRect.bottom - changePasswordItemRect.top
        changePasswordItem.measure(w6, h6)
    }

    private val scrollViewContainerFrame: Rect
        get() {
            val rect = Rect()
            rect.left = 0
            // The container is shifted 10dp above innerView's top edge.
            rect.top = dpToPx(-10)
            // The width and height come from this view's measured size, so the frame keeps
            // whatever size it was measured at.
            rect.right = rect.left + scrollViewContainer.measuredWidth
            rect.bottom = rect.top + scrollViewContainer.measuredHeight
            return rect
        }

    private val scrollViewFrame: Rect
        get() {
            val rect = Rect()
            rect.left = 0
            // This is relative to the container, so the scroll view starts a further 4dp up. It
            // always takes the full current width.
            rect.top = dpToPx(-4)
            rect.right = rect.left + width
            rect.bottom = rect.top + scrollView.measuredHeight
            return rect
        }

    private val frameLayoutFrame: Rect
        get() {
            val rect = Rect()
            rect.left = 0
            rect.top = 0
            rect.right = rect.left + width
            // Because this height does not track the rows, the scrollable area equals
            // frameLayoutHeight whatever the rows' total height is.
            rect.bottom = rect.top + frameLayoutHeight
            return rect
        }

    private val myOnlineStatusItemRect: Rect
        get() {
            var rect = Rect()
            rect.left = dpToPx(22)
            // Worked example after setFrames at 3px per dp: 135 − 2·(−15) = 165px top and 165 +
            // 126 = 291px bottom. Before setFrames runs, the top is 135px.
            rect.top = dpToPx(45) - marginForSmallDevices * 2
            rect.right = width - rect.left
            rect.bottom = rect.top + dpToPx(42)
            return rect
        }

    private val whenImTypingItemRect: Rect
        get() {
            var rect = Rect()
            rect.left = dpToPx(22)
            // Uses the online-status row's laid-out bottom. After setFrames the gap is 16dp −
            // (−5dp) = 21dp, for example 291 + 48 + 15 = 354px.
            rect.top = myOnlineStatusItem.bottom + dpToPx(16) - marginForSmallDevices
            rect.right = width - rect.left
            rect.bottom = rect.top + dpToPx(42)
            return rect
        }

    private val seenStatusItemRect: Rect
        get() {
            var rect = Rect()
            rect.left = dpToPx(22)
            rect.top = whenImTypingItem.bottom + dpToPx(16) - marginForSmallDevices
            rect.right = width - rect.left
            // This row is more than twice as tall as the two rows above it.
            rect.bottom = rect.top + dpToPx(92)
            return rect
        }

    private val blockedItemRect: Rect
        get() {
            var rect = Rect()
            rect.left = dpToPx(22)
            rect.top = seenStatusItem.bottom + dpToPx(16) - marginForSmallDevices
            rect.right = width - rect.left
            rect.bottom = rect.top + dpToPx(75)
            return rect
        }

    private val securityItemRect: Rect
        get() {
            var rect = Rect()
            rect.left = dpToPx(22)
            rect.top = blockedItem.bottom + dpToPx(16) - marginForSmallDevices
            // Unlike the rows above, the security and change-password rows keep only a 4dp right
            // inset instead of 22dp, so they reach further toward the right edge.
            rect.right = width - dpToPx(4)
            rect.bottom = rect.top + dpToPx(75)
            return rect
        }

    private val changePasswordItemRect: Rect
        get() {
            var rect = Rect()
            rect.left = dpToPx(22)
            // There is no 16dp spacer here. The row starts at the security row's bottom, moved
            // down only by the 5dp from marginForSmallDevices once setFrames has set it.
            rect.top = securityItem.bottom - marginForSmallDevices
            rect.right = width - dpToPx(4)
            rect.bottom = rect.top + dpToPx(75)
            return rect
        }
}
