package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.InfoNumberAdapter.InfoNumberClickListener
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter.SheetFilter
import com.zalrebex.zangi.calls.CallUtils
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.mute.Mute.MuteType
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PermissionHelper.PermissionCallback
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.utils.DialogConfig.AlertType
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference

class ContactInfoFragmentView : BaseCallScreenFragment(), ContactInfoCallback, InfoNumberClickListener, AlertScreen.AlertScreenDelegate, LastActivityListener, EnterIdNumberView.EnterIdNumberDelegate {
    private var contact: ZangiContact? = null
    private var conversation: Conversation? = null
    private var recentContact: RecentConversation? = null
    private var avatarBitmap: Bitmap? = null
    private var backgroundBitmap: Bitmap? = null
    private var titleView: SimpleTextView? = null
    private var numberView: SimpleTextView? = null
    private var messageButton: Button? = null
    private var chatButton: Button? = null
    private var addButton: Button? = null
    private var buttonsLayout: LinearLayout? = null
    private var enterIdNumberView: EnterIdNumberView? = null
    private var blockDivider: View? = null
    private var headerView: View? = null
    private var overlayView: View? = null
    private var bottomView: View? = null
    private var descriptionView: TextView? = null
    private var dividerView: View? = null
    private var contactInfo: ContactDetails? = null
    private var numbersAdapter: InfoNumberAdapter? = null
    private var avatarImage: ImageView? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var contentLayout2: RelativeLayout? = null
    private var isLoaded = false
    private var extraNameValues: ArrayList<kotlin.Pair<String, String>>? = null
    private var recentItems: ArrayList<RecentCall>? = null
    private var selectedIndex: Int? = null
    private var receiver: BroadcastReceiver? = null
    private var allowEdit = true
    private val initialPosition = 0

    private fun sendEmailOrNumber() {
        var numbers: MutableList<ContactNumber>? = null
        if (contact != null && contact!!.numbers != null) {
            numbers = contact!!.numbers
        } else if (contactInfo != null) {
            numbers = contactInfo!!.getNumbers()
        }
        // Invitations open the sheet with editing turned off. Message and background actions turn
        // it back on.
        if (numbers != null && !numbers.isEmpty()) {
            allowEdit = false
            // With a single entry, an email address takes priority over the phone number.
            if (numbers!!.size == 1) {
                if (!TextUtils.isEmpty(numbers!![0].getEmail())) {
                    val email = numbers!![0].getEmail()
                    sendInvitationByEmail(email, getContext())
                } else {
                    val number = numbers!![0].getE164Number()
                    sendInvitation(number)
                }
            } else if (numbers!!.size > 1) {
                // Without an attached activity, the sheet cannot be shown, so the multi-number
                // case stops here.
                val activity = getActivity() ?: return
                val list: MutableList<ContactNumber> = ArrayList<ContactNumber>()
                for (number in numbers) {
                    // Entries that have neither a number nor an email are dropped. If exactly one
                    // entry is left, the invitation is sent directly without showing the sheet.
                    if (TextUtils.isEmpty(number.getNumber()) && TextUtils.isEmpty(number.getEmail())) {
                        continue
                    }
                    list.add(number)
                }
                if (list.size == 1) {
                    if (!TextUtils.isEmpty(list.get(0).getEmail())) {
                        sendInvitationByEmail(list.get(0).getEmail(), getContext())
                    } else {
                        val number = list.get(0).getE164Number()
                        sendInvitation(number)
                    }
                } else if (list.size > 1) {
                    // A temporary contact holds only the filtered entries, so the sheet lists
                    // nothing that cannot be invited.
                    val contact = ZangiContact()
                    contact.numbers = list
                    val adapter = NumbersBottomSheetAdapter(activity, contact, SheetFilter.ALL, allowEdit, false)
                    val action = ContactAction.INVITE
                    val title = getResources().getText(R.string.invite_by_SMS) as String
                    showNumbersBottomSheet(action, title, adapter)
                }
            }
        }
    }

    private fun requestChooseBackgroundPermission() {
        // requestPermission returning true means the permission is already held, so the picker
        // opens at once. When it is granted later through the callback, only the contact view is
        // refreshed and the picker is not opened.
        if (PermissionHelper.requestPermission(getActivity(), 1007, true, object : PermissionCallback {
                override fun onResult(requestedPermissions: ArrayList<Pair<String, Boolean>>, isAllGranted: Boolean) {
                    if (isAllGranted) {
                        refreshContactView()
                    }
                }
            })) {
            startChooseBackground()
        }
    }

    private fun shareZangiNumbers() {
        val tel = PhoneUtils.getArmenianZipCode()
        if (contact != null && contact!!.getOnlyZangiNumbersList() != null) {
            val cntArr = contact!!.getOnlyZangiNumbersList()
            val zangis = ArrayList<String?>()
            var i = 0
            while (i < cntArr!!.size) {
                zangis.add(contact!!.getOnlyZangiNumbersList()!!.get(i).getNumber())
                ++i
            }
            // Numbers that cannot be converted are left out
            val list = ArrayList<String>()
            for (s in zangis) {
                // Numbers that fail conversion come back null and are skipped. The shared media
                // screen may therefore get fewer numbers than the contact has, or none.
                val num = PhoneUtils.toNumberWithoutPlus(s, tel, false)
                if (num != null) {
                    list.add(num)
                }
            }
            val numList = list.toTypedArray()

            val uintent = Intent(getActivity(), SharedMediaActivity::class.java)
            uintent.putExtra(AppConstants.userPhoneNumberForMediaKey, numList)
            startActivity(uintent)
            // This is set only when a Zangi number list exists and the media screen was started.
            isLoaded = true
        }
    }

    private fun registerListeners() {
        // The receiver is built only once and reused across registrations. unregisterListeners
        // clears it, so the next call builds a fresh one.
        if ((receiver == null)) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(arg0: Context, intent: Intent) {
                    // While the numbers adapter is suspended, broadcasts are dropped rather than
                    // queued. They are not replayed after it resumes.
                    if ((numbersAdapter != null) && numbersAdapter!!.isSuspended()) {
                        return
                    }
                    Logger.info(TAG, "update -> 5")
                    handleIntent(intent)
                }
            }
        }

        NotificationCenter.addObserver(this, NotificationId.UPDATE_RECENT_ITEM) { data: Any? ->
            if ((numbersAdapter != null) && numbersAdapter!!.isSuspended()) {
                return@addObserver
            }
            Logger.info(TAG, "update -> 1")
            if (recentContact != null && recentContact?.getDisplayNumber() != null) {
                val newRecentGroupList = profileService.getRecents(false)
                val rl = newRecentGroupList.size
                // The cached group position is used only when the recent list has the same size as
                // before. This keeps the index pointing at the same group in the fresh list.
                if (recentItems != null && rl == recentItems!!.size && ContactsManager.zangiRecentGroupPosition != null) {
                    val position = ContactsManager.zangiRecentGroupPosition!!
                    val items = newRecentGroupList.get(position).getItems()
                    recentContact?.setItems(items)
                    refreshRecentItems()
                    if (recentAdapter != null) {
                        recentAdapter!!.update(recentList())
                    }
                }
            }
        }

        NotificationCenter.addObserver(
            this, NotificationId.MUTE_CHANGED
        ) { data: Any? ->
            Logger.info(TAG, "update -> 2")
            val intent = data as Intent
            // The sender must put a MuteType in this extra, or the cast throws. A missing
            // till-when value reads as 0.
            val muteType = intent.getSerializableExtra("com.zalrebex.sociosnetwork.MUTE_CHANGED_TYPE") as MuteType
            val tillWhen = intent.getLongExtra("com.zalrebex.sociosnetwork.MUTE_CHANGED_TILL_WHEN", 0)
            setMuteStatusText(muteType, tillWhen, groupLayout?.let { getRowValueView(it) }, true)
        }

        NotificationCenter.addObserver(this, NotificationId.CONTACT_LIST_CHANGED) { data: Any? ->
            if ((numbersAdapter != null) && numbersAdapter!!.isSuspended()) {
                return@addObserver
            }
            Logger.info(TAG, "update -> 3")
            val intent = data as Intent
            // This is -1 when the intent carries no deleteUser extra.
            val contactId = intent.getLongExtra("deleteUser", -1)
            refreshContactById(contactId)
        }

        NotificationCenter.addObserver(this, NotificationId.INCOMING_SHARED_MEDIA_MESSAGE) { data: Any? ->
            if ((numbersAdapter != null) && numbersAdapter!!.isSuspended()) {
                return@addObserver
            }
            Logger.info(TAG, "update -> 4")
            val intent = data as Intent
            val jid = intent.getStringExtra("conversationJid")
            // The media count is recounted only for the conversation shown on this screen.
            // Messages for other jids are ignored.
            if (getConversation()?.getConversationJid() == jid) {
                ContactNumbersCountTask(
                    WeakReference<TextView?>(secondaryLayout?.let { getRowValueView(it) })
                ).execute(zangiContact)
            }
        }

        // The receiver is registered on a worker thread. The activity is read when that thread
        // runs, so if the fragment has been detached by then, nothing is registered.
        Thread(Runnable {
            val activity = getActivity()
            if (activity != null) {
                val f = IntentFilter()
                f.addAction("com.zalrebex.sociosnetwork.updateContactListUI")
                f.addAction("com.zalrebex.sociosnetwork.updateContactAfterNativeChange")
                f.addAction("com.zalrebex.sociosnetwork.UPDATE_SINGLE_CONTACT_AVATAR")
                activity.registerReceiver(receiver, f)
                isBlocked
            }
        }).start()
    }

    private fun syncNumbersToService() {
        // At least one source is needed. The loaded contact wins over contactInfo when both are
        // present.
        if (contact == null && contactInfo == null) {
            return
        }
        var nums: MutableList<ContactNumber>? = null
        if (contact == null) {
            nums = contactInfo!!.getNumbers()
        } else {
            nums = contact!!.getNumbers()
        }
        val numberList = ArrayList<String>()
        if (nums != null) {
            for (number in nums) {
                // Numbers with an empty full number are skipped. An empty batch is still sent when
                // nothing qualifies.
                if (!TextUtils.isEmpty(number.getFullNumber())) {
                    val fn = number.getFullNumber()
                    numberList.add(fn!!)
                }
            }
        }
        SignalingMessageHandler.sendNumbersBatch(numberList)
    }

    private fun showEnterIdNumberView() {
        // Each view may be null before the layout is inflated. Each step is skipped independently,
        // so any views that do exist are still shown.
        if (enterIdNumberView != null) {
            enterIdNumberView!!.setVisibility(View.VISIBLE)
        }
        if (dividerView != null) {
            dividerView!!.setVisibility(View.VISIBLE)
        }
        if (descriptionView != null) {
            descriptionView!!.setVisibility(View.VISIBLE)
        }
        if (enterIdNumberView != null) {
            enterIdNumberView!!.isEnabled(true)
        }
        if (enterIdNumberView != null) {
            enterIdNumberView!!.getFocus()
        }
    }

    private fun showNotificationPreviewDialog() {
        val contact = Any()
        DialogUtils.showCacheDialog(
            getContext(),
            contact,
            AlertType.NOTIFICATION_PREVIEW,
            object : DialogUtils.OptionSelectionListener {
                override fun onYesSelected(mode: Int) {
                }
            })
    }

    private fun onFreeCallClicked() {
        // Calls are disabled before the number handling begins for the free call action.
        CallUtils.setCallsEnabled(false)
        val title = getResources().getText(R.string.free_call) as String
        handleContactNumbers(ContactAction.FREE_CALL, title)
    }

    private fun startMessageAction() {
        allowEdit = true

        var c = contact
        if (c == null) {
            // When no contact is loaded, a temporary one is built from contactInfo. With neither
            // available, nothing happens.
            val ci = contactInfo ?: return
            c = ZangiContact()
            c.numbers = ci.getNumbers()
            c.setExtId(ci!!.getContactId())
            c.setName(ci!!.getPhotoUri())
        }

        val list = c.getOnlyZangiNumbersList()
        if ((list == null) || list.isEmpty()) {
            return
        }
        if (list.size == 1) {
            // When a conversation is already open behind this screen, going back returns to it
            // instead of opening a second chat.
            if (conversation != null) {
                this@ContactInfoFragmentView.getActivity()!!.onBackPressed()
                return
            }
            // Short numbers are passed through unchanged because they are not converted to
            // plus-prefixed form.
            if (PhoneUtils.isShortNumber(list.get(0).getNumber())) {
                this@ContactInfoFragmentView.startChatWithOptions(list.get(0).getNumber(), false, true)
                return
            }
            this@ContactInfoFragmentView.startChatWithOptions(
                PhoneUtils.toPlusPrefixedNumber(
                    PhoneUtils.toPlusPrefixedNumber(
                        list.get(
                            0
                        ).getFullNumber()
                    )
                ), false, true
            )
        } else {
            // With more than one Zangi number, the user picks one from the sheet.
            val adapter = NumbersBottomSheetAdapter(activity, c, SheetFilter.ALL, allowEdit, false)
            val action = ContactAction.MESSAGE
            val title = getResources().getText(R.string.message_from_message) as String
            showNumbersBottomSheet(action, title, adapter)
        }
    }

    private fun startChooseBackground() {
        allowEdit = true
        val zContact = contact
        val zRecent = recentContact
        val intent = Intent(getActivity(), ScreenChooseBackground::class.java)

        // A contact without Zangi numbers falls back to the recent entry
        if (zContact != null && zContact.getOnlyZangiNumbersList() != null && !zContact.getOnlyZangiNumbersList().isEmpty()) {
            // Several Zangi numbers need a choice in the sheet. A single short number is rejected
            // with a toast instead.
            if (zContact.getOnlyZangiNumbersList()!!.size > 1) {
                val adapter = NumbersBottomSheetAdapter(activity, zContact, SheetFilter.ALL, allowEdit, false)
                val action = ContactAction.CHAT_BACKGROUND
                val title = getResources().getText(R.string.chat_bg) as String
                showNumbersBottomSheet(action, title, adapter)
            } else if (zContact.getOnlyZangiNumbersList()!!.size == 1) {
                if (PhoneUtils.isShortNumber(zContact.getOnlyZangiNumbersList()!!.get(0).getNumber())) {
                    showCustomToastRes(this@ContactInfoFragmentView.getActivity(), R.string.invalid_number)
                    return
                }
                intent.putExtra(AppConstants.userIndividualBackgroundKey, zContact.getOnlyZangiNumbersList()!!.get(0).getNumber())
                startActivity(intent)
            }
        } else if (zRecent != null && zRecent.getDisplayNumber() != null && !zRecent.getDisplayNumber()!!.isEmpty()) {
            if (PhoneUtils.isShortNumber(recentContact?.getDisplayNumber())) {
                showCustomToastRes(this@ContactInfoFragmentView.getActivity(), R.string.invalid_number)
                return
            }
            intent.putExtra(AppConstants.userIndividualBackgroundKey, zRecent.getDisplayNumber())
            startActivity(intent)
        }
    }

    private fun unregisterListeners() {
        // Without an attached activity, the receiver cannot be unregistered, and the method
        // returns before touching either the receiver or the observers.
        if (getActivity() == null) {
            return
        }

        if (receiver != null) {
            this@ContactInfoFragmentView.getActivity()!!.unregisterReceiver(receiver)
            // Clearing the field lets the next registerListeners create and register a new
            // receiver.
            receiver = null
        }

        NotificationCenter.removeObserverFromAll(this)
    }

    companion object {
        /**
         * A weak reference lets the fragment be collected once it is gone. Readers must handle a
         * null result from get().
         */
        var instance: WeakReference<ContactInfoFragmentView> = WeakReference(null)
    }
}
