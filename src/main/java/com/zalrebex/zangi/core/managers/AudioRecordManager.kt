/*
 * Holds the AudioRecord and AudioTrack most recently registered through its setters, and tears
 * down call audio in one step. releaseAudioTracks stops and releases both objects and drops the
 * references. It then stops ringtones and app sounds, resets the account service, closes active AV
 * sessions and cancels vibration. The setters must be called again before the next release has
 * anything to stop.
 */
package com.zalrebex.zangi.core.managers

import android.content.Context
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Vibrator
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.Logger

object AudioRecordManager {

    private var mAudioRecord: AudioRecord? = null
    private var mAudioTrack: AudioTrack? = null

    fun releaseAudioTracks() {
        val _mAudioRecord = mAudioRecord
        // The state is read again after stop, so the recorder is released only once it has
        // actually reached the stopped state.
        if (_mAudioRecord != null && _mAudioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            _mAudioRecord.stop()
        }

        if (_mAudioRecord != null && _mAudioRecord.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
            _mAudioRecord.release()
        }
        // The reference is cleared whether or not release ran, so a later release will not touch
        // this recorder again.
        mAudioRecord = null
        val _mAudioTrack = mAudioTrack
        // A track that is already stopped skips stop and goes straight to release. A null track
        // passes the check, but the safe call makes stop a no-op.
        if (_mAudioTrack == null || _mAudioTrack.playState != AudioTrack.PLAYSTATE_STOPPED) {
            _mAudioTrack?.stop()
        }
        _mAudioTrack?.release()
        mAudioTrack = null


        ZangiEngine.getInstance().settingsService.stopRingtone()
        // Ringback and dial tones come with the call media; stopSounds ends the busy tone and the
        // app's own call sounds.
        ZangiEngine.getInstance().settingsService.stopSounds()
        ZangiEngine.getInstance().getAccountService().reset()
        AvSession.closeActiveSessions()
        val vibrator = MainApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.cancel()

        Logger.debug(SystemServiceManager.TAG, "SESSIONS RELEASED")
    }

    fun setAudioRecords(_mAudioRecord: AudioRecord) {
        mAudioRecord = _mAudioRecord
    }

    fun setAudioTracks(_mAudioTrack: AudioTrack) {
        mAudioTrack = _mAudioTrack
    }
}
