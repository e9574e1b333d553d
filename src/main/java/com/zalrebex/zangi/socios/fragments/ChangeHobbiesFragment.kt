/*
 * Shows a hobby list that the user can pick from, marks the hobbies already saved on the profile,
 * filters the list by a search query, and on Home saves the picks back to the profile and
 * announces the change. onCreateView fills dataSource once, reads the profile and item position
 * from the host activity, marks saved entries through applySavedHobbies and binds the list to the
 * screen. Screen callbacks then store the clicked collection view, the typed "Other" text and the
 * query. saveHobbies does nothing until an item click has stored the collection view, so a Home
 * press with no click saves nothing.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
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
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCChangeHobbiesScreen
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import com.zalrebex.zangi.socios.utils.SocioCategories
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

class ChangeHobbiesFragment : SCBaseFragment(), RegistrationDelegate {
    private var profile: Profile? = null
    /**
     * Position handed over by the host activity and sent back unchanged in the change
     * notification.
     */
    private var itemPosition = 0
    lateinit var sc: SCChangeHobbiesScreen
    /**
     * Set only by collectionViewItemClick, and read by saveHobbies as the source of the current
     * picks.
     */
    private var collectionView: ZCollectionView<SociosListItem>? = null
    lateinit var dataSource: ArrayList<SociosListItem>
    /**
     * Last text from onTextChangetListner; saveHobbies prefers it over the subtitle already held
     * by the "Other" item.
     */
    private var otherText: String? = null

    private fun loadDataSource() {
        dataSource = SocioCategories.getHobbies()
    }

    /**
     * A null id string gives an empty list, so applySavedHobbies then marks nothing; otherwise the
     * transport service resolves the ids into fields.
     */
    private fun fetchHobbyFields(likesIds: String?): kotlin.collections.ArrayList<AdditionalProfileField> {
        if (likesIds == null) {
            return kotlin.collections.ArrayList()
        }
        return ZangiEngine.getInstance().transportService.getAdditionalProfileFields(likesIds)
    }

    val fragmentActivity: ContactInfoItem?
        get() = activity as BaseFragmentActivity?

    fun applySavedHobbies() {
        val hobby = fetchHobbyFields(profile?.businessHobbiesIds)
        val hobbyCount = hobby.size
        for (i in 0 until hobbyCount) {
            val count = dataSource.size
            for (j in 0 until count) {
                // A saved field's type is an index into dataSource: a field of type 3 marks
                // dataSource[3]. A type outside the list matches nothing, and the break stops the
                // search after the first match.
                if (hobby[i].type == j) {
                    if (dataSource[j].viewType === ProfileOption.OTHER) {
                        dataSource[j].subtitle = hobby[i].other
                    }
                    // Flags are only ever set to true here, never cleared, so marks survive
                    // repeated calls.
                    dataSource[j].isHovered = true
                    dataSource[j].isEditable = true
                    break
                }
            }
        }
    }

    fun saveHobbies() {
        if (collectionView == null) {
            return
        }
        val likes = ArrayList<AdditionalProfileField>()
        // Each item's index becomes the field type, which is the mapping applySavedHobbies reads
        // back.
        val count = collectionView!!.dataSource.size
        for (i in 0 until count) {
            val item = collectionView!!.dataSource[i]
            if (item.isEditable) {
                val field = AdditionalProfileField()
                field.type = i
                // The typed "Other" text, or the saved one when nothing was typed, is attached
                // only when it is non-empty. Otherwise the field is saved without text.
                val other = if (!TextUtils.isEmpty(otherText)) otherText else item.subtitle?.toString()
                if (item.viewType === ProfileOption.OTHER && !TextUtils.isEmpty(other)) {
                    field.other = other
                }
                likes.add(field)
            }
        }
        // The service returns ids for the saved fields; they are joined with commas into the same
        // string that fetchHobbyFields reads on the next open.
        val fields = ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(likes)
        profile!!.businessHobbiesIds = AppUtils.joinWithCommas(fields)
    }

    override fun collectionViewItemClick(index: Int, collectionView: ZCollectionView<SociosListItem>?, clickedItem: SociosListItem?) {
        if (index < 0 && index > collectionView?.dataSource!!.size) {
            return
        }
        // Kept so that saveHobbies can read the selection state later.
        this.collectionView = collectionView
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return ItemViewType.TYPE_OF_ZOTHER_VIEW
    }

    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
    }

    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The list is built only once, so on a later onCreateView the earlier selections stay in
        // memory.
        if (!this::dataSource.isInitialized) {
            dataSource = ArrayList()
            loadDataSource()
        }
        profile = fragmentActivity?.getUserProfile()
        itemPosition = fragmentActivity?.getInfoPageItemPostition() ?: 0

        // The screen is built and added to mainView only on the first call; later calls reuse it
        // and only rebind its data.
        if (!this::sc.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            sc = SCChangeHobbiesScreen(MainApplication.getAppContext(), collectionMultipleSelection = false)
            mainView.addView(sc)
        }

        applySavedHobbies()
        sc.dataSource = dataSource
        // Continue is enabled, and the keep checkbox made clickable, only when containsCheckedItem
        // finds a checked item.
        val isSelected = SCHobbiesScreen.containsCheckedItem(dataSource)
        sc.continueButton.setEnabled(isSelected)

        sc.keepView.checkBox.isClickable = isSelected

        val bottomBarHeight: Float = BaseScreen.getConfigurationService().navigationBarHeight.toFloat()
        // Frame at the origin, full screen width and as tall as the navigation bar.
        val frame = Frame(0f, 0f, BaseScreen.getConfigurationService().screenWidth.toFloat(), bottomBarHeight)
        sc.frame = frame

        // A weak reference, so the screen does not keep the fragment alive through its delegate.
        sc.delegate = WeakReference(this)

        setHomeAsUp(true)
        startRecordVideo()
        setSearchEnabled(true);
        activity?.window?.setSoftInputMode(15);
        return mainView
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        super.onKeepCheckBoxClick(isChecked)
    }

    override fun onLinkTextClick(url: String) {
        super.onLinkTextClick(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home saves first, so the posted profile already carries the new hobby ids; the base
        // handler still runs afterwards.
        if (item?.itemId == android.R.id.home) {
            saveHobbies()
            val intent = Intent()
            intent.putExtra("CHANGE_PROFILE_INFO_PROFILE_ITEMS", profile)
            intent.putExtra("CHANGE_PROFILE_INFO_ITEM_POSITION", itemPosition)
            NotificationCenter.postNotification(NotificationCenter.NotificationId.CHANGE_PROFILE_INFO_SCREEN_ITEMS, intent)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) {
        super.onStatusScreenGenderItemModel(model, list, position)
    }

    override fun onTextChangetListner(text: CharSequence?) {
        // Stored rather than applied at once; it is used only when saveHobbies runs.
        otherText = text.toString()
    }

    override fun onQueryChanged(text: String?) {
        val temp: kotlin.collections.ArrayList<SociosListItem> = kotlin.collections.ArrayList<SociosListItem>()
        // An empty query restores the full list.
        if (TextUtils.isEmpty(text)) {
            sc.dataSource = dataSource
        } else {
            // Case-insensitive filter by item name
            for (i in 0 until dataSource.size) {
                // The filtered list holds the same item objects as dataSource, so picks made while
                // filtering are kept. For example, a query of "mu" matches an item named "Music".
                if (dataSource[i].name.contains(text!!, true)) {
                    temp.add(dataSource[i])
                }
            }
            sc.dataSource = temp
        }
    }

    companion object
}
