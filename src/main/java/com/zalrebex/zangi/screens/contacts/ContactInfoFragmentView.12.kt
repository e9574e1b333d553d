package com.zalrebex.zangi.screens.contacts

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Build
import android.text.TextUtils
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.calls.CallUtils
import com.zalrebex.zangi.callbacks.IntSelectionListener
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback
import com.zalrebex.zangi.screens.contactinfo.ContactInfoLoader
import com.zalrebex.zangi.show
import java.lang.ref.WeakReference

class ContactInfoFragmentView : BaseCallScreenFragment(), ContactInfoCallback, InfoNumberAdapter.InfoNumberClickListener,AlertScreen.AlertScreenDelegate, LastActivityListener, EnterIdNumberView.EnterIdNumberDelegate {
    private var headerView: View? = null
    private var avatarView: View? = null
    private var addressView: View? = null
    private var callView: View? = null
    private var callDivider: View? = null
    private var blockDivider: View? = null
    private var blockContactDivider: View? = null
    private var favoriteDivider: View? = null
    private var firstItemLayout: LinearLayout? = null
    private var callLayout: LinearLayout? = null
    private var addLayout: LinearLayout? = null
    private var createContactLayout: LinearLayout? = null
    private var createGroupLayout: LinearLayout? = null
    private var blockLayout2: LinearLayout? = null
    private var actionsLayout: LinearLayout? = null
    private var favoriteLayout: LinearLayout? = null
    private var addContactFlag: Boolean = false
    private var recentItems: List<RecentConversation>?=null
    private var enterIdNumberView: EnterIdNumberView? = null
    private var avatarImage: ImageView? = null
    private var avatarOverlayTop: View? = null
    private var avatarOverlayBottom: View? = null

    private var allowEdit: Boolean = true
    private val lazyHelper = lazy { ContactControllerHelper(this) }
    private var contact: ZangiContact? = null
    private var recentContact: RecentConversation? = null
    private var conversation: Conversation? = null
    private var isBlockedFlag: Boolean = false
    private var contactInfo: ContactDetails? = null
    private var avatarBitmap: Bitmap? = null
    private var avatarController = ContactInfoLoader(this)


    companion object {
        var instance: WeakReference<ContactInfoFragmentView> = WeakReference<ContactInfoFragmentView>(null)
    }

    /**
     * Resets every optional row to hidden and clears the blocked flag. Only the header and first
     * item stay visible. b == true means the create-contact row and the avatar are hidden. Null or
     * false shows them.
     */
    private fun updateVisibility(b: Boolean?) {
        isBlockedFlag = false
        callLayout?.hide()
        callView?.hide()
        addLayout?.hide()
        addressView?.hide()
        actionsLayout?.hide()
        blockDivider?.hide()
        createGroupLayout?.hide()
        callDivider?.hide()
        blockLayout2?.hide()
        blockContactDivider?.hide()
        favoriteLayout?.hide()
        favoriteDivider?.hide()

        favoriteLayout?.hide()
        favoriteDivider?.hide()
        firstItemLayout?.show()
        headerView?.show()
        if (b == true) {
            createContactLayout?.hide()
            avatarView?.hide()
        } else {
            createContactLayout?.show()
            avatarView?.show()
        }
    }

    private fun refreshContactById(id: Long) {
        // Only react when no contact is shown, the shown contact is unsaved (-1) or has the given id
        if (contact == null || contact!!.getExtId() == -1L || contact!!.getExtId() == id) {
            // An unsaved contact (extId -1) is replaced only if the stored contact with this id
            // shares at least one number with it. Otherwise the id may belong to an unrelated
            // contact.
            if (contact != null && contact!!.getExtId() == -1L) {
                val c = ContactsManager.findContactByExtId(id) ?: return
                var equal = false
                for (number in contact!!.numbers) {
                    if (c.numbers.contains(number)) {
                        equal = true
                        break
                    }
                }
                if (equal) {
                    addContactFlag = true
                    // The conversation is fetched again by its jid because saving the contact may
                    // change how it is looked up. A null jid is passed through as-is.
                    conversation = ZangiEngine.getInstance().transportService.getConversationByName(conversation?.conversationJid)
                    onContactChanged(c, contactInfo, recentContact, recentItems, true)
                    ContactsManager.setCurrentContact(c)
                }
            } else {
                // The cached avatar is cleared before reloading, so the image of the previous
                // state is not shown for the updated or deleted contact.
                avatarBitmap = null
                ContactsManager.setAvatarBitmap(null)
                val c = ContactsManager.findContactByExtId(id)
                if (c != null) {
                    addContactFlag = true
                    onContactChanged(c, contactInfo, recentContact, recentItems, true)
                    ContactsManager.setCurrentContact(c)
                } else {
                    addContactFlag = true
                    avatarController.reloadWithDeleted(true, true)
                }
            }
        }

    }

    fun handleIntent(intent: Intent) {
        // With nothing to show, the screen closes instead of handling the intent.
        if (contact == null && recentContact == null && contactInfo == null) {
            goBack()
        } else {
            addContactFlag = true
            var phone: String? = null
            if ("com.zalrebex.sociosnetwork.UPDATE_SINGLE_CONTACT_AVATAR" == intent.action) {
                phone = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER")
            }
            // A number from the avatar-update broadcast is compared with the '+' removed on the
            // shown side. Any other intent leaves phone null, and then only the last branch
            // reloads, when a saved contact exists.
            if (contact != null && phone == contact!!.getPpUriSuffix()?.replace("+","")) {
                avatarController.reload(true)
            } else if (recentContact != null && phone == recentContact?.jid?.replace("+","")) {
                avatarController.reload(true)
            } else if (contactInfo != null && phone == contactInfo?.thumbnailUri?.replace("+","")) {
                avatarController.reload(true)
            } else if (contact != null) {
                avatarController.reload(true)
            }
        }

    }

    private fun setAvatarBitmap(square: Boolean, bitmap: Bitmap?) {
        if (bitmap != null) {
            // Square avatars fill the view with the gradient overlays. Other bitmaps are centered
            // without overlays.
            if (square) {
                avatarImage?.scaleType = ImageView.ScaleType.CENTER_CROP
                avatarOverlayTop?.show()
                avatarOverlayBottom?.show()
            } else {
                avatarImage?.scaleType = ImageView.ScaleType.CENTER
                avatarOverlayTop?.hide()
                avatarOverlayBottom?.hide()
            }
            // Posted to the main handler so the image is set on the UI thread even when the bitmap
            // arrives from a loader thread. The scale type and overlays above are set on the
            // caller's thread.
            MainApplication.mainHandler().post({ avatarImage?.setImageBitmap(bitmap) })
        }
    }

    /**
     * Calls directly when the contact has one number, or exactly one Zangi number among several.
     * Any other case opens the numbers bottom sheet. A contact with an empty numbers list does
     * nothing, and so does an unsaved contact with no contactInfo.
     */
    private fun handleContactNumbers(action: ContactAction, name: String) {
        allowEdit = true
        var cont = contact
        // With no saved contact, a temporary ZangiContact is built from contactInfo's numbers and
        // id, so the call logic below works on one shape. Nothing is stored.
        if (cont == null) {
            if (contactInfo == null) return
            cont = ZangiContact()
            cont.numbers = contactInfo!!.numbers
            cont.extId = contactInfo!!.contactId
        }
        val numbers = cont.numbers ?: return
        if(numbers.isNotEmpty()) {
            val zipCode = PhoneUtils.getZipCode()
            if (numbers.size == 1) {
                // A short number is passed as-is, with an empty string when it is null. Any other
                // number uses fullNumber converted to plus-prefixed form.
                val number: String = if (PhoneUtils.isShortNumber(numbers[0].number)) {
                    numbers[0].number?:""
                } else {
                    PhoneUtils.toPlusPrefixedNumber(numbers[0].fullNumber)
                }
                callByNumber(number, zipCode, numbers[0].email)
            } else {
                val zangiNumbers = cont.onlyZangiNumbersList
                if (zangiNumbers != null && !zangiNumbers.isEmpty() && zangiNumbers.size == 1) {
                    // Prefers the local number, falls back to fullNumber, and returns without
                    // calling when both are null.
                    val number = zangiNumbers[0].number?:zangiNumbers[0].fullNumber?: return
                    callByNumber(number, zipCode, zangiNumbers[0].email)
                } else {
                    val adapter = NumbersBottomSheetAdapter(activity, cont, NumbersBottomSheetAdapter.SheetFilter.ALL, allowEdit, false)
                    showNumbersBottomSheet(action, name, adapter)
                }
            }
        }
    }

    private fun showNumbersBottomSheet(action: ContactAction, name: String, adapter: NumbersBottomSheetAdapter) {
        val bottomSheet = CallTypeBottomSheet()
        bottomSheet.setItemClickListener(IntSelectionListener { position ->
            val n = adapter.zangiNumbers[position]
            handleAction(action, n.number, n.email)
        })
        bottomSheet.adapter = adapter
        bottomSheet.setContactName(name)
        // Showing a dialog on a finishing activity would fail, so the sheet is skipped then.
        if (activity != null && !activity!!.isFinishing) {
            bottomSheet.show((activity as FragmentActivity).supportFragmentManager, "Numbers Bottom Sheet")
        }
    }

    private fun handleAction(action: ContactAction, number: String?, email: String?) {
        when (action) {
            ContactAction.FREE_CALL -> {
                if (number != null) {
                    val zipCode = PhoneUtils.getZipCode()
                    callByNumber(number, zipCode, email)
                }
            }
            ContactAction.FREE_VIDEO_CALL -> {
                if (number != null) {
                    val zipCode = PhoneUtils.getZipCode()
                    callByNumber(number, zipCode, email)
                }
            }
            ContactAction.MESSAGE -> {
                val s = PhoneUtils.toNumberWithoutPlus(number, PhoneUtils.getZipCode(), false)
                // If the conversation for this number is already open behind this screen, going
                // back returns to it instead of opening a second chat.
                if (conversation != null && conversation!!.conversationJid == s) {
                    (activity as FragmentActivity).onBackPressed()
                } else if (number != null) {
                    openChat(number, false)
                }
            }
            ContactAction.CALL_OUT -> {
                CallUtils.callWithCallback(activity, number, email) { aBoolean ->
                    if (aBoolean) {
                        blockLayout2?.setRowText(R.string.block_contact)
                    }
                }
            }
            ContactAction.CALL_BACK -> {
                if (number != null) {
                    callContact(number)
                }
            }
            ContactAction.CHAT_BACKGROUND -> {
                // setChatBackground runs right away when the permission is already granted.
                // Otherwise it runs from the callback, and only if the request succeeds.
                if (PermissionHelper.checkPermission(activity, 1007, true, object : PermissionHelper.PermissionCallback {
                            override fun onResult(grantPermissionResults: ArrayList<Pair<String, Boolean>>, requestCode: Boolean) {
                                if (requestCode) {
                                    if (number != null) {
                                        setChatBackground(number)
                                    }
                                }
                            }

                        })) {
                    if (number != null) {
                        setChatBackground(number)
                    }
                }
            }
            ContactAction.ADD_TO_FAVORITE -> {
                if (number != null) {
                    setFavoriteFlag(number, true)
                }
                // Throws if contact is null. Once no non-favorite number is left, the
                // add-to-favorite row and its divider are hidden.
                if (!contact?.isAnyNotFavoriteNumber!!) {
                    favoriteLayout?.hide()
                    favoriteDivider?.hide()
                }
            }
            ContactAction.INVITE -> {
                // An email is preferred for the invitation. Otherwise the number is used.
                if (!TextUtils.isEmpty(email)) {
                    sendInvitationByEmail(email!!, context)
                } else {
                    sendInvitation(number)
                }
            }
            ContactAction.CREATE_GROUP -> openSingleChatFragment(number, email, contact?.extId)
        }
    }

    private fun styleButtonWithText(button: Button, icon: Int, text: Int): Button {
        button.layoutParams = LinearLayout.LayoutParams(collapsedHeightPx, dpToPx(70))
        val outValue = TypedValue()
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        button.setBackgroundResource(outValue.resourceId)
        // Before Lollipop, getDrawable takes no theme. mutate() keeps later changes to this
        // drawable from affecting other users of the same resource.
        val drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            button.context.resources.getDrawable(icon, button.context.theme)
        else
            button.context.resources.getDrawable(icon)
        drawable.mutate()
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
        // Enabled and disabled states map to the call-button color and gray, in that order.
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled))
        val colors = intArrayOf(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) button.resources.getColor(R.color.contact_info_call_button_color, button.context.theme) else ContextCompat.getColor(button.context, R.color.contact_info_call_button_color), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) button.resources.getColor(R.color.color_gray, button.context.theme) else androidx.core.content.ContextCompat.getColor(button.context, R.color.color_gray))
        button.setTextColor(ColorStateList(states, colors))
        button.setText(button.context.resources.getText(text))
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, elevationPx.toFloat())
        button.minLines = 2
        return button
    }

    private fun styleButtonWithIcon(button: Button, icon: Int, text: String): Button {
        button.layoutParams = LinearLayout.LayoutParams(collapsedHeightPx, dpToPx(70))
        val outValue = TypedValue()
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        button.setBackgroundResource(outValue.resourceId)
        button.setCompoundDrawablesWithIntrinsicBounds(null, androidx.core.content.ContextCompat.getDrawable(button.context, icon), null, null)
        button.setTextColor(tintColorList)
        button.text = text
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, elevationPx.toFloat())
        button.minLines = 2
        return button
    }

    private fun setupRow(view: LinearLayout, hintColor: Int, hintText: Int, hasText: Boolean = false, text: String = ""): LinearLayout {
        view.orientation = LinearLayout.HORIZONTAL
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(49))
        params.setMargins(dpToPx(25), 0, dpToPx(25), 0)
        view.layoutParams = params
        view.gravity = Gravity.CENTER_VERTICAL
        view.isClickable = true
        view.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        val hintView = TextView(view.context)
        hintView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        hintView.text = hintView.resources.getString(hintText)
        hintView.setTextColor(androidx.core.content.ContextCompat.getColor(hintView.context, hintColor))
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleXFactor)
        view.addView(hintView)
        if (hasText) {
            val messageView = TextView(view.context)
            messageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleYFactor)
            messageView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.END
            messageView.text = text
            messageView.setTextColor(ContextCompat.getColor(messageView.context, R.color.contact_info_call_button_color))
            view.addView(messageView)
        }
        return view
    }

    /**
     * The row's hint TextView is always child 0, as built by setupRow.
     */
    private fun LinearLayout.setRowText(rid: Int) {
        val textView = this.getChildAt(0)
        if (textView is TextView) textView.setText(rid)
    }

    /**
     * Child 1 exists only for rows built with hasText, so plain rows return null.
     */
    private fun LinearLayout.getRowValueView(): TextView? {
        val textView = this.getChildAt(1)
        if (textView is TextView) return textView
        return null
    }

    override fun onItemAction(item: InfoNumberItemSource?, view: View?) {
        // Nothing happens while a call with this number is already in progress, that is, when a
        // call status exists.
        val isEmailItem = PhoneUtils.isShortNumber(item?.getNumber())
        val formattedNumber = PhoneUtils.toNumberWithoutPlus(item?.getNumber(), PhoneUtils.getZipCode(), true)
        val callStatus = ZangiEngine.getInstance().callService.getCallStatus(formattedNumber)
        if (callStatus == null) {
            if (isEmailItem) {
                CallUtils.makeCallIfAllowed(activity, item?.getNumber(), formattedNumber, item?.getDisplayName(), true)
            } else {
                // Calls are disabled before dialing a regular number.
                CallUtils.setCallsEnabled(false)
                if (item != null && item.isInternal()) {
                    CallUtils.makeCall(activity, item.getNumber(), item.getDisplayName())
                } else {
                    // A number that cannot be formatted is not dialed. The row's background is
                    // cleared and the method returns.
                    if (formattedNumber == null) {
                        view?.background = null
                        return
                    }
                    CallUtils.callNumber(activity, item?.getNumber(), item?.getDisplayName())
                }
                // Remembers the last number called this way under this key, for non-short numbers
                // only.
                Engine.getInstance().profileService.saveValue("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", item?.getNumber(), true)
            }
        }
    }

}
