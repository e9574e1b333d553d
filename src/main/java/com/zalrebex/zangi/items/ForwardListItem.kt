/*
 * Builds, in code, one row of a list of forward targets and binds a ForwardItem to it. The
 * constructor builds a fixed view tree from the type it is given. TITLE_TYPE gets a header text
 * with a thin separator. The five row types get an avatar, a center text area and a checkbox on
 * the end side. Any other type gets no child views. configureItem must then be called for each
 * bind: it stores the position and branches on the type to set text and avatar, restore selection
 * and attach click listeners. Those listeners report the position and this row to a delegate that
 * is held only weakly.
 */
package com.zalrebex.zangi.items

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.LayoutUtils
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import com.zalrebex.zangi.utils.ForwardItem

import java.lang.ref.WeakReference

/**
 * The constructor takes the item type as an extra argument, so the view cannot be built by the
 * standard XML inflation constructors; the annotation silences that lint check.
 */
@SuppressLint("ViewConstructor")
class ForwardListItem(context: Context, val type: ForwardItem.ForwardItemType) : LinearLayout(context) {
    /**
     * Which lateinit views exist depends on type. Row types get baseLayout, avatarImageView,
     * centerLayout, groupImageView, checkBox and nameTextView. TITLE_TYPE gets titleLayout and
     * titleTextView. Only PERSONAL_TYPE gets relative and personalTextView. Touching a view the
     * type did not create throws UninitializedPropertyAccessException.
     */
    private lateinit var baseLayout: RelativeLayout
    private lateinit var avatarImageView: AvatarImageView
    private lateinit var centerLayout: LinearLayout
    private lateinit var titleTextView: TextView
    private lateinit var nameTextView: TextView
    private lateinit var groupImageView: ImageView
    private lateinit var checkBox: CustomCheckBox
    private lateinit var titleLayout: LinearLayout
    private lateinit var personalTextView: TextView

    private lateinit var relative: RelativeLayout

    /**
     * Overwritten by every configureItem call and read by the click listeners when a click
     * happens, so a rebound row reports its newest position.
     */
    var position: Int = 0

    /**
     * Passes straight through to the checkbox, so it works only for row types; on a TITLE_TYPE row
     * the checkbox was never created and access throws.
     */
    var isChecked: Boolean
        get() = checkBox.isCheked
        set(value) {
            checkBox.isCheked = value
        }

    /**
     * Held weakly so the row does not keep the listener alive; if it is null or has been
     * collected, clicks still toggle the checkbox but nothing is notified.
     */
    var delegate: WeakReference<OnItemClickListener>? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: ForwardListItem)
    }

    companion object {
        /**
         * canonicalName is null for local and anonymous classes, hence the fallback.
         */
        private val TAG = ForwardListItem::class.java.canonicalName ?: ""
    }

    /**
     * The row fills the parent's width and wraps its content's height; children are stacked
     * vertically.
     */
    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        when (type) {
            ForwardItem.ForwardItemType.FAVORITE_TYPE,
            ForwardItem.ForwardItemType.CONTACT_TYPE,
            ForwardItem.ForwardItemType.CREATE_CONTACT_TYPE,
            ForwardItem.ForwardItemType.PERSONAL_TYPE,
            ForwardItem.ForwardItemType.CHAT_TYPE -> {
                createBaseLayout()
            }
            ForwardItem.ForwardItemType.TITLE_TYPE -> {
                createTitleLayout()
            }
            else -> {
            }
        }
    }

    /**
     * Header row: bold 13sp text followed by a 1dp separator, with 9dp above and 7dp below.
     */
    private fun createTitleLayout() {
        titleLayout = LinearLayout(context)
        titleLayout.id = R.id.forward_list_item_layout_title
        titleLayout.orientation = HORIZONTAL
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.topMargin = dpToPx(9)
        params.bottomMargin = dpToPx(7)
        titleLayout.layoutParams = params

        titleTextView = TextView(context)
        titleTextView.id = R.id.forward_list_item_text_view_title
        titleTextView.setTextColor(ContextCompat.getColor(context, R.color.contact_tab_title_color))
        titleTextView.textSize = 13f
        titleTextView.setTypeface(titleTextView.typeface, Typeface.BOLD)
        // The same dimension pads both horizontal sides, falling back to 0 when resources are
        // unavailable.
        titleTextView.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_style_7_row_right_margin) ?: 0, 0, context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_style_7_row_right_margin) ?: 0, 0)
        val param2 = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        titleTextView.layoutParams = param2

        titleLayout.addView(titleTextView)
        val separator = View(context)
        separator.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        // MATCH_PARENT width after a wrap-content text fills whatever width the text leaves;
        // CENTER gravity centers the line vertically against the text.
        val param3 = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1))
        param3.gravity = Gravity.CENTER
        separator.layoutParams = param3

        titleLayout.addView(separator)

        addView(titleLayout)
    }

    /**
     * The checkbox is not clickable or focusable, so touches fall through to baseLayout, whose
     * listener toggles it. configurePersonalItem later sets a click listener on it, and
     * setOnClickListener makes it clickable again.
     */
    private fun createCheckBox() {
        checkBox = CustomCheckBox(context)
        checkBox.id = R.id.forward_list_item_checkbox
        val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        // API 17+ gets the direction-aware END rule so the box sits on the left in RTL layouts;
        // older versions always align right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        checkBox.layoutParams = params
        checkBox.isClickable = false
        checkBox.isFocusable = false
        checkBox.isFocusableInTouchMode = false
        baseLayout.addView(checkBox)
    }

    /**
     * Single-line name, cut with an ellipsis at the end; used by every row type except
     * PERSONAL_TYPE.
     */
    private fun createNameTextView() {
        nameTextView = TextView(context)
        nameTextView.id = R.id.forward_list_item_name
        nameTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        nameTextView.textSize = 16f

        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.maxLines = 1
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        nameTextView.layoutParams = params
        centerLayout.addView(nameTextView)
    }

    /**
     * Children are added as avatar, center, checkbox. RelativeLayout resolves its rules by view id
     * at measure time, so centerLayout may refer to the checkbox before the checkbox has been
     * added.
     */
    private fun createBaseLayout() {
        baseLayout = RelativeLayout(context)
        baseLayout.id = R.id.forward_list_item_base_layout
        when (type) {
            // Both branches apply the same padding: start from R.dimen.padding (0 if resources are
            // missing), 4dp top and bottom, 10dp on the right.
            ForwardItem.ForwardItemType.CREATE_CONTACT_TYPE -> baseLayout.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0, dpToPx(4), dpToPx(10), dpToPx(4))
            else -> baseLayout.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0, dpToPx(4), dpToPx(10), dpToPx(4))
        }

        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        when (type) {
            ForwardItem.ForwardItemType.CREATE_CONTACT_TYPE -> {
                // Only the create-contact row gets an extra 3dp top margin.
                params.topMargin = dpToPx(3)
            }
            else -> {
            }
        }
        baseLayout.layoutParams = params
        createAvatarImageView()
        createCenterLayout()
        createCheckBox()
        addView(baseLayout)
    }

    /**
     * Horizontal strip between the avatar and the checkbox, vertically centered. RIGHT_OF and
     * LEFT_OF serve all versions; END_OF and START_OF are added on API 17+ for RTL.
     */
    private fun createCenterLayout() {
        centerLayout = LinearLayout(context)
        centerLayout.id = R.id.forward_list_item_center_layout
        centerLayout.orientation = HORIZONTAL
        val params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.addRule(RelativeLayout.RIGHT_OF, R.id.forward_list_item_avatar_icon)
        params.addRule(RelativeLayout.LEFT_OF, R.id.forward_list_item_checkbox)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, R.id.forward_list_item_avatar_icon)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.START_OF, R.id.forward_list_item_checkbox)
        }
        centerLayout.layoutParams = params
        // The group icon goes in first so it sits before the name. Personal rows then get a
        // two-line block; all other rows get a single name view.
        createGroupImageView()
        if (type == ForwardItem.ForwardItemType.PERSONAL_TYPE) {
            createRelative()
        } else {
            createNameTextView()
        }
        baseLayout.addView(centerLayout)
    }

    private fun createGroupImageView() {
        groupImageView = ImageView(context)
        groupImageView.id = R.id.forward_list_item_group_icon
        // Hidden by default; configureItem shows it only for conversations that have a zangiGroup.
        groupImageView.visibility = View.GONE
        groupImageView.setImageResource(R.drawable.ic_group_icon)
        val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        LayoutUtils.setRightMargin(params, context?.resources?.getDimensionPixelOffset(R.dimen.group_icon_right_margin) ?: 0)
        groupImageView.layoutParams = params
        centerLayout.addView(groupImageView)
    }

    /**
     * Square avatar at AvatarManager's SMALL size. It shows the default chat avatar until a
     * loadAvatar call replaces it.
     */
    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context)
        avatarImageView.id = R.id.forward_list_item_avatar_icon
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        avatarImageView.imageResource = R.drawable.chat_default_avatar
        val params = RelativeLayout.LayoutParams(AvatarManager.getAvatarSize(AvatarSizeType.SMALL), AvatarManager.getAvatarSize(AvatarSizeType.SMALL))
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.rightMargin = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginEnd = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        }
        avatarImageView.layoutParams = params
        baseLayout.addView(avatarImageView)
    }

    /**
     * Fixed icon and label. The click only notifies the delegate: it does not toggle the checkbox,
     * and isSelected is never applied to this row.
     */
    private fun configureCreateContactItem() {
        avatarImageView.imageResource = R.drawable.ic_create_new_contact
        avatarImageView.setBackgroundResource(R.drawable.circle_create_new_contact)
        nameTextView.text = context.getString(R.string.create_new_contact)

        baseLayout.setOnClickListener {
            delegate?.get()?.onItemClick(position, this)
        }
    }

    /**
     * The row for the user's own profile. The name is first + " " + last. Both parts empty gives "
     * ", and both parts null gives "null null"; each of these two exact strings becomes the
     * localized "you" text. With no profile at all, the name stays empty.
     */
    private fun configurePersonalItem(item: ForwardItem) {
        val zangiEngine = ZangiEngine.getInstance()
        val profileManager = zangiEngine.getProfileService()
        val myProfile = zangiEngine.getLocationService().getMyProfile()
        var name = if (myProfile != null) {
            myProfile.firstName + " " + myProfile.lastName
        } else {
            ""
        }

        if (name == " ") {
            name = context.getString(R.string.you)
        }
        if (name == "null null") {
            name = context.getString(R.string.you)
        }
        // The profile key, passed through PhoneUtils, serves as the avatar key and as a fallback
        // conversation JID.
        val formatedNumber = PhoneUtils.toNumberWithoutPlus(myProfile?.key, PhoneUtils.getArmenianZipCode(), false)

        // This writes into the item itself, so later readers of item.conversation see the
        // filled-in JID.
        if (item.conversation?.conversationJid == null) {
            item.conversation?.conversationJid = formatedNumber
        }
        avatarImageView.loadAvatar(formatedNumber, false)

        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.text = name
        // Row and checkbox both toggle the box and then notify, so either tap gives the same
        // result.
        baseLayout.setOnClickListener {
            checkBox.isCheked = !checkBox.isCheked
            delegate?.get()?.onItemClick(position, this)
        }
        // Selection is restored from the item before the checkbox listener is attached.
        checkBox.isCheked = item.isSelected
        checkBox.setOnClickListener {
            checkBox.isCheked = !checkBox.isCheked
            delegate?.get()?.onItemClick(position, this)
        }
    }

    /**
     * Title rows only show item.title; no click listener is attached to them.
     */
    private fun configureTitleItem(item: ForwardItem) {
        if (item.title == "") {
            titleTextView.text = item.title
        } else {
            titleTextView.text = item.title
        }
    }

    /**
     * Early returns keep the three special types out of the general contact and chat path below.
     */
    fun configureItem(item: ForwardItem, position: Int) {
        this.position = position
        if (type == ForwardItem.ForwardItemType.TITLE_TYPE) {
            configureTitleItem(item)
            return
        }
        if (type == ForwardItem.ForwardItemType.CREATE_CONTACT_TYPE) {
            configureCreateContactItem()
            return
        }
        if (type == ForwardItem.ForwardItemType.PERSONAL_TYPE) {
            configurePersonalItem(item)
            return
        }
        // For a recycled row, the group icon's visibility is reset on every bind, either here or
        // in the null-conversation branch below.
        if (item.conversation != null) {
            if (item.conversation!!.zangiGroup != null) {
                groupImageView.visibility = View.VISIBLE
            } else {
                groupImageView.visibility = View.GONE
            }
        }

        // With neither a conversation nor a contact, the name and avatar are left as they were.
        if (item.conversation == null) {
            groupImageView.visibility = View.GONE
            if (item.contact != null) {
                nameTextView.text = item.contact!!.name

                // Avatar key precedence: a non-empty ppUriSuffix, then the first number's
                // fullNumber, then the first number's raw number passed through PhoneUtils, else
                // null. For example, with no suffix, an empty fullNumber and a number that is set,
                // the key is that number as converted by PhoneUtils.
                var ppUri: String? = null
                ppUri = if (!TextUtils.isEmpty(item.contact?.ppUriSuffix)) {
                    item.contact!!.ppUriSuffix
                } else {
                    val itemNumbers = item.contact?.numbers
                    if (itemNumbers != null && itemNumbers.size > 0) {
                        if (!TextUtils.isEmpty(itemNumbers[0].fullNumber)) {
                            itemNumbers[0].fullNumber
                        } else if (!TextUtils.isEmpty(itemNumbers[0].number)) {
                            PhoneUtils.toNumberWithoutPlus(itemNumbers[0].number, PhoneUtils.getArmenianZipCode(), true)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }

                // The avatar is loaded by extId when the contact has one; otherwise ppUri is used.
                val extId = item.contact?.extId
                if (extId != null) {
                    avatarImageView.loadAvatar(extId)
                } else {
                    avatarImageView.loadAvatar(ppUri, false)
                }
            }
        } else {
            val conversation = item.conversation!!
            fillChatContact(conversation)
        }

        // Reads this.position when the click happens, so a recycled row reports its current index.
        baseLayout.setOnClickListener {
            checkBox.isCheked = !checkBox.isCheked
            delegate?.get()?.onItemClick(this.position, this)
        }
        if (type != ForwardItem.ForwardItemType.CREATE_CONTACT_TYPE) {
            // The row shows this item's stored selection, not one left over from a previous bind.
            checkBox.isCheked = item.isSelected
        }
    }

    /**
     * For system-message conversations the avatar is left untouched, but the name is still set.
     * Otherwise the contact lookup by JID and display email runs first. The checks then go in
     * order: group (JID, flag true), personal (E.164 number), matched contact (its extId as a
     * Long), and finally the E.164 number.
     */
    private fun fillChatContact(conversation: Conversation) {
        if (!conversation.isSystemMessage) {
            val zangiEngine = ZangiEngine.getInstance()
            val contactManager = zangiEngine.getContactService()
            val contactCache = contactManager.getContactsCache()
            val contact = contactCache.findContactByNumber(conversation.conversationJid, conversation.displayEmail)

            if (conversation.isGroup) {
                avatarImageView.loadAvatar(conversation.conversationJid, true)
            } else if (conversation.isPersonal) {
                avatarImageView.loadAvatar(conversation.e164number, false)
            } else if (contact != null) {
                avatarImageView.loadAvatar(contact.extId.toLong())
            } else {
                avatarImageView.loadAvatar(conversation.e164number, false)
            }
        }
        nameTextView.text = conversation.name
    }

    /**
     * Single-line gray 14sp subtitle placed below the name inside relative, with 5dp on the end
     * side and 1dp on the start side.
     */
    private fun createPersonalTextView() {
        personalTextView = TextView(context)
        personalTextView.id = R.id.forward_list_item_personal
        personalTextView.isSingleLine = true
        personalTextView.text = context.getString(R.string.personal_messages)
        personalTextView.setTextColor(ContextCompat.getColor(context, R.color.app_gray_2))
        personalTextView.textSize = 14f
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.BELOW, R.id.forward_list_item_name)
        params.rightMargin = dpToPx(5)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginEnd = dpToPx(5)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = dpToPx(1)
        }
        params.leftMargin = dpToPx(1)
        personalTextView.layoutParams = params
        relative.addView(personalTextView)
    }

    /**
     * Variant of the name view for personal rows. It is single-line and full width, and
     * configurePersonalItem later adds end ellipsizing.
     */
    private fun createNameTextViewReleative() {
        nameTextView = TextView(context)
        nameTextView.id = R.id.forward_list_item_name
        nameTextView.isSingleLine = true
        nameTextView.setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
        nameTextView.textSize = 16f
        nameTextView.setTypeface(nameTextView.typeface, Typeface.NORMAL)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        nameTextView.layoutParams = params
        relative.addView(nameTextView)
    }

    /**
     * Stacks the name and the subtitle for personal rows. It must exist before both create calls
     * below, since each adds its view into it.
     */
    private fun createRelative() {
        relative = RelativeLayout(context)
        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        relativeParams.addRule(RelativeLayout.RIGHT_OF, R.id.forward_list_item_avatar_icon)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeParams.addRule(RelativeLayout.END_OF, R.id.forward_list_item_avatar_icon)
        }
        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL)
        relative.layoutParams = relativeParams
        createNameTextViewReleative()
        createPersonalTextView()
        centerLayout.addView(relative)
    }
}
