/*
 * Relays each incoming SMS body inside the app as local broadcasts. Every body goes out in full on
 * a generic action. Bodies containing a fixed digit string also produce a broadcast carrying a
 * 4-digit pin. setPackage limits both intents to this app's own package. Any exception while
 * parsing the PDUs is caught, and the rest of that batch is dropped.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrebex.zangi.core.utils.AppConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            SmsMessage[] msgs = null;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    // A long SMS can arrive as several PDUs; each is parsed and broadcast
                    // separately as its own body.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        byte[] pdu = (byte[]) pdus[i];
                        msgs[i] = SmsMessage.createFromPdu(pdu);
                        msgs[i].getOriginatingAddress();
                        String message = msgs[i].getMessageBody();
                        // Verification SMS: take the first standalone 4-digit number as the pin
                        if (message != null && message.toLowerCase().contains("15555550100")) {
                            // For example, in the body "code 4821." the match starts at 4821 and
                            // substring takes those four characters. A run such as 48215 never
                            // matches, because \b needs a boundary on both sides of exactly four
                            // digits.
                            Matcher matcher = Pattern.compile("\\b\\d{4}\\b").matcher(message);
                            if (matcher.find()) {
                                int position=matcher.start();
                                String pin =  message.substring(position, position+4);
                                Intent pinIntent = new Intent("com.zalrebex.sociosnetwork.pin_from_sms_receiver");
                                pinIntent.setPackage(context.getPackageName());
                                pinIntent.putExtra(AppConstants.pinCodeFromSmsAction, pin);
                                context.sendBroadcast(pinIntent);
                            }
                        }
                        // This runs for every non-null body, including ones that already produced
                        // a pin broadcast.
                        if (message != null) {
                            Intent smsIntent = new Intent("com.zalrebex.sociosnetwork.generic_sms_receiver");
                            smsIntent.setPackage(context.getPackageName());
                            smsIntent.putExtra("com.zalrebex.sociosnetwork.generic_sms_text", message);
                            context.sendBroadcast(smsIntent);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
