/*
 * Builds, entirely in code, a scrollable search screen with two stacked sections. Each section has
 * a bold one-line title, a 25dp arrow icon at the end edge, a thin gray separator running from the
 * title toward the icon, and an AdvancesSearchViewPagerScreens view. The FrameLayout holds a
 * ScrollView, which holds one RelativeLayout, and every create method adds its view to that
 * RelativeLayout, placing it with RelativeLayout rules keyed on view ids. The init block fixes the
 * call order: scroll view, then container, then the offering views, then the looking views. Both
 * pager heights are fractions of screenHeight, read once during construction.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.LayoutUtils

class AdvancesSearchObjectivePagerScreen(context: Context): FrameLayout(context) {

    /**
     * Assigned in init from the navigation bar height reported by the configuration service, and
     * Java callers see its setter as setHeight. The pager heights are computed from it only while
     * init runs, so a later assignment leaves them unchanged.
     */
    var screenHeight = 0f
        @JvmName("setHeight") set
    var scrollView: ScrollView? = null
    var parentRelativeLayout: RelativeLayout? = null
    var membersOfferingTextView: TextView? = null
    var membersOfferingLine: View? = null
    var membersOfferingIcon: View? = null
    var membersOfferingRecyclerView: AdvancesSearchViewPagerScreens? = null
    var membersLoocingTextView: TextView? = null
    var membersLoocingLine: View? = null
    var membersLoocingIcon: View? = null
    var membersLoocingRecyclerView: AdvancesSearchViewPagerScreens? = null

    init {
        // This must be assigned before any create call, because both pager heights divide this
        // value.
        screenHeight = (BaseScreen.getConfigurationService().getNavigationBarHeight()).toFloat()
        createScrollView()
        createRelativeLayout()
        createMembersOfferingTextView()
        createMembersOfferingIcon()
        // createMembersOfferingLine dereferences membersOfferingTextView with !!, so the title
        // must be created first. The looking title and line below follow the same rule.
        createMembersOfferingLine()
        createMembersOfferingRecyclerView()
        createMembersLoocingTextView()
        createMembersLoocingIcon()
        createMembersLoocingLine()
        createMembersLoocingRecyclerView()
    }

    fun createMembersLoocingRecyclerView() {
        membersLoocingRecyclerView = AdvancesSearchViewPagerScreens(context)
        // Half of screenHeight, truncated to an int. A value of 144 px gives a 72 px tall pager,
        // against 48 px for the offering pager.
        val screenHeightInt = (screenHeight/2).toInt()
        val recyclerViewParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            screenHeightInt
        ).apply {
            // The looking title must already carry its id; otherwise this BELOW rule has no
            // anchor.
            addRule(RelativeLayout.BELOW, R.id.sc_search_membersLoocingTextView)
        }
        membersLoocingRecyclerView?.layoutParams = recyclerViewParams
        parentRelativeLayout?.addView(membersLoocingRecyclerView)
    }

    fun createMembersLoocingLine() {
        membersLoocingLine = View(context)
        val membersLoocingLineParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(1)
        ).apply {
            // Throws NullPointerException if createMembersLoocingTextView has not run yet.
            val textViewId = membersLoocingTextView!!.id
            addRule(RelativeLayout.ALIGN_TOP, textViewId)
            // From API 17 the start and end rules and margins follow layout direction. Older
            // versions fall back to fixed right and left placement.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) addRule(RelativeLayout.END_OF, textViewId)
            else addRule(RelativeLayout.RIGHT_OF, textViewId)
            val margin = dpToPx(30)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) setMarginStart(margin)
            else leftMargin = margin
            // The end margin is 30 + 25 + 30 = 85dp. The icon is 25dp wide with a 30dp end margin,
            // so the line stops 30dp short of the icon.
            LayoutUtils.setEndMargin(this, margin + dpToPx(25) + margin)
            topMargin = dpToPx(10)
        }
        membersLoocingLine?.layoutParams = membersLoocingLineParams
        membersLoocingLine?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        parentRelativeLayout?.addView(membersLoocingLine)
    }

    fun createMembersLoocingIcon() {
        membersLoocingIcon = View(context)
        val membersLoocingIconParams = RelativeLayout.LayoutParams(
            dpToPx(25),
            dpToPx(25)
        ).apply {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) addRule(RelativeLayout.ALIGN_PARENT_END)
            else addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            LayoutUtils.setEndMargin(this, dpToPx(30))
            // Keeps the icon level with the looking title. The offering icon has no such rule and
            // sits at the container's top, beside the offering title.
            addRule(RelativeLayout.ALIGN_TOP, R.id.sc_search_membersLoocingTextView)
        }
        membersLoocingIcon?.layoutParams = membersLoocingIconParams
        membersLoocingIcon?.background = ContextCompat.getDrawable(context, R.drawable.ic_arrow_down_blue)
        parentRelativeLayout?.addView(membersLoocingIcon)
    }

    fun createMembersLoocingTextView() {
        membersLoocingTextView = TextView(context).apply {
            textSize = 12f
            maxLines = 1
            id = R.id.sc_search_membersLoocingTextView
        }
        val membersLoocingParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // Anchors this title under the offering pager with a 20dp gap, so the looking section
            // follows the first section whatever height that pager ends up with.
            addRule(RelativeLayout.BELOW, R.id.sc_search_membersOfferingRecyclerView)
            topMargin = dpToPx(20)
            LayoutUtils.setStartMargin(this, dpToPx(16))
        }
        membersLoocingTextView?.layoutParams = membersLoocingParams
        membersLoocingTextView?.ellipsize = TextUtils.TruncateAt.END
        membersLoocingTextView?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
        membersLoocingTextView?.text = context.getString(R.string.sc_gools_search_lookingfor_section_title)
        parentRelativeLayout?.addView(membersLoocingTextView)
    }

    fun createMembersOfferingRecyclerView() {
        membersOfferingRecyclerView = AdvancesSearchViewPagerScreens(context).apply {
            // This id is the anchor the looking title is placed BELOW.
            id = R.id.sc_search_membersOfferingRecyclerView
        }
        // One third of screenHeight, truncated to an int, so this pager is always shorter than the
        // looking pager, which gets one half.
        val screenHeightLInt = (screenHeight/3).toInt()
        val membersOfferingRecyclerViewParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            screenHeightLInt
        ).apply {
            // With no BELOW rule, the pager is placed 50dp from the container's top and clears the
            // offering title by this margin alone.
            topMargin = dpToPx(50)
        }
        membersOfferingRecyclerView?.layoutParams = membersOfferingRecyclerViewParams
        parentRelativeLayout?.addView(membersOfferingRecyclerView)
    }

    fun createMembersOfferingIcon() {
        membersOfferingIcon = View(context)
        val membersOfferingIconParams = RelativeLayout.LayoutParams(
            dpToPx(25),
            dpToPx(25)
        ).apply {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) addRule(RelativeLayout.ALIGN_PARENT_END)
            else addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            // This 30dp end margin plus the 25dp icon width is what the offering line's 85dp end
            // margin leaves room for.
            LayoutUtils.setEndMargin(this, dpToPx(30))
        }
        membersOfferingIcon?.layoutParams = membersOfferingIconParams
        membersOfferingIcon?.background = ContextCompat.getDrawable(context, R.drawable.ic_arrow_down_blue)
        parentRelativeLayout?.addView(membersOfferingIcon)
    }

    fun createMembersOfferingLine() {
        membersOfferingLine = View(context)
        val membersOfferingLineParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(1)
        ).apply {
            // Unlike the looking line, there is no ALIGN_TOP here, so topMargin measures 10dp from
            // the container's top. The offering title also sits at that top, so the line still
            // lands near the title's top edge.
            val textViewId = membersOfferingTextView!!.id
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) addRule(RelativeLayout.END_OF, textViewId)
            else addRule(RelativeLayout.RIGHT_OF, textViewId)
            val margin = dpToPx(30)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) setMarginStart(margin)
            else leftMargin = margin
            LayoutUtils.setEndMargin(this, margin + dpToPx(25) + margin)
            topMargin = dpToPx(10)
        }
        membersOfferingLine?.layoutParams = membersOfferingLineParams
        membersOfferingLine?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        parentRelativeLayout?.addView(membersOfferingLine)
    }

    fun createMembersOfferingTextView() {
        membersOfferingTextView = TextView(context).apply {
            textSize = 12f
            maxLines = 1
            id = R.id.sc_search_membersOfferingTextView
        }
        val membersOfferingParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // With no placement rules, this title sits at the container's top-start corner, which
            // the offering icon, line and pager positions assume.
            LayoutUtils.setStartMargin(this, dpToPx(16))
        }
        membersOfferingTextView?.layoutParams = membersOfferingParams
        membersOfferingTextView?.ellipsize = TextUtils.TruncateAt.END
        membersOfferingTextView?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
        membersOfferingTextView?.text = context.getString(R.string.sc_gools_search_offering_section_title)
        parentRelativeLayout?.addView(membersOfferingTextView)
    }

    fun createRelativeLayout() {
        parentRelativeLayout = RelativeLayout(context)
        // These are FrameLayout.LayoutParams, reached through this class's superclass. The
        // ScrollView, itself a FrameLayout, accepts them for its child.
        val parentRelativeLayoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        parentRelativeLayout?.layoutParams = parentRelativeLayoutParams
        // Does nothing if createScrollView has not run first.
        scrollView?.addView(parentRelativeLayout)
    }

    // Creates the scroll view that hosts the whole layout
    fun createScrollView() {
        // The ScrollView lets the two sections, whose combined height can exceed the visible area,
        // scroll vertically.
        scrollView = ScrollView(context)
        val scrollviewParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        scrollView?.layoutParams = scrollviewParams
        // Within this class, the scroll view is the only view added directly to the FrameLayout.
        // All other views go into parentRelativeLayout.
        addView(scrollView)
    }

}
