/*
 * Shows the concierge-services registration screen inside the fragment's main view, and acts as
 * that screen's RegistrationDelegate. The screen is built and attached only on the first
 * onCreateView. Later calls reuse it and only repeat the toolbar and recording setup. Most
 * delegate callbacks just forward to SCBaseFragment. Continue is the one with its own behaviour:
 * it opens SocialSearchFragment flagged as coming from concierge services and then finishes the
 * hosting activity.
 */
package com.zalrebex.zangi.socios.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCConciergeServicesScreen
import java.lang.ref.WeakReference
import java.util.ArrayList

public class SCConciergeServicesFragment : SCBaseFragment(), RegistrationDelegate {

    companion object {
        var TAG: String = "SCConciergeServicesFragment"
            private set
    }

    private var screen: SCConciergeServicesScreen? = null

    init {
        activity?.window?.setSoftInputMode(16)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Only the first call runs super.onCreateView, builds the screen and adds it to the main
        // view. Later calls skip straight to the shared setup below, so the screen is never added
        // twice.
        if (screen == null) {
            super.onCreateView(inflater, container, savedInstanceState)

            // Falls back to the application context when the fragment has no context yet.
            screen = SCConciergeServicesScreen(if (context == null) MainApplication.getMainContext() else context!!)
            val height = BaseCallScreenFragment.getConfigurationService().getNavigationBarHeight()
            val width = BaseCallScreenFragment.getConfigurationService().getScreenWidth()
            // Sized to the full screen width, with a height taken from the configuration service's
            // navigation-bar height.
            screen!!.frame = Frame(0f, 0f, width, height)
            // Held weakly so the screen's reference does not keep this fragment from being
            // garbage-collected.
            screen!!.delegate = WeakReference(this)
            val view = getMainView()
            view.addView(screen)
        }
        // These run on every onCreateView, including when the existing screen is reused.
        setHomeAsUp(true)
        startRecordVideo()
        return getMainView()
    }

    override fun onBackBtnClick() {
        super.onBackBtnClick()
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
    }

    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()

        val data = Bundle()
        data.putBoolean("conciergeServices", true)
        // The Bundle flag tells SocialSearchFragment it was opened from this screen.
        BaseCallScreenFragment.getNavigationManager().openScreen(SocialSearchFragment::class.java, data)
        // The activity is finished only after openScreen has been called, so the search screen
        // replaces this flow rather than sitting on top of it.
        activity?.finish()
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        super.onKeepCheckBoxClick(isChecked)
    }

    override fun onLinkTextClick(linkStr: String) {
        super.onLinkTextClick(linkStr)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar Up button behaves like Back, but the item is still passed to super and
        // super's result is returned.
        if (item?.itemId == android.R.id.home) {
            activity?.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, r: ArrayList<SociosListItem>, index: Int) {
        super.onStatusScreenGenderItemModel(model, r, index)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super.onTextChangetListner(s)
    }

    override fun collectionViewItemClick(index: Int, collectionView: ZCollectionView<SociosListItem>?, model: SociosListItem?) {
        super.collectionViewItemClick(index, collectionView, model)
    }

    override fun getOpenedItemViewType(itemModel: SociosListItem): ItemViewType {
        return super.getOpenedItemViewType(itemModel)
    }
}
