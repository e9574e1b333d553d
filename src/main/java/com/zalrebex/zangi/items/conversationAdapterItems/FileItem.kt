/*
 * Renders a file attachment inside a conversation bubble. The left holds a status or play icon,
 * beside it sits the file name or a playback seek bar, a size line goes under that, and the
 * message date sits in the bottom-right corner. updateItem binds a ZangiMessage, resets
 * visibilities, picks the icon by extension type, fills the texts and wires the click handlers.
 * onMeasure and onLayout then size and place every child at fixed offsets inside baseItemWidth by
 * baseItemHeight. As a FileTransferManagerProgressModel the view registers with
 * FileTransferProgress while its message is sending or downloading, and onProgressChanged forwards
 * each fraction to the UI thread.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TextView.BufferType
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.core.FileWorker.FileTransferBean
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.FileTransferManagerProgressModel
import com.zalrebex.zangi.core.FileWorker.FileTransferProgress
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.navigation.VoiceMessageManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.UIUtils
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * With deferView true, init skips createView and the size assignment, so docFileName and fileSize
 * stay null and baseItemHeight and baseItemWidth keep whatever values BaseMediaView gives them.
 */
class FileItem(context: Context, deferView: Boolean) : BaseMediaView(context), FileTransferManagerProgressModel {
    /**
     * Backing field for the lazy seekBar getter; code that must not create the bar reads this
     * field with safe calls instead.
     */
    private var mSeekBar: SeekBar? = null
    var docFileName: TextView? = null
    var fileSize: TextView? = null

    /**
     * Both offsets fall back to 0 when resources is null; they position the shared icon square
     * that every status button uses.
     */
    private val iconsLeftPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
    private val iconsTopPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
    private val fileNamesAndSeekBarLeftPadding: Int
    private val fileNamesAndSeekBarRightPadding: Int
    private val fileSizeTopPadding: Int
    /**
     * Shared by the reload and cancel handlers, so a tap on one within 400 ms of a tap on the
     * other is also ignored; starting at 0 lets the first tap through because elapsedRealtime
     * counts from boot.
     */
    private var mLastClickTime: Long? = 0L

    init {
        fileNamesAndSeekBarLeftPadding = dpToPx(10)
        fileNamesAndSeekBarRightPadding = dpToPx(10)
        val padding = dpToPx(1)
        fileSizeTopPadding = padding

        // Nothing else in this class calls createView, so a deferred item never builds its name
        // and size views.
        if (!deferView) {
            // Fixed bubble size that onMeasure reports whatever specs the parent passes.
            baseItemHeight = dpToPx(63)
            baseItemWidth = dpToPx(250)
            createView()
        }
    }

    private fun createDocFileName() {
        docFileName = TextView(context)
        docFileName?.setId(R.id.file_doc_file_name)
        // setTextAppearance(int) exists only from API 23, so older devices keep the default style
        // and rely on the explicit color and size set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            docFileName?.setTextAppearance(R.style.MediumStyleWithoutParams)
        }
        docFileName?.setSingleLine(true)
        docFileName?.setGravity(Gravity.CENTER_VERTICAL)
        docFileName?.setEllipsize(TextUtils.TruncateAt.END)
        docFileName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        // The dimension is already in pixels, hence COMPLEX_UNIT_PX; a null resources object
        // yields a text size of 0.
        val messageSize = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_text_size)?.toFloat() ?: 0f
        docFileName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageSize)
        // Stays hidden until addProgressModelIfNeeded or updateItem chooses between the name and
        // the seek bar.
        docFileName?.setVisibility(GONE)
        addView(docFileName)
    }

    private fun createFileSize() {
        fileSize = TextView(context)
        fileSize?.setId(R.id.file_audio_file_name)
        fileSize?.setSingleLine(true)
        fileSize?.setGravity(Gravity.CENTER_VERTICAL)
        fileSize?.setEllipsize(TextUtils.TruncateAt.END)
        fileSize?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
        val messageSize = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_file_size)?.toFloat() ?: 0f
        fileSize?.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageSize)
        addView(fileSize)
    }

    /**
     * The first read creates the bar and adds it as a child; the !! holds because createSeekBar
     * always assigns mSeekBar.
     */
    private val seekBar: SeekBar
        get() {
            if (mSeekBar == null) {
                createSeekBar()
            }
            return mSeekBar!!
        }

    private fun createSeekBar() {
        mSeekBar = SeekBar(context)
        mSeekBar?.setId(R.id.file_seek_bar)
        mSeekBar?.setPadding(0, 0, 0, 0)
        // Progress runs from 0 to 100, and FileItemSeekBarListener passes this progress value to
        // seekPlay when a drag ends.
        mSeekBar?.setMax(100)
        mSeekBar?.setProgress(0)
        mSeekBar?.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.seek_progressbar))
        mSeekBar?.setThumb(ContextCompat.getDrawable(context, R.drawable.seek_bar_tumb))
        // Zero padding and zero thumb offset keep the track flush with the bounds that onLayout
        // gives it.
        mSeekBar?.setThumbOffset(0)
        addView(mSeekBar)
    }

    private fun createView() {
        createDocFileName()
        createFileSize()
    }

    /**
     * Acts only on a failed transfer. It restarts the download, marks the bound message as
     * downloading and refreshes the view so it registers for progress; when offline it shows a
     * not-connected toast and changes nothing.
     */
    private fun downloadFileMessage(message: ZangiMessage) {
        if (message.isMessageTransferStatusFaild) {
            val engine = Engine.getInstance()
            if (engine.presenceService.isConnected) {
                FileTransferManager.downloadFile(message)
                this.message?.changeTransferStatus(MessageTransferStatus.transferDownloading)
                addProgressModelIfNeeded()
            } else {
                BaseCallScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
            }
        }
    }

    /**
     * True only when the voice manager's current item is this message and it is in IN_PLAY; a
     * paused item or a different message returns false.
     */
    private fun fileIsVoiceAndPlaying(message: ZangiMessage): Boolean {
        return recordService.currentId == message.msgId && recordService.playState == VoiceMessageManager.VoiceState.IN_PLAY
    }

    /**
     * Syncs the icons, the name/seek-bar swap and the progress registration with the message's
     * transfer state; a null message returns at once.
     */
    override fun addProgressModelIfNeeded() {
        val message = message ?: return

        val transferStatus = message.transferStatus

        // A failed transfer shows the reload button and leaves the play button and name visibility
        // as they were.
        if (message.isMessageTransferStatusFaild) {
            reloadMediaButton.setVisibility(VISIBLE)
        } else {
            mReloadMediaButton?.setVisibility(GONE)
            if (fileIsVoiceAndPlaying(message)) {
                playMediaButton.setImageResource(R.drawable.music_pause)
                docFileName?.setVisibility(GONE)
                seekBar.setVisibility(VISIBLE)
            } else {
                playMediaButton.setImageResource(R.drawable.music_play)
                docFileName?.setVisibility(VISIBLE)
                mSeekBar?.setVisibility(GONE)
            }
            // While a call session is active, playback is disabled and the button is dimmed to 40%
            // opacity.
            if (AvSession.hasActiveSession()) {
                playMediaButton.setEnabled(false)
                playMediaButton.setAlpha(0.4f)
            } else {
                playMediaButton.setEnabled(true)
                playMediaButton.setAlpha(1f)
            }
        }

        // Only sending or downloading messages register for progress, and the stored progress is
        // drawn right away so a rebound row does not wait for the next update.
        if (transferStatus === MessageTransferStatus.transferSending || transferStatus === MessageTransferStatus.transferDownloading) {
            showTransferStarted(message, this)
            FileTransferProgress.addProgressModel(message.msgId, this)
            val progress = FileTransferProgress.getProgress(message.msgId)
            showTransferProgress(message, progress, this)
        } else if (message.isMessageTransferStatusFaild) {
            showTransferFailed(message, this)
        } else {
            hideMediaProgress(message, this)
        }
    }

    /**
     * All status icons share one square at the top left. The status image is placed only when no
     * cancel, play or reload button is visible, since those take the same square.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val mainTop = iconsTopPadding + 0
        val mainLeft = iconsLeftPadding
        val mainRight = iconsLeftPadding + iconsWidthHeight
        val mainBottom = mainTop + iconsWidthHeight
        if (mCancelMediaButton == null || mCancelMediaButton?.getVisibility() != VISIBLE) {
            if (mPlayMediaButton == null || mPlayMediaButton?.getVisibility() != VISIBLE) {
                if (mReloadMediaButton == null || mReloadMediaButton?.getVisibility() != VISIBLE) {
                    mImageStatus?.layout(mainLeft, mainTop, mainRight, mainBottom)
                }
            }
        }

        mReloadMediaButton?.layout(mainLeft, mainTop, mainRight, mainBottom)
        mCancelMediaButton?.layout(mainLeft, mainTop, mainRight, mainBottom)
        mMediaProgressBar?.layout(mainLeft, mainTop, mainRight, mainBottom)
        mPlayMediaButton?.layout(mainLeft, mainTop, mainRight, mainBottom)

        // The name or seek bar starts to the right of the icon square, and the size line goes
        // under whichever one was laid out.
        var fileNamesTop = 0
        val fileNamesLeft = mainRight + fileNamesAndSeekBarLeftPadding
        var fileNamesBottom: Int
        if(mSeekBar != null && mSeekBar?.getVisibility() == visibility){
            // The seek bar spans the icon square's height minus 4 dp at the top and the bottom.
            fileNamesTop = mainTop + dpToPx(4)
            val fileNamesRight = baseItemWidth - fileNamesAndSeekBarRightPadding
            fileNamesBottom = mainBottom - dpToPx(4)
            mSeekBar?.layout(fileNamesLeft, fileNamesTop, fileNamesRight, fileNamesBottom)

        }else{
            fileNamesTop = iconsTopPadding + 0
            val fileNamesRight = baseItemWidth - fileNamesAndSeekBarRightPadding
            // The name's height comes from onMeasure, plus 4 dp of spacing below it.
            fileNamesBottom = fileNamesTop + docFileName!!.getMeasuredHeight() + dpToPx(4)
            docFileName?.layout(fileNamesLeft, fileNamesTop, fileNamesRight, fileNamesBottom)
        }

        // The size line starts fileSizeTopPadding below the row above, and its bottom extends by
        // one icon height plus the top padding.
        fileNamesTop = fileNamesBottom + fileSizeTopPadding
        val fileNamesRight = baseItemWidth - fileNamesAndSeekBarRightPadding
        fileNamesBottom = fileNamesTop + iconsWidthHeight + iconsTopPadding + 0

        fileSize?.layout(fileNamesLeft, fileNamesTop, fileNamesRight, fileNamesBottom)

        // The date is pinned to the bottom-right using its measured size; for example, a 250 px
        // width, a 60 px wide date and a right padding of 10 give a left edge of 180 and a right
        // edge of 240.
        val date_left = baseItemWidth - messageDate.measuredWidth - timeRightPadding
        val date_top = height - messageDate.measuredHeight - timeBottomPadding
        val date_right = baseItemWidth - timeRightPadding
        val date_bottom = height - timeBottomPadding
        messageDate.layout(date_left, date_top, date_right, date_bottom)
    }


    /**
     * Each visible icon is measured to an exact square of iconsWidthHeight; hidden or absent
     * children are skipped.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mImageStatus != null && mImageStatus?.getVisibility() == VISIBLE) {
            mImageStatus?.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mReloadMediaButton != null && mReloadMediaButton?.getVisibility() == VISIBLE) {
            reloadMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mCancelMediaButton != null && mCancelMediaButton?.getVisibility() == VISIBLE) {
            cancelMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mMediaProgressBar != null && mMediaProgressBar?.getVisibility() == VISIBLE) {
            mediaProgressBar.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mPlayMediaButton != null && mPlayMediaButton?.getVisibility() == VISIBLE) {
            playMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mSeekBar != null && mSeekBar?.getVisibility() == VISIBLE) {
            // The bar is measured with the parent's specs, and onLayout then assigns its actual
            // bounds.
            measureChild(seekBar, widthMeasureSpec, heightMeasureSpec)
        }

        if (docFileName != null) {
            val view = docFileName
            // The name's width is the bubble width minus the icon and all paddings; for example,
            // 500 - 80 - 20 - (20 + 20) = 360 px.
            val w = baseItemWidth - iconsWidthHeight - iconsLeftPadding - (fileNamesAndSeekBarLeftPadding + fileNamesAndSeekBarRightPadding)
            val width_spec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
            val text = docFileName!!.getText().toString()
            val paint = docFileName!!.getPaint()
            val h = getTextHeight(text, paint)
            val height_spec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            view?.measure(width_spec, height_spec)
        }
        if (fileSize != null) {
            val view = fileSize
            val text = fileSize!!.getText().toString()
            val paint = fileSize!!.getPaint()
            // The size text is measured to its own text width rather than the remaining space.
            val w = getTextWidth(text, paint)
            val width_spec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)

            val text2 = fileSize!!.getText().toString()
            val h = getTextHeight(text2, fileSize!!.getPaint())
            val height_spec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            view?.measure(width_spec, height_spec)
        }

        val messageDateDrawableLeftAndRightPadding = timeRightDrawableLeftPadding
        // The date's width is capped at its text width plus the drawable padding, which updateItem
        // sets to 0 for incoming messages.
        val messageDateTextWidthSpec = MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + messageDateDrawableLeftAndRightPadding, MeasureSpec.AT_MOST)
        val messageDateTextHeightSpec = MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY)
        messageDate.measure(messageDateTextWidthSpec, messageDateTextHeightSpec)

        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * The update is posted to the UI thread because view changes must happen there; values of 1 or
     * above are not drawn.
     */
    override fun onProgressChanged(progress: Double) {
        BaseCallScreenFragment.getNavigationManager().runOnUiThread(Runnable {
            if (progress < 1) {
                val m = message ?: throw NullPointerException()
                showTransferProgress(m, progress, this@FileItem)
            }
        })
    }

    /**
     * Binds this recycled view to a message. addProgressModelIfNeeded runs before the file-type
     * branch, so the play button visibility it leaves is then overridden according to the file
     * type.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, last: Boolean, baseView: ConversationItemView, highlightText: String?) {
        this.message = message
        isLastMessage = last
        messageDate.text = this.getDate(message)
        conversationAdapterHelper.applyItemAlpha(message, baseView)
        mImageStatus?.setVisibility(GONE)
        mPlayMediaButton?.setVisibility(GONE)
        mImageStatus?.setVisibility(GONE)
        addProgressModelIfNeeded()

        // Incoming messages get no date drawable padding and a download icon on the reload button;
        // outgoing messages get the drawable padding and an upload icon.
        if (message.isIncoming) {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            mReloadMediaButton?.setBackground(ContextCompat.getDrawable(this.context, R.drawable.download_music))
        } else {
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
            mReloadMediaButton?.setBackground(ContextCompat.getDrawable(this.context, R.drawable.upload_music))
        }

        mCancelMediaButton?.setBackground(ContextCompat.getDrawable(context, R.drawable.cancel_music))

        val type = ImageFileUtils.getFileExtensionType(message.zangiFileInfo?.fileType)
        when (type) {
            FileExtensionType.AUDIO -> {
                // Uses mSeekBar, so binding an audio file resets an existing bar but never creates
                // one.
                if (recordService.checkPlaybackState(message.msgId) != -1) {
                    mSeekBar?.setProgress(0)
                }
                playMediaButton.setVisibility(VISIBLE)
                mImageStatus?.setVisibility(GONE)
            }

            else -> {
                // Non-audio files show an icon for their type in the status image and hide the
                // play button.
                UIUtils.setFileTypeIcon(MainApplication.getMainContext(), imageStatus, type)
                mPlayMediaButton?.setVisibility(GONE)
            }
        }
        if (fileIsVoiceAndPlaying(message)) {
            docFileName?.setVisibility(GONE)
            mSeekBar?.setVisibility(VISIBLE)
        } else {
            docFileName?.setVisibility(VISIBLE)
            mSeekBar?.setVisibility(GONE)
        }
        setFileSize(type, message)
        makeClickListeners(position, baseView, message)
        // Falls back to the attachment's file name when the message text is empty; a null name
        // becomes an empty string.
        var fileName = message.msg
        if (TextUtils.isEmpty(fileName) && message.zangiFileInfo != null) {
            fileName = message.zangiFileInfo!!.fileName
        }
        docFileName?.setText(fileName ?: "")

        AppUtils.setHighlightedText(docFileName, message.msg, highlightText, BufferType.SPANNABLE)

    }

    /**
     * The listeners capture position, baseView and message from this bind, so each updateItem
     * rewires them. In selected mode the taps below go to itemsOnClickFunctionality instead of
     * their usual action. Long presses report to the delegate and return true to consume the
     * event.
     */
    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage) {

        this.setOnClickListener {
            if (delegate != null) {
                delegate?.bubbleClick(position, baseView, message)
            }
        }

        this.setOnLongClickListener {
            if (delegate != null) {
                delegate?.itemsOnLongClickFunctionality(position, baseView)
            }
            true
        }

        mImageStatus?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                if (delegate != null) {
                    delegate?.itemsOnClickFunctionality(position, baseView)
                }
            } else {
                // The status image opens message.filePath, while a tap on the name opens the
                // incoming-directory path built from the file name.
                val filePath = message.filePath
                val fileType = message.zangiFileInfo?.fileType
                ImageFileUtils.openFile(filePath, fileType, mActivity)
            }
        }

        mImageStatus?.setOnLongClickListener {
            if (delegate != null) {
                delegate?.itemsOnLongClickFunctionality(position, baseView)
            }
            true
        }

        mReloadMediaButton?.setOnClickListener {
            // ignore repeated taps within 400 ms
            if (SystemClock.elapsedRealtime() - mLastClickTime!! < 400) {
                return@setOnClickListener
            }
            // The timestamp is stored before the selected-mode check, so a selection tap also
            // starts the 400 ms window.
            mLastClickTime = SystemClock.elapsedRealtime()
            if (baseView.isInSelectedMode) {
                if (delegate != null) {
                    delegate?.itemsOnClickFunctionality(position, baseView)
                }
                return@setOnClickListener
            }
            // Incoming messages retry the download and outgoing ones the upload; both helpers do
            // nothing unless the transfer failed.
            if (message.isIncoming) {
                downloadFileMessage(message)
            } else {
                uploadFileMessage(message)
            }
        }

        docFileName?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                if (delegate != null) {
                    delegate?.itemsOnClickFunctionality(position, baseView)
                }
                return@setOnClickListener
            }
            val filePath = StoragePaths.getIncomingDirAlias() + message.zangiFileInfo!!.fileName
            ImageFileUtils.openFile(filePath, message.zangiFileInfo?.fileType, mActivity)
        }
        docFileName?.setOnLongClickListener {
            if (delegate != null) {
                delegate?.itemsOnLongClickFunctionality(position, baseView)
            }
            true
        }

        // Replaced on every bind so that seeking always targets the message bound now.
        mSeekBar?.setOnSeekBarChangeListener(FileItemSeekBarListener(message))
        mPlayMediaButton?.setOnClickListener {
            if (!baseView.isInSelectedMode) {
                try {
                    // Tries the incoming-directory path with the extension first, then
                    // message.filePath; an empty or missing fallback ends the tap silently.
                    var filePath = StoragePaths.getIncomingDirAlias() + message.zangiFileInfo!!.fileName + "." + message.zangiFileInfo?.fileType
                    var file = File(filePath)
                    if (!file.exists()) {
                        filePath = message.filePath!!
                        if (filePath.isEmpty()) {
                            return@setOnClickListener
                        }
                        file = File(filePath)
                        if (!file.exists()) {
                            return@setOnClickListener
                        }
                    }
                    // The icon is chosen from isPaused as read before play is called: paused shows
                    // the pause icon and the seek bar, otherwise the play icon and the name.
                    if (recordService.isPaused) {
                        playMediaButton.setImageResource(R.drawable.music_pause)
                        docFileName?.setVisibility(GONE)
                        mSeekBar?.setVisibility(VISIBLE)
                    } else {
                        playMediaButton.setImageResource(R.drawable.music_play)
                        docFileName?.setVisibility(VISIBLE)
                        mSeekBar?.setVisibility(GONE)
                    }
                    // Reading seekBar here creates the bar if this item never had one.
                    recordService.play(filePath, message.msgId, seekBar)
                } catch (e: IOException) {
                    Logger.error("dddddddddd", e.toString())
                }

            } else if (delegate != null) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            }
        }

        mCancelMediaButton?.setOnClickListener {
            // ignore repeated taps within 400 ms
            if (SystemClock.elapsedRealtime() - mLastClickTime!! < 400) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (baseView.isInSelectedMode) {
                if (delegate != null) {
                    delegate?.itemsOnClickFunctionality(position, baseView)
                }
                return@setOnClickListener
            }
            // Marks the message failed and saves it only when cancelTransfer returns true, then
            // shows the failed state.
            if (FileTransferManager.cancelTransfer(message)) {
                message.transferStatus = MessageTransferStatus.transferFailed
                Engine.getInstance().transportService.updateMessage(message)
                showTransferFailed(message, this@FileItem)
            }
        }
    }

    /**
     * Builds the size line. Unknown types show the upper-cased extension, a comma and the size, or
     * only the size when the extension is empty, and nothing when it is null. Known types use the
     * attachment's size, or message.fileSize when that size is 0.
     */
    private fun setFileSize(type: FileExtensionType?, message: ZangiMessage) {
        var fileType: String
        fileType = if (type == FileExtensionType.UNKNOWN) {
            if (message.zangiFileInfo?.fileType != null) {
                if (message.zangiFileInfo!!.fileType.isEmpty()) {
                    ImageFileUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!, false)
                } else {
                    message.zangiFileInfo!!.fileType.uppercase(Locale.getDefault()) + ", " + ImageFileUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!, false)
                }
            } else ""
        } else {
            if (message.zangiFileInfo!!.fileSize!! != 0L) {
                ImageFileUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!, false)
            } else {
                ImageFileUtils.formatFileSize(message.fileSize, false)
            }
        }
        // An empty result keeps whatever text the recycled view showed before.
        if (fileType != "") {
            fileSize?.text = fileType
        }
    }

    /**
     * Works like downloadFileMessage for outgoing messages, but the status change and view refresh
     * happen before the upload is queued.
     */
    private fun uploadFileMessage(message: ZangiMessage) {
        if (message.isMessageTransferStatusFaild) {
            val engine = Engine.getInstance()
            if (engine.presenceService.isConnected) {
                this.message?.changeTransferStatus(MessageTransferStatus.transferSending)
                addProgressModelIfNeeded()
                FileTransferManager.uploadFile(FileTransferBean().apply { configure(message) })
            } else {
                BaseCallScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
            }
        }
    }

}
