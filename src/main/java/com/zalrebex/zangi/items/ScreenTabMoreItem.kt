/*
 * Builds, entirely in code, the full-screen content of a tab: a thin divider at the top, a
 * scrollable column below it, and a hidden translucent progress overlay above everything. The
 * constructor runs three builders in a fixed order. Each builder creates one view, stores it in a
 * field, fills it through nested builders and then adds it to its parent. A parent's field must
 * therefore be set before its children's builders run, because they attach through safe calls that
 * silently do nothing on null. The column stacks an account block (avatar beside name and phone
 * text), a separator line and a RecyclerView.
 */
package com.zalrebex.zangi.items

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.LayoutUtils

class ScreenTabMoreItem(context: Context) : RelativeLayout(context) {

    /**
     * Public and nullable, so outside code can replace the default avatar drawable and give the
     * list an adapter. Both hold views once the constructor's builders have finished.
     */
    var userAvatarImageView: ImageView? = null
    var screenRecycler: RecyclerView? = null

    private var lineView: View? = null
    private var progressBar: ProgressBar? = null
    private var progressLinerLayout: LinearLayout? = null
    private var userInfoRelativeLayout : RelativeLayout? = null
    private var userInfoLinerLayout: LinearLayout? = null
    private var userNameTextView: TextView? = null
    private var userPhoneNumberTextView: TextView? = null
    private var myAccountRelativeLayout: RelativeLayout? = null
    private var userDataBottomLine: View? = null
    private var rootLinearLayoutItems: LinearLayout? = null
    private var scrollView: NestedScrollView? = null

    init {
        layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        // Order matters here. The divider goes in first and the scroll view is positioned below it
        // by id. The progress overlay is added last, so as the latest child of this RelativeLayout
        // it is drawn above the others when made visible.
        createView()
        createScrollView()
        createProgressLinerLayout()
    }

    private fun createItemsRootLinearLayout() {
        rootLinearLayoutItems = LinearLayout(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        rootLinearLayoutItems?.layoutParams = params
        rootLinearLayoutItems?.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        rootLinearLayoutItems?.orientation = LinearLayout.VERTICAL
        // With splitting off, a multi-finger touch is not divided among different children of the
        // column.
        rootLinearLayoutItems?.isMotionEventSplittingEnabled = false
        // Children cannot take focus, which keeps the scroll view from jumping to a child, such as
        // the list, when it would otherwise gain focus.
        rootLinearLayoutItems?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // The three children stack vertically in call order: account block, separator, list.
        createMyAccountRelativeLayout()
        createLinesView()
        createRecyclerView()
        // This is called from createScrollView after scrollView is assigned. If scrollView were
        // still null, the whole column would be dropped without error.
        scrollView?.addView(rootLinearLayoutItems)
    }

    private fun createLinesView() {
        userDataBottomLine = View(context)
        // Uses the same height dimension as the top divider, so both lines match.
        var viewLineHeight = context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewLineHeight)
        userDataBottomLine?.layoutParams = params
        userDataBottomLine?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        rootLinearLayoutItems?.addView(userDataBottomLine)
    }

    private fun createMyAccountRelativeLayout(){
        myAccountRelativeLayout = RelativeLayout(context)
        myAccountRelativeLayout?.id = R.id.my_accaunt
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        myAccountRelativeLayout?.layoutParams = params
        // The left-margin dimension is used for both sides, giving equal horizontal padding.
        myAccountRelativeLayout?.setPadding(context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin),
                context.resources.getDimensionPixelOffset(R.dimen.settings_page_top_margin),
                context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin),
                context.resources.getDimensionPixelOffset(R.dimen.settings_page_bottom_margin)
        )

        // The avatar must be created first. The info block's RIGHT_OF and END_OF rules look up the
        // avatar's id among siblings in this same RelativeLayout.
        createUserAvatarImageView()
        createUserInfoRelativeLayout()
        rootLinearLayoutItems?.addView(myAccountRelativeLayout)
    }

    private fun createProgresBar(){
        progressBar = ProgressBar(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        progressBar?.layoutParams = params
        progressLinerLayout?.addView(progressBar)
    }

    private fun createProgressLinerLayout() {
        progressLinerLayout = LinearLayout(context)
        progressLinerLayout?.id = R.id.log_upload_progress
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        progressLinerLayout?.layoutParams = params
        progressLinerLayout?.gravity = RelativeLayout.CENTER_VERTICAL
        progressLinerLayout?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray_trans))
        // Clickable, so while visible the overlay consumes taps and keeps them from reaching the
        // account block and list beneath it.
        progressLinerLayout?.isClickable = true
        // Starts hidden. It appears only when its visibility is changed, and the id set above lets
        // it be found for that.
        progressLinerLayout?.visibility = View.GONE
        createProgresBar()
        addView(progressLinerLayout)
    }

    private fun createRecyclerView() {
        screenRecycler = RecyclerView(context)
        screenRecycler?.id = R.id.screen_tab_recycler
        // WRAP_CONTENT height lets the list grow to fit its items inside the scrolling column
        // instead of scrolling on its own.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        screenRecycler?.layoutParams = params
        screenRecycler?.layoutManager = LinearLayoutManager(context)
        screenRecycler?.itemAnimator = DefaultItemAnimator()
        // The list's own nested scrolling is off, so drags are handled by the outer
        // NestedScrollView and the list moves together with the account block.
        screenRecycler?.isNestedScrollingEnabled = false
        rootLinearLayoutItems?.addView(screenRecycler)
    }

    private fun createScrollView(){
        scrollView = NestedScrollView(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Anchors the scroll view under the divider line created in createView, so the line stays
        // fixed while the content scrolls.
        params.addRule(RelativeLayout.BELOW, R.id.divider_line)
        scrollView?.layoutParams = params
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scrollView?.isNestedScrollingEnabled = true
        }
        // Disables the edge glow when scrolling past the top or bottom.
        scrollView?.overScrollMode = NestedScrollView.OVER_SCROLL_NEVER

        // The column is fully built and attached to the scroll view before the scroll view itself
        // is added to this layout.
        createItemsRootLinearLayout()
        addView(scrollView)
    }

    private fun createUserAvatarImageView(){
        userAvatarImageView = ImageView(context)
        userAvatarImageView?.id = R.id.account_icon_id
        // Width and height read the same dimension, so the avatar is square.
        var profileImageSize = context.getResources().getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings)
        var viewsH= context.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings)
        val params = LayoutParams(profileImageSize, viewsH)
        // The same dimension is used for both left and right margins, spacing the avatar evenly
        // from the padding edge and from the text.
        LayoutUtils.setLeftMargin(params, context.getResources().getDimensionPixelOffset(R.dimen.settings_page_left_margin))
        params.rightMargin =context.getResources().getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        userAvatarImageView?.layoutParams = params
        // CENTER_CROP fills the square, cropping any picture that is not square instead of
        // letterboxing it.
        userAvatarImageView?.scaleType = ImageView.ScaleType.CENTER_CROP

        userAvatarImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_default_contact_avatar))

        myAccountRelativeLayout?.addView(userAvatarImageView)
    }

    private fun createUserInfoLinerLayout() {
        userInfoLinerLayout = LinearLayout(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = RelativeLayout.CENTER_VERTICAL
        userInfoLinerLayout?.layoutParams = params
        userInfoLinerLayout?.orientation = LinearLayout.VERTICAL

        createUserNameTextView()
        createUserPhoneNumberTextView()
        userInfoRelativeLayout?.addView(userInfoLinerLayout)
    }

    private fun createUserInfoRelativeLayout() {
        userInfoRelativeLayout = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // RIGHT_OF covers all API levels. END_OF is added from API 17 so the block follows the
        // avatar in right-to-left layouts as well.
        params.addRule(RelativeLayout.RIGHT_OF, R.id.account_icon_id)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            params.addRule(RelativeLayout.END_OF, R.id.account_icon_id)
        }
        // Centers the text block vertically against the avatar's height.
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        userInfoRelativeLayout?.layoutParams = params
        createUserInfoLinerLayout()
        myAccountRelativeLayout?.addView(userInfoRelativeLayout)
    }

    private fun createUserNameTextView(){
        userNameTextView = TextView(context)
        userNameTextView?.id = R.id.account_id
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Leaves a small gap between the name line and the phone line below it.
        params.bottomMargin = dpToPx(4)
        userNameTextView?.layoutParams = params
        userNameTextView?.text = context.resources.getString(R.string.your_name)
        userNameTextView?.textSize = 19f
        userNameTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        userNameTextView?.isSingleLine = true
        // A long name stays on one line and is cut with an ellipsis at the end.
        userNameTextView?.ellipsize = TextUtils.TruncateAt.END
        userInfoLinerLayout?.addView(userNameTextView)
    }

    @SuppressLint("SetTextI18n")
    private fun createUserPhoneNumberTextView(){
        userPhoneNumberTextView = TextView(context)
        userPhoneNumberTextView?.id = R.id.account
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        userPhoneNumberTextView?.layoutParams = params
        userPhoneNumberTextView?.text = "15550100123"
        userPhoneNumberTextView?.textSize = 15f
        userPhoneNumberTextView?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        userPhoneNumberTextView?.isSingleLine = true
        // Hidden by default, so only the name line appears beside the avatar until this view's
        // visibility is changed.
        userPhoneNumberTextView?.visibility = View.GONE
        userInfoLinerLayout?.addView(userPhoneNumberTextView)
    }

    /**
     * Adds the thin line at the top of this layout. Its id is the anchor for the scroll view's
     * BELOW rule, so it must remain a sibling of the scroll view.
     */
    fun createView(){
        lineView = View(context)
        lineView?.id = R.id.divider_line
        var viewLineHeight = context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, viewLineHeight)
        lineView?.layoutParams = params
        lineView?.setBackgroundColor(ContextCompat.getColor(context, R.color.tab_stroce_color))
        addView(lineView)
    }

}
