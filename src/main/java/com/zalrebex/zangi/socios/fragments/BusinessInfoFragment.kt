/*
 * Runs a registration step that reads a job title and one or more company names from an
 * SCBusinessScreen and saves them into the shared registration profile. onCreateView builds the
 * screen once and registers this fragment as the delegate of the screen and its two fixed text
 * fields. Every text change or item click calls hasRequiredInput again, which enables or disables
 * the continue button. On continue, collectProfileData writes the trimmed title and a comma-joined
 * list of company names into the profile, the keep checkbox sets privateWhatIsBusines, and the
 * activity moves on to the business income step.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCBusinessScreen
import com.zalrebex.zangi.socios.screens.ViewClickListener
import java.lang.ref.WeakReference

class BusinessInfoFragment : SCBaseFragment(), RegistrationDelegate, ZTextFieldListener, ViewClickListener {

    private lateinit var sc: SCBusinessScreen
    private var profile: Profile? = null
    private var expertise: String? = null
    /**
     * Reused on every collectProfileData call, so it is cleared at the start of each collection.
     */
    private val companyNames = StringBuilder()

    /**
     * Returns true when the job title, the main company field or any added company field holds
     * text after trimming; a field with only spaces counts as empty.
     */
    private fun hasRequiredInput(): Boolean {
        var hasAny = false
        // Company fields added later have no delegate yet, so this fragment is attached to them here
        sc.companies.forEach { item ->
            val zTextField = item?.zTextField
            if (item?.zTextField?.zDelegate == null && zTextField != null) {
                zTextField.zDelegate = WeakReference(this)

            }
        }
        sc.run {
            hasAny = if (jobTitleField.text != null && jobTitleField.text!!.trim().isNotEmpty()) true
            else companyNameField.text != null && companyNameField.text!!.trim().isNotEmpty()
        }

        // Stops at the first added company field with text and skips the fixed fields' result.
        sc.companies.forEach { item -> val field = item?.zTextField; if (field != null && field.text != null && !field.text.trim().isEmpty()) return true }

        return hasAny
    }

    /**
     * Hides the soft keyboard only when one of this screen's fields has focus, using the window
     * token of the activity's current focus.
     */
    override fun hideKeyboard() {
        if (!(sc.jobTitleField.isFocused) && !(sc.companyNameField.isFocused)) {
            sc.companies.forEach { item ->
                if (item?.zTextField?.isFocused == true) {
                    val imm = activity!!.getSystemService(
                            Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
                    return
                }
            }


        } else {
            val imm = activity!!.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
        }
    }

    /**
     * Example: company field "Acme " plus an added field "Beta" builds "Acme,Beta,", which is
     * stored as "Acme,Beta". When no company field has text, profile.companyName keeps its
     * previous value.
     */
    fun collectProfileData() {
        if (sc.run { companyNameField.text != null && jobTitleField.text!!.trim().isNotEmpty() })
            expertise = sc.jobTitleField.text?.trim().toString()

        // Without this reset, pressing continue twice would append the same names again.
        companyNames.setLength(0)
        if (sc.run { companyNameField.text != null && companyNameField.text!!.trim().isNotEmpty() }) {
            companyNames.run {
                append(sc.companyNameField.text?.trim())
                append(",")
            }
        }
        sc.companies.forEach { item ->
            if (item != null && item.run { val field = zTextField; field != null && field.text != null && field.text.trim().isNotEmpty() }) {
                companyNames.apply {
                    append(item.zTextField?.text?.trim())
                    append(",")
                }
            }
        }

        // Inside run, a bare expertise would mean the profile's own property, so the fragment's
        // value is qualified; a null or earlier value is copied as it stands.
        profile?.run {
            expertise = this@BusinessInfoFragment.expertise
        }

        // Drop the trailing comma
        if (companyNames.isNotEmpty() && companyNames.endsWith(",")) {
            profile?.run {
                companyName = companyNames.substring(0, companyNames.length - 1)
            }
        }
    }

    /**
     * Is null when the fragment has no host activity.
     */
    val registrationActivity: RegistrationNavigator?
        get() = activity as RegistrationActivity?

    override fun onItemClick(view: View) {
        sc.continueButton.isEnabled = hasRequiredInput()
    }

    override fun onItemLongClick(view: View) {
        sc.continueButton.isEnabled = hasRequiredInput()
    }

    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
        hideKeyboard()
    }

    /**
     * The fields are read only after the keyboard is hidden, and the profile is handed to the
     * activity before it navigates.
     */
    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        hideKeyboard()
        collectProfileData()
        if (sc.keepView.checkBox?.isChecked!!) {
            profile?.privateWhatIsBusines = 1
        } else {
            profile?.privateWhatIsBusines = 0
        }
        registrationActivity?.setUSerProfile(profile)
        registrationActivity?.show(RegistrationActivity.StackEnum.SHOW_SC_BUSINESS_INCOME)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Later calls reuse the screen already built and only return mainView again.
        if (!::sc.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            sc = SCBusinessScreen(MainApplication.getMainContext())
            sc.businessDelegate = WeakReference(this)
            profile = registrationActivity?.userProfile
            sc.delegate = WeakReference(this)
            sc.jobTitleField.zDelegate = WeakReference(this)
            sc.companyNameField.zDelegate = WeakReference(this)
            // Sets the starting state, so continue is disabled until something is typed.
            sc.continueButton.isEnabled = hasRequiredInput()
            val navigationBarHeight = BaseScreen.getConfigurationService().navigationBarHeight
            val screenWidth = BaseScreen.getConfigurationService().screenWidth
            sc.frame = Frame(0f, 0f, screenWidth, navigationBarHeight)

            registrationActivity?.setToolbarVisibility(false)
            registrationActivity?.setBackIconVisibility(false)
            sc.titleDescriptionLabel.visibility = View.VISIBLE

            setHomeAsUp(true)
            sc.delegate = WeakReference(this)
            setSearchEnabled(false)
            startRecordVideo()
            mainView.addView(sc)
        }
        return mainView
    }

    /**
     * Maps checked to 1 and unchecked to 0, the same mapping used on continue.
     */
    override fun onKeepCheckBoxClick(checked: Boolean) {
        if (checked) {
            profile?.privateWhatIsBusines = 1
        } else {
            profile?.privateWhatIsBusines = 0
        }
    }

    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        hideKeyboard()
        // Skipping sets the flag to 1 and does not read any field.
        profile?.privateWhatIsBusines = 1
        registrationActivity?.setUSerProfile(profile)
        registrationActivity?.show(RegistrationActivity.StackEnum.SHOW_SC_BUSINESS_INCOME)
    }

    override fun onZTextFieldTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        val showContinueButton = hasRequiredInput()
        sc.continueButton.isEnabled = showContinueButton
        // The keep checkbox accepts taps only while continue is enabled.
        sc.keepView.checkBox.isClickable = showContinueButton
    }
}
