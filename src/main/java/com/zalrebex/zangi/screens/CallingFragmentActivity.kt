package com.zalrebex.zangi.screens

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.events.CallErrorType
import com.zalrebex.zangi.core.events.ZangiUIEventArgs
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.groupcall.ConferenceCallFragment
import com.zalrebex.zangi.screens.groupcall.ConferenceCallPresenter
import com.zalrebex.zangi.screens.phone.BusyCallFragment
import com.zalrebex.zangi.screens.phone.UnavailableCallScreen
import com.zalrebex.zangi.screens.phone.InCallFragment
import com.zalrebex.zangi.screens.phone.IncomingCallFragment
import com.zalrebex.zangi.screens.phone.OutgoingCallScreen
import com.zalrebex.zangi.screens.phone.callback.InCallListener
import com.zalrebex.zangi.screens.phone.callback.UiEventListener
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.phone.callback.VideoCallListener
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * Host of the call screens. The navigator keeps the intent it opens the call screen with in
 * [intent], and the launch bundle's callScreenAction says which screen to show: 0 incoming,
 * 1 outgoing, 2 answered from the notification, 3 video, 4 group call. While a call shows its
 * chat buttons, [chatScreenButtonsState] is true.
 */
open class CallingFragmentActivity : AppModeNotifierActivity(), VideoCallListener, InCallListener {

    /** The group call's presenter, handed over by the group call screen. */
    private var conferenceCallPresenter: ConferenceCallPresenter? = null

    /** True once the user has touched the incoming call's controls. */
    private var userInteracted = false

    /** The call out that the busy or unavailable screen shown was made for. */
    private var endScreenSessionId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sInstance = this
        val container = FrameLayout(this)
        // Every screen lookup and replace in this host uses this id.
        container.id = R.id.drawer_layout
        setContentView(container)
        // On recreation the restored call screen stays.
        if (savedInstanceState == null) {
            showCallScreen()
        }
        // The engine's call states reach the screen shown; once answered, the outgoing or incoming
        // call gives way to the in-call screen (the video call screen for a video call), and a
        // call out that is busy, unavailable or not found to the busy or unavailable screen, which
        // then gets that call's events only.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.ACTION_UI_EVENT) { o ->
            val args = (o as? Intent)?.getParcelableExtra<ZangiUIEventArgs>(ZangiUIEventArgs.EXTRA_UI_EVENT)
            // Reassigned below to the busy or unavailable screen, so the same event reaches it.
            var shown = supportFragmentManager.findFragmentById(R.id.drawer_layout)
            // Incoming takes video from the launch bundle's IS_VIDEO_CALL; outgoing from the
            // current session, false when there is none.
            if (args?.eventType == CallErrorType.CONNECTED && (shown is OutgoingCallScreen || shown is IncomingCallFragment)) {
                val video = if (shown is IncomingCallFragment) getScreenService().launchBundle.getBoolean(AppConstants.IS_VIDEO_CALL)
                        else AvSession.getCurrentSession()?.isVideoAllowed == true
                // Stored in the launch bundle before the new screen is created.
                getScreenService().launchBundle.putBoolean(AppConstants.turnOnLocalVideoAction, video)
                showScreen(if (video) VideoCallScreen() else InCallFragment())
                // The CONNECTED event itself is not passed to the new screen.
                return@addObserver
            }
            // shown is null when an event arrives before any screen is committed.
            if (args != null && args.avSession != null && (shown == null || shown is OutgoingCallScreen)) {
                val endScreen = when (args.eventType) {
                    CallErrorType.BUSY -> BusyCallFragment().apply { setSession(args.avSession) }
                    CallErrorType.UNAVAILABLE, CallErrorType.REQUEST_TIME_OUT, CallErrorType.NOT_FOUND ->
                        UnavailableCallScreen().apply { setSession(args.avSession); setCallError(args.eventType) }
                    else -> null
                }
                if (endScreen != null) {
                    showScreen(endScreen)
                    // Runs the replace now so the end screen is attached before it gets this
                    // event.
                    supportFragmentManager.executePendingTransactions()
                    shown = endScreen
                    // Later events reach the busy screen only for this session id.
                    endScreenSessionId = args.sessionId
                }
            }
            // While the busy screen shows, events of other sessions are dropped.
            if (args != null && shown is UiEventListener && (!isBusyScreen() || args.sessionId == endScreenSessionId)) {
                shown.processUIEvent(args)
            }
        }
        // A call's session is gone, ended on either side: with no call left, the call screen closes
        // (the busy and unavailable screens stay until the user closes them).
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.CALL_CLOSED) {
            // The busy and unavailable screens keep the activity open after the call is gone.
            if (!AvSession.hasActiveSession() && !isBusyScreen()) finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Keeps getIntent() on the newest intent; the screen itself is picked from the launch
        // bundle.
        setIntent(intent)
        showCallScreen()
    }

    /** Shows the screen the launch bundle's callScreenAction asks for; with no call, closes. */
    private fun showCallScreen() {
        // -1 when the key is absent, which falls to the else branch.
        val action = getScreenService().launchBundle.getInt(AppConstants.callScreenAction, -1)
        val fragment: Fragment = when (action) {
            0 -> IncomingCallFragment()
            1 -> OutgoingCallScreen()
            2 -> InCallFragment()
            3 -> VideoCallScreen()
            4 -> ConferenceCallFragment()
            else -> {
                // An unknown action shows the in-call screen only while a session is active.
                if (!AvSession.hasActiveSession()) {
                    finish()
                    return
                }
                InCallFragment()
            }
        }
        showScreen(fragment)
    }

    private fun showScreen(fragment: Fragment) {
        // Allowing state loss lets call events switch screens after the state is saved, where
        // commit() throws IllegalStateException.
        supportFragmentManager.beginTransaction()
            .replace(R.id.drawer_layout, fragment, fragment.javaClass.canonicalName)
            .commitAllowingStateLoss()
    }

    fun setConferenceCallService(presenter: ConferenceCallPresenter?) {
        conferenceCallPresenter = presenter
    }

    fun getConferenceCallService(): ConferenceCallPresenter? = conferenceCallPresenter

    fun setUserInterated() {
        userInteracted = true
    }

    fun isUserInterated(): Boolean = userInteracted

    /** The call turns to video: the video call screen takes over. */
    override fun processVideoCall(guid: String) {
        // An existing video screen is not recreated.
        if (supportFragmentManager.findFragmentById(R.id.drawer_layout) !is VideoCallScreen) {
            showScreen(VideoCallScreen())
        }
    }

    /** Video is off on both sides: the video call screen gives way to the in-call screen. */
    override fun processInCall(isInCall: Boolean) {
        // false changes nothing.
        if (isInCall && supportFragmentManager.findFragmentById(R.id.drawer_layout) !is InCallFragment) {
            showScreen(InCallFragment())
        }
    }

    /** Passed on to the video call screen when it is the one shown. */
    override fun processVideoCallConnection(guid: String) {
        (supportFragmentManager.findFragmentById(R.id.drawer_layout) as? VideoCallListener)?.processVideoCallConnection(guid)
    }

    /** True while the busy-call or unavailable screen (both the busy screen) is the one shown. */
    fun isBusyScreen(): Boolean = (supportFragmentManager.findFragmentById(R.id.drawer_layout) as? BaseCallScreenFragment)
        ?.getCurrentScreen() == BaseCallScreenFragment.ScreenId.SCREEN_BUSY

    override fun onDestroy() {
        // Unregistered here so events stop reaching a destroyed activity.
        NotificationCenter.removeObserver(this, NotificationCenter.NotificationId.ACTION_UI_EVENT)
        NotificationCenter.removeObserver(this, NotificationCenter.NotificationId.CALL_CLOSED)
        // Cleared only if no newer call host has taken the reference.
        if (sInstance === this) sInstance = null
        super.onDestroy()
    }

    companion object {
        /**
         * Read through getInstance() or the instance property.
         */
        private var sInstance: CallingFragmentActivity? = null

        /**
         * A static shared across hosts, separate from each activity's own intent.
         */
        @JvmField
        var intent: Intent? = null

        @JvmField
        var chatScreenButtonsState: Boolean = false

        @JvmStatic
        fun getInstance(): CallingFragmentActivity? = sInstance

        /**
         * Renamed on the JVM because the property's getter would clash with getInstance().
         */
        val instance: CallingFragmentActivity?
            @JvmName("instanceProperty") get() = sInstance
    }
}
