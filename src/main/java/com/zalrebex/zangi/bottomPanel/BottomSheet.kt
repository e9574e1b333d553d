/*
 * Builds and runs the chat input panel entirely in code: a text field, a send button and a
 * voice-record group are created up front, while the reply and edit strips, record, waveform,
 * search and emoji panels are built on first use and placed by hand in onMeasure and onLayout. The
 * panel paints its own background, plus or close icon, play/pause/delete icons and smile button in
 * onDraw, and hit-tests them in onTouchEvent. User actions go out through a weakly held
 * BottomSheetDelegate. The emoji panel's bottom bar state (SMILE, SEARCHEMOJI, GIF, STICKER)
 * decides whether the field holds the message or a GIF search query. onMeasure fills the shared
 * coordinate fields that onLayout, onDraw and onTouchEvent read afterwards, so any change to those
 * fields needs a new layout pass. Each layout pass also switches the host window between
 * ADJUST_PAN and ADJUST_RESIZE, depending on whether the emoji panel is showing.
 */
package com.zalrebex.zangi.bottomPanel

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import androidx.appcompat.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.ContactListMode
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.bottomPanel.BottomBar.BottomBarState
import com.zalrebex.zangi.callbacks.IntSelectionListener
import com.zalrebex.zangi.calls.CallUtils
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.SafeTimer
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.isShow
import com.zalrebex.zangi.items.conversationAdapterItems.BaseMediaView
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatScreenHelper
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import com.zalrebex.zangi.screens.sms.gallery.GalleryType
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveProgressListener
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.LinkPreviewManager
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UIUtils
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TimerTask
import kotlin.math.min

// Bottom panel of the chat screen. Places its child views (the edit and reply bars, the input
// field, the action buttons, the voice views and the smiles panel) and sets the soft input mode
// of the host activity.
/**
 * Chat input bar. Child views are created lazily and at most once where guarded by a null check;
 * the delegate is held weakly, so every callback is skipped once it has been collected.
 *
 * Custom bottom input panel for the chat screen. Child views are measured here one by one; the
 * reply and edit strips push the input area down, and the emoji panel adds the keyboard height to
 * the total height.
 */
class BottomSheet(
    _context: Context,
    private var isLeftHanded: Boolean,
    private var isOutgoingSMS: Boolean,
    mKeyBoardHeight: Int,
    conversation: Conversation?
) : FrameLayout(_context), ChatGalleryView.GalleryCallback,
    ReplyView.ReplyDelegate, BottomSearchView.SearchArrowListener, SmileButtonListener,
    ChatSmilesView.Listener {

    /**
     * Built by the audioWaveView getter on first access and null until then; measure and layout
     * only handle it while it is VISIBLE.
     */
    private var _audioWaveView: AudioWaveView? = null
    private var chatGalleryView: ChatGalleryView? = null
    /**
     * Created by the first emotionsButtonClick. Its bottomBar state is read all over this class to
     * tell GIF search, emoji search and normal typing apart.
     */
    var chatSmilesView: ChatSmilesView? = null
    /**
     * Reset to 0 at the start of every onMeasure and set only while the reply strip is visible.
     * onLayout uses it to offset the reply strip, the record view and the search view.
     */
    private var replyHeight: Int = 0
    private var replyTopBottomPadding: Int = 0
    /**
     * This is not a child view. It is drawn in onDraw, hit-tested in onTouchEvent through its hit
     * rect, and its state decides what onSmileButtonClick does.
     */
    private var smileButton: SmileButton = SmileButton()
    private var conversationScreen: ConversationScreen? = null

    var messageInput: PasteEditText? = null
    /**
     * The normal hint, put back whenever the field leaves GIF mode. afterTextChanged compares the
     * current hint with the GIF hint to tell whether the text is a search query.
     */
    private var messageInputHint: String? = context?.resources?.getString(R.string.conversation_hint_text)
    private var sendButton: ImageView? = null
    private var sendImageVoice: ImageView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var _voiceTimeText: SimpleTextView? = null
    private var sendVoiceLayout: RelativeLayout? = null

    /**
     * Drawn first in onDraw, across deviceWidth and down to the height of the previous measure
     * pass.
     */
    private val whiteBackground: Drawable? = IconCache.instance.bottomSheetBackground

    /**
     * Plus icon, drawn and made touchable only when non-null and not in outgoing SMS mode. It is
     * set to null while recording, searching, previewing voice or editing a GIF search, so touches
     * there reach the other handlers.
     */
    private var openMenuContainerDrawable = IconCache.instance.plusActionDrawable

    /**
     * Only one of play and pause is non-null during voice preview; each touch in onTouchEvent
     * swaps them. hideVoicePlayView clears all three voice icons.
     */
    private var playVoiceFile: BitmapDrawable? = null

    private var pauseVoiceFile: BitmapDrawable? = null

    private var deleteVoiceFile: BitmapDrawable? = null

    /**
     * Invalidated on each measure pass. It is set to null while the record or search view replaces
     * the input and restored by backToFirstState or hideVoicePlayView.
     */
    private var centerContainerDrawable = IconCache.instance.editTextBackground
    /**
     * Right margin of the input box, read from resources by getScreenAndViewDiffHeight for the
     * current orientation and hand side.
     */
    private var centerContainerRight: Int = 0
    /**
     * 36dp; the input takes exactly this height while it holds one line of text.
     */
    private val centerContainerHeight: Int
    /**
     * Non-null while a typing notification sent by sendTyping is still within its
     * TYPING_PROGRESS_WAITING window. createTypingChecker uses it to decide whether to throttle.
     */
    private var typingChecker: SafeTimer? = null
    /**
     * elapsedRealtime of the last typing send, or of the last keystroke that arrived inside the
     * 2000 ms throttle window.
     */
    private var lastTyping: Long = 0

    private var delegate: WeakReference<BottomSheetDelegate>? = null

    /**
     * Passing null clears the reference, after which the delegate?.get() calls do nothing.
     */
    fun setDelegate(delegate: BottomSheetDelegate?) {
        this.delegate = delegate?.let { WeakReference(it) }
    }

    private var messageInputHeight: Int = 0
    /**
     * Message id given to the record service when the recorded file is played from the preview in
     * onTouchEvent.
     */
    private val MSG_ID = "withoutMsgId"

    /**
     * Set true by a click on the field, by openKeyboardButtonClick and by openGifLayout; set false
     * by the emoji button and by the back key. The GIF logic reads it to tell search-with-keyboard
     * from browsing.
     */
    var keyboardIsOpen = false
    private var currentPosition: Int = 0

    /**
     * Total height from the last onMeasure. It is compared with bottomSheetMinHeight to pick
     * ADJUST_PAN or ADJUST_RESIZE. onMeasure copies it into whiteBackgroundBottom before updating
     * it, so the background uses the previous pass's height.
     */
    private var thisHeight: Int = 0
    /**
     * afterTextChanged copies the full current text here, not just pasted text. onPasteRequested
     * rebuilds the field from it, and the empty checks at the end of afterTextChanged read it.
     */
    private var pastedText: String? = null
    private var playVoiceDrawableLeft: Int = 0
    private var playVoiceDrawableRight: Int = 0
    private var playVoiceDrawableTop: Int = 0
    private var playVoiceDrawableBottom: Int = 0

    /**
     * Recomputed at the end of each onMeasure from centerContainerDrawableBottom, so the plus,
     * close and delete icons stay aligned with the bottom of the input as it grows.
     */
    private var menuContainerDrawableTop: Int = 0
    private var menuContainerDrawableBottom: Int = 0
    private var whiteBackgroundLeft: Int = 0
    private var whiteBackgroundTop: Int = 0
    private var whiteBackgroundBottom: Int = 0
    private var whiteBackgroundRight: Int = 0
    private var centerContainerDrawableBottom: Int = 0
    /**
     * 5dp added on every side of the plus and close icon bounds on ACTION_DOWN, to enlarge their
     * touch targets.
     */
    private val clickAreaHelper = dpToPx(5)
    private var shadowView: View? = null
    /**
     * The shadow is laid out from -shadowViewHeight to 0, which puts it just above the panel's top
     * edge.
     */
    private val shadowViewHeight = dpToPx(3)

    /**
     * Base height of the panel, and the fixed height of the record and search views.
     */
    private var bottomSheetMinHeight = 0

    /**
     * Two screen dimensions in no assumed order; every use takes min or max to get the short or
     * long side.
     */
    private var sizes: IntArray = ImageFileUtils.getScreenSize(MainApplication.getMainContext())
    /**
     * Gates saving the draft when the GIF tab opens: stateClick stores the text in draftText only
     * while this is true, then sets it false so a second GIF switch cannot overwrite the draft
     * with the empty search field. Restoring the draft as plain text sets it back to true.
     */
    private var isDraftTextEmpty: Boolean = true
    /**
     * One-shot suppression. setUnsendedText sets it false so the next createTypingChecker call
     * consumes the flag and returns without sending.
     */
    private var isSendTyping = true
    /**
     * Window in didTextChangePause: a follow-up typing notice is sent only if the last keystroke
     * is newer than this.
     */
    private val TYPING_SEND_TIME: Long = 4000
    /**
     * Delay before the typing timer task runs didTextChangePause.
     */
    private val TYPING_PROGRESS_WAITING: Long = 4200

    /**
     * Cleared while messageInputAfterTextChanged deletes text, so the nested afterTextChanged
     * fired by that delete does not run it again.
     */
    private var fireAfterChange = true

    interface BottomSheetDelegate {
        fun onMediaSelected(models: List<ImageVideoTransferModel>?)
        fun onAttachClick()
        fun clearInput()
        fun onAttachClick2()
        fun onAttachClick3()
        fun onEditModeChanged(isEnabled: Boolean)
        fun onAttachClick4()
        fun onTextChanged2(text: String?)
        fun addViewToSheet(view: View?)
        fun showAudioWave(audioWave: AudioWaveView?)
        fun hideAudioWave(audioWave: AudioWaveView?)
        fun arrowDownClick()
        fun onSmileClick()
        fun onBackPressed2()
        fun arrowUpClick()
        fun editMessage()
        fun openNativeFiles()
        fun getGifLayout(): GifLinearLayout?
        fun onEmotionsClose()
        fun onAttachClick5()
        fun onVoiceRecordStart()
        fun showLottieAnimation(lottieAnimationView: LottieAnimationView?)
        fun hideView(view: View?)
        fun onGifLongPress(giphy: GiphyResult?)
        fun onReplyClose()
        fun onCancelRecording()
        fun onEditCancel()
    }

    /**
     * The GIF search query, copied from the field while it shows the GIF hint. The debounce
     * timer's onFinish reads it.
     */
    private var messageInputTextForGifs = ""
    /**
     * Must be set before the first onMeasure. init does that through
     * getMessageInputSingleLineHeight, and each measure pass rebuilds it at messageInputWidth.
     */
    private lateinit var inputTextLayout: StaticLayout

    /**
     * Supplied by the delegate's getGifLayout the first time the gifsLinearLayout getter runs.
     */
    private var _gifsLinearLayout: GifLinearLayout? = null
    /**
     * Input width for GIF mode in mirrored layouts. 0 means not computed yet, and the first
     * computed value is reused by later GIF switches.
     */
    private var inputWidthRtlGif: Int = 0

    private var messageInputHintForGif: String? = context?.resources?.getString(R.string.conversation_hint_text_for_gifs)

    /**
     * The reply and edit strips use the max height when their isEmojy flag is set, and the min
     * height otherwise.
     */
    private var replyMinHeight = context.resources?.getDimension(R.dimen.reply_view_height)?.toInt() ?: 0
    private var replyMaxHeight = context.resources?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt() ?: 0
    private var isReplyViewShow = false
    private var _bottomSearchView: BottomSearchView? = null
    /**
     * Copied to the voice group's isEnabled when the group is created and again by setVoiceEnable.
     */
    private var isVoiceEnable = true

    private var editMessageContainer: EditView? = null

    private var _editedMessage: ZangiMessage? = null
    /**
     * Set by cancelGifStateFunctionality. While it is set and the keyboard is open, openGifLayout
     * returns early. A click on the field outside the GIF tab clears it.
     */
    private var isGifLayoutCancled: Boolean = false
    /**
     * 26dp square shared by the send button and the voice group; both are laid out at the same
     * place and only one is visible.
     */
    private var fantasticGroupAndSendButtonSize = dpToPx(26)
    private var fantasticAndSendPadding = dpToPx(11)

    /**
     * Voice-record control group. createFantasticGroup never builds it for outgoing SMS and builds
     * it at most once otherwise.
     */
    private var mFantasticGroup: CustomViewGroup? = null
    /**
     * Read by configureRecordCancelView; LOCK turns the record view's text into a tappable cancel
     * button.
     */
    var recordState: ChatScreenHelper.RecordState = ChatScreenHelper.RecordState.NONE


    /**
     * Message text kept aside while the field holds a GIF search query; stateClick puts it back
     * when SMILE or STICKER is chosen and the field is empty.
     */
    private var draftText: String? = ""



    /**
     * Set by onEmojiSelected so the next afterTextChanged skips Emoji.replaceEmoji, because the
     * inserted symbol is already a spannable; that pass then resets it.
     */
    private var isTouchEmoji: Boolean = false
    private var isGifLayoutEdited: Boolean = false
    private var isLandScapeMode: Boolean = false
    /**
     * Length of the smile just before the cursor, captured in beforeTextChanged when characters
     * are being removed, and 0 otherwise.
     */
    private var mSmileLength: Int = 0
    /**
     * Set by messageInputBeforeTextChanged to the number of characters being replaced.
     * afterTextChanged declares a local with the same name and a different meaning.
     */
    private var deletedEmojiCount: Int = 0
    /**
     * Gallery dialog, built once by openMenuClickFunctionality and reused for later opens.
     */
    private var dialog: Dialog? = null

    private var isRtl: Boolean = false
    private var conversation: Conversation? = null
    /**
     * Current screen width for the current rotation. All horizontal coordinates come from it
     * rather than from the measure spec, and changeConfiguration updates it.
     */
    private var deviceWidth: Int = 0
    private var actionBarHeight: Int = 0
    /**
     * 8dp: the top of the input box when no reply or edit strip is shown, and the gap between the
     * input's bottom and the emoji panel.
     */
    private val containerContainerTopBottomPadding: Int
    private var centerContainerDrawableLeft = 0
    private var centerContainerDrawableTop = 0
    private var centerContainerDrawableRight = 0
    private val menuContainerDrawableTopBottomPadding: Int
    private val menuContainerDrawableLeftRightPadding: Int
    private var menuContainerDrawableLeft: Int = 0
    private var menuContainerDrawableRight: Int = 0
    private val emotionsButtonPadding: Int = AppUtils.scaleDpToPx(5)
    private val messageInputPadding: Int = context?.resources?.getDimension(R.dimen.bottom_sheet_message_input_padding)?.toInt() ?: 0

    /**
     * Height of one text line at the input's paint, or -1 if it could not be measured. onMeasure
     * multiplies it by the line count for multi-line input.
     */
    private var inputHeigthForOneLine = -1
    private var centerContainerLeft: Int = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
    /**
     * Works out to (centerContainerDrawableRight - 35dp) - centerContainerDrawableLeft - padding -
     * emotionsButtonPadding. For example, with right 1000, left 40, padding 16, 35dp = 105 and 5dp
     * = 15 px, the width is 824.
     */
    private var inputWidth: Int = 0
    private val emotionsButtonSize = AppUtils.scaleDpToPx(24)
    var mKeyBoardHeight = 0
        set(value) {
            // Each assignment requests a layout, because onMeasure adds this height for the emoji
            // panel and onLayout sizes the panel with it.
            field = value
            requestLayout()
        }
    /**
     * Only one send-button scale animation is kept; it is cancelled before a new one starts.
     */
    private var scaleAnimation: ObjectAnimator? = null
    /**
     * 500 ms debounce for the GIF search. It is built inside a posted runnable, so it stays null
     * until the main looper runs that runnable; each keystroke in GIF search cancels and restarts
     * it.
     */
    private var mTimer: CountDownTimer? = null
    private var messageInputWidth: Int = 0
    private var mReplyView: ReplyView? = null

    /**
     * Message being replied to. The actions that leave this screen move it into
     * ChatScreenManager.currentMessage and clear it here.
     */
    var mReplyMessage: ZangiMessage? = null

    /**
     * Taken from the input's paint at the end of init and used to size emoji spans at 25dp; it
     * cannot be read before createMessageInput.
     */
    private lateinit var messageInputFontMetrics: Paint.FontMetricsInt

    private var editContainerHeight: Int = 0
    /**
     * Close icon shown while a GIF search is being edited. It is drawn and hit-tested at the plus
     * icon's bounds, and a non-null value also marks GIF editing in messageInputOnTextChanged.
     */
    private var cancelGifStateDrawable: Drawable? = null
    /**
     * Filled by getScreenAndViewDiffHeight; changeConfiguration compares this with deviceWidth to
     * detect a rotation.
     */
    private var newDeviceWidth: Int = 0
    private var newDeviceHeight: Int = 0

    /**
     * Text as of the last afterTextChanged. Comparing lengths with it tells a deletion from an
     * insertion.
     */
    private var lastText: String? = ""

    init {
        bottomSheetMinHeight = context.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_minimum_height)
        containerContainerTopBottomPadding = dpToPx(8)
        centerContainerHeight = dpToPx(36)
        menuContainerDrawableTopBottomPadding = dpToPx(6)
        menuContainerDrawableLeftRightPadding = dpToPx(14)
        this.isRtl = LayoutDirectionManager.isRtl()
        this.isOutgoingSMS = isOutgoingSMS
        setWillNotDraw(false)

        // Goes through the setter, which requests a layout; the value may be replaced just below.
        this.mKeyBoardHeight = mKeyBoardHeight
        // Fall back to a default height when the stored keyboard height is missing or implausible
        if (mKeyBoardHeight != 0) {
            val value: Double = Math.max(sizes[0], sizes[1]).toDouble()
            // value is the long screen side. With a 1080 x 2400 screen the limit is 1600, so a
            // stored height of 1600 or more, or of at most three times the minimum panel height
            // (450 for a 150 px minimum), becomes 280dp.
            if ((mKeyBoardHeight >= value / 1.5 || mKeyBoardHeight <= bottomSheetMinHeight * 3)) {
                this.mKeyBoardHeight = dpToPx(280)
            }
        } else {
            this.mKeyBoardHeight = dpToPx(280)
        }
        this.conversation = conversation
        // The listener is passed as a weak reference to this panel.
        smileButton.setListener(WeakReference(this))
        smileButton.setState(SmileButtonState.SMILE)
        val activityRef1: WeakReference<*>? = ChatScreenManager.activityRef
        val activity: Activity? = activityRef1?.get() as Activity?
        val windowManager: WindowManager? = activity?.getWindowManager()
        val display: Display? = windowManager?.getDefaultDisplay()
        // Rotation is null whenever the activity, window manager or display is unavailable.
        val rotation: Int? = if (activityRef1 == null || activity == null || windowManager == null || display == null) null else display.getRotation()
        // Landscape uses the long side and anything else, null included, uses the short side; on a
        // 1080 x 2400 screen that gives 2400 or 1080.
        deviceWidth = if (rotation != null && rotation == Surface.ROTATION_90 || rotation != null && rotation == Surface.ROTATION_270) Math.max(sizes[0], sizes[1]) else Math.min(sizes[0], sizes[1])
        // Must run before the coordinates below, because it sets centerContainerRight, which they
        // read.
        getScreenAndViewDiffHeight()

        val typedValue = TypedValue()
        if (getContext().theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            val actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
            this.actionBarHeight = actionBarHeight
        }

        // Mirrored layouts (RTL or left-handed) swap the input box margins and put the plus icon
        // at the right edge; otherwise the plus icon sits 14dp from the left.
        if (isLeftHanded || isRtl) {
            centerContainerDrawableTop = containerContainerTopBottomPadding
            centerContainerDrawableLeft = centerContainerRight
            centerContainerDrawableRight = deviceWidth - centerContainerLeft
            menuContainerDrawableRight = deviceWidth - menuContainerDrawableLeftRightPadding
            menuContainerDrawableLeft = menuContainerDrawableRight - emotionsButtonSize
        } else {
            centerContainerDrawableLeft = centerContainerLeft
            centerContainerDrawableTop = containerContainerTopBottomPadding
            centerContainerDrawableRight = deviceWidth - centerContainerRight
            menuContainerDrawableLeft = menuContainerDrawableLeftRightPadding
            menuContainerDrawableRight = menuContainerDrawableLeft + emotionsButtonSize
        }

        // Same formula as reCreateView; see the inputWidth field for a worked example.
        inputWidth = deviceWidth - emotionsButtonPadding - (centerContainerDrawableLeft + (context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0)) - (deviceWidth - (centerContainerDrawableRight - AppUtils.scaleDpToPx(35)))
        messageInputWidth = inputWidth
        // The shadow is added first, so it is the bottom child. The single-line height needs the
        // input's paint, so it must follow createMessageInput. It also initializes inputTextLayout
        // before the first measure.
        createShadowView()
        createMessageInput()
        inputHeigthForOneLine = getMessageInputSingleLineHeight(messageInputWidth) ?: -1
        createSendButton()
        createTimer()
        messageInputFontMetrics = messageInput!!.paint.fontMetricsInt
        lastText = ""
    }




    /**
     * Handles a touch on the close icon. It marks the GIF search as cancelled, hides the GIF
     * layout and empties the field, switches the tab back to SMILE and brings back the plus icon.
     * backToFirstState then rewrites the field from its own now-empty text, so the input ends
     * empty.
     */
    private fun cancelGifStateFunctionality() {
        isGifLayoutCancled = true
        if (delegate != null) {
            val delegate = delegate!!.get()
            delegate?.onAttachClick()
        }
        isGifLayoutEdited = false

        if (_gifsLinearLayout != null) {
            _gifsLinearLayout!!.setVisibility(View.GONE)
        }
        setItemsParams()

        cancelGifStateDrawable = null

        if (messageInput != null) {
            messageInput!!.setText("")
        }
        changeMessageInputUi(false)

        if (chatSmilesView != null && chatSmilesView!!.bottomBar != null) {
            chatSmilesView!!.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
        }

        openMenuContainerDrawable = IconCache.instance.plusActionDrawable
        backToFirstState()
        this.invalidate()
    }

    /**
     * In RTL the same send bitmap is rotated 180 degrees. The rotation stays on the view after the
     * image is set again later.
     */
    private fun changeSendButtonImage() {
        if (isRtl) {
            if (sendButton != null) {
                sendButton!!.setRotation(180f)
            }
            if (sendButton != null) {
                sendButton!!.setImageBitmap(IconCache.instance.sendBlueBitmap)
            }
        } else {
            if (sendButton != null) {
                sendButton!!.setImageBitmap(IconCache.instance.sendBlueBitmap)
            }
        }
    }

    /**
     * Returns true when the action may go on. It returns false only for a number longer than one
     * character that the call service reports as blocked, and in that case it shows the block
     * dialog first.
     */
    private fun checkNumberIsBlocked(number: String?): Boolean {
        if (number != null && number.length > 1) {
            val callService = Engine.getInstance().callService
            if (callService.getBlockedNumber(number) != null) {
                val activityRef = ChatScreenManager.activityRef
                val activity = activityRef?.get()
                CallUtils.showBlockDialog(activity as Activity?, number, null)
                return false
            }
        }
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createAudioWaveView() {
        ChatScreenManager.isAudioWaveShown = true
        _audioWaveView = AudioWaveView(context)
        _audioWaveView?.setId(R.id.visualizer_audio_wave_view)
        _audioWaveView?.setBackgroundColor(ContextCompat.getColor(context,R.color.color_white))
        _audioWaveView?.setChunkHeight(AppUtils.scaleDpToPx(20))
        _audioWaveView?.setChunkWidth(AppUtils.scaleDpToPx(2))
        _audioWaveView?.setMinChunkHeight(AppUtils.scaleDpToPx(2))
        _audioWaveView?.setChunkSpacing(AppUtils.scaleDpToPx(1))
        _audioWaveView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                val delegate = this@BottomSheet.delegate
                delegate?.let {
                    val delegate1: BottomSheetDelegate? = it.get()
                    delegate1?.let {
                        val audioWave = this@BottomSheet._audioWaveView!!
                        it.hideAudioWave(audioWave)
                    }
                }
            }
        })
        _audioWaveView?.setOnProgressListener(object : AudioWaveProgressListener {
            override fun onStopTracking(currentProgress: Float) {
                val delegate = this@BottomSheet.delegate
                delegate?.let {
                    val delegate1: BottomSheetDelegate? = it.get()
                    delegate1?.let {
                        val audioWave = this@BottomSheet._audioWaveView!!
                        it.showAudioWave(audioWave)
                    }
                }
            }

            override fun onStartTracking(progress: Float) {

            }

            override fun onProgressChanged(progress: Float, isSeeking: Boolean) {

            }

        })
        this.addView(_audioWaveView)
    }

    /**
     * Does nothing for outgoing SMS or when the group already exists. During an active AV session
     * the mic icon is dimmed to 0.4 and the voice layout made transparent.
     */
    private fun createFantasticGroup() {
        if (isOutgoingSMS) {
            return
        }

        if (this.mFantasticGroup != null) {
            return
        }
        this.mFantasticGroup = CustomViewGroup(context)
        this.mFantasticGroup?.setClipChildren(false)
        this.mFantasticGroup?.isEnabled = isVoiceEnable
        this.createSendVoiceLayout()
        this.createSendImageVoice()

        if (AvSession.hasActiveSession()) {
            sendImageVoice?.alpha = 0.4f
            sendVoiceLayout?.alpha = 0.0f
        }

        // _recordBottomView may still be null here; the recordBottomView getter sets it on the
        // group when it builds the view.
        this.mFantasticGroup?.setCancelLayout(_recordBottomView)

        // Press, cancel, release, lock and lock click are forwarded to onAttachClick4,
        // onAttachClick2, onReplyClose, onBackPressed2 and showLottieAnimation in that order.
        this.mFantasticGroup?.setOnEventListener(object : CustomViewGroup.OnEventListener {
            override fun onPress() {
                delegate?.get()?.onAttachClick4()
            }

            override fun onCancel() {
                delegate?.get()?.onAttachClick2()
            }

            override fun onRelease() {
                delegate?.get()?.onReplyClose()
            }

            override fun onLocked() {
                delegate?.get()?.onBackPressed2()
            }

            override fun onLockClick(view: LottieAnimationView) {
                delegate?.get()?.showLottieAnimation(view)
            }
        })
        addView(this.mFantasticGroup)
    }

    /**
     * Lays out the current text at the given width. onMeasure uses its width for the input's exact
     * width and, for one line, its height. Always returns true.
     */
    private fun createInputTextLayout(width: Int): Boolean {
        val text = messageInput?.text
        val textLength = messageInput?.text?.length ?: 1
        val textPaint = messageInput?.paint
        inputTextLayout = StaticLayout(text, 0, textLength, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    private fun createMessageInput() {
        messageInput = PasteEditText(context)
        messageInput!!.setPadding(AppUtils.scaleDpToPx(1), AppUtils.scaleDpToPx(1), AppUtils.scaleDpToPx(1), AppUtils.scaleDpToPx(1))
        messageInput!!.id = R.id.message_input
        messageInput!!.setBackgroundColor(Color.TRANSPARENT)
        messageInput!!.isCursorVisible = true
        // Posted because the field is not attached to a window yet while the constructor runs.
        MainApplication.getMainHandler().post { messageInput!!.requestFocus() }
        messageInput!!.hint = messageInputHint
        // IME_FLAG_NO_ENTER_ACTION with the multi-line input type keeps Enter inserting new lines
        // instead of firing the send action; IME_FLAG_NO_EXTRACT_UI avoids the full-screen editor
        // in landscape.
        messageInput!!.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEND
        messageInput!!.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        // Matches the five-line cap that onMeasure applies when sizing the field.
        messageInput!!.setMaxLines(5)
        messageInput!!.ellipsize = TextUtils.TruncateAt.END
        messageInput!!.setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
        messageInput!!.setHintTextColor(ContextCompat.getColor(context, R.color.message_input_hint_color))
        messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        messageInput!!.editTextPasteListenerHelper(object : PasteEditText.CutCopyPasteListener {
            // Rebuilds the whole field from pastedText, the full text as of the last change.
            // Custom smiles become highlighted spans; otherwise unicode emoji are swapped for 25dp
            // images. Moving the cursor to the end is wrapped because the selection may not fit
            // the new text.
            override fun onPasteRequested() {
                val strBuilder = SpannableStringBuilder()
                val isEmoji = SmileGetterItem.parseEmojisResult(pastedText, strBuilder, resources)
                if (isEmoji) {
                    AppUtils.setHighlightedText(messageInput, strBuilder, null, TextView.BufferType.SPANNABLE)
                } else {
                    messageInput!!.setText(Emoji.replaceEmoji(pastedText, messageInputFontMetrics, AppUtils.scaleDpToPx(25), false))
                }
                try {
                    messageInput!!.setSelection(messageInput!!.text.length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onKeyPreIme2(keyCode: Int, event: KeyEvent?) {
                // On release of the back key while the IME is up, the keyboard counts as closed:
                // the GIF tab keeps its search UI, any other tab leaves it, and the smile button
                // shows the keyboard icon so the next tap reopens it.
                if (keyCode == KeyEvent.KEYCODE_BACK && null != event && event.action == KeyEvent.ACTION_UP) {
                    val state = chatSmilesView?.bottomBar?.bottomBarState
                    when (state) {
                        BottomBarState.GIF -> changeMessageInputUi(true)
                        else -> changeMessageInputUi(false)
                    }
                    keyboardIsOpen = false
                    smileButton.setState(SmileButtonState.KEYBOARD)
                    invalidate()
                }
            }

            override fun onLongPressCancelled() {
                delegate?.get()?.onAttachClick3()
            }
        })
        // In the GIF tab a click opens the GIF search unless the keyboard is already open on an
        // edited search. In other tabs it leaves emoji search and clears the cancelled flag. The
        // window then uses ADJUST_PAN while the emoji panel shows and the panel is taller than its
        // minimum, and ADJUST_RESIZE otherwise.
        messageInput!!.setOnClickListener {
            val state = chatSmilesView?.bottomBar?.bottomBarState
            if (state == BottomBarState.GIF) {
                if (!keyboardIsOpen || !isGifLayoutEdited) {
                    openGifLayout()
                }
            } else {
                val currentState = chatSmilesView?.bottomBar?.bottomBarState
                if (currentState == BottomBarState.SEARCHEMOJI) {
                    chatSmilesView?.bottomBar?.bottomBarState = BottomBarState.SMILE
                }
                isGifLayoutCancled = false
            }
            smileButton.setState(SmileButtonState.SMILE)
            if (chatSmilesView?.visibility == View.VISIBLE) {
                if (thisHeight > bottomSheetMinHeight) {
                    ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                } else {
                    ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                }
            } else {
                ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
            keyboardIsOpen = true
            messageInput?.isFocusableInTouchMode = true
        }
        // Callbacks run in this order: beforeTextChanged records the smile length and the replaced
        // count, onTextChanged saves the draft and updates the buttons, then afterTextChanged
        // swaps in emoji images, trims smiles and refreshes the smile button.
        messageInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(b: Editable?) {
                // 1 when the new text is shorter than the last one, for example "abc" becoming
                // "ab". Emoji replacement is skipped then so a deletion does not re-render the
                // spans.
                val deletedEmojiCount = if ((b != null) && ((lastText?.length ?: 0) > b.length)) 1 else 0
                val oldText = lastText.toString()

                // A change that leaves the text as it was, such as setting the same content again,
                // skips both the lastText update and the emoji replacement.
                if (oldText != b?.toString()) {
                    lastText = b.toString()

                    if (!isTouchEmoji) {
                        if (deletedEmojiCount == 0) {

                            Emoji.replaceEmoji(b, messageInputFontMetrics, AppUtils.scaleDpToPx(25), false)
                        }
                    } else {
                        isTouchEmoji = false
                    }
                }
                pastedText = b.toString()

                sendButton?.alpha = 1.0f
                // Skipped while messageInputAfterTextChanged is itself deleting characters, which
                // fires this watcher again.
                if (fireAfterChange) {
                    messageInputAfterTextChanged(b)
                }

                val state: BottomBarState? = chatSmilesView?.bottomBar?.bottomBarState
                // In the GIF tab with the GIF hint, the text is a search query: the debounce
                // restarts and the smile button becomes CLEAR while there is text. return@run then
                // skips the generic smile-button update below.
                run {
                    if (state == BottomBarState.GIF) {
                        val hint = messageInput?.hint

                        if (hint == messageInputHintForGif) {
                            messageInputTextForGifs = b.toString()
                            mTimer?.cancel()
                            mTimer?.start()

                            if (!TextUtils.isEmpty(pastedText)) {
                                smileButton.setState(SmileButtonState.CLEAR)
                            } else {
                                if (keyboardIsOpen) {
                                    smileButton.setState(SmileButtonState.SMILE)
                                } else {
                                    smileButton.setState(SmileButtonState.KEYBOARD)
                                }
                            }
                            return@run
                        }
                    }

                    // Compares the emoji panel's visibility with this panel's own. With the
                    // keyboard closed and both visible, the button offers the keyboard.
                    val isVisible = !keyboardIsOpen && (chatSmilesView?.visibility == visibility)

                    if (isVisible) {
                        smileButton.setState(SmileButtonState.KEYBOARD)
                    } else {
                        smileButton.setState(SmileButtonState.SMILE)
                    }
                }

                // An empty field outside GIF and edit mode swaps the send button back to the voice
                // group.
                if (TextUtils.isEmpty(pastedText)) {
                            val bottomBarState = chatSmilesView?.bottomBar?.bottomBarState
                            if (bottomBarState != BottomBarState.GIF && !isOutgoingSMS && !isEditMode()) {
                                changeSendButtonVisability(false)
                                fantasticGroup?.visibility = View.VISIBLE
                            }
                        }
                if (!TextUtils.isEmpty(pastedText)) {
                    // Link detection runs on a worker thread for every non-empty change.
                    ThreadUtils.runOnWorkerThreadTask { LinkPreviewManager.detectLinks(context, b.toString(), null, true) }
                }
                // The line count may have changed, and onMeasure derives the height from it.
                requestLayout()
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
                messageInputBeforeTextChanged(sequence, count, after)
            }

            override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                // An all-zero call means nothing was replaced and nothing inserted, such as
                // setting empty text on an empty field, so it is ignored.
                if (i == 0 && i1 == 0 && i2 == 0) {
                    return
                }
                messageInput?.setMaxLines(5)
                val state = chatSmilesView?.bottomBar?.bottomBarState
                // Outside the GIF tab every change is kept as the draft, so a GIF search query
                // never overwrites it.
                if (state != BottomBarState.GIF) {
                    draftText = sequence.toString()
                }
                messageInputOnTextChanged(sequence)
            }
        })
        this.addView(messageInput)
    }

    private fun createSendButton() {
        // Built once; later calls return at once.
        if (sendButton != null) return
        sendButton = ImageView(context)
        sendButton!!.id = R.id.send_button
        if (AvSession.hasActiveSession()) {
            sendButton!!.alpha = 0.4f
        }
        if (!isOutgoingSMS) {
            // In chat mode the button starts with the mic bitmap; changeSendButtonImage puts the
            // send arrow on it whenever it is shown.
            sendButton!!.setImageBitmap(IconCache.micIconGreyBitmap)
        } else {
            if (isRtl) {
                // View.setForeground is only available from API 23, so older versions fall back to
                // the image resource.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sendButton!!.foreground = ContextCompat.getDrawable(context, R.drawable.ic_send_left)
                } else {
                    sendButton!!.setImageResource(R.drawable.ic_send_left)
                }
            } else {
                sendButton!!.setImageBitmap(IconCache.sendBlueBitmap)
            }
        }
        sendButton!!.visibility = View.VISIBLE
        sendButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Runs only when the number is not blocked. The draft is cleared first. A field
                // holding only whitespace is emptied and nothing is sent. Otherwise chat mode
                // swaps back to the voice group, and the message goes to editMessage in edit mode
                // (when there is an edited message) or to onSmileClick.
                if (checkNumberIsBlocked(conversation!!.e164number)) {
                    draftText = ""
                    if (TextUtils.isEmpty(messageInput?.text.toString().replace("\\s".toRegex(), ""))) {
                        this@BottomSheet.setText("")
                        return
                    }
                    if (!isOutgoingSMS) {
                        changeSendButtonVisability(false)
                        mFantasticGroup?.visibility = View.VISIBLE
                    }
                    if (isEditMode()) {
                        if (editedMessage != null) {
                            delegate?.get()?.editMessage()
                        }
                    } else {
                        delegate?.get()?.onSmileClick()
                    }
                }
            }
        })
        addView(sendButton)
    }

    private fun createSendImageVoice() {
        // Mic icon inside the voice group; changeSendButtonVisability always shows it when the
        // send button is hidden, and the other way round.
        sendImageVoice = ImageView(context)
        sendImageVoice!!.id = R.id.send_voice
        sendImageVoice?.setImageBitmap(IconCache.micIconGreyBitmap)

        mFantasticGroup?.addView(sendImageVoice)
    }

    private fun createSendVoiceLayout() {
        sendVoiceLayout = RelativeLayout(context)
        sendVoiceLayout!!.id = R.id.send_voice
        // Saves the current text through correctMessageInput before asking the delegate to start
        // recording.
        sendVoiceLayout?.setOnClickListener {
            if (checkNumberIsBlocked(conversation!!.e164number)) {
                correctMessageInput()
                delegate?.get()?.onVoiceRecordStart()
            }
        }


        mFantasticGroup?.addView(sendVoiceLayout)
    }

    private fun createShadowView() {
        shadowView = View(context)
        val back = ContextCompat.getDrawable(context, R.drawable.top_shadow_gradient)
        shadowView?.background = back
        addView(shadowView)
    }

    private fun createTimer() {
        // Built inside a post to the main looper, so CountDownTimer has a looper thread behind it.
        // One 500 ms interval with no ticks; onFinish passes the query to the GIF layout only once
        // that layout exists.
        Handler(Looper.getMainLooper()).post { mTimer = object : CountDownTimer(500, 500) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                if (_gifsLinearLayout != null) {
                    gifsLinearLayout.searchedText = messageInputTextForGifs
                    gifsLinearLayout.update()
                }
            }
        }
        }
    }

    /**
     * Throttles typing notices. The first keystroke sends one and starts the timer. While the
     * timer exists, keystrokes under 2000 ms apart only move lastTyping, and slower ones send
     * again. For keys at 0, 1.5 s and 3 s: 0 sends, and the other two only move lastTyping. When
     * the 4.2 s timer fires, didTextChangePause sees the last key was 1.2 s ago and sends again.
     */
    private fun createTypingChecker() {
        if (!isSendTyping) {
            isSendTyping = true
            return
        }
        val currentTyping = SystemClock.elapsedRealtime()
        val different = currentTyping - lastTyping

        if (typingChecker == null) {
            if (ZangiEngine.getInstance().profileManager.getBoolean("SHOW_TYPING", true)) {
                sendTyping()
            }
        } else {
            if (different < 2000) {
                lastTyping = SystemClock.elapsedRealtime()
                return
            }
            // different is at least 2000 by this point, so the first test always holds; this
            // branch and the one after both send.
            if (different >= 3 && TYPING_SEND_TIME > different) {
                if (ZangiEngine.getInstance().profileManager.getBoolean("SHOW_TYPING", true)) {
                    sendTyping()
                }
                return
            }
            if (ZangiEngine.getInstance().profileManager.getBoolean("SHOW_TYPING", true)) {
                sendTyping()
            }
        }
    }

    private fun createVoiceTimeText() {
        _voiceTimeText = SimpleTextView(context)
        _voiceTimeText?.id = R.id.visualizer_audio_time
        _voiceTimeText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        _voiceTimeText?.textSize = 15
        // Replaced by the real duration in showVisualizerBottomView.
        _voiceTimeText?.text = "22:22"
        _voiceTimeText?.align = Layout.Alignment.ALIGN_CENTER
        addView(_voiceTimeText)
    }

    /**
     * Shows the emoji panel in place of the keyboard. ADJUST_PAN is set before hiding the IME, and
     * the panel is built at keyboard height so it takes the keyboard's space.
     */
    private fun emotionsButtonClick() {
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
                changeMessageInputUi(true)
            }
            keyboardIsOpen = false
            smileButton.setState(SmileButtonState.KEYBOARD)
            invalidate()

            delegate?.get()?.hideView(messageInput)

            val activityRef = ChatScreenManager.activityRef
            if (activityRef != null) {
                val activity = activityRef.get()
                if (activity != null) {
                    activity.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                }
            }

            if (chatSmilesView == null) {
                // Inside this branch chatSmilesView is still null, so the initial state is always
                // SMILE.
                chatSmilesView = ChatSmilesView(context, mKeyBoardHeight, deviceWidth, chatSmilesView?.bottomBar?.bottomBarState ?: BottomBar.BottomBarState.SMILE, this)
                addView(chatSmilesView)
            }
            chatSmilesView?.visibility = View.VISIBLE

            requestLayout()
        }
    }

    /**
     * Rotation 90 or 270 means landscape. Any other value, or null when the activity is
     * unavailable, takes the portrait branch. Each branch sets the new width and height and the
     * matching right margin.
     */
    private fun getScreenAndViewDiffHeight() {
        val weekActivity = ChatScreenManager.activityRef
        val rotation: Int? = weekActivity?.get()?.windowManager?.defaultDisplay?.rotation

        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            isLandScapeMode = true
            newDeviceWidth = Math.max(sizes!![0], sizes!![1])
            newDeviceHeight = Math.min(sizes!![0], sizes!![1])
            centerContainerRight = if (isRtl || isLeftHanded) {
                context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin_land_scape_isrtl)
            } else {
                context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin_land_scape)
            }
        } else {
            isLandScapeMode = false

            centerContainerRight = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
            newDeviceWidth = Math.min(sizes!![0], sizes!![1])
            newDeviceHeight = Math.max(sizes!![0], sizes!![1])
        }
    }

    /**
     * Creates the edit strip once and shows it with the text. Its cancel button leaves edit mode
     * through setEditedMessage(null).
     */
    private fun initEditView(context: Context, text: String) {
        if (editMessageContainer == null) {
            editMessageContainer = EditView(context)
            setItemsParams()
            addView(editMessageContainer)
        }
        editMessageContainer?.visibility = View.VISIBLE
        editMessageContainer?.setEditText(text)
        val button = editMessageContainer?.editCancel
        button?.setOnClickListener { setEditedMessage(null) }
    }

    /**
     * Swaps between the send button and the voice layout. When the target is already showing, it
     * switches at once; otherwise a 150 ms scale runs. When growing, the send button appears at
     * the start; when shrinking, the voice layout comes back only at the end.
     */
    private fun onVisibilityChange(visibility: Int) {
        val isVisibility = visibility == View.VISIBLE

        scaleAnimation?.cancel()

        if (isVisibility) {
            sendButton?.scaleX = 1.0f
            sendButton?.scaleY = 1.0f
            sendButton?.invalidate()
        }

        if (isVisibility && sendButton != null && sendButton?.visibility == View.VISIBLE) {
            changeSendButtonVisability(true)
            sendButton?.bringToFront()
            sendVoiceLayout?.visibility = View.GONE
            return
        } else if (!isVisibility && sendVoiceLayout != null && sendVoiceLayout?.visibility == View.VISIBLE) {
            changeSendButtonVisability(false)
            sendVoiceLayout?.visibility = View.VISIBLE
            return
        }

        mFantasticGroup?.visibility = View.VISIBLE

        val fromScale = if (isVisibility) 0.0f else 1.0f
        val toScale = if (isVisibility) 1.0f else 0.0f

        scaleAnimation?.cancel()

        scaleAnimation = UIUtils.createScaleAnimator(sendButton, fromScale, toScale, 150)
        scaleAnimation?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                if (isVisibility) {
                    changeSendButtonVisability(true)
                    sendButton?.bringToFront()
                    sendVoiceLayout?.visibility = View.GONE
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!isVisibility) {
                    changeSendButtonVisability(false)
                    sendVoiceLayout?.visibility = View.VISIBLE
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })

        scaleAnimation?.start()
    }

    private fun openKeyboardButtonClick(isPartialEmotions: Boolean) {
        // With isPartialEmotions false, opening the keyboard also leaves the GIF search UI.
        if (!isPartialEmotions && chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
            changeMessageInputUi(false)
        }
        smileButton.setState(SmileButtonState.SMILE)
        invalidate()
        requestLayout()
        if (chatSmilesView?.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        delegate?.get()?.addViewToSheet(messageInput)
        keyboardIsOpen = true
    }

    private fun openMenuClickFunctionality() {
        // Each open first dismisses any showing dialog. After the first open, the dialog exists
        // and is no longer showing, so the branch below clears the gallery selection before it is
        // shown again.
        if (!checkNumberIsBlocked(conversation!!.e164number)) return
        if (dialog != null) {
            dialog!!.dismiss()
        }

        if (dialog == null && ChatScreenManager.activityRef != null && chatGalleryView == null) {
            chatGalleryView = ChatGalleryView(context, dpToPx(250))
            chatGalleryView?.setChatGalleryListener(this)
        }
        if (dialog == null) {
            dialog = Dialog(context, R.style.AppBottomSheetDialogTheme)
            val windowWidth = min(sizes[0], sizes[1])
            dialog?.setContentView(chatGalleryView!!, ViewGroup.LayoutParams(windowWidth, dpToPx(250)))

            // The sheet sits at the bottom, dims what is behind it by 40%, and
            // FLAG_ALT_FOCUSABLE_IM decides how it interacts with the soft keyboard.
            val params = dialog?.window!!.getAttributes()
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            params.gravity = Gravity.BOTTOM
            params.dimAmount = 0.4f
            dialog?.window!!.setAttributes(params)

            openMenuContainerDrawable = IconCache.plusActionDrawable
        } else if (dialog != null && !dialog!!.isShowing) {
            chatGalleryView?.clearSelectedItems(true)
        }
        chatGalleryView?.isAnimation = false
        dialog?.show()
        messageInput?.requestFocus()
    }

    /**
     * Not sent in the GIF tab. Replaces any running timer with a new 4200 ms one and records the
     * send time. The delegate hears about it through onEditModeChanged(true) only when SHOW_TYPING
     * is enabled.
     */
    private fun sendTyping() {
        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) return
        invalidateTypingChecker()
        typingChecker = SafeTimer("Typing Checker timer")
        val typingTask = object : TimerTask() {
            override fun run() {
                invalidateTypingChecker()
                didTextChangePause()
            }
        }
        typingChecker?.schedule(typingTask, TYPING_PROGRESS_WAITING)
        if (ZangiEngine.getInstance().profileManager.getBoolean("SHOW_TYPING", true)) {
            delegate?.get()?.onEditModeChanged(true)
        }
        lastTyping = SystemClock.elapsedRealtime()
    }

    private fun setItemsParams() {
        // Posted with no payload each time the reply, edit or GIF state changes.
        NotificationCenter.postNotificationName(NotificationCenter.NotificationId.STICKER_ITEM_PARAMS_CHANGED, null)
    }

    /**
     * Full opacity only with no AV session and video off, otherwise 0.4; the voice layout stays
     * transparent either way.
     */
    private fun transparentInActiveSesion() {
        if (!AvSession.hasActiveSession() && !ZangiEngine.getInstance().zangiMediaRoutingService.isVideoEnabled()) {
            sendImageVoice?.alpha = 1.0f
            sendVoiceLayout?.alpha = 0.0f
        } else {
            sendImageVoice?.alpha = 0.4f
            sendVoiceLayout?.alpha = 0.0f
        }
    }


    override fun arrowDownClick() {
        delegate?.get()?.arrowDownClick()
    }

    override fun arrowUpClick() {
        delegate?.get()?.arrowUpClick()
    }

    override fun backFromSearch() {
        backToFirstState()
    }

    /**
     * Puts the panel back in plain typing mode: RESIZE input mode, SMILE tab, the search, record
     * and emoji panels hidden, the field visible and enabled, and the default hint, plus icon and
     * background restored. The send button or voice group follows whether the field is empty.
     */
    fun backToFirstState() {
        ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
        chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
        delegate?.get()?.onAttachClick()

        isGifLayoutEdited = false

        val textBuilder = SpannableStringBuilder()
        // Re-parses the field's own text so custom smiles come back as spans, for example after
        // the text was shown without them.
        if (SmileGetterItem.parseEmojisResult(unsendedText.toString(), textBuilder, resources)) {
            AppUtils.setHighlightedText(messageInput, textBuilder, null, TextView.BufferType.SPANNABLE)
        } else {
            messageInput!!.setText(unsendedText)
        }

        messageInput?.hint = messageInputHint
        messageInput?.isCursorVisible = true

        // The non-mirrored branch does not reset the left edge, and the mirrored one does not
        // reset the top; onMeasure sets the top again anyway.
        if (isLeftHanded || isRtl) {
            centerContainerDrawableLeft = centerContainerRight
            centerContainerDrawableRight = deviceWidth - centerContainerLeft
        } else {
            centerContainerDrawableTop = this.containerContainerTopBottomPadding
            centerContainerDrawableRight = deviceWidth - centerContainerRight
        }
        if (dialog != null) {
            dialog?.dismiss()
        }

        _bottomSearchView?.visibility = View.GONE
        _recordBottomView?.visibility = View.GONE
        chatSmilesView?.visibility = View.GONE
        messageInput?.visibility = View.VISIBLE

        if (!isOutgoingSMS) {
            if (messageInput?.text.isNullOrEmpty()) {
                fantasticGroup?.visibility = View.VISIBLE
                changeSendButtonVisability(false)
                fantasticGroup?.reset()
            } else {
                changeSendButtonVisability(true)
                if (mFantasticGroup != null)
                    fantasticGroup?.visibility = View.GONE
            }
        }
        messageInput?.isEnabled = true

        smileButton.setState(SmileButtonState.SMILE)
        centerContainerDrawable = IconCache.editTextBackground
        openMenuContainerDrawable = IconCache.plusActionDrawable

        cancelGifStateDrawable = null

    }

    /**
     * Recomputes the input width and icon coordinates after a width change, then reapplies either
     * the GIF search UI or the normal UI. Both decide the final edges of the input box.
     */
    private fun reCreateView() {
        centerContainerDrawableRight = deviceWidth - centerContainerRight
        val left = deviceWidth - emotionsButtonPadding
        inputWidth = left - (centerContainerDrawableLeft + (context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0)) - (deviceWidth - (centerContainerDrawableRight - AppUtils.scaleDpToPx(35)))
        messageInputWidth = inputWidth

        if (isLeftHanded || isRtl) {
            centerContainerDrawableTop = containerContainerTopBottomPadding
            centerContainerDrawableRight = deviceWidth - centerContainerLeft
            menuContainerDrawableRight = deviceWidth - menuContainerDrawableLeftRightPadding
            menuContainerDrawableLeft = menuContainerDrawableRight - emotionsButtonSize
        } else {
            centerContainerDrawableLeft = centerContainerLeft
            centerContainerDrawableTop = containerContainerTopBottomPadding
            menuContainerDrawableLeft = menuContainerDrawableLeftRightPadding
            menuContainerDrawableRight = menuContainerDrawableLeft + emotionsButtonSize
        }
        // The GIF input stays while an edited GIF search has the keyboard, or while the GIF tab is shown without it
        if (keyboardIsOpen && isGifLayoutEdited || !keyboardIsOpen && chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
            changeMessageInputUi(true)
        } else {
            changeMessageInputUi(false)
        }
    }

    /**
     * Meant for a configuration change: when the rotation changes the width, it rebuilds this
     * panel's coordinates and the emoji panel's.
     */
    fun changeConfiguration() {
        getScreenAndViewDiffHeight()
        if (newDeviceWidth != deviceWidth) {
            deviceWidth = newDeviceWidth
            reCreateView()
            chatSmilesView?.recreateView(deviceWidth)
        }
    }

    /**
     * With isGif, the field is emptied and gets the GIF hint, the box stretches over the button
     * area to 11dp from the edge (1047 on a 1080 px screen at 3x), and both buttons hide. Without
     * isGif, the margins, hint and plus icon come back, and the send button or voice group follows
     * the text. A visible record or waveform view then overrides the icons.
     */
    fun changeMessageInputUi(isGif: Boolean) {
        messageInputWidth = inputWidth
        if (isGif) {
            messageInput?.setText(null)
            messageInput?.hint = messageInputHintForGif
            if (isRtl || isLeftHanded) {
                centerContainerDrawableLeft = fantasticAndSendPadding
                // Computed once with the stretched left edge; see the inputWidthRtlGif field.
                if (inputWidthRtlGif == 0) {
                    val left = deviceWidth - emotionsButtonPadding
                    inputWidthRtlGif = left - (centerContainerDrawableLeft + (context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0)) - (deviceWidth - (centerContainerDrawableRight - AppUtils.scaleDpToPx(35)))
                }
                messageInputWidth = inputWidthRtlGif
            } else {
                centerContainerDrawableRight = deviceWidth - fantasticAndSendPadding
            }
            if (mFantasticGroup != null) fantasticGroup?.visibility = View.GONE
            changeSendButtonVisability(false)
        } else {
            if (isLeftHanded || isRtl) {
                centerContainerDrawableLeft = centerContainerRight
                centerContainerDrawableRight = deviceWidth - centerContainerLeft
            } else {
                centerContainerDrawableTop = this.containerContainerTopBottomPadding
                centerContainerDrawableRight = deviceWidth - centerContainerRight
            }
            delegate?.get()?.onAttachClick()

            isGifLayoutEdited = false

            messageInput?.hint = messageInputHint

            cancelGifStateDrawable = null
            openMenuContainerDrawable = IconCache.plusActionDrawable

            // With the keyboard closed the smile button becomes KEYBOARD, unless it already shows
            // SMILE.
            if (keyboardIsOpen) {
                smileButton.setState(SmileButtonState.SMILE)
            } else if (smileButton.getState() !== SmileButtonState.SMILE) {
                smileButton.setState(SmileButtonState.KEYBOARD)
            }

            if (!isOutgoingSMS) {
                if (!TextUtils.isEmpty(messageInput?.text)) {
                    sendButton?.scaleX = 1.0f
                    sendButton?.scaleY = 1.0f
                    changeSendButtonVisability(true)
                    if (mFantasticGroup != null) fantasticGroup?.visibility = View.GONE
                    sendButton?.invalidate()
                } else {
                    changeSendButtonVisability(false)
                    fantasticGroup?.visibility = View.VISIBLE
                }
            }
        }

        // The record view hides the smile button, plus icon and input background. The waveform
        // view hides only the first two.
        if (_recordBottomView != null && _recordBottomView!!.visibility == View.VISIBLE) {
            smileButton.setState(SmileButtonState.NONE)
            openMenuContainerDrawable = null
            centerContainerDrawable = null
        } else if (_audioWaveView != null && _audioWaveView!!.visibility == View.VISIBLE) {
            smileButton.setState(SmileButtonState.NONE)
            openMenuContainerDrawable = null
        }
    }

    /**
     * No-op for outgoing SMS. Showing the send button also refreshes its image, and the send
     * button and the mic icon are never both visible after this.
     */
    public fun changeSendButtonVisability(visible: Boolean) {
        if (isOutgoingSMS) {
            return
        }
        if (visible) {
            changeSendButtonImage()
        }
        if (visible) {
            sendButton?.visibility = View.VISIBLE
            sendImageVoice?.visibility = View.GONE
        } else {
            sendImageVoice?.visibility = View.VISIBLE
            sendButton?.visibility = View.GONE
        }
    }

    /**
     * Builds the voice group once in chat mode, hiding the send button first so the mic icon
     * shows.
     */
    fun configureFantasticGroup() {
        if (!isOutgoingSMS) {
            if (mFantasticGroup == null) {
                sendButton?.visibility = View.GONE
                changeSendButtonImage()
                createFantasticGroup()
            }
        }
    }

    public fun configureRecordCancelView() {
        // While locked, the text becomes a tappable CANCEL in the main colour with no icon;
        // tapping it saves the field and calls onEditCancel.
        if (recordState == ChatScreenHelper.RecordState.LOCK) {
            recordBottomView.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            recordBottomView.recordCancelText!!.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            recordBottomView.recordCancelText!!.setText(R.string.cancel)
            recordBottomView.recordCancelText!!.setAllCaps(true)
            recordBottomView.recordCancelText!!.setOnClickListener {
                correctMessageInput()
                delegate?.get()?.onEditCancel()
            }
        } else {
            // Otherwise it shows the slide-to-cancel text with an arrow on the left when isRtl
            // equals isLeftHanded and on the right otherwise, and with no click listener.
            if (isRtl) {
                if (isLeftHanded) {
                    recordBottomView.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.cancel_left,
                        0,
                        0,
                        0
                    );
                } else {
                    recordBottomView.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.cancel_right,
                        0
                    );
                }
            } else {
                if (isLeftHanded) {
                    recordBottomView.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.cancel_right,
                        0
                    );
                } else {
                    recordBottomView.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.cancel_left,
                        0,
                        0,
                        0
                    );
                }
            }
            recordBottomView.recordCancelText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.slide_to_cancel_color
                )
            );
            recordBottomView.recordCancelText?.setText(R.string.cancel_recording_text);
            recordBottomView.recordCancelText?.setGravity(Gravity.CENTER);
            recordBottomView.recordCancelText?.setAllCaps(false)
            recordBottomView.recordCancelText?.setOnClickListener(null)
        }
    }

    /**
     * Writes the current text back through setUnsendedText, which skips the next typing notice and
     * empties a whitespace-only field.
     */
    fun correctMessageInput() {
        val text = messageInput?.text ?: ""
        setUnsendedText(text)
        messageInput?.hint = messageInputHint
        messageInput?.isCursorVisible = true
    }

    public fun deleteAll() {
        mReplyView = null
        // A null emoji panel means the next emotionsButtonClick builds a new one.
        chatSmilesView = null
        chatGalleryView = null
        removeAllViews()
    }

    override fun deleteClick() {
        // A synthetic DEL key press, so the field deletes before the cursor as for a hardware
        // backspace.
        val event = KeyEvent(
            KeyEvent.ACTION_DOWN,
            KeyEvent.KEYCODE_DEL
        )
        messageInput?.dispatchKeyEvent(event)
    }

    public fun deleteReplyView() {
        // Only acts when isReplyViewShow is set; replyCancelButtonClick is the path that removes
        // the strip without checking it.
        if (isReplyViewShow) {
            if (mReplyMessage != null) {
                mReplyMessage = null
            }
            if (mReplyView?.parent != null) {
                removeView(mReplyView)
            }
            mReplyView = null
            isReplyViewShow = false
            setItemsParams()
        }
    }

    // Sends a typing notification if the user typed recently and typing indicators are enabled.
    fun didTextChangePause() {
        invalidateTypingChecker()
        // invalidateTypingChecker has just run, so the test below passes unless another call set a
        // timer in between. For example, a last keystroke 1.2 s ago sends, and one 5 s ago does
        // not.
        if (SystemClock.elapsedRealtime() - lastTyping < TYPING_SEND_TIME && ZangiEngine.getInstance().profileManager.getBoolean("SHOW_TYPING", true)) {
            if (typingChecker == null) {
                if (!TextUtils.isEmpty(messageInput!!.text)) {
                    sendTyping()
                }
            }
        }
    }


    public val audioWaveView: AudioWaveView
        get() {
            // Built and added as a child on first access.
            if (_audioWaveView == null) {
                createAudioWaveView()
            }
            return _audioWaveView!!
        }

    public val editedMessage: ZangiMessage?
        get() = _editedMessage

    /**
     * Adds replyMinHeight for each visible strip, so reply plus edit gives twice that. Another
     * 100dp is added for a visible GIF layout in the GIF tab, in landscape, with the keyboard
     * closed.
     */
    override fun getBottomPadding(): Int {
        var padding = 0
        if (mReplyView != null && mReplyView?.visibility == View.VISIBLE) {
            padding += replyMinHeight
        }
        if (editMessageContainer != null && editMessageContainer?.visibility == View.VISIBLE) {
            padding += replyMinHeight
        }
        if (_gifsLinearLayout != null
            && _gifsLinearLayout?.visibility == View.VISIBLE
            && chatSmilesView != null
            && chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF
            && !keyboardIsOpen
            && isLandScapeMode
        ) {
            padding += AppUtils.scaleDpToPx(100)
        }

        return padding
    }

    val bottomSearchView: BottomSearchView
        get() {
        // Built once, added as a child, and given a weak reference back to this panel.
        if (_bottomSearchView == null) {
            _bottomSearchView = BottomSearchView(context)
            _bottomSearchView!!.delegate = WeakReference(this)
            addView(_bottomSearchView)
        }
        return _bottomSearchView!!
    }

    override fun getCurrentWidth(): Int {
        return deviceWidth
    }

    val fantasticGroup: CustomViewGroup
        get() {
        // Builds the group on first access through createFantasticGroup.
        if (mFantasticGroup == null) {
            createFantasticGroup()
        }
        return mFantasticGroup!!
    }

    val gifsLinearLayout: GifLinearLayout
        get() {
        if (_gifsLinearLayout == null) {
            // Taken from the delegate on first access. Every access, including the debounce
            // timer's, also makes the layout VISIBLE.
            _gifsLinearLayout = delegate!!.get()!!.getGifLayout()
        }
        _gifsLinearLayout?.visibility = View.VISIBLE
        return _gifsLinearLayout!!
    }

    /**
     * An empty StaticLayout still has one line, so its height is the line height for the input's
     * paint at this width. It replaces inputTextLayout as a side effect.
     */
    public fun getMessageInputSingleLineHeight(lineWidth: Int): Int? {
        inputTextLayout =
            StaticLayout(
                "",
                0,
                0,
                messageInput?.paint,
                lineWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                false
            )
        return inputTextLayout?.height
    }

    override fun getScreenWidth(): Int {
        return deviceWidth
    }

    fun getText(): CharSequence {
        // Returns the field's live Editable, not a copy.
        return messageInput!!.text
    }

    val unsendedText: CharSequence
        get() {
        return messageInput!!.text
    }

    val voiceTimeText: SimpleTextView
        get() {
        if (_voiceTimeText == null) {
            createVoiceTimeText()
        }
        return _voiceTimeText!!
    }

    val recordBottomView: RecordBottomView
        get() {
        // Built once; it also becomes the cancel layout of the voice group if the group exists.
        if (_recordBottomView == null) {
            _recordBottomView = RecordBottomView(context, isLeftHanded)
            addView(_recordBottomView)
            mFantasticGroup?.setCancelLayout(_recordBottomView)
        }
        return _recordBottomView!!
    }

    public fun hideBottomSearchView() {
        if (_bottomSearchView != null) {
            _bottomSearchView!!.visibility = View.GONE
        }
    }

    public fun hideKeyboardAndChatSmileView() {
        delegate?.get()?.hideView(messageInput)
        chatSmilesView?.let { it.hide() }
    }

    /**
     * Ends the voice preview. Clearing the three voice icons stops onDraw and onTouchEvent from
     * using them. It leaves the GIF tab if needed and restores the field, background and plus
     * icon. The send button or voice group follows the text.
     */
    fun hideVoicePlayView() {
        _recordBottomView?.visibility = View.GONE
        _audioWaveView?.visibility = View.GONE
        _voiceTimeText?.visibility = View.GONE
        playVoiceFile = null
        deleteVoiceFile = null
        pauseVoiceFile = null
        if (chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.GIF) {
            chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
            delegate?.get()?.onAttachClick()
            isGifLayoutEdited = false
            messageInput?.text = null
            messageInput?.hint = messageInputHint
        }

        chatSmilesView?.setVisibility(View.GONE)
        messageInput?.visibility = View.VISIBLE
        if (!isOutgoingSMS) {
            if (messageInput?.text.isNullOrEmpty()) {
                sendButton?.alpha = 1f
                fantasticGroup?.visibility = View.VISIBLE
                fantasticGroup?.reset()
                changeSendButtonVisability(false)
            } else {
                if (mFantasticGroup != null) {
                    fantasticGroup?.visibility = View.GONE
                }
                changeSendButtonVisability(true)
            }
        }
        messageInput?.isEnabled = true
        smileButton!!.setState(SmileButtonState.SMILE)
        centerContainerDrawable = IconCache.editTextBackground
        openMenuContainerDrawable = IconCache.plusActionDrawable
    }

    /**
     * Leaves edit mode first and replaces any reply strip with a new one built from the message
     * type and image. It then asks the delegate to bring up the keyboard for the field.
     */
    fun initReplyView(context: Context, message: ZangiMessage, _charSequence: CharSequence) {
        mReplyMessage = message
        setEditedMessage(null)
        if (mReplyView?.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        mReplyView = ReplyView(context, message.messageType.value, message.imageUrl)
        mReplyView!!.delegate = this
        mReplyView!!.configureView(message, _charSequence)
        setItemsParams()
        addView(mReplyView)
        delegate?.get()?.addViewToSheet(messageInput)
    }

    /**
     * Cancels and purges the timer before dropping it, so a pending didTextChangePause does not
     * run.
     */
    fun invalidateTypingChecker() {
        if (this.typingChecker != null) {
            this.typingChecker!!.cancel()
            this.typingChecker!!.purge()
            this.typingChecker = null
        }
    }


    override fun onClearEmojiRecent() {
        // Clears the recent emoji only after confirmation; the dialog is registered with
        // DialogUtils as the current dialog.
        val builder = DialogUtils.createBuilder(context)
        builder.setMessage(context?.getString(R.string.clear_all_recent_emoji))
        builder.setPositiveButton(context?.getString(R.string.clear)?.toUpperCase()) { dialog, which ->
            val chatSmilesView = this.chatSmilesView
            chatSmilesView?.emojiView?.clearRecentEmoji()
        }
        builder.setNegativeButton(context?.getString(R.string.cancel)?.toUpperCase()) { _, _ -> }
        val dialog = builder.create()
        dialog.show()
        dialog.window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.setCurrentDialog(dialog)
    }

    fun isEditMode(): Boolean {
        // Edit mode is defined by whether the edit strip is showing.
        return if (editMessageContainer == null) {
            false
        } else {
            editMessageContainer!!.isShow()
        }
    }

    fun isVoiceViewVisible(): Boolean {
        if ((_audioWaveView?.visibility ?: -1) == View.VISIBLE ||
                (_recordBottomView?.visibility ?: -1) == View.VISIBLE ||
                (_voiceTimeText?.visibility ?: -1) == View.VISIBLE) {
            return true
        } else {
            return false
        }
    }

    /**
     * When a removal touched a smile, deletes the rest of it before the cursor. With a smile
     * length of 4 and the cursor at 10, characters 7 to 9 go. The delete only happens when the
     * engine's isInForeground flag is false and the replaced count was 1; past the first check,
     * the flag is always reset to false.
     */
    fun messageInputAfterTextChanged(s: Editable?) {
        if (mSmileLength == 0 || TextUtils.isEmpty(s)) {
            return
        }
        fireAfterChange = false
        val start = messageInput!!.selectionStart - (mSmileLength - 1)
        val end = messageInput!!.selectionStart
        if (start >= 0) {
            if (!ZangiEngine.getInstance().isInForeground && deletedEmojiCount == 1) {
                messageInput?.text?.delete(start, end)
            }
        }
        ZangiEngine.getInstance().isInForeground = false
        fireAfterChange = true
    }

    /**
     * The watcher passes its count and after arguments as count and before, so count - before > 0
     * means more characters are removed than inserted. A single backspace gives 1 - 0 = 1, and the
     * length of the smile before the cursor is taken from the text before the removal.
     */
    fun messageInputBeforeTextChanged(s: CharSequence?, count: Int, before: Int) {
        mSmileLength = 0
        if (count - before > 0) {
            val selectionStart = messageInput!!.selectionStart
            if (selectionStart == s!!.length) {
                mSmileLength = SmileGetterItem.getLastSmileLength(s.toString())
            } else {
                mSmileLength = SmileGetterItem.getLastSmileLength(s.subSequence(0, selectionStart).toString())
            }
        }
        deletedEmojiCount = count
    }

    fun messageInputOnTextChanged(text: CharSequence?) {
        if (text.toString().isNullOrEmpty()) {
            messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        } else {
            messageInput!!.textSize = 18f
        }

        // Text over 15000 characters is cut to 15000, the cursor goes to its end and a toast is
        // shown. Setting the text fires the watcher again with the shorter value.
        if (text.toString().length > 15000) {
            val substring = text.toString().substring(0, 15000)
            setText(substring)
            messageInput?.setSelection(substring.length)
            Toast.makeText(context, context?.resources?.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
            return
        }
        if (!TextUtils.isEmpty(messageInput!!.text)) {
            createTypingChecker()
        }
        if (!isOutgoingSMS) {
            // The send button shows only for non-empty text outside GIF mode, or at any time in
            // edit mode. It hides while a GIF search is being edited.
            if (chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.GIF &&
                    cancelGifStateDrawable != null) {
                sendAndVoiceButtonsVisibility(false)
                fantasticGroup?.visibility = View.GONE
            } else if (!isEditMode()) {
                if (!TextUtils.isEmpty(text)) {
                    if (chatSmilesView?.bottomBar?.bottomBarState !== BottomBar.BottomBarState.GIF) {
                        sendAndVoiceButtonsVisibility(true)
                    } else {
                        sendAndVoiceButtonsVisibility(false)
                    }
                } else {
                    sendAndVoiceButtonsVisibility(false)
                }
            } else {
                sendAndVoiceButtonsVisibility(true)
            }
        }
        invalidate()
    }

    fun onDeleteSmileClick() {
        messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Drawn before the children, in this order: background, plus icon (chat only), close icon,
     * delete, play or pause, and the smile button (chat only).
     */
    override fun onDraw(canvas: Canvas) {
        if (canvas == null) return
        whiteBackground?.setBounds(whiteBackgroundLeft, whiteBackgroundTop, whiteBackgroundRight, whiteBackgroundBottom)
        whiteBackground?.draw(canvas)
        if (openMenuContainerDrawable != null) {
            if (!isOutgoingSMS) {
                openMenuContainerDrawable?.setBounds(menuContainerDrawableLeft, menuContainerDrawableTop, menuContainerDrawableRight, menuContainerDrawableBottom)
                openMenuContainerDrawable?.draw(canvas)
            }
        }

        if (cancelGifStateDrawable != null) {
            cancelGifStateDrawable?.setBounds(menuContainerDrawableLeft, menuContainerDrawableTop, menuContainerDrawableRight, menuContainerDrawableBottom)
            cancelGifStateDrawable?.draw(canvas)
        }

        if (deleteVoiceFile != null) {
            deleteVoiceFile?.setBounds(menuContainerDrawableLeft, menuContainerDrawableTop, menuContainerDrawableRight, menuContainerDrawableBottom)
            deleteVoiceFile?.draw(canvas)
        }
        if (playVoiceFile != null) {
            playVoiceFile?.setBounds(playVoiceDrawableLeft, playVoiceDrawableTop, playVoiceDrawableRight, playVoiceDrawableBottom)
            playVoiceFile?.draw(canvas)
        }

        if (pauseVoiceFile != null) {
            pauseVoiceFile?.setBounds(playVoiceDrawableLeft, playVoiceDrawableTop, playVoiceDrawableRight, playVoiceDrawableBottom)
            pauseVoiceFile?.draw(canvas)
        }

        if (!isOutgoingSMS) {
            smileButton.draw(canvas)
        }
    }

    override fun onEmojiSelected(symbol: String) {
        // selectionEnd is -1 when there is no selection, so it is clamped to 0.
        var i = messageInput?.selectionEnd ?: 0
        if (i < 0) {
            i = 0
        }
        try {
            isTouchEmoji = true
            val localCharSequence = Emoji.createSpannable(symbol, messageInputFontMetrics, AppUtils.scaleDpToPx(25), false)
            // Inserts into the existing Editable and sets it back, then puts the cursor after the
            // inserted span.
            messageInput?.setText(messageInput?.text?.insert(i, localCharSequence))
            val j = i + localCharSequence.length
            messageInput?.setSelection(j, j)
        } catch (e: Exception) {
            Logger.info("bottomSheet", e.message)
        }

    }

    override fun onGifLongPress(giphy: GiphyResult?) {
        delegate?.get()?.onGifLongPress(giphy)
    }

    /**
     * Uses the coordinates from onMeasure. The edit and reply strips sit just above the input's
     * top. The send button and the voice group share a 26dp square 13dp from the edge: with the
     * input bottom at 500, 36dp = 108 and 5dp = 15, they span 407 to 485.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        shadowView?.layout(0, -shadowViewHeight, right - left, 0)
        if (editMessageContainer != null && editMessageContainer!!.visibility == View.VISIBLE) {
            editMessageContainer!!.layout(left, centerContainerDrawableTop - editContainerHeight - replyTopBottomPadding, right, centerContainerDrawableTop - dpToPx(6))
        }
        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            mReplyView?.layout(left, centerContainerDrawableTop - replyHeight - replyTopBottomPadding, right, centerContainerDrawableTop - dpToPx(3))
        }
        // Compares with this panel's own visibility, not with VISIBLE.
        if (messageInput != null && messageInput!!.visibility == visibility) {
            messageInput?.layout(centerContainerDrawableLeft + messageInputPadding, centerContainerDrawableTop - dpToPx(1), centerContainerDrawableRight - AppUtils.scaleDpToPx(35) - emotionsButtonPadding, centerContainerDrawableBottom)
        }
        if (!isLeftHanded && !isRtl) {
            if (mFantasticGroup != null && mFantasticGroup!!.visibility == View.VISIBLE) {
                fantasticGroup?.layout(right - fantasticGroupAndSendButtonSize - dpToPx(13), centerContainerDrawableBottom - dpToPx(36) + dpToPx(5), right - dpToPx(13), centerContainerDrawableBottom - dpToPx(5))
            }
            if (sendButton != null && sendButton!!.visibility == View.VISIBLE) {
                sendButton?.layout(right - fantasticGroupAndSendButtonSize - dpToPx(13), centerContainerDrawableBottom - dpToPx(36) + dpToPx(5), right - dpToPx(13), centerContainerDrawableBottom - dpToPx(5))
            }
        } else {
            if (mFantasticGroup != null && mFantasticGroup!!.visibility == View.VISIBLE) {
                fantasticGroup?.layout(dpToPx(13), centerContainerDrawableBottom - dpToPx(36) + dpToPx(5), fantasticGroupAndSendButtonSize + dpToPx(13), centerContainerDrawableBottom - dpToPx(5))
            }
            if (sendButton != null && sendButton!!.visibility == View.VISIBLE) {
                sendButton?.layout(dpToPx(13), centerContainerDrawableBottom - dpToPx(36) + dpToPx(5), fantasticGroupAndSendButtonSize + dpToPx(13), centerContainerDrawableBottom - dpToPx(5))
            }
        }
        if (_recordBottomView != null && _recordBottomView!!.visibility == View.VISIBLE) {
            // The record and search views are offset by the reply strip only, not by the edit
            // strip.
            _recordBottomView?.layout(left, replyHeight + replyTopBottomPadding, right, bottomSheetMinHeight + replyHeight + replyTopBottomPadding)
        }
        if (_bottomSearchView != null && _bottomSearchView!!.visibility == View.VISIBLE) {
            _bottomSearchView?.layout(left, replyHeight + replyTopBottomPadding, right, bottomSheetMinHeight + replyHeight + replyTopBottomPadding)
        }
        if (_voiceTimeText != null && _voiceTimeText!!.visibility == View.VISIBLE) {
            val voiceTimeTextY = centerContainerDrawableTop + (centerContainerHeight - (_voiceTimeText?.measuredHeight ?: 0)) / 2
            val voiceTimeTextLeft = centerContainerDrawableRight - emotionsButtonPadding * 2 - (_voiceTimeText?.measuredWidth ?: 0)
            val voiceTimeTextRight = centerContainerDrawableRight - emotionsButtonPadding * 2
            _voiceTimeText?.layout(voiceTimeTextLeft, voiceTimeTextY, voiceTimeTextRight, voiceTimeTextY + (_voiceTimeText?.measuredHeight ?: 0))
        }
        if (_audioWaveView != null && _audioWaveView!!.visibility == View.VISIBLE) {
            val audioWaveViewLeft = playVoiceDrawableRight + emotionsButtonPadding
            val audioWaveViewTop = centerContainerDrawableTop + dpToPx(5)
            val audioWaveViewRight = centerContainerDrawableRight - emotionsButtonPadding * 3 - (_voiceTimeText?.measuredWidth ?: 0)
            val audioWaveViewBottom = centerContainerDrawableBottom - dpToPx(5)
            _audioWaveView?.layout(audioWaveViewLeft, audioWaveViewTop, audioWaveViewRight, audioWaveViewBottom)
        }
        if (chatSmilesView != null && chatSmilesView!!.visibility == View.VISIBLE) {
            val h: Int = if (chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.SEARCHEMOJI) {
                centerContainerDrawableBottom + containerContainerTopBottomPadding + mKeyBoardHeight + dpToPx(100)
            } else {
                centerContainerDrawableBottom + containerContainerTopBottomPadding + mKeyBoardHeight
            }

            // The emoji panel starts 8dp below the input and is the keyboard height tall, plus
            // 100dp in emoji search.
            chatSmilesView?.layout(left, centerContainerDrawableBottom + containerContainerTopBottomPadding, right, h)
        }
        // The smile button's hit rect is a 24dp square inside the input's right end, 5dp from its
        // right and bottom edges.
        val h = centerContainerDrawableRight - emotionsButtonSize - emotionsButtonPadding
        smileButton.setHitRect(h, centerContainerDrawableBottom - emotionsButtonPadding - emotionsButtonSize, emotionsButtonSize + h, centerContainerDrawableBottom - emotionsButtonPadding)
        if (chatSmilesView != null && chatSmilesView!!.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    /**
     * Heights are built from the top. An edit strip and then a reply strip each push the input
     * down. The input takes 36dp for one line, lines x lineHeight + 16dp for 2 to 4 lines, and 5 x
     * lineHeight + 16dp from 5 lines on. The reply and edit padding of 6 is in pixels, not dp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        replyHeight = 0
        replyTopBottomPadding = 0
        editContainerHeight = 0
        var incomeHeight = bottomSheetMinHeight
        centerContainerDrawableTop = containerContainerTopBottomPadding
        shadowView?.measure(widthMeasureSpec, shadowViewHeight)
        if (editMessageContainer?.visibility == View.VISIBLE) {
            replyTopBottomPadding = 6
            editContainerHeight = (if (editMessageContainer != null && editMessageContainer!!.isEmojy) replyMaxHeight else replyMinHeight) + dpToPx(6)
            editMessageContainer?.measure(widthMeasureSpec, editContainerHeight)
            centerContainerDrawableTop += editContainerHeight
            incomeHeight += replyTopBottomPadding + editContainerHeight
        }
        if (mReplyView?.visibility == View.VISIBLE) {
            replyTopBottomPadding = 6
            replyHeight = (if (mReplyView!!.isEmojy) replyMaxHeight else replyMinHeight) + dpToPx(6)
            mReplyView?.measure(widthMeasureSpec, replyHeight)
            centerContainerDrawableTop += replyHeight
            incomeHeight += replyTopBottomPadding + replyHeight
        }
        if (messageInput?.visibility == visibility) {
            createInputTextLayout(messageInputWidth)
            if ((messageInput?.lineCount ?: 1) <= 5) {
                if ((messageInput?.lineCount ?: 1) == 1) inputHeigthForOneLine = inputTextLayout.height
                // For example, with a 60 px line, 3 lines and 16dp = 48 px, the input is 228 px
                // tall.
                messageInputHeight = (if ((messageInput?.lineCount ?: 1) == 1) centerContainerHeight else (if ((messageInput?.lineCount ?: 0) < 5) inputHeigthForOneLine * (messageInput?.lineCount
                        ?: 0) + dpToPx(16) else inputHeigthForOneLine * 5 + dpToPx(16)))
            } else messageInputHeight = inputHeigthForOneLine * 5 + dpToPx(16)
            messageInput?.measure(View.MeasureSpec.makeMeasureSpec(inputTextLayout.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(messageInputHeight, View.MeasureSpec.EXACTLY))
            // This replaces the running total rather than adding to it, so the minimum height only
            // counts when the input is hidden. With no strips, the example above gives 228 + 48 =
            // 276.
            incomeHeight = (replyHeight + editContainerHeight +
                    messageInputHeight + dpToPx(16))
            centerContainerDrawableBottom = centerContainerDrawableTop + messageInput!!.measuredHeight
            centerContainerDrawable?.let { invalidateDrawable(it) }
        }
        if (sendButton?.visibility == View.VISIBLE) {
            sendButton?.measure(View.MeasureSpec
                    .makeMeasureSpec(fantasticGroupAndSendButtonSize, View.MeasureSpec.EXACTLY),
                    View
                            .MeasureSpec.makeMeasureSpec(fantasticGroupAndSendButtonSize, View
                            .MeasureSpec.EXACTLY))
        }
        if (mFantasticGroup?.visibility == View.VISIBLE) {
            val g = fantasticGroup
            g?.measure(View.MeasureSpec.makeMeasureSpec
            (fantasticGroupAndSendButtonSize, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(fantasticGroupAndSendButtonSize, View.MeasureSpec.EXACTLY))
        }
        _voiceTimeText?.let { _ ->
            if (_voiceTimeText?.visibility == View.VISIBLE) {
                _voiceTimeText?.measure(View.MeasureSpec.makeMeasureSpec
                (_voiceTimeText?.textWidthPaint ?: 0, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(dpToPx(20), View.MeasureSpec.EXACTLY))
            }
        }
        if (_audioWaveView?.visibility == View.VISIBLE) {
            playVoiceDrawableLeft = centerContainerDrawableLeft + emotionsButtonPadding * 2
            playVoiceDrawableTop = centerContainerDrawableTop + dpToPx(5)
            playVoiceDrawableRight = playVoiceDrawableLeft + emotionsButtonSize
            playVoiceDrawableBottom = centerContainerDrawableBottom - dpToPx(5)
            // Works out to centerContainerDrawableRight - 2 x padding - time text width -
            // playVoiceDrawableRight, the space between the play icon and the time text.
            _audioWaveView?.measure(View.MeasureSpec.makeMeasureSpec
            (messageInputWidth - playVoiceDrawableRight - (messageInputWidth -
                    centerContainerDrawableRight - emotionsButtonPadding * 2 - (_voiceTimeText?.measuredWidth
                    ?: 0)), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dpToPx(20), View.MeasureSpec.EXACTLY))
        }
        if (_recordBottomView?.visibility == View.VISIBLE) {
            _recordBottomView?.measure(View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bottomSheetMinHeight, View.MeasureSpec.EXACTLY))
        }
        if (_bottomSearchView?.visibility == View.VISIBLE) {
            _bottomSearchView?.measure(View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bottomSheetMinHeight, View.MeasureSpec.EXACTLY))
        }
        if (chatSmilesView?.visibility == View.VISIBLE) {
            // The emoji panel adds the keyboard height, plus 96dp more for emoji search; it is
            // measured 52dp shorter than the total.
            incomeHeight += mKeyBoardHeight
            val bottomBarState = chatSmilesView?.bottomBar?.bottomBarState
            if (bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) {
                incomeHeight += dpToPx(96)
            }
            chatSmilesView?.measure(widthMeasureSpec, incomeHeight - dpToPx(52))
        }
        // The icon square ends 6dp above the input's bottom and is 24dp tall.
        menuContainerDrawableBottom = (centerContainerDrawableBottom - menuContainerDrawableTopBottomPadding)
        menuContainerDrawableTop = (menuContainerDrawableBottom - emotionsButtonSize)
        whiteBackgroundRight = deviceWidth
        whiteBackgroundBottom = thisHeight
        thisHeight = incomeHeight
        setMeasuredDimension(widthMeasureSpec, incomeHeight)
    }

    /**
     * Leaves emoji search first. SMILE then opens the emoji panel, KEYBOARD brings back the
     * keyboard, and CLEAR empties the GIF query and hides both buttons.
     */
    override fun onSmileButtonClick(tag: SmileButtonState) {
        val currentBottom = chatSmilesView?.bottomBar?.bottomBarState
        if (currentBottom == BottomBar.BottomBarState.SEARCHEMOJI) {
            chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
            chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
            chatSmilesView?.bottomBar?.invalidate()
        }
        when (tag) {
            SmileButtonState.SMILE -> emotionsButtonClick()
            SmileButtonState.KEYBOARD -> {
                openKeyboardButtonClick(false)
                messageInput?.setFocusableInTouchMode(true)
                if (isLandScapeMode) chatSmilesView?.setViewsBottomPadding(getBottomPadding())
            }
            SmileButtonState.CLEAR -> {
                setUnsendedText("")
                changeSendButtonVisability(false)
                if (mFantasticGroup != null) fantasticGroup?.visibility = View.GONE
            }
            else -> {
            }
        }
    }

    fun onSmileItemClick(smiley: SpannableStringBuilder) {
        AppUtils.insertHighlightedText(messageInput, smiley, null)
        // Focus is requested in a post, after the inserted text has been handled.
        messageInput?.post(FocusRequestRunnable(messageInput!!))
    }

    override fun onStickerClick(name: String) {
        // The reply target is copied before the blocked check; the sticker name goes to the
        // delegate's onTextChanged2.
        ChatScreenManager.currentMessage = mReplyMessage
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            delegate?.get()?.onTextChanged2(name)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        openMenuContainerDrawable?.let { openMenuContainerDrawable ->
            if (!isOutgoingSMS) {
                if (event != null) {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        openMenuContainerDrawable.setBounds(menuContainerDrawableLeft - clickAreaHelper, menuContainerDrawableTop - clickAreaHelper,
                                menuContainerDrawableRight + clickAreaHelper, menuContainerDrawableBottom + clickAreaHelper)
                        if (openMenuContainerDrawable.bounds.contains(event.x.toInt(), event.y.toInt())) {
                            openMenuClickFunctionality()
                            return true
                        }
                    }
                }
            }
        }
        cancelGifStateDrawable?.let { cancelGifStateDrawable ->
            if (event != null)
                if (event.action == MotionEvent.ACTION_DOWN) {
                    cancelGifStateDrawable.setBounds(menuContainerDrawableLeft - clickAreaHelper, menuContainerDrawableTop - clickAreaHelper,
                            menuContainerDrawableRight + clickAreaHelper, menuContainerDrawableBottom + clickAreaHelper)
                    if (cancelGifStateDrawable.bounds.contains(event.x.toInt(), event.y.toInt())) {
                        cancelGifStateFunctionality()
                        return true
                    }
                }
        }
        if (!isOutgoingSMS) {
            if (smileButton.handleTouch(event)) return true
        }
        if (deleteVoiceFile != null) {
            if (event != null) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // Here the touch point is shifted by 5dp instead of the rect being enlarged,
                    // which moves the hit area up and left. For a rect from 100 to 172, a touch at
                    // 96 becomes 111 and hits, while one at 170 becomes 185 and misses.
                    if (deleteVoiceFile!!.bounds.contains(event.x.toInt() + dpToPx(5), event.y.toInt() + dpToPx(5))) {
                        delegate?.get()?.onCancelRecording()
                        return true
                    }
                }
            }
        }
        if (playVoiceFile != null) {
            if (event != null) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    if (android.graphics.Rect(playVoiceDrawableLeft,
                                    playVoiceDrawableTop,
                                    playVoiceDrawableRight,
                                    playVoiceDrawableBottom).contains(event.x.toInt() + dpToPx(5), event.y.toInt() + dpToPx(5))) {
                        // Plays the recorded file into the waveform view and swaps in the pause
                        // icon.
                        BaseScreen.getRecordService().play(BaseScreen.getRecordService().filePath, MSG_ID, audioWaveView)
                        pauseVoiceFile = BitmapDrawable(resources, IconCache.instance.pauseVoiceBitmap)
                        playVoiceFile = null
                        invalidate()
                        return true
                    }
                }
            }
        }
        if (pauseVoiceFile != null) {
            if (event != null) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    if (android.graphics.Rect(playVoiceDrawableLeft,
                                    playVoiceDrawableTop,
                                    playVoiceDrawableRight,
                                    playVoiceDrawableBottom).contains(event.x.toInt() + dpToPx(5), event.y.toInt() + dpToPx(5))) {
                        BaseScreen.getRecordService().pause()
                        pauseVoiceFile = null
                        playVoiceFile = BitmapDrawable(resources, IconCache.instance.playVoiceBitmap)
                        invalidate()
                        return true
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun openEditGalleryActivity(bundle: Bundle) {
        // The reply target moves to ChatScreenManager for the next screen and is cleared here.
        ChatScreenManager.currentMessage = mReplyMessage
        mReplyMessage = null
        BaseCallScreenFragment.getNavigationManager().startEditGalleryActivity(
            ChatScreenManager.activityRef?.get(), null, AppConstants.requestCodeEditGallery, bundle
        )
        dialog?.dismiss()
        backToFirstState()
    }

    override fun openFileGalleryActivity(bundle: Bundle) {
        ChatScreenManager.currentMessage = mReplyMessage
        mReplyMessage = null
        BaseCallScreenFragment.getNavigationManager().openGallery(
            ChatScreenManager.activityRef?.get(), GalleryType.GallerySelectType.SELECT_IMAGE_AND_VIDEO, bundle
        )
        dialog?.dismiss()
        backToFirstState()
    }

    /**
     * Only in the GIF tab. It does nothing while the keyboard is open on a cancelled search. It
     * shows the GIF layout with the saved query, swaps the plus icon for the close icon, and
     * switches the field to GIF mode, which empties it.
     */
    fun openGifLayout() {
        val state = chatSmilesView?.bottomBar?.bottomBarState
        if (state === BottomBar.BottomBarState.GIF) {
            if (keyboardIsOpen) {
                if (isGifLayoutCancled) {
                    return
                }
            }
            gifsLinearLayout?.tag = 1
            delegate?.get()?.clearInput()
            isGifLayoutEdited = true
            setItemsParams()
            gifsLinearLayout.visibility = View.VISIBLE
            gifsLinearLayout.searchedText = messageInputTextForGifs
            gifsLinearLayout.update()
            cancelGifStateDrawable = IconCache.instance.closeActionDrawable
            openMenuContainerDrawable = null
            changeMessageInputUi(true)
            invalidate()

            keyboardIsOpen = true
            messageInput?.setFocusableInTouchMode(true)
        }
    }

    override fun openKeyPad(keypad: View?) {
        delegate?.get()?.addViewToSheet(keypad)
    }

    override fun openLocationActivity() {
        val builder: AlertDialog.Builder
        val string = context.getString(R.string.GPS_text)
        // A provider list without "gps" brings up a prompt to turn location on. A null list goes
        // straight to the map picker. Both paths then hand over the reply target and reset the
        // panel.
        val locationProviders =
            Settings.Secure.getString(ChatScreenManager.activityRef?.get()?.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
        // Known providers without GPS: ask the user to turn it on, otherwise open the picker
        if (locationProviders != null && !locationProviders.contains("gps")) {
            builder = DialogUtils.createBuilder(ChatScreenManager.activityRef?.get())
            builder.setTitle(R.string.GPS_title)
            builder.setMessage(string)
            builder.setPositiveButton(context.getString(R.string.turn_on).uppercase(Locale.getDefault())) { _, _ ->
                ChatScreenManager.activityRef?.get()?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            builder.setNegativeButton(context.getString(R.string.cancel).uppercase(Locale.getDefault()), null)
            val alert = builder.create()
            alert.show()
            var window = alert.window
            if (window != null) {
                window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            DialogUtils.setCurrentDialog(alert)
        } else {
            val zangiIntent = Intent(ChatScreenManager.activityRef?.get(), MapLocationPicker::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
            ChatScreenManager.activityRef?.get()?.startActivityForResult(zangiIntent, AppConstants.requestCodeMissed)
        }
        ChatScreenManager.currentMessage = mReplyMessage
        mReplyMessage = null
        dialog?.dismiss()
        backToFirstState()
    }

    override fun openNativeFiles() {
        delegate?.get()?.openNativeFiles()
        dialog?.dismiss()
        backToFirstState()
    }

    override fun openSendContactActivity() {
        val instance = CallingFragmentActivity.getInstance()
        val context: Context?
        if (instance != null && VideoCallScreen.isVideoScreenVisible && VideoCallScreen.isInFullScreen) {
            context = this.context
            if (context != null) {
                ChatScreenManager.currentMessage = mReplyMessage
                mReplyMessage = null
                val fragmentIntent = Intent(context, BaseFragmentActivity::class.java)
                fragmentIntent.putExtra(
                    AppConstants.loadOnlyNotZangiContactsKey,
                    ContactListMode.CONVERSTAION_CONTACTS
                )
                fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                fragmentIntent.putExtra(
                    "com.zalrebex.sociosnetwork.FragmentName",
                    MultiSelectContactsFragment::class.java
                )
                context.startActivity(fragmentIntent)
                Engine.getInstance().audioHelper.setCurrentScreenName(MultiSelectContactsFragment::class.java.name)
                dialog?.dismiss()
                backToFirstState()
            }
        } else {
            ChatScreenManager.currentMessage = mReplyMessage
            mReplyMessage = null
            val intent = Intent()
            intent.putExtra(AppConstants.loadOnlyNotZangiContactsKey, ContactListMode.CONVERSTAION_CONTACTS)
            BaseCallScreenFragment.getNavigationManager().openScreen(
                MultiSelectContactsFragment::class.java, intent, null, false
            )
            dialog?.dismiss()
            backToFirstState()
        }
    }

    override fun replyCancelButtonClick() {
        // Clears both the local and the shared reply target, leaving isReplyViewShow unchanged.
        if (mReplyMessage != null) {
            mReplyMessage = null
        }
        if (ChatScreenManager.currentMessage != null) {
            ChatScreenManager.currentMessage = null
        }

        if (mReplyView?.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        setItemsParams()
    }

    fun sendAndVoiceButtonsVisibility(value: Boolean) {
        onVisibilityChange(if (value) View.VISIBLE else View.GONE)
    }

    override fun sendGif(gif: GiphyResult?) {
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            // Goes to the current conversation, with the reply target, which is then cleared.
            SignalingMessageHandler.sendGif(gif!!, ChatScreenManager.currentConversation?.conversationJid!!, ChatScreenManager.currentConversation?.isGroup == true, false, mReplyMessage)
            mReplyMessage = null
        }
    }

    override fun sendSelectedFiles() {
        // The runnable reads the selection when it runs, before clearing it; backToFirstState and
        // the dismiss do not wait for it.
        if (chatGalleryView?.selectedItems == null) {
            return
        }
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            MainApplication.mainExecutor.submit(Runnable {
                delegate?.get()?.onMediaSelected(chatGalleryView?.selectedItems!!)
                chatGalleryView?.clearSelectedItems(false)
            })
            backToFirstState()
            dialog?.dismiss()
        }
    }

    // Whitespace-only text clears the input; otherwise the text is set and the cursor moved to its end
    fun setText(value: CharSequence) {
        // For example, "  " clears the field, "" on an empty field returns at once, and "" on a
        // filled field clears it and puts the cursor at 0.
        val textIsNull = value != ""
        if (textIsNull && TextUtils.isEmpty(value.toString().replace("\\s".toRegex(), ""))) {
            messageInput?.setText(null)
        } else {
            if (value == "" && "" == messageInput?.text.toString()) {
                return
            }
            messageInput?.setText(value)
            messageInput?.let {
                it.setSelection(it.text?.length ?: 0)
            }
        }
    }

    /**
     * Null leaves edit mode and hides the strip. A message removes any reply strip, shows the edit
     * strip and loads the message text into the field, adding a space after highlighted smiles.
     * The message must have text.
     */
    fun setEditedMessage(editedMessage: ZangiMessage?) {
        _editedMessage = editedMessage
        if (editedMessage == null) {
            messageInput!!.setTag("")
            editMessageContainer?.visibility = GONE
        } else {
            if (mReplyView?.parent != null) {
                mReplyView!!.visibility = GONE
                removeView(mReplyView)
                mReplyView = null
            }
            initEditView(context, _editedMessage!!.msg!!)
            val text = _editedMessage!!.msg!!

            val oldStr = SpannableStringBuilder()
            if (SmileGetterItem.parseEmojisResult(text, oldStr, context!!.resources)) {
                AppUtils.setHighlightedText(messageInput, oldStr, null, TextView.BufferType.SPANNABLE)
                messageInput?.append(" ")
            } else {
                setText(text)
            }
        }
        setItemsParams()
    }

    // Text that is only whitespace clears the input instead of being restored
    fun setUnsendedText(unsendedText: CharSequence) {
        // Setting the text fires the watcher, and this makes the typing checker skip that one
        // change.
        isSendTyping = false
        sendButton?.alpha = 1.0f
        if (!TextUtils.isEmpty(unsendedText.replace("\\s".toRegex(), ""))) {
            this.messageInput?.setText(unsendedText)
        } else {
            this.messageInput?.setText(null)
        }
    }


    fun setVoiceEnable(voiceEnable: Boolean) {
        this.isVoiceEnable = voiceEnable
        mFantasticGroup?.isEnabled = voiceEnable
    }

    /**
     * Hides the field, icons and both panels behind the search view. The fantasticGroup getter
     * builds the voice group if it does not exist yet.
     */
    fun showBottomSearchView() {
        ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        delegate?.get()?.onAttachClick()
        isGifLayoutEdited = false
        messageInput?.visibility = View.GONE
        changeSendButtonVisability(false)
        smileButton.setState(SmileButtonState.NONE)
        openMenuContainerDrawable = null
        centerContainerDrawable = null
        this._recordBottomView?.alpha = 1.0f
        bottomSearchView.show()
        chatSmilesView?.hide()
        fantasticGroup?.hide()
    }


    fun showMenuBottomView() {
        backToFirstState()
        messageInput?.requestFocus()
    }

    /**
     * Blanks the hint, hides the keyboard and emoji panel, and removes the icons before showing
     * the record view.
     */
    fun showRecordBottomView() {
        messageInput?.hint = ""
        messageInput?.setCursorVisible(false)
        hideKeyboardAndChatSmileView()
        changeSendButtonVisability(false)
        smileButton.setState(SmileButtonState.NONE)
        openMenuContainerDrawable = null
        centerContainerDrawable = null
        recordBottomView.alpha = 1.0f
        recordBottomView.visibility = View.VISIBLE

        recordBottomView.recordCancelText!!.also {
            // Posted so the cancel text has a width. It then slides in over 100 ms, from -500 px
            // when left-handed and from its own width otherwise.
            it.post(Runnable {
                if (isLeftHanded) {
                    val translationXAnimator = UIUtils.createTranslationXAnimator(recordBottomView.recordCancelText, -500f, 0f, 100)
                    translationXAnimator.interpolator = AccelerateDecelerateInterpolator()
                    translationXAnimator.start()
                } else {
                    val translationXAnimator = UIUtils.createTranslationXAnimator(recordBottomView.recordCancelText, recordBottomView.recordCancelText!!.width.toFloat(), 0f, 100)
                    translationXAnimator.interpolator = AccelerateDecelerateInterpolator()
                    translationXAnimator.start()
                }
            })
        }
    }



    /**
     * After recording, the waveform and duration replace the field, and the play and delete icons
     * are drawn by onDraw. The mic icon becomes a send arrow, and the voice group can no longer be
     * dragged.
     */
    fun showVisualizerBottomView(amplitudes: ByteArray, totalTime: String) {
        recordBottomView.visibility = View.GONE
        audioWaveView.visibility = View.VISIBLE
        voiceTimeText.visibility = View.VISIBLE
        audioWaveView.setRawData(amplitudes)
        audioWaveView.setWaveFisrtColor(ContextCompat.getColor(context, R.color.amplitude_dark_blue_color))
        messageInput?.visibility = View.GONE
        smileButton.setState(SmileButtonState.NONE)
        openMenuContainerDrawable = null
        playVoiceFile = BitmapDrawable(resources, IconCache.playVoiceBitmap)
        deleteVoiceFile = BitmapDrawable(resources, IconCache.deleteVoiceBitmap)
        voiceTimeText.text = totalTime
        mFantasticGroup?.canDrag = false
        if (isRtl) sendImageVoice?.setImageResource(R.drawable.ic_send_left) else sendImageVoice?.setImageBitmap(IconCache.sendBlueBitmap)
        sendButton?.visibility = View.GONE
        fantasticGroup?.visibility = View.VISIBLE
        sendVoiceLayout?.visibility = View.VISIBLE
    }



    /**
     * SMILE and STICKER put the draft back into an empty field. GIF stores the current text as the
     * draft only while isDraftTextEmpty allows it, then empties the field for the search.
     * SEARCHEMOJI counts the keyboard as open and drops focus from the field.
     */
    override fun stateClick() {
        val bottomBar = chatSmilesView
        val bottomBarState = bottomBar?.bottomBar?.bottomBarState
        when (bottomBarState) {
            BottomBar.BottomBarState.SMILE -> {
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
                if (TextUtils.isEmpty(messageInput?.text)) {
                    val spannableStringBuilder = SpannableStringBuilder()
                    if (SmileGetterItem.parseEmojisResult(draftText, spannableStringBuilder, resources)) {
                        AppUtils.setHighlightedText(messageInput, spannableStringBuilder, null, TextView.BufferType.SPANNABLE)
                    } else {
                        messageInput!!.setText(draftText)
                        isDraftTextEmpty = true
                    }
                }
                changeMessageInputUi(false)
            }
            BottomBar.BottomBarState.SEARCHEMOJI -> {
                keyboardIsOpen = true
                changeMessageInputUi(false)
                messageInput?.clearFocus()
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SEARCHEMOJI)
                requestLayout()

            }
            BottomBar.BottomBarState.GIF -> {
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.GIF)
                if (messageInput?.getText() != null && isDraftTextEmpty) {
                    draftText = messageInput?.getText().toString()
                }
                messageInput?.setText(null)
                isDraftTextEmpty = false
                changeMessageInputUi(true)
            }
            BottomBar.BottomBarState.STICKER -> {
                if (TextUtils.isEmpty(messageInput?.text)) {
                    val spannableStringBuilder = SpannableStringBuilder()
                    if (SmileGetterItem.parseEmojisResult(draftText, spannableStringBuilder, resources)) {
                        AppUtils.setHighlightedText(messageInput, spannableStringBuilder, null, TextView.BufferType.SPANNABLE)
                    } else {
                        messageInput!!.setText(draftText)
                        isDraftTextEmpty = true
                    }
                }
                changeMessageInputUi(false)
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.STICKER)
            }
            else -> {
            }
        }
    }

    /**
     * Offers photo and video. Index 0 calls onAttachClick5 and index 1 calls onEmotionsClose, but
     * both are ignored and the sheet stays open while chatScreenButtonsState is set. The sheet is
     * shown only if the activity exists and is not finishing.
     */
    override fun takePhotoVideoFunctionality() {
        val list = ArrayList<BottomSheetAdapter.SheetItem>()
        ChatScreenManager.currentMessage = mReplyMessage;
        val callTypeSheet = CallTypeBottomSheet()
        callTypeSheet.setContactNameVisible(false)
        list.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_photo, R.string.take_photo_title))
        list.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_video, R.string.take_video_title))
        callTypeSheet.setAdapter(BottomSheetAdapter(ChatScreenManager.activityRef?.get(), list))
        callTypeSheet.setItemClickListener(object : IntSelectionListener {
            override fun onIndexChanged(index: Int) {
                when (index) {
                    0 -> if (!CallingFragmentActivity.chatScreenButtonsState) {
                        delegate?.get()?.onAttachClick5()
                        callTypeSheet.dismiss()
                        backToFirstState()
                    }
                    1 -> if (!CallingFragmentActivity.chatScreenButtonsState) {
                        delegate?.get()?.onEmotionsClose()
                        callTypeSheet.dismiss()
                        backToFirstState()
                    }
                    else -> {
                        callTypeSheet.dismiss()
                        backToFirstState()
                    }
                }
            }
        })
        dialog?.dismiss()
        if (ChatScreenManager.activityRef?.get() != null && !ChatScreenManager.activityRef?.get()!!.isFinishing) {
            callTypeSheet.show(ChatScreenManager.activityRef?.get()!!.supportFragmentManager, "asd")
        }
    }
}
