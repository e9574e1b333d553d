/*
 * Opens a share chooser for a chat message and picks how to share it by message type. Contact
 * messages are exported from the device contacts into a .vcf file that is then shared. Text is
 * sent as plain text, and a location is sent as its text plus a maps query URL built from msgInfo.
 * Any other type shares the file at filePath or, when that is missing, at a path rebuilt from the
 * JSON in msgInfo. The companion field vcfFile is set by share before writeVcardFile writes to it,
 * so that order of calls is needed.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import androidx.core.content.FileProvider
import com.zalrebex.sociosnetwork.BuildConfig
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.Logger
import com.google.gson.Gson
import java.io.File
import java.io.FileWriter

class ShareHelper private constructor() {
    companion object {
        /**
         * Shared by all callers. share sets it before calling writeVcardFile, and when it is unset
         * the !! failure inside writeVcardFile's try is caught and logged.
         */
        private var vcfFile: File? = null
        val instance = ShareHelper()
    }

    fun share(message: ZangiMessage?, context: Context) {
        if (message == null) {
            return
        }
        if (message.messageType == MessageType.contact) {
            val contactDir = File(StoragePaths.tempDir + "/vcf_contact")
            if (!contactDir.exists()) contactDir.mkdirs()
            // The name comes from the message id, so sharing the same contact message again
            // overwrites the same file.
            vcfFile = File(contactDir, message.msgId + ".vcf")
            writeVcardFile(context, message)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/x-vcard"
            shareIntent.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                    context,
                    BuildConfig.APPLICATION_ID + ".provider",
                    vcfFile!!
                )
            )
            if (shareIntent.action != null) {
                context.startActivity(
                    Intent.createChooser(
                        shareIntent,
                        context.resources.getString(R.string.share_media)
                    )
                )
            }
        } else if (message.messageType == MessageType.text ||
            message.messageType == MessageType.location
        ) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            if (message.messageType == MessageType.location) {
                val url = getLocationUrl(message)
                shareIntent.putExtra(Intent.EXTRA_TEXT, message.msg + " " + url)
            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, message.msg)
            }
            if (shareIntent.action != null) {
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(
                    Intent.createChooser(
                        shareIntent,
                        context.resources.getString(R.string.share_media)
                    )
                )
            }
        } else {
            // Fallback: msgInfo is parsed as ZangiFileInfo and the path is rebuilt. For example,
            // fileName "clip" with fileType "mp4" gives zangiDir + "/Zangi Files/clip.mp4", and an
            // empty fileType leaves the extension off.
            var file = File(message.filePath)
            var isExist = false
            if (!file.exists()) {
                // msgInfo must be non-null whenever the file is missing. This !! sits outside the
                // try below, so a null is not caught here.
                val ft = message.msgInfo!!
                try {
                    // An empty msgInfo, or any failure while parsing it, ends the share without
                    // opening a chooser.
                    if (ft.length != 0) {
                        val gson = Gson()
                        val info = gson.fromJson<ZangiFileInfo>(
                            message.msgInfo,
                            ZangiFileInfo::class.java
                        )
                        val path =
                            StoragePaths.zangiDir + "/Zangi Files/" + info.fileName
                        val absPath: String
                        if (!info.fileType.isEmpty()) {
                            absPath = path + "." + info.fileType
                        } else {
                            absPath = path
                        }
                        file = File(absPath)
                        try {
                            isExist = file.exists()
                        } catch (exception: Exception) {
                        }
                    } else {
                        return
                    }
                } catch (exception: Exception) {
                    return
                }

            } else {
                isExist = true
            }
            // When the rebuilt file does not exist either, nothing is shared and no error is
            // reported.
            if (isExist) {
                val shareIntent = Intent(Intent.ACTION_SEND)
                if (message.messageType == MessageType.image) {
                    if (message.isGif()) {
                        shareIntent.type = "image/gif/*"
                        shareIntent.putExtra("id", message.extra)
                    } else {
                        shareIntent.type = "image/mp3*"
                    }
                } else if (message.messageType == MessageType.video) {
                    shareIntent.type = "video/*"
                } else if (message.messageType == MessageType.voice) {
                    shareIntent.type = "audio/*"
                } else {
                    shareIntent.type = "*/*"
                }

                // From API 24 a content Uri with read permission is shared. If getUriForFile
                // throws, for example because the file lies outside the provider's configured
                // paths, a file Uri is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        val uri = FileProvider.getUriForFile(
                            context,
                            BuildConfig.APPLICATION_ID + ".provider",
                            file
                        )
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    } catch (e: Exception) {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                    }

                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                }
                if (shareIntent.action != null) {
                    context.startActivity(
                        Intent.createChooser(
                            shareIntent,
                            context.resources.getString(R.string.share_media)
                        )
                    )
                }
            }
        }
    }

    /**
     * Finds the contact's lookup key, reads its vCard from the contacts provider, removes the
     * photo, adds "TYPE=" to TEL and EMAIL parameters and writes the result to vcfFile. With no
     * lookup key or no descriptor it returns without writing.
     */
    fun writeVcardFile(context: Context, message: ZangiMessage) {
        val lookup = getContactLookupKey(context, message)

        if (lookup.isEmpty()) {
            return
        }
        val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookup)
        val fd = context.applicationContext.contentResolver.openAssetFileDescriptor(uri, "r")
        var fis = fd?.createInputStream()
        if (fd == null) {
            return
        }
        // The whole card is read with a single read call into a buffer of the declared length, and
        // String(buf) decodes it as UTF-8.
        val buf = ByteArray(fd.declaredLength.toInt())
        fis?.read(buf)
        var vCardData = String(buf)
        val start = "PHOTO;ENCODING"
        val end = "END:VCARD"
        // Drop the embedded photo and close the card right before it
        if (vCardData.contains(start)) {
            // Everything from the first photo line onward is cut, including any properties that
            // follow the photo.
            vCardData = vCardData.substring(0, vCardData.indexOf(start))
            vCardData = vCardData + end
        }
        var newData = ""
        // Example: "TEL;CELL:..." becomes "TEL;TYPE=CELL:..." and "EMAIL;HOME:..." becomes
        // "EMAIL;TYPE=HOME:...". Every line gets "\n" back, so the output ends with a newline.
        for (line: String in vCardData.split("\n")) {
            var newString = line
            if (line.startsWith("TEL;")) {
                newString = line.replace("TEL;", "TEL;TYPE=")
            } else if (line.startsWith("EMAIL;")) {
                newString = line.replace("EMAIL;", "EMAIL;TYPE=")
            }
            newData = newData + newString + "\n"
        }
        try {
            // Write failures are logged, not thrown, so share goes on to open the chooser.
            val fw = FileWriter(vcfFile!!)
            fw.write(newData)
            fw.close()
        } catch (exception: Exception) {
            Logger.info("ShareManger .....  === ", exception.message)
        }
    }

    /**
     * For each attached contact it looks up a local contact by email, then by full number, then by
     * number. It returns the lookup key of the first one whose extId row is found in the contacts
     * provider, or "" when none match.
     */
    fun getContactLookupKey(context: Context, message: ZangiMessage): String {
        val contacts = message.contactMessageInfo
        if (contacts.isEmpty()) {
            return ""
        }
        for (info: ContactMessageInfo in contacts) {
            val email = info.email
            val phone = info.fullNumber
            var contact: ZangiContact? = null
            if (email != null && email.isNotEmpty()) {
                contact = NotificationHelper.getInstance().getContactService().findContactByNumber(email)
            }
            if (contact == null) {
                contact = NotificationHelper.getInstance().getContactService().findContactByNumber(phone)
            }
            if (contact == null) {
                contact = NotificationHelper.getInstance().getContactService().findContactByNumber(info.number)
            }
            if (contact != null) {
                val projection = arrayOf(ContactsContract.Contacts.LOOKUP_KEY)
                val selection = ContactsContract.Contacts._ID + "=" + contact.extId
                val cursor = context.contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    projection,
                    selection,
                    null,
                    null,
                    null
                )
                if (cursor != null) {
                    // The cursor is closed on both paths. A row that is not found moves the loop
                    // on to the next contact info.
                    if (cursor.moveToFirst()) {
                        val lookupKey = cursor.getString(0)
                        cursor.close()
                        return lookupKey
                    }
                    cursor.close()
                }
            }
        }
        return ""
    }

    /**
     * Joins the text before the first "*" and the text after it with a comma onto the maps query
     * prefix. For example, msgInfo "40.1*44.5" ends the URL with "q=40.1,44.5". A null message
     * gives "", and msgInfo must be non-null and contain "*", or the substring call throws.
     */
    fun getLocationUrl(message: ZangiMessage?): String {
        if (message == null) {
            return ""
        }
        var tag = "http://maps.apple.com/maps?q="
        var info = message.msgInfo
        val indexStart = info!!.indexOf("*")
        val indexEnd = info.indexOf("*")
        tag += info.substring(0, indexStart)
        info = info.substring(indexEnd + 1)
        tag += "," + info
        return tag
    }
}
