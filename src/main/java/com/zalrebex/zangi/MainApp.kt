/*
 * Extends the base application with start-up work and a screen-density check. onCreate sets the
 * storage root under the external files folder, creates the image cache and runs file migrations.
 * It then calls Emoji.replaceEmoji once and reconnects the socket for a continuing session.
 * Finally it registers notification channels and starts StartEngineTask on a new thread.
 */
package com.zalrebex.zangi

import android.content.res.Configuration
import android.os.Build
import android.os.Process
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.managers.FileMigrationManager
import com.zalrebex.zangi.managers.SessionManager
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.utils.AppUtils

class MainApp : MainApplication() {
    override fun onConfigurationChanged(newConfig: Configuration) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The stored density defaults to 0, which differs from any real densityDpi. So the
            // first configuration change after install saves the density and kills the process
            // once.
            val screenResolution = NotificationHelper.getInstance().profileService.getInt("screen_resolution", 0)
            if (newConfig != null && screenResolution != newConfig.densityDpi) {
                // The value is saved before the kill so the restarted process finds a matching
                // density and does not kill itself again.
                NotificationHelper.getInstance().profileService.setInt("screen_resolution", newConfig.densityDpi, true)

                if (HomeActivity.getInstance() != null) {
                    HomeActivity.getInstance().finish()
                }
                BaseFragmentActivity.sInstance?.finish()
                Process.killProcess(Process.myPid())
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()

        val directory = getExternalFilesDir("Socios")
        StoragePaths.setRootDir(directory?.path)

        ImageFileUtils.createCacheDirectory()

        FileMigrationManager.runMigrations()

        // the result is discarded; only the side effects of the call are wanted
        Emoji.replaceEmoji("some text", null, AppUtils.scaleDpToPx(25), false)

        if (SessionManager.isContinue()) {
            val signaling = NotificationHelper.getInstance()?.getTransportService()
            if (signaling != null)
                signaling.setListener(ChatScreenManager)
            NotificationHelper.getInstance().getSocketService().connect()
        }

        NotificationHelper.createNotificationChannels(this)

        val startEngineTask = Thread(StartEngineTask)
        startEngineTask.start()
    }


}
