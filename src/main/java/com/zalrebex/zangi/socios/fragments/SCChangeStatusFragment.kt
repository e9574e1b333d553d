/*
 * Lets the user choose business statuses for a profile from a fixed option list and returns the
 * choice to the screen that opened it. onCreateView pulls the profile and list position from the
 * host activity, loads the options once, and marks options already stored in the profile before
 * the list is handed to the screen view. Clicks keep only one option marked, typed text is held
 * for the OTHER option, and search swaps the view's list for a filtered copy. Pressing home saves
 * the marked options through the transport service, writes the returned ids into the profile, and
 * posts both with a notification.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.AdditionalProfileField
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.callbacks.ContactInfoItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCChangeStatusScreen
import com.zalrebex.zangi.socios.utils.SocioCategories
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

class SCChangeStatusFragment : SearchToolbarFragment(), RegistrationDelegate, SearchListener {
    /**
     * Built once per fragment instance, so marks set on its items outlive a recreated view; the
     * search filter passes the same item objects to the view.
     */
    lateinit var dataSource: ArrayList<SociosListItem>
    lateinit var rootView: SCChangeStatusScreen
    private var profile: Profile? = null
    /**
     * Passed back unchanged in the home notification, defaulting to 0 when there is no host
     * activity.
     */
    private var infoPagePosition: Int = 0
    /**
     * Holds typed text for the OTHER option; saved only when non-empty.
     */
    private var otherText: String? = null

    companion object {
        val TAG = "SCChangeStatusFragment"
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    private fun loadDataSource() {
        dataSource = SocioCategories.getStatusOptions()
    }

    /**
     * Clears the first item that has isLoading set, closes any open sub-menu and refreshes that
     * row, then stops looking.
     */
    private fun deselectFirstSelectedItem(view: ZCollectionView<SociosListItem>?) {
        for (i in 0 until dataSource.size) {
            val  item = dataSource[i]
            if (item.isLoading) {
                item.isHovered = false
                item.isEditable = false
                view?.removeSubMenu()
                view?.notifyAdapterItem(i)
                break
            }
        }

    }

    /**
     * The inner return leaves the function directly with the parsed list; a null string gives an
     * empty list instead of a service call.
     */
    private fun getAdditionalFields(fieldsJson: String?): ArrayList<AdditionalProfileField>{
        return fieldsJson?.let {
            return ZangiEngine.getInstance().transportService.getAdditionalProfileFields(fieldsJson)
        } ?: ArrayList()
    }

    val fragmentActivity: ContactInfoItem?
        get() = activity as BaseFragmentActivity?


    fun restoreSelectedStatuses() {
        val  additionalProfileFields = getAdditionalFields(profile?.businessStatusIds)
        for (i in 0 until additionalProfileFields.size) {
            for (j in 0 until dataSource.size) {
                if (additionalProfileFields[i].type == j) {
                    if (dataSource[j].viewType == ProfileOption.OTHER){
                        dataSource[j].subtitle = additionalProfileFields[i].other
                        otherText = otherText ?: additionalProfileFields[i].other
                    }
                    dataSource[j].isHovered = true
                    dataSource[j].isEditable = true
                }
            }
        }
    }

    /**
     * Mirrors restoreSelectedStatuses: each editable item at index i becomes a field with type i,
     * for example items 1 and 4 give types 1 and 4. Expects profile to be set by onCreateView
     * before it runs.
     */
    fun saveBusinessStatuses() {
        val  list = ArrayList<AdditionalProfileField>()
        for (i in 0 until dataSource.size) {
            val  item = dataSource[i]
            if (item.isEditable) {
                val  additionalProfileField = AdditionalProfileField()
                additionalProfileField.type = i
                if (item.viewType == ProfileOption.OTHER && !TextUtils.isEmpty(otherText)) {
                    additionalProfileField.other = otherText
                }
                list.add(additionalProfileField)
            }
        }
        val  fieldIds = ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(list)
        // The ids returned by the service are stored as one comma-joined string, the form
        // restoreSelectedStatuses reads back.
        profile!!.businessStatusIds = AppUtils.joinWithCommas(fieldIds)
    }

    /**
     * Positions outside the list are ignored. A non-OTHER click also clears the loading item, and
     * every other editable item is unmarked, so at most the clicked item stays marked.
     */
    override fun collectionViewItemClick(position: Int, view: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        if (position < 0 || position >= dataSource.size) {
            return
        }
        if (dataSource[position].viewType != ProfileOption.OTHER) {
            deselectFirstSelectedItem(view)
        }
        deselectOtherItems(position, view)
    }

    private fun deselectOtherItems(position: Int, view: ZCollectionView<SociosListItem>?) {
        for (i in 0 until dataSource.size) {
            if (position != i) {
                val  item = dataSource[i]
                if (item.isEditable) {
                    item.isEditable = false
                    item.isHovered = false
                    view?.notifyAdapterItem(i)
                }
            }
        }
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return ItemViewType.TYPE_OF_ZOTHER_VIEW
    }

    override fun onBackBtnClick() {
        super.onBackBtnClick()
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
    }

    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
    }

    /**
     * The order matters: profile must be read before restoreSelectedStatuses, and the list is
     * given to the view only after the marks are applied, so the first draw already shows them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!::dataSource.isInitialized) {
            dataSource = ArrayList()
            loadDataSource()
        }
        profile = fragmentActivity?.getUserProfile()
        infoPagePosition = fragmentActivity?.getInfoPageItemPostition() ?: 0

        super.onCreateView(inflater, container, savedInstanceState)
        rootView = SCChangeStatusScreen(MainApplication.getMainContext(), true,false)


        val height = BaseScreen.getConfigurationService().getNavigationBarHeight()
        val width = BaseScreen.getConfigurationService().getScreenWidth()
        // The view spans the full screen width, with its height taken from the navigation bar
        // height.
        rootView.frame = Frame(0f, 0f, width, height)

        setHomeAsUp(true)
        setSearchEnabled(false)
        startRecordVideo()

        rootView.setTitleText(resources.getString(R.string.sc_status_title))
        rootView.delegate = WeakReference(this)
        rootView.setTitleDescriptionText(resources.getString(R.string.sc_status_title_description))

        mainView.addView(rootView)
        activity?.window?.setSoftInputMode(15)
        restoreSelectedStatuses()
        rootView.dataSource = dataSource
        return mainView
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        super.onKeepCheckBoxClick(isChecked)
    }

    override fun onLinkTextClick(url: String) {
        super.onLinkTextClick(url)
    }

    /**
     * Home saves before posting, so the profile in the intent already holds the new status ids.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == android.R.id.home) {
            saveBusinessStatuses()
            val intent = Intent()
            intent.putExtra("CHANGE_PROFILE_INFO_PROFILE_ITEMS", profile)
            intent.putExtra("CHANGE_PROFILE_INFO_ITEM_POSITION", infoPagePosition)
            NotificationCenter.postNotification(NotificationCenter.NotificationId.CHANGE_PROFILE_INFO_SCREEN_ITEMS, intent)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, dataSource: ArrayList<SociosListItem>, position: Int) {
        super.onStatusScreenGenderItemModel(model, dataSource, position)
    }

    override fun onTextChangetListner(c: CharSequence?) {
        otherText = c.toString()
    }

    /**
     * Matching is a case-insensitive substring test on the name, so "de" matches "Design". An
     * empty or null query brings back the full list.
     */
    override fun onQueryChanged(query: String?) {
        val filteredList: ArrayList<SociosListItem>  = ArrayList()
        if (TextUtils.isEmpty(query)) {
            rootView.dataSource = dataSource
        } else {

            for (i in 0 until dataSource.size) {
                if (dataSource.get(i).name.contains(query!!, true)) {
                    filteredList.add(dataSource[i])
                }
            }
            rootView.dataSource = filteredList
        }
    }
    override fun onSearchCancelled() {
        super.onSearchCancelled()
    }
    override fun onLoadingChanged(isLoading: Boolean) {

    }
}
