/*
 * Shows the password step of login and checks the entered password before passing it to the
 * presenter for sign-in. Arguments read in onCreate pick the login type, and onCreateView builds
 * an EnterPasswordScreenUI from it and wires the toolbar, fields and buttons. The continue button,
 * the keyboard Done action and the forgot-password paths all go through validatePassword or
 * forgotPassword, which in turn call the RegisterScreenListener set through setPresenter.
 * startRecordVideo clears two saved profile strings and runs before each path that leaves this
 * screen.
 */
package com.zalrebex.zangi.screens.register

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ui.EnterPasswordScreenUI
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.UIUtils

class EnterPasswordFragment : BaseCallScreenFragment() {
    /**
     * Receives loginByPassword and forgotButtonClickInPasswordScreen; until setPresenter is called
     * these calls are skipped through the safe call.
     */
    private var presenter: RegisterScreenListener? = null
    /**
     * Phone when the argument under screenKey equals 1, Email for any other number, and null when
     * the fragment has no arguments.
     */
    private var loginType: LoginActivity.LoginScreenType? = null
    private var passwordEditText: EditText? = null
    private var continueButton: TextView? = null
    private var forgotPasswordView: View? = null
    private var changeNumberView: TextView? = null
    private var screenUI: EnterPasswordScreenUI? = null
    private var fadeAnimation: Animation? = null

    private val screenKey = "SCREENENUM"

    private val passwordTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            // Six characters is the threshold: "abcde" leaves the button disabled, "abcdef"
            // enables it.
            continueButton?.isEnabled = s.length >= 6
        }
    }

    private val editorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(view: TextView, id: Int, event: KeyEvent?): Boolean {
            // Only IME_ACTION_DONE is consumed; returning false for other actions leaves them to
            // the default handling.
            var handled = false
            when (id) {
                EditorInfo.IME_ACTION_DONE -> {
                    handleEditorAction(view.id)
                    handled = true
                }
            }
            return handled
        }
    }

    private val cancelClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Saved registration values are cleared before going back, so a later visit starts
            // without them.
            startRecordVideo()
            hideKeyboard(screenUI?.passwordEditText)
            activity?.onBackPressed()
        }
    }

    /**
     * The checks run in order and the first failing one shows its message and stops, so an offline
     * user sees the not-connected alert even with an empty password. The length check can still be
     * reached through the Done key, because that path skips the button's six-character gate: "abc"
     * passes the earlier checks and opens the try-again dialog.
     */
    private fun validatePassword(password: String) {
        // Set on every attempt, before any check runs, including attempts that fail.
        ContactsManager.setContactFlag(true)
        if (!isNetworkConnected()) {
            showAlertDialog(R.string.not_connected)
        } else if (password.isEmpty()) {
            showAlertDialog(R.string.please_enter_your_password)
        } else if (!AppUtils.isUnreservedChars(password)) {
            showToastResAlt(R.string.space_in_password)
        } else if (password.length < 6) {
            // The forgot button of the dialog leads to the same flow as the forgot-password view;
            // try again reopens the keyboard on the field.
            val negativeListener = DialogInterface.OnClickListener { _, _ ->
                forgotPassword()
            }

            val positiveListener = DialogInterface.OnClickListener { _, _ -> showKeyboard(passwordEditText) }

            val activity = activity

            // The dialog is shown only while the host activity is attached and not finishing.
            if (activity != null && !activity.isFinishing) {
                DialogUtils.showTwoButtonDialog(
                    activity,
                    R.string.invalid_passweord,
                    R.string.password_not_correct,
                    R.string.button_try_again,
                    R.string.forgot_pass_btn,
                    positiveListener,
                    negativeListener,
                    false
                )
            }
        } else {
            hideKeyboard(passwordEditText)
            // Only input that passes every check above reaches the presenter.
            presenter?.loginByPassword(password)
        }
    }

    private fun forgotPassword() {
        startRecordVideo()
        hideKeyboard(screenUI?.passwordEditText)
        presenter?.forgotButtonClickInPasswordScreen()
    }

    /**
     * Null while detached or finishing; otherwise the host is cast to LoginActivity, so this
     * fragment must be hosted there.
     */
    private val loginActivity: LoginActivity?
        get() {
            val activity = activity
            return if (activity != null && !activity.isFinishing) {
                activity as LoginActivity
            } else null
        }

    private fun handleEditorAction(viewId: Int) {
        // Only the password field's Done action triggers validation.
        if (viewId == R.id.password_edit_text) {
            val text = passwordEditText?.text.toString()
            validatePassword(text)
        }
    }

    // Clears the stored registration object and the timer value
    fun startRecordVideo() {
        ZangiEngine.getInstance().profileService.setString("REGISTRATION_OBJACT", null, true)
        ZangiEngine.getInstance().profileService.setString("KILL_TIMER_TIME", null, true)
    }

    /**
     * Reloads the title, hint and button text from resources so they follow the new configuration,
     * such as a locale change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val activity = loginActivity
        activity?.setTitle(R.string.title_enter_password)
        passwordEditText?.hint = getString(R.string.enter_your_password)
        continueButton?.text = getString(R.string.continue_txt)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (arguments != null) {
            loginType = if (arguments!!.getInt(screenKey) == 1) LoginActivity.LoginScreenType.Phone else LoginActivity.LoginScreenType.Email
        } else {
            // loginType is left unset here
            LoginActivity.LoginScreenType.Email
        }
        // loginType is set before super.onCreate, so it is ready when onCreateView runs.
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.info(TAG, "onCreateView")
        val isRtl = LayoutDirectionManager.isRtl()
        // Falls back to the application context when the fragment has none.
        screenUI = if (context != null) EnterPasswordScreenUI(context!!, isRtl, loginType) else EnterPasswordScreenUI(MainApplication.getMainContext()!!, isRtl, loginType)
        val activity = activity as AppCompatActivity
        screenUI!!.toolBar?.title = getString(R.string.title_enter_password)
        activity?.setSupportActionBar(screenUI!!.toolBar)
        activity?.supportActionBar?.setDisplayShowHomeEnabled(true)
        activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity?.supportActionBar?.setHomeAsUpIndicator(androidx.core.content.ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_arrow_back_blue))
        setHasOptionsMenu(true)
        // Fades the continue button in from 20% to full opacity over 250 ms, with an accelerating
        // curve; it is started further down.
        fadeAnimation = AlphaAnimation(0.2f, 1.0f)
        fadeAnimation!!.duration = 250
        fadeAnimation?.interpolator = AccelerateInterpolator()
        fadeAnimation?.repeatMode = Animation.REVERSE
        passwordEditText = screenUI!!.passwordEditText
        UIUtils.setRtlTextDirection(passwordEditText)
        UIUtils.setRtlTextAlignment(passwordEditText)
        passwordEditText?.setOnEditorActionListener(editorActionListener)
        continueButton = screenUI!!.continueBtn
        changeNumberView = screenUI!!.changeNumber
        // Phone shows the change-number label; Email and null both show change-email.
        if (loginType == LoginActivity.LoginScreenType.Phone) {
            changeNumberView?.text = if (context != null && context!!.resources != null) context!!.resources.getString(R.string.change_number) else ""
        } else {
            changeNumberView?.text = if (context != null && context!!.resources != null) context!!.resources.getString(R.string.change_email) else ""
        }

        changeNumberView?.setOnClickListener(cancelClickListener)
        // The continue button is tinted with the main color when enabled and its 50% transparent
        // variant when disabled.
        UIUtils.setViewEnabledTint(continueButton, MainApplication.getMainContext(), R.color.app_main_color, R.color.app_main_color_transparent_50)

        // The password starts hidden; the checkbox below switches visibility with its checked
        // state.
        UIUtils.setPasswordVisibility(passwordEditText, false)
        val showPasswordCheckBox = screenUI!!.showPasswordCheckBox
        showPasswordCheckBox?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                UIUtils.setPasswordVisibility(passwordEditText, isChecked)
            }
        })
        passwordEditText?.addTextChangedListener(passwordTextWatcher)
        forgotPasswordView = screenUI!!.forgotPassword
        continueButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                validatePassword(passwordEditText?.text.toString())
            }
        })
        continueButton?.startAnimation(fadeAnimation!!)
        forgotPasswordView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                forgotPassword()
            }
        })
        // The screen UI itself is returned as the fragment's root view.
        return screenUI!!
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the keyboard reopens when returning to this screen.
        showKeyboard(passwordEditText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (screenUI != null) {
            screenUI!!.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // Only when no login type was given, each layout pass moves the screen down by
                    // heightView.
                    if (loginType == null && screenUI != null) {
                        screenUI!!.y = screenUI!!.heightView!!.toFloat()
                    }
                }
            })
        }
    }

    fun setPresenter(presenter: RegisterScreenListener) {
        this.presenter = presenter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Used as the log tag in onCreateView.
         */
        val TAG: String? = EnterPasswordFragment::class.java.canonicalName
    }
}
