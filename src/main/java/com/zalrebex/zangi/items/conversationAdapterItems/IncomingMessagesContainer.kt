/*
 * Builds, in code rather than XML, the view tree for one incoming chat row: a vertical
 * LinearLayout holding a centred bold group label and, below it, a RelativeLayout cloud with an
 * avatar at its bottom start and a card holder to the avatar's end. The init block sets row-level
 * click and focus behaviour, then calls createView. That call runs a fixed chain: group text, then
 * the cloud. The cloud creates the avatar before the card holder, and the card holder creates the
 * message card and the small bubble. The order matters because each child adds itself to a parent
 * field that must already be set, and the card holder reads the avatar's id. On Lollipop and newer
 * the message card is a CardView with elevation and a corner radius; on older releases it is a
 * plain RelativeLayout placed the same way.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.AvatarImageView

/**
 * The only constructor takes the extra isRTL flag instead of the standard View constructor
 * signatures, so this view can only be built from code.
 */
@SuppressLint("ViewConstructor")
class IncomingMessagesContainer(context: Context, private val isRTL : Boolean) : LinearLayout(context) {

    /**
     * Parent of the message card and the small bubble; stays null until createCardRelative runs.
     */
    private var cardRelative : RelativeLayout? = null
    /**
     * Typed as View because it holds a CardView or a RelativeLayout depending on the API level.
     */
    private var messagesCardView : View? = null
    private var contactAvatar : AvatarImageView? = null
    private var cloudLayout : RelativeLayout? = null
    private var smallBubble : View? = null
    private var groupText : TextView? = null

    /**
     * Row properties are set before createView, so the child views are added to an already
     * configured container.
     */
    init {
        orientation = VERTICAL
        id = R.id.incoming_messages_container
        // AbsListView layout params, so the row is meant to be a child of a list-style adapter
        // view.
        layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setBackgroundColor(ContextCompat.getColor(context,R.color.color_dark_gray_full_trans))
        // Clickability comes from a resource boolean, and focus in touch mode is enabled only when
        // the two-pane resource is true.
        isClickable = context.resources.getBoolean(R.bool.chat_item_is_clickable)
        // Blocks descendants from taking focus, so focus stays on the row itself rather than its
        // children.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        isFocusable = false
        // Children may draw past the row's bounds.
        clipChildren = false
        isFocusableInTouchMode = context.resources.getBoolean(R.bool.has_two_panes)
        createView()
    }

    private fun createCardRelative() {
        cardRelative = RelativeLayout(context)
        cardRelative?.id = R.id.incoming_messages_card_relative
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The non-null assertion throws if the avatar has not been created yet; createCloudLayout
        // calls createContactAvatar first to guarantee this.
        val prevSiblingId = contactAvatar!!.id
        // END_OF and ALIGN_PARENT_END need API 17; older releases fall back to the left-to-right
        // RIGHT_OF and ALIGN_PARENT_RIGHT rules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.END_OF, prevSiblingId)
        } else {
            lp.addRule(RelativeLayout.RIGHT_OF, prevSiblingId)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        cardRelative?.layoutParams = lp
        // The card and the small bubble add themselves to cardRelative, so they must be created
        // after it is assigned. If it were null, the safe-call addView would silently skip them.
        createMessagesCardView()
        createSmallBubble()
        // Relies on cloudLayout already being set, which createCloudLayout does before calling
        // here.
        cloudLayout?.addView(cardRelative)
    }

    private fun createCloudLayout() {
        cloudLayout = RelativeLayout(context)
        cloudLayout?.id = R.id.incoming_messages_cloud_layout
        val lp = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Only in right-to-left mode is the cloud pushed to the end and bottom of the row;
        // otherwise default gravity applies.
        if (isRTL) {
            lp.gravity = Gravity.END or Gravity.BOTTOM
        }
        cloudLayout?.layoutParams = lp
        // The avatar must exist before the card holder, whose END_OF rule reads the avatar's id.
        createContactAvatar()
        createCardRelative()
        // Added after the group text, so in the vertical layout the cloud sits below the label.
        addView(cloudLayout)
    }

    private fun createContactAvatar() {
        contactAvatar = AvatarImageView(context)
        contactAvatar?.id = R.id.incoming_messages_contact_avatar
        // Width and height use the same dimension, giving a square avatar; without resources both
        // fall back to 0.
        val contactAvatarWidth = context.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size) ?: 0
        val contactAvatarHeight = context.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size) ?: 0
        val lp = RelativeLayout.LayoutParams(contactAvatarWidth, contactAvatarHeight)
        val contactAvatarStartMargin = context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_start_end_paddings) ?: 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.marginStart = contactAvatarStartMargin
        } else {
            lp.leftMargin = contactAvatarStartMargin
        }
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

        contactAvatar?.layoutParams = lp
        cloudLayout?.addView(contactAvatar)
    }

    private fun createGroupText() {
        groupText = TextView(context)
        groupText?.id = R.id.incoming_messages_group_text
        val lp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        lp.gravity = Gravity.CENTER_HORIZONTAL
        // The top and bottom margins space the label away from the row edge and from the cloud
        // below.
        lp.topMargin = context.resources?.getDimensionPixelOffset(R.dimen.group_layout_top_padding) ?: 0
        lp.bottomMargin = context.resources?.getDimensionPixelOffset(R.dimen.group_layout_bottom_padding) ?: 0
        groupText?.layoutParams = lp
        groupText?.setBackground(ContextCompat.getDrawable(context, R.drawable.conversation_item_time_layout_background))
        groupText?.isSingleLine = true
        // The colour is resolved through the application's main context rather than this view's
        // context.
        groupText?.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(),R.color.color_white))
        // The size is given in pixels taken from a pixel offset, so a dimension resolving to
        // 14.6px becomes 14f px.
        groupText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.group_layout_text_size)?.toFloat() ?: 0f)
        groupText?.setTypeface(null, Typeface.BOLD)
        addView(groupText)
    }

    private fun createMessagesCardView() {
        // CardView path for API 21 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            messagesCardView = CardView(context)
            messagesCardView?.id = R.id.incoming_messages_main_card

            val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            lp.topMargin = dpToPx(1)
            lp.bottomMargin = dpToPx(3)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            // In right-to-left mode the start gap is left padding inside the card. Otherwise it is
            // a start margin, which leaves the card's own padding untouched.
            if (isRTL) {
                val mainCardViewStartEndPadding = context.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0
                messagesCardView?.setPadding(mainCardViewStartEndPadding, 0, 0, 0)
            } else {
                val mainCardViewStartEndPadding = context.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lp.marginStart = mainCardViewStartEndPadding
                } else {
                    lp.leftMargin = mainCardViewStartEndPadding
                }
            }
            // The minimum height keeps very short messages from making a card shorter than the
            // bubble design.
            messagesCardView?.minimumHeight =
                    context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
            messagesCardView?.layoutParams = lp
            (messagesCardView as CardView).preventCornerOverlap = false
            (messagesCardView as CardView).cardElevation = context.resources?.getDimensionPixelOffset(R.dimen.for_elevation)?.toFloat() ?: 0f
            (messagesCardView as CardView).radius = context.resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat() ?: 0f
            (messagesCardView as CardView).setCardBackgroundColor(null);
        } else {
            // Pre-Lollipop fallback: same size, margins and alignment as the CardView branch, but
            // with no elevation or corner radius.
            messagesCardView = RelativeLayout(context);
            messagesCardView?.id = R.id.incoming_messages_main_card
            val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            lp.topMargin = dpToPx(1)
            lp.bottomMargin = dpToPx(3)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            if (isRTL) {
                val mainCardViewStartEndPadding = context.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0
                messagesCardView?.setPadding(mainCardViewStartEndPadding, 0, 0, 0)
            } else {
                val mainCardViewStartEndPadding = context.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lp.marginStart = mainCardViewStartEndPadding
                } else {
                    lp.leftMargin = mainCardViewStartEndPadding
                }
            }
            messagesCardView?.minimumHeight =
                    context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
            messagesCardView?.layoutParams = lp
        }
        // Added before the small bubble, so the bubble is drawn above the card wherever they
        // overlap.
        cardRelative?.addView(messagesCardView)
    }

    private fun createSmallBubble() {
        smallBubble = View(context)
        smallBubble?.id = R.id.incoming_messages_small_bubble
        // Both sides read the same dimension, so the small bubble is square, or 0 by 0 if
        // resources are unavailable.
        val smallBubbleWidth =
                context.resources?.getDimensionPixelOffset(R.dimen.width_height_for_small_bubble)
                        ?: 0
        val smallBubbleHeight =
                context.resources?.getDimensionPixelOffset(R.dimen.width_height_for_small_bubble)
                        ?: 0
        val lp = RelativeLayout.LayoutParams(smallBubbleWidth, smallBubbleHeight)
        // Pinned to the bottom start corner of the card holder, while the card itself is pinned to
        // the top start.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        smallBubble?.layoutParams = lp
        smallBubble?.setBackground(ContextCompat.getDrawable(context,R.drawable.conversation_small_bubble_incoming))
        cardRelative?.addView(smallBubble)
    }

    private fun createView() {
        // The group text is created first so it becomes the first child of the vertical layout,
        // above the cloud.
        createGroupText()
        createCloudLayout()
    }
}
