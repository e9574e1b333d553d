/*
 * Lists per-conversation storage usage for a RecyclerView and lets the user delete cached media by
 * type, either for one conversation or for every listed one. Row 0 shows the summed total and
 * opens the clear-all dialog, row 1 is a fixed section title, and each later row maps to one
 * ConversationSize. After deletion, a background thread zeroes the chosen counters, stores them
 * through ConversationSize.updateConversationSize, and posts CONVERSATION_CHANGED. It then hands
 * ConversationSize.getList() back to onItemsSelected on the UI thread. The sizes list and the
 * conversations map are shared state read by every bind and click path.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DialogUtils
import java.io.File
import kotlin.concurrent.thread

class CacheSettingsAdapter(
    context: Context,
    activity: Activity?,
    map: HashMap<String, Conversation>?,
    selectable: Boolean?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var activity: Activity? = activity
    /**
     * Starts as false but is replaced in init by the constructor argument, so a null argument
     * leaves it null; it is passed unchanged to each row view.
     */
    private var selectable: Boolean? = false
    companion object {
        /** Shows the group icon over a cache row's avatar for group conversations only. */
        fun setGroupIconVisible(view: View?, visible: Boolean) {
            // A null view makes this a no-op.
            view?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    private val tag = CacheSettingsAdapter::class.java.simpleName
    /**
     * Replaced wholesale by onItemsSelected; getSizes turns a null value into an empty list, so
     * callers never see null.
     */
    private var sizes: List<ConversationSize>? = null
    /**
     * Keyed by the same jid that ConversationSize.getJid returns; click handlers use it to find
     * the conversationJid whose files are deleted.
     */
    private var conversations: HashMap<String, Conversation>? = null
    private val footerType = 1
    private val subType = 2
    private val cacheType = 3
    /**
     * Used to inflate row views and read resources, while appContext supplies the context for
     * dialogs and the localized type labels.
     */
    private var viewContext: Context? = context
    private var appContext: Context = context

    init {
        this.selectable = selectable
        setConversations(map)
        ContactAvatarLoader(appContext, R.drawable.chat_default_avatar)
    }


    fun getActivity(): Activity? {
        return activity
    }

    /**
     * Lazily stores an empty list so the later non-null assertion cannot fail; the list it returns
     * is the one later assigned to DataStorageActivity.caches.
     */
    fun getSizes(): List<ConversationSize> {
        if (sizes == null) {
            sizes = ArrayList()
        }
        return sizes!!
    }

    fun getConversations(): HashMap<String, Conversation> {
        if (conversations == null) {
            conversations = HashMap()
        }
        return conversations!!
    }

    fun getContext(): Context {
        return this.appContext
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolderForType(parent, viewType)
    }


    /**
     * Because getSizes never returns null, the count is always the list length plus two; for
     * example, three sizes give five rows.
     */
    override fun getItemCount(): Int {
        var size = 0
        if (getSizes() != null) {
            size = getSizes()!!.size
        } else {
            val conv = getConversations()
            size = conv.size
        }
        // two leading rows: the total size row and the section title
        return size + 2
    }

    /**
     * Only positions 0 and 1 are special; every other position is a cache row, so cache data
     * starts at index position minus 2.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> footerType
            1 -> subType
            else -> cacheType
        }
    }

    private fun createHolderForType(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            footerType -> createFooterHolder(parent)
            subType -> createSubHolder(parent)
            else -> createCacheHolder(parent)
        }
    }

    private fun bindHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type: Int = holder.getItemViewType()
        when (type) {
            footerType -> bindFooter(holder as FooterViewHolder)
            subType -> bindSub(holder as SubTextViewHolder)
            else -> bindCacheHolder(holder as ConversationCacheViewHolder, position)
        }
    }

    /**
     * An empty sizes list still binds a footer, showing the formatted value of a total of 0.
     */
    private fun bindFooter(holder: FooterViewHolder) {
        var fullSize = ""
        if (getSizes() != null) {
            var size: Long = 0
            for (item in getSizes()) {
                size += item.getTotal()
            }

            fullSize = PhoneUtils.formatFileSizeLong(size)
        }

        bindClearAllClick(holder)
        holder.bindFooterState(fullSize)
    }

    /**
     * Sums each media category over the current sizes into one ConversationSize for the dialog;
     * these totals are captured at bind time, so they go stale until the footer is rebound.
     */
    private fun bindClearAllClick(holder: FooterViewHolder) {
        var imagesSize: Long = 0
        var videosSize: Long = 0
        var filesSize: Long = 0
        var voiceSize: Long = 0
        for (item in getSizes()) {
            imagesSize += item.getImagesSize()
            videosSize += item.getVideosSize()
            filesSize += item.getFilesSize()
            voiceSize += item.getVoiceSize()
        }
        val size = ConversationSize(imagesSize, videosSize, filesSize, voiceSize)
        holder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                DialogUtils.showCacheDialog(getContext(), size, AlertDialogHelper.AlertType.CACHE_USAGE_MEDIA_TYPE, object: AlertDialogHelper.Listener {
                    override fun onItemSelected(_itemStr: String) {
                    }

                    override fun onItemsSelected(_strList: List<String>) {
                        thread {
                            // This walks ConversationSize.getList(), not this adapter's sizes.
                            // Entries whose jid is not in the conversations map are skipped
                            // here.
                            for (item in ConversationSize.getList()) {
                                val cJid = getConversations().get(item.getJid())?.conversationJid ?: continue
                                for (str in _strList) {
                                    // Choices are matched against localized labels, so they only
                                    // match if the dialog returns exactly these resource strings;
                                    // an unknown label clears nothing.
                                    if (str == getContext().getString(R.string.photos)) {
                                        item.setImagesSize(0)
                                        clearMedia(cJid!!, MessageType.image.value)
                                    } else if (str == getContext().getString(R.string.videos)) {
                                        item.setVideosSize(0)
                                        clearMedia(cJid!!, MessageType.video.value)
                                    } else if (str == getContext().getString(R.string.files)) {
                                        item.setFilesSize(0)
                                        clearMedia(cJid!!, MessageType.file.value)
                                    } else if (str == getContext().getString(R.string.voice)) {
                                        item.setVoiceSize(0)
                                        clearMedia(cJid!!, MessageType.voice.value)
                                    }
                                }
                                ConversationSize.updateConversationSize(item)

                                // When the transport service has no loaded conversation for the
                                // jid, it is loaded through onItemSelected before the change is
                                // broadcast.
                                if (ZangiEngine.getInstance().getTransportService().findConversation(cJid) == null) {
                                    this@CacheSettingsAdapter.onItemSelected(cJid!!)
                                }
                                broadcastConversationChanged(cJid!!)
                            }

                            val list = ConversationSize.getList()
                            // With no activity, the files are still deleted and counters updated,
                            // but the adapter list and screen are not refreshed.
                            if (getActivity() != null) {
                                getActivity()!!.runOnUiThread {
                                    this@CacheSettingsAdapter.onItemsSelected(list)
                                    if (getActivity() is DataStorageActivity) {
                                        (getActivity() as DataStorageActivity).caches = getSizes()
                                    }
                                }
                            }
                        }
                    }
                })
             }
            })
    }

    private fun bindSub(holder: SubTextViewHolder) {
        val txt = viewContext!!.getResources().getString(R.string.indicator_messages)

        holder.bindText(txt)
    }

    private fun bindCacheHolder(holder: ConversationCacheViewHolder, position: Int) {
        // Example: position 2 binds sizes[0] and position 4 binds sizes[2].
        val size = getSizes()[position - 2]

        bindOpenClick(holder, size)

        holder.bindCacheSize(viewContext!!, size)
    }

    /**
     * Resolves the conversation through NotificationHelper's transport service and asks the
     * conversation service to load it, so later lookups can find it.
     */
    private fun onItemSelected(_vJid: String?) {
        val conversation = NotificationHelper.getInstance().getTransportService()
            .getConversation(_vJid)
        BaseScreen.getConversationService().loadConversation(conversation)
    }


    private fun bindOpenClick(holder: ConversationCacheViewHolder, size: ConversationSize) {
        holder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The conversation is looked up at click time, so a row whose jid is missing from
                // the map opens no dialog.
                val conversation = getConversations().get(size.getJid())
                val cJid = conversation?.conversationJid ?: return

                DialogUtils.showCacheDialog(getContext(), size, AlertDialogHelper.AlertType.CACHE_USAGE_MEDIA_TYPE, object: AlertDialogHelper.Listener {
                    override fun onItemSelected(_itemStr: String) {
                    }

                    override fun onItemsSelected(_strList: List<String>) {
                        thread {
                            for (str in _strList) {
                                if (str == getContext().getString(R.string.photos)) {
                                    size.setImagesSize(0)
                                    clearMedia(cJid!!, MessageType.image.value)
                                } else if (str == getContext().getString(R.string.videos)) {
                                    size.setVideosSize(0)
                                    clearMedia(cJid!!, MessageType.video.value)
                                } else if (str == getContext().getString(R.string.files)) {
                                    size.setFilesSize(0)
                                    clearMedia(cJid!!, MessageType.file.value)
                                } else if (str == getContext().getString(R.string.voice)) {
                                    size.setVoiceSize(0)
                                    clearMedia(cJid!!, MessageType.voice.value)
                                }
                            }

                            // Unlike the clear-all path, the load check here happens before the
                            // counters are stored.
                            if (ZangiEngine.getInstance().getTransportService().findConversation(cJid) == null) {
                                this@CacheSettingsAdapter.onItemSelected(cJid!!)
                            }
                            ConversationSize.updateConversationSize(size)
                            broadcastConversationChanged(cJid!!)

                            if (getActivity() != null) {
                                getActivity()!!.runOnUiThread {
                                    this@CacheSettingsAdapter.onItemsSelected(ConversationSize.getList())
                                    // onItemsSelected already notifies when the list is non-empty;
                                    // this call also refreshes the rows when the new list is
                                    // empty.
                                    notifyDataSetChanged()
                                    if (getActivity() is DataStorageActivity) {
                                        (getActivity() as DataStorageActivity).caches = getSizes()
                                    }
                                }
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * A null argument keeps the current list; an empty list replaces it but posts no change
     * notification.
     */
    fun onItemsSelected(_itemsStr: List<ConversationSize>?) {
        if (_itemsStr != null) {
            sizes = _itemsStr!!
        }
        if (sizes!!.size > 0) {
            notifyDataSetChanged()
        }
    }

    /**
     * Null is ignored and the previous map is kept; the map held here is the same object given to
     * each ConversationCacheViewHolder.
     */
    fun setConversations(conversations: HashMap<String, Conversation>?) {
        if (conversations != null) {
            this.conversations = conversations!!
        }
    }


    /**
     * The parent is not used; each holder gets a freshly built view tied to viewContext and the
     * selectable flag.
     */
    private fun createFooterHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = FooterView(viewContext!!, selectable)
        return FooterViewHolder(view)
    }

    private fun createSubHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = SubView(viewContext!!, selectable)
        return SubTextViewHolder(view)
    }

    private fun createCacheHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = CacheItemView(viewContext!!, selectable)
        // The holder receives the adapter's current map, so a map later swapped in by
        // setConversations only reaches holders created afterwards.
        return ConversationCacheViewHolder(view, getConversations())
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder, position)
    }

    /**
     * Deletes the downloaded files of the given type, across all conversations, one at a time.
     */
    private fun clearAllForType(type: Int) {
        val conversations = ZangiEngine.getInstance().getTransportService().getAllConversations() ?: return
        for (conversation in conversations) {
            clearMedia(conversation.conversationJid, type)
        }
    }

    // a null jid clears the given media type in every conversation
    private fun clearMedia(cJid: String?, type: Int) {
        // Example: clearMedia(null, MessageType.video.value) deletes video files in every
        // conversation returned by getAllConversations.
        if (cJid == null) {
            clearAllForType(type)
        } else {
            // Deletion only touches files on disk: the messages are read for their type and path,
            // and the result of delete is ignored.
            val messages = ZangiEngine.getInstance().getTransportService().getConversationMediaFiles(cJid, true)
            for (message in messages) {
                val path = message.filePath
                // Messages of other types, and messages with a null or empty path, are left alone.
                if (message.messageType.value == type && !path.isNullOrEmpty()) {
                    File(path).delete()
                }
            }
        }
    }

    /**
     * Listeners read the jid from the "com.zalrebex.sociosnetwork.c_jid" extra of the
     * CONVERSATION_CHANGED notification.
     */
    private fun broadcastConversationChanged(conversationJid: String?) {
        val data = Intent()
        data.putExtra("com.zalrebex.sociosnetwork.c_jid", conversationJid)
        // Posting happens on the calling thread, which here is the background deletion thread.
        NotificationCenter.postNotification(NotificationId.CONVERSATION_CHANGED, data)
    }
}
