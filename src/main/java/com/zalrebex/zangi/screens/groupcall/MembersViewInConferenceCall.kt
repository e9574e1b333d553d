/*
 * Builds, entirely in code, a full-screen panel for a conference call's members. It has a top bar
 * with a back button, a title and subtitle, and an expandable search; a member list; a floating
 * add button; and a bottom bar with unmute-all and mute-all actions. The constructor resolves the
 * action bar height first, because almost every child is sized or offset from it. It then adds the
 * children in a fixed order. No user action is handled here: each one is forwarded to a weakly
 * held GroupCallListener. Setting isHostChanged switches the panel between host-selection mode and
 * normal members mode.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference

/**
 * Only a Context constructor exists, so this view is built in code rather than inflated from XML.
 */
@SuppressLint("ViewConstructor")
class MembersViewInConferenceCall(context: Context) : FrameLayout(context) {

    /**
     * Both sizes are in sp, because the TextView.textSize setter interprets its value as sp.
     */
    private var titleSize = 17f
    private var subTitleSize = 13f

    /**
     * Both values are pixels and are set in init before any child is created. The children read
     * them at creation, so they must not be reordered below the create calls.
     */
    private var actionBarHeight = 0
    private var actionButtonMargin = 0

    /**
     * Only a vertical LinearLayoutManager is attached here; no adapter is set in this class.
     */
    lateinit var membersRecycler : RecyclerView

    private lateinit var tvTitle : TextView
    /**
     * Public so the subtitle text can be changed from outside. Its visibility is driven by
     * changeItemsVisiable.
     */
    lateinit var tvSubTitle : TextView
    private lateinit var searchView : SearchView
    private lateinit var backButton : ImageView
    private lateinit var titleLayout : FrameLayout

    private lateinit var tvMuteAll : TextView
    private lateinit var tvUnmuteAll : TextView
    private lateinit var addButton : FloatingActionButton

    private lateinit var bottomLayout : FrameLayout
    private lateinit var topLayout : FrameLayout

    private lateinit var topDivider : View
    private lateinit var bottomDivider : View

    /**
     * Every callback goes through delegate?.get()?, so an unset delegate or a collected listener
     * turns clicks into no-ops.
     */
    var delegate: WeakReference<GroupCallListener>? = null

    init {
        val typedValue = TypedValue()
        // With resolveRefs true, a referenced dimension is followed to its value before converting
        // it to pixels. If the theme lacks the attribute, the height falls back to 56dp.
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            val actionBarHeightPx = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
            actionBarHeight = actionBarHeightPx
        } else {
            actionBarHeight = dpToPx(56)
        }
        actionButtonMargin = context.getResources().getDimension(R.dimen.padding).toInt()
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // FrameLayout draws later children above earlier ones. The add button is therefore drawn
        // over the list, and the bottom divider over the bottom bar.
        createTopLayout()
        createTopDivider()
        createRecyclerView()
        createAddButton()
        createBottomLayout()
        createBottomDivider()
    }

    /**
     * The initializer stores false directly without running the setter, so construction leaves the
     * mode-dependent visibilities at their defaults. Only later assignments call
     * changeItemsVisiable.
     */
    var isHostChanged: Boolean = false
        set(value) {
            field = value
            changeItemsVisiable(isHostChanged)
        }


        @SuppressLint("RestrictedApi")
    private fun changeItemsVisiable(isVisiable: Boolean) {
        // Host-selection mode hides the add button, the bottom bar, its divider and the subtitle,
        // leaving only the list and the top bar.
        if (isVisiable) {
            addButton.visibility = View.GONE
            bottomLayout.visibility = View.GONE
            bottomDivider.visibility = View.GONE
            tvSubTitle.visibility = View.GONE
        } else {
            // In normal mode, the add and mute controls appear only when
            // ConferenceManager.isInitiateByMy() is true. The subtitle is shown either way.
            val visiable = if (ConferenceManager.isInitiateByMy()) View.VISIBLE else View.GONE
            addButton.visibility = visiable
            bottomLayout.visibility = visiable
            bottomDivider.visibility = visiable
            tvSubTitle.visibility = View.VISIBLE
        }
        changeTitleParams(isVisiable)
    }

    private fun changeTitleParams(isVisiable: Boolean) {
        // With the subtitle hidden, the title takes the full bar height, centred vertically.
        // Otherwise it occupies the top half, bottom-aligned above the subtitle. For example, with
        // actionBarHeight 168px, the title is 84px tall and the subtitle starts at an 84px top
        // margin.
        if (isVisiable) {
            val params = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            tvTitle.layoutParams = params
            tvTitle.gravity = Gravity.CENTER_VERTICAL
            tvTitle.text = context.getString(R.string.select_new_host)
        } else {
            val params = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight / 2)
            tvTitle.layoutParams = params
            tvTitle.gravity = Gravity.BOTTOM
            tvTitle.text = context.getString(R.string.title_members)
        }
    }

    private fun createAddButton() {
        addButton = FloatingActionButton(context)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.END or Gravity.BOTTOM
        params.rightMargin = actionButtonMargin
        // Adding actionBarHeight lifts the button above the bottom bar, so the two don't overlap.
        params.bottomMargin = actionButtonMargin + actionBarHeight
        addButton.layoutParams = params
        addButton.setImageResource(R.drawable.ic_add_contact)
        addButton.size = FloatingActionButton.SIZE_NORMAL
        addButton.setOnClickListener {
            delegate?.get()?.showContactScreen()
        }
        addView(addButton)
    }

    private fun createBackButton() {
        backButton = ImageView(context)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        params.leftMargin = dpToPx(18)
        backButton.layoutParams = params
        backButton.setImageResource(R.drawable.ic_arrow_back_blue)
        backButton.setOnClickListener {
            // A first press while search is expanded only collapses the search. A press with
            // search collapsed asks the delegate to hide the panel.
            if (!searchView.isIconified)  {
                searchView.isIconified = true
            } else {
                delegate?.get()?.hideMembersView()
            }
        }
        topLayout.addView(backButton)
    }

    private fun createBottomDivider() {
        bottomDivider = View(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1))
        params.gravity = Gravity.END or Gravity.BOTTOM
        // The 1dp line sits directly above the bottom bar, offset by its height.
        params.bottomMargin = actionBarHeight
        bottomDivider.layoutParams = params
        bottomDivider.setBackgroundResource(R.color.divider_color)
        addView(bottomDivider)
    }

    private fun createBottomLayout() {
        bottomLayout = FrameLayout(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, actionBarHeight)
        params.gravity = Gravity.BOTTOM
        bottomLayout.layoutParams = params
        bottomLayout.setBackgroundResource(R.color.app_gray_6)
        // Unmute-all is placed at the start of the bar and mute-all at the end, by their
        // gravities.
        createTvAnMuteAll()
        createTvMuteAll()
        addView(bottomLayout)
    }

    private fun createRecyclerView() {
        membersRecycler = RecyclerView(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The extra 1dp clears the top divider, which is placed just below the top bar. The bottom
        // margin keeps the last rows clear of the bottom bar.
        params.topMargin = actionBarHeight + dpToPx(1)
        params.bottomMargin = actionBarHeight
        membersRecycler.layoutParams = params
        val layoutManager = LinearLayoutManager(context)
        membersRecycler.layoutManager = layoutManager
        addView(membersRecycler)
    }

    private fun createSearchView() {
        searchView = SearchView(context)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        // Sums to 60dp, the same left offset as titleLayout, so the expanded search starts where
        // the title text starts.
        params.leftMargin = dpToPx(24) + dpToPx(18) + dpToPx(18)
        params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        searchView.layoutParams = params
        searchView.queryHint = context.getString(R.string.search)
        // Removes SearchView's default width cap, so the expanded field can stretch across the
        // bar.
        searchView.maxWidth = Int.MAX_VALUE

        // These lookups use AppCompat's internal SearchView ids. The casts throw if that inner
        // structure differs. The steps strip horizontal margins and padding around the query text.
        val editFrame = searchView.findViewById<View>(R.id.search_edit_frame) as LinearLayout
        val searchTextView = searchView.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete
        val layoutParam = editFrame.layoutParams as LinearLayout.LayoutParams
        layoutParam.setMargins(0, layoutParam.topMargin, 0, layoutParam.bottomMargin)
        searchTextView.layoutParams = layoutParam
        searchTextView.setPadding(0, searchTextView.paddingTop, 0, searchTextView.paddingBottom)
        val searchPlate = searchView.findViewById<View>(R.id.search_plate) as View
        // Clearing the plate's background removes the drawable drawn behind the query field.
        searchPlate.background = null
        val searchButton = searchView.findViewById<View>(R.id.search_button) as ImageView
        searchButton.setImageResource(R.drawable.ic_search)
        // Replace the cursor drawable through reflection; failures are ignored
        try {
            val mCursorDrawableRes = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            mCursorDrawableRes.isAccessible = true
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor_in_search_view)
        } catch (e: Exception) {

        }

        // Closing restores the title and resets the filter with an empty query. Returning false
        // lets SearchView still perform its own close handling.
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                titleLayout.visibility = View.VISIBLE
                delegate?.get()?.filterMembers("")
                return false
            }
        })

        // Hides the title while the search is open, so the expanded field can use the space.
        searchView.setOnSearchClickListener {
            titleLayout.visibility = View.GONE
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // Filtering runs only on submit, not while typing.
            override fun onQueryTextSubmit(query : String) : Boolean {
                delegate?.get()?.filterMembers(query);
                return false
            }

            override fun onQueryTextChange(newText : String) : Boolean {
                // Clearing the text resets the filter immediately, without waiting for a submit.
                if (newText.isEmpty()) {
                    delegate?.get()?.filterMembers("")
                }
                return false
            }
        })
        topLayout.addView(searchView)
    }

    private fun createTitleLayout() {
        titleLayout = FrameLayout(context)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        params.leftMargin = dpToPx(24) + dpToPx(18) + dpToPx(18)
        titleLayout.layoutParams = params
        createTvTitle()
        createTvSubTitle()
        topLayout.addView(titleLayout)
    }

    private fun createTopDivider() {
        topDivider = View(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1))
        params.topMargin = actionBarHeight
        topDivider.layoutParams = params
        topDivider.setBackgroundResource(R.color.divider_color)
        addView(topDivider)
    }

    private fun createTopLayout() {
        topLayout = FrameLayout(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, actionBarHeight)
        topLayout.layoutParams = params
        createBackButton()
        createTitleLayout()
        createSearchView()
        addView(topLayout)
    }

    private fun createTvAnMuteAll() {
        tvUnmuteAll = TextView(context)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        // Equal side margins on both labels keep them inset from the bar's edges.
        params.leftMargin = actionButtonMargin
        params.rightMargin = actionButtonMargin
        tvUnmuteAll.layoutParams = params
        tvUnmuteAll.setTextColor(ContextCompat.getColor(context, R.color.tab_icon_active_color))
        tvUnmuteAll.textSize = 14f
        tvUnmuteAll.text = context.getString(R.string.unmute_all)
        tvUnmuteAll.setOnClickListener {
            delegate?.get()?.unmuteAll()
        }
        bottomLayout.addView(tvUnmuteAll)
    }

    private fun createTvMuteAll() {
        tvMuteAll = TextView(context)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        params.leftMargin = actionButtonMargin
        params.rightMargin = actionButtonMargin
        tvMuteAll.layoutParams = params
        tvMuteAll.setTextColor(ContextCompat.getColor(context, R.color.tab_icon_active_color))
        tvMuteAll.textSize = 14f
        tvMuteAll.text = context.getString(R.string.mute_all)
        tvMuteAll.setOnClickListener {
            delegate?.get()?.muteAll()
        }
        bottomLayout.addView(tvMuteAll)
    }

    private fun createTvSubTitle() {
        tvSubTitle = TextView(context)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight / 2)
        // The top margin places the subtitle in the lower half of the bar, under the half-height
        // title.
        params.topMargin = actionBarHeight / 2
        tvSubTitle.layoutParams = params
        tvSubTitle.textSize = subTitleSize
        tvSubTitle.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        tvSubTitle.text = "2 / 4"
        titleLayout.addView(tvSubTitle)
    }

    private fun createTvTitle() {
        tvTitle = TextView(context)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight / 2)
        tvTitle.layoutParams = params
        tvTitle.textSize = titleSize
        tvTitle.gravity = Gravity.BOTTOM
        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // Selects the medium-weight sans-serif family by name, with normal style.
        tvTitle.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        tvTitle.text = context.getString(R.string.title_members)
        titleLayout.addView(tvTitle)
    }
}
