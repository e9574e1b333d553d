package com.zalrebex.zangi.items

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import java.lang.ref.WeakReference

/**
 * One number row of the contact info screen: the number over its type and status, a favorite star
 * and a more button. An id-number row without a number is an input with a Save action instead;
 * the delegate is told when editing starts, when a number is to be saved and when saving ends.
 */
class InfoNumberItem(context: Context) : FrameLayout(context) {

    /**
     * Every call goes through a weak reference, so each one is skipped once the delegate has been
     * collected.
     */
    interface InfoNumberItemDelegate {
        fun onEditStart()
        fun onSaveFinished()
        fun onItemClick(item: InfoNumberItem, view: View)
        fun onItemLongClick(item: InfoNumberItem)
        fun onMoreClick(item: InfoNumberItem)
        /**
         * Save stays disabled until completition runs; running it also clears the input's focus
         * and reports onSaveFinished.
         */
        fun onSaveNumber(internalNumber: String, completition: () -> Unit)
    }

    /**
     * Set by configureItem; as with any lateinit, reading it before the first configureItem call
     * throws.
     */
    lateinit var itemSource: InfoNumberItemSource
        private set

    /**
     * Weak, so this row does not keep its delegate alive; null until setDelegate is called, and
     * then nothing is reported.
     */
    private var delegate: WeakReference<InfoNumberItemDelegate>? = null
    private val numberTextView = TextView(context)
    private val numberEditText = EditText(context)
    private val typeTextView = TextView(context)
    private val favoriteImageView = ImageView(context)
    private val moreImageView = ImageView(context)
    private val saveTextView = TextView(context)

    init {
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        minimumHeight = dpToPx(70)
        val padding = context.resources.getDimensionPixelOffset(R.dimen.padding)
        setPadding(padding, 0, padding, 0)

        val textLayout = LinearLayout(context)
        textLayout.orientation = LinearLayout.VERTICAL
        val textParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        textParams.gravity = Gravity.CENTER_VERTICAL
        // Keeps the text clear of the two 40dp icons at the end (2 × 40 = 80dp).
        textParams.marginEnd = dpToPx(80)
        textLayout.layoutParams = textParams

        numberTextView.id = R.id.info_number_item_number_text_view
        numberTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        numberTextView.maxLines = 1
        numberTextView.ellipsize = TextUtils.TruncateAt.END
        textLayout.addView(numberTextView)

        numberEditText.maxLines = 1
        numberEditText.setBackgroundResource(android.R.color.transparent)
        numberEditText.setHint("+780000000")
        numberEditText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        numberEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        numberEditText.visibility = View.GONE
        // Only gaining focus is reported; losing it is not, so onSaveFinished is the only
        // end-of-editing signal.
        numberEditText.setOnFocusChangeListener { _, gotFocus ->
            if (gotFocus) {
                delegate?.get()?.onEditStart()
            }
        }
        textLayout.addView(numberEditText)

        typeTextView.id = R.id.info_number_item_number_type_text_view
        typeTextView.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_grey_color))
        typeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        typeTextView.maxLines = 1
        typeTextView.ellipsize = TextUtils.TruncateAt.END
        textLayout.addView(typeTextView)
        addView(textLayout)

        val iconSize = dpToPx(40)
        val moreParams = LayoutParams(iconSize, iconSize)
        moreParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        moreImageView.layoutParams = moreParams
        moreImageView.scaleType = ImageView.ScaleType.CENTER
        moreImageView.setImageResource(R.drawable.ic_more)
        moreImageView.setOnClickListener { delegate?.get()?.onMoreClick(this) }
        addView(moreImageView)

        val favoriteParams = LayoutParams(iconSize, iconSize)
        favoriteParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        // Sits one icon width in from the end, just left of the more button.
        favoriteParams.marginEnd = iconSize
        favoriteImageView.layoutParams = favoriteParams
        favoriteImageView.scaleType = ImageView.ScaleType.CENTER
        favoriteImageView.setImageResource(R.drawable.favorite_star)
        addView(favoriteImageView)

        val saveParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        saveParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        saveTextView.layoutParams = saveParams
        saveTextView.text = context.getString(R.string.save)
        saveTextView.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_color))
        saveTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        saveTextView.setPadding(padding, padding, padding, padding)
        saveTextView.setOnClickListener { onSaveClick() }
        addView(saveTextView)

        setOnClickListener { delegate?.get()?.onItemClick(this, this) }
        // Returning true consumes the long press, so the row's click listener does not also fire.
        setOnLongClickListener {
            delegate?.get()?.onItemLongClick(this)
            true
        }
    }

    fun setDelegate(delegate: WeakReference<InfoNumberItemDelegate>) {
        this.delegate = delegate
    }

    fun configureItem(source: InfoNumberItemSource) {
        itemSource = source
        // Only an id-number row without a number is editable; a null number and an empty one both
        // count as empty.
        val editable = source.isIdNumber && TextUtils.isEmpty(source.number)
        numberTextView.visibility = if (editable) View.GONE else View.VISIBLE
        numberEditText.visibility = if (editable) View.VISIBLE else View.GONE
        saveTextView.visibility = if (editable) View.VISIBLE else View.GONE
        moreImageView.visibility = if (editable) View.GONE else View.VISIBLE
        favoriteImageView.visibility = if (!editable && source.isFavorite) View.VISIBLE else View.GONE
        // Editable rows take no row taps, so a tap goes to the input or to Save and never reaches
        // onItemClick.
        isClickable = !editable
        isLongClickable = !editable

        numberTextView.text = source.number
        numberTextView.setTextColor(ContextCompat.getColor(context,
            if (source.isHighlight) R.color.contact_info_call_button_color else R.color.color_black))
        // For example, type "Mobile" with status "online" shows "Mobile, online"; with no status,
        // just the type is shown.
        typeTextView.text = when {
            editable -> context.getString(R.string.title_internal_number)
            TextUtils.isEmpty(source.status) -> source.type
            TextUtils.isEmpty(source.type) -> source.status
            else -> source.type + ", " + source.status
        }
    }

    /** Sends the typed number to the delegate; Save stays disabled until it reports back. */
    private fun onSaveClick() {
        // Disabled before the delegate is called, so repeated taps cannot send the same number
        // again while the save runs.
        saveTextView.isEnabled = false
        delegate?.get()?.onSaveNumber(numberEditText.text.toString()) {
            saveTextView.isEnabled = true
            numberEditText.clearFocus()
            delegate?.get()?.onSaveFinished()
        }
    }
}
