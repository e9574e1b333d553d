package com.zalrebex.zangi.bottomPanel

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.SafeTimer
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.AppUtils

import java.lang.ref.WeakReference
import java.util.TimerTask

import kotlin.math.min

class BottomSheet @JvmOverloads constructor(
        context: Context)
    : FrameLayout(context), ChatGalleryView.GalleryCallback, ReplyView.ReplyDelegate,
        BottomSearchView.SearchArrowListener, SmileButtonListener, ChatSmilesView.Listener {

    private var openMenuContainerDrawable: Drawable? = IconCache.getPlusActionDrawable()
    private var centerContainerDrawable: Drawable? = IconCache.getEditTextBackground()
    private var cancelGifStateDrawable: Drawable? = null

    private var messageInput: PasteEditText? = null
    private var sendButton: ImageView? = null
    private var sendImageVoice: ImageView? = null
    private var sendVoiceLayout: RelativeLayout? = null
    private var mFantasticGroup: CustomViewGroup? = null

    private var chatGalleryView: ChatGalleryView? = null
    private var chatSmilesView: ChatSmilesView? = null

    private var smileButton: SmileButton = SmileButton()

    private var delegate: WeakReference<BottomSheetDelegate?>? = null

    private var typingChecker: SafeTimer? = null
    private var lastTyping: Long = 0

    private var thisHeight: Int = 0
    private var newDeviceWidth: Int = 0
    private var _bottomSearchView: BottomSearchView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var _audioWaveView: AudioWaveView? = null
    private var dialog: Dialog? = null

    private var bottomSheetMinHeight: Int = 0

    private val containerContainerTopBottomPadding = resources.getDimension(R.dimen.small_padding).toInt()
    private val menuContainerDrawableLeftRightPadding: Int = resources.getDimension(R.dimen.displayedMessageCellBackMarging).toInt()
    private val emotionsButtonPadding: Int = resources.getDimension(R.dimen.minimum_touch_target_size).toInt()
    private var centerContainerLeft: Int = 0
    private var centerContainerRight: Int = 0
    private val emotionsButtonSize: Int = resources.getDimension(R.dimen.emotions_button_size).toInt()

    private var messageInputHintForGif: String = context.resources.getString(R.string.search_gifs_hint)
    private var messageInputHint: String? = null

    private var sizes: IntArray = IntArray(2)

    private val TYPING_PROGRESS_WAITING: Long = 0

    private var inputWidthRtlGif: Int = 0
    private var fantasticAndSendPadding: Int = 0
    private var isLeftHanded = false
    private var isRtl = false
    private var isOutgoingSMS = false
    private var keyboardIsOpen = false
    private var isGifLayoutEdited = false

    var conversation: Conversation? = null

    private var deviceWidth = 0
    private var centerContainerDrawableLeft = 0
    private var centerContainerDrawableTop = 0
    private var centerContainerDrawableRight = 0
    private var menuContainerDrawableLeft = 0
    private var menuContainerDrawableRight = 0
    private var inputWidth = 0
    private var messageInputWidth = 0

    private fun openKeyboardButtonClick(isPartialEmotions: Boolean) {
        if (!isPartialEmotions && chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
            changeMessageInputUi(false)
        }
        smileButton.state = SmileButtonState.SMILE
        invalidate()
        // Keyboard state is settled only after the layout refresh is requested; the soft-input
        // mode below depends on the current height.
        requestLayout()
        // With the smiles panel open and the sheet taller than its minimum, the keyboard must pan
        // over the panel instead of resizing the window; otherwise the window resizes to make room
        // for the keyboard.
        if (chatSmilesView?.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        delegate?.get()?.addViewToSheet(messageInput)
        keyboardIsOpen = true
    }

    private fun openMenuClickFunctionality() {
        // Only continues when checkNumberIsBlocked returns true. conversation must be set before
        // this runs, or the !! throws.
        if (!checkNumberIsBlocked(conversation!!.e164number)) return
        if (dialog != null) {
            dialog!!.dismiss()
        }

        // The gallery is built once and reused by every later dialog; it is fixed at 250 dp tall.
        if (dialog == null && ChatScreenManager.activityRef != null && chatGalleryView == null) {
            chatGalleryView = ChatGalleryView(context, dpToPx(250))
            chatGalleryView?.setChatGalleryListener(this)
        }
        if (dialog == null) {
            dialog = Dialog(context, R.style.AppBottomSheetDialogTheme)
            // The dialog width is the smaller of the two stored sizes, so it fits the narrow side
            // in either orientation.
            val windowWidth = min(sizes[0], sizes[1])
            dialog?.setContentView(chatGalleryView!!, ViewGroup.LayoutParams(windowWidth, dpToPx(250)))

            val params = dialog?.window!!.getAttributes()
            // FLAG_ALT_FOCUSABLE_IM keeps the dialog from taking the input method, so the keyboard
            // stays with the message input behind it. These flags replace the window's existing
            // flags instead of adding to them.
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            params.gravity = Gravity.BOTTOM
            params.dimAmount = 0.4f
            dialog?.window!!.setAttributes(params)

            openMenuContainerDrawable = IconCache.getPlusActionDrawable()
        } else if (dialog != null && !dialog!!.isShowing) {
            chatGalleryView?.clearSelectedItems(true)
        }
        chatGalleryView?.setAnimation(false)
        dialog?.show()
        // Focus goes back to the message input after the dialog is shown.
        messageInput?.requestFocus()
    }

    private fun sendTyping() {
        // Typing in GIF search is search text, not a message, so no typing event is sent.
        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) return
        // Any pending timer is cancelled before a new one is made, so only one check is ever
        // scheduled.
        invalidateTypingChecker()
        typingChecker = SafeTimer("Typing Checker timer")
        val typingTask = object : TimerTask() {
            override fun run() {
                invalidateTypingChecker()
                didTextChangePause()
            }
        }
        // The delay is TYPING_PROGRESS_WAITING, which is 0, so the pause check runs as soon as the
        // timer fires.
        typingChecker?.schedule(typingTask, TYPING_PROGRESS_WAITING)
        // The delegate is told about editing only when the SHOW_TYPING setting is on; that setting
        // defaults to true.
        if (BaseCallScreenFragment.conversationService.getBoolean("SHOW_TYPING", true)) {
            delegate?.get()?.onEditModeChanged(true)
        }
        lastTyping = SystemClock.elapsedRealtime()
    }

    private fun setItemsParams() {
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.STICKER_ITEM_PARAMS_CHANGED, null)
    }

    private fun transparentInActiveSesion() {
        // During an active AV session or a call in progress, the voice button is dimmed to 0.4. In
        // both branches the voice layout stays fully transparent.
        if (!AvSession.hasActiveSession() && !ZangiEngine.getInstance().zangiMediaRoutingService.isCallInProgress()) {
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
     * Returns the sheet to plain message entry: it leaves GIF and search modes, restores the
     * input, hint and buttons, and closes the gallery dialog.
     */
    fun backToFirstState() {
        ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
        chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
        delegate?.get()?.onAttachClick()

        isGifLayoutEdited = false

        val textBuilder = SpannableStringBuilder()
        // The unsent text is parsed again for emoji, so it is shown with spans when it has any and
        // as plain text otherwise.
        if (SmileGetterItem.parseEmojisResult(getUnsendedText().toString(), textBuilder, resources)) {
            AppUtils.setHighlightedText(messageInput, textBuilder, null, TextView.BufferType.SPANNABLE)
        } else {
            messageInput!!.setText(getUnsendedText())
        }

        messageInput?.hint = messageInputHint
        messageInput?.isCursorVisible = true

        // In left-handed or RTL layout the input background is mirrored, so its edges come from
        // the opposite container bounds.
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

        // For outgoing SMS the send and fantastic controls are left alone. For other
        // conversations, an empty input shows the reset fantastic group, and any text shows the
        // send button.
        if (!isOutgoingSMS) {
            if (messageInput?.text.isNullOrEmpty()) {
                getFantasticGroup()?.visibility = View.VISIBLE
                changeSendButtonVisability(false)
                getFantasticGroup()?.reset()
            } else {
                changeSendButtonVisability(true)
                if (mFantasticGroup != null)
                    getFantasticGroup()?.visibility = View.GONE
            }
        }
        messageInput?.isEnabled = true

        smileButton.state = SmileButtonState.SMILE
        centerContainerDrawable = IconCache.getEditTextBackground()
        openMenuContainerDrawable = IconCache.getPlusActionDrawable()

        cancelGifStateDrawable = null

    }

    /**
     * Recomputes input width and container bounds from deviceWidth, then reapplies GIF or normal
     * input state.
     */
    private fun reCreateView() {
        centerContainerDrawableRight = deviceWidth - centerContainerRight
        val left = deviceWidth - emotionsButtonPadding
        // inputWidth is the space from the emotions button back to the left edge of the input
        // background plus padding, minus the area to the right of that background once 35 dp is
        // added. For example, with deviceWidth 1080, emotionsButtonPadding 144, drawableLeft 100,
        // padding 16, drawableRight 900 and 35 dp = 105 px: 936 - 116 - 285 = 535.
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

    fun changeConfiguration() {
        getScreenAndViewDiffHeight()
        // Layout is rebuilt only when the measured width actually changes, for example on
        // rotation.
        if (newDeviceWidth != deviceWidth) {
            deviceWidth = newDeviceWidth
            reCreateView()
            chatSmilesView?.recreateView(deviceWidth)
        }
    }


    open interface BottomSheetDelegate {
        fun onTextChanged2(text: String)
        fun onSmileClick()
        fun onAttachClick()
        fun onAttachClick2()
        fun onEmotionsClose()
        fun onAttachClick3()
        fun onAttachClick4()
        fun onAttachClick5()
        fun clearInput()
        fun openNativeFiles()
        fun onReplyClose()

        fun showAudioWave(audioWaveView: AudioWaveView)
        fun hideAudioWave(audioWaveView: AudioWaveView)
        fun addViewToSheet(view: View?)
        fun hideView(view: View?)
        fun getGifLayout():GifLinearLayout
        fun onVoiceRecordStart()
        fun onCancelRecording()
        fun showLottieAnimation(animationView: LottieAnimationView)
        fun editMessage()
        fun onEditModeChanged(view: Boolean)
        fun onEditCancel()
        fun arrowUpClick()
        fun arrowDownClick()
        fun onGifLongPress(giphyResult: GiphyResult)
        fun onBackPressed2()
        fun onMediaSelected(medias : List<ImageVideoTransferModel>)
    }

    /**
     * Switches the input between GIF search and normal message mode. The recording and audio-wave
     * checks at the end run after either branch and take priority over it.
     */
    fun changeMessageInputUi(isGif: Boolean) {
        messageInputWidth = inputWidth
        if (isGif) {
            // Entering GIF mode clears any typed text, because the field now holds a search query.
            messageInput?.setText(null)
            messageInput?.hint = messageInputHintForGif
            if (isRtl || isLeftHanded) {
                centerContainerDrawableLeft = fantasticAndSendPadding
                // The RTL or left-handed GIF width is computed once and then cached. A later width
                // change through changeConfiguration does not reset it.
                if (inputWidthRtlGif == 0) {
                    val left = deviceWidth - emotionsButtonPadding
                    inputWidthRtlGif = left - (centerContainerDrawableLeft + (context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0)) - (deviceWidth - (centerContainerDrawableRight - AppUtils.scaleDpToPx(35)))
                }
                messageInputWidth = inputWidthRtlGif
            } else {
                centerContainerDrawableRight = deviceWidth - fantasticAndSendPadding
            }
            if (mFantasticGroup != null) getFantasticGroup()?.visibility = View.GONE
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
            openMenuContainerDrawable = IconCache.getPlusActionDrawable()

            // With the keyboard open the button offers smiles. Otherwise any non-smile state
            // becomes the keyboard state.
            if (keyboardIsOpen) {
                smileButton.state = SmileButtonState.SMILE
            } else if (smileButton.state !== SmileButtonState.SMILE) {
                smileButton.state = SmileButtonState.KEYBOARD
            }

            if (!isOutgoingSMS) {
                if (!TextUtils.isEmpty(messageInput?.text)) {
                    sendButton?.scaleX = 1.0f
                    sendButton?.scaleY = 1.0f
                    changeSendButtonVisability(true)
                    if (mFantasticGroup != null) getFantasticGroup()?.visibility = View.GONE
                    sendButton?.invalidate()
                } else {
                    changeSendButtonVisability(false)
                    getFantasticGroup()?.visibility = View.VISIBLE
                }
            }
        }

        // While recording, the smile button and menu icon are hidden along with the input
        // background. While the audio wave is visible, only the smile button and menu icon are
        // hidden.
        if (_recordBottomView != null && _recordBottomView!!.visibility == View.VISIBLE) {
            smileButton.state = SmileButtonState.NONE
            openMenuContainerDrawable = null
            centerContainerDrawable = null
        } else if (_audioWaveView != null && _audioWaveView!!.visibility == View.VISIBLE) {
            smileButton.state = SmileButtonState.NONE
            openMenuContainerDrawable = null
        }
    }

}
