/*
 * Builds, in code, a vertical panel with a title and tappable option rows, each row a horizontal
 * strip with an icon followed by a label. The constructor adds the title, then a "create new
 * contact" row, then a block/unblock row; an "add to existing contact" row appears only when a
 * caller invokes createExistingLayout, and it is appended after whatever is already present. Each
 * row's click is forwarded to the optional delegate. The block row's label is chosen once, at
 * construction, from isBlocked.
 */
package com.zalrebex.zangi.screens.contacts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

/**
 * The class has no (Context, AttributeSet) constructor, so it cannot be inflated from XML; the
 * annotation silences the lint warning about that.
 */
@SuppressLint("ViewConstructor")
class AlertScreen (context: Context, val title: String, private var isBlocked: Boolean): LinearLayout(context) {

    private lateinit var blockContactLayout: LinearLayout
    private lateinit var blockContactText: TextView
    private lateinit var blockContactImage: ImageView
    private lateinit var layoutAddToExisting: LinearLayout
    private lateinit var existingImage: ImageView
    private lateinit var existingText: TextView
    private lateinit var layouCreateNewContact: LinearLayout
    private lateinit var createNewContactTextView: TextView
    private lateinit var createNewContactImage: ImageView
    private lateinit var tvTitle: TextView
    /**
     * Listeners read this at click time, so it can be set after construction; while it is null,
     * taps on every row are ignored.
     */
    var delegate: AlertScreenDelegate? = null

    /**
     * The order of these calls is the on-screen order: title on top, then the create row, then the
     * block row.
     */
    init {
        orientation = VERTICAL
        // Margins set here only take effect if the parent container honours margin layout params.
        val layoutParam = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        layoutParam.topMargin = dpToPx(24)
        layoutParam.leftMargin = dpToPx(24)
        layoutParam.rightMargin = dpToPx(24)
        layoutParam.bottomMargin = dpToPx(12)
        layoutParams = layoutParam
        createTitle()
        createNewContactLayout()
        createBlockContactLayout()

    }

    /**
     * Must run after blockContactLayout is assigned and before the text is added, so the icon sits
     * at the left of the row.
     */
    private fun createBlockContactImageView() {
        blockContactImage = ImageView(context)
        blockContactImage.setBackgroundResource(R.drawable.ic_action_block_contact_)
        val layoutParam = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        layoutParam.gravity = Gravity.CENTER_VERTICAL
        blockContactImage.layoutParams = layoutParam
        blockContactLayout.addView(blockContactImage)
    }

    /**
     * The fixed 54dp height plus vertical centering on both children keeps the icon and label
     * aligned; the 12dp bottom margin spaces this row from anything appended later.
     */
    private fun createBlockContactLayout() {
        blockContactLayout = LinearLayout(context)
        blockContactLayout.orientation = HORIZONTAL
        blockContactLayout.setOnClickListener {
            delegate?.onBlockContactClick()
        }
        val layoutParam = LayoutParams(MATCH_PARENT, dpToPx(54))
        layoutParam.leftMargin = dpToPx(24)
        layoutParam.rightMargin = dpToPx(24)
        layoutParam.bottomMargin = dpToPx(12)
        blockContactLayout.layoutParams = layoutParam
        createBlockContactImageView()
        createBlockContactTtext()
        addView(blockContactLayout)
    }

    /**
     * isBlocked is read only here, so the label stays "unblock" or "block" as chosen at
     * construction; nothing in this class rebuilds it later.
     */
    private fun createBlockContactTtext() {
        blockContactText = TextView(context)
        if (isBlocked) {
            blockContactText.text = context.getString(R.string.unblock_contact)
        } else {
            blockContactText.text = context.getString(R.string.block_contact)
        }
        blockContactText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        blockContactText.textSize = 16f
        // MATCH_PARENT width inside the horizontal row makes the label take the space left after
        // the icon.
        val layoutParam = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        layoutParam.leftMargin = dpToPx(16)
        layoutParam.rightMargin = dpToPx(16)
        layoutParam.gravity = Gravity.CENTER_VERTICAL
        blockContactText.layoutParams = layoutParam
        blockContactLayout.addView(blockContactText)
    }

    /**
     * Depends on layoutAddToExisting already existing, so it is only valid when called from
     * createExistingLayout.
     */
    private fun createExistingImageView() {
        existingImage = ImageView(context)
        existingImage.setBackgroundResource(R.drawable.ic_action_add_to_existing_)
        val layoutParam = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        layoutParam.gravity = Gravity.CENTER_VERTICAL
        existingImage.layoutParams = layoutParam
        layoutAddToExisting.addView(existingImage)
    }

    private fun createExistingText() {
        existingText = TextView(context)
        existingText.text = context.getString(R.string.add_to_existing_contact)
        existingText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        existingText.textSize = 16f
        val layoutParam = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        layoutParam.leftMargin = dpToPx(16)
        layoutParam.rightMargin = dpToPx(16)
        layoutParam.gravity = Gravity.CENTER_VERTICAL
        existingText.layoutParams = layoutParam
        layoutAddToExisting.addView(existingText)
    }

    /**
     * Unlike the other icons, this one is set as image content rather than as a background.
     */
    private fun createNewContactImageView() {
        createNewContactImage = ImageView(context)

        createNewContactImage.setImageResource(R.drawable.ic_action_create_new_contact)
        val layoutParam = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        layoutParam.gravity = Gravity.CENTER_VERTICAL
        createNewContactImage.layoutParams = layoutParam
        layouCreateNewContact.addView(createNewContactImage)
    }

    /**
     * Unlike the block row, this row has no bottom margin, so the block row follows directly below
     * it.
     */
    private fun createNewContactLayout() {
        layouCreateNewContact = LinearLayout(context)
        layouCreateNewContact.orientation = HORIZONTAL
        val layoutParam = LayoutParams(MATCH_PARENT, dpToPx(54))
        layouCreateNewContact.setOnClickListener {
            delegate?.onCreateNewContactClick()
        }
        layoutParam.leftMargin = dpToPx(24)
        layoutParam.rightMargin = dpToPx(24)
        layouCreateNewContact.layoutParams = layoutParam
        createNewContactImageView()
        createNewContactText()
        addView(layouCreateNewContact)
    }

    private fun createNewContactText() {
        createNewContactTextView = TextView(context)
        createNewContactTextView.text = context.getString(R.string.create_new_contact)
        // Gravity here centers the text inside the TextView, while the layout gravity below
        // centers the view within the row.
        createNewContactTextView.gravity = Gravity.CENTER_VERTICAL
        createNewContactTextView.textSize = 16f
        createNewContactTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        val layoutParam = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        layoutParam.leftMargin = dpToPx(16)
        layoutParam.rightMargin = dpToPx(16)
        layoutParam.gravity = Gravity.CENTER_VERTICAL
        createNewContactTextView.layoutParams = layoutParam
        layouCreateNewContact.addView(createNewContactTextView)
    }

    /**
     * The title keeps its own 24dp top and side margins on top of the panel's margins, so it is
     * inset further than the panel edge.
     */
    private fun createTitle() {
        tvTitle = TextView(context)
        tvTitle.text = title
        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvTitle.gravity = Gravity.NO_GRAVITY
        tvTitle.textSize = 20f
        tvTitle.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        val layoutParam = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        layoutParam.bottomMargin = dpToPx(16)
        layoutParam.topMargin = dpToPx(24)
        layoutParam.leftMargin = dpToPx(24)
        layoutParam.rightMargin = dpToPx(24)
        tvTitle.layoutParams = layoutParam
        addView(tvTitle)
    }

    /**
     * Public and not called by the constructor; until it runs, the three add-to-existing fields
     * remain uninitialized. If it is called after construction, the row lands below the block row.
     * Each further call adds another row and repoints the fields to the newest one.
     */
    fun createExistingLayout() {
        layoutAddToExisting = LinearLayout(context)
        layoutAddToExisting.orientation = HORIZONTAL
        layoutAddToExisting.setOnClickListener {
            delegate?.onAddToExistingClick()
        }
        val layoutParam = LayoutParams(MATCH_PARENT, dpToPx(54))
        layoutParam.leftMargin = dpToPx(24)
        layoutParam.rightMargin = dpToPx(24)
        layoutAddToExisting.layoutParams = layoutParam
        createExistingImageView()
        createExistingText()
        addView(layoutAddToExisting)
    }

    /**
     * Implemented by whoever hosts the panel; each method corresponds to exactly one row's click
     * listener.
     */
    interface AlertScreenDelegate {
        fun onBlockContactClick()
        fun onCreateNewContactClick()
        fun onAddToExistingClick()
    }

}
