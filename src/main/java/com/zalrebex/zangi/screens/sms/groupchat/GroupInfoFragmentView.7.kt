package com.zalrebex.zangi.screens.sms.groupchat

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.MuteListAdapter
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.TypedSelection
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.utils.LetterTileProvider
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.AppUtils
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

class GroupInfoFragmentView : BaseCallScreenFragment(), RoomModel {
    private var toolbarOffset: Float? = null
    private var lastActionTime: Long = 0
    private var muteOption: Int? = null

    private var functionalButton: Button? = null
    private var editMenuItem: MenuItem? = null
    private var group: ZangiGroup? = null

    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var contactImage: ImageView
    private var letterPattern = Pattern.compile("[a-zA-Z0-9]*")


    private fun openContactProfile(number: String, name: String?, avatarUrl: String?) {
        // Ignore repeated taps within one second
        if (System.currentTimeMillis() - lastActionTime < 1000) return
        // The action time is stored before any work is done, so a second tap inside the window is
        // dropped even while this one is still running.
        lastActionTime = System.currentTimeMillis()
        val normalizedNumber = PhoneUtils.normalizeNumber(number)
        var recent: RecentConversation? = null
        val contact = Engine.getInstance().contactService.contactProvider.getContact(number, name)
        // The recent is matched on the normalized number. A non-empty name overrides the stored
        // display name on the matched entry.
        for (group in remoteMessageStore.getRecents(false)) {
            if (group.number != normalizedNumber) continue
            group.number = normalizedNumber
            if (!TextUtils.isEmpty(name)) {
                group.displayName = name
            }
            recent = group
            break
        }
        // When no recent matches, a new one is built from the arguments and dated now, so the
        // profile page always has a recent to show.
        if (recent == null) {
            recent = RecentConversation()
            recent.displayName = name
            recent.number = normalizedNumber
            recent.avatarUrl = avatarUrl
            recent.date = System.currentTimeMillis()
        }
        // The contact and recent must be set before the profile page opens, because that page
        // reads them from ContactsManager.
        ContactsManager.setCurrentContact(contact)
        ContactsManager.setCurrentRecent(recent)
        openUserProfileInfoPage(number)
    }

    private fun showLeaveGroupDialog(jid: Int) {
        val builder: AlertDialog.Builder =
                AlertDialog.Builder(context ?: MainApplication.getAppContext(), R.style.CustomAlertDialog)
        builder.setMessage(R.string.member_owner_leave_confirm)
        builder.setTitle(R.string.member_owner_leave_confirm_title)
        builder.setPositiveButton(
                R.string.confirm,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // The leave request is sent before the fragment transaction and the dialog
                        // close.
                        GroupManager.sendLeftGroupChat(jid)
                        activity?.supportFragmentManager?.beginTransaction()?.let {
                            it.setCustomAnimations(
                                    R.anim.slide_left_open, 0, 0,
                                    R.anim.slide_right_close
                            )
                            it.addToBackStack(TextAlignment().tag)
                            it.a(R.id.main_layout_general, TextAlignment())
                            it.b()
                        }
                        activity?.supportFragmentManager?.b()
                        dialog.cancel()
                    }
                })
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        builder.show()
    }


    private fun styleButton(button: Button, imageResourceId: Int, textId: Int): Button {
        button.layoutParams = LinearLayout.LayoutParams(maxLines, dpToPx(70))
        val typedValue = TypedValue()
        button.context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                typedValue,
                true
        )
        button.setBackgroundResource(typedValue.resourceId)
        val icon = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            button.context.resources.getDrawable(imageResourceId, button.context.theme)
        else
            button.context.resources.getDrawable(imageResourceId)
        // The drawable is mutated so any later change to it does not affect other users of the
        // same resource.
        icon.mutate()
        button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null)

        // ColorStateList picks the first state that matches, so the enabled state must stay before
        // its negation.
        val states = arrayOf(
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled)
        )
        val enabled =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) button.resources.getColor(
                        R.color.contact_info_call_button_color,
                        button.context.theme
                )
                else ContextCompat.getColor(button.context, R.color.contact_info_call_button_color)
        val disabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            button.resources.getColor(R.color.color_gray, button.context.theme)
        else
            ContextCompat.getColor(button.context, R.color.color_gray)

        val colors = intArrayOf(
                enabled, disabled
        )

        val myList =
                ColorStateList(states, colors)
        button.setTextColor(myList)

        button.text = button.context.resources.getText(textId)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, avatarBorderWidth)
        button.minLines = 2
        return button
    }

    override fun showMuteOptions(conversation: Conversation?, recent: RecentConversation?) {
        if (conversation == null) return
        val infoArray: ArrayList<TypedSelection> = arrayListOf()
        val array = resources.getStringArray(R.array.mute_array)

        val databaseMuteType: MuteItem.MuteType? = databaseService.getMute(conversation)
        val useConsistentMute = databaseMuteType != null && databaseMuteType != MuteItem.MuteType.NOT_MUTED

        // A conversation that already has a stored mute other than NOT_MUTED goes to confirmMute
        // instead of the options list.
        if (useConsistentMute) {
            confirmMute(conversation)
            return
        } else {
            // Index 0 of mute_array is skipped, so the list starts at the second entry; each row's
            // type comes from MuteType.fromValue(i), so the array order must match the MuteType
            // values.
            for (i in 1 until array.size) {
                val info = TypedSelection()
                info.name = array[i]
                info.type = MuteItem.MuteType.fromValue(i)
                if (useConsistentMute) {
                    info.selected = databaseMuteType == MuteItem.MuteType.fromValue(i)
                }
                infoArray.add(info)
            }
        }

        val adapter: MuteListAdapter = MuteListAdapter(infoArray, activity)

        val builder = DialogUtils.createBuilder(activity)
        builder.setTitle(R.string.mute_button)
        builder.setCancelable(true)
        builder.setAdapter(adapter, MuteOptionClickListener(infoArray, conversation))
        val alert = builder.create()
        alert.setCanceledOnTouchOutside(true)
        alert.show()
        // The window is read after show(), when the dialog has one. The width is then applied over
        // the default layout.
        val window = alert.window!!
        window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }



    private fun createLetterAvatar(text: String, id: Long): Bitmap {
        val letterTileProvider = LetterTileProvider(context, true)
        // Initials: first character of the first word, plus the second word's first letter
        val name = if (TextUtils.isEmpty(text)) " " else {
            // Initials are built when the first character is a letter or falls outside the ASCII
            // [a-zA-Z0-9] class. A leading ASCII digit gives a blank tile. Examples: "John Smith"
            // gives "JS", "Émile" gives "É", "7up" gives " ".
            if (!letterPattern.matcher(text[0].toString()).matches() || Character.isLetter(text[0])) {
                val words = text.split(" ")
                var emptyStr = words[0][0].toString()

                // A second word is used only if it is non-empty and starts with a letter. Doubled
                // spaces give an empty words[1], and "Ann 2nd" gives just "A".
                if (words.size > 1 && words[1] != "" && Character.isLetter(words[1][0])) {
                    emptyStr += words[1][0]
                }
                emptyStr
            } else " "
        }
        val letterTile = letterTileProvider.createTextTile(name, id, badgeColor)
        return AppUtils.toCircleBitmap(letterTile)
    }

    private fun updateContactImage(isSmall: Boolean, icon: Bitmap?) {
        // A null icon leaves the current image and toolbar backgrounds unchanged.
        if (icon == null) return
        // Small icons are cropped to fill the view and keep both toolbar backgrounds visible.
        // Otherwise the image is centred unscaled and the backgrounds are hidden.
        if (isSmall) {
            contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
            collapsingToolbarTopBackground.visibility = View.VISIBLE
            collapsingToolbarBottomBackground.visibility = View.VISIBLE
        } else {
            contactImage.scaleType = ImageView.ScaleType.CENTER
            collapsingToolbarTopBackground.visibility = View.GONE
            collapsingToolbarBottomBackground.visibility = View.GONE
        }
        contactImage.setImageBitmap(icon)
    }

    private fun formatMuteText(muteType: MuteItem.MuteType?, date: Long?, isOn: Boolean): String {
        val cal = Calendar.getInstance()
        // The date must be non-null; a null date throws here.
        cal.timeInMillis = date!!
        val today = Calendar.getInstance()
        val muteInfo: String

        // A mute that ends on a later calendar day is shown as "tomorrow"
        if (cal.get(Calendar.YEAR) > today.get(Calendar.YEAR)
                || (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                        && cal.get(Calendar.DAY_OF_YEAR) > today.get(Calendar.DAY_OF_YEAR))) {
            muteInfo = resources.getString(R.string.mute_till_tomorrow_text) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.time)
        } else {
            muteInfo = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.time)
        }

        val text: String;
        when (muteType) {
            // Timed mutes show their end time through the mute_till_text format string. Any other
            // or null type yields an empty string.
            MuteItem.MuteType.MUTED_15_MIN, MuteItem.MuteType.MUTED_60_MIN, MuteItem.MuteType.MUTED_8_HRS, MuteItem.MuteType.MUTED_24_HRS -> {
                val yourFormat = resources.getString(R.string.mute_till_text)
                text = String.format(yourFormat, muteInfo)
            }
            MuteItem.MuteType.MUTED_FOREVER -> {
                // For MUTED_FOREVER the label is inverted: it shows "off" when isOn is true.
                text = if (isOn)
                    resources.getString(R.string.off)
                else
                    resources.getString(R.string.on)
            }
            MuteItem.MuteType.NOT_MUTED -> {
                text = resources.getString(R.string.on)
            }
            else -> {
                text = ""
            }
        }



        return text
    }

    private fun addSettingRow(
            layout: LinearLayout,
            textColor: Int,
            textId: Int,
            hasValue: Boolean = false,
            firstItem: Boolean = false,
            value: String = ""
    ): LinearLayout {
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(49))
        (layout.layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), if (firstItem) dpToPx(25) else 0, dpToPx(25), 0)
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        val textView = TextView(layout.context)
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.text = layout.resources.getString(textId)
        textView.setTextColor(layout.resources.getColor(textColor))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogTextSize)
        layout.addView(textView)
        if (hasValue) {
            val valueTV = TextView(layout.context)
            valueTV.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            valueTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMarginBottom)
            valueTV.gravity = Gravity.END
            // An empty value falls back to the "on" label.
            if (value.isEmpty()) {
                valueTV.text = layout.resources.getString(R.string.on)
            } else {
                valueTV.text = value
            }
            valueTV.setTextColor(layout.resources.getColor(R.color.contact_info_call_button_color))
            layout.addView(valueTV)
        }
        return layout
    }

    private fun getValueTextView(layout: LinearLayout): TextView? {
        // Child 1 is the value TextView, which addSettingRow adds only when hasValue is set. Rows
        // without it return null.
        val view: View? = layout.getChildAt(1)
        return (view as? TextView)
    }

    private class MuteOptionClickListener(var optionsArray: ArrayList<TypedSelection>, val conversation: Conversation) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // `which` is the tapped row of the adapter, which was built from the same optionsArray
            // in the same order, so it indexes the matching TypedSelection.
            MuteService.instance().setMute(optionsArray[which].type, conversation, -1)
        }
    }
}
