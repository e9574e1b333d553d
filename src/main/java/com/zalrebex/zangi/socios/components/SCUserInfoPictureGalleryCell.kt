/*
 * Shows one 65 dp square picture in a media gallery, with a plus button drawn over it while the
 * bound MediaTransferState is running. configureCell binds the item each time the cell is reused.
 * A tap on the picture then goes to the weakly held delegate: as onToggled(false) while the item
 * is running, or as onItemSelected(position, false) otherwise.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.socios.utils.ConfigurableCell
import java.lang.ref.WeakReference

class SCUserInfoPictureGalleryCell(context: Context) : ZItemView(context), ConfigurableCell {

    private lateinit var imageView: ZImageView
    private lateinit var plusButton: ZButton
    /**
     * Held weakly, so the cell does not keep the listener alive; once the listener is collected,
     * taps do nothing.
     */
    var delegate: WeakReference<SelectionListener>? = null

    init {
        createImageView()
        createPlusButton()
        addTap()
    }

    override fun configureCell(item: MediaTransferState?, position: Int) {
        // The item must not be null; a null item throws here.
        if (item!!.running) {
            plusButton.setHidden(false)
        } else {
            plusButton.setHidden(true)
        }
        // A non-null path is passed to setPath; with no path set, the
        // previous image stays, which matters when cells are reused.
        if (!TextUtils.isEmpty(item.path)) {
            imageView.path = item.path
        } else {
            if (item.path != null) {
                imageView.path = item.path
            }
        }
        // A new listener replaces the old one on every bind. It captures this item and position,
        // but reads running only when tapped.
        imageView.setOnClickListener {
            if (item.running) {
                onPlusButtonClick()
            } else {
                if (delegate != null) {
                    delegate?.get()?.onItemSelected(position, false)
                }
            }
        }
    }

    private fun createImageView() {
        imageView = ZImageView(context)
        imageView.cornerRadius = imageView.frame.size.width / 2
        addView(imageView)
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
        // Both children fill the same 65 dp square; the plus button, added last, draws over the
        // image.
        imageView.layout(0, 0, dpToPx(65), dpToPx(65))
        plusButton.layout(0, 0, dpToPx(65), dpToPx(65))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        imageView.measure(dpToPx(65), dpToPx(65))
        // The cell is always 65 dp square, whatever size the parent offers.
        setMeasuredDimension(dpToPx(65), dpToPx(65))
    }

    fun onPlusButtonClick() {
        if (delegate != null) {
            delegate?.get()?.onToggled(false)
        }
    }

}
