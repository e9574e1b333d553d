package com.zalrebex.zangi.screens.sms.groupchat

import android.content.DialogInterface
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.getTitleOffsetX
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.utils.NameTextView
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.DialogUtils
import java.lang.ref.WeakReference

class GroupInfoFragmentView : BaseCallScreenFragment(), RoomModel {
    private var headerView: View? = null
    private var footerView: View? = null
    private var actionsLayout: LinearLayout? = null

    private var button: Button? = null
    private var group: ZangiGroup? = null
    private var addMemberLayout: LinearLayout? = null
    private var headerLayout: RelativeLayout? = null
    private var toolbar: Toolbar? = null

    private val collapseThreshold: Int
    private val groupContacts: ArrayList<ContactNumber> = ArrayList()

    private val adminBadgeEnabled by lazy { false }
    private val rowSpacingPx by lazy { AppUtils.scaleDpToPx(8) }
    private val avatarSizePx by lazy { AppUtils.scaleDpToPx(40) }
    private val iconSizePx by lazy { AppUtils.scaleDpToPx(24) }
    private val animationDistance by lazy { resources.getDimension(R.dimen.group_chat_head_info_label_margin_start) }
    private val labelMarginEnd by lazy { resources.getDimension(R.dimen.group_chat_head_info_label_margin_end) }
    private val labelTextSize by lazy { resources.getDimension(R.dimen.group_chat_head_info_label_text_size) }
    private val labelLineSpacing by lazy { resources.getDimension(R.dimen.group_chat_head_info_line_spacing) }
    private val nameTextSize by lazy { resources.getDimension(R.dimen.group_chat_head_info_main_text_size) }
    private val maxLinesCount by lazy { 3 }
    private val avatarLazy by lazy { AppUtils.scaleDpToPx(10) }
    private val dialogTextSize by lazy { resources.getDimension(R.dimen.text_font_size_10) }
    private val dialogMarginTop by lazy { resources.getDimension(R.dimen.group_chat_info_footer_button_within_margin_top_bottom) }
    private val dialogMarginBottom by lazy { resources.getDimension(R.dimen.group_chat_info_footer_button_within_margin_top_bottom) }
    private val badgeColorRes by lazy { ContextCompat.getColor(requireContext(), R.color.group_chat_info_label_text_color) }
    private val avatarRadius by lazy { AppUtils.dpToPx(35 / 2).toFloat() }
    private val avatarBorderWidth by lazy { AppUtils.dpToPx(2).toFloat() }

    /**
     * Builds one member row: a grey strip view above an avatar, a name and an optional role label.
     * Each call also appends the member's resolved numbers to groupContacts, so rows built twice
     * add duplicates there.
     */
    private fun createMemberRow(member: ChatMember, id: Int, isFirst: Boolean): LinearLayout {
        val linearLayout = LinearLayout(activity)
        val info = LinearLayout(activity)
        val textView = NameTextView(activity).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, 0, AppUtils.scaleDpToPx(20), 0)
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, this@GroupInfoFragmentView.resources.getDimension(R.dimen.contact_info_functional_button_text_size))
            setEmail(member.memberEmail)
            setNikeName(member.memberNikeName)
            setNumber(member.number)
            invalidateName()
        }
        val findImageView = AvatarImageView(activity)
        findImageView.setObservers(true)
        val imageView = ImageView(activity)

        linearLayout.id = id
        // The member jid is the number, optionally followed by "|" and an e-mail
        val number: String = member.memberJid.split("|")[0]
        var contact: ZangiContact? = null
        // The current user's own row skips the contact lookup, so it never adds to groupContacts
        // and never gets click handlers. The check is a substring match on the jid.
        if (!member.memberJid.contains(username)) {
            val engine = Engine.getInstance()
            val contactService = engine.contactService
            contact = contactService.contactsCache.getContact(number, member.memberEmail)
            // If the cache misses, lookup falls back to the member's e-mail. Only when there is no
            // e-mail does it try the part of the jid after "|".
            if (contact == null) {
                if (!member.memberEmail.isNullOrEmpty()) {
                    contact = ZangiEngine.getInstance().contactService.getContactByName(member.memberEmail)
                } else if (member.memberJid.split("|").size > 1) {
                    val memberJidArray = member.memberJid.split("|")
                    val extId = memberJidArray[1]
                    contact = ZangiEngine.getInstance().contactService.getContactByName(extId)
                }
            }
        }

        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.isClickable = true

        val layoutLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f)

        layoutLayoutParams.gravity = Gravity.CENTER

        imageView.setBackgroundColor(Color.parseColor("#E8E9F0"))
        val findImageViewLayoutParams = LinearLayout.LayoutParams(
                AppUtils.scaleDpToPx(40),
                AppUtils.scaleDpToPx(40))

        val textViewLayoutParams = LinearLayout.LayoutParams(getTitleOffsetX(0),
                LinearLayout.LayoutParams.WRAP_CONTENT)

        textViewLayoutParams.gravity = Gravity.CENTER_VERTICAL
        textViewLayoutParams.weight = 2f

        if (isFirst) {
            findImageViewLayoutParams.setMargins(0, AppUtils.scaleDpToPx(4), AppUtils.scaleDpToPx(20), AppUtils.scaleDpToPx(4))
            textViewLayoutParams.setMargins(0, 0, AppUtils.scaleDpToPx(12), 0)
        } else {
            textViewLayoutParams.setMargins(AppUtils.scaleDpToPx(10), 0, 0, 0)
            findImageViewLayoutParams.setMargins(0, AppUtils.scaleDpToPx(4), AppUtils.scaleDpToPx(12), AppUtils.scaleDpToPx(4))
        }
        textView.layoutParams = textViewLayoutParams
        findImageView.layoutParams = findImageViewLayoutParams
        layoutLayoutParams.gravity = Gravity.CENTER
        findImageView.loadAvatar(member.number, false)

        if (contact != null) {
            contact.addGroup = true
            // Stored contact numbers are compared in stripped form, so leading symbols on the jid
            // number must go before the equality check. An empty value on either side never
            // matches.
            val contactNumber = PhoneUtils.stripLeadingSymbols(number)
            contact.numbers.forEach {
                val loopNumber = it.fullNumber
                if (!TextUtils.isEmpty(contactNumber) && !TextUtils.isEmpty(loopNumber)) {
                    if (loopNumber == contactNumber) {
                        // The non-null assertion throws if a cached contact with a matching number
                        // has no extId.
                        it.contactExtId = contact.extId!!
                        groupContacts.add(it)
                    }
                }
           }
        } else {
            // A member with no resolved contact still gets a persisted ContactNumber. An existing
            // transport record is reused, otherwise a new one is created. The e-mail from the jid
            // wins over memberEmail, and the nickname always overwrites the stored name.
            var mobileContactNumber = ZangiEngine.getInstance().transportService.findContactNumber(number)
            if (mobileContactNumber == null) {
                mobileContactNumber = createContactNumber(number)
            }

            if (member.memberJid.split("|").size > 1) {
                mobileContactNumber.email = member.memberJid.split("|")[1]
            } else if (!member.memberEmail.isNullOrEmpty()) {
                mobileContactNumber.email = member.memberEmail
            }
            mobileContactNumber.name = member.memberNikeName
            ZangiEngine.getInstance().transportService.saveContactNumber(mobileContactNumber)
            groupContacts.add(mobileContactNumber)

        }

        info.addView(findImageView)
        info.addView(textView)

        val type = group?.configuration?.adminState

        // In ALL_ADMIN groups every member is an admin, so only the owner is labelled (as
        // creator). In other modes both admins and the owner get a label.
        when (type) {
                AdminState.ALL_ADMIN -> {
                    if (member.memberType == MemberRole.OWNER) {
                        val emailView = createValueTextView()
                        emailView.text = getString(R.string.room_members_creator)
                        info.addView(emailView)
                    }
                }
                else -> {
                    if (member.memberType == MemberRole.ADMIN) {
                        val emailView = createValueTextView()
                        emailView.text = getString(R.string.member_status_admin)
                        info.addView(emailView)
                    } else if (member.memberType == MemberRole.OWNER) {
                        val emailView = createValueTextView()
                        emailView.text = getString(R.string.room_members_creator)
                        info.addView(emailView)
                    }

            }
        }

        linearLayout.addView(imageView)
        linearLayout.addView(info)

        // This replaces the margins from the params' constructor. The gravity set twice above is
        // unchanged by it.
        layoutLayoutParams.setMargins(AppUtils.scaleDpToPx(16), 0, 0, 0)
        linearLayout.layoutParams = layoutLayoutParams
        val phoneNumber = number
        // The click handler gets an empty string when there is no e-mail, so it never receives
        // null.
        val email = member.memberEmail ?: ""

        if (!member.memberJid.contains(username)) {
            linearLayout.setOnClickListener {
                saveContactAndRecent(phoneNumber, email, textView.text.toString())
            }

            // The owner's row gets no long-press handler, so the owner can never be offered for
            // kicking. Returning false from the listener does not consume the long press.
            if (member.memberType != MemberRole.OWNER) {
                linearLayout.setOnLongClickListener {
                    showKickMemberDialog(member)
                    false
                }
            }
        }

        return linearLayout
    }

    /**
     * addMemberLayout being GONE is used as the signal that the user may not manage members, so no
     * dialog is shown. If addMemberLayout is null, the dialog still opens.
     */
    private fun showKickMemberDialog(member: ChatMember) {
        if (addMemberLayout?.visibility == View.GONE) {
            return
        }
        val alertDialog = DialogUtils.createBuilder(activity).create()
        alertDialog.setTitle(R.string.kick_dialog_title)
        val removeMessage = resources.getString(R.string.kick_dialog_message)
        alertDialog.setMessage(removeMessage)
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), DialogInterface.OnClickListener { _, _ -> alertDialog.cancel() })
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.kick_button).toUpperCase(), DialogInterface.OnClickListener { dialog, which ->
            if (isUserKicked) {
                alertDialog.cancel()
                return@OnClickListener
            }
            onNumberChanged("Groupinfo remove contact in group")
            getLocalContactStore().kickMember(RoomManager.getConversation(), member)
            // The header count is computed locally as the current actualMembers size minus one,
            // taken before the list reflects the kick. If actualMembers is null, the size falls
            // back to 1, so the header shows "0 members".
            val memberSize = if (group?.actualMembers?.size != null) group?.actualMembers?.size!! else 1
            val header = (memberSize - 1).toString() + " " + resources.getString(R.string.members_lowercase_text)
            membersSizeTextView.text = header
        })
        alertDialog.show()
        val window = alertDialog.window
        // The width must be set after show(), because the dialog window gets its default layout
        // when shown. The assertion throws if the dialog has no window.
        window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.setCurrentDialog(alertDialog)
    }

    companion object {
        /**
         * The setter is private, so only this class can assign the reference. Holding it weakly
         * means the fragment can still be collected; readers must handle null.
         */
        var instanceRef: WeakReference<GroupInfoFragmentView>? = null
            private set
    }

}
