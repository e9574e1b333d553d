/*
 * Builds a full-screen group-call overlay in code from a Context. In init it adds, in this order,
 * a full-size RecyclerView, a bottom controller bar, a top info bar and a hidden mute alert, so
 * each later child draws above the earlier ones. Status- and navigation-bar heights are read once
 * in init and used as margins on the bottom bar and the lazy screens. The contact screen, members
 * view and error layout are built on first read of their getters. Only the error layout is added
 * to this view when built; the other two are returned unattached.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

/**
 * The constructor takes extra arguments beyond Context, so this view can only be built in code,
 * not inflated from XML; this annotation silences the lint warning about that.
 */
@SuppressLint("ViewConstructor")
class ConferenceCallFragmentView(
    context: Context,
    private var groupName: String?,
    private val screenWith: Int,
    private val screenHeight: Int,
    private val groupFiledUid: String?,
) : FrameLayout(context) {

    /**
     * Stays 0 if the platform status-bar dimen is not found.
     */
    private var statusBarHeight = 0
    /**
     * Stays null if the platform dimen is missing, which makes each bottomHeight calculation fall
     * back to 30dp.
     */
    private var navigationBarHeight: Int? = null

    private var _contactScreen: ContactScreenInCall? = null
    private var _errorLayout: ErrorScreenInCall? = null
    private var _membersView: MembersViewInConferenceCall? = null

    var muteUnmuteAlertView: FrameLayout? = null
    lateinit var callControllerTab: CallControllerTabView
    lateinit var callControllerTabLayout: FrameLayout
    lateinit var callInfoTab: CallInfoTabView
    lateinit var callInfoTabLayout: FrameLayout
    lateinit var inCallRecyclerView: RecyclerView

    // Created on first access
    val contactScreen: ContactScreenInCall?
        get() {
            // Once built, the backing field stays set, so later reads return the same instance;
            // nothing here adds it to this layout.
            if (_contactScreen == null) {
                createContactScreen()
            }
            return _contactScreen
        }

    val errorLayout: ErrorScreenInCall?
        get() {
            // The first read also adds the error layout as the topmost child at that moment.
            if (_errorLayout == null) {
                createErrorLayout()
            }
            return _errorLayout
        }

    val membersView: MembersViewInConferenceCall?
        get() {
            // Like contactScreen, this builds the view but leaves attaching it to the caller.
            if (_membersView == null) {
                createMembersView()
            }
            return _membersView
        }

    /**
     * The bar heights must be read before the create calls below, because those calls use the
     * heights for margins.
     */
    init {
        isClickable = true
        val resources = context.resources
        val navBarResId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val statusBarResId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (statusBarResId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(statusBarResId)
        }
        if (navBarResId > 0) {
            navigationBarHeight = resources.getDimensionPixelSize(navBarResId)
        }
        val param: ViewGroup.LayoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams = param
        // The RecyclerView is added first so it stays under the tab bars and the alert.
        createInCallRecyclerView()
        createCallControllerTabLayout()
        createCallInfoTabLayout()
        createMuteUnmuteAlertView()
    }

    private fun createCallControllerTab() {
        callControllerTab = CallControllerTabView(context, false, false)

        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params.bottomMargin = dpToPx(10)
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL


        callControllerTab.layoutParams = params

        callControllerTabLayout.addView(callControllerTab)
    }

    private fun createCallControllerTabLayout() {
        val resources = context.resources
        // Example: navigation bar shown and its dimen is 126px gives a 126px margin; shown but the
        // dimen is missing gives dpToPx(30); not shown gives 0.
        val bottomHeight = if (hasNavBar(resources)) navigationBarHeight ?: dpToPx(30) else 0

        callControllerTabLayout = FrameLayout(context)
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            dpToPx(150),
        )
        params.bottomMargin = bottomHeight
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

        callControllerTabLayout.layoutParams = params
        callControllerTabLayout.setBackgroundResource(R.drawable.call_controller_tab_bg)

        // Must run after callControllerTabLayout is assigned above, since the tab is added into
        // it.
        createCallControllerTab()

        addView(callControllerTabLayout)
    }

    private fun createCallInfoTab() {
        // This overwrites the property, so an error layout built later also receives "Group".
        if (groupName.isNullOrEmpty()) groupName = "Group"
        callInfoTab = CallInfoTabView(context, groupName, false)
        callInfoTab.setBackgroundResource(R.color.color_black_transparent)

        val height = dpToPx(60)
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            height,
        )
        params.topMargin = dpToPx(36)
        callInfoTab.layoutParams = params

        callInfoTabLayout.addView(callInfoTab)
    }

    private fun createCallInfoTabLayout() {
        callInfoTabLayout = FrameLayout(context)
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            dpToPx(150),
        )

        callInfoTabLayout.layoutParams = params
        callInfoTabLayout.setBackgroundResource(R.drawable.call_info_tab_bg)

        // Must run after callInfoTabLayout is assigned, since createCallInfoTab adds into it.
        createCallInfoTab()

        addView(callInfoTabLayout)
    }

    private fun createContactScreen() {
        val resources = context.resources
        val bottomHeight = if (hasNavBar(resources)) navigationBarHeight ?: dpToPx(30) else 0
        _contactScreen = ContactScreenInCall(context)
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        params.topMargin = statusBarHeight
        params.bottomMargin = bottomHeight

        _contactScreen?.layoutParams = params
        _contactScreen?.setBackgroundResource(R.color.background_color)
        // Setting a listener makes the screen clickable, so taps stop here and do not reach the
        // views beneath.
        _contactScreen?.setOnClickListener(ContactScreenClickListener.instance)
    }

    private fun createErrorLayout() {
        _errorLayout = ErrorScreenInCall(context, screenWith, screenHeight, groupName, groupFiledUid)
        _errorLayout?.setBackgroundResource(R.color.call_screen_color_item_0)

        val params = ViewGroup.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        _errorLayout?.layoutParams = params

        _errorLayout?.setOnClickListener(ErrorScreenClickListener.instance)
        // It is added after the init children, so it covers the list, both bars and the alert.
        addView(_errorLayout)
    }

    private fun createInCallRecyclerView() {
        inCallRecyclerView = RecyclerView(context)
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        )
        inCallRecyclerView.layoutParams = params
        addView(inCallRecyclerView)
    }

    private fun createMembersView() {
        val resources = context.resources
        val bottomHeight = if (hasNavBar(resources)) navigationBarHeight ?: dpToPx(30) else 0
        _membersView = MembersViewInConferenceCall(context)
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        )
        params.topMargin = statusBarHeight
        params.bottomMargin = bottomHeight

        _membersView?.layoutParams = params
        _membersView?.setBackgroundResource(R.color.background_color)
        _membersView?.setOnClickListener(MembersViewClickListener.instance)
    }

    private fun createMuteAlertText() {
        val textView = TextView(context)

        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
        )
        params.gravity = Gravity.CENTER_VERTICAL
        // The 24dp left margin places the text to the right of the icon, which sits at 6dp in the
        // same FrameLayout.
        params.leftMargin = dpToPx(24)
        params.rightMargin = dpToPx(6)

        textView.layoutParams = params

        textView.text = context.getString(R.string.host_muted_alert_txt2)
        textView.gravity = Gravity.CENTER
        textView.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        textView.textSize = 12f

        muteUnmuteAlertView?.addView(textView)
    }

    private fun createMuteMicrophone() {
        val imageView = ImageView(context)

        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
        )
        params.leftMargin = dpToPx(6)
        params.gravity = Gravity.CENTER_VERTICAL

        imageView.layoutParams = params
        imageView.setImageResource(R.drawable.ic_mic_off)
        muteUnmuteAlertView?.addView(imageView)
    }

    private fun createMuteUnmuteAlertView() {
        muteUnmuteAlertView = FrameLayout(context)

        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            dpToPx(28),
        )
        params.gravity = Gravity.CENTER
        val resources = context.resources
        // With CENTER gravity, a bottom margin lifts the alert above the true center when a
        // navigation bar is shown.
        params.bottomMargin = if (hasNavBar(resources)) statusBarHeight else 0

        muteUnmuteAlertView?.layoutParams = params
        muteUnmuteAlertView?.setBackgroundResource(R.drawable.call_cancel_btn_beckground)

        createMuteMicrophone()
        createMuteAlertText()

        // The alert starts hidden; something outside this view must show it.
        muteUnmuteAlertView?.visibility = View.GONE

        // A tap on the alert hides it again.
        muteUnmuteAlertView?.setOnClickListener { muteUnmuteAlertView?.visibility = View.GONE }
        addView(muteUnmuteAlertView)
    }

    /**
     * True only when the platform bool resource exists and is set to true.
     */
    private fun hasNavBar(resources: Resources): Boolean {
        val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        return id > 0 && this.resources.getBoolean(id)
    }
}
