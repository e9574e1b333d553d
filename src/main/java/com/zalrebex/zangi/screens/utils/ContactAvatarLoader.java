/*
 * Builds circular contact avatars from a key that may be a number or JID string, a contact id
 * Long, a `ZangiContact`, or a file Uri. A Uri key is decoded straight from its path. Other keys
 * are resolved to a contact, which is then tried in order: the downloaded profile picture found
 * through the location service, the contact's image or system contact photo, then a
 * letter-initials tile. A string key that matches no contact falls back to the stored `Profile`'s
 * image or nickname. Any exception is logged and yields null.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zalrebex.zangi.core.utils.contactcache.DisplayUtils;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;

public class ContactAvatarLoader extends ImageLoader {

    String localId;
    private final String logTag = ContactAvatarLoader.class.getSimpleName();

    /**
     * The given resource id becomes the placeholder, and images cross-fade in when shown.
     */
    public ContactAvatarLoader(Context context, int defaultAvatarId) {
        super(context, true);
        this.setCrossFadeEnabled(true);
        setPlaceholderResource(defaultAvatarId);
        localId = PhoneUtils.getArmenianZipCode();
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Bitmap thumbnail = null;
        ZangiContact contact = null;
        try {
            // A string key is looked up as a phone number first and as a JID only if that finds no
            // contact.
            if (data instanceof String) {
                String number = ((String) data);
                contact = NotificationHelper.getInstance().getContactService().getContactByNumber(number);
                if (contact ==  null) {
                    contact = NotificationHelper.getInstance().getContactService().getContactByJid(number);
                }
            } else if (data instanceof Long) {
                Long id = ((Long) data);
                contact = NotificationHelper.getInstance().getContactService().getContactById(id);
            } else if (data instanceof ZangiContact) {
                contact = (ZangiContact) data;
            } else if (data instanceof Uri){
                thumbnail = BitmapFactory.decodeFile(((Uri)data).getPath(), new BitmapFactory.Options());
                return ImageFileUtils.toCircle(thumbnail, 0);
            }
            if (contact != null) {
                // The profile-picture suffix serves as a key into the location service, which
                // returns the local file path to decode.
                String URL = contact.getPpUriSuffix();
                if (URL != null && !URL.isEmpty()) {
                    String fPath = NotificationHelper.getInstance().getLocationService().getValue(URL);
                    thumbnail = BitmapFactory.decodeFile(fPath, new BitmapFactory.Options());
                }

                if (thumbnail != null) {
                    thumbnail = ImageFileUtils.toCircle(thumbnail, 0);
                }

                // A circled profile picture wins; the system contact photo is only tried when this
                // path produced nothing.
                if (thumbnail != null) {
                    return thumbnail;
                }
                thumbnail = loadContactAvatar(contact);

                if (thumbnail != null) {
                    return thumbnail;
                }

                // A contact whose first name is all digits once '+' is stripped is treated as a
                // bare number. If that number, normalized without '+', contains the profile key
                // (when there is no picture suffix) or the picture suffix itself, null is returned
                // and no initials tile is drawn.
                if (DisplayUtils.isNumber(contact.getFirstName().replace("+", ""))) {
                    String firstNumber = PhoneUtils.toNumberWithoutPlus(contact.getFirstName(), PhoneUtils.getArmenianZipCode(), false);
                    if (TextUtils.isEmpty(contact.getPpUriSuffix())) {
                        Profile profile = NotificationHelper.getInstance().getLocationService().getProfile((String) data);
                        if (profile != null) {
                            if (!TextUtils.isEmpty(firstNumber) && !android.text.TextUtils.isEmpty(profile.getKey()) && firstNumber.contains(profile.getKey())) {
                                return null;
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(firstNumber) && !TextUtils.isEmpty(contact.getPpUriSuffix()) && firstNumber.contains(contact.getPpUriSuffix())) {
                            return null;
                        }
                    }
                }
                // Separate first and last names are used only when both are non-empty. Otherwise a
                // non-numeric full name is split on spaces and only its first two words are kept,
                // so "Anna Maria Lee" gives "Anna" and "Maria".
                String firstName = "";
                String lastName = "";
                if (!TextUtils.isEmpty(contact.getFirstName()) && !TextUtils.isEmpty(contact.getLastName())) {
                    firstName = contact.getFirstName();
                    lastName = contact.getLastName();
                } else if (!TextUtils.isEmpty(contact.getName()) && !DisplayUtils.isNumber(contact.getName().replace("+", ""))) {
                    String[] nameArr = contact.getName().split(" ");
                    if (nameArr.length > 0) {
                        firstName = nameArr[0];
                    }
                    if (nameArr.length > 1) {
                        lastName = nameArr[1];
                    }
                }

                // The contact's external id goes to the tile provider along with the names; if
                // both names are empty, control falls through to the final null.
                if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName))
                    return createInitialsAvatar(firstName, lastName, contact.getExtId().longValue());
            } else {
                // Without a contact, only a string key gets a profile lookup; Long and contact
                // keys end in null.
                String number = null;
                Profile profile = null;
                if (data instanceof String) {
                    number = (String) data;
                    profile = NotificationHelper.getInstance().getLocationService().getProfile((String) data);
                }
                if (profile != null) {
                    // When the profile has no image and no local file exists at the path mapped
                    // from its key, decoding is skipped; otherwise that mapped path is decoded.
                    if (TextUtils.isEmpty(profile.getImg()) && !new java.io.File(NotificationHelper.getInstance().getLocationService().getValue(profile.getKey())).exists()) {
                        thumbnail = null;
                    } else {
                        String fPath = NotificationHelper.getInstance().getLocationService().getValue(profile.getKey());
                        thumbnail = BitmapFactory.decodeFile(fPath, new BitmapFactory.Options());
                    }
                    String firstName = "";
                    if (thumbnail == null) {
                        if (!TextUtils.isEmpty(profile.getNickName())) {
                            firstName = profile.getNickName();
                        }
                        // The nickname tile parses the key as a long, so a non-numeric key throws
                        // `NumberFormatException` and the outer catch returns null.
                        if (!TextUtils.isEmpty(firstName))
                            thumbnail = createInitialsAvatar(firstName, "", Long.valueOf(number).longValue());
                    }
                    if (thumbnail != null) {
                        thumbnail = ImageFileUtils.toCircle(thumbnail, 0);
                    }
                    // This branch returns directly, null included, once a profile was found.
                    return thumbnail;
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage());
        }
        return null;
    }

    /**
     * Creates a new `LetterTileProvider` for each call, draws the initials tile for the given id,
     * and circles it with `AppUtils`.
     */
    private Bitmap createInitialsAvatar(String firstName, String lastName, long extID) {
        LetterTileProvider tileProvider = new LetterTileProvider(context, true);
        Bitmap tile =  tileProvider.createInitialsTile(firstName,lastName, extID);
        tile = AppUtils.toCircleBitmap(tile);
        return tile;
    }

    /**
     * Tries the contact's image Uri through MediaStore first. If that gives nothing, it reads the
     * system contact photo stream for the external id, with the flag false passed for high
     * resolution. The stream is closed after decoding, and any result is circled before being
     * returned.
     */
    private Bitmap loadContactAvatar(ZangiContact contact) {
        Bitmap thumbnail = null;
        Uri uri = contact.getImageUri();
        if (uri != null) {
            try {
                thumbnail = MediaStore.Images.Media.getBitmap(MainApplication.Companion.getContext().getContentResolver(), uri);
            } catch (Exception e) {
                Logger.error(logTag, e.getMessage());
            }
        }
        if (thumbnail == null) {
            InputStream opi = null;
            opi = ContactsContract.Contacts.openContactPhotoInputStream(MainApplication.Companion.getContext().getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getExtId()), false);
            if (opi != null) thumbnail = BitmapFactory.decodeStream(opi);
            try {
                if (opi != null) {
                    opi.close();
                }
            } catch (IOException e) {
                Logger.info(logTag, e.getMessage(), e);
            }
        }
        if (thumbnail != null) {
            thumbnail = ImageFileUtils.toCircle(thumbnail, 0);
        }
        return thumbnail;
    }

}
