package com.zalrebex.zangi.screens.contacts

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.sociosnetwork.BuildConfig
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.core.activity.ActivityStatus
import com.zalrebex.zangi.core.activity.LastActivity
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.CallSettings
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.GregorianCalendar

class ContactInfoFragmentView : BaseCallScreenFragment(), ContactInfoCallback, InfoNumberAdapter.InfoNumberClickListener,
    AlertScreen.AlertScreenDelegate, LastActivityListener, EnterIdNumberView.EnterIdNumberDelegate {

    companion object {
        /**
         * The reference is weak so the static field does not keep a destroyed fragment alive.
         * get() may return null.
         */
        var instance: WeakReference<ContactInfoFragmentView> = WeakReference<ContactInfoFragmentView>(null)
    }

    private var numberInputView: EnterIdNumberView? = null

    override fun showCopyNumberDialog(item: InfoNumberItemSource?) {
        val items = item ?: return
        // The dialog needs at least one of number or displayName to have a title.
        if (items.number == null && items.displayName == null) return
        val builder = DialogUtils.createBuilder(context)
        builder.setCancelable(true)

        // The display name is preferred, and the number is the fallback. The same text becomes
        // both the title and the copied text.
        val text = if (TextUtils.isEmpty(items.displayName)) items.number else items.displayName
        builder.setTitle(text)

        val copyTitle = context!!.getString(R.string.copy_title_message)
        builder.setItems(arrayOf<CharSequence>(copyTitle)) { dialog, which -> run {
            when (which) {
                0 -> {
                    // The clipboard copy is skipped if the fragment is detached and there is no
                    // context.
                    val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    val clip = ClipData.newPlainText("phone_number", text)
                    clipboard?.setPrimaryClip(clip)
                }
            }
        }}

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        // The layout is set after show(), once the window exists. -2 is WRAP_CONTENT, so the
        // height fits the content.
        dialog.window!!.setLayout(DialogUtils.getDialogWidth(), -2)
        DialogUtils.setCurrentDialog(dialog)
    }

    private fun getLastActivityText(number: ContactNumber): String {
        var result = ""
        // As a side effect, any number with an activity status other than unavalabile is marked
        // internal, even when the text stays empty.
        if (number.userLastActivity != null && number.userLastActivity!!.status != ActivityStatus.unavalabile) {
            number.isInternal = true
            if (number.userLastActivity!!.timestamp == 0L) {
                result = context?.resources?.getString(R.string.online) ?: ""
            } else {
                val cal = GregorianCalendar()
                // timestamp is the number of seconds since the last activity
                val lastActivityTime = System.currentTimeMillis() - number.userLastActivity!!.timestamp * 1000
                // A timestamp of 90 puts the shown time 90,000 ms before now. A timestamp of 0
                // never reaches here because it means online.
                cal.time = Date(lastActivityTime)
                result = DateTimeUtils.formatMessageDate(context, cal)
            }
        }
        return result
    }

    override fun onLastActivityUpdated(activities: ArrayList<LastActivity>) {
        // Updates that arrive while the fragment is not added are ignored.
        if (isAdded) {
            updateLastActivities(activities)
        }
    }

    override fun setProgressVisible(visible: Boolean) {

    }

    // Sums the counts kept for the contact's Zangi numbers and shows the total in the given view
    class ContactNumbersCountTask(viewRef: WeakReference<TextView>) : AsyncTask<ZangiContact, Unit, String>() {
        private val textViewRef: WeakReference<TextView> = viewRef

        override fun doInBackground(vararg contacts: ZangiContact?): String {
            // Only the first contact passed to execute is read.
            if (contacts[0]?.onlyZangiNumbersList != null && contacts[0]?.onlyZangiNumbersList?.size!! > 0) {
                var contactIds: String? = ""
                contactIds =
                    if (contacts[0]?.ppUriSuffix != null) {
                        contacts[0]?.ppUriSuffix
                    } else {
                        if (contacts[0]?.numbers != null) {
                            if (contacts[0]?.numbers?.size!! > 0) {
                                contacts[0]?.numbers!![0].fullNumber!!
                            } else ""
                        } else ""
                    }
                // A single Zangi number is counted by contactIds: the ppUriSuffix, or else the
                // first full number, or else an empty string. It is not counted by the list entry
                // itself.
                if (contacts[0]?.onlyZangiNumbersList?.size!! == 1) {
                    return Engine.getInstance().transportService.getCountByNumber(contactIds).toString()
                } else if (contacts[0]?.onlyZangiNumbersList?.size!! > 1) {
                    var count = 0
                    for (number in contacts[0]!!.onlyZangiNumbersList!!) {
                        count += Engine.getInstance().transportService.getCountByNumber(PhoneUtils.stripLeadingSymbols(number.getFullNumber()))
                    }
                    return count.toString()
                }
            }
            // This covers a null contact and an empty or missing Zangi number list.
            return "0"
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // The view is held weakly, so it may be gone by the time the count arrives. In that
            // case the result is dropped.
            val textView = textViewRef.get()
            textView?.setText(result)
        }
    }

    override fun addContactByInternalNumber(internalNumber: String, completition: () -> Unit) {
        // When offline, the worker thread is never started. completition still runs, so the caller
        // is always released.
        if (!CallSettings.isConnected()) {
            BaseCallScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error)
            completition()
            return
        }
        ThreadUtils.runOnWorkerThread {
            // An empty internalNumber calls the overload that takes only the contact. A failure
            // then shows the not-connected toast instead of invalid_number.
            var isConnected = if (internalNumber == "") ZangiEngine.getInstance().connectionService.addInternalNumber(
                contact
            ) else ZangiEngine.getInstance().connectionService.addInternalNumber(internalNumber,
                contact
            )
            if (isConnected) {
                ThreadUtils.runOnMainThread {
                    // If contact is null, nothing is refreshed and completition is not called on
                    // success.
                    if (contact != null) {
                        NotificationCenter.postNotification(
                            NotificationCenter.NotificationId.CONTACT_LIST_CHANGED,
                            Intent()
                        )
                        refreshContactById(contact!!.extId)
                        numberInputView?.resset()
                        // completition runs last, after the list-changed notification, the refresh
                        // and the input reset.
                        completition()
                    }
                }
            } else {
                if (internalNumber == "") {
                    ThreadUtils.runOnMainThread {
                        BaseCallScreenFragment.showCustomToastRes(
                            activity,
                            R.string.not_connected_system_error
                        )
                        completition()
                    }

                } else {
                    ThreadUtils.runOnMainThread {
                        BaseCallScreenFragment.showCustomToastRes(activity, R.string.invalid_number)
                        completition()
                    }
                }
            }
        }
    }

    private var titleView: SimpleTextView? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var avatarDivider: View? = null
    private var addressView: View? = null
    /**
     * This is fixed by the build configuration, not by the user.
     */
    private val featureEnabled: Boolean by lazy { BuildConfig.ENABLE_DEBUG_MODE }
    /**
     * This reads defaultMarginPx, which is itself lazy. It is scaled by density again: a 16 px
     * margin at density 3 gives 48 px.
     */
    private val avatarSizePx: Int by lazy { (defaultMarginPx * resources.displayMetrics.density).toInt() }
    private val defaultMarginPx: Int by lazy { resources.getDimension(R.dimen.selectable_item_margin).toInt() }
    private val borderWidthPx: Float by lazy { 0.6f * resources.displayMetrics.density }
    /**
     * The height is divided by 3.9, so a 1920 px screen gives 492 px.
     */
    private val textViewWidth: Int by lazy { (resources.displayMetrics.heightPixels / 3.9f).toInt() }
    private val pivotXFactor: Float by lazy { (resources.displayMetrics.widthPixels / 5f) }
    private val pivotYFactor: Float by lazy { (resources.displayMetrics.widthPixels / 5f) }
    /**
     * The width is divided by 8, so a 1080 px screen gives 135 px.
     */
    private val eighthScreenWidth: Float by lazy { (resources.displayMetrics.widthPixels / 8f) }
    private val alphaFactor: Float by lazy { (resources.displayMetrics.widthPixels / 6f) }
    private val cornerRadiusPx: Float by lazy { 4f * resources.displayMetrics.density }
    private val collapsedHeightPx: Int by lazy { (32f * resources.displayMetrics.density).toInt() }
    /**
     * The width is multiplied by 0.31, so a 1080 px screen gives 334.
     */
    private val functionalButtonTextSize: Int by lazy { (resources.displayMetrics.widthPixels * 0.31f).toInt() }
    private val functionalButtonPropertyTextSize: Float by lazy { 0.4f * resources.displayMetrics.density }
    private val callButtonTextSize: Float by lazy { (12f * resources.displayMetrics.density) }
    private val collapsingToolbarOffsetEnd: Float by lazy { (resources.displayMetrics.widthPixels / 5f) }
    private val dividerHeight: Int by lazy { (24f * resources.displayMetrics.density).toInt() }
    private val contactImageHeight: Float by lazy { resources.getDimension(R.dimen.contact_image_height) }
    private val avatarSize: Int by lazy { ((16 * resources.displayMetrics.density) ).toInt() }
    /**
     * This is always 0.
     */
    private val initialContactId: Long = 0
    private var contact: ZangiContact? = null
    // transparent while pressed, white otherwise
    private val colorStateListDelegate: ColorStateList by lazy {
        ColorStateList(
            arrayOf(intArrayOf(16842919), intArrayOf()),
            intArrayOf(Color.TRANSPARENT, Color.WHITE)
        )
    }

}
