package com.zalrebex.zangi.bottomPanel

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.calls.CallUtils
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.SafeTimer
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.ChatScreenHelper
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveProgressListener
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference

class BottomSheet(
    _context: Context,
    private var isLeftHanded: Boolean,
    private var isOutgoingSMS: Boolean,
    mKeyBoardHeight: Int,
    conversation: Conversation?
) : FrameLayout(_context), ChatGalleryView.GalleryCallback,
    ReplyView.ReplyDelegate, BottomSearchView.SearchArrowListener, BottomSheetListener,
    ChatSmilesView.Listener {

    private var _audioWaveView: AudioWaveView? = null
    private var chatGalleryView: ChatGalleryView? = null
    private var chatSmilesView: ChatSmilesView? = null
    private var replyHeight: Int = 0
    private var replyTopBottomPadding: Int = 0
    private var smileButton: SmileButton = SmileButton()
    private var conversationScreen: ConversationScreen? = null

    private var messageInput: PasteEditText? = null
    private var messageInputHint: String? = context?.resources?.getString(R.string.conversation_hint_text)
    private var sendButton: ImageView? = null
    private var sendImageVoice: ImageView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var _voiceTimeText: SimpleTextView? = null
    private var sendVoiceLayout: RelativeLayout? = null

    private val whiteBackground: Drawable = IconCache.instance.getBottomSheetBackground()

    private var openMenuContainerDrawable = IconCache.instance.getPlusActionDrawable()

    private var playVoiceFile: BitmapDrawable? = null

    private var pauseVoiceFile: BitmapDrawable? = null

    private var deleteVoiceFile: BitmapDrawable? = null

    private var centerContainerDrawable = IconCache.instance.getEditTextBackground()
    private var centerContainerRight: Int = 0
    private val centerContainerHeight: Int
    private var typingChecker: SafeTimer? = null
    private var lastTyping: Long = 0

    /**
     * The delegate is held weakly, so every call must handle a cleared reference, and then it does
     * nothing.
     */
    private var delegate: WeakReference<BottomSheetDelegate>? = null

    private var messageInputHeight: Int = 0
    /**
     * A placeholder id for entries that carry no message id.
     */
    private val MSG_ID = "withoutMsgId"

    private var keyboardIsOpen: Boolean = false
    private var currentPosition: Int = 0

    private var thisHeight: Int = 0
    private var pastedText: String? = null
    private var playVoiceDrawableLeft: Int = 0
    private var playVoiceDrawableRight: Int = 0
    private var playVoiceDrawableTop: Int = 0
    private var playVoiceDrawableBottom: Int = 0

    private var menuContainerDrawableTop: Int = 0
    private var menuContainerDrawableBottom: Int = 0
    private var whiteBackgroundLeft: Int = 0
    private var whiteBackgroundTop: Int = 0
    private var whiteBackgroundBottom: Int = 0
    private var whiteBackgroundRight: Int = 0
    private var centerContainerDrawableBottom: Int = 0
    /**
     * An extra 5 dp added around drawn buttons to enlarge their touch area.
     */
    private val clickAreaHelper = dpToPx(5)
    private var shadowView: View? = null
    private val shadowViewHeight = dpToPx(3)

    private var bottomSheetMinHeight = 0

    private var sizes: IntArray = AppUtils.getScreenSize(MainApplication.getMainContext())
    private var isDraftTextEmpty: Boolean = true
    private var isSendTyping = true
    /**
     * The progress wait is 200 ms longer than the typing send interval, 4200 against 4000 ms.
     */
    private val TYPING_SEND_TIME: Long = 4000
    private val TYPING_PROGRESS_WAITING: Long = 4200

    private var fireAfterChange = true

    interface BottomSheetDelegate {
        fun onVoiceRecordStart()
        fun onSmileClick()
        fun onEditModeChanged(state: Boolean)

        fun onEmotionsClose()

        fun onAttachClick()
        fun onCancelRecording()

        fun onAttachClick2()

        fun onReplyClose()
        fun onEditCancel()
        fun onGifLongPress(giphy: GiphyResult)
        fun onAttachClick3()
        fun getGifLayout(): GifLinearLayout
        fun onAttachClick4()
        fun onTextChanged2(s: String)
        fun openNativeFiles()
        fun onAttachClick5()
        fun onBackPressed2()
        fun clearInput()
        fun editMessage()
        fun arrowUpClick()
        fun arrowDownClick()
        fun onMediaSelected(selected: List<ImageVideoTransferModel>)

        fun addViewToSheet(view: View)

        fun showLottieAnimation(lottie: LottieAnimationView)

        fun hideView(view: View)

        fun showAudioWave(view: AudioWaveView)

        fun hideAudioWave(view1: AudioWaveView)
    }

    private var messageInputTextForGifs = ""
    private var inputTextLayout: StaticLayout? = null

    private var _gifsLinearLayout: GifLinearLayout? = null
    private var inputWidthRtlGif: Int = 0

    private var messageInputHintForGif: String? = context?.resources?.getString(R.string.conversation_hint_text_for_gifs)

    /**
     * A missing Resources yields 0 for both reply heights.
     */
    private var replyMinHeight = context.resources?.getDimension(R.dimen.reply_view_height)?.toInt() ?: 0
    private var replyMaxHeight = context.resources?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt() ?: 0
    private var isReplyViewShow = false
    private var _bottomSearchView: BottomSearchView? = null
    private var isVoiceEnable = true

    private var editMessageContainer: EditView? = null

    private var _editedMessage: ZangiMessage? = null
    private var isGifLayoutCancled: Boolean = false
    private var fantasticGroupAndSendButtonSize = dpToPx(26)
    private var fantasticAndSendPadding = dpToPx(11)

    private var mFantasticGroup: CustomViewGroup? = null
    private var recordState: ChatScreenHelper.RecordState = ChatScreenHelper.RecordState.NONE


    private var draftText: String? = ""



    private var isTouchEmoji: Boolean = false
    private var isGifLayoutEdited: Boolean = false
    private var isLandScapeMode: Boolean = false
    private var mSmileLength: Int = 0
    private var deletedEmojiCount: Int = 0
    private var dialog: Dialog? = null

    private var isRtl: Boolean = false
    private var conversation: Conversation? = null
    private var deviceWidth: Int = 0
    private var actionBarHeight: Int = 0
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
     * -1 until the single-line input height has been measured in init.
     */
    private var inputHeigthForOneLine = -1
    private var centerContainerLeft: Int = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
    private var inputWidth: Int = 0
    private val emotionsButtonSize = AppUtils.scaleDpToPx(24)
    private var mKeyBoardHeight: Int = 0
    private var scaleAnimation: ObjectAnimator? = null
    private var mTimer: CountDownTimer? = null
    private var messageInputWidth: Int = 0
    private var mReplyView: ReplyView? = null

    private var mReplyMessage: ZangiMessage? = null

    private lateinit var messageInputFontMetrics: Paint.FontMetricsInt

    private var editContainerHeight: Int = 0
    private var cancelGifStateDrawable: Drawable? = null
    private var newDeviceWidth: Int = 0
    private var newDeviceHeight: Int = 0

    private var lastText: String? = ""

    init {
        bottomSheetMinHeight = context.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_minimum_height)
        containerContainerTopBottomPadding = dpToPx(8)
        centerContainerHeight = dpToPx(36)
        menuContainerDrawableTopBottomPadding = dpToPx(6)
        menuContainerDrawableLeftRightPadding = dpToPx(14)
        this.isRtl = LayoutDirectionManager.isRtl()
        this.isOutgoingSMS = isOutgoingSMS
        // A FrameLayout skips onDraw by default. This lets the sheet paint its own backgrounds and
        // drawables.
        setWillNotDraw(false)

        // This stores the given height first. The block below may then replace it with 280 dp.
        setMKeyBoardHeight(mKeyBoardHeight)
        // Fall back to a default height when the stored keyboard height is missing or implausible
        if (mKeyBoardHeight != 0) {
            val value: Double = Math.max(sizes[0], sizes[1]).toDouble()
            // The stored height is rejected at or above two thirds of the longer screen side, or
            // at or below three minimum sheet heights. On a 1920 px long side the upper limit is
            // 1280 px, so 1300 falls back to 280 dp.
            if ((mKeyBoardHeight >= value / 1.5 || mKeyBoardHeight <= bottomSheetMinHeight * 3)) {
                setMKeyBoardHeight(dpToPx(280))
            }
        } else {
            setMKeyBoardHeight(dpToPx(280))
        }
        this.conversation = conversation
        // The button holds this sheet only through a weak reference.
        smileButton.setListener(WeakReference(this))
        smileButton.setState(SmileButtonState.SMILE)
        val activityRef1: WeakReference<*>? = ChatScreenManager.activityRef
        val activity: Activity? = activityRef1?.get() as Activity?
        val windowManager: WindowManager? = activity?.getWindowManager()
        val display: Display? = windowManager?.getDefaultDisplay()
        val rotation: Int? = if (activityRef1 == null || activity == null || windowManager == null || display == null) null else display.getRotation()
        // A rotation of 90 or 270 takes the longer screen side as the width. Any other rotation,
        // or a missing activity, window manager or display (rotation null), takes the shorter
        // side, as in portrait.
        deviceWidth = if (rotation != null && rotation == Surface.ROTATION_90 || rotation != null && rotation == Surface.ROTATION_270) Math.max(sizes[0], sizes[1]) else Math.min(sizes[0], sizes[1])
        getScreenAndViewDiffHeight()

        val typedValue = TypedValue()
        if (getContext().theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            val actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
            this.actionBarHeight = actionBarHeight
        }

        // Left-handed and RTL layouts mirror the bars: the menu button is measured from the right
        // edge, and the text container ends centerContainerLeft short of the width.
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

        // The width left for text is the device width minus the emotions button padding, the left
        // edge plus the padding dimension, and the right-side strip beyond the container's right
        // edge less 35 dp. centerContainerRight is still 0 here, so the container reaches the
        // device edge in both branches.
        inputWidth = deviceWidth - emotionsButtonPadding - (centerContainerDrawableLeft + (context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0)) - (deviceWidth - (centerContainerDrawableRight - AppUtils.scaleDpToPx(35)))
        messageInputWidth = inputWidth
        createShadowView()
        // The message input must exist before the single-line height is measured and before its
        // paint metrics are read below. Its !! would throw if this order changed.
        createMessageInput()
        // -1 marks that a single-line height could not be measured.
        inputHeigthForOneLine = getMessageInputSingleLineHeight(messageInputWidth) ?: -1
        createSendButton()
        createTimer()
        // This reads the metrics of the input created above, so it has to stay after
        // createMessageInput.
        messageInputFontMetrics = messageInput!!.paint.fontMetricsInt
        lastText = ""
    }




    /**
     * The cancelled flag is set before the delegate is told. The GIF layout is then hidden and the
     * items laid out again before the input is cleared and the UI returns to its first state.
     */
    private fun cancelGifStateFunctionality() {
        isGifLayoutCancled = true
        if (delegate != null) {
            val delegate = delegate!!.get()
            // This does nothing when the delegate has been collected.
            delegate?.onAttachClick()
        }
        isGifLayoutEdited = false

        if (_gifsLinearLayout != null) {
            _gifsLinearLayout!!.setVisibility(View.GONE)
        }
        setItemsParams()

        // The cancel-state drawable is dropped so the next draw shows the plus action icon set
        // below.
        cancelGifStateDrawable = null

        if (messageInput != null) {
            // Clearing the text can fire the input's change listeners while the GIF state is
            // already marked cancelled.
            messageInput!!.setText("")
        }
        changeMessageInputUi(false)

        // The emoji panel's bottom bar returns to the smile tab only when both the panel and its
        // bar exist.
        if (chatSmilesView != null && chatSmilesView!!.bottomBar != null) {
            chatSmilesView!!.bottomBar?.setBottomBarState(BottomBar.BottomBarState.SMILE)
        }

        openMenuContainerDrawable = IconCache.instance.getPlusActionDrawable()
        backToFirstState()
        // Redraws so the restored plus drawable and backgrounds appear at once.
        this.invalidate()
    }

    /**
     * In RTL the same send bitmap is rotated 180 degrees so it points the other way. Otherwise it
     * is only set.
     */
    private fun changeSendButtonImage() {
        if (isRtl) {
            if (sendButton != null) {
                sendButton!!.setRotation(180f)
            }
            if (sendButton != null) {
                sendButton!!.setImageBitmap(IconCache.instance.getSendBlueBitmap())
            }
        } else {
            if (sendButton != null) {
                sendButton!!.setImageBitmap(IconCache.instance.getSendBlueBitmap())
            }
        }
    }

    /**
     * This returns false only for a blocked number, after showing the block dialog. A null number
     * or one of at most one character is never looked up and returns true.
     */
    private fun checkNumberIsBlocked(number: String?): Boolean {
        if (number != null && number.length > 1) {
            val callService = Engine.getInstance().callService
            if (callService.getBlockedNumber(number) != null) {
                val activityRef = ChatScreenManager.activityRef
                val activity = activityRef?.get()
                // A missing activity is passed through as null.
                CallUtils.showBlockDialog(activity as Activity?, number, null)
                return false
            }
        }
        return true
    }

    /**
     * The wave view is flagged as shown in ChatScreenManager before it is built and added as a
     * child of this sheet.
     */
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
        // A tap asks the delegate to hide the wave. Nothing happens when the delegate reference is
        // missing or cleared.
        _audioWaveView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                val delegate = this@BottomSheet.getDelegate()
                delegate?.let {
                    val delegate1: BottomSheetDelegate? = it.get()
                    delegate1?.let {
                        // This assumes the wave view field is still set when the click arrives.
                        val audioWave = this@BottomSheet.get_audioWaveView()!!
                        it.hideAudioWave(audioWave)
                    }
                }
            }
        })
        // When playback progress finishes, the delegate is asked to show the wave again. The start
        // and change callbacks do nothing.
        _audioWaveView?.setOnProgressListener(object : AudioWaveProgressListener {
            override fun onStopTracking(currentProgress: Float) {
                val delegate = this@BottomSheet.getDelegate()
                delegate?.let {
                    val delegate1: BottomSheetDelegate? = it.get()
                    delegate1?.let {
                        val audioWave = this@BottomSheet.get_audioWaveView()!!
                        it.showAudioWave(audioWave)
                    }
                }
            }

            override fun onStartTracking(progress: Float) {

            }

            override fun onProgressChanged(progress: Float, isSeeking: Boolean) {

            }

        })
        // The view is added last, after every listener and size setting has been applied.
        this.addView(_audioWaveView)
    }




}
