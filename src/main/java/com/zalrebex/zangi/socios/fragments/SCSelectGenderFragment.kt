/*
 * Registration step where the user picks a gender image and can mark the choice as private. The
 * fragment reads the user profile from the hosting RegistrationActivity and pre-checks the saved
 * gender. It then records later image clicks in the `gender` field. Continue copies that field and
 * the keep checkbox into the profile, hands the profile back and moves to the introduction step.
 * Skip stores gender -1 with the private flag set to 1. Unlike the other fragments here, the
 * screen is rebuilt on every onCreateView.
 */
package com.zalrebex.zangi.socios.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationHost
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZImageItemView
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.ImageItemListener
import com.zalrebex.zangi.socios.screens.SCSelectGenderScreen
import java.lang.ref.WeakReference
import java.util.ArrayList

public class SCSelectGenderFragment : SCBaseFragment(), RegistrationDelegate, ImageItemListener {

    private var screen: SCSelectGenderScreen? = null
    private var gender: Int = 0
    private var profile: Profile? = null

    /**
     * The cast throws if the activity is some other type; while detached this is null.
     */
    public val registrationActivity: RegistrationHost?
        get() = activity as RegistrationActivity?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // No null guard: each call creates a new screen and adds it to the main view.
        super.onCreateView(inflater, container, savedInstanceState)
        profile = registrationActivity?.getUserProfile()
        val height = BaseCallScreenFragment.getConfigurationService().getNavigationBarHeight()
        val width = BaseCallScreenFragment.getConfigurationService().getScreenWidth()
        screen = SCSelectGenderScreen(MainApplication.getMainContext())
        // Continue starts disabled.
        screen!!.continueButton.setEnabled(false)
        screen!!.frame = Frame(0f, 0f, width, height)
        screen!!.delegate = WeakReference(this)
        screen!!.selectGenderDelegate = WeakReference(this)

        // Hides the host's toolbar and back icon for this step.
        if (registrationActivity != null) {
            registrationActivity!!.setToolbarVisibility(false)
            registrationActivity!!.setBackIconVisibility(false)
        }
        setHomeAsUp(true)
        updateGender(profile)
        startRecordVideo()
        val view = getMainView()
        view.addView(screen)
        activity?.window?.setSoftInputMode(2)
        return getMainView()
    }

    fun updateGender(profile: Profile?) {
        // Returns early for -1 or a missing profile. Otherwise the gender value is used directly
        // as an index into screen.images, so it must be a valid index. This local shadows the
        // field, which only changes in onImageItemClick.
        var gender = if (profile?.getGender() == -1) -1 else profile?.getGender()
        if (gender == -1 || gender == null) {
            return
        }
        val view = screen!!.images.get(gender)
        screen!!.checkGender(view)
    }

    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()

        profile?.setGender(gender)
        // The checkbox state at Continue time decides the private flag, overriding any value set
        // earlier by onKeepCheckBoxClick.
        if (screen!!.keepView.checkBox.isChecked()) {

            profile?.setPrivateGender(1)
        } else {
            profile?.setPrivateGender(0)
        }

        registrationActivity?.setUSerProfile(profile)
        registrationActivity?.show(RegistrationActivity.StackEnum.SHOW_SC_INTRODUCTION)
    }

    /**
     * Skipping ignores both the checkbox and the selected image.
     */
    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
        profile?.setGender(-1)
        profile?.setPrivateGender(1)
        registrationActivity?.setUSerProfile(profile)
        registrationActivity?.show(RegistrationActivity.StackEnum.SHOW_SC_INTRODUCTION)
    }

    override fun onBackBtnClick() {
        // Goes straight to the activity's back handling without calling super.
        activity?.onBackPressed()
    }

    override fun onLinkTextClick(linkStr: String) {
        super.onLinkTextClick(linkStr)
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        // Keeps the profile in sync immediately; Continue re-reads the checkbox anyway.
        profile?.setPrivateGender(if (isChecked) 1 else 0)
    }

    override fun onImageItemClick(broItem: ZImageItemView) {
        // The gender value is the enum ordinal minus one: ordinal 1 gives 0, ordinal 2 gives 1,
        // and unchecking gives -1.
        if (broItem.isChecked) {
            gender = broItem.genderType.ordinal - 1
        } else {
            gender = -1
        }
    }

    override fun collectionViewItemClick(index: Int, collectionView: ZCollectionView<SociosListItem>?, model: SociosListItem?) {
        super.collectionViewItemClick(index, collectionView, model)
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, models: ArrayList<SociosListItem>, index: Int) {
        super.onStatusScreenGenderItemModel(model, models, index)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super.onTextChangetListner(s)
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
    }

    /**
     * Gets the view that should be opened in the model
     */
    override fun getOpenedItemViewType(itemModel: SociosListItem): ItemViewType {
        return super.getOpenedItemViewType(itemModel)
    }
}
