/*
 * Drives the screen where a user enters a new password and is then signed in and has their friends
 * saved as contacts. onCreateView builds the SCEnterNewPasswordScreen once, registers this
 * fragment as its delegate and as listener for both password fields, and gathers the token,
 * nickname and device details. On continue, the two fields are checked and compared, and
 * submitNewPassword sends them with the device data. A successful response stores identity values
 * and calls saveProfileFor, whose success calls fetchFriendList, which saves contacts and moves
 * the registration activity on. Each request step hides the progress bar on failure, and the chain
 * advances only on success.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.enums.FriendRequestType
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.http.ProfileRecuestObject
import com.zalrebex.zangi.core.model.http.SCGetFriendModel
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PreferenceKeys
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCEnterNewPasswordScreen
import com.zalrebex.zangi.socios.utils.ProfileSerializer
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import com.zalrebex.zangi.utils.UIUtils
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

/**
 * The screen holds this fragment only through WeakReferences, as its RegistrationDelegate and as
 * the ZTextFieldListener of both password fields, so its callbacks cannot keep the fragment alive.
 */
class SCNewPasswordFragment : SCBaseFragment(), RegistrationDelegate, ZTextFieldListener {
    /**
     * Set in onCreateView to the fragment's context, or the application context when there is
     * none; toasts use it, and it stays null until the first onCreateView.
     */
    private var context: Context? = null
    /**
     * Copied from the registration activity on every onCreateView and passed unchanged to the
     * password update request; null when the activity is missing or finishing.
     */
    private var token: String? = null
    private var nickName: String? = null
    private lateinit var scEnterNewPasswordScreen: SCEnterNewPasswordScreen
    private val logTag = SCNewPasswordFragment::class.java.canonicalName

    /**
     * Filled by initDeviceInfo; submitNewPassword checks these before sending, and all but
     * modelName are sent with the request.
     */
    private var udid: String? = null
    private var deviceName: String? = null
    private var osVersion: String? = null
    private var appVersion: String? = null
    private var engineUrl: String? = null
    private var encodedEngineUrl: String? = null
    private var platform: String? = null
    private var modelName: String? = null
    private var registrationId: String? = null
    /**
     * Cleared through startTakePhoto when the view is destroyed; the ?. call does nothing while it
     * is null.
     */
    private var cache: HashMap<*, *>? = null

    /**
     * Trimmed field values, written by validatePasswords only after each field passes the length
     * check. passwordsMatch compares these, so validatePasswords must run first.
     */
    private var newPassword: String = ""
    private var confirmPassword: String = ""

    /**
     * These overrides forward to the RegistrationDelegate default implementations; the
     * super<RegistrationDelegate> qualifier picks that interface's version of each member.
     */
    override fun collectionViewItemClick(position: Int, view: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        super<RegistrationDelegate>.collectionViewItemClick(position, view, item)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
    }

    override fun onBackBtnClick() {
        super<RegistrationDelegate>.onBackBtnClick()
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
        // Runs after the delegate default so a tap outside the fields also closes the keyboard.
        hideKeyboard()
    }

    /**
     * Order matters: network check, then validatePasswords, which stores the trimmed values, then
     * passwordsMatch on those values, then the request. Each failure shows a toast and stops.
     */
    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        if (isNetworkConnected()) {
            if (!validatePasswords()) return
            if (!passwordsMatch()) return
            submitNewPassword(newPassword, confirmPassword)
        } else {
            BaseScreen.showCustomToastRes(context, R.string.not_connected)
        }
    }

    override fun onKeepCheckBoxClick(checked: Boolean) {
        super<RegistrationDelegate>.onKeepCheckBoxClick(checked)
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    /**
     * Does not call the delegate default, only hides the keyboard; onCreateView hides this button
     * anyway.
     */
    override fun onSkipButtonClicked() {
        hideKeyboard()
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, position)
    }

    override fun onTextChangetListner(sequence: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(sequence)
    }

    private var countryIso: String = ""

    private var placeholder: String = ""
    private var placeholderTwo: String = ""

    /**
     * The screen is built only when the lateinit field is not yet set, so a later call reuses it
     * without re-adding it to mainView. The token, nickname and device info are refreshed on every
     * call.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val navigationBarHeight = BaseScreen.getConfigurationService().navigationBarHeight
        val screenWidth = BaseScreen.getConfigurationService().screenWidth
        if (!this::scEnterNewPasswordScreen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            // The !! below relies on this fallback giving a non-null context.
            context = getContext() ?: MainApplication.getMainContext()
            scEnterNewPasswordScreen = SCEnterNewPasswordScreen(context!!)
            scEnterNewPasswordScreen.frame = Frame(0f, 0f, screenWidth.toFloat(), navigationBarHeight.toFloat())
            // Button and background events of the screen come back to this fragment through the
            // RegistrationDelegate overrides above.
            scEnterNewPasswordScreen.delegate = WeakReference<RegistrationDelegate>(this)
            scEnterNewPasswordScreen.newPassField.zDelegate = WeakReference<ZTextFieldListener>(this)
            scEnterNewPasswordScreen.comfirmNewPassField.zDelegate = WeakReference<ZTextFieldListener>(this)
            scEnterNewPasswordScreen.skipButton.visibility = View.GONE
            scEnterNewPasswordScreen.contentView.setOnClickListener { hideKeyboard() }
            // The check box may be absent; when present it shows or hides both fields together.
            scEnterNewPasswordScreen.showPasswordCheckBox?.setOnCheckedChangeListener { _, isChecked ->
                setPasswordVisible(isChecked)
            }
            // The soft input mode is set only while an activity is attached.
            activity?.let {
                it.window?.setSoftInputMode(15)
            }
            mainView.addView(scEnterNewPasswordScreen)
        }

        token = getRegistrationScreen()?.token
        nickName = getRegistrationScreen()?.nickName

        initDeviceInfo()

        return mainView
    }

    /**
     * Needs a non-empty value of at least 6 characters: "12345" fails and "123456" passes. A null
     * value is caught by TextUtils.isEmpty before the !! is reached.
     */
    private fun isValidPassword(password: String?): Boolean {
        return password.let { !TextUtils.isEmpty(password) && password!!.length >= 6 }
    }

    /**
     * Acts only when one of the two password fields has focus, and hides the keyboard for the
     * activity's currently focused window.
     */
    override fun hideKeyboard(){
        if (scEnterNewPasswordScreen.newPassField.isFocused || scEnterNewPasswordScreen.comfirmNewPassField.isFocused){
            activity!!.let { activity ->
                val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken,0)
            }
        }
    }

    /**
     * Checks the new password, then the confirmation, stopping at the first failure with the same
     * short-password toast. Length is checked before trimming, so "abc   " (6 characters) passes
     * and is stored as "abc".
     */
    private fun validatePasswords(): Boolean {
        if (!isValidPassword(scEnterNewPasswordScreen.newPassField.text.toString())) {
            BaseScreen.showCustomToast(context, context?.getString(R.string.sc_short_password))
            return false
        }
        newPassword = scEnterNewPasswordScreen.newPassField.text.toString().trim()

        if (!isValidPassword(scEnterNewPasswordScreen.comfirmNewPassField.text.toString())) {
            BaseScreen.showCustomToast(context, context?.getString(R.string.sc_short_password))
            return false
        }
        confirmPassword = scEnterNewPasswordScreen.comfirmNewPassField.text.toString().trim()
        return true
    }

    /**
     * Compares the trimmed values, so "abc123" and "abc123 " match. A mismatch shows a toast and
     * returns false.
     */
    private fun passwordsMatch(): Boolean {
        return if (newPassword != confirmPassword) {
            BaseScreen.showCustomToast(context, context?.getString(R.string.sc_password_do_not_match))
            false
        } else {
            true
        }
    }

    /**
     * Both fields always get the same visibility flag.
     */
    fun setPasswordVisible(visible: Boolean) {
        if (visible) {
            UIUtils.setPasswordVisibility(scEnterNewPasswordScreen.newPassField, true)
            UIUtils.setPasswordVisibility(scEnterNewPasswordScreen.comfirmNewPassField, true)
        } else {
            UIUtils.setPasswordVisibility(scEnterNewPasswordScreen.newPassField, false)
            UIUtils.setPasswordVisibility(scEnterNewPasswordScreen.comfirmNewPassField, false)
        }
    }

    /**
     * Returns the hosting activity cast to RegistrationActivity, exposed as RegistrationNavigator,
     * or null when detached or finishing. A hosting activity of another type makes the cast throw
     * ClassCastException.
     */
    fun getRegistrationScreen(): RegistrationNavigator? {
        if (activity != null && !activity!!.isFinishing) {
            return activity as RegistrationActivity?
        }
        return null
    }

    /**
     * A missing stored device id is replaced by a random UUID and saved, so later calls reuse the
     * same id. registrationId defaults to "" and countryIso to "" when nothing is stored or no
     * activity is attached.
     */
    private fun initDeviceInfo() {
        udid = BaseScreen.getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (udid == null) {
            val udid = UUID.randomUUID().toString()
            BaseScreen.getConfigurationService().setString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)
            this.udid = udid
        }
        // Only URLEncoder.encode declares this exception; fields assigned before it keep their
        // values, and the rest stay as they were.
        try {
            deviceName = Build.MANUFACTURER + " " + Build.DEVICE
            osVersion = Build.VERSION.RELEASE
            appVersion = "2.3.4"
            engineUrl = ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal)
            platform = "2"
            modelName = DeviceManager.modelSDKString
            registrationId = ZangiEngine.getInstance().profileService.getString(PreferenceKeys.REGISTRATION_ID_KEY, "")
            encodedEngineUrl = URLEncoder.encode(savedLanguage, "UTF-8")
            countryIso = getRegistrationScreen()?.countryIso ?: ""
        } catch (e: UnsupportedEncodingException) {
            Logger.error(logTag, e.toString())
        }
    }

    /**
     * On success, friends are saved only when the local contact list is empty or the server list
     * is longer. For example, 3 local contacts and 5 friends save all 5, while 5 and 5 save none.
     * "USER_HAVE_NO_FRIENDS" skips saving but still finishes the flow.
     */
    fun fetchFriendList() {
        BaseScreen.getSociosService().requestScGetFriendList(object : ResultCallback {
            // Returns null without touching the UI.
            override fun getResult(): Any? {
                return null
            }

            override fun handleResult(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (result.isOk) {
                        val contactList = ZangiEngine.getInstance().transportService.getAllContactsList()

                        if (result.message != "USER_HAVE_NO_FRIENDS") {
                            // The cast checks only that the body is an ArrayList; element types
                            // are checked as each item is read in the loop.
                            val friendModelList = result.body as ArrayList<SCGetFriendModel>

                            if (contactList.isEmpty() || friendModelList.size > contactList.size) {
                                for (friendModel in friendModelList) {
                                    saveFriendContact(friendModel)
                                }
                            }
                        }

                        // Runs on every successful response, whether or not anything was saved,
                        // before the activity is told to continue.
                        ContactCache.reload()

                        scEnterNewPasswordScreen.showProgressBar(false)
                        getRegistrationScreen()?.isOpenAppOrNextRegistrationScreen(true)
                        getRegistrationScreen()?.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
                    } else {
                        scEnterNewPasswordScreen.showProgressBar(false)
                        // Only "INTERNAL_ERROR" shows a dialog; any other failure message just
                        // hides the progress bar.
                        when(result.message) {
                            "INTERNAL_ERROR" -> DialogUtils.showMessageTextDialog(activity, "INTERNAL_ERROR", true)
                        }
                    }
                } else {
                    scEnterNewPasswordScreen.showProgressBar(false)
                    showAlertDialog(R.string.not_connected_server_error)
                }
                return null
            }
        })
    }

    /**
     * Friends with any of the four listed status codes are skipped. For the others, a Profile is
     * built from the server names and avatar hash, the stored profile is created or its avatar
     * updated, and a contact with a single number is saved through the transport service.
     */
    fun saveFriendContact(scGetFriendModel: SCGetFriendModel) {
        if (scGetFriendModel.status == FriendRequestType.REQUESTDECLINE.code
                || scGetFriendModel.status == FriendRequestType.SENDCANCEL.code
                || scGetFriendModel.status == FriendRequestType.FRIEND_DELETE.code
                || scGetFriendModel.status == FriendRequestType.NONE.code
        ) {
            return
        }
        val profile = Profile()
        profile.nickName = scGetFriendModel.nickname
        profile.firstName = scGetFriendModel.firstname
        profile.lastName = scGetFriendModel.lastname
        profile.img = scGetFriendModel.avatarHash

        // With no stored profile for the number, the new profile is written through both services.
        // With one, only the avatar path runs, and only when the hash changed.
        val profileExist = BaseScreen.getZangiProfileService().getProfile(scGetFriendModel.number)
        if (profileExist == null) {
            profile.state = 2
            ZangiEngine.getInstance().locationService.updateProfile(profile, scGetFriendModel.number)
            ProfileService.getInstance().updateProfile(profile, scGetFriendModel.number, "avatar")
        } else {
            // A null stored avatar is treated as "", so an incoming "abc" triggers an update,
            // while an incoming "" or null does not.
            if (profileExist.img == null) {
                profileExist.img = ""
            }
            if (profile.img != null && profile.img != profileExist.img) {
                ProfileService.getInstance().updateProfile(profile, scGetFriendModel.number, "avatar")
            }
        }
        val zangiContact = ZangiContact()
        zangiContact.firstName = scGetFriendModel.nickname
        zangiContact.lastName = ""
        zangiContact.displayNumber = scGetFriendModel.number

        // A null number gives a null extId; a number that is not numeric makes toLong throw
        // NumberFormatException.
        zangiContact.extId = scGetFriendModel.number?.toLong()
        zangiContact.inviteFriendsStatus = scGetFriendModel.status
        // The boolean referred flag is stored as 1 or 0.
        zangiContact.isMyRefer = if (scGetFriendModel.referred) 1 else 0
        zangiContact.ppUriSuffix = scGetFriendModel.number
        val contactNumber = ContactNumber()
        contactNumber.setName(scGetFriendModel.nickname)
        contactNumber.number = scGetFriendModel.number
        contactNumber.email = scGetFriendModel.email
        contactNumber.fullNumber = scGetFriendModel.number
        contactNumber.profile = profile
        val numbers = ArrayList<ContactNumber>()
        numbers.add(contactNumber)

        zangiContact.numbers = numbers
        Engine.getInstance().transportService.saveOrUpdateContact(zangiContact, true)
    }

    /**
     * Rechecks the network because the method is public; here the failure shows a dialog instead
     * of the toast used by onContinueButtonClicked.
     */
    fun submitNewPassword(newPass: String, confPass: String) {
        if (!isNetworkConnected()) {
            showAlertDialog(R.string.not_connected)
            return
        }
        // With device info missing the error is shown only while an activity is attached
        if (TextUtils.isEmpty(countryIso) || osVersion == null || appVersion == null || platform == null || udid == null || engineUrl == null || encodedEngineUrl == null || deviceName == null) {
            if (activity != null) {
                DialogUtils.showMessageDialog(activity, R.string.not_connected_server_error, true)
                return
            }
        }
        // The bar stays visible through the whole success chain until fetchFriendList hides it;
        // each failure branch hides it.
        scEnterNewPasswordScreen.showProgressBar(true)
        BaseScreen.getSociosService().requestForgotPasswordUpdatePassword(token, nickName, newPass, confPass, countryIso, udid, deviceName, osVersion, appVersion, engineUrl, encodedEngineUrl, platform, registrationId, object : ResultCallback {
            override fun getResult(): Any? {
                // The text falls back to "" when resources cannot be read, for example when the
                // fragment is no longer attached.
                val progressText: String = try {
                    resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                    ""
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                    ""
                }
                // The progress dialog is shown only while the activity is alive.
                if (activity != null && !activity!!.isFinishing) {
                    ProgressDialogHelper.showProgress(activity, "", progressText, true)
                }
                return null
            }

            override fun handleResult(result: ServiceResult<*>?): Any? {
                // The dialog is dismissed first on every outcome, including a null result.
                ProgressDialogHelper.dismissProgressDialog()
                if (result != null) {
                    if (result.isOk) {
                        // The access token, number and display name are stored before the profile
                        // request, so they are kept even if that request later fails.
                        val signInResponse = result.body as SignInResponse

                        ZangiEngine.getInstance().profileService.setString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signInResponse.accessToken)
                        ZangiEngine.getInstance().profileService.setString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", signInResponse.number)
                        ZangiEngine.getInstance().profileService.setString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", signInResponse.number)
                        // Both lines below use ?. and skip silently if the activity has gone or is
                        // finishing by the time the response arrives.
                        getRegistrationScreen()?.userNumber = signInResponse.number
                        getRegistrationScreen()?.userEmail = signInResponse.email
                        val zangiProfileServiceApi = Engine.getInstance().profileService
                        // The invite URL is stored under this key with the extra true flag, unlike
                        // the three identity writes above.
                        zangiProfileServiceApi.setString("SC_REFERENCE_CODE", signInResponse.inviteUrl, true)
                        // The virtual network list is copied only when it is non-empty, so an
                        // empty list leaves the activity's earlier value in place.
                        if (signInResponse.virtualNetworkList != null && !signInResponse.virtualNetworkList.isNullOrEmpty()) {
                            getRegistrationScreen()?.virtualNetworkList = signInResponse.virtualNetworkList
                        }
                        // An existing stored profile is reused; otherwise a blank one is passed
                        // on.
                        var profile = ProfileService.getInstance().getProfile(signInResponse.number)
                        if (profile == null) {
                            profile = Profile()
                        }

                        BitmapCache.clearCache()
                        saveProfileFor(signInResponse.number, profile)
                    } else {
                        scEnterNewPasswordScreen.showProgressBar(false)
                        // Unlisted failure messages only hide the progress bar, without any
                        // dialog.
                        when(result.message){
                            "INTERNAL_ERROR" -> DialogUtils.showMessageDialog(activity, R.string.sc_internal_error, true)
                            "CUSTOMER_DOES_NOT_EXIST" -> showAlertDialog(R.string.not_connected_server_error)
                            "INVALID_TOKEN" -> showAlertDialog(R.string.not_connected_server_error)
                            "USER_DOES_NOT_EXIST" -> DialogUtils.showMessageDialog(activity, R.string.sc_user_does_not_exist, true)
                            "INVALID_PASSWORD" -> DialogUtils.showMessageDialog(activity, R.string.sc_invalid_password, true)
                        }
                    }
                } else {
                    scEnterNewPasswordScreen.showProgressBar(false)
                    showAlertDialog(R.string.not_connected_server_error)
                }
                return null
            }
        })
    }

    /**
     * Returns without any request when the number is null or empty. On success the display name is
     * saved again with the true flag, the converted profile goes to the registration activity, and
     * fetchFriendList runs as the last step.
     */
    fun saveProfileFor(number: String?, profile: Profile) {
        if (TextUtils.isEmpty(number)) {
            return
        }
        BaseScreen.getSociosService().requestGetSociosProfie(number, object : ResultCallback {
            override fun getResult(): Any? {
                return null
            }

            override fun handleResult(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (result.isOk) {
                        val requestObject = result.body as ProfileRecuestObject

                        ZangiEngine.getInstance().profileService.setString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", number, true)
                        getRegistrationScreen()?.setUSerProfile(ProfileSerializer.fromRequest(requestObject))
                        fetchFriendList()
                    } else {
                        // Only "INTERNAL_ERROR" shows a dialog; every failure hides the progress
                        // bar.
                        when(result.message){
                            "INTERNAL_ERROR" -> DialogUtils.showMessageDialog(activity, R.string.sc_internal_error, true)
                        }
                        scEnterNewPasswordScreen.showProgressBar(false)
                    }
                } else {
                    showAlertDialog(R.string.not_connected_server_error)
                    scEnterNewPasswordScreen.showProgressBar(false)
                }
                return null
            }
        })
    }

    /**
     * Text changes are ignored here; the entered values are read only when continue is pressed.
     */
    override fun onZTextFieldTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Returns true for every key, reporting each key event as handled to the field.
     */
    override fun onZTextFieldKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }

     /**
      * Its only action is clearing the cache map; onDestroyView is its only caller in this class.
      */
     fun startTakePhoto() {
         cache?.clear()
    }

    /**
     * The lateinit screen stays set after the view is destroyed, so the next onCreateView skips
     * building it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        startTakePhoto()
    }


}
