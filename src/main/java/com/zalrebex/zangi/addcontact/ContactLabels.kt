package com.zalrebex.zangi.addcontact

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.utils.AddContactNumbersItem
import com.zalrebex.zangi.core.utils.Logger

/**
 * The labels a number or e-mail row of the add-contact screen can take, and the writing and
 * removing of such a contact in the device's address book.
 */
object ContactLabels {

    /**
     * A row label: its localized title and its type in the device's address book (phone type and,
     * where one exists, e-mail type).
     */
    enum class LabelType(private val title: Int, val phoneType: Int, val emailType: Int) {
        MOBILE(R.string.title_mobile, Phone.TYPE_MOBILE, Email.TYPE_MOBILE),
        HOME(R.string.title_home, Phone.TYPE_HOME, Email.TYPE_HOME),
        WORK(R.string.title_work, Phone.TYPE_WORK, Email.TYPE_WORK),
        /**
         * Email has no main, fax or pager types, so these rows are saved as other e-mails.
         */
        MAIN(R.string.title_main, Phone.TYPE_MAIN, Email.TYPE_OTHER),
        FAX_HOME(R.string.title_home_fax, Phone.TYPE_FAX_HOME, Email.TYPE_OTHER),
        FAX_WORK(R.string.title_work_fax, Phone.TYPE_FAX_WORK, Email.TYPE_OTHER),
        PAGER(R.string.title_pager, Phone.TYPE_PAGER, Email.TYPE_OTHER),
        OTHER(R.string.title_other, Phone.TYPE_OTHER, Email.TYPE_OTHER);

        companion object {
            /** The type whose localized title is the given label; an unknown label is mobile. */
            fun fromLabel(label: String?): LabelType = values().firstOrNull { toLabel(it) == label } ?: MOBILE

            fun toLabel(labelType: LabelType): String = MainApplication.getMainContext().getString(labelType.title)

            /** The text a number row keeps as its type: the same title the row shows. */
            fun toTypeString(labelType: LabelType): String = toLabel(labelType)
        }
    }

    fun numberLabelNames(): Array<String> = LabelType.values().map { LabelType.toLabel(it) }.toTypedArray()

    /**
     * E-mail rows offer only these three labels.
     */
    fun emailLabelNames(): Array<String> = arrayOf(LabelType.HOME, LabelType.WORK, LabelType.OTHER).map { LabelType.toLabel(it) }.toTypedArray()

    /**
     * Writes a new contact with the given display name, the rows' non-blank numbers and e-mails and
     * the photo, then sets the aggregation [mode] between it and the raw contacts [ids]. Returns
     * whether the address book took it.
     */
    fun saveContact(context: Context, name: String, numbers: List<AddContactNumbersItem>, emails: List<ContactEmail>,
                    photo: ByteArray?, ids: List<Int>, mode: Int): Boolean {
        val ops = ArrayList<ContentProviderOperation>()
        // Operation 0 is a raw contact with no account type or name. Every back reference below
        // points at its new id, so it must stay first.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build())
        ops.add(dataInsert(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build())
        for (item in numbers) {
            // Blank numbers are skipped, and the kept ones are trimmed. Example: " 555 " is saved
            // as "555".
            if (item.number.isBlank()) continue
            ops.add(dataInsert(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, item.number.trim())
                    .withValue(Phone.TYPE, LabelType.fromLabel(item.type).phoneType).build())
        }
        for (item in emails) {
            if (item.email.isNullOrBlank()) continue
            ops.add(dataInsert(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, item.email!!.trim())
                    .withValue(Email.TYPE, LabelType.fromLabel(item.label).emailType).build())
        }
        if (photo != null) {
            ops.add(dataInsert(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build())
        }
        // Each entry links the new raw contact, taken from back reference 0, with an existing raw
        // contact id. mode is an AggregationExceptions type.
        for (id in ids) {
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                    .withValue(ContactsContract.AggregationExceptions.TYPE, mode)
                    .withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, 0)
                    .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, id).build())
        }
        // Any exception from the batch is logged and reported as false instead of being thrown.
        return try {
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            true
        } catch (e: Exception) {
            Logger.error("ContactLabels", "saveContact failed: $e")
            false
        }
    }

    /** Removes every raw contact of the contact [extId]; true when one was removed. */
    fun deleteContact(context: Context, extId: Long): Boolean {
        // A negative id stands for no address-book contact, so nothing is deleted.
        if (extId < 0) return false
        return try {
            context.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                    ContactsContract.RawContacts.CONTACT_ID + "=?", arrayOf(extId.toString())) > 0
        } catch (e: Exception) {
            Logger.error("ContactLabels", "deleteContact failed: $e")
            false
        }
    }

    /**
     * Each data row joins the raw contact inserted as operation 0 through this back reference.
     */
    private fun dataInsert(mimeType: String): ContentProviderOperation.Builder =
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, mimeType)
}
