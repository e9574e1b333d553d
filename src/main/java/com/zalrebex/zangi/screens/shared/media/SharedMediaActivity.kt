package com.zalrebex.zangi.screens.shared.media

import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.dpToPx
import java.io.File

/**
 * Shows the media stored for the conversations whose ids come in the
 * AppConstants.userPhoneNumberForMediaKey string array: photos as thumbnails, other media by file
 * name, newest first.
 */
class SharedMediaActivity : AppCompatActivity() {

    companion object {
        /** The screen while it is open, so chat navigation can close it. */
        @JvmStatic var sInstance: SharedMediaActivity? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sInstance = this
        title = getString(R.string.shared_media_text)
        val ids = intent.getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey) ?: arrayOf()
        val messages = ArrayList<ZangiMessage>()
        for (id in ids) {
            messages.addAll(Engine.getInstance().transportService.getConversationMediaFiles(id, true))
        }
        messages.sortByDescending { it.time }

        val list = RecyclerView(this)
        list.layoutManager = GridLayoutManager(this, 3)
        list.adapter = MediaAdapter(messages)
        val empty = TextView(this)
        empty.gravity = Gravity.CENTER
        empty.text = getString(R.string.shared_media_text) + ": 0"
        empty.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
        val root = FrameLayout(this)
        root.addView(list)
        root.addView(empty, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)
    }

    override fun onDestroy() {
        if (sInstance === this) sInstance = null
        super.onDestroy()
    }

    private class MediaAdapter(private val messages: List<ZangiMessage>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val cell = FrameLayout(parent.context)
            cell.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 110.dpToPx())
            cell.setPadding(2.dpToPx(), 2.dpToPx(), 2.dpToPx(), 2.dpToPx())
            val image = ImageView(parent.context)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            cell.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val name = TextView(parent.context)
            name.gravity = Gravity.CENTER
            name.maxLines = 3
            name.ellipsize = TextUtils.TruncateAt.END
            cell.addView(name, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            return object : RecyclerView.ViewHolder(cell) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val cell = holder.itemView as FrameLayout
            val image = cell.getChildAt(0) as ImageView
            val name = cell.getChildAt(1) as TextView
            val message = messages[position]
            val path = message.filePath
            val bitmap = if (message.messageType == MessageType.image && !path.isNullOrEmpty()) {
                BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 4 })
            } else null
            image.setImageBitmap(bitmap)
            name.text = if (bitmap == null && !path.isNullOrEmpty()) File(path).name else ""
        }
    }
}
