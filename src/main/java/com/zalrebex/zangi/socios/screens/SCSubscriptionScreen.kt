/*
 * Builds a subscription details screen on top of the shared registration layout. It hides the base
 * view's arrow, continue, skip and title description, and retitles the screen. Three title/value
 * rows and a red cancel label are stacked in innerView. `setFrames` lays them out from the top
 * down, each row placed 16dp below the previous row's frame. `setMeasure` measures each view
 * against the same frame helpers.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.components.ZFont
import com.zalrebex.zangi.socios.components.ZLabel
import com.zalrebex.zangi.socios.components.ZSubscriptionItemView
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

class SCSubscriptionScreen(context: Context) : SCBaseRegistrationView(context) {
    lateinit var memberSinceItem: ZSubscriptionItemView
    lateinit var statusItem: ZSubscriptionItemView
    lateinit var subscriptionPlanItem: ZSubscriptionItemView
    /**
     * Unlike the three rows, this is a plain label placed under the plan row, with a dark
     * background for when it is clicked.
     */
    lateinit var cancelSubscription: ZLabel

    // Pulls items up on screens shorter than 540
    private var marginForSmallDevices: Float = 0f

    /**
     * The create calls run in this order, so views are added to innerView as member since, status,
     * plan, then cancel.
     */
    init {
        arrowView.visibility = View.GONE

        createMemberSinceItem()
        createStatusItem()
        createSubscriptionPlanItem()
        createCancelSubscriptionLabel()
    }

    private fun createCancelSubscriptionLabel() {
        cancelSubscription = ZLabel(context)
        cancelSubscription.text = context.getString(R.string.sc_cancel_subscription_text)
        cancelSubscription.zFont = ZFont(R.font.sc_muli_bold_roman, 14f.dpToPxFloat())
        cancelSubscription.textColor = ContextCompat.getColor(context, R.color.sc_item_color_red)
        cancelSubscription.gravity = Gravity.CENTER_VERTICAL
        cancelSubscription.setBackgroundResource(R.drawable.sc_item_clicked_backgrount_dark)

        innerView.addView(cancelSubscription)
    }

    override fun createContinueButton() {
        super.createContinueButton()

        continueButton.visibility = View.GONE
    }

    override fun createSkipButton() {
        super.createSkipButton()

        skipButton.visibility = View.GONE
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()

        titleDescriptionLabel.visibility = View.GONE
    }

    override fun createTitleLabel() {
        super.createTitleLabel()

        titleLabel.text = context.getString(R.string.sc_subscription_text)
    }

    private fun createMemberSinceItem() {
        // The member since value is a fixed date string, not read from any data.
        memberSinceItem =
            createSubscriptionItemView(context.getString(R.string.sc_member_since_text), "20-2-2020")

        innerView.addView(memberSinceItem)
    }

    /**
     * Shared by the three rows, so they differ only in the title and value text.
     */
    private fun createSubscriptionItemView(title: String, value: String): ZSubscriptionItemView {
        val item = ZSubscriptionItemView(context)
        item.configure(title, value)

        return item
    }

    private fun createSubscriptionPlanItem() {
        subscriptionPlanItem = createSubscriptionItemView(
            context.getString(R.string.sc_subscription_plan_text),
            "0.99 GBP"
        )

        innerView.addView(subscriptionPlanItem)
    }

    private fun createStatusItem() {
        statusItem = createSubscriptionItemView(
            context.getString(R.string.sc_status_text),
            context.getString(R.string.sc_subscription_status_active)
        )

        innerView.addView(statusItem)
    }

    private fun createPaymentAccountItem() {
    }

    /**
     * Frames must be assigned in this order, because each getter below reads the `frame.bottom` of
     * the item assigned just before it.
     */
    override fun setFrames(animate: Boolean) {
        super.setFrames(animate)

        // The 8dp is taken off every item's y on top of the shift its predecessor already carries,
        // so gaps shrink to 8dp. For example, in dp, items sit at 75, 151, 227 and 303 on a tall
        // screen, but at 67, 135, 203 and 271 below 540.
        marginForSmallDevices = if (screenRealHeight >= 540) {
            0f
        } else {
            8f.dpToPxFloat()
        }

        memberSinceItem.frame = getMemberSinceItemFrame()
        statusItem.frame = getStatusItemFrame()
        subscriptionPlanItem.frame = getSubscriptionPlanItemFrame()
        cancelSubscription.frame = getCancelSubscriptionLabelFrame()
    }

    /**
     * The margin is not recomputed here, and the chained getters read the frames last assigned in
     * `setFrames`.
     */
    override fun setMeasure() {
        super.setMeasure()

        memberSinceItem.measure(getMemberSinceItemFrame())
        statusItem.measure(getStatusItemFrame())
        subscriptionPlanItem.measure(getSubscriptionPlanItemFrame())
        cancelSubscription.measure(getCancelSubscriptionLabelFrame())
    }

    private fun getMemberSinceItemFrame(): Frame {
        val frame = Frame.create()

        frame.origin.x = 28f.dpToPxFloat()
        frame.origin.y = 75f.dpToPxFloat() - marginForSmallDevices

        // Leaves equal 28dp insets on both sides; a 360dp wide view gives 304dp rows.
        frame.size.width = this.frame.width - 2 * frame.origin.x
        frame.size.height = 60f.dpToPxFloat()

        return frame
    }

    private fun getStatusItemFrame(): Frame {
        val frame = Frame.create()

        frame.origin.x = 28f.dpToPxFloat()
        // The 16dp gap is counted from the bottom of the member since item's assigned frame, not
        // from its measured size.
        frame.origin.y = 16f.dpToPxFloat() + memberSinceItem.frame.bottom - marginForSmallDevices

        frame.size.width = this.frame.width - 2 * frame.origin.x
        frame.size.height = 60f.dpToPxFloat()

        return frame
    }

    private fun getSubscriptionPlanItemFrame(): Frame {
        val frame = Frame.create()

        frame.origin.x = 28f.dpToPxFloat()
        frame.origin.y = 16f.dpToPxFloat() + statusItem.frame.bottom - marginForSmallDevices

        frame.size.width = this.frame.width - 2 * frame.origin.x
        frame.size.height = 60f.dpToPxFloat()

        return frame
    }

    /**
     * Uses a 24dp inset and stacks under the status item, the same slot as the plan item.
     */
    private fun getPaymentAccountItemFrame(): Frame {
        val frame = Frame.create()

        frame.origin.x = 24f.dpToPxFloat()
        frame.origin.y = 16f.dpToPxFloat() + statusItem.frame.bottom - marginForSmallDevices

        frame.size.width = this.frame.width - 2 * frame.origin.x
        frame.size.height = 60f.dpToPxFloat()

        return frame
    }

    private fun getCancelSubscriptionLabelFrame(): Frame {
        val frame = Frame.create()

        frame.origin.x = 28f.dpToPxFloat()
        frame.origin.y =
            16f.dpToPxFloat() + subscriptionPlanItem.frame.bottom - marginForSmallDevices

        frame.size.width = this.frame.width - 2 * frame.origin.x
        // At 35dp, the label is shorter than the 60dp rows above it.
        frame.size.height = 35f.dpToPxFloat()

        return frame
    }

}
