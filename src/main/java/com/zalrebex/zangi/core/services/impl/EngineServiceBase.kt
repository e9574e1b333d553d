/*
 * Gives engine services shared access to the application context and to other services of the
 * ZangiEngine singleton. The context is read once, when the object is built. Each service property
 * instead asks ZangiEngine.getInstance() again on every read, so it always returns whatever that
 * instance holds at the time.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api2.AccountInfo
import com.zalrebex.zangi.core.api2.ContactManager
import com.zalrebex.zangi.core.api2.PreferenceStore
import com.zalrebex.zangi.core.api2.SignalingService
import com.zalrebex.zangi.core.api2.Startable

abstract class EngineServiceBase : Startable {

    protected val context: Context = MainApplication.getMainContext()

    protected val configurationService: PreferenceStore
        get() = ZangiEngine.getInstance().profileService

    val storageService: ZangiDatabase
        get() = ZangiEngine.getInstance().transportService

    protected val contactService: ContactManager
        get() = ZangiEngine.getInstance().connectionService

    protected val networkService: AccountInfo
        get() = ZangiEngine.getInstance().networkService

    protected val signallingService: SignalingService
        get() = ZangiEngine.getInstance().presenceService
}
