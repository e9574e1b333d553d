/*
 * Builds an add-contact form in code: a ScrollView holds one RelativeLayout with a 70dp avatar,
 * first and last name fields, a list for phone numbers, an "add phone" row and, only when hasEmail
 * is true, a list for emails and an "add email" row. The init block runs createScrollView, which
 * runs createViewForScroll, which calls each create method in a fixed order. That order matters
 * because later views are placed by the ids of earlier ones, and some read earlier fields with !!.
 * Callers use the public fields to attach adapters, listeners and text.
 */
package com.zalrebex.zangi.addcontact

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager

/**
 * The only constructor takes (Context, Boolean), so this view cannot be inflated from XML, and the
 * lint warning about that is suppressed.
 */
@SuppressLint("ViewConstructor")
class AddContactUI(context: Context, private val hasEmail: Boolean) : RelativeLayout(context) {

	/**
	 * Public view fields are null until init finishes; after construction they are set, except the
	 * two email ones when hasEmail is false.
	 */
	var avatarContainer: FrameLayout? = null
	var firstName: EditText? = null
	var lastName: EditText? = null
	var avatar: ImageView? = null
	var avatarText: TextView? = null
	var numbersRecyclerView: RecyclerView? = null
	var emailsRecyclerView: RecyclerView? = null
	var addPhoneLayout: RelativeLayout? = null

	/**
	 * Read once in init and used only by the name fields to pick which side gets their 20dp
	 * margin.
	 */
	private var isRTL: Boolean = false
	/**
	 * The single direct child of scrollView; every form view is added to it.
	 */
	private var viewForScroll: RelativeLayout? = null
	var addEmailLayout: RelativeLayout? = null

	private var addPhoneButton: ImageView? = null
	private var addEmailButton: ImageView? = null
	private var tvPhone: TextView? = null
	private var tvEmail: TextView? = null

	private var phoneDivider: View? = null
	private var emailDivider: View? = null

	private var scrollView: ScrollView? = null

	/**
	 * Kotlin runs property initializers and init blocks in source order, so this block must stay
	 * below the declarations above, or their "= null" initializers would overwrite the built
	 * views; isRTL is also set first because createFirstName and createLastName read it.
	 */
	init {
		isRTL = LayoutDirectionManager.isRtl()
		layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
		// 18dp padding on left and right, none on top or bottom.
		setPadding(18.dpToPx(), 0.dpToPx(), 18.dpToPx(), 0)
		createScrollView()
	}

	/**
	 * 24dp icon at the start edge of addPhoneLayout; its id lets tvPhone be placed END_OF it.
	 */
	private fun crateAddPhoneButton() {
		addPhoneButton = ImageView(context)
		addPhoneButton?.id = R.id.add_contact_add_phone_button
		val layoutParams = RelativeLayout.LayoutParams(24.dpToPx(), 24.dpToPx())

		// ALIGN_PARENT_START exists from API 17; older devices fall back to LEFT, which does not
		// flip for right-to-left.
		if (Build.VERSION.SDK_INT >= 17) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
		} else {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
		}
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
		addPhoneButton?.layoutParams = layoutParams
		addPhoneButton?.setImageResource(R.drawable.ic_add_contact_item)

		// Only adds anything when addPhoneLayout is already set, which createAddPhoneLayout does
		// before calling this.
		addPhoneLayout?.addView(addPhoneButton)
	}

	private fun createAddEmailButton() {
		addEmailButton = ImageView(context)
		addEmailButton?.id = R.id.add_contact_add_email_button
		val layoutParams = RelativeLayout.LayoutParams(24.dpToPx(), 24.dpToPx())
		if (Build.VERSION.SDK_INT >= 17) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
		} else {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
		}
		// Only vertical centering here, inside the fixed 44dp email row.
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
		addEmailButton?.layoutParams = layoutParams
		addEmailButton?.setImageResource(R.drawable.ic_add_contact_item)
		addEmailLayout?.addView(addEmailButton)
	}

	/**
	 * Fixed 44dp row below the email list. The button must be created before createTvEmail, which
	 * reads addEmailButton!!.id.
	 */
	private fun createAddEmailLayout() {
		addEmailLayout = RelativeLayout(context)
		addEmailLayout?.id = R.id.add_contact_add_email_layout_id
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 44.dpToPx())
		// emailsRecyclerView!! throws unless createEmailsRecyclerView ran first.
		layoutParams.addRule(RelativeLayout.BELOW, emailsRecyclerView!!.id)
		addEmailLayout?.layoutParams = layoutParams
		createAddEmailButton()
		createTvEmail()
		createEmailDivider()
		viewForScroll?.addView(addEmailLayout)
	}

	/**
	 * Height wraps its content, so the row's height comes from tvPhone plus its 20dp bottom margin
	 * and the divider.
	 */
	private fun createAddPhoneLayout() {
		addPhoneLayout = RelativeLayout(context)
		addPhoneLayout?.id = R.id.add_contact_add_phone_layout_id
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
		// numbersRecyclerView!! needs createNumbersRecyclerView to have run first.
		layoutParams.addRule(RelativeLayout.BELOW, numbersRecyclerView!!.id)
		addPhoneLayout?.layoutParams = layoutParams
		crateAddPhoneButton()
		createTvPhone()
		createPhoneDivider()
		viewForScroll?.addView(addPhoneLayout)
	}

	/**
	 * Fills the avatar container with a placeholder image over a background drawable,
	 * center-cropped.
	 */
	private fun createAvatar() {
		avatar = ImageView(context)
		avatar?.id = R.id.add_contact_avatar_id
		val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
		avatar?.layoutParams = layoutParams
		avatar?.background = ContextCompat.getDrawable(context, R.drawable.add_contact_background)
		avatar?.setImageResource(R.drawable.ic_group_avatar_2)
		avatar?.scaleType = ImageView.ScaleType.CENTER_CROP
		avatarContainer?.addView(avatar)
	}

	/**
	 * 70x70dp with no placement rules, so it sits at the top-start corner of viewForScroll. Avatar
	 * is added before avatarText, so the text draws on top of the image in the FrameLayout.
	 */
	private fun createAvatarContainer() {
		avatarContainer = FrameLayout(context)
		avatarContainer?.id = R.id.add_contact_avatar_layout
		val layoutParams = RelativeLayout.LayoutParams(70.dpToPx(), 70.dpToPx())
		avatarContainer?.layoutParams = layoutParams
		avatarContainer?.isClickable = true
		createAvatar()
		createAvatarText()
		viewForScroll?.addView(avatarContainer)
	}

	private fun createAvatarText() {
		avatarText = TextView(context)
		avatarText?.id = R.id.add_contact_avatar_text_id
		val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
		// The RelativeLayout constant is assigned to FrameLayout gravity and is read as a gravity
		// value.
		layoutParams.gravity = RelativeLayout.CENTER_IN_PARENT
		avatarText?.layoutParams = layoutParams
		avatarText?.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.color_white))
		avatarText?.typeface = Typeface.DEFAULT_BOLD
		avatarContainer?.addView(avatarText)
	}

	/**
	 * 1dp line pinned to the bottom of the 44dp email row.
	 */
	private fun createEmailDivider() {
		emailDivider = View(context)
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1.dpToPx())
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
		emailDivider?.layoutParams = layoutParams
		emailDivider?.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.divider_color))
		addEmailLayout?.addView(emailDivider)
	}

	/**
	 * Placed 44dp below the add-phone row by id.
	 */
	private fun createEmailsRecyclerView() {
		emailsRecyclerView = RecyclerView(context)
		emailsRecyclerView?.id = R.id.add_contact_email_recycler_view
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
		layoutParams.addRule(RelativeLayout.BELOW, R.id.add_contact_add_phone_layout_id)
		layoutParams.topMargin = 44.dpToPx()
		emailsRecyclerView?.layoutParams = layoutParams
		emailsRecyclerView?.layoutManager = LinearLayoutManager(context)
		emailsRecyclerView?.itemAnimator = DefaultItemAnimator()
		// With nested scrolling off, the list does not scroll on its own and moves with the outer
		// ScrollView.
		emailsRecyclerView?.isNestedScrollingEnabled = false
		viewForScroll?.addView(emailsRecyclerView)
	}

	/**
	 * Placed after the avatar. The 20dp margin goes on the avatar side: leftMargin for
	 * left-to-right, rightMargin for right-to-left.
	 */
	private fun createFirstName() {
		firstName = EditText(context)
		firstName?.id = R.id.add_contact_first_name_id
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
		if (Build.VERSION.SDK_INT >= 17) {
			layoutParams.addRule(RelativeLayout.END_OF, R.id.add_contact_avatar_layout)
		} else {
			layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.add_contact_avatar_layout)
		}
		if (!isRTL) {
			layoutParams.leftMargin = 20.dpToPx()
		} else {
			layoutParams.rightMargin = 20.dpToPx()
		}
		firstName?.layoutParams = layoutParams
		firstName?.hint = resources.getString(R.string.first_name)
		firstName?.setHintTextColor(ContextCompat.getColor(MainApplication.context, R.color.color_add_contact_hint_text))
		firstName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
		// Below API 17 the field keeps the default EditText background.
		if (Build.VERSION.SDK_INT >= 17) {
			firstName?.setBackgroundResource(R.drawable.edit_text_bg)
		}
		viewForScroll?.addView(firstName)
	}

	private fun createLastName() {
		lastName = EditText(context)
		lastName?.id = R.id.add_contact_last_name_id
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
		if (Build.VERSION.SDK_INT >= 17) {
			layoutParams.addRule(RelativeLayout.END_OF, R.id.add_contact_avatar_layout)
		} else {
			layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.add_contact_avatar_layout)
		}
		// firstName!! needs createFirstName to run first; this stacks the last name under the
		// first name, beside the avatar.
		layoutParams.addRule(RelativeLayout.BELOW, firstName!!.id)
		if (!isRTL) {
			layoutParams.leftMargin = 20.dpToPx()
		} else {
			layoutParams.rightMargin = 20.dpToPx()
		}
		lastName?.layoutParams = layoutParams
		lastName?.hint = resources.getString(R.string.last_name)
		lastName?.setHintTextColor(ContextCompat.getColor(MainApplication.context, R.color.color_add_contact_hint_text))
		lastName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
		if (Build.VERSION.SDK_INT >= 17) {
			lastName?.setBackgroundResource(R.drawable.edit_text_bg)
		}
		viewForScroll?.addView(lastName)
	}

	/**
	 * Starts 30dp below the avatar container.
	 */
	private fun createNumbersRecyclerView() {
		numbersRecyclerView = RecyclerView(context)
		numbersRecyclerView?.id = R.id.add_contact_numbers_recycler_view
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
		layoutParams.addRule(RelativeLayout.BELOW, R.id.add_contact_avatar_layout)
		layoutParams.topMargin = 30.dpToPx()
		numbersRecyclerView?.layoutParams = layoutParams
		numbersRecyclerView?.layoutManager = LinearLayoutManager(context)
		numbersRecyclerView?.itemAnimator = DefaultItemAnimator()
		numbersRecyclerView?.isNestedScrollingEnabled = false
		viewForScroll?.addView(numbersRecyclerView)
	}

	/**
	 * tvPhone!! needs createTvPhone to run first. Because tvPhone has a 20dp bottom margin, the
	 * line sits 20dp below the label.
	 */
	private fun createPhoneDivider() {
		phoneDivider = View(context)
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1.dpToPx())
		layoutParams.addRule(RelativeLayout.BELOW, tvPhone!!.id)
		phoneDivider?.layoutParams = layoutParams
		phoneDivider?.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.divider_color))
		addPhoneLayout?.addView(phoneDivider)
	}

	/**
	 * isFillViewport stretches viewForScroll to the visible height when the form is shorter than
	 * the screen. The content is built before the ScrollView is added to this layout.
	 */
	private fun createScrollView() {
		scrollView = ScrollView(context)
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
		scrollView?.layoutParams = layoutParams
		scrollView?.isFillViewport = true
		createViewForScroll()
		addView(scrollView)
	}

	/**
	 * Label 6dp after the add-email icon, centered in the 44dp row.
	 */
	private fun createTvEmail() {
		tvEmail = TextView(context)
		tvEmail?.id = R.id.add_contact_email_text_button
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
		if (Build.VERSION.SDK_INT >= 17) {
			// addEmailButton!! needs createAddEmailButton to run first, as in
			// createAddEmailLayout.
			layoutParams.addRule(RelativeLayout.END_OF, addEmailButton!!.id)
		} else
			layoutParams.addRule(RelativeLayout.RIGHT_OF, addEmailButton!!.id)
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
		if (Build.VERSION.SDK_INT >= 17) {
			layoutParams.marginStart = 6.dpToPx()
		} else
			layoutParams.leftMargin = 6.dpToPx()

		tvEmail?.layoutParams = layoutParams
		tvEmail?.text = context.getString(R.string.add_contact_email)
		tvEmail?.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.conversation_screen_contact_name_color))
		tvEmail?.textSize = 16f
		addEmailLayout?.addView(tvEmail)
	}

	/**
	 * Label 6dp after the add-phone icon; the 20dp bottom margin leaves space above the divider.
	 */
	private fun createTvPhone() {
		tvPhone = TextView(context)
		tvPhone?.id = R.id.add_contact_phone_text_button
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
		if (Build.VERSION.SDK_INT >= 17) {
			layoutParams.addRule(RelativeLayout.END_OF, addPhoneButton!!.id)
		} else
			layoutParams.addRule(RelativeLayout.RIGHT_OF, addPhoneButton!!.id)
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
		if (Build.VERSION.SDK_INT >= 17) {
			layoutParams.marginStart = 6.dpToPx()
		} else
			layoutParams.leftMargin = 6.dpToPx()

		layoutParams.bottomMargin = 20.dpToPx()

		tvPhone?.layoutParams = layoutParams
		tvPhone?.text = context.getString(R.string.add_contact_phone)
		tvPhone?.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.conversation_screen_contact_name_color))
		tvPhone?.textSize = 16f
		addPhoneLayout?.addView(tvPhone)
	}

	/**
	 * The 30dp top padding puts space above the avatar. Call order is required: names after the
	 * avatar container, the add-phone row after the numbers list, the email list after the
	 * add-phone row, and the add-email row after the email list.
	 */
	private fun createViewForScroll() {
		viewForScroll = RelativeLayout(context)
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
		viewForScroll?.layoutParams = layoutParams
		viewForScroll?.setPadding(0, 30.dpToPx(), 0, 0)
		createAvatarContainer()
		createFirstName()
		createLastName()
		createNumbersRecyclerView()
		createAddPhoneLayout()
		// Without email, the add-phone row is the last view in the form.
		if (hasEmail) {
			createEmailsRecyclerView()
			createAddEmailLayout()
		}
		scrollView?.addView(viewForScroll)
	}
}
