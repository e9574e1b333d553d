package com.zalrebex.zangi.screens.sms

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import java.io.File

/**
 * Picks the chat background: a picture from the gallery, or the default one. The extra
 * AppConstants.userIndividualBackgroundKey names the conversation; an empty one means every chat.
 */
class ScreenChooseBackground : AppModeNotifierActivity() {
    private var jid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra is read as empty, which means every chat.
        jid = intent.getStringExtra(AppConstants.userIndividualBackgroundKey) ?: ""
        title = getString(R.string.chat_bg)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        list.addView(createRow(R.string.gallery_title) { pickFromGallery() })
        // Every chat's default is the built-in picture ("def"); one chat's is whatever every chat has.
        list.addView(createRow(R.string.chat_bg_default) {
            applyBackground(if (jid.isEmpty()) "def" else "")
            finish()
        })
        setContentView(list)
    }

    private fun createRow(textRes: Int, onClick: () -> Unit): TextView {
        val row = TextView(this)
        row.setText(textRes)
        row.setTextColor(ContextCompat.getColor(this, R.color.color_black))
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dpToPx(16), 0, dpToPx(16), 0)
        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(56))
        row.setOnClickListener { onClick() }
        return row
    }

    private fun pickFromGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        startActivityForResult(Intent.createChooser(intent, getString(R.string.gallery_title)), PICK_IMAGE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled or empty pick returns without finish(), so this screen stays open for
        // another choice.
        if (requestCode != PICK_IMAGE_REQUEST || resultCode != Activity.RESULT_OK || uri == null) return
        // Each pick gets its own file; for example jid "+123" at 1700000000000 ms gives
        // "123_1700000000000.jpg", and every chat's pick starts with "default_".
        val owner = if (jid.isEmpty()) "default" else jid.replace("+", "")
        val target = File(StoragePaths.getBackgroundsDir(), owner + "_" + System.currentTimeMillis() + ".jpg")
        // The picture is copied off the main thread; the background is set once it is in place.
        MainApplication.getExecutor().execute {
            // True only when the stream opened and the whole copy ran without an exception; a null
            // stream also counts as failure.
            val copied = try {
                target.parentFile?.mkdirs()
                contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                } != null
            } catch (e: Exception) {
                Logger.error(TAG, e.message)
                false
            }
            // Applying the background touches ChatScreenManager, so it runs back on the UI thread;
            // the screen closes either way.
            runOnUiThread {
                if (copied) {
                    applyBackground(target.path)
                } else {
                    BaseCallScreenFragment.showCustomToastRes(this, R.string.not_supported_image_type)
                }
                finish()
            }
        }
    }

    private fun applyBackground(path: String) {
        val storage = ZangiEngine.getInstance().transportService
        if (jid.isEmpty()) {
            storage.saveSetting("DEFAULT_BACKGROUND_PATH", path)
            ChatScreenManager.loadBackgroundAsync()
        } else {
            // With no stored conversation for the jid nothing is saved, and the screen still
            // closes.
            val conversation = storage.getConversationByJid(jid) ?: return
            conversation.backgroundPath = path
            storage.updateConversation(conversation)
            ChatScreenManager.updateBackgroundIfChanged(path, jid)
        }
    }

    companion object {
        private const val TAG = "ScreenChooseBackground"
        private const val PICK_IMAGE_REQUEST = 4310
    }
}
