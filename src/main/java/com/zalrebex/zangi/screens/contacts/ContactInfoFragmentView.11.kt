package com.zalrebex.zangi.screens.contacts

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.RegistrationStatus
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.CallSettings
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class ContactInfoFragmentView : BaseCallScreenFragment(), ContactInfoCallback,
    InfoNumberAdapter.InfoNumberClickListener, AlertScreen.AlertScreenDelegate,
    LastActivityListener, EnterIdNumberView.EnterIdNumberDelegate {

    private var infoDivider: View? = null
    private var conversation: Conversation? = null
    private var numbersDivider: View? = null
    private var deleteDivider: View? = null
    private var numbersLayout: LinearLayout? = null
    private var enterIdNumberView: EnterIdNumberView? = null
    private var blockLayout: LinearLayout? = null
    private var createGroupLayout: LinearLayout? = null
    private var contactBitmap: Bitmap? = null
    private var addContactFlag = false
    private var recentInfoAdapter: RecentInfoAdapter? = null
    private var contactAdapter: InfoNumberAdapter? = null
    private var listView: ListView? = null
    private var rootLayout: RelativeLayout? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var recentItems2: ArrayList<RecentCall>? = null
    private var nameTextView: SimpleTextView? = null
    private var titleView2: TextView? = null
    private var hasContactFlag = false
    private var headerView2: View? = null
    private val className = ContactInfoFragmentView::class.java.canonicalName
    private var isVisibleFlag = true
    private var zangiContact: ZangiContact? = null
    private var recentContact: RecentConversation? = null
    private var conversation2: Conversation? = null
    private var isBlockedFlag = false
    private var contactInfo: ContactDetails? = null
    private var avatarBitmap: Bitmap? = null

    override fun onContactChanged(
        contact: ZangiContact?,
        contactDetails: ContactDetails?,
        recentConversation: RecentConversation?,
        recentConversations: List<RecentConversation>?,
        loadAvatar: Boolean
    ) {
        // Leaves early only when the fragment has no activity and is not added; if just one of the
        // two holds, the update still runs.
        if (activity == null && !isAdded) return
        if (!hasContactFlag) return

        // With nothing to show at all, the fields below keep their previous values instead of
        // being cleared to null.
        if (contact == null && contactDetails == null && recentConversation == null) return

        zangiContact = contact
        recentContact = recentConversation
        contactInfo = contactDetails

        // The options menu is refreshed once after a registration event sets this flag, then the
        // flag is cleared so later updates skip it.
        if (addContactFlag) {
            refreshOptionsMenu()
            addContactFlag = false
        }

        when {
            // No contact, but a recent entry
            zangiContact == null && recentContact != null -> {
                loadRecentContact()
                refreshContactDetails()
            }

            // No contact, but cached details
            zangiContact == null && contactDetails != null -> {
                loadContactDetails()
            }

            // Contact without numbers, filled from the recent entry
            zangiContact != null && zangiContact!!.numbers?.size == 0 && recentContact != null -> {
                loadRecentContact()
                refreshContactDetails()
            }

            else -> {
                refreshContactDetails()
            }
        }

        // The recent-call list is shown only while isBlockedFlag is set; otherwise the list, its
        // header and its title are all hidden.
        if (isBlockedFlag) {
            filterRecentCalls()
            recentInfoAdapter?.update(recentItems2)

            // An empty or null filtered list hides the section. A non-empty list without a recent
            // entry leaves visibility unchanged, because there is no timestamp for the title.
            if (recentItems2.isNullOrEmpty()) {
                titleView2?.hide()
                headerView2?.hide()
                listView?.hide()
            } else if (recentContact != null) {
                titleView2?.show()
                headerView2?.show()
                listView?.show()
                titleView2?.text = DateTimeUtils.formatDate(recentContact!!.timestamp)
            }
        } else {
            listView?.hide()
            headerView2?.hide()
            titleView2?.hide()
        }

        syncNumbersToService()

        // An explicitly set conversation2 takes priority; otherwise the conversation is looked up
        // by the normalized number of the recent entry, and stays null when that number is empty.
        conversation = conversation2 ?: run {
            if (!TextUtils.isEmpty(PhoneUtils.normalizeNumber(recentContact?.number))) {
                ZangiEngine.getInstance().transportService.findConversationByJid(PhoneUtils.normalizeNumber(recentContact?.number) ?: "")
            } else null
        }

        if (conversation != null) {
            val loader = Ref.ObjectRef<Conversation>()
            // Loads the conversation on a separate thread so this main-thread update does not wait
            // for it.
            Thread(ConversationLoaderRunnable(this, loader, conversation!!)).start()

            val findContact = ContactsManager.findContactByNumber(conversation!!.getConversationJid())
            if (findContact != null) {
                val itemsList = ArrayList<InfoNumberItemSource>()
                for (number in findContact.numbers) {
                    val zangi = number.isInternal
                    // A number is marked when its full form equals the conversation JID, so only
                    // the number this conversation belongs to is flagged.
                    val isBlocked = number.getFullNumber() == conversation!!.getConversationJid()
                    // Last-activity text is shown per number only when the contact has more than
                    // one; with a single number it is left empty.
                    val activity = if (findContact.numbers.size > 1) getLastActivityText(number) else ""
                    // Entries with neither a number nor an email are skipped, so the adapter may
                    // get fewer rows than the contact has numbers.
                    if (!number.getNumber().isNullOrEmpty() || !number.email.isNullOrEmpty()) {
                        itemsList.add(
                            InfoNumberItemSource(
                                number.getNumber(), number.email, number.label, activity, zangi,
                                number.isFavorite, number, isBlocked, number.isIdNumber
                            )
                        )
                    }
                }
                contactAdapter?.setItems(itemsList)
            } else {
                val contactNumber = if (conversation2 != null) conversation2!!.contactNumber
                    else ZangiEngine.getInstance().transportService.findContactNumberByJid(conversation!!.getConversationJid())

                if (contactNumber == null) {
                    // When no contact number is known, one row is built from the raw JID with a
                    // "+" prefix, flagged as internal and not favorite.
                    contactAdapter?.setItem(
                        InfoNumberItemSource("+${conversation!!.getConversationJid()}", conversation!!.getDisplayEmail(), null, null, true, false, null, true, false)
                    )
                } else {
                    val zangi = contactNumber.isInternal
                    // A missing email is filled from the conversation's display email first, then
                    // from the recent entry. Otherwise it becomes "", so the stored contact number
                    // never keeps a null email after this point.
                    if (TextUtils.isEmpty(contactNumber.email)) {
                        contactNumber.email = if (!TextUtils.isEmpty(conversation!!.getDisplayEmail())) conversation!!.getDisplayEmail()
                        else if (recentContact != null && !TextUtils.isEmpty(recentContact!!.email)) recentContact!!.email
                        else ""
                    }
                    contactAdapter?.setItem(
                        InfoNumberItemSource("+${conversation!!.getConversationJid()}", contactNumber.email, contactNumber.label, getLastActivityText(contactNumber), zangi, contactNumber.isFavorite, contactNumber, true, contactNumber.isIdNumber)
                    )
                }
            }
            // Block and delete controls only make sense when a conversation exists, so they are
            // shown or hidden together with it.
            blockLayout?.show()
            deleteDivider?.show()
        } else {
            blockLayout?.hide()
            deleteDivider?.hide()
        }

        // An extId of -1 sends the contact to the second branch, where the avatar comes only from
        // the recent entry or the cached details. A null extId takes this first branch.
        if (zangiContact != null && (zangiContact!!.extId == null || zangiContact!!.extId != -1L.toLong())) {
            if (loadAvatar) {
                Thread {
                    val context = getContext() ?: return@Thread
                    // zangiContact is read again on the worker thread, because it may have changed
                    // since the branch was chosen.
                    if (zangiContact == null || zangiContact?.extId == -1L.toLong()) {
                        if (recentContact != null) {
                            val result = ContactsManager.resolveAvatar(recentContact, avatarWidth, avatarHeight, context)
                            avatarBitmap = result.first
                            isVisibleFlag = result.second ?: false
                        } else if (contactDetails != null) {
                            val result = ContactsManager.resolveAvatar(contactDetails, avatarWidth, avatarHeight, context)
                            avatarBitmap = result.first
                            isVisibleFlag = result.second ?: false
                        }
                    } else {
                        val result = ContactsManager.resolveAvatar(zangiContact, avatarWidth, avatarHeight, context)
                        avatarBitmap = result.first
                        isVisibleFlag = result.second ?: false
                    }
                    // The bitmap is resolved off the main thread, and the view is updated by
                    // posting back to the main looper.
                    Handler(Looper.getMainLooper()).post { setAvatarBitmap(isVisibleFlag, avatarBitmap) }
                }.start()
            } else {
                // Without a reload, the avatar and visibility flag from the previous load are
                // reapplied.
                setAvatarBitmap(isVisibleFlag, avatarBitmap)
            }
            // The count task holds the target view through a WeakReference, so a pending task does
            // not keep the view alive.
            ContactNumbersCountTask(WeakReference(createGroupLayout?.getRowValueView())).execute(zangiContact)
        } else if (zangiContact != null && zangiContact!!.extId != null && zangiContact!!.extId == -1L.toLong()) {
            if (loadAvatar) {
                Thread {
                    val context = getContext() ?: return@Thread
                    if (recentContact != null) {
                        val result = ContactsManager.resolveAvatar(recentContact, avatarWidth, avatarHeight, context)
                        avatarBitmap = result.first
                        isVisibleFlag = result.second ?: false
                    } else if (contactDetails != null) {
                        val result = ContactsManager.resolveAvatar(contactDetails, avatarWidth, avatarHeight, context)
                        avatarBitmap = result.first
                        isVisibleFlag = result.second ?: false
                    }
                    Handler(Looper.getMainLooper()).post { setAvatarBitmap(isVisibleFlag, avatarBitmap) }
                }.start()
            } else {
                setAvatarBitmap(isVisibleFlag, avatarBitmap)
            }
            ContactNumbersCountTask(WeakReference(createGroupLayout?.getRowValueView())).execute(zangiContact)
        }
    }

    fun onRegistrationEvent(args: RegistrationEventArgs) {
        // Set before anything else, so the next onContactChanged refreshes the options menu even
        // if handling below throws.
        addContactFlag = true
        try {
            Logger.info(className, "Main Signal Receive " + args.status + "!!!!!!!!!!")
            if (zangiContact != null) {
                val zContact = zangiContact as ZangiContact
                when (args.status) {
                    RegistrationStatus.REGISTRATION_OK -> {
                        // Numbers are synced to the service after a successful registration, and
                        // only if the contact has at least one internal number.
                        if (zContact.onlyZangiNumbersList != null && !zContact.onlyZangiNumbersList.isEmpty()) {
                            syncNumbersToService()
                        }
                    }
                    else -> {
                    }
                }
            }
        } catch (ex: Exception) {
            Logger.info(className, "mSignallingBroadcastReceiver exception message " + ex.message + "!!!!!!!!!!")
        }
    }

    private fun LinearLayout.getLayoutText(): String? {
        // Returns the text of the first child only when it is a TextView; any other child, or an
        // empty layout, gives null.
        val view = getChildAt(0)
        return if (view is TextView) view.text.toString() else null
    }

    override fun onNumberSelected(item: InfoNumberItemSource?) {
        if (Engine.getInstance().networkService.isActive) {
            DialogUtils.showCustomDialog(activity, this, item?.getNumber(), item?.displayName)
        } else {
            showCustomToastRes(context, R.string.not_connected)
        }
    }

    override fun onSaveRequested(internalNumber: String, completition: () -> Unit) {
        // The completion callback runs on every path, including early failures, so the caller can
        // always reset its waiting state.
        if (!CallSettings.isConnected()) {
            showCustomToastRes(activity, R.string.not_connected_system_error)
            completition()
            return
        }
        // Only the exact empty string is rejected here; any other value is checked by the
        // addContact call.
        if (internalNumber == "") {
            showCustomToastRes(activity, R.string.invalid_number)
            completition()
            return
        }
        ThreadUtils.runOnWorkerThread {
            // addContact runs on a worker thread, and its result is handled on the main thread.
            if (ZangiEngine.getInstance().connectionService.addContact(internalNumber, zangiContact)) {
                ThreadUtils.runOnMainThread {
                    // If zangiContact became null meanwhile, nothing runs here, not even
                    // completition.
                    if (zangiContact != null) {
                        NotificationCenter.postNotification(NotificationId.CONTACT_LIST_CHANGED, Intent())
                        refreshContactById(this.zangiContact!!.extId)
                        enterIdNumberView?.resset()
                        completition()
                    }
                }
            } else {
                ThreadUtils.runOnMainThread {
                    showCustomToastRes(activity, R.string.invalid_number)
                    completition()
                }
            }
        }
    }
}
