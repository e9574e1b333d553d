/*
 * Bound service that exposes a sync adapter whose onPerformSync does nothing, so the system can
 * register and schedule syncs for the account without any data being moved. The adapter is created
 * lazily on the first bind and reused afterwards through a static field.
 */
package com.zalrebex.zangi.utils;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class ContactsSyncAdapterService extends Service {
    private static class SyncAdapter extends AbstractThreadedSyncAdapter {

        SyncAdapter(Context context) {
            // Passing true as autoInitialize lets the base class answer initialize requests by
            // marking the account syncable, without those requests reaching onPerformSync.
            super(context, true);
        }

        /**
         * Left empty, so each sync ends at once with nothing recorded in SyncResult.
         */
        @Override
        public void onPerformSync(
                            Account account,
                            Bundle extras,
                            String authority,
                            ContentProviderClient provider,
                            SyncResult syncResult) {
        }
    }

    /**
     * Shared by every bind; it keeps the context of whichever service instance created it first.
     */
    private static SyncAdapter sSyncAdapter = null;

    private SyncAdapter getSyncAdapter() {
        if (sSyncAdapter == null) {
            sSyncAdapter = new SyncAdapter(this);
        }
        return sSyncAdapter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getSyncAdapter().getSyncAdapterBinder();
    }
}
