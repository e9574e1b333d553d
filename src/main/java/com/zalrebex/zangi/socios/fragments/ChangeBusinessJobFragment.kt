/*
 * Shows a list of job levels from SocioCategories, lets the user pick one and stores the picked
 * index as the profile's business job id. onCreateView builds the list and screen once, marks the
 * saved choice and enables Continue only when an item is hovered. Item clicks clear every other
 * editable item and remember the clicked collection view. Continue or the home button then write
 * the editable index back to the profile through the activity. The home button also posts the
 * profile and page position through NotificationCenter. Search swaps the screen's data for a
 * filtered copy.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.callbacks.ContactInfoItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCChangeBusinessJobScreen
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import com.zalrebex.zangi.socios.utils.SocioCategories
import java.lang.ref.WeakReference

class ChangeBusinessJobFragment : SCBaseFragment(), RegistrationDelegate {


    //UI
    lateinit var hobbiesScreen: SCHobbiesScreen


    //DATA
    lateinit var dataSource: ArrayList<SociosListItem>
    /**
     * Read from the activity on every onCreateView; the home button reads it with !!.
     */
    private var profile: Profile? = null
    /**
     * Stays null until the first item click, and saveSelectedBusinessJob does nothing while it is
     * null.
     */
    private var collectionView: ZCollectionView<SociosListItem>? = null
    /**
     * Falls back to 0 when there is no activity or it has no position; sent back with the
     * home-button notification.
     */
    private var infoPagePosition: Int? = null

    companion object {
        private var TAG = "SCChangeBusinesJobFragment"

        fun getTag(): String {
            return ChangeBusinessJobFragment.TAG
        }

    }

    private fun loadDataSource() {
        this.dataSource = SocioCategories.getJobLevels()
    }

    /**
     * The list and screen are built only once, so a recreated view keeps the previous selection
     * state.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (!this::dataSource.isInitialized) {
            this.dataSource = ArrayList<SociosListItem>()
            this.loadDataSource()
        }

        if (!this::hobbiesScreen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            // The last argument tells the screen whether the list has more than six entries.
            this.hobbiesScreen = SCChangeBusinessJobScreen(MainApplication.context, false, (this.dataSource.size > 6))
            mainView.addView(this.hobbiesScreen)
        }

        this.profile = getBaseActivity()?.getUserProfile()
        infoPagePosition = getBaseActivity()?.getInfoPageItemPostition() ?: 0
        this.selectSavedBusinessJob()

        hobbiesScreen.dataSource = dataSource
        val height = BaseScreen.getConfigurationService().getNavigationBarHeight()
        val width = BaseScreen.getConfigurationService().getScreenWidth()
        hobbiesScreen.frame = Frame(0.0f, 0.0f, width, height)
        hobbiesScreen.delegate = WeakReference(this)
        hobbiesScreen.titleLabel.text = resources.getString(R.string.sc_business_label_text)
        updateContinueState(this.dataSource)
        hobbiesScreen.titleDescriptionLabel.setVisibility(View.VISIBLE)
        hobbiesScreen.titleDescriptionLabel.text = resources.getString(R.string.sc_business_job_title_desctiption)
        setHomeAsUp(true)
        setSearchEnabled(false)
        startRecordVideo()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)

        return mainView
    }

    /**
     * Returns null when detached, and throws ClassCastException if the host is not a
     * BaseFragmentActivity.
     */
    fun getBaseActivity(): ContactInfoItem? {
        return activity as BaseFragmentActivity?
    }

    /**
     * Matching compares the whole id string to the index as text: "3" marks dataSource[3], while a
     * string holding several ids matches no item.
     */
    fun selectSavedBusinessJob() {
        val businessIds = profile?.getBusinessJobIds()
        for (i in 0 until this.dataSource.size) {
            if (businessIds == i.toString()) {
                this.dataSource[i].isHovered = (true)
                this.dataSource[i].isEditable = (true)
            }
        }
    }

    /**
     * The collection view's list is read, not dataSource, so indexes follow whatever list that
     * view holds.
     */
    fun saveSelectedBusinessJob() {
        if (this.collectionView == null)
            return

        for (i in 0 until this.collectionView!!.dataSource.size) {
            val item = this.collectionView!!.dataSource[i]
            if (!item.isEditable)
                continue
            // Each editable item overwrites the id, so the last one wins: editable items at 2 and
            // 5 store "5".
            profile!!.setBusinessJobIds(i.toString())
        }
        getBaseActivity()?.setUSerProfile(profile)
    }

    /**
     * Continue and the keep checkbox are always enabled or disabled together.
     */
    fun setContinueEnabled(value: Boolean) {
        hobbiesScreen.continueButton.isEnabled = (value)
        hobbiesScreen.keepView.checkBox.isClickable = (value)
    }

    override fun collectionViewItemClick(index: Int, collectionView: ZCollectionView<SociosListItem>?, model: SociosListItem?) {
        if (index < 0 && index > collectionView?.dataSource!!.size)
            return
        var item: SociosListItem
        for (i in 0 until this.dataSource.size) {
            item = this.dataSource[i]
            // Only items other than the clicked model are cleared, which keeps at most the clicked
            // item editable. The view refreshes once for each cleared item.
            if (model != null && !model.equals(this.dataSource[i]) && item.isEditable) {
                item.isEditable = false
                item.isHovered = false
                collectionView?.notifyDataSetChanged()
            }
        }
        // Kept so that Continue and the home button can read the list the click came from.
        this.collectionView = collectionView
    }

    /**
     * Continue is enabled when at least one item is hovered; it runs only from onCreateView, not
     * after clicks.
     */
    fun updateContinueState(list: ArrayList<SociosListItem>) {
        var c = false
        for (i in 0 until list.size) {
            val item = list[i]
            if (item.isHovered) {
                c = true
                break
            }
        }
        this.setContinueEnabled(c)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
    }

    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    override fun onBackgroundClick() {
        return super<RegistrationDelegate>.onBackgroundClick()
    }

    /**
     * The delegate's default runs first, then the choice is saved.
     */
    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        this.saveSelectedBusinessJob()
    }

    override fun onKeepCheckBoxClick(isKeep: Boolean) {
    }

    override fun onLinkTextClick(url: String) {
        return super<RegistrationDelegate>.onLinkTextClick(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item?.itemId
        if (id == android.R.id.home) {
            // Clearing first leaves the id empty when no item is editable, or when no click has
            // set collectionView and the save returns early.
            profile!!.setBusinessJobIds("")
            saveSelectedBusinessJob()

            val intent = Intent()
            intent.putExtra("CHANGE_PROFILE_INFO_PROFILE_ITEMS", profile)
            intent.putExtra("CHANGE_PROFILE_INFO_ITEM_POSITION", infoPagePosition)
            NotificationCenter.postNotification(NotificationCenter.NotificationId.CHANGE_PROFILE_INFO_SCREEN_ITEMS, intent)
        }
        // Every menu item, home included, still reaches the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onSkipButtonClicked() {
        return super<RegistrationDelegate>.onSkipButtonClicked()
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, viewType: Int) {
        return super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, viewType)
    }

    override fun onTextChangetListner(text: CharSequence?) {
        return super<RegistrationDelegate>.onTextChangetListner(text)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * An empty or null query restores the full list. Otherwise matching is a case-insensitive
     * substring test, so "man" matches "Manager".
     */
    override fun onQueryChanged(query: String?) {
        var searchedItems: ArrayList<SociosListItem> = ArrayList()
        if (TextUtils.isEmpty(query)) {
            hobbiesScreen.dataSource = dataSource
        } else {
            for (i in 0 until dataSource.size) {
                if (dataSource[i].name.contains(query!!, true)) {
                    searchedItems.add(dataSource[i])
                }
            }
            hobbiesScreen.dataSource = searchedItems
        }
    }

}
