package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.AdditionalProfileField
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.utils.SocioCategories
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

/**
 * Relationship-status step of the sign-up: keeps the status list across configuration changes,
 * tells the screen whether anything is selected and stores the selection in the profile.
 */
class ProfileStatusViewModel : ViewModel(), RegistrationDelegate {

    private var items: ArrayList<SociosListItem>? = null
    private var keepChecked = 0
    private var callbackRef: WeakReference<KeyboardHost>? = null
    private var registrationRef: WeakReference<RegistrationActivity>? = null
    private var profile: Profile? = null

    fun attachActivity(activity: Activity?) {
        // The list is built only once, so selections survive a re-attach after a configuration
        // change.
        if (items == null) {
            items = SocioCategories.getStatusOptions()
        }
        // A host that is not a RegistrationActivity leaves the reference and profile null, so
        // back, skip and continue do nothing.
        registrationRef = (activity as? RegistrationActivity)?.let { WeakReference(it) }
        // The profile is read again on every attach.
        profile = registrationRef?.get()?.getUserProfile()
    }

    fun setCallback(callback: WeakReference<KeyboardHost>) {
        callbackRef = callback
    }

    fun getItems(): ArrayList<SociosListItem> {
        return items ?: SocioCategories.getStatusOptions().also { items = it }
    }

    // The status screen reports a tap here once the row's selection has changed.
    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) {
        // Here isEditable acts as the selected flag. The keyboard is shown while any row is
        // selected.
        callbackRef?.get()?.setKeyboardVisible(list.any { it.isEditable })
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        // Stored as 1 or 0 because privateStatus is an Int.
        keepChecked = if (isChecked) 1 else 0
    }

    override fun onBackBtnClick() {
        registrationRef?.get()?.onBackPressed()
    }

    override fun onSkipButtonClicked() {
        // Skipping keeps the status private and saves no selection.
        profile?.privateStatus = 1
        registrationRef?.get()?.setUSerProfile(profile)
        registrationRef?.get()?.show(RegistrationActivity.StackEnum.SHOW_DESCRIPTION_SCREEN)
    }

    override fun onContinueButtonClicked() {
        // Each selected row is stored as a field whose type is its index in the list.
        val fields = ArrayList<AdditionalProfileField>()
        getItems().forEachIndexed { index, item ->
            if (item.isEditable) {
                // The type is the row's index, so the order of the status list must stay fixed.
                fields.add(AdditionalProfileField().apply { type = index })
            }
        }
        // The result of saveAdditionalProfileFields is joined with commas into businessStatusIds.
        profile?.businessStatusIds =
            AppUtils.joinWithCommas(ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(fields))
        profile?.privateStatus = keepChecked
        // The profile is handed back before the next screen is shown.
        registrationRef?.get()?.setUSerProfile(profile)
        registrationRef?.get()?.show(RegistrationActivity.StackEnum.SHOW_DESCRIPTION_SCREEN)
    }
}
