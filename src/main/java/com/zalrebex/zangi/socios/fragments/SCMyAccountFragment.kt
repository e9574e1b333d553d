/*
 * Runs the account step of registration, where the user sets, views or deletes a profile photo
 * that is then pushed to the profile service. onCreateView builds SCMyAccountFragmentView, shows a
 * cached or freshly decoded avatar and registers a receiver for picture changes of the current
 * user. onCompleted either opens ProfileImageActivity or shows the options dialog, whose choices
 * pass a permission check before the camera or gallery opens. Camera and ProfileImageActivity
 * results come back through onActivityResult, go through startCrop and handleCropResult, and end
 * in loadProfileImage. All steps share myProfile, profileImagePath, profileImageUri and the
 * photoDeleted and cropResultReceived flags.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.ProfileImageActivity
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.screens.sms.gallery.GalleryType
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.CompletionListener
import com.zalrebex.zangi.socios.screens.SCMyAccountFragmentView
import com.zalrebex.zangi.utils.DialogUtils
import com.soundcloud.android.crop.Crop
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

class SCMyAccountFragment : SearchToolbarFragment(), CompletionListener, RegistrationDelegate {
    /**
     * onActivityResult tells results apart only by comparing these codes, so they must stay
     * distinct from each other, from galleryRequestCode and from Crop.REQUEST_CROP.
     */
    private val cameraRequestCode = 1990
    private val profileImageRequestCode = 2020
    /**
     * Set to true on deletion and by the receiver, and it selects the deletion branch in
     * loadProfileImage and saveProfileImage; both reset it to false after that branch runs.
     */
    private var photoDeleted = false
    private var profilePictureReceiver: BroadcastReceiver? = null

    /**
     * Written by startCaptureIntent just before the camera opens and read back when the camera
     * result arrives, because the capture intent hands the photo back only through this file.
     */
    private var tempImagePath: String? = null
    /**
     * Only ever set to true, so after the first crop result every later loadProfileImage call
     * decodes again instead of reusing the cached bitmap.
     */
    private var cropResultReceived = false


    /**
     * Assigned only in onCreateView; reading it earlier, including from the bitmap posted by
     * loadProfileImage, throws UninitializedPropertyAccessException.
     */
    private lateinit var rootView: SCMyAccountFragmentView

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super.getOpenedItemViewType(model)
    }

    override fun collectionViewItemClick(position: Int, collectionView: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        return super.collectionViewItemClick(position, collectionView, item)
    }

    override fun onBackgroundClick() {
        return super.onBackgroundClick()
    }

    override fun onKeepCheckBoxClick(value: Boolean) {
        TODO("not implemented")
    }

    override fun onTextChangetListner(s: CharSequence?) {
        return super.onTextChangetListner(s)
    }

    /**
     * Continue and Skip run the base handling first and then both advance to the same gender step,
     * so the photo is optional.
     */
    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
        getRegistrationScreen()?.show(RegistrationActivity.StackEnum.SHOW_SC_GENDER)
    }

    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
        getRegistrationScreen()?.show(RegistrationActivity.StackEnum.SHOW_SC_GENDER)
    }

    override fun onBackBtnClick() {
        return super.onBackBtnClick()
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, index: Int) {
        return super.onStatusScreenGenderItemModel(model, list, index)
    }

    override fun onLinkTextClick(url: String) {
        return super.onLinkTextClick(url)
    }

    /**
     * Returns null when the fragment is detached, but the cast throws ClassCastException if any
     * activity other than RegistrationActivity hosts it.
     */
    fun getRegistrationScreen(): RegistrationNavigator? = (activity as RegistrationActivity?)

    /**
     * An empty string means no photo: showPhotoOptionsDialog tests it, and it is copied into
     * myProfile.img whenever the profile is pushed.
     */
    private var profileImagePath = ""
    private var myProfile: Profile? = null
    /**
     * Starts as the stored username and is replaced by PhoneUtils.getCurrentUserNumber each time
     * the receiver handles a broadcast.
     */
    private var identityNumber = ""
    private var profileImageUri: Uri? = null

    fun getProfileImageUri():Uri? = profileImageUri

    fun setProfileImageUri(uri: Uri?) {
        profileImageUri = uri
    }


    /**
     * Runs at construction, before any view exists, and sets the shared ProfileService.avatarSize.
     * When a profile is stored, it copies its img (or "" if null) into profileImagePath and
     * rebuilds profileImageUri from the value the service keeps under identityNumber.
     */
    init {
        ProfileService.avatarSize = dpToPx(186)
        val username = UserProfileHelper.getUsername()
        identityNumber = username ?: ""
        var profileImage = ""
        myProfile = Engine.getInstance().zangiProfileService.myProfile
        myProfile?.let {
            setProfileImagePath(it.img ?: profileImage)
            profileImageUri = Uri.parse(Engine.getInstance().zangiProfileService.getValue(identityNumber))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ViewModelProviders.of(this).get(MyAccountViewModel::class.java).apply {

        }
    }

    companion object {
        private var TAG = "SCMyAccountFragment"
        private var galleryRequestCode = 1991

        fun getTAG(): String = TAG
        fun getRequestCode(): Int = galleryRequestCode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // context!! requires the fragment to be attached; the view gets this fragment both as its
        // account delegate and, weakly held, as its registration delegate.
        rootView = SCMyAccountFragmentView(context!!).apply {
            myAccountDelegate = this@SCMyAccountFragment
            frame = Frame(0F, 0F, BaseScreen.getConfigurationService().screenWidth, (BaseScreen.getConfigurationService().navigationBarHeight).toFloat())
            delegate = WeakReference<RegistrationDelegate>(this@SCMyAccountFragment)
        }

        setHomeAsUp(true)
        getRegistrationScreen()?.setToolbarVisibility(false)
        getRegistrationScreen()?.setBackIconVisibility(false)
        startRecordVideo()

        activity?.window?.setSoftInputMode(15)

        // rootView lives inside mainView, and mainView is what this method returns.
        mainView.addView(rootView)

        // Restores the avatar only when the profile has a non-empty img. It tries the cached
        // bitmap stored under the fixed cropped key first. If that misses and setFlag returns
        // true, it decodes the file at profileImageUri. If setFlag returns false, it asks the
        // store to save the profile under "avatar" when state is 1 or 5.
        myProfile?.let {
            profileImageUri = Uri.parse(Engine.getInstance().zangiProfileService.getValue(identityNumber))
            if(myProfile?.img != null && myProfile!!.img.isNotEmpty()) {
                val rounded = ImageLoader.getCache()?.getBitmapFromCache("/storage/emulated/0/Socios/.temp/cropped")
                if (rounded != null) {
                    rootView?.iconImage?.image = rounded
                }else{
                    if (getProfileStore().setFlag(identityNumber, true)) {
                        var roundedBitmap: Bitmap? = null
                        try {
                            // When decoding runs out of memory it is retried with RGB_565, which
                            // stores 2 bytes per pixel instead of ARGB_8888's 4; a 558×558 bitmap
                            // drops from 1,245,456 to 622,728 bytes. A second OutOfMemoryError is
                            // swallowed, roundedBitmap stays null and the icon is left unchanged.
                            roundedBitmap = ImageFileUtils.cropCenterRounded(decodeBitmap(profileImageUri?.path), dpToPx(186), dpToPx(186), 360)
                        } catch (e: OutOfMemoryError) {
                            try {
                                roundedBitmap = ImageFileUtils.cropCenterWithConfig(decodeBitmap(profileImageUri?.path), dpToPx(186), dpToPx(186), 360, Bitmap.Config.RGB_565)
                            } catch (e1: OutOfMemoryError) {

                            }
                        }

                        if (roundedBitmap != null) {
                            rootView?.iconImage?.image = roundedBitmap
                        }
                    } else {
                        if (myProfile?.state == 1) {
                            getProfileStore().saveProfile(myProfile, identityNumber, "avatar")
                        } else if (myProfile?.state == 5) {
                            getProfileStore().saveProfile(myProfile, identityNumber, "avatar")
                        }
                    }
                }
            }
        }

        // Reacts to profile picture changes of the current user
        profilePictureReceiver?.let { activity?.unregisterReceiver(it) }
        // Broadcasts for other numbers are ignored. With a TYPE extra, only myProfile is reloaded.
        // Otherwise a HASH extra replaces profileImagePath ("" when null) and a URI extra replaces
        // profileImageUri. photoDeleted is then set, so loadProfileImage, called with needLoad
        // true, skips decoding and runs only its deletion branch.
        profilePictureReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val userNumber = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER")
                identityNumber = PhoneUtils.getCurrentUserNumber("")
                if (userNumber != null && userNumber == identityNumber) {
                    if (intent.hasExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_TYPE")) {
                        myProfile = Engine.getInstance().zangiProfileService.getMyProfile()
                        if (intent.hasExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_IS_DELETEED")) {
                            intent.getBooleanExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_IS_DELETEED", false)
                        }
                    } else {
                        val path = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_URI")
                        if (intent.hasExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_HASH")) {
                            val hash = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_HASH")
                            setProfileImagePath(hash ?: "")

                        }
                        if (path != null) {
                            profileImageUri = Uri.parse(path)
                        }
                        // loadProfileImage only checks img for null, so even a hash of "" leads to
                        // the state 3 update there, whereas saveProfileImage treats "" as empty
                        // and takes the state 6 branch.
                        photoDeleted = true
                        loadProfileImage(profileImageUri?.path, true)
                    }
                }
            }
        }
        activity?.let {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            it.registerReceiver(profilePictureReceiver, IntentFilter("com.zalrebex.sociosnetwork.PROFILE_PICTURE_INTENT"), Context.RECEIVER_NOT_EXPORTED)
        }

        return mainView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration made in onCreateView, so the activity does not keep a
        // receiver that refers to this destroyed fragment.
        activity?.unregisterReceiver(profilePictureReceiver)
    }

    /**
     * Only RESULT_OK results are processed. The camera result crops the file at tempImagePath. A
     * ProfileImageActivity result may carry a PHOTO_URI to crop if the file exists, a "delete"
     * request, or a take_photo path to crop. A crop result sets cropResultReceived before it is
     * handled, so the handler's reload decodes again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cameraRequestCode) {
                val file = File(tempImagePath)
                val fileUri = Uri.fromFile(file)
                startCrop(fileUri)
            } else if (requestCode == profileImageRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.getStringExtra("com.zalrebex.sociosnetwork.PHOTO_URI")
                    val url = data?.getStringExtra("take_photo")
                    uri?.apply {
                        val file = File(uri)
                        if (file.exists()) {
                            val fileUri = Uri.fromFile(file)
                            startCrop(fileUri)
                        }
                    }
                    // Order matters here: photoDeleted and an empty path are set before
                    // saveProfileImage, so that call takes its state 6 branch. The placeholder
                    // icon is shown and the cached cropped bitmap is evicted so it cannot
                    // reappear.
                    if (data?.getStringExtra("delete") != null && data.getStringExtra("delete") == "delete") {
                        photoDeleted = true
                        setProfileImagePath("")
                        rootView?.iconImage?.zImageId = R.drawable.ic_sc_add_my_account
                        ImageLoader.getCache()?.removeBitmapFromCache("/storage/emulated/0/Socios/.temp/cropped")
                        saveProfileImage()
                    }
                    if (url != null) {
                        val file = File(url)
                        val fileUri = Uri.fromFile(file)
                        startCrop(fileUri)
                    }
                }
            } else if (requestCode == Crop.REQUEST_CROP) {
                cropResultReceived = true
                handleCropResult(resultCode, data!!)
            }
        } else if (requestCode == 0) {
            // For a non-OK result with request code 0, both the cropped bitmap and the bitmap
            // cached under the username are evicted; every other non-OK result is ignored.
            ImageLoader.getCache()?.removeBitmapFromCache("/storage/emulated/0/Socios/.temp/cropped")
            ImageLoader.getCache()?.removeBitmapFromCache(UserProfileHelper.getUsername())
        }
    }

    private fun launchCamera() = startCaptureIntent(cameraRequestCode)

    private fun launchGallery() {
        // The gallery is opened with galleryRequestCode, the code the companion exposes through
        // getRequestCode.
        BaseScreen.getNavigationManager().openGallery(activity, GalleryType.GallerySelectType.SELECT_IMAGE_FOR_PROFILE, galleryRequestCode, null)
    }

    /**
     * Rejects non-image paths with a toast, then crops a square into the fixed file from
     * getCroppedFile. Any exception while building or starting the crop intent is swallowed, which
     * leaves the current avatar unchanged.
     */
    fun startCrop(source: Uri) {
        if (!ImageFileUtils.isImageFile(source.path)) {
            showToast(context?.getString(R.string.not_supported_image_type))
            return
        }

        try {
            val file = getCroppedFile()
            val crop = Crop.of(source, Uri.fromFile(file)).apply {
                asSquare()
            }
            startActivityForResult(crop.getIntent(requireContext()), Crop.REQUEST_CROP)
        }catch (e: Exception){
        }
    }

    /**
     * Removes the same temp/cropped file that getCroppedFile hands to the cropper.
     */
    private fun deleteCroppedFile() {
        val dir = File(StoragePaths.getTempDir())
        if (dir.exists()) {
            val file = File(dir.path + "/cropped")
            if (file.exists()) {
                file.delete()
            }
        }
    }

    /**
     * On success the crop output path is displayed through loadProfileImage and passed to the
     * store's setUsername. A RESULT_ERROR keeps the output file, while any other non-OK code
     * deletes it.
     */
    private fun handleCropResult(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val path = Crop.getOutput(result).path
            loadProfileImage(path, false)
            getProfileStore().setUsername(path)
        } else if (resultCode != Crop.RESULT_ERROR) {
            deleteCroppedFile()
        }
    }

    /**
     * With needLoad false it first updates the avatar. The cached bitmap is used directly unless a
     * crop result has arrived, because every crop is written to the same path and the cache entry
     * for that path would still hold the old image. Otherwise the file is decoded on mainExecutor,
     * cached and posted to the main thread, since views may only be touched there. It then pushes
     * myProfile: state 4 with field updates when nothing was deleted; after a deletion, state 3
     * when img is non-null, else state 6.
     */
    fun loadProfileImage(imagePath: String?, needLoad: Boolean) {
        if (imagePath == null) return
        if (!needLoad) {
            var imageBitmap = ImageLoader.getCache()?.getBitmapFromCache(imagePath)
            if (cropResultReceived || imageBitmap == null) {
                MainApplication.mainExecutor.execute {
                    ImageLoader.getCache().removeBitmapFromCache(imagePath)
                    var bitmap: Bitmap? = null
                    try {
                        bitmap = ImageFileUtils.cropCenterRounded(decodeBitmap(imagePath), dpToPx(186), dpToPx(186), 360)
                    } catch (e: OutOfMemoryError) {
                        try {
                            bitmap = ImageFileUtils.cropCenterWithConfig(decodeBitmap(imagePath), dpToPx(186), dpToPx(186), 360, Bitmap.Config.RGB_565)
                        } catch (e1: OutOfMemoryError) {

                        }
                    }
                    if (bitmap != null) {
                        ImageLoader.getCache()?.addBitmapToCache(imagePath, bitmap)
                        MainApplication.mainHandler.post({
                            rootView.iconImage?.image = bitmap
                        })
                    }
                }
            } else {
                rootView.iconImage?.image = imageBitmap
            }
        }
        // Creates a Profile for identityNumber when none exists, so the updates below always have
        // an object to write img into.
        if (myProfile != null) {
            myProfile?.img = profileImagePath
        } else {
            myProfile = Profile(identityNumber)
            myProfile?.img = profileImagePath
        }

        if (!photoDeleted) {
            myProfile?.state = 4
            getRegistrationScreen()?.setUSerProfile(myProfile)
            ZangiEngine.getInstance().zangiProfileService.setOnline(true, myProfile?.key)
            ZangiEngine.getInstance().zangiProfileService.updateProfileFields(myProfile?.firstName, myProfile?.lastName, myProfile?.img, false)
        } else if (photoDeleted) {
            if (myProfile?.img != null) {
                myProfile?.state = 3
                ZangiEngine.getInstance().zangiProfileService.setUserName(myProfile?.key)
                Engine.getInstance().zangiProfileService.updateProfile(myProfile, Engine.getInstance().zangiProfileService.getToken(), identityNumber, "image")
            } else {
                myProfile?.state = 6
                ZangiEngine.getInstance().zangiProfileService.setUserName(myProfile?.key)
                ZangiEngine.getInstance().zangiProfileService.updateProfile(myProfile, myProfile?.key, "avatar")
                ZangiEngine.getInstance().zangiProfileService.updateProfile(myProfile, myProfile?.key, "image")
            }
            getRegistrationScreen()?.setUSerProfile(myProfile)
            photoDeleted = false
        }
    }

    /**
     * hasContactPhoto, called without a contact, is true only when the stored profile for
     * identityNumber has a non-empty img. In that case ProfileImageActivity opens with that key,
     * and on Lollipop and later it uses a shared-element transition from the avatar view; its
     * result returns under profileImageRequestCode. Otherwise the options dialog is shown.
     */
    override fun onCompleted() {
        if (hasContactPhoto(null, identityNumber)) {
            var intent = Intent(activity, ProfileImageActivity::class.java)
            var bundle = Bundle()
            bundle.putString("profile_image", "profile_image")
            intent.putExtras(bundle)
            intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_IMAGE_KEY", identityNumber)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                startActivityForResult(intent, profileImageRequestCode)
            } else {
                val pImage = resources.getString(R.string.profile_image_transition_name)
                val p = androidx.core.util.Pair<View, String>(rootView.iconImage, pImage)
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, p)
                startActivityForResult(intent, profileImageRequestCode, options.toBundle())
            }
        } else {
            showPhotoOptionsDialog()
        }
    }

    /**
     * Creates the temp directory if needed and always returns the same "cropped" file, so each new
     * crop overwrites the previous one.
     */
    private fun getCroppedFile(): File {
        val dir = File(StoragePaths.getTempDir())
        if (!dir.exists()) {
            dir.mkdirs()
        }

        return File(dir.path + "/cropped")
    }

    fun setProfileImagePath(value: String) {
        profileImagePath = value
    }

    private fun showPhotoOptionsDialog() {
        var dialogItemTitles: Array<String>? = null
        val builder = DialogUtils.createBuilder(activity)
        builder.setTitle(R.string.profile_photo_alert_titile)
        var length = 0
        if (profileImagePath.isNotEmpty()) {
            dialogItemTitles = arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo), getString(R.string.delete_photo))
            length = 4
        } else {
            dialogItemTitles = arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo))
            length = 3
        }

        // The list shown is built from this literal two-item array, so position 0 runs the camera
        // permission check and position 1 the gallery check.
        builder.setItems(arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_photo))) { dialog, position ->
            when (position) {
                0 -> {
                    checkCameraPermission()
                }

                1 -> {
                    checkGalleryPermission()
                }

                2 -> {
                    photoDeleted = true
                    setProfileImagePath("")
                }
            }
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        // The dialog is shown only while the activity exists and is not finishing, because showing
        // a dialog on a finishing activity fails with a window token error.
        if (activity != null && !activity!!.isFinishing) {
            dialog.show()
            dialog.window?.setLayout(DialogUtils.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
            DialogUtils.setCurrentDialog(dialog)
        }
    }

    /**
     * Mirrors the profile update in loadProfileImage but goes through getProfileStore and treats
     * an empty img like null. For example, after a delete from onActivityResult img is "", so
     * state becomes 6 and only the "avatar" update is sent.
     */
    private fun saveProfileImage() {
        if (myProfile != null) {
            myProfile?.img = profileImagePath
        } else {
            myProfile = Profile(identityNumber)
            myProfile?.img = profileImagePath
        }

        if (!photoDeleted) {
            myProfile?.state = 4
            getRegistrationScreen()?.setUSerProfile(myProfile)
            getProfileStore().updateProfileFields(myProfile?.firstName, myProfile?.lastName, myProfile?.img, false)
        } else if (photoDeleted) {
            if (!myProfile?.img.isNullOrEmpty()) {
                myProfile?.state = 3
                getProfileStore().setUserName(myProfile?.key)
                Engine.getInstance().zangiProfileService.updateProfile(myProfile, Engine.getInstance().zangiProfileService.getToken(), identityNumber, "image")
            } else {
                myProfile?.state = 6
                getProfileStore().setUserName(myProfile?.key)
                getProfileStore().updateProfile(myProfile, myProfile?.key, "avatar")
            }
            getRegistrationScreen()?.setUSerProfile(myProfile)
            photoDeleted = false
        }
    }

    /**
     * For a contact with an external id, the contacts provider is asked for a photo stream (high
     * resolution preferred); false is returned only when there is no stream and either ppUriSuffix
     * is null or setFlag returns false. Without such a contact, the stored profile for displaynum
     * must exist and have a non-empty img.
     */
    protected override fun hasContactPhoto(zangiContact: ZangiContact?, displaynum: String): Boolean {
        if (zangiContact != null && zangiContact.getExtId() != null) {
            val stream = ContactsContract.Contacts.openContactPhotoInputStream(activity!!.contentResolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, zangiContact.getExtId()!!), true)
            if (stream == null && (zangiContact.ppUriSuffix == null || !Engine.getInstance().zangiProfileService.setFlag(zangiContact.ppUriSuffix, true))) {
                return false
            }
        } else {
            val profile = Engine.getInstance().zangiProfileService.getProfile(displaynum)
            if (profile == null || profile.img == null || profile.img.isEmpty()) {
                return false
            }
        }
        return true
    }

    private fun checkCameraPermission() {
        // The camera opens directly when requestPermission returns true, and otherwise from the
        // callback when the user's answer is OK.
        if (PermissionHelper.requestPermission(activity, 1011, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, isOk: Boolean) {
                        if (isOk) {
                            launchCamera()
                        }
                    }
                })) {
            launchCamera()
        }
    }

    private fun checkGalleryPermission() {
        // Same pattern as checkCameraPermission, with a different request code, ending in
        // launchGallery.
        if (PermissionHelper.requestPermission(activity, 1007, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, isOk: Boolean) {
                        if (isOk) {
                            launchGallery()
                        }
                    }
                })) {
            launchGallery()
        }
    }

    fun setMyProfile(profile: Profile?) {
        myProfile = profile
    }

    // Decodes the image, rotates it by its EXIF orientation and crops it to the avatar size
    private fun decodeBitmap(path: String?): Bitmap? {
        if (path == null) return null
        val bitmap = ImageFileUtils.decodeSampledFile(path, dpToPx(186), dpToPx(186))
        // The orientation is read before the null check, and Integer.parseInt throws
        // NumberFormatException if the EXIF value is not a plain integer.
        var orientation = Integer.parseInt(ProfileService.readExifOrientation(path))
        if (bitmap == null) return null
        val ret_bmp = ProfileService.rotateBitmap(bitmap, orientation)
        // OPTIONS_RECYCLE_INPUT recycles ret_bmp once the thumbnail is made, so only the returned
        // bitmap may be used afterwards.
        return ThumbnailUtils.extractThumbnail(ret_bmp, dpToPx(186), dpToPx(186), ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
    }

    /**
     * Does nothing if prepareStorage fails. The photo target is avatar.png in a per-number temp
     * folder, and its path is saved in tempImagePath for the camera result.
     */
    private fun startCaptureIntent(requestCode: Int) {
        if (!ImageFileUtils.prepareStorage()) return
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var dir = File(StoragePaths.getTempDir(), Engine.getInstance().zangiProfileService.number)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        var imgFile = File(dir.path + "/avatar.png")
        tempImagePath = imgFile.absolutePath
        var photoUri: Uri?
        if (Build.VERSION.SDK_INT <= 23) {
            photoUri = Uri.fromFile(imgFile)
        } else {
            photoUri = FileProvider.getUriForFile(activity!!, "com.zalrebex.sociosnetwork.provider", imgFile)
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        takePictureIntent.putExtra("return-data", true)
        // resolveActivity guards against devices without a camera app: an error is logged instead
        // of startActivityForResult throwing ActivityNotFoundException.
        if (context != null && takePictureIntent.resolveActivity(context!!.packageManager) != null) {
            startActivityForResult(takePictureIntent, requestCode)
        } else {
            Logger.error("", "Activity with action " + MediaStore.ACTION_IMAGE_CAPTURE + " not found")
        }
    }
}
