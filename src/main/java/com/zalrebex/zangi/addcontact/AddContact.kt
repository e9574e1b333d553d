/*
 * Screen that collects a contact's first and last name, phone numbers, emails and an optional
 * avatar, then writes them to the device address book through ContactLabels.saveContact. A caller
 * may put a ContactInfoItem in the companion before starting it; configureUi copies that item into
 * the form fields and the numberItems and emailItems lists, then clears it. The confirm menu item
 * checks the input, looks for raw contacts with the same full name, may ask how to join them, and
 * goes through one or two permission requests before _addNewContact saves. Avatar changes go
 * camera or gallery, then crop, then makeAvatar, and the result is kept in bitmap and marked in
 * hashcode.
 */
package com.zalrebex.zangi.addcontact

import android.annotation.SuppressLint
import android.app.ActionBar
import android.app.AlertDialog
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AddContactNumbersItem
import com.zalrebex.zangi.core.utils.ContactsHelper
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.settings.more.settings.ContactNumbersAdapter
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryType
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.CountryCodes
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.PhotoCaptureHelper
import com.soundcloud.android.crop.Crop
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Also serves as the ContactItemListener for both row adapters, so label and delete taps in either
 * list come back to onClick with the row index.
 */
class AddContact : AppModeNotifierActivity(), ContactItemListener {

    private lateinit var ui: AddContactUI
    /**
     * Avatar kept in memory; at save it is PNG-encoded and passed to saveContact, and null means
     * no photo is stored.
     */
    private var bitmap: Bitmap? = null
    val TAG = "javaClass"
    /**
     * The three request codes route results in onActivityResult; the crop code is reused for both
     * camera and gallery images.
     */
    private val AVATAR_REQUEST_CODE = 101
    private val AVATAR_CROP_REQUEST_CODE = 102
    private val PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA = 1995
    private var firstName: String? = null
    private var lastName: String? = null
    private var mNumber: String? = null

    private var photoUri: Uri? = null
    private var newPhotoUri: String? = null
    /**
     * Holds whichever number form found an existing device contact, so deleteContact can drop that
     * number's cached avatar.
     */
    private var validNumber: String? = null
    private var mCurrentPhotoPath: String? = null

    companion object {
        /**
         * One-shot hand-off from the launching screen; configureUi reads it once and sets it back
         * to null.
         */
        var contactInfoItem: ContactInfoItem? = null
    }

    /**
     * Stays -1 until a matching device contact id is found, and is copied into the ZangiContact
     * built after saving.
     */
    private var extId:Long = -1
    private var numberItems = ArrayList<AddContactNumbersItem>()
    private var emailItems = ArrayList<ContactEmail>()
    private var mNumbersAdapter: ContactNumbersAdapter? = null
    private var mEmailsAdapter: EmailsAdapter? = null
    /**
     * Passed to AddContactUI and checked before the email adapter is created; nothing in this
     * class reassigns it.
     */
    private var hasEmail = true
    /**
     * Only a true value opens the contact info screen after a successful save.
     */
    private var screenContactFlag: Boolean? = null

    private val numberLabels: Array<String> by lazy { ContactLabels.numberLabelNames() }
    private val emailLabels: Array<String> by lazy { ContactLabels.emailLabelNames() }

    /**
     * Empty string means no avatar is set; a non-empty value adds the delete-photo option to the
     * photo dialog.
     */
    private var hashcode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        if (intent != null) {
            // A missing extra reads as false.
            screenContactFlag = intent.getBooleanExtra("Screen_flag", false)
        }
        ui = AddContactUI(this, hasEmail)
        setContentView(ui)
        // The double-bang throws if this activity has no support action bar.
        getSupportActionBar()!!.setDisplayUseLogoEnabled(true)
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        // configureUi must run before clickListeners, because it creates the adapters; in the
        // other order the safe calls would skip registering this class as their listener.
        configureUi(this)
        clickListeners()
    }

    private fun clickListeners() {
        ui.addPhoneLayout?.setOnClickListener {
            addNewPhoneNumber()
        }

        ui.addEmailLayout?.setOnClickListener {
            addNewEmail()
        }

        ui.avatarContainer?.setOnClickListener { editPhotoClickFunctional() }

        mNumbersAdapter?.setClickListener(this)
        mEmailsAdapter?.setListener(this)
    }

    private fun addNewPhoneNumber() {
        val label = getString(R.string.title_mobile)
        // A new row has an empty number, the mobile label and false as its last argument, and is
        // appended to the same list given to the adapter before notifying it.
        val new = AddContactNumbersItem("", label, false)

        numberItems.add(new)
        mNumbersAdapter?.notifyDataSetChanged()
    }

    private fun addNewEmail(){
        val label = getString(R.string.title_home)
        // Same pattern as a phone row, with the home label and an empty address.
        val new = ContactEmail("", label, false)

        emailItems.add(new)
        mEmailsAdapter?.notifyDataSetChanged()
    }

    private fun configureUi(context: Context) {
        // Everything below runs only when a caller has placed a ContactInfoItem in the companion
        // before starting this screen; otherwise the form starts blank with only empty numbers
        // and email adapters.
        contactInfoItem?.let {
            firstName = it.firstName
            lastName = it.lastName

            ui.firstName?.setText(firstName)
            ui.lastName?.setText(lastName)

            val number = contactInfoItem?.zNumbers
            // With no numbers the title depends only on extId: a known device id shows the edit
            // title, otherwise the add title.
            if (number.isNullOrEmpty()) {
                contactInfoItem?.extId?.let {
                    extId = it
                    getSupportActionBar()!!.setTitle(context.getResources().getString(R.string.edit_contact))
                } ?: getSupportActionBar()!!.setTitle(context.getResources().getString(R.string.add_contact))
            } else {
                for (num in number) {
                    // An entry with an empty email is treated as a phone number, anything else as
                    // an email address.
                    if (TextUtils.isEmpty(num.email)) {
                        mNumber = num.number
                        val cCode = CountryCodes.getInstance().getCallingCodeForNumber(mNumber)
                        // The lookup returns "-1" when no calling code is recognised; the number
                        // is then prefixed with a plus and looked up again.
                        var mCallingCode = if (cCode == "-1") {
                            mNumber = PhoneUtils.toPlusPrefixedNumber(mNumber)
                            CountryCodes.getInstance().getCallingCodeForNumber(mNumber)
                        } else {
                            cCode
                        }
                        mNumber = PhoneUtils.formatPhoneNumber(mNumber, mCallingCode, false)
                        // When formatting returns null the raw number is used, so the row never
                        // loses its value.
                        if (mNumber == null) {
                            mNumber = num.number
                        }

                        // The formatted form is tried first and the raw form second; the first
                        // that returns a non-negative device contact id sets extId and
                        // validNumber, and if neither matches the title becomes the add title.
                        if (AppUtils.getContactIdByNumber(mNumber, this) >= 0) {
                            extId = AppUtils.getContactIdByNumber(mNumber, this)
                            validNumber = mNumber
                        } else if (AppUtils.getContactIdByNumber(num.number, this) >= 0) {
                            extId = AppUtils.getContactIdByNumber(num.number, this)
                            validNumber = num.number
                        } else {
                            getSupportActionBar()!!.setTitle(context.getResources().getString(R.string.add_contact))
                        }

                        val newItem = AddContactNumbersItem(mNumber!!, AppUtils.getPhoneTypeLabel(num.label, this), num.isInternal)
                        numberItems.add(newItem)
                    } else {
                        mNumber = num.email

                        val contact = ContactsManager.findContactByNumber(mNumber)

                        // Email entries only affect the title: a missing contact, or one with a
                        // negative extId, switches it to the add title.
                        if (contact == null || contact.getExtId() < 0) {
                            getSupportActionBar()!!.setTitle(context.getResources().getString(R.string.add_contact))
                        }
                        val newItem = ContactEmail(mNumber!!, AppUtils.getPhoneTypeLabel(num.label, this), num.isInternal)
                        emailItems.add(newItem)
                    }
                }
            }

            mNumbersAdapter = ContactNumbersAdapter(numberItems, this, false)
            ui.numbersRecyclerView?.setAdapter(mNumbersAdapter)

            if (hasEmail) {
                // When the item carries an emails list, that list replaces emailItems, so the
                // email rows gathered from zNumbers above are not the ones shown.
                contactInfoItem?.emails?.let {
                    emailItems = it
                }

                mEmailsAdapter = EmailsAdapter(emailItems, this, false)
                ui.emailsRecyclerView?.setAdapter(mEmailsAdapter)
            }

            contactInfoItem?.bitmap?.let {
                bitmap = it
                // The hashcode only marks that an avatar is present; its value is used nowhere
                // else.
                hashcode = bitmap.hashCode().toString()
                ui.avatar?.setImageBitmap(ImageFileUtils.toCircle(bitmap, 0))
            }
            // Cleared so a later launch without a new item starts with a blank form.
            contactInfoItem = null
        }

        // Passing true makes the delayed runnable request focus for the first-name field before
        // showing the keyboard.
        showKeyPad(ui.firstName, true)

        // Guarantees numbers and email adapters exist even when no ContactInfoItem was supplied,
        // so adding a phone or email row always has an adapter to notify.
        if (mNumbersAdapter == null) {
            mNumbersAdapter = ContactNumbersAdapter(numberItems, this, false)
            ui.numbersRecyclerView?.setAdapter(mNumbersAdapter)
        }
        if (hasEmail && mEmailsAdapter == null) {
            mEmailsAdapter = EmailsAdapter(emailItems, this, false)
            ui.emailsRecyclerView?.setAdapter(mEmailsAdapter)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.add_to_contact_menu, menu)
        return true
    }

    override fun openKeyPad(view: View) {
        showKeyPad(view, false)
    }

    private var mLastClickTime: Long = 0
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Debounce: a second tap within 1000 ms of the previous one returns false and does
        // nothing.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return false
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        when (item.itemId) {
            R.id.confirm_contact -> {
                // With no number rows and no email rows the tap is ignored.
                if (numberItems.isEmpty() && emailItems.isEmpty()) {
                    return false
                }

                // A first name that is blank after trimming shows a toast and keeps the screen
                // open.
                if (ui.firstName == null || ui.firstName!!.text.trim().length <= 0) {
                    Toast.makeText(baseContext, R.string.empty_first_name, Toast.LENGTH_LONG).show()
                    return true
                }

                if (ui.lastName == null || ui.lastName!!.equals("")) {
                    return true
                }

                val firstName = ui.firstName!!.text
                val lastName = ui.lastName!!.text

                // Joined with one space, so first name "Ann" and last name "Lee" search for "Ann
                // Lee".
                val fullName: String = "$firstName $lastName"
                val ids = ContactsHelper.getRawContactIds(MainApplication.getMainContext(), fullName)
                // On API 23 and above, existing raw contacts with this name trigger a dialog where
                // index 0 keeps the new contact separate and index 1 keeps it together; with no
                // matches it uses keep-together, and below API 23 it always uses keep-separate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ids.size > 0) {
                        DialogUtils.showCacheDialog(this, Any(), AlertDialogHelper.AlertType.SAME_CONTACT, object : AlertDialogHelper.Listener {
                            override fun onItemsSelected(strList: List<String>) {
                                super.onItemsSelected(strList)
                            }

                            override fun onItemSelected(itemStr: String) {
                                super.onItemSelected(itemStr)
                            }

                            override fun onItemIndexSelected(index: Int) {
                                if (index == 0) {
                                    addNewContact(fullName, ids, ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE)
                                } else if (index == 1) {
                                    addNewContact(fullName, ids, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                                }
                            }
                        })
                    } else {
                        addNewContact(fullName, ids, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                    }
                } else {
                    addNewContact(fullName, ids, ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE)
                }
            }
            android.R.id.home -> {
                finish()
            }
            else -> {
            }
        }
        return true
    }

    /**
     * Runs the actual save and is internal so the permission callbacks can call it. After a
     * successful save with screenContactFlag set, it rebuilds the contact from the form and opens
     * the contact info screen; either way a successful save finishes the activity, while a failed
     * one leaves it open.
     */
    internal fun _addNewContact(name: String, ids: ArrayList<Int>, mode: Int) {
        val created = ContactLabels.saveContact(MainApplication.getMainContext(), name, numberItems, emailItems, bitmap?.let { getImageAsByteArray(it) }, ids, mode)
        if (created) {
            if (screenContactFlag == true) {
                ChatScreenManager.closeAllScreens()
                val contact = ZangiContact()
                val firstName = ui.firstName!!.text.toString()
                val lastNameText = ui.lastName!!.text.toString()
                contact.setFirstName(firstName)
                contact.setLastName(lastNameText)

                val numbers: ArrayList<ContactNumber> = ArrayList()
                // Blank number rows are skipped, so a row added and left empty is not carried into
                // the ZangiContact.
                for (i in 0 until numberItems.size){
                    val number = ContactNumber()
                    val num = numberItems[i].number
                    if (num != null && !num.isEmpty()) {
                        number.number = numberItems[i].number
                        numbers.add(number)
                    }
                }

                // Emails go into the same numbers list as ContactNumber objects with only the
                // email field set, again skipping blank ones.
                if (emailItems.isNotEmpty()) {
                    for (i in 0 until emailItems.size) {
                        val number = ContactNumber()
                        val em = emailItems[i].email
                        if (em != null && !em.isEmpty()) {
                            number.email = emailItems[i].email
                            numbers.add(number)
                        }
                    }
                }

                contact.numbers = numbers
                contact.setName(name)
                contact.setExtId(extId)

                val bitm = bitmap
                if (bitm != null) {
                    ContactsManager.setAvatarBitmap(bitm)
                }

                ContactsManager.setCurrentContact(contact)
                AbstractZangiActivity.startContactInfoACtivity(this, false)
                finish()
            } else {
                finish()
            }
        }

        // Runs whether or not the save succeeded, posting one cache-removal notice for each number
        // row, empty ones included.
        for (numberItem in numberItems) {
            NotificationCenter.postNotification(NotificationCenter.NotificationId.REMOVE_BITMAP_FROM_CACHE, numberItem.number)
        }
    }

    /**
     * When requestPermission returns true the save runs at once; otherwise ContactSaveCallback
     * starts it from the permission result.
     */
    private fun addNewContact(name: String, ids: ArrayList<Int>, mode: Int) {
        if (PermissionHelper.requestPermission(this, 1010, true, ContactSaveCallback(this, name, ids, mode))) {
            _addNewContact(name, ids, mode)
        }
    }

    /**
     * Chains two permission requests, 1010 and then 1006, and keeps the save arguments so the save
     * can run once both are granted. On that path the connection service sync runs before the
     * save, which the direct path in addNewContact does not do.
     */
    class ContactSaveCallback(internal val owner: AddContact, internal val name: String, internal val ids: ArrayList<Int>, internal val mode: Int) : PermissionHelper.PermissionCallback {
        override fun onResult(perms: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
            if (allGranted) {
                if (PermissionHelper.requestPermission(owner, 1006, true, SettingsPermissionCallback(this))) {
                    ZangiEngine.getInstance().getConnectionService().sync()
                    owner._addNewContact(name, ids, mode)
                }
            }
        }

        /**
         * Runs when request 1006 does not complete at once, and repeats the sync and save through
         * the outer callback's stored fields.
         */
        class SettingsPermissionCallback(private val parent: ContactSaveCallback) : PermissionHelper.PermissionCallback {
            override fun onResult(perms: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
                if (allGranted) {
                    ZangiEngine.getInstance().getConnectionService().sync()
                    parent.owner._addNewContact(parent.name, parent.ids, parent.mode)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results of any request code end here, so nothing below sees a non-OK
        // result.
        if (RESULT_OK != resultCode) return

        if (requestCode == AVATAR_REQUEST_CODE) {
            avatarRequestActions(data!!)
        } else if (requestCode == AVATAR_CROP_REQUEST_CODE) {
            avatarCropRequestAction(data, resultCode)
        } else if (requestCode == PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA) {
            // Without a recorded capture path there is no image to crop, so the avatar marker is
            // cleared.
            if (PhotoCaptureHelper.lastCapturePath != null) {
                val picFile = File(PhotoCaptureHelper.lastCapturePath!!)
                val imageUri = Uri.fromFile(picFile)
                if (RESULT_OK != resultCode) {
                    if (picFile.exists()) {
                        hashcode = ""
                        picFile.delete()
                    }
                } else {
                    PhotoCaptureHelper.cropImage(imageUri, AVATAR_CROP_REQUEST_CODE, this)
                }
            } else {
                hashcode = ""
            }
        }
    }

    /**
     * The gallery screen returns the chosen file path in an extra; the image is cropped only if
     * that file exists.
     */
    private fun avatarRequestActions(data: Intent) {
        Logger.log(TAG, " onActivityResult AVATAR_REQUEST_CODE")
        val path = data.getStringExtra("com.zalrebex.sociosnetwork.PHOTO_URI")
        val localFile = File(path)
        if (localFile.exists()) {
            val selectedImage = Uri.fromFile(localFile)
            PhotoCaptureHelper.cropImage(selectedImage, AVATAR_CROP_REQUEST_CODE, this)
        }
    }

    private fun avatarCropRequestAction(data: Intent?, resultCode: Int) {
        Logger.log(TAG, "onActivityResult  AVATAR_CROP_REQUEST_CODE ")
        // A null intent cannot carry the crop output, so it is ignored.
        if (data == null) return
        handleCrop(resultCode, data)
    }

    private fun getImageAsByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Asks for confirmation first; on success it drops the cached avatar for validNumber, closes
     * every chat screen and finishes, otherwise it shows a toast.
     */
    private fun deleteContact() {
        val builder = DialogUtils.createBuilder(this)
        builder.setTitle(getString(R.string.delete_contact_dialog_title))
        builder.setCancelable(true)
        builder.setPositiveButton(getString(R.string.delete).toUpperCase(), DialogInterface.OnClickListener { _, _ ->
            if (ContactLabels.deleteContact(this, extId)) {
                validNumber?.let { AvatarImageLoader.removeBitmap(it) }
                ChatScreenManager.closeAllScreens()
                finish()
            } else {
                Toast.makeText(baseContext, "Can not delete contact", Toast.LENGTH_SHORT).show()
            }
        })
        builder.setNegativeButton(getString(R.string.cancel).toUpperCase(), NoOpClickListener())
        val alert = builder.create()
        alert.show()
        DialogUtils.setCurrentDialog(alert)
    }

    /**
     * Looks up the device contact with this _ID and, if a row exists, opens the system contact
     * editor, asking it to finish after saving. This activity finishes whether or not the contact
     * was found.
     */
    private fun editInNative(id: Long) {
        val cResolver = MainApplication.getMainContext()?.getContentResolver()
        val cursor = cResolver?.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=" + id, null, null)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val i = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))

                val ints = Intent(Intent.ACTION_EDIT)
                val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, i)
                ints.data = uri
                ints.putExtra("finishActivityOnSaveCompleted", true)
                startActivity(ints)
            }
            cursor.close()
        }
        this.finish()
    }

    private fun editPhotoClickFunctional() {
        val alert = DialogUtils.createBuilder(this)
        alert.setTitle(R.string.profile_photo_alert_titile)
        // The delete option is listed only when hashcode is non-empty, so index 2 can only be
        // chosen while an avatar is set.
        val items: Array<CharSequence> = if (hashcode.isNotEmpty()) {
            arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_photo), getString(R.string.delete_photo))
        } else {
            arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_photo))
        }
        alert.setItems(items, DialogInterface.OnClickListener { _, which ->
            when (which) {
                0 -> {
                    // The camera writes to a fixed file name in the profile image directory, so
                    // each capture replaces the previous one.
                    val photoPath = StoragePaths.getProfileImageDir() + "contactdefimage"
                    openCamera(photoPath)
                }
                1 -> {
                    chooseAvatar()
                }
                2 -> {
                    // Deleting resets the view, the hashcode and the bitmap field, so no image is
                    // passed to saveContact.
                    hashcode = ""
                    bitmap = null
                    ui.avatar?.setImageBitmap(null)
                    ui.avatar?.setBackground(ContextCompat.getDrawable(this@AddContact, R.drawable.add_contact_background))
                    ui.avatar?.setImageResource(R.drawable.ic_group_avatar_2)
                }
            }
        })
        val dialog = alert.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        dialog.window?.setLayout(DialogUtils.dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        DialogUtils.setCurrentDialog(dialog)
    }

    /**
     * Same permission pattern as addNewContact: request 1011 either grants at once and captures
     * directly, or the callback captures once all permissions are granted.
     */
    private fun openCamera(photoPath: String) {
        val callback = object : PermissionHelper.PermissionCallback {
            override fun onResult(perms: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
                if (allGranted) {
                    val photoCaptureHelper = PhotoCaptureHelper(this@AddContact)
                    photoCaptureHelper.capturePhoto(PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA, photoPath, "avatar")
                }
            }
        }

        if (PermissionHelper.requestPermission(this, 1011, true, callback)) {
            val photoCaptureHelper = PhotoCaptureHelper(this)
            photoCaptureHelper.capturePhoto(PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA, photoPath, "avatar")
        }
    }

    private fun chooseAvatar() {
        screenService.openGallery(this, GalleryType.GallerySelectType.SELECT_IMAGE_FOR_PROFILE, AVATAR_REQUEST_CODE, null)
    }

    /**
     * Type 0 relabels a number row and type 1 an email row; position is the adapter row index, and
     * the chosen label string is mapped back through ContactLabels.LabelType.fromLabel.
     */
    @SuppressLint("RestrictedApi")
    private fun showPopUp(view: View, position: Int, labels:Array<String>, type: Int) {
        val popupWindow = ListPopupWindow(this)
        val adapter = ArrayAdapter(this, R.layout.popaup_item, labels.toList())
        popupWindow.setAdapter(adapter)
        popupWindow.setAnchorView(view)
        popupWindow.setWidth(100.dpToPx())
        popupWindow.setHeight(ActionBar.LayoutParams.WRAP_CONTENT)
        popupWindow.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, index: Int, id: Long) {
                when(type) {
                    0 -> mNumbersAdapter?.setLabelType(position, ContactLabels.LabelType.fromLabel(labels[index]))
                    1 -> mEmailsAdapter?.setItemLabel(position, ContactLabels.LabelType.fromLabel(labels[index]))
                }
                popupWindow.dismiss()
            }
        })
        popupWindow.show()
    }

    /**
     * Routes row taps from both adapters by view id; the label views open the matching label list
     * and the delete buttons remove that row.
     */
    override fun onClick(Index: Int, view: View) {
        when (view.id) {
            R.id.number_adapter_tv_label -> {
                showPopUp(view, Index, numberLabels, 0)
            }
            R.id.number_adapter_delete_button -> {
                mNumbersAdapter?.removeItem(Index)
            }
            R.id.email_adapter_tv_label -> {
                showPopUp(view, Index, emailLabels, 1)
            }
            R.id.email_adapter_delete_button -> {
                mEmailsAdapter?.removeItem(Index)
            }
        }
    }

    /**
     * Delayed keyboard step: it optionally focuses the view, moves an EditText's cursor to the end
     * of its text, then asks for the soft keyboard.
     */
    private class FocusAndShowKeyboard internal constructor(private val focus: Boolean, private val view: View, private val manager: InputMethodManager) : Runnable {
        override fun run() {
            if (focus) this.view.requestFocus()
            if (this.view is EditText) {
                val t = this.view
                t.setSelection(t.text.length)
            }
            manager.showSoftInput(this.view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Asks for the keyboard at once and again after 200 ms through FocusAndShowKeyboard, so it
     * still appears if the view is not yet focused or laid out on the first call.
     */
    private fun showKeyPad(view: View?, focus: Boolean) {
        if (view == null) {
            return
        }
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.postDelayed(FocusAndShowKeyboard(focus, view, manager), 200L)
        manager.showSoftInput(view, 0)
    }

    private fun hideKeyPad(view: View?) {
        view ?: return
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private class NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) { }
    }

    private fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == RESULT_OK) {
            // The cropped file's path becomes the avatar source; a null decode clears hashcode so
            // the delete option is not offered.
            val uri = Crop.getOutput(result)
            newPhotoUri = uri.path
            bitmap = makeAvatar(newPhotoUri!!)
            if (bitmap != null) {
                hashcode = (bitmap!!.hashCode()).toString()
                ui.avatar!!.setImageBitmap(ImageFileUtils.toCircle(bitmap, 0))
            } else {
                hashcode = ""
            }

            // Removes the camera's original file once the crop is done; a gallery image has no
            // capture file to remove unless an earlier capture path is still set.
            if (PhotoCaptureHelper.lastCapturePath != null && File(PhotoCaptureHelper.lastCapturePath).exists()) {
                File(PhotoCaptureHelper.lastCapturePath).delete()
            }
        }
    }

    /**
     * Decodes the file subsampled toward 250 by 250, rotates it by the EXIF orientation, then
     * centre-crops it to exactly 250 by 250, recycling the rotated input. Integer.parseInt throws
     * NumberFormatException if the orientation text is not numeric, and a failed decode returns
     * null.
     */
    private fun makeAvatar(photoPath: String): Bitmap? {
        val perfBitmap = ImageFileUtils.decodeSampledFile(photoPath, 250, 250)
        val rotate = Integer.parseInt(ProfileService.readExifOrientation(photoPath))
        return if (perfBitmap != null) {
            val rotatedBitmap = ProfileService.rotateBitmap(perfBitmap, rotate)
            ThumbnailUtils.extractThumbnail(rotatedBitmap, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        } else {
            null
        }
    }
}
