/*
 * Draws one voice-message bubble in a conversation: a square status icon on the left (play,
 * progress, cancel or reload), a waveform to its right, a duration label under the waveform and
 * the send date at the bottom right. updateItem binds a ZangiMessage by setting incoming or
 * outgoing paddings and icons, filling in the duration and waveform, choosing the status icon in
 * addProgressModelIfNeeded, and then wiring the click listeners. While a transfer runs, the item
 * registers itself with FileTransferProgress, and onProgressChanged moves each new value onto the
 * UI thread. Playback and seeking go through recordService, whose currentId lets a rebound item
 * reattach its waveform and duration views to the message that is playing.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.FileTransferManagerProgressModel
import com.zalrebex.zangi.core.FileWorker.FileTransferProgress
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.videocompress.VideoCompressManager
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.navigation.VoiceMessageManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveProgressListener
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.UIUtils
import java.io.File
import java.io.IOException

/**
 * Only when z is false does the constructor set the 63 dp height and the bubble container width
 * and create the duration label and waveform. onLayout and onMeasure dereference those two views
 * with !!, so they need that path to have run.
 */
class VoiceItem(context: Context, z: Boolean) : BaseMediaView(context), FileTransferManagerProgressModel {
    private val audioWaveHeight = dpToPx(24)
    private var audioWaveView: AudioWaveView? = null
    private var tvMessageDuration: TextView? = null
    private val iconsLeftPadding: Int
    private val iconsTopPadding: Int
    private val audioWaveLeftPadding: Int
    private val audioWaveRightPadding: Int
    /**
     * True until the first tap on this instance's play button. That tap always shows the pause
     * icon, whatever recordService reports.
     */
    private var isFirst = true

    init {
        // If resources is null, both offsets fall back to 0 and the status icon is placed at the
        // item's top-left corner.
        iconsLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
        iconsTopPadding = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
        audioWaveLeftPadding = dpToPx(10)
        audioWaveRightPadding = dpToPx(10)
        if (!z) {
            baseItemHeight = dpToPx(63)
            baseItemWidth = context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_container_size) ?: 0
            voiceIconsBackground = R.drawable.circle_voice_icons_bg
            isVoiceItem = true
            createView()
        }
    }

    private fun createAudioWaveView() {
        audioWaveView = AudioWaveView(context)
        audioWaveView?.id = R.id.voice_audio_wave_view
        audioWaveView?.expansionAnimated = false
        audioWaveView?.chunkSpacing = dpToPx(1)
        audioWaveView?.chunkWidth = dpToPx(2)
        audioWaveView?.minChunkHeight = dpToPx(2)
        addView(audioWaveView)
    }

    private fun createTvMessageDuration() {
        tvMessageDuration = TextView(context)
        tvMessageDuration?.id = R.id.voice_tv_message
        tvMessageDuration?.setTextColor(ContextCompat.getColor(context, R.color.voice_time_color))
        tvMessageDuration?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        addView(tvMessageDuration)
    }

    /**
     * Both views become children here and are positioned by hand in onLayout, so the order they
     * are added in does not change where they appear.
     */
    private fun createView() {
        createTvMessageDuration()
        createAudioWaveView()
    }

    /**
     * Picks which status control is visible. Failed shows reload. Sending or downloading shows
     * progress. Anything else shows play or pause. The reload button is shown through the
     * reloadMediaButton accessor, but it is hidden only if mReloadMediaButton already exists.
     */
    override fun addProgressModelIfNeeded() {
        if (message == null) {
            return
        }
        val transferStatus = message!!.transferStatus
        if (message!!.isMessageTransferStatusFaild) {
            reloadMediaButton.visibility = View.VISIBLE
        } else if (mReloadMediaButton != null) {
            mReloadMediaButton!!.visibility = View.GONE
        }
        if (transferStatus == MessageTransferStatus.transferSending || transferStatus == MessageTransferStatus.transferDownloading) {
            // Without a navigation manager the method returns after the reload handling, so no
            // progress UI or listener registration happens for this bind.
            if (BaseCallScreenFragment.getNavigationManager() == null) return
            showTransferStarted(message!!, this)
            // The item registers as the listener for this msgId and then reads the progress
            // already stored. A view rebound mid-transfer therefore starts at, say, 0.4 instead of
            // empty.
            FileTransferProgress.addProgressModel(message!!.msgId, this)
            val progressValue = FileTransferProgress.getProgress(message!!.msgId)
            showTransferProgress(message!!, progressValue, this)
        } else if (message!!.isMessageTransferStatusFaild) {
            showTransferFailed(message!!, this)
        } else {
            playMediaButton.visibility = View.VISIBLE
            // The icon follows recordService: pause only if this message is the current one and
            // its state is IN_PLAY, otherwise play.
            if (recordService.currentId == message!!.msgId && recordService.playState == VoiceMessageManager.VoiceState.IN_PLAY) {
                playMediaButton.setImageResource(R.drawable.ic_voice_pause)
            } else
                playMediaButton.setImageResource(R.drawable.ic_voice_play)
            hideMediaProgress(message!!, this)
        }
    }

    /**
     * The four status controls share one square of side iconsWidthHeight at (iconsLeftPadding,
     * iconsTopPadding), and only the visible ones are laid out. For example, at density 1 with
     * iconsLeftPadding 12 and iconsWidthHeight 40, the waveform starts at 12 + 40 + 10 = 62 px,
     * sits at 19 px from the top and is 24 px tall.
     */
    override fun onLayout(isChanged: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var layoutLeft = iconsLeftPadding
        var layoutTop = iconsTopPadding
        var layoutRight = layoutLeft + iconsWidthHeight
        var layoutBottom = layoutTop + iconsWidthHeight
        if (mReloadMediaButton != null && mReloadMediaButton?.visibility == View.VISIBLE) {
            reloadMediaButton.layout(layoutLeft, layoutTop, layoutRight, layoutBottom)
        }
        if (mCancelMediaButton != null && mCancelMediaButton?.visibility == View.VISIBLE) {
            cancelMediaButton.layout(layoutLeft, layoutTop, layoutRight, layoutBottom)
        }
        if (mMediaProgressBar != null && mMediaProgressBar?.visibility == View.VISIBLE) {
            mediaProgressBar.layout(layoutLeft, layoutTop, layoutRight, layoutBottom)
        }
        if (mPlayMediaButton != null && mPlayMediaButton?.visibility == View.VISIBLE) {
            playMediaButton.layout(layoutLeft, layoutTop, layoutRight, layoutBottom)
        }
        layoutLeft = iconsLeftPadding + iconsWidthHeight + audioWaveLeftPadding
        layoutTop = dpToPx(19)
        layoutRight = baseItemWidth - audioWaveRightPadding
        layoutBottom = layoutTop + audioWaveHeight
        audioWaveView!!.layout(layoutLeft, layoutTop, layoutRight, layoutBottom)
        layoutLeft = iconsLeftPadding + iconsWidthHeight + audioWaveLeftPadding
        // The duration label sits one timeBottomPadding plus 1 dp above the date row. With a
        // height of 63, a date height of 15 and timeBottomPadding 5 at density 1, the label spans
        // 37 to 57 and the date spans 43 to 58.
        layoutTop = height - messageDate.measuredHeight - timeBottomPadding - dpToPx(1) - timeBottomPadding
        layoutRight = layoutLeft + tvMessageDuration!!.measuredWidth
        layoutBottom = layoutTop + messageDate.measuredHeight + timeBottomPadding
        tvMessageDuration!!.layout(layoutLeft, layoutTop, layoutRight, layoutBottom)
        // The date is right-aligned against baseItemWidth, not the measured view width, so both
        // depend on baseItemWidth being set.
        layoutLeft = baseItemWidth - messageDate.measuredWidth - timeRightPadding
        layoutTop = height - messageDate.measuredHeight - timeBottomPadding
        layoutRight = baseItemWidth - timeRightPadding
        layoutBottom = height - timeBottomPadding
        messageDate.layout(layoutLeft, layoutTop, layoutRight, layoutBottom)
    }

    /**
     * Each visible status control is measured exactly to iconsWidthHeight. Whatever specs the
     * parent passes, the item always reports baseItemWidth by baseItemHeight.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mReloadMediaButton != null && mReloadMediaButton?.visibility == View.VISIBLE) {
            reloadMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        if (mCancelMediaButton != null && mCancelMediaButton?.visibility == View.VISIBLE) {
            cancelMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        if (mMediaProgressBar != null && mMediaProgressBar?.visibility == View.VISIBLE) {
            mediaProgressBar.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        if (mPlayMediaButton != null && mPlayMediaButton?.visibility == View.VISIBLE) {
            playMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        measureChild(audioWaveView!!, widthMeasureSpec, heightMeasureSpec)
        audioWaveView?.measure(widthMeasureSpec, audioWaveHeight)
        if (tvMessageDuration != null) {
            // The label's width comes from the fixed sample "00:02" in the label's paint, not from
            // the current text. Its height comes from the current text.
            tvMessageDuration!!.measure(
                    View.MeasureSpec.makeMeasureSpec(getTextWidth("00:02", tvMessageDuration!!.paint), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(getTextHeight(tvMessageDuration!!.text.toString(), tvMessageDuration!!.paint), View.MeasureSpec.EXACTLY))
        }
        // The date is allowed at most its text width plus timeRightDrawableLeftPadding, which is 0
        // for incoming messages.
        messageDate.measure(
                View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * The callback may arrive off the main thread, so the UI work is posted through the navigation
     * manager. Values of 1 or more do nothing here; the finished state is drawn only by
     * addProgressModelIfNeeded.
     */
    override fun onProgressChanged(progressValue: Double) {
        BaseCallScreenFragment.getNavigationManager().runOnUiThread {
            if (progressValue < 1) {
                showTransferProgress(message!!, progressValue, this@VoiceItem)
            }
        }
    }

    /**
     * Each bind replaces every listener, so the closures always hold the latest position and
     * message. If delegate is null, the delegated clicks do nothing.
     */
    private fun makeClickListeners(position: Int, ci: ConversationItemView, f: ZangiMessage) {

        setOnClickListener {
            delegate?.bubbleClick(position, ci, f)
        }
        // Returning true consumes the long press, so no ordinary click fires after it. The
        // waveform gets the same handler so long presses on it also reach the delegate.
        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, ci)
            true
        }
        audioWaveView?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, ci)
            true
        }
        // In selection mode a tap toggles selection instead of playing. Otherwise playback starts
        // only when BaseCallScreenFragment.isPlaybackAllowed() is true. After the first tap, the
        // icon shows pause if recordService is paused, because the tap resumes playback, and play
        // otherwise.
        playMediaButton.setOnClickListener {
            if (ci.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, ci)
            } else {
                if (BaseCallScreenFragment.isPlaybackAllowed()) {
                    try {
                        if (isFirst) {
                            isFirst = false
                            playMediaButton.setImageResource(R.drawable.ic_voice_pause)
                        } else if (recordService.isPaused) {
                            playMediaButton.setImageResource(R.drawable.ic_voice_pause)
                        } else {
                            playMediaButton.setImageResource(R.drawable.ic_voice_play)
                        }
                        // The duration view is handed to recordService before play starts, so the
                        // service can update this label.
                        recordService.setDurationView(tvMessageDuration, false)
                        if (f.isIncoming) {
                            // An incoming audio file is looked up as the incoming directory alias
                            // plus msgId plus ".m4a". An outgoing one uses its stored filePath.
                            // The seek listener below uses the same rule.
                            val file = File(StoragePaths.getIncomingDirAlias() + f.msgId + ".m4a")
                            recordService.play(file.absolutePath, f.msgId, audioWaveView)
                        } else {
                            recordService.play(f.filePath, f.msgId, audioWaveView)
                        }
                        recordService.currentId = f.msgId
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                    }

                }
            }
        }
        // In selection mode a tap toggles selection. Otherwise reload retries in the message's
        // direction: download for incoming, upload for outgoing.
        mReloadMediaButton?.setOnClickListener {
            if (ci.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, ci)
            } else {
                if (f.isIncoming) {
                    downloadMessage(f)
                } else {
                    uploadMessage(f)
                }
            }
        }
        // The compression listener is cleared first. Only when cancelTransfer returns true is the
        // message marked failed, saved through transportService and redrawn with the failed UI.
        // Otherwise nothing changes.
        mCancelMediaButton?.setOnClickListener {
            if (ci.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, ci)
            } else {
                VideoCompressManager.getInstance().setCompressListener(null)
                val engine = Engine.getInstance()
                if (FileTransferManager.cancelTransfer(f)) {
                    f.transferStatus = MessageTransferStatus.transferFailed
                    Engine.getInstance().transportService.updateMessage(f)
                    showTransferFailed(f, this)
                }
            }
        }
    }

    /**
     * Waveform data is set only when byteData is present, and the progress is reset to 0 on every
     * bind. If recordService is tracking this message, it receives the new waveform and duration
     * views so playback progress continues in the rebound item.
     */
    private fun initAudioWaveView() {
        audioWaveView!!.expansionAnimated = false
        audioWaveView!!.chunkWidth = AppUtils.scaleDpToPx(2)
        if (message!!.byteData != null) {
            audioWaveView!!.setRawData(message!!.byteData!!)
        }
        audioWaveView!!.setOnProgressListener(object : AudioWaveProgressListener {
            // When the user releases a drag, playback seeks to the waveform's progress truncated
            // to Int, using the same file path rule as the play button.
            override fun onStopTracking(pos: Float) {
                val seekPath = if (message!!.isIncoming) File(StoragePaths.getIncomingDirAlias() + message!!.msgId + ".m4a").absolutePath else message!!.filePath
                recordService.seekPlay(seekPath, message!!.msgId, audioWaveView, audioWaveView!!.progress.toInt())
            }

            override fun onStartTracking(pos: Float) {

            }

            override fun onProgressChanged(pos: Float, byUser: Boolean) {
            }
        })
        audioWaveView!!.progress = 0f
        if (recordService.currentId == message!!.msgId!!) {
            recordService.setProgressView(audioWaveView)
            recordService.setDurationView(tvMessageDuration, false)
        }
    }

    /**
     * The message must be assigned first, because initAudioWaveView and addProgressModelIfNeeded
     * read it with !!. Incoming bubbles get the download icon and no date-drawable padding.
     * Outgoing bubbles get the upload icon and that padding.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLast: Boolean, baseView: ConversationItemView) {
        this.message = message
        isLastMessage = isLast
        if (message.isIncoming) {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            reloadMediaButton.setImageResource(R.drawable.ic_voice_download)
        } else {
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            reloadMediaButton.setImageResource(R.drawable.ic_voice_upload)
        }
        cancelMediaButton.setImageResource(R.drawable.ic_voice_cancel)
        conversationAdapterHelper.configureItem(message, baseView)
        // The duration text is derived from the message body by UIUtils and written into the label
        // before the waveform is set up.
        UIUtils.setVoiceDuration(message.msg, tvMessageDuration)
        initAudioWaveView()
        addProgressModelIfNeeded()
        // Playback stays disabled while a call is active or the audio route is busy
        if (AvSession.hasActiveSession() || ZangiEngine.getInstance().zangiMediaRoutingService.isVideoActive()) {
            // The button is dimmed to 40% alpha and disabled. Listeners are still attached, but a
            // disabled button does not deliver clicks.
            mPlayMediaButton?.isEnabled = false
            mPlayMediaButton?.alpha = 0.4f
            makeClickListeners(position, baseView, message)
        } else {
            playMediaButton.isEnabled = true
            playMediaButton.alpha = 1f
            makeClickListeners(position, baseView, message)
        }
    }
}
