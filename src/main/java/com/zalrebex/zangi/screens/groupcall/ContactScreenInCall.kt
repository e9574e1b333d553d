/*
 * Builds a full-screen contact picker for a group call entirely in code, with no layout XML. The
 * constructor assembles a header bar of action-bar height holding a back button, a title and
 * subtitle, an expandable search field and a confirm button. Below a one-pixel divider sit a
 * relative layout with the list views and a progress overlay. Taps and search text are forwarded
 * to a weakly held GroupCallListener. No adapters are attached and most list parts start hidden,
 * so the public view fields are what outside code uses to fill and reveal them.
 */
package com.zalrebex.zangi.screens.groupcall

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ContactTabAdapterItem
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment.ContactsMode

import java.lang.ref.WeakReference

class ContactScreenInCall(context: Context) : FrameLayout(context) {

    /**
     * Held weakly so this view does not keep the listener alive; once it is collected or left
     * null, every tap and query change is silently dropped.
     */
    var delegate: WeakReference<GroupCallListener>? = null
    private lateinit var topLayout: FrameLayout
    private lateinit var titleLayout: FrameLayout
    private lateinit var topDivider: View
    private lateinit var backButton: ImageView
    private lateinit var progressBar: ProgressBar
    lateinit var progressLayout: FrameLayout
    /**
     * Both sizes go through TextView.textSize, which interprets them as scaled pixels.
     */
    private var titleSize = 17f
    private var subTitleSize = 13f
    lateinit var tvTitle: TextView
    lateinit var tvSubTitle: TextView
    lateinit var searchView: SearchView
    private lateinit var confirmButton: ImageView
    lateinit var horizontalRecyclerView: RecyclerView
    lateinit var horizontalRecyclerDivider: View
    lateinit var contactsRecyclerView: RecyclerView
    lateinit var recyclersViewLayout: RelativeLayout
    lateinit var notFoundContactItem: ContactTabAdapterItem
    /**
     * Resolved once at construction from the theme's actionBarSize, falling back to dpToPx(56)
     * when the attribute is missing. Every vertical offset in the screen (header height, divider
     * top, content top margins, title halves) derives from it.
     */
    private var actionBarHeight: Int = run {
        val theme = context.theme
        val tv = TypedValue()
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        } else dpToPx(56)
    }

    /**
     * The order matters because createConfirmButton adds into topLayout, which only exists after
     * createTopLayout. The progress layout is added last, so, as the later FrameLayout child, it
     * draws over the lists when it is visible.
     */
    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        createTopLayout()
        createTopDivider()
        createConfirmButton()
        createRecyclersViewLayout()
        createProgressLayout()
    }

    /**
     * The click handler reads searchView, which is created later in createTopLayout. That is safe
     * because the handler only runs after construction.
     */
    private fun createBackButton() {
        backButton = ImageView(context)
        val backButtonLayoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        backButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL
        backButtonLayoutParams.leftMargin = dpToPx(18)
        backButton.layoutParams = backButtonLayoutParams
        backButton.setImageResource(R.drawable.ic_arrow_back_blue)
        backButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                // The first back press collapses an open search. Only a press while search is
                // closed asks the delegate to close the whole screen.
                if (!searchView.isIconified) {
                    searchView.isIconified = true
                } else {
                    delegate?.get()?.closeContactScreen()
                }
            }

        })
        topLayout.addView(backButton)
    }

    private fun createConfirmButton() {
        confirmButton = ImageView(context)
        val confirmButtonLayoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        confirmButtonLayoutParams.rightMargin = dpToPx(18)
        confirmButtonLayoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        confirmButton.layoutParams = confirmButtonLayoutParams
        confirmButton.setImageResource(R.drawable.ic_confirm_blue)
        confirmButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                delegate?.get()?.addSelectedContacts()
            }

        })
        topLayout.addView(confirmButton)
    }

    private fun createHorizontalRecyclerDivider() {
        horizontalRecyclerDivider = View(context)
        horizontalRecyclerDivider.id = R.id.horizontal_recycler_divider
        // The height is a literal 1 pixel, unlike the top divider, which uses dpToPx(1).
        val horizontalRecyclerDividerLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1)
        horizontalRecyclerDividerLayoutParams.addRule(RelativeLayout.BELOW, R.id.horizontal_recycler_view)
        horizontalRecyclerDivider.layoutParams = horizontalRecyclerDividerLayoutParams
        horizontalRecyclerDivider.setBackgroundResource(R.color.divider_color)
        // Starts hidden together with the horizontal strip. Nothing here shows either one.
        horizontalRecyclerDivider.visibility = View.GONE
        recyclersViewLayout.addView(horizontalRecyclerDivider)
    }

    private fun createHorizontalRecyclerView() {
        horizontalRecyclerView = RecyclerView(context)
        horizontalRecyclerView.id = R.id.horizontal_recycler_view
        val horizontalRecyclerViewLayoutParams4 = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(88))
        horizontalRecyclerView.layoutParams = horizontalRecyclerViewLayoutParams4
        val horizontalLinearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        horizontalRecyclerView.layoutManager = horizontalLinearLayoutManager
        horizontalRecyclerView.visibility = View.GONE
        recyclersViewLayout.addView(horizontalRecyclerView)
    }

    private fun createNotFoundContactItem() {
        // This row sits below the divider like the contact list, so the two overlap. It starts
        // GONE and is only useful once made visible.
        notFoundContactItem = ContactTabAdapterItem(context, ContactsMode.GROUP_CALL)
        val notFoundContactItemLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        notFoundContactItemLayoutParams.addRule(RelativeLayout.BELOW, R.id.horizontal_recycler_divider)
        notFoundContactItem.layoutParams = notFoundContactItemLayoutParams
        val avatar = ContextCompat.getDrawable(context, R.drawable.ic_default_contact_avatar)
        // The item is configured only if the default avatar drawable resolves; otherwise it keeps
        // whatever state the ContactTabAdapterItem constructor gives it.
        avatar?.let { notFoundContactItem.configureItem("\ufffd", it, true) }
        notFoundContactItem.visibility = View.GONE
        notFoundContactItem.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                delegate?.get()?.addSearchedContact()
            }

        })
        recyclersViewLayout.addView(notFoundContactItem)
    }

    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        val progressBarLayoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        progressBarLayoutParams.gravity = Gravity.CENTER
        progressBar.layoutParams = progressBarLayoutParams
        progressLayout.addView(progressBar)
    }

    private fun createProgressLayout() {
        progressLayout = FrameLayout(context)
        val progressLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The top margin is actionBarHeight plus one divider height, so the overlay starts exactly
        // where the list area starts and leaves the header usable.
        progressLayoutParams.topMargin = actionBarHeight + dpToPx(1)
        progressLayout.layoutParams = progressLayoutParams
        progressLayout.setBackgroundResource(R.color.recent_progress_layout_color)
        progressLayout.visibility = View.GONE
        createProgressBar()
        addView(progressLayout)
    }

    private fun createRecyclerView() {
        contactsRecyclerView = RecyclerView(context)
        val contactsRecyclerViewParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The list is placed below the divider, which itself is below the horizontal strip. While
        // both are GONE, the list effectively begins at the top of recyclersViewLayout.
        contactsRecyclerViewParams.addRule(RelativeLayout.BELOW, R.id.horizontal_recycler_divider)
        contactsRecyclerView.layoutParams = contactsRecyclerViewParams
        val verticalLinearLayoutManager = LinearLayoutManager(context)
        contactsRecyclerView.layoutManager = verticalLinearLayoutManager
        recyclersViewLayout.addView(contactsRecyclerView)
    }

    private fun createRecyclersViewLayout() {
        recyclersViewLayout = RelativeLayout(context)
        val recyclersViewLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Same offset as the progress overlay. For example, with actionBarHeight 112, the header
        // spans 0–112, the divider starts at 112 and the content starts at 112 plus dpToPx(1).
        recyclersViewLayoutParams.topMargin = actionBarHeight + dpToPx(1)
        recyclersViewLayout.layoutParams = recyclersViewLayoutParams
        createHorizontalRecyclerView()
        createHorizontalRecyclerDivider()
        createNotFoundContactItem()
        createRecyclerView()
        addView(recyclersViewLayout)
    }


    private fun createSearchView() {
        searchView = SearchView(context)
        val searchViewLayoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        // The left inset repeats the sum used for the title layout, so the expanded search field
        // starts where the title text does. The right inset keeps it clear of the confirm button's
        // 18 dp margin.
        searchViewLayoutParams.leftMargin = dpToPx(24) + dpToPx(18) + dpToPx(18)
        searchViewLayoutParams.rightMargin = dpToPx(24) + dpToPx(18)
        searchViewLayoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        searchView.layoutParams = searchViewLayoutParams
        searchView.queryHint = context.getString(R.string.search)
        // Without this, SearchView caps its expanded width, and it would not stretch across the
        // header between the margins.
        searchView.maxWidth = Integer.MAX_VALUE
        val searchEditFrame = searchView.findViewById<LinearLayout>(androidx.appcompat.R.id.search_edit_frame)!!
        val searchSrcText = searchView.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)!!
        // Horizontal margins on the edit frame's params are zeroed, that params object is assigned
        // to the text field, and side padding is removed so typed text starts flush with the
        // field's start.
        val searchSrcTextLayoutParams = searchEditFrame.layoutParams as LinearLayout.LayoutParams
        searchSrcTextLayoutParams.setMargins(0, searchSrcTextLayoutParams.topMargin, 0, searchSrcTextLayoutParams.bottomMargin)
        searchSrcText.layoutParams = searchSrcTextLayoutParams
        searchSrcText.setPadding(0, searchSrcText.paddingTop, 0, searchSrcText.paddingBottom)
        val searchViewToolBarPlateView = searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)!!
        // Removing the plate background drops SearchView's default underline strip from the
        // header.
        searchViewToolBarPlateView.background = null

        val searchButton = searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_button)!!
        searchButton.setImageResource(R.drawable.ic_search)

        // Custom cursor drawable is only settable through the private TextView field
        try {
            val clazzCursorDrawableRes = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            clazzCursorDrawableRes.isAccessible = true
            clazzCursorDrawableRes.set(searchSrcText, R.drawable.cursor_in_search_view)
        } catch (e: Exception) {
        }
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Returning false lets SearchView carry out its default close, clearing the text
                // and collapsing. The title is restored and the delegate gets a fresh query
                // through onSearchQueryChanged.
                titleLayout.visibility = View.VISIBLE
                delegate?.get()?.onSearchQueryChanged("")
                return false
            }

        })
        searchView.setOnSearchClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                // Hides the title while search is expanded so the title text does not show under
                // the search field, which occupies the same horizontal span.
                titleLayout.visibility = View.GONE
            }

        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit handling to SearchView. Filtering already happens
                // on every change below.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // The text is passed on unchanged, including null, on each keystroke; the delegate
                // owns any filtering.
                delegate?.get()?.onSearchQueryChanged(newText)
                return false
            }
        })
        topLayout.addView(searchView)
    }

    private fun createTitleLayout() {
        titleLayout = FrameLayout(context)
        val titleLayoutLayoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        // The left margin sums the back button's 18 dp inset with two further offsets, so the text
        // clears the back arrow. The search view uses the same value.
        titleLayoutLayoutParams.leftMargin = dpToPx(24) + dpToPx(18) + dpToPx(18)
        titleLayout.layoutParams = titleLayoutLayoutParams
        createTvTitle()
        createTvSubTitle()
        topLayout.addView(titleLayout)
    }

    private fun createTopDivider() {
        topDivider = View(context)
        val dividerLayoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1))
        // Placed right under the header: its top margin equals the header height, and the content
        // layouts start one divider height lower.
        dividerLayoutParams.topMargin = actionBarHeight
        topDivider.layoutParams = dividerLayoutParams
        topDivider.setBackgroundResource(R.color.divider_color)
        addView(topDivider)
    }

    private fun createTopLayout() {
        topLayout = FrameLayout(context)
        // The header's height is fixed to actionBarHeight, and the title and subtitle each take
        // half of it.
        val topLayoutLayoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, actionBarHeight)
        topLayout.layoutParams = topLayoutLayoutParams
        createBackButton()
        createTitleLayout()
        createSearchView()
        addView(topLayout)
    }

    private fun createTvSubTitle() {
        tvSubTitle = TextView(context)
        // The subtitle fills the lower half: with actionBarHeight 112, its height is 56 at top
        // margin 56, directly beneath the title's 0–56 slot.
        val tvSubTitleLayoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight / 2)
        tvSubTitleLayoutParams.topMargin = actionBarHeight / 2
        tvSubTitle.layoutParams = tvSubTitleLayoutParams
        tvSubTitle.textSize = subTitleSize
        tvSubTitle.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        titleLayout.addView(tvSubTitle)
    }

    private fun createTvTitle() {
        tvTitle = TextView(context)
        val tvTitleLayoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight / 2)
        tvTitle.layoutParams = tvTitleLayoutParams
        tvTitle.textSize = titleSize
        // Bottom gravity pushes the title down against the subtitle, so the two lines read as one
        // block centred on the header's midline.
        tvTitle.gravity = Gravity.BOTTOM
        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvTitle.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        tvTitle.text = context.getString(R.string.add_members_text)
        titleLayout.addView(tvTitle)
    }

}
