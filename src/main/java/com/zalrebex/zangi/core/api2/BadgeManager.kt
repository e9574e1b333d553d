/*
 * Keeps the launcher icon badge equal to the unread-conversation count plus a stored missed-calls
 * count. Both counts are cached lazily, with -1 meaning not yet loaded. setBadgeCount saves the
 * missed-calls value through the profile service, and the refresh methods reload the unread count
 * from the transport service. Each change posts a runnable to the main looper that adds the two
 * counts and pushes the sum through ShortcutBadger. The refresh methods then post a
 * conversation-badge notification.
 */
package com.zalrebex.zangi.core.api2

import android.app.Notification
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import me.leolin.shortcutbadger.ShortcutBadger

object BadgeManager {
    private var TAG: String? = BadgeManager::class.java.canonicalName
    private var cachedUnreadCount = -1
    private var cachedBadgeCount = -1
    private val lock = Any()

    val badgeCount: Int
        get() {
            // The -1 check means a stored 0 is cached as 0, so later reads skip the profile
            // service.
            if (cachedBadgeCount == -1) {
                val eng = ZangiEngine.getInstance()
                cachedBadgeCount =
                    eng.getProfileService().getInt(AppConstants.missedCallsLabel, 0)
            }
            return cachedBadgeCount
        }

    val unreadCount: Int
        get() {
            // Once loaded, the value stays until refreshBadge or refreshBadgeWithNotification
            // overwrites it; nothing else here reloads it.
            if (cachedUnreadCount == -1) {
                val eng = ZangiEngine.getInstance()
                cachedUnreadCount = eng.getTransportService().getUnreadConversationsCount()
            }

            return cachedUnreadCount
        }

    fun setBadgeCount(badgeCount: Int) {
        // An equal value skips both the write and the badge post: setting 3 while the cache holds
        // 3 does nothing.
        if (cachedBadgeCount != badgeCount) {
            val eng = ZangiEngine.getInstance()
            eng.getProfileService().putInt(AppConstants.missedCallsLabel, badgeCount, true)
            cachedBadgeCount = badgeCount

            postBadgeUpdate(null)
        }
    }

    fun getCount(): Int = badgeCount

    fun setCount(count: Int) = setBadgeCount(count)

    private fun postBadgeUpdate(notification: Notification?) {
        // The counts are read when the runnable runs on the main thread, not when it is posted;
        // for example, 2 unread plus 3 missed gives a badge of 5.
        val postRunnable = Runnable {
            try {
                val count = unreadCount + badgeCount

                // Only Xiaomi devices given a notification attach the count to it; every other
                // case uses the plain count.
                if (DeviceManager.isXiaomi && notification != null) {
                    ShortcutBadger.applyNotification(MainApplication.getContext(), notification, count)
                } else {
                    ShortcutBadger.applyCount(MainApplication.getContext(), count)
                }
            } catch (e: Exception) {
                Logger.error(TAG, e.message)
            }
        }

        val handler = Handler(Looper.getMainLooper())
        handler.post(postRunnable)
    }

    fun refreshBadge() {
        // The lock serializes the reload, post and broadcast of the refresh methods; setBadgeCount
        // and the getters do not take it.
        synchronized(lock) {
            val eng = ZangiEngine.getInstance()
            cachedUnreadCount = eng.getTransportService().getUnreadConversationsCount()

            postBadgeUpdate(null)

            notifyConversationBadgeChanged()
        }
    }

    fun refreshBadgeWithNotification(notification: Notification) {
        synchronized(lock) {
            val eng = ZangiEngine.getInstance()
            cachedUnreadCount = eng.getTransportService().getUnreadConversationsCount()

            postBadgeUpdate(notification)

            notifyConversationBadgeChanged()
        }
    }

    /**
     * With a null jid, the intent carries only its action and no conversation extra.
     */
    fun notifyConversationBadgeChanged(jid: String? = null) {
        val intent = Intent("com.zalrebex.sociosnetwork.ScreenTabSms.badge")
        if (jid != null) {
            intent.putExtra("com.zalrebex.sociosnetwork.c_jid", jid)
        }
        NotificationCenter.postNotification(
            NotificationCenter.NotificationId.CONVERSATION_BADGES_CHANGED,
            intent
        )
    }
}
