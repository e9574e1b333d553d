/*
 * Logs the dialed number whenever an outgoing-call broadcast arrives and does nothing else with
 * it.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.core.utils.Logger;

public class DialBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // listener for outgoing calls
        Logger.verbose("DileBroadCastReceiver", "In onReceive()");
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            String msg = "Number is: "+ intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Logger.verbose("DialBroadcast Receiver", msg);
        }
    }
}
