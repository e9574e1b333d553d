package com.zalrebex.zangi.screens.contacts

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback
import com.google.android.material.appbar.AppBarLayout

class ContactInfoFragmentView : BaseCallScreenFragment(), ContactInfoCallback, InfoNumberAdapter.InfoNumberClickListener, AlertScreen.AlertScreenDelegate, LastActivityListener, EnterIdNumberView.EnterIdNumberDelegate {

    private val className = ContactInfoFragmentView::class.java.canonicalName

    private val baseOffset: Int
    private val startScale: Float
    private val endScale: Float
    private val minScale: Float
    private val bottomMargin: Int

    private val horizontalMargin: Int

    private var targetX: Float? = null

    private var isVisibleState = true
    private var contact: ZangiContact? = null
    private var recentContact: RecentConversation? = null
    private var conversation2: Conversation? = null
    private var isBlockedFlag: Boolean = false
    private var contactInfo: ContactDetails? = null
    private var hasContactFlag: Boolean = false
    private var avatarBitmap2: Bitmap? = null

    private var scrollView: NestedScrollView? = null
    private var titleView: TextView? = null
    private var appBarLayout: AppBarLayout? = null

    private var avatarView: View? = null
    private var favoriteDivider: View? = null
    private var addressView: View? = null
    private var headerLayout: RelativeLayout? = null
    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var chatButton: Button? = null
    private var addButton: Button? = null
    private var contentLayout: LinearLayout? = null
    private var buttonsLayout: LinearLayout? = null

    private var enterIdNumberView: EnterIdNumberView? = null
    private var descriptionView: TextView? = null
    private var dividerView: View? = null
    private var firstItemLayout: LinearLayout? = null
    private var createContactLayout: LinearLayout? = null
    private var callLayout: LinearLayout? = null
    private var favoriteLayout: LinearLayout? = null
    private var blockLayout: LinearLayout? = null
    private var addLayout: LinearLayout? = null

    private var createGroupLayout: LinearLayout? = null
    private var actionsLayout: LinearLayout? = null

    private var recentItems: List<RecentConversation>? = null

    private var avatarBitmap: Bitmap? = null
    private var recentInfoAdapter: RecentInfoAdapter? = null

    private var blockNumber: ZangiBlockNumber? = null
    private var blockLayout2: LinearLayout? = null

    private var contactAdapter: InfoNumberAdapter? = null
    private var listView: ListView? = null
    private var recyclerView: RecyclerView? = null
    private var recentCalls: ArrayList<RecentCall>? = null

    // Moves, scales and fades the header views while the app bar collapses.
    private fun createOffsetListener(): AppBarLayout.OnOffsetChangedListener {
        return AppBarLayout.OnOffsetChangedListener { _, i ->
            var pivotIncX = horizontalMargin.toFloat()
            var translationY = 0f
            var normalizedProgress = 1f
            val scale: Float
            val translationX: Float

            if (headerHeight + i < initialPosition) {
                // Progress is 1 at the collapse threshold and falls toward 0 as the bar collapses.
                // With headerHeight 200, offset i -50, initialPosition 160 and shadow radius 10,
                // it is (200-50-10)/(160-10) ≈ 0.93.
                normalizedProgress = (headerHeight + i - getShadowRadiusPx()) / (initialPosition - getShadowRadiusPx())

                // The scale is relative to startScale, so it is 1 at progress 1 and
                // endScale/startScale at progress 0. For example, startScale 1, endScale 0.5 and
                // progress 0.5 give 0.75.
                scale = (endScale + (startScale - endScale) * normalizedProgress) / startScale

                // The shift is the part of the translation lost by shrinking to endScale. It is
                // halved below because scaling is about the view's centre.
                val shiftX = getTranslationXPx() * (1 - endScale / startScale)
                val shiftY = getTranslationYPx() * (1 - endScale / startScale)
                translationY = (shiftY - shiftY * normalizedProgress) / 2f + getPivotYFactor()
                val remaining = 1f - normalizedProgress
                // translationX grows from 0 as the bar collapses. It also drives the vertical
                // offset of sectionLayout below.
                translationX = (bottomMargin - minScale) * remaining
                targetX = getPivotXFactor() - (shiftX - shiftX * normalizedProgress) / 2f

                // When the favorite menu item is visible, the collapsed target moves 30dp further
                // to make room for it.
                val n2 = if (isFeatureEnabled() && optionsMenu?.findItem(R.id.favorite_button)?.isVisible == true) baseOffset + dpToPx(30) else baseOffset
                pivotIncX = (n2 - horizontalMargin) * remaining + horizontalMargin
            } else {
                // targetX stays null until the bar first passes the threshold. The name's x is
                // only overridden after that.
                if (targetX != null) {
                    targetX = getPivotXFactor()
                }
                scale = 1f
                translationX = 0f
            }

            if (targetX != null) {
                nameView?.x = targetX as Float
            }

            nameView?.let {
                // With no number text, the name is pushed down by half of translationX so it stays
                // centred in the space.
                it.y = translationY + if (numberView?.text.isNullOrEmpty()) translationX.toInt() / 2 else 0
            }

            // The avatar, secondary and placeholder views fade out together with the collapse
            // progress.
            avatarImageView?.alpha = normalizedProgress
            secondaryView?.alpha = normalizedProgress
            placeholderView?.alpha = normalizedProgress

            // pivotIncX slides from horizontalMargin at progress 1 toward the n2 offset at
            // progress 0.
            sectionLayout?.x = pivotIncX
            sectionLayout?.y = translationX + currentTextSize

            nameView?.scaleX = scale
            nameView?.scaleY = scale
        }
    }

    private fun resolveContact(): ZangiContact? {
        var zangiContact: ZangiContact? = null
        // Lookup order is recentContact, then contactInfo, then the stored contact. The first
        // source that is present decides the result, even when its lookup finds nothing.
        if (recentContact != null) {
            if (!TextUtils.isEmpty(recentContact?.lastText)) {
                zangiContact = ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(null, recentContact?.lastText ?: "")
            } else {
                if (TextUtils.isEmpty(recentContact?.jid)) {
                    return null
                }

                // The number key is looked up without any plus sign.
                val targetNumber = recentContact?.jid?.replace("+", "") ?: ""
                zangiContact = ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(targetNumber, null)
            }
        } else if (contactInfo != null) {
            if (!TextUtils.isEmpty(contactInfo?.displayName)) {
                // A non-empty displayName is used as the second lookup key. Only when it is empty
                // does the lookup fall back to thumbnailUri as a number.
                zangiContact = ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(null, contactInfo?.displayName ?: "")
            } else {
                if (TextUtils.isEmpty(contactInfo?.thumbnailUri)) {
                    return null
                }

                val targetNumber = contactInfo?.thumbnailUri?.replace("+", "") ?: ""
                zangiContact = ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(targetNumber, null)
            }
        } else {
            if (contact == null) {
                return null
            }

            zangiContact = contact
        }

        return zangiContact
    }

    private fun getCurrentContact(): ZangiContact? {
        return resolveContact()
    }

    private fun getNumbers(): List<ContactNumber> {
        var contactNumbers: List<ContactNumber>? = null
        if (contact != null) {
            contactNumbers = contact?.numbers
        } else if (conversation2 != null) {
            val numberList = ArrayList<ContactNumber>()
            numberList.add(conversation2!!.contactNumber!!)
            contactNumbers = numberList
        } else {
            contactNumbers = contactInfo?.numbers
        }
        // Callers always get a list, empty when no source has numbers.
        return contactNumbers ?: ArrayList()
    }

    private fun showTabsHideToolbar() {
        headerLayout?.hide()
        HomeActivity.tabLayout.isEnabled = true

        setHidden(contentLayout, true)
    }

    private fun hideContactViews() {
        enterIdNumberView?.visibility = View.GONE
        dividerView?.visibility = View.GONE
        descriptionView?.visibility = View.GONE
    }

    // Remembers the first blocked entry among the contact's numbers.
    private fun hasRegisteredNumber(): Boolean {
        val zipCode = PhoneUtils.getArmenianZipCode()
        val numbers = contact?.numbers
        if (numbers != null && numbers.isNotEmpty()) {
            for (number in numbers) {
                val cleanedNumber = PhoneUtils.toNumberWithoutPlus(number.number, zipCode, false)
                // blockNumber is overwritten on each pass. After a false result it holds the
                // lookup of the last number, or keeps its earlier value when there are no numbers.
                blockNumber = engine.callService.getBlockNumberByNumber(cleanedNumber)

                if (blockNumber != null) return true
            }
        }

        return false
    }

    private fun hasNumberWithEmail(): Boolean {
        // This is true when either source has at least one entry whose isHaveEmail is false.
        val hasEmail = contact?.numbers?.firstOrNull { !it.isHaveEmail } != null ||
                contactInfo?.numbers?.firstOrNull { !it.isHaveEmail } != null
        return hasEmail
    }

    private fun hasValidNumber(): Boolean {
        // contactInfo numbers take precedence over the contact's numbers when both exist.
        var cn: List<ContactNumber>? = if (contactInfo != null) contactInfo?.numbers else contact?.numbers

        if (cn == null) {
            return false
        }

        if (cn.isEmpty()) {
            return false
        }

        if (cn.size == 1) {
            val number = cn[0].number
            // A single entry passes if it has an email and a non-empty short number, or if it has
            // no email and its number is not short.
            return !TextUtils.isEmpty(cn[0].email) && !TextUtils.isEmpty(number) && PhoneUtils.isShortNumber(number) ||
                    TextUtils.isEmpty(cn[0].email) && !PhoneUtils.isShortNumber(number)
        } else if (cn.size > 1) {
            var numberList = ArrayList<ContactNumber>()
            for (something in cn) {
                // Entries with neither a number nor an email are ignored for the checks below.
                if (TextUtils.isEmpty(something.number) && TextUtils.isEmpty(something.email)) {
                    continue
                }
                numberList.add(something)
            }

            if (numberList.isEmpty()) {
                return false
            }

            if (numberList.size == 1) {
                // Once filtered to one entry, a short number is enough, or no email with a
                // non-short number while the first raw entry has a number.
                return PhoneUtils.isShortNumber(numberList[0].number) || TextUtils.isEmpty(numberList[0].email) && !PhoneUtils.isShortNumber(numberList[0].number) && !TextUtils.isEmpty(cn[0].number)
            }

            // With several entries, any entry with a non-empty, non-short number passes, whether
            // or not it has an email.
            for (something in numberList) {
                if (TextUtils.isEmpty(something.email) && !TextUtils.isEmpty(something.number) && !PhoneUtils.isShortNumber(something.number)) {
                    return true
                } else if (!TextUtils.isEmpty(something.number) && !PhoneUtils.isShortNumber(something.number)) {
                    return true
                }
            }
        }

        return false
    }

    private fun hasPhoneWithoutEmail(): Boolean {
        // Only the contact's numbers are checked here, not contactInfo's. It matches an entry
        // without email whose number is short.
        return contact?.numbers?.firstOrNull { !it.isHaveEmail && PhoneUtils.isShortNumber(it.number) } != null
    }

}
