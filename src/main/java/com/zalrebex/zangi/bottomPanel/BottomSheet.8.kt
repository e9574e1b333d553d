package com.zalrebex.zangi.bottomPanel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference

/**
 * Custom bottom input panel for the chat screen. Child views are measured here one by one; the
 * reply and edit strips push the input area down, and the emoji panel adds the keyboard height to
 * the total height.
 */
class BottomSheet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), ChatGalleryView.GalleryCallback, ReplyView.ReplyDelegate, BottomSearchView.SearchArrowListener, BottomSheetListener, ChatSmilesView.Listener {
    private var isOutgoingSMS: Boolean = false
    private var messageInput: PasteEditText? = null
    private var replyTopBottomPadding: Int = 0
    private var centerContainerDrawable: Drawable? = IconCache.instance.getCenterContainerDrawable()
    private var menuContainerDrawableLeft: Int = 0
    private var menuContainerDrawableTop: Int = 0
    private var menuContainerDrawableRight: Int = 0
    private var menuContainerDrawableBottom: Int = 0
    private var whiteBackgroundRight: Int = 0
    private var whiteBackgroundBottom: Int = 0
    private val clickAreaHelper = dpToPx(5)
    private var shadowView: View? = null
    private var mReplyView: ReplyView? = null
    private val shadowViewHeight = dpToPx(3)
    private var centerContainerDrawableLeft: Int = 0
    private var centerContainerDrawableTop: Int = 0
    private var centerContainerDrawableRight: Int = 0
    private var centerContainerDrawableBottom: Int = 0
    private var messageInputHeight: Int = 0
    private var bottomSheetMinHeight: Int = 0
    private var deviceWidth: Int = 0
    private var thisHeight: Int = 0
    private var centerContainerHeight: Int = 0
    private var containerContainerTopBottomPadding: Int = 0
    private var menuContainerDrawableTopBottomPadding: Int = 0
    private var replyHeight: Int = 0
    private var emotionsButtonSize: Int = 0
    private var replyMinHeight: Int = 0
    private var replyMaxHeight: Int = 0
    private var mReplyMessage: ZangiMessage? = null
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var mFantasticGroup: CustomViewGroup? = null
    private var messageInputWidth: Int = 0
    private var fantasticGroupAndSendButtonSize: Int = 0
    private var mKeyBoardHeight: Int = 0
    private var editMessageContainer: EditView? = null
    private var editContainerHeight: Int = 0
    private var sendButton: ImageView? = null
    private var openMenuContainerDrawable: Drawable? = IconCache.instance.getPlusActionDrawable()
    private var deleteVoiceFile: BitmapDrawable? = null
    private var playVoiceFile: BitmapDrawable? = null
    private var _audioWaveView: AudioWaveView? = null
    private var _voiceTimeText: SimpleTextView? = null
    private var playVoiceDrawableLeft: Int = 0
    private var playVoiceDrawableTop: Int = 0
    private var playVoiceDrawableRight: Int = 0
    private var playVoiceDrawableBottom: Int = 0
    private var MSG_ID: String = ""
    private var pauseVoiceFile: BitmapDrawable? = null
    private var cancelGifStateDrawable: Drawable? = null
    private var _bottomSearchView: BottomSearchView? = null
    private var smileButton: SmileButton = SmileButton()
    private var isLandScapeMode: Boolean = false
    private var chatSmilesView: ChatSmilesView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var emotionsButtonPadding: Int = 0
    private var inputHeigthForOneLine: Int = 0
    private var conversation: Conversation? = null
    private lateinit var inputTextLayout: StaticLayout

    /**
     * Reply, padding and edit heights are reset first so that a strip hidden since the last pass
     * adds nothing. centerContainerDrawableTop starts at the top padding and grows by each visible
     * strip above the input.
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
            // The edit strip gets the taller height when it shows emoji content. The extra 6 dp
            // matches replyTopBottomPadding.
            editContainerHeight = (if (editMessageContainer != null && editMessageContainer!!.isEmojy) replyMaxHeight else replyMinHeight) + dpToPx(6)
            editMessageContainer?.measure(widthMeasureSpec, editContainerHeight)
            centerContainerDrawableTop += editContainerHeight
            incomeHeight += replyTopBottomPadding + editContainerHeight
        }
        // When both the edit and reply strips are visible, both heights stack into
        // centerContainerDrawableTop. replyTopBottomPadding is still set to the same 6, not
        // doubled.
        if (mReplyView?.visibility == View.VISIBLE) {
            replyTopBottomPadding = 6
            replyHeight = (if (mReplyView!!.isEmojy) replyMaxHeight else replyMinHeight) + dpToPx(6)
            mReplyView?.measure(widthMeasureSpec, replyHeight)
            centerContainerDrawableTop += replyHeight
            incomeHeight += replyTopBottomPadding + replyHeight
        }
        // This compares the input's visibility with this panel's own visibility, not with
        // View.VISIBLE.
        if (messageInput?.visibility == visibility) {
            createInputTextLayout(messageInputWidth)
            if ((messageInput?.lineCount ?: 1) <= 5) {
                // The single-line height is only captured while the input has exactly one line.
                // Taller inputs reuse the last captured value, so it stays 0 until a one-line pass
                // has run.
                if ((messageInput?.lineCount ?: 1) == 1) inputHeigthForOneLine = inputTextLayout.height
                // One line uses the fixed container height. From 2 to 4 lines the height is lines
                // × one-line height + 16 dp, and 5 or more lines are capped at 5 lines. For
                // example, with a 20 px line, 3 lines give 60 + 16 dp.
                messageInputHeight = (if ((messageInput?.lineCount ?: 1) == 1) centerContainerHeight else (if ((messageInput?.lineCount ?: 0) < 5) inputHeigthForOneLine * (messageInput?.lineCount
                        ?: 0) + dpToPx(16) else inputHeigthForOneLine * 5 + dpToPx(16)))
            } else messageInputHeight = inputHeigthForOneLine * 5 + dpToPx(16)
            messageInput?.measure(View.MeasureSpec.makeMeasureSpec(inputTextLayout.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(messageInputHeight, View.MeasureSpec.EXACTLY))
            // This replaces incomeHeight rather than adding to it, so bottomSheetMinHeight and the
            // strip paddings added above are dropped whenever the input is measured.
            incomeHeight = (replyHeight + editContainerHeight +
                    messageInputHeight + dpToPx(16))
            // The bottom of the input background comes from the measured input height. The menu
            // button and voice play area below are aligned to it.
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
            // The wave width is the space between the play icon's right edge and the right of the
            // center container, minus padding and the width of the voice time text. That is why
            // the time text is measured before the wave.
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
        // The emoji panel shares the sheet's height with the keyboard area. Search mode adds
        // another 96 dp. The panel's own height leaves out 52 dp of the total.
        if (chatSmilesView?.visibility == View.VISIBLE) {
            incomeHeight += mKeyBoardHeight
            val bottomBarState = chatSmilesView?.bottomBar?.bottomBarState
            if (bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) {
                incomeHeight += dpToPx(96)
            }
            chatSmilesView?.measure(widthMeasureSpec, incomeHeight - dpToPx(52))
        }
        // The menu button sits emotionsButtonSize tall, inset from the bottom of the input
        // background. It must be computed after centerContainerDrawableBottom is known.
        menuContainerDrawableBottom = (centerContainerDrawableBottom - menuContainerDrawableTopBottomPadding)
        menuContainerDrawableTop = (menuContainerDrawableBottom - emotionsButtonSize)
        whiteBackgroundRight = deviceWidth
        // whiteBackgroundBottom takes the height from the previous pass, because thisHeight is
        // updated only on the next line.
        whiteBackgroundBottom = thisHeight
        thisHeight = incomeHeight
        setMeasuredDimension(widthMeasureSpec, incomeHeight)
    }

    /**
     * Any tap on the smile button first leaves emoji search and goes back to the plain smile tab,
     * then acts on the button's state.
     */
    override fun onSmileButtonClick(tag: SmileButtonState) {
        val currentBottom = chatSmilesView?.bottomBar?.bottomBarState
        if (currentBottom == BottomBar.BottomBarState.SEARCHEMOJI) {
            chatSmilesView?.bottomBar?.setBottomBarState(BottomBar.BottomBarState.SMILE)
            chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
            chatSmilesView?.bottomBar?.invalidate()
        }
        when (tag) {
            SmileButtonState.SMILE -> emotionsButtonClick()
            SmileButtonState.KEYBOARD -> {
                openKeyboardButtonClick(false)
                messageInput?.setFocusableInTouchMode(true)
                // In landscape the emoji panel's bottom padding is synced when switching back to
                // the keyboard.
                if (isLandScapeMode) chatSmilesView?.setViewsBottomPadding(bottomPadding)
            }
            SmileButtonState.CLEAR -> {
                // Clearing the text also hides the send button and the extra group.
                unsendedText = ""
                changeSendButtonVisability(false)
                if (mFantasticGroup != null) fantasticGroup?.visibility = View.GONE
            }
            else -> {
            }
        }
    }

    fun onSmileItemClick(smiley: SpannableStringBuilder) {
        AppUtils.insertHighlightedText(messageInput, smiley, null)
        // Focus is requested in a posted runnable, after the inserted text has been applied.
        messageInput?.post(FocusRequestRunnable(messageInput))
    }

    override fun onStickerClick(name: String) {
        ChatScreenManager.currentMessage = mReplyMessage
        // The sticker is sent only when checkNumberIsBlocked returns true. conversation must be
        // set before any sticker click.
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
                        // The menu and cancel-GIF drawables share the same bounds, grown by
                        // clickAreaHelper (5 dp) on every side to enlarge the touch target.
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
                    // The touch point is shifted by 5 dp before hit testing, moving the effective
                    // hit area up and left by that amount.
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
                        // Play and pause swap each other. After one is tapped, the other drawable
                        // is created and the current one is nulled, so one tap cannot run both
                        // branches.
                        BaseScreen.getRecordService().play(BaseScreen.getRecordService().filePath, MSG_ID, audioWaveView)
                        pauseVoiceFile = BitmapDrawable(resources, IconCache.instance.getPauseVoiceBitmap())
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
                        playVoiceFile = BitmapDrawable(resources, IconCache.instance.getPlayVoiceBitmap())
                        invalidate()
                        return true
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Callbacks from the sheet to its host. It is held through a WeakReference, so calls are
     * skipped once the host is collected.
     */
    interface BottomSheetDelegate {
        val gifLayout: GifLinearLayout?
        fun onSmileClick()
        fun emotionsButtonClick()
        fun onEmotionsClose()
        fun onAttachClick()
        fun onBackPressed2()
        fun onTextChanged2(text: String?)
        fun openMenuClickFunctionality()
        fun editMessage()
        fun onEditModeChanged(editMode: Boolean)
        fun clearInput()
        fun onReplyClose()
        fun onAttachClick2()
        fun onMediaSelected(item: List<ImageVideoTransferModel>?)
        fun onAttachClick3()
        fun arrowDownClick()
        fun arrowUpClick()
        fun onEditCancel()
        fun openNativeFiles()
        fun onGifLongPress(mGify: GiphyResult?)
        fun onVoiceRecordStart()
        fun onCancelRecording()
        fun addViewToSheet(_recordBottomView: View?)
        fun hideView(_recordBottomView: View?)
        fun showAudioWave(_audioWaveView: AudioWaveView?)
        fun hideAudioWave(audioWaveView: AudioWaveView?)
        fun showLottieAnimation(animView: LottieAnimationView?)
    }

}
