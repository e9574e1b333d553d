/*
 * Builds a contact-sending screen in code: the contact's name, then a selectable list of its
 * numbers and emails, then a send button. onCreateView takes the contact that ContactsManager
 * holds and clears it there, drops entries that have no number, full number or email, and hands
 * the rest to a ContactNumberAdapter. On send, each entry picked in the adapter becomes a
 * ContactMessageInfo. The socket service then builds a contact message for ChatScreenManager's
 * current conversation, and the screen closes. setupViews must run before anything else touches
 * the view fields, which stay null until it creates them.
 */
package com.zalrebex.zangi.screens

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ContactNumberAdapter
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ContactEntry
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ContactsFragment : SearchToolbarFragment() {

    val canonicalName: String? = ContactsFragment::class.java.canonicalName

    private var infoTextView: TextView? = null
    private var nameEditText: EditText? = null
    private var numbersRecycler: RecyclerView? = null
    private var sendButton: FloatingActionButton? = null
    private lateinit var numbersAdapter: ContactNumberAdapter

    private var contactItem: ContactEntry? = null
    private var contact: ZangiContact? = null
    private var numbers: ArrayList<ContactNumber>? = null

    /**
     * Passed to the adapter, and set from the layout direction: true under RTL.
     */
    private var showFullNumbers: Boolean = false

    /**
     * Adds four children to mainView, each placed by RelativeLayout rules on the id of the one
     * before: info text below appBar, name below the info text, list below the name, and the
     * button pinned bottom-right. Each id is set before a later rule points at it.
     */
    private fun setupViews() {
        infoTextView = TextView(context)
        infoTextView!!.id = R.id.send_contact_info_tv
        val infoParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        infoParams.addRule(RelativeLayout.BELOW, appBar.id)
        infoTextView!!.layoutParams = infoParams
        infoTextView!!.setPadding(25.dpToPx(), 25.dpToPx(), 25.dpToPx(), 12.dpToPx())
        infoTextView!!.text = context?.resources?.getString(R.string.sc_send_contact_info_text)
        infoTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        infoTextView!!.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black_for_send_contact))
        mainView.addView(infoTextView)

        nameEditText = EditText(context)
        nameEditText!!.id = R.id.send_contact_edit_text
        // The name is shown but cannot be edited; onCreateView later fills it with the contact's
        // display name.
        nameEditText!!.isEnabled = false
        nameEditText!!.isClickable = false
        val nameParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        nameParams.addRule(RelativeLayout.CENTER_VERTICAL)
        nameParams.addRule(RelativeLayout.BELOW, infoTextView!!.id)
        nameParams.setMargins(69.dpToPx(), 0, 21.dpToPx(), 0)
        nameEditText!!.layoutParams = nameParams
        nameEditText!!.gravity = Gravity.BOTTOM
        nameEditText!!.setText(androidx.appcompat.R.string.abc_action_bar_home_description)
        nameEditText!!.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black))
        nameEditText!!.isPressed = true
        nameEditText!!.setSelection(nameEditText!!.text.length)
        mainView.addView(nameEditText)

        // The list view is created only when a context exists, so the calls after it use safe
        // calls.
        context?.let { numbersRecycler = RecyclerView(it) }
        numbersRecycler?.id = R.id.send_contact_recycle_view
        val recycleParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        recycleParams.addRule(RelativeLayout.BELOW, nameEditText!!.id)
        numbersRecycler?.setPadding(0, 28.dpToPx(), 21.dpToPx(), 0)
        numbersRecycler?.layoutParams = recycleParams
        mainView.addView(numbersRecycler)

        sendButton = FloatingActionButton(requireContext())
        sendButton!!.id = R.id.send_contact_floating_btn
        val sendParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        sendParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        sendParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        // These margins are raw pixels, not run through dpToPx like the other sizes in this
        // method.
        sendParams.setMargins(0, 0, 50, 50)
        sendButton!!.layoutParams = sendParams
        sendButton!!.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!,
            R.color.app_main_color))
        sendButton!!.setImageResource(R.drawable.ic_send_button)
        sendButton!!.scaleType = ImageView.ScaleType.CENTER_CROP
        mainView.addView(sendButton)
    }

    /**
     * Keeps an entry if at least one of number, fullNumber or email is non-empty; a null list
     * gives an empty one. Example: number "", fullNumber null and email "a@b" is kept, while all
     * three empty or null is dropped.
     */
    private fun filterValidNumbers(numbers: ArrayList<ContactNumber>?): ArrayList<ContactNumber> {
        val numberList = ArrayList<ContactNumber>()

        if (numbers == null) return numberList

        for (number in numbers) {
            if (!TextUtils.isEmpty(number.number) || !TextUtils.isEmpty(number.fullNumber) || !TextUtils.isEmpty(number.email)) {
                numberList.add(number)
            }
        }

        return numberList
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Runs before setupViews, which reads appBar and mainView from the base class.
        super.onCreateView(inflater, container, savedInstanceState)
        toolBar.title = getString(R.string.info_title)
        swipeEnabled = true

        setupViews()
        showFullNumbers = LayoutDirectionManager.isRtl

        // The contact is passed in through ContactsManager; both slots are cleared after reading
        // so a later open of this screen does not pick up the same contact.
        contactItem = ContactsManager.getCurrentItem()
        contact = ContactsManager.getCurrentContact()
        ContactsManager.setCurrentItem(null)
        ContactsManager.setCurrentContact(null)

        // The cast expects the contact's numbers to be an ArrayList or null; with no contact the
        // list comes out empty.
        numbers = filterValidNumbers(contact?.numbers as ArrayList<ContactNumber>?)

        // When only a contact was passed in, it is wrapped in a fresh ContactEntry so that the
        // name lookup below works either way.
        if (contactItem == null) {
            contactItem = ContactEntry()
            contactItem!!.contact = contact
        }
        nameEditText?.setText(contactItem?.contact?.displayName)
        numbersRecycler?.layoutManager = LinearLayoutManager(activity)
        numbersRecycler?.visibility = View.VISIBLE
        // The adapter records the user's picks in selectedMap, which the send handler reads.
        numbersAdapter = ContactNumberAdapter(context, numbers, showFullNumbers)
        numbersRecycler?.adapter = numbersAdapter

        sendButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // An empty name stops the send before any message is built.
                val contactName = nameEditText?.text.toString()
                if (contactName.isEmpty()) return
                val selectedContactList: ArrayList<ContactMessageInfo> = ArrayList()
                val data = numbersAdapter.selectedMap
                val list = data?.keys?.iterator()
                if (list != null) {
                    // Null fields of each picked entry are written back as empty strings, and a
                    // missing label becomes the mobile title. This changes the adapter's own
                    // ContactNumber objects, not copies; the elvis operators below only satisfy
                    // the types.
                    for (it in list) {
                        if (it.fullNumber == null) {
                            it.fullNumber = ""
                        }
                        if (it.number == null) {
                            it.number = ""
                        }
                        if (it.email == null) {
                            it.email = ""
                        }
                        if (it.label == null) {
                            it.label = MainApplication.getMainContext().getString(R.string.title_mobile)
                        }

                        val contactMessageInfo =
                                ContactMessageInfo(it.fullNumber ?: "", it.number ?: "", it.email ?: "", it.label ?: "", it.isInternal)
                        selectedContactList.add(contactMessageInfo)
                    }
                }
                // No message is built when nothing is selected.
                if (selectedContactList.isEmpty()) {
                    return
                }
                // A send needs an open conversation; without one the tap does nothing and the
                // screen stays.
                if (ChatScreenManager.currentConversation != null) {
                    var replyMsg = ChatScreenManager.currentMessage
                    // Any pending reply message goes along. When a message comes back, it is added
                    // to the open conversation screen.
                    engine.socketService.createContactMessage(
                        ChatScreenManager.currentConversation!!
                            .conversationJid, null, selectedContactList, contactName,
                        ChatScreenManager.currentConversation!!.isGroup, replyMsg
                    )?.let { ChatScreenManager.conversationScreenRef?.get()?.addMessage(it, true) }
                    // The reply is cleared so the next message does not reuse it.
                    ChatScreenManager.currentMessage = null
                    val manager = activity!!.supportFragmentManager
                    val ft = manager.beginTransaction()
                    ft.remove(MultiSelectContactsFragment())
                    ft.commit()
                    // After sending, the back stack is popped and this screen is closed.
                    manager.popBackStack()
                    closeScreen()
                }
            }
        })

        return mainView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
