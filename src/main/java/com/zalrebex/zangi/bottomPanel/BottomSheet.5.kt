package com.zalrebex.zangi.bottomPanel

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.SafeTimer
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ChatScreenHelper
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference

class BottomSheet : FrameLayout,
    BottomSearchView.SearchArrowListener,
    SmileButtonListener,
    ChatGalleryView.GalleryCallback, ReplyView.ReplyDelegate, ChatSmilesView.Listener {

    public var mReplyMessage: ZangiMessage? = null
    public var sendButton: ImageView? = null
    public var sendImageVoice: ImageView? = null
    public var messageInput: PasteEditText? = null
    public var _recordBottomView: RecordBottomView? = null
    private var _editedMessage: ZangiMessage? = null
    public var _bottomSearchView: BottomSearchView? = null
    public var playVoiceFile: BitmapDrawable? = null
    public var pauseVoiceFile: BitmapDrawable? = null
    public var sendVoiceLayout: RelativeLayout? = null
    private var editMessageContainer: EditView? = null
    public var keyboardIsOpen: Boolean = false
    public var editContainerHeight: Int = 0

    public var mReplyView: ReplyView? = null
    private var messageInputHint: String? = null
    public var delegate: WeakReference<BottomSheetDelegate>? = null
    public var typingChecker: SafeTimer? = null
    val TYPING_SEND_TIME = 30 * 1000L
    val TYPING_PROGRESS_WAITING = 200L
    public var lastTyping: Long = 0
    public var replyHeight: Int = 0
    public var replyTopBottomPadding: Int = 0
    private var isReplyViewShow = false
    public var _audioWaveView: AudioWaveView? = null
    public var replyMinHeight = 0
    public var replyMaxHeight = 0
    private var chatGalleryView: ChatGalleryView? = null
    public var chatSmilesView: ChatSmilesView? = null
    private var _gifsLinearLayout: GifLinearLayout? = null
    public var conversationScreen: ConversationScreen? = null
    public var recordState: ChatScreenHelper.RecordState? = null
    private var _voiceTimeText: SimpleTextView? = null
    public var dialog: Dialog? = null
    public var draftText: String? = null
    private var isLeftHanded = false
    public var mFantasticGroup: CustomViewGroup? = null
    public var mKeyBoardHeight: Int = 0
    private var isRtl = false
    private var isOutgoingSMS = false
    private var isLandScapeMode = false
    private lateinit var inputTextLayout: StaticLayout
    public var conversation: Conversation? = null
    private var deviceWidth: Int = 0
    public var lastText: String? = null

    public constructor(context: Context?) : super(context) {

    }

    public constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {

    }

    public fun changeSendButtonVisability(visible: Boolean) {
        // Outgoing SMS conversations never switch between the send and voice buttons. The call
        // returns before the image or visibility is touched.
        if (isOutgoingSMS) {
            return
        }
        // The image is refreshed before the button becomes visible, so it never shows stale for a
        // frame. Exactly one of the send and voice buttons is visible after this runs.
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

    fun configureFantasticGroup() {
        // The group is built only once, and never for outgoing SMS. The send button starts hidden
        // so the voice control shows first.
        if (!isOutgoingSMS) {
            if (mFantasticGroup == null) {
                sendButton?.visibility = View.GONE
                changeSendButtonImage()
                createFantasticGroup()
            }
        }
    }

    public fun configureRecordCancelView() {
        // The LOCK state turns the cancel text into a tappable, all-caps "cancel" button with no
        // icon. Every other state shows a passive "slide to cancel" hint and clears the click
        // listener, so a listener left over from LOCK cannot fire.
        if (recordState == ChatScreenHelper.RecordState.LOCK) {
            getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            getRecordBottomView().recordCancelText!!.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            getRecordBottomView().recordCancelText!!.setText(R.string.cancel)
            getRecordBottomView().recordCancelText!!.setAllCaps(true)
            getRecordBottomView().recordCancelText!!.setOnClickListener {
                correctMessageInput()
                delegate?.get()?.onEditCancel()
            }
        } else {
            // The arrow's side depends on both RTL and handedness. RTL with left-handed mode and
            // LTR without it both draw the icon on the left. The two mixed cases draw it on the
            // right.
            if (isRtl) {
                if (isLeftHanded) {
                    getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.cancel_left,
                        0,
                        0,
                        0
                    );
                } else {
                    getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.cancel_right,
                        0
                    );
                }
            } else {
                if (isLeftHanded) {
                    getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.cancel_right,
                        0
                    );
                } else {
                    getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.cancel_left,
                        0,
                        0,
                        0
                    );
                }
            }
            getRecordBottomView().recordCancelText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.slide_to_cancel_color
                )
            );
            getRecordBottomView().recordCancelText?.setText(R.string.cancel_recording_text);
            getRecordBottomView().recordCancelText?.setGravity(Gravity.CENTER);
            getRecordBottomView().recordCancelText?.setAllCaps(false)
            getRecordBottomView().recordCancelText?.setOnClickListener(null)
        }
    }

    /**
     * Puts the current text back through setUnsendedText and restores the saved hint and the
     * cursor. This runs when LOCK-state cancel is tapped, before the delegate hears of it.
     */
    fun correctMessageInput() {
        val text = messageInput?.text ?: ""
        setUnsendedText(text)
        messageInput?.hint = messageInputHint
        messageInput?.isCursorVisible = true
    }

    /**
     * Drops the cached child references before removing the views. The lazy getters rebuild only
     * what checks these fields, so stale detached views are not reused.
     */
    public fun deleteAll() {
        mReplyView = null
        chatSmilesView = null
        chatGalleryView = null
        removeAllViews()
    }

    override fun deleteClick() {
        // Simulates one backspace press through the normal key path, so the input's own deletion
        // handling applies. No ACTION_UP event is sent.
        val event = KeyEvent(
            KeyEvent.ACTION_DOWN,
            KeyEvent.KEYCODE_DEL
        )
        messageInput?.dispatchKeyEvent(event)
    }

    /**
     * Does nothing unless a reply view is marked shown. Otherwise it drops the reply message and
     * view, then recomputes the layout parameters for the freed height.
     */
    public fun deleteReplyView() {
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
        // Re-arms the pause check first, so an earlier pending check cannot fire after this one. A
        // typing notice goes out only when the last keystroke is under TYPING_SEND_TIME (30 000
        // ms) old. For example, a keystroke 31 s ago sends nothing. The "SHOW_TYPING" setting
        // defaults to true when unset.
        if (SystemClock.elapsedRealtime() - lastTyping < TYPING_SEND_TIME && BaseCallScreenFragment.getConversationService().getBoolean("SHOW_TYPING", true)) {
            // Sends only when typingChecker is null after the invalidate call, and only when the
            // input is not empty. Clearing the field therefore never produces a typing notice.
            // messageInput must be set before this runs, or the !! throws.
            if (typingChecker == null) {
                if (!TextUtils.isEmpty(messageInput!!.text)) {
                    sendTyping()
                }
            }
        }
    }


    /**
     * Created on first access. After that the same instance is returned.
     */
    public val audioWaveView: AudioWaveView
        get() {
            if (_audioWaveView == null) {
                createAudioWaveView()
            }
            return _audioWaveView!!
        }

    public val editedMessage: ZangiMessage?
        get() = _editedMessage

    /**
     * Adds the extra space the reply and edit bars take. Each visible bar counts replyMinHeight,
     * so both together add twice replyMinHeight. The GIF panel adds 100 dp only in landscape with
     * the keyboard closed and the smile bar on the GIF tab.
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

    /**
     * Created and attached once. Later calls return the same view, even when it has been hidden.
     */
    public fun getBottomSearchView(): BottomSearchView {
        if (_bottomSearchView == null) {
            _bottomSearchView = BottomSearchView(context)
            _bottomSearchView!!.setDelegate(WeakReference(this))
            addView(_bottomSearchView)
        }
        return _bottomSearchView!!
    }

    override fun getCurrentWidth(): Int {
        return deviceWidth
    }

    public fun getFantasticGroup(): CustomViewGroup {
        if (mFantasticGroup == null) {
            createFantasticGroup()
        }
        return mFantasticGroup!!
    }

    public fun getGifsLinearLayout(): GifLinearLayout {
        // The layout comes from the delegate on first use, and the delegate must be alive then.
        // Every call forces it visible again.
        if (_gifsLinearLayout == null) {
            _gifsLinearLayout = delegate!!.get()!!.getGifLayout()
        }
        _gifsLinearLayout?.visibility = View.VISIBLE
        return _gifsLinearLayout!!
    }

    /**
     * Measures an empty one-line StaticLayout with the input's paint, so the result is one line's
     * height at lineWidth whatever the current text is. It also overwrites inputTextLayout, which
     * is lateinit and only assigned here.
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
        return messageInput!!.text
    }

    fun getUnsendedText(): CharSequence {
        return messageInput!!.text
    }

    public fun getVoiceTimeText(): SimpleTextView {
        if (_voiceTimeText == null) {
            createVoiceTimeText()
        }
        return _voiceTimeText!!
    }

    /**
     * The first creation also registers the view as the fantastic group's cancel layout. A group
     * created later does not get it from here.
     */
    public fun getRecordBottomView(): RecordBottomView {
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
        chatSmilesView?.let { hide(it) }
    }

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

}
