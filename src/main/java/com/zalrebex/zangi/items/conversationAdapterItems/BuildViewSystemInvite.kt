/*
 * Builds, in code, an incoming-style chat bubble for a system invite message, stacking a contact
 * name, the message text, a padded holder for a link thumbnail, a link description, an invite
 * button, a thank-you line and the time. The init block creates the children in a fixed order.
 * configureView then fills the text, links and button state from a ZangiMessage, and updateItem
 * wires the bubble's own click and passes the holder to ConversationAdapterHelper. The thumbnail
 * image and its card are created only when first read through linkThumb or linkThumbCardView. The
 * invite button opens a contact picker until the offer's day window has passed.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.MessageActionListener
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.actions.ContactListMode
import com.zalrebex.zangi.callbacks.ViewActionListener
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.UIUtils
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.ClickableLinkMovementMethod
import com.zalrebex.zangi.utils.AppUtils

import java.util.concurrent.TimeUnit

class BuildViewSystemInvite(context: Context, conversationAdapterHelper: ConversationAdapterHelper) :
    LinearLayout(context) {

    /**
     * Supplies the cached spanned texts, the phone pattern, contact names and item configuration.
     * configureView and updateItem dereference it with !!, so it must be non-null whenever they
     * run.
     */
    var mConversationAdapterHelper: ConversationAdapterHelper? = conversationAdapterHelper
    private var contactName: TextView? = null
    private var incomingMessage: TextView? = null
    /**
     * Padded container created in init. createLinkThumbCardView adds the lazily built card to it,
     * so it must already exist when the card is made.
     */
    private var RLlinkThumbCardView: RelativeLayout? = null
    /**
     * Backing field for linkThumbCardView. It stays null until the card is first requested.
     */
    var _linkThumbCardView: View? = null
    /**
     * Backing field for linkThumb. configureView checks it directly so that hiding the thumbnail
     * does not force it to be created.
     */
    var _linkThumb: ImageView? = null
    private var btnInvite: TextView? = null
    private var linkDescription: TextView? = null
    private var messageDate: TextView? = null
    private var thankTextView: TextView? = null
    /**
     * Receives long-clicks, bubble clicks and link-view binding. While it is null, those callbacks
     * are silently skipped.
     */
    var delegate: MessageActionListener? = null

    /**
     * The first read builds both the card and the image, because createLinkThumbCardView ends by
     * calling createLinkThumb.
     */
    val linkThumb: ImageView
        get() {
            if (_linkThumb == null) {
                createLinkThumbCardView()
            }
            return _linkThumb!!
        }

    /**
     * createLinkThumbCardView assigns the backing field before calling createLinkThumb, and
     * createLinkThumb reads this getter again. The second read therefore finds a non-null field
     * and does not recurse.
     */
    val linkThumbCardView: View
        get() {
            if (_linkThumbCardView == null) {
                createLinkThumbCardView()
            }
            return _linkThumbCardView!!
        }


    /**
     * Order of creation sets child order. linkDescription is inserted at index 1 rather than
     * appended. The final order is name(0), description(1), message(2), thumbnail holder(3),
     * button(4), thank-you(5), date(6).
     */
    init {
        orientation = VERTICAL
        id = R.id.system_message_container
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        background =
                ContextCompat.getDrawable(context, R.drawable.conversation_bubble_incoming_shape)
        // Falls back to 0 if resources are unavailable, so the bubble then has no minimum height
        // from this dimension.
        minimumHeight = context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
        minimumWidth = 200.dpToPx()
        createContactName()
        createIncomingMessage()
        // Must run before anything reads linkThumb. Otherwise the safe call in
        // createLinkThumbCardView would skip adding the card, and it would stay detached.
        createRLlinkThumbCardView()
        createLinkDescription()
        createBtnInvite()
        createThankTextView()
        createMessageDate()
    }

    /**
     * The same icon is passed as both the left and right compound drawable, so it frames the label
     * on both sides. The button starts visible until configureView or updateItem sets its state.
     */
    private fun createBtnInvite() {
        btnInvite = TextView(context)
        btnInvite?.id = R.id.system_invite_button
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        params.topMargin = 5.dpToPx()
        params.bottomMargin = 3.dpToPx()
        btnInvite?.layoutParams = params
        btnInvite?.setPadding(25.dpToPx(), 0, 25.dpToPx(), 0)
        btnInvite?.background = ContextCompat.getDrawable(context, R.drawable.system_invite_btn)
        btnInvite?.compoundDrawablePadding = 5.dpToPx()
        btnInvite?.setCompoundDrawables(
            ContextCompat.getDrawable(context, R.drawable.invite_contact), null,
            ContextCompat.getDrawable(context, R.drawable.invite_contact), null
        )
        btnInvite?.text = context?.resources?.getString(R.string.invite_btn)
        btnInvite?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        addView(btnInvite)
    }

    /**
     * Hidden by default. Only setGroupChatContactName, through the helper, can fill it for group
     * chats.
     */
    private fun createContactName() {
        contactName = TextView(context)
        contactName?.id = R.id.system_contact_name
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.NO_GRAVITY
        contactName?.layoutParams = params
        contactName?.setPadding(
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_left_start_padding) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_top_padding) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_right_end_padding) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_bottom_padding) ?: 0
        )
        contactName?.ellipsize = TextUtils.TruncateAt.END
        contactName?.setSingleLine(true)
        contactName?.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.conversation_screen_contact_name_color
            )
        )
        contactName?.setLinkTextColor(ContextCompat.getColor(context, R.color.link_color))
        contactName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_contact_name_text_size)?.toFloat() ?: 0f)
        contactName?.visibility = View.GONE
        addView(contactName)
    }

    private fun createIncomingMessage() {
        incomingMessage = TextView(context)
        incomingMessage?.id = R.id.system_incoming_message
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.NO_GRAVITY
        incomingMessage?.layoutParams = params
        incomingMessage?.setPadding(
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_left_padding) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_message_top_padding) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_right_padding) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_message_bottom_padding) ?: 0
        )
        // textAlignment exists only from API 17. The guard keeps older devices from calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            incomingMessage?.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
        }
        incomingMessage?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        incomingMessage?.setLinkTextColor(ContextCompat.getColor(context, R.color.link_color))
        incomingMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size)?.toFloat() ?: 0f)
        addView(incomingMessage)
    }

    /**
     * Bold, at most two lines, width-capped and hidden until the delegate binds link data.
     */
    private fun createLinkDescription() {
        linkDescription = TextView(context)
        linkDescription?.id = R.id.system_link_description
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.START or Gravity.BOTTOM
        linkDescription?.layoutParams = params
        linkDescription?.maxLines = 2
        linkDescription?.maxWidth = (context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0)

        linkDescription?.setPadding(
            context?.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0
        )
        linkDescription?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        linkDescription?.setTypeface(null, Typeface.BOLD)
        linkDescription?.visibility = View.GONE
        linkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.link_description_text_size)?.toFloat() ?: 0f)
        // Index 1 puts the description between the contact name and the message text, not after
        // the thumbnail holder.
        addView(linkDescription, 1)
    }

    /**
     * Fixed 200dp square, hidden by default. The cast below relies on createLinkThumbCardView
     * having used the same API-21 check to pick CardView or RelativeLayout; if the checks
     * differed, the cast would throw.
     */
    private fun createLinkThumb() {
        _linkThumb = ImageView(context)
        _linkThumb?.id = R.id.system_link_thumb
        val params = LayoutParams(200.dpToPx(), 200.dpToPx())
        _linkThumb?.layoutParams = params
        _linkThumb?.visibility = View.GONE
        if (Build.VERSION.SDK_INT >= 21) {
            (linkThumbCardView as CardView).addView(_linkThumb)
        } else {
            (linkThumbCardView as RelativeLayout).addView(_linkThumb)
        }
    }

    /**
     * On API 21 and later, a CardView with elevation and corner radius is used; below that, a
     * plain RelativeLayout with no margin. Either way the result is placed inside
     * RLlinkThumbCardView.
     */
    private fun createLinkThumbCardView() {
        if (Build.VERSION.SDK_INT >= 21) {
            _linkThumbCardView = CardView(context)
            _linkThumbCardView?.id = R.id.system_link_thumb_cardView
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.bottomMargin = 1.dpToPx()
            _linkThumbCardView?.layoutParams = params
            (_linkThumbCardView as CardView).setPreventCornerOverlap(false)
            (_linkThumbCardView as CardView).cardElevation = context?.resources?.getDimensionPixelOffset(R.dimen.for_elevation)?.toFloat() ?: 0f
            (_linkThumbCardView as CardView).radius = context?.resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat() ?: 0f
        } else {
            _linkThumbCardView = RelativeLayout(context)
            _linkThumbCardView?.id = R.id.system_link_thumb_cardView
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            _linkThumbCardView?.layoutParams = params
        }
        createLinkThumb()
        RLlinkThumbCardView?.addView(_linkThumbCardView)
    }

    /**
     * Right- and bottom-aligned, single line, with no top padding, so it sits under the thank-you
     * line at the bubble's end.
     */
    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate?.id = R.id.system_message_date
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.END or Gravity.BOTTOM
        messageDate?.layoutParams = params
        messageDate?.maxLines = 1
        messageDate?.compoundDrawablePadding = context?.resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        messageDate?.setPadding(
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_left_start_padding) ?: 0,
            0,
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        )
        messageDate?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
        messageDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0f)
        messageDate?.setTypeface(null, Typeface.ITALIC)
        messageDate?.setTypeface(null, Typeface.ITALIC)
        addView(messageDate)
    }

    /**
     * Has no id and zero bottom padding. Its only child is the card added later by
     * createLinkThumbCardView.
     */
    private fun createRLlinkThumbCardView() {
        RLlinkThumbCardView = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        RLlinkThumbCardView?.layoutParams = params
        RLlinkThumbCardView?.setPadding(
            context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0,
            0
        )
        addView(RLlinkThumbCardView)
    }

    /**
     * Starts visible. configureView hides it for an open invite and shows it otherwise.
     */
    private fun createThankTextView() {
        thankTextView = TextView(context)
        thankTextView?.id = R.id.system_thank_text_view
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.topMargin = 5.dpToPx()
        params.gravity = Gravity.CENTER
        thankTextView?.layoutParams = params
        thankTextView?.compoundDrawablePadding = (5.dpToPx())
        thankTextView?.text = context?.resources?.getString(R.string.thank_you_for_invite)
        thankTextView?.setTextColor(ContextCompat.getColor(context, R.color.def_text_color))
        // Unlike the other text sizes here, which are raw pixels from dimensions, this plain float
        // is read as scaled pixels (sp).
        thankTextView?.textSize = 15f
        addView(thankTextView)
    }

    /**
     * Hides the name when the current conversation is known and is not a group. When there is no
     * current conversation, it falls through to the group rule: only the first message of a run
     * gets a name.
     */
    private fun setGroupChatContactName(v: TextView, message: ZangiMessage) {
        if (ChatScreenManager.currentConversation != null && !ChatScreenManager.currentConversation!!.isGroup) {
            v.visibility = View.GONE
            return
        }
        if (message.isFirstInGroup) {
            mConversationAdapterHelper!!.setContactName(v, message)
        } else {
            v.visibility = View.GONE
        }
    }


    /**
     * First sets the time and text, then link handling, then the contact name, then the invite
     * button state. The init flag chooses between an open invite and the thank-you state.
     */
    fun configureView(message: ZangiMessage, filter: String?, position: Int, holder: ConversationAdapter.MessageHolder, mLinkMovementMethodClickListener: ViewActionListener, init: Boolean) {
        val resources = MainApplication.getMainContext().resources
        messageDate?.text = DateTimeUtils.formatTimeWithSuffix(message.time, MainApplication.getMainContext())
        val systemMessageInfo = message.zangiMessageInfo
        // cached spanned text is used unless the message has info and is not cached yet
        if (systemMessageInfo != null && !mConversationAdapterHelper?.getSpannedMessages()!!.containsKey(message.msgId)) {
            // When parseEmojisResult returns true, the rebuilt text in emojiWithOutMarkup is
            // parsed as HTML, with SmileGetterItem supplying images. Otherwise the raw message is
            // shown. The newly built text is not stored in the cache here.
            val input = message.msg
            val emojiWithOutMarkup = StringBuilder()
            if (SmileGetterItem.parseEmojisResult(input, emojiWithOutMarkup)) {
                val spanned = Html.fromHtml(emojiWithOutMarkup.toString(), SmileGetterItem(resources, false), null)!!
                UIUtils.replaceImageSpans(emojiWithOutMarkup, spanned)
                AppUtils.setHighlightedText(incomingMessage, spanned, filter, TextView.BufferType.SPANNABLE)
            } else {
                AppUtils.setHighlightedText(incomingMessage, input, filter, TextView.BufferType.SPANNABLE)
            }
        } else {
            AppUtils.setHighlightedText(incomingMessage, mConversationAdapterHelper?.getSpannedMessages()!![message.msgId], filter, TextView.BufferType.SPANNABLE)
        }

        // Links are set up when there is no message info or when hasLink is nonzero. For example,
        // hasLink = 0 takes the else branch and hides the thumbnail and description.
        if (message.zangiMessageInfo == null || message.zangiMessageInfo!!.hasLink != 0) {
            // The mask form of Linkify.addLinks clears existing URL spans first. The phone pass
            // must therefore come after the web pass, or the phone links would be wiped.
            Linkify.addLinks(incomingMessage!!, Linkify.WEB_URLS)
            Linkify.addLinks(incomingMessage!!, mConversationAdapterHelper?.getPhonePattern()!!, "tel:")
            // The movement method gets the holder's card and position so that link taps are
            // reported with the right row.
            incomingMessage?.movementMethod = ClickableLinkMovementMethod.create(holder.mainCard, position, mLinkMovementMethodClickListener)
            incomingMessage?.setOnLongClickListener (object : View.OnLongClickListener{
                override fun onLongClick(v: View?): Boolean {
                    // Returning true consumes the long press, so only bindHolder reacts to it.
                    delegate?.bindHolder(position,holder)
                    return true
                }

            })
            incomingMessage?.setLinksClickable(true)
            // Passing linkThumb here creates the card and image on the first message that has
            // links.
            delegate?.bindMessageViews(message, incomingMessage, linkThumb, linkDescription,this,holder,position)
        } else {
            // Reads the backing field so that views never created are not built just to be hidden.
            if (_linkThumb != null) {
                linkThumb.visibility = View.GONE
            }
            linkDescription!!.visibility = View.GONE
        }
        setGroupChatContactName(contactName!!, message)
        // This is a separate field from zangiMessageInfo above. When it is null, the button and
        // thank-you visibility are left as they were.
        val systemMessageInfo1 = message.systemMessageInfo
        if (systemMessageInfo1 != null) {
            if(init){
                // the invite offer expires after the given number of days
                val l = TimeUnit.DAYS.toMillis(systemMessageInfo1.day!!.toLong()) + message.time
                // Once the deadline has passed, the button is hidden and its listener removed, so
                // a recycled view cannot open an expired offer.
                if (System.currentTimeMillis() > l){
                    btnInvite?.visibility = View.GONE
                    btnInvite?.setOnClickListener(null)
                }else {
                    btnInvite?.visibility = View.VISIBLE
                    btnInvite?.isEnabled = true
                    // A fresh listener is set on each bind so that it carries this message's
                    // count, code and id.
                    btnInvite?.setOnClickListener(InviteClickListener(systemMessageInfo1, message))
                }
                thankTextView?.visibility = View.GONE
            } else {
                thankTextView?.visibility = View.VISIBLE
                btnInvite?.visibility = View.GONE
                btnInvite?.setOnClickListener(null)
                // The button is also disabled here. It is re-enabled when a recycled view then
                // shows an open invite.
                btnInvite?.isEnabled = false
            }
        }
    }

    /**
     * Makes the whole bubble clickable through the delegate. When init is false, it applies the
     * same thank-you state as configureView, then lets the helper configure the holder.
     */
    fun updateItem(message: ZangiMessage, holder: ConversationAdapter.SystemInviteHolder, position: Int, init: Boolean,ifCellFDP:Boolean){
        setOnClickListener {
            delegate?.bindHolderMessage(position,holder,message)
        }
        if (!init) {
            thankTextView?.visibility = View.VISIBLE
            btnInvite?.visibility = View.GONE
            btnInvite?.setOnClickListener(null)
            btnInvite?.isEnabled = false
        }
        mConversationAdapterHelper?.configureItem(message, holder,position,ifCellFDP)
        // Unlike the safe call above, this dereference throws if the helper is null.
        mConversationAdapterHelper!!.configureItemViews(message, holder)
    }

    /**
     * A nested, non-inner class, so it holds no reference to the bubble view, only the invite info
     * and message.
     */
    private class InviteClickListener(
        private val info: SystemMessageInfo,
        private val message: ZangiMessage
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            // The Intent carries only extras: the invitation count, gift code, message id and the
            // invite-for-gift contact list mode. openScreen then shows MultiSelectContactsFragment
            // with them.
            val data = Intent()
            data.putExtra(AppConstants.minInvitationCountKey, info.count)
            data.putExtra(AppConstants.invitationGiftCodeKey, info.code)
            data.putExtra(AppConstants.invitationGiftMessageIdKey, message.msgId)
            data.putExtra(AppConstants.loadOnlyNotZangiContactsKey, ContactListMode.INVITE_FRIENDS_FOR_GET_GIFT)
            Engine.getInstance().audioHelper.openScreen(MultiSelectContactsFragment::class.java, data, null, false)
        }
    }
}
