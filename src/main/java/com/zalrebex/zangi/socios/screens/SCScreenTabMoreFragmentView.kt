/*
 * Builds the view tree for a tab screen entirely in code. A full-size RelativeLayout is added to
 * the base screen's contentView. It holds a thin top divider and a NestedScrollView placed below
 * that divider. Inside the scroll view, a vertical LinearLayout stacks an account header (an
 * avatar and a single-line name), a separator line and a RecyclerView that callers fill through
 * the public screenRecycler. The init order matters, because each step adds its view to a
 * container that an earlier step created, and getContentViewFrame later resizes the parent layout
 * from the screen's frame.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.screens.safeMarginEnd
import com.zalrebex.zangi.screens.LayoutUtils
import com.zalrebex.zangi.socios.layouts.SCAppBaseScreen
import com.zalrebex.zangi.core.utils.contactcache.DisplayUtils

class SCScreenTabMoreFragmentView(context: Context) : SCAppBaseScreen(context) {
    private var lineView: View? = null
    var parentRelativeLayout: RelativeLayout? = null
    private var scrollView: NestedScrollView? = null
    private var rootLinearLayoutItems: LinearLayout? = null
    var myAccountRelativeLayout: RelativeLayout? = null
    var userAvatarImageView: ImageView? = null
    private var userDataBottomLine: View? = null
    private var userInfoRelativeLayout: RelativeLayout? = null
    private var userInfoLinerLayout: LinearLayout? = null
    private var userNameTextView: TextView? = null
    var screenRecycler: RecyclerView? = null

    /**
     * The steps run in dependency order. The parent must exist before the divider and scroll view
     * add themselves to it, because the null-safe addView calls would otherwise do nothing. The
     * scroll view's BELOW rule also points at the divider's id.
     */
    init {
        createParentRelativeLayout()
        createView()
        createScrollView()
    }

    /**
     * The order of the create calls sets the vertical order of the rows: header first, then
     * separator, then recycler.
     */
    private fun createItemsRootLinearLayout() {
        rootLinearLayoutItems = LinearLayout(context)

        val rootLinearLayoutItemslayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        rootLinearLayoutItemslayoutParams.topMargin = dpToPx(32)
        rootLinearLayoutItems?.layoutParams = rootLinearLayoutItemslayoutParams
        rootLinearLayoutItems?.setBackgroundColor(ContextCompat.getColor(context,R.color.sc_light_bg_color))
        rootLinearLayoutItems?.orientation = LinearLayout.VERTICAL
        // With splitting off, a multi-touch gesture goes to a single child, so two rows can't be
        // pressed at once.
        rootLinearLayoutItems?.isMotionEventSplittingEnabled = false
        // No child of this column can take focus.
        rootLinearLayoutItems?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        createMyAccountRelativeLayout()
        createLinesView()
        createRecyclerView()
        scrollView?.addView(rootLinearLayoutItems)
    }

    /**
     * The separator's height comes from a dimension resource, and it is inset 16dp at both ends.
     * The margins are set after the params are assigned, which still works because the view holds
     * the same params object.
     */
    private fun createLinesView() {
        val cntx = context
        userDataBottomLine = View(cntx)
        val dividerHeight = cntx.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight)
        userDataBottomLine?.layoutParams = layoutParams
        layoutParams.safeMarginEnd(dpToPx(16))
        val startMargin = dpToPx(16)
        // marginStart is only available from API 17, so older devices fall back to leftMargin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.marginStart = startMargin
        } else {
            layoutParams.leftMargin = startMargin
        }
        userDataBottomLine?.setBackgroundColor(ContextCompat.getColor(cntx,R.color.menu_separator_thin_gray))
        rootLinearLayoutItems?.addView(userDataBottomLine)
    }

    /**
     * The header has a 1dp start padding and a bottom padding taken from a dimension resource,
     * which spaces it from the separator.
     */
    private fun createMyAccountRelativeLayout() {
        val cntx = context
        myAccountRelativeLayout = RelativeLayout(cntx)
        myAccountRelativeLayout?.id = R.id.my_accaunt
        val rLayout = RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        myAccountRelativeLayout?.layoutParams = rLayout
        myAccountRelativeLayout?.setPadding(dpToPx(1), 0, 0, cntx.resources.getDimensionPixelOffset(R.dimen.settings_page_bottom_margin))

        // The avatar and the info block become siblings, and the info block is positioned against
        // the avatar's id.
        createUserAvatarImageView()
        createUserInfoRelativeLayout()
        rootLinearLayoutItems?.addView(myAccountRelativeLayout)
    }

    /**
     * The recycler wraps its content, and its nested scrolling is turned off. The outer
     * NestedScrollView therefore does all the scrolling, and the list scrolls as one piece with
     * the header.
     */
    private fun createRecyclerView() {
        screenRecycler = RecyclerView(context)
        screenRecycler?.id = R.id.screen_tab_recycler
        val recyclerViewLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // The 120dp bottom margin leaves space below the last row. initScrollDeltaY subtracts the
        // same 120dp amount.
        recyclerViewLayoutParams.bottomMargin = dpToPx(120)
        screenRecycler?.layoutParams = recyclerViewLayoutParams
        screenRecycler?.layoutManager = LinearLayoutManager(context)
        screenRecycler?.itemAnimator = DefaultItemAnimator()
        screenRecycler?.isNestedScrollingEnabled = false
        rootLinearLayoutItems?.addView(screenRecycler)
    }

    /**
     * The scroll view fills the parent below the divider. Overscroll effects are disabled.
     */
    private fun createScrollView() {
        scrollView = NestedScrollView(context)

        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.divider_line)
        scrollView?.layoutParams = layoutParams
        // setNestedScrollingEnabled on a View is only available from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            scrollView?.isNestedScrollingEnabled = true
        }
        scrollView?.overScrollMode = View.OVER_SCROLL_NEVER
        // This must run after scrollView is assigned, because the item column adds itself to it.
        createItemsRootLinearLayout()
        parentRelativeLayout?.addView(scrollView)
    }

    /**
     * The avatar is square, with both sides taken from the same dimension resource. It shows a
     * default drawable until a caller replaces it through the public userAvatarImageView.
     */
    private fun createUserAvatarImageView() {
        val cntx = context
        userAvatarImageView = ImageView(cntx)
        userAvatarImageView?.id = R.id.account_icon_id
        val avatarsZize = cntx.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings)
        val avatarParams = RelativeLayout.LayoutParams(avatarsZize, cntx.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings))
        // The 37dp gap is set both through the end-margin helper and directly as rightMargin.
        avatarParams.safeMarginEnd(dpToPx(37))
        avatarParams.rightMargin = dpToPx(37)
        userAvatarImageView?.layoutParams = avatarParams
        userAvatarImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        userAvatarImageView?.setImageDrawable(ContextCompat.getDrawable(cntx, R.drawable.ic_default_contact_avatar))
        myAccountRelativeLayout?.addView(userAvatarImageView)
    }

    private fun createUserInfoLinerLayout() {
        userInfoLinerLayout = LinearLayout(context)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = RelativeLayout.CENTER_VERTICAL
        userInfoLinerLayout?.layoutParams = layoutParams
        userInfoLinerLayout?.orientation = LinearLayout.VERTICAL
        createUserNameTextView()
        userInfoRelativeLayout?.addView(userInfoLinerLayout)
    }

    /**
     * The info block fills the width to the right (and, from API 17, to the end) of the avatar and
     * is vertically centred in the header.
     */
    private fun createUserInfoRelativeLayout() {
        userInfoRelativeLayout = RelativeLayout(context)
        val rlayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        rlayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.account_icon_id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rlayoutParams.addRule(RelativeLayout.END_OF, R.id.account_icon_id)
        }
        rlayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        userInfoRelativeLayout?.layoutParams = rlayoutParams
        createUserInfoLinerLayout()
        myAccountRelativeLayout?.addView(userInfoRelativeLayout)
    }

    /**
     * The name shows a placeholder string at 19sp. It is kept to a single line, and a long name is
     * cut off with an ellipsis at the end.
     */
    private fun createUserNameTextView() {
        val cntx = context
        userNameTextView = TextView(cntx)
        userNameTextView?.id = R.id.account_id
        val userNameParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        userNameParams.rightMargin = dpToPx(24)
        userNameParams.bottomMargin = dpToPx(4)
        userNameTextView?.layoutParams = userNameParams
        userNameTextView?.text = cntx.resources.getString(R.string.your_name)
        userNameTextView?.textSize = 19f
        userNameTextView?.setTextColor(ContextCompat.getColor(cntx,R.color.color_black))
        userNameTextView?.isSingleLine = true
        userNameTextView?.ellipsize = TextUtils.TruncateAt.END
        userInfoLinerLayout?.addView(userNameTextView)
    }

    /**
     * The parent starts at full size. getContentViewFrame later replaces its layout params.
     */
    fun createParentRelativeLayout() {
        parentRelativeLayout = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        parentRelativeLayout?.layoutParams = params
        contentView.addView(parentRelativeLayout)
    }


    /**
     * The divider sits at the top of the parent. Its id is what the scroll view's BELOW rule
     * refers to.
     */
    fun createView() {
        val cntx = context
        lineView = View(cntx)
        lineView?.id = R.id.divider_line
        val height = cntx.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height)
        lineView?.layoutParams = layoutParams
        lineView?.setBackgroundColor(ContextCompat.getColor(cntx,R.color.sc_light_bg_color))
        parentRelativeLayout?.addView(lineView)
    }

    /**
     * The returned frame copies the screen frame's width and height with x at 0 and y at minY. As
     * a side effect, the parent is resized to height minus minY minus (status bar height plus
     * 30dp), and it gets 16dp side margins and a 5dp top padding. For example, with a height of
     * 2000px, minY of 100, a 72px status bar and a density of 3, the result is 2000 - 100 - (72 +
     * 90) = 1738px.
     */
    override fun getContentViewFrame(animated: Boolean): Frame {
        val frame = Frame()
        frame.size.width = this.frame.width
        frame.origin.x = dpToPxFloat(0f)
        var h = this.frame.height.toFloat()
        frame.size.height = h
        frame.origin.y = this.minY
        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(frame.size.width.toInt(), (frame.size.height - frame.origin.y).toInt() - (DisplayUtils.getStatusBarHeight()+dpToPx(30)))
        LayoutUtils.setHorizontalMargin(layoutParams, dpToPx(16))
        parentRelativeLayout?.setPadding(0, dpToPx(5), 0, 0)
        parentRelativeLayout?.layoutParams = layoutParams
        return frame
    }

    /**
     * The deltaY argument is ignored. Each call lowers scrollingDeltaY by 120dp (360px at a
     * density of 3), so repeated calls add up.
     */
    override fun initScrollDeltaY(deltaY: Float) {
        scrollingDeltaY = scrollingDeltaY - dpToPxFloat(120f)
    }


}
