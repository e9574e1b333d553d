package com.zalrebex.zangi.bottomPanel

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.callbacks.IntSelectionListener
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.SafeTimer
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.conversationAdapterItems.BaseMediaView
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.UIUtils

import java.lang.ref.WeakReference

class BottomSheet constructor(context: Context) : FrameLayout(context), ChatGalleryView.GalleryCallback, ReplyView.ReplyDelegate, BottomSearchView.SearchArrowListener,
        SmileButtonListener, ChatSmilesView.Listener {
    private var isLeftHanded: Boolean = false
    private var isRtl: Boolean = false
    var _recordBottomView: RecordBottomView? = null
    var _audioWaveView: AudioWaveView? = null
    private var dialog: Dialog? = null
    private var draftText: String? = null
    private var chatSmilesView: ChatSmilesView? = null
    private var isGifLayoutEdited: Boolean = false

    private var sendButton: ImageView? = null
    private var messageInput: PasteEditText? = null
    private var mFantasticGroup: CustomViewGroup? = null
    private var sendVoiceLayout: RelativeLayout? = null
    var _bottomSearchView: BottomSearchView? = null
    var typingChecker: SafeTimer? = null
    private var sendImageVoice: ImageView? = null

    private var openMenuContainerDrawable: Drawable? = IconCache.plusActionDrawable
    private var centerContainerDrawable: Drawable? = IconCache.editTextBackground

    private var isDraftTextEmpty: Boolean = false
    private var isSendTyping: Boolean = false

    private var mReplyMessage: ZangiMessage? = null
    var isTouchEmoji: Boolean = false


    interface BottomSheetDelegate {
        fun onVoiceRecordStart()
        fun onEditCancel()
        fun onAttachClick()
        fun onAttachClick2()
        fun onCancelRecording()
        fun getGifLayout(): GifLinearLayout
        fun onAttachClick3()
        fun showLottieAnimation(animation: LottieAnimationView)
        fun showAudioWave(audioWaveView: AudioWaveView)
        fun onMediaSelected(mediaList: List<ImageVideoTransferModel>)
        fun arrowDownClick()
        fun arrowUpClick()
        fun addViewToSheet(view: View)
        fun hideAudioWave(audioWaveView: AudioWaveView)
        fun hideView(view: View)
        fun onEditModeChanged(edit: Boolean)
        fun onAttachClick4()
        fun onTextChanged2(text: String)
        fun onSmileClick()
        fun onEmotionsClose()
        fun onAttachClick5()
        fun onBackPressed2()
        fun onReplyClose()
        fun clearInput()
        fun editMessage()
        fun onGifLongPress(data: GiphyResult)
        fun openNativeFiles()
    }

    // Text that is only whitespace clears the input instead of being restored
    fun setUnsendedText(unsendedText: CharSequence) {
        // Restoring text resets the typing flag first so the restored text is not treated as fresh
        // user typing, and the send button returns to full opacity.
        isSendTyping = false
        sendButton?.alpha = 1.0f
        // Whitespace is stripped only for the emptiness test; non-blank text is restored exactly
        // as given, including leading and trailing spaces.
        if (!TextUtils.isEmpty(unsendedText.replace("\\s".toRegex(), ""))) {
            this.messageInput?.setText(unsendedText)
        } else {
            this.messageInput?.setText(null)
        }
    }


    /**
     * Held weakly so this view does not keep the delegate alive; every call goes through get() and
     * is skipped once the delegate is collected.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null
    private var playVoiceFile: BitmapDrawable? = null
    private var deleteVoiceFile: BitmapDrawable? = null

    private var isVoiceEnable: Boolean = false
    private var keyboardIsOpen: Boolean = false


    fun setVoiceEnable(voiceEnable: Boolean) {
        this.isVoiceEnable = voiceEnable
        // Voice recording is enabled or disabled through the group's enabled state, as well as
        // through the stored flag.
        mFantasticGroup?.isEnabled = voiceEnable
    }

    private var smileButton: SmileButton = SmileButton()

    fun showBottomSearchView() {
        // Adjust-resize keeps the search bar above the soft keyboard instead of letting the
        // keyboard cover it.
        ChatScreenManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        delegate?.get()?.onAttachClick()
        isGifLayoutEdited = false
        messageInput?.visibility = View.GONE
        changeSendButtonVisability(false)
        smileButton.setState(SmileButtonState.NONE)
        // Clearing the side and center drawables hides the attach and input backgrounds while the
        // search bar replaces the input row; showRecordBottomView and showVisualizerBottomView
        // clear them the same way.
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

    fun showRecordBottomView() {
        // The hint and cursor are hidden while recording so the input row does not look editable
        // under the record view.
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
            // Posted so the cancel text has been laid out; its width is 0 before layout, which
            // would make the right-hand slide start at its final position.
            it.post(Runnable {
                if (isLeftHanded) {
                    // Left-handed layout slides the text in from 500 px to the left; otherwise it
                    // starts one text width to the right. Both animations last 100 ms.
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



    fun showVisualizerBottomView(amplitudes: ByteArray, totalTime: String) {
        recordBottomView.visibility = View.GONE
        audioWaveView.visibility = View.VISIBLE
        voiceTimeText.visibility = View.VISIBLE
        // The time label is set up before the waveform data and text are applied, so those values
        // go onto the prepared view.
        BaseMediaView.getInstance().setupTimeView(voiceTimeText, true)
        audioWaveView.setRawData(amplitudes)
        audioWaveView.setWaveFisrtColor(ContextCompat.getColor(context, R.color.amplitude_dark_blue_color))
        messageInput?.visibility = View.GONE
        smileButton.setState(SmileButtonState.NONE)
        openMenuContainerDrawable = null
        playVoiceFile = BitmapDrawable(resources, IconCache.playVoiceBitmap)
        deleteVoiceFile = BitmapDrawable(resources, IconCache.deleteVoiceBitmap)
        voiceTimeText.text = totalTime
        // Dragging the voice group is switched off once a recording is in preview, so the preview
        // cannot be dragged like a live recording.
        mFantasticGroup?.canDrag = false
        // RTL layouts use the left-pointing send icon; other layouts use the cached blue send
        // bitmap.
        if (isRtl) sendImageVoice?.setImageResource(R.drawable.ic_send_left) else sendImageVoice?.setImageBitmap(IconCache.sendBlueBitmap)
        sendButton?.visibility = View.GONE
        fantasticGroup?.visibility = View.VISIBLE
        sendVoiceLayout?.visibility = View.VISIBLE
    }



    override fun stateClick() {
        val bottomBar = chatSmilesView
        val bottomBarState = bottomBar?.bottomBar?.bottomBarState
        when (bottomBarState) {
            BottomBar.BottomBarState.SMILE -> {
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
                // The draft is restored only into an empty input, so text the user already typed
                // is never overwritten.
                if (TextUtils.isEmpty(messageInput?.text)) {
                    val spannableStringBuilder = SpannableStringBuilder()
                    if (SmileGetterItem.parseEmojisResult(draftText, spannableStringBuilder, resources)) {
                        AppUtils.setHighlightedText(messageInput, spannableStringBuilder, null, TextView.BufferType.SPANNABLE)
                    } else {
                        // When the draft has no emoji to parse it is set as plain text, and
                        // isDraftTextEmpty marks that the input now holds the draft so the GIF
                        // state can save it back.
                        messageInput!!.setText(draftText)
                        isDraftTextEmpty = true
                    }
                }
                changeMessageInputUi(false)
            }
            BottomBar.BottomBarState.SEARCHEMOJI -> {
                // Entering emoji search marks the keyboard as open and drops focus from the
                // message input; the search field is expected to take input, and requestLayout
                // makes the new sizes apply.
                keyboardIsOpen = true
                changeMessageInputUi(false)
                messageInput?.clearFocus()
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SEARCHEMOJI)
                requestLayout()

            }
            BottomBar.BottomBarState.GIF -> {
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.GIF)
                // Text typed in the SMILE or STICKER state is copied to draftText only when the
                // input had been refilled from the draft (isDraftTextEmpty); the input is then
                // cleared because the GIF state uses it for the query.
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

    override fun takePhotoVideoFunctionality() {
        val list = ArrayList<BottomSheetAdapter.SheetItem>()
        // The current reply is handed to ChatScreenManager before the sheet opens so a photo or
        // video captured from it keeps the reply target.
        ChatScreenManager.currentMessage = mReplyMessage;
        val callTypeSheet = CallTypeBottomSheet()
        callTypeSheet.setContactNameVisible(false)
        list.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_photo, R.string.take_photo_title))
        list.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_video, R.string.take_video_title))
        callTypeSheet.setAdapter(BottomSheetAdapter(ChatScreenManager.activityRef?.get(), list))
        callTypeSheet.setItemClickListener(object : IntSelectionListener {
            override fun onIndexChanged(index: Int) {
                when (index) {
                    // Both capture options do nothing, and the sheet stays open, while
                    // CallingFragmentActivity.chatScreenButtonsState is true; any other index
                    // always dismisses and resets.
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
        // Any previously shown dialog is dismissed before the new sheet is shown, so only one is
        // on screen.
        dialog?.dismiss()
        // The sheet is shown only when the activity reference still resolves and the activity is
        // not finishing, because showing a fragment on a finishing activity fails; in that case
        // the sheet is built but never shown.
        if (ChatScreenManager.activityRef?.get() != null && !ChatScreenManager.activityRef?.get()!!.isFinishing) {
            callTypeSheet.show(ChatScreenManager.activityRef?.get()?.supportFragmentManager, "asd")
        }
    }

}
