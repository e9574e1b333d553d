/*
 * A base fragment that builds its own full-screen white RelativeLayout, tops it with a transparent
 * AppBarLayout holding a Toolbar installed as the activity's support action bar, optionally adds a
 * collapsible search action, and lets the user swipe the whole view right to dismiss it.
 * onCreateView creates mainView and then calls startRecordVideo, which builds appBar and then
 * createToolbar, so setHomeAsUp must be called before onCreateView and setSearchEnabled before the
 * options menu is created. Subclasses receive each change of the search text through
 * onQueryChanged. Swipe state lives in touchStartX, touchStartY and dragging, and is only touched
 * while touchEnabled is true and the video call screen is not full screen.
 */
package com.zalrebex.zangi.socios.fragments

import android.annotation.SuppressLint
import android.animation.Animator
import android.app.SearchManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.google.android.material.appbar.AppBarLayout

open class SearchToolbarFragment : BaseCallScreenFragment() {

    /**
     * The ordinal of SEARCH_MENU_ID, 0, is used in onCreateOptionsMenu as a menu position passed
     * to getItem, not as an item id.
     */
    enum class MenuItemId {
        SEARCH_MENU_ID
    }

    enum class StatusBarMode {
        NONE,
        STATUS_BAR_BOTTOM
    }

    // UI references
    lateinit var mainView: RelativeLayout
    lateinit var appBar: AppBarLayout
    lateinit var toolBar: Toolbar

    // Search View
    private var searchMenuItem: MenuItem? = null
    private var searchText: SearchView.SearchAutoComplete? = null
    private var searchCloseButton: ImageView? = null


    /**
     * Raw screen coordinates where the current gesture or drag began; both are reset to 0 when a
     * gesture ends.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var dragging = false
    private var touchEnabled = false
    private var searchEnabled = false
    private var homeAsUp = false

    /**
     * Pixel distances: a drag starts after the finger moves right by more than dragStartThreshold,
     * and ends early if it drifts vertically by more than dragLimit.
     */
    private val dragStartThreshold = dpToPx(20)
    private val dragLimit = dpToPx(30)

    private var barMode = StatusBarMode.NONE

    /**
     * Looks up the platform's status bar height by resource name once, on first access, and falls
     * back to 0 when the resource is not found; resources requires the fragment to be attached.
     */
    private val STATUS_BAR_HEIGHT: Int by lazy {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) resources.getDimensionPixelSize(resourceId)
        else 0
    }

    /**
     * Needs mainView to be assigned already, since the finished app bar is added to it; appBar
     * must also be assigned before createToolbar runs, because the toolbar is added into it.
     */
    fun startRecordVideo() {
        appBar = AppBarLayout(requireContext())
        appBar.id = R.id.appbar_id
        appBar.setBackgroundColor(
            ContextCompat.getColor(
                MainApplication.getMainContext(),
                R.color.sc_clearcolor
            )
        )
        // Clearing the outline provider and elevation removes the app bar's drop shadow on API 21
        // and later.
        if (Build.VERSION.SDK_INT >= 21) {
            appBar.outlineProvider = null
            appBar.elevation = 0f
        }
        val layoutParams =
            RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        appBar.layoutParams = layoutParams
        createToolbar()
        mainView.addView(appBar)
    }

    fun setHomeAsUp(homeAsUp: Boolean) {
        this.homeAsUp = homeAsUp
    }

    /* Search View Functions */
    fun setSearchEnabled(enabled: Boolean) {
        searchEnabled = enabled
    }

    /**
     * With search enabled, adds one search action that is always shown and collapses into a
     * SearchView, then styles the SearchView's inner views with white text and zero horizontal
     * margins and padding.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val searchManager: SearchManager?
        if (searchEnabled) {
            menu?.add(
                Menu.NONE,
                ConversationFragment.MenuId.SEARCH_MENU_ID.ordinal,
                Menu.NONE,
                getString(R.string.sc_search)
            )
                ?.setIcon(R.drawable.ic_sc_search_big_white)
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

            // May be null when no activity is attached, in which case the searchable info step
            // below is skipped.
            searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager?

            searchMenuItem = menu?.getItem(MenuItemId.SEARCH_MENU_ID.ordinal)
            searchMenuItem?.actionView = SearchView(requireContext())

            // An unlimited max width lets the expanded SearchView take the whole toolbar width
            // instead of the default cap.
            val searchView = searchMenuItem?.getActionView() as SearchView?
            searchView?.maxWidth = Int.MAX_VALUE

            searchView?.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Toast.makeText(context, "CLICKED", Toast.LENGTH_LONG).show()
                    }
                }
            )

            // When the query field loses focus, the same show-as-action flags are applied again to
            // the search item.
            searchView?.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (!hasFocus) {
                        searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                    }
                }
            })

            /* Setting TEXT INPUT */
            searchText = searchView?.findViewById(R.id.search_src_text) as SearchView.SearchAutoComplete?
            val searchFilterBar = searchView?.findViewById(R.id.search_edit_frame) as LinearLayout?

            if (searchFilterBar != null) {
                // Keeps the edit frame's top and bottom margins but sets left and right to 0, then
                // gives these same params to the text field.
                val searchFilterBarParams =
                    searchFilterBar.getLayoutParams() as LinearLayout.LayoutParams
                searchFilterBarParams.setMargins(
                    0,
                    searchFilterBarParams.topMargin,
                    0,
                    searchFilterBarParams.bottomMargin
                )
                searchText?.layoutParams = searchFilterBarParams
            }

            if (searchText != null) {
                // Keeps the vertical padding and drops the horizontal padding so the text lines up
                // with the toolbar edge.
                val vPadding = searchText!!.paddingTop
                searchText?.setPadding(0, vPadding, 0, searchText!!.paddingBottom)
            }
            // context!! throws if the fragment is detached while the menu is being built.
            searchText?.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
            searchText?.setHintTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.color_white
                )
            )
            searchText?.setHint(R.string.sc_search)

            /* Search Listener */
            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submit handling to the SearchView itself.
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // Called for every edit, including an empty string when the field is cleared;
                // returning false keeps the SearchView's default behaviour.
                override fun onQueryTextChange(newText: String): Boolean {
                    onQueryChanged(newText)
                    return false
                }
            })

            /* Setting the search hint */
            if (searchManager != null && searchView != null) {
                // getSearchableInfo returns null when the activity declares no searchable
                // configuration.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
            }

            searchCloseButton = searchView?.findViewById(R.id.search_close_btn) as ImageView?
            searchCloseButton?.setColorFilter(
                ContextCompat.getColor(
                    context!!,
                    R.color.color_white
                )
            )
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    open fun onQueryChanged(text: String?) {

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root view is clickable, so it receives the touch sequence that the swipe listener
        // below works on.
        mainView = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        mainView.setLayoutParams(params)
        mainView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.color_white))
        mainView.setClickable(true)

        startRecordVideo()

        // Swiping the view to the right closes the screen once it passes a quarter of its width
        mainView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Returning false here hands the gesture on untouched.
                if (VideoCallScreen.isInFullScreen || !touchEnabled) return false
                v.performClick()
                when (event.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                        touchStartX = event.rawX
                        touchStartY = event.rawY
                    }

                    // A gesture that never became a drag only clears the start point; a real drag
                    // either snaps back or slides the view out.
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                        if (!dragging) {
                            touchStartX = 0f
                            touchStartY = 0f
                            return false
                        }
                        dragging = false

                        // Example: width 1080 and a drag that began at rawX 100 give a limit of
                        // (1080 - 100) / 4 = 245, so a view at x 200 animates back to 0 and one at
                        // x 300 slides off.
                        if (mainView!!.getX() < (mainView!!.width - touchStartX) / 4) {
                            mainView!!.animate()
                                .translationXBy(-mainView!!.getX())?.setDuration(200)
                                ?.start()
                        } else {
                            // The listener implements both listener interfaces, but a
                            // ViewPropertyAnimator only calls the Animator callbacks, so goBack
                            // runs once the 200 ms slide by the full width ends.
                            mainView!!.animate()?.setListener(
                                object : Animation.AnimationListener, Animator.AnimatorListener {
                                    override fun onAnimationEnd(anim: Animator) {
                                        goBack()
                                    }

                                    override fun onAnimationEnd(anim: Animation?) {
                                        goBack()
                                    }

                                    override fun onAnimationCancel(anim: Animator) {
                                    }

                                    override fun onAnimationRepeat(anim: Animator) {
                                    }

                                    override fun onAnimationRepeat(anim: Animation?) {
                                    }

                                    override fun onAnimationStart(anim: Animator) {
                                    }

                                    override fun onAnimationStart(anim: Animation?) {
                                    }
                                })?.translationXBy(mainView!!.getWidth().toFloat())
                                ?.setDuration(200)?.start()
                        }
                        touchStartX = 0f
                        touchStartY = 0f
                        return false
                    }

                    // Before a drag, deltaX is measured from the down point; once the threshold is
                    // passed the start point is moved to the current position, so the view starts
                    // at the finger and does not jump.
                    MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                        val deltaX = event.rawX - touchStartX
                        val deltaY = event.rawY - touchStartY
                        if (dragging) {
                            // Ends the drag when vertical movement beats horizontal movement or
                            // drifts past plus or minus dragLimit, and animates the view back to x
                            // 0.
                            if (deltaY > deltaX || deltaY > dragLimit || deltaY < -dragLimit) {
                                dragging = false
                                touchStartX = mainView!!.getWidth().toFloat()
                                mainView!!.animate()
                                    ?.translationXBy(-mainView!!.getX())?.setDuration(200)
                                    ?.start()
                                return false
                            }
                            // The view's x follows how far the finger has moved right from where
                            // the drag began.
                            mainView!!.setX(event.rawX - touchStartX)
                        } else {
                            /* Start translation */
                            if (deltaX > dragStartThreshold) {
                                touchStartX = event.rawX
                                touchStartY = event.rawY
                                dragging = true
                            }
                        }
                        // Clamps the view so a leftward drag never moves it past its resting
                        // position.
                        if (mainView!!.getX() < 0) mainView!!.setX(0f)
                        return false
                    }
                }
                return false
            }
        })
        return mainView
    }

    /**
     * Casting activity to AppCompatActivity throws if the host is a different kind of activity;
     * the title is hidden and the up indicator is shown only when homeAsUp was set first.
     */
    fun createToolbar() {
        toolBar = Toolbar(requireContext())
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        toolBar.layoutParams = params

        toolBar.setPopupTheme(R.style.AppTheme_PopupOverlay)
        toolBar.setContentInsetsRelative(0, 0)

        toolBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)

        (activity as AppCompatActivity).setSupportActionBar(toolBar)

        (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)

        if (homeAsUp) {
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(
                true
            )
            (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(
                ContextCompat.getDrawable(
                    context!!,
                    R.drawable.sc_ic_left_black_24dp
                )
            )
        }

        // Without this flag, onCreateOptionsMenu is never called and the search action is not
        // built.
        setHasOptionsMenu(true)
        appBar.addView(toolBar)
    }

    /* Getters and Setters */
    fun getDragStartThreshold(): Float {
        // The drag distances are stored as Int and returned as Float to match MotionEvent
        // coordinates.
        return dragStartThreshold.toFloat()
    }

    fun getDragLimit(): Float {
        return dragLimit.toFloat()
    }

    fun getSearchMenuItem(): MenuItem? {
        return searchMenuItem
    }

    protected fun getSearchText(): SearchView.SearchAutoComplete? {
        return searchText
    }

    fun isTouchEnabled(): Boolean {
        return touchEnabled
    }

    fun isSearchFocused(): Boolean {
        // True only when search is enabled and its text field exists and holds focus; false before
        // the menu has been built.
        return searchEnabled && (searchText != null && searchText!!.isFocused)
    }

    fun setToolbarTitle(title: String) {
        // Uses the dimension as the toolbar's start inset, or 0 when the fragment has no context.
        val margin =
            context?.resources?.getDimensionPixelOffset(R.dimen.registartion_screen_margin_left)
                ?: 0
        toolBar.setContentInsetsAbsolute(margin, 0)
        toolBar.title = title
    }

}
