package com.zalrebex.zangi.screens.contacts

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.calls.CallUtils
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback
import com.zalrebex.zangi.screens.sms.VisibilityListener2
import java.lang.ref.WeakReference
import java.util.ArrayList

class ContactInfoFragmentView : BaseCallScreenFragment(), ContactInfoCallback, InfoNumberAdapter.InfoNumberClickListener, AlertScreen.AlertScreenDelegate,
    LastActivityListener, EnterIdNumberView.EnterIdNumberDelegate {
    private var rootView: View? = null

    private var headerLayout: RelativeLayout? = null

    private var enterIdNumberView: EnterIdNumberView? = null

    private var targetX: Float? = null

    private var progressBar: ProgressBar? = null

    private var contentLayout2: RelativeLayout? = null

    private var extraNameValues: ArrayList<Pair<String, String>>? = null

    private var bottomOffset: Int? = null

    private var isVisibleState = true

    private var displayName: String? = null

    private var contact: ZangiContact? = null

    private var avatarBitmap2: Bitmap? = null

    // A blocked number only gets the block dialog; otherwise the contact is looked up by its number.
    fun callZangiNumber(zangiNumber: String) {
        if (Engine.getInstance().callService.getBlockedNumber(zangiNumber) == null) {
            initProgressView()
            showLoadingState(headerLayout, contentLayout2, progressBar)

            // When no contact was added for the number, the tabs are shown and the toolbar hidden.
            val isAddedContact = addContactByNumber(zangiNumber, headerLayout, this@ContactInfoFragmentView.view)
            if (!isAddedContact) {
                showTabsHideToolbar()
            }
        } else {
            CallUtils.showBlockDialog(this@ContactInfoFragmentView.activity, zangiNumber, object : VisibilityListener2 {
                override fun onResult(blocked: Boolean) {
                    if (blocked) {
                        blockContactLayout?.let { layout ->
                            this@ContactInfoFragmentView.setRowText(layout, R.string.block_contact)
                        }
                    }
                }
            })
        }
    }

    private fun getTextView(layout: LinearLayout): TextView? {
        val childAt = layout.getChildAt(0)
        // Only a TextView at index 0 is returned; any other first child gives null.
        return if (childAt is TextView) childAt else null
    }

    private fun openContactEditor(contactId: Long) {
        val context: Context? = this@ContactInfoFragmentView.context
        val cursor: Cursor? = if (context != null && context.contentResolver != null) {
            // The cursor is null when there is no context or no content resolver, and then nothing
            // opens.
            context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, "_id=" + contactId, null, null)
        } else {
            null
        }
        cursor?.let { c ->
            if (c.moveToFirst()) {
                // Syncing is switched off before the system contact editor opens, so edits made
                // there are not synced back while it is open.
                BaseCallScreenFragment.getSettings().setBoolean(AppConstants.syncingKey, false)
                val contactRowId = c.getLong(c.getColumnIndex("_id"))
                val intent = Intent(Intent.ACTION_EDIT)
                intent.data = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactRowId)
                // Asks the system editor to finish itself once the save completes, so the user
                // returns here.
                intent.putExtra("finishActivityOnSaveCompleted", true)
                try {
                    startActivity(intent)
                } catch (ignored: ActivityNotFoundException) {
                }

            }
            // The cursor is closed whether or not a row was found.
            c.close()
        }
    }

    private fun setExtraNameValues(any: Any?) {
        if (any is ZangiContact) {
            // The list is rebuilt from scratch for each contact; numbers that are null are skipped
            // and a missing email becomes "".
            extraNameValues = ArrayList()
            any.numbers.forEach {
                if (it?.number != null) {
                    extraNameValues?.let { it1 ->
                        it1.add(Pair(it.number
                            ?: "", it.email ?: ""))
                    }
                }
            }
        }
    }

    private fun setFavoriteNumber(s: String, favorite: Boolean) {
        contact?.let {
            val number = it.numbers
            val n = ArrayList<ContactNumber>()
            // Throws if the contact has no number list.
            for (num in number!!) {
                // Both sides are normalized the same way before comparing, so "+374..." and
                // "374..." forms of one number match; every matching entry is flagged, not just
                // the first.
                if (PhoneUtils.toNumberWithoutPlus(num.number, PhoneUtils.getArmenianZipCode(), false) == PhoneUtils.toNumberWithoutPlus(s, PhoneUtils.getArmenianZipCode(), false)) {
                    n.add(num)
                }
            }
            for (num in n) {
                num.isFavorite = favorite
            }
            // The list is redrawn before the contact is saved, so the favorite mark shows even
            // while storage is updating.
            showNumbers(it.numbers)
            ZangiEngine.getInstance().contactService.contactStorage.updateContact(it, true)
        }
    }

    private fun fillEmailFromConversation(conversation: Conversation?, conversationSms: RecentConversation?, details: ContactDetails?) {
        conversation?.let {
            // A display email wins; the number's email is used only when there is no display
            // email, and if neither exists nothing changes.
            if (!TextUtils.isEmpty(conversation!!.displayEmail)) {
                conversationSms?.setLastText(conversation!!.displayEmail)
                details?.displayName = conversation!!.displayEmail
            } else if (conversation!!.contactNumber?.email != null) {
                conversationSms?.setLastText(conversation!!.contactNumber?.email)
                details?.displayName = conversation!!.contactNumber?.email
            }
        }
    }

    private fun callNumberOrShowBlock(number: String, zipCode: String, zangiNumber: String) {
        val c = number
        // The blocked-number lookup uses the normalized form, but the call itself is placed with
        // the number as given.
        val n = PhoneUtils.toNumberWithoutPlus(c, zipCode, true)
        val blockContact = Engine.getInstance().callService.getBlockedNumber(n)

        if (blockContact == null) {
            CallUtils.makeCall(this@ContactInfoFragmentView.activity, number, zangiNumber)
            // When the call goes to a zangi number the stored call number is cleared; otherwise
            // the dialed number is kept.
            if (!TextUtils.isEmpty(zangiNumber)) {
                BaseCallScreenFragment.getSettings().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
            } else {
                BaseCallScreenFragment.getSettings().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
            }
        } else {
            // The block dialog receives the normalized number, matching the lookup key.
            CallUtils.showBlockDialog(this@ContactInfoFragmentView.activity, n, object : VisibilityListener2 {
                override fun onResult(blocked: Boolean) {
                    // The block row text is updated only when the dialog reports the number as
                    // blocked.
                    if (blocked) {
                        blockContactLayout?.let { layout ->
                            this@ContactInfoFragmentView.setRowText(layout, R.string.block_contact)
                        }
                    }
                }
            })
        }
    }

    companion object {
        private var instance: WeakReference<ContactInfoFragmentView>? = null
    }
}
