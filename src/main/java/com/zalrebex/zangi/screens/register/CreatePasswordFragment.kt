/*
 * Collects and checks a new account password during registration, then hands it to the
 * registration flow. onCreateView builds the screen, caches its fields and wires listeners; the
 * shared text watcher keeps the continue button disabled until both fields hold at least 6
 * characters. Both the continue button and the keyboard "done" action on the confirm field go
 * through validateAndSave, which stores the password on the RegistrationNavigator and chooses the
 * next stack. Every navigator call depends on registrationActivity, which is only set in
 * onCreateView, so those calls are valid only after the view has been created.
 */
package com.zalrebex.zangi.screens.register

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ui.CreatePasswordScreenUI
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.UIUtils

class CreatePasswordFragment : BaseCallScreenFragment() {

    private var titleView: TextView? = null
    private var passwordEditText: EditText? = null
    private var confirmPasswordEditText: EditText? = null
    private var continueButton: TextView? = null
    private var createPasswordUi: CreatePasswordScreenUI? = null
    private var registrationActivity: RegistrationActivity? = null
    private val tag = CreatePasswordFragment::class.java.canonicalName

    /**
     * Looks up the stored info for the saved phone number, adding the prefix from
     * PhoneUtils.getArmenianZipCode() only when the user has no display name. If nothing is found,
     * or its status is 0, the title reads "set password"; any other status makes it "change
     * password".
     */
    private fun updateTitle() {
        val zip = PhoneUtils.getArmenianZipCode()
        val phone = BaseCallScreenFragment.getSettings().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
        val item = if (UserProfileHelper.hasDisplayName()) {
            MainApplication.getStorageService()?.getInfo(phone)
        } else {
            MainApplication.getStorageService()?.getInfo(zip + phone)
        }
        if (item == null || item.status == 0) {
            titleView?.setText(R.string.my_account_set_password_title)
        } else {
            titleView?.setText(R.string.my_account_change_password_title)
        }
    }

    /**
     * Shared by both fields, so editing either one re-checks both lengths. For example, "secret1"
     * against "secre" (5 characters) keeps the button disabled.
     */
    private val passwordTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {}

        override fun onTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {}

        override fun afterTextChanged(text: Editable) {
            // The watcher is attached only after these fields are assigned in onCreateView, so a
            // null here means a text change arrived outside that lifecycle.
            val password = passwordEditText ?: throw NullPointerException()
            val passwordText = password.text.toString()
            val confirmPassword = confirmPasswordEditText ?: throw NullPointerException()
            val confirmPasswordText = confirmPassword.text.toString()
            val continueBtn = continueButton ?: throw NullPointerException()
            continueBtn.isEnabled = passwordText.length >= 6 && confirmPasswordText.length >= 6
        }
    }

    /**
     * Returning true consumes NEXT and DONE even when the source view is not the one its handler
     * expects; the handler then does nothing. Any other action returns false, so the default
     * behaviour runs.
     */
    private val editorActionListener = TextView.OnEditorActionListener { v, actionId, _ ->
        when (actionId) {
            EditorInfo.IME_ACTION_NEXT -> {
                handlePasswordEditorAction(v.id)
                true
            }
            EditorInfo.IME_ACTION_DONE -> {
                handleConfirmEditorAction(v.id)
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Acts only when DONE comes from the confirm field, and then runs the same validation as the
     * continue button.
     */
    private fun handleConfirmEditorAction(id: Int) {
        when(id) {
            R.id.password_confirm_edit_text -> {
                val password = passwordEditText ?: throw NullPointerException()
                val confirmPassword = confirmPasswordEditText ?: throw NullPointerException()
                validateAndSave(password.text.toString(), confirmPassword.text.toString())
            }
        }
    }

    /**
     * NEXT from the password field moves the keyboard focus to the confirm field.
     */
    private fun handlePasswordEditorAction(id: Int) {
        when(id) {
            R.id.password_edit_text -> {
                showKeyboard(confirmPasswordEditText)
            }
        }
    }

    /**
     * registrationActivity is a RegistrationActivity used through its RegistrationNavigator role.
     * Calling this before onCreateView, or after a null activity cast, throws.
     */
    fun getRegistrationNavigator(): RegistrationNavigator = registrationActivity ?: throw NullPointerException()

    /**
     * Re-applies the toolbar title, hints and button text from resources, so the existing views
     * show text for the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getRegistrationNavigator().setTitle(R.string.title_create_password)
        passwordEditText?.hint = getString(R.string.enter_your_password)
        confirmPasswordEditText?.hint = getString(R.string.confirm_password_text_fild)
        continueButton?.text = getString(R.string.continue_txt)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger.info(tag, "onCreateView")
        // Falls back to the application context when the fragment has no context yet.
        val view = if (context != null) {
            CreatePasswordScreenUI(context ?: throw NullPointerException())
        } else {
            CreatePasswordScreenUI(MainApplication.getMainContext() ?: throw NullPointerException())
        }
        createPasswordUi = view

        // A host activity of any other type makes this cast throw, and a null host makes the next
        // navigator call throw.
        registrationActivity = activity as RegistrationActivity?
        getRegistrationNavigator().setTitle(R.string.title_create_password)
        getRegistrationNavigator().setToolbarVisibility(true)
        getRegistrationNavigator().setBackIconVisibility(true)
        titleView = view.titleText
        updateTitle()

        passwordEditText = view.passwordEditText
        confirmPasswordEditText = view.confirmPassword
        UIUtils.setRtlTextDirection(passwordEditText)
        UIUtils.setRtlTextDirection(confirmPasswordEditText)
        UIUtils.setRtlTextAlignment(passwordEditText)
        UIUtils.setRtlTextAlignment(confirmPasswordEditText)
        // Both fields start masked.
        UIUtils.setPasswordVisibility(passwordEditText, false)
        UIUtils.setPasswordVisibility(confirmPasswordEditText, false)

        passwordEditText?.setOnEditorActionListener(editorActionListener)
        confirmPasswordEditText?.setOnEditorActionListener(editorActionListener)

        continueButton = view.continueBtn
        // The two colours tint the button for its enabled and disabled states, which the text
        // watcher toggles.
        UIUtils.setViewEnabledTint(continueButton, registrationActivity, R.color.app_main_color, R.color.app_main_color_transparent_50)

        // The screen stage is reset only while the host activity is still alive.
        if (registrationActivity != null && registrationActivity?.isFinishing == false) {
            registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.ScreenStage.NONE)
        }

        continueButton?.setOnClickListener {
            val password = passwordEditText?.text.toString()
            val confirmPassword = confirmPasswordEditText?.text.toString()
            validateAndSave(password, confirmPassword)
        }

        // Stops view creation if the layout did not supply a password field, before any watchers
        // are attached.
        passwordEditText ?: throw NullPointerException()
        passwordEditText?.addTextChangedListener(passwordTextWatcher)
        confirmPasswordEditText?.addTextChangedListener(passwordTextWatcher)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Each resume puts the keyboard on the password field.
        showKeyboard(passwordEditText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // After every layout pass the screen's y is forced back to 60dp.
        createPasswordUi?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            createPasswordUi?.y = dpToPxFloat(60.0f)
        }
    }

    /**
     * The checks run in a fixed order and only the first failure is shown. For example, "abc12"
     * fails the length check with password_not_correct before any match check, and a matching "my
     * pass1" reaches the character check and gets space_in_password. The contact flag is set
     * before any check, so it is set even when validation fails.
     */
    private fun validateAndSave(password: String, confirmPassword: String){
        ContactsManager.setContactFlag(true)
        if(!isNetworkConnected()){
            showAlertDialog(R.string.not_connected)
        } else if (password.isEmpty()) {
            showToastResAlt(R.string.please_enter_password)
        } else if (password.length < 6) {
            showToastResAlt(R.string.password_not_correct)
        } else  if (confirmPassword.isEmpty()) {
            showToastResAlt(R.string.confirm_password)
        } else if (password != confirmPassword) {
            showToastResAlt(R.string.password_do_not_match)
        } else if (!AppUtils.isUnreservedChars(password)) {
            showToastResAlt(R.string.space_in_password)
        } else {
            // On success the password is stored and flagged as generated.
            val navigator = getRegistrationNavigator()
            navigator.setPassword(password)
            navigator.setIsGeneratedPassword(true)

            // In the forgot-password flow the flag is cleared, and the user goes to REGISTER_USER
            // when new or PIN_CODE otherwise; outside that flow the user goes to SET_PASSWORD.
            if (navigator.getIsForgetPassword()) {
                navigator.setIsForgetPassword(false)
                val isNewUser = navigator.isNewUser()
                navigator.show(if (isNewUser) RegistrationActivity.StackEnum.REGISTER_USER else RegistrationActivity.StackEnum.PIN_CODE)
            } else {
                navigator.show(RegistrationActivity.StackEnum.SET_PASSWORD)
            }

        }
    }
}
