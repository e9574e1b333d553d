package com.zalrebex.zangi.screens.shared.media

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * The photos and videos of the chats with the numbers (or group uid) in
 * AppConstants.userPhoneNumberForMediaKey, newest first; a tap opens the item in the media browser.
 */
class SharedMediaActivity : AppModeNotifierActivity() {

    private val items = ArrayList<ZangiMessage>()
    private lateinit var adapter: MediaAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A static reference to the activity; onDestroy clears it.
        sInstance = this
        title = getString(R.string.shared_media_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val grid = GridView(this)
        grid.numColumns = 3
        grid.horizontalSpacing = dpToPx(2)
        grid.verticalSpacing = dpToPx(2)
        adapter = MediaAdapter()
        grid.adapter = adapter
        // The position indexes items. Items change only on the main thread, in onPostExecute, so
        // the index matches what the grid shows.
        grid.setOnItemClickListener { _, _, position, _ -> openInBrowser(items[position]) }
        setContentView(grid)
        // With no numbers passed, nothing is loaded and the grid stays empty.
        load(intent.getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey) ?: arrayOf())
    }

    override fun onDestroy() {
        // Cleared only if it still points here, so an older instance's destroy doesn't drop a
        // newer one.
        if (sInstance === this) {
            sInstance = null
        }
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun load(jids: Array<String>) {
        object : AsyncTask<Void, Void, List<ZangiMessage>>() {
            override fun doInBackground(vararg params: Void?): List<ZangiMessage> {
                val result = ArrayList<ZangiMessage>()
                for (jid in jids) {
                    result.addAll(Engine.getInstance().transportService.getConversationMediaFiles(jid, false))
                }
                // Media from several chats is merged and then sorted by time, so the grid is
                // newest first across all of them.
                result.sortByDescending { it.time }
                return result
            }

            override fun onPostExecute(result: List<ZangiMessage>) {
                // The list is replaced on the main thread and only then is the adapter told.
                items.clear()
                items.addAll(result)
                adapter.notifyDataSetChanged()
            }
        }.executeOnExecutor(MainApplication.getBackgroundExecutor())
    }

    private fun openInBrowser(message: ZangiMessage) {
        val browser = Intent(this, ApplicationGalleryBrowser::class.java)
        browser.putExtra(ApplicationGalleryBrowser.BUNDLE_MSG_JID, message.chat)
        browser.putExtra(ApplicationGalleryBrowser.BUNDLE_MSG_ID, message.msgId)
        browser.putExtra(ApplicationGalleryBrowser.isReverse_Order_Sort_Flag, false)
        startActivity(browser)
    }

    private inner class MediaAdapter : BaseAdapter() {
        override fun getCount() = items.size

        override fun getItem(position: Int) = items[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled cell is reused. A new one is 110dp tall and center-cropped to fill its
            // column.
            val image = convertView as ImageView? ?: ImageView(this@SharedMediaActivity).also {
                it.scaleType = ImageView.ScaleType.CENTER_CROP
                it.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(110))
            }
            // The stored thumbnail is used; an item without one shows the media placeholder.
            val thumb = BitmapFactory.decodeFile(items[position].getThumbPath())
            // The thumbnail is decoded on the main thread at every bind. A missing or unreadable
            // file decodes to null.
            if (thumb != null) image.setImageBitmap(thumb) else image.setImageResource(R.drawable.blure_thumb)
            return image
        }
    }

    companion object {
        @JvmStatic
        var sInstance: SharedMediaActivity? = null
            private set
    }
}
