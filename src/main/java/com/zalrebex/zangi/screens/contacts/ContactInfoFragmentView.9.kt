package com.zalrebex.zangi.screens.contacts

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.actions.ContactListMode
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.core.activity.ActivityStatus
import com.zalrebex.zangi.core.activity.LastActivity
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.activity.LastActivityManager
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference

class ContactInfoFragmentView : BaseCallScreenFragment(), ContactInfoCallback, InfoNumberAdapter.InfoNumberClickListener,
    AlertScreen.AlertScreenDelegate, LastActivityListener, EnterIdNumberView.EnterIdNumberDelegate {

    private var contact: ZangiContact? = null
    private var contactInfo: ContactDetails? = null
    var conversation: Conversation? = null
    private var recyclerView: RecyclerView? = null
    private var contactAdapter: InfoNumberAdapter? = null
    private var recentContact: RecentConversation? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var isRecentInfo = false
    private var recentItems: List<RecentConversation>? = null
    private var titleView: SimpleTextView? = null
    private var isLoaded = false
    private var recentItems2: ArrayList<RecentCall>? = null
    private var titleView2: TextView? = null
    private var hasContactFlag = false
    private var enterIdNumberView: EnterIdNumberView? = null
    private var headerView: View? = null
    private var headerView2: View? = null
    private var callView: View? = null
    private var addressView: View? = null
    private var callDivider: View? = null
    private var blockDivider: View? = null
    private var blockContactDivider: View? = null
    private var callLayout: LinearLayout? = null
    private var addLayout: LinearLayout? = null
    private var createGroupLayout: LinearLayout? = null
    private var actionsLayout: LinearLayout? = null
    private var blockLayout2: LinearLayout? = null
    private var firstItemLayout: LinearLayout? = null
    private var createContactLayout: LinearLayout? = null
    private var callButton: Button? = null
    private var avatarView: View? = null
    private var messageButton: Button? = null
    private var chatButton: Button? = null
    private var addButton: Button? = null
    private var isEditing = false
    private var alertDialog: AlertDialog? = null

    companion object {
        var instance: WeakReference<ContactInfoFragmentView> = WeakReference(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the shared avatar bitmap held by the contacts manager once the view is gone.
        ContactsManager.setAvatarBitmap(null)
        // Clears the static handle so other code cannot reach this fragment once its view is gone.
        instance = WeakReference(null)
        contactService.loadMutes()
        unregisterListeners()
        LastActivityManager.instance.removeListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                val sdkVersion = Build.VERSION.SDK_INT
                activity!!.onBackPressed()
            }
            R.id.edit_contact_button -> {
                // The field contact takes precedence; getContact() is only asked when the field is
                // null.
                if (contact != null) {
                    deleteContactById(contact!!.extId)
                } else if (getContact() != null) {
                    deleteContactById(getContact()!!.extId)
                }
            }
            R.id.recent_add_contact_button -> {
                val menuItemLabel = blockLayout2?.let { getLayoutText(it) }
                // When the block row is labeled "block contact" the dialog opens in non-block
                // mode; any other label opens it in block mode.
                if (menuItemLabel == activity?.getString(R.string.block_contact)) {
                    activity?.let {
                        if (!it.isFinishing) {
                            showNotInContactsDialog(false)
                        }
                    }
                    return super.onOptionsItemSelected(item)
                }
                activity?.let {
                    if (!it.isFinishing) {
                        showNotInContactsDialog(true)
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
    
    override fun onResume() {
        super.onResume()
        // Only the first resume after a load recounts numbers; the flag is cleared so later
        // resumes skip the task.
        if (isLoaded) {
            isLoaded = false
            // The target view is held weakly so the task does not keep the layout alive after the
            // view is destroyed.
            ContactNumbersCountTask(WeakReference(createGroupLayout?.let { getRowValueView(it) })).execute(contact)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (contact != null) {
            outState.putParcelable("zangiContactFromBundle", contact)
        }
        if (recentContact != null) {
            outState.putSerializable("zangiRecentGroupFromBundle", recentContact)
        }
        if (this.conversation != null) {
            outState.putSerializable("currentConversationFromBundle", this.conversation)
        }
        // The recent-info flag is always saved, while the other entries are written only when
        // non-null, so a restore must allow them to be absent.
        outState.putBoolean("isRecentInfoFromBundle", isRecentInfo)
        if (contactInfo != null) {
            outState.putSerializable("contactInfoFromBundle", contactInfo)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The open conversation is unmuted while this screen is shown; onDestroyView reloads mutes
        // from the service.
        contactService.removeMute(conversation)
        registerListeners()
        hasContactFlag = true
        LastActivityManager.instance.addListener(this)
        // Renders with whatever state is already set; the final false is passed to
        // onContactChanged.
        onContactChanged(this.contact, contactInfo, recentContact, recentItems, false)
    }

    fun updateContactVisibility() {
        val numbers = getNumbers()
        // A known contact decides by its own flag; without one, any internal number is enough to
        // treat the screen as a Zangi contact.
        val isZangi = contact?.isZangi ?: numbers.any { it.isInternal }
        updateActionButtons(isZangi)
        // Layout and block visibility are only adjusted when no contact details are present; the
        // action buttons are always updated.
        if (contactInfo == null) {
            updateLayoutVisibility(isZangi)
            updateBlockLayout(isZangi)
        }
    }

    override fun onAddToExistingClick() {
        BaseCallScreenFragment.getNavigationManager().openScreen(MultiSelectContactsFragment::class.java, Intent().apply {
            putExtra(AppConstants.contactListModeKey, ContactListMode.CONVERSTAION_CONTACTS)
            putExtra("isExisting", true)
        }, null, false)
        // The dialog is dismissed after navigation starts; each delegate callback closes it the
        // same way.
        alertDialog?.dismiss()
    }

    private fun updateLastActivities(arrayList: ArrayList<LastActivity>) {
        val numbers = getNumbers()
        // Numbers are read on the calling thread, but every view change happens on the UI thread
        // because listener callbacks may arrive from elsewhere.
        ThreadUtils.runOnUiThread {
            for (lastActivity in arrayList) {
                // Activities that belong to none of this contact's numbers are ignored, so one
                // broadcast for many users only touches the matching rows.
                if (!matchesLastActivity(numbers, lastActivity)) continue
                // Reference comparison against the enum constant; entries reporting the
                // unavailable status are skipped entirely.
                if (lastActivity.status !== ActivityStatus.unavalabile) {

                    // Only runs while the block row reads exactly as the "block contact" string,
                    // so a contact whose row shows any other text gets no presence refresh here.
                    if (!blockLayout2?.let { getLayoutText(it) }.equals(
                            MainApplication.getMainContext().resources.getString(R.string.block_contact), false)) continue
                    if (numbers.isEmpty()) {
                        titleView?.text = ""
                        continue
                    }
                    if (numbers.size == 1) {
                        val lastActivityText = getLastActivityText(numbers[0])
                        // The title is only replaced when it already has text and the new text is
                        // non-empty and different, so an empty title is never filled from here.
                        if (!TextUtils.isEmpty(lastActivityText) && !TextUtils.isEmpty(titleView?.text)
                            && titleView?.text != lastActivityText) {
                            titleView?.text = lastActivityText
                        }
                    } else if (contactAdapter != null) {
                        titleView?.text = ""
                        setupContactAdapter(numbers)
                    }

                    updateContactVisibility()
                }
            }
        }
    }

    private fun setupContactAdapter(numbers: List<ContactNumber>?) {
        recyclerView?.run { show(this) }

        // The adapter is created once and reused; the listener is held weakly so the adapter does
        // not keep this fragment alive.
        if (contactAdapter == null) contactAdapter = InfoNumberAdapter(context).apply {
            setListener(
                WeakReference<InfoNumberAdapter.InfoNumberClickListener>(
                    this@ContactInfoFragmentView
                )
            )
        }

        recyclerView?.adapter = contactAdapter
        fillAdapterItems(numbers)
    }

    private fun fillAdapterItems(numbers: List<ContactNumber>?) {
        numbers?.let { contactNumbers ->
            val items = ArrayList<InfoNumberItemSource>()
            contactNumbers.forEach { contactNumber ->
                val isZangi = contactNumber.isInternal
                // A row is the current conversation when its full number equals the conversation
                // jid; without a conversation, the recent item's display number must contain it;
                // with neither, false.
                val isCurrentConv = conversation?.let {
                    contactNumber.getFullNumber() == it.getConversationJid()
                } ?: recentContact?.let { recent ->
                    val displayNumber = recent.displayNumber
                    val fullNumber = contactNumber.getFullNumber()
                    displayNumber != null && fullNumber != null && displayNumber.contains(fullNumber)
                } ?: false

                // Rows without both a number and an email are not shown
                if (contactNumber.number.isNullOrEmpty() && contactNumber.email.isNullOrEmpty()) return@forEach
                items.add(
                    InfoNumberItemSource(
                        contactNumber.number,
                        contactNumber.email,
                        contactNumber.label,
                        getLastActivityText(contactNumber),
                        isZangi,
                        contactNumber.isFavorite,
                        contactNumber,
                        isCurrentConv,
                        contactNumber.isIdNumber
                    )
                )
            }

            contactAdapter?.setItems(items)
        }
    }

    private fun updateActionButtons(isZangi: Boolean) {
        val hasPhone = hasPhoneWithoutEmail()
        // A Zangi contact with a phone but no Zangi-only numbers keeps just the call button
        // enabled and skips the add-button rule below.
        if (hasPhone && isZangi) {
            val onlyZangiNumbers = contact?.onlyZangiNumbersList
            if (onlyZangiNumbers.isNullOrEmpty()) {
                setActionButtonsEnabled(false)
                callButton?.isEnabled = true
                return
            }
        }

        setActionButtonsEnabled(isZangi)
        // Overrides the shared enabled state from the line above, so the add button can differ
        // from call, message and chat.
        addButton?.isEnabled =
            (hasPhoneWithoutEmail() || hasValidNumber()) && !UserProfileHelper.hasDisplayName() && hasNumberWithEmail()
    }

    private fun setActionButtonsEnabled(enabled: Boolean) {
        callButton?.isEnabled = enabled
        messageButton?.isEnabled = enabled
        chatButton?.isEnabled = enabled
        addButton?.isEnabled = enabled
    }

    private fun showNotInContactsDialog(isBlock: Boolean) {
        if (context == null) {
            return
        }
        // A dialog already on screen is left as is, so repeated taps do not stack dialogs.
        if (alertDialog != null && alertDialog!!.isShowing) {
            return
        }
        val builder = AlertDialog.Builder(context!!, R.style.CustomAlertDialog)
        builder.setCancelable(true)
        val message = getString(R.string.this_number_is_not_in_your_contacts)
        // The same message is used for both modes; only the flag passed to the alert screen
        // differs.
        val screen = AlertScreen(context!!, message, isBlock)
        screen.setDelegate(this)
        builder.setView(screen)
        val dialog = builder.create()
        alertDialog = dialog
        dialog?.show()
    }

    private fun updateLayoutVisibility(isZangi: Boolean) {
        val onlyZangiNumbers = contact?.onlyZangiNumbersList
        // Same condition as the early return in updateActionButtons: everything is hidden,
        // including the header and first item row that the non-Zangi branch would show.
        if (hasPhoneWithoutEmail() && isZangi && onlyZangiNumbers.isNullOrEmpty()) {
            callLayout?.run { hide(this) }
            callView?.run { hide(this) }
            addLayout?.run { hide(this) }
            addressView?.run { hide(this) }
            actionsLayout?.run { hide(this) }
            blockDivider?.run { hide(this) }
            createGroupLayout?.run { hide(this) }
            callDivider?.run { hide(this) }
            blockLayout2?.run { hide(this) }
            blockContactDivider?.run { hide(this) }
            firstItemLayout?.run { hide(this) }
            headerView?.run { hide(this) }
            if (getContact() != null) {
                createContactLayout?.run { hide(this) }
                avatarView?.run { hide(this) }
            }
            return
        }

        if (isZangi) {
            callLayout?.run { show(this) }
            callView?.run { show(this) }
            addLayout?.run { show(this) }
            addressView?.run { show(this) }
            actionsLayout?.run { show(this) }
            blockDivider?.run { show(this) }
            createGroupLayout?.run { show(this) }
            callDivider?.run { show(this) }
            blockLayout2?.run { show(this) }
            blockContactDivider?.run { show(this) }
            // A Zangi contact gets the action rows, while the first item row and header are
            // reserved for non-Zangi contacts.
            firstItemLayout?.run { hide(this) }
            headerView?.run { hide(this) }
        } else {
            callLayout?.run { hide(this) }
            callView?.run { hide(this) }
            addLayout?.run { hide(this) }
            addressView?.run { hide(this) }
            actionsLayout?.run { hide(this) }
            blockDivider?.run { hide(this) }
            createGroupLayout?.run { hide(this) }
            callDivider?.run { hide(this) }
            blockLayout2?.run { hide(this) }
            blockContactDivider?.run { hide(this) }
            firstItemLayout?.run { show(this) }
            headerView?.run { show(this) }
        }
        // For an existing contact the create-contact row and avatar stay hidden in both branches.
        if (getContact() != null) {
            createContactLayout?.run { hide(this) }
            avatarView?.run { hide(this) }
        }
    }

    private fun updateBlockLayout(isZangi: Boolean) {
        // Non-Zangi numbers get the id-number entry view; Zangi numbers hide the contact views
        // instead.
        if (!isZangi) showEnterIdNumberView() else hideContactViews()
    }

    private fun openBackgroundChooser(contactNumber: String) {
        // Short numbers are rejected with a toast before the background screen opens.
        if (PhoneUtils.isShortNumber(contactNumber)) {
            showToastRes(activity, R.string.invalid_number)
            return
        }

        Intent(activity, ScreenChooseBackground::class.java).apply {
            putExtra(AppConstants.userIndividualBackgroundKey, contactNumber)
            startActivity(this)
        }
    }

    override fun onBlockContactClick() {
        toggleBlockContact()
        alertDialog?.dismiss()
    }

    override fun onCreateNewContactClick() {
        startAddContactActivity()
        alertDialog?.dismiss()
    }
}
