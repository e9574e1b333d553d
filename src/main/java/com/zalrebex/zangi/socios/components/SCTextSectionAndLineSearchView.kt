/*
 * Builds a section header row for a search screen. The row has a single-line bold title at the
 * start, a 25 dp down-arrow icon at the end, and a 1 dp gray separator line between them, all
 * inside a RelativeLayout that fills this FrameLayout. The init block creates the container first
 * and then each child. The line's position rules refer to the title's id, so the title must exist
 * before the line is built. Below API 17 the start/end rules and margins are not available, so
 * left/right fallbacks are used instead.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.safeMarginEnd
import com.zalrebex.zangi.screens.safeMarginStart

class SCTextSectionAndLineSearchView(context: Context) : FrameLayout(context) {
    var membersOfferingTextView: TextView? = null
    var membersOfferingIcon: View? = null
    var membersOfferingLine: View? = null
    /**
     * Holds all three children. The create methods add into it with a safe call, so a child is
     * silently left out if this is still null.
     */
    var parentRelativeLayout: RelativeLayout? = null
    var height = 0f

    init {
        // The navigation bar height is read once, at construction.
        height = BaseScreen.getConfigurationService().navigationBarHeight.toFloat()
        createRelativeLayout()
        createMembersOfferingTextView()
        createMembersOfferingIcon()
        createMembersOfferingLine()
    }

    fun createRelativeLayout(){
        parentRelativeLayout = RelativeLayout(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        parentRelativeLayout?.layoutParams = layoutParams
        addView(parentRelativeLayout)
    }

    fun createMembersOfferingTextView() {
        membersOfferingTextView = TextView(context)
        membersOfferingTextView?.textSize = 12f
        membersOfferingTextView?.maxLines = 1
        // The id lets the separator line place itself after this view with END_OF or RIGHT_OF.
        membersOfferingTextView?.id = R.id.sc_search_membersOfferingTextView
        val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.safeMarginStart(dpToPx(16))
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        membersOfferingTextView?.layoutParams = layoutParams
        // With maxLines 1, a title too long for the row is cut and ends with an ellipsis.
        membersOfferingTextView?.ellipsize = TextUtils.TruncateAt.END
        membersOfferingTextView?.setTypeface(ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman))
        membersOfferingTextView?.text = context.getString(R.string.sc_gools_search_offering_section_title)
        parentRelativeLayout?.addView(membersOfferingTextView)
    }

    fun createMembersOfferingIcon() {
        membersOfferingIcon = View(context)
        val iconSide = dpToPx(25)
        val thirty = dpToPx(30)
        val layoutParams = RelativeLayout.LayoutParams(iconSide, iconSide)
        // ALIGN_PARENT_END and END_OF exist from API 17; older devices fall back to the fixed
        // right edge.
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        layoutParams.safeMarginEnd(thirty)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        membersOfferingIcon?.layoutParams = layoutParams
        membersOfferingIcon?.background = ContextCompat.getDrawable(context, R.drawable.ic_arrow_down_blue)
        parentRelativeLayout?.addView(membersOfferingIcon)
    }

    fun createMembersOfferingLine() {
        membersOfferingLine = View(context)
        val width = LayoutParams.MATCH_PARENT
        val height = dpToPx(1)
        val layoutParams = RelativeLayout.LayoutParams(width, height)
        if (Build.VERSION.SDK_INT >= 17) {
            // Throws if createMembersOfferingTextView has not run yet, which is why init calls it
            // first.
            layoutParams.addRule(RelativeLayout.END_OF, membersOfferingTextView!!.id)
        } else {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, membersOfferingTextView!!.id)
        }
        // The line starts 30 dp after the title. Its end margin below adds up to 85 dp: the icon's
        // 25 dp width plus 30 dp on each side of it.
        val thirty = dpToPx(30)
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.marginStart = thirty
        } else {
            layoutParams.leftMargin = thirty
        }
        // keep the line clear of the arrow icon and its margins
        layoutParams.safeMarginEnd(dpToPx(30) + dpToPx(25) + dpToPx(30))
        layoutParams.topMargin = dpToPx(10)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        membersOfferingLine?.layoutParams = layoutParams
        membersOfferingLine?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        parentRelativeLayout?.addView(membersOfferingLine)
    }
}
