/*
 * Lets the user add, replace or remove their profile picture, either during registration or from
 * the main app, and saves the result into the stored profile. Tapping the avatar reaches
 * onCompleted, which opens ProfileImageActivity when a photo exists and otherwise shows a
 * take/choose dialog. The dialog checks permissions and launches the camera or the gallery.
 * Results come back through onActivityResult and are passed to cropImage and the Crop activity,
 * then onCropResult gives the cropped path to applyProfileImage. That method builds a rounded
 * thumbnail off the main thread and saves the profile. The fields imageHash, imageUri, profile,
 * isImageDeleted and isCropped carry state between these steps, and a broadcast receiver applies
 * picture changes announced elsewhere.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.ProfileImageActivity
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.screens.sms.gallery.GalleryType
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.CompletionListener
import com.zalrebex.zangi.socios.screens.SCChangeMyAccountFragmentView
import com.zalrebex.zangi.socios.screens.SCMyAccountFragmentView
import com.zalrebex.zangi.utils.DialogUtils
import com.soundcloud.android.crop.Crop
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Most RegistrationDelegate callbacks are forwarded to the interface's default bodies through
 * super<RegistrationDelegate>. The host activity type decides where the profile goes: the
 * registration navigator or the location service.
 */
class SCChangeMyAccountFragment : SCBaseFragment(), CompletionListener, RegistrationDelegate  {


    /**
     * Request code matched in onActivityResult for the camera capture; REQUEST_PROFILE_IMAGE is
     * matched for results from ProfileImageActivity.
     */
    private val REQUEST_CAMERA = 1990
    private val REQUEST_PROFILE_IMAGE = 2020


    /**
     * Selects the delete branch in updateProfileImage and applyProfileImage; both reset it to
     * false at the end of that branch.
     */
    private var isImageDeleted = false
    private var profileImageReceiver: BroadcastReceiver? = null
    /**
     * Set by startCameraIntent to the file the camera app writes to, and read back when the
     * REQUEST_CAMERA result arrives.
     */
    private var tempImagePath: String? = null
    /**
     * Set once a crop result arrives, and never reset in this class. After that, applyProfileImage
     * skips the cache and always rebuilds the thumbnail.
     */
    private var isCropped: Boolean = false

    private lateinit var  accountView: SCMyAccountFragmentView
    /**
     * An empty value means "no picture": it hides nothing in the dialog logic, but it is copied
     * into profile.img before every save.
     */
    private var imageHash: String = ""
    /**
     * Starts as the stored username; the broadcast receiver overwrites it with
     * PhoneUtils.getIdentityDisplayName("") before comparing numbers.
     */
    private var profileKey: String = ""
    private var profile: Profile? = null
    private var imageUri: Uri? = null

    /**
     * Runs at construction, before any view exists. When a profile is found, it takes that
     * profile's img as the hash and parses the value stored under profileKey as imageUri;
     * onCreateView reads this value again later.
     */
    init {
        ProfileService.avatarSize = dpToPx(186)
        profileKey = UserProfileHelper.getUsername() ?: ""
        profile = NotificationHelper.getInstance().locationService.getMyProfile()
        profile?.let {
            imageHash = it.img ?: ""
            imageUri = Uri.parse(
                NotificationHelper.getInstance().locationService.getValue(profileKey)
            )
        }
    }

    /**
     * Shared entry point, so both the already-granted path and the permission callback start
     * capture the same way.
     */
    private fun launchCameraCapture() {
        startCameraIntent(REQUEST_CAMERA)
    }

    private fun launchGalleryPicker() {
        BaseCallScreenFragment.getNavigationManager().openGallery(
            activity,
            GalleryType.GallerySelectType.SELECT_IMAGE_FOR_PROFILE,
            1991,
            null
        )
    }

    /**
     * Removes the same temp-dir "cropped" file that getCropOutputFile hands to the cropper. It
     * does nothing if the directory or the file is missing.
     */
    private fun deleteCroppedFile() {
        val file = File(StoragePaths.getTempDir())
        if (file.exists()) {
            val croppedfile = File(file.path + "/cropped")
            if (croppedfile.exists()) {
                croppedfile.delete()
            }
        }
    }


    /**
     * Forwards to the RegistrationDelegate default implementation unchanged.
     */
    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
    }

    /**
     * Runs the delegate's default handling first, then moves registration to the gender screen.
     * Outside RegistrationActivity, getRegistrationActivity returns null, so only the default
     * runs.
     */
    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_GENDER);
    }

    /**
     * Same flow as continue: default handling, then the gender screen, but only inside
     * registration.
     */
    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_GENDER);
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    override fun onKeepCheckBoxClick(selected: Boolean) {
        TODO("not implemented")
    }

    override fun collectionViewItemClick(index: Int, viewModel: ZCollectionView<SociosListItem>?, model: SociosListItem?) {
        super<RegistrationDelegate>.collectionViewItemClick(index, viewModel, model)
    }

    override fun onStatusScreenGenderItemModel(genderItemModel: SociosListItem, genderItems: ArrayList<SociosListItem>, index: Int) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(genderItemModel, genderItems, index);

    }

    override fun onTextChangetListner(text: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(text)
    }

    /**
     * Builds the photo-source chooser. The host activity must still be alive before it is shown,
     * and the dialog is registered with DialogUtils afterwards.
     */
    private fun showPhotoOptionsDialog() {
        val dialogBuilder = DialogUtils.createBuilder(activity)
        dialogBuilder.setTitle(R.string.profile_photo_alert_titile)

        val items: Array<CharSequence> = if (imageHash.isNotEmpty()) {
            arrayOf<CharSequence>(
                getString(R.string.take_photo),
                getString(R.string.choose_photo),
                getString(R.string.delete_photo)
            )
        } else {
            arrayOf<CharSequence>(
                getString(R.string.take_photo),
                getString(R.string.choose_photo)
            )
        }

        dialogBuilder.setItems(
            arrayOf<CharSequence>(
                getString(R.string.take_photo),
                getString(R.string.choose_photo)
            )
        ) { dialog, which ->
            when (which) {
                // Index 0 starts the camera path through the permission check; index 1 starts the
                // gallery path.
                0 -> requestCameraPermission()
                1 -> requestGalleryPermission()
                2 -> {
                    isImageDeleted = true
                    imageHash = ""
                }
            }
        }

        val alertDialog = dialogBuilder.create()
        alertDialog.setCanceledOnTouchOutside(true)

        // The dialog is already built, but it is shown only on a live, non-finishing activity.
        if (activity == null || activity!!.isFinishing) {
            return
        }
        alertDialog.show()
        val window = alertDialog.window

        // Width comes from DialogUtils and height wraps the content; the window can be null before
        // the dialog is attached.
        if (window != null) {
            window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        DialogUtils.setCurrentDialog(alertDialog)
    }

    /**
     * Writes imageHash into the profile, creating a Profile keyed by profileKey if none exists. It
     * then either saves the new picture (state 4) or handles a deletion. Example: the "delete"
     * result sets imageHash to "", so img becomes "", the deletion branch runs, img is empty, and
     * the state-6 path clears storage and posts DELETE_AVATAR.
     */
    private fun updateProfileImage() {
        if (profile != null) {
            profile!!.img = imageHash
        } else {
            profile = Profile(profileKey)
            profile!!.img = imageHash
        }
        if (!isImageDeleted) {
            profile?.state = 4

            // A host that is not a BaseFragmentActivity (registration) receives the profile
            // through the navigator. A null activity falls to the else branch: saveProfile still
            // runs and the safe cast makes the host call a no-op.
            if (activity != null && activity !is BaseFragmentActivity) {
                val registrationNavigator = getRegistrationActivity()
                registrationNavigator?.setUSerProfile(profile)
            } else {
                ZangiEngine.getInstance().locationService.saveProfile(profile)
                (activity as? BaseFragmentActivity)?.setUSerProfile(profile)
            }

            profileStore.updateProfileFields(
                profile?.firstName,
                profile?.lastName,
                profile?.img,
                false
            )
        } else {
            // Because img was just copied from imageHash, this branch is taken only when a hash is
            // still present while deletion is flagged; it sends an "image" update with the stored
            // token.
            if (!profile?.img.isNullOrEmpty()) {
                profile?.state = 3
                profileStore.setUserName(profile?.key)
                NotificationHelper.getInstance().locationService.updateProfile(
                    profile, NotificationHelper.getInstance().locationService.getToken(),
                    profileKey, "image"
                )
            } else {
                profile?.state = 6

                profileStore.setUserName(profile?.key)
                // Clears the temporary profile image folder before the avatar and image entries
                // are updated.
                ImageFileUtils.deleteRecursively(
                    File(
                        StoragePaths.getProfileImageDir() + "temp"
                    )
                )
                profileStore.updateProfile(profile, profile?.key, "avatar")
                profileStore.updateProfile(profile, profile?.key, "image")
                // img is cleared only after both updateProfile calls, so those calls see the value
                // set at the top of the method.
                profile?.img = ""
                NotificationCenter.defaultCenter()
                    .postNotification(NotificationCenter.NotificationId.DELETE_AVATAR, null)
            }

            if (activity != null && activity !is BaseFragmentActivity) {
                val registrationNavigator = getRegistrationActivity()
                registrationNavigator?.setUSerProfile(profile)
            } else {
                ZangiEngine.getInstance().locationService.saveProfile(profile)
                (activity as? BaseFragmentActivity)?.setUSerProfile(profile)
            }
            // Resetting the flag makes the next call save rather than delete.
            isImageDeleted = false
        }
    }

    /**
     * Creates the temp directory if needed and returns its "cropped" file, which is the same path
     * deleteCroppedFile removes.
     */
    private fun getCropOutputFile(): File {
        val file = File(StoragePaths.getTempDir())
        if (!file.exists()) {
            file.mkdirs()
        }
        return File(file.path + "/cropped")
    }

    /**
     * A true return from checkAndRequestPermission launches capture immediately. Otherwise the
     * callback launches it only when every requested permission is granted.
     */
    private fun requestCameraPermission() {
        val resultCallback = PermissionHelper.PermissionCallback { results, allGranted ->
            if (allGranted) {
                launchCameraCapture()
            }
        }
        if (PermissionHelper.checkAndRequestPermission(
                activity,
                1011,
                true,
                resultCallback
            )
        ) {
            launchCameraCapture()
        }
    }

    /**
     * Same pattern as the camera: launch now if the check passes, or later from the callback if
     * all permissions are granted.
     */
    private fun requestGalleryPermission() {
        val resultCallback = PermissionHelper.PermissionCallback { results, allGranted ->
            if (allGranted) {
                launchGalleryPicker()
            }
        }
        if (PermissionHelper.checkAndRequestPermission(
                activity,
                1007,
                true,
                resultCallback
            )
        ) {
            launchGalleryPicker()
        }
    }

    /**
     * Decodes a downsampled copy bounded by dpToPx(186) on each side, rotates it by the EXIF
     * orientation from ProfileService, then centre-crops it to exactly that square.
     * OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the rotated intermediate. A null path or a
     * failed decode returns null.
     */
    private fun buildThumbnail(path: String?): Bitmap? {
        if (path == null) return null

        val miniThumb =
            ImageFileUtils.decodeSampledFile(path, dpToPx(186), dpToPx(186))
        val orientationString = ProfileService.readExifOrientation(path)
        val orientation = orientationString.toInt()
        if (miniThumb == null) {
            return null
        }

        val miniRotBitmap = ProfileService.rotateBitmap(miniThumb, orientation)

        return ThumbnailUtils.extractThumbnail(
            miniRotBitmap,
            dpToPx(186),
            dpToPx(186),
            ThumbnailUtils.OPTIONS_RECYCLE_INPUT
        )
    }


    /**
     * Does nothing if storage cannot be prepared. The target is <temp>/<number>/avatar.png, and
     * its absolute path is kept in tempImagePath so onActivityResult can find the photo.
     */
    private fun startCameraIntent(REQUEST: Int) {
        if (!ImageFileUtils.prepareStorage()) {
            return
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val profileKey = NotificationHelper.getInstance().locationService.getNumber()
        val file = File(StoragePaths.getTempDir(), profileKey)
        if (!file.exists()) {
            file.mkdirs()
        }
        val img: File = File(file.path + "/avatar.png")
        tempImagePath = img.absolutePath
        val uri: Uri
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            uri = Uri.fromFile(img)

        } else {
            uri = FileProvider.getUriForFile(
                activity!!,
                "com.zalrebex.sociosnetwork.provider",
                img
            )
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        intent.putExtra("return-data", true)
        // When no camera app can handle the intent, only an error is logged; calling
        // startActivityForResult in that case would throw ActivityNotFoundException.
        if (context != null && intent.resolveActivity(context!!.packageManager) != null) {
            startActivityForResult(intent, REQUEST)
        } else {
            Logger.error("", "Activity with action " + MediaStore.ACTION_IMAGE_CAPTURE + " not found")
        }
    }

    /**
     * Picks the view by host: RegistrationActivity gets SCMyAccountFragmentView,
     * BaseFragmentActivity gets SCChangeMyAccountFragmentView. It wires delegates, restores the
     * current avatar and registers the picture-change receiver.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        if (activity == null || activity is RegistrationActivity) {
            accountView = SCMyAccountFragmentView(context!!)
        } else if (activity == null || activity is BaseFragmentActivity) {
            accountView = SCChangeMyAccountFragmentView(context!!)

        }

        accountView.myAccountDelegate = this
        // The frame spans the full screen width and is as tall as the navigation bar.
        accountView.frame = Frame(0f, 0f, BaseCallScreenFragment.getSettings().screenWidth, (BaseCallScreenFragment.getSettings().navigationBarHeight).toFloat())
        // The view holds this fragment only weakly, so the view does not keep the fragment alive.
        accountView.delegate = WeakReference(this)

        setHomeAsUp(true)

        getRegistrationActivity()?.setToolbarVisibility(false);
        getRegistrationActivity()?.setBackIconVisibility(false);

        startRecordVideo()

        activity?.window?.setSoftInputMode(15)
       val mainView = getMainView()
        mainView.addView(accountView)

        // Restores the avatar when the profile has an image hash or the stored path exists. A
        // cached bitmap under the cropped-file key is used first. Otherwise, if setFlag succeeds,
        // the file at imageUri is decoded and made circular; if it fails and the state is 1 or 5,
        // the profile's avatar is saved.
        if (profile != null) {
            val s = NotificationHelper.getInstance().locationService.getValue(profileKey)
            imageUri = Uri.parse(s)

            val contatsImageEmpty = profile?.img.isNullOrEmpty()
            if (!contatsImageEmpty || File(s).exists()) {
                val mCache = ImageLoader.getCache()
                val bitmap: Bitmap? = mCache?.getBitmapFromCache("/storage/emulated/0/Socios/.temp/cropped")
                if (bitmap != null) {
                    accountView.iconImage?.image = bitmap
                } else {
                    if (profileStore.setFlag(profileKey, true)) {

                        val opts = BitmapFactory.Options()
                        opts.inTargetDensity = 160
                        opts.outHeight = dpToPx(186)
                        opts.outWidth = dpToPx(186)
                        val bitmap: Bitmap?

                        bitmap = BitmapFactory.decodeFile(imageUri?.path, opts)
                        if (bitmap != null) {
                            accountView.iconImage?.image = ImageFileUtils.toCircle(bitmap, 0)
                        }
                    } else {
                        if (profile != null) {
                            if (profile?.state == 1) {
                                profileStore.saveProfile(profile, profileKey, "avatar")
                            } else if (profile?.state == 5) {
                                profileStore.saveProfile(profile, profileKey, "avatar")
                            }
                        }
                    }
                }
            }
        }

        // Broadcasts for other numbers are dropped after profileKey is refreshed. With a
        // PROFILE_PICTURE_TYPE extra, only the profile is reloaded. Otherwise the URI and hash are
        // taken, deletion is flagged, and applyProfileImage runs with skipIconUpdate true, so only
        // its saving half executes: a non-empty hash leads to state 3, an empty one to state 6.
        profileImageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val number = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER")
                profileKey =
                    PhoneUtils.getIdentityDisplayName("")
                if (number == null || number != profileKey)
                    return

                if (intent.hasExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_TYPE")) {
                    profile = NotificationHelper.getInstance()
                        .locationService.getMyProfile()
                    if (intent.hasExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_IS_DELETEED")) {
                        intent.getBooleanExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_IS_DELETEED", false)
                    }
                } else {
                    val uriStr = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_URI")
                    if (intent.hasExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_HASH")) {
                        imageHash = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_HASH") ?: ""
                    }
                    if (uriStr != null) {
                        imageUri = Uri.parse(uriStr)
                    }
                    isImageDeleted = true
                    applyProfileImage(imageUri?.path, true)
                }
            }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver is
        // registered on the activity and unregistered in onDestroyView.
        activity?.let {
            it.registerReceiver(
                profileImageReceiver,
                IntentFilter("com.zalrebex.sociosnetwork.PROFILE_PICTURE_INTENT"),
                Context.RECEIVER_NOT_EXPORTED
            )
        }

        return getMainView()
    }


    /**
     * Nulling the receiver after unregistering means the identical check in onDestroy skips it.
     * Unregistering twice throws IllegalArgumentException.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        profileImageReceiver?.let { activity?.unregisterReceiver(it) }
        profileImageReceiver = null

    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val viewModel = ViewModelProviders.of(this).get(IndustryViewModel::class.java)
    }


    /**
     * Non-OK results are ignored, except request code 0, which evicts both cached avatar bitmaps.
     * OK results from the camera are sent to cropping, results from ProfileImageActivity can carry
     * a photo path, a take_photo path or a "delete" command, and crop results go to onCropResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // Depends on tempImagePath having been set by startCameraIntent before the camera
                // was launched.
                val  fileUri = Uri.fromFile(File(tempImagePath))
                cropImage(fileUri)
            } else if (requestCode == REQUEST_PROFILE_IMAGE) {
                if(resultCode== Activity.RESULT_OK){
                    var nullable: String? = intent?.getStringExtra("com.zalrebex.sociosnetwork.PHOTO_URI")
                    val filePath = intent?.getStringExtra("take_photo")
                    // A picked photo is cropped only if the file actually exists on disk.
                    if (nullable != null) {
                        val file = File(nullable)
                        if (file.exists()){
                            val fileUri = Uri.fromFile(file)
                            cropImage(fileUri)
                        }
                    }
                    intent?.let {
                        if( it.getStringExtra("delete") != null){
                            if(it.getStringExtra("delete") == "delete"){
                                profile?.img = null
                                isImageDeleted = true
                                imageHash = ""
                                // Shows the add-photo placeholder, then evicts both cache keys so
                                // neither onCreateView nor applyProfileImage brings back the old
                                // bitmap before saving.
                                accountView.iconImage?.zImageId = R.drawable.ic_sc_add_my_account
                                ImageLoader.getCache()?.removeBitmapFromCache("/storage/emulated/0/Socios/.temp/cropped")
                                ImageLoader.getCache()?.removeBitmapFromCache(UserProfileHelper.getUsername())
                                updateProfileImage()
                            }
                        }
                    }
                    filePath?.let {
                        val fileUri = Uri.fromFile(File(filePath))
                        cropImage(fileUri)
                    }

                }

            } else if(Crop.REQUEST_CROP == requestCode){
                 // Set before onCropResult, so applyProfileImage ignores any cached bitmap for
                 // this path and rebuilds it.
                 isCropped = true
                onCropResult(resultCode, intent!!)
            }

        }else if(requestCode == 0){
            ImageLoader.getCache()?.removeBitmapFromCache("/storage/emulated/0/Socios/.temp/cropped")
            ImageLoader.getCache()?.removeBitmapFromCache(UserProfileHelper.getUsername())
        }
    }


    fun getImageUri(): Uri? {
        return imageUri
    }

    /**
     * Non-image sources only produce a toast. A square crop is written to getCropOutputFile, and
     * its result comes back under Crop.REQUEST_CROP.
     */
    fun cropImage(source: Uri) {
        if (!ImageFileUtils.isImageFile(source.path)) {
            showToast(context?.getString(R.string.not_supported_image_type))
            return
        }
        val crop: Crop = Crop.of(source, Uri.fromFile(getCropOutputFile()))
        crop.asSquare()
        startActivityForResult(crop.getIntent(requireContext()), Crop.REQUEST_CROP)
    }

    /**
     * On success, the cropped path updates the icon and the profile, and is also passed to
     * profileStore.setUsername. A result that is neither OK nor RESULT_ERROR deletes the cropped
     * file; on RESULT_ERROR the file is left alone.
     */
    private fun onCropResult(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val uri: Uri = Crop.getOutput(result)
            val path = uri.path
            applyProfileImage(path, false)
            profileStore.setUsername(path)
        } else if (resultCode != Crop.RESULT_ERROR) {
            deleteCroppedFile()
        }
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
    }

    fun setImageHash(value: String) {
        this.imageHash = value
    }

    /**
     * Works in two parts. When skipIconUpdate is false, the icon is updated from the cache, or, if
     * a crop happened or the cache misses, from a rebuilt thumbnail. Then the profile is saved
     * like updateProfileImage, but through ZangiEngine's location service, and the host is told
     * whether the photo changed.
     */
    fun applyProfileImage(path: String?, skipIconUpdate: Boolean) {
        if (path == null) return

        if (!skipIconUpdate) {
            val bitmap: Bitmap? = ImageLoader.getCache()?.getBitmapFromCache(path)
            if (!isCropped && bitmap != null) {
                accountView.iconImage?.image = bitmap
            } else {
                // Decoding and rounding run on the background executor. The view is touched only
                // from the main handler, and the result is cached under the path for later reuse.
                MainApplication.getBackgroundExecutor().execute {
                    ImageLoader.getCache().removeBitmapFromCache(path)
                    val miniThumb: Bitmap? =
                        buildThumbnail(path)
                    val scaledBitmap: Bitmap? = ImageFileUtils.cropCenterRounded(
                        miniThumb,
                        dpToPx(186),
                        dpToPx(186),
                        360
                    )
                    if (scaledBitmap != null) {
                        ImageLoader.getCache()?.addBitmapToCache(path, scaledBitmap)
                        MainApplication.getMainHandler().post {
                            accountView.iconImage?.image = scaledBitmap
                        }
                    }
                }
            }
        }

        if (profile != null) {
            profile!!.img = imageHash
        } else {
            profile = Profile(profileKey)
            profile!!.img = imageHash
        }
        if (!isImageDeleted) {
            profile?.state = 4

            if (activity != null && activity !is BaseFragmentActivity) {
                val registrationNavigator = getRegistrationActivity()
                registrationNavigator?.setUSerProfile(profile)
            } else {
                ZangiEngine.getInstance().locationService.saveProfile(profile)
                (activity as? BaseFragmentActivity)?.setUSerProfile(profile)
                (activity as? BaseFragmentActivity)?.setIsProfilePhotoChange(isImageDeleted)
            }
            // Marks the user online under the profile key before pushing the name and image
            // fields.
            ZangiEngine.getInstance().locationService.setOnline(true, profile?.key)
            ZangiEngine.getInstance().locationService.updateProfileFields(
                profile?.firstName,
                profile?.lastName,
                profile?.img,
                false
            )
        } else {
            if (!profile?.img.isNullOrEmpty()) {
                profile?.state = 3
                ZangiEngine.getInstance().locationService.setUserName(profile?.key)
                NotificationHelper.getInstance().locationService.updateProfile(
                    profile, NotificationHelper.getInstance().locationService.getToken(),
                    profileKey, "image"
                )
            } else {
                profile?.state = 6
                ZangiEngine.getInstance().locationService.setUserName(profile?.key)
                ZangiEngine.getInstance().locationService.updateProfile(
                    profile,
                    profile?.key,
                    "avatar"
                )
                ZangiEngine.getInstance().locationService.updateProfile(
                    profile,
                    profile?.key,
                    "image"
                )
            }

            if (activity != null && activity !is BaseFragmentActivity) {
                val registrationNavigator = getRegistrationActivity()
                registrationNavigator?.setUSerProfile(profile)
            } else {
                ZangiEngine.getInstance().locationService.saveProfile(profile)
                (activity as? BaseFragmentActivity)?.setUSerProfile(profile)
                (activity as? BaseFragmentActivity)?.setIsProfilePhotoChange(isImageDeleted)
            }
            isImageDeleted = false
        }
    }

    fun setProfile(profile: Profile?) {
        this.profile = profile
    }

    fun setImageUri(uri: Uri?) {
        imageUri = uri
    }

    fun getRegistrationActivity(): RegistrationNavigator? {
        return activity as? RegistrationActivity
    }

    /**
     * With an existing photo, ProfileImageActivity opens under REQUEST_PROFILE_IMAGE, using a
     * shared-element transition from the avatar on API 21 and later. Without one, the take/choose
     * dialog is shown.
     */
    override fun onCompleted() {
        if (hasContactPhoto(null, profileKey)) {

            val intent = Intent(activity, ProfileImageActivity::class.java)
            val bundle = Bundle()
            bundle.putString("profile_image", "profile_image")
            intent.putExtras(bundle)
            intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_IMAGE_KEY", profileKey)
            if (Build.VERSION.SDK_INT < 21) {
                startActivityForResult(intent, REQUEST_PROFILE_IMAGE)
            } else {
                val imageName = resources.getString(R.string.profile_image_transition_name)
                val pair =
                    Pair<View, String>(accountView.iconImage, imageName)
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity!!, pair
                )
                startActivityForResult(intent, REQUEST_PROFILE_IMAGE, options.toBundle())
            }
        } else {
            showPhotoOptionsDialog()
        }
    }

    /**
     * Called from onCompleted with a null contact, which makes this a stored-profile lookup that
     * returns true only if img is non-empty. For a contact with extId, the device contact photo is
     * tried first and, if missing, the ppUriSuffix flag decides. A contact without extId falls
     * back to the profile lookup.
     */
    protected override fun hasContactPhoto(
        contact: ZangiContact?,
        displaynum: String
    ): Boolean {
        if (contact != null) {
            if (contact.extId != null) {
                val contactUri =
                    ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI,
                        contact.extId!!.toLong()
                    )
                val res = activity!!.contentResolver
                val `in` = ContactsContract.Contacts.openContactPhotoInputStream(res, contactUri, true)
                if (`in` == null) {
                    val uriSuffix = contact.ppUriSuffix ?: return false
                    val result = NotificationHelper.getInstance().locationService.setFlag(uriSuffix, true)
                    if (!result) {
                        return false
                    }
                }
            } else {
                val profile =
                    NotificationHelper.getInstance().locationService.getProfile(displaynum)
                if (profile == null || profile.img.isNullOrEmpty()) {
                    return false
                }
            }
        } else {
            val profile =
                NotificationHelper.getInstance().locationService.getProfile(displaynum)
            if (profile == null || profile.img.isNullOrEmpty()) {
                return false
            }
        }
        return true
    }
    /**
     * Before default handling, the Up button posts CHANGE_PROFILE_INFO_SCREEN_ITEMS carrying the
     * current profile and isChangeAvatar set to true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.getItemId()) {
            android.R.id.home -> {
                var intent = Intent()
                intent.putExtra("CHANGE_PROFILE_INFO_PROFILE_ITEMS", profile)
                intent.putExtra("isChangeAvatar", true)
                NotificationCenter.defaultCenter().postNotification(NotificationCenter.NotificationId.CHANGE_PROFILE_INFO_SCREEN_ITEMS, intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * After the delegate's default, the profile is passed to a BaseFragmentActivity host; in
     * registration the safe cast makes this a no-op.
     */
    override fun onBackBtnClick() {
        super<RegistrationDelegate>.onBackBtnClick()
        (activity as? BaseFragmentActivity)?.setUSerProfile(profile)
    }


    /**
     * Repeats the unregister in case onDestroyView did not run; the null check prevents a second
     * unregister.
     */
    override fun onDestroy() {
        super.onDestroy()
        profileImageReceiver?.let { activity?.unregisterReceiver(it) }
        profileImageReceiver = null
    }


    /**
     * Exposes a fixed tag string for this fragment through getTag.
     */
    companion object {
        private var TAG: String = "SCChangeMyAccountFragment"
        fun getTag(): String? {
            return TAG
        }
    }
}
