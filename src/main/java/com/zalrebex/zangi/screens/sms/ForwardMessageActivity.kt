/*
 * Hosts a MessageForwardFragment that either forwards a message or picks a contact for a balance
 * transfer, depending on the "TYP" intent extra. onCreate configures the fragment from intent
 * extras, sets the toolbar title and commits the fragment as the root screen. The options menu
 * adds a search action whose text is passed to the fragment's filterItems on every change. When
 * the fragment asks for a replacement through replaceFragment, the activity retitles the bar and
 * pushes the new fragment onto the back stack, and onBackPressed then decides between popping it
 * and finishing.
 */
package com.zalrebex.zangi.screens.sms

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.settings.transfer.ConfirmTransferFragment

class ForwardMessageActivity : AppModeNotifierActivity(), MessageForwardFragment.ReplaceFragmentListener {
    private val TAG = ForwardMessageActivity::class.java.canonicalName

    private lateinit var fragment: MessageForwardFragment
    var searchItem: MenuItem? = null
    var searchView: SearchView? = null
    var myMenu: Menu? = null
    var searchTextView: SearchView.SearchAutoComplete? = null
    var linearLayout: LinearLayout? = null

    private enum class MenuId {
        SEARCH_MENU_ID
    }

    /**
     * The root fragment is committed without a back stack entry, so after one replaceFr the entry
     * count is 1. At that point only the ConfirmTransferFragment check lets default handling pop
     * back. With no such fragment and at most one entry, the activity finishes.
     */
    override fun onBackPressed() {
        val fmManager = supportFragmentManager
        if (fmManager.fragments.size > 0 && fmManager.fragments[0] is ConfirmTransferFragment) {
            super.onBackPressed()
        } else if (supportFragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.info(TAG, "aaaaaaaaa oncreate")
        setContentView(R.layout.base_fragment_activity)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val toolbarShadow = findViewById<View>(R.id.toolbar_shadow)
            toolbarShadow?.visibility = View.GONE
        }

        val intent = intent
        // When the extra is missing, typ is -1. Only the value 1 selects TRANSFER mode and the
        // select_contact default title.
        val typ = intent?.getIntExtra("TYP", -1)
        val balanceForTransfer = intent?.getStringExtra("balanceForTransfer")
        val currencyCode = intent?.getStringExtra("currencyCode")

        // The fragment is assigned before onCreateOptionsMenu's query listener can touch the
        // lateinit field. Setting replaceListener lets the fragment call back into
        // replaceFragment.
        fragment = Fragment.instantiate(this, MessageForwardFragment::class.java.canonicalName) as MessageForwardFragment
        fragment.replaceListener = this
        // An empty balance string leaves currentNumber unchanged.
        if (balanceForTransfer != null && !balanceForTransfer.isEmpty()) {
            fragment.currentNumber = balanceForTransfer
        }
        if (currencyCode != null) {
            fragment.messageInfo = currencyCode
        }
        if (typ != null && typ == 1) {
            fragment.forwardMode = MessageForwardFragment.ForwardMode.TRANSFER
        } else {
            fragment.forwardMode = MessageForwardFragment.ForwardMode.FORWARD
        }
        // The cast throws if the layout has no Toolbar. setSupportActionBar must run before the
        // supportActionBar!! calls, which would otherwise throw on null.
        val mToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(mToolbar)

        supportActionBar!!.setHideOnContentScrollEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        if (intent != null) {
            if (typ != null && typ == 1) {
                // The title extra carries a string resource id, and the resource named here is
                // used when the extra is absent.
                supportActionBar!!.setTitle(intent.getIntExtra(AppConstants.forwardMessageTitleKey, R.string.select_contact))
            } else {
                supportActionBar!!.setTitle(intent.getIntExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title))
            }
        }

        // replace is used without addToBackStack, so this fragment is the root and back from it
        // finishes the activity.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.main_layout_general, fragment, TAG)
        transaction.commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        myMenu = menu
        if (menu != null) {
            // The item id is the enum ordinal, 0, which onOptionsItemSelected compares against.
            val searchMenu = menu.add(android.view.Menu.NONE, MenuId.SEARCH_MENU_ID.ordinal, Menu.NONE, getString(R.string.search))
            searchMenu?.setIcon(R.drawable.search_button)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        }
        // Get the SearchView and set the searchable configuration
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager?
        searchItem = menu?.getItem(MenuId.SEARCH_MENU_ID.ordinal)
        // A new SearchView is attached each time the menu is created.
        searchItem?.actionView = SearchView(this)
        val searchView = (searchItem?.actionView as SearchView?)!!
        // Integer.MAX_VALUE lets the expanded search field take the full toolbar width.
        searchView.maxWidth = Integer.MAX_VALUE
        searchTextView = searchView.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)
        linearLayout = searchView.findViewById<LinearLayout>(androidx.appcompat.R.id.search_edit_frame)

        if (linearLayout != null) {
            val layoutParams = linearLayout!!.layoutParams as LinearLayout.LayoutParams
            // Horizontal margins are zeroed while vertical ones are kept, and the same params
            // object is then applied to the text field.
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin)
            searchTextView?.layoutParams = layoutParams
        }

        val searchPlate = searchView.findViewById<View>(R.id.search_plate)
        searchPlate?.setBackgroundColor(Color.TRANSPARENT)

        searchTextView?.setPadding(0, searchTextView!!.paddingTop, 0, searchTextView!!.paddingBottom)
        searchTextView?.setTextColor(ContextCompat.getColor(this, R.color.color_white))
        searchTextView?.setHintTextColor(ContextCompat.getColor(this, R.color.search_view_text_color))
        searchTextView?.setHint(R.string.search)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // Each keystroke refilters the fragment's list. Returning false leaves the default
            // SearchView behaviour in place.
            override fun onQueryTextChange(newText: String): Boolean {
                fragment.filterItems(newText)

                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        }
        val searchClose = searchView.findViewById<ImageView>(R.id.search_close_btn)
        searchClose?.setColorFilter(ContextCompat.getColor(this, R.color.color_white))
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow goes through onBackPressed, so it follows the same pop-or-finish rules.
        // Every item reports true, including the search item, whose expansion comes from its
        // collapse action view.
        val id = item?.itemId
        if (id != null && id == android.R.id.home) {
            onBackPressed()
        } else if (id != null && id == MenuId.SEARCH_MENU_ID.ordinal) {
        } else if (id != null && id == R.id.confirm) {
            fragment.startSelectedConversation()
        }
        return true
    }

    /**
     * The fragment is added to the back stack under TAG, so a back press pops it and restores the
     * previous fragment.
     */
    fun replaceFr(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.main_layout_general, fragment, TAG)
        transaction.addToBackStack(TAG)
        transaction.commit()
    }

    override fun replaceFragment(fragment: Fragment) {
        // The title reads the same extra key but falls back to confirm_transfer_title.
        supportActionBar!!.setTitle(intent.getIntExtra(AppConstants.forwardMessageTitleKey, R.string.confirm_transfer_title))
        replaceFr(fragment)
    }
}
