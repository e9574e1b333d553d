/*
 * Runs the registration step that collects an email address: it builds an SCEmailScreen, listens
 * to its text field and buttons, and sends the address to the socios service. Each text change
 * stores the typed text in email and enables continue once the text reaches six characters;
 * continue then sends that stored value. The service callback's getResult shows a progress dialog
 * that handleResult dismisses. handleResult then either moves the registration activity to the
 * verification-code screen or shows an error dialog.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCEmailScreen
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import java.lang.ref.WeakReference
import java.util.regex.Matcher

class SCEmailFragment : SCBaseFragment(), RegistrationDelegate, ZTextFieldListener {

    /**
     * Built in onCreateView and read by nearly every other method, so none of them may run before
     * the view exists; a lateinit read before that throws.
     */
    private lateinit var emailScreen: SCEmailScreen
    /**
     * Last text reported by onZTextFieldTextChanged; continue sends this value rather than reading
     * the field again.
     */
    private var email = ""

    /**
     * Acts only while the email field has focus, and hides the keyboard through the window token
     * of the activity's focused view.
     */
    override fun hideKeyboard() {
        if (this.emailScreen.emailTextField.isFocused) {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
        }
    }


    /**
     * Null once the fragment is detached, and the safe calls that use it then skip navigation; a
     * host activity of another type throws ClassCastException.
     */
    fun getRegistrationActivity(): RegistrationNavigator? = activity as RegistrationActivity?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val screenWidth: Float = (BaseScreen.getConfigurationService().getScreenWidth()).toFloat()
        val screenHeight: Float = (BaseScreen.getConfigurationService().getNavigationBarHeight()).toFloat()
        emailScreen = SCEmailScreen(MainApplication.getMainContext())
        emailScreen.frame = Frame(0f, 0f, screenWidth, screenHeight)
        // The screen and text field hold this fragment only through WeakReferences, so they do not
        // keep it alive.
        emailScreen.delegate = WeakReference(this)
        emailScreen.emailTextField.zDelegate = WeakReference(this)
        getRegistrationActivity()?.setToolbarVisibility(false)
        getRegistrationActivity()?.setBackIconVisibility(false)
        setHomeAsUp(true)
        startRecordVideo()
        mainView.addView(emailScreen)
        this.activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
        return mainView
    }


    /**
     * Turns the screen's progress bar on before validating; an invalid address turns it off again
     * and shows the not-valid alert without calling the service.
     */
    fun requestEmailSetup(email: String) {
        emailScreen.showProgressBar(true)
        if (isEmailValid(email)) {
            BaseScreen.getSociosService().requestScEmailSetup(email, getRegistrationActivity()?.countryIso,
                    object : ResultCallback {
                        // The dialog from getResult is dismissed first in every case; a null
                        // result is shown as a failure to reach the server.
                        override fun handleResult(result: ServiceResult<*>?): Any? {
                            ProgressDialogHelper.dismissProgressDialog()
                            if (result != null) {
                                if (result.isOk) {
                                    // Only this OK message advances: the email is stored on the
                                    // registration activity and the verification-code screen is
                                    // shown.
                                    if (result.message == "EMAIL_EXCEPTED") {
                                        getRegistrationActivity()?.userEmail = email
                                        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_VERIFICATION_CODE_SCREEN)
                                        emailScreen.showProgressBar(false)
                                    }
                                } else {
                                    // Both listed failure messages show the same invalid-address
                                    // dialog; any other failure message falls through to return
                                    // null with no dialog.
                                    when (result.message) {
                                        "COUNTRY_DOES_NOT_EXIST" -> {
                                            DialogUtils.showMessageDialog(activity, R.string.sc_invalide_email_addres, true)
                                            emailScreen.showProgressBar(false)
                                            return null
                                        }
                                        "INTERNAL_ERROR" -> {
                                            DialogUtils.showMessageDialog(activity, R.string.sc_invalide_email_addres, true)
                                            emailScreen.showProgressBar(false)
                                            return null
                                        }
                                    }
                                }
                            } else {
                                showAlertDialog(R.string.not_connected_server_error)
                                emailScreen.showProgressBar(false)
                            }
                            return null
                        }

                        override fun getResult(): Any? {
                            // Fragment.getResources throws IllegalStateException when the fragment
                            // is not attached; the dialog message then stays empty instead of the
                            // exception escaping the callback.
                            var progressDialogMessage: String = ""
                            try {
                                progressDialogMessage = resources.getString(R.string.progress_text_set_verify)
                            } catch (e: IllegalStateException) {
                                Logger.error("TAG", e.message)
                            } catch (e: Resources.NotFoundException) {
                                Logger.error("TAG", e.message)
                            }
                            // The progress dialog is shown only into an existing activity that is
                            // not finishing.
                            if (activity != null && getActivity()?.isFinishing != true) {
                                ProgressDialogHelper.showProgress(getActivity(), "", progressDialogMessage, true)
                            }
                            return null
                        }
                    })
        } else {
            DialogUtils.showMessageResDialog(activity, R.string.alert_email_title, R.string.alert_message_when_email_not_valid, false)
            emailScreen.showProgressBar(false)
        }
    }

    /**
     * Matcher.find succeeds if any part of the text matches AppConstants.emailPattern, so the
     * pattern's own anchors decide whether the whole string must match.
     */
    fun isEmailValid(emailStr: String): Boolean {
        val matcher: Matcher = AppConstants.emailPattern.matcher(emailStr);
        return matcher.find();
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
        hideKeyboard()
    }

    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    /**
     * Sends the value stored by the last text change; without a network connection only a toast
     * appears and no request is made.
     */
    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        hideKeyboard()
        if (isNetworkConnected()) {
            requestEmailSetup(email)
        } else {
            showToastResAlt(R.string.not_connected)
        }
    }

    /**
     * Skipping goes straight to the verification-code screen with no email request and no
     * userEmail stored.
     */
    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        hideKeyboard()
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_VERIFICATION_CODE_SCREEN)
    }

    /**
     * These overrides only forward to RegistrationDelegate's default implementations.
     */
    override fun onLinkTextClick(link: String) {
        super<RegistrationDelegate>.onLinkTextClick(link)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(s)
    }

    override fun collectionViewItemClick(position: Int, collectionView: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        super<RegistrationDelegate>.collectionViewItemClick(position, collectionView, item)
    }

    override fun onStatusScreenGenderItemModel(item: SociosListItem, list: ArrayList<SociosListItem>, position: Int) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(item, list, position)
    }

    override fun getOpenedItemViewType(item: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(item)
    }

    override fun onKeepCheckBoxClick(checked: Boolean) {
        super<RegistrationDelegate>.onKeepCheckBoxClick(checked)
    }

    override fun onZTextFieldTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        emailScreen.continueButton.isEnabled = s?.length!! >= 6
        email = s.toString()
    }

    override fun onZTextFieldKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }
}
