/*
 * Seek bar listener that acts only when the user lets go of the thumb, asking the shared
 * recordService to play this message's file from the bar's current progress.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.widget.SeekBar
import com.zalrebex.zangi.core.model.sms.ZangiMessage

class FileItemSeekBarListener(private val message: ZangiMessage) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        BaseMediaView.recordService.seekPlay(message.filePath, message.msgId, seekBar, seekBar.progress)
    }
}
