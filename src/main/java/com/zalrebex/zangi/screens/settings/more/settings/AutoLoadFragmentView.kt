/*
 * Builds a settings screen in code with a row that has a label and an auto-save-to-gallery switch,
 * then a title, a five-step file-size seek bar and a description. The children are stacked inside
 * this RelativeLayout by BELOW rules that point at the ids given to earlier children. The switch
 * starts from the profile-service boolean "AUSTOSAVE_SETTINGS" and writes each toggle back through
 * AutoSaveCheckListener. Every seek-bar step change is passed to the delegate as an index from 0
 * to 4.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx

/**
 * The constructor takes extra arguments, so the view cannot be inflated from XML, and the
 * ViewConstructor lint warning is suppressed.
 */
@SuppressLint("ViewConstructor")
class AutoLoadFragmentView(context: Context, private val seekBarProgress: Int, private val delegate: FileSizeListener) : RelativeLayout(context) {

    private var autusaveToGallery: RelativeLayout? = null
    private var autusaveToGallerySwitch: SwitchCompat? = null
    private var tvFileSize: TextView? = null
    private var seekBar: CustomSeekBar? = null
    private var tvDescription: TextView? = null

    init {
        this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.setBackgroundResource(R.color.background_color)

        // RelativeLayout resolves BELOW rules by id, so the ids autosave_container, title_id and
        // seek_bar must be set on their views for this vertical order to hold.
        createAutoSaveToGallery()
        createTvFileSize()
        createSeekBar()
        createTvDescription()
    }

    private fun createAutoSaveToGallery() {
        autusaveToGallery = RelativeLayout(context)
        // The title's BELOW rule points at this id.
        autusaveToGallery?.id = R.id.autosave_container

        val autusaveToGalleryParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        autusaveToGallery?.layoutParams = autusaveToGalleryParams

        autusaveToGallery?.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin))

        autusaveToGallery?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val autusaveToGalleryText = TextView(context)
        autusaveToGalleryText.text = resources.getString(R.string.autosave_to_gallery)
        autusaveToGalleryText.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.color_black_text_color))
        autusaveToGalleryText.textSize = 16f
        // setPaddingRelative exists from API 17 onward, and older versions fall back to absolute
        // right padding. The 50dp end padding keeps room for the switch on the end side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            autusaveToGalleryText.setPaddingRelative(0, 0, dpToPx(50), 0)
        } else {
            autusaveToGalleryText.setPadding(0, 0, dpToPx(50), 0)
        }
        autusaveToGallery?.addView(autusaveToGalleryText)

        autusaveToGallerySwitch = SwitchCompat(context)
        autusaveToGallerySwitch?.id = R.id.autosave_check_box
        val autusaveToGallerySwitchParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        // ALIGN_PARENT_END also needs API 17, so older versions pin the switch to the right edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            autusaveToGallerySwitchParams.addRule(ALIGN_PARENT_END)
        } else {
            autusaveToGallerySwitchParams.addRule(ALIGN_PARENT_RIGHT)
        }

        autusaveToGallerySwitchParams.addRule(CENTER_VERTICAL)
        autusaveToGallerySwitch?.layoutParams = autusaveToGallerySwitchParams
        val zangiProfileServiceImpl = ZangiEngine.getInstance().profileService
        // The default of true means auto-save reads as on until the key has been stored.
        val isAutoSave = zangiProfileServiceImpl.getBoolean("AUSTOSAVE_SETTINGS", true)
        // The checked state is set before the listener is attached, so the initial value is not
        // written back.
        autusaveToGallerySwitch?.isChecked = isAutoSave
        autusaveToGallerySwitch?.setOnCheckedChangeListener(AutoSaveCheckListener)
        autusaveToGallery?.addView(autusaveToGallerySwitch)
        addView(autusaveToGallery)
    }

    private fun createSeekBar() {
        // The labels map to progress 0..4, for example 0 is "10mb" and 4 is "Any".
        val valuesList = arrayOf("10mb", "50mb", "100mb","250mb", "Any")
        seekBar = CustomSeekBar(context, valuesList)
        seekBar?.id = R.id.seek_bar
        val seekBarParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(76))
        seekBarParams.addRule(BELOW, R.id.title_id)
        seekBarParams.topMargin = dpToPx(18)
        seekBarParams.bottomMargin = dpToPx(18)
        seekBar?.layoutParams = seekBarParams
        seekBar?.setBackgroundResource(R.color.color_white)

        // A max of 4 gives exactly one step per label, and max is set first so that the next line
        // clamps progress into 0..4.
        seekBar?.max = 4
        seekBar?.progress = seekBarProgress

        // The listener is attached after the initial progress is set, so that starting value is
        // not reported to the delegate.
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is ignored, so programmatic changes after setup also reach the delegate.
            override fun onProgressChanged(seekBar: SeekBar, index: Int, fromUser: Boolean) {
                delegate.onFileSizeSelected(index)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
        addView(seekBar)
    }

    private fun createTvDescription() {
        tvDescription = TextView(context)
        val tvDescriptionParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        tvDescriptionParams.leftMargin = dpToPx(18)
        tvDescriptionParams.rightMargin = dpToPx(18)
        tvDescriptionParams.addRule(BELOW, R.id.seek_bar)
        tvDescription?.layoutParams = tvDescriptionParams
        tvDescription?.textSize = 16f
        tvDescription?.text = MainApplication.context.getString(R.string.selcted_maximum_file_size)
        addView(tvDescription)
    }

    private fun createTvFileSize() {
        tvFileSize = TextView(context)
        // The seek bar's BELOW rule points at this id.
        tvFileSize?.id = R.id.title_id
        val tvFileSizeParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        tvFileSizeParams.addRule(BELOW, R.id.autosave_container)
        tvFileSizeParams.leftMargin = dpToPx(18)
        tvFileSizeParams.rightMargin = dpToPx(18)
        tvFileSize?.layoutParams = tvFileSizeParams
        tvFileSize?.textSize = 16f
        tvFileSize?.setTextColor(ContextCompat.getColor(context, R.color.file_size_text_color))
        tvFileSize?.text = MainApplication.context.getString(R.string.seek_bar_dialog_title)
        addView(tvFileSize)
    }

    /**
     * Receives the selected step index, which matches the position in the seek bar's label list.
     */
    interface FileSizeListener {
        fun onFileSizeSelected(index: Int)
    }
}
