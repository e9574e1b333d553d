/*
 * Builds each row of a contact-number list in code and keeps a map of which numbers the user has
 * checked. onCreateViewHolder calls createItemLayout, which assembles a RelativeLayout holding a
 * check box and a column of texts and gives each view a fixed id from the holder's companion.
 * onBindViewHolder then finds those views by id inside the holder's own row and fills them from
 * the item at that position. selectedMap starts with every number of the constructor list marked
 * true, and each check box listener adds or removes its number as the box toggles.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.CountryCodes

/**
 * Adapter that lists a contact's numbers, each with a check box for selection.
 */
class ContactNumberAdapter internal constructor(private val context: Context?, private var contactNumbers: ArrayList<ContactNumber>?, private val checkOnLeft: Boolean) : RecyclerView.Adapter<ContactNumberAdapter.ContactNumberViewHolder>() {

    /**
     * Holds only checked numbers: unchecking removes the key rather than storing false, so the key
     * set is the selection. Keys are ContactNumber objects, so two numbers that compare equal
     * share one entry. Callers read the same map the listeners change.
     */
    var selectedMap: HashMap<ContactNumber, Boolean?>? = HashMap()
        private set

    /**
     * Preselects every number, matching the check box that createItemLayout creates checked. With
     * a null list the map stays empty.
     */
    init {
        if (contactNumbers != null) {
            for (number in contactNumbers!!) {
                selectedMap?.put(number, true)
            }
        }
    }

    /**
     * Builds one 60dp row: a check box centred at the parent's start, and to its right a vertical
     * LinearLayout with the number text above a RelativeLayout holding the label and the badge. It
     * assigns the adapter's view fields as it goes, so each call replaces the references left by
     * the previous row. It needs a non-null context, since the colour lookups use context!!.
     */
    private fun createItemLayout(): RelativeLayout {
        val item = RelativeLayout(context)
        item.id = ContactNumberViewHolder.containerId
        val rParam = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(60))
        // setMargins takes pixels, so 40 and 9 are not scaled by density, while the height goes
        // through dpToPx.
        rParam.setMargins(40, 9, 0, 0)
        item.layoutParams = rParam
        // The ContextThemeWrapper applies CheckBoxStyle to this check box alone.
        checkBox = AppCompatCheckBox(ContextThemeWrapper(context, R.style.CheckBoxStyle))
        checkBox?.id = ContactNumberViewHolder.checkboxId
        var relativeParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        // START and END rules exist from API 17 (JELLY_BEAN_MR1); older devices fall back to LEFT
        // and RIGHT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        checkBox?.layoutParams = relativeParams

        // Rows start checked to agree with the initial contents of selectedMap. The box is not
        // focusable but still takes clicks.
        checkBox?.isChecked = true
        checkBox?.isClickable = true
        checkBox?.isFocusable = false
        checkBox?.isFocusableInTouchMode = false
        // applyCheckBoxTint reads the checkBox field, so it must run after that field is assigned
        // above.
        applyCheckBoxTint()
        item.addView(checkBox)
        val linearLayout = LinearLayout(this.context)
        relativeParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val checkboxContainerId = ContactNumberViewHolder.checkboxId
        if (checkOnLeft) {
            relativeParams.addRule(RelativeLayout.RIGHT_OF, checkboxContainerId)
        } else {
            relativeParams.addRule(RelativeLayout.RIGHT_OF, checkboxContainerId)
        }
        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // This 20dp start margin is the gap between the check box and the text column.
        val margin = ViewUtils.dpToPx(20)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeParams.marginStart = margin
        } else {
            relativeParams.leftMargin = margin
        }
        linearLayout.layoutParams = relativeParams
        linearLayout.orientation = LinearLayout.VERTICAL
        contactNumberText = TextView(context)
        contactNumberText?.id = ContactNumberViewHolder.contactNumberId
        relativeParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        contactNumberText?.layoutParams = relativeParams
        // context!! throws if the adapter was built with a null context.
        contactNumberText?.setTextColor(ContextCompat.getColor(context!!, R.color.color_black))
        contactNumberText?.textSize = 16f
        contactNumberText?.setPadding(0, 5, 5, 5)
        linearLayout.addView(contactNumberText)

        val relativeCont = RelativeLayout(this.context)
        relativeCont.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        labelText = TextView(context)
        labelText?.id = ContactNumberViewHolder.contactNumberTypeId
        relativeParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        labelText?.layoutParams = relativeParams
        labelText?.setTextColor(ContextCompat.getColor(context!!, R.color.contact_info_call_button_grey_color))
        labelText?.textSize = 13f
        labelText?.setPadding(0, 5, 5, 5)
        relativeCont.addView(labelText)

        // The badge starts GONE. onBindViewHolder shows it only for internal numbers.
        this.zangiBadge = TextView(context)
        zangiBadge?.id = ContactNumberViewHolder.iconId

        // The badge is a fixed 14dp high. END_OF the label id places it right after the label text
        // inside relativeCont.
        val parms2 = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(14))
        parms2.addRule(RelativeLayout.CENTER_IN_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            parms2.addRule(RelativeLayout.END_OF, ContactNumberViewHolder.contactNumberTypeId)
        } else {
            parms2.addRule(RelativeLayout.RIGHT_OF, ContactNumberViewHolder.contactNumberTypeId)
        }
        // Like the row margins, this leftMargin is in raw pixels.
        parms2.leftMargin = 20
        zangiBadge?.layoutParams = parms2
        zangiBadge?.setPadding(ViewUtils.dpToPx(10), 0, ViewUtils.dpToPx(10), 0)
        zangiBadge?.background = context!!.resources.getDrawable(R.drawable.zangi_number_icon_grey)
        zangiBadge?.text = context!!.resources.getString(R.string.titel_zangi_lowCase)
        zangiBadge?.includeFontPadding = false
        zangiBadge?.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
        zangiBadge?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        zangiBadge?.visibility = View.GONE

        zangiBadge?.text = context?.getString(R.string.titel_zangi_lowCase)

        relativeCont.addView(zangiBadge)
        linearLayout.addView(relativeCont)
        item.addView(linearLayout)
        return item
    }

    /**
     * These hold the views of the row most recently built by createItemLayout. onBindViewHolder
     * does not use them; it looks views up by id in each holder.
     */
    private var zangiBadge: TextView? = null
    private var labelText: TextView? = null
    private var contactNumberText: TextView? = null
    private var checkBox: AppCompatCheckBox? = null

    /**
     * The display text is chosen in order: a non-empty email, then a non-empty fullNumber, then
     * the plain number converted by toCheckedE164Number, using the calling code that CountryCodes
     * derives from that number.
     */
    override fun onBindViewHolder(holder: ContactNumberViewHolder, position: Int) {
        val checkBox = holder.itemView.findViewById<CheckBox>(ContactNumberViewHolder.checkboxId)
        val zangiBadge = holder.itemView.findViewById<TextView>(ContactNumberViewHolder.iconId)
        val labelText = holder.itemView.findViewById<TextView>(ContactNumberViewHolder.contactNumberTypeId)
        val contactNumberText = holder.itemView.findViewById<TextView>(ContactNumberViewHolder.contactNumberId)
        val contactNumberObj = contactNumbers?.get(position)
        var formattedNumber = if (!TextUtils.isEmpty(contactNumberObj?.email)) {
            contactNumberObj?.email
        } else if (!TextUtils.isEmpty(contactNumberObj?.fullNumber)) {
            contactNumberObj?.fullNumber
        } else PhoneUtils.toCheckedE164Number(contactNumberObj?.number, CountryCodes.getInstance().getCallingCodeForNumber(contactNumberObj?.number))

        // Both views are hidden before each bind so a recycled row drops the previous item's
        // state. Both branches below show the check box again.
        checkBox?.visibility = View.GONE
        zangiBadge?.visibility = View.GONE

        // This writes back into the model. When email and fullNumber are both null, the formatted
        // value, or "" if it is null, is stored in fullNumber. On the next bind a non-empty stored
        // value is used directly, without formatting it again. An empty string fails the isEmpty
        // check, so formatting runs again.
        if (contactNumberObj?.email == null && contactNumberObj?.fullNumber == null) contactNumberObj?.fullNumber = formattedNumber ?: ""

        // formattedNumber is null only when email and fullNumber are empty and the E.164
        // conversion returns null. The raw number is then shown and the badge stays hidden.
        if (formattedNumber != null) {
            contactNumberText?.text = formattedNumber
            // The badge is hidden at the start of binding and switched to visible here for internal numbers.
            if (contactNumberObj != null && contactNumberObj.isInternal) {
                zangiBadge?.visibility = View.VISIBLE
            }
            labelText?.text = AppUtils.getPhoneTypeLabel(contactNumberObj?.label, context)
            checkBox?.visibility = View.VISIBLE
        } else {
            contactNumberText?.text = contactNumberObj?.number
            labelText?.text = AppUtils.getPhoneTypeLabel(contactNumberObj?.label, context)
            checkBox?.visibility = View.VISIBLE
        }

        // Setting a listener replaces the one from this view's earlier bind. The listener uses the
        // position captured at bind time: checking puts the number in with true, and unchecking
        // removes it.
        checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                selectedMap?.put(contactNumbers?.get(position)!!, isChecked)
            } else {
                selectedMap?.remove(contactNumbers?.get(position))
            }
        }
    }

    /**
     * A null list shows no rows.
     */
    override fun getItemCount(): Int {
        return if (contactNumbers != null) contactNumbers!!.size else 0
    }

    /**
     * Returns the adapter's own list, not a copy. Changes made through it reach the rows only
     * after a notify call.
     */
    fun getContactNumbers(): ArrayList<ContactNumber>? {
        return contactNumbers
    }

    /**
     * The checked state and the empty fallback state get the same colour, so the box is
     * app_main_color whether checked or not. An empty state array matches any state. This requires
     * the checkBox field to be set and context to be non-null.
     */
    fun applyCheckBoxTint() {
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val colors = intArrayOf(ContextCompat.getColor(context!!, R.color.app_main_color), ContextCompat.getColor(context!!, R.color.app_main_color))
        CompoundButtonCompat.setButtonTintList(checkBox!!, ColorStateList(states, colors))
    }

    /**
     * Every holder gets a freshly built row. The rows share no views.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactNumberViewHolder {
        val mainLayout = createItemLayout()
        return ContactNumberViewHolder(mainLayout)
    }


    /**
     * The init looks up the five views by the ids set in createItemLayout and casts them. It
     * throws if a view is missing or has another type. The results are kept only in local values.
     */
    class ContactNumberViewHolder(containerLayout: View) : RecyclerView.ViewHolder(containerLayout) {

        init {
            val checkbox = containerLayout.findViewById<View>(CHECKBOX_ID) as CheckBox
            val icon = containerLayout.findViewById<View>(ICON_ID) as TextView
            val contactNumberType = containerLayout.findViewById<View>(CONTACT_NUMBER_TYPE_ID) as TextView
            val contactNumber = containerLayout.findViewById<View>(CONTACT_NUMBER_ID) as TextView
            val container = containerLayout.findViewById<View>(CONTAINER_ID) as RelativeLayout
        }

        // View ids given to the views of the row built in code.
        companion object {
            val checkboxId: Int
                get() = CHECKBOX_ID

            val contactNumberId: Int
                get() = CONTACT_NUMBER_ID

            val contactNumberTypeId: Int
                get() = CONTACT_NUMBER_TYPE_ID

            val iconId: Int
                get() = ICON_ID

            val containerId: Int
                get() = CONTAINER_ID

            /**
             * Plain small integers are enough as ids because every lookup runs on one row's own
             * view tree.
             */
            private val CHECKBOX_ID = 1

            private val CONTACT_NUMBER_ID = 2

            private val CONTACT_NUMBER_TYPE_ID = 3

            private val ICON_ID = 4

            private val CONTAINER_ID = 5
        }
    }
}
