/*
 * Final step of the registration flow: the user can go back to the social media screen or skip and
 * send the profile to the server. Skipping sets gender to -1 on the activity's profile, builds
 * profile JSON and, when the network is up, calls requestSetProfile. Its callback shows a progress
 * dialog in getResult and dismisses it in handleResult. On success it stores the display name,
 * reloads the contact cache and moves the registration activity to its finished state; on failure
 * it shows a dialog chosen by the server message.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCRegistrationFinishView
import com.zalrebex.zangi.socios.utils.ProfileSerializer
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import java.lang.ref.WeakReference

class SCRegistrationFinishFragment : SearchToolbarFragment(), RegistrationDelegate {
    private val tag: String = SCRegistrationFinishFragment::class.java.canonicalName


    /**
     * A null activity yields null, so navigation calls are skipped while detached; a host that is
     * not a RegistrationActivity fails the cast.
     */
    val registrationActivity: RegistrationNavigator?
        get() = activity as RegistrationActivity?


    override fun goBack() {
        super.goBack()
    }

    override fun collectionViewItemClick(position: Int, view: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        super.collectionViewItemClick(position, view, item)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super.getOpenedItemViewType(model)
    }

    /**
     * Back and continue both lead to the social media screen, while continue runs the base
     * handling first.
     */
    override fun onBackBtnClick() {
        registrationActivity?.show(RegistrationActivity.StackEnum.SHOW_SCSOCIAL_MEDIA_SCREEN)
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
    }

    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
        registrationActivity?.show(RegistrationActivity.StackEnum.SHOW_SCSOCIAL_MEDIA_SCREEN)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = SCRegistrationFinishView(MainApplication.getMainContext())
        rootView.delegate = WeakReference(this)

        val height = BaseScreen.getConfigurationService().getNavigationBarHeight()
        val width = BaseScreen.getConfigurationService().getScreenWidth()
        rootView.frame = Frame(0f, 0f, width, height)



        rootView.delegate = WeakReference(this)

        // Both the toolbar and back icon are hidden, leaving this view's own buttons for
        // navigation.
        registrationActivity?.setToolbarVisibility(false)
        registrationActivity?.setBackIconVisibility(false)
        setHomeAsUp(false)
        setSearchEnabled(false)
        startRecordVideo()

        mainView.addView(rootView)
        activity?.window?.setSoftInputMode(15)
        setSearchEnabled(false)
        return mainView
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        super.onKeepCheckBoxClick(isChecked)
    }

    override fun onLinkTextClick(url: String) {
        super.onLinkTextClick(url)
    }

    /**
     * Gender -1 is written to the activity's profile before the JSON is built, so the request
     * reflects the skip. Offline, only an alert is shown and nothing is sent.
     */
    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
        val userProfile = registrationActivity?.userProfile
        userProfile?.gender = -1
        registrationActivity?.setUSerProfile(userProfile)
        val json = ProfileSerializer.buildProfileJson(true)
        Logger.info("tomasss", json)
        if (isNetworkConnected()) {
            requestSetProfile(json)
        } else {
            showAlertDialog(R.string.not_connected)
        }
    }


    override fun onStatusScreenGenderItemModel(model: SociosListItem, dataSource: ArrayList<SociosListItem>, position: Int) {
        super.onStatusScreenGenderItemModel(model, dataSource, position)
    }

    override fun onTextChangetListner(c: CharSequence?) {
        super.onTextChangetListner(c)
    }


    /**
     * A failed result shows a dialog only for the four known messages; any other message shows
     * nothing. A null result counts as a server error.
     */
    fun requestSetProfile(json: String?) {
        val sociosService = BaseScreen.getSociosService()
        sociosService.requestSetSociosProfie(json, object: ResultCallback {

            override fun handleResult(result: ServiceResult<*>?): Any? {
                ProgressDialogHelper.dismissProgressDialog()
                if (result?.isOk == true) {
                    val zangiEngine = ZangiEngine.getInstance()
                    // On success the username is saved in the profile service before the contact
                    // cache reloads and the activity moves to the open-app or next-screen state.
                    zangiEngine.profileService.setString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", UserProfileHelper.getUsername(), true)
                    ContactCache.reload()
                    registrationActivity?.isOpenAppOrNextRegistrationScreen(true)
                    registrationActivity?.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)

                } else if (result != null ) {
                    when (result.getMessage()) {
                        "PROFILE_UPDATE_ERROR_DB" -> DialogUtils.showMessageTextDialog(activity, "PROFILE_UPDATE_ERROR_DB", true)
                        "PROFILE_UPDATE_ERROR_ELASTIC" -> DialogUtils.showMessageTextDialog(activity, "PROFILE_UPDATE_ERROR_ELASTIC", true)
                        "EMPTY_REQUEST" -> DialogUtils.showMessageTextDialog(activity, "EMPTY_REQUEST", true)
                        "INTERNAL_ERROR" -> DialogUtils.showMessageDialog(activity, R.string.sc_internal_error, true)
                    }
                } else {
                    showAlertDialog(R.string.not_connected_server_error)
                }

                return null
            }

            // Fragment resources throw IllegalStateException when the fragment is detached, so the
            // progress text falls back to empty rather than failing. The dialog is shown only
            // while an activity exists and is not finishing.
            override fun getResult(): Any? {
                var text: String
                try {
                    text = resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                    text = ""
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                    text = ""
                }
                if (activity != null) {
                    if (!activity!!.isFinishing()) {
                        ProgressDialogHelper.showProgressDialog(activity, "", text, true, true)

                    }
                }
                return null
            }

        })
    }

}
