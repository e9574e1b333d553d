package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.bottomPanel.BottomBar.BottomBarState
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.LinkPreviewManager
import java.lang.ref.WeakReference

class BottomSheet(context: Context) : FrameLayout(context), ChatGalleryView.GalleryCallback, ReplyView.ReplyDelegate, BottomSearchView.SearchArrowListener, BottomSheetListener, ChatSmilesView.Listener {
    
    private var mFantasticGroup: CustomViewGroup? = null
    private var chatSmilesView: ChatSmilesView? = null

    private var messageInput: PasteEditText? = null
    
    private var sendButton: ImageView? = null
    private var sendImageVoice: ImageView? = null
    private var sendVoiceLayout: RelativeLayout? = null

    private var delegate: WeakReference<BottomSheetDelegate>? = null

    private var mTimer: CountDownTimer? = null

    private var thisHeight = 0
    
    private var smileButton: SmileButton = SmileButton()

    private var bottomSheetMinHeight = 0

    private var messageInputHintForGif: String? = null
    private var messageInputHint: String? = null
    private var messageInputTextForGifs: String? = null
    
    private var pastedText: String? = null
    private var inputTextLayout: StaticLayout? = null

    private var isTouchEmoji = false
    private var fireAfterChange = false

    private var isGifLayoutCancled = false

    private var isGifLayoutEdited = false

    private var _recordBottomView: RecordBottomView? = null

    private var isVoiceEnable = false

    private var isOutgoingSMS = false

    interface BottomSheetDelegate {
        fun onSendButtonClick()

        fun onSmileButtonClick()

        fun onAttachButtonClick()

        fun onAttachClick4()

        fun onCameraButtonClick()

        fun getGifLinearLayout(): GifLinearLayout?

        fun onAttachClick3()

        fun showLottieAnimation(view: LottieAnimationView)

        fun onAudioWaveViewAdded(view: AudioWaveView)

        fun onGalleryItemsSelected(items: List<ImageVideoTransferModel>)

        fun arrowDownClick()

        fun arrowUpClick()

        fun onViewAttached(view: View)

        fun onAudioWaveViewRemoved(view: AudioWaveView)

        fun onViewDetached(view: View)

        fun onKeyboardVisibilityChanged(visible: Boolean)

        fun onReplyClose()

        fun onTextSend(text: String)

        fun onEditCancel()

        fun onGifButtonClick()

        fun onVoiceRecordStart()

        fun onBackPressed2()

        fun onGifLongPress(result: GiphyResult)

        fun openNativeFiles()

        fun onAttachClick2()

        fun onVoiceRecordStop()

        fun onStickerButtonClick()
    }

    /**
     * Builds the press-and-hold voice-record group at most once; outgoing SMS never gets one.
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
        this.mFantasticGroup?.isEnabled = isVoiceEnable()
        this.createSendVoiceLayout()
        this.createSendImageVoice()

        // While a call session is active, the voice controls are dimmed and the record layout is
        // hidden.
        if (AvSession.hasActiveSession()) {
            sendImageVoice?.alpha = 0.4f
            sendVoiceLayout?.alpha = 0.0f
        }

        // The record bottom view is passed as the cancel target; it may still be null at this
        // point.
        this.mFantasticGroup?.setCancelLayout(_recordBottomView)

        this.mFantasticGroup?.setOnEventListener(object : CustomViewGroup.OnEventListener {
            override fun onPress() {
                getDelegate()?.get()?.onAttachClick4()
            }

            override fun onCancel() {
                getDelegate()?.get()?.onAttachClick2()
            }

            override fun onRelease() {
                getDelegate()?.get()?.onReplyClose()
            }

            override fun onLocked() {
                getDelegate()?.get()?.onBackPressed2()
            }

            override fun onLockClick(view: LottieAnimationView) {
                getDelegate()?.get()?.showLottieAnimation(view)
            }
        })
        addView(this.mFantasticGroup)
    }

    private fun createInputTextLayout(width: Int): Boolean {
        val text = messageInput?.text
        // A null input falls back to end index 1 with a null text.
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
        // Focus is requested on a later main-thread pass, after the view has been added to the
        // hierarchy.
        MainApplication.getMainHandler().post { getMessageInput()!!.requestFocus() }
        messageInput!!.hint = messageInputHint
        // IME_FLAG_NO_ENTER_ACTION keeps Enter inserting a newline in this multi-line field rather
        // than firing the send action.
        messageInput!!.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEND
        messageInput!!.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        messageInput!!.setMaxLines(5)
        messageInput!!.ellipsize = TextUtils.TruncateAt.END
        messageInput!!.setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
        messageInput!!.setHintTextColor(ContextCompat.getColor(context, R.color.message_input_hint_color))
        messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        messageInput!!.editTextPasteListenerHelper(object : PasteEditText.CutCopyPasteListener {
            override fun onPasteRequested() {
                val strBuilder = SpannableStringBuilder()
                // Pasted text is taken from pastedText, which afterTextChanged sets on each
                // change, not read from the clipboard here.
                val isEmoji = SmileGetterItem.parseEmojisResult(pastedText, strBuilder, resources)
                if (isEmoji) {
                    AppUtils.setHighlightedText(getMessageInput(), strBuilder, null, TextView.BufferType.SPANNABLE)
                } else {
                    getMessageInput()!!.setText(Emoji.replaceEmoji(pastedText, messageInputFontMetrics, AppUtils.scaleDpToPx(25), false))
                }
                // Moving the cursor to the end can throw if the text changed during setText; the
                // paste still counts.
                try {
                    getMessageInput()!!.setSelection(getMessageInput()!!.text.length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onKeyPreIme2(keyCode: Int, event: KeyEvent?) {
                // Only the back key's UP event is handled, so one press runs the block once, not
                // for both DOWN and UP.
                if (keyCode == KeyEvent.KEYCODE_BACK && null != event && event.action == KeyEvent.ACTION_UP) {
                    val state = getChatSmilesView()?.getBottomBar()?.getBottomBarState()
                    when (state) {
                        // Back in GIF mode keeps the GIF-style input; any other state returns to
                        // the normal input.
                        BottomBarState.GIF -> changeMessageInputUi(true)
                        else -> changeMessageInputUi(false)
                    }
                    setKeyboardIsOpen(false)
                    smileButton.setState(SmileButtonState.KEYBOARD)
                    invalidate()
                }
            }

            override fun onLongPressCancelled() {
                getDelegate()?.get()?.onAttachClick3()
            }
        })
        messageInput!!.setOnClickListener {
            val state = getChatSmilesView()?.getBottomBar()?.getBottomBarState()
            if (state == BottomBarState.GIF) {
                // In GIF mode the GIF layout opens again unless the keyboard is open and the GIF
                // query is already being edited.
                if (!getKeyboardIsOpen() || !isGifLayoutEdited()) {
                    openGifLayout()
                }
            } else {
                val currentState = getChatSmilesView()?.getBottomBar()?.getBottomBarState()
                if (currentState == BottomBarState.SEARCHEMOJI) {
                    getChatSmilesView()?.getBottomBar()?.setBottomBarState(BottomBarState.SMILE)
                }
                isGifLayoutCancled = false
            }
            smileButton.setState(SmileButtonState.SMILE)
            if (getChatSmilesView()?.visibility == View.VISIBLE) {
                // With the smiles view visible, a sheet taller than its minimum height pans
                // instead of resizing, so the window keeps its size while the keyboard covers the
                // lower part.
                if (thisHeight > bottomSheetMinHeight) {
                    ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                } else {
                    ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                }
            } else {
                ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
            setKeyboardIsOpen(true)
            getMessageInput()?.isFocusableInTouchMode = true
        }
        messageInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(b: Editable?) {
                // A shorter new text than the last stored text counts as one deletion; emoji
                // replacement is then skipped so a deletion does not re-run it on the remaining
                // text.
                val deletedEmojiCount = if ((b != null) && (getLastText().length > b.length)) 1 else 0
                val oldText = getLastText().toString()

                // Comparing against the stored last text stops replaceEmoji, which edits the
                // Editable in place, from reprocessing a text it has already handled when the
                // watcher fires again.
                if (oldText != b?.toString()) {
                    setLastText(b.toString())

                    if (!isTouchEmoji()) {
                        if (deletedEmojiCount == 0) {

                            Emoji.replaceEmoji(b, messageInputFontMetrics, AppUtils.scaleDpToPx(25), false)
                        }
                    } else {
                        // An emoji inserted by touch is consumed here: the flag is cleared after
                        // one change, so the next typed change is processed normally.
                        setTouchEmoji(false)
                    }
                }
                pastedText = b.toString()

                getSendButton()?.alpha = 1.0f
                if (fireAfterChange) {
                    messageInputAfterTextChanged(b)
                }

                val state: BottomBarState? = getChatSmilesView()?.getBottomBar()?.getBottomBarState()
                // The labelled run block lets the GIF branch return early and skip the
                // smile-button update below it.
                run {
                    if (state == BottomBarState.GIF) {
                        val hint = getMessageInput()?.hint

                        // In GIF mode, text only counts as a GIF search query while the GIF hint
                        // is shown; each change restarts the timer, so only the last change within
                        // its countdown reaches it.
                        if (hint == messageInputHintForGif) {
                            messageInputTextForGifs = b.toString()
                            mTimer?.cancel()
                            mTimer?.start()

                            if (!TextUtils.isEmpty(pastedText)) {
                                smileButton.setState(SmileButtonState.CLEAR)
                            } else {
                                if (getKeyboardIsOpen()) {
                                    smileButton.setState(SmileButtonState.SMILE)
                                } else {
                                    smileButton.setState(SmileButtonState.KEYBOARD)
                                }
                            }
                            return@run
                        }
                    }

                    // The keyboard icon is offered only when the keyboard is closed and the smiles
                    // view has the same visibility as this sheet.
                    val isVisible = !getKeyboardIsOpen() && (getChatSmilesView()?.visibility == visibility)

                    if (isVisible) {
                        smileButton.setState(SmileButtonState.KEYBOARD)
                    } else {
                        smileButton.setState(SmileButtonState.SMILE)
                    }
                }

                // An empty input brings back the voice-record group in place of the send button,
                // except in GIF mode, outgoing SMS or edit mode.
                if (TextUtils.isEmpty(pastedText)) {
                            val bottomBarState = getChatSmilesView()?.getBottomBar()?.getBottomBarState()
                            if (bottomBarState != BottomBarState.GIF && !isOutgoingSMS() && !isEditMode()) {
                                changeSendButtonVisability(false)
                                getFantasticGroup()?.visibility = View.VISIBLE
                            }
                        }
                if (!TextUtils.isEmpty(pastedText)) {
                    // Link detection runs on a worker thread with a string copy of the text, not
                    // the live Editable.
                    ThreadUtils.runOnWorkerThreadTask { LinkPreviewManager.detectLinks(context, b.toString(), null, true) }
                }
                requestLayout()
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
                messageInputBeforeTextChanged(sequence, count, after)
            }

            override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                // A change with start, removed and added counts all zero does nothing to the text,
                // so it neither touches max lines nor saves a draft.
                if (i == 0 && i1 == 0 && i2 == 0) {
                    return
                }
                getMessageInput()?.setMaxLines(5)
                val state = getChatSmilesView()?.getBottomBar()?.getBottomBarState()
                // GIF search text is kept out of the draft, so a query does not replace the saved
                // message.
                if (state != BottomBarState.GIF) {
                    setDraftText(sequence.toString())
                }
                messageInputOnTextChanged(sequence)
            }
        })
        this.addView(messageInput)
    }
}
