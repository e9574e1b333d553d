package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zalrebex.zangi.core.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An incoming verification SMS: the app's SMS receiver hands on the standalone four-digit PIN in it,
 * not digits inside a longer number.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsPinTest {

    @Test
    public void theStandaloneFourDigitPinOfAVerificationSmsIsHandedOn() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> pins = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pins.add(intent.getStringExtra(AppConstants.pinCodeFromSmsAction));
            }
        }, new IntentFilter("com.zalrebex.sociosnetwork.pin_from_sms_receiver"), Context.RECEIVER_NOT_EXPORTED);

        // The text also holds a phone number and a five-digit code, so only the standalone
        // four-digit 7302 may come out.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu("From 15555550100: your code 48213 is old, use 7302.")}));
        // Both broadcasts are delivered on the main looper; idle() runs them before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one entry: a second one would mean the receiver passed on more than one match.
        assertEquals(List.of("7302"), pins);
    }

    /** An SMS-DELIVER PDU (GSM 7-bit text) as the radio hands it over. */
    private static byte[] deliverPdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no SMSC; SMS-DELIVER; sender +15555550100 in swapped BCD; PID; DCS 7-bit; time stamp
        byte[] head = {0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x55, 0x05, 0x01, (byte) 0xF0, 0x00, 0x00,
                0x62, 0x21, 0x31, 0x21, 0x43, 0x65, 0x00, (byte) text.length()};
        pdu.write(head, 0, head.length);
        // Packs 7 bits per character, least significant first: acc holds the bits not yet written,
        // bits their count. E.g. "AB": acc = 0x41 | 0x42 << 7 = 0x2141, 14 bits; 0x41 is written,
        // leaving acc 0x21 with 6 bits.
        int bits = 0;
        int acc = 0;
        for (char c : text.toCharArray()) {
            // Letters, digits and spaces have the same codes in the GSM 7-bit alphabet as in
            // ASCII, so the low 7 bits are enough here.
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // The last character's remaining bits go out in one final byte padded with zeros.
        if (bits > 0) {
            pdu.write(acc & 0xFF);
        }
        return pdu.toByteArray();
    }
}
