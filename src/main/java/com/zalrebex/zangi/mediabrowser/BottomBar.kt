package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.screens.ChatScreenManager

/**
 * A bottom bar with up to three items: a left image, a centered title text and a right image.
 */
class BottomBar(context: Context) : RelativeLayout(context) {

	val leftImageResource: Int = 0
	val rightImageResource: Int = 0

	/**
	 * Get the ImageView that represents the left item image
	 * @return The left item image view
	 */
	/**
	 * Set the left item image
	 * @param value The left item image view
	 */
	var leftItem: ImageView
		get() {
			if (_leftItem == null) {
				_leftItem = ImageView(context)
				_leftItem!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
				_leftItem!!.background = Drawable.createFromPath("?android:attr/selectableItemBackground")
				_leftItem!!.setLayoutParams(leftItemLayoutParams())
				_leftItem!!.setOnClickListener {
					if (delegate != null) {
						delegate!!.onLeftItemClick()
					}
				}
				addView(_leftItem)
			}
			return _leftItem!!
		}
		set(value) {
			if (_leftItem != null) {
				removeView(_leftItem)
				_leftItem = null
			}
			_leftItem = value
			_leftItem!!.setLayoutParams(leftItemLayoutParams())
			_leftItem!!.setOnClickListener {
				if (delegate != null) {
					delegate!!.onLeftItemClick()
				}
			}
			if (_leftItem!!.getParent() == null) {
				addView(_leftItem)
			}
		}

	/**
	 * Get the ImageView that represents the right item image
	 * @return The right item image view
	 */
	/**
	 * Set the right item image
	 * @param value The right item image view
	 */
	var rightItem: ImageView
		get() {
			if (_rightItem == null) {
				_rightItem = ImageView(context)
				_rightItem!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
				_rightItem!!.background = Drawable.createFromPath("?android:attr/selectableItemBackground")
				_rightItem!!.setLayoutParams(rightItemLayoutParams())
				_rightItem!!.setOnClickListener {
					if (delegate != null) {
						delegate!!.onRightItemClick()
					}
				}
				addView(_rightItem)
			}
			return _rightItem!!

		}
		set(value) {
			if (_rightItem != null) {
				removeView(_rightItem)
				_rightItem = null
			}
			_rightItem = value
			_rightItem!!.setOnClickListener {
				if (delegate != null) {
					delegate!!.onRightItemClick()
				}
			}
			_rightItem!!.setLayoutParams(rightItemLayoutParams())
			if (_rightItem!!.getParent() == null) {
				addView(_rightItem)
			}
		}

	/**
	 * Get the title item's TextView
	 * @return The title text view
	 */
	/**
	 * Set the title item text view
	 * @param value The title text view
	 */
	var titleTextView: TextView
		get() {
			if (_titleTextView == null) {
				_titleTextView = TextView(context)
				_titleTextView!!.gravity = Gravity.CENTER
				_titleTextView!!.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white))
				_titleTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
				_titleTextView!!.setLayoutParams(titleLayoutParams())
				_titleTextView!!.setOnClickListener {
					if (delegate != null) {
						delegate!!.onTitleClick()
					}
				}
				addView(_titleTextView)
			}
			return _titleTextView!!
		}
		set(value) {
			if (_titleTextView != null) {
				removeView(_titleTextView)
				_titleTextView = null
			}
			_titleTextView = value
			_titleTextView!!.setOnClickListener {
				if (delegate != null) {
					delegate!!.onTitleClick()
				}
			}
			_titleTextView!!.setLayoutParams(titleLayoutParams())
			if (_titleTextView!!.getParent() == null) {
				addView(_titleTextView)
			}
		}

	/**
	 * Get the title text as an Android CharSequence
	 * @return the title as a CharSequence
	 */
	/**
	 * Set the middle title item text
	 * @param aText The text to set as the title
	 */
	var title: CharSequence?
		get() = if (_titleTextView != null) {
			_titleTextView!!.getText()
		} else {
			null
		}
		set(aText) {
			titleTextView.setText(aText)
		}

	interface BottomBarDelegate {
		fun onLeftItemClick()
		fun onRightItemClick()
		fun onTitleClick()
	}

	var delegate: BottomBarDelegate? = null

	private val ITEM_WIDTH = 48
	private val ITEM_MARGIN = 17
	private val ITEM_MARGIN_FROM_BORDER = 14

	private var _leftItem: ImageView? = null
	private var _rightItem: ImageView? = null
	private var _titleTextView: TextView? = null
	private var _title: CharSequence? = null

	init {
		setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black_50p))
	}

	/**
	 * The side items get new params whenever the bar's params change, and the title keeps its own.
	 */
	override fun setLayoutParams(layoutParams: ViewGroup.LayoutParams?) {
		super.setLayoutParams(layoutParams)

		// reset the coordinates when the params change
		if (_leftItem != null) {
			_leftItem!!.setLayoutParams(leftItemLayoutParams())
		}
		if (_rightItem != null) {
			_rightItem!!.setLayoutParams(rightItemLayoutParams())
		}
	}

	/**
	 * Hide the left item from view
	 */
	fun hideLeftItem() {
		// Hiding does nothing while the item was never created, so no view is made just to hide
		// it.
		if (_leftItem != null) {
			leftItem.visibility = View.GONE
		}
	}

	/**
	 * Set the image for the left item
	 * @param imageResource
	 */
	fun setLeftImageResource(imageResource: Int) {
		// Reading leftItem first creates the view, so the non-null assertion on the next line
		// holds.
		leftItem.setImageResource(imageResource)
		_leftItem!!.setLayoutParams(leftItemLayoutParams())
	}

	/**
	 * Set the image for the right item
	 * @param imageResource
	 */
	fun setRightImageResource(imageResource: Int) {
		rightItem.setImageResource(imageResource)
		_rightItem!!.setLayoutParams(rightItemLayoutParams())
	}

	/**
	 * Hide the center title item
	 */
	fun hideTitle() {
		if (_titleTextView != null) {
			_titleTextView!!.visibility = View.GONE
		}
	}

	/**
	 * Hide the right item from view
	 */
	fun hideRightItem() {
		if (_rightItem != null) {
			rightItem.visibility = View.GONE
		}
	}

	/**
	 * Show the left item in view
	 */
	fun showLeftItem() {
		// Showing creates the item if it does not exist yet.
		leftItem.visibility = View.VISIBLE
	}

	/**
	 * Show the right item in view
	 */
	fun showRightItem() {
		rightItem.visibility = View.VISIBLE
	}

	/**
	 * Show the title in view
	 */
	fun showTitle() {
		titleTextView.visibility = View.VISIBLE
	}

	/**
	 * Each side item is a 48 dp square centred vertically, 14 dp from its edge and with 17 dp
	 * toward the title.
	 */
	private fun leftItemLayoutParams(): RelativeLayout.LayoutParams {

		val layout = RelativeLayout.LayoutParams(ChatScreenManager.dpToPx(ITEM_WIDTH),
			ChatScreenManager.dpToPx(ITEM_WIDTH))
		layout.addRule(ALIGN_PARENT_LEFT)
		layout.addRule(CENTER_VERTICAL)
		layout.leftMargin = ChatScreenManager.dpToPx(ITEM_MARGIN_FROM_BORDER)
		layout.rightMargin = ChatScreenManager.dpToPx(ITEM_MARGIN)

		return layout
	}

	private fun rightItemLayoutParams(): RelativeLayout.LayoutParams {

		val layout = RelativeLayout.LayoutParams(ChatScreenManager.dpToPx(ITEM_WIDTH),
			ChatScreenManager.dpToPx(ITEM_WIDTH))
		layout.addRule(ALIGN_PARENT_RIGHT)
		layout.addRule(CENTER_VERTICAL)
		layout.rightMargin = ChatScreenManager.dpToPx(ITEM_MARGIN_FROM_BORDER)
		layout.leftMargin = ChatScreenManager.dpToPx(ITEM_MARGIN)

		return layout
	}

	private fun titleLayoutParams(): RelativeLayout.LayoutParams {

		val layout = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		layout.addRule(CENTER_IN_PARENT)

		return layout
	}
}
