/*
 * Handles the answer and decline buttons of the call notification. An answer stores whether local
 * video should start and asks the active AvSession to initiate the call. Only if that succeeds
 * does it post the foreground notification, mark the launch bundle and open the call screen. A
 * decline hangs up the session returned by findActiveSession and stops the foreground service.
 */
package com.zalrebex.zangi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.managers.SignalingEventManager
import com.zalrebex.zangi.screens.CallingFragmentActivity

class CallActionReceiver : BroadcastReceiver() {

    /**
     * The video flag goes into the launch bundle before the session check, so it stays set even
     * when there is no active session and false is returned.
     */
    private fun acceptCall(withVideo: Boolean): Boolean {
        NotificationHelper.getInstance().audioHelper
            .launchBundle
            .putBoolean(AppConstants.turnOnLocalVideoAction, withVideo)

        val session = AvSession.getActiveSession() ?: return false
        return session.initiateCall()
    }

    private fun answerButtonClickInCallNotification(receivedIntent: Intent?) {
        NotificationCenter.postNotification(
            NotificationCenter.NotificationId.CALL_FORGROUND_NOTIFICATION,
            receivedIntent
        )

        // 2 marks the call screen as opened through the answer action
        NotificationHelper.getInstance()
            .audioHelper
            .launchBundle
            .putInt(AppConstants.callScreenAction, 2)

        goToCallScreen()
    }

    /**
     * Sets startedFlag on AvSession.getActiveSession(), while the hang-up goes to findActiveSession();
     * the two lookups may differ.
     */
    private fun declineButtonClickInCallNotification() {
        AvSession.getActiveSession()?.startedFlag = true

        val session = AvSession.findActiveSession()
        if (session != null) {
            if (session.isFakeCallState) {
                session.hangUpFakeCall()
            } else {
                session.hangUp()
            }
        }

        SignalingEventManager.stopForegroundService()
    }

    private fun goToCallScreen() {
        val intent = Intent(MainApplication.context, CallingFragmentActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        MainApplication.context.startActivity(intent)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent leaves both values null, so neither branch below matches and nothing
        // happens; if both extras are true, only the answer branch runs.
        val isAnswerKey = intent?.getBooleanExtra("action_answer", false)
        val isHangupKey = intent?.getBooleanExtra("action_decline", false)

        when {
            isAnswerKey == true -> {
                NotificationHelper.getInstance().presenceService.setAutoReconnect(false)

                val session = AvSession.getActiveSession()
                // An auto-answer session is accepted with local video on; any other case,
                // including no session at all, falls through to the audio-only accept below.
                if (session != null && session.isAutoAnswer) {
                    if (acceptCall(true)) {
                        answerButtonClickInCallNotification(intent)
                    }
                    return
                }

                if (acceptCall(false)) {
                    answerButtonClickInCallNotification(intent)
                }
            }

            isHangupKey == true -> declineButtonClickInCallNotification()
        }
    }
}
