package com.zalrebex.zangi.screens.contacts

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ContactSyncService
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.SimpleTextView
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference

class ContactInfoFragmentView : BaseCallScreenFragment(), ContactInfoCallback, InfoNumberAdapter.InfoNumberClickListener, AlertScreen.AlertScreenDelegate, LastActivityListener, EnterIdNumberView.EnterIdNumberDelegate {

    companion object {
        var instance = WeakReference<ContactInfoFragmentView>(null)
    }

    // region UI Components

    private var scrollView: NestedScrollView? = null
    private var listView: ListView? = null
    private var recyclerView: RecyclerView? = null
    private var headerLayout: RelativeLayout? = null
    private var headerView2: View? = null
    private var contentLayout: LinearLayout? = null
    private var contentLayout2: RelativeLayout? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var avatarImage: ImageView? = null
    private var titleView: SimpleTextView? = null
    private var favoriteLayout: LinearLayout? = null
    private var blockLayout : LinearLayout? = null
    private var avatarDivider: View? = null
    private var favoriteDivider: View? = null
    private var recentItems: List<RecentConversation>? = null

    // endregion

    // region Private Variables

    private val enterAnimationDuration: Long
    private val exitAnimationDuration: Long

    private var contact: ZangiContact? = null
    private var recentContact: RecentConversation? = null
    private var conversation: Conversation? = null
    private var isRecentInfo1 = false
    private var contactInfo: ContactDetails? = null
    private var avatarBitmap: Bitmap? = null
    private var headerBitmap: Bitmap? = null
    private var isClosing = false
    private var optionsMenu: Menu? = null

    // endregion

    private fun fillContactInfo() {
        val recentNumber = PhoneUtils.normalizeNumber(recentContact?.getPhoneNumber(), PhoneUtils.getDefaultCountryCode(), false)
        if (contact != null && contact?.numbers != null) {
            var name: String? = contact?.name ?: ""
            val startsWithZero = name.startsWith("0")
            var isZangi = true
            // nameDigits drops the first and the last character of the name, so "+37499" gives
            // "3749". It stays empty for a name of one character or less, or one that starts with
            // neither "0" nor "+".
            val nameDigits = if (!startsWithZero && !name.startsWith("+") || name.length <= 1) {
                ""
            } else {
                name.substring(1, name.length - 1)
            }
            // an empty name, or one that is the profile's number, is replaced by the profile's name
            if (contact?.ppUriSuffix != null) {
                // The profile name replaces the contact name only when the name is empty or its
                // inner digits appear in ppUriSuffix. If no profile is found, the original name is
                // kept.
                if (TextUtils.isEmpty(name) || (!TextUtils.isEmpty(nameDigits) && contact!!.ppUriSuffix!!.contains(nameDigits))) {
                    val profile = Engine.getInstance().getProfileManager().getUserProfile(contact?.ppUriSuffix)
                    if (profile != null) {
                        name = ProfileService.getProfileName(profile, contact?.displayNumber)
                    }
                }
            }
            val trimmedName = name?.trim()
            if (!TextUtils.isEmpty(trimmedName)) {
                // A name equal to the normalized recent number is shown with a leading "+",
                // because normalizeNumber is called here with false as its third argument.
                if (recentNumber == name) {
                    titleView?.setText("+$name")
                } else {
                    titleView?.setText(name)
                }
            } else {
                // With no usable name, the title falls back to the first number's email when email
                // is enabled, and otherwise to the number itself. If the contact has no numbers,
                // the title is left as it was.
                if (contact?.numbers?.size != null) {
                    if (contact?.numbers?.size!! > 0) {
                        val firstNumber = contact?.numbers!![0]
                        if (!TextUtils.isEmpty(firstNumber.email) && AppConstants.EMAIL_ENABLED) {
                            titleView?.setText(firstNumber.email)
                        } else {
                            titleView?.setText(firstNumber.number)
                        }
                    }
                }
            }
            setupActionsLayout(contentLayout)
            // The favorite action appears only for a non-favorite contact that ContactsManager can
            // find by extId. A non-favorite contact it cannot find leaves the layout in whatever
            // state it had.
            if (!contact!!.isFavorite) {
                if (ContactsManager.getContactByExtId(contact!!.extId) != null) {
                    favoriteLayout?.show()
                    favoriteDivider?.show()
                }
            } else {
                favoriteLayout?.hide()
                favoriteDivider?.hide()
            }
            if (isContactBlocked()) {
                blockLayout?.let { setActionTitle(it, R.string.unblock_contact) }
            } else {
                blockLayout?.let { setActionTitle(it, R.string.block_contact) }
            }
            avatarDivider?.show()
            fillNumbers(contact?.numbers)
            updateContactDetails(contact as ZangiContact)
            // A contact counts as non-Zangi only when its flag is false, it has no Zangi-only
            // numbers, and the conversation number is not internal. The result is written back to
            // the contact before the buttons are updated.
            if (!contact!!.isZangi) {
                if (contact?.onlyZangiNumbersList == null || contact?.onlyZangiNumbersList!!.isEmpty()) {
                    if (conversation?.contactNumber?.isInternal != true) {
                        isZangi = false
                    }
                }
            }
            contact?.isZangi = isZangi
            updateCallButtons(isZangi)
            updateMessageButton(isZangi)
            updateInviteButton(isZangi)
            val numbers = contact?.numbers
            if (numbers != null) {
                // A profile load is started on the shared thread pool for every number with a
                // non-empty fullNumber. These loads are not awaited here.
                for (number in numbers) {
                    if (number.fullNumber != null && number.fullNumber != "") {
                        ProfileService.LoadProfileTask(number.fullNumber, null).executeOnExecutor(MainApplication.getThreadPoolExecutor())
                    }
                }
            }
        }
    }

    override fun scrollContent() {
        recyclerView?.scrollBy(0, 300.dpToPx())
    }

    fun closeWithAnimation() {
        // isClosing is never reset, so a second call does nothing. This keeps finish or back from
        // running twice.
        if (!isClosing) {
            isClosing = true
            val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
            val behavior = (appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams).behavior
            // initialOffset comes from the AppBarLayout behavior, or is 0 without one. It is read
            // once so the slide starts from the current collapse state.
            val initialOffset = if (behavior != null) (behavior as AppBarLayout.Behavior).b() else 0
            animator.setDuration(exitAnimationDuration)
            // hasConversation is captured before the animation starts, so later changes to
            // conversation do not change how the screen exits.
            val hasConversation = conversation != null
            // The hardware layers are used only while the animation runs, and they are removed in
            // onAnimationEnd.
            avatarImage?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            contentLayout?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            val appBarBottom = appBarLayout?.bottom ?: 0
            animator.addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                // slides the header up out of view while the content fades out
                appBarLayout?.translationY = (initialOffset - appBarBottom) * (1 - progress)
                contentLayout?.alpha = progress
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    avatarImage?.setLayerType(View.LAYER_TYPE_NONE, null)
                    contentLayout?.setLayerType(View.LAYER_TYPE_NONE, null)
                    // When a conversation is shown, the fragment is popped with back. Otherwise
                    // the whole activity is finished.
                    if (hasConversation) {
                        activity?.onBackPressed()
                    } else {
                        activity?.finish()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            animator.start()
        }
    }

    // region Lifecycle Methods

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 2445 that returns data is handled here. The returned number is looked
        // up again and the screen is rebuilt with the current details.
        if (requestCode == 2445 && data != null) {
            val phoneNumber = data.getStringExtra("com.zalrebex.sociosnetwork.USER_PHONE_NUMBER")
            if (phoneNumber != null) {
                initContactInfo(ContactSyncService.getInstance().getContactByNumber(phoneNumber), contactInfo, recentContact, recentItems, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // State restored from the bundle is pushed back into ContactsManager, so the shared
        // current contact, record, conversation and item match this screen again.
        if (savedInstanceState != null) {
            contact = savedInstanceState.getParcelable<Parcelable>("zangiContactFromBundle") as? ZangiContact
            recentContact = savedInstanceState.getSerializable("zangiRecentGroupFromBundle") as? RecentConversation
            conversation = savedInstanceState.getSerializable("currentConversationFromBundle") as? Conversation
            isRecentInfo1 = savedInstanceState.getBoolean("isRecentInfoFromBundle")
            contactInfo = savedInstanceState.getSerializable("contactInfoFromBundle") as? ContactDetails

            ContactsManager.setCurrentContact(contact)
            ContactsManager.setCurrentRecord(recentContact)
            ContactsManager.setConversation(conversation)
            ContactsManager.setUpdating(isRecentInfo1)
            ContactsManager.setCurrentItem(contactInfo)
        }

        // A conversation whose jid contains this number closes the activity right away. onCreate
        // still continues to its end after this call.
        if (conversation?.conversationJid?.contains("15555550100") == true) {
            activity?.finish()
        }

        // The avatar is resolved off the main thread. The first non-null source among contact,
        // recentContact and contactInfo is used, in that order.
        if (avatarBitmap == null) {
            Thread {
                context?.let { ctx ->
                    when {
                        contact != null -> {
                            val (bitmap, isDefault, name) = ContactsManager.resolveAvatar(contact, avatarWidth, avatarHeight, ctx)
                            avatarBitmap = bitmap
                            isAvatarTypeDefault = isDefault ?: false
                            contactName = name ?: ""
                        }
                        recentContact != null -> {
                            val (bitmap, isDefault, name) = ContactsManager.resolveAvatar(recentContact, avatarWidth, avatarHeight, ctx)
                            avatarBitmap = bitmap
                            isAvatarTypeDefault = isDefault ?: false
                            contactName = name ?: ""
                        }
                        contactInfo != null -> {
                            val (bitmap, isDefault, name) = ContactsManager.resolveAvatar(contactInfo, avatarWidth, avatarHeight, ctx)
                            avatarBitmap = bitmap
                            isAvatarTypeDefault = isDefault ?: false
                            contactName = name ?: ""
                        }
                    }

                    // The bitmap is applied on the main thread and only if the view already
                    // exists. Otherwise it stays in avatarBitmap for later use.
                    activity?.let {
                        Handler(Looper.getMainLooper()).post {
                            if (isViewCreated && avatarBitmap != null) {
                                setAvatarBitmap(isAvatarTypeDefault, avatarBitmap)
                            }
                        }
                    }
                }
            }.start()
        }
    }

    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        var animator: ValueAnimator? = null
        if (enter) {
            contentLayout?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            animator = ValueAnimator.ofFloat(0f, 1f)
            // The lazy value is computed on the first animation frame, when the header heights are
            // known, not when the animator is created.
            val finalAvatarSize by lazy { expandedHeaderHeight - collapsedHeaderHeight }
            // When a conversation is present, the content is not faded in. Only the header moves.
            val updatePhoneState = conversation != null
            // Below Lollipop an accelerating interpolator replaces the default one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                animator.interpolator = AccelerateInterpolator()
            }
            animator.setDuration(enterAnimationDuration)

            animator.addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                // expands the header from its collapsed size
                headerLayout?.translationY = -finalAvatarSize * (1 - progress)
                if (!updatePhoneState) {
                    contentLayout?.alpha = progress
                }
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    avatarImage?.setLayerType(View.LAYER_TYPE_NONE, null)
                    contentLayout?.setLayerType(View.LAYER_TYPE_NONE, null)
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        // This returns null when the fragment is not entering, so no custom exit animation runs
        // here. Closing is handled by closeWithAnimation.
        return animator
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // The menu is cleared first so that repeated calls do not add duplicate items. It is kept
        // in optionsMenu so refreshOptionsMenu can change it later.
        menu?.clear()
        inflater?.inflate(R.menu.contact_info_page, menu)
        optionsMenu = menu
        refreshOptionsMenu()
        super.onCreateOptionsMenu(menu, inflater)
    }

    // endregion
}
