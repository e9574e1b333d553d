/*
 * Keeps one shared set of contact-screen selections (contact, details record, conversation, recent
 * entry, avatar bitmap, flags) and resolves the picture shown for a recent conversation, a contact
 * or a details record. resolveAvatar tries stored image files first, then the linked profile's
 * image, and only then draws a circular letter tile from initials it derives from profile, contact
 * or record names. registerUpdateReceiver sets up two listeners. One is a broadcast receiver that,
 * on the executor, evicts a number's cached avatar and rebroadcasts an update. The other is a
 * NotificationCenter observer that evicts both forms of a number. The two find methods scan the
 * service's contacts cache while holding its lock.
 */
package com.zalrebex.zangi.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.core.utils.contactcache.DisplayUtils
import com.zalrebex.zangi.items.ContactEntry
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.utils.LetterTileProvider
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.AvatarImageLoader
import org.jsoup.helper.StringUtil
import java.util.regex.Pattern
import kotlin.reflect.KClass

object ContactsManager {
    /**
     * Set and read through the accessors below; reset() leaves it untouched, so a stale bitmap
     * survives a reset.
     */
    var avatarBitmap: Bitmap? = null
    /**
     * Cleared by reset(); getContact() and getCurrentContact() both return it.
     */
    var currentContact: ZangiContact? = null
    var selectedExtId: Long? = null
    var conversation: Conversation? = null
    var recent: RecentConversation? = null
    /**
     * Declared as a read-only val with no initializer other than null, so it stays null.
     */
    val badgeCount: Int? = null

    /**
     * Not cleared by reset(), unlike currentContact and currentRecord.
     */
    var currentItem: ContactEntry? = null
    var currentRecord: ContactDetails? = null
    /**
     * Written only through setContactFlag here; never read in this object.
     */
    var contactFlag: Boolean = false
    /** extId of the contact last added from a join notification. */
    var lastAddedContactId: Long? = null
    /**
     * Plain flag with no reads or writes in this object; reset() does not clear it.
     */
    var contactsChanged: Boolean = false
    /** Cleared when a contact notification opens the contact info screen. */
    var showContactInfo: Boolean = false
    /** Position of the recent-calls group the contact info was opened from; null when not from there. */
    var zangiRecentGroupPosition: Int? = null

    // The accessor forms callers use for the selection above.
    @JvmName("assignCurrentContact")
    fun setCurrentContact(contact: ZangiContact?) { currentContact = contact }

    @JvmName("assignCurrentItem")
    fun setCurrentItem(item: ContactEntry?) { currentItem = item }

    @JvmName("readCurrentItem")
    fun getCurrentItem(): ContactEntry? = currentItem

    @JvmName("assignAvatarBitmap")
    fun setAvatarBitmap(bitmap: Bitmap?) { avatarBitmap = bitmap }

    @JvmName("readAvatarBitmap")
    fun getAvatarBitmap(): Bitmap? = avatarBitmap

    @JvmName("assignContactFlag")
    fun setContactFlag(flag: Boolean) { contactFlag = flag }

    /**
     * Same result as getCurrentContact; it needs no renaming because no property is named contact.
     */
    fun getContact(): ZangiContact? = currentContact

    @JvmName("readCurrentContact")
    fun getCurrentContact(): ZangiContact? = currentContact

    @JvmName("readRecent")
    fun getRecent(): RecentConversation? = recent

    @JvmName("readConversation")
    fun getConversation(): Conversation? = conversation

    @JvmName("assignConversation")
    fun setConversation(value: Conversation?) { conversation = value }

    @JvmName("readCurrentRecord")
    fun getCurrentRecord(): ContactDetails? = currentRecord

    @JvmName("assignCurrentRecord")
    fun setCurrentRecord(value: ContactDetails?) { currentRecord = value }

    /**
     * Reads the updating flag declared further down, which reset() puts back to false.
     */
    @JvmName("readUpdating")
    fun isUpdating(): Boolean = updating

    @JvmName("assignUpdating")
    fun setUpdating(value: Boolean) { updating = value }

    /** The saved contact with this number. */
    fun getContact(number: String?): ZangiContact? = ContactCache.findContactByNumber(number, null)

    /**
     * Goes through ContactCache directly, whereas findContactByExtId below scans the contact
     * service's cache under its lock.
     */
    fun getContactByExtId(extId: Long?): ZangiContact? = ContactCache.findContactById(extId)

    /**
     * Used only as a log tag, through its toString().
     */
    private val TAG: KClass<ContactsManager> = ContactsManager::class

    /**
     * Applied to a one-character string, matches() is true when that character is not an ASCII
     * digit. Paired with !isLetter() it detects a leading symbol. '#' gives blank initials, while
     * 'A' or '5' is allowed.
     */
    private val NON_DIGITS = Pattern.compile("[^0-9]*")

    /**
     * Compares by exact string equality against four fields, so "+1555" matches only a field
     * stored with the plus; no normalization is done.
     */
    private class NumberMatcher(private val value: String) {
        fun matches(number: ContactNumber): Boolean {
            return number.email == value ||
                   number.number == value ||
                   number.fullNumber == value ||
                   number.e164Number == value
        }
    }

    /**
     * A contact matches as soon as any one of its numbers matches.
     */
    private class ContactMatcher(private val numberMatcher: NumberMatcher) {
        fun hasMatchingNumber(contact: ZangiContact): Boolean {
            return contact.numbers.any { numberMatcher.matches(it) }
        }
    }

    /**
     * Assigned only by initBroadcastForUpdateSingleItem; reading it before registerUpdateReceiver
     * has run would throw.
     */
    private lateinit var singleContactUpdateUIReceiver: BroadcastReceiver

    var updating: Boolean = false

    /**
     * Builds the receiver but does not register it; registerUpdateReceiver does that. The observer
     * is always added on the main thread, either directly or posted, whatever thread calls this.
     */
    private fun initBroadcastForUpdateSingleItem() {
        singleContactUpdateUIReceiver = object : BroadcastReceiver() {
            override fun onReceive(arg0: Context, intent: Intent) {
                // The work is moved off the receiving thread onto the app executor, because it
                // does profile and cache lookups.
                MainApplication.getExecutor().execute(Runnable {
                    // A missing extra becomes empty, and the empty check below then makes the
                    // broadcast a no-op.
                    var number = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER") ?: ""

                    if (!TextUtils.isEmpty(number)) {
                        Logger.debug(TAG.toString(), "initBroadcastForUpdateSingleItem number = $number")

                        val entry = ProfileService.getInstance().getProfile(number)
                        // When the profile has no image (or there is no profile),
                        // locationService.setLanguage is called with the number before the cache
                        // eviction.
                        if (TextUtils.isEmpty(entry?.img)) {
                            Engine.getInstance().locationService.setLanguage(number)
                        }
                        AvatarImageLoader.removeBitmap(number)
                        // The outgoing action differs from all three actions this receiver is
                        // registered for, so it does not receive its own rebroadcast.
                        broadcastAvatarUpdate(number)
                        ChatScreenManager.profileChanged(number)
                    }
                })
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeBitmapFromCache()
        } else {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                removeBitmapFromCache()
            }
        }
    }

    /**
     * Adds an observer on every call, so each extra registerUpdateReceiver call adds another one.
     */
    private fun removeBitmapFromCache() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.REMOVE_BITMAP_FROM_CACHE) { `object` ->
            var number = `object` as String
            AvatarImageLoader.removeBitmap(number)
            // Clears a second cache key, the number as toNumberWithoutPlus formats it. When that
            // returns null, only the raw key is evicted.
            val contactToE164 = PhoneUtils.toNumberWithoutPlus(number, PhoneUtils.getArmenianZipCode(), true)
            if (contactToE164 != null)
                AvatarImageLoader.removeBitmap(contactToE164)
        }
    }

    /**
     * Creates a new receiver and registers it on the application context. Calling this twice
     * leaves two receivers and two observers active, so it should run once.
     */
    fun registerUpdateReceiver() {
        initBroadcastForUpdateSingleItem()

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.zalrebex.sociosnetwork.PROFILE_PICTURE_INTENT")
        intentFilter.addAction("com.zalrebex.sociosnetwork.updateContactAfterNativeChange")
        intentFilter.addAction("com.zalrebex.sociosnetwork.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE")
        val mainApplication = MainApplication.getMainContext()
        // On API 33 and above the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it. Older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The filter is copied into a new IntentFilter before registering.
            mainApplication.registerReceiver(singleContactUpdateUIReceiver, IntentFilter(intentFilter), Context.RECEIVER_NOT_EXPORTED)
        } else {
            mainApplication.registerReceiver(singleContactUpdateUIReceiver, IntentFilter(intentFilter))
        }
    }

    /**
     * Clears only the conversation-level selection; currentItem, avatarBitmap, selectedExtId and
     * the boolean flags keep their values.
     */
    fun reset() {
        currentRecord = null
        currentContact = null
        conversation = null
        recent = null
        updating = false
    }

    /**
     * Uses the same extra key that the receiver reads, so listeners get the number under a
     * consistent name.
     */
    fun broadcastAvatarUpdate(number: String) {
        val updateAvatarIntent = Intent("com.zalrebex.sociosnetwork.UPDATE_SINGLE_CONTACT_AVATAR")
        updateAvatarIntent.putExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER", number)
        MainApplication.getMainContext().sendBroadcast(updateAvatarIntent)
    }

    /**
     * Returns (bitmap, isImage, ""). The flag is false only when a letter tile was drawn. It is
     * true when a stored image decoded and also when nothing was found, leaving the bitmap null.
     * The third element is always empty.
     */
    fun resolveAvatar(obj: Any?, mSize: Int, mAnimalLogoSize: Int, mContext: Context): Triple<Bitmap?, Boolean, String>{
        // Seeds the tile's colour choice; it stays 0 for a null input and becomes -1 when it ends
        // up null at tile time.
        var extId: Long? = 0L
        // Starts as a single space rather than empty. A branch that never assigns leaves " ",
        // which TextUtils.isEmpty treats as non-empty, so a blank tile is still drawn.
        var firstNameLastNameLetter = " "
        var mHeaderLogo: Bitmap? = null
        when(obj){
            null -> {
                firstNameLastNameLetter = ""
            }
            is RecentConversation -> {
                var number = obj.jid

                if (number != null) {
                    // Precondition: after removing '+', jid must be all digits, or Long.valueOf
                    // throws. For example, "+15550001" gives 15550001.
                    extId = java.lang.Long.valueOf(number.replace("+", ""))

                    // The encrypted path is tried first, and only an image decoded from it is
                    // rotated by its EXIF orientation. The plain path below is the fallback, and
                    // setStatus is called on the number after it.
                    mHeaderLogo = BitmapFactory.decodeFile(Engine.getInstance().locationService.getEncrypted(number), BitmapFactory.Options())

                    if (mHeaderLogo == null) {
                        mHeaderLogo = BitmapFactory.decodeFile(Engine.getInstance().locationService.getValue(number), BitmapFactory.Options())
                        Engine.getInstance().locationService.setStatus(number)
                    } else {
                        mHeaderLogo = ImageFileUtils.rotateBitmap(mHeaderLogo, ImageFileUtils.getExifOrientation(Engine.getInstance().locationService.getEncrypted(number)))
                    }

                    if (mHeaderLogo == null) {
                        // Falls back to the contacts cache only when neither file decoded; a
                        // cached contact without an extId is skipped.
                        val cachedContact = Engine.getInstance().contactService.contactsCache.findContactByNumber(number.replace("+", ""), obj.lastText)
                        if (cachedContact != null && cachedContact.extId != null) {
                            mHeaderLogo = loadAvatarByExtId(cachedContact.extId!!, mSize, mContext)
                        }
                    }
                }

                // Uses the raw jid, which may be null, so the profile lookup runs even when no
                // image path was tried.
                val profileEntry = Engine.getInstance().locationService.getProfile(obj.jid)

                if (profileEntry == null) {
                    firstNameLastNameLetter = ""
                } else {
                    // With both names present, "Anna" and "Smith" give "AS". A first name starting
                    // with a symbol, such as "#tag", gives blank initials.
                    if (!TextUtils.isEmpty(profileEntry.firstName) && !TextUtils.isEmpty(profileEntry.lastName)) {
                        val profileFirstName = profileEntry.firstName!!
                        val firstNameDigitOnly = profileFirstName.trim()
                        firstNameLastNameLetter = if (!firstNameDigitOnly.isEmpty() && NON_DIGITS.matcher(firstNameDigitOnly[0].toString() + "").matches() && !firstNameDigitOnly[0].isLetter()) {
                            ""
                        } else {
                            profileEntry.firstName!![0].toString() + "" + profileEntry.lastName!![0].toString() + ""
                        }
                    } else if (!TextUtils.isEmpty(profileEntry.firstName)) {
                        val profileFirstName = profileEntry.firstName!!
                        val firstNameDigitOnly = profileFirstName.trim()
                        // The test passes when the trimmed first name is empty or starts with a
                        // digit or letter, and the name is not a single space. A one-word name
                        // like "Anna" then gives "A".
                        if ((firstNameDigitOnly.isEmpty() || !NON_DIGITS.matcher(firstNameDigitOnly[0].toString() + "").matches() || firstNameDigitOnly[0].isLetter())
                                && profileEntry.firstName != " ") {
                            // Splitting an all-blank name yields no parts, so "   " ends up with
                            // blank initials.
                            val nameParts = profileEntry.firstName!!.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (nameParts.size > 0) {
                                if (nameParts.size <= 1 || TextUtils.isEmpty(nameParts[1])) {
                                    firstNameLastNameLetter = nameParts[0][0].toString() + ""
                                } else if (nameParts[1][0].isLetter()) {
                                    firstNameLastNameLetter = "" + nameParts[1][0]
                                } else {
                                    firstNameLastNameLetter = ""
                                }
                            } else {
                                firstNameLastNameLetter = ""
                            }
                        } else {
                            firstNameLastNameLetter = ""
                        }
                    } else {
                        firstNameLastNameLetter = ""
                    }

                    // The profile image is only a fallback. When the profile has no img,
                    // setFlag2(key, true) is called on it instead of decoding.
                    if (mHeaderLogo == null) {
                        if (profileEntry.img != null && !profileEntry.img!!.isEmpty()) {
                            mHeaderLogo = BitmapFactory.decodeFile(Engine.getInstance().locationService.getValue(profileEntry.key), BitmapFactory.Options())
                        } else {
                            Engine.getInstance().locationService.setFlag2(profileEntry.key, true)
                        }
                    }
                }
            }
            is ZangiContact -> {
                var currentContact = obj as ZangiContact?

                extId = currentContact!!.extId

                // Same two-step decode as for recent conversations, keyed by ppUriSuffix. Here no
                // setStatus follows the plain-path fallback.
                if (currentContact.ppUriSuffix != null) {
                    mHeaderLogo = BitmapFactory.decodeFile(Engine.getInstance().locationService.getEncrypted(currentContact.ppUriSuffix),
                            BitmapFactory.Options())
                    if (mHeaderLogo == null) {
                        mHeaderLogo = BitmapFactory.decodeFile(
                                Engine.getInstance().locationService.getValue(currentContact.ppUriSuffix),
                                BitmapFactory.Options())
                    } else {
                        mHeaderLogo = ImageFileUtils.rotateBitmap(mHeaderLogo,
                                ImageFileUtils.getExifOrientation(Engine.getInstance()
                                        .locationService.getEncrypted(currentContact.ppUriSuffix)))
                    }
                }

                // A decoded picture blanks the initials, so the final step returns the image
                // rather than a tile.
                if (mHeaderLogo != null) {
                    firstNameLastNameLetter = ""
                } else {
                    var contactPpUri = ""
                    if ((currentContact!!.ppUriSuffix) != null) {
                        contactPpUri = currentContact!!.ppUriSuffix!!
                    }
                    var entry: Profile? = null
                    // With no ppUriSuffix, the key is empty and no profile is consulted, so entry
                    // stays null for the number branch below.
                    if (!TextUtils.isEmpty(contactPpUri)) {
                        entry = Engine.getInstance().locationService.getProfile(contactPpUri)
                    }
                    if (entry != null) {
                        if (entry.img != null && !entry.img!!.isEmpty()) {
                            mHeaderLogo = BitmapFactory.decodeFile(Engine.getInstance().locationService.getValue(entry.key), BitmapFactory.Options())
                        } else {
                            Engine.getInstance().locationService.setFlag2(entry.key, true)
                        }
                    }

                    // Tried only after the file and profile attempts both failed, and only when
                    // the contact has an extId.
                    if (mHeaderLogo == null) {
                        if (currentContact.extId != null) {
                            mHeaderLogo = loadAvatarByExtId(currentContact.extId!!, mSize, mContext)
                        }
                    }

                    if (mHeaderLogo != null) {
                        firstNameLastNameLetter = ""
                    } else
                        if (!TextUtils.isEmpty(currentContact.firstName)
                                && !TextUtils.isEmpty(currentContact.lastName)) {

                            val firstNameTrimmed = currentContact.firstName!!.trim()

                            // "John" and "Doe" give "JD". "John" with last name "2nd" gives "J",
                            // because the last name's initial is added only when it is a letter.
                            if (firstNameTrimmed.length > 0
                                    && NON_DIGITS.matcher(firstNameTrimmed[0].toString() + "").matches()
                                    && !firstNameTrimmed[0].isLetter()) {
                                firstNameLastNameLetter = ""
                            } else if (!currentContact.lastName!!.trim()[0].isLetter()) {
                                firstNameLastNameLetter = currentContact.firstName!![0].toString() + ""
                            } else {
                                firstNameLastNameLetter = currentContact.firstName!![0].toString() + currentContact.lastName!![0].toString() + ""
                            }
                        } else if (!TextUtils.isEmpty(currentContact.firstName)
                                && !DisplayUtils.isNumber(currentContact.name!!.replace("+", ""))) {

                            val firstNameTrimmed = currentContact!!.firstName!!.trim()

                            if (firstNameTrimmed.length > 0
                                    && currentContact!!.name!!.trim().length > 0
                                    && NON_DIGITS.matcher(firstNameTrimmed[0].toString() + "").matches()
                                    && !currentContact!!.name!!.trim()[0].isLetter()
                            ) {
                                firstNameLastNameLetter = ""
                            } else {
                                // Takes the first word's initial plus the second word's when it is
                                // a letter, so "Mary Ann Lee" gives "MA" and "Mary 2" gives "M".
                                val nameParts = currentContact!!.name!!.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (nameParts.size > 0) {
                                    firstNameLastNameLetter = if (!TextUtils.isEmpty(nameParts[0])) nameParts[0][0].toString() + "" else ""
                                    if (nameParts.size > 1 && !TextUtils.isEmpty(nameParts[1])) {
                                        if (nameParts[1][0].isLetter()) {
                                            firstNameLastNameLetter += nameParts[1][0]
                                        }
                                    }
                                } else {
                                    firstNameLastNameLetter = ""
                                }
                            }
                        } else {
                            // Reached when there are no usable names. A non-numeric display name
                            // gives blank initials, while a numeric one is checked against the
                            // profile key.
                            val cName = currentContact.displayNameWithoutNumber

                            if (!DisplayUtils.isNumber(cName.replace("+", ""))) {
                                firstNameLastNameLetter = ""
                            } else {
                                val cNumber = PhoneUtils.toNumberWithoutPlus(cName,
                                        PhoneUtils.getArmenianZipCode(), false)
                                if (!TextUtils.isEmpty(cNumber) && !TextUtils.isEmpty(contactPpUri)) {
                                    // When the formatted number contains ppUriSuffix, initials
                                    // come from the linked profile. Otherwise the first character
                                    // of the display name is used, which is '+' for a number
                                    // written with one.
                                    if (cNumber!!.contains(contactPpUri)) {
                                        if (entry != null) {
                                            firstNameLastNameLetter = if (!TextUtils.isEmpty(entry.firstName)) {
                                                val entryFirstName = entry.firstName!!.trim()
                                                if (entryFirstName.length > 0
                                                        && NON_DIGITS.matcher(entryFirstName[0].toString() + "").matches()
                                                        && !entryFirstName[0].isLetter()) {
                                                    ""
                                                } else {
                                                    entry.firstName!![0].toString() + ""
                                                }
                                            } else {
                                                ""
                                            }
                                            if (!TextUtils.isEmpty(entry.lastName) && entry.lastName!![0].isLetter()) {
                                                firstNameLastNameLetter += entry.lastName!![0].toString() + ""
                                            }
                                        } else {
                                            firstNameLastNameLetter = ""
                                        }
                                    } else {
                                        firstNameLastNameLetter = cName[0].toString() + ""
                                    }
                                } else {
                                    firstNameLastNameLetter = cName[0].toString() + ""
                                }
                            }
                        }
                }

            }
            is ContactDetails -> {
                val record = obj as ContactDetails?
                var thumbnail: String? = record!!.thumbnailUri

                val entry: Profile?

                if (!TextUtils.isEmpty(thumbnail)) {
                    // A contactId of -1 means none, so the extId is parsed from the thumbnail
                    // instead, but only when it is all digits.
                    if (record!!.contactId != -1L) {
                        extId = record!!.contactId
                    } else {
                        if (StringUtil.isNumeric(thumbnail)) {
                            extId = thumbnail?.toLong()
                        }
                    }
                    // With no usable extId the lookup is made with -1.
                    val contact = ZangiEngine.getInstance().getTransportService().getContactByExtId(extId ?: -1L)
                    if (contact != null) {
                        if (contact!!.ppUriSuffix != null) {
                            mHeaderLogo = BitmapFactory.decodeFile(Engine.getInstance().locationService.getEncrypted(contact!!.ppUriSuffix), BitmapFactory.Options())
                            if (mHeaderLogo == null) {
                                mHeaderLogo = BitmapFactory.decodeFile(Engine.getInstance().locationService.getValue(contact!!.ppUriSuffix), BitmapFactory.Options())
                                Engine.getInstance().locationService.setStatus(contact!!.ppUriSuffix)
                            } else {
                                mHeaderLogo = ImageFileUtils.rotateBitmap(mHeaderLogo,
                                        ImageFileUtils.getExifOrientation(Engine.getInstance()
                                                .locationService.getEncrypted(contact!!.ppUriSuffix)))
                            }
                        }
                    }
                    // The thumbnail's own files are decoded only when the contact's picture gave
                    // nothing. As above, only the encrypted-path image is rotated and setStatus
                    // follows the plain fallback.
                    if (mHeaderLogo == null) {
                        mHeaderLogo = BitmapFactory.decodeFile(Engine.getInstance().locationService.getEncrypted(thumbnail), BitmapFactory.Options())
                        if (mHeaderLogo == null) {
                            mHeaderLogo = BitmapFactory.decodeFile(Engine.getInstance().locationService.getValue(thumbnail), BitmapFactory.Options())
                            Engine.getInstance().locationService.setStatus(thumbnail)
                        } else {
                            mHeaderLogo = ImageFileUtils.rotateBitmap(mHeaderLogo, ImageFileUtils.getExifOrientation(Engine.getInstance().locationService.getEncrypted(thumbnail)))
                        }
                    }
                }

                // Runs even when the thumbnail is empty or null, so the profile fallback below is
                // always reached.
                entry = Engine.getInstance().locationService.getProfile(thumbnail)

                if (entry != null) {
                    if (!TextUtils.isEmpty(entry.firstName) && !TextUtils.isEmpty(entry.lastName)) {
                        val profileFirstNameLastName = entry.firstName!!
                        val firstNameLastName = profileFirstNameLastName.trim()
                        if (!firstNameLastName.isEmpty() && NON_DIGITS.matcher(firstNameLastName[0].toString() + "").matches() && !firstNameLastName[0].isLetter()) {
                            firstNameLastNameLetter = ""
                        } else {
                            // "Anna" and "Smith" give "AS", while "Anna" with last name "3rd"
                            // gives "A".
                            firstNameLastNameLetter = if (entry.lastName!![0].isLetter()) {
                                entry.firstName!![0].toString() + "" + entry.lastName!![0].toString() + ""
                            } else {
                                entry.firstName!![0].toString() + ""
                            }
                        }
                    } else if (!TextUtils.isEmpty(entry.firstName)) {
                        val profileFirstNameLastName = entry.firstName!!
                        val firstNameLastName = profileFirstNameLastName.trim()
                        // Reduces to: trimmed first name non-empty and starting with a digit or
                        // letter. "Anna Maria" then gives "AM".
                        if (!firstNameLastName.isEmpty() && (firstNameLastName.isEmpty() || !NON_DIGITS.matcher("" + firstNameLastName[0]).matches() || firstNameLastName[0].isLetter())) {
                            val nameParts = firstNameLastName.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (nameParts.size > 0) {
                                firstNameLastNameLetter = nameParts[0][0].toString() + ""
                                if (nameParts.size > 1 && !TextUtils.isEmpty(nameParts[1])) {
                                    if (nameParts[1][0].isLetter()) {
                                        firstNameLastNameLetter += nameParts[1][0]
                                    }
                                }
                            } else {
                                firstNameLastNameLetter = ""
                            }
                        } else {
                            firstNameLastNameLetter = ""
                        }
                    } else {
                        firstNameLastNameLetter = ""
                    }

                    // Same profile-image fallback as for recent conversations: decode through
                    // getValue(key) when img is set, otherwise call setFlag2.
                    if (mHeaderLogo == null) {
                        if (entry.img != null && !entry.img!!.isEmpty()) {
                            mHeaderLogo = BitmapFactory.decodeFile(Engine.getInstance().locationService.getValue(entry.key), BitmapFactory.Options())
                        } else {
                            Engine.getInstance().locationService.setFlag2(entry.key, true)
                        }
                    }
                } else {
                    // When no profile exists, initials come from the passed record's photoUri.
                    if (TextUtils.isEmpty(record.photoUri)) {
                        firstNameLastNameLetter = ""
                    } else {
                        // Blank-only text, such as "  ", passes TextUtils.isEmpty but gives blank
                        // initials here.
                        if (record.photoUri!!.trim().isEmpty()) {
                            firstNameLastNameLetter = ""
                        } else if (!(NON_DIGITS.matcher(record.photoUri!!.trim()[0].toString() + "").matches()
                                        && !record.photoUri!!.trim()[0].isLetter())) {
                            // a leading character that is neither digit nor letter keeps the initial " "
                            val nameParts = record.photoUri!!.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (nameParts.isEmpty()) {
                                firstNameLastNameLetter = ""
                            } else {
                                // "Ann Lee" gives "AL"; "Ann 7" gives "A".
                                firstNameLastNameLetter = nameParts[0][0].toString() + ""
                                if (nameParts.size > 1 && !TextUtils.isEmpty(nameParts[1])) {
                                    if (nameParts[1][0].isLetter()) {
                                        firstNameLastNameLetter += nameParts[1][0]
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                // Inputs of any other type get no image and blank initials, so the result is
                // (null, true, "").
                firstNameLastNameLetter = ""
            }
        }
        // A letter tile is made only when no image was found and some initials, even " ", were
        // set.
        if (mHeaderLogo == null) {
            if (!TextUtils.isEmpty(firstNameLastNameLetter)) {
                // The tile is seeded with extId (or -1 when it is null) and sized by
                // mAnimalLogoSize rather than mSize. Both !! assert that the tile and the circle
                // bitmap were created.
                val textTile = LetterTileProvider(mContext, true).createTextTile(firstNameLastNameLetter, extId ?: -1L, mAnimalLogoSize)!!
                mHeaderLogo = AppUtils.toCircleBitmap(textTile)!!
                return Triple(mHeaderLogo, false, "")
            }
        }
        // The flag is true whether the bitmap holds a decoded picture or is null.
        return Triple(mHeaderLogo, true, "")
    }

    /**
     * Null or empty input returns null without touching the cache.
     */
    fun findContactByNumber(number: String?): ZangiContact? {
        if (number == null || number.isEmpty()) {
            return null
        }

        val matcher = ContactMatcher(NumberMatcher(number))
        val cache = ZangiEngine.getInstance().contactService.contactsCache

        // The scan holds the cache's lock, so the list is not changed by another holder of that
        // lock while it runs. With several matching contacts, the first in list order is returned.
        return synchronized(cache.getLock()) {
            cache.getContactList().find { matcher.hasMatchingNumber(it) }
        }
    }

    /**
     * A null extId returns null; otherwise the first contact whose extId equals it is returned,
     * scanned under the cache lock.
     */
    fun findContactByExtId(extId: Long?): ZangiContact? {
        if (extId == null) return null

        val cache = ZangiEngine.getInstance().contactService.contactsCache

        return synchronized(cache.getLock()) {
            // Unboxes the Long once, so the comparison inside the scan is against a plain value.
            val targetId = extId.toLong()
            cache.getContactList().find { it.extId == targetId  }
        }
    }

    fun loadAvatarByExtId(extId: Long, mSize: Int, mContext: Context): Bitmap? {
        return null
    }
}
