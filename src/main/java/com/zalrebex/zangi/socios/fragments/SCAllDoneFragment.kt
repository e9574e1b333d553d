/*
 * Final registration step that uploads the collected profile and then moves registration on.
 * onCreateView adds a SCAllDoneScreen to mainView and hides the registration toolbar and back
 * icon. It also subscribes to NotificationCenter connectivity events, and onDestroy removes those
 * subscriptions. On continue, ProfileSerializer builds the profile JSON, which is sent through the
 * Socios service only when the network check passes. The service callback shows a progress dialog
 * in getResult and dismisses it in handleResult, which either advances to HTTP_REGISTRATION_OK or
 * shows a dialog matching the server's error message.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCAllDoneScreen
import com.zalrebex.zangi.socios.utils.ProfileSerializer
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import java.lang.ref.WeakReference

class SCAllDoneFragment : SearchToolbarFragment(), RegistrationDelegate {

    /**
     * Holds the last serialized profile; it stays empty until onContinueButtonClicked sets it.
     */
    private var profileValue = ""

    /**
     * The safe cast yields null when the host is not a RegistrationActivity or the fragment is
     * detached, so every registrationScreen?. call below is then skipped.
     */
    val registrationScreen: RegistrationNavigator?
        get() = activity as? RegistrationActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The screen is built with the application context rather than the hosting activity.
        val screen = SCAllDoneScreen(MainApplication.getMainContext())
        // A WeakReference lets the screen call back into this fragment without holding it
        // strongly.
        screen.delegate = WeakReference(this)
        val settings = BaseCallScreenFragment.getSettings()
        val height = settings.navigationBarHeight
        val width = settings.screenWidth
        // The frame starts at 0,0, spans the full screenWidth and takes navigationBarHeight,
        // converted to Float, as its height.
        screen.frame = Frame(0.0f, 0.0f, width, height.toFloat())
        screen.delegate = WeakReference(this)
        registrationScreen?.setToolbarVisibility(false)
        registrationScreen?.setBackIconVisibility(false)
        setHomeAsUp(true)
        setSearchEnabled(false)
        startRecordVideo()
        // mainView is the container the super call set up; it receives the screen and is returned
        // as the fragment's view.
        mainView.addView(screen)
        setSearchEnabled(false)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
        observeInternetConnection()
        return mainView
    }

    /**
     * The connected event is handled by a callback that ignores it. The failed event returns early
     * when the activity is gone or finishing; otherwise it dismisses any progress dialog, such as
     * the upload one, and shows the not-connected alert.
     */
    private fun observeInternetConnection() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.INTERNET_CONECTED, NoOpInternetCallback)
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.INTERNET_CONECTION_FAILED) {
            if (activity == null || activity!!.isFinishing) {
                return@addObserver
            }
            Logger.info("internet1", "INTERNET_CONECTION_FAILED")
            ProgressDialogHelper.dismissProgressDialog()
            showAlertDialog(R.string.not_connected)
        }
    }

    /**
     * Removes this fragment from every notification id, balancing the observers added in
     * observeInternetConnection.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserverFromAll(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Back is forwarded only when hosted by MainActivity; under RegistrationActivity the press
     * does nothing here.
     */
    override fun onBackBtnClick() {
        if (activity is MainActivity) {
            activity?.onBackPressed()
        }
    }

    /**
     * A single stateless function object that accepts any payload and does nothing.
     */
    private object NoOpInternetCallback : (Any?) -> Unit {
        override operator fun invoke(p1: Any?) {
        }
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        super.onKeepCheckBoxClick(isChecked)
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
    }

    override fun collectionViewItemClick(index: Int, collectionView: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        super.collectionViewItemClick(index, collectionView, item)
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, data: ArrayList<SociosListItem>, index: Int) {
        super.onStatusScreenGenderItemModel(model, data, index)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super.getOpenedItemViewType(model)
    }

    /**
     * The profile is serialized even when offline, so profileValue always reflects the latest
     * attempt; without a connection the same not-connected alert is shown and nothing is sent.
     */
    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
        profileValue = ProfileSerializer.buildProfileJson(true)
        if (isNetworkConnected()) {
            sendSociosProfile(profileValue)
        } else {
            showAlertDialog(R.string.not_connected)
        }
    }

    /**
     * Both callback methods return null. getResult only shows the progress dialog, and
     * handleResult dismisses it and decides the outcome.
     */
    fun sendSociosProfile(profileData: String) {
        val socioService = BaseCallScreenFragment.getSociosService()
        socioService.requestSetSociosProfie(profileData, object : ResultCallback {
            override fun getResult(): Any? {
                // Falls back to an empty progress text when the string can't be read, for example
                // when the fragment is no longer attached and resources throws
                // IllegalStateException.
                var progressText = ""
                try {
                    progressText = resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                }
                // The dialog is shown only while the activity exists and is not finishing.
                if (activity != null && !activity!!.isFinishing) {
                    ProgressDialogHelper.showProgressDialog(activity, "", progressText, true, true)
                }
                return null
            }

            override fun handleResult(result: ServiceResult<*>?): Any? {
                // Dismissed first, so the dialog closes on every outcome, including a null result.
                ProgressDialogHelper.dismissProgressDialog()
                if (result != null) {
                    if (result.isOk) {
                        Logger.info("allDone", "  ----------------------true")
                        // On success, the navigator is told to continue and the
                        // HTTP_REGISTRATION_OK step is shown.
                        registrationScreen?.isOpenAppOrNextRegistrationScreen(true)
                        registrationScreen?.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
                    } else {
                        // Three known codes show their raw code text in a dialog, and
                        // INTERNAL_ERROR shows a localized string. Any other message matches no
                        // branch, so no dialog appears and the screen stays as it is.
                        when (result.message) {
                            "PROFILE_UPDATE_ERROR_ELASTIC" -> DialogUtils.showMessageTextDialog(activity, "PROFILE_UPDATE_ERROR_ELASTIC", true)
                            "EMPTY_REQUEST" -> DialogUtils.showMessageTextDialog(activity, "EMPTY_REQUEST", true)
                            "PROFILE_UPDATE_ERROR_DB" -> DialogUtils.showMessageTextDialog(activity, "PROFILE_UPDATE_ERROR_DB", true)
                            "INTERNAL_ERROR" -> {
                                DialogUtils.showMessageDialog(activity, R.string.sc_internal_error, true)
                            }
                        }
                    }
                } else {
                    // A null result is treated as a server or connection failure.
                    showAlertDialog(R.string.not_connected_server_error)
                }
                return null
            }
        })
    }

    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
    }

    override fun onLinkTextClick(link: String) {
        super.onLinkTextClick(link)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super.onTextChangetListner(s)
    }

}
