package com.zalrebex.zangi.bottomPanel

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.VoiceRecorder
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import com.zalrebex.zangi.screens.sms.gallery.GalleryType
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.actions.ContactListMode
import java.lang.ref.WeakReference
import java.util.Locale

class BottomSheet(context: Context?) : FrameLayout(context), ChatSmilesView.Listener,
        ChatGalleryView.GalleryCallback, ReplyView.ReplyDelegate, BottomSearchView.SearchArrowListener, BottomSheetListener {
    var messageInput: PasteEditText? = null
    lateinit var lastText: String
    var chatSmilesView: ChatSmilesView? = null
    private var chatGalleryView: ChatGalleryView? = null
    var mReplyView: ReplyView? = null

    var sendButton: ImageView? = null
    private var cancelGifStateDrawable: Drawable? = null
    private var openMenuContainerDrawable: Drawable? = IconCache.instance.plusActionDrawable
    var pauseVoiceFile: BitmapDrawable? = null
    var playVoiceFile: BitmapDrawable? = null
    var dialog: Dialog? = null
    var sendImageVoice: ImageView? = null

    var isSendTyping = false
    lateinit var draftText: String
    lateinit var recordState: VoiceRecorder.RecordState
    var mReplyMessage: ZangiMessage? = null
    var delegate: WeakReference<BottomSheetDelegate>? = null
    var isOutgoingSMS = false
    private var _editedMessage: ZangiMessage? = null
    var conversationScreen: ConversationScreen? = null
    private var editMessageContainer: EditView? = null
    var conversation: Conversation? = null
    var isGifLayoutEdited = false
    private var isGifLayoutCancled = false
    private var messageInputTextForGifs: String? = null
    var replyTopBottomPadding = 0
    var replyMinHeight = 0
    var replyMaxHeight = 0
    var editContainerHeight = 0
    var keyboardIsOpen = false
    var lastTyping: Long = 0
    var mFantasticGroup: CustomViewGroup? = null
    var mKeyBoardHeight = 0
        set(value) {
            field = value
            requestLayout()
        }
    var replyHeight = 0
    var isReplyViewShow = false
    var sendVoiceLayout: RelativeLayout? = null

    interface BottomSheetDelegate {
        fun editMessage()
        fun onSmileClick()
        fun clearInput()
        fun onTextChanged(text: String)
        fun addViewToSheet(view: View?)
        fun onReplyClose()
        fun onAttachCancel()
        fun onGifLongPress(gif: GiphyResult)
        fun onEmotionsClose()
        fun onMediaSelected(list: List<ImageVideoTransferModel>)
        fun onBackClick()
        fun onEditCancel()
        fun onAttachMenuOpened()
        fun onAttachMenuClosed()
        fun onAttachItemSelected()
        fun onAttachClick()
        fun onVoiceRecordStart()
        fun showLottieAnimation(animationView: LottieAnimationView)
        fun showAudioWave(audioWaveView: AudioWaveView)
        fun onCancelRecording()
        fun hideAudioWave(audioWaveView: AudioWaveView)
        fun hideView(progressLottieContainer: View)
        fun getGifLayout(): GifLinearLayout
        fun onEditModeChanged(isEditMode: Boolean)
        fun arrowUpClick()
        fun arrowDownClick()
        fun openNativeFiles()
    }

    override fun openEditGalleryActivity(bundle: Bundle) {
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
            ChatScreenManager.activityRef?.get(), GalleryType.SELECT_IMAGE_AND_VIDEO, bundle
        )
        dialog?.dismiss()
        backToFirstState()
    }

    fun openGifLayout() {
        val state = chatSmilesView?.bottomBar?.bottomBarState
        // The GIF layout opens only when the smiles bottom bar is in GIF state; any other state
        // leaves everything unchanged.
        if (state === BottomBar.BottomBarState.GIF) {
            if (keyboardIsOpen) {
                // With the keyboard open and the GIF layout already cancelled, reopening is
                // skipped.
                if (isGifLayoutCancled) {
                    return
                }
            }
            // The tag value 1 marks the GIF layout as shown.
            gifsLinearLayout?.tag = 1
            delegate?.get()?.clearInput()
            isGifLayoutEdited = true
            setItemsParams()
            gifsLinearLayout.visibility = View.VISIBLE
            // Search text saved from the input is handed to the GIF layout before the input is
            // cleared above, so the query survives.
            gifsLinearLayout.searchedText = messageInputTextForGifs
            gifsLinearLayout.update()
            cancelGifStateDrawable = IconCache.instance.closeActionDrawable
            openMenuContainerDrawable = null
            changeMessageInputUi(true)
            invalidate()

            // The flag is set after the layout change so that a later call sees the keyboard as
            // open.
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
                    .addFlags(16777216)
            ChatScreenManager.activityRef?.get()?.startActivityForResult(zangiIntent, AppConstants.requestCodeMissed)
        }
        // The pending reply message is handed to ChatScreenManager and then cleared locally, so
        // the next screen can reply to it while this sheet no longer does; every open action
        // follows this pattern.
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
            // If the context is null nothing happens: the reply is kept and the dialog stays open.
            if (context != null) {
                ChatScreenManager.currentMessage = mReplyMessage
                mReplyMessage = null
                val fragmentIntent = Intent(context, BaseFragmentActivity::class.java)
                fragmentIntent.putExtra(
                    AppConstants.loadOnlyNotZangiContactsKey,
                    ContactListMode.CONVERSTAION_CONTACTS
                )
                fragmentIntent.addFlags(536870912)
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
        // Both the local reply and the one held by ChatScreenManager are cleared, so a cancelled
        // reply is not attached to the next message.
        if (mReplyMessage != null) {
            mReplyMessage = null
        }
        if (ChatScreenManager.currentMessage != null) {
            ChatScreenManager.currentMessage = null
        }

        // The reply view is dropped only if it is attached; the reference is nulled so a new one
        // is built next time.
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
        // Nothing is sent unless checkNumberIsBlocked returns true; conversation must be set, or
        // this throws.
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            Engine.getInstance().socketService.sendGifMessage(gif, ChatScreenManager.currentConversation?.getConversationJid(), ChatScreenManager.currentConversation?.isGroup, false, mReplyMessage)
            // The reply is used once per send and then cleared.
            mReplyMessage = null
        }
    }

    override fun sendSelectedFiles() {
        // Returns early when there is no selection list; the check is repeated inside the task
        // because it runs later on another thread.
        if (chatGalleryView?.getSelectedItems() == null) {
            return
        }
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            MainApplication.getExecutorService().submit(Runnable {
                // Selected items are read and cleared on the executor thread, while the sheet is
                // reset and the dialog closed right away on the caller's thread.
                delegate?.get()?.onMediaSelected(chatGalleryView?.getSelectedItems()!!)
                chatGalleryView?.clearSelectedItems(false)
            })
            backToFirstState()
            dialog?.dismiss()
        }
    }

    // Whitespace-only text clears the input; otherwise the text is set and the cursor moved to its end
    fun setText(value: CharSequence) {
        // Despite its name, this is true when the value is non-empty; an empty value skips the
        // clearing branch and goes to the equality check below.
        val textIsNull = value != ""
        // Removing every whitespace character leaves nothing only when the value is blank, so
        // input made of spaces or newlines becomes an empty field instead of being kept.
        if (textIsNull && TextUtils.isEmpty(value.toString().replace("\\s".toRegex(), ""))) {
            messageInput?.setText(null)
        } else {
            // An empty value with an already empty field returns early, avoiding a needless
            // setText that would fire text-change listeners again.
            if (value == "" && "" == messageInput?.text.toString()) {
                return
            }
            messageInput?.setText(value)
            // Moving the cursor to the end keeps typing after the restored or draft text; a null
            // text yields position 0.
            messageInput?.let {
                it.setSelection(it.text?.length ?: 0)
            }
        }
    }

    fun setEditedMessage(editedMessage: ZangiMessage?) {
        _editedMessage = editedMessage
        if (editedMessage == null) {
            // Clearing the tag marks the input as no longer editing; messageInput must already
            // exist when the edit is cancelled.
            messageInput!!.setTag("")
            editMessageContainer?.visibility = GONE
        } else {
            // Edit mode and reply mode exclude each other: any attached reply view is removed
            // before the edit view is built.
            if (mReplyView?.parent != null) {
                mReplyView!!.visibility = GONE
                removeView(mReplyView)
                mReplyView = null
            }
            // Both an edited message and its msg text are required here; a null msg throws.
            initEditView(context, _editedMessage!!.msg!!)
            val text = _editedMessage!!.msg!!

            val oldStr = SpannableStringBuilder()
            // When emojis are parsed into spans the highlighted builder is shown, and a trailing
            // space is added so the next typed character does not merge into the last span.
            if (SmileGetterItem.parseEmojisResult(text, oldStr, context!!.resources)) {
                AppUtils.setHighlightedText(messageInput, oldStr, null, TextView.BufferType.SPANNABLE)
                messageInput?.append(" ")
            } else {
                setText(text)
            }
        }
        // Layout is recomputed last, after the reply and edit views have been added or removed, so
        // the sizes reflect the final set of children.
        setItemsParams()
    }

}
