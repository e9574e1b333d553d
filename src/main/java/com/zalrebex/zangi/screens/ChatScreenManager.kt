/*
 * Acts as a process-wide hub for the chat screen. It tracks the open ConversationFragment through
 * weak references and opens conversations from objects, jids, intents or notification bundles.
 * Fragment-facing events are posted as Runnables to the main handler, and each one does nothing
 * when no fragment is attached. It keeps a reference-counted cache of conversation background
 * bitmaps that are decoded on the application executor, and it forwards messages to the sender
 * that matches their type. As the ConversationCallback it decides whether an incoming message
 * becomes a notification, is dropped because its chat is active, or opens QuickChatActivity.
 */
package com.zalrebex.zangi.screens

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Bundle
import android.os.Parcelable
import android.telephony.TelephonyManager
import android.text.Html
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.callbacks.BitmapCallback
import com.zalrebex.zangi.core.FileWorker.FileTransferModel
import com.zalrebex.zangi.core.FileWorker.FileTransferModelParametrs
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.CallSettings
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.services.impl.ConversationCallback
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.PreferencesHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.items.conversationAdapterItems.ContactItem
import com.zalrebex.zangi.items.conversationAdapterItems.FileItem
import com.zalrebex.zangi.items.conversationAdapterItems.ImageItem
import com.zalrebex.zangi.items.conversationAdapterItems.LocationItem
import com.zalrebex.zangi.items.conversationAdapterItems.StickerItem
import com.zalrebex.zangi.items.conversationAdapterItems.TextItem
import com.zalrebex.zangi.items.conversationAdapterItems.VideoItem
import com.zalrebex.zangi.items.conversationAdapterItems.VoiceItem
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.managers.BooleanPreferences
import com.zalrebex.zangi.managers.SessionManager
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import com.zalrebex.zangi.screens.sms.MessageForwardFragment
import com.zalrebex.zangi.screens.sms.QuickChatActivity
import com.zalrebex.zangi.screens.sms.TakePhotoActivity
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.UIUtils
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.navigation.VoiceMessageManager
import java.lang.ref.WeakReference

/**
 * As a Kotlin object, one instance holds all of this state for the process. Both executor and
 * main-thread code reach it, and only the default background fields are guarded by lock.
 */
object ChatScreenManager : ConversationCallback {
    private val TAG = ChatScreenManager::class.java.canonicalName
    /**
     * Guards background and backgroundPath only; backgroundCache and the other fields are read and
     * written without it.
     */
    private val lock = Any()

    /**
     * Used both as the fragment tag and as the back-stack name when openConversation replaces the
     * container with a new ConversationFragment.
     */
    private val conversationViewTag = "conversationViewTag"

    /**
     * Written here only by onCallBack; nothing else in this object reads it.
     */
    var lastJid: String? = null
    var isEnabled: Boolean = true
    var isAnimated: Boolean = false
    /**
     * Maps a background path to its bitmap and a reference count. applyConversationBackground
     * moves counts between paths, and LoadBackgroundTask writes entries with count 1 from the
     * executor thread.
     */
    private val backgroundCache = HashMap<String, Pair<Bitmap, Int>>()

    /**
     * Weak, so a destroyed fragment can still be collected; readers here check both the reference
     * and get() before use, and closeConversationScreen clears it.
     */
    var conversationScreenRef: WeakReference<ConversationFragment>? = null
    /**
     * While true, an openConversation for the jid, activity and layout fragment already showing
     * calls goBack on the current fragment instead of returning early. It then opens through
     * audioHelper.openScreen and clears the flag; reset also clears it.
     */
    var isRestoring: Boolean = false
    /**
     * Cleared by openConversation when the requested conversation is already showing in the same
     * activity and nothing is being restored.
     */
    var isOutgoing: Boolean = false

    /**
     * Time in ms of the last quick chat launch; starting at -1 lets the first throttle check in
     * onNotification pass.
     */
    private var lastQuickChatTime: Long = -1
    /**
     * Passed as the extra message argument to the gif, sticker and location senders in
     * forwardMessage and cleared after each of them; getName falls back to its msgId.
     */
    var currentMessage: ZangiMessage? = null
    var conversationScreen: WeakReference<ConversationScreen>? = null

    /**
     * Starts true and initScreens sets it false, so the warm-up in initScreens runs once per
     * process.
     */
    private var initialized = true

    /**
     * Used by refreshContactScreen to refresh the forward screen's data source.
     */
    var forwardScreenRef: WeakReference<MessageForwardFragment>? = null
    var paused: Boolean = false

    /** The activity the conversation screen was last opened in. */
    var activityRef: WeakReference<FragmentActivity>? = null

    var mapLocationPicker: WeakReference<MapLocationPicker>? = null
    var fileGalleryActivity: WeakReference<ZangiFileGalleryActivity>? = null
    var groupMembersActivity: WeakReference<GroupMembersActivity>? = null
    var contactInfoActivity: WeakReference<ContactInfoActivity>? = null
    /** The group's contacts, handed to the add-members screen. */
    var contactList: ArrayList<ContactNumber>? = null

    var isConversationVisible: Boolean = false

    // What the chat screens report about the open conversation, for the conversation screen to
    // read: the message selection, how the chat was opened, and pending gallery deletions.
    var isSelectionLocked: Boolean = false
    var selectedCount: Int = 0
    var textOnlySelection: Boolean = false
    var statusInfoVisible: Boolean = false
    var shareMode: Boolean = false
    var draftText: String? = null
    var inVideoCall: Boolean = false
    var openedFromCall: Boolean = false
    var openedFromNotification: Boolean = false
    var deleteFromGallery: Boolean = false
    var messageDeleteFlag: Boolean = false
    var isAudioWaveShown: Boolean = false
    var forwardIsSalected: Boolean = false
    var animateOnShow: Boolean = true
    var pendingConversation: Conversation? = null
    var lastOpenedConversation: Conversation? = null
    /**
     * Written only by openConversation from its notifyTime argument; the jid and bundle overloads
     * both leave it null.
     */
    var lastNotifyTime: Long? = null
        private set

    /**
     * Needs both an activity recorded by openConversation and a fragment that is still added;
     * closeConversationScreen nulls activityRef, which makes this false.
     */
    val isConversationOpen: Boolean
        get() = activityRef != null && currentConversation != null

    /** Whether the open conversation is the one with this jid. */
    fun isConversationOpen(jid: String?): Boolean = isConversationOpen && jid != null && currentConversationJid == jid

    /**
     * Reads the flag from CallingFragmentActivity; nothing in this object writes it.
     */
    val isChatScreenButtonsState: Boolean
        get() = CallingFragmentActivity.chatScreenButtonsState

    /**
     * Null when currentConversation is null, otherwise that conversation's jid.
     */
    val currentConversationJid: String?
        get() {
            var jid: String? = null
            val conversation = currentConversation
            if (conversation != null) {
                jid = conversation.conversationJid
            } else {
                jid = null
            }
            return jid
        }

    /**
     * Returns the conversation shown by the current [ConversationFragment],
     * or null when that fragment is not added.
     */
    val currentConversation: Conversation?
        get() {
            // A fragment that still exists but is no longer added reports no conversation, so
            // callers do not act on a detached screen.
            if (conversationScreenRef != null) {
                if (conversationScreenRef!!.get() != null &&
                    !conversationScreenRef!!.get()!!.isAdded
                ) {
                    return null
                }
            }
            // A collected fragment, or no reference at all, also yields null.
            return if (conversationScreenRef == null) null else conversationScreenRef!!.get().let {if (it != null) it.conversation2 else null}
        }

    var isChatScreenActive: Boolean = false

    /** The display size in pixels. */
    val screenSize: Point
        get() = AppUtils.getScreenSize()

    fun scaleDpToPx(dp: Int): Int = AppUtils.scaleDpToPx(dp)

    fun cmToPixels(cm: Float, horizontal: Boolean): Float = AppUtils.cmToPixels(cm, horizontal)

    // The display and text helpers callers reach through this object; AppUtils does the work.
    fun dpToPx(dp: Int): Int = com.zalrebex.zangi.dpToPx(dp)

    fun pxToDp(px: Int): Int = AppUtils.pxToDp(px)

    fun getCachedScreenSize(context: Context): IntArray = AppUtils.getCachedScreenSize(context)

    fun roundCorners(bitmap: Bitmap, pixels: Int): Bitmap = AppUtils.roundCorners(bitmap, pixels)

    fun setPortraitOrientation(activity: android.app.Activity) = AppUtils.setPortraitOrientation(activity)

    fun getDefaultLimit(): Int = AppUtils.getDefaultLimit()

    fun isNumeric(str: String?): Boolean = AppUtils.isNumeric(str)

    fun isUnreservedChars(str: String?): Boolean = AppUtils.isUnreservedChars(str)

    fun normalizePhoneNumber(number: String?): String? = AppUtils.normalizePhoneNumber(number)

    /**
     * Delegates to the contact cache; openConversation by jid calls it with a null email to choose
     * between a contact-backed chat and a number-only one.
     */
    fun findContactByNumber(number: String?, email: String?): ZangiContact? =
        com.zalrebex.zangi.core.utils.contactcache.ContactCache.findContactByNumber(number, email)

    /**
     * Default background bitmap written by loadDefaultBackground; the getter takes lock, so it
     * waits until the paired write of path and bitmap has finished.
     */
    var background: Bitmap? = null
        get() {
            synchronized(lock) {
                return field
            }
        }
        private set

    /**
     * Empty until the first default load finishes; a null path from the services is stored as an
     * empty string.
     */
    var backgroundPath: String = ""
        get() {
            synchronized(lock) {
                return field
            }
        }
        private set

    /**
     * Reads the path from transportService, falling back to the profileService value and then to
     * the literal def. It loads the bitmap outside the lock and only then swaps both fields under
     * lock.
     */
    fun loadDefaultBackground() {
        val newPath = Engine.getInstance().transportService.getStringValue(
            "DEFAULT_BACKGROUND_PATH",
            Engine.getInstance().profileService.getString("DEFAULT_BACKGROUND_PATH", "def")
        )

        // Decoding happens before the lock is taken, so a slow load does not block readers of
        // background or backgroundPath.
        val newBackground = ImageFileUtils.loadBackground(newPath, false)

        synchronized(lock) {
            backgroundPath = newPath ?: ""
            background = newBackground
        }

    }

    /**
     * Submits LoadDefaultBackgroundTask to the application executor only while
     * SessionManager.isContinue() is true; a failed submission is logged and dropped.
     */
    fun loadBackgroundAsync() {
        if (SessionManager.isContinue()) {
            try {
                MainApplication.getExecutor().execute(LoadDefaultBackgroundTask)
            } catch (e: Exception) {
                Logger.error(TAG, e.message)
            }
        }
    }

    /** Forgets the message in focus and any conversation waiting to open. */
    override fun reset() {
        currentMessage = null
        pendingConversation = null
        isRestoring = false
    }

    /** True when the given jid's conversation is the one open. */
    fun isChatOpen(jid: String?): Boolean = jid != null && jid == currentConversationJid

    /** Remembers the number a call back was asked for. */
    fun onCallBack(number: String?) {
        lastJid = number
    }

    fun refreshContactScreen() {
        if (forwardScreenRef != null) {
            val s = forwardScreenRef!!.get()
            s?.refreshDataSource()
        }
    }

    /**
     * Posting to the main handler lets callers on any thread trigger RefreshScreensTask, which
     * calls into the fragment's views.
     */
    fun postRefresh() {
        MainApplication.getMainHandler().post(RefreshScreensTask)
    }

    /**
     * Hands the pending conversation out once; a second call returns null until openConversation
     * stores another.
     */
    fun takePendingConversation(): Conversation? {
        val pc = pendingConversation
        pendingConversation = null
        return pc
    }

    /**
     * Reads the bitmap without changing its reference count; returns null when the path was never
     * loaded or its last reference was released.
     */
    fun getCachedBackground(backgroundPath: String): Bitmap? {
        return if (backgroundCache[backgroundPath] != null) backgroundCache[backgroundPath]!!.first else null
    }

    /**
     * Runs applyConversationBackground for the shown conversation with no callback. This releases
     * one reference on backgroundOldPath and takes one on the conversation's current path.
     */
    fun refreshBackgroundFrom(backgroundOldPath: String, s: String?) {
        if (currentConversation != null) {
            val conv = currentConversation
            applyConversationBackground(conv!!, backgroundOldPath, null)
        }
    }

    /**
     * This setter and the next two forward to the live fragment and do nothing when none is
     * attached.
     */
    fun setConversationBackgroundFlag(b: Boolean) {
        val cs = if (conversationScreenRef == null) null else conversationScreenRef!!.get()
        cs?.setConversationBackgroundFlag(b)
    }

    fun setScrollFlag(z: Boolean) {
        val cs = if (conversationScreenRef == null) null else conversationScreenRef!!.get()
        cs?.setScrollFlag(z)
    }

    fun onNumberSelected(number: String) {
        val cs = if (conversationScreenRef == null) null else conversationScreenRef!!.get()
        cs?.onNumberSelected(number)
    }

    /**
     * Posts MessageUpdateTask so onMessageUpdated reaches the fragment on the main thread,
     * whichever thread reports the change.
     */
    fun updateMessage(message: ZangiMessage) {
        MainApplication.getMainHandler().post(MessageUpdateTask(message))
    }

    /**
     * Sets each pending message to transferFailed and writes it back; messages already marked
     * failed are skipped and not rewritten.
     */
    fun markPendingTransfersFailed() {
        for (message in ZangiEngine.getInstance().transportService.getPendingMessages()) {
            if (message.isMessageTransferStatusFaild) {
                continue
            }
            message.transferStatus = MessageTransferStatus.transferFailed
            Engine.getInstance().transportService.updateMessage(message)
        }
    }

    // No-op.
    fun attachActivity(reference: WeakReference<FragmentActivity>?) {
    }

    /**
     * Does nothing unless the fragment is still referenced and attached to an activity. It first
     * triggers the activity's back press, then removes the fragment in a transaction with a slide
     * animation. The refs are cleared only after that transaction is committed.
     */
    fun closeConversationScreen() {
        if (conversationScreenRef != null) {
            val s = conversationScreenRef!!.get()
            if (s != null) {
                if (s.activity != null) {
                    val manager = s.activity!!.supportFragmentManager

                    if (manager != null) {
                        if (conversationScreenRef != null) {
                            val fragment = conversationScreenRef!!.get()
                            if (fragment != null) {
                                val activity = fragment.activity
                                if (activity != null) {
                                    activity.onBackPressed()
                                }
                            }
                        }
                        val transaction = manager.beginTransaction()
                        if (transaction != null) {
                            transaction.setCustomAnimations(R.anim.slide_left_open, 0)
                            if (conversationScreenRef != null) {
                                val cs = conversationScreenRef!!.get()
                                if (cs != null) {
                                    transaction.remove(cs)
                                }
                            }
                            // commitAllowingStateLoss lets the removal run even after the activity
                            // has saved its state.
                            transaction.commitAllowingStateLoss()

                            conversationScreen = null
                            conversationScreenRef = null
                            activityRef = null
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds throwaway instances of the fragment, adapter, title view, conversation screen and
     * each message item type. It then posts a BottomSheet build to the main thread and reads each
     * IconCache drawable. None of the instances is kept.
     */
    fun initScreens() {
        if (!initialized) {
            return
        }

        initialized = false
        // These constructors run on the calling thread; only the BottomSheet is built on the main
        // handler.
        val cs = ConversationFragment()
        val adapter = ConversationAdapter(MainApplication.getContext(), null, null, true)
        var ctv = ConversationTitleView(MainApplication.getContext(), true)
        var convsScreen = ConversationScreen(MainApplication.getContext(), false, true)
        var textItem = TextItem(MainApplication.getContext(), true)
        var stickerItem = StickerItem(MainApplication.getContext(), true)
        var imageItem = ImageItem(MainApplication.getContext(), true)
        var videoItem = VideoItem(MainApplication.getContext(), true)
        var voiceItem = VoiceItem(MainApplication.getContext(), true)
        var locationItem = LocationItem(MainApplication.getContext(), true)
        var contactItem = ContactItem(MainApplication.getContext(), true)
        var fileItem = FileItem(MainApplication.getContext(), true)

        MainApplication.getMainHandler().post(BottomSheetInitTask)

        IconCache.emotionsButtonDrawable
        IconCache.plusActionDrawable
        IconCache.arrowActionDrawable
        IconCache.bottomSheetBackground
        IconCache.messageDateBackground
        IconCache.editTextBackground
        IconCache.timeLayoutBackground

    }

    /**
     * Finishes the dialer, gallery, contact info, shared media, photo, empty and file gallery
     * screens and the group info host activity, each only if its instance is present. The contact
     * info fragment view goes back instead of being finished.
     */
    fun closeAllScreens() {
        if (ScreenDialerActivity.sInstance != null) {
            val dialerActivity = ScreenDialerActivity.sInstance!!.get()
            dialerActivity?.finish()
        }

        val cl = ContactInfoFragmentView.getInstance().get()
        cl?.goBack()
        ApplicationGalleryBrowser.sInstance?.finish()
        val cia = ContactInfoActivity.instance?.get()
        cia?.finish()
        SharedMediaActivity.sInstance?.finish()
        TakePhotoActivity.instance?.finish()
        val ea = EmptyActivity.instance?.get()
        ea?.finish()
        ZangiFileGalleryActivity.finishInstance()
        val givfv = GroupInfoFragmentView.getInstanceRef()?.get()
        if (givfv != null) {
            val activity = givfv.activity
            activity?.finish()
        }
    }

    /**
     * Options for createTextMessage: hasSmile and hasLink are copied from zangiMessageInfo, and
     * both are -1 when that info is null.
     */
    private fun messageOptions(message: ZangiMessage): Map<String, Int> {
        val map = HashMap<String, Int>()
        val info = message.zangiMessageInfo
        map["hasSmile"] = if (info != null) info.hasSmile else -1
        val info1 = message.zangiMessageInfo
        map["hasLink"] = if (info1 != null) info1.hasLink else -1
        return map
    }

    /**
     * Moves one reference from oldPath to the conversation's path. Example: old has count 2 and
     * new has count 1; afterwards old has 1, new has 2, and updateBackgroundIfChanged posts a
     * refresh. A null conversation path is treated as empty.
     */
    fun applyConversationBackground(
        conversation: Conversation,
        oldPath: String,
        callback: BitmapCallback?
    ) {
        val newPath = conversation.backgroundPath ?: ""

        // Decrement old
        val oldEntry = backgroundCache[oldPath]
        if (oldEntry != null) {
            // At count 1 the entry is removed instead of dropping to 0, so getCachedBackground
            // returns null for that path.
            if (oldEntry.second == 1) {
                backgroundCache.remove(oldPath)
            } else {
                backgroundCache.put(oldPath, Pair(oldEntry.first, oldEntry.second - 1))
            }
        }

        // Increment new
        val newEntry = backgroundCache[newPath]

        // Cache hit: the count rises and the shown conversation is refreshed, but the callback is
        // not called on this path.
        if (newEntry != null) {
            backgroundCache.put(newPath, Pair(newEntry.first, newEntry.second + 1))
            updateBackgroundIfChanged(newPath, conversation.conversationJid)
        } else {
            // Cache miss: the path is decoded on the executor, enters the cache with count 1, and
            // the callback receives the bitmap.
            loadBackgroundTask(conversation.conversationJid, conversation.backgroundPath ?: "", callback)
        }
    }

    /**
     * Loads only on a cache miss and never changes the count of an existing entry; when the path
     * is already cached, the callback is not called.
     */
    fun loadConversationBackground(conversation: Conversation, callback: BitmapCallback?) {
        val path = conversation.backgroundPath
        if (!backgroundCache.containsKey(path)) {
            loadBackgroundTask(conversation.conversationJid, if (path == null) "" else path, callback)
        }
    }

    /**
     * Loads the conversation's background and opens the conversation in the activity's container;
     * with no conversation only the default background is loaded.
     */
    fun loadConversationBackground(conversation: Conversation?, activity: FragmentActivity, viewId: Int) {
        // With no conversation, only the default background is loaded and nothing opens.
        if (conversation == null) {
            loadBackgroundAsync()
            return
        }
        loadConversationBackground(conversation, null)
        openConversation(conversation, activity, viewId)
    }

    /**
     * Each call submits its own task to the application executor; the task posts the UI refresh
     * itself when it finishes.
     */
    private fun loadBackgroundTask(jid: String?, path: String, callback: BitmapCallback?) {
        MainApplication.getExecutor().execute(LoadBackgroundTask(path, jid, callback))
    }

    /**
     * Runs on the executor. It decodes the path and stores the bitmap with count 1, lets
     * updateBackgroundIfChanged update the shown conversation's path when the jid matches and post
     * a refresh, and then hands the bitmap to the callback.
     */
    private class LoadBackgroundTask : Runnable {
        private val path: String
        private val jid: String?
        private val callback: BitmapCallback?

        constructor(path: String, jid: String?, callback: BitmapCallback?) {
            this.path = path
            this.jid = jid
            this.callback = callback
        }

        override fun run() {
            val bmp = ImageFileUtils.loadBackground(path, false)

            // A put replaces any existing entry for the path, count included.
            backgroundCache.put(path, Pair(bmp, 1))

            updateBackgroundIfChanged(path, jid)

            // The callback runs on the executor thread, not on the main thread.
            if (callback != null) {
                callback.onBitmapReady(bmp)
            }
        }
    }

    /**
     * Drops the removed message's bitmap from the ImageLoader cache, keyed by message id; when
     * there is no cache nothing happens.
     */
    override fun onRemoved(messageId: String) {
        Logger.debug(TAG, "CACHE_onReceive msgId = $messageId")
        ImageLoader.getCache()?.let {
            it.removeBitmapFromCache(messageId)
            Logger.debug(TAG, "CACHE_onReceive removeFromCache msgId = $messageId")
        }
    }

    /**
     * Has three outcomes. It returns early when the same jid is already shown in the same activity
     * and nothing is being restored. It updates the live fragment in place when the activity
     * matches, and otherwise replaces the container with a new ConversationFragment. With no
     * activity, or while restoring, it opens through audioHelper.openScreen with the jid in the
     * arguments instead.
     */
    fun openConversation(conv: Conversation?, activity: FragmentActivity? = null, viewId: Int? = null, notifyTime: Long? = null, isOut: Boolean = false, without: Boolean = false) {
        // True when the target container holds no fragment laid out from XML
        var notInLayout = false
        // notInLayout is computed only for a CallingFragmentActivity with a container id;
        // otherwise it stays false.
        if (activity != null && activity is CallingFragmentActivity && viewId != null) {
            val fragmentManager = activity.supportFragmentManager
            val oldFragmentWithoutAnim = fragmentManager.findFragmentById(viewId)
            // An empty container, or one whose fragment was added in code, counts as not in
            // layout. That forces a fresh replace below even for the same activity.
            if (oldFragmentWithoutAnim == null || !oldFragmentWithoutAnim.isInLayout) {
                notInLayout = true
            } else {
                notInLayout = false
            }
        }

        if (currentConversation != null) {
            // Same jid, same activity and a fragment declared in the layout: outside restoring
            // only isOutgoing is cleared. While restoring, the current fragment goes back first
            // and opening continues.
            if (conv?.conversationJid == currentConversation!!.conversationJid && !notInLayout && activity != null) {
                var cActivity: FragmentActivity? = null
                if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
                    cActivity = conversationScreenRef!!.get()!!.activity
                }
                if (cActivity == activity) {
                    if (!isRestoring) {
                        isOutgoing = false
                        return
                    } else {
                        if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
                            conversationScreenRef!!.get()!!.goBack()
                        }
                    }
                }
            }
        }

        // With no container id, the new fragment replaces the content of R.id.drawer_layout.
        var viewIdR = viewId ?: R.id.drawer_layout
        // A conversation that is not new is marked complete before it is shown; new ones keep
        // their current flag.
        if (conv != null && !conv.isNew) {
            conv.isComplete = true
        }
        lastNotifyTime = notifyTime
        if (activity != null && !isRestoring) {
            var cActivity: FragmentActivity? = null
            if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
                cActivity = conversationScreenRef!!.get()!!.activity
            }
            // Reuses the live fragment through updateConversation; animateOnShow then resets to
            // true, so a caller's false applies to this one open only.
            if (activity === cActivity && !notInLayout) {
                if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
                    conversationScreenRef!!.get()!!.updateConversation(conv, animateOnShow)
                }
                animateOnShow = true
            } else {
                // New fragment: the conversation travels through pendingConversation rather than
                // the Bundle, and conv_without_animator is always set to true here.
                val args = Bundle()
                args.putBoolean("com.zalrebex.sociosnetwork.is_outgoing_sms", isOut)
                args.putBoolean("com.zalrebex.sociosnetwork.conv_without_animator", true)
                activityRef = WeakReference(activity)
                pendingConversation = conv

                val convScr = ConversationFragment()
                convScr.arguments = args
                val fragmentManager = activity.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()

                fragmentTransaction.replace(
                    viewIdR,
                    convScr,
                    conversationViewTag
                )
                // The same tag names the back-stack entry, so a back press in this activity pops
                // the conversation.
                fragmentTransaction.addToBackStack(
                    conversationViewTag
                )
                fragmentTransaction.commitAllowingStateLoss()
            }
        } else {
            // Reached with no activity or while restoring. The flag is cleared,
            // lastOpenedConversation keeps the object, and only the jid string goes into the
            // arguments.
            isRestoring = false
            lastOpenedConversation = conv
            val args = Bundle()
            args.putBoolean("com.zalrebex.sociosnetwork.is_outgoing_sms", isOut)
            args.putString("com.zalrebex.sociosnetwork.c_jid", if (conv!=null) conv.conversationJid else null)
            Engine.getInstance().audioHelper.openScreen(ConversationFragment::class.java, args)
        }
    }

    /**
     * Null jids are ignored; otherwise the fragment refreshes status text for that jid, whichever
     * conversation it shows.
     */
    fun profileChanged(jid: String?) {
        if (jid == null) {
            return
        }

        Logger.info(TAG, "PROFILE -> profileChanged + " + jid)
        if (conversationScreenRef != null) {
            val cs = conversationScreenRef!!.get()
            cs?.onStatusText(jid)
        }
    }

    /**
     * Resolves a jid to a Conversation. It first looks up the jid with every plus sign removed,
     * for example +15550100 as 15550100. If that fails and withoutCheck is true, it builds a group
     * conversation; otherwise it builds a single chat. A null jid opens with a null conversation.
     */
    fun openConversation(jid: String?, displayMail: String?, currentActivity: FragmentActivity? = null, withoutCheck: Boolean = false, backgroundPath: String? = null, displayName: String? = null, viewId: Int? = null, without: Boolean = false) {
        var conversation: Conversation? = null
        if (jid != null) {

            conversation =
                Engine.getInstance().transportService.getConversationByName(jid.replace("+", ""))

            if (conversation != null) {
                conversation.isComplete = true
            } else if (withoutCheck) {
                conversation = Conversation()
                conversation.isComplete = true
                // withoutCheck doubles as the group flag, so it is always true in this branch.
                conversation.isGroup = withoutCheck
                conversation.displayEmail = displayMail
                conversation.conversationJid = jid

                // The raw jid, plus sign kept, gets a second lookup, and a match replaces the
                // built conversation.
                conversation =
                    Engine.getInstance().transportService.getConversationByName(jid) ?: conversation
            } else {
                conversation = Conversation()
                val contact: ZangiContact? = findContactByNumber(jid, null)
                if (contact == null) {
                    // Number-only chat: the jid is converted with PhoneUtils.getArmenianZipCode()
                    // into a number without a plus, and a null result falls back to the raw jid.
                    val number = PhoneUtils.toNumberWithoutPlus(jid, PhoneUtils.getArmenianZipCode(), false)

                    conversation.createSingleChat(number ?: jid)
                }else{
                    conversation.createSingleChatWithContact(contact, jid)
                }
                conversation.displayEmail = displayMail
                conversation.isComplete = true
            }
        }
        // notifyTime is always null and isOut false for opens by jid.
        openConversation(conversation, currentActivity, viewId, null, false, without=without)
    }

    /**
     * An intent without extras is ignored.
     */
    fun openConversation(intent: Intent?, currentActivity: FragmentActivity?, viewId: Int?) {
        if (intent == null || intent.extras == null) {
            return
        }
        openConversation(intent.extras, currentActivity, viewId)
    }

    /**
     * Takes the jid from a MsgNotification stored under AppConstants.unreadMsgAction when one is
     * present, otherwise from the c_jid extra. Without an attached screen, a lookup tries the jid
     * as given and then without plus signs. When both fail, it builds a contact chat from the
     * plus-prefixed number or a bare conversation. ViewUtils.hide() runs on each exit after the
     * null check on extra.
     */
    fun openConversation(extra: Bundle?, currentActivity: FragmentActivity?, viewId: Int?) {
        if (extra == null) {
            return
        }
        val notification = extra.getParcelable<Parcelable>(AppConstants.unreadMsgAction)
        var mn: MsgNotification? = null
        if (notification is MsgNotification) {
            mn = notification
        }
        var cJid: String? = extra.getString("com.zalrebex.sociosnetwork.c_jid", null)
        val displayName = extra.getString(AppConstants.callingActionDisplayName, null)

        if (mn != null) {
            // The notification's jid takes precedence over the c_jid extra.
            cJid = mn.jid
        }

        if (cJid != null) {
            val imConversation = Engine.getInstance().transportService.getConversationByName(cJid)

            // With a conversation screen already present, an unknown group from a notification is
            // looked up by jid and opened without an activity; other unknown jids go through
            // openConversation by jid.
            if (conversationScreenRef != null && conversationScreenRef?.get() != null) {
                if (imConversation != null) {
                    imConversation.isComplete = true
                    openConversation(imConversation, currentActivity, viewId)
                    ViewUtils.hide()
                    return
                } else {
                    if (mn != null) {
                        if (mn.isGroup) {
                            val conversation = Conversation()
                            conversation.isComplete = true
                            conversation.isGroup = mn.isGroup
                            conversation.conversationJid = mn.jid

                            val cName = Engine.getInstance().transportService.getConversationByName(mn.jid)

                            // Passing no activity sends this open through audioHelper.openScreen
                            // inside openConversation.
                            openConversation(cName ?: conversation, null, null, null, false)
                            ViewUtils.hide()
                            return
                        }
                    }
                    // The notification's displayEmail, if any, becomes the conversation's
                    // displayEmail. viewId is passed as null, so a new fragment goes into
                    // R.id.drawer_layout.
                    openConversation(cJid, if (mn != null) mn.displayEmail else null, currentActivity, false, null, displayName, null)
                    ViewUtils.hide()
                    return
                }
            }

            var imc = Engine.getInstance().transportService.getConversationByName(cJid)

            // Example: cJid +15550100 with no match is retried as 15550100.
            if (imc == null && cJid.startsWith("+")) {
                imc = Engine.getInstance().transportService.getConversationByName(cJid.replace("+", ""))
            }

            // The contact search and the contact chat use the plus-prefixed form, while the bare
            // conversation keeps cJid exactly as given.
            val e164number = PhoneUtils.toPlusPrefixedNumber(cJid)

            var c = imc
            if (c == null) {
                c = Conversation()
                val contact = Engine.getInstance().connectionService.findContactByNumber(e164number)
                if (contact != null) {
                    c.createSingleChatWithContact(contact, e164number)
                } else {
                    c.isComplete = true
                    c.conversationJid = cJid
                }
            }

            // Conversations marked as from the server are flagged as system messages before
            // opening.
            if (c.isFromServer) {
                c.isSystemMessage = true
            }

            openConversation(c, currentActivity, viewId)
        }
        ViewUtils.hide()
    }

    fun setRowChatHeight(rowHeight: Int) {
        if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
            conversationScreenRef!!.get()!!.setRowChatHeight(rowHeight)
        }
    }

    /**
     * Writes the new path into the shown conversation only when jid matches it, but posts
     * RefreshConversationTask for any non-null path.
     */
    fun updateBackgroundIfChanged(newPath: String?, jid: String?) {
        if (newPath == null) {
            return
        }

        if (jid != null && currentConversation != null && currentConversation!!.conversationJid == jid) {
            currentConversation?.backgroundPath = newPath
        }
        MainApplication.getMainHandler().post(RefreshConversationTask)
    }

    /**
     * Runs on the main thread so refreshUserBackground can work on the fragment's views.
     */
    private object RefreshConversationTask: Runnable {
        override fun run() {
            if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
                conversationScreenRef!!.get()!!.refreshUserBackground()
            }
        }
    }

    /**
     * Executor wrapper around loadDefaultBackground, submitted by loadBackgroundAsync.
     */
    private object LoadDefaultBackgroundTask: Runnable {
        override fun run() {
            loadDefaultBackground()
        }
    }

    /**
     * Holds the message until the main thread runs the task; if the fragment is gone by then, the
     * update is dropped.
     */
    private class MessageUpdateTask(private val message: ZangiMessage) : Runnable {
        override fun run() {
            if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
                conversationScreenRef!!.get()!!.onMessageUpdated(message)
            }
        }
    }

    /**
     * Voice recording state changes reach the fragment's onRecordEvent through the main handler.
     */
    fun onEventTask(type: VoiceMessageManager.VoiceState) {
        MainApplication.getMainHandler().post(ScreenEventTask(type))
    }

    private class ScreenEventTask(private val type: VoiceMessageManager.VoiceState) : Runnable {
        override fun run() {
            if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
                conversationScreenRef!!.get()!!.onRecordEvent(type)
            }
        }

    }

    /**
     * Releases the adapter and then refreshes the recording wave; the fragment is looked up again
     * before each step, so a fragment lost in between is skipped.
     */
    private object RefreshScreensTask: Runnable {
        override fun run() {
            if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
                conversationScreenRef!!.get()!!.releaseAdapter()
            }
            if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
                conversationScreenRef!!.get()!!.refreshRecordingWave()
            }
        }
    }

    /**
     * Finishes the same screens as closeAllScreens, dialer included, but does not call goBack on
     * ContactInfoFragmentView. With isAnim and a fragment present, contact info closes through the
     * fragment's closeScreen; otherwise that activity is finished.
     */
    fun closeScreensExceptDialer(isAnim: Boolean) {
        if (ScreenDialerActivity.sInstance != null) {
            val dialerActivity = ScreenDialerActivity.sInstance!!.get()
            dialerActivity?.finish()
        }
        ApplicationGalleryBrowser.sInstance?.finish()
        SharedMediaActivity.sInstance?.finish()
        TakePhotoActivity.instance?.finish()
        val ea = EmptyActivity.instance?.get()
        ea?.finish()
        ZangiFileGalleryActivity.finishInstance()
        val givfv = GroupInfoFragmentView.getInstanceRef()?.get()
        if (givfv != null) {
            val activity = givfv.activity
            activity?.finish()
        }

        var cl: ContactInfoFragmentView? = null
        val cia = ContactInfoActivity.instance?.get()
        cia?.let {
            cl = it.fragment
        }

        if (cl != null && isAnim) {
            // R.anim.empty_anim replaces the exit animation, and withoutAnimator is set to true,
            // before closeScreen runs.
            ContactInfoActivity.instance?.get()?.overridePendingTransition(0, R.anim.empty_anim)
            ContactInfoActivity.instance?.get()?.withoutAnimator = isAnim
            ContactInfoActivity.instance?.get()?.fragment?.closeScreen()
        } else {
            ContactInfoActivity.instance?.get()?.finish()
        }
    }

    fun sendLocation(latitude: Double, longitude: Double) {
        if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
            conversationScreenRef!!.get()!!.sendLocation(latitude, longitude)
        }
    }

    /**
     * Hands the view to the fragment's replaceSearchView; nothing happens when no fragment is
     * attached.
     */
    fun hideSearchView(searchView: View) {
        if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
            conversationScreenRef!!.get()!!.replaceSearchView(searchView)
        }
    }

    /**
     * Copies the list first, so changes to the caller's list cannot affect the loop. Each message
     * is forwarded synchronously on the calling thread, and then the callback runs. A message that
     * fails a null check is logged and skipped without being reported.
     */
    fun forwardMessages(
        jid: String,
        zangiMessages: List<ZangiMessage>,
        isGroupChat: Boolean,
        callback: CompletionCallback?
    ) {
        Logger.info(TAG, "FORWARD -> forwardMessage START")
        val messagesListCopy = ArrayList<ZangiMessage>()
        messagesListCopy.addAll(zangiMessages)
        Logger.info(TAG, "FORWARD -> forwardMessage is Async Task")
        for (m in messagesListCopy) {
            forwardMessage(jid, m, isGroupChat)
        }
        messagesListCopy.clear()
        callback?.onComplete()
    }

    fun forwardMessages(
        jid: String,
        zangiMessages: List<ZangiMessage>,
        isGroupChat: Boolean
    ) {
        forwardMessages(jid, zangiMessages, isGroupChat, null)
    }

    /**
     * Called once, after each message in the batch has been handed to its sender.
     */
    interface CompletionCallback {
        fun onComplete()
    }

    /**
     * Dispatches by messageType. Text, sticker, location and contact go through
     * BaseCallScreenFragment.inviteManager. Image, video, file and voice build a transfer model
     * and call createMessageToDBAndSendFile, and gifs go to SignalingMessageHandler.sendGif. Other
     * types are ignored.
     */
    private fun forwardMessage(s: String?, zangiMessage: ZangiMessage?, isGroupChat: Boolean) {
        if (zangiMessage == null) {
            Logger.error(TAG, "FORWARD -> forwardMessage/ zangiMessage is a null")
            return
        }
        if (s == null) {
            Logger.error(TAG, "FORWARD -> forwardMessage/ jid is a null")
            return
        }
        Logger.info(TAG, "FORWARD -> forwardMessage/ jid is a $s")
        when (zangiMessage.messageType) {
            MessageType.text -> {
                Logger.error(TAG, "FORWARD -> MESSAGE_TYPE_TEXT")
                BaseCallScreenFragment.inviteManager.createTextMessage(
                    s,
                    zangiMessage.msg,
                    zangiMessage.email,
                    isGroupChat,
                    messageOptions(zangiMessage),
                    null,
                    false
                )
            }
            MessageType.image -> {
                Logger.error(TAG, "FORWARD -> MESSAGE_TYPE_VIDEO, MESSAGE_TYPE_IMAGE")
                // A gif forward rebuilds a GiphyResult from the message's extra, with zero sizes
                // and an empty frame.
                if (zangiMessage.isGif) {
                    val gif = zangiMessage.extra
                    val gr = GiphyResult(
                        gif, Giphy.gifPath(gif),
                        Giphy.gifThumbPath(gif), 0f, 0f, Frame.empty()
                    )
                    com.zalrebex.zangi.core.services.impl.SignalingMessageHandler.sendGif(gr, s, isGroupChat, false, currentMessage)
                    // currentMessage is consumed by the first gif, sticker or location forward, so
                    // later messages in the same batch get null.
                    currentMessage = null
                } else {
                    val imageParams = ImageTransferModel()
                    imageParams.conversationId = s
                    imageParams.caption = zangiMessage.msg ?: ""
                    imageParams.imageUrl = zangiMessage.filePath
                    imageParams.createMessageToDBAndSendFile()
                }
            }
            MessageType.sticker -> {
                Logger.error(TAG, "FORWARD -> MESSAGE_TYPE_STICKER")
                BaseCallScreenFragment.inviteManager.createStickerMessage(
                    s, zangiMessage.msgInfo,
                    isGroupChat, currentMessage
                )
                currentMessage = null
            }
            MessageType.file -> {
                Logger.error(TAG, "FORWARD -> MESSAGE_TYPE_FILE")
                val fileParams = FileTransferModelParametrs.Companion.getFileTransferModelParametrs(zangiMessage.msgInfo ?: "")
                // Incoming files are addressed under StoragePaths.incomingDirAlias by file name
                // and type; outgoing ones use their own filePath.
                fileParams?.fileUrl = if (zangiMessage.isIncoming) StoragePaths.incomingDirAlias + zangiMessage.zangiFileInfo!!.fileName + "." + zangiMessage.zangiFileInfo!!.fileType else zangiMessage.filePath
                val model = FileTransferModel()
                model.fileParametrs = fileParams
                model.conversationId = s
                model.createMessageToDBAndSendFile()
            }
            MessageType.video -> {
                val videoParams = VideoTransferModel()
                videoParams.conversationId = s
                videoParams.caption = zangiMessage.msg ?: ""
                videoParams.videoUrl = zangiMessage.filePath
                videoParams.createMessageToDBAndSendFile()
            }
            MessageType.voice -> {
                val voiceParams = VoiceTransferModelParametrs()
                voiceParams.msgInfo = zangiMessage.msgInfo ?: ""
                voiceParams.amplitudes = zangiMessage.byteData
                // A fresh msgId built from the current time in ms keeps the forward apart from the
                // source message; the duration text is carried in msg.
                voiceParams.msgId = "msgId" + System.currentTimeMillis().toString()
                voiceParams.duration = zangiMessage.msg ?: ""
                voiceParams.path = zangiMessage.filePath!!
                val voiceModel = VoiceTransferModel()
                voiceModel.voiceParametrs = voiceParams
                voiceModel.conversationId = s
                voiceModel.createMessageToDBAndSendFile()
            }
            MessageType.location -> {
                Logger.error(TAG, "FORWARD -> MESSAGE_TYPE_LOCATION")
                BaseCallScreenFragment.inviteManager.createLocationMessage(
                    s,
                    zangiMessage.msgInfo, isGroupChat, "", currentMessage
                )
                currentMessage = null
            }
            MessageType.contact -> {
                Logger.error(TAG, "FORWARD -> contact")
                BaseCallScreenFragment.inviteManager.createContactMessage(
                    s,
                    zangiMessage,
                    null,
                    null,
                    isGroupChat,
                    null
                )
            }
            else -> {
            }
        }
    }

    /**
     * A chat counts as active only when several conditions hold: its jid is the one open, the
     * device screen is on and no AvSession is active. In addition, no visible video call screen
     * may be up, and the fragment must report itself visible. onNotification uses this to skip
     * notifying for that chat.
     */
    override fun isActive(jid: String): Boolean {
        val currentJid = currentConversationJid
        var active = false
        // The video clause passes when there is no VideoCallScreen instance, no
        // CallingFragmentActivity, or the video screen is not visible.
        if (currentJid != null && jid != null && SystemServiceManager.isDeviceScreenOn() && !AvSession.hasActiveSession()
            && (VideoCallScreen.activeInstance?.get() == null || CallingFragmentActivity.getInstance() == null || !VideoCallScreen.isVideoScreenVisible)
            && currentConversationJid == jid
        ) {
            val cs = if (conversationScreenRef == null) null else conversationScreenRef!!.get()
            if (cs != null && cs.isScreenVisible()) {
                active = true
            }
        }
        return active
    }

    /** Whether the open conversation, if any, is active as [isActive] for its jid tells. */
    fun isActive(): Boolean = currentConversationJid?.let { isActive(it) } ?: false

    /**
     * Running means some conversation is shown, whether visible or not.
     */
    override fun isRunning(): Boolean {
        return currentConversationJid != null
    }

    fun onRemovedFromNetwork() {
        BaseCallScreenFragment.showCustomToastRes(MainApplication.getContext(), R.string.you_have_been_removed_from_your_joined_network)
    }

    override fun onConversationUpdated(message: String, c: Conversation) {
        val sb = StringBuilder()
        SmileGetterItem.parseEmojisResult(message, sb)
        if (c != null) c.lastMessage = sb.toString()
        val smsg = Html.fromHtml(sb.toString(), SmileGetterItem(MainApplication.getContext().resources, false), null)
        UIUtils.replaceImageSpans(sb, smsg)
        if (smsg.isEmpty()) {
            if (c != null) c.lastMessageSpanable = c.lastMessage
            return
        }

        // The TextView is never attached to a window; it only supplies paint.fontMetricsInt for
        // emoji sizing, and measure(0, 0) runs with unspecified specs.
        val infoTextView = TextView(MainApplication.getContext())
        infoTextView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 2f
        )
        infoTextView.maxLines = 1
        infoTextView.text = ""
        infoTextView.ellipsize = TextUtils.TruncateAt.END
        infoTextView.setPadding(0, 0, 0, 0)
        infoTextView.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.app_gray_3))
        infoTextView.textSize = 15f
        infoTextView.highlightColor = ContextCompat.getColor(MainApplication.getContext(), R.color.app_main_color)
        var width = 0
        var height = 0
        infoTextView.measure(width, height)
        infoTextView.setPadding(0, 0, dpToPx(18), 0)
        if (c != null) c.lastMessageSpanable = Emoji.replaceEmojis(
            smsg, infoTextView.paint.fontMetricsInt,
            AppUtils.scaleDpToPx(18), false
        )
    }

    /**
     * Shows the whole batch as grouped notifications through Engine.
     */
    override fun onNotificationsBatch(map: HashMap<MsgNotification, List<ZangiMessage>>) {
        Engine.getInstance().showGroupedNotifications(map)
    }

    /**
     * For an active chat the notification is dropped and deleteProfile is called for the jid.
     * Otherwise, unless the chat is muted, a notification is shown, with the voice icon when the
     * text equals send_audio_message. A quick chat may then be launched, and each unmuted path
     * ends with initScreens.
     */
    override fun onNotification(msgNotification: MsgNotification, lastMessage: ZangiMessage) {
        if (isActive(msgNotification.jid)) {
            Engine.getInstance().transportService.deleteProfile(null, msgNotification.jid)
            return
        }

        val muteItem = ZangiEngine.getInstance().notificationService.getMuteItemByJid(msgNotification.jid)

        // realMessage is set before the mute check, so muted notifications carry it as well.
        msgNotification.realMessage = lastMessage

        // A missing mute item, or isMuted not true, counts as unmuted. A muted chat ends here with
        // no notification and no initScreens.
        if (muteItem == null || muteItem.isMuted != true) {

            if (msgNotification.message == MainApplication.getContext().getString(R.string.send_audio_message)) {
                Engine.getInstance().showMessageNotification(R.drawable.voice_icn_notification, msgNotification)
            } else {
                Engine.getInstance().showMessageNotification(R.drawable.message_icon_notifi, msgNotification)
            }

            // The BooleanPreferences instance is built fresh; per-jid sound defaults to true when
            // the NOTIFICATION key for the jid is unset.
            val sf = WeakReference(BooleanPreferences()).get()
            var sound = true
            if (sf != null) {
                val b = sf.getNullableBoolean("NOTIFICATION" + msgNotification.jid)
                sound = b ?: true
            }
            // Quick chat needs the quick chat preference on and sound allowed for this jid.
            if (!PreferencesHelper.getBoolean(AppConstants.quickChatEnableKey, false) || !sound) {
                initScreens()
                return
            }
            // A ringing phone or a call in progress also suppresses quick chat.
            val telephonyManager = MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

            if (telephonyManager?.callState == TelephonyManager.CALL_STATE_RINGING || telephonyManager?.callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                initScreens()
                return
            }

            // getRunningTasks(1) returns at most the top task, and its base activity is compared
            // with this app's package below.
            val am = MainApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?

            val taskInfo: List<ActivityManager.RunningTaskInfo>? = am?.getRunningTasks(1)
            if (taskInfo == null || taskInfo.isEmpty()) {
                initScreens()
                return
            }

            val taskComponentName: ComponentName? = taskInfo[0].baseActivity

            val km = MainApplication.getContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
            var newJid = Engine.getInstance().profileService.getString(AppConstants.currentJidFromQuickChatKey, "")
            Logger.info("QUICK_CHAT_ACTIVITY", newJid)
            val isQuickChatOpened = QuickChatActivity.isQuickChatOpened

            // A stored quick chat jid is cleared when no quick chat is open, so only an open quick
            // chat keeps its jid.
            if (!isQuickChatOpened && newJid.length > 1) {
                Engine.getInstance().profileService.setString(AppConstants.currentJidFromQuickChatKey, "", true)
                newJid = ""
            }

            if (lastMessage != null) {
                // While a quick chat is open for another chat, a new message does not replace it.
                if (isQuickChatOpened && newJid.length > 1 && newJid != lastMessage.chat) {
                    initScreens()
                    return
                }

                // No quick chat while the app itself is in the foreground and the screen is unlocked
                var showMessage = true
                // With the screen locked, km.inKeyguardRestrictedInputMode() is true, so the popup
                // may still show even though this app is on top.
                if (taskComponentName != null && !isQuickChatOpened &&
                    taskComponentName.packageName == MainApplication.getContext().packageName &&
                    (km == null || !km.inKeyguardRestrictedInputMode())
                ) {
                    showMessage = false
                }

                // Launches only when CallingFragmentActivity is absent or reports a busy screen,
                // and more than 50 ms have passed since the last launch. Example:
                // lastQuickChatTime 1000 skips a notification at 1030 but allows one at 1060.
                if (CallingFragmentActivity.getInstance() == null || CallingFragmentActivity.getInstance()!!.isBusyScreen()) {
                    if (System.currentTimeMillis() - lastQuickChatTime > 50) {
                        if (showMessage) {

                            val i = Intent(MainApplication.getContext(), QuickChatActivity::class.java)
                            // CLEAR_TASK is added only when no quick chat is open, so an open one
                            // is reached through SINGLE_TOP instead of having its task cleared.
                            if (!isQuickChatOpened) {
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            }
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            i.putExtra("com.zalrebex.sociosnetwork.QUICK_SMS_VALUE", lastMessage.msgId)
                            try {
                                // The message's row id is the PendingIntent request code; if
                                // sending throws CanceledException, the activity is started
                                // directly instead.
                                PendingIntent.getActivity(MainApplication.getContext(), lastMessage.id.toInt(), i, 0).send()
                            } catch (e: PendingIntent.CanceledException) {
                                MainApplication.getContext().startActivity(i)
                            }

                            // The timestamp moves only when a launch was attempted, so skipped
                            // notifications do not restart the 50 ms window.
                            lastQuickChatTime = System.currentTimeMillis()
                        }
                    }
                }
            }
            initScreens()
        }
    }

    override fun onMessage(msg: ZangiMessage) {
        Engine.getInstance().updateNotificationForChat(msg)
    }

    /**
     * Returns the msgId of the bottom sheet's mReplyMessage when the fragment has one, otherwise
     * currentMessage's msgId, and null when neither exists.
     */
    override fun getName(): String? {
        var msgId: String? = null
        if (conversationScreenRef != null) {
            val conversationFragment = conversationScreenRef!!.get()
            var bottomSheet: BottomSheet? = null
            var mReplyMessage: ZangiMessage? = null
            if (conversationFragment != null && (conversationFragment.bottomSheet2.also { bottomSheet = it }) != null && (bottomSheet!!.mReplyMessage.also { mReplyMessage = it }) != null) {
                msgId = mReplyMessage!!.msgId
            }
        }
        return msgId ?: currentMessage?.msgId
    }

    /**
     * Posted by initScreens and run on the main thread; the built BottomSheet is not kept.
     */
    private object BottomSheetInitTask:Runnable {
        override fun run() {
            BottomSheet(MainApplication.getContext(), false, false, 0, null)
        }
    }

}
