/*
 * Collects a free-text profile description and a keep flag during registration, then stores them
 * on the registration activity's profile and moves the activity to the visibility step. The screen
 * is built once in onCreateView, and the fragment registers itself through weak references as the
 * delegate of both the screen and its text field. Text edits toggle the continue button and the
 * checkbox. Continue and skip both write into userProfile, push it back with setUSerProfile and
 * then call show. userProfile is read from the activity once at creation; if it is null, every
 * write to it is skipped by the safe calls.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCDescriptionScreen
import java.lang.ref.WeakReference

class SCDescriptionFragment : SCBaseFragment(), RegistrationDelegate, ZTextFieldListener {
    private lateinit var screen: SCDescriptionScreen
    private var userProfile: Profile? = null

    /**
     * Acts only while the description field has focus; the window token comes from the activity's
     * currently focused view.
     */
    override fun hideKeyboard() {
        if (screen.descriptionField.isFocused()) {
            val imm = activity!!
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity!!.getCurrentFocus()!!.windowToken, 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The screen is created only on the first call. Later calls return mainView with the
        // existing screen still attached, so its text and checkbox state are kept.
        if (!::screen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            screen = SCDescriptionScreen(MainApplication.getMainContext())
            screen.delegate = WeakReference(this)
            getRegistrationActivity()?.setToolbarVisibility(false)
            getRegistrationActivity()?.setBackIconVisibility(false)
            val text = screen.descriptionField.getText()
            // Starts with continue disabled when the field is empty; a null text leaves the
            // button's default state.
            if (text != null && text.length == 0) {
                screen.continueButton.setEnabled(false)
            }
            // The continue, skip and checkbox handlers below all write into the profile held in
            // this field.
            userProfile = getRegistrationActivity()?.userProfile
            val height = BaseCallScreenFragment.getSettings()!!.navigationBarHeight.toFloat()
            val width = BaseCallScreenFragment.getSettings()!!.screenWidth.toFloat()
            // The frame's width is the screen width and its height is the navigation bar height.
            screen.frame = (
                Frame(
                    0f, 0f,
                    width,
                    height
                )
            )
            screen.delegate = WeakReference(this)
            screen.descriptionField.zDelegate = WeakReference(this)

            setHomeAsUp(true)
            startRecordVideo()

            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
            mainView.addView(screen)
            setSearchEnabled(false)
        }
        return mainView
    }

    /**
     * The callback's arguments are ignored and the field is read directly. Any non-empty text
     * enables continue and makes the checkbox clickable; empty or null text disables both.
     */
    override fun onZTextFieldTextChanged(text: CharSequence?, start: Int, before: Int, after: Int) {
        val descriptionText = screen.descriptionField.getText()
        val textNotEmpty = descriptionText != null && descriptionText.length > 0

        screen.requestLayout()

        screen.continueButton.setEnabled(textNotEmpty)
        screen.keepView.checkBox.setClickable(textNotEmpty)
    }

    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        hideKeyboard()

        // The checkbox maps to privateDescription as checked = 1, unchecked = 0, the same mapping
        // onKeepCheckBoxClick uses. The saved value therefore follows the checkbox state at the
        // moment of the click.
        if (screen.keepView.checkBox.isChecked()) {
            userProfile?.privateDescription = 1
        } else {
            userProfile?.privateDescription = 0
        }
        userProfile?.description = screen.descriptionField.getText().toString()

        // The profile is pushed back before navigating, so the next step sees the new description.
        getRegistrationActivity()?.setUSerProfile(userProfile)
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_VISIBLITY)
    }

    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        hideKeyboard()

        // Skipping clears the description and forces privateDescription to 1, whatever the
        // checkbox shows.
        userProfile?.description = ""
        userProfile?.privateDescription = 1
        getRegistrationActivity()?.setUSerProfile(userProfile)
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_VISIBLITY)
    }

    override fun onBackBtnClick() {
        // Back is forwarded only when the host is a MainActivity; under any other host this does
        // nothing.
        if (activity is MainActivity) {
            activity?.onBackPressed()
        }
    }

    fun getRegistrationActivity(): RegistrationNavigator? {
        // Returns null when the fragment is detached. A non-null activity that is not a
        // RegistrationActivity makes the cast throw ClassCastException.
        return activity as RegistrationActivity?
    }

    /**
     * Mirrors each checkbox toggle into the profile at once, so the value is set even before
     * continue is pressed.
     */
    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        if (isChecked) {
            userProfile?.privateDescription = 1
        } else {
            userProfile?.privateDescription = 0
        }
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
        hideKeyboard()
    }
}
