/*
 * Shows a selectable item list for a status step of registration, where the items and the screen's
 * item events are owned by a ProfileStatusViewModel. onCreateView builds a new screen on every
 * call, and onActivityCreated then wires the view model to it. That order matters, because
 * onActivityCreated assigns delegate and dataSource on hobbiesScreen and would fail if the screen
 * were not yet initialised. The fragment hands itself to the view model as a weak callback, and
 * through setKeyboardVisible it receives the flag that gates the continue button and the checkbox.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import java.lang.ref.WeakReference

class SCHobbiesFragment2 : SCBaseFragment(),
    RegistrationDelegate, KeyboardHost {

    lateinit var hobbiesScreen: SCHobbiesScreen

    private lateinit var viewModel: ProfileStatusViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ViewModelProviders.of(this) scopes the model to this fragment, so the same instance,
        // with its items, is returned across view recreation.
        viewModel = ViewModelProviders.of(this).get(ProfileStatusViewModel::class.java)
        viewModel.attachActivity(activity)

        viewModel.setCallback(WeakReference(this))
        // Item events go to the view model rather than to the fragment, and the screen holds only
        // a weak reference to it.
        hobbiesScreen.delegate = WeakReference(viewModel)
        hobbiesScreen.dataSource = viewModel.getItems()

        // The initial state is enabled only if some item is already checked in the view model's
        // items.
        val selected =
            SCHobbiesScreen.containsCheckedItem(viewModel.getItems())
        hobbiesScreen.continueButton.setEnabled(selected)
        hobbiesScreen.keepView.checkBox.setClickable(selected)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // A new screen is built on every call, unlike the one-time guard in SCDescriptionFragment.
        hobbiesScreen = SCHobbiesScreen(MainApplication.getMainContext(), true, false, true)
        val height = BaseCallScreenFragment.getSettings()!!.navigationBarHeight.toFloat()
        val width = BaseCallScreenFragment.getSettings()!!.screenWidth.toFloat()
        hobbiesScreen.frame = (
            Frame(
                0f, 0f,
                width,
                height
            )
        )

        getRegistrationActivity()?.setToolbarVisibility(false)
        getRegistrationActivity()?.setBackIconVisibility(false)

        setHomeAsUp(true)
        setSearchEnabled(false)
        startRecordVideo()

        hobbiesScreen.setTitleText(resources.getString(R.string.sc_status_title))
        hobbiesScreen.setTitleDescriptionText(resources.getString(R.string.sc_status_title_description))

        mainView.addView(hobbiesScreen)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
        return mainView
    }

    /**
     * The flag passed in directly sets both the continue button's enabled state and the checkbox's
     * clickability.
     */
    override fun setKeyboardVisible(visible: Boolean) {
        hobbiesScreen.continueButton.setEnabled(visible)
        hobbiesScreen.keepView.checkBox.setClickable(visible)
    }

    fun getRegistrationActivity(): RegistrationActivity? {
        return activity as RegistrationActivity?
    }

    override fun hideKeyboard() {
        // Hides the keyboard when the search field is focused or the screen reports its keypad
        // open; searchText may be null.
        if (searchText?.isFocused == true || hobbiesScreen.isKeypadOpened) {
            val imm = activity!!
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity!!.getCurrentFocus()!!.windowToken, 0)
        }
    }

    override fun onBackBtnClick() {
        super<RegistrationDelegate>.onBackBtnClick()
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
        hideKeyboard()
    }

    companion object {
        /**
         * getTag returns this fixed string.
         */
        private var tag: String = "SCStatusFragment"
        fun getTag(): String {
            return tag
        }
    }
}
