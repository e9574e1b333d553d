/*
 * Drives the registration step where the user enters a first and last name, using an
 * SCIntroductionScreen view built in onCreateView. onCreateView must run before anything else: it
 * creates the screen, takes the profile from the hosting RegistrationActivity, fills in the fields
 * and registers this fragment as delegate through weak references. Each text change decides again
 * whether continue is allowed. Continue or skip write the names and the privacy flag into that
 * profile, hand it back to the host and move to the country step, while most other callbacks pass
 * straight to the RegistrationDelegate defaults.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.KeepCheckListener
import com.zalrebex.zangi.socios.screens.SCIntroductionScreen
import java.lang.ref.WeakReference
import java.util.ArrayList

internal class NameEntryFragment : SCBaseFragment(), RegistrationDelegate, ZTextFieldListener, KeepCheckListener {

    /**
     * Assigned only in onCreateView; hideKeyboard or updateContinueButtonState called before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var sc: SCIntroductionScreen

    /**
     * The host's profile object, changed in place; when it is null, every profile?.set call below
     * does nothing.
     */
    private var profile: Profile? = null

    override fun hideKeyboard() {
        // Returns early unless a name field has focus, so the currentFocus lookup below runs only
        // while one of those fields is focused.
        if (!sc.firstNameField.isFocused && !sc.lastNameField.isFocused) return
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val activeView = activity!!.currentFocus!!
        imm.hideSoftInputFromWindow(activeView.windowToken, 0)
    }

    fun updateContinueButtonState() {
        val fn = sc.firstNameField.text
        val ln = sc.lastNameField.text
        // Either non-empty name is enough, e.g. first "Ana" and last "" gives true, and both empty
        // gives false; the keep checkbox's clickability follows the same flag.
        val enabled = ((fn != null && fn.isNotEmpty()) || (ln != null && ln.isNotEmpty()))
        sc.continueButton.setEnabled(enabled)
        sc.keepView.checkBox.setClickable(enabled)
    }
    fun getRegistrationHost(): RegistrationNavigator? {
        // Null when the fragment has no activity; a host of another activity type makes this cast
        // throw ClassCastException.
        return activity as RegistrationActivity?
    }

    override fun collectionViewItemClick(itemIndex: Int, view: ZCollectionView<SociosListItem>?, model: SociosListItem?) {
        super<RegistrationDelegate>.collectionViewItemClick(itemIndex, view, model)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
    }

    override fun onBackBtnClick() {
        if (activity != null) activity!!.onBackPressed()
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
        hideKeyboard()
    }

    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        hideKeyboard()
        // Written again from the checkbox here so the flag matches its state at submit time: 1
        // when checked, 0 otherwise, the same mapping as onKeepCheckBoxClick.
        if (sc.keepView.checkBox.isChecked)
            profile?.setPrivateFirstNameAndLastName(1)
        else
            profile?.setPrivateFirstNameAndLastName(0)
        profile?.setFirstName(sc.firstNameField.text.toString())
        profile?.setLastName(sc.lastNameField.text.toString())
        // The updated profile goes to the host before navigation, so the country step gets the new
        // names.
        getRegistrationHost()?.setUSerProfile(profile)
        getRegistrationHost()?.show(RegistrationActivity.StackEnum.SHOW_SC_COUNTRY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Built with the application context, not the hosting activity.
        sc = SCIntroductionScreen(MainApplication.getMainContext())

        profile = getRegistrationHost()?.userProfile

        sc.delegate = WeakReference( this)
        sc.scInDelegate = WeakReference( this)
        sc.firstNameField.zDelegate = WeakReference( this)
        sc.lastNameField.zDelegate = WeakReference( this)

        // A missing name fills in as empty; the call to updateContinueButtonState that follows
        // then makes a saved name enable continue at once.
        sc.firstNameField.setText(profile?.firstName ?: "")
        sc.lastNameField.setText(profile?.lastName ?: "")
        updateContinueButtonState()
        // The screen's frame spans the full screen width and is the navigation bar height tall.
        sc.frame = Frame( 0.0f, 0.0f, getConfigurationService().screenWidth, (getConfigurationService().navigationBarHeight).toFloat())
        sc.delegate = WeakReference( this)

        getRegistrationHost()?.setToolbarVisibility(false)
        getRegistrationHost()?.setBackIconVisibility(false)
        setHomeAsUp(true)
        startRecordVideo()
        // mainView comes from SCBaseFragment and is the view returned below, now holding the
        // screen.
        mainView.addView(sc)

        setSearchEnabled(false)
        // Keeps the soft keyboard hidden when the step opens.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        return mainView
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        if (isChecked)
            profile?.setPrivateFirstNameAndLastName(1)
        else
            profile?.setPrivateFirstNameAndLastName(0)
    }

    override fun onLinkTextClick(link: String) {
        super<RegistrationDelegate>.onLinkTextClick(link)
    }

    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        hideKeyboard()
        profile?.setFirstName("")
        profile?.setLastName("")
        // Skip clears both names and marks them private (1), whatever the checkbox shows.
        profile?.setPrivateFirstNameAndLastName(1)
        getRegistrationHost()?.setUSerProfile(profile)
        getRegistrationHost()?.show(RegistrationActivity.StackEnum.SHOW_SC_COUNTRY)
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, itemModels: ArrayList<SociosListItem>, itemIndex: Int) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, itemModels, itemIndex)
    }

    override fun onTextChangetListner(text: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(text)
    }

    override fun onZTextFieldTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Each edit in either name field decides again whether continue is enabled.
        updateContinueButtonState()
    }

    override fun onZTextFieldKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returns true for every key code, whatever key it is.
        return true
    }
}
