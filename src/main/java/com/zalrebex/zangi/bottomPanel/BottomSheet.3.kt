package com.zalrebex.zangi.bottomPanel

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Layout
import android.text.TextUtils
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
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.SafeTimer
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UIUtils

import java.lang.ref.WeakReference

/**
 * Chat input bar. Child views are created lazily and at most once where guarded by a null check;
 * the delegate is held weakly, so every callback is skipped once it has been collected.
 */
class BottomSheet : FrameLayout, ChatGalleryView.GalleryCallback, ReplyView.ReplyDelegate, BottomSheetListener, BottomSearchView.SearchArrowListener, ChatSmilesView.Listener {

    private lateinit var mTimer: CountDownTimer
    private var newDeviceWidth: Int = 0
    private var newDeviceHeight: Int = 0
    private var centerContainerRight: Int = 0

    private var delegate: WeakReference<BottomSheetDelegate>? = null

    private var messageInput: PasteEditText? = null

    private var sendButton: ImageView? = null
    private var mFantasticGroup: CustomViewGroup? = null
    private var editMessageContainer: EditView? = null
    private var typingChecker: SafeTimer? = null
    private var shadowView: View? = null

    private var mKeyBoardHeight: Int = 0

    private var smileButton = SmileButton()

    private var sizes: IntArray? = null

    private var _gifsLinearLayout: GifLinearLayout? = null

    private var isLandScapeMode: Boolean = false

    private var keyboardIsOpen: Boolean = false

    private var _voiceTimeText: SimpleTextView? = null

    private var chatSmilesView: ChatSmilesView? = null


    private var sendImageVoice: ImageView? = null

    private var sendVoiceLayout: RelativeLayout? = null

    private var isSendTyping = false

    private val TYPING_SEND_TIME = 3L
    private var lastTyping: Long = 0

    private var scaleAnimation: ObjectAnimator? = null

    private var messageInputTextForGifs: String? = null

    private var isLeftHanded:Boolean = false
    private var isRtl:Boolean = false
    private var deviceWidth: Int = 0
    var isOutgoingSMS: Boolean = false
    var conversation: Conversation? = null

    interface BottomSheetDelegate {
        fun onMediaSelected(models: List<ImageVideoTransferModel>)

        fun addViewToSheet(view: View)

        fun hideView(view: View?)

        val gifLayout: GifLinearLayout

        fun onSmileClick()

        fun clearInput()

        fun onVoiceRecordStart()

        fun onCancelRecording()

        fun editMessage()

        fun onEditCancel()

        fun showLottieAnimation(animation: LottieAnimationView?)

        fun onEmotionsClose()

        fun openNativeFiles()

        fun onEditModeChanged(b: Boolean)

        fun onGifLongPress(giphyResult: GiphyResult)

        fun onTextChanged2(text: String)

        fun hideAudioWave(pp: AudioWaveView?)

        fun onAttachClick()

        fun onAttachClick2()

        fun onAttachClick3()
        fun onAttachClick4()
        fun onAttachClick5()

        fun onReplyClose()

        fun onBackPressed2()

        fun showAudioWave(mp3v: AudioWaveView?)

        fun arrowDownClick()

        fun arrowUpClick()
    }

    private fun createSendButton() {
        // Guard so repeated layout passes never add a second send button.
        if (sendButton != null) return
        sendButton = ImageView(context)
        sendButton!!.id = R.id.send_button
        // The button is dimmed, not disabled, while a call session is active.
        if (AvSession.hasActiveSession()) {
            sendButton!!.alpha = 0.4f
        }
        if (!isOutgoingSMS) {
            sendButton!!.setImageBitmap(IconCache.getMicIconGreyBitmap())
        } else {
            // On API 23+ the RTL icon is set as the foreground drawable, because View.foreground
            // does not exist before M.
            if (isRtl) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sendButton!!.foreground = ContextCompat.getDrawable(context, R.drawable.ic_send_left)
                } else {
                    sendButton!!.setImageResource(R.drawable.ic_send_left)
                }
            } else {
                sendButton!!.setImageBitmap(IconCache.getSendBlueBitmap())
            }
        }
        sendButton!!.visibility = View.VISIBLE
        sendButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // checkNumberIsBlocked returning true lets the send go ahead; conversation must be
                // set before the button is clicked or the !! throws.
                if (checkNumberIsBlocked(conversation!!.e164number)) {
                    setDraftText("")
                    // Input made only of whitespace counts as empty: the field is cleared and
                    // nothing is sent or edited.
                    if (TextUtils.isEmpty(messageInput?.text.toString().replace("\\s".toRegex(), ""))) {
                        this@BottomSheet.text = ""
                        return
                    }
                    // For non-SMS chats the send button is swapped back to the voice group right
                    // after sending.
                    if (!isOutgoingSMS) {
                        changeSendButtonVisability(false)
                        mFantasticGroup?.visibility = View.VISIBLE
                    }
                    // In edit mode a send with no editedMessage does nothing; outside edit mode
                    // the send goes through onSmileClick.
                    if (isEditMode) {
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
        sendImageVoice = ImageView(context)
        sendImageVoice!!.id = R.id.send_voice
        sendImageVoice?.setImageBitmap(IconCache.getMicIconGreyBitmap())

        mFantasticGroup?.addView(sendImageVoice)
    }

    private fun createSendVoiceLayout() {
        sendVoiceLayout = RelativeLayout(context)
        // This layout shares the id R.id.send_voice with sendImageVoice, so a lookup by that id
        // can return either view.
        sendVoiceLayout!!.id = R.id.send_voice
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
        // The timer is built on the main looper, so mTimer is still uninitialised until the posted
        // block runs; touching it earlier throws because it is lateinit.
        Handler(Looper.getMainLooper()).post { mTimer = object : CountDownTimer(500, 500) {
            override fun onTick(millisUntilFinished: Long) {}

            // A single 500 ms countdown with no tick work: it applies the saved GIF search text
            // once, after the delay, and only if the GIF layout already exists.
            override fun onFinish() {
                if (_gifsLinearLayout != null) {
                    gifsLinearLayout.setSearchedText(messageInputTextForGifs)
                    gifsLinearLayout.update()
                }
            }
        }
        }
    }

    private fun createTypingChecker() {
        // The first call after isSendTyping is cleared only arms the flag and sends nothing;
        // typing is reported from the second call on.
        if (!isSendTyping) {
            isSendTyping = true
            return
        }
        val currentTyping = SystemClock.elapsedRealtime()
        val different = currentTyping - lastTyping

        if (typingChecker == null) {
            // With no typingChecker yet, every call that gets past the first sends typing, subject
            // only to the SHOW_TYPING setting (default true).
            if (BaseCallScreenFragment.getConversationService().getBoolean("SHOW_TYPING", true)) {
                sendTyping()
            }
        } else {
            // Inside a 2000 ms window no typing event is sent; only lastTyping moves forward. Note
            // that lastTyping is updated only on this path, so a send does not reset it.
            if (different < 2000) {
                lastTyping = SystemClock.elapsedRealtime()
                return
            }
            // TYPING_SEND_TIME is 3 while this branch is reached only when different is at least
            // 2000 ms, so the range check cannot pass here and control falls through to the
            // unconditional send below.
            if (different >= 3 && TYPING_SEND_TIME > different) {
                if (BaseCallScreenFragment.getConversationService().getBoolean("SHOW_TYPING", true)) {
                    sendTyping()
                }
                return
            }
            if (BaseCallScreenFragment.getConversationService().getBoolean("SHOW_TYPING", true)) {
                sendTyping()
            }
        }
    }

    private fun createVoiceTimeText() {
        _voiceTimeText = SimpleTextView(context)
        _voiceTimeText?.id = R.id.visualizer_audio_time
        _voiceTimeText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        _voiceTimeText?.setTextSize(15)
        _voiceTimeText?.setText("22:22")
        _voiceTimeText?.align = Layout.Alignment.ALIGN_CENTER
        addView(_voiceTimeText)
    }

    private fun emotionsButtonClick() {
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            // Leaving the GIF tab first restores the normal message input UI before the panel is
            // shown.
            if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
                changeMessageInputUi(true)
            }
            keyboardIsOpen = false
            smileButton.state = SmileButtonState.KEYBOARD
            invalidate()

            delegate?.get()?.hideView(messageInput)

            val activityRef = ChatScreenManager.activityRef
            if (activityRef != null) {
                val activity = activityRef.get()
                if (activity != null) {
                    // Pan mode keeps the window from resizing while the smiles panel replaces the
                    // soft keyboard.
                    activity.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                }
            }

            if (chatSmilesView == null) {
                // The state argument always falls back to SMILE here, because chatSmilesView is
                // null inside this branch.
                chatSmilesView = ChatSmilesView(context, mKeyBoardHeight, deviceWidth, chatSmilesView?.bottomBar?.bottomBarState ?: BottomBar.BottomBarState.SMILE, this)
                addView(chatSmilesView)
            }
            chatSmilesView?.visibility = View.VISIBLE

            requestLayout()
        }
    }

    private fun getScreenAndViewDiffHeight() {
        val weekActivity = ChatScreenManager.activityRef
        val rotation: Int? = weekActivity?.get()?.windowManager?.defaultDisplay?.rotation

        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            isLandScapeMode = true
            // sizes must hold at least two entries. In landscape the larger one is the width, e.g.
            // {1080, 2340} gives 2340 wide by 1080 high; portrait swaps them.
            newDeviceWidth = Math.max(sizes!![0], sizes!![1])
            newDeviceHeight = Math.min(sizes!![0], sizes!![1])
            // In landscape, RTL and left-handed layouts share one right margin.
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

    private fun initEditView(context: Context, text: String) {
        if (editMessageContainer == null) {
            editMessageContainer = EditView(context)
            setItemsParams()
            addView(editMessageContainer)
        }
        editMessageContainer?.visibility = View.VISIBLE
        editMessageContainer?.setEditText(text)
        val button = editMessageContainer?.editCancel
        // Cancelling an edit only clears editedMessage; the edit view itself stays visible here.
        button?.setOnClickListener { editedMessage = null }
    }

    private fun onVisibilityChange(visibility: Int) {
        val isVisibility = visibility == View.VISIBLE

        // Any running scale animation is stopped first so its end listener cannot undo the state
        // applied below.
        scaleAnimation?.cancel()

        if (isVisibility) {
            sendButton?.scaleX = 1.0f
            sendButton?.scaleY = 1.0f
            sendButton?.invalidate()
        }

        // If the target view is already showing, the visibility is switched at once with no
        // animation.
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

        // Shown: grows from 0 to 1 scale; hidden: shrinks from 1 to 0, over 150 ms.
        val fromScale = if (isVisibility) 0.0f else 1.0f
        val toScale = if (isVisibility) 1.0f else 0.0f

        scaleAnimation?.cancel()

        scaleAnimation = UIUtils.createScaleAnimator(sendButton, fromScale, toScale, 150)
        scaleAnimation?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // The send button is swapped in when growing starts, but swapped out only when
                // shrinking ends, so it stays visible for the whole animation.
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

            // A cancelled animation applies neither swap; the next call sets the state directly.
            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })

        scaleAnimation?.start()
    }

}
