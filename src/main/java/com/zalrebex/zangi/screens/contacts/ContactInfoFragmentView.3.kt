package com.zalrebex.zangi.screens.contacts

import android.util.Pair
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.managers.BooleanPreferences
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

class ContactInfoFragmentView : BaseCallScreenFragment(), ContactInfoCallback,
    InfoNumberAdapter.InfoNumberClickListener, AlertScreen.AlertScreenDelegate,
    LastActivityListener, EnterIdNumberView.EnterIdNumberDelegate {

    private var conversation: Conversation? = null
    private var optionsMenu: Menu? = null
    private var headerView: View? = null
    private var avatarView: View? = null
    private var avatarDivider: View? = null
    private var callView: View? = null
    private var favoriteDivider: View? = null
    private var addressView: View? = null
    private var callDivider: View? = null
    private var blockDivider: View? = null
    private var deleteDivider: View? = null
    private var blockContactDivider: View? = null

    private var contentLayout: LinearLayout? = null
    private var numberInputView: EnterIdNumberView? = null
    private var descriptionView: TextView? = null
    private var dividerView: View? = null

    private var favoriteLayout: LinearLayout? = null
    private var blockLayout: LinearLayout? = null
    private var groupLayout: LinearLayout? = null
    private var actionsLayout: LinearLayout? = null
    private var headerLayout: RelativeLayout? = null
    private var blockLayout2: LinearLayout? = null
    private var addContactFlag: Boolean = false
    private var scrollView: NestedScrollView? = null
    private var contentLayout2: RelativeLayout? = null

    /**
     * Filled by getPreviewSettingText, which appends to this list and never clears it.
     */
    private var contactNumbers: ArrayList<String>? = ArrayList()
    private var contactAdapter: InfoNumberAdapter? = null

    private var contact: ZangiContact? = null
    private var recentContact: RecentConversation? = null
    private var contactInfo: ContactDetails? = null

    private var progressBar: ProgressBar? = null

    private var defaultTextId: Int? = null

    companion object {
        private const val CALL_PHONE_PERMISSION = 1009
        private const val WRITE_STORAGE_PERMISSION = 1001

        /**
         * Held weakly so the static reference does not keep a destroyed fragment in memory; get()
         * may return null.
         */
        var instance: WeakReference<ContactInfoFragmentView> = WeakReference<ContactInfoFragmentView>(null)
    }

    private fun startAddContactActivity() {
        addContactFlag = true
        // The flag is set before this early return, so it stays true even when there is nothing to
        // add.
        if (recentContact == null && contactInfo == null) return
        // A recent conversation takes priority; its number and last text prefill the new contact.
        if (recentContact != null) {
            AbstractZangiActivity.startAddContactActivity(activity, recentContact?.recentNumber, recentContact?.lastText, "", true)
        } else if (contactInfo != null) {
            val binaryLabels = ArrayList<String>()
            var contactNumber = ArrayList<ContactNumber>()
            if (contactInfo != null) {
                // Cleared here because the contact data is handed over through
                // AddContact.setContactItem rather than the activity arguments.
                addContactFlag = false
                if (contactInfo!!.numbers != null) {
                    contactNumber = contactInfo!!.numbers as ArrayList<ContactNumber>
                    for (n in contactInfo!!.numbers!!) {
                        // Prefer the full number, and use the plain number only when the full one
                        // is empty and the plain one is non-empty; a number with both empty gives
                        // no label.
                        if (n.fullNumber!!.isNotEmpty()) {
                            binaryLabels.add(n.fullNumber!!)
                        } else if (n.number != null && n.number!!.isNotEmpty()) {
                            binaryLabels.add(n.number!!)
                        }
                    }
                }
                val caa = ContactInfoItem(contactInfo?.photoUri, null, binaryLabels, null, null,
                        contactNumber, null,
                        AppUtils.loadContactAvatar(contactNumber, -1, context, false), false)
                AddContact.setContactItem(caa)
            }
            // The activity is started after setContactItem, so the item is already in place when
            // it opens.
            AbstractZangiActivity.startAddContactActivity(activity, true)
        } else {
            AbstractZangiActivity.startAddContactActivity(activity, contactInfo?.thumbnailUri, contactInfo?.displayName, contactInfo?.photoUri, true)
        }
    }

    private fun checkCallStoragePermission() {
        // processPermissionRequest returns true when the permission is already held, so the call
        // runs at once; otherwise the callback runs it only if the user grants it.
        if (PermissionHelper.processPermissionRequest(activity, CALL_PHONE_PERMISSION, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permission: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            onFreeCallClicked()
                        }
                    }
                })) {
            this@ContactInfoFragmentView.onFreeCallClicked()
        }
    }

    private fun markAsFavorite() {
        // Nothing changes for a contact that is not in the cache; the star becomes visible and the
        // "add to favorites" row and its divider are hidden.
        if (contact != null) {
            ZangiEngine.getInstance().contactService.contactsCache.setFavorite(contact!!, true)
            val menu = optionsMenu
            if (menu != null) {
                val starMenu = menu.findItem(R.id.favorite_button)
                starMenu?.isVisible = true
            }
            if (this@ContactInfoFragmentView.favoriteLayout != null) {
                hide(this@ContactInfoFragmentView.favoriteLayout!!)
            }
            if (favoriteDivider != null) {
                hide(favoriteDivider!!)
            }
        }
    }

    private fun checkStoragePermission() {
        // Same pattern as the call check: run now if already allowed, or later from the callback
        // on a grant.
        if (PermissionHelper.processPermissionRequest(activity, WRITE_STORAGE_PERMISSION, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permission: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            showCallOutOptions()
                        }
                    }
                })) {
            this@ContactInfoFragmentView.showCallOutOptions()
        }
    }

    private fun checkContactsPermission() {
        // Uses the storage request code, and on success starts a free video call.
        if (PermissionHelper.processPermissionRequest(activity, WRITE_STORAGE_PERMISSION, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permission: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            callFreeVideo()
                        }
                    }
                })) {
            this@ContactInfoFragmentView.callFreeVideo()
        }
    }

    private fun toggleBlockContact() {
        val result = ArrayList<String>()
        var value: TextView? = null
        if (contact != null) {
            val smsUtils = PhoneUtils.getArmenianZipCode()
            for (con in contact!!.numbers) {
                val toNumber = PhoneUtils.toNumberWithoutPlus(con.getNumber(), smsUtils, false)
                // Numbers are normalised without the plus, and duplicates that reduce to the same
                // number are added once.
                if (toNumber != null && !result.contains(toNumber)) {
                    result.add(toNumber)
                }
            }
        }
        val text = if (this@ContactInfoFragmentView.blockLayout2 != null) this@ContactInfoFragmentView.getLayoutText(this@ContactInfoFragmentView.blockLayout2!!) else null
        // The current label decides the action: "block contact" asks to confirm a block, any other
        // text asks to confirm an unblock.
        if (text == activity!!.getString(R.string.block_contact)) {
            // When blockLayout2 is absent, the value view passed on is null.
            confirmBlock(result, if (this@ContactInfoFragmentView.blockLayout2 != null) this@ContactInfoFragmentView.getValueView(this@ContactInfoFragmentView.blockLayout2!!) else value)
        } else {
            confirmUnblock(result, if (this@ContactInfoFragmentView.blockLayout2 != null) this@ContactInfoFragmentView.getValueView(this@ContactInfoFragmentView.blockLayout2!!) else value)
        }
    }

    private fun getPreviewSettingText(): String? {
        val context = this.context ?: MainApplication.getMainContext()

        val booleanData = BooleanPreferences()
        var showPreviewText = context.resources.getString(R.string.show_preview_default_on)
        val isPreviewDefaultOn = booleanData.getBoolean("com.zalrebex.sociosnetwork.SHOW_PREVIEW")
        // This is set on every call and read below with !!, so it must be assigned before the
        // per-number lookup runs.
        defaultTextId = if (isPreviewDefaultOn == true) {
            R.string.show_preview_default_on
        } else {
            R.string.show_preview_default_off
        }

        // Local copies let the null checks smart-cast; the field itself is a mutable var.
        val contactNumbers = contactNumbers
        if (contactNumbers != null) {
            val contact1 = contact
            val numbers = contact1?.numbers
            if (contact1 != null && numbers != null) {
                for (number in numbers) {
                    contactNumbers.add(number.fullNumber!!)
                }
            } else if (recentContact != null) {
                var recentNumber: String = recentContact!!.recentNumber
                // Stored numbers are looked up without a leading plus, so "+374..." becomes
                // "374..." before it is added.
                if (recentNumber.startsWith("+")) {
                    recentNumber = recentNumber.replace("+", "")
                }
                contactNumbers.add(recentNumber)
            } else if (contactInfo != null) {
                if (contactInfo!!.numbers != null) {
                    for (contactNumber in contactInfo!!.numbers!!) {
                        contactNumbers.add(contactNumber.fullNumber!!)
                    }
                }
            }

            if (!contactNumbers.isEmpty()) {
                // Each pass overwrites this, so only the stored setting for the last number in the
                // list decides the text; a null result means no per-number setting exists for it.
                var isShowForNumber: Boolean? = null
                for (number in contactNumbers) {
                    // Per-number preview settings are stored under "NOTIFICATION" followed by the
                    // number, e.g. "NOTIFICATION37411222333".
                    val notificationKey = "NOTIFICATION" + number
                    isShowForNumber = booleanData.getNullableBoolean(notificationKey)
                }
                // With no per-number value, fall back to the global default chosen above: the "on"
                // default text when SHOW_PREVIEW is true, otherwise the "off" one.
                if (isShowForNumber == null) {
                    showPreviewText = context.resources.getString(defaultTextId!!)
                } else {
                    showPreviewText = if (isShowForNumber) {
                        context.resources.getString(R.string.on)
                    } else {
                        context.resources.getString(R.string.off)
                    }
                }
            }
        }
        return showPreviewText
    }

    private fun addDividerView(): View {
        val devider = View(activity)
        // The divider is added before its layout params are set, and it is still returned when
        // there is no content layout.
        if (contentLayout != null) {
            contentLayout!!.addView(devider)
        }
        // The divider height comes from getStatusColorRes(), used as a pixel height; the width
        // fills the parent with 25dp side margins.
        val diviederParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusColorRes())

        var padding = dpToPx(25)
        diviederParams.setMargins(padding, 0, padding, 0)
        devider.layoutParams = diviederParams
        devider.setBackgroundColor(ContextCompat.getColor(devider.context!!, R.color.contact_info_divider_color))
        return devider
    }

    /**
     * Views are appended in order: number input, divider, then the description text, so they
     * appear in that order in contentLayout.
     */
    private fun addNumberInputView() {
        numberInputView = EnterIdNumberView(context!!)
        val infoViewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EnterIdNumberView.getViewHeight())

        infoViewParams.setMargins(dpToPx(25), dpToPx(6), dpToPx(25), dpToPx(0))
        numberInputView?.layoutParams = infoViewParams
        // The delegate is held weakly so the input view does not keep this fragment alive.
        numberInputView?.setDelegate(WeakReference(this))

        if (contentLayout != null)
            contentLayout!!.addView(numberInputView)

        dividerView = addDividerView()

        descriptionView = TextView(context)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(dpToPx(25), dpToPx(15), dpToPx(25), dpToPx(0))
        descriptionView?.layoutParams = params
        descriptionView?.text = context?.getString(R.string.enter_internal_number_desc)
        descriptionView?.setTextColor(ContextCompat.getColor(context!!, R.color.enter_internal_number_desc))
        descriptionView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f)
        if (contentLayout != null) {
            contentLayout!!.addView(descriptionView)
        }

        // A missing contact is treated as not a Zangi user.
        updateNumberInputView(if (contact != null) contact!!.isZangi else false)

    }

    private fun showContactNumbers() {
        var clickedContact: ZangiContact? = contact
        // Without a cached contact, a temporary one is built from the contact details so the same
        // number selection works.
        if (clickedContact == null) {
            if (contactInfo == null) {
                return
            }
            clickedContact = ZangiContact()
            clickedContact.numbers = contactInfo!!.numbers
            clickedContact.extId = contactInfo!!.contactId
        }
        val numbers = clickedContact.numbers
        if (numbers == null || numbers.isEmpty()) {
            return
        }
        // With exactly one number, open the chat directly without asking.
        if (clickedContact.numbers != null && clickedContact.numbers?.size == 1) {
            openSingleChatFragment(numbers[0].number, numbers[0].email, clickedContact.extId)
        } else {
            val zus = clickedContact.onlyZangiNumbersList
            // With several numbers but only one Zangi number, that one is chosen automatically;
            // otherwise the user picks from a bottom sheet.
            if (zus != null && !zus.isEmpty() && zus.size == 1) {
                openSingleChatFragment(zus[0].number, zus[0].email, zus[0].contactExtId)
            } else {
                val contactsAdapter = NumbersBottomSheetAdapter(activity, clickedContact,
                        NumbersBottomSheetAdapter.SheetFilter.ALL, true, false)
                val subTitle = resources.getText(R.string.choose_number) as String
                showNumbersBottomSheet(ContactAction.CREATE_GROUP, subTitle, contactsAdapter)
            }
        }
    }

    private fun initProgressView() {
        // Built only once; later calls reuse the existing header and progress bar.
        if (headerLayout == null) {
            headerLayout = RelativeLayout(this.context)
            headerLayout!!.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            this.progressBar = ProgressBar(context)
            val params = RelativeLayout.LayoutParams(dpToPx(200), dpToPx(7))
            // END_OF is added without an anchor view id.
            params.addRule(RelativeLayout.END_OF)
            this.progressBar!!.layoutParams = params
            headerLayout!!.addView(progressBar)
            contentLayout2?.addView(headerLayout)
        }
    }

}
