package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.adapter.InfoNumberAdapter.InfoNumberClickListener
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.calls.CallUtils
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.CallType
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.AppState
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback
import com.zalrebex.zangi.screens.sms.VisibilityListener2
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference
import org.jsoup.helper.StringUtil

class ContactInfoFragmentView : BaseCallScreenFragment(), ContactInfoCallback,
        InfoNumberClickListener, AlertScreen.AlertScreenDelegate, LastActivityListener,
        EnterIdNumberView.EnterIdNumberDelegate {

    private var headerView: View? = null
    private var avatarDivider: View? = null
    private var favoriteDivider: View? = null

    private var scrollView: NestedScrollView? = null
    private var titleView: SimpleTextView? = null
    private var numberView: SimpleTextView? = null
    private var titleView2: TextView? = null

    private var numberInputView: EnterIdNumberView? = null
    private var headerView2: View? = null

    private var firstItemLayout: LinearLayout? = null
    private var favoriteLayout: LinearLayout? = null

    private var allowEdit = true

    private var contact: ZangiContact? = null
    private var recentContact: RecentConversation? = null
    private var contactInfo: ContactDetails? = null
    private var extraNameValues: ArrayList<Pair<String, String>>? = null
    private var recentItems2: ArrayList<RecentCall>? = null
    private var bottomOffset: Int? = null
    private var broadcastReceiver: BroadcastReceiver? = null

    private var optionsMenu: Menu? = null

    companion object {
        private var instance: WeakReference<ContactInfoFragmentView>? = null
    }

    private fun callFreeVideo() {
        // The video call proceeds only if calls could be enabled.
        if (!CallUtils.setCallsEnabled(true)) {
            return
        }

        val actionItem = resources.getText(R.string.video_call) as String
        handleContactNumbers(ContactAction.FREE_VIDEO_CALL, actionItem)
    }

    private fun refreshOptionsMenu() {
        val zangiContact = contact
        val extId = zangiContact?.extId
        // A contact without a valid ext id is not saved yet: offer "add" instead of edit and favorite
        if (zangiContact != null && (extId == null || extId < 0)) {
            optionsMenu?.findItem(R.id.favorite_button)?.setVisible(false)
            optionsMenu?.findItem(R.id.recent_add_contact_button)?.setVisible(true)
            optionsMenu?.findItem(R.id.edit_contact_button)?.setVisible(false)
            optionsMenu?.findItem(R.id.favorite_button)?.setVisible(false)
            return
        }
        // A saved contact shows edit; the favorite item appears only when the contact is already a
        // favorite.
        if (getContact() != null) {
            optionsMenu?.findItem(R.id.favorite_button)?.setVisible(getContact()?.isFavorite ?: false)
            optionsMenu?.findItem(R.id.recent_add_contact_button)?.setVisible(false)
            optionsMenu?.findItem(R.id.edit_contact_button)?.setVisible(true)
            return
        }
        // With no contact at all, fall back to offering "add contact".
        optionsMenu?.findItem(R.id.favorite_button)?.setVisible(false)
        optionsMenu?.findItem(R.id.recent_add_contact_button)?.setVisible(true)
        optionsMenu?.findItem(R.id.edit_contact_button)?.setVisible(false)
    }

    private fun showCallOutOptions() {
        // Editing is turned off before the picker is built, and the adapter below receives this
        // flag, so the sheet opens read-only.
        this.allowEdit = false
        var tmpContact = contact
        // Without a loaded contact, a temporary one is built from contactInfo so the bottom sheet
        // still has numbers to show; if both are missing there is nothing to offer.
        if (tmpContact == null || extraNameValues == null) {
            if (contactInfo == null) {
                return
            }
            tmpContact = ZangiContact()
            tmpContact.numbers = contactInfo!!.numbers
            tmpContact.extId = contactInfo!!.contactId
            tmpContact.name = contactInfo!!.lookupKey
        }

        // An empty or null extraNameValues ends here without calling; exactly one entry dials
        // directly, more than one opens the number picker.
        if (extraNameValues == null || extraNameValues!!.isEmpty()) {
            return
        } else if (extraNameValues!!.size == 1) {
            val displayType = extraNameValues?.get(0)?.first
            val displayValue = extraNameValues?.get(0)?.second
            CallUtils.callWithCallback(activity, displayType, displayValue, object : VisibilityListener2 {
                override fun onResult(visible: Boolean) {
                    if (visible) {
                        val layout = headerLayout
                        if (layout != null) {
                            // The block row is relabelled only when the call helper reports the
                            // row should be visible and the header layout exists.
                            setRowText(layout, R.string.block_contact)
                        }
                    }
                }
            })
            return
        } else {
            val adapter = NumbersBottomSheetAdapter(activity, tmpContact, NumbersBottomSheetAdapter.SheetFilter.ALL, allowEdit, true)
            val actionItem = resources.getText(R.string.call_out) as String
            showNumbersBottomSheet(ContactAction.CALL_OUT, actionItem, adapter)
        }
    }

    private fun filterRecentCalls() {
        val recentConversation = recentContact
        if (recentConversation == null) {
           return
        }
        // The list is rebuilt from scratch on each call, so repeated filtering does not duplicate
        // entries; if recentItems2 is null nothing is collected.
        recentItems2?.clear()
        for (item in recentConversation.items) {
            // A logged outgoing call with a zero start time was never connected, so it is
            // relabelled CANCELED in place; the change persists on the shared RecentCall objects,
            // not only in this filtered list.
            if (item.startTime == 0L && item.type === CallType.OUTGOING) {
                item.type = CallType.CANCELED
            }
            when {
                // Only these six call types are kept; any other type falls through the empty
                // branch and is dropped.
                item.type === CallType.OUTGOING || item.type === CallType.CANCELED || item.type === CallType.CALL_OUT -> recentItems2?.add(item)
                item.type === CallType.INCOMING || item.type === CallType.MISSED || item.type === CallType.CALLBACK -> recentItems2?.add(item)
                else -> {
                }
            }
        }
    }

    private fun loadContactDetails() {
        val listener = contactInfo
        var inCache = false
        val found = AppState.findContactByNumber(listener?.thumbnailUri, listener?.displayName)
        if (found != null) {
            inCache = true
        }

        updateVisibility(inCache)
        var hasInternalNumber = false
        if (listener?.numbers != null) {
            for (number in listener?.numbers!!) {
                if (number.isInternal) {
                    hasInternalNumber = true
                }
            }
        }
        val clearedNumber = PhoneUtils.toNumberWithoutPlus(listener?.thumbnailUri, PhoneUtils.getArmenianZipCode(), false)
        var phoneNumber = Engine.getInstance().transportService.findContactNumber(clearedNumber)
        // A number that is unknown or not internal is imported so later lookups can resolve it.
        if (phoneNumber == null || !phoneNumber.isInternal) {
            importUnknownNumber(clearedNumber)
        }

        // The found number is given the raw thumbnailUri value, not the cleared form used for
        // lookup.
        phoneNumber?.number = listener?.thumbnailUri
        var profile = Engine.getInstance().locationService.getProfile(listener?.thumbnailUri)
        if (profile != null) {
            listener?.alias = profile.firstName
        }
        if (listener?.numbers != null) {
            var title = listener?.photoUri ?: ""

            if (!TextUtils.isEmpty(title)) {
                titleView?.setText(title)
            }

            val contact = ZangiContact()
            contact.numbers = listener?.numbers
            avatarDivider?.let { show(it) }

            addInternalNumbers(listener?.numbers)
            applyContact(contact)
        }

        // When any number is internal, the first item and the header are hidden, so internal
        // contacts never show those rows.
        setInternalVisible(hasInternalNumber)
        if (hasInternalNumber) {
            firstItemLayout?.let { hide(it) }
            headerView?.let { hide(it) }
        }
    }

    private fun loadRecentContact() {
        val conversation = recentContact
        if (conversation == null) {
            return
        }
        // A fresh contact is built on every load, so fields from a previous conversation never
        // carry over.
        contact = ZangiContact()
        val clearedNumber = PhoneUtils.toNumberWithoutPlus(conversation.jid, PhoneUtils.getArmenianZipCode(), false)
        var phoneNumber = Engine.getInstance().transportService.findContactNumber(clearedNumber)
        if (phoneNumber == null || !phoneNumber.isInternal) {
            importUnknownNumber(clearedNumber)
        }

        // With no stored number, a placeholder labelled as mobile is created so the contact always
        // has one number to show.
        if (phoneNumber == null) {
            phoneNumber = ContactNumber()
            phoneNumber.label = getString(R.string.title_mobile)
        }
        phoneNumber.number = conversation.jid
        phoneNumber.email = conversation.lastText
        var profile = Engine.getInstance().locationService.getProfile(conversation.jid)
        // The title starts as the jid, and uses the last text only when it is present and push is
        // enabled.
        var title: String? = if (TextUtils.isEmpty(conversation.lastText) || !AppConstants.pushEnabled) conversation.jid else conversation.lastText
        if (profile != null) {
            contact?.firstName = profile.firstName
            contact?.lastName = profile.lastName
        }

        // A cached contact overrides the profile names; without one, extId -1 marks the contact as
        // unsaved, which refreshOptionsMenu checks.
        val cache = Engine.getInstance().contactService.contactsCache
        val contactModel = cache.findContactByNumber(clearedNumber, phoneNumber.email)
        if (contactModel != null) {
            contact?.firstName = contactModel.firstName
            contact?.lastName = contactModel.lastName
            contact?.extId = contactModel.extId
        } else {
            contact?.extId = -1L
        }

        // Title priority: "first last", else whichever part exists, else the earlier fallback.
        if (!TextUtils.isEmpty(contact?.firstName)) {
            title = contact?.firstName
        }
        if (!TextUtils.isEmpty(contact?.lastName)) {
            if (!TextUtils.isEmpty(contact?.firstName)) {
                title = "${contact?.firstName} ${contact?.lastName}"
            } else {
                title = contact?.lastName
            }
        }
        contact?.ppUriSuffix = clearedNumber
        contact?.displayNumber = title
        // An empty title leaves an existing name alone and falls back to the jid only when the
        // name is empty too.
        if (!TextUtils.isEmpty(title)) {
            contact?.name = title
        } else if (TextUtils.isEmpty(contact?.name)) {
            contact?.name = conversation.jid
        }

        // A purely numeric title (for example "+37400" becomes "37400") is replaced by the last
        // text when the profile has no display name and push is enabled.
        if (!TextUtils.isEmpty(conversation.lastText) && conversation.lastText != "" && StringUtil.isNumeric(title?.replace("+", ""))) {
            val displayName = profile?.displayName
            if (TextUtils.isEmpty(displayName) && AppConstants.pushEnabled) {
                title = conversation.lastText
            }
        }
        titleView?.setText(title)

        // The favorite row is shown only for a saved contact that is not yet a favorite.
        if (contactModel != null && !contactModel.isFavorite) {
            favoriteLayout?.let { show(it) }
            favoriteDivider?.let { show(it) }
        } else {
            favoriteLayout?.let { hide(it) }
            favoriteDivider?.let { hide(it) }
        }

        // Separate lists are used for the contact and for addInternalNumbers, so each owns its own
        // list even though both hold the same number object.
        val contactNumbers = ArrayList<ContactNumber>()
        contactNumbers.add(phoneNumber)
        contact?.setNumbers(contactNumbers)
        val numbers = ArrayList<ContactNumber>()
        numbers.add(phoneNumber)
        addInternalNumbers(numbers)
        avatarDivider?.let { show(it) }
    }
}
