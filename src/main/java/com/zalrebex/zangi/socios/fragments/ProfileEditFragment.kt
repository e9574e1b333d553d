/*
 * Holds the state behind a member's profile screen. It turns a stored Profile into three lists:
 * six header action rows, an info page of labelled fields, and a media grid of photo and video
 * tiles plus add tiles. setupInfoPage must run first. It keeps the activity weakly, loads the own
 * or other profile and the contact, and builds each adapter; info items and media tiles are filled
 * in later main-thread posts, while the shared-media count and notification text come from
 * background work. Goal selections are stored as additional profile fields whose type is a
 * category index, offset by 100 for services and 200 for products; getSectionList,
 * joinSelectedNames and saveSectionItems convert between those fields and the category trees.
 * Header rows are addressed by fixed positions (3 shared media, 4 notifications, 5 block), and
 * edits flow back into the same Profile object through onProfileChanged, onSocialLinkChanged and
 * saveProfileFields.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.calls.CallUtils
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.cache.FileCache
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo
import com.zalrebex.zangi.core.enums.GalleryObjectType
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.AdditionalProfileField
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.NetworkChangeListener
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.Typed
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.enummap.MessageContentType
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.StorageUtils
import com.zalrebex.zangi.callbacks.IntSelectionListener
import com.zalrebex.zangi.managers.BooleanPreferences
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.screens.sms.gallery.GalleryType.GallerySelectType
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.screens.sms.ConversationFragment.VisibilityListener2
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.socios.components.ActionItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.MediaTransferState
import com.zalrebex.zangi.socios.components.ProfileActionInfo
import com.zalrebex.zangi.socios.components.ProfileActionType
import com.zalrebex.zangi.socios.components.SelectionListener
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.utils.MediaPicker
import com.zalrebex.zangi.socios.utils.SocioCategories
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.adapter2.FramePagerAdapter
import com.zalrebex.zangi.adapter2.GoalsAdapter
import com.zalrebex.zangi.ui.adapters.InfoPageAdapter
import com.zalrebex.zangi.adapter2.ProfileActionsAdapter
import com.zalrebex.zangi.adapter2.UserInfoAdapter
import com.zalrebex.zangi.profilemedia.ProfileImageVideoSaver
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.CountryCodes
import com.zalrebex.zangi.utils.ProfileUtils

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Although it extends ViewModel, it also implements the adapters' callback interfaces. It hands
 * itself to those adapters through weak references, so they do not keep it alive, and it removes
 * its notification observers in onCleared.
 */
open class ProfileEditFragment : androidx.lifecycle.ViewModel(),
    SelectionListener,
    InfoScreenDelegate,
    RegistrationDelegate,
    FragmentCallback,
    ProfileDelegate,
    ProfileActionsCallback {
    /**
     * String resource for the global preview default. buildNotificationPreviewText sets it on its
     * worker thread, and it is the fallback text when no per-number setting or sheet choice
     * exists.
     */
    var previewTextId: Int? = null
    /**
     * Resolved once in setupInfoPage, by number and then by ext id. isBlockedContact and
     * blockContactCheck read this field, while the other actions look the contact up again on each
     * call.
     */
    private var contact: ZangiContact? = null
    /**
     * Overwritten by isBlockedContact for each number it checks, so after a pass it holds the
     * first blocked entry found, or null when the last number checked was not blocked.
     */
    private var blockedNumber: ZangiBlockNumber? = null
    /**
     * Weak, so the model does not keep the activity alive. Adapters are created only while it
     * resolves, and UI actions read it through get(); several of them use !!, which throws once
     * the activity has been collected.
     */
    var activityRef: WeakReference<Activity>? = null
    /**
     * Four-column grid for the media tiles, built in setupPhotoGrid.
     */
    private var fourColumnLayoutManager: GridLayoutManager? = null
    /**
     * Three-column grid for the goals adapter, built in setupGridLayout with a full-width span for
     * view type 0.
     */
    private var threeColumnLayoutManager: GridLayoutManager? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * The six header action rows. Other methods address them by index (3 shared media, 4
     * notifications, 5 block), which must match the order set in setupSectionItems.
     */
    private var headerAdapter: ProfileActionsAdapter? = null
    /**
     * Returned by getMainAdapter; its view types drive the three-column span lookup.
     */
    private var headerGridAdapter: GoalsAdapter? = null
    /**
     * Media tile adapter, also read through getPhotoGridAdapter. onSettingsItemSelected and
     * addMediaItems edit its items list in place and then redraw it.
     */
    @JvmField var photoGridAdapter: UserInfoAdapter? = null
    /**
     * Made visible when an upload batch starts and hidden again in onItemSelected.
     */
    @JvmField var mediaProgressBar: ProgressBar? = null
    /**
     * Shown while a block or unblock request runs; the service callback hides it.
     */
    private var progressBar: ProgressBar? = null
    /**
     * Info page adapter. refreshLookingAndOffering gives it infoItems in edit mode and the
     * filtered visibleInfoItems otherwise.
     */
    private var infoPageAdapter: InfoPageAdapter? = null
    /**
     * Pager adapter returned by getHeaderGridAdapter, built in setupInfoPage under the flag rule
     * noted there.
     */
    private var frameAdapter: FramePagerAdapter? = null
    /**
     * Lookup keys for the contact, tried in this order: the number first, then the ext id, or 0
     * when none is set.
     */
    private var contactNumber: String? = null
    private var contactExtId: Long? = null
    /**
     * The Profile shown and edited. Section building, info text and saves all read it, and
     * saveProfileFields dereferences it with !!, so it must be set before a save.
     */
    private var profile: Profile? = null
    /**
     * When set, the chat action goes back to the previous screen instead of opening a new
     * conversation.
     */
    private var isBackMode: Boolean = false
    /**
     * Counts of stored videos and photos in the grid. loadMediaItems and showMediaCount rebuild
     * them, addMediaItems raises them, and the upload methods check them against their limits.
     */
    private var videoCount: Int = 0
    private var photoCount :Int=0
    /**
     * Read-only view of isOwnProfile, which setupInfoPage sets to the inverse of isOtherContact.
     */
    val isOwnProfileView: Boolean get() = isOwnProfile
    private var isOwnProfile = false
    /**
     * Edit mode widens what is shown: the full section and info lists replace the filtered ones,
     * and editable info items switch to their edit form.
     */
    private var editMode = false

    /**
     * Stored media records most recently loaded for the profile owner by loadMediaItems.
     */
    private var mediaItems: ArrayList<ImageAndVideo> = arrayListOf()
    /**
     * Both goal sections with their title rows, in the order: title, looking-for categories,
     * title, offering categories. saveSectionItems removes the titles by position, so it relies on
     * this layout.
     */
    private var sectionItems: ArrayList<SociosListItem> = arrayListOf()
    /**
     * Filtered view of sectionItems, cleared and refilled by getSectionList and
     * getVisibleSectionItems.
     */
    private val visibleSections: ArrayList<SociosListItem> = arrayListOf()
    /**
     * Tiles for the media grid: one per stored item plus the add tiles appended in loadMediaItems.
     */
    private val photoItems: ArrayList<MediaTransferState> = arrayListOf()
    /**
     * Every info field built by buildInfoItems, hidden and empty ones included. visibleInfoItems
     * holds the subset shown outside edit mode.
     */
    private var infoItems: ArrayList<ActionItem> = arrayListOf()
    private var visibleInfoItems: ArrayList<ActionItem> = arrayListOf()
    /**
     * Contact numbers gathered by buildNotificationPreviewText, which appends to this list itself
     * rather than to a copy.
     */
    var numbers: ArrayList<String> = arrayListOf()
    /**
     * Text for the notifications row. It starts empty and is replaced by the worker thread started
     * in setupSectionItems and by the preview sheet.
     */
    private var notificationPreview: String? = ""
    /**
     * Additional profile fields collected by saveSectionItems, one list per section and kind
     * (parent, service, product), then saved by saveProfileFields.
     */
    private var offerParentFields: ArrayList<AdditionalProfileField> = arrayListOf()
    private var offerServiceFields: ArrayList<AdditionalProfileField> = arrayListOf()
    private var offerProductFields: ArrayList<AdditionalProfileField> = arrayListOf()
    private var lookingParentFields: ArrayList<AdditionalProfileField> = arrayListOf()
    private var lookingServiceFields: ArrayList<AdditionalProfileField> = arrayListOf()
    private var lookingProductFields: ArrayList<AdditionalProfileField> = arrayListOf()


    /**
     * Rebuilds sectionItems from the category trees, marking the entries whose ids appear in the
     * profile. It returns the section titles and marked entries whose section is not private:
     * isVisibleInEdit is true when the private flag is 1, and rows with that flag set are left out
     * of the result.
     */
    fun getSectionList(): ArrayList<SociosListItem> {

        sectionItems.clear()
        visibleSections.clear()
        val resources = MainApplication.context.resources


        val title1 = SociosListItem()
        title1.title = resources.getString(R.string.sc_looking_for)
        title1.itemViewType = ItemViewType.TYPE_OF_TEXT_SECTION
        title1.isVisibleInEdit = profile?.privateWhatAreYouLooking == 1
        title1.visible = true
        sectionItems.add(title1)
        val itemsFirstSection = SocioCategories.getFundingCategories()
        // The profile's id strings become field lists here, and each field's type encodes the
        // index that was chosen.
        val parentsLooing =
            ZangiEngine.getInstance().transportService.getAdditionalProfileFields(
                profile?.businessWhatAreYouLookingParentsIds
            )
        val productslooing =
            ZangiEngine.getInstance().transportService.getAdditionalProfileFields(
                profile?.businessWhatAreYouLookingProductsIds
            )
        val servicesLooking =
            ZangiEngine.getInstance().transportService.getAdditionalProfileFields(
                profile?.businessWhatAreYouLookingServicesIds
            )


        // Parent fields match a category by its index: a parent field of type 2 marks
        // itemsFirstSection[2] as a chosen, selected and visible title row.
        for (i in itemsFirstSection.indices) {
            for (j in parentsLooing.indices) {
                if (i == parentsLooing[j].type) {
                    itemsFirstSection[i].isTitleItem = true
                    itemsFirstSection[i].selected = true
                    itemsFirstSection[i].visible = true
                    itemsFirstSection[i].isVisibleInEdit = profile?.privateWhatAreYouLooking == 1
                }

            }
            // services ids are stored with an offset of 100
            for (j in servicesLooking.indices) {
                // Service fields only apply to the SERVICES category. With the offset, a field of
                // type 103 selects child 3, and the category itself becomes a title row.
                if (itemsFirstSection[i].viewType == ProfileOption.SERVICES) {

                    for (m in itemsFirstSection[i].children.indices) {
                        val telScopeChild = itemsFirstSection[i].children[m]
                        if (m == servicesLooking[j].type - 100) {
                            itemsFirstSection[i].isTitleItem = true
                            itemsFirstSection[i].isVisibleInEdit = profile?.privateWhatAreYouLooking == 1
                            telScopeChild.isTitleItem = true
                            telScopeChild.selected = true
                            telScopeChild.visible = true
                        }
                    }

                }
            }

            // products ids are stored with an offset of 200
            for (j in productslooing.indices) {
                // Products work the same way on the PRODUCTS category: a field of type 205 selects
                // child 5.
                if (itemsFirstSection[i].viewType == ProfileOption.PRODUCTS) {

                    for (m in itemsFirstSection[i].children.indices) {
                        val telScopeChild = itemsFirstSection[i].children[m]
                        if (m == productslooing[j].type - 200) {
                            itemsFirstSection[i].isTitleItem = true
                            itemsFirstSection[i].isVisibleInEdit = profile?.privateWhatAreYouLooking == 1
                            telScopeChild.isTitleItem = true
                            telScopeChild.selected = true
                            telScopeChild.visible = true
                        }
                    }

                }
            }


        }
        sectionItems.addAll(itemsFirstSection)

        val title2 = SociosListItem()
        title2.title = MainApplication.context.getString(R.string.sc_gools_search_lookingfor_section_title)
        title2.isVisibleInEdit = profile?.privateWhatDoYouOffer == 1
        title2.isVisibleOffer = true
        title2.itemViewType = ItemViewType.TYPE_OF_TEXT_SECTION
        sectionItems.add(title2)
        // The offering section uses the flagged variant of the categories. On chosen rows it sets
        // isVisibleOffer where the first section sets visible, and getVisibleSectionItems tells
        // the two sections apart by those flags.
        val itemsSecondSection = SocioCategories.getFundingCategoriesWithFlags()
        val parentsOffer =
            ZangiEngine.getInstance().transportService.getAdditionalProfileFields(
                profile?.businessWhatDoYouHaveOfferParentsIds
            )
        val productsoffer =
            ZangiEngine.getInstance().transportService.getAdditionalProfileFields(
                profile?.businessWhatDoYouHaveOfferProductsIds
            )

        val servicesOffer =
            ZangiEngine.getInstance().transportService.getAdditionalProfileFields(
                profile?.businessWhatDoYouHaveOfferServicesIds
            )

        for (i in itemsSecondSection.indices) {
            for (j in parentsOffer.indices) {
                if (i == parentsOffer[j].type) {
                    itemsSecondSection[i].isTitleItem = true
                    itemsSecondSection[i].selected = true
                    itemsSecondSection[i].isVisibleOffer = true
                    itemsSecondSection[i].isVisibleInEdit = profile?.privateWhatDoYouOffer == 1
                }

            }
            for (j in servicesOffer.indices) {
                if (itemsSecondSection[i].viewType == ProfileOption.SERVICES) {

                    for (m in itemsSecondSection[i].children.indices) {
                        val telScopeChild = itemsSecondSection[i].children[m]
                        if (m == servicesOffer[j].type - 100) {
                            itemsSecondSection[i].isTitleItem = true
                            itemsSecondSection[i].isVisibleInEdit = profile?.privateWhatDoYouOffer == 1
                            telScopeChild.isTitleItem = true
                            telScopeChild.isVisibleOffer = true
                            telScopeChild.selected = true
                        }
                    }

                }
            }

            for (j in productsoffer.indices) {
                if (itemsSecondSection[i].viewType == ProfileOption.PRODUCTS) {

                    for (m in itemsSecondSection[i].children.indices) {
                        val telScopeChild = itemsSecondSection[i].children[m]
                        if (m == productsoffer[j].type - 200) {
                            itemsSecondSection[i].isTitleItem = true
                            itemsSecondSection[i].isVisibleInEdit = profile?.privateWhatDoYouOffer == 1
                            telScopeChild.isTitleItem = true
                            telScopeChild.isVisibleOffer = true
                            telScopeChild.selected = true
                        }
                    }

                }
            }


        }

        sectionItems.addAll(itemsSecondSection)
        // Keeps section titles and chosen entries whose section is not private. Unchosen
        // categories stay only in sectionItems, where edit mode shows them.
        for (i in sectionItems) {
            if (i.itemViewType == ItemViewType.TYPE_OF_TEXT_SECTION || i.isTitleItem) {
                if (!i.isVisibleInEdit) {
                    visibleSections.add(i)
                }

            }
        }

        return visibleSections
    }
    /**
     * Outside edit mode, this filters sectionItems as last built or edited, without reloading the
     * profile. In edit mode it returns the full list, so the editor works on sectionItems itself.
     */
    fun getVisibleSectionItems(): ArrayList<SociosListItem> {
        if (editMode){
            return sectionItems
        }

        visibleSections.clear()
        for (item in sectionItems) {
            if (!item.isTitleItem && item.itemViewType!=ItemViewType.TYPE_OF_TEXT_SECTION)
                continue

            // A SERVICES or PRODUCTS category counts as chosen only while at least one of its
            // children is. Unticking the last child in the editor therefore drops the category
            // here.
            if (item.viewType == ProfileOption.SERVICES || item.viewType == ProfileOption.PRODUCTS) {
                var isTrue = false
                for (i in item.children) {
                    if (i.isTitleItem) {
                        isTrue = true
                    }
                }
                item.selected = isTrue
                item.isTitleItem = isTrue
            }
            // Offering rows are shown when offering is public (private flag 0), and looking-for
            // rows when looking is public; each row returned gets isVisibleInEdit cleared. A null
            // flag, from a missing profile, matches neither branch.
            if ((item.isTitleItem || item.itemViewType == ItemViewType.TYPE_OF_TEXT_SECTION) && item.isVisibleOffer
                && profile?.privateWhatDoYouOffer == 0
            ) {
                item.isVisibleInEdit = false
                visibleSections.add(item)
            } else if ((item.isTitleItem || item.itemViewType == ItemViewType.TYPE_OF_TEXT_SECTION) && item.visible
                && profile?.privateWhatAreYouLooking == 0
            ) {
                item.isVisibleInEdit = false
                visibleSections.add(item)
            }
        }
        return visibleSections
    }


    /**
     * Chooses which info rows the adapter shows, then redraws the whole list. hasLooking and
     * hasOffering decide whether the LOOKING_FOR and OFFERING rows appear even when their subtitle
     * is empty.
     */
    fun refreshLookingAndOffering() {
        val hasLooking =
            !TextUtils.isEmpty(profile?.businessWhatAreYouLookingParentsIds)
                    || !TextUtils.isEmpty(
                profile?.businessWhatAreYouLookingServicesIds
            )
                    || !TextUtils.isEmpty(profile?.businessWhatAreYouLookingProductsIds)

        val hasOffering =
            !TextUtils.isEmpty(profile?.businessWhatDoYouHaveOfferParentsIds)
                    || !TextUtils.isEmpty(profile?.businessWhatDoYouHaveOfferServicesIds)
                    || !TextUtils.isEmpty(profile?.businessWhatDoYouHaveOfferProductsIds)
        if (editMode) {
            infoPageAdapter?.setItems(infoItems)
        } else {

            visibleInfoItems.clear()
            for (i in infoItems) {
                // The rules apply in this order. Empty looking and offering rows stay when ids
                // exist. Filled name, expertise and company rows stay unless hidden. Next, because
                // && binds before ||, a row is skipped when it is empty and not the social buttons
                // row, or hidden, or the reference code. Any other row stays.
                if (TextUtils.isEmpty(i.subtitle) && i.viewType === ProfileOption.LOOKING_FOR && hasLooking) {
                    visibleInfoItems.add(i)
                } else if (TextUtils.isEmpty(i.subtitle) && i.viewType === ProfileOption.OFFERING && hasOffering) {
                    visibleInfoItems.add(i)
                } else if (!TextUtils.isEmpty(i.subtitle)
                    && (i.viewType === ProfileOption.LAST_NAME
                            || i.viewType === ProfileOption.FIRST_NAME
                            || i.viewType === ProfileOption.EXPERTISE
                            || i.viewType === ProfileOption.COMPANY) && !i.isHidden
                ) {
                    visibleInfoItems.add(i)
                } else if (TextUtils.isEmpty(i.subtitle)
                    && i.viewType !== ProfileOption.Z_SOCIAL_BUTTONS_ITEM_VIEW
                    || i.isHidden
                    || i.viewType === ProfileOption.REFERENCE_BY
                ) {
                    continue
                } else {
                    visibleInfoItems.add(i)
                }
            }
            infoPageAdapter?.setItems(visibleInfoItems)

        }

        infoPageAdapter?.notifyDataSetChanged()

    }


    /**
     * The flag is stored before the adapter and the items are switched, and the redraw comes last,
     * so rows bind with their new edit form.
     */
    fun setEditMode(value: Boolean) {

        editMode = value
        infoPageAdapter?.setEditMode(editMode)
        applyEditMode(editMode)
        infoPageAdapter?.notifyDataSetChanged()
    }

    /**
     * An item takes its edit form only if it is also editable, so rows with isEditable false keep
     * their display form. getItems()!! throws if the adapter has no item list.
     */
    private fun applyEditMode(value: Boolean) {
        if (infoPageAdapter != null) {
            for (item in infoPageAdapter!!.getItems()!!) {
                item.editForm = value && item.isEditable
            }
        }
    }

    /**
     * Progress bar supplied by the screen; the block and unblock dialogs show it and their
     * callbacks hide it.
     */
    fun getProgressBar(): ProgressBar? {
        return progressBar
    }

    fun setProgressBar(bar: ProgressBar?) {
        progressBar = bar
    }

    fun setMediaProgressBar(bar: ProgressBar?) {
        mediaProgressBar = bar
    }


    fun setBackMode(value: Boolean) {
        isBackMode = value
    }


    fun getLinearLayoutManager(): LinearLayoutManager? {
        return linearLayoutManager
    }

    fun getHeaderAdapter(): ProfileActionsAdapter? {
        return headerAdapter
    }

    /**
     * Returns frameAdapter, the pager, while getMainAdapter returns the GoalsAdapter.
     */
    fun getHeaderGridAdapter(): FramePagerAdapter? {
        return frameAdapter
    }

    fun getMainAdapter(): GoalsAdapter? {
        return headerGridAdapter
    }

    /**
     * Layout manager for the media grid, built in setupPhotoGrid.
     */
    fun getFourColumnLayoutManager(): GridLayoutManager? {
        return fourColumnLayoutManager
    }

    fun getInfoPageAdapter(): InfoPageAdapter? {
        return infoPageAdapter
    }


    fun getProfile(): Profile? {
        return profile
    }

    /**
     * Replaces the profile object; later section builds, info refreshes and saves read the new
     * one.
     */
    fun setProfile(profileNew: Profile?) {
        profile = profileNew
    }

    fun getPhotoGridAdapter(): UserInfoAdapter? {
        return photoGridAdapter
    }

    fun getMediaProgressBar(): ProgressBar? {
        return mediaProgressBar
    }


    /**
     * Entry point that must run before the other methods. It stores the activity weakly and the
     * lookup keys, loads the profile and resolves the contact. It then builds the section actions,
     * media grid, info page and goals grid in that order, and starts the shared-media count for
     * header row 3.
     */
    fun setupInfoPage(activity: Activity,isOtherContact:Boolean, id: Long?, number: String?, isBoolean: Boolean) {
        activityRef = WeakReference(activity)
        contactNumber = number
        contactExtId = id
        // When isBoolean is set, the pager adapter is built with false no matter whose profile
        // this is.
        frameAdapter = if (isBoolean) {
            FramePagerAdapter(false)
        }else{
            FramePagerAdapter(isOtherContact)
        }
        // isOtherContact false loads the signed-in user's profile; otherwise the profile is looked
        // up by number.
        if (!isOtherContact) {
            profile = ZangiEngine.getInstance().zangiProfileService.getMyProfile()
        }else{
            profile = ZangiEngine.getInstance().zangiProfileService.getProfile(number)
        }
        isOwnProfile = !isOtherContact
        // The contact must be resolved before setupSectionItems runs, because the block row's
        // label depends on isBlockedContact.
        contact = ZangiEngine.getInstance().contactService.getContactByNumber(number)
        if (contact == null) {
            contact = ZangiEngine.getInstance().contactService.getContactByExtId(id?:0L)
        }
        setupSectionItems()
        setupPhotoAdapter()
        setupInfoAdapter()
        setupHeaderGrid()
        // The task holds the header adapter weakly and writes the count into its row 3 when it
        // finishes.
        ProfileEditFragmentTask(WeakReference(headerAdapter)).execute(contact)


    }


    /**
     * Builds the six header rows in the order the rest of the class indexes them, then works out
     * the notification text on a worker thread.
     */
    private fun setupSectionItems() {
        val context = MainApplication.context
        val desc = if (isBlockedContact()) context.resources.getString(R.string.unblock_contact) else context.resources.getString(
            R.string.sc_block_this_contact_text
        )
        // notificationPreview is nullable, and TextUtils.isEmpty is true for null too. Normalising
        // it to an empty string here keeps the !! below from throwing.
        if (TextUtils.isEmpty(notificationPreview)) {
            notificationPreview = ""
        }
        // This row order is the index contract: 0 call and chat, 1 create group, 2 backgrounds, 3
        // shared media, 4 notifications, 5 block or unblock. Shared media starts at "0" until
        // ProfileEditFragmentTask posts the real count.
        val adapterData = listOf(
            ProfileActionInfo(
                type = ProfileActionType.CONTACT_CALL_AND_CHAT_AND_ACTIONS_TYPE
            ),
            ProfileActionInfo(context.resources.getString(R.string.sc_create_group_text),type = ProfileActionType.CREATE_GROUP),
            ProfileActionInfo(
                context.resources.getString(R.string.sc_chat_background_text),
                type = ProfileActionType.BACKGROUNDS
            ),
            ProfileActionInfo(
                context.resources.getString(R.string.sc_shared_media_text),
                "0",
                type = ProfileActionType.SHARED_MEDIA
            ),
            ProfileActionInfo(
                context.resources.getString(R.string.sc_notification_previews_text),
                notificationPreview!!,
                type = ProfileActionType.NOTIFICATIONS
            ),
            ProfileActionInfo(
                desc,type = ProfileActionType.BLOCK_CONTACT
            )
        )
        setupLinearLayout()
        // No adapter is made when the activity is already gone, and the calls on headerAdapter
        // below then do nothing.
        headerAdapter =  if (activityRef?.get() != null) ProfileActionsAdapter(
            activityRef?.get()!!,
            adapterData
        ) else null
        // Both references are weak, so the adapter can reach this model without keeping it alive.
        headerAdapter?.actionsFragment = WeakReference<FragmentCallback>(this)
        headerAdapter?.listenerRef = WeakReference<ProfileActionsCallback>(this)
        // Runs off the main thread because it reads preferences and the contact store. The header
        // row itself is updated by a post from inside buildNotificationPreviewText, not by this
        // assignment.
        Thread {
            notificationPreview = buildNotificationPreviewText()
        }.start()
    }

    /**
     * Works out the notifications row text. The global preview setting picks the default, and a
     * stored per-number setting overrides it. Example: global on, numbers [a, b], a stored off and
     * b unset gives the default on text, because the loop keeps only the last number's value.
     */
    private fun buildNotificationPreviewText(): String {
        val mContext = activityRef?.get() ?: MainApplication.context
        var previewText = mContext.resources.getString(R.string.show_preview_default_on)
        val booleanPreferences = BooleanPreferences()
        val showPreviews = booleanPreferences.getBoolean("com.zalrebex.sociosnetwork.SHOW_PREVIEW")
        var contact = ZangiEngine.getInstance().contactService.getContactByNumber(contactNumber)
        if (contact == null) {
            contact = ZangiEngine.getInstance().contactService.getContactByExtId(contactExtId?:0L)
        }
        previewTextId = if (showPreviews == true) R.string.show_preview_default_on else R.string.show_preview_default_off
        // list is the numbers field itself, so the contact's numbers are appended to it on every
        // call.
        val list = numbers
        if (contact != null && contact.numbers != null) {
            for (number in contact.numbers) {
                // fullNumber!! throws for a number that has no full form.
                list.add(number.fullNumber!!)
            }
        }
        if (!list.isEmpty()) {
            var temp: Boolean? = null
            for (number in list) {
                temp = booleanPreferences.getBooleanOrNull("NOTIFICATION$number")
            }
            // temp holds the last number's stored value: null falls back to the global default
            // text, and true or false gives on or off.
            previewText = if (temp == null) {
                mContext.resources.getString(previewTextId!!)
            } else if (temp) {
                mContext.resources.getString(R.string.on)
            } else {
                mContext.resources.getString(R.string.off)
            }
        }
        // Adapters must be touched on the main thread, so row 4 is updated by a post.
        Handler(Looper.getMainLooper()).post {
            getHeaderAdapter()?.items?.get(4)?.descriptionText = previewText
            getHeaderAdapter()?.notifyItemChanged(4)
        }
        return previewText
    }

    /**
     * GoalsAdapter is created only while the activity is reachable; setupGridLayout runs either
     * way.
     */
    private fun setupHeaderGrid() {
        headerGridAdapter = if (activityRef?.get() != null) GoalsAdapter(activityRef?.get()!!) else null
        setupGridLayout()
    }

    /**
     * Builds the media tile adapter and wires it to refresh from notifications. This model
     * receives taps on both picture and video tiles.
     */
    private fun setupPhotoAdapter() {
        photoGridAdapter = if (activityRef?.get() != null) UserInfoAdapter(activityRef?.get()!!) else null
        photoGridAdapter?.pictureDelegate = WeakReference<SelectionListener>(this)
        photoGridAdapter?.videoDelegate = WeakReference<SelectionListener>(this)
        // Media and info items are built in a later main-thread post, after the adapter has been
        // created and the grid set up. The profile fetch downloads a member's media thumbnails
        // meanwhile; each one that arrives, before that post or after it, reloads the grid.
        val reload: (Any?) -> Unit = {
            photoItems.clear()
            videoCount = 0
            photoCount = 0
            loadMediaItems()
            getPhotoGridAdapter()?.notifyDataSetChanged()
        }
        // reload clears the tiles and counts before loading again, so repeated notifications
        // neither stack tiles nor double the counts.
        MainApplication.mainHandler.post { reload(null) }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_USER_MEDIA_THUMBNAILS, reload)
        // The preview's replacement of a stored item (SCMyProfileFragment.updateMediaList, off the
        // main thread): the grid is built again from the stored media, the new one among them; the
        // old one leaves it when its delete is done, as a media deleted in its preview does.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_PROFILE_IMAGE_AND_VIDEO_LIST) {
            MainApplication.mainHandler.post { reload(null) }
        }
        // Removals arrive as a Typed item, and onSettingsItemSelected drops the tile whose token
        // matches it.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.REMOVE_PROFILE_IMAGE_AND_VIDEO_LIST) {
            onSettingsItemSelected(it as Typed)
        }
        // The grid layout is set up last because its span lookup reads the adapter created above.
        setupPhotoGrid()
    }

    /**
     * Drops the three observers registered in setupPhotoAdapter, matched by this instance and id,
     * so notifications no longer reach a cleared model.
     */
    override fun onCleared() {
        NotificationCenter.removeObserver(this, NotificationCenter.NotificationId.UPDATE_USER_MEDIA_THUMBNAILS)
        NotificationCenter.removeObserver(this, NotificationCenter.NotificationId.REMOVE_PROFILE_IMAGE_AND_VIDEO_LIST)
        NotificationCenter.removeObserver(this, NotificationCenter.NotificationId.UPDATE_PROFILE_IMAGE_AND_VIDEO_LIST)
    }

    /**
     * Items are built in a later main-thread post, so the adapter starts empty and is filled after
     * setupInfoPage returns.
     */
    private fun setupInfoAdapter() {
        infoPageAdapter = if (activityRef?.get() != null) InfoPageAdapter(activityRef?.get()!!) else null
        MainApplication.mainHandler.post {
            buildInfoItems()
            getInfoPageAdapter()?.notifyDataSetChanged()
        }
    }


    private fun setupLinearLayout() {
        linearLayoutManager = LinearLayoutManager(activityRef?.get())
    }

    /**
     * View type 0 spans all three columns as a full-width row; every other type takes one column.
     * A missing adapter gives null, which also takes one column.
     */
    private fun setupGridLayout() {
        threeColumnLayoutManager = GridLayoutManager(activityRef?.get(), 3)
        threeColumnLayoutManager?.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val type = getMainAdapter()?.getItemViewType(position)
                return if (type == 0) 3 else 1
            }
        })

    }


    /**
     * Reads the owner's stored media and turns each record into a tile, then appends the add tiles
     * and sorts. The owner is the registered user for the own profile, otherwise contactNumber, or
     * an empty key. Callers must clear photoItems and the counts first, as reload does, or tiles
     * and counts add up.
     */
    private fun loadMediaItems() {
        val key = if (isOwnProfile) PhoneUtils.getCurrentRegisteredUserId() else contactNumber
        mediaItems = ZangiEngine.getInstance().transportService.getImageAndVideoList(key ?: "")
        for (mediaItem in mediaItems) {
            Logger.info("profile_media", " ---------------        ${mediaItem.fileName}            ${mediaItem.fieldId}")

            if (mediaItem.isVideo) {
                videoCount++
            } else {
                photoCount++
            }
            val fileName2 = mediaItem.fileName
            // The token and the thumbnail path both come from "<userNumber>/<fileName>"; for user
            // 123 and file a.jpg, the profileThumb path is built from "123/a.jpg".
            val url = mediaItem.userNumber + "/" + fileName2
            val thumbPath = StoragePaths.getPath(url, MessageContentType.profileThumb)
            val mediaTransferState = MediaTransferState().apply {
                path = thumbPath
                // completed tells photos (true) from videos (false), and the add tiles below use
                // it the same way.
                completed = !mediaItem.isVideo
                failed = false
                // The stored field id is kept as the item id, matched when an edited item returns.
                setDelay(mediaItem.fieldId)
                token = url
            }
            photoItems.add(mediaTransferState)


        }
        // The running pair of add tiles is added on every profile, the failed pair only on the own
        // profile. In each pair, completed true is the photo tile and false the video tile. None
        // of them has a path, which is how showMediaCount leaves them out.
        val addMedia2 = MediaTransferState().apply {
            failed = true
            completed = true
        }
        val addVideo2 = MediaTransferState().apply {
            failed = true
            completed = false
        }
        val addMedia = MediaTransferState().apply {
            running = true
            completed = true
        }
        val addVideo = MediaTransferState().apply {
            running = true
            completed = false
        }
        photoItems.add(addMedia)
        if (isOwnProfile) {
            photoItems.add(addMedia2)
        }
        photoItems.add(addVideo)
        if (isOwnProfile) {
            photoItems.add(addVideo2)
        }
        // Sorting before the hand-over gives the adapter the tile order described in
        // sortMediaItems.
        sortMediaItems(photoItems)
        photoGridAdapter?.items = photoItems
    }

    // Recounts the grid's stored photos and videos; the add placeholders carry no path.
    fun showMediaCount(items: ArrayList<MediaTransferState>?) {
        val stored = items?.filter { !it.path.isNullOrEmpty() } ?: return
        videoCount = stored.count { it.isVideo }
        photoCount = stored.size - videoCount
    }

    /**
     * Reorders the list in place: a sort by id, then an adjacent-swap pass repeated size times. A
     * later item moves ahead of its neighbour when it is an editable video, an editable photo
     * after a photo, or a video after a photo. It also moves ahead when both are the same kind and
     * the earlier one isNewDate. Example: [photo, video] becomes [video, photo], whichever of the
     * first three cases matches. Null or empty lists are left unchanged.
     */
    fun sortMediaItems(mediaItems: ArrayList<MediaTransferState>?) {
        if (mediaItems == null || mediaItems.size == 0)
            return

        mediaItems.sortWith(Comparator { first, second -> first.id.compareTo(second.id) })

        // Swaps happen in an array copy that is then written back into the same list, so a caller
        // passing the adapter's items sees the new order.
        val tempArray = mediaItems.toTypedArray()

        for (i in tempArray.indices) {
            val maxLength = tempArray.size - i
            for (j in 0 until maxLength) {
                if (j + 1 == tempArray.size)
                    break
                val d = tempArray[j]
                val m = tempArray[j + 1]
                when {
                    m.isCanEdit && m.isVideo -> {
                        tempArray[j] = m
                        tempArray[j + 1] = d
                    }
                    m.isCanEdit && !m.isVideo && !d.isVideo -> {
                        tempArray[j] = m
                        tempArray[j + 1] = d
                    }
                    m.isVideo && !d.isVideo -> {
                        tempArray[j] = m
                        tempArray[j + 1] = d
                    }
                    m.isVideo && d.isVideo && d.isNewDate -> {
                        tempArray[j] = m
                        tempArray[j + 1] = d
                    }
                    !m.isVideo && !d.isVideo && d.isNewDate -> {
                        tempArray[j] = m
                        tempArray[j + 1] = d
                    }
                }
            }
        }

        mediaItems.clear()
        mediaItems.addAll(tempArray)

    }

    /**
     * Tiles of view type 2 span all four columns, and every other type takes one. With no adapter,
     * the lookup returns 4.
     */
    private fun setupPhotoGrid() {
        fourColumnLayoutManager = GridLayoutManager(activityRef?.get(), 4)
        fourColumnLayoutManager?.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val type = getPhotoGridAdapter()?.getItemViewType(position)
                return if (type != null && type != 2) 1 else 4
            }
        })
    }

    /**
     * Appends one ActionItem per profile field to infoItems. It also adds the item to
     * visibleInfoItems, but only when the text is non-empty and the private flag is not 1, and
     * then gives the adapter the visible list. It appends to both lists without clearing them
     * first.
     */
    private fun buildInfoItems() {
        val main = MainApplication.context
        val resources = MainApplication.context.resources
        // social icons
        val googleSocialIcon = ActionItem()
        googleSocialIcon.viewType = ProfileOption.Z_SOCIAL_BUTTONS_ITEM_VIEW
        infoItems.add(googleSocialIcon)
        visibleInfoItems.add(googleSocialIcon)


        // profile Reference Code
        if (isOwnProfile) {
            // Reference code row, shown on the own profile only. The configured code is shown from
            // just after its first '/', so "team/R42" shows "R42". A code without '/' shows whole,
            // since indexOf gives -1 and the substring starts at 0. An empty code shows the row's
            // label instead.
            val reference = ActionItem().apply {
                title = main.getString(R.string.sc_reference_code)
                viewType = ProfileOption.REFERENCE_BY
                val promoCode =
                    Engine.getInstance().configurationService.getString("SC_REFERENCE_CODE", "")
                subtitle = if (promoCode.isEmpty()) main.getString(R.string.sc_reference_code) else {
                    promoCode.substring(promoCode.indexOf('/') + 1, promoCode.length)
                }
                editForm = editMode
                setEnabled(false)
            }
            infoItems.add(reference)
        }

        // profile Username
        val username = ActionItem(
            resources.getString(R.string.sc_username),
            profile?.nickName,
            ProfileOption.USERNAME
        ).apply {
            // Username is added to the visible list whenever it has text; its private flag is
            // stored in isHidden but not checked for that list.
            isHidden = profile?.privateNickName == 1
            editForm = editMode
            setEnabled(false)
        }
        infoItems.add(username)
        if (!TextUtils.isEmpty(profile?.nickName)) visibleInfoItems.add(username)

        // profile Name
        val first = ActionItem(
            resources.getString(R.string.sc_first_name),
            profile?.firstName,
            ProfileOption.FIRST_NAME
        ).apply {
            isHidden = profile?.privateFirstName == 1
            editForm = editMode
        }
        infoItems.add(first)
        if (!TextUtils.isEmpty(profile?.firstName) && !first.isHidden) visibleInfoItems.add(first)

        // profile Surname
        val last = ActionItem(
            resources.getString(R.string.sc_last_name_text),
            profile?.lastName,
            ProfileOption.LAST_NAME
        ).apply {
            isHidden = profile?.privateLastName == 1
            editForm = editMode
        }
        infoItems.add(last)
        if (!TextUtils.isEmpty(profile?.lastName) && !last.isHidden) visibleInfoItems.add(last)

        // profile gender

        val gandar = ActionItem(
            resources.getString(R.string.sc_gender),
            genderLabel(profile?.gender),
            ProfileOption.GENDER
        ).apply {
            isHidden = profile?.privateGender == 1
            editForm = editMode
        }
        infoItems.add(gandar)
        // genderLabel returns an empty string for an unknown or missing value, which keeps the row
        // out of the visible list.
        if (!TextUtils.isEmpty(genderLabel(profile?.gender)) && !gandar.isHidden) {
            visibleInfoItems.add(gandar)

        }
        // profile Country

        val country = ActionItem(
            resources.getString(R.string.sc_country),
            CountryCodes.getInstance().getCountryNameByIso(profile?.country),
            ProfileOption.COUNTRY
        ).apply {
            isHidden = profile?.privateCountry == 1
            editForm = editMode
        }
        infoItems.add(country)
        // Visibility checks the ISO code, not the country name looked up from it.
        if (!TextUtils.isEmpty(profile?.country) && !country.isHidden) visibleInfoItems.add(country)
        // profile Languages

        val listLanguages = ArrayList<String>()
        // Comma-separated codes are split, and a single code is used as is. The resulting names
        // and otherLanguages are joined with ", ", and removeLastSeparator trims the trailing
        // separator left when otherLanguages is empty.
        if (!TextUtils.isEmpty(profile?.languages)) {
            if (profile?.languages?.contains(",") == true) {
                listLanguages.addAll(profile?.languages?.split(",") as ArrayList<String>)
            } else {
                listLanguages.add(profile?.languages!!)
            }
        }
        val listLaguagesT = ProfileUtils.languagesToString(listLanguages)
        val value2 = profile?.otherLanguages ?: ""
        val languagesTets = (if (!TextUtils.isEmpty(listLaguagesT)) "$listLaguagesT, " else listLaguagesT) + value2


        val maximumLanguages = ActionItem(
            resources.getString(R.string.sc_languages),
            removeLastSeparator(languagesTets),
            ProfileOption.LANGUAGES
        ).apply {
            isHidden = profile?.privateLanguages == 1
            editForm = editMode
        }
        infoItems.add(maximumLanguages)
        // Visibility checks only the coded languages, so a profile with nothing but otherLanguages
        // keeps this row out of the visible list.
        if (!TextUtils.isEmpty(profile?.languages) && !maximumLanguages.isHidden) visibleInfoItems
            .add(maximumLanguages)

        // profile  hobbies


        val sublistHobbiesText = joinSelectedNames(
            profile?.businessHobbiesIds,
            SocioCategories.getHobbies()
        )
        val hobbies = ActionItem(
            resources.getString(R.string.sc_hobbies_text),
            sublistHobbiesText,
            ProfileOption.HOBBIES
        ).apply {
            isHidden = profile?.privateHobbies == 1
            editForm = editMode
        }
        infoItems.add(hobbies)
        if (!TextUtils.isEmpty(sublistHobbiesText) && !hobbies.isHidden) {
            visibleInfoItems.add(hobbies)
        }
        // profile Relationship


        val sublistRelationshipText =
            joinSelectedNames(profile?.businessStatusIds, SocioCategories.getStatusOptions())
        val relationship = ActionItem(
            resources.getString(R.string.sc_relationship),
            sublistRelationshipText,
            ProfileOption.RELATIONSHIP
        ).apply {
            isHidden = profile?.privateStatus == 1
            editForm = editMode
        }
        infoItems.add(relationship)
        if (!TextUtils.isEmpty(sublistRelationshipText) && !relationship.isHidden) {
            visibleInfoItems.add(relationship)
        }
        // profile Level of business

        val sublistJobLevelText = joinSelectedText(
            profile?.businessJobIds, SocioCategories.getJobLevels())
        // Job level and income each store one index as text, which joinSelectedText turns into a
        // title.
        val joblevel = ActionItem(
            resources.getString(R.string.sc_busines_level_text),
            sublistJobLevelText,
            ProfileOption.JOB_LEVEL_BUSINESS
        ).apply {
            isHidden = profile?.privateBussinessJob == 1
            editForm = editMode
        }
        infoItems.add(joblevel)
        if (!TextUtils.isEmpty(sublistJobLevelText) && !joblevel.isHidden) {
            visibleInfoItems.add(joblevel)
        }
        // profile Business Industries
        val sublistBusinessIndustryText = joinSelectedNames(
            profile?.businessIndustryIds, SocioCategories.getIndustries()
        )
        // Service ids use the children of industry category 11, with the 100 offset; their names
        // follow the industry names after ", ".
        val sublistServicesText =
            joinSelectedNames(profile?.businessIndustryServicesIds, SocioCategories.getIndustries()[11].children, isOtherService = true)
        val sublistBusinessText =
            (if (!TextUtils.isEmpty(sublistBusinessIndustryText)) "$sublistBusinessIndustryText, " else sublistBusinessIndustryText) + sublistServicesText
        val industries = ActionItem(
            resources.getString(R.string.sc_industry),
            removeLastSeparator(sublistBusinessText),
            ProfileOption.INDUSTRY
        ).apply {
            isHidden =
                profile?.privateBussinesIndustry == 1
            editForm = editMode
        }
        infoItems.add(industries)
        // Besides an empty text, a text of two characters or fewer also keeps this row out of the
        // visible list.
        if (!TextUtils.isEmpty(sublistBusinessText) && sublistBusinessText.length > 2 && !industries.isHidden) visibleInfoItems.add(
            industries
        )

        //profile expertise(skills)
        val companyName = ActionItem(
            resources.getString(R.string.sc_business_expertise_text),
            profile?.expertise,
            ProfileOption.EXPERTISE
        ).apply {
            isHidden = profile?.privateExpertise == 1
            editForm = editMode
        }
        infoItems.add(companyName)
        if (!TextUtils.isEmpty(profile?.expertise) && !companyName.isHidden) visibleInfoItems.add(
            companyName
        )
        // profile Company Name

        val businessCompnyName = ActionItem(
            resources.getString(R.string.sc_business_company_name_text),
            profile?.companyName,
            ProfileOption.COMPANY
        ).apply {
            isHidden = profile?.privateCompanyName == 1
            editForm = editMode
        }
        infoItems.add(businessCompnyName)
        if (!TextUtils.isEmpty(profile?.companyName) && !businessCompnyName.isHidden) visibleInfoItems.add(
                businessCompnyName
        )
        // profile Annual Income
        val sublistIncomeText = joinSelectedText(profile?.businessIncomeIds, SocioCategories.getIncomeLevels())
        val income = ActionItem(resources.getString(R.string.sc_income), sublistIncomeText, ProfileOption.INCOME).apply {
            isHidden = profile?.privateIncome == 1
            editForm = editMode
        }
        infoItems.add(income)
        if (!TextUtils.isEmpty(sublistIncomeText) && !income.isHidden) {
            visibleInfoItems.add(income)
        }
        // profile What are you looking?
        val sublistLookingText = joinSelectedNames(
            profile?.businessWhatAreYouLookingParentsIds,
            SocioCategories.getFundingCategories())
        // The looking-for text joins three parts: parent names, service names from category 3's
        // children, and product names from category 4's children. Each non-empty part before the
        // last is followed by ", ", the last part is appended bare, and a trailing separator is
        // trimmed. The offering row below does the same on the flagged categories.
        val sublistLookingText2 =
            joinSelectedNames(profile?.businessWhatAreYouLookingServicesIds, SocioCategories.getFundingCategories()[3].children, isOtherService = true)
        val sublistLookingText3 =
            joinSelectedNames(profile?.businessWhatAreYouLookingProductsIds, SocioCategories.getFundingCategories()[4].children, isOtherProduct = true)
        val lookingResult =
            (if (!TextUtils.isEmpty(sublistLookingText)) "$sublistLookingText, " else sublistLookingText) + (if (!TextUtils.isEmpty(
                    sublistLookingText2
                )
            ) "$sublistLookingText2, " else sublistLookingText2) + sublistLookingText3
        val looking = ActionItem(
            resources.getString(R.string.sc_looking_for),
            removeLastSeparator(lookingResult),
            ProfileOption.LOOKING_FOR
        ).apply {
            isHidden =
                profile?.privateWhatAreYouLooking == 1
           editForm = editMode

        }

        infoItems.add(looking)
        if (!TextUtils.isEmpty(lookingResult) && !looking.isHidden) visibleInfoItems.add(looking)
        // profile What is your offering?
        val sublistOfferingText = joinSelectedNames(
            profile?.businessWhatDoYouHaveOfferParentsIds,
            SocioCategories.getFundingCategoriesWithFlags()
        )
        val sublistOfferingText2 =
            joinSelectedNames(profile?.businessWhatDoYouHaveOfferServicesIds, SocioCategories.getFundingCategoriesWithFlags()[3].children, isOtherService = true)
        val sublistOfferingText3 =
            joinSelectedNames(profile?.businessWhatDoYouHaveOfferProductsIds, SocioCategories.getFundingCategoriesWithFlags()[4].children, isOtherProduct = true)
        val offeringResult =
            (if (!TextUtils.isEmpty(sublistOfferingText)) "$sublistOfferingText, " else sublistOfferingText) + (if (!TextUtils.isEmpty(
                    sublistOfferingText2
                )
            ) "$sublistOfferingText2, " else sublistOfferingText2) + sublistOfferingText3
        val offerings = ActionItem(
            resources.getString(R.string.sc_offering),
            removeLastSeparator(offeringResult),
            ProfileOption.OFFERING
        ).apply {
            isHidden =profile?.privateWhatDoYouOffer == 1
            editForm = editMode
        }

        infoItems.add(offerings)
        if (!TextUtils.isEmpty(offeringResult) && !offerings.isHidden) visibleInfoItems.add(
            offerings
        )
        // profile Description
        val description = ActionItem(
            resources.getString(R.string.sc_focus_text),
            profile?.description,
            ProfileOption.DESCRIPTION
        ).apply {
            isHidden = profile?.privateDescription == 1
            editForm = editMode
        }
        infoItems.add(description)
        if (!TextUtils.isEmpty(profile?.description) && !description.isHidden) visibleInfoItems.add(
            description
        )
        // Whatever editMode is, the adapter starts with the visible list;
        // refreshLookingAndOffering switches it to infoItems when in edit mode.
        infoPageAdapter?.setItems(visibleInfoItems)
    }

    /**
     * Trims one trailing ", ": "a, b, " becomes "a, b", while "a, , " loses only the last pair.
     */
    fun removeLastSeparator(sr: String): String {
        var str = sr
        if (str.isNotEmpty() && str.endsWith(", ")) {
            str = str.substring(0, str.length - 2)
        }
        return str

    }

    /**
     * 0, 1 and 2 map to the three labels; any other value, or null, gives an empty string.
     */
    private fun genderLabel(type: Int?) = MainApplication.context
        .resources.run {
            when (type) {
                0 -> getString(R.string.sc_man_text)
                1 -> getString(R.string.sc_woman_text)
                2 -> getString(R.string.sc_non_binary_text)
                else -> ""
            }
        }

    /**
     * Recomputes the subtitle of the info row at position from the given profile, using the same
     * rules as buildInfoItems, then redraws that row. Rows for other options keep their text but
     * are still redrawn. position must index the adapter's current item list, or get throws.
     */
    fun refreshProfileFields(profile: Profile, position: Int) {

        val mProfileField = infoPageAdapter?.getItems()?.get(position)
        when ( mProfileField?.viewType) {

            ProfileOption.GENDER -> {
                infoPageAdapter?.getItems()?.get(position)?.subtitle = genderLabel(profile.gender)
            }
            ProfileOption.COUNTRY -> {
                infoPageAdapter?.getItems()?.get(position)?.subtitle =
                    CountryCodes.getInstance().getCountryNameByIso(profile.country)
            }
            ProfileOption.LANGUAGES -> {
                val listLanguages = ArrayList<String>()
                if (!TextUtils.isEmpty(profile.languages)) {
                    if (profile.languages?.contains(",") ==  true) {
                        listLanguages.addAll(profile.languages?.split(",") as ArrayList<String>)
                    } else {
                        listLanguages.add(profile.languages!!)
                    }
                }
                val listLaguagesT = ProfileUtils.languagesToString(listLanguages)
                val value2 = profile.otherLanguages ?: ""
                val languagesTets = (if (!TextUtils.isEmpty(listLaguagesT)) "$listLaguagesT, " else listLaguagesT) + value2
                infoPageAdapter?.getItems()?.get(position)?.subtitle = removeLastSeparator(languagesTets)
            }
            ProfileOption.HOBBIES -> {
                val sublistHobbiesText = joinSelectedNames(
                    profile.businessHobbiesIds,
                    SocioCategories.getHobbies()
                )
                infoPageAdapter?.getItems()?.get(position)?.subtitle = sublistHobbiesText
            }
            ProfileOption.INDUSTRY -> {


                val sublistBusinessIndustryText = joinSelectedNames(
                    profile.businessIndustryIds, SocioCategories.getIndustries()
                )
                val sublistServicesText =
                    joinSelectedNames(profile.businessIndustryServicesIds, SocioCategories.getIndustries()[11].children, isOtherService = true)
                val sublistBusinessText =
                    (if (!TextUtils.isEmpty(sublistBusinessIndustryText)) "$sublistBusinessIndustryText, " else sublistBusinessIndustryText) + sublistServicesText
                infoPageAdapter?.getItems()?.get(position)?.subtitle = removeLastSeparator(sublistBusinessText)
            }
            ProfileOption.RELATIONSHIP -> {
                val sublistRelationshipText =
                    joinSelectedNames(profile.businessStatusIds, SocioCategories.getStatusOptions())
                infoPageAdapter?.getItems()?.get(position)?.subtitle = sublistRelationshipText
            }
            ProfileOption.INCOME -> {
                val sublistIncomeText = joinSelectedText(profile.businessIncomeIds, SocioCategories.getIncomeLevels())
                infoPageAdapter?.getItems()?.get(position)?.subtitle = sublistIncomeText
            }
            ProfileOption.JOB_LEVEL_BUSINESS -> {
                val sublistJobLevelText = joinSelectedText(profile.businessJobIds, SocioCategories.getJobLevels())
                infoPageAdapter?.getItems()?.get(position)?.subtitle = sublistJobLevelText
            }

            ProfileOption.DESCRIPTION -> {
                infoPageAdapter?.getItems()?.get(position)?.subtitle = profile.description
            }
            ProfileOption.LOOKING_FOR -> {
                val sublistLookingText = joinSelectedNames(
                    profile.businessWhatAreYouLookingParentsIds, SocioCategories.getFundingCategories()
                )
                val sublistLookingText2 =
                    joinSelectedNames(profile.businessWhatAreYouLookingServicesIds, SocioCategories.getFundingCategories()[3].children, isOtherService = true)
                val sublistLookingText3 =
                    joinSelectedNames(profile.businessWhatAreYouLookingProductsIds, SocioCategories.getFundingCategories()[4].children, isOtherProduct = true)
                val lookingResult =
                    (if (!TextUtils.isEmpty(sublistLookingText)) "$sublistLookingText, " else sublistLookingText) + (if (!TextUtils.isEmpty(
                            sublistLookingText2
                        )
                    ) "$sublistLookingText2, " else sublistLookingText2) + sublistLookingText3
                infoPageAdapter?.getItems()?.get(position)?.subtitle = removeLastSeparator(lookingResult)
            }
            ProfileOption.OFFERING -> {
                val sublistOfferingText = joinSelectedNames(
                    profile.businessWhatDoYouHaveOfferParentsIds, SocioCategories.getFundingCategoriesWithFlags()
                )
                val sublistOfferingText2 =
                    joinSelectedNames(profile.businessWhatDoYouHaveOfferServicesIds, SocioCategories.getFundingCategoriesWithFlags()[3].children, isOtherService = true)
                val sublistOfferingText3 =
                    joinSelectedNames(profile.businessWhatDoYouHaveOfferProductsIds, SocioCategories.getFundingCategoriesWithFlags()[4].children, isOtherProduct = true)
                val offeringResult =
                    (if (!TextUtils.isEmpty(sublistOfferingText)) "$sublistOfferingText, " else sublistOfferingText) + (if (!TextUtils.isEmpty(
                            sublistOfferingText2
                        )
                    ) "$sublistOfferingText2, " else sublistOfferingText2) + sublistOfferingText3
                infoPageAdapter?.getItems()?.get(position)?.subtitle = removeLastSeparator(offeringResult)
            }
            else -> {
            }
        }
        infoPageAdapter?.notifyItemChanged(position)
    }

    /**
     * Turns the ticked rows of sectionItems back into field lists and saves them. Both title rows
     * are dropped, so parent positions run through both sections in one sequence, and
     * addParentOfferField shifts the offering ones back.
     */
    fun saveSectionItems() {
        offerParentFields.clear()
        offerServiceFields.clear()
        offerProductFields.clear()
        lookingParentFields.clear()
        lookingServiceFields.clear()
        lookingProductFields.clear()
        val itemsFirstSection: ArrayList<SociosListItem> = ArrayList()
        itemsFirstSection.addAll(sectionItems)
        itemsFirstSection.removeAt(0)//remove title
        // After the first removal, the second title sits at index getFundingCategories().size.
        // With N looking-for categories, [title, c0..cN-1, title, o0..] becomes [c0..cN-1, o0..].
        itemsFirstSection.removeAt(SocioCategories.getFundingCategories().size)
        for (i in itemsFirstSection.indices) {
            val parent = itemsFirstSection[i]
            // Only title rows count. SERVICES and PRODUCTS contribute their ticked children, and
            // every other category contributes itself.
            if (parent.isTitleItem) {
                if (parent.viewType == ProfileOption.PRODUCTS) {
                    for (m in parent.children.indices) {
                        val telScopeChild = parent.children[m]
                        if (telScopeChild.isTitleItem) {
                            addProductOfferField(telScopeChild, parent.isVisibleOffer, m)
                        }
                    }
                } else if (parent.viewType == ProfileOption.SERVICES) {
                    for (k in parent.children.indices) {
                        val telScopeServicesChild = parent.children[k]
                        if (telScopeServicesChild.isTitleItem) addServiceOfferField(
                            telScopeServicesChild,
                            parent.isVisibleOffer,
                            k
                        )

                    }
                }
                if (parent.viewType != ProfileOption.SERVICES && parent.viewType != ProfileOption.PRODUCTS) {
                    addParentOfferField(parent, parent.isVisibleOffer, i)

                }
            }
        }
        // Needs a non-null profile, because saveProfileFields dereferences it with !!.
        saveProfileFields()
    }

    /**
     * Example: a looking-for parent at position 2 gets type 2, and an offering parent at position
     * 8 also gets type 2; the list it lands in keeps the two apart.
     */
    private fun addParentOfferField(item: SociosListItem, isOffer: Boolean, position: Int) {
        val field = AdditionalProfileField()
        // offering parents follow the looking-for ones in the combined list
        field.type = if (isOffer) position - 6 else position
        if (isOffer) {
            offerParentFields.add(field)
        } else {
            lookingParentFields.add(field)
        }
    }

    /**
     * Maps a child index to its stored type. Product child 5 becomes 205 here, and service child 3
     * becomes 103 below; getSectionList and joinSelectedNames subtract these offsets again.
     */
    private fun addProductOfferField(item: SociosListItem, isOffer: Boolean, position: Int) {
        val field = AdditionalProfileField()
        field.type = position + 200
        if (isOffer) {
            offerProductFields.add(field)
        } else {
            lookingProductFields.add(field)
        }
    }

    private fun addServiceOfferField(item: SociosListItem, isOffer: Boolean, position: Int) {
        val field = AdditionalProfileField()
        field.type = position + 100
        if (isOffer) {
            offerServiceFields.add(field)
        } else {
            lookingServiceFields.add(field)
        }
    }

    /**
     * Saves each of the six field lists, stores the returned ids as strings on the profile, and
     * then refreshes the LOOKING_FOR and OFFERING rows. Only the local Profile changes; the
     * profile service's updateProfile is not called here.
     */
    fun saveProfileFields() {
        profile!!.businessWhatDoYouHaveOfferParentsIds = ProfileUtils.idsToString(
            ZangiEngine.getInstance().transportService
                .saveAdditionalProfileFields(
                    offerParentFields
                )
        )
        profile!!.businessWhatAreYouLookingParentsIds =
            ProfileUtils.idsToString(
                ZangiEngine.getInstance().transportService
                    .saveAdditionalProfileFields(
                        lookingParentFields
                    )
            )
        profile!!.businessWhatDoYouHaveOfferProductsIds =
            ProfileUtils.idsToString(
                ZangiEngine.getInstance().transportService
                    .saveAdditionalProfileFields(
                        offerProductFields
                    )
            )
        profile!!.businessWhatAreYouLookingProductsIds =
            ProfileUtils.idsToString(
                ZangiEngine.getInstance().transportService
                    .saveAdditionalProfileFields(
                        lookingProductFields
                    )
            )
        profile!!.businessWhatDoYouHaveOfferServicesIds =
            ProfileUtils.idsToString(
                ZangiEngine.getInstance().transportService
                    .saveAdditionalProfileFields(
                        offerServiceFields
                    )
            )
        profile!!.businessWhatAreYouLookingServicesIds =
            ProfileUtils.idsToString(
                ZangiEngine.getInstance().transportService
                    .saveAdditionalProfileFields(
                        lookingServiceFields
                    )
            )
        refreshInfoItems()
    }

    /**
     * Hands the current profile to the profile service under the registered user id.
     */
    fun openBuyCredit() {
        BaseScreen.getZangiProfileService().updateProfile(profile, PhoneUtils.getCurrentRegisteredUserId())
    }

    /**
     * Updates only the LOOKING_FOR and OFFERING rows from the profile's id strings and redraws
     * each one. Returns early when the adapter has no items.
     */
    fun refreshInfoItems() {
        if (infoPageAdapter?.getItems() == null){
            return
        }else{
            for (i in infoPageAdapter?.getItems()!!.indices) {
                val mProfileField = infoPageAdapter?.getItems()!![i]
                if (mProfileField.viewType === ProfileOption.LOOKING_FOR) {
                    val sublistLookingText = joinSelectedNames(
                        profile?.businessWhatAreYouLookingParentsIds,
                        SocioCategories.getFundingCategories()
                    )
                    val sublistLookingText2 =
                        joinSelectedNames(profile?.businessWhatAreYouLookingServicesIds, SocioCategories.getFundingCategories()[3].children, isOtherService = true)
                    val sublistLookingText3 =
                        joinSelectedNames(profile?.businessWhatAreYouLookingProductsIds, SocioCategories.getFundingCategories()[4].children, isOtherProduct = true)
                    val lookingResult1 = (if (!TextUtils.isEmpty(sublistLookingText)) "$sublistLookingText, " else sublistLookingText) + (if (!TextUtils.isEmpty(
                            sublistLookingText2
                        )
                    ) "$sublistLookingText2, " else sublistLookingText2) + sublistLookingText3
                    val lookingResult = removeLastSeparator(lookingResult1)
                    if (mProfileField.viewType === ProfileOption.LOOKING_FOR) {
                        mProfileField.subtitle = lookingResult
                    }
                    infoPageAdapter?.notifyItemChanged(i)
                } else if (mProfileField.viewType === ProfileOption.OFFERING) {
                    val sublistOfferingText = joinSelectedNames(
                        profile?.businessWhatDoYouHaveOfferParentsIds,
                        SocioCategories.getFundingCategoriesWithFlags()
                    )
                    val sublistOfferingText2 =
                        joinSelectedNames(profile?.businessWhatDoYouHaveOfferServicesIds, SocioCategories.getFundingCategoriesWithFlags()[3].children, isOtherService = true)
                    val sublistOfferingText3 =
                        joinSelectedNames(profile?.businessWhatDoYouHaveOfferProductsIds, SocioCategories.getFundingCategoriesWithFlags()[4].children, isOtherProduct = true)
                    val offeringResult1 = (if (!TextUtils.isEmpty(sublistOfferingText)) "$sublistOfferingText, " else sublistOfferingText) + (if (!TextUtils.isEmpty(
                            sublistOfferingText2
                        )
                    ) "$sublistOfferingText2, " else sublistOfferingText2) + sublistOfferingText3
                    val offeringResult = removeLastSeparator(offeringResult1)
                    if (mProfileField.viewType === ProfileOption.OFFERING) {
                        mProfileField.subtitle = offeringResult
                    }
                    infoPageAdapter?.notifyItemChanged(i)
                }
            }
        }
    }
    /**
     * Looks the contact up again, by number and then by ext id. Without a contact or numbers it
     * does nothing. In back mode it returns to the previous screen; otherwise it opens a chat with
     * the first number.
     */
    private fun openChat() {
        var contact = ZangiEngine.getInstance().contactService.getContactByNumber(contactNumber)
        if (contact == null) {
            contact = ZangiEngine.getInstance().contactService.getContactByExtId(contactExtId?:0L)
        }
        if (contact == null) {
            return
        }
        val numbers = contact.numbers
         if (!numbers.isEmpty()) {
             if (isBackMode) {
                 activityRef?.get()?.onBackPressed()
            } else startConversation(numbers[0].number)

        }

    }

    /**
     * Normalises the number against the user's country code; a number that cannot be normalised
     * shows a toast and stops. An existing conversation is reused, otherwise a single chat is
     * created. The chat opens inside HomeActivity's drawer when that activity exists. Afterwards
     * the search screen is closed, this activity is finished and all chat screens are closed.
     */
    protected fun startConversation(number: String?) {
        var number = number
        number = PhoneUtils.getE164WithoutPlus(number, PhoneUtils.getZipCode(), false)
        Logger.info("TAG", "!!!!!Start conversation with $number")
        if (number == null) {
            Toast.makeText(MainApplication.context, R.string.invalid_number, Toast.LENGTH_SHORT)
                .show()
            return
        }
        var conversation = Engine.getInstance().transportService.getConversation(number)
        if (conversation == null) {
            conversation = Conversation()
            conversation.createSingleChat(number)
        }
        val homeActivity = HomeActivity.getInstance()
        if (homeActivity == null) {
            ChatScreenManager.openConversation(conversation, null, null, null, false, true)
        } else {
            ChatScreenManager.openConversation(conversation, homeActivity, R.id.drawer_layout, null, false, true)
        }
        val homeScreen = SocialSearchFragment.instance.get()
        homeScreen?.closeScreen()
        activityRef?.get()?.finish()
        ChatScreenManager.closeAllScreens()
    }

    /**
     * Confirms unblocking, or returns at once when the activity is gone. The dialog cannot be
     * dismissed by tapping outside or pressing back, and Cancel does nothing. On confirm, the
     * progress bar shows until the service calls back; the callback hides it and relabels the
     * header row at position as blockable again.
     */
    open fun showUnblockDialog(unblockNumbers: List<String>, position: Int) {
        if (activityRef?.get() == null) return
        val alertDialogBuilder = DialogUtils.getAlertDialogBuilder(activityRef?.get())
        alertDialogBuilder.setTitle(R.string.unbloc_button)
        alertDialogBuilder.setMessage(R.string.unblock_contact_text)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setPositiveButton(
            activityRef?.get()!!.getString(R.string.unbloc_button).toUpperCase()
        ) { _, _ ->
            getProgressBar()?.visibility = View.VISIBLE
            // The listener's onNetworkChanged is the completion callback for the unblock request.
            Engine.getInstance().blockContactService.unblock(unblockNumbers, PhoneUtils.getZipCode(), object : NetworkChangeListener {
                override fun onNetworkChanged() {
                    getProgressBar()?.visibility = View.GONE
                    getHeaderAdapter()?.items?.get(position)?.titleText =
                        activityRef?.get()?.resources?.getString(R.string.sc_block_this_contact_text)
                            ?: ""
                    getHeaderAdapter()?.notifyDataSetChanged()
                }

            })


        }
        alertDialogBuilder.setNegativeButton(
            activityRef?.get()!!.getString(R.string.cancel).toUpperCase()
        ) { _, _ -> }
        val alert = alertDialogBuilder.create()
        alert.show()
        // The width comes from DialogUtils and is set after show(), with the height wrapping the
        // content.
        val window = alert.window
        if (window != null) {
            window.setLayout(DialogUtils.getDialogWidth(), LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        DialogUtils.setButtonsStyle(alert)
    }

    /**
     * Checks each contact number, normalised with the user's country code, against the block list
     * and returns true at the first hit. No contact or no numbers gives false.
     */
    private fun isBlockedContact(): Boolean {
        val userCC = PhoneUtils.getZipCode()
        val numbers = contact?.numbers
        if (numbers != null && !numbers.isEmpty()) {
            for (i in numbers) {
                val userNumber = PhoneUtils.getE164WithoutPlus(i.number, userCC, false)
                blockedNumber = Engine.getInstance().blockContactService.getBlockedNumber(userNumber)
                if (blockedNumber != null) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Rejects the batch with a toast when it has more than 10 items or photoCount is already over
     * 10. Thumbnails are made on a worker thread because that step decodes and compresses images.
     * addUploadedMedia then runs on the main thread with the same list.
     */
    fun uploadMediaList(list: List<ImageVideoTransferModel>) {

       if (list.size > 10 || photoCount > 10) {
            BaseScreen.showCustomToast(MainApplication.context, R.string.sc_you_can_add_photo)
            return
        }

        if (list.size > 0) {
            mediaProgressBar?.visibility =View.VISIBLE
        }
        Thread {
            for (model in list) {
                model.thumbPath = createProfileThumb(model)
            }
            MainApplication.mainHandler.post { addUploadedMedia(list) }
        }.start()
    }
    /**
     * Same flow, with a limit of 3 checked against the batch size and videoCount.
     */
    fun uploadPhotos(list: List<ImageVideoTransferModel>) {
        if (list.size > 3 || videoCount > 3) {
            BaseScreen.showCustomToast(MainApplication.context, R.string.sc_you_can_add_video)
        } else {
            if (list.size > 0) {
                mediaProgressBar?.visibility =View.VISIBLE
            }
            Thread {
                for (model in list) {
                    model.thumbPath = createProfileThumb(model)
                }
                MainApplication.mainHandler.post { addUploadedMedia(list) }
            }.start()
        }
    }
    /**
     * The chooser opens at once when permission is already held, or from the callback when it
     * reports isWarn.
     */
    private fun requestBackgroundPermission() {

        val granted = PermissionHelper.checkPermission(activityRef?.get(), 1007, true, object : PermissionHelper.PermissionCallback {
            override fun onResult(array: ArrayList<Pair<String, Boolean>>, isWarn: Boolean) {
                if (isWarn) {
                    openChooseBackground()
                }
            }
        })
        if (granted) {
            openChooseBackground()
        }
    }

    /**
     * Opens only for a contact with exactly one number in onlyZangiNumbersList, and an invalid
     * number shows a toast. A contact with several such numbers, or none, opens nothing.
     */
    private fun openChooseBackground() {
        var contact = ZangiEngine.getInstance().contactService.getContactByNumber(contactNumber)
        if (contact == null) {
            contact = ZangiEngine.getInstance().contactService.getContactByExtId(contactExtId?:0L)
        }
        if (contact == null) {
            return
        }

        val intent = Intent(activityRef?.get(), ScreenChooseBackground::class.java)
        if (contact.onlyZangiNumbersList != null && !contact.onlyZangiNumbersList.isEmpty()) {
            if (contact.onlyZangiNumbersList.size == 1) {
                if (PhoneUtils.isNumberInvalid(contact.onlyZangiNumbersList[0].number)) {
                    BaseScreen.showCustomToast(activityRef?.get(), R.string.invalid_number)
                    return
                }
                intent.putExtra(Constants.CHOOSE_BACKGROUND_NUMBER, contact.onlyZangiNumbersList[0].number)
                activityRef?.get()!!.startActivity(intent)
            }
        }
    }

    /**
     * Passes every number of the contact, normalised, with failed ones dropped, to the shared
     * media screen. It requires onlyZangiNumbersList to be non-null but sends all numbers, not
     * only those in that list.
     */
    private fun openSharedMedia() {
        var contact = ZangiEngine.getInstance().contactService.getContactByNumber(contactNumber)
        if (contact == null) {
            contact = ZangiEngine.getInstance().contactService.getContactByExtId(contactExtId?:0L)
        }
        if (contact == null) {
            return
        }

        val numbers = contact.numbers
        val userUN = PhoneUtils.getZipCode()
        if (contact.onlyZangiNumbersList != null) {
            val tempNumbers = (0 until numbers.size).map { numbers[it].number }
            val resultList =
                tempNumbers.mapNotNull {
                    PhoneUtils.getE164WithoutPlus(
                        it,
                        userUN,
                        false
                    )
                }
            val mArrayOfStrings = resultList.toTypedArray()
            val intent = Intent(activityRef?.get(), SharedMediaActivity::class.java)
            intent.putExtra(Constants.SHARED_MEDIA_NUMBERS, mArrayOfStrings)
            activityRef?.get()!!.startActivity(intent)
        }
    }

    /**
     * Stops when CallUtils does not enable calls with video.
     */
    private fun startVideoCall() {
        if (!CallUtils.setCallsEnabled(true, true)) {
            return
        }
        val callName = MainApplication.context.resources.getText(R.string.video_call) as String
        openChooseBackgroundOrCall(ContactAction.FREE_VIDEO_CALL, callName)
    }

    /**
     * Finds the contact by ext id in the cache, then by number, and returns when neither exists or
     * the contact has no numbers. With exactly one number, the number part of its full number is
     * called. The third argument is the display name, or the number's email when there is no
     * display name.
     */
    private fun openChooseBackgroundOrCall(type: ContactAction, callName: String) {
        val jidNum = Engine.getInstance().contactService.contactsCache.findContactById(contactExtId)
            ?: Engine.getInstance().contactService.getContactByNumber(contactNumber)
            ?: return

        val numberList = jidNum.numbers

        if (numberList == null || numberList.isEmpty()) {
            return
        }

        val userUN = PhoneUtils.getZipCode()

        if (numberList.size == 1) {
            val userCode = PhoneUtils.getNumberFromFullNumber(numberList[0].fullNumber)
            callContactNumber(
                userCode,
                userUN,
                jidNum.displayName ?: numberList[0].email
            )
        } else {
            val zangiContactList = jidNum.numbers
            if (zangiContactList != null && !zangiContactList.isEmpty() && zangiContactList.size == 1) {
                val number: String = zangiContactList[0].number ?: zangiContactList[0].fullNumber ?: return
                callContactNumber(
                    number,
                    userUN,
                    jidNum.displayName ?: zangiContactList[0].email
                )
            }
        }

    }

    /**
     * Enables calls without video, then places the call.
     */
    private fun startFreeCall() {
        CallUtils.setCallsEnabled(true, false)
        val callName = MainApplication.context.resources.getText(R.string.free_call) as String
        openChooseBackgroundOrCall(ContactAction.FREE_CALL, callName)
    }


    /**
     * Calls only when the normalised number is not blocked. After calling, a configuration key
     * stores the number for calls without an email, and an empty string for calls with one. A
     * blocked number shows the block dialog instead; if it reports activation, header row 5 is
     * relabelled as unblock.
     */
    private fun callContactNumber(callContact: String?, userCC: String?, email: String?) {

        val callNumber = PhoneUtils.getE164WithoutPlus(callContact, userCC, true)

        val zangiBlockNumber: ZangiBlockNumber? =
            Engine.getInstance().blockContactService.getBlockedNumber(callNumber)
        if (zangiBlockNumber == null) {
            CallUtils.makeCall(activityRef?.get(), callContact, email)
            if (!TextUtils.isEmpty(email)) {
                BaseScreen.getConfigurationService()
                    .putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
            } else {
                BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", callContact, true)
            }
        } else {
            CallUtils.showBlockDialog(activityRef?.get(), callNumber, object : VisibilityListener2 {
                override fun onResult(activeted: Boolean) {
                    if (activeted) {

                        getHeaderAdapter()?.items?.get(5)?.titleText =
                            activityRef?.get()?.resources?.getString(R.string.unblock_contact)
                                ?: ""
                        getHeaderAdapter()?.notifyItemChanged(5)
                    }
                }
            })
        }

    }

    /**
     * Offers capture or gallery for photos or videos. Index 0 captures; index 1 opens the gallery
     * flagged as the profile screen, with the matching request code. The sheet shows only if the
     * activity is not finishing, and activityRef?.get()!! throws if the activity has been
     * collected.
     */
    fun showMediaPickerSheet(isVideo: Boolean) {
        val sheet = CallTypeBottomSheet(true)
        sheet.setContactNameVisible(false)
        val items = ArrayList<BottomSheetAdapter.SheetItem>()
        if (isVideo) {
            items.add(BottomSheetAdapter.SheetItem(0, R.string.take_video_title))
            items.add(BottomSheetAdapter.SheetItem(0, R.string.choose_video))
        } else {
            items.add(BottomSheetAdapter.SheetItem(0, R.string.take_photo_title))
            items.add(BottomSheetAdapter.SheetItem(0, R.string.choose_photo))
        }
        sheet.setAdapter(BottomSheetAdapter(MainApplication.context, items))
        sheet.setItemClickListener(object : IntSelectionListener {
            override fun onIndexChanged(position: Int) {
                when (position) {
                    0 -> {
                        if (isVideo) {
                            MediaPicker.takeVideo(activityRef?.get()!!)
                        } else {
                            MediaPicker.takePhoto(activityRef?.get()!!)
                        }
                        sheet.dismiss()
                    }
                    1 -> {
                        val bundle = Bundle()
                        bundle.putBoolean("SC_IS_PROFILE_SCREEN", true)
                        if (isVideo) {
                            MediaPicker.openGallery(
                                activityRef?.get(),
                                GallerySelectType.SELECT_VIDEO,
                                bundle,
                                MainActivity.VIDEO_REQUEST_CODE
                            )
                        } else {
                            MediaPicker.openGallery(
                                activityRef?.get(),
                                GallerySelectType.SELECT_IMAGE,
                                bundle,
                                MainActivity.IMAGE_REQUEST_CODE
                            )
                        }
                        sheet.dismiss()
                    }
                    else -> sheet.dismiss()
                }
            }
        })
        if (activityRef != null) {
            if (!activityRef?.get()!!.isFinishing) {
                val activity = activityRef?.get() as FragmentActivity
                sheet.show(activity.supportFragmentManager, "asd")
            }
        }
    }

    /**
     * Shows the preview options. The chosen text, or the default from previewTextId when none
     * comes back, becomes notificationPreview and the text of the row at position.
     */
    private fun showNotificationPreviewSheet(position: Int) {
        var mContext: Context = activityRef?.get() ?: MainApplication.context
        mContext.resources.getString(R.string.show_preview_default_on)
        DialogUtils.showAlertSheet(mContext, Any(), AlertDialogHelper.AlertType.NOTIFICATION_PREVIEW) { previewText: String? ->
            notificationPreview = previewText
                ?: mContext.resources.getString(previewTextId ?: R.string.show_preview_default_on)
            getHeaderAdapter()?.items?.get(position)?.descriptionText = notificationPreview!!
            getHeaderAdapter()?.notifyItemChanged(position)
        }
    }

    /**
     * Opens the full media screen. The media index is position minus 2 for a gallery tap and
     * position minus 1 otherwise, so gallery position 5 opens item 3. The user number is the own
     * id or contactNumber, and the profile image is passed only when it is set.
     */
    override fun onItemSelected(position: Int, isGallery: Boolean) {
        mediaProgressBar?.visibility = View.GONE
        val args = Bundle()
        args.putBoolean("SC_PROFILE_IS_EDIT_MODE", editMode)
        args.putString("SC_PROFILE_USER_NAME", profile?.displayName)
        val userID = if (isOwnProfile) PhoneUtils.getCurrentRegisteredUserId() else contactNumber
        args.putString("SC_PROFILE_USER_NAME", profile?.displayName)
        args.putString("SC_PROFILE_USER_NUMBER", userID)
        args.putInt("SC_MEDIA_POSITION", if (isGallery) position - 2 else position - 1)

        if (profile?.img != null && profile?.img!!.isNotEmpty()) {
            args.putString("profileImage", profile?.img)
        }
        BaseScreen.getScreenService().openScreen(SCMyProfileFragment::class.java, args)
    }

    /**
     * Both the empty state and the message button lead to openChat.
     */
    override fun showEmptyState() {
        openChat()
    }

    override fun onMessageClick() {
        showEmptyState()
    }

    /**
     * Rows with children get the list view type; rows without children get the plain one.
     */
    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return if (!model.hasChildren()) ItemViewType.TYPE_OF_ZOTHER_VIEW else ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST
    }

    /**
     * Copies edited texts back onto the profile for first and last name, expertise, company,
     * description and country; the country is converted from a name back to its ISO code. Other
     * options are ignored, and a null list does nothing.
     */
    fun onProfileChanged(newFields: ArrayList<ActionItem>?) {
        if (newFields == null) {
            return
        }
        for (pField in newFields) {
            when (pField.viewType) {
                ProfileOption.FIRST_NAME -> {
                    profile?.firstName = pField.subtitle
                }
                ProfileOption.LAST_NAME -> {
                    profile?.lastName = pField.subtitle
                }
                ProfileOption.EXPERTISE -> {
                    profile?.expertise = pField.subtitle
                }
                ProfileOption.COMPANY -> {
                    profile?.companyName = pField.subtitle
                }
                ProfileOption.DESCRIPTION ->{
                    profile?.description = pField.subtitle
                }
                ProfileOption.COUNTRY ->{
                    profile?.country = CountryCodes.getInstance().getIsoByCountryName(pField.subtitle)
                }
                else -> {
                }
            }
        }
    }


    /**
     * Counts the media files shared with the contact off the main thread and writes the count into
     * header row 3. It holds the adapter weakly, so a closed screen just drops the result.
     */
    class ProfileEditFragmentTask(private val viewRef: WeakReference<ProfileActionsAdapter?>) :
        AsyncTask<ZangiContact?, Unit, String>() {
        /**
         * Counts only contacts with at least one number in onlyZangiNumbersList; otherwise, or for
         * a null contact, the result is "0". With one number, files are counted by ppUriSuffix,
         * which falls back to the first full number or an empty string. With several, the counts
         * for each normalised full number are summed.
         */
        override fun doInBackground(vararg contacts: ZangiContact?): String {
            val ppUriSuffix: String?
            var countFiles = 0
            if (contacts[0]?.onlyZangiNumbersList != null && contacts[0]?.onlyZangiNumbersList!!.size > 0) {
                if (contacts[0]?.ppUriSuffix != null) {
                    ppUriSuffix = contacts[0]?.ppUriSuffix
                } else if (contacts[0]?.numbers != null) {
                    ppUriSuffix =
                        if (contacts[0]!!.numbers!!.size > 0) contacts[0]!!.numbers[0].fullNumber!! else ""
                } else {
                    ppUriSuffix = ""
                }
                if (contacts[0]!!.onlyZangiNumbersList!!.size == 1) {
                    return Engine.getInstance().transportService.getConversationMediaFiles(ppUriSuffix, false).size.toString()
                } else if (contacts[0]?.onlyZangiNumbersList!!.size > 1) {
                    for (number in contacts[0]!!.onlyZangiNumbersList) {
                        countFiles += Engine.getInstance()
                            .transportService.getConversationMediaFiles(
                                PhoneUtils.normalizeNumber(
                                    number.fullNumber
                                ), false
                            ).size
                    }
                    return "$countFiles"
                }
            }
            return "0"
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            viewRef.get()?.items?.get(3)?.descriptionText = result
            viewRef.get()?.notifyItemChanged(3)

        }
    }


    /**
     * Collects the contact's normalised numbers, skipping duplicates and numbers that fail to
     * normalise. It then offers unblock if any number is blocked, and block otherwise.
     */
    private fun blockContactCheck(position: Int) {
        val blockingList = ArrayList<String>()
        if (contact != null) {
            val userCC = PhoneUtils.getZipCode()
            for (i in contact!!.numbers) {
                val number = PhoneUtils.getE164WithoutPlus(i.number, userCC, false)
                if (number != null && !blockingList.contains(number)) {
                    blockingList.add(number)
                }
            }
        }

        if (isBlockedContact()) {
            showUnblockDialog(blockingList, position)
        } else {
            showBlockDialog(blockingList,position)
        }
    }


    /**
     * Confirms blocking; unlike the unblock dialog, this one can be dismissed by tapping outside
     * or pressing back. On confirm, the progress bar shows; when the service calls back, header
     * row forType is relabelled as unblock and the bar is hidden.
     */
    open fun showBlockDialog(blockingNumberList: List<String>, forType: Int) {
        if (activityRef?.get() == null) {
            return
        }

        val builder = DialogUtils.getAlertDialogBuilder(activityRef?.get())
        builder.setTitle(R.string.bloc_button)
        builder.setMessage(R.string.block_contact_info_text)
        builder.setCancelable(true)
        builder.setPositiveButton(
            activityRef?.get()?.getString(R.string.bloc_button)?.toUpperCase()
        ) { _, _ ->
            getProgressBar()?.visibility = View.VISIBLE
            Engine.getInstance().blockContactService.block(blockingNumberList, PhoneUtils.getZipCode(), object  : NetworkChangeListener {
                override fun onNetworkChanged() {
                    getHeaderAdapter()?.items?.get(forType)?.titleText =
                        activityRef?.get()?.resources?.getString(R.string.unblock_contact) ?: ""
                    getHeaderAdapter()?.notifyDataSetChanged()
                    getProgressBar()?.visibility = View.GONE
                }

            })
        }
        builder.setNegativeButton(
            activityRef?.get()!!.getString(R.string.cancel).toUpperCase()
        ) { _, _ -> }
        val alert = builder.create()
        alert.show()
        val window = alert.window
        window?.setLayout(DialogUtils.getDialogWidth(), LinearLayout.LayoutParams.WRAP_CONTENT)
        DialogUtils.setButtonsStyle(alert)
    }

    /**
     * Stores the link for the matching network and sets its private flag to 1 or 0. It then sends
     * the whole profile to the profile service, even when the tag matches no network.
     */
    override fun onSocialLinkChanged(link: String?, isPrivate: Boolean, tag: Any) {
        when (tag) {
            ProfileOption.ITEM_FACEBOOK_LINKS -> {
                profile?.profileFaceBookLink = link
                if (isPrivate) profile?.privateProfileFaceBookLink = 1 else profile?.privateProfileFaceBookLink = 0
            }
            ProfileOption.ITEM_INSTAGRAM_LINKS -> {
                profile?.profileInstagramLink = link
                if (isPrivate) profile?.privateProfileInstagramLink = 1 else profile?.privateProfileInstagramLink = 0
            }
            ProfileOption.ITEM_LINKEDIN_LINKS -> {
                profile?.profileLinkedinLink = link
                if (isPrivate) profile?.privateProfileLinkedinLink = 1 else profile?.privateProfileLinkedinLink = 0
            }
            ProfileOption.ITEM_SNAPCHAT_LINKS -> {
                profile?.profileSnapChatLink = link
                if (isPrivate) profile?.privateProfileSnapChatLink = 1 else profile?.privateProfileSnapChatLink = 0
            }
            ProfileOption.ITEM_TWITTER_LINKS -> {
                profile?.profileTwitterLink = link
                if (isPrivate) profile?.privateProfileTwitterLink = 1 else profile?.privateProfileTwitterLink = 0
            }
            ProfileOption.ITEM_TIK_TOK_LINKS -> {
                profile?.profileTikTokLink = link
                if (isPrivate) profile?.privateProfileTikTokLink = 1 else profile?.privateProfileTikTokLink = 0
            }
        }
        BaseScreen.getZangiProfileService().updateProfile(profile, PhoneUtils.getCurrentRegisteredUserId())
    }

    /**
     * Opens the stored link for the tapped network in a viewing activity, and a missing link
     * becomes an empty Uri. FLAG_ACTIVITY_NEW_TASK is needed because the start uses the
     * application context rather than an activity. A missing handler is only logged.
     */
    override fun onActionClick(tag: Any) {
        var url: String? = ""

        when (tag) {
            ProfileOption.ITEM_FACEBOOK_LINKS -> {
                url = profile?.profileFaceBookLink
            }
            ProfileOption.ITEM_LINKEDIN_LINKS -> {
                url = profile?.profileLinkedinLink
            }
            ProfileOption.ITEM_INSTAGRAM_LINKS -> {
                url = profile?.profileInstagramLink
            }
            ProfileOption.ITEM_SNAPCHAT_LINKS -> {
                url = profile?.profileSnapChatLink
            }
            ProfileOption.ITEM_TWITTER_LINKS -> {
                url = profile?.profileTwitterLink
            }
            ProfileOption.ITEM_TIK_TOK_LINKS -> {
                url = profile?.profileTikTokLink
            }
            else -> {
                url = ""
            }
        }

        if (TextUtils.isEmpty(url)) {
            url = ""

        }
        val webpage = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            MainApplication.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.info("TAG", "" + e)
        }
    }
    /**
     * Routes taps on header rows. The call and chat row falls to else here; its call and video
     * buttons go through FragmentCallback.
     */
    override fun onActionSelected(type: ProfileActionType?, position: Int) {
        when (type) {
            ProfileActionType.CREATE_GROUP -> {
                createGroup()
            }
            ProfileActionType.SHARED_MEDIA -> openSharedMedia()
            ProfileActionType.BACKGROUNDS -> requestBackgroundPermission()
            ProfileActionType.BLOCK_CONTACT -> blockContactCheck(position)
            ProfileActionType.NOTIFICATIONS -> showNotificationPreviewSheet(position)
            else -> {
            }
        }
    }


    /**
     * Only a contact with exactly one number goes on to contact details.
     */
    private fun createGroup() {
        var friend = ZangiEngine.getInstance().contactService.getContactByNumber(contactNumber)
        if (friend == null) {
            friend = ZangiEngine.getInstance().contactService.getContactByExtId(contactExtId?:0L)
        }
        if (friend == null) {
            return
        }
        val numbers = friend.numbers
        if (numbers != null && !numbers.isEmpty()) {
            if (friend.numbers != null && friend.numbers.size == 1) {
                openContactDetails(numbers[0].number, numbers[0].email, friend.extId)
            }
        }
    }

    /**
     * Skips numbers that cannot be normalised and the user's own number. Otherwise it opens the
     * contacts screen in single chat mode, passing whichever of ext id, number and email are set.
     */
    protected open fun openContactDetails(number: String?, extraEmail: String?, id: Long?) {
        val userNumber = PhoneUtils.getE164WithoutPlus(number, PhoneUtils.getZipCode(), false)
            ?: return
        if (userNumber == PhoneUtils.getCurrentRegisteredUserId()) {
            return
        }
        val bundle = Bundle()
        if (id != null)
            bundle.putLong("com.zalrebex.sociosnetwork.selectedcontactextid", id)
        if (number != null) bundle.putString("KEY_SELECTED_NUMBER", number)
        if (!TextUtils.isEmpty(extraEmail)) bundle.putString("KEY_SELECTED_EMAIL", extraEmail)
        bundle.putSerializable("ContactsMode", ContactsTabFragment.ContactsMode.SINGLE_CHAT)
        BaseScreen.getScreenService().openScreen(ContactsTabFragment::class.java, bundle)
    }

    // The header's call and video buttons reach the model through FragmentCallback.
    override fun clearData() = onCallClick()

    override fun refreshData() = onVideoCallClick()

    /**
     * Places a free call at once when permission is already held, or from the callback when it
     * reports isWarn.
     */
    fun onCallClick() {
        val granted: Boolean = PermissionHelper.checkPermission(activityRef?.get(), 1001, true, object : PermissionHelper.PermissionCallback {
            override fun onResult(array: ArrayList<Pair<String, Boolean>>, isWarn: Boolean) {
                if (isWarn) {
                    startFreeCall()
                }
            }
        })
        if (granted) {
            startFreeCall()
        }
    }

    /**
     * Same as onCallClick, but starts a video call.
     */
    fun onVideoCallClick() {
        val granted: Boolean = PermissionHelper.checkPermission(activityRef?.get(), 1009, true, object : PermissionHelper.PermissionCallback {
            override fun onResult(array: ArrayList<Pair<String, Boolean>>, isWarn: Boolean) {
                if (isWarn) {
                    startVideoCall()
                }
            }
        })
        if (granted) {
            startVideoCall()
        }
    }

    override fun onToggled(checked: Boolean) {
        // The media grid's add tiles (true for the video one): the stored items are counted off
        // the main thread, then the chooser opens below the limits.
        Thread(LoadCountsRunnable(this, checked)).start()
    }

    /**
     * Applies an edit or removal from the media preview to the grid. An edited photo uses its
     * edited path when present, and a video uses its own path; in both cases the cached bitmap for
     * the old path is evicted. For a removal, the first tile whose token matches is removed. The
     * list is then re-sorted and redrawn, and the adapter's items must be non-null.
     */
    fun onSettingsItemSelected(objectType: Typed) {

        val filePath: String
        val editedId: Long
        if (objectType.type == GalleryObjectType.PHOTO_ENTRY) {
            val item = objectType as PhotoEntry
            editedId = item.changedFildId
            BitmapCache.removeBitmap(item.path)
            filePath = if (!TextUtils.isEmpty(item.editedPath)) item.editedPath else item.path
        } else if (objectType.type == GalleryObjectType.VIDEO_ENTRY) {
            val item = objectType as VideoEntry
            editedId = item.changedFildId
            filePath = item.path
            BitmapCache.removeBitmap(item.path)
        } else {
            if (objectType.type == GalleryObjectType.IMAGE_AND_VIDEO_TYPE) {
                val item = objectType as ImageAndVideo
                for (i in photoGridAdapter?.items!!.indices) {
                    if (photoGridAdapter!!.items!![i].token == item.path) {
                        photoGridAdapter!!.items!!.removeAt(i)
                        break
                    }
                }
            }
            filePath = ""
            editedId = 0L
        }
        for (i in photoGridAdapter?.items!!.indices) {

                // The removal branch leaves the id at 0 and the path empty, so only an edit with
                // an id and a path rewrites the tiles whose id matches.
                if (editedId != 0L && filePath.isNotEmpty()) {
                    if (photoGridAdapter!!.items!![i].id == editedId) {
                        photoGridAdapter!!.items!![i].path = filePath
                    }
                }
        }

        sortMediaItems(photoGridAdapter?.items)
        photoGridAdapter?.notifyDataSetChanged()

    }

    /**
     * Looks up the stored record by the first model's file name and applies its video flag and
     * field id to the whole batch, then re-sorts and redraws. The list must not be empty, and the
     * record must exist and carry a date, since both are dereferenced with !!.
     */
    fun addUploadedMedia(list: List<ImageVideoTransferModel>) {
        val fileName = ProfileImageVideoSaver.getFileExtension(list[0])
        val mediaItem = ZangiEngine.getInstance().transportService.getImageAndVideoByName(fileName)!!
        // The record's date is passed as the id parameter and becomes each tile's fileId.
        addMediaItems(list, mediaItem.isVideo, mediaItem.fieldId, mediaItem.date!!)
        sortMediaItems(photoGridAdapter?.items)
        photoGridAdapter?.notifyDataSetChanged()
    }

    /**
     * Appends one tile per model to the adapter's list and raises the matching count.
     * galleryObject must be a VideoEntry for videos and a PhotoEntry otherwise, or the cast
     * throws. Each tile's id comes from galleryId through setDelay.
     */
    fun addMediaItems(list: List<ImageVideoTransferModel>, isVideo: Boolean, type: Long?, id: Long) {
        val items = photoGridAdapter?.items
        for (model in list) {
            val mediaTransferState = MediaTransferState()
            mediaTransferState.running = false
            mediaTransferState.failed = false
            // the stored media's "<number>/<file name>", as loadMediaItems's tiles carry it
            mediaTransferState.token = UserProfileHelper.getUsername() + "/" + ProfileImageVideoSaver.getFileExtension(model)
            mediaTransferState.thumbPath = model.thumbPath ?: ""
            mediaTransferState.fileId = id
            if (isVideo) {
                videoCount++
                mediaTransferState.path = (model.galleryObject as VideoEntry).path
                mediaTransferState.setDelay(model.galleryId.toLong())
                mediaTransferState.completed = false
            } else {
                photoCount++
                mediaTransferState.completed = true
                mediaTransferState.path = (model.galleryObject as PhotoEntry).path
                mediaTransferState.setDelay(model.galleryId.toLong())
            }
            items?.add(mediaTransferState)
        }
    }

    fun createProfileThumb(model: ImageVideoTransferModel): String {
        val bitmap = if (model is ImageTransferModel) {
            ImageFileUtils.loadSampledBitmap(model.getFileUrl(null), ImageFileUtils.thumbSize)
        } else {
            ImageFileUtils.createThumbnail(
                ThumbnailUtils.createVideoThumbnail(model.getFileUrl(null)!!, 2),
                ImageFileUtils.thumbSize,
                MainApplication.context
            )
        }
        val fileName = ProfileImageVideoSaver.getFileExtension(model)
        val url = "${StorageUtils.getProfileMediaPath()!!}/$fileName"
        val thumbPath = StoragePaths.getPath(url, MessageContentType.profileThumb)
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val bytes = stream.toByteArray()
        bitmap.recycle()
        FileCache.save(thumbPath, bytes)
        return thumbPath
    }


    /**
     * Turns an id string into a ", "-separated list of titles from dataSource. Each field's type,
     * minus 200 for products or 100 for services, indexes dataSource, so a services field of type
     * 103 names dataSource[3]. The other-hobbies title and titles already in the text are skipped.
     * A field's free text is appended when the outer index equals the field's place in the list,
     * and a trailing ", " is trimmed.
     */
    fun joinSelectedNames(
        selectedIds:String?,
        dataSource: ArrayList<SociosListItem>,
        isOtherService : Boolean = false,
        isOtherProduct : Boolean = false
    ): String {

        val answerList = StringBuilder()
        val selectedList = ZangiEngine.getInstance().transportService.getAdditionalProfileFields(selectedIds)
        for (i in dataSource.indices) {
            for (position in selectedList.indices) {
                val mTemp = selectedList[position].type
                val index: Int
                // services ids are offset by 100, products by 200
                if (isOtherProduct) {
                    index = mTemp - 200
                } else
                    if (isOtherService) {
                    index = mTemp - 100
                } else {
                    index = mTemp
                }
                if (i == index) {
                    if (dataSource[i].title != MainApplication.context.resources.getString(R.string.sc_other_hobbies_text) && !answerList.contains(
                            dataSource[i].title ?: ""
                        )) {
                        answerList.append(dataSource[i].title).append(", ")
                    }
                }
                if (i == position) {
                    if (!TextUtils.isEmpty(selectedList[position].other)) {
                        answerList.append(selectedList[position].other!!)
                    }
                }
            }
        }

        return removeLastSeparator(answerList.toString())
    }
    /**
     * Matches a single stored index, compared as text: "2" gives dataSource[2]'s title, while
     * null, empty or out-of-range text gives an empty string.
     */
    fun joinSelectedText(selectedText:String?, dataSource: ArrayList<SociosListItem>
    ): String {
        val answerList = StringBuilder()
        for (i in dataSource.indices) {
            val index: String = i.toString()
            if (index == selectedText) {
                answerList.append(dataSource[i].title).append(",")
            }
        }
        if (answerList.isNotEmpty() && answerList.endsWith(",")) {
            return answerList.substring(0, answerList.length - 1)
        }
        return answerList.toString()
    }

}
