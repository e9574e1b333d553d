/*
 * Builds a RecentEntry from the badge count and the number extras in the Intent, and shows it as a
 * missed-call notification through NotificationHelper.
 */
package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.api2.BadgeManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentEntry;
import com.zalrebex.zangi.core.utils.AppConstants;

public class MissedPushNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = MissedPushNotificationReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        int missedCount = BadgeManager.INSTANCE.getBadgeCount();
        RecentEntry recentEntry = new RecentEntry();
        // With more than one missed call the entry is a summary: a badge count of 3 gives the
        // label "Missed calls(3)" and an empty number. Otherwise the entry describes the single
        // call.
        if (missedCount > 1) {
            recentEntry.setJid("Missed calls(" + missedCount + ")");
            recentEntry.setNumber("");
        } else {
            ZangiContact contact = NotificationHelper.getInstance().getContactManager().findContactByNumber(intent.getStringExtra(AppConstants.missedCallDisplayNumberAction));
            String s =  intent.getStringExtra(AppConstants.missedCallDisplayNumberAction);
            // The number extra is shown with a "+" in front. A matching contact supplies the name;
            // with no match, the "+" number also serves as the name. The alias extra goes into the
            // email field.
            if (contact != null) {
                recentEntry.setJid("Missed call");
                recentEntry.setNumber("+" + s);
                recentEntry.setName(contact.getName());
                recentEntry.setEmail(intent.getStringExtra(AppConstants.missedCallAliasNumberAction));
            } else {
                recentEntry.setJid("Missed call");
                recentEntry.setNumber("+" + s);
                recentEntry.setName("+" + s);
                recentEntry.setEmail(intent.getStringExtra(AppConstants.missedCallAliasNumberAction));
            }
        }
        NotificationHelper.getInstance().showMissedCallNotification(R.drawable.missed_icn_notification, recentEntry);
    }
}
