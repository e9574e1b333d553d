/*
 * Shares one MessageCache, holding a MessageViewState, per string key across threads. takeOrLoad
 * returns the cached entry. When caching is enabled and a message is given, it builds the entry
 * from the message and stores it. A per-key lock, counted in keyLockUsers, keeps concurrent
 * callers for one key from building it twice and is dropped when its last user leaves. store,
 * evict and clear2 change the map under cacheLock.
 */
package com.zalrebex.zangi.core.cache

import com.zalrebex.zangi.core.model.sms.ZangiMessage

class MessageCache {

    val viewState = MessageViewState()

    companion object {
        private val keyLocks = HashMap<String, Any>()
        private val keyLockUsers = HashMap<String, Int>()
        private val cacheLock = Any()
        private val cache = HashMap<String, MessageCache>()

        fun getKeyLocks(): HashMap<String, Any> {
            return keyLocks
        }

        fun clear2() {
            synchronized(cacheLock) {
                cache.clear()
            }
        }

        fun takeOrLoad(key:String, message: ZangiMessage?, enableCaching: Boolean): MessageCache?{
            var calculation: MessageCache? = null

            // one lock object per key, so a given entry is loaded by one thread at a time
            val lock = synchronized(keyLocks) {
                // The count rises before the lock is handed out, so another thread's cleanup
                // cannot remove the lock while this caller still waits on it. With two callers the
                // count is 2, and the first to finish lowers it to 1.
                keyLockUsers[key] = (keyLockUsers[key] ?: 0) + 1
                keyLocks.getOrPut(key) { Any() }
            }
            synchronized(lock) {
                synchronized(cacheLock) {
                    calculation = cache[key]
                }

                // With caching off or no message, a miss returns null and stores nothing.
                if (enableCaching && calculation == null && message != null) {
                    val loaded = message.getCalculationObject()
                    calculation = loaded
                    store(key, loaded)
                }
            }

            synchronized(keyLocks) {
                val users = (keyLockUsers[key] ?: 1) - 1
                if (users <= 0) {
                    keyLockUsers.remove(key)
                    keyLocks.remove(key)
                } else {
                    keyLockUsers[key] = users
                }
            }

            return calculation
        }

        fun store(key: String, value: MessageCache) {
            synchronized(cacheLock) {
                cache[key] = value
            }
        }

        fun evict(key:String) {
            synchronized(cacheLock) {
                cache.remove(key)
            }
        }
    }
}
