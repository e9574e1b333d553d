package com.zalrebex.zangi.screens

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.ContactsContract
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.IOException
import androidx.fragment.app.Fragment
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.BuyCreditActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.adapter.FontScaleSizeAdapter
import com.zalrebex.zangi.core.enums.FriendRequestType
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.CallSettings
import com.zalrebex.zangi.core.services.impl.HttpRequestService
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.items.ScaleSelection
import com.zalrebex.zangi.listener.ProfileListener
import com.zalrebex.zangi.socios.components.ProfileFields
import com.zalrebex.zangi.socios.components.ScInviteCustomDialog
import com.zalrebex.zangi.socios.utils.BlurUtils
import com.zalrebex.zangi.utils.AppUtils
import java.util.Locale

/**
 * Base of the app's screens: the screen's tag and id, keyboard, toast and dialog helpers, and
 * the engine services the screens reach through it.
 */
open class BaseCallScreenFragment : Fragment() {

    enum class ScreenId {
        NONE, ABOUT_CREDIT, ABOUT_T, BALANCE_FRAGMENT, COUNTRY_T, DIALER_T, EDITROAMING, FREE_MINUTES_LIST,
        INCOMING_CALL, IN_CALL, MORE_T, OUTGOING_CALL, RATES_FRAGMENT, RATE_GET_FRAGMENT, ROAMING,
        R_SH_IN_INVITE, R_SH_IN_RATE, SCREEN_BUSY, STICKERS_LIST, STICKERS_PREVIEW, STICKER_SHARE,
        TAB_INFO_T, TAB_SMS_T, USER_PROMOTIONS, VIDEO_CALL, ZNAGI_MESSAGE_DIALOG
    }

    enum class ScreenType {
        NONE, VIDEO_THUMBNAIL_GALLERRY_FRAGMENT
    }

    private var screenTag: String? = null
    private var screenId: ScreenId = ScreenId.NONE
    private var screenType: ScreenType = ScreenType.NONE

    fun getScreenTag(): String? = screenTag

    fun setScreenTag(tag: String?) {
        screenTag = tag
    }

    /** Sets the screen's tag, the name its host and the navigator's history know it by. */
    fun setPendingNumber(tag: String?) = setScreenTag(tag)

    fun getCurrentScreen(): ScreenId = screenId

    fun setCurrentScreen(id: ScreenId) {
        screenId = id
    }

    fun setScreenId(id: ScreenId) = setCurrentScreen(id)

    fun getScreenType(): ScreenType = screenType

    fun setScreenType(type: ScreenType) {
        screenType = type
    }

    /** The extras the navigator launched the current screen with. */
    fun getActivityArgs2(): Bundle = getScreenService().launchBundle

    open fun goBack() {
        activity?.onBackPressed()
    }

    open fun hideKeyboard() {
        hideKeyboard(activity?.currentFocus ?: view)
    }

    fun hideKeyboard(view: View?) {
        if (view == null) return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View?) {
        if (view == null) return
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun isNetworkConnected(): Boolean {
        val cm = MainApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        @Suppress("DEPRECATION")
        return cm?.activeNetworkInfo?.isConnected == true
    }

    /** Shows the progress row while a call-back request runs; the screen under it takes no taps. */
    fun showCallBackProgress(progressLayout: View?, mainLayout: View?, progressBar: ProgressBar?) {
        progressLayout?.visibility = View.VISIBLE
        progressBar?.visibility = View.VISIBLE
        mainLayout?.isEnabled = false
    }

    fun restoreCallBackUi(progressLayout: View?, mainLayout: View?) {
        progressLayout?.visibility = View.GONE
        mainLayout?.isEnabled = true
    }

    /**
     * Asks the server to call this user and then the number (a call-back). False when the request
     * cannot start; otherwise the progress is taken down and the outcome shown when it ends.
     */
    fun makeCallBack(number: String?, progressLayout: View?, mainLayout: View?): Boolean {
        if (number.isNullOrEmpty()) return false
        if (!isNetworkConnected()) {
            showToastRes(R.string.not_connected)
            return false
        }
        MainApplication.getExecutor().execute {
            val result = try {
                HttpRequestService.getInstance().callback(number, false)
            } catch (e: IOException) {
                null
            }
            MainApplication.getMainHandler().post {
                restoreCallBackUi(progressLayout, mainLayout)
                showToastRes(if (result != null && result.isOk) R.string.call_back_requested else R.string.not_connected_server_error)
            }
        }
        return true
    }

    fun showToastRes(resId: Int) = showCustomToastRes(context ?: MainApplication.context, resId)

    fun showToastResAlt(resId: Int) = showToastRes(resId)

    fun showResourceToast(resId: Int) = showToastRes(resId)

    fun showAlertDialog(resId: Int) {
        val context = activity ?: return
        AlertDialog.Builder(context)
            .setMessage(resId)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /** Closes the screen's host activity. */
    fun closeScreen() {
        activity?.finish()
    }

    fun showInfoMessage(resId: Int) = showInfoMessage(activity, resId)

    fun showInfoMessage(context: Context?, resId: Int) {
        if (context == null) return
        AlertDialog.Builder(context)
            .setMessage(resId)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /** Offers the invitation text (the standard one unless given) by SMS to the given number. */
    @JvmOverloads
    fun sendInvitation(number: String?, text: String = getString(R.string.sc_messages_input_text_2)) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number ?: "")))
        intent.putExtra("sms_body", text)
        startChooser(intent)
    }

    fun sendInvitationByEmail(email: String, context: Context?) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sc_messages_input_text_2))
        val ctx = context ?: return
        try {
            ctx.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    private fun startChooser(intent: Intent) {
        try {
            startActivity(Intent.createChooser(intent, null))
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    /**
     * Opens the one-to-one chat with the given number in the home screen (whose drawer_layout holds
     * the chats), closing the screens above it, such as contact info.
     */
    open fun startChat(number: String?, withoutCheck: Boolean) {
        if (number == null) return
        ChatScreenManager.openConversation(number, null, HomeActivity.getInstance(), withoutCheck)
        ChatScreenManager.closeScreensExceptDialer(false)
    }

    /** Starts an activity hosting the given fragment class and waits for its result. */
    fun startFragmentForResult(fragment: Class<*>, host: Class<*>, intent: Intent, requestCode: Int) {
        val hostIntent = Intent(context ?: MainApplication.context, host)
        intent.extras?.let { hostIntent.putExtras(it) }
        hostIntent.action = intent.action
        hostIntent.putExtra("com.zalrebex.sociosnetwork.FragmentName", fragment)
        startActivityForResult(hostIntent, requestCode)
    }

    open fun isTabletLayout(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    /** Shrinks the text until it fits on the view's width. */
    fun fitTextSize(textView: TextView, textSize: Float) {
        val width = textView.width - textView.paddingLeft - textView.paddingRight
        if (width <= 0) return
        var size = textSize
        textView.paint.textSize = size
        while (size > 1f && textView.paint.measureText(textView.text.toString()) > width) {
            size -= 1f
            textView.paint.textSize = size
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    /** The signed-in user's username. */
    val identityUsername: String
        get() = UserProfileHelper.getUsername()

    /** The language picked in settings; with none, the device's when the app has it, else English. */
    val savedLanguage: String
        get() {
            var language = getSettings().getString(AppConstants.SELECTED_LANGUAGE, "default")
            if (language == "default") {
                language = Locale.getDefault().language
                if (!MainApplication.context.resources.getStringArray(R.array.language_cod).contains(language)) {
                    language = "en"
                }
            }
            return language
        }

    /** The store of the user's and contacts' profiles. */
    fun getProfileStore() = Engine.getInstance().zangiProfileService

    @get:JvmName("profileStoreProperty")
    val profileStore get() = getProfileStore()

    /**
     * True when there is a photo to show: for a phone contact its provider photo (else the
     * ppUriSuffix one the profile store keeps), for anyone else the stored profile's img.
     */
    protected open fun hasContactPhoto(contact: ZangiContact?, displaynum: String): Boolean {
        val extId = contact?.extId
        if (extId != null) {
            val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, extId)
            val stream = ContactsContract.Contacts.openContactPhotoInputStream((context ?: MainApplication.context).contentResolver, uri, true)
            if (stream != null) stream.close() else {
                val suffix = contact.ppUriSuffix ?: return false
                return getProfileStore().setFlag(suffix, true)
            }
            return true
        }
        return !getProfileStore().getProfile(displaynum)?.img.isNullOrEmpty()
    }

    fun openBuyCredit() {
        val context = activity ?: return
        startActivity(Intent(context, BuyCreditActivity::class.java))
    }

    /** Closes the call screen once no call session is left. */
    fun finishCallIfNoSessions() {
        if (AvSession.getSessionCount() == 0) {
            activity?.finish()
        }
    }

    /** Hangs up the active call session; false when there is none or the hangup is refused. */
    fun hangUpCall(): Boolean {
        val session = AvSession.getActiveSession() ?: return false
        return if (session.isFakeCallState()) session.hangUpFakeCall() else session.hangUp()
    }

    /**
     * Fetches the number's profile from the server into the stored profiles, then hands the
     * stored profile to the listener on the main thread.
     */
    fun getSociosProfile(number: String?, listener: ProfileListener?) {
        if (number == null) return
        ProfileService.ProfileLoadTask(number) {
            listener?.onProfileLoaded(ProfileService.getInstance().getProfile(number))
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Shows the invite dialog for members given as ProfileFields (name holds the email, email the
     * first name, phone the last name, address the nickname, notes the number). Send stores each
     * addressed member as a contact named by the nickname, as friend contacts are, with a sent
     * friend request, and sends the typed message to it:
     * every member with "Send to all" checked, else the ones marked dirty, or all of them when
     * none is marked. "Set as default" keeps the message as the invite text.
     */
    fun showSociosInviteDialog(members: ArrayList<ProfileFields>, context: Context?) {
        val ctx = context ?: return
        val inviteView = ScInviteCustomDialog(ctx)
        val dialog = Dialog(ctx)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(inviteView)
        inviteView.cancel?.setOnClickListener { dialog.dismiss() }
        inviteView.send?.setOnClickListener {
            val message = inviteView.editText?.text?.toString() ?: ""
            if (inviteView.checkBoxSetAsDefault?.isChecked == true) {
                Engine.getInstance().profileService.setString("SC_INVITE_SOCIOS_TEXT", message)
            }
            val sendToAll = inviteView.checkBoxSendToAll?.isChecked == true || members.none { it.dirty }
            for (member in members) {
                if (!sendToAll && !member.dirty) continue
                val contact = ZangiContact()
                contact.firstName = member.address
                contact.lastName = ""
                contact.displayNumber = member.notes
                contact.extId = member.notes?.toLongOrNull()
                contact.inviteFriendsStatus = FriendRequestType.SENDREQUEST.ordinal
                contact.ppUriSuffix = member.notes
                val number = ContactNumber()
                number.setName(member.address)
                number.number = member.notes
                number.email = member.name
                number.fullNumber = member.notes
                contact.numbers = arrayListOf(number)
                Engine.getInstance().transportService.saveOrUpdateContact(contact, true)
                getInviteManager().setContactName(contact, message)
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Shows who is on the call: the contact's name, else the given name, and the avatar stored for
     * the contact's numbers (the phone's contact photo too when callLog is set) or for the
     * username, at avatarSize pixels when that is above 0. The same picture, blurred, fills the
     * background, with the layer over it shown only then. True when a contact was given.
     */
    fun loadContactAvatar(contact: ZangiContact?, avatarView: ImageView?, backgroundView: ImageView?, backgroundLayer: View?,
                          nameView: TextView?, displayName: String?, avatarSize: Int, callLog: Boolean, username: String?): Boolean {
        val ctx = context ?: MainApplication.context
        nameView?.text = if (contact != null && !contact.name.isNullOrEmpty()) contact.name else displayName
        var avatar: Bitmap? = null
        if (contact != null) {
            avatar = AppUtils.loadContactAvatar(ArrayList(contact.numbers), contact.extId ?: -1L, ctx, callLog)
        }
        if (avatar == null && !username.isNullOrEmpty()) {
            avatar = BitmapFactory.decodeFile(NotificationHelper.getInstance().locationService.getValue(username.replace("+", "")))
        }
        if (avatar != null && avatarSize > 0) {
            avatar = Bitmap.createScaledBitmap(avatar, avatarSize, avatarSize, true)
        }
        if (avatar != null) {
            avatarView?.setImageBitmap(avatar)
            backgroundView?.setImageBitmap(BlurUtils.blur(ctx, avatar))
        }
        backgroundLayer?.visibility = if (avatar != null) View.VISIBLE else View.GONE
        return contact != null
    }

    /** Lets the user pick the text size, kept as FONT_SCALE_SIZE. */
    fun showFontScaleDialog() {
        val context = activity ?: return
        val current = Engine.getInstance().profileService.getFloat(FONT_SCALE_KEY, 1f)
        val items = FONT_SCALES.map { ScaleSelection(it, it == current) }
        AlertDialog.Builder(context)
            .setTitle(R.string.sc_settings_text_size)
            .setAdapter(FontScaleSizeAdapter(items, context)) { dialog, which ->
                Engine.getInstance().profileService.setFloat(FONT_SCALE_KEY, FONT_SCALES[which])
                dialog.dismiss()
            }
            .show()
    }

    companion object {
        val TAG = BaseCallScreenFragment::class.java.canonicalName

        private const val FONT_SCALE_KEY = "FONT_SCALE_SIZE"

        /** The text sizes offered, as factors of the normal size. */
        private val FONT_SCALES = listOf(0.85f, 1f, 1.15f, 1.3f)

        /** The toast shown last, cancelled before the next one. */
        @JvmField
        var lastToast: Toast? = null

        @JvmStatic fun getEngine() = Engine.getInstance()
        @JvmStatic fun getAppInstance() = Engine.getInstance()
        @JvmStatic fun getSettings() = Engine.getInstance().configurationService
        @JvmStatic fun getConfigurationService() = Engine.getInstance().configurationService
        @JvmStatic fun getConfigService() = Engine.getInstance().configurationService
        @JvmStatic fun getConversationService() = Engine.getInstance().conversationService
        @JvmStatic fun getChatService() = Engine.getInstance().conversationService
        @JvmStatic fun getNavigationManager() = Engine.getInstance().screenService
        @JvmStatic fun getScreenService() = Engine.getInstance().screenService
        @JvmStatic fun getScreenServiceInstance() = Engine.getInstance().screenService
        @JvmStatic fun getSociosService() = Engine.getInstance().registrationService
        @JvmStatic fun getHttpService() = Engine.getInstance().registrationService
        @JvmStatic fun getInviteManager() = Engine.getInstance().messagingService
        @JvmStatic fun getContactManager() = Engine.getInstance().contactService
        @JvmStatic fun getCallSessionManager() = Engine.getInstance().recorder
        @JvmStatic fun getRegistrationManager() = CallSettings
        @JvmStatic fun getServiceManager() = Engine.getInstance().zangiStickerService
        @JvmStatic fun getMuteManager() = Engine.getInstance().notificationService

        @get:JvmName("settingsProperty")
        val settings get() = getSettings()
        @get:JvmName("conversationServiceProperty")
        val conversationService get() = getConversationService()
        @get:JvmName("navigationManagerProperty")
        val navigationManager get() = getNavigationManager()
        @get:JvmName("inviteManagerProperty")
        val inviteManager get() = getInviteManager()
        @get:JvmName("engineProperty")
        val engine get() = getEngine()
        @get:JvmName("sociosServiceProperty")
        val sociosService get() = getSociosService()
        @get:JvmName("zangiProfileServiceProperty")
        val zangiProfileService get() = Engine.getInstance().zangiProfileService

        /** Voice messages play only while no call is active. */
        @JvmStatic
        fun isPlaybackAllowed(): Boolean = !CallingFragmentActivity.chatScreenButtonsState

        @JvmStatic
        fun showToast(text: String?) {
            if (text == null) return
            lastToast?.cancel()
            lastToast = Toast.makeText(MainApplication.context, text, Toast.LENGTH_SHORT).also { it.show() }
        }

        @JvmStatic
        fun showCustomToast(context: Context?, text: String?) {
            if (text == null) return
            lastToast?.cancel()
            lastToast = Toast.makeText(context ?: MainApplication.context, text, Toast.LENGTH_SHORT).also { it.show() }
        }

        @JvmStatic
        fun showCustomToast(resId: Int) = showCustomToastRes(MainApplication.context, resId)

        @JvmStatic
        fun showCustomToastRes(context: Context?, resId: Int) {
            val ctx = context ?: MainApplication.context
            showCustomToast(ctx, ctx.getString(resId))
        }

        /** Offers the invitation text and link through any app that can send them. */
        @JvmStatic
        fun showInviteChooser(context: Context?, text: String?, link: String?) {
            val ctx = context ?: return
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, listOfNotNull(text, link).joinToString(" "))
            ctx.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
