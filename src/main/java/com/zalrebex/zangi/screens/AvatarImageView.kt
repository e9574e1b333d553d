/*
 * Shows a round contact or group avatar in a custom view, and loads it on a background queue. A
 * view first looks in BitmapCache. On a miss it builds an AvatarLoadParams and posts an
 * AvatarLoadTask to the shared queue. The task turns a phone key into a contact id where it can,
 * then calls getContactAvatar. That method tries, in order: a saved file, the profile image, the
 * device contact photo, a letter tile, and finally the default icon. prepareAvatarBitmap scales
 * and circle-crops the result and may save it to disk. Only a task that has not been cancelled
 * hands its bitmap back on the main handler, to an optional listener and to the view, which is
 * held weakly.
 */
package com.zalrebex.zangi.screens

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.interfaces.Marker
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.groupcall.AvatarAndNameImage
import com.zalrebex.zangi.screens.utils.LetterTileProvider
import com.zalrebex.zangi.utils.MessageThread
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

open class AvatarImageView(context: Context) : View(context) {
    /**
     * The setter skips a value whose hashCode equals the current one, so assigning the same bitmap
     * again (or null over null) neither stores it nor redraws.
     */
    var bitmap: Bitmap? = null
        set(value) {
            if (field?.hashCode() != value?.hashCode()) {
                field = value
                invalidate()
            }
        }
    /**
     * Decoded from defaultImageResId the first time one is needed, then reused, so changing
     * defaultImageResId afterwards does not replace it.
     */
    private var defaultBitmap: Bitmap? = null
    var gravity: Int = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The load currently pending for this view; each new loadAvatar call cancels it so an older
     * result cannot overwrite a newer request.
     */
    var task: Companion.AvatarLoadTask? = null
    /**
     * key and isGroup are kept so that an observer notification can reload the same avatar without
     * the caller passing them again.
     */
    private var key: String? = null
    private var isGroup: Boolean = false
    private var extId: Long? = null
    /**
     * Decides whether loadAvatar reads BitmapCache first; its value is also copied into
     * AvatarLoadParams.isGroup, which selects the saved-file and cache-writing branch in
     * AvatarLoadTask.loadBitmap.
     */
    var isCache = true
    var defaultImageResId: Int? = null
    var avatarSizeType: AvatarSizeType = AvatarSizeType.SMALL
    /**
     * Must be set before the view is attached, because onAttachedToWindow and onDetachedFromWindow
     * read it to decide whether to register and unregister.
     */
    var isObservers = false

    fun addObservers() {
        // A contact list or profile change reloads by the remembered key; extId takes its default
        // of 0, so lookup falls back to finding the contact by number.
        NotificationCenter.addObservers(this, { loadAvatar(key, isGroup);}, NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, NotificationCenter.NotificationId.PROFILE_CHANGED)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isObservers) {
            addObservers()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (isObservers) {
            // Removes this view from every notification, so a detached view does not keep
            // reloading.
            NotificationCenter.removeObserverFromAll(this)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas?.drawFilter = PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG)
        val bitmap = bitmap
        if (bitmap != null) {
            // Centered drawing offsets by half the leftover space: a 100 px wide view with a 60 px
            // bitmap gives left = 20. If the bitmap is larger, the offset goes negative and the
            // edges are clipped.
            if (gravity == Gravity.CENTER) {
                val left = (width - bitmap.width) / 2
                val top = (height - bitmap.height) / 2
                canvas?.drawBitmap(bitmap, left.toFloat(), top.toFloat(), paint)
            } else {
                canvas?.drawBitmap(bitmap, 0.0F, 0.0f, paint)
            }
        }
    }

    /**
     * Open so that subclasses can change how a loaded bitmap is applied; this is the method
     * AvatarLoadTask calls on the main thread.
     */
    open fun setBitmapToView(bitmap: Bitmap?) {
        if (defaultImageResId != null && bitmap == null) {
            if (defaultBitmap == null) {
                defaultBitmap = BitmapFactory.decodeResource(this.resources, defaultImageResId!!)
            }
            this.bitmap = defaultBitmap
        } else {
            this.bitmap = bitmap
        }
    }

    /**
     * The setter always resets the backing field to null, so reading this property gives null;
     * assigning only turns the drawable into the bitmap property.
     */
    var imageDrawable: Drawable? = null
        set(drawable) {
            field = null
            if (drawable == null) {
                bitmap = null
                return
            }
            if (drawable is BitmapDrawable) {
                this.bitmap = drawable.bitmap
            } else {
                // A drawable that is not bitmap-backed is drawn into a new ARGB_8888 bitmap of its
                // intrinsic size.
                this.bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(this.bitmap!!)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        }

    /**
     * Works like imageDrawable but takes a resource id; the field is reset to 0, and 0 clears the
     * bitmap.
     */
    var imageResource: Int = 0
        set(res) {
            field = 0
            if (res == 0) {
                this.bitmap = null
                return
            }
            var drawable: Drawable? = ContextCompat.getDrawable(this.context, res)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop the drawable is wrapped and mutated, so that changes to it do
                // not affect other users of the same resource.
                drawable = DrawableCompat.wrap(drawable!!).mutate()
            }
            if (drawable is BitmapDrawable) {
                bitmap = drawable.bitmap
            } else {
                this.bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(this.bitmap!!)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        }

    /**
     * Loads by contact id; the view's own task is cancelled even when the cache answers at once.
     */
    fun loadAvatar(extId: Long) {
        paint.isAntiAlias = true
        this.extId = extId
        task?.cancel()
        if(isCache) {
            // The cache key is the id followed by the pixel size; for example, id 42 with a size
            // of 80 gives "4280". AvatarLoadTask stores results under the same form.
            val bitmap: Bitmap? = BitmapCache.getBitmap("" + extId + AvatarManager.getAvatarSize(avatarSizeType))
            if (bitmap != null) {
                this.setBitmapToView(bitmap)
                return
            }
        }
        val entry = Companion.AvatarLoadParams()
        entry.extId = extId
        entry.contextRef = WeakReference(context)
        entry.viewRef =  WeakReference(this)
        entry.sizeType = avatarSizeType
        entry.isGroup = isCache
        task = Companion.AvatarLoadTask(entry)
        getQueue().post(task!!)
    }

    /**
     * key is stored before the null check, so a later observer reload still sees the latest key; a
     * null key returns without cancelling the previous task.
     */
    fun loadAvatar(key: String?, isGroup: Boolean = false, extId: Long = 0) {
        paint.isAntiAlias = true
        this.key = key
        this.isGroup = isGroup
        if (key == null) {
            return
        }
        task?.cancel()
        if (isCache) {
            // The contact is looked up by number first and by extId second, so that the cache key
            // matches the contact id that AvatarLoadTask writes under. With no contact, the raw
            // key is used.
            var contact = ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(key, null)
            if (contact == null) {
                contact = ZangiEngine.getInstance().contactService.contactsCache.findContactById(extId)
            }
            val id = if (contact != null) contact.extId.toString() else key
            val bitmap: Bitmap? = BitmapCache.getBitmap(id + AvatarManager.getAvatarSize(avatarSizeType))
            if (bitmap != null) {
                this.setBitmapToView(bitmap)
                return
            }
        }
        val entry = Companion.AvatarLoadParams()
        entry.key = key
        // The isGroup argument travels as forceRefresh, which skips the saved-file read in
        // loadBitmap and is passed on as getContactAvatar's isGroup.
        entry.forceRefresh = isGroup
        entry.contextRef = WeakReference(context)
        entry.viewRef =  WeakReference(this)
        entry.sizeType = avatarSizeType
        entry.isGroup = isCache
        task = Companion.AvatarLoadTask(entry)
        getQueue().post(task!!)
    }

    /**
     * Created on first use of any companion member. It registers itself with the engine as a
     * Marker listener before any avatar work is done.
     */
    companion object : Marker {
        init {
            ZangiEngine.getInstance().setListener(this)
            // Removes the stored contact avatars once, then clears the flag
            if (isCacheClearNeeded()) {
                ImageFileUtils.deleteRecursively(File("${StoragePaths.getProfileImageDir()}Contacts"))
                setCacheClearFlag(false)
            }
        }

        private fun isCacheClearNeeded(): Boolean {
            // Reads a stored profile flag that defaults to true, so on a fresh install the clear
            // in init runs once.
            return ZangiEngine.getInstance().getProfileService().getBoolean("is_to_cleare_5.6.1", true)
        }

        /**
         * A single named MessageThread shared by all instances; every AvatarLoadTask is posted
         * here instead of running on the UI thread.
         */
        @JvmField val queue: MessageThread = MessageThread("AvatarImageView")

        fun getQueue(): MessageThread {
            return queue
        }

        private fun setCacheClearFlag(value: Boolean) {
            ZangiEngine.getInstance().getProfileService().setBoolean("is_to_cleare_5.6.1", value, true)
        }

        /**
         * The pattern matches any run of non-digit characters, so a one-character string matches
         * only when that character is not a digit.
         */
        private const val regexWOAlphabet = "[^0-9]*"
        private var patternsForNumbers = Pattern.compile(regexWOAlphabet)
        fun getNumberPattern(): Pattern {
            return patternsForNumbers!!
        }

        /**
         * Builds the per-contact saved path: profile image dir, then "Contacts/<key>/<size
         * name>.png". saveAvatarToFile writes to the same layout and loadBitmap reads it back.
         */
        fun getContactAvatarPath(key: String, sizeType: AvatarSizeType): String {
            return StoragePaths.getProfileImageDir() + "Contacts/" + key + "/" + AvatarManager.getAvatarExtansionName(sizeType) + ".png"
        }

        fun createInitialsBitmap(context: Context?, displayName: String?): Bitmap? {
            return createInitialsBitmap(context, displayName, AvatarSizeType.SMALL, "")
        }

        /**
         * Returns null when no initials can be taken from the name, so callers fall back to
         * another image.
         */
        fun createInitialsBitmap(context: Context?, displayName: String?, sizeType: AvatarSizeType, key: String): Bitmap? {
            if (displayName != null && !TextUtils.isEmpty(displayName)) {
                var text = ""
                // A letter tile is made only when the trimmed name starts with a letter or a
                // digit. "Anna Lee" qualifies, "5 Star" qualifies, and "+1 555" gives no text, so
                // the method returns null.
                if (!(displayName.trim().isEmpty()) && (!getNumberPattern().matcher(displayName.trim()[0].toString()).matches() || (Character.isLetter(displayName.trim()[0])))) {
                    val names = displayName.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (names.isNotEmpty() && !TextUtils.isEmpty(names[0])) {
                        text = names[0][0].toString()
                    }
                    // The second initial is added only when the second word starts with a letter:
                    // "Anna Lee" gives "AL", while "Anna 2" gives just "A".
                    if (names.size > 1 && !TextUtils.isEmpty(names[1]) && Character.isLetter(names[1][0])) {
                        text += names[1][0]
                    }
                }
                if (!TextUtils.isEmpty(text)) {
                    val m1 = LetterTileProvider(context, true)
                    try {
                        // A key that parses as a Long is passed as the tile's numeric argument.
                        // When parsing throws, a random value below 10000 is used instead.
                        return m1.createTextTileWithFont(text.toUpperCase(), key.toLong(), AvatarManager.getLetterSize(sizeType), AvatarManager.getAvatarSize(sizeType))
                    } catch (ex: Exception) {
                        return m1.createTextTileWithFont(text.toUpperCase(), Random().nextInt(10000).toLong(), AvatarManager.getLetterSize(sizeType), AvatarManager.getAvatarSize(sizeType))
                    }
                }

            }
            return null
        }

        /**
         * Tries the sources in a fixed order and returns the first that gives a bitmap.
         * isTemporary allows the saved-file read and the write to disk; useCache allows the scale
         * and circle crop when nothing is saved. params, when given, is marked isDefaultAvatar for
         * letter tiles and the default icon.
         */
        fun getContactAvatar(context: Context?, key: String?, extId: Long?, isGroup: Boolean, sizeType: AvatarSizeType, isTemporary: Boolean = true, useCache: Boolean = true, params: AvatarLoadParams? = null): Bitmap? {
            if (key == null && extId == null) {
                return IconCache.loadBitmap(context, R.drawable.ic_default_contact_avatar)
            }
            // Group avatars live under the group chat dir and person avatars under the profile
            // image dir. Both use the form <dir><id>/avatar.png.
            val profileImageDir = if (isGroup) StoragePaths.getGroupChatDir() else StoragePaths.getProfileImageDir()
            // An extId takes priority over the key, both as the file path and for the contact
            // lookup.
            var path = if (extId != null) extId.toString() else key ?: ""
            val contactInfo = if (extId != null) ZangiEngine.getInstance().contactService.contactsCache.findContactById(extId) else if (key != null) ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(key, null) else null
            if (contactInfo != null) {
                path = contactInfo.extId.toString()
                var mainImage: Bitmap? = null
                if (isTemporary) {
                    // A circle-cropped avatar saved earlier is returned as is, with no further
                    // scaling.
                    mainImage = BitmapFactory.decodeFile(getContactAvatarPath(path, sizeType))
                    if (mainImage != null) {
                        return mainImage
                    }
                }
                var userName = contactInfo.displayName
                val numbers = contactInfo.numbers
                // Each number of the contact is checked in turn, and the first one that yields an
                // image ends the search.
                if (numbers != null && numbers.isNotEmpty()) {
                    for (number in numbers) {
                        // This number maps to the app's own icon resource instead of any
                        // downloaded image.
                        if (number.fullNumber == "15550100000") {
                            mainImage = BitmapFactory.decodeResource(context?.resources, R.drawable.zangi_icon)
                        }
                        if (mainImage != null) {
                            return prepareAvatarBitmap(path, mainImage, sizeType, isTemporary, useCache)
                        }
                        val profile = ZangiEngine.getInstance().getLocationService().getProfile(number.fullNumber)
                        // Only profiles in state 2 or 0 supply an avatar file; other non-null
                        // profiles still supply a display name.
                        if (profile != null && (profile.state == 2 || profile.state == 0)) {
                            if (userName == null || userName == "") {
                                userName = profile.displayName
                            }
                            val filename = profileImageDir + number.fullNumber + "/avatar.png"
                            val bitmap = BitmapFactory.decodeFile(filename, BitmapFactory.Options())
                            if (bitmap != null) {
                                // The file is rotated by its EXIF orientation before scaling, so a
                                // photo stored sideways appears upright.
                                val rotated = ImageFileUtils.rotateBitmap(bitmap, (ImageFileUtils.getExifOrientation(filename)))
                                return prepareAvatarBitmap(path, rotated, sizeType, isTemporary, useCache)
                            }
                        } else if (profile != null) {
                            if (userName == null || userName == "") {
                                userName = profile.displayName
                            }
                        }
                        val fullNumber = number.fullNumber
                        // A name that contains the phone number is dropped, so the letter tile is
                        // not built from digits of the number.
                        if (userName != null && fullNumber != null && fullNumber != "" && userName!!.contains(fullNumber)) {
                            userName = null
                        }
                    }
                }
                if (context != null) {
                    val userImage = loadContactPhoto(context, contactInfo.extId!!, AvatarManager.getAvatarSize(sizeType))
                    if (userImage != null) {
                        // A device contact photo always goes through with useCache true, so even
                        // when nothing is saved it is scaled and circle-cropped.
                        return prepareAvatarBitmap(path, userImage, sizeType, isTemporary, true)
                    }
                }
                if (context != null && userName != null) {
                    val first = createInitialsBitmap(context, userName, sizeType, path)
                    if (first != null) {
                        params?.isDefaultAvatar = true
                        return prepareAvatarBitmap(path, first, sizeType, isTemporary, useCache)
                    }
                }
            } else if (key != null) {
                if (isGroup) {
                    val conv = Engine.getInstance().transportService.getConversation(key)
                    // For groups with no contact, the tile text comes from the conversation's
                    // group name when no avatar file exists.
                    var groupName = conv?.zangiGroup?.filedName
                    val rotated = BitmapFactory.decodeFile(profileImageDir + key + "/avatar.png", BitmapFactory.Options())
                    if (rotated != null) {
                        return prepareAvatarBitmap(key, ImageFileUtils.rotateBitmap(rotated, (ImageFileUtils.getExifOrientation(profileImageDir + key + "/avatar.png"))), sizeType, isTemporary, useCache)
                    } else if (context != null && groupName != null) {
                        val first = createInitialsBitmap(context, groupName, sizeType, path)
                        if (first != null) {
                            params?.isDefaultAvatar = true
                            return prepareAvatarBitmap(path, first, sizeType, isTemporary, useCache)
                        }
                    }
                } else {
                    val profile = ZangiEngine.getInstance().getLocationService().getProfile(key)
                    var name: String?
                    if (profile != null && profile.state >= 2) {
                        name = profile.displayName
                        val rot = BitmapFactory.decodeFile(profileImageDir + key + "/avatar.png", BitmapFactory.Options())
                        if (rot != null) {
                            return prepareAvatarBitmap(key, ImageFileUtils.rotateBitmap(rot, (ImageFileUtils.getExifOrientation(profileImageDir + key + "/avatar.png"))), sizeType, isTemporary, useCache)
                        }
                    } else if (profile != null) {
                        name = profile.displayName
                    } else {
                        name = null
                    }
                    if (name != null && key != null && name.contains(key)) {
                        name = null
                    }
                    if (context != null && name != null) {
                        val first = createInitialsBitmap(context, name, sizeType, path)
                        if (first != null) {
                            params?.isDefaultAvatar = true
                            return prepareAvatarBitmap(path, first, sizeType, isTemporary, useCache)
                        }
                    }
                }
            }
            // Final fallback: the default contact icon, run through the same scaling and saving as
            // any other result.
            var icon = IconCache.loadBitmap(context, R.drawable.ic_default_contact_avatar)
            params?.isDefaultAvatar = true
            return prepareAvatarBitmap(path, icon, sizeType, isTemporary, useCache)
        }

        /**
         * Opens the contact's photo stream from the system contacts provider, preferring the
         * high-resolution photo. Any exception is printed and gives null.
         */
        private fun loadContactPhoto(context: Context?, contactId: Long, outWidth: Int): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
                val input = ContactsContract.Contacts.openContactPhotoInputStream(context?.getContentResolver(), uri, true)
                if (input != null) {
                    val options = BitmapFactory.Options()
                    // With a target density of 160, the decoder scales the image according to its
                    // density.
                    options.inTargetDensity = 160
                    options.outWidth = outWidth
                    options.outHeight = outWidth
                    bitmap = BitmapFactory.decodeStream(input, null, options)
                    input.close()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return bitmap
        }

        private fun prepareAvatarBitmap(path: String?, image: Bitmap?, sizeType: AvatarSizeType, isTemporary: Boolean, useCache: Boolean): Bitmap? {
            var mainImage = image
            // Saved to storage only when the permission with request code 1007 is granted
            if (PermissionHelper.hasPermission(MainApplication.getMainContext(), 1007, false, null) && isTemporary) {
                mainImage = saveAvatarToFile(path, mainImage, sizeType)
            } else {
                if (mainImage != null && useCache) {
                    // Scaling here uses no filtering and ignores aspect ratio: a 200x150 image
                    // becomes size x size.
                    var bitmap = Bitmap.createScaledBitmap(mainImage, AvatarManager.getAvatarSize(sizeType), AvatarManager.getAvatarSize(sizeType), false)
                    mainImage = toCircleBitmap(bitmap)
                }
            }
            return mainImage
        }

        /**
         * Returns null only for a null image; otherwise it always returns a square, circle-cropped
         * bitmap, whether or not the file write succeeds.
         */
        private fun saveAvatarToFile(path: String?, mainImage: Bitmap?, type: AvatarSizeType): Bitmap? {
            if (mainImage == null) {
                return null
            }
            var image = mainImage
            val avSize = AvatarManager.getAvatarSize(type)
            if (path != null) {
                // mkdirs creates the whole Contacts/<path> chain, so the first save for a contact
                // works without any setup.
                val dir = File(StoragePaths.getProfileImageDir() + "Contacts/" + path)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                try {
                    val file = File(dir, AvatarManager.getAvatarExtansionName(type) + ".png")
                    val fOut = FileOutputStream(file)
                    // With filtering, for example an avatar size of 80 turns a 200x150 image into
                    // 80x80 before cropping.
                    if (image!!.width != avSize || image.height != avSize) {
                        image = Bitmap.createScaledBitmap(image, avSize, avSize, true)
                    }
                    val bitmap = toCircleBitmap(image)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
                    fOut.flush()
                    fOut.close()
                    return bitmap
                } catch (e: IOException) {
                    // After an IOException the method goes on to the scaling below, so the caller
                    // still gets a bitmap even though nothing was saved.
                    Logger.error("tagush", e.message)
                }
            }
            if (image!!.width != avSize || image.height != avSize) {
                image = Bitmap.createScaledBitmap(image, avSize, avSize, true)
            }
            return toCircleBitmap(image)
        }

        /**
         * Draws an opaque circle, then draws the source with SRC_IN, so only pixels inside the
         * circle are kept and the corners become transparent. For 80x80 the circle has its center
         * at (40, 40) and radius 40. The radius comes from the width alone.
         */
        fun toCircleBitmap(bitmap: Bitmap): Bitmap {
            val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.isAntiAlias = true
            val rect = Rect(0, 0, bitmap.width, bitmap.height)
            paint.isAntiAlias = true
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = 0xFF424242.toInt()
            canvas.drawCircle((bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(), (bitmap.width / 2).toFloat(), paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, rect, rect, paint)
            return output
        }

        /**
         * Runs one avatar load on the queue thread. The cancelled flag is checked before work,
         * after the key lookup, after decoding, and again on the main thread, so a cancelled load
         * never reaches the view.
         */
        class AvatarLoadTask(private var workerItem: AvatarLoadParams) : Runnable {
            private val cancelled = AtomicBoolean(false)
            private var workerThread: Thread? = null

            override fun run() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // The worker thread is recorded so that cancel can interrupt it, and
                    // Thread.interrupted() clears any interrupt left over from an earlier task
                    // cancelled on the same queue thread.
                    workerThread = Thread.currentThread()
                    Thread.interrupted()
                }
                if (cancelled.get()) {
                    return
                }
                loadBitmap()
            }

            /**
             * Safe to call repeatedly. The interrupt is sent only when a worker thread has been
             * recorded and the call does not come from the main thread; a cancel from the UI
             * thread only sets the flag.
             */
            fun cancel() {
                try {
                    cancelled.set(true)
                    if (workerThread != null) {
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            workerThread!!.interrupt()
                        }
                    }
                } catch (e: Exception) {
                }

            }

            fun loadBitmap() {
                // path becomes the id used for files and the cache. When the key belongs to a
                // known contact, the key is swapped for the contact's extId, so numbers and ids of
                // one contact share a single cache entry.
                var path = workerItem.extId?.toString() ?: workerItem.key ?: ""
                if (workerItem.key != null) {
                    val contactInfo = ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(workerItem.key, null)
                    if (contactInfo != null) {
                        workerItem.extId = contactInfo.extId
                        workerItem.key = null
                        path = workerItem.extId.toString()
                    }
                }
                if (cancelled.get()) {
                    return
                }
                var bitmap: Bitmap? = null
                val options = BitmapFactory.Options()
                options.outWidth = AvatarManager.getAvatarSize(workerItem.sizeType)
                options.outHeight = AvatarManager.getAvatarSize(workerItem.sizeType)
                // An inSampleSize of 1 decodes at full resolution; pre-Lollipop purgeable options
                // let the system reclaim the pixel memory.
                options.inSampleSize = 1
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    options.inPurgeable = true
                    options.inInputShareable = true
                }
                if (path != "") {
                    if (workerItem.isGroup) {
                        // Branch taken when params.isGroup is true (the view's isCache). It reads
                        // the saved file unless forceRefresh is set, and falls back to
                        // getContactAvatar on a miss.
                        bitmap = if(!workerItem.forceRefresh) BitmapFactory.decodeFile(getContactAvatarPath(path, workerItem.sizeType), options) else null
                        if (bitmap == null) {
                            // In these calls, forceRefresh is passed as getContactAvatar's isGroup
                            // and params.isGroup as its isTemporary. Only the second call passes
                            // the params, so only it can set isDefaultAvatar.
                            bitmap = getContactAvatar(workerItem.contextRef?.get(), workerItem.key, workerItem.extId, workerItem.forceRefresh,
                                    workerItem.sizeType, workerItem.isGroup, workerItem.useCache, null)
                        } else {
                            // A saved file is rescaled and re-cropped only when it is larger than
                            // the requested size; smaller files are used unchanged.
                            if (bitmap!!.width > AvatarManager.getAvatarSize(workerItem.sizeType) || bitmap!!.height > AvatarManager.getAvatarSize(workerItem.sizeType)) {
                                val bt = Bitmap.createScaledBitmap(bitmap, AvatarManager.getAvatarSize(workerItem.sizeType), AvatarManager.getAvatarSize(workerItem.sizeType), false)
                                bitmap = toCircleBitmap(bt)
                            }
                        }
                    } else {
                        bitmap = getContactAvatar(workerItem.contextRef?.get(), workerItem.key, workerItem.extId, workerItem.forceRefresh, workerItem.sizeType,
                                workerItem.isGroup, workerItem.useCache, workerItem)
                    }
                } else {
                    bitmap = IconCache.loadBitmap(workerItem.contextRef?.get(), R.drawable.ic_default_contact_avatar)
                }
                val key = path
                // Results are stored in BitmapCache only in the isGroup branch, under path plus
                // size, the key that loadAvatar checks first.
                if (workerItem.isGroup && key != "" && bitmap != null) {
                    BitmapCache.putBitmap(key + AvatarManager.getAvatarSize(workerItem.sizeType), bitmap)
                }
                if (cancelled.get()) {
                    return
                }
                val finalBitmap = bitmap
                // Delivery happens on the main handler because views may be touched only from the
                // UI thread. The listener is called before the view, and a view that has been
                // garbage-collected is skipped.
                MainApplication.getMainHandler().post(object : Runnable {
                    override fun run() {
                        if (cancelled.get()) {
                            return
                        }
                        if (finalBitmap != null) {
                            workerItem.listener?.onBitmapReady(finalBitmap, workerItem.isDefaultAvatar)
                            workerItem.viewRef?.get()?.setBitmapToView(finalBitmap)
                        }
                    }
                })
            }
        }

        /**
         * Mutable request state shared between the view and its task. loadBitmap may rewrite key
         * and extId, and getContactAvatar sets isDefaultAvatar.
         */
        class AvatarLoadParams {
            /**
             * Both references are weak, so a queued task does not keep a finished screen or its
             * view alive.
             */
            var contextRef: WeakReference<Context>? = null
            var viewRef: WeakReference<AvatarImageView>? = null
            var extId: Long? = null
            var key: String? = null
            var isGroup = false
            var forceRefresh = false
            var sizeType: AvatarSizeType = AvatarSizeType.SMALL
            /**
             * Receives the bitmap together with isDefaultAvatar, so callers can tell a real photo
             * from a letter tile or the default icon.
             */
            var listener: AvatarAndNameImage.BitmapReadyListener? = null
            var useCache = true
            var isDefaultAvatar = false
        }
    }
}
