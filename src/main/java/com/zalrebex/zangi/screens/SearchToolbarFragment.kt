/*
 * Builds a screen entirely in code: a white RelativeLayout (mainView) holding an AppBarLayout,
 * whose Toolbar becomes the host activity's support action bar, plus an optional search action and
 * a swipe-right-to-close gesture. onCreateView creates mainView first, then startRecordVideo
 * creates appBar and createToolbar adds the toolbar to it; each step needs the one before it to
 * have run. When searchEnabled is set before the menu is built, every query change goes to
 * onSearchTextChanged for subclasses to override. A completed swipe slides mainView off to the
 * right, and goBack is called when that animation ends.
 */
package com.zalrebex.zangi.screens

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
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.google.android.material.appbar.AppBarLayout

open class SearchToolbarFragment : BaseCallScreenFragment() {
    private var viewCache: HashMap<*, *>? = null
    lateinit var mainView: RelativeLayout
    lateinit var appBar: AppBarLayout
    lateinit var toolBar: Toolbar
    @JvmField var searchMenuItem: MenuItem? = null
    private var searchAutoComplete: SearchView.SearchAutoComplete? = null
    private var searchCloseButton: ImageView? = null

    /**
     * Raw screen coordinates where the current gesture began; they are moved to the current finger
     * position once a swipe starts.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var swiping = false
    /**
     * Read on every touch event, so changing it takes effect on the next gesture.
     */
    @JvmField var swipeEnabled = false
    /**
     * Read only in onCreateOptionsMenu, so it must be set before the menu is built.
     */
    @JvmField var searchEnabled = false
    /**
     * Pixel values from dpToPx, computed once per instance and compared directly with raw touch
     * deltas.
     */
    private val swipeStartThreshold = 20.dpToPx().toFloat()
    private val swipeCloseThreshold = 30.dpToPx().toFloat()
    private var statusBarMode: StatusBarMode = StatusBarMode.NONE

    enum class StatusBarMode { NONE, STATUS_BAR_BOTTOM }

    /**
     * Receives the full query text after each change; the default does nothing.
     */
    open fun onSearchTextChanged(newText: String) {}

    /**
     * Needs mainView already set; each call builds a new app bar and toolbar and adds them to
     * mainView.
     */
    fun startRecordVideo() {
        appBar = AppBarLayout(requireContext()).apply {
            id = R.id.appbar_id
            setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.sc_clearcolor))
        }
        // A null outline and zero elevation remove the app bar's shadow; both properties exist
        // only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBar.outlineProvider = null
            appBar.elevation = 0f
        }
        appBar.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        createToolbar()
        mainView.addView(appBar)
    }

    /**
     * Before the menu is built, the search views are null and every call here does nothing; once
     * the menu exists, the query is cleared on every call.
     */
    fun setSearchVisibility(visibility: Boolean) {
        if (searchMenuItem != null) {
            searchAutoComplete?.isEnabled = visibility
            searchAutoComplete?.setText(null)
        }
        if (visibility) {
            searchAutoComplete?.visibility = View.VISIBLE
            searchCloseButton?.visibility = View.VISIBLE
        } else {
            searchAutoComplete?.visibility = View.GONE
            searchCloseButton?.visibility = View.GONE
        }
    }

    fun setSwipeEnabled(value: Boolean) {
        this.swipeEnabled = value
    }

    /**
     * Has no effect unless called before onCreateOptionsMenu runs.
     */
    fun setSearchEnabled(value: Boolean) {
        this.searchEnabled = value
    }

    /**
     * The ordinal 0 serves as the item id and also as the index passed to getItem.
     */
    private enum class MenuIds {
        SEARCH_MENU_ID
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (searchEnabled) {
            // Shown as an icon if there is room, expanding into a SearchView when tapped.
            menu?.add(0, MenuIds.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))?.setIcon(R.drawable.search_button)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager?
            searchMenuItem = menu?.getItem(MenuIds.SEARCH_MENU_ID.ordinal)
            searchMenuItem?.setActionView(SearchView(requireContext()))
            val searchView = searchMenuItem?.actionView as SearchView?
            searchView?.maxWidth = Integer.MAX_VALUE
            // Re-applies the show-as-action flags whenever the query field loses focus.
            searchView?.setOnQueryTextFocusChangeListener { view, isFocused ->
                if (!isFocused) {
                    searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                }
            }

            // Reaches into AppCompat's internal SearchView children by their ids to restyle the
            // text field and close button.
            searchAutoComplete = searchView?.findViewById(androidx.appcompat.R.id.search_src_text)
            val searchEditFrame = searchView?.findViewById<LinearLayout>(androidx.appcompat.R.id.search_edit_frame)
            // Copies the edit frame's params with the left and right margins set to zero and gives
            // them to the text field.
            if (searchEditFrame != null) {
                val params = searchEditFrame.layoutParams as LinearLayout.LayoutParams
                params.setMargins(0, params.topMargin, 0, params.bottomMargin)
                searchAutoComplete?.layoutParams = params
            }

            searchAutoComplete?.let { autoComplete ->
                autoComplete.setPadding(0, autoComplete.paddingTop, 0, autoComplete.paddingBottom)
                autoComplete.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_white))
                autoComplete.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.color_white_trans_9))
                autoComplete.setHint(R.string.search)
            }

            // Returning false from both callbacks leaves the SearchView to run its default
            // handling.
            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    onSearchTextChanged(newText)
                    return false
                }
            })
            // Connects the view to the activity's searchable configuration; this is skipped if
            // either one is missing.
            if (searchManager != null && searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
            }
            searchCloseButton = searchView?.findViewById(androidx.appcompat.R.id.search_close_btn)
            searchCloseButton?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.color_white))
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainView = RelativeLayout(context)
        mainView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mainView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.color_white))
        // A clickable view consumes the touch stream in onTouchEvent. Because the listener below
        // always returns false, this is what keeps MOVE and UP events arriving after ACTION_DOWN.
        mainView.isClickable = true

        startRecordVideo()

        // statusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21 && activity != null) {
            activity?.window?.statusBarColor = ContextCompat.getColor(requireContext(), R.color.status_bar_color)
        }

        // Swiping the screen to the right far enough closes it
        mainView.setOnTouchListener { view, motionEvent ->
            if (VideoCallScreen.isInFullScreen || !isSwipeEnabled()) {
                // The gesture is ignored entirely in full-screen video or when swiping is off.
                false
            } else {
                view.performClick()
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                        touchStartX = motionEvent.rawX
                        touchStartY = motionEvent.rawY
                    }
                    MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                        val diffX = motionEvent.rawX - touchStartX
                        val diffY = motionEvent.rawY - touchStartY
                        if (swiping) {
                            // Once a swipe is underway, mostly vertical movement (diffY above
                            // diffX plus swipeStartThreshold) or more than swipeCloseThreshold up
                            // or down cancels it and animates the view back to x = 0.
                            if (((diffY > diffX + swipeStartThreshold) || diffY > swipeCloseThreshold) || (diffY < -swipeCloseThreshold)) {
                                swiping = false
                                // Moving the start to the right edge makes diffX negative, so a
                                // new swipe cannot start again within the same gesture.
                                touchStartX = mainView.width.toFloat()
                                mainView.animate()?.translationXBy(-mainView.x)?.setDuration(200)?.start()
                                return@setOnTouchListener false
                            }
                            // The view follows the finger from the rebased start. For example, if
                            // the start is 150 and rawX is 250, x becomes 100.
                            mainView.x = motionEvent.rawX - touchStartX
                        } else if (diffX > swipeStartThreshold) {
                            // Rebasing here means the view starts at x = 0 rather than jumping by
                            // the distance already moved.
                            touchStartX = motionEvent.rawX
                            touchStartY = motionEvent.rawY
                            swiping = true
                        }
                        // Keeps the view from being dragged left past its resting position.
                        if (mainView.x < 0f) mainView.x = 0f
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                        // A plain tap or a cancelled swipe only resets the start point.
                        if (!swiping) {
                            touchStartX = 0f
                            touchStartY = 0f
                            return@setOnTouchListener false
                        }
                        swiping = false
                        // Snaps back if the view moved less than a quarter of the width remaining
                        // from the swipe's start. For example, with width 1000 and start 200, the
                        // limit is 200: x = 150 snaps back and x = 250 slides off.
                        if (mainView.x < (mainView.width - touchStartX) / 4) {
                            mainView.animate()
                                    ?.translationXBy(-mainView.x)
                                    ?.setDuration(200)
                                    ?.start()
                        } else {
                            // Slides a full width further, and SwipeAnimationListener calls goBack
                            // when the animation ends.
                            mainView.animate()
                                    ?.setListener(SwipeAnimationListener())
                                    ?.translationXBy(mainView.width.toFloat())
                                    ?.setDuration(200)
                                    ?.start()
                        }
                        touchStartX = 0f
                        touchStartY = 0f
                    }
                }
                // Returning false lets the view's own onTouchEvent run as well.
                false
            }
        }

        return mainView
    }

    /**
     * The cast throws unless the host is an AppCompatActivity, and appBar must already exist.
     * setHasOptionsMenu makes the fragment receive onCreateOptionsMenu.
     */
    fun createToolbar() {
        toolBar = Toolbar(requireContext())
        toolBar.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBar.popupTheme = R.style.AppTheme_PopupOverlay
        toolBar.setContentInsetsRelative(0, 0)
        toolBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        (activity as AppCompatActivity).apply {
            setSupportActionBar(toolBar)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        setHasOptionsMenu(true)
        appBar.addView(toolBar)
    }

    fun getSwipeStartThreshold(): Float {
        return swipeStartThreshold
    }

    fun getSwipeCloseThreshold(): Float {
        return swipeCloseThreshold
    }

    fun getSearchMenuItem(): MenuItem? {
        return this.searchMenuItem
    }

    fun isSwipeEnabled(): Boolean {
        return swipeEnabled
    }

    /**
     * Fresh params replace any earlier ones on appBar. STATUS_BAR_BOTTOM on API 21 or later pushes
     * it down by the status bar height; any other case sets every margin to 0.
     */
    fun setStatusBarMode(value: StatusBarMode) {
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (value == StatusBarMode.STATUS_BAR_BOTTOM && Build.VERSION.SDK_INT >= 21) {
            params.setMargins(0, STATUS_BAR_HEIGHT, 0, 0)
        } else {
            params.setMargins(0, 0, 0, 0)
        }
        appBar.layoutParams = params
        statusBarMode = value
    }

    // Height of the system status bar in pixels, 0 if the system does not define it
    private val STATUS_BAR_HEIGHT by lazy {
        // Computed once on first access, which needs the fragment attached for resources;
        // getIdentifier returns 0 when the dimension is not found.
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        result
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is emptied once the view hierarchy is gone.
        clearViewCache()
    }

    /**
     * Implements both the Animation and Animator listener interfaces;
     * ViewPropertyAnimator.setListener uses the Animator callbacks.
     */
    private inner class SwipeAnimationListener : Animation.AnimationListener, Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animator) {
            // An Animator also reports end after a cancel, so goBack runs however the slide-off
            // animation stops.
            goBack()
        }

        override fun onAnimationEnd(animation: Animation?) {
            goBack()
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animation?) {
        }

    }
}
