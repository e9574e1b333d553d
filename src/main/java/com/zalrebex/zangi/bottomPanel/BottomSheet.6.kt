package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.SafeTimer
import com.zalrebex.zangi.isShown
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.SimpleTextView

import java.lang.ref.WeakReference

class BottomSheet : FrameLayout, ChatGalleryView.GalleryCallback, ReplyView.ReplyDelegate,
        BottomSearchView.SearchArrowListener, BottomSheetListener, ChatSmilesView.Listener {
    private var mFantasticGroup: CustomViewGroup? = null
    var whiteBackgroundTop: Int = 0
    var whiteBackgroundLeft: Int = 0
    var whiteBackgroundRight: Int = 0
    var whiteBackgroundBottom: Int = 0
    var menuContainerDrawableLeft: Int = 0
    var menuContainerDrawableRight: Int = 0
    var menuContainerDrawableTop: Int = 0
    var menuContainerDrawableBottom: Int = 0

    var playVoiceDrawableLeft = 0
    var playVoiceDrawableRight = 0
    var playVoiceDrawableTop = 0
    var playVoiceDrawableBottom = 0

    private var messageInput: PasteEditText? = null
    private var sendButton: ImageView? = null
    var isReplyViewShow = false
    var isSendTyping = false

    var isOutgoingSMS = false

    private var mReplyView: ReplyView? = null
    private var _voiceTimeText: SimpleTextView? = null
    private var _audioWaveView: AudioWaveView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var chatSmilesView: ChatSmilesView? = null
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var typingChecker: SafeTimer? = null
    private var messageInputHint: String? = null
    private var mReplyMessage: ZangiMessage? = null
    private var editMessageContainer: EditView? = null

    interface BottomSheetDelegate {
        fun onAttachClick()
        fun onAttachClick2()
        fun onAttachClick3()
        fun onAttachClick4()
        fun onAttachClick5()
        fun onCancelRecording()
        fun onVoiceRecordStart()
        fun onSmileClick()
        fun openNativeFiles()
        fun editMessage()
        fun onEmotionsClose()
        fun clearInput()
        fun onReplyClose()

        fun onMediaSelected(paths: List<ImageVideoTransferModel>)
        fun onGifLongPress(giphyResult: GiphyResult)
        fun onEditCancel()
        fun onTextChanged2(text: String)
        fun arrowDownClick()
        fun arrowUpClick()
        fun onEditModeChanged(isEdit: Boolean)
        fun addViewToSheet(view: View?)
        fun hideAudioWave(audioWave: AudioWaveView)
        fun showAudioWave(audioWave: AudioWaveView)
        fun showLottieAnimation(animation: LottieAnimationView)
        fun getGifLayout(): GifLinearLayout
        fun hideView(view: View)
        fun onBackPressed2()
    }

    var isGifLayoutEdited = false

    var isTouchEmoji = false

    /**
     * Returns the panel to plain text input: voice views are hidden and their icons dropped so
     * onDraw stops painting them; a GIF search state is also left and its query cleared.
     */
    fun hideVoicePlayView() {
        _recordBottomView?.visibility = View.GONE
        _audioWaveView?.visibility = View.GONE
        _voiceTimeText?.visibility = View.GONE
        playVoiceFile = null
        deleteVoiceFile = null
        pauseVoiceFile = null
        if (chatSmilesView?.getBottomBar()?.getBottomBarState() === BottomBar.BottomBarState.GIF) {
            chatSmilesView?.getBottomBar()?.setBottomBarState(BottomBar.BottomBarState.SMILE)
            delegate?.get()?.onAttachClick()
            isGifLayoutEdited = false
            // Cleared only in GIF state, since there the field held a search query, not a message.
            messageInput?.text = null
            messageInput?.hint = messageInputHint
        }

        chatSmilesView?.setVisibility(View.GONE)
        messageInput?.visibility = View.VISIBLE
        // With empty text the attach group comes back and send is swapped for voice; with text the
        // send button stays.
        if (!isOutgoingSMS) {
            if (messageInput?.text.isNullOrEmpty()) {
                sendButton?.alpha = 1f
                getFantasticGroup()?.visibility = View.VISIBLE
                getFantasticGroup()?.reset()
                changeSendButtonVisability(false)
            } else {
                if (mFantasticGroup != null) {
                    getFantasticGroup()?.visibility = View.GONE
                }
                changeSendButtonVisability(true)
            }
        }
        messageInput?.isEnabled = true
        smileButton!!.state = SmileButtonState.SMILE
        centerContainerDrawable = IconCache.getEditTextBackground()
        openMenuContainerDrawable = IconCache.getPlusActionDrawable()
    }

    /**
     * Any earlier reply view is removed before the new one is added, so at most one is attached;
     * setEditedMessage(null) keeps reply and edit from being active together.
     */
    fun initReplyView(context: Context, message: ZangiMessage, _charSequence: CharSequence) {
        mReplyMessage = message
        setEditedMessage(null)
        if (mReplyView?.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        mReplyView = ReplyView(context, message.messageType.value, message.imageUrl)
        mReplyView!!.setDelegate(this)
        mReplyView!!.configureView(message, _charSequence)
        setItemsParams()
        addView(mReplyView)
        delegate?.get()?.addViewToSheet(messageInput)
    }

    /**
     * Cancels and drops the typing timer; safe to call when none exists.
     */
    fun invalidateTypingChecker() {
        if (this.typingChecker != null) {
            this.typingChecker!!.cancel()
            this.typingChecker!!.purge()
            this.typingChecker = null
        }
    }


    override fun onClearEmojiRecent() {
        val builder = DialogUtils.createBuilder(context)
        builder.setMessage(context?.getString(R.string.clear_all_recent_emoji))
        builder.setPositiveButton(context?.getString(R.string.clear)?.toUpperCase()) { dialog, which ->
            val chatSmilesView = getChatSmilesView()
            chatSmilesView?.emojiView?.clearRecentEmoji()
        }
        builder.setNegativeButton(context?.getString(R.string.cancel)?.toUpperCase()) { _, _ -> }
        val dialog = builder.create()
        dialog.show()
        // The width is set after show(), since the dialog window gets its layout when shown.
        dialog.window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.setCurrentDialog(dialog)
    }

    /**
     * Edit mode means the edit container exists and is shown; it is false before the container is
     * created.
     */
    fun isEditMode(): Boolean {
        return if (editMessageContainer == null) {
            false
        } else {
            isShown(editMessageContainer!!)
        }
    }

    /**
     * True if any of the three voice views is visible; a missing view counts as -1 and never
     * matches VISIBLE.
     */
    fun isVoiceViewVisible(): Boolean {
        if ((_audioWaveView?.visibility ?: -1) == View.VISIBLE ||
                (_recordBottomView?.visibility ?: -1) == View.VISIBLE ||
                (_voiceTimeText?.visibility ?: -1) == View.VISIBLE) {
            return true
        } else {
            return false
        }
    }

    private var mSmileLength = 0

    fun messageInputAfterTextChanged(s: Editable?) {
        // Nothing to trim when no smiley was measured before the change or the field is now empty.
        if (mSmileLength == 0 || TextUtils.isEmpty(s)) {
            return
        }
        // fireAfterChange is cleared around the delete so listeners can skip the edit this method
        // makes itself, and set back afterwards.
        fireAfterChange = false
        // Drops the just-inserted smiley only when the text grew by exactly one char
        // (deletedEmojiCount == 1) while the engine's foreground flag is off; start = caret -
        // (mSmileLength - 1), so a 4-char smiley typed at caret 10 removes chars 7..10.
        val start = messageInput!!.selectionStart - (mSmileLength - 1)
        val end = messageInput!!.selectionStart
        if (start >= 0) {
            if (!ZangiEngine.getInstance().isInForeground && deletedEmojiCount == 1) {
                messageInput?.text?.delete(start, end)
            }
        }
        // The foreground flag is consumed here: it is reset after every checked change, so it
        // affects one edit only.
        ZangiEngine.getInstance().isInForeground = false
        fireAfterChange = true
    }

    private var deletedEmojiCount = 0

    fun messageInputBeforeTextChanged(s: CharSequence?, count: Int, before: Int) {
        // Reset first so a deletion or replacement (count <= before) never reuses the previous
        // smiley length.
        mSmileLength = 0
        if (count - before > 0) {
            val selectionStart = messageInput!!.selectionStart
            // When the caret is at the end the whole text is scanned; otherwise only the part
            // before the caret, so the smiley measured is the one ending at the caret.
            if (selectionStart == s!!.length) {
                mSmileLength = SmileGetterItem.getLastSmileLength(s.toString())
            } else {
                mSmileLength = SmileGetterItem.getLastSmileLength(s.subSequence(0, selectionStart).toString())
            }
        }
        // Stored for messageInputAfterTextChanged, which acts only when this is 1.
        deletedEmojiCount = count
    }

    fun messageInputOnTextChanged(text: CharSequence?) {
        if (text.toString().isNullOrEmpty()) {
            messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        } else {
            messageInput!!.textSize = 18f
        }

        // Input is capped at 15000 chars; setText re-enters this callback with the cut text, so
        // this pass returns early and the caret is put at the end of the kept text.
        if (text.toString().length > 15000) {
            val substring = text.toString().substring(0, 15000)
            setText(substring)
            messageInput?.setSelection(substring.length)
            Toast.makeText(context, context?.resources?.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
            return
        }
        // The typing timer is started only for non-empty text, so clearing the field sends no
        // typing signal.
        if (!TextUtils.isEmpty(messageInput!!.text)) {
            createTypingChecker()
        }
        // SMS mode keeps its own button layout; only chat mode switches send and voice buttons.
        if (!isOutgoingSMS) {
            // In GIF state with the cancel icon drawn, the send and voice buttons and the attach
            // group stay hidden whatever the text.
            if (chatSmilesView?.getBottomBar()?.getBottomBarState() === BottomBar.BottomBarState.GIF &&
                    cancelGifStateDrawable != null) {
                sendAndVoiceButtonsVisibility(false)
                getFantasticGroup()?.visibility = View.GONE
            } else if (!isEditMode()) {
                if (!TextUtils.isEmpty(text)) {
                    if (chatSmilesView?.getBottomBar()?.getBottomBarState() !== BottomBar.BottomBarState.GIF) {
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

    var fireAfterChange = true

    var isVoiceEnable = false

    fun onDeleteSmileClick() {
        messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    private var openMenuContainerDrawable: Drawable? = IconCache.getPlusActionDrawable()
    private var cancelGifStateDrawable: Drawable? = null
    private var deleteVoiceFile: BitmapDrawable? = null
    private var playVoiceFile: BitmapDrawable? = null
    private var pauseVoiceFile: BitmapDrawable? = null
    private var centerContainerDrawable: Drawable? = IconCache
            .getEditTextBackground()
    private val whiteBackground: Drawable? = IconCache
            .getBottomSheetBackground()
    private var smileButton: SmileButton = SmileButton()

    /**
     * Paint order sets stacking: background first, then icons in the menu slot, so a cancel-GIF or
     * delete-voice icon covers the plus icon at the same bounds; play and pause share their own
     * bounds.
     */
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return
        whiteBackground?.setBounds(whiteBackgroundLeft, whiteBackgroundTop, whiteBackgroundRight, whiteBackgroundBottom)
        whiteBackground?.draw(canvas)
        if (openMenuContainerDrawable != null) {
            // The plus icon and the smile button are not drawn in SMS mode.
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





}
