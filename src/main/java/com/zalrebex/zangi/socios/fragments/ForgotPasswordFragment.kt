/*
 * Collects a nickname on a forgot-password screen, asks the socios service for a password reset,
 * and on success moves the registration flow to the verification-code screen. onCreateView builds
 * the SCForgotPasswordEmailScreen once, makes this fragment its delegate and the delegate of both
 * text fields, and hides the email field and the skip button. The continue button checks
 * connectivity and the nickname length before it calls requestPasswordReset. That method's
 * callback shows a progress dialog. It then either stores the nickname and the returned email on
 * the RegistrationNavigator and shows the verification screen, or turns the server error message
 * into a dialog.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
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
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCForgotPasswordEmailScreen
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import java.lang.ref.WeakReference

class ForgotPasswordFragment : SCBaseFragment(), ZTextFieldListener, RegistrationDelegate {

    /**
     * Assigned once in onCreateView, falling back to the application context when getContext() is
     * null, and used for the screen constructor and the toasts.
     */
    private var context: Context? = null
    private var TAG: String? = ForgotPasswordFragment::class.java.canonicalName
    private lateinit var scForgotPasswordEmailScreen: SCForgotPasswordEmailScreen
    /**
     * Holds the trimmed nickname from the last continue click that passed validation.
     */
    private var nickName: String = ""
    /**
     * Passed unchanged as the email argument of requestPasswordReset; nothing in this class
     * assigns it.
     */
    private var email: String = ""

    /**
     * Returns null while the activity is absent or finishing, so callers chain with ?. and skip
     * navigation. Otherwise the activity is cast to RegistrationActivity, and that cast throws if
     * a different activity hosts the fragment.
     */
    fun getRegistrationActivity(): RegistrationNavigator? {
        var activity: Activity? = activity
        return if (activity == null || activity.isFinishing) null else activity as RegistrationActivity
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
        hideKeyboard()
    }

    override fun onSkipButtonClicked() {
        hideKeyboard()
    }

    /**
     * Runs its steps in order: connectivity, then the keyboard, then the length check, then the
     * request. When offline it only shows a toast. A short name shows the sc_short_name toast and
     * sends nothing.
     */
    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
        if (isNetworkConnected()) {
            hideKeyboard()
            if (!isValidUserName(scForgotPasswordEmailScreen.userNameField.text.toString())) {
                BaseScreen.showCustomToast(context, context?.getString(R.string.sc_short_name))
                return
            }

            // The nickname is stored trimmed and sent to the service.
            nickName = scForgotPasswordEmailScreen.userNameField.text.toString().trim()
            requestPasswordReset(nickName, email)


        } else {
            BaseScreen.showCustomToastRes(context, R.string.not_connected)
        }
    }

    override fun onZTextFieldTextChanged(text: CharSequence?, count: Int, start: Int, before: Int) { }

    /**
     * Returns true for every key.
     */
    override fun onZTextFieldKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val navigationBarHeight = BaseScreen.getConfigurationService().getNavigationBarHeight()
        val screenWidth = BaseScreen.getConfigurationService().getScreenWidth()

        setHomeAsUp(true)

        // The guard builds the screen only on the first call; later calls reuse the existing
        // screen and return mainView without adding it again.
        if (!::scForgotPasswordEmailScreen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            context = getContext() ?: MainApplication.getMainContext()


            scForgotPasswordEmailScreen = SCForgotPasswordEmailScreen(context!!)
            scForgotPasswordEmailScreen.frame = Frame(0f, 0f, screenWidth, navigationBarHeight)
            // Weak references let the screen call back into this fragment without holding it
            // alive.
            scForgotPasswordEmailScreen.delegate = WeakReference(this)

            scForgotPasswordEmailScreen.userNameField.zDelegate = WeakReference(this)
            scForgotPasswordEmailScreen.userEmail.zDelegate = WeakReference(this)
            scForgotPasswordEmailScreen.userEmail.visibility = View.GONE
            scForgotPasswordEmailScreen.skipButton.visibility = View.GONE

            scForgotPasswordEmailScreen.contentView.setOnClickListener(View.OnClickListener {
                hideKeyboard()
            })
            activity?.getWindow()?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
            mainView.addView(scForgotPasswordEmailScreen)
        }

        return mainView
    }

    /**
     * Checks connectivity again; when offline it shows an alert dialog rather than the toast used
     * by onContinueButtonClicked.
     */
    fun requestPasswordReset(nikeName: String, email: String) {
        if (!isNetworkConnected()) {
            showAlertDialog(R.string.not_connected)
            return
        }

        scForgotPasswordEmailScreen.showProgressBar(true)

        BaseScreen.getSociosService().requestForgotPassword(nikeName, email, object : ResultCallback {

            override fun getResult(): Any? {

                // Reading resources throws IllegalStateException when the fragment is detached,
                // and NotFoundException when the string is missing. Both cases fall back to an
                // empty message, so the dialog can still show.
                val progressMessage =
                        try {
                            resources.getString(R.string.progress_text_set_verify)
                        } catch (ex: IllegalStateException) {
                            Logger.error("TAG", ex.message)
                            ""
                        } catch (nf: Resources.NotFoundException) {
                            Logger.error("TAG", nf.message)
                            ""
                        }
                // The progress dialog is shown only for an activity that exists and is not
                // finishing.
                var activity: Activity? = activity
                if (activity != null && !activity.isFinishing()) {
                    ProgressDialogHelper.showProgress(activity, "", progressMessage, true)
                }
                return null
            }

            override fun handleResult(result: ServiceResult<*>?): Any? {
                // The dialog is dismissed first on every outcome, including a null result.
                ProgressDialogHelper.dismissProgressDialog()
                if (result != null) {
                    if (result.isOk()) {

                        scForgotPasswordEmailScreen.showProgressBar(false)

                        // The flag, email and nickname are set on the navigator before show is
                        // called, so they are in place when the verification screen opens.
                        getRegistrationActivity()?.setIsForgotPasswordScreen(true)
                        // The body is cast to SignInResponse. A null email falls back to the
                        // nickname: nickname "abcdef1" with no email stores "abcdef1" as
                        // userEmail.
                        getRegistrationActivity()?.userEmail = (result.body as SignInResponse).email ?: nikeName
                        getRegistrationActivity()?.nickName = nikeName
                        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_VERIFICATION_CODE_SCREEN)

                    } else {
                        scForgotPasswordEmailScreen.showProgressBar(false)

                        // Only these three messages produce a dialog; any other message only hides
                        // the progress bar.
                        when (result.message) {
                            "USER_DOES_NOT_EXIST" -> {
                                DialogUtils.showMessageDialog(activity, R.string.sc_user_does_not_exist, true)
                            }
                            "CUSTOMER_DOES_NOT_EXIST" -> {
                                showAlertDialog(R.string.not_connected_server_error)
                            }
                            "INTERNAL_ERROR" -> {
                                DialogUtils.showMessageDialog(activity, R.string.sc_internal_error, true)
                            }
                        }
                    }
                } else {
                    // A null result is handled like the server-error case.
                    scForgotPasswordEmailScreen.showProgressBar(false)
                    showAlertDialog(R.string.not_connected_server_error)
                }

                return null
            }
        })
    }

    override fun onKeepCheckBoxClick(isCheck: Boolean) {
        super.onKeepCheckBoxClick(isCheck)
    }

    /**
     * Null or empty fails; otherwise the name needs at least 6 characters, so "abcde" fails and
     * "abcdef" passes.
     */
    private fun isValidUserName(nn: String?): Boolean {
        return !(TextUtils.isEmpty(nn) || nn!!.length < 6)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super.onTextChangetListner(s)
    }

    override fun onLinkTextClick(url: String) {
        super.onLinkTextClick(url)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super.getOpenedItemViewType(model)
    }

    override fun collectionViewItemClick(row: Int, view: ZCollectionView<SociosListItem>?, data: SociosListItem?) {
        super.collectionViewItemClick(row, view, data)
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) {
        super.onStatusScreenGenderItemModel(model, list, position)
    }

    override fun onBackBtnClick() {
        super.onBackBtnClick()
    }

    /**
     * Does nothing unless userNameField has focus. It then needs an attached activity with a
     * focused view, because both are dereferenced with !!.
     */
    override fun hideKeyboard() {
        if (scForgotPasswordEmailScreen.userNameField.isFocused) {
            val imm: InputMethodManager = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
