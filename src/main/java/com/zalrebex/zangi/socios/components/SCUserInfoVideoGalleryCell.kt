/*
 * Shows one 65 dp square video tile in a media gallery. A thumbnail view sits inside an outer
 * image view that carries a play icon, and a plus button is drawn on top while the bound
 * MediaTransferState is running. configureCell binds an item on each reuse and installs a tap
 * handler. The handler calls the weakly held delegate with onToggled(true) while running, or
 * onItemSelected(position, true) otherwise; the true flag is what sets these calls apart from the
 * picture cell's.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.socios.utils.ConfigurableCell
import java.lang.ref.WeakReference

class SCUserInfoVideoGalleryCell(context: Context) : ZItemView(context), ConfigurableCell {
    private lateinit var imageView: ZImageView
    private lateinit var plusButton: ZButton
    var delegate: WeakReference<SelectionListener>? = null
    private lateinit var videoImageView: ZImageView

    init {
        // createImageView must run before createVideoImageView, which adds the thumbnail into
        // imageView. The plus button is created last so it draws over both.
        createImageView()
        createVideoImageView()
        createPlusButton()
        addTap()
    }

    override fun configureCell(item: MediaTransferState?, position: Int) {
        // A null item throws here, so callers must bind a non-null item.
        if (item!!.running) {
            plusButton.setHidden(false)
        } else {
            plusButton.setHidden(true)
        }
        if (!TextUtils.isEmpty(item.mimeType)) {
            if (item.path != null) {
                videoImageView.path = item.path
            }
        } else {
            if (item.path != null) {
                videoImageView.path = item.path
            }
        }
        imageView.setZImageId(R.drawable.ic_controls_play)
        imageView.setOnClickListener {
            if (item.running) {
                onPlusButtonClick()
            } else {
                if (delegate != null) {
                    delegate?.get()?.onItemSelected(position, true)
                }
            }
        }

    }

    private fun createImageView() {
        imageView = ZImageView(context)
        imageView.cornerRadius = imageView.frame.size.width / 2
        addView(imageView)
    }

    private fun createVideoImageView() {
        videoImageView = ZImageView(context)
        imageView.cornerRadius = imageView.frame.size.width / 2
        imageView.addView(videoImageView)
    }

    private fun createPlusButton() {
        plusButton = ZButton(context)
        plusButton.setEnabled(false)
        plusButton.cornerRadius = plusButton.frame.size.width / 2
        plusButton.zImageId = R.drawable.sc_add_button_background
        plusButton.setHidden(true)
        plusButton.zBackgroundColor = ContextCompat.getColor(context, R.color.sc_light_bg_color)
        addView(plusButton)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        imageView.layout(0, 0, dpToPx(65), dpToPx(65))
        // videoImageView's coordinates are relative to imageView, its parent, so this places it
        // over the same square.
        videoImageView.layout(0, 0, dpToPx(65), dpToPx(65))
        plusButton.layout(0, 0, dpToPx(65), dpToPx(65))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        imageView.measure(dpToPx(65), dpToPx(65))
        videoImageView.measure(dpToPx(65), dpToPx(65))
        // onMeasure does not call super; this call sets the size it must report, always 65 dp
        // square.
        setMeasuredDimension(dpToPx(65), dpToPx(65))
    }

    fun onPlusButtonClick() {
        if (delegate != null) {
            delegate?.get()?.onToggled(true)
        }
    }

}
