/*
 * Runs the engine start-up sequence on the thread MainApp creates for it. It starts the network
 * service, loads the contacts cache and registers listeners and the contacts update receiver. The
 * full engine starts only when SessionManager.isContinue() is true. Afterwards it creates the
 * status icon bitmaps, initializes Glide, starts the socket service and trims the logs.
 */
package com.zalrebex.zangi

import com.zalrebex.zangi.core.services.impl.ZangiNetworkService
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.managers.SessionManager
import com.bumptech.glide.Glide

object StartEngineTask : Runnable {

    override fun run() {
        Logger.info(
            MainApplication.tag, "MainApplication want to start engine"
        )

        ZangiNetworkService.start()

        NotificationHelper.getInstance().getConnectionService().getContactsCache()
        NotificationHelper.initListeners()
        ContactsManager.registerUpdateReceiver()
        Logger.info(MainApplication.tag, "Z_ENGINE TRY TO START")

        if (SessionManager.isContinue()) {
            Logger.info(
                MainApplication.tag, "Z_ENGINE USER WAS LOGGED IN STARTING FULL ENGINE"
            )
            // Both engine starts run in this order, and only for a continuing session.
            NotificationHelper.getInstance().startEngine()
            NotificationHelper.getInstance().startEngine2()
        } else {
            Logger.info(
                MainApplication.tag, "Z_ENGINE USER WAS NOT LOGGED IN, PARTIAL START"
            )
        }

        // read the cached bitmaps once so they are created here
        IconCache.editedMessageBitmap
        IconCache.statusSeenBitmap
        IconCache.statusSentBitmap
        IconCache.whiteStatusSentBitmap
        IconCache.statusDeliveredBitmap
        IconCache.statusEmptyBitmap

        // Builds the Glide singleton here on the background thread rather than at the first image
        // load.
        Glide.get(MainApplication.context)

        NotificationHelper.getInstance().getSocketService().start()

        Logger.cleanOversizedLogs()
        Logger.deleteNextDayLog()
    }

}
