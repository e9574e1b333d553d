/*
 * Dispatches app-wide events by NotificationId to registered observer callbacks. Observers live in
 * a SparseArray keyed by the id's ordinal, and each key holds a list of ObserverEntry objects.
 * Registration and removal must run on the main thread and throw otherwise. postNotification moves
 * delivery onto the main thread, while notifyObservers and notifyObserversNow run callbacks on
 * whatever thread calls them. Callbacks run in registration order.
 */
package com.zalrebex.zangi.core.utils

import android.os.Handler
import android.os.Looper
import android.util.SparseArray

object NotificationCenter {

    /**
     * The number passed to each constant is not stored. Observers are keyed by ordinal, which is
     * the constant's position in this list, so reordering or inserting constants shifts the key of
     * every constant after it.
     */
    enum class NotificationId(value: Int) {
        MUTE_CHANGED(0),
        PROFILE_CHANGED(1),
        CONVERSATION_BADGES_CHANGED(2),
        CONVERSATION_DELETED(3),
        GROUP_AVATAR_CHANGED(4),
        GROUP_IMAGE_CHANGED(5),
        GROUP_CHANGED(6),
        CONVERSATION_CHANGED(7),
        UPDATE_ALL_CONVERSATIONS(8),
        MISSED_NOTIFICATION(9),
        ACTION_UI_EVENT(10),
        REMOVE_BITMAP_FROM_CACHE(11),
        CALL_CLOSED(12),
        GIF_OPENED(13),
        CONTACT_LIST_CHANGED(14),
        REGISTRATION_SUCCESS(15),
        REGISTRATION_FAILURE(16),
        UNREGISTRATION_SUCCESS(17),
        CONNECTION_STATUS_CHANGED(18),
        BACKGROUND_TASK_FINISH(19),
        UPDATE_RECENT_ITEM(20),
        CONTACT_CHANGED(21),
        ADD_FAVORITE(22),
        CREATE_TRANSFER_ID(23),
        FILE_DOWNLOAD_COMPLETE(24),
        REGISTRATION_EVENT(25),
        BECOME_BACKGROUND(26), STICKER_DOWNLOAD_COMPLETE(26),
        STICKER_DOWNLOAD_PROGRESS(27),
        FILE_DELETED(28),
        CRASH(29),
        SEND_LOGIN_ACTION(30),
        UPDATE_GALLERY(31),
        GROUP_ROOM_SETTINGS_TIMER_FIRED(32),
        GROUP_ROOM_SETTINGS_RESPONSE(33),
        GROUP_ROOM_SETTINGS_ROLE_CHANGED_RESULT(34),
        BACKGROUND_MODE_CHANGED(35),
        MESSAGE_STATUS_CHANGED(36),
        MESSAGE_STATUS_CHANGED_LIST(37),
        INVITE_IMAGE_BROWSER_TO_DELETE_ITEM(38),
        MEDIA_FILE_UPLOADING_PROGRESS(39),
        MEDIA_FILE_UPLOADING_FAILD(40),
        MEDIA_FILE_UPLOADING_COMPLETED(41),
        MEDIA_FILE_COMPRESS(42),
        GROUP_KICK(43),
        SHOW_TYPING(44),
        CALL_FORGROUND_NOTIFICATION(45),
        REPLACE_CALL_ID(46),
        IMAGE_VIDEO_EDIT_ACTIVITY(47),
        CONVERSATION_LIST_ITEM_SET_UNCHECKED(48),
        STICKER_ITEM_PARAMS_CHANGED(49),
        UPDATE_BOTTOM_SHEET_GIF_STATE(50),
        CAMERA_ROTATED(51),
        DEVICE_WAS_ROTATED(52),
        ADD_NEW_RECENT_STICKER(53),
        ENGINE_START_2(54),
        EMOJI_LOADED(55),
        UPDATE_GROUP_MESSAGE_ITEM(56),
        UPDATE_CHILDE_MESSAGE(57),
        CONFERENCE_ACTIVE_USER_DATA(58),
        UPDATE_DATE_IN_CONVERSATION(59),
        UPDATE_TME_ZONE(60),
        UPDATE_TIME_IN_CONVERSATION(61),
        SAVE_FILE(62),
        FILE_DOWNLOADED_INPROGRESS(63),
        ADD__INCOMMIG_MESSAGE_ITEM_IN_CONVERSATION(64),
        INCOMING_SHARED_MEDIA_MESSAGE(65),
        CLEAR_SELECTED_ITEMS(66),
        INTERNET_CONECTED(67),
        INTERNET_CONECTION_FAILED(68),
        REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE(69),
        BLOCK_AND_UNBLOCK_CONTACT(70),
        REMOVE_PROFILE_IMAGE_AND_VIDEO_LIST(71),
        CHANGE_PROFILE_INFO_SCREEN_ITEMS(72),
        UPDATE_CONTACT_TAB_LIST(73),
        UPDATE_SMS_TAB_LIST(74),
        USER_ONLINE_STATUS(75),
        CHANGE_TABS_WHEN_STARTED_GROUP_CALL(76),
        UPDATE_RECENT_LIST(77),
        FRIEND_DELETE(78),
        DELETE_AVATAR(79),
        UPDATE_HOME_PAGE(80),
        SC_UPDATE_DESCRIPTION(81),
        SC_CONFIRM_CREATE_GROUP(82),
        UPDATE_USER_MEDIA_THUMBNAILS(83),
        UPDATE_PROFILE_IMAGE_AND_VIDEO_LIST(84),
        CHECK_MY_PROFILE(85),
        OPEN_SEARCH_VIEW(86),
        UPDATE_REFERENCE_SCREEN(87),
        SUBSCRIPTION_CHECK_IN_REGISTRATION_PROCESS(88),
        PLAY_SOUND_FOR_MESSAGE_RECIVED(89);

        companion object {
            private val allValues = values()
        }
    }

    private val tag = javaClass.canonicalName
    /**
     * Holds one observer list per id. A list is created on the first addObserver for an id and
     * stays, possibly empty, after its observers are removed.
     */
    private val observersByEvent = SparseArray<ArrayList<ObserverEntry>>()

    /**
     * Calls each callback registered for id with o, on the caller's thread. Nothing happens when
     * no list exists for the id or the list is empty, and entries with a null callback are
     * skipped.
     */
    fun notifyObservers(id: NotificationId, o: Any?) {
        observersByEvent.get(id.ordinal)?.let { observerEntries ->
            if (observerEntries.isNotEmpty()) {
                for (entry in ArrayList(observerEntries)) {
                    // A callback may add or remove observers for this same id while it runs; the
                    // loop walks a copy, so such changes apply from the next notification.
                    entry.callback?.invoke(o)
                }
            }
        }
    }

    /**
     * Delivers synchronously on the current thread, exactly as notifyObservers does, with no hop
     * to the main thread.
     */
    fun notifyObserversNow(id: NotificationId, o: Any?) {
        notifyObservers(id, o)
    }

    /** The center under the names some callers reach it by. */
    @JvmStatic
    fun getInstance(): NotificationCenter = this

    @JvmStatic
    fun defaultCenter(): NotificationCenter = this

    fun postNotificationName(id: NotificationId, o: Any?) = postNotification(id, o)

    fun postNotification(id: NotificationId, o: Any?) {
        // From any other thread, delivery is queued on the main looper through a new Handler, so
        // the caller returns before observers run. On the main thread, observers run before this
        // returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val handler = Handler(Looper.getMainLooper())
            handler.post(PostNotificationTask(id, o))
        } else {
            notifyObservers(id, o)
        }
    }


    /**
     * Registers one callback for each listed id, and each id goes through the duplicate check in
     * addObserver.
     */
    fun addObservers(observer: Any, callback: ((Any?) -> Unit)?, vararg ids: NotificationId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            for (id in ids) {
                addObserver(observer, id, callback)
            }
        } else {
            throw RuntimeException("addObserver allowed only from MAIN thread")
        }
    }

    /**
     * If this observer is already present for id (matched with equals), it keeps its first
     * callback and the new one is dropped. The same observer can still be registered under several
     * ids.
     */
    fun addObserver(observer: Any, id: NotificationId, callback: ((Any?) -> Unit)?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val entry = ObserverEntry(observer, callback)

            var observerEntries = observersByEvent.get(id.ordinal)
            if (observerEntries == null) {
                observerEntries = ArrayList()
                observersByEvent.put(id.ordinal, observerEntries)
            } else {
                for (observerEntry in observerEntries) {
                    if (observerEntry.observer == observer) {
                        return
                    }
                }
            }
            observerEntries.add(entry)
        } else {
            throw RuntimeException("addObserver allowed only from MAIN thread")
        }
    }

    /**
     * Only the first matching entry is removed. The break right after remove stops the loop before
     * the iterator sees the changed list.
     */
    fun removeObserver(observer: Any, id: NotificationId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val observerEntries = observersByEvent.get(id.ordinal)
            if (observerEntries != null) {
                for (observerEntry in observerEntries) {
                    if (observerEntry.observer == observer) {
                        observerEntries.remove(observerEntry)
                        break
                    }
                }
            }
        } else {
            throw RuntimeException("removeObserver allowed only from MAIN thread")
        }
    }

    /**
     * Walks every id key and removes at most one matching entry from each list. The per-list break
     * is needed for the same reason as in removeObserver.
     */
    fun removeObserverFromAll(observer: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val s = observersByEvent.size()
            for (i in 0 until s){
                val key = observersByEvent.keyAt(i)
                val observerEntries = observersByEvent.get(key)
                for (observerEntry in observerEntries) {
                    if (observerEntry.observer == observer) {
                        observerEntries?.remove(observerEntry)
                        break
                    }
                }
            }
        } else {
            throw RuntimeException("removeObserver allowed only from MAIN thread")
        }
    }

    /**
     * Runnable that postNotification queues on the main looper; when run, it dispatches through
     * notifyObservers.
     */
    private class PostNotificationTask(
        private val id: NotificationId,
        private val o: Any?
    ) : Runnable {

        override fun run() {
            notifyObservers(id, o)
        }
    }
}
