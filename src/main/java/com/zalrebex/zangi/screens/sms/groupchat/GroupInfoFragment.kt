/*
 * Builds a screen, in code rather than from a layout file, where a group chat's name and avatar
 * are edited, and applies the edits only when the confirm menu item is tapped. A new avatar can
 * come from the camera or the gallery and then passes through a square crop screen, or it can be a
 * letter tile made from the group name's initials. The pending choice is held in photoPath
 * (cropped photo) or in croppedFile plus avatarBitmap (initials tile) until saveChanges writes
 * avatar.png and image.png into the group's folder and evicts cached avatar bitmaps. While its
 * view exists the fragment is registered with RoomManager, and each room callback re-applies
 * member or admin permissions that enable or disable the name field and the avatar.
 * setConversation must be called before the view is created.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Pair
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.ConversationService
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.sms.gallery.GalleryType.GallerySelectType
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.utils.LetterTileProvider
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.DialogUtils

import com.soundcloud.android.crop.Crop

import java.io.File
import java.io.IOException
import java.util.ArrayList

/**
 * As a RoomModel it receives infoChanged and destroy from RoomManager; both post their work to the
 * main handler because they touch views.
 */
class GroupInfoFragment : BaseCallScreenFragment(), RoomModel {

    /**
     * hasAvatarImage points imageFile and avatarFile at the group's image.png and avatar.png, and
     * saveChanges deletes them in the initials path; the dialog that offers the initials option
     * always runs hasAvatarImage first.
     */
    private var imageFile: File? = null
    /**
     * Non-null only after showInitialsAvatar runs without a pending crop; saveChanges takes this
     * as the signal to write the initials tile.
     */
    private var croppedFile: File? = null
    private var avatarFile: File? = null
    /**
     * Set on the first confirm tap so that a second tap before the activity finishes does nothing.
     */
    private var confirmClicked: Boolean = false
    /**
     * The initials tile from showInitialsAvatar, kept unrounded so saveChanges can write it to
     * disk.
     */
    private var avatarBitmap: Bitmap? = null
    private var confirmMenuItem: MenuItem? = null
    /**
     * Set when a crop result or an initials tile is chosen; saveChanges then deletes the temporary
     * crop file.
     */
    private var photoChanged: Boolean = false
    private val logTag9: String? = GroupInfoFragment::class.java.canonicalName
    /**
     * Where the camera app is told to write its photo; onActivityResult reads it back for cropping
     * or deletion.
     */
    private var cameraPhotoPath: String? = null
    /**
     * Output path of the last successful crop; non-null means a new photo is waiting to be saved
     * on confirm.
     */
    private var photoPath: String? = null
    /**
     * Request codes that tell the gallery and camera results apart in onActivityResult.
     */
    private val galleryRequestCode = 1946
    private val cameraRequestCode = 1955
    /**
     * Cleared when the initials tile replaces a saved avatar, so a later pending crop no longer
     * adds the delete option when no avatar file decodes.
     */
    private var canDeletePhoto: Boolean? = true
    private var activity: AppCompatActivity? = null

    /**
     * The group name at view creation; hasNameChanged compares the edited text with it.
     */
    private var originalName: String? = null
    private var conversation: Conversation? = null

    private var avatarView: ImageView? = null
    private var defaultAvatarView: ImageView? = null
    private var nameEdit: EditText? = null

    /**
     * The menu is cleared first, so the confirm item is the only item and getItem at index
     * CONFIRM_CONTACT.ordinal (0) returns it. It starts enabled and is toggled only once the name
     * text changes.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu?.clear()
        menu?.add(Menu.NONE, MenuOption.CONFIRM_CONTACT.ordinal, Menu.NONE, getString(R.string.confirm))?.setIcon(R.drawable.confirm)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        confirmMenuItem = menu?.getItem(MenuOption.CONFIRM_CONTACT.ordinal)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept so onDestroy can hide the support action bar after the fragment is gone.
        activity = this.getActivity() as AppCompatActivity
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        val screenLayout: ViewGroup = LinearLayout(getContext())
        val inputLayout: ViewGroup = LinearLayout(getContext())
        val mainLayout: ViewGroup = RelativeLayout(getContext())
        val initialAvatarView: TextView = TextView(getContext())
        avatarView = ImageView(getContext())
        defaultAvatarView = ImageView(getContext())
        nameEdit = EditText(getContext())

        val layoutParam: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The avatar container and each avatar view are 70dp, scaled by AppUtils.
        val contactIconlayoutParam: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(AppUtils.scaleDpToPx(70), ViewGroup.LayoutParams.WRAP_CONTENT)
        val inputLayoutParam: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val inputEditParam: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val contactIconParam: LinearLayout.LayoutParams = LinearLayout.LayoutParams(AppUtils.scaleDpToPx(70), AppUtils.scaleDpToPx(70))

        inputLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        inputLayout.layoutParams = inputLayoutParam
        screenLayout.setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white))
        inputLayoutParam.gravity = Gravity.CENTER_VERTICAL
        screenLayout.layoutParams = layoutParam
        inputEditParam.leftMargin = dpToPx(10)
        initialAvatarView.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white))
        initialAvatarView.setTypeface(null, Typeface.BOLD)
        initialAvatarView.layoutParams = contactIconParam
        initialAvatarView.gravity = Gravity.CENTER
        mainLayout.layoutParams = contactIconlayoutParam
        // Read here, so the conversation must already be set through setConversation.
        originalName = conversation?.zangiGroup?.filedName
        nameEdit?.layoutParams = inputEditParam
        nameEdit?.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black))
        nameEdit?.maxLines = 2
        nameEdit?.setSingleLine(true)
        nameEdit?.setLines(1)
        avatarView?.layoutParams = contactIconParam
        avatarView?.scaleType = ImageView.ScaleType.CENTER_CROP
        defaultAvatarView?.layoutParams = contactIconParam
        defaultAvatarView?.setImageResource(R.drawable.ic_group_avatar_2)
        defaultAvatarView?.scaleType = ImageView.ScaleType.CENTER_CROP
        // Group names are capped at 50 characters while typing.
        nameEdit?.filters = arrayOf(InputFilter.LengthFilter(50))
        nameEdit?.setText(originalName)
        val editable = nameEdit?.text
        if (editable != null && originalName != null && originalName!!.length < editable.length) {
            nameEdit?.setSelection(originalName?.length ?: 0)
        }

        mainLayout.addView(avatarView)
        mainLayout.addView(defaultAvatarView)
        mainLayout.addView(initialAvatarView)

        inputLayout.addView(mainLayout)
        inputLayout.addView(nameEdit)

        screenLayout.addView(inputLayout)

        val groupUid = conversation?.zangiGroup?.filedUid
        // Whether avatar.png in the group's folder decodes decides between the add-photo
        // placeholder and loading the saved avatar.
        val imageBitmap = BitmapFactory.decodeFile(StoragePaths.getGroupChatDir() + groupUid + "/avatar.png", BitmapFactory.Options())
        if (imageBitmap == null) {
            avatarView?.setImageResource(R.drawable.add_contact_background)
        } else {
            AvatarImageLoader.loadImage(context, avatarView, conversation?.zangiGroup?.filedUid, null, true, R.drawable.group_chat_default_avatar_info, null)
        }

        // A disabled view gets no clicks, so when applyPermissions disables the avatar this dialog
        // cannot open.
        avatarView?.setOnClickListener { showPhotoOptionsDialog() }

        nameEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Trims before testing, so a name of only spaces, such as "   ", disables confirm
            // exactly like an empty one.
            override fun afterTextChanged(s: Editable?) {
                if (confirmMenuItem != null) {
                    val isEmpty = s?.trim()?.isEmpty()!!
                    if (isEmpty) {
                        confirmMenuItem!!.isCheckable = false
                        confirmMenuItem!!.isEnabled = false

                    } else {
                        confirmMenuItem!!.isCheckable = true
                        confirmMenuItem!!.isEnabled = true
                    }
                }
            }

        })

        setHasOptionsMenu(true)

        // Permissions are applied before registering, so the first room callback finds the views
        // already in their correct state; the model is removed again in onDestroy or on confirm.
        applyPermissions(conversation!!)
        RoomManager.addModel(this)
        return screenLayout
    }

    /**
     * Item positions are fixed: 0 camera, 1 gallery, 2 delete. Delete is added when an avatar file
     * decodes, or when a crop is pending and canDeletePhoto is still true. Choosing delete changes
     * only the preview to an initials tile; files change on confirm.
     */
    private fun showPhotoOptionsDialog() {
        val builder: AlertDialog.Builder = DialogUtils.createBuilder(getActivity())
        builder.setTitle(R.string.profile_photo_alert_titile)
        val selections = ArrayList<CharSequence>()
        selections.add(getString(R.string.take_photo))
        selections.add(getString(R.string.choose_photo))
        if (hasAvatarImage()) {
            selections.add(getString(R.string.delete_photo))
        } else if (photoPath != null && canDeletePhoto!!) {
            selections.add(getString(R.string.delete_photo))
        }

        builder.setItems(selections.toTypedArray()) { dialog, which ->
            when (which) {
                0 -> {
                    requestCameraPermission()
                }
                1 -> {
                    requestGalleryPermission()
                }
                2 -> {
                    showInitialsAvatar()
                }
            }
        }
        val alert = builder.create()
        alert.setCanceledOnTouchOutside(true)
        alert.show()
        // The window exists once show() has run, so setLayout can size the dialog to DialogUtils'
        // width.
        val window: Window = alert.getWindow()!!
        window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.setCurrentDialog(alert)
    }


    /**
     * The name is fixed, so each crop overwrites the last one and deleteCroppedFile removes the
     * same path.
     */
    private fun getCroppedFile(): File {
        val tempDir = File(StoragePaths.getTempDir())
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }
        return File("${tempDir.path}/cropped")
    }

    /**
     * openCamera runs either right away when requestPermission returns true or later when the
     * callback reports a granted result.
     */
    private fun requestCameraPermission() {

        val dialog1 = PermissionHelper.requestPermission(getActivity(), 1011, true, object : PermissionHelper.PermissionCallback {
            override fun onResult(list: ArrayList<Pair<String, Boolean>>, res: Boolean) {
                if (res) {
                    openCamera()
                }
            }
        })
        if (dialog1) {
            openCamera()
        }
    }

    /**
     * Same flow as requestCameraPermission, ending in the gallery screen instead of the camera.
     */
    private fun requestGalleryPermission() {

        val dialog1 = PermissionHelper.requestPermission(getActivity(), 1007, true, object : PermissionHelper.PermissionCallback {
            override fun onResult(list: ArrayList<Pair<String, Boolean>>, res: Boolean) {
                if (res) {
                    openGallery()
                }
            }
        })
        if (dialog1) {
            openGallery()
        }
    }

    private fun openCamera() {
        startCameraCapture(cameraRequestCode)
    }

    private fun openGallery() {
        getNavigationManager().openGallery(this, GallerySelectType.SELECT_IMAGE_FOR_PROFILE, galleryRequestCode, null)
    }

    /**
     * The file is decoded with sampling toward 250x250, rotated by its EXIF orientation, then
     * center-cropped to exactly 250x250; OPTIONS_RECYCLE_INPUT recycles the rotated bitmap once
     * the thumbnail is made.
     */
    private fun createThumbnail(path: String): Bitmap {
        val bitmap = ImageFileUtils.decodeSampledFile(path, 250, 250)
        val ori = ProfileService.readExifOrientation(path)
        val rotated = ProfileService.rotateBitmap(bitmap, Integer.parseInt(ori))
        return ThumbnailUtils.extractThumbnail(rotated, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
    }

    /**
     * The 250x250 thumbnail becomes avatar.png while the source file itself supplies image.png.
     */
    private fun saveAvatarFromPath(source: String) {
        val thumbImage = createThumbnail(source)
        saveGroupAvatar(conversation?.zangiGroup!!, thumbImage, source)
    }

    /**
     * Nothing is launched when storage cannot be prepared; the error is only logged.
     */
    private fun startCameraCapture(requestCode: Int) {
        if (!ImageFileUtils.prepareStorage()) {
            Logger.error(logTag9, "CAN NOT ACCESS STORAGE")
            return
        }

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val sd = File(StoragePaths.getGroupChatDir() + "temp")
        if (!sd.exists()) {
            sd.mkdirs()
        }

        // Every capture targets the same temp/avatar.png under the group chat directory, replacing
        // any earlier capture.
        val dest = File(sd.path + "/" + "avatar.png")

        cameraPhotoPath = dest.absolutePath

        val contentUri: Uri
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            contentUri = Uri.fromFile(dest)
        } else {
            contentUri = FileProvider.getUriForFile(getActivity()!!, "com.zalrebex.sociosnetwork.provider", dest)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri)
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        intent.putExtra("return-data", true)
        startActivityForResult(intent, requestCode)
    }


    /**
     * Both sides drop leading and trailing characters up to ' '; for example "Team " in the field
     * against an original "Team" counts as unchanged. An original starting with a space is
     * compared untrimmed.
     */
    private fun hasNameChanged(): Boolean {
        val newName = nameEdit!!.text.toString().trim { it <= ' ' }
        return if (originalName!![0] == ' ') newName != originalName else newName != originalName.toString().trim { it <= ' ' }
    }

    /**
     * Besides its result, this sets imageFile and avatarFile, which saveChanges later deletes.
     * Returns true when either image.png or avatar.png exists and decodes.
     */
    private fun hasAvatarImage(): Boolean {
        val largeIcon = StoragePaths.getGroupChatDir() + conversation?.zangiGroup?.filedUid + "/image.png"
        val smallIcon = StoragePaths.getGroupChatDir() + conversation?.zangiGroup?.filedUid + "/avatar.png"

        imageFile = File(largeIcon)
        avatarFile = File(smallIcon)

        val imageBitmap = if (imageFile!!.exists()) BitmapFactory.decodeFile(largeIcon) else null
        val avatarBitmap = if (avatarFile!!.exists()) BitmapFactory.decodeFile(smallIcon) else null

        return if (imageBitmap != null || avatarBitmap != null) true else false
    }

    /**
     * Runs the text through StringUtils.normalizeSpaces, shows the result in the field, and stores
     * it through the conversation service.
     */
    private fun saveGroupName() {
        val groupName: String = nameEdit?.text.toString()
        val corectName = StringUtils.normalizeSpaces(groupName)
        nameEdit?.setText(corectName)
        getConversationService().setConversationName(conversation, corectName)
    }

    /**
     * Removes the crop output written by getCroppedFile, if present.
     */
    private fun deleteCroppedFile() {
        val tempDir = File(StoragePaths.getTempDir())
        if (tempDir.exists()) {
            val croppedFile = File("${tempDir.path}/cropped")
            if (croppedFile.exists()) {
                croppedFile.delete()
            }
        }
    }

    /**
     * Initials are the first character of the first and second space-separated words, so "Book
     * club" gives "Bc" and "Book  club" gives only "B" because the second piece is empty. With a
     * pending crop, the tile only replaces the preview and photoPath is cleared so that photo is
     * dropped; croppedFile is not set in that branch.
     */
    private fun showInitialsAvatar() {
        var initials = ""
        if (photoPath != null) {

            val groupName = conversation?.zangiGroup?.filedName?.split(" ")
            if (groupName != null) {
                initials = groupName[0].take(1)
                if (groupName.size >= 2 && groupName[1] != "") {
                    initials = initials + groupName[1][0].toString()
                }
            }

            val defaultAvatar = LetterTileProvider(context, true)
            // The tile is keyed on the conversation id and drawn 70dp wide.
            val bitmap: Bitmap? = defaultAvatar.createTextTile(initials, this.conversation?.conversationFildId!!, AppUtils.scaleDpToPx(70))
            avatarBitmap = bitmap
            avatarView!!.setImageBitmap(ImageFileUtils.toCircle(bitmap, 0))
            photoPath = null

        } else {
            // This branch marks the tile for saving by setting croppedFile and photoChanged, and
            // stops offering delete for later pending crops.
            canDeletePhoto = false
            val groupName = conversation?.zangiGroup?.filedName?.split(" ")
            if (groupName != null) {
                initials = groupName[0].take(1)
                if (groupName.size >= 2 && groupName[1] != "") {
                    initials = initials + groupName[1][0].toString()
                }
            }

            val defaultAvatar = LetterTileProvider(context, true)
            val bitmap: Bitmap? = defaultAvatar.createTextTile(initials, this.conversation?.conversationFildId!!, AppUtils.scaleDpToPx(70))
            avatarBitmap = bitmap
            avatarView!!.setImageBitmap(ImageFileUtils.toCircle(bitmap, 0))

            croppedFile = getCroppedFile()
            photoChanged = true
        }
    }

    /**
     * Reloads the conversation by id from the engine's store and reports removal only when it has
     * a group that no longer contains the current identity; a missing conversation, a missing
     * group or any exception counts as not removed.
     */
    fun isUserRemoved(): Boolean {
        try {
            val conversationService: ConversationService? = getEngine().conversationStore
            if (conversation != null) {
                val conversation = conversationService?.getConversationById(conversation!!.conversationFildId)
                if (conversation != null && conversation.zangiGroup != null) {
                    val g = conversation.zangiGroup
                    return if (g!!.containsMember(identityUsername)) {
                        false
                    } else {
                        true
                    }
                } else {
                    return false
                }
            } else {
                return false
            }
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Called by RoomManager; re-applies permissions from RoomManager's current conversation and
     * closes the screen once both the name and the avatar are disabled.
     */
    override fun destroy() {
        MainApplication.getMainHandler().post {
            RoomManager.conversation?.let { applyPermissions(it) }

            if (nameEdit?.isEnabled == false && avatarView?.isEnabled == false) {
                getActivity()?.finish()
            }
        }

    }

    override fun infoChanged(conversation: Conversation) {
        MainApplication.getMainHandler().post {
            applyPermissions(conversation)
        }
    }

    /**
     * Handles three results: the gallery returns a file path in an extra, the camera result is
     * read from cameraPhotoPath, and the crop result carries the cropped image. Any exception is
     * logged and the result is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.debug(logTag9, "onActivityResult")
        try {
            if (requestCode == galleryRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    val path = data?.getStringExtra("com.zalrebex.sociosnetwork.PHOTO_URI")!!
                    Logger.debug(logTag9, "onActivityResult URI = $path")
                    val f = File(path)
                    // A gallery path whose file is gone is skipped without a message.
                    if (f.exists()) {
                        val uri = Uri.fromFile(f)
                        cropPhoto(uri)
                    }
                }
            } else if (requestCode == cameraRequestCode) {
                val f = File(cameraPhotoPath)
                val contentUri = Uri.fromFile(f)
                if (resultCode == Activity.RESULT_OK) {
                    Logger.info(logTag9, "!!!!!mCurrentPhotoPath=$cameraPhotoPath")
                    Logger.info(logTag9, "!!!!!contentUri.getPath() = " + contentUri.path)
                    cropPhoto(contentUri)
                } else {
                    if (f.exists()) {
                        f.delete()
                    }
                }
            } else if (requestCode == 6709) {
                // result of the crop screen
                handleCropResult(resultCode, data!!)
            }
        } catch (e: Exception) {
            Logger.error(logTag9, "Error during capture from camera e = ${e.message}")
        }
    }

    /**
     * Restrictions apply only to a plain member when the group's admin state is not ALL_ADMIN; for
     * example, a member with edit-name set to ONLY_ADMINS gets a disabled name field. Admins, or
     * everyone when all are admins, get both controls enabled.
     */
    private fun applyPermissions(conversation: Conversation) {
        if (conversation.getAdminState() != AdminState.ALL_ADMIN && conversation.me?.memberType == MemberRole.MEMBER) {
            nameEdit?.isEnabled = conversation.getEditNameState() != MemberConfigeState.ONLY_ADMINS
            avatarView?.isEnabled = conversation.getEditPhotoState() != MemberConfigeState.ONLY_ADMINS

            if (nameEdit?.isEnabled == true) {
                nameEdit?.requestFocus()
            }
        } else {
            nameEdit?.isEnabled = true
            avatarView?.isEnabled = true
        }
    }

    /**
     * Must be called before onCreateView, which reads the conversation and dereferences it with
     * !!.
     */
    fun setConversation(conversation: Conversation?) {
        this.conversation = conversation
    }

    /**
     * Handles three exclusive cases in order: a pending cropped photo is saved, else a chosen
     * initials tile is written, else, when the image flag is set and no avatar.png decodes, only
     * the caches are evicted. Cache keys are the group uid followed by the SMALL or BIG avatar
     * size.
     */
    private fun saveChanges(isNameChanged: Boolean, isImageChanged: Boolean) {
        val groupFileId = conversation?.zangiGroup?.filedUid

        if (photoPath != null && !StringUtils.isEmpty(photoPath!!)) {
            saveAvatarFromPath(photoPath!!)
            BitmapCache.removeBitmap(groupFileId + AvatarManager.getAvatarSize(AvatarSizeType.SMALL))
            BitmapCache.removeBitmap(groupFileId + AvatarManager.getAvatarSize(AvatarSizeType.BIG))

            AvatarImageLoader.removeFromCache(groupFileId ?: "")

            conversation?.zangiGroup = conversation?.zangiGroup
            getConversationService().setConversationFlag(conversation, isNameChanged)

            if (photoChanged) {
                deleteCroppedFile()
            }
        } else if (croppedFile != null) {
            // The old files are removed first so the tile fully replaces them; these fields were
            // set by hasAvatarImage when the dialog opened.
            if (avatarFile!!.exists()) {
                avatarFile!!.delete()
            }

            if (imageFile!!.exists()) {
                imageFile!!.delete()
            }

            val smallIcon = StoragePaths.getGroupChatDir() + conversation?.zangiGroup?.filedUid + "/avatar.png"
            val largeIcon = StoragePaths.getGroupChatDir() + conversation?.zangiGroup?.filedUid + "/image.png"

            val smallIconFile: File = File(smallIcon)
            val largeIconFile: File = File(largeIcon)
            smallIconFile.createNewFile()
            largeIconFile.createNewFile()

            // The same tile bitmap is written to both avatar.png and image.png.
            ImageFileUtils.saveBitmap(smallIcon, avatarBitmap, true)
            ImageFileUtils.saveBitmap(largeIcon, avatarBitmap, true)
            // The initials tile is written to the crop temp file, and the large image is then taken
            // from that path.
            croppedFile!!.createNewFile()
            ImageFileUtils.saveBitmap(croppedFile!!.absolutePath, avatarBitmap, true)
            ImageFileUtils.saveLargeImageToStorage(croppedFile?.absolutePath, StoragePaths.getGroupChatDir() + conversation?.zangiGroup?.filedUid, "image")

            BitmapCache.removeBitmap(groupFileId + AvatarManager.getAvatarSize(AvatarSizeType.SMALL))
            BitmapCache.removeBitmap(groupFileId + AvatarManager.getAvatarSize(AvatarSizeType.BIG))
            AvatarImageLoader.removeFromCache(conversation?.zangiGroup?.filedUid ?: "")
            getConversationService().setConversationFlag(conversation, isNameChanged)

            if (photoChanged) {
                deleteCroppedFile()
            }

        } else if (isImageChanged) {

            // Decoding avatar.png tells whether an avatar remains; only when none does are the
            // cached bitmaps dropped.
            if (BitmapFactory.decodeFile(StoragePaths.getGroupChatDir() + conversation?.zangiGroup?.filedUid + "/avatar.png", BitmapFactory.Options()) == null) {
                // No image saved, so deleting cache
                BitmapCache.removeBitmap(groupFileId + AvatarManager.getAvatarSize(AvatarSizeType.SMALL))
                BitmapCache.removeBitmap(groupFileId + AvatarManager.getAvatarSize(AvatarSizeType.BIG))
                AvatarImageLoader.removeFromCache(conversation?.zangiGroup?.filedUid ?: "")
            }
        }
    }

    /**
     * Unsupported image types are rejected by path with an info message. Otherwise the crop screen
     * writes its output to the fixed cropped file, and asSquare forces a 1:1 selection.
     */
    private fun cropPhoto(contentUri: Uri) {
        val path = contentUri.path
        val isVail = ImageFileUtils.isSupportedImage(path)
        if (!isVail) {
            showInfoMessage(R.string.not_supported_image_type)
            return
        }
        val crop = Crop.of(contentUri, Uri.fromFile(getCroppedFile()))
        crop.asSquare()
        startActivityForResult(crop.getIntent(requireContext()), Crop.REQUEST_CROP)
    }

    /**
     * A cancelled crop leaves the previous choice untouched. On success the preview shows a
     * circular thumbnail, while writing to disk waits for confirm.
     */
    private fun handleCropResult(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val output = Crop.getOutput(result)
            photoPath = output.path
            avatarView?.setImageBitmap(ImageFileUtils.toCircle(createThumbnail(photoPath!!), 0))
            photoChanged = true
        }
    }

    /**
     * Returns false when storage cannot be prepared or the file cannot be created. Otherwise the
     * group folder is ensured, avatar.png is replaced with the given bitmap, and image.png is
     * derived from the source path under the name "image".
     */
    private fun saveGroupAvatar(group: ZangiGroup, bitmap: Bitmap?, path: String): Boolean {
        if (!ImageFileUtils.prepareStorage()) {
            Logger.error(logTag9, "CAN NOT ACCESS STORAGE")
            return false
        } else {
            ensureGroupFolder(group, true)
            val smallIcon = StoragePaths.getGroupChatDir() + group.filedUid + "/avatar.png"

            val avatarFile = File(smallIcon)
            if (avatarFile.exists()) {
                Logger.info(logTag9, "Avatar overwritten")
                avatarFile.delete()
            }

            try {
                avatarFile.createNewFile()
                ImageFileUtils.saveBitmap(smallIcon, bitmap, true)
                ImageFileUtils.saveLargeImageToStorage(path, StoragePaths.getGroupChatDir() + group.filedUid, "image")
                Logger.info(logTag9, "Avatar created")
                return true
            } catch (e: IOException) {
                Logger.error(logTag9, "Couldnt create file")
                return false
            }
        }
    }

    /**
     * Creates only the group's own folder, not missing parents, and returns true when the folder
     * exists or creation was requested.
     */
    private fun ensureGroupFolder(group: ZangiGroup, create: Boolean?): Boolean {
        val path = StoragePaths.getGroupChatDir() + group.filedUid
        val p: File = File(path)
        if (!p.exists()) {
            if (create!!) {
                p.mkdir()
                return true
            } else {
                return false
            }
        } else {
            return true
        }
    }

    /**
     * The RoomManager registration made in onCreateView ends here if the confirm path has not
     * already ended it.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.supportActionBar?.hide()
        unregisterRoomModel()
    }

    fun unregisterRoomModel() {
        RoomManager.removeModel(this)
    }

    /**
     * On the first confirm tap, a user no longer in the group just closes the screen. Otherwise
     * the name is saved only when it changed and its field is enabled. Avatar saving runs whenever
     * the avatar view is enabled, even if nothing was chosen, and GROUP_IMAGE_CHANGED is posted
     * when either step ran. The model is then unregistered and the activity finishes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == MenuOption.CONFIRM_CONTACT.ordinal && !confirmClicked) {
            confirmClicked = true

            if (isUserRemoved()) {
                getActivity()!!.finish()
                return false
            }

            val isNameChanged = hasNameChanged()
            var hasChanged = false
            if (isNameChanged && nameEdit != null && nameEdit?.isEnabled == true) {
                hasChanged = true
                saveGroupName()
            }

            if (avatarView != null && avatarView?.isEnabled == true) {
                hasChanged = true
                saveChanges(false, isNameChanged)
            }

            if (hasChanged) {
                NotificationCenter.postNotification(NotificationCenter.NotificationId.GROUP_IMAGE_CHANGED, null)
            }

            unregisterRoomModel()
            getActivity()!!.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The ordinal of CONFIRM_CONTACT serves both as the menu item id and as its index in the menu.
     */
    private enum class MenuOption {
        CONFIRM_CONTACT
    }
}
