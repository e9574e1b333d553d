/*
 * Registration step where the user enters the reference code they were given, or skips it so one
 * is assigned. onCreateView builds the reference view, sets this fragment as its weakly held
 * delegate, and adds it to mainView. It fills the field from the saved code and reloads it
 * whenever an update-reference notification arrives. Both continue and skip lead to
 * sendReferenceCode. It saves the code under the SC_INVITE_REFERENCE_CODE config key, sends it
 * through the socios service, and on success tells the registration activity to start the engine.
 * The saved code is read back by loadReferenceCode, so it persists across screen recreation.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import unnamed.SCReferenceView
import java.lang.ref.WeakReference

class ReferenceFragment : SCBaseFragment(), RegistrationDelegate, ZTextFieldListener {
    /**
     * Set in onCreateView; any method here that touches it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sc: SCReferenceView

    /**
     * Mirrors the saved config value; empty means no code has been saved.
     */
    private var referenceCode = ""

    /**
     * Null while detached; a host that is not a RegistrationActivity makes this cast throw.
     */
    fun getRegistrationScreen(): RegistrationNavigator? = activity as RegistrationActivity?

    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val statusBarHeight = BaseScreen.getConfigurationService().navigationBarHeight
        val screanWidth = BaseScreen.getConfigurationService().screenWidth
        sc = SCReferenceView(MainApplication.getMainContext())
        // The view is sized to the full screen width, and its height comes from the configuration
        // service's navigationBarHeight.
        sc.frame = Frame(0f, 0f, screanWidth.toFloat(), statusBarHeight.toFloat())
        // Held through WeakReference so the view and text field do not keep the fragment alive.
        sc.delegate = WeakReference(this)
        sc.codeTextField.zDelegate = WeakReference(this)
        getRegistrationScreen()?.setToolbarVisibility(false)
        getRegistrationScreen()?.setBackIconVisibility(false)
        setHomeAsUp(false)
        startRecordVideo()
        val scrollView = mainView
        scrollView.addView(sc)

        // Loads once now, then again on each UPDATE_REFERENCE_SCREEN notification; onDestroy
        // removes the observer.
        loadReferenceCode()
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_REFERENCE_SCREEN) {
            loadReferenceCode()
        }
        activity?.window?.setSoftInputMode(15)
        return mainView
    }

    override fun hideKeyboard() {
        // Does nothing unless the code field has focus.
        if (sc.codeTextField.isFocused) {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
        }
    }

    override fun onKeepCheckBoxClick(tf: Boolean) {
        super.onKeepCheckBoxClick(tf)
    }

    override fun onTextChangetListner(text: CharSequence?) {
        super.onTextChangetListner(text)
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
        hideKeyboard()
    }

    override fun onLinkTextClick(url: String) {
        super.onLinkTextClick(url)
    }


    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
        hideKeyboard()
        // A blank or whitespace-only field shows a toast and sends nothing; otherwise the
        // untrimmed text is sent.
        if (sc.codeTextField.text?.trim()?.isEmpty() == true) {
            Toast.makeText(context, getString(R.string.sc_please_fill_in_your_referenced_by_code_text), Toast.LENGTH_SHORT).show()
            return
        }
        sendReferenceCode(sc.codeTextField.text.toString())
    }

    override fun onZTextFieldTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun onZTextFieldKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserverFromAll(this)
    }

    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
        hideKeyboard()
        // Confirming clears the saved code and sends an empty code; cancelling only closes the
        // dialog through DismissOnClickListener.
        val dlistener = DialogInterface.OnClickListener { _, _ ->
            Engine.getInstance().configurationService.setString("SC_INVITE_REFERENCE_CODE", "")
            sendReferenceCode("")
        }
        // The dialog is shown only while the activity is attached and not finishing.
        if (activity != null && !activity!!.isFinishing) {
            DialogUtils.showTextTwoButtonDialog(activity, R.string.app_name, "If you have not received a reference code it will be assigned to you by Acme ? This can NOT be changed afterward", R.string.ok, R.string.cancel, dlistener, DismissOnClickListener, true)
        }
    }

    fun loadReferenceCode() {
        // The empty default means a missing key behaves the same as no saved code.
        referenceCode = Engine.getInstance().configurationService.getString("SC_INVITE_REFERENCE_CODE", "")
        // A saved code locks the field and shows that code; with none saved, the field stays
        // editable and keeps its text.
        if (!TextUtils.isEmpty(referenceCode)) {
            sc.codeTextField?.isEnabled = false
            sc.codeTextField?.isClickable = false
            sc.codeTextField.setText(referenceCode)
        }
    }

    /**
     * The code is stored before the request is sent, so it stays saved if the server cannot be
     * reached or cannot check it; a code the server rejects is cleared again.
     */
    fun sendReferenceCode(code: String) {
        // Returns before the progress bar is shown or anything is saved, so an offline attempt
        // changes nothing stored.
        if (!isNetworkConnected()) {
            showAlertDialog(R.string.not_connected)
            return
        }
        // Every branch of handleResult hides this inline progress bar again.
        sc.showProgressBar(true)
        Engine.getInstance().configurationService.setString("SC_INVITE_REFERENCE_CODE", code)
        BaseScreen.getSociosService().requestScSetUserReference(code, object : ResultCallback {
            override fun getResult(): Any? {
                var message = ""
                try {
                    message = resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                }
                // Skips the progress dialog when the activity is gone or finishing; the message is
                // empty if the resource lookup threw.
                if (activity != null && !activity!!.isFinishing) {
                    ProgressDialogHelper.showProgress(activity, "", message, true)
                }
                return null
            }

            override fun handleResult(result: ServiceResult<*>?): Any? {
                // Dismissed first, so the progress dialog closes on every outcome, including a
                // null result.
                ProgressDialogHelper.dismissProgressDialog()
                if (result != null) {
                    if (result.isOk) {
                        sc.showProgressBar(false)
                        // Only a successful result moves registration forward; the saved code is
                        // kept.
                        getRegistrationScreen()?.startEngineAndShoeProgress()
                    } else {
                        sc.showProgressBar(false)
                        // Example: "SPONSOR_NOT_FOUND" or any unlisted message clears the saved
                        // code, while "API_ERROR" and "INTERNAL_ERROR" keep it.
                        if (result.message != "API_ERROR" && result.message != "INTERNAL_ERROR") {
                            Engine.getInstance().configurationService.setString("SC_INVITE_REFERENCE_CODE", "")
                        }
                        // There is no else branch, so an unlisted failure message clears the code
                        // without showing any dialog.
                        when (result.message) {
                            "USER_REFERENCE_EXIST" -> {
                                DialogUtils.showMessageDialog(activity, R.string.sc_user_reference_exist, true)
                            }
                            "EMAIL_DOES_NOT_EXIST" -> {
                                DialogUtils.showMessageDialog(activity, R.string.sc_email_does_not_exist, true)
                            }
                            "API_ERROR" -> {
                                DialogUtils.showMessageDialog(activity, R.string.sc_reference_api_error, true)
                            }
                            "SPONSOR_NOT_FOUND" -> {
                                DialogUtils.showMessageDialog(activity, R.string.sc_sponsor_not_found, true)
                            }
                            "INTERNAL_ERROR" -> {
                                // no dialog for internal errors
                            }
                        }
                    }
                } else {
                    //Call to server error
                    sc.showProgressBar(false)
                    // The code saved before the request stays stored.
                    showAlertDialog(R.string.not_connected_server_error)
                }
                return null
            }
        })
    }

    /**
     * These overrides only forward to SCBaseFragment.
     */
    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType = super.getOpenedItemViewType(model)

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) = super.onStatusScreenGenderItemModel(model, list, position)

    override fun collectionViewItemClick(row: Int, collectionView: ZCollectionView<SociosListItem>?, item: SociosListItem?): Unit = super.collectionViewItemClick(row, collectionView, item)

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
