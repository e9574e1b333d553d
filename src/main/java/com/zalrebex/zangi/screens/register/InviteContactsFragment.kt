/*
 * Lets the user pick device contacts for which isZangi() is false and send them an invitation
 * whose text is built from a deep link passed in the fragment arguments. onCreateView builds the
 * view, wires listeners in setupViews and starts LoadContactsTask, whose result fills allItems and
 * multiSelectArrayList; search text then narrows multiSelectArrayList out of allItems. Taps on the
 * vertical list, the number dialog and chip removals in the horizontal strip keep
 * ContactEntry.isSelected, selectedItems, selectedContacts and selectedCount in step. The floating
 * button runs ActionButtonClickAsync, which joins the chosen numbers, calls sendInvitation and
 * then finishes the host activity through LoginActivity.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.MultiSelectAdapter
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.utils.ContactsHelper
import com.zalrebex.zangi.items.ContactEntry
import com.zalrebex.zangi.screens.SearchToolbarFragment
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import com.zalrebex.zangi.utils.DialogUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference

class InviteContactsFragment : SearchToolbarFragment(),
    MultiSelectAdapter.MultiSelectListener {

    /**
     * Shows multiSelectArrayList, and its click listener receives positions into that same
     * filtered list.
     */
    private var verticalAdapter: ContactsAdapter2? = null
    private var horizontalAdapter: MultiSelectAdapter? = null
    private var horizontalLayoutManager: LinearLayoutManager? = null
    private lateinit var rootView: InviteContactsFragmentView
    /**
     * Backing list returned by statusBarHeight; LoadContactsTask reads it to re-mark entries that
     * were already selected.
     */
    private var selectedContacts: MutableList<ZangiContact>? = null
    /**
     * Entries shown as chips in the horizontal strip; the same list instance is handed to
     * MultiSelectAdapter.
     */
    private var selectedItems: MutableList<ContactEntry>? = null
    /**
     * Keyed by contact extId, holding the number picked in the dialog for a contact with several
     * numbers; picking again for the same contact overwrites the entry.
     */
    private val selectedNumbers: MutableMap<Long, String> = HashMap()
    /**
     * Drives whether the floating button is enabled after a choice in the number dialog.
     */
    private var selectedCount: Int = 0
    /**
     * Holds the latest ActionButtonClickAsync so that a new tap can cancel the previous run.
     */
    var task: AsyncTask<*, *, *>? = null
    /**
     * The currently filtered list; it stays null until contacts have loaded, so list taps before
     * then are ignored.
     */
    private var multiSelectArrayList: MutableList<ContactEntry>? = null
    private var deepLink:String? = null
    /**
     * The full unfiltered list, and the source for every search and for building the invite list.
     */
    private val allItems: MutableList<ContactEntry> = ArrayList()

    /**
     * The cast requires the host activity to be a LoginActivity.
     */
    private fun finishActivityWithResult() {
        if (activity != null) {
            (activity as LoginActivity).showScreen(LoginActivity.LoginScreenType.FINISH_ACTIVITY_WITH_RESULT)
        }
    }


    /**
     * Must run before loadContacts, because LoadContactsTask's result handling uses
     * verticalAdapter and selectedContacts.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        selectedContacts = ArrayList()
        selectedItems = ArrayList()
        verticalAdapter = ContactsAdapter2(activity)
        rootView.verticalRecyclerView.adapter = verticalAdapter
        // Hides the keyboard on any touch and returns false, so scrolling and item clicks still
        // reach the list.
        rootView.verticalRecyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                hideKeyboard(v)
                return false
            }
        })
        // Without a context horizontalAdapter stays null, and the strip is given a null adapter.
        context?.let { ctx ->
            horizontalAdapter = MultiSelectAdapter(ctx, selectedItems!!)
            // The fragment is passed weakly; its onItemSelected is called when a chip is removed.
            horizontalAdapter?.setListener(WeakReference(this))
        }
        rootView.horizontalRecyclerView.adapter = horizontalAdapter
        // Kept so that a newly added chip can be scrolled into view.
        horizontalLayoutManager = rootView.horizontalRecyclerView.layoutManager as LinearLayoutManager?

        verticalAdapter?.setOnItemClickListener(object :
            ContactsAdapter2.ContactCheckListener {
            @SuppressLint("SetTextI18n", "RestrictedApi")
            override fun onItemClick(
                view: CustomCheckBox,
                position: Int,
                contact: ZangiContact
            ) {
                // position indexes the filtered list: if a search leaves three entries, position 2
                // is the third of those, not the third contact overall.
                val filterItems = multiSelectArrayList ?: return
                val bean = filterItems[position]
                // An already selected contact takes the deselect branch no matter how many numbers
                // it has.
                if (!bean.isSelected && (bean.contact.numbers?.size ?: 0) > 1) {
                    // Contacts with several numbers pick the number to invite from a dialog
                    showNumberPicker(bean, rootView.floatingActionButton, view)
                } else if (bean.isSelected) {
                    // The strip is shown first and hidden again below if the last chip was
                    // removed.
                    showSelectionViews()
                    selectedItems?.let { items ->
                        if (items.contains(bean)) {
                            items.remove(bean)

                            // Example: one chip left, it is removed, size becomes 0, so the strip
                            // and the button are hidden.
                            if (selectedItems!!.size == 0) {
                                rootView.horizontalRecyclerView.visibility = View.GONE
                                rootView.floatingActionButton.visibility = View.GONE
                            } else {
                                horizontalAdapter?.updateItems(items)
                            }
                        }
                    }
                    view.isCheked = false
                    bean.isSelected = false
                    selectedCount--
                    statusBarHeight?.remove(bean.contact)
                } else {
                    showSelectionViews()
                    selectedItems?.add(bean)
                    selectedItems?.let {
                        if (selectedItems!!.size == 0) {
                            rootView.horizontalRecyclerView.visibility = View.GONE
                            rootView.floatingActionButton.visibility = View.GONE
                        } else {
                            horizontalAdapter?.updateItems(selectedItems!!)
                            horizontalAdapter?.notifyItemChanged(selectedItems!!.size - 1)
                            // Scrolls to the newest chip at index size - 1, with an offset of 2
                            // pixels.
                            horizontalLayoutManager?.scrollToPositionWithOffset(selectedItems!!.size - 1, 2)
                        }
                    }

                    view.isCheked = true
                    bean.isSelected = true
                    statusBarHeight?.add(bean.contact)
                    selectedCount++
                }
                // A full refresh redraws every checkbox from the entries' isSelected flags.
                verticalAdapter!!.notifyDataSetChanged()
            }
        })
        rootView.floatingActionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // cancel(false) does not interrupt a doInBackground that is already running; the
                // new task starts either way.
                if (task != null && task?.isCancelled == false) {
                    task?.cancel(false)
                }
                task = ActionButtonClickAsync(this@InviteContactsFragment)
                (task as ActionButtonClickAsync).executeOnExecutor(MainApplication.getExecutor())
            }
        })
    }

    /**
     * Builds the recipient list off the main thread and finishes the screen once it completes.
     */
    class ActionButtonClickAsync() : AsyncTask<Void, Boolean, Boolean>() {

        /**
         * Held weakly so the task does not keep the fragment alive; each use fetches the fragment
         * again and may get null.
         */
        private var parentRef: WeakReference<InviteContactsFragment>? = null

        constructor(parent: InviteContactsFragment) : this() {
            parentRef = WeakReference(parent)
        }

        override fun doInBackground(vararg params: Void): Boolean? {
            // Reads allItems rather than the filtered list, so selections hidden by the current
            // search are still invited.
            val filterItems = parentRef?.get()?.allItems ?: return false
            var inviteList = ""
            val filterItemsSize = filterItems.size
            for (i in 0 until filterItemsSize) {
                if (filterItems[i].isSelected) {
                    val contact =  filterItems[i].contact
                    // A contact with several numbers is only added if a number was chosen for it
                    // in the dialog.
                    if (contact.numbers != null && contact.numbers.size > 1) {
                        val number = parentRef?.get()?.selectedNumbers?.get(contact.extId)
                        if (number != null) {
                            // Example: picked numbers 111 and then 222 give "111;222".
                            inviteList += if (inviteList.isEmpty()) number else ";$number"
                        }
                    } else if (contact.numbers != null && contact.numbers.size == 1) {
                        // A contact with exactly one number needs no dialog, so its only number is
                        // used directly. Numbers are separated by ';', as an smsto address
                        // lists several recipients.
                        inviteList += if (inviteList.isEmpty()) contact.numbers[0].number else ";" + contact.numbers[0].number
                    }
                }
            }
            // The invitation is sent only when a deep link was supplied, but true is returned
            // either way, so the activity still finishes.
            val deepLink = parentRef?.get()?.deepLink
            if(deepLink != null){
                // The string resource receives the deep link through String.format.
                val smsText = MainApplication.getMainContext().getString(R.string.invitation_email_text_from_deep_link)
                val text = String.format(smsText, deepLink)
                parentRef?.get()?.sendInvitation(inviteList, text)
            }
            return true
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // The button is disabled while the task runs, which blocks repeated taps.
            parentRef?.get()?.rootView?.progress?.visibility = View.VISIBLE
            parentRef?.get()?.rootView?.floatingActionButton?.isEnabled = false
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            // On false the progress is hidden and the button enabled again, so the user can retry.
            if (aBoolean == true) {
                parentRef?.get()?.finishActivityWithResult()
            } else {
                parentRef?.get()?.rootView?.progress?.visibility = View.GONE
                parentRef?.get()?.rootView?.floatingActionButton?.isEnabled = true
            }
        }
    }

    /**
     * Loads phone contacts in the background and hands them to the fragment's lists and adapter.
     */
    class LoadContactsTask() : AsyncTask<Void, Void, List<ContactEntry>>() {

        private var parentRef: WeakReference<InviteContactsFragment>? = null

        constructor(parent: InviteContactsFragment) : this() {
            parentRef = WeakReference(parent)
        }

        override fun doInBackground(vararg params: Void): List<ContactEntry>? {
            // context is null if the fragment is gone by now.
            val context = parentRef?.get()?.context
            val items = ContactsHelper.getPhoneDisplayContacts(context, false)
            // Stays null if the helper returns null, and onPostExecute then returns early.
            var loaded: ArrayList<ContactEntry>? = null

            items?.let { contacts ->
                loaded = ArrayList()
                for (contact in contacts) {
                    val multiSelectListItem = ContactEntry()
                    multiSelectListItem.contact = contact
                    if (!multiSelectListItem.contact.isZangi()) {
                        loaded?.add(multiSelectListItem)
                        // Mark entries whose contact was already selected
                        parentRef?.get()?.statusBarHeight?.let { list ->
                            if (!list.isEmpty()) {
                                // For each added contact the whole loaded list is scanned once per
                                // selected contact, so the work grows with both sizes.
                                val listSize = list.size
                                for (i in 0 until listSize) {
                                    val filterItems = loaded!!
                                    val filterItemsSize = filterItems.size
                                    for (j in 0 until filterItemsSize) {
                                        // Matching by extId rather than by object means earlier
                                        // selections are still marked after a reload.
                                        if (list[i].extId == filterItems[j].contact.extId) {
                                            filterItems[j].isSelected = true
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
            return loaded
        }

        override fun onPreExecute() {
            super.onPreExecute()
            parentRef?.get()?.rootView?.progress?.visibility = View.VISIBLE
        }

        override fun onPostExecute(_multiSelectListItems: List<ContactEntry>?) {
            super.onPostExecute(_multiSelectListItems)
            // The progress is hidden before the fragment is checked, so it goes away even if the
            // reference is gone.
            parentRef?.get()?.rootView?.progress?.visibility = View.GONE
            val parent = parentRef?.get() ?: return
            // Copied so that clear and addAll on multiSelectArrayList leave allItems alone; both
            // lists still hold the same ContactEntry objects, so isSelected is shared.
            val loaded = _multiSelectListItems?.let { ArrayList(it) } ?: return
            parent.multiSelectArrayList = loaded
            parent.allItems.addAll(loaded)
            // The adapter is only updated while the fragment is attached to an activity.
            if (parent.activity != null) {
                parent.verticalAdapter?.setItems(loaded)
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showSelectionViews() {
        // Reveals the button and the chip strip when a selection changes.
        if (rootView.floatingActionButton.visibility == View.GONE) {
            rootView.floatingActionButton.visibility = View.VISIBLE
        }
        rootView.horizontalRecyclerView.visibility = View.VISIBLE
    }

    private fun loadContacts() {
        // This task is not stored in the task field, so the button's cancel logic does not reach
        // it.
        val task = LoadContactsTask(this@InviteContactsFragment)
        task.executeOnExecutor(MainApplication.getExecutor())
    }

    // Contacts currently selected for invitation
    val statusBarHeight: MutableList<ZangiContact>?
        get() = selectedContacts


    /**
     * deepLink stays null when the argument is missing, and in that case no invitation is sent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (arguments != null) {
            deepLink = arguments?.getString("deepLink")
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The superclass sets up toolBar and mainView; this screen's view is added inside
        // mainView, which is what gets returned.
        super.onCreateView(inflater, container, savedInstanceState)
        toolBar.title = getString(R.string.select_contact)
        searchEnabled = true

        // context!! throws if the fragment is not attached.
        rootView = InviteContactsFragmentView(context!!)
        mainView.addView(rootView)

        setupViews()
        loadContacts()
        return mainView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item != null) {
            val itemId = item.itemId
            // The home arrow is handled as a back press.
            if (itemId == android.R.id.home) {
                activity?.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSearchTextChanged(text: String) {
        filterContacts(text)
    }

    /**
     * An empty text restores the full list; otherwise an entry is kept when the text equals,
     * ignoring case, one of its number forms or its name.
     */
    private fun filterContacts(text: String?) {
        val tmp = ArrayList<ContactEntry>()
        if (!text.isNullOrEmpty()) {
            if (multiSelectArrayList != null) {
                // Each search starts from allItems, not from the previous result, so deleting
                // characters widens the list again.
                for (item in allItems) {
                    val contact = item.contact
                    // The name falls back from name to displayName to firstName joined with
                    // lastName.
                    var name = ""
                    if (contact?.name != null && contact.name.isNotEmpty()) {
                        name = contact.name
                    } else {
                        if (contact?.displayName != null && contact.displayName.isNotEmpty()) {
                            name = contact.displayName
                        } else {
                            name = contact?.firstName + contact?.lastName
                        }
                    }
                    val numbers = contact?.numbers
                    // The name check sits inside the loop over numbers, so a contact whose numbers
                    // are null never matches, not even by name.
                    if (numbers != null) {
                        for (number in numbers) {
                            // Example: the text 555 matches a number equal to 555 but not 5551234.
                            if (number.fullNumber != null && number.fullNumber.equals(text, true)) {
                                tmp.add(item)
                                break
                            }
                            if (number.number != null && number.number.equals(text, true)) {
                                tmp.add(item)
                                break
                            }
                            if (number.e164Number != null && number.e164Number.equals(
                                    text,
                                    true
                                )
                            ) {
                                tmp.add(item)
                                break
                            }
                            if (!name.isEmpty() && name.length >= text.length && name.equals(
                                    text,
                                    true
                                )
                            ) {
                                tmp.add(item)
                                break
                            }
                        }
                    }
                }
            }
            // clear plus addAll keeps the same list instance that the click listener reads by
            // position.
            multiSelectArrayList?.clear()
            multiSelectArrayList?.addAll(tmp)
        } else {
            // The list is refilled only when its size differs from allItems.
            if (multiSelectArrayList != null && multiSelectArrayList!!.size != allItems.size) {
                multiSelectArrayList?.clear()
                multiSelectArrayList?.addAll(allItems)
            }
        }
        multiSelectArrayList?.let {
            verticalAdapter?.setItems(it)
        }
    }

    /**
     * Called by MultiSelectAdapter with a position in selectedItems when a chip is removed.
     */
    @SuppressLint("RestrictedApi")
    override fun onItemSelected(position: Int) {
        val selectedItem = selectedItems?.get(position)
        selectedItem?.let { item ->
            selectedItems?.remove(item)
        }
        if (selectedItems != null) {
            if (selectedItems!!.size == 0) {
                rootView.horizontalRecyclerView.visibility = View.GONE
            } else {
                horizontalAdapter?.updateItems(selectedItems!!)
            }
        }
        // Clears the checkbox of the matching entry in the filtered list and redraws only that
        // row.
        multiSelectArrayList?.let {
            val filterItemsSize = it.size
            for (i in 0 until filterItemsSize) {
                val contact = multiSelectArrayList?.get(i)
                if (contact != null && contact == selectedItem) {
                    contact.isSelected = false
                    verticalAdapter?.notifyItemChanged(i)
                }
            }
        }
        if (selectedItems != null && selectedItems?.size == 0
            && rootView.floatingActionButton.visibility == View.VISIBLE) {
            rootView.floatingActionButton.visibility = View.GONE
        } else {
            rootView.floatingActionButton.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the contact's numbers in a dialog; the tapped index which is used to index
     * contact.numbers directly.
     */
    @SuppressLint("SetTextI18n", "RestrictedApi")
    private fun showNumberPicker(
        bean: ContactEntry,
        floatingActionButton: FloatingActionButton,
        checkedBox: CustomCheckBox
    ) {
        val builder = DialogUtils.createBuilder(context)
        builder.setTitle(R.string.choose_number)
        val adapter = AledtDialogAdapter(context, bean.contact, AledtDialogAdapter.ContactSelectionMode.ALL)
        adapter.setInvite(true)
        builder.setAdapter(adapter
        ) { dialog, which ->
            val numbers = bean.contact?.numbers
            val number = numbers?.get(which)?.number
            if (number != null) {
                // Stored before the selection is toggled, so ActionButtonClickAsync can look it up
                // by extId.
                selectedNumbers[bean.contact.extId] = number
                if (bean.isSelected) {
                    selectedItems?.let { items ->
                        if (items.contains(bean)) {
                            items.remove(bean)
                            if (selectedItems!!.size == 0) {
                                rootView.horizontalRecyclerView.visibility = View.GONE
                                floatingActionButton.visibility = View.GONE
                            } else {
                                horizontalAdapter?.updateItems(items)
                            }
                        }
                    }
                    checkedBox.isCheked = false
                    bean.isSelected = false
                    selectedCount--
                    statusBarHeight?.remove(bean.contact)
                } else {
                    // Selecting from the dialog shows the button and the strip and appends a chip,
                    // as a tap on a single-number contact does.
                    if (floatingActionButton.visibility == View.GONE) {
                        floatingActionButton.visibility = View.VISIBLE
                    }
                    rootView.horizontalRecyclerView.visibility = View.VISIBLE
                    selectedItems?.add(bean)
                    horizontalAdapter?.updateItems(selectedItems!!)
                    checkedBox.isCheked = true
                    bean.isSelected = true
                    statusBarHeight?.add(bean.contact)
                    selectedCount++
                }
                // The button can only be pressed while at least one contact counts as selected.
                if (selectedCount > 0) {
                    floatingActionButton.isClickable = true
                    floatingActionButton.isEnabled = true
                } else {
                    floatingActionButton.isClickable = false
                    floatingActionButton.isEnabled = false
                }
                verticalAdapter!!.notifyDataSetChanged()
            }
        }
        val alert = builder.create()
        alert.show()
        // The width is set after show(), and the window!! assertion throws if the dialog has no
        // window.
        alert.window!!.setLayout(DialogUtils.getDialogWidth(), LinearLayout.LayoutParams.WRAP_CONTENT)
    }
}
