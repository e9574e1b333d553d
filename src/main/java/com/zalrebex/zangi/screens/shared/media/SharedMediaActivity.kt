package com.zalrebex.zangi.screens.shared.media

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * The media shared in one or more chats (the jids in the AppConstants.userPhoneNumberForMediaKey
 * extra), newest first; a tap opens the item in the gallery browser.
 */
class SharedMediaActivity : AppModeNotifierActivity() {

    companion object {
        /** The shared media screen while it is open. */
        var sInstance: SharedMediaActivity? = null
            private set
    }

    private val items = ArrayList<ZangiMessage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sInstance = this
        title = getString(R.string.shared_media_text)
        val jids = intent.getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey) ?: emptyArray()
        for (jid in jids) {
            items.addAll(Engine.getInstance().transportService.getConversationMediaFiles(jid, false))
        }
        items.sortByDescending { it.time }
        if (items.isEmpty()) {
            val empty = TextView(this)
            empty.gravity = Gravity.CENTER
            empty.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
            empty.setText(R.string.no_media)
            setContentView(empty)
            return
        }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            items.map { "${it.messageType} · ${DateFormat.format("dd.MM.yyyy HH:mm", it.time)}" })
        list.setOnItemClickListener { _, _, position, _ ->
            val message = items[position]
            val browser = Intent(this, ApplicationGalleryBrowser::class.java)
            browser.putExtra(ApplicationGalleryBrowser.BUNDLE_MSG_JID, message.chat)
            browser.putExtra(ApplicationGalleryBrowser.BUNDLE_MSG_ID, message.msgId)
            browser.putExtra(ApplicationGalleryBrowser.isReverse_Order_Sort_Flag, false)
            startActivity(browser)
        }
        setContentView(list)
    }

    override fun onDestroy() {
        if (sInstance === this) sInstance = null
        super.onDestroy()
    }
}
