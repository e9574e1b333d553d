/*
 * Shows per-conversation cache usage as a list or, when nothing is cached, an empty-state message.
 * Size entries can be handed in through setConversationSizes before the view exists; otherwise
 * onCreateView loads them from ConversationSize.getList. Conversations are looked up by jid
 * through the transport service to fill the map the adapter uses. Both setters may run before or
 * after onCreateView: before, they only store data; after, they also push it into the adapter.
 * startRecordVideo swaps the list for the empty-state message.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.CacheSettingsAdapter
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.utils.SimpleTextView
import java.util.HashMap

class CacheUsageFragment : BaseCallScreenFragment() {
    private var cacheFragmentUi: CacheFragmentUi? = null
    private var recyclerView: RecyclerView? = null
    private var emptyCacheInfo: SimpleTextView? = null
    private var adapter: CacheSettingsAdapter? = null
    /**
     * Recomputed from the layout direction on every onCreateView and passed to the adapter.
     */
    private var cacheFlag: Boolean? = false
    /**
     * Keyed by jid, matching ConversationSize.jid.
     */
    private var conversations: HashMap<String, Conversation>? = null
    private var conversationSizes: List<ConversationSize>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = this.context
        // The map is built only when sizes were supplied and no map was set. Jids with no
        // conversation are skipped, so the map can hold fewer entries than there are sizes.
        if (conversations == null && conversationSizes != null) {
            conversations = HashMap()
            for (conversationSize in conversationSizes!!) {
                val conversation = ZangiEngine.getInstance().transportService.getConversation(conversationSize.jid)
                if (conversation != null)
                    conversations?.put(conversationSize.jid, conversation)
            }
        }
        // When the fragment has no context, the application context is used for both the view and
        // the adapter.
        if (context != null) {
            cacheFlag = LayoutDirectionManager.isRtl()
            cacheFragmentUi = CacheFragmentUi(context)
            adapter = CacheSettingsAdapter(context, activity, conversations, cacheFlag)
        } else {
            cacheFlag = LayoutDirectionManager.isRtl()
            cacheFragmentUi = CacheFragmentUi(MainApplication.getMainContext())
            adapter = CacheSettingsAdapter(MainApplication.getMainContext(), activity, conversations, cacheFlag)
        }
        recyclerView = cacheFragmentUi?.recyclerView
        emptyCacheInfo = cacheFragmentUi?.emptyCacheInfo
        // The adapter is attached before data arrives, so the setConversationSizes call below
        // already finds it non-null.
        recyclerView?.setAdapter(adapter)

        if (conversationSizes != null) {
            if (conversationSizes!!.size == 0)
                startRecordVideo()
            else
                adapter!!.onItemsSelected(conversationSizes)
        } else {
            // Because the adapter exists here, setConversationSizes itself passes the list to the
            // adapter and, for an empty list, shows the empty message; the branch below applies
            // the same choice.
            setConversationSizes(ConversationSize.getList())
            // Example: getList returning an empty list hides recyclerView and shows
            // emptyCacheInfo; three entries are handed to the adapter instead.
            if (conversationSizes!!.size == 0)
                startRecordVideo()
            else
                adapter!!.onItemsSelected(conversationSizes)
        }
        val mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = mLayoutManager
        return cacheFragmentUi
    }

    /**
     * Before onCreateView the adapter is null, so only the field is stored. Afterwards the adapter
     * receives the list and either refreshes or the empty message is shown. A null list is
     * accepted only while the adapter is null.
     */
    fun setConversationSizes(conversationSizes: List<ConversationSize>?) {
        this.conversationSizes = conversationSizes
        adapter?.apply {
            onItemsSelected(conversationSizes)
            if (conversationSizes!!.size == 0) {
                startRecordVideo()
            } else {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The stored map is also used by a later onCreateView, which then skips rebuilding it because
     * it is no longer null.
     */
    fun setConversations(conversations: HashMap<String, Conversation>?) {
        this.conversations = conversations
        if (adapter != null) {
            adapter?.setConversations(conversations)
        }
    }

    // Hides the list and shows the empty-cache message.
    fun startRecordVideo() {
        recyclerView?.visibility = View.GONE
        emptyCacheInfo?.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // activity!! relies on the fragment being attached, which holds during onResume.
        activity!!.setTitle(R.string.cache_usage)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
