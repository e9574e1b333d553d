package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference

// Bottom panel of the chat screen. Places its child views (the edit and reply bars, the input
// field, the action buttons, the voice views and the smiles panel) and sets the soft input mode
// of the host activity.
class BottomSheet(context: Context) : FrameLayout(context), ChatGalleryView.GalleryCallback, ReplyView.ReplyDelegate, BottomSearchView.SearchArrowListener, BottomSheetListener, ChatSmilesView.Listener {

    private var _audioWaveView: AudioWaveView? = null
    private var _bottomSearchView: BottomSearchView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var _voiceTimeText: SimpleTextView? = null
    private var centerContainerDrawableBottom = 0
    private var chatSmilesView: ChatSmilesView? = null
    private var editContainerHeight = 0
    private var editMessageContainer: EditView? = null
    private var isTouchEmoji = false
    private var mFantasticGroup: CustomViewGroup? = null
    private var mKeyBoardHeight = 0
    private var mReplyView: ReplyView? = null
    private var messageInput: PasteEditText? = null
    private var playVoiceDrawableRight = 0
    private var replyHeight = 0
    private var replyTopBottomPadding = 0
    private var sendButton: ImageView? = null
    private var shadowView: View? = null
    private var thisHeight = 0

    private var smileButton = SmileButton()
    private var delegate: WeakReference<BottomSheetDelegate>? = null

    private val shadowViewHeight = dpToPx(3)

    private var bottomSheetMinHeight = 0

    private val centerContainerHeight: Int

    private val containerContainerTopBottomPadding: Int
    private val emotionsButtonPadding: Int
    private val messageInputPadding: Int
    private val emotionsButtonSize: Int
    private var fantasticGroupAndSendButtonSize = 0
    private var isLeftHanded = false
    private var isRtl = false
    private var centerContainerDrawableLeft = 0
    private var centerContainerDrawableTop = 0
    private var centerContainerDrawableRight = 0
    private lateinit var messageInputFontMetrics: Paint.FontMetricsInt

    override fun onEmojiSelected(symbol: String) {
        // selectionEnd can be -1 when the field has no selection, and a null field falls back to
        // 0. Either way the emoji is inserted at the start rather than at an invalid index.
        var i = messageInput?.selectionEnd ?: 0
        if (i < 0) {
            i = 0
        }
        try {
            // This is set before the text is replaced, so anything reacting to the setText below
            // can tell that the change came from an emoji pick.
            isTouchEmoji = true
            val localCharSequence = Emoji.createSpannable(symbol, messageInputFontMetrics, AppUtils.scaleDpToPx(25), false)
            // insert changes the Editable in place and returns it, and setText then assigns the
            // same content again.
            messageInput?.setText(messageInput?.text?.insert(i, localCharSequence))
            // The caret moves past the whole spannable, whose length can be more than one char for
            // emoji made of several code points.
            val j = i + localCharSequence.length
            messageInput?.setSelection(j, j)
        } catch (e: Exception) {
            Logger.info("bottomSheet", e.message)
        }

    }

    override fun onGifLongPress(giphy: GiphyResult) {
        delegate?.get()?.onGifLongPress(giphy)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The shadow sits just above this view, in negative y from -shadowViewHeight up to 0, so
        // it draws outside the top edge and relies on the parent not clipping children.
        shadowView?.layout(0, -shadowViewHeight, right - left, 0)
        if (editMessageContainer != null && editMessageContainer!!.visibility == View.VISIBLE) {
            // The edit bar ends 6dp above the input container. Its top is found by subtracting its
            // own height plus the padding from that container's top.
            editMessageContainer!!.layout(left, centerContainerDrawableTop - editContainerHeight - replyTopBottomPadding, right, centerContainerDrawableTop - dpToPx(6))
        }
        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            // The reply bar uses the same stacking as the edit bar but ends 3dp above the
            // container.
            mReplyView?.layout(left, centerContainerDrawableTop - replyHeight - replyTopBottomPadding, right, centerContainerDrawableTop - dpToPx(3))
        }
        if (messageInput != null && messageInput!!.visibility == visibility) {
            messageInput?.layout(centerContainerDrawableLeft + messageInputPadding, centerContainerDrawableTop - dpToPx(1), centerContainerDrawableRight - AppUtils.scaleDpToPx(35) - emotionsButtonPadding, centerContainerDrawableBottom)
        }
        if (!isLeftHanded && !isRtl) {
            if (mFantasticGroup != null && mFantasticGroup!!.visibility == View.VISIBLE) {
                // The button is centred in the last 36dp of the container, with a 5dp inset above
                // and below, so it is 26dp tall. It keeps a 13dp margin from the right edge.
                fantasticGroup?.layout(right - fantasticGroupAndSendButtonSize - dpToPx(13), centerContainerDrawableBottom - dpToPx(36) + dpToPx(5), right - dpToPx(13), centerContainerDrawableBottom - dpToPx(5))
            }
            if (sendButton != null && sendButton!!.visibility == View.VISIBLE) {
                sendButton?.layout(right - fantasticGroupAndSendButtonSize - dpToPx(13), centerContainerDrawableBottom - dpToPx(36) + dpToPx(5), right - dpToPx(13), centerContainerDrawableBottom - dpToPx(5))
            }
        } else {
            // In left-handed or RTL layouts the same box is mirrored to a 13dp margin from the
            // left edge.
            if (mFantasticGroup != null && mFantasticGroup!!.visibility == View.VISIBLE) {
                fantasticGroup?.layout(dpToPx(13), centerContainerDrawableBottom - dpToPx(36) + dpToPx(5), fantasticGroupAndSendButtonSize + dpToPx(13), centerContainerDrawableBottom - dpToPx(5))
            }
            if (sendButton != null && sendButton!!.visibility == View.VISIBLE) {
                sendButton?.layout(dpToPx(13), centerContainerDrawableBottom - dpToPx(36) + dpToPx(5), fantasticGroupAndSendButtonSize + dpToPx(13), centerContainerDrawableBottom - dpToPx(5))
            }
        }
        if (_recordBottomView != null && _recordBottomView!!.visibility == View.VISIBLE) {
            // The record and search bars start below the reply area and take the minimum sheet
            // height.
            _recordBottomView?.layout(left, replyHeight + replyTopBottomPadding, right, bottomSheetMinHeight + replyHeight + replyTopBottomPadding)
        }
        if (_bottomSearchView != null && _bottomSearchView!!.visibility == View.VISIBLE) {
            _bottomSearchView?.layout(left, replyHeight + replyTopBottomPadding, right, bottomSheetMinHeight + replyHeight + replyTopBottomPadding)
        }
        if (_voiceTimeText != null && _voiceTimeText!!.visibility == View.VISIBLE) {
            val voiceTimeTextY = centerContainerDrawableTop + (centerContainerHeight - (_voiceTimeText?.measuredHeight ?: 0)) / 2
            // The time label is right-aligned, two button paddings in from the container's right
            // edge.
            val voiceTimeTextLeft = centerContainerDrawableRight - emotionsButtonPadding * 2 - (_voiceTimeText?.measuredWidth ?: 0)
            val voiceTimeTextRight = centerContainerDrawableRight - emotionsButtonPadding * 2
            _voiceTimeText?.layout(voiceTimeTextLeft, voiceTimeTextY, voiceTimeTextRight, voiceTimeTextY + (_voiceTimeText?.measuredHeight ?: 0))
        }
        if (_audioWaveView != null && _audioWaveView!!.visibility == View.VISIBLE) {
            val audioWaveViewLeft = playVoiceDrawableRight + emotionsButtonPadding
            val audioWaveViewTop = centerContainerDrawableTop + dpToPx(5)
            // The wave stops one more padding short of the time label's left edge, so the two
            // never overlap.
            val audioWaveViewRight = centerContainerDrawableRight - emotionsButtonPadding * 3 - (_voiceTimeText?.measuredWidth ?: 0)
            val audioWaveViewBottom = centerContainerDrawableBottom - dpToPx(5)
            _audioWaveView?.layout(audioWaveViewLeft, audioWaveViewTop, audioWaveViewRight, audioWaveViewBottom)
        }
        if (chatSmilesView != null && chatSmilesView!!.visibility == View.VISIBLE) {
            // In emoji-search mode the panel is 100dp taller than the keyboard height, which makes
            // room for the search field.
            val h: Int = if (chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.SEARCHEMOJI) {
                centerContainerDrawableBottom + containerContainerTopBottomPadding + mKeyBoardHeight + dpToPx(100)
            } else {
                centerContainerDrawableBottom + containerContainerTopBottomPadding + mKeyBoardHeight
            }

            chatSmilesView?.layout(left, centerContainerDrawableBottom + containerContainerTopBottomPadding, right, h)
        }
        // The smile button's hit area is a square of emotionsButtonSize set in by one padding from
        // the container's bottom-right corner. This matches the space kept free to the right of
        // the input.
        val h = centerContainerDrawableRight - emotionsButtonSize - emotionsButtonPadding
        smileButton.setHitRect(h, centerContainerDrawableBottom - emotionsButtonPadding - emotionsButtonSize, emotionsButtonSize + h, centerContainerDrawableBottom - emotionsButtonPadding)
        // The smiles panel sits where the keyboard would be, so while it is open and the sheet is
        // taller than its minimum height the window pans instead of resizing. Otherwise resizing
        // would shrink the chat to fit the keyboard and the panel together.
        if (chatSmilesView != null && chatSmilesView!!.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    interface BottomSheetDelegate {
        val gifLayout: GifLinearLayout

        fun onVoiceRecordStart()

        fun onCancelRecording()

        fun onMediaSelected(videosEnable: List<ImageVideoTransferModel>?)

        fun onEditModeChanged(isEdit: Boolean)

        fun onSmileClick()

        fun onTextChanged2(text: String)

        fun onEditCancel()

        fun clearInput()

        fun editMessage()

        fun openNativeFiles()

        fun onAttachClick3()

        fun arrowUpClick()

        fun arrowDownClick()

        fun onAttachClick5()

        fun onAttachClick4()

        fun onEmotionsClose()

        fun onReplyClose()

        fun onAttachClick()

        fun onAttachClick2()

        fun addViewToSheet(view: View)

        fun showLottieAnimation(lottieAnimationView: LottieAnimationView)

        fun showAudioWave(view: AudioWaveView)

        fun hideAudioWave(view: AudioWaveView)

        fun hideView(view: View)

        fun onGifLongPress(giphy: GiphyResult)

        fun onBackPressed2()
    }

}
