/*
 * Shows the user's own account screen in one of two layouts, chosen by the "is_from_registration"
 * argument: an AddProfileUi with a continue button during sign-up, or the settings layout with
 * passcode, sign-out, recent-calls and an edit mode. onCreateView binds the views, fills the names
 * and avatar from the cached Profile, and registers broadcast receivers that refresh them;
 * onDestroy unregisters those receivers. A photo pick runs from showOptions through the permission
 * checks to the camera or gallery, then onActivityResult, cropping and handleCropResult.
 * saveProfile and toggleEditMode write name and photo changes back through the shared
 * photoChanged, profileImg and editMode flags. Many lateinit views exist in only one layout, so
 * code tests fromRegistration before touching them.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ViewIds
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.NavigationTarget
import com.zalrebex.zangi.callbacks.CompletionCallback
import com.zalrebex.zangi.core.info.ItemInfo
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.contactcache.DisplayUtils
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.managers.SessionManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ProfileImageActivity
import com.zalrebex.zangi.screens.register.LoginActivity
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryType
import com.zalrebex.zangi.screens.ui.AddProfileUi
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.UIUtils
import com.facebook.login.widget.LoginButton
import com.soundcloud.android.crop.Crop
import java.io.File
import java.util.Arrays

/**
 * ScreenMyAccount
 * Displays the account settings.
 */
class ScreenMyAccount : BaseCallScreenFragment() {
    /**
     * Assigned only in the settings layout, so reading these in registration mode throws
     * UninitializedPropertyAccessException.
     */
    lateinit var layoutVerifyPhoneNumber: RelativeLayout
    lateinit var tvVerifyPhoneIcon: TextView

    /**
     * The passcode texts and accountFirstName are bound only when fromRegistration is false, which
     * is why every use of them is guarded by that flag.
     */
    private lateinit var passcodeTitle: TextView
    private lateinit var passcodeDesc: TextView
    private lateinit var accountFirstName: TextView
    /**
     * The two name fields are bound in both layouts, so the save paths and receivers may use them
     * without a layout check.
     */
    private lateinit var editFirstName: EditText
    private lateinit var editLastName: EditText
    private lateinit var editPhoto: TextView
    private lateinit var editInfoContainer: View
    private lateinit var avatarIcon: ImageView
    /**
     * Bound only in registration mode, so only the text watcher, editor action and registration
     * branches of the receivers touch it.
     */
    private lateinit var continueBtn: TextView
    private var loginButton: LoginButton? = null
    private var history_deleting: Boolean = false
    /**
     * Read from the fragment arguments at the start of onCreateView. It picks the layout and
     * decides which of loadingProgress or progressBar is bound, so each place that shows or hides
     * progress branches on it.
     */
    private var fromRegistration: Boolean = false
    private var menuItem: MenuItem? = null
    /**
     * Set to true when the user starts picking a photo from the avatar or the profile image
     * screen. While it is true, a new-picture broadcast calls saveProfile automatically.
     */
    private var photoSelected: Boolean = false
    /**
     * Exactly one of these two progress views is bound, depending on fromRegistration.
     */
    private lateinit var loadingProgress: RelativeLayout
    private lateinit var progressBar: ProgressBar
    private var profileImageReceiver: BroadcastReceiver? = null
    private var loadProfileReceiver: BroadcastReceiver? = null
    /**
     * Becomes true when the picture is replaced or deleted. saveProfile and the save branch of
     * toggleEditMode persist the photo and clear it, and entering edit mode also resets it.
     */
    private var photoChanged: Boolean = false
    /**
     * The picture hash; empty means no photo. It chooses the "Add" or "Edit" label and whether
     * showOptions offers a delete item.
     */
    private var profileImg: String = ""
    private var hasPasscode: Boolean = false
    /**
     * Set by startImageCapture to the absolute path of avatar.png and read again when the camera
     * result arrives.
     */
    private var mCurrentPhotoPath: String? = null
    private var editMode = false
    private var photoUri: Uri? = null
    private var passcodeInfo: ItemInfo? = null
    private var countryCode: String? = null
    private var phoneNumber: String? = null
    /**
     * The largest keypad height measured in registration mode. onDestroy writes it to settings
     * under AppConstants.keyboardHeightKey.
     */
    private var keyboardHeight = 0

    /**
     * These request codes, together with Crop.REQUEST_CROP and the registration request code, are
     * how onActivityResult tells results apart, so they must stay distinct.
     */
    private val galleryRequestCode: Int = 1945
    private val cameraRequestCode: Int = 1954
    private val profileImageRequestCode: Int = 2017
    private var accountContainer: View? = null
    private var registrationUi: AddProfileUi? = null

    /**
     * Taken from profileStore when the fragment is constructed. It is later replaced by the
     * continue button, by the picture receiver, or by a new Profile(myJid) when it is still null
     * at save time.
     */
    private var myProfile: Profile? = profileStore.myProfile

    /**
     * Kotlin runs initializers in declaration order, so myProfile is already set here. A null img
     * leaves profileImg empty.
     */
    init {
        if (myProfile != null) {
            profileImg = myProfile?.img ?: ""
        }
    }

    /**
     * Refreshed by profileImageReceiver on every broadcast. loadProfileReceiver compares against
     * whatever value it holds at that moment.
     */
    private var myJid = PhoneUtils.getIdentityDisplayName("")

    /**
     * This block runs after the property initializers above it and passes the companion tag and a
     * screen id to the base class.
     */
    init {
        setPendingNumber(logTag6)
        setCurrentScreen(BaseCallScreenFragment.ScreenId.BALANCE_FRAGMENT)
    }

    /**
     * Attached only in registration mode, where it controls whether the continue button is enabled
     * and what it says.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        }

        // When a display name already exists, both fields must contain something besides spaces.
        // For example, "Ann" and "  " strips to "Ann" and "", so the button is disabled. Without a
        // display name the button is never disabled here; any typed text only switches its label
        // to the continue string.
        override fun afterTextChanged(editable: Editable) {
            val text1 = editFirstName.text.toString()
            val text2 = editLastName.text.toString()
            val hasDisplayName = UserProfileHelper.hasDisplayName()

            if (hasDisplayName) {
                if (TextUtils.isEmpty(text1.replace(" ", ""))) {
                    continueBtn.isEnabled = false
                    return
                } else
                    if (TextUtils.isEmpty(text2.replace(" ", ""))) {
                        continueBtn.isEnabled = false
                        return
                    }
                    continueBtn.isEnabled = true
                    return
            }
            if (text1.isNotEmpty() || text2.isNotEmpty()) {
                context?.let { continueBtn.text = it.resources.getString(R.string.continue_txt) }
            }
        }
    }

    /**
     * The keyboard's Done key triggers the continue button and consumes the event. Other actions
     * return false, so the default handling still runs.
     */
    private val editorActionListener = TextView.OnEditorActionListener { textView: TextView, actionId: Int, event: KeyEvent? ->
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                continueBtn.callOnClick()
                return@OnEditorActionListener true
            }
        }
        false
    }

    /**
     * A name comes from ProfileService.getProfileDisplayName with an empty fallback. An empty
     * result clears both fields; otherwise null first and last names become "". The header reads
     * the myProfile field, but every caller in this file passes that same field. The header view
     * is skipped in registration mode because it is not bound there.
     */
    private fun updateNameViews(myProfile: Profile?) {
        val fullName = ProfileService.getProfileDisplayName(myProfile, "")

        if (fullName.isNullOrEmpty()) {
            if (!fromRegistration) {
                accountFirstName.text = resources.getString(R.string.your_name)
            }
            editFirstName.setText("")
            editLastName.setText("")
        } else if (myProfile != null) {
            val firstName = if (myProfile.firstName == null) "" else myProfile.firstName
            val lastName = if (myProfile.lastName == null) "" else myProfile.lastName
            if (!fromRegistration) {
                accountFirstName.text = ProfileService.getProfileDisplayName(this.myProfile, getString(R.string.your_name))
            }
            editFirstName.setText(firstName)
            editLastName.setText(lastName)
        }
    }

    /**
     * Called only because the settings branch enables the options menu. The edit item is kept so
     * that toggleEditMode and the name tap can swap its icon and title.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater?.inflate(R.menu.my_account, menu)
        this.menuItem = menu?.findItem(R.id.edit_profile)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Resets photoSelected before toggling, so picture broadcasts received while editing do not
     * auto-save until a photo is picked again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == R.id.edit_profile) {
            photoSelected = false
            toggleEditMode(item, false)
        }
        return super.onOptionsItemSelected(item)
    }

    fun isPhotoSelected(): Boolean {
        return photoSelected
    }

    fun setPhotoSelected(photoSelected: Boolean) {
        this.photoSelected = photoSelected
    }

    /**
     * The views must be bound before updateNameViews, setEditMode and the receivers run, because
     * those read the lateinit fields directly.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        arguments?.let {
            fromRegistration = it.getBoolean("is_from_registration", false)
        }
        val rootView : View
        if (fromRegistration) {
            // Falls back to the application context when the fragment has no context yet.
            registrationUi = if (context != null) AddProfileUi(context!!) else AddProfileUi(MainApplication.getAppContext())
            rootView = registrationUi!!
            NotificationHelper.getInstance().locationService.setSecret(PhoneUtils.getIdentityDisplayName(""))
            // Measures the soft keyboard on every layout pass. The isAdded check stops the
            // listener before it reads resources from a detached fragment.
            rootView.viewTreeObserver?.addOnGlobalLayoutListener {
                if(!isAdded) return@addOnGlobalLayoutListener
                val r = Rect()
                rootView.getWindowVisibleDisplayFrame(r)
                val screenHeight = rootView.rootView?.height ?: 0

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                var keypadHeight = screenHeight - (r.bottom - r.top)

                // The root view height includes the status bar, which the visible frame excludes,
                // so the bar is subtracted. For example, a height of 2000 and a frame of 0 to 1100
                // gives 900, and subtracting a 60 px bar gives 840.
                val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    val statusBarHeight = resources.getDimensionPixelSize(resourceId)
                    keypadHeight -= statusBarHeight
                }
                // Values of 100 px or less are ignored, and the stored height only grows, so it
                // keeps the largest keypad seen.
                if (keypadHeight > 100 && keypadHeight > keyboardHeight) {
                    keyboardHeight = keypadHeight
                    Logger.debug(logTag6, "KEYBOARD HEIGHT = " + keypadHeight)
                }
            }
        } else {
            rootView = inflater.inflate(R.layout.screen_my_account, container, false)

            setHasOptionsMenu(true)

            // Shows the nickname when one exists and hides the view otherwise.
            val tvMail = rootView.findViewById<TextView>(R.id.tv_mail)!!
            if (UserProfileHelper.getDisplayNickName() != "")
                tvMail.text = UserProfileHelper.getDisplayNickName()
            else
                tvMail.hide()

            layoutVerifyPhoneNumber = rootView.findViewById(R.id.layout_verify_phone_number)!!
            tvVerifyPhoneIcon = rootView.findViewById(R.id.tv_verify_phone_icon)!!

            // The decor view is laid out under the status bar, so the toolbar gets a top margin of
            // the status bar height. The cast requires the toolbar's parent to be a LinearLayout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (activity != null) {
                    val window = activity!!.window
                    val decorView = window.decorView
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    val parent = activity!!.findViewById<Toolbar>(ViewIds.toolbar)!!
                    val llp = parent.layoutParams as LinearLayout.LayoutParams
                    llp.topMargin = DisplayUtils.getStatusBarHeight()
                }
            }
        }

        // This uses a safe cast, so the picker may be null; its click listener below is attached
        // through "?.".
        val facebookProfilePickerView = rootView.findViewById<View>(R.id.facebook_profile_picker) as? LinearLayout
        editPhoto = rootView.findViewById(R.id.edit_photo)!!

        if (!fromRegistration) {
            editInfoContainer = rootView.findViewById(R.id.edit_info_container)!!
        }
        editFirstName = rootView.findViewById(R.id.edit_first_name)!!
        editLastName = rootView.findViewById(R.id.edit_last_name)!!

        // Tapping the registration background dismisses the keyboard.
        if (fromRegistration) {
            registrationUi?.setOnClickListener {
                hideKeyboard(editFirstName)
            }
        }

        if (!fromRegistration)
            loadingProgress = rootView.findViewById(R.id.progress_bar_rel)!!
        else
            progressBar = rootView.findViewById<View>(R.id.add_profile_progress_bar_rel) as ProgressBar

        avatarIcon = rootView.findViewById(R.id.account_icon_id)!!

        editPhoto.setOnClickListener(photoClickHandler)

        if (!fromRegistration) {
            passcodeTitle = rootView.findViewById(R.id.pass_code_title)!!
            passcodeDesc = rootView.findViewById(R.id.pass_code_text_desc)!!
            updatePasscodeTexts()
            val passCodeContainer = rootView.findViewById<View>(R.id.pass_code_container)!!
            // The passcode row opens RegistrationActivity in reset-password mode only when
            // background sync is enabled. Its result comes back to onActivityResult under
            // HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE.
            if (AppConstants.backgroundSyncEnabled) {
                passCodeContainer.setOnClickListener {
                    val intent = Intent(context, RegistrationActivity::class.java)
                    intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.StackEnum.RESET_PASSWORD)
                    intent.putExtra("BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE", true)
                    startActivityForResult(intent, RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE)
                }
            }
            else
                passCodeContainer.visibility = View.GONE
            // accountContainer must be bound before setEditMode(false) runs, because that call
            // makes it visible and hides the edit views.
            accountContainer = rootView.findViewById(R.id.account_container)!!
            setEditMode(false)

            // Splitting "public_profile" on commas gives a one-element list.
            var facebookPermissions = "public_profile"
            val separator = Regex(",")
            val ss = facebookPermissions.split(separator).dropLastWhile { it.isEmpty() }.toTypedArray()
            val permissionList = ArrayList(Arrays.asList(*ss))
            loginButton = rootView.findViewById(R.id.login_with_facebook_original_button)
            val signOut = rootView.findViewById<RelativeLayout>(R.id.sign_out_btn)!!
            val account = rootView.findViewById<TextView>(R.id.account)!!
            accountFirstName = rootView.findViewById(R.id.account_id)!!
            // Tapping the name toggles edit mode with the menu item saved in onCreateOptionsMenu,
            // which is null if the menu has not been built yet.
            accountFirstName.setOnClickListener {
                toggleEditMode(menuItem, false)
            }

            val recentCalls = rootView.findViewById<View>(R.id.my_recent_calls)!!
            val recentCallsText = rootView.findViewById<View>(R.id.my_recent_calls_text)!!
            // Shows the username from UserProfileHelper with a leading "+".
            account.text = "+" + UserProfileHelper.getUsername()

            // Sign-out opens the delete-history dialog, and that dialog decides between deleting
            // the account and restarting.
            signOut.setOnClickListener {
                showDeleteHistoryDialog()
            }

            // The recent-calls row and its label are shown only when lowDataEnabled is set. Both
            // open the web account through recentCallsHandler.
            if (AppConstants.lowDataEnabled) {
                recentCalls.visibility = View.VISIBLE
                recentCallsText.visibility = View.VISIBLE
                val line0 = rootView.findViewById<View>(R.id.divider_line_0)!!
                line0.visibility = View.VISIBLE

                recentCalls.setOnClickListener(recentCallsHandler)
                recentCallsText.setOnClickListener(recentCallsHandler)
            } else {
                recentCalls.visibility = View.GONE
                recentCallsText.visibility = View.GONE
                val line0 = rootView.findViewById<View>(R.id.divider_line_0)!!
                line0.visibility = View.GONE
            }

            val line0 = rootView.findViewById<View>(R.id.divider_line_0)!!
            line0.visibility = View.VISIBLE

            // The verify icon stays visible until the "verifyPhoneNumberIcon" flag is true in
            // profileService.
            if (!NotificationHelper.getInstance().profileService.getBoolean("verifyPhoneNumberIcon", false))
                tvVerifyPhoneIcon.visibility = View.VISIBLE
            else
                tvVerifyPhoneIcon.visibility = View.GONE

            layoutVerifyPhoneNumber.setOnClickListener { }
        } else {
            // The button is tinted for its enabled and disabled states. When a display name
            // already exists, it starts disabled until the text watcher accepts both fields.
            continueBtn = rootView.findViewById(R.id.continue_btn)!!
            UIUtils.setViewEnabledTint(continueBtn, activity, R.color.app_main_color, R.color.app_main_color_transparent_50)

            if (UserProfileHelper.hasDisplayName()) {
                continueBtn.isEnabled = false
                continueBtn.text = resources.getString(R.string.continue_txt)
            }
            // The profile is reloaded from the store before toggleEditMode(null, true) saves the
            // typed names. The cast assumes the host is a LoginActivity, which is then moved to
            // the FIND_CONTACT screen and marked as having passed all registration pages.
            continueBtn.setOnClickListener {
                myProfile = profileStore.getProfile(myJid)
                toggleEditMode(null, true)
                if (activity != null) (activity as LoginActivity).showScreen(LoginActivity.LoginScreenType.FIND_CONTACT)

                BaseCallScreenFragment.getSettings().putBoolean("isPassedAllRegistrationPages", true, true)
            }

            editFirstName.addTextChangedListener(textWatcher)
            editLastName.addTextChangedListener(textWatcher)
            editFirstName.setOnEditorActionListener(editorActionListener)
            editLastName.setOnEditorActionListener(editorActionListener)
        }

        facebookProfilePickerView?.setOnClickListener {
            loginButton?.callOnClick()
        }

        // The local val shadows the mutable field so that Kotlin can smart-cast it to non-null in
        // the branches below.
        updateNameViews(myProfile)
        val myProfile = myProfile
        if (myProfile != null) {
            // The picture path is looked up by myJid. photoUri keeps it for the receiver and the
            // avatar tap.
            val photoPath = NotificationHelper.getInstance().locationService.getValue(myJid)
            photoUri = Uri.parse(photoPath)
            var img = myProfile.img
            // A missing or empty img shows the default avatar and the "Add" label.
            if (img == null || img.length == 0) {
                avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                editPhoto.setText(R.string.string_add)
            } else {
                // When profileStore.setFlag(myJid, true) returns true, the avatar is decoded from
                // photoPath and rounded. A failed decode leaves the default image and label
                // unchanged.
                if (profileStore.setFlag(myJid, true)) {
                    val opts = BitmapFactory.Options()
                    opts.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                    opts.outHeight = avatarIcon.layoutParams.height
                    opts.outWidth = avatarIcon.layoutParams.width
                    val bitmap = BitmapFactory.decodeFile(photoPath, opts)
                    if (bitmap != null) {
                        avatarIcon.setImageBitmap(ImageFileUtils.toCircle(bitmap, 0))
                        editPhoto.setText(R.string.my_account_photo_edit)
                    }
                } else {
                    // Otherwise the profile is re-saved with "avatar" only for states 1, 5 or 2.
                    if (myProfile.state == 1 || myProfile.state == 5 || myProfile.state == 2) {
                        profileStore.saveProfile(this.myProfile, myJid, "avatar")
                    }
                }
            }
        } else {
            avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
            editPhoto.setText(R.string.string_add)
        }

        // Acts only on broadcasts for the user's own number. A broadcast with PROFILE_PICTURE_TYPE
        // reloads the profile and may reset to the default avatar on deletion. One without it
        // carries a new picture: it hides progress, stores the hash and URI, decodes and rounds
        // the image, updates the labels, and auto-saves if the user picked the photo.
        profileImageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val number = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER")
                myJid = PhoneUtils.getIdentityDisplayName("")

                if (number != null && number == myJid) {
                    if (intent.hasExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_TYPE")) {
                        this@ScreenMyAccount.myProfile = NotificationHelper.getInstance().locationService.myProfile
                        // The deletion flag also hides the progress view. Only a true value resets
                        // the avatar and label.
                        if (intent.hasExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_IS_DELETEED")) {
                            val isDelete = intent.getBooleanExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_IS_DELETEED", false)
                            if (!isFromRegistration()) {
                                loadingProgress.visibility = View.GONE
                            } else {
                                progressBar.visibility = View.GONE
                            }
                            if (isDelete) {
                                avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                                editPhoto.setText(R.string.string_add)
                            }
                        }
                    } else {
                        if (!isFromRegistration()) {
                            loadingProgress.visibility = View.GONE
                        } else {
                            progressBar.visibility = View.GONE
                        }
                        val photoURI = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_URI")
                        if (intent.hasExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_HASH"))
                            // A missing hash extra keeps the current profileImg, and a present but
                            // null one sets it to empty.
                            profileImg = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_HASH") ?: ""
                        if (photoURI != null) photoUri = Uri.parse(photoURI)
                        photoChanged = true
                        val opts = BitmapFactory.Options()
                        opts.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                        opts.outHeight = avatarIcon.layoutParams.height
                        opts.outWidth = avatarIcon.layoutParams.width
                        // This decodes from photoUri's path, which is the broadcast URI if one was
                        // sent, otherwise the path set in onCreateView.
                        val bitmap = BitmapFactory.decodeFile(photoUri?.path, opts)

                        if (bitmap != null) {
                            avatarIcon.setImageBitmap(ImageFileUtils.toCircle(bitmap, 0))
                        }
                        if (isFromRegistration()) {
                            continueBtn.text = resources.getString(R.string.continue_txt)
                        }
                        if (profileImg.isNotEmpty()) {
                            editPhoto.setText(R.string.my_account_photo_edit)
                        } else {
                            editPhoto.setText(R.string.string_add)
                        }
                        // Saving happens only when this screen started the photo pick, so pictures
                        // arriving for other reasons are just displayed.
                        if (isPhotoSelected()) {
                            saveProfile()
                        }
                    }
                }
            }
        }
        // Registered only in registration mode. It fills the avatar and both name fields from a
        // profile-load broadcast for the user's own number.
        loadProfileReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val number = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER")
                if (number != null && number == myJid) {
                    if (!isFromRegistration()) {
                        loadingProgress.visibility = View.GONE
                    } else {
                        progressBar.visibility = View.GONE
                    }
                    val photoURI = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_URI")
                    if (intent.hasExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_HASH"))
                        profileImg = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_HASH") ?: ""

                    val bitmap = ImageFileUtils.toCircle(AppUtils.decodeBitmapFromFile(photoURI), 0)
                    avatarIcon.setImageBitmap(bitmap)
                    // Extras are looked up by exact key, and this first-name key ends with a
                    // space, so the sender must use the same string.
                    editFirstName.setText(intent.getStringExtra("com.zalrebex.sociosnetwork.LOAD_PROFILE_AT_FIRST_NAME "))
                    editLastName.setText(intent.getStringExtra("com.zalrebex.sociosnetwork.LOAD_PROFILE_AT_FIRST_LAST_NAME"))

                    if (isFromRegistration()) {
                        continueBtn.text = resources.getString(R.string.continue_txt)
                    }
                }
            }
        }

        // Registration here and unregistration in onDestroy use the same conditions. Unregistering
        // a receiver that was never registered throws IllegalArgumentException.
        if (fromRegistration) {
            activity?.registerReceiver(loadProfileReceiver, IntentFilter("com.zalrebex.sociosnetwork.LOAD_PROFILE_AT_FIRST"))
        }

        activity?.registerReceiver(profileImageReceiver, IntentFilter("com.zalrebex.sociosnetwork.PROFILE_PICTURE_INTENT"))

        // With an existing photo, the avatar opens ProfileImageActivity, using a shared-element
        // transition from Lollipop on; its result returns under profileImageRequestCode. Without
        // one, it opens the photo options and marks the pick as user-started.
        avatarIcon.setOnClickListener {
            if (hasContactPhoto(null, myJid)) {
                val intent = Intent(activity, ProfileImageActivity::class.java)
                val bundle = Bundle()
                bundle.putString("profile_image", "profile_image")
                intent.putExtras(bundle)
                intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_IMAGE_KEY", myJid)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    startActivityForResult(intent, profileImageRequestCode)
                } else {
                    val profileImgTransition = resources.getString(R.string.profile_image_transition_name)
                    avatarIcon.transitionName = profileImgTransition
                    val pair = androidx.core.util.Pair<View, String>(avatarIcon, profileImgTransition)
                    val pairs = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, pair)
                    startActivityForResult(intent, profileImageRequestCode, pairs.toBundle())
                }
            } else {
                showOptions()
                setPhotoSelected(true)
            }
        }

        return rootView
    }

    /**
     * Property initializers run when the fragment is constructed, so this handler and
     * photoClickHandler are ready before onCreateView uses them, even though they are declared
     * later.
     */
    private val recentCallsHandler = View.OnClickListener { openWebAccount() }

    /**
     * The login is the username with as many leading characters removed as the country code has.
     * For example, code "12" and username "12555" give login "555". substring throws if the
     * username is shorter than the code.
     */
    private fun openWebAccount() {
        val username = PhoneUtils.getIdentityDisplayName("")
        val password = BaseCallScreenFragment.getSettings().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        val code = PhoneUtils.getArmenianZipCode()
        val login = username.substring(code.length, username.length)
        // Builds the application link with the login, stored password, country code and a recents
        // redirect as query parameters, then opens it in a viewer activity.
        val url = StringBuilder().append(activity?.getString(R.string.application_link)).append("/en/home/login?username=").append(login).append("&password=").append(password).append("&country=").append(code).append("&uri_string=recents").toString()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * Items are matched by comparing against the upper-cased string resources. The current dialog
     * is dismissed after either choice.
     */
    private fun showDeleteHistoryDialog() {
        DialogUtils.showCacheDialog(context, Any(), AlertDialogHelper.AlertType.DELETE_USER_HISTORE, object : AlertDialogHelper.Listener {
            override fun onItemsSelected(itemStrList: List<String>) {
            }

            override fun onItemSelected(itemStr: String) {
                if (getString(R.string.delete_history).toUpperCase() == itemStr) {
                    history_deleting = false
                    // Deleting hangs up any call once account deletion completes, and the local
                    // keys are deleted right away, without waiting for that callback.
                    AppUtils.confirmAndDeleteAccount(activity, false, object : CompletionCallback {
                        override fun onComplete() {
                            SessionManager.hangUpCall()
                        }
                    })
                    ZangiEngine.getInstance().cryptManager.deleteMyKeys()
                } else if (getString(R.string.keep_history).toUpperCase() == itemStr) {
                    restartApp(activity)
                }

                DialogUtils.dismissCurrentDialog()
            }

        })
    }

    /**
     * Does nothing without an activity. Otherwise it clears the image cache and the default
     * account's avatar bitmap, logs out, and then kills the app process.
     */
    private fun restartApp(act: Activity?) {
        act?:return
        if (ImageLoader.getCache() != null) {
            ImageLoader.getCache().clearCache()
        }
        val account = PhoneUtils.getDefaultDisplayName()
        if (!TextUtils.isEmpty(account)) {
            AvatarImageLoader.removeBitmap(account)
        }
        SessionManager.logout(act)
        android.os.Process.killProcess(android.os.Process.myPid())
        act.finish()
    }

    /**
     * The item is looked up by the phone number alone when a display name exists, and by the
     * country code plus phone number otherwise. The "change password" texts appear only when an
     * item is found and its status is nonzero; for example, status 0 or no item gives the "set
     * password" texts.
     */
    private fun updatePasscodeTexts() {
        countryCode = PhoneUtils.getArmenianZipCode()
        phoneNumber = BaseCallScreenFragment.getSettings().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
        passcodeInfo = if (UserProfileHelper.hasDisplayName())
            MainApplication.getItemRepository()?.getInfo(phoneNumber)
        else
            MainApplication.getItemRepository()?.getInfo(countryCode + phoneNumber)
        hasPasscode = false
        if (passcodeInfo != null) {
            Logger.info(logTag6, "------------>  ${passcodeInfo?.status}")
            hasPasscode = passcodeInfo == null || passcodeInfo?.status != 0
        }
        if (hasPasscode) {
            passcodeTitle.setText(R.string.my_account_change_password_title)
            passcodeDesc.setText(R.string.my_account_change_password_desc)
        } else {
            passcodeTitle.setText(R.string.my_account_set_password_title)
            passcodeDesc.setText(R.string.my_account_set_password_desc)
        }
    }

    /**
     * registrationUi is null outside registration mode, so this listener exists only there. On
     * every layout change it moves the view down by heightView, and the "!!" throws if heightView
     * is null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        registrationUi?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            registrationUi?.let {
                it.y = registrationUi?.heightView!!.toFloat()
            }
        }
    }
    /**
     * Opens the same options dialog as an avatar tap without a photo, but it does not set
     * photoSelected.
     */
    private val photoClickHandler: (View) -> Unit = {
        showOptions()
    }

    /**
     * Edit mode shows the photo label and edit fields and hides the account container; view mode
     * does the reverse. editInfoContainer exists only in the settings layout.
     */
    private fun setEditMode(edit: Boolean) {
        if (edit) {
            editMode = true
            if (profileImg.isNotEmpty()) {
                editPhoto.setText(R.string.my_account_photo_edit)
            } else {
                editPhoto.setText(R.string.string_add)
            }
            editPhoto.visibility = View.VISIBLE
            if (!fromRegistration) {
                editInfoContainer.visibility = View.VISIBLE
            }
            accountContainer?.visibility = View.GONE
        } else {
            editMode = false
            editPhoto.visibility = View.GONE
            if (!fromRegistration) {
                editInfoContainer.visibility = View.GONE
            }
            accountContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * In registration mode the first-name field gets focus and the keyboard each time the screen
     * resumes.
     */
    override fun onResume() {
        super.onResume()
        if (fromRegistration) {
            showKeyboard(editFirstName)
        }
    }

    /**
     * Item indexes map to camera (0), gallery (1) and delete (2). Delete is offered only when
     * profileImg is non-empty, and it changes only local state; the change is persisted by the
     * next save.
     */
    private fun showOptions() {
        val builder = DialogUtils.createBuilder(activity)
        builder.setTitle(R.string.profile_photo_alert_titile)
        val items: Array<CharSequence>
        if (profileImg.isNotEmpty()) {
            items = arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo), getString(R.string.delete_photo))
        } else {
            items = arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo))
        }
        builder.setItems(items) { dialog, which ->
            when (which) {
                0 -> checkCameraPermission()
                1 -> checkGalleryPermission()
                2 -> {
                    photoChanged = true
                    profileImg = ""
                    avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                    editPhoto.setText(R.string.string_add)
                }
            }
        }
        val alert = builder.create()
        alert.setCanceledOnTouchOutside(true)
        // The dialog is shown and sized only while the activity is alive, and it is registered as
        // the current dialog so that DialogUtils can dismiss it later.
        if (activity != null && !activity!!.isFinishing) {
            alert.show()
            val window = alert.window

            if (window != null) {
                window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            DialogUtils.setCurrentDialog(alert)
            builder.setOnCancelListener {
                setPhotoSelected(false)
            }
        }
    }

    /**
     * When checkPermission returns true the camera opens at once; otherwise the callback opens it
     * if the result is true. Request code 1011 identifies this check.
     */
    private fun checkCameraPermission() {
        if (PermissionHelper.checkPermission(activity, 1011, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permission: ArrayList<Pair<String, Boolean>>?, result: Boolean) {
                        if (result) {
                            openCamera()
                        }
                    }
                })) {
            openCamera()
        }
    }

    /**
     * Same pattern as the camera check, using request code 1007, and it ends in the profile-image
     * gallery.
     */
    private fun checkGalleryPermission() {
        if (PermissionHelper.checkPermission(activity, 1007, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permission: ArrayList<Pair<String, Boolean>>?, isMarshmallowSingleOrAllPermissionsAllow: Boolean) {
                        if (isMarshmallowSingleOrAllPermissionsAllow) {
                            openGallery()
                        }
                    }
                })) {
            openGallery()
        }
    }

    private fun openCamera() {
        startImageCapture(cameraRequestCode)
    }

    private fun openGallery() {
        BaseCallScreenFragment.getNavigationManager().openGallery(this, GalleryType.GallerySelectType.SELECT_IMAGE_FOR_PROFILE, galleryRequestCode, null)
    }

    /**
     * Stops if storage cannot be prepared. The photo is written to a fixed avatar.png under the
     * directory from locationService.number, so each capture overwrites the last one. Up to
     * Android M a file URI is passed; later versions need a FileProvider content URI, because file
     * URIs given to other apps fail there.
     */
    private fun startImageCapture(requestCode: Int) {
        if (!ImageFileUtils.prepareStorage()) {
            return
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val path = NotificationHelper.getInstance().locationService.number
        val file = File(path)

        if (!file.exists()) {
            file.mkdirs()
        }

        val photo = File(file.path + "/avatar.png")
        mCurrentPhotoPath = photo.absolutePath
        val photoUri: Uri
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            photoUri = Uri.fromFile(photo)
        } else {
            photoUri = FileProvider.getUriForFile(activity!!, "com.zalrebex.sociosnetwork.provider", photo)
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        intent.putExtra("android.intent.extra.sizeLimit", 3568813L)
        intent.putExtra("return-data", true)

        // If no camera app resolves the intent, the failure is only logged and no result will
        // arrive.
        if (context != null && intent.resolveActivity(context!!.packageManager) != null) {
            startActivityForResult(intent, requestCode)
        } else {
            Logger.error(logTag6, "Activity with action " + MediaStore.ACTION_IMAGE_CAPTURE +
                    " not found")
        }
    }

    fun isFromRegistration(): Boolean {
        return fromRegistration
    }

    /**
     * Every crop writes to the same "cropped" file in the temp directory, creating the directory
     * if needed; deleteCroppedFile removes that path.
     */
    private fun getCroppedFile(): File {
        val parent = File(StoragePaths.getTempDir())

        if (!parent.exists()) {
            parent.mkdirs()
        }

        return File(parent.getPath() + "/" + "cropped")
    }

    /**
     * A non-image source shows a toast and hides progress, because no crop result will follow.
     * Otherwise a square crop is started, and its result returns under Crop.REQUEST_CROP.
     */
    private fun startCrop(source: Uri) {
        if (!ImageFileUtils.isImageFile(source.path)) {
            showToast(context?.getString(R.string.not_supported_image_type))
            if (!fromRegistration) {
                loadingProgress.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
            }
            return
        }

        val destination = Uri.fromFile(getCroppedFile())
        val crop = Crop.of(source, destination)
        crop.asSquare()
        startActivityForResult(crop.getIntent(requireActivity()), Crop.REQUEST_CROP)
    }


    /**
     * Gallery and camera results show progress first; the failure paths and the catch block hide
     * it again. Successful picks go through startCrop and handleCropResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        Logger.debug(logTag6, "onActivityResult")
        try {
            if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK) {
                if (!fromRegistration) {
                    loadingProgress.visibility = View.VISIBLE
                } else {
                    progressBar.visibility = View.VISIBLE
                }
                val imagePath = result?.getStringExtra("com.zalrebex.sociosnetwork.PHOTO_URI")
                val file = File(imagePath)
                if (file.exists()) {
                    val contentUri = Uri.fromFile(file)
                    startCrop(contentUri)
                }
            } else if (requestCode == cameraRequestCode) {
                if (!fromRegistration) {
                    loadingProgress.visibility = View.VISIBLE
                } else {
                    progressBar.visibility = View.VISIBLE
                }
                val f = File(mCurrentPhotoPath)
                val contentUri = Uri.fromFile(f)
                if (resultCode == Activity.RESULT_OK) {
                    Logger.info(logTag6, "!!!!!mCurrentPhotoPath=" + mCurrentPhotoPath)
                    Logger.info(logTag6, "!!!!!contentUri.getPath() = " + contentUri.path)
                    startCrop(contentUri)
                } else {
                    if (f.exists()) {
                        f.delete()
                    }
                    if (!fromRegistration) {
                        loadingProgress.visibility = View.GONE
                    } else {
                        progressBar.visibility = View.GONE
                    }
                }
            } else if (requestCode == RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                // Only SHOW_HOME_SCREEN refreshes the passcode texts; other targets are ignored.
                if (result!!.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                    val targetPageEnum = result.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY") as NavigationTarget
                    Logger.info(logTag6, "onActivityResult() ActivityNavigation = " + targetPageEnum.name)
                    when (targetPageEnum) {
                        NavigationTarget.SHOW_HOME_SCREEN -> updatePasscodeTexts()
                        else -> {
                        }
                    }
                }
            } else if (requestCode == profileImageRequestCode && resultCode == Activity.RESULT_OK) {
                // The profile image screen can return three independent extras: a picked path to
                // crop, a "delete" marker that clears the photo and saves at once, and a
                // take_photo path to crop.
                val imagePath = result?.getStringExtra("com.zalrebex.sociosnetwork.PHOTO_URI")
                val imagePathFromTakePhotoChooser = result?.getStringExtra("take_photo")

                if (imagePath != null) {
                    Logger.debug(logTag6, "onActivityResult URI = " + imagePath)

                    val file = File(imagePath)
                    if (file.exists()) {
                        val contentUri = Uri.fromFile(file)
                        startCrop(contentUri)
                    }

                    photoSelected = true
                }

                if (result?.getStringExtra("delete") != null && result.getStringExtra("delete") == "delete") {
                    photoChanged = true
                    profileImg = ""
                    avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                    saveProfile()
                }

                if (imagePathFromTakePhotoChooser != null) {
                    if (!fromRegistration) {
                        loadingProgress.visibility = View.VISIBLE
                    } else {
                        progressBar.visibility = View.VISIBLE
                    }
                    val contentUri = Uri.fromFile(File(imagePathFromTakePhotoChooser))
                    Logger.info(logTag6, "!!!!!mCurrentPhotoPath=" + mCurrentPhotoPath)
                    Logger.info(logTag6, "!!!!!contentUri.getPath() = " + contentUri.path)
                    startCrop(contentUri)
                    photoSelected = true
                }
            } else if (requestCode == Crop.REQUEST_CROP) {
                handleCropResult(resultCode, result!!)
            }
        } catch (ex: Exception) {
            Logger.error(logTag6, "Error during capture from camera e = " + ex.message)
            if (!fromRegistration) {
                loadingProgress.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * On success the cropped file path is handed to profileStore.setUsername. On cancel the
     * cropped file is deleted and progress hidden. On Crop.RESULT_ERROR neither step runs.
     */
    private fun handleCropResult(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val uri = Crop.getOutput(result)
            val imagePath = uri.path
            profileStore.setUsername(imagePath)
        } else if (resultCode != Crop.RESULT_ERROR) {
            deleteCroppedFile()
            if (!fromRegistration) {
                loadingProgress.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun deleteCroppedFile() {
        val tempFolder = File(StoragePaths.getTempDir())
        if (tempFolder.exists()) {
            val file = File(tempFolder.path + "/" + "cropped")
            if (file.exists()) {
                file.delete()
            }
        }
    }

    /**
     * Null names become "", and a missing profile is created for myJid. Changed names without a
     * photo change set state 4 and push the profile with "image". A photo change sets state 3 when
     * img is non-null, otherwise 6, then saves the profile and clears photoChanged. For example,
     * stored "Ann"/"" with fields "Ann"/"Lee" and no photo change gives state 4.
     */
    private fun saveProfile() {
        hideKeyboard(editFirstName)
        var edited: Boolean
        var firstName = editFirstName.text.toString()
        var lastName = editLastName.text.toString()
        if (myProfile != null) {
            if (myProfile?.firstName == null) myProfile?.firstName = ""
            if (myProfile?.lastName == null) myProfile?.lastName = ""
        } else {
            myProfile = Profile(myJid)
            if (myProfile?.firstName == null) myProfile?.firstName = ""
            if (myProfile?.lastName == null) myProfile?.lastName = ""
        }

        if (myProfile?.firstName != firstName || myProfile?.lastName != lastName) {
            edited = true
            myProfile?.firstName = firstName
            myProfile?.lastName = lastName
        } else {
            edited = false
        }

        myProfile?.img = profileImg
        updateNameViews(myProfile)

        if (!photoChanged && edited) {
            myProfile?.state = 4
            profileStore.saveProfile(myProfile)
            NotificationHelper.getInstance().locationService.updateProfile(myProfile, NotificationHelper.getInstance().locationService.token, myJid, "image")
        } else {
            if (photoChanged) {
                if (myProfile?.img != null) {
                    myProfile?.state = 3
                    profileStore.setUserName(myProfile?.key)
                    NotificationHelper.getInstance().locationService.updateProfile(myProfile, NotificationHelper.getInstance().locationService.token, myJid, "image")
                } else {
                    myProfile?.state = 6
                    profileStore.setUserName(myProfile?.key)
                    profileStore.updateProfile(myProfile, myProfile?.key, "avatar")
                }
                profileStore.saveProfile(myProfile)
                photoChanged = false
            }
        }
    }

    /**
     * Menu and name taps (fromFieldToContinue false) flip editMode, but they refuse when a display
     * name exists and the first name is blank. The continue button passes true and leaves editMode
     * alone; in registration it stays false, so the code goes straight to saving.
     */
    private fun toggleEditMode(menuItem: MenuItem?, fromFieldToContinue: Boolean) {
        if (!fromFieldToContinue) {
            if (UserProfileHelper.hasDisplayName()) {
                val firstName = editFirstName.text.toString()

                if (TextUtils.isEmpty(firstName.replace("\\s".toRegex(), ""))) {
                    return
                }

            }
            setEditMode(!editMode)
        } else {
            Logger.error(logTag6, "profileEditDoneClickFunctional ->  } else {")
            if (myProfile == null && !fromFieldToContinue) {
                Logger.error(logTag6, "profileEditDoneClickFunctional ->  if (myProfile == null) {")
                profileStore.saveProfile(null)
                return
            }
        }
        if (!editMode) {
            menuItem?.setIcon(R.drawable.ic_editor)
            menuItem?.setTitle(R.string.edit)
            hideKeyboard(editFirstName)

            // Blank fields become null before comparing. With a stored lastName of "" and a blank
            // field, null differs from "", so the names count as edited, and "" is stored back.
            val firstName = if (!TextUtils.isEmpty(editFirstName.text.toString().replace("\\s".toRegex(), "")))
                editFirstName.text.toString()
            else
                null
            val lastName = if (!TextUtils.isEmpty(editLastName.text.toString().replace("\\s".toRegex(), "")))
                editLastName.text.toString()
            else
                null

            var edited: Boolean
            if (myProfile == null) myProfile = Profile(myJid)

            if (firstName != myProfile?.firstName || lastName != myProfile?.lastName) {
                edited = true
                myProfile?.firstName = (if (firstName == null) "" else firstName)
                myProfile?.lastName = (if (lastName == null) "" else lastName)
            } else {
                edited = false
            }
            myProfile?.img = profileImg
            updateNameViews(myProfile)
            // A names-only change sets state 4, saves the profile, marks it online and pushes the
            // name fields.
            if (!photoChanged && edited) {
                Logger.error(logTag6, "profileEditDoneClickFunctional -> !isphotochange && istherechanges")
                myProfile?.state = 4
                profileStore.saveProfile(myProfile)
                profileStore.setOnline(true, myProfile?.key)
                profileStore.updateProfileFields(myProfile?.firstName, myProfile?.lastName, myProfile?.img, false)
            } else {
                // With a photo change, state 3 pushes the profile with "image". State 6 updates
                // both "avatar" and "image" in the store. Either way the profile is saved and
                // photoChanged is cleared.
                if (photoChanged) {
                    if (myProfile?.img != null) {
                        myProfile?.state = 3
                        profileStore.setUserName(myProfile?.key)
                        NotificationHelper.getInstance().locationService.updateProfile(myProfile, NotificationHelper.getInstance().locationService.token, myJid, "image")
                    } else {
                        myProfile?.state = 6
                        profileStore.setUserName(myProfile?.key)
                        profileStore.updateProfile(myProfile, myProfile?.key, "avatar")
                        profileStore.updateProfile(myProfile, myProfile?.key, "image")
                    }
                    profileStore.saveProfile(myProfile)
                    photoChanged = false
                }
            }
        } else {
            // Entering edit mode switches the menu item to confirm and opens the keyboard. It also
            // resets photoChanged, so only photo changes made during this edit are saved.
            menuItem?.setIcon(R.drawable.confirm)
            menuItem?.setTitle(R.string.done_btn)
            showKeyboard(editFirstName)
            photoChanged = false
        }
    }

    /**
     * Unregisters the receivers under the same conditions used to register them, and stores the
     * largest measured keyboard height.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(fromRegistration && loadProfileReceiver != null) activity?.unregisterReceiver(loadProfileReceiver)
        BaseCallScreenFragment.getSettings().putInt(AppConstants.keyboardHeightKey, keyboardHeight, true)
        activity?.unregisterReceiver(profileImageReceiver)
    }

    companion object {
        /**
         * Used as the log tag, and passed to setPendingNumber during construction.
         */
        private val logTag6 = ScreenMyAccount::class.java.canonicalName
    }
}
