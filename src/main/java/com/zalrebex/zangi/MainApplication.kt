/*
 * Base application holding process-wide context references, executors and the storage service; it
 * also installs the locale, the foreground listener and the crash handler. The init block points
 * both context references at the application and creates MessageStoreService before
 * attachBaseContext and onCreate run. onCreate then starts that service. Contexts are held weakly,
 * and context prefers one set through setMainContext, falling back to the application.
 */
package com.zalrebex.zangi

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.zalrebex.zangi.core.api2.ItemRepository
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.services.impl.MessageStoreService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ForegroundTracker
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

open class MainApplication : MultiDexApplication() {
    private var backgroundListener: ForegroundTracker.ForegroundListener = BackgroundListener()

    companion object {
        private val TAG: String = MainApplication::class.java.canonicalName

        val tag: String
            get() = TAG

        private var mainContextRef: WeakReference<Context>? = null
        private var appContextRef: WeakReference<Context>? = null

        var commonStorageService: ItemRepository? = null

        // Has four core threads and a maximum of six or twice the processor count minus one,
        // whichever is larger; for example, 8 processors give 15. The LinkedBlockingQueue is
        // unbounded, so new tasks queue up instead of adding threads beyond the four core ones.
        val mainExecutor = ThreadPoolExecutor(
            4,
            maxOf(6, Runtime.getRuntime().availableProcessors() * 2 - 1),
            500L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue()
        )

        // Sized like mainExecutor but a separate pool, returned by getBackgroundExecutor, so its
        // tasks do not wait behind worker tasks.
        val globalExecutor = ThreadPoolExecutor(
            4,
            maxOf(6, Runtime.getRuntime().availableProcessors() * 2 - 1),
            500L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue()
        )


        // Twenty fixed threads at minimum priority, created by TransferThreadFactory.
        val transferExecutor = ThreadPoolExecutor(
            20,
            20,
            500L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(),
            TransferThreadFactory
        )

        private val contactExecutor = ThreadPoolExecutor(
            2,
            2,
            500L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(),
            ContactThreadFactory
        )

        @JvmStatic
        fun getUserInfoSaver(): ItemRepository? = commonStorageService

        @JvmStatic
        fun getItemRepository(): ItemRepository? = commonStorageService

        @JvmStatic
        fun getHandler(): Handler = mainHandler

        // Uses the application whenever the main reference is unset or its context has been
        // garbage-collected.
        @get:JvmName("contextValue")
        val context: Context
            get() = if (mainContextRef?.get() == null) appContextRef!!.get()!!
            else mainContextRef!!.get()!!


        @get:JvmName("mainHandlerValue")
        val mainHandler: Handler by lazy {
            Handler(Looper.getMainLooper())
        }

        @JvmStatic
        fun getContext(): Context = context

        @JvmStatic
        fun getMainContext(): Context = context

        /** The application itself, for work that must not hold an activity. */
        @JvmStatic
        fun getAppContext(): Context = appContextRef!!.get()!!

        @get:JvmName("appContextValue")
        val appContext: Context
            get() = getAppContext()

        @get:JvmName("mainContextValue")
        val mainContext: Context
            get() = context

        @JvmStatic
        fun getMainHandler(): Handler = mainHandler

        @JvmStatic
        fun getExecutor(): ThreadPoolExecutor = mainExecutor

        @JvmStatic
        fun getApp(): Context = getAppContext()

        val commonStorage: ItemRepository?
            get() = commonStorageService

        @JvmStatic
        fun getStorageService(): ItemRepository? = commonStorageService

        @JvmStatic
        fun getBackgroundExecutor(): ThreadPoolExecutor = globalExecutor

        @JvmStatic
        fun getWorkerExecutor(): ThreadPoolExecutor = mainExecutor

        // Held weakly, so an activity passed here can be collected, after which context falls back
        // to the application.
        fun setMainContext(context: Context) {
            mainContextRef = WeakReference(context)
        }

    }

    init {
        mainContextRef = WeakReference(this)
        appContextRef = WeakReference(this)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        commonStorageService = MessageStoreService()
    }

    override fun attachBaseContext(base: Context?) {
        val pref = base?.getSharedPreferences(
            "com.zalrebex.zangi.core.c.b",
            Context.MODE_PRIVATE
        )
        // A missing preference yields "default", which selects the system language below. A null
        // base leaves localeCode null, which takes the first branch, where base!! throws.
        val localeCode = if (base != null && pref != null)
            pref.getString(AppConstants.languageCodeKey, "default")
        else null

        val cont = if (localeCode != "default") {
            SystemServiceManager.setLocale(base!!, localeCode!!)
        } else {
            // Resources.getSystem() reads the device configuration, not this app's overridden one.
            val defLocaleCode = Resources.getSystem().configuration.locale.language
            SystemServiceManager.setLocale(base!!, defLocaleCode)
        }
        super.attachBaseContext(cont)
    }

    override fun onCreate() {
        super.onCreate()

        ForegroundTracker.getInstance(this).addListener(backgroundListener)
        commonStorageService?.start()

        // The previously installed handler is captured so CrashHandler can forward every crash to
        // it.
        val def = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(def))
    }


    override fun onLowMemory() {
        super.onLowMemory()
        val intent = Intent()
        intent.action = "com.zalrebex.sociosnetwork.APPLICATION_LOW_MEMORY"
        sendBroadcast(intent)
    }
}
