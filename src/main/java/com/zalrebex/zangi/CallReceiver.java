/*
 * Reacts to a telephony broadcast by subscribing a call-state listener, then handles each cellular
 * call state. While a cellular call rings or is off-hook, it broadcasts the caller number (or
 * "no_cli") to the app for login use. It also adjusts the app's own live audio/video session: it
 * holds, hangs up or resumes that session. onReceive must run before any callback arrives, because
 * it is what subscribes the listener. The static sActiveListener lets a later onReceive
 * unsubscribe the previous listener first. The static mWasRinging carries the "cellular call rang
 * during an app call" state between callbacks.
 */
package com.zalrebex.zangi;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.ItemPredicate;
import com.zalrebex.zangi.core.utils.Logger;

public class CallReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = CallReceiver.class.getCanonicalName();
    private Context mContext;
    private Intent mIntent;
    private TelephonyManager mTelephonyManager;
    /**
     * Set when a cellular call rings or goes off-hook while an app session is live, and cleared on
     * IDLE. Being static, it is shared by every instance and listener.
     */
    public static boolean mWasRinging = false;
    /**
     * Static so that a later receiver instance can unsubscribe the listener an earlier one
     * registered; otherwise each broadcast would add one more listener and every state change
     * would be handled several times.
     */
    private static PhoneStateListener sActiveListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG, "CALL_STATE_OFFHOOK -> onReceive");
        mContext = context;
        mIntent = intent;
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The previous listener is unsubscribed before the new one is registered, so at most one
        // listener tracked by this field is active.
        if (sActiveListener != null) {
            mTelephonyManager.listen(sActiveListener, PhoneStateListener.LISTEN_NONE);
        }
        sActiveListener = phoneStateListener;
        mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Runs on every cellular call-state change after onReceive has subscribed it.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger.info(TAG, "INCOMING_CALL_NUMBER ==== " + incomingNumber);
            Logger.info(TAG, "CALL_STATE==== " + state);
            // A null number or one of four characters or fewer is sent as "no_cli"; for example
            // "1234" becomes "no_cli", while "+15551234" is passed through unchanged.
            if(state==TelephonyManager.CALL_STATE_RINGING || state==TelephonyManager.CALL_STATE_OFFHOOK){
                String phoneNumberForLogin;
                if(incomingNumber!=null && incomingNumber.length()>4){
                    phoneNumberForLogin = incomingNumber;
                }else {
                    phoneNumberForLogin = "no_cli";
                }
                Logger.info(TAG, "INCOMING_CALL_NUMBER_SEND_BR ==== " + incomingNumber);
                sendBroadcastWithCallNumber(phoneNumberForLogin);
            }

            // Finds any existing session that is not terminated; the result is null when the app
            // has no live call, and that decides every branch below.
            final AvSession mAVSession = AvSession.findSessionBy(new ItemPredicate<AvSession>() {
                @Override
                public boolean apply(AvSession t) {
                    return t != null && t.isNotTerminated();
                }
            });
            Logger.info(TAG, "CALL_STATE_OFFHOOK -> START");
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.info(TAG, "CALL_STATE_OFFHOOK -> CALL_STATE_RINGING");
                    // With no app call, the ringing state is only forwarded as a broadcast; with
                    // one, the flag records that a cellular call rang during it, which the OFFHOOK
                    // branch later checks.
                    if (mAVSession == null) {
                        MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.zalrebex.sociosnetwork.CALL_RECIVER"));
                    } else {
                        mWasRinging = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (mAVSession == null) {
                        Logger.info(TAG, "CALL_STATE_OFFHOOK -> mAVSession == null");
                        MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.zalrebex.sociosnetwork.CALL_RECIVER"));
                    } else {
                        // A connected incoming app call is put on hold only if a cellular call
                        // rang first; an app session in any state other than IN_CALL is hung up
                        // instead.
                        if (mAVSession.getState() == CallSession.CallState.IN_CALL) {
                            Logger.info(TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() == ZangiInviteSession.InviteState.IN_CALL");
                            if (!mAVSession.isOutgoing() && mWasRinging) {
                                Logger.info(TAG, "CALL_STATE_OFFHOOK -> !mAVSession.isOutgoing() && mWasRinging");
                                mAVSession.holdCall();
                            }
                        } else {
                            Logger.info(TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() != ZangiInviteSession.InviteState.IN_CALL");
                            mAVSession.hangUp();
                        }
                        Logger.info(TAG, "CALL_STATE_OFFHOOK -> FINISH");
                        mWasRinging = true;
                    }
                    break;
                // When the cellular call ends, an incoming app session is resumed, an outgoing one
                // is left as is, and the ringing flag is cleared for the next call.
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.info(TAG, "CALL_STATE_OFFHOOK -> CALL_STATE_IDLE");
                    if (mAVSession != null) {
                        if (!mAVSession.isOutgoing()) {
                            mAVSession.resumeCall();
                        }
                        mWasRinging = false;
                    }
                    break;
                default:
                    Logger.info(TAG, "CALL_STATE_OFFHOOK -> default");
            }
            super.onCallStateChanged(state, incomingNumber);
        }

    };
    /**
     * setPackage limits delivery to receivers inside this app's own package, so the caller number
     * is not sent to other apps.
     */
    public void sendBroadcastWithCallNumber(String callingPhoneNumber) {
        Intent callingPhoneNumberForLogin = new Intent("com.zalrebex.sociosnetwork.CALLING_PHONE_NUMBER_FOR_LOGIN");
        callingPhoneNumberForLogin.putExtra("com.zalrebex.sociosnetwork.PHONE_NUMBER_FOR_LOGIN", callingPhoneNumber);
        Context mainContext = MainApplication.Companion.getMainContext();
        callingPhoneNumberForLogin.setPackage(mainContext.getPackageName());
        mainContext.sendBroadcast(callingPhoneNumberForLogin);
    }
}
