/*
 * Runs the social-media step of registration by building an SCSocialMediaView, wiring two buttons
 * to Facebook login with the public_profile permission, and passing activity results to a
 * CallbackManager so the registered callback fires. On success, an async Graph "me" request
 * fetches the user's fields, and applyFacebookProfile copies the names into the registration
 * profile, saves it through profileStore, and opens SHOW_SC_MY_ACCOUNT. On cancel or error, the
 * progress bar is hidden and an alert is shown. Continue and skip open the same account screen,
 * and most other delegate overrides only call super.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.services.impl.ProfileSaveCallback
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCSocialMediaView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.json.JSONObject
import java.lang.ref.WeakReference

class SocialMediaFragment : SCBaseFragment(), RegistrationDelegate {

    private var socialMediaView: SCSocialMediaView? = null

    /**
     * Evaluated once when the fragment is constructed, before it is attached, so context is
     * usually null at that point and the application context is used.
     */
    private val mainContext = context ?: MainApplication.getMainContext()
    /**
     * Shared by registerCallback and onActivityResult, so both must use this same instance for
     * login results to reach the callback.
     */
    private val callbackManager = CallbackManager.Factory.create()
    /**
     * Filled in onCreateView from the registration activity, and stays null if the fragment has no
     * activity then.
     */
    private var profile : Profile? = null

    /**
     * Must run after socialMediaView is created; otherwise the safe calls make it do nothing and
     * no login result is handled.
     */
    private fun registerFacebookCallback() {
        socialMediaView?.facbookLoginButton?.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // The Graph response is handed to applyFacebookProfile, which copies the names and
                // moves the user to the account screen.
                val request = GraphRequest.newMeRequest(
                        loginResult.accessToken
                ) { jsonObject, _ -> applyFacebookProfile(jsonObject) }
                val parameters = Bundle()
                parameters.putString("fields", "id, first_name, last_name, email, gender, birthday, location")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                Logger.error("jdoe", "CLOSED_LOGIN_FAILED ")
                // Posted to the UI thread only while an activity is attached; the alert below is
                // still attempted either way.
                activity?.runOnUiThread { getSocialMediaView()?.showProgressBar(false) }
                try {
                    // Any exception from showing the dialog is logged and not rethrown.
                    showAlertDialog(R.string.my_account_fb_error)
                } catch (e: Exception) {
                    Logger.error("jdoe", "CLOSED_LOGIN_FAILED $e")
                }

            }

            override fun onError(exception: FacebookException) {
                Logger.error("jdoe", "CLOSED_LOGIN_FAILED ")
                activity?.runOnUiThread { getSocialMediaView()?.showProgressBar(false) }
                try {
                    showAlertDialog(R.string.my_account_fb_error)
                } catch (e: Exception) {
                    Logger.error("jdoe", "CLOSED_LOGIN_FAILED $e")
                }

            }
        })
    }

    fun getSocialMediaView(): SCSocialMediaView? {
        return socialMediaView
    }

    fun getRegistrationScreen(): RegistrationNavigator? {
        // Gives null when the fragment is not attached; a host activity of another type would make
        // the cast throw.
        return activity as RegistrationActivity?
    }

    /******************************
     * RegistrationDelegate
     */
    override fun collectionViewItemClick(indexPath: Int, view: ZCollectionView<SociosListItem>?, model: SociosListItem?) {
        super.collectionViewItemClick(indexPath, view, model)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super.getOpenedItemViewType(model)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This forwarding is what triggers onSuccess, onCancel or onError after the Facebook login
        // activity returns.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackBtnClick() {
        super.onBackBtnClick()
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
    }

    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
        getRegistrationScreen()?.show(RegistrationActivity.StackEnum.SHOW_SC_MY_ACCOUNT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view is built with the application context, not the hosting activity.
        socialMediaView = SCSocialMediaView(MainApplication.getMainContext())
        socialMediaView?.delegate = WeakReference(this)
        val height = BaseScreen.getConfigurationService().navigationBarHeight
        val width = BaseScreen.getConfigurationService().screenWidth
        // Places the view at the origin, with the full screen width and the navigation bar height.
        val frame = Frame(0.0f, 0.0f, width, height)
        socialMediaView?.frame = frame
        socialMediaView?.delegate = WeakReference(this)
        getRegistrationScreen()?.setToolbarVisibility(false)
        getRegistrationScreen()?.setBackIconVisibility(false)
        // Splitting "public_profile" on commas gives one entry; dropLastWhile drops trailing empty
        // pieces, so "a,b," would become [a, b].
        val list = ArrayList("public_profile".split(",".toRegex()).dropLastWhile { it.isEmpty() })
        socialMediaView?.facbookLoginButton?.setPermissions(list)
        profile = getRegistrationScreen()?.userProfile
        setHomeAsUp(true)
        startRecordVideo()

        mainView.addView(socialMediaView)

        // The progress bar is shown before login starts and hidden again if the login call throws;
        // skipped while the activity is missing or finishing.
        socialMediaView?.facebookButton?.setOnClickListener {
            if (activity != null && !activity!!.isFinishing) {
                getSocialMediaView()?.showProgressBar(true)
                try {
                    LoginManager.getInstance().logInWithReadPermissions(this, ArrayList("public_profile".split(",".toRegex()).dropLastWhile { it.isEmpty() }))
                } catch (e: Exception) {
                    getSocialMediaView()?.showProgressBar(false)
                }

            }
        }
        // Lets the login button deliver its result through this fragment's onActivityResult.
        socialMediaView?.facbookLoginButton?.setFragment(this)
        registerFacebookCallback()
        setSearchEnabled(false)

        return mainView
    }

    override fun onKeepCheckBoxClick(state: Boolean) {
        super.onKeepCheckBoxClick(state)
    }

    override fun onLinkTextClick(url: String) {
        super.onLinkTextClick(url)
    }

    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
        getRegistrationScreen()?.show(RegistrationActivity.StackEnum.SHOW_SC_MY_ACCOUNT)
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, index: Int) {
        super.onStatusScreenGenderItemModel(model, list, index)
    }

    override fun onTextChangetListner(charSequence: CharSequence?) {
        super.onTextChangetListner(charSequence)
    }

    // Copies the Facebook names into the profile and saves it; without complete data it just moves on
    private fun applyFacebookProfile(jsonObject: JSONObject?) {
        try {
            // getString throws if a key is missing, which ends the method in the empty catch with
            // nothing further done.
            val id = jsonObject?.getString("id") ?: ""
            val firstName = jsonObject?.getString("first_name") ?: ""
            val lastName = jsonObject?.getString("last_name") ?: ""
            // The names are set on the profile before the check, so a partial name is kept in
            // memory even when no save follows.
            profile?.firstName = firstName
            profile?.lastName = lastName
            // All three values must be non-empty to save; with first name "Ana" and an empty last
            // name, the else branch skips the save but still opens the account screen.
            if (profile != null && !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(id)) {
                profileStore.updateProfile(profile!!, id, firstName, lastName, object : ProfileSaveCallback {
                    override fun onStatusChanged(status: Boolean?) {
                        // The status value is not examined, so the account screen opens whether
                        // the save reports true, false or null.
                        activity?.runOnUiThread {
                            getSocialMediaView()?.showProgressBar(false)
                            getRegistrationScreen()?.show(RegistrationActivity.StackEnum.SHOW_SC_MY_ACCOUNT)
                        }
                    }
                })
            } else {
                socialMediaView?.showProgressBar(false)
                getRegistrationScreen()?.show(RegistrationActivity.StackEnum.SHOW_SC_MY_ACCOUNT)
            }
        } catch (e: Exception) {}
    }

}
