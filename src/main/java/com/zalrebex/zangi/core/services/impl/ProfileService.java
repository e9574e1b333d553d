package com.zalrebex.zangi.core.services.impl;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api2.ProfileManager;
import com.zalrebex.zangi.core.api2.Refreshable;
import com.zalrebex.zangi.core.managers.AvatarManager;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.transfer.BaseTransferManager;
import com.zalrebex.zangi.core.transfer.ProfileImageTransfer;
import com.zalrebex.zangi.core.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single shared instance reached through getInstance(); the holder class is initialised on the
 * first call, and JVM class initialisation ensures only one ProfileService is built even when
 * several threads call at once.
 */
public class ProfileService extends EngineServiceBase implements ProfileManager {
    /**
     * Width and height in pixels for avatar bitmaps built in setUsername and in the
     * downloaded-picture path; it is public and mutable, so a change affects only later calls.
     */
    public static int avatarSize = 250;

    private final String logTag = ProfileService.class.getCanonicalName();
    /**
     * Set by start() and cleared by stop(); the loader thread checks it after its delay and before
     * each profile, so stop() ends the pass at the next profile boundary.
     */
    private boolean running = false;
    /**
     * Transfer ids recorded in onStart of download tasks; a completing avatar download treats a
     * size of 1 (its own id) as the last one in flight and only then sends notifyProfileUpdated.
     */
    private CopyOnWriteArrayList<Integer> activeUploads = new CopyOnWriteArrayList<>();
    /**
     * Maps a profile key to the id of its upload, filled in onStart of updateProfile uploads;
     * onComplete acts only if its id is among the values.
     */
    private Map<String, Integer> uploadIds = new ConcurrentHashMap<>();

    /**
     * Numbers whose server profile is being fetched; setStatus returns early for them. It is a
     * list, so ProfileLoadTask can add a number twice, and each remove drops one entry.
     */
    private CopyOnWriteArrayList<String> inProgressNumbers = new CopyOnWriteArrayList<>();
    /**
     * Keys are numbers with every "+" removed by updateProfile(key, profile) and findProfile; all
     * reads and writes synchronize on this map because HashMap is not thread-safe.
     */
    private final Map<String, Profile> profileCache = new HashMap<>();
    private Thread loaderThread;
    /**
     * Keys with a download queued by saveProfile(profile, key, type); another request for the same
     * key is dropped until onComplete, onCancel or onStop removes it.
     */
    private ArrayList pendingDownloads = new ArrayList();
    /**
     * Together with cancelNumber, set by setOnline; the next completion or cancel callback of a
     * queued download for that key discards its result and clears the flag.
     */
    private boolean cancelRequested = false;
    private String cancelNumber = "";
    private BaseTransferManager<Profile, String> profileStorage = new ProfileImageTransfer();

    public enum ProfilePictureResult {
        offline, result_nok, result_ok, upload_ok, upload_nok
    }

    private static class ProfileServiceHolder {
        private static final ProfileService instance = new ProfileService();
    }

    public static ProfileService getInstance() {
        return ProfileServiceHolder.instance;
    }

    /**
     * Drops the AvatarManager entry only when asked, but always sends the removal broadcast and
     * posts the same intent as PROFILE_CHANGED so both receivers and NotificationCenter listeners
     * hear of it.
     */
    private void removeAvatarCache(String __number, boolean __removePictureProfile) {
        if (__removePictureProfile) {
            AvatarManager.INSTANCE.removeProfileImageCache(__number);
        }
        Intent intent = new Intent("com.zalrebex.sociosnetwork.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE");
        intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER", __number);
        getContext().sendBroadcast(intent);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.PROFILE_CHANGED, intent);
    }

    @Override
    public void setStatus(final String number) {
        // Skips a number whose fetch is already running here or in ProfileLoadTask; the number is
        // added inside the background task.
        if (inProgressNumbers.contains(number)) {
            return;
        }
        MainApplication.Companion.getBackgroundExecutor().execute(
                () -> {
                    inProgressNumbers.add(number);
                    // A blocking network call, which is why the whole lookup runs on the
                    // background executor.
                    ServiceResult<UserProfileObject> serviceResult = HttpRequestService.getInstance().getProfile(number, false);
                    if (serviceResult != null && serviceResult.getBody() != null) {
                        UserProfileObject serverProfile = serviceResult.getBody();
                        Profile storageProfile = getProfile(number);
                        if (storageProfile != null) {
                            String storageProfilePath = storageProfile.getImg();
                            if (storageProfilePath != null && !storageProfilePath.isEmpty()) {
                                // Marks state 1, which triggers the "image" download below, when
                                // the stored image id differs from the server's or the local
                                // image.png (origin false) is missing. Example: stored "a1",
                                // server "a1" and file present leaves the state alone; stored
                                // "a1", server "b2" sets 1. A profile with no stored image is
                                // never marked here.
                                if (!storageProfilePath.equals(serverProfile.getImg()) || !setFlag(number, false)) {
                                    storageProfile.setState(1);
                                }
                            }
                            // Server names and image id are saved before any download, so storage
                            // matches the server even if the transfer later fails.
                            storageProfile.setFirstName(serverProfile.getFirstName());
                            storageProfile.setLastName(serverProfile.getLastName());
                            storageProfile.setImg(serverProfile.getImg());
                            saveProfile(storageProfile, number);
                            if (storageProfile.getState() == 1) {
                                saveProfile(storageProfile, number, "image");
                            }
                        }
                    }
                    // Removed even when the server returned nothing, so a later call may try
                    // again.
                    inProgressNumbers.remove(number);
                });
    }

    /**
     * Directory for the user's own newly chosen picture; getTempAvatarPath, getToken,
     * saveLargeImageToStorage and saveAvatarBitmap all build on it.
     */
    @Override
    public String getNumber() {
        return StoragePaths.INSTANCE.getProfileImageDir() + "temp";
    }

    @Override
    public void setUserName(String username) {
        Integer uploadId = uploadIds.get(username);
    }

    /**
     * Builds the request URL from the id, opens the connection and decodes the stream;
     * decodeStream returns null when the data is not an image, and IO errors reach the caller.
     */
    public Bitmap downloadFacebookPicture(String facebookId) throws IOException {
        URL imageUrl = new URL("https://graph.facebook.com/" + facebookId + "/picture?type=large&width=9999");
        URLConnection conn = imageUrl.openConnection();
        InputStream is = conn.getInputStream();
        return BitmapFactory.decodeStream(is);
    }

    /**
     * Evicts one entry from profileCache, using the key exactly as given.
     */
    @Override
    public void setPhone(String phone) {
        synchronized (profileCache) {
            if (profileCache.containsKey(phone)) {
                profileCache.remove(phone);
            }
        }
    }

    /**
     * Unless the own profile is in state 5, re-uploads the full image from getToken() under the
     * profile key; the upload chain then sends the avatar and the server fields.
     */
    @Override
    public void clearProfile() {
        Profile myProfile = ZangiEngine.getInstance().getLocationService().getMyProfile();
        if (myProfile != null) {
            if (myProfile.getState() != 5) {
                updateProfile(myProfile, getToken(), myProfile.getKey(), "image");
            }
        }

    }

    public List<Profile> getAllProfiles() {
        return getStorageService().getAllProfiles();
    }

    /**
     * Removes the number's whole image directory, both avatar.png and image.png.
     */
    @Override
    public void setLanguage(String deleteNumber) {
        ImageFileUtils.deleteRecursively(new File(StoragePaths.INSTANCE.getProfileImageDir() + deleteNumber));
    }

    /**
     * Local avatar path for a number; setFlag and setFlag2 with origin true check this file.
     */
    @Override
    public String getValue(String number) {
        return StoragePaths.INSTANCE.getProfileImageDir() + number + "/" + "avatar.png";
    }

    public String getTempAvatarPath() {
        return getNumber() + "/" + "avatar.png";
    }

    @Override
    public void setSecret(String number) {
        if (inProgressNumbers.contains(number)) {
            return;
        }
    }

    /**
     * Copies the chosen image into the temp directory as "image", then builds the avatar from a
     * sampled decode, corrects EXIF orientation and writes avatar.png, which also broadcasts the
     * own number's picture. Any exception is only logged.
     */
    @Override
    public void setUsername(final String imagePath) {
        if (imagePath == null) {
            return;
        }

        MainApplication.Companion.getBackgroundExecutor().execute(() -> {
            try {
                ImageFileUtils.saveLargeImageToStorage(imagePath, getNumber(), "image");

                Bitmap temp = ImageFileUtils.decodeSampledFile(imagePath, avatarSize, avatarSize);
                int orientation = 0;
                // readExifOrientation returns null when the tag is absent, so orientation stays 0
                // and rotateBitmap returns the bitmap unchanged; a non-numeric tag makes parseInt
                // throw, caught below.
                String exifOrientation = readExifOrientation(imagePath);
                if (exifOrientation != null) {
                    orientation = Integer.parseInt(exifOrientation);
                }
                temp = rotateBitmap(temp, orientation);
                if (temp != null) {
                    // Forces an exact square without cropping, so a 250x188 decode is stretched to
                    // 250x250.
                    temp = Bitmap.createScaledBitmap(temp, avatarSize, avatarSize, true);
                    saveAvatarBitmap(temp, "avatar.png");
                }
            } catch (Exception e) {
                Logger.error(logTag, "downloadImageFromStorage crash" + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Full-size own image in the temp directory; clearProfile, the loader and the
     * downloaded-picture path use it as the source of "image" uploads.
     */
    @Override
    public String getToken() {
        return getNumber() + "/" + "image.png";
    }

    @Override
    public void clearCache() {
        synchronized (profileCache) {
            if (profileCache.size() > 0) {
                profileCache.clear();
            }
        }
    }

    /**
     * Returns true at once while running. A new thread is made only when none is alive, so stop()
     * then start() within the delay reuses the sleeping thread, which sees running true again and
     * carries on.
     */
    @Override
    public boolean start() {
        if (running) {
            return true;
        }
        running = true;

        if (loaderThread == null || !loaderThread.isAlive()) {
            loaderThread = new Thread(() -> {
                try {
                    // The loader waits 5000 ms before touching storage; an interrupt is only
                    // logged and the pass still runs.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!running) {
                    Logger.debug(logTag, "PROF_ILE profile service is not started");
                    return;
                }

                List<Profile> profileList = getAllProfiles();
                if (profileList == null) {
                    return;
                }
                for (Profile profile : profileList) {
                    if (!running) {
                        break;
                    }
                    // State 3 re-uploads the own full image under the profile key, 1 queues the
                    // avatar download, 0 calls setSecret, 4 re-sends names with the image, and 6
                    // re-sends names with a null image as a deletion; any other state is left as
                    // is.
                    switch (profile.getState()) {
                        case 3:
                            updateProfile(profile, getToken(), profile.getKey(), "image");
                            break;
                        case 1:
                            saveProfile(profile, profile.getKey(), "avatar");
                            break;
                        case 0:
                            setSecret(profile.getKey());
                            break;
                        case 4:
                            updateProfileFields(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                            break;
                        case 6:
                            updateProfileFields(profile.getFirstName(), profile.getLastName(), null, true);
                            break;
                    }
                }
            });
            loaderThread.setPriority(Thread.MIN_PRIORITY);
            loaderThread.start();
        }
        return true;
    }

    @Override
    public boolean stop() {
        running = false;
        return true;
    }

    /**
     * Cache-only lookup with every "+" stripped; returns null on a miss and never reads storage.
     * number must not be null.
     */
    @Override
    public Profile findProfile(String number) {
        synchronized (profileCache) {
            if (profileCache.containsKey(number.replace("+", ""))) {
                return profileCache.get(number.replace("+", ""));
            }
        }
        return null;
    }

    /**
     * Writes the bitmap as PNG into the temp directory under filePath and logs the time taken; PNG
     * is lossless, so the quality 100 is ignored by Bitmap.compress. A null bitmap writes nothing.
     */
    private void saveLargeImageToStorage(Bitmap pBitmap, String filePath) {
        Logger.debug(logTag, "saveLargeImageToStorage");
        long start = System.currentTimeMillis();

        if (pBitmap == null) {
            return;
        }

        try {
            File dir = new File(getNumber());

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File avatar = new File(dir, filePath);
            // An existing file is deleted and recreated so the write starts from an empty file.
            if (avatar.exists()) {
                avatar.delete();
                avatar.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(avatar);
            pBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        long end = System.currentTimeMillis();
        Logger.debug(logTag, "saveLargeImageToStorage DURATION = " + (end - start));
    }

    public static String getDisplayName(Profile profile, String number) {
        return getProfileDisplayName(profile, number);
    }

    /**
     * With no profile the number itself is the display name; otherwise getNickOrDefault decides.
     */
    public static String getProfileDisplayName(Profile profile, String number) {
        if (profile != null) {
            return getNickOrDefault(profile, number);
        }

        return number;
    }

    /**
     * Updates the stored row, points cached contact and conversation objects at this profile, and
     * passes the key to the location service's setPhone unless the key is null.
     */
    public void saveProfile(Profile profile, String key) {
        getStorageService().updateProfile(profile, key);
        updateContactProfile(profile, key);
        if (key != null) {
            ZangiEngine.getInstance().getLocationService().setPhone(key);
        }
    }

    /**
     * Either lookup may find nothing; each found object gets this same Profile instance, or null
     * when a profile is being removed.
     */
    public void updateContactProfile(Profile profile, String key) {
        ContactNumber number = ZangiEngine.getInstance().getConnectionService().getContactsCache().getContactNumbersMap().get(key);
        if (number != null) {
            number.setProfile(profile);
        }
        Conversation conversation = ZangiEngine.getInstance().getTransportService().getConversationByJid(key);
        if (conversation != null && conversation.getContactNumber() != null) {
            conversation.getContactNumber().setProfile(profile);
        }
    }

    /**
     * Stores a fresh profile in state 1 with the given first name and links it to contacts;
     * nothing is downloaded here, but start()'s loader turns state 1 into an avatar download. The
     * broadcast evicts the avatar cache for the number.
     */
    @Override
    public void setValue(String phone, String username) {
        Profile profile = new Profile(phone);
        profile.setFirstName(username);
        profile.setState(1);
        updateProfile(profile, phone);
        updateContactProfile(profile, phone);
        sendProfilePictureIntent(phone, this.getValue(phone), null, null, true);
    }

    /**
     * The own profile is stored under PhoneUtils.getDefaultDisplayName(), the same key
     * saveProfile(Profile) writes to.
     */
    @Override
    public Profile getMyProfile() {
        return getStorageService().getProfile(PhoneUtils.getDefaultDisplayName());
    }

    /**
     * Local full-size image path for a key; setFlag and setFlag2 with origin false use it.
     */
    @Override
    public String getEncrypted(String key) {
        return StoragePaths.INSTANCE.getProfileImageDir() + key + "/" + "image.png";
    }

    @Override
    public Profile getProfile(String key) {
        return getStorageService().getProfile(key);
    }

    /**
     * onStop of any queued download clears cancelRequested whatever the number, so a pending
     * cancel can be lost before the matching callback runs.
     */
    @Override
    public void setOnline(boolean cancelRequested, String cancelNumber) {
        this.cancelRequested = cancelRequested;
        this.cancelNumber = cancelNumber;
    }

    /**
     * origin true checks avatar.png, false checks image.png; the result is only whether the file
     * exists.
     */
    @Override
    public boolean setFlag(String number, boolean origin) {
        String profilePath = null;
        if (origin) {
            profilePath = this.getValue(number);
        }
        else {
            profilePath = this.getEncrypted(number);
        }
        File file = new File(profilePath);
        return file.exists();
    }

    /**
     * Same paths as setFlag, but deletes the file when present and returns whether it existed; the
     * result of delete is not checked.
     */
    @Override
    public boolean setFlag2(String number, boolean origin) {
        String profilePath = null;
        if (origin) {
            profilePath = this.getValue(number);
        }
        else {
            profilePath = this.getEncrypted(number);
        }
        File file = new File(profilePath);
        boolean bool = file.exists();
        if (bool) {
            file.delete();
        }
        return bool;
    }

    /**
     * Stripping "+" makes "+123" and "123" share one cache entry.
     */
    @Override
    public void updateProfile(String key, Profile profile) {
        synchronized (profileCache) {
            profileCache.put(key.replace("+", ""), profile);
        }
    }

    /**
     * Writes a PNG into the temp directory and returns a hash string of the bitmap, or null on
     * null input or IOException. The bitmap is recycled, so callers must not use it afterwards.
     */
    private String saveAvatarBitmap(Bitmap pBitmap, String filePath) {

        if (pBitmap == null) {
            return null;
        }

        try {
            File dir = new File(getNumber());

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File avatar = new File(dir, filePath);
            if (avatar.exists()) {
                avatar.delete();
                avatar.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(avatar);
            pBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();

            // Taken before recycleBitmap; the downloaded-picture path stores it as the profile's
            // img.
            String hash = String.valueOf(pBitmap.hashCode());
            recycleBitmap(pBitmap);

            // Only the avatar file triggers the own-number picture broadcast, with the hash as an
            // extra and no avatar cache eviction.
            if (filePath.equals("avatar.png")) {
                String path = avatar.getAbsolutePath();
                sendProfilePictureIntent(PhoneUtils.getDefaultDisplayName(), path, hash, null, false);
            }
            return hash;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A nickname of spaces only counts as empty: "  " gives the number, while " Ann " is returned
     * with its spaces. Only plain spaces are removed, and profile must not be null.
     */
    public static String getNickOrDefault(Profile profile, String number) {
        String name = profile.getNickName() != null ? profile.getNickName() : "";
        String trimmedName = name.replaceAll(" ", "");
        return !trimmedName.isEmpty() ? name : number;
    }

    /**
     * Sends the own names and image id to the server. A body reading "true" (any case) resets the
     * group and number sync flags and sets state 5, or 7 when deleting; any other body or no
     * response sets 4, or 6, which start()'s loader retries.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void updateProfileFields(final String firstName, final String lastName, final String img, final boolean isDeleted) {
        AsyncTask<Void, Void, ServiceResult<Boolean>> task = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            ServiceResult<Boolean> response;

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... voids) {
                // Null names are sent as empty strings; img is sent as given, null for a deletion.
                String fn = firstName == null ? "" : firstName;
                Logger.info("profile_edit", "----------->          editOrAddProfile      ");

                String ln = lastName == null ? "" : lastName;
                response = HttpRequestService.getInstance().updateProfile(fn, ln, img, false);
                // Requires the own profile to be in storage already, since its fields are written
                // at once.
                Profile profile = getMyProfile();
                profile.setImg(img);
                if (response != null) {
                    if (response.getBody() != null && response.getBody().toString().equalsIgnoreCase("true")) {
                        getStorageService().resetGroupsSyncProfile();
                        getStorageService().resetNumbersSyncProfile();
                        if (!isDeleted) {
                            profile.setState(5);
                        } else {
                            profile.setState(7);
                        }
                    } else {
                        if (!isDeleted) {
                            profile.setState(4);
                        } else {
                            profile.setState(6);
                        }
                    }
                } else {
                    if (!isDeleted) {
                        profile.setState(4);
                    } else {
                        profile.setState(6);
                    }
                }
                Logger.info("profile_edit", "----------->          editOrAddProfile      ");
                // Saved only when the nickname is set; otherwise the new state lives only in this
                // object.
                if (!TextUtils.isEmpty(profile.getNickName())) {
                    saveProfile(profile);
                }
                return response;
            }

            // Runs on the main thread and turns the same response into result_ok, result_nok or
            // offline; the broadcast also clears the avatar and profile caches for the own number.
            protected void onPostExecute(ServiceResult<Boolean> response) {
                super.onPostExecute(response);
                if (response != null && response.getBody() != null) {
                    if (response.getBody().toString().equalsIgnoreCase("true")) {
                        sendProfilePictureBroadcast(PhoneUtils.getDefaultDisplayName(), ProfilePictureResult.result_ok, isDeleted);
                    } else {
                        sendProfilePictureBroadcast(PhoneUtils.getDefaultDisplayName(), ProfilePictureResult.result_nok, isDeleted);
                    }
                } else {
                    sendProfilePictureBroadcast(PhoneUtils.getDefaultDisplayName(), ProfilePictureResult.offline, isDeleted);
                }
            }
        };
        // Runs on the app's background executor instead of the default serial AsyncTask executor.
        task.executeOnExecutor(MainApplication.Companion.getBackgroundExecutor());
    }

    /**
     * Both caches are cleared before broadcasting so receivers reload the fresh data.
     */
    private void sendProfilePictureBroadcast(String number, ProfilePictureResult profilePictureResult, boolean isDeleted) {
        AvatarManager.INSTANCE.removeProfileImageCache(number);
        setPhone(number);

        Intent intent = new Intent("com.zalrebex.sociosnetwork.PROFILE_PICTURE_INTENT");
        intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER", number);
        intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_TYPE", profilePictureResult);
        intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_IS_DELETEED", isDeleted);
        getContext().sendBroadcast(intent);

        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.PROFILE_CHANGED, intent);
    }

    /**
     * Applies server data for another number. Unknown number: a new state-1 profile is stored.
     * Existing with empty img: state 2 unless already 1. Same img and avatar.png present: state 2
     * unless 1, no avatar change. Otherwise state 1. Changed names force a contact update.
     * Example: stored "x" in state 2, new "x", file present, same names means no broadcast; new
     * "y" means state 1 and a download.
     */
    @Override
    public void updateProfileFields(final String firstName, final String lastName, final String img, final String number) {
        MainApplication.Companion.getBackgroundExecutor().execute(() -> {
            boolean updateContact = true;
            boolean isAvatarChanged = false;
            Profile profile = getProfile(number);//storage read
            if (profile == null) {
                profile = new Profile(number);
                profile.setImg(img);
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setState(1);
                updateProfile(profile, number);
                updateContactProfile(profile, number);
                updateContact = true;
                isAvatarChanged = true;
            } else {
                String oldProfileImg = profile.getImg();
                if (TextUtils.isEmpty(img)) {
                    updateContact = true;
                    // A pending state 1 is kept so its download still goes ahead below.
                    if (profile.getState() != 1) {
                        profile.setState(2);
                    }
                    isAvatarChanged = true;
                } else {
                    isAvatarChanged = true;
                    if (!TextUtils.isEmpty(oldProfileImg) && oldProfileImg.equals(img) && setFlag(number, true)) {
                        updateContact = false;
                        if (profile.getState() != 1) {
                            profile.setState(2);
                        }
                        isAvatarChanged = false;
                    } else {
                        profile.setState(1);
                        updateContact = false;
                    }
                }
                if (profile.getFirstName() != null && !profile.getFirstName().equals(firstName)) {
                    updateContact = true;
                }
                if (profile.getLastName() != null && !profile.getLastName().equals(lastName)) {
                    updateContact = true;
                }
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setImg(img);
                saveProfile(profile, number);//storage save
            }

            // Both local files are deleted before the avatar download is queued, so the old
            // picture is not shown meanwhile; the broadcast evicts the avatar cache only when
            // isAvatarChanged.
            if (profile.getState() == 1) {
                getInstance().setFlag2(number, true);
                getInstance().setFlag2(number, false);
                sendProfilePictureIntent(number, getValue(number), null, null, isAvatarChanged);
                saveProfile(profile, number, "avatar");
            } else {
                if (updateContact) {
                    sendProfilePictureIntent(number, getValue(number), null, null, isAvatarChanged);
                }
            }
        });
    }

    /**
     * Same flow as the four-argument overload; nickName is stored only when the profile is created
     * here, and existing profiles keep their stored nickname.
     */
    @Override
    public void updateProfileFields(final String firstName, final String lastName, final String img, final String number, final String nickName) {
        MainApplication.Companion.getBackgroundExecutor().execute(() -> {
            boolean updateContact = true;
            boolean isAvatarChanged = false;
            Profile profile = getProfile(number);//storage read
            if (profile == null) {
                profile = new Profile(number);
                profile.setImg(img);
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setNickName(nickName);
                profile.setState(1);
                updateProfile(profile, number);
                updateContactProfile(profile, number);
                updateContact = true;
                isAvatarChanged = true;
            } else {
                String oldProfileImg = profile.getImg();
                if (TextUtils.isEmpty(img)) {
                    updateContact = true;
                    if (profile.getState() != 1) {
                        profile.setState(2);
                    }
                    isAvatarChanged = true;
                } else {
                    isAvatarChanged = true;
                    if (!TextUtils.isEmpty(oldProfileImg) && oldProfileImg.equals(img) && setFlag(number, true)) {
                        updateContact = false;
                        if (profile.getState() != 1) {
                            profile.setState(2);
                        }
                        isAvatarChanged = false;
                    } else {
                        profile.setState(1);
                        updateContact = false;
                    }
                }
                if (profile.getFirstName() != null && !profile.getFirstName().equals(firstName)) {
                    updateContact = true;
                }
                if (profile.getLastName() != null && !profile.getLastName().equals(lastName)) {
                    updateContact = true;
                }
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setImg(img);
                saveProfile(profile, number);//storage save
            }

            if (profile.getState() == 1) {
                getInstance().setFlag2(number, true);
                getInstance().setFlag2(number, false);
                sendProfilePictureIntent(number, getValue(number), null, null, isAvatarChanged);
                saveProfile(profile, number, "avatar");
            } else {
                if (updateContact) {
                    sendProfilePictureIntent(number, getValue(number), null, null, isAvatarChanged);
                }
            }
        });
    }

    /**
     * Guards against null and against recycling twice.
     */
    void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The lock covers only queuing; download, crop, saves and upload run later on the executor. A
     * null bitmap or profile, or an IOException, ends the work without calling callback. Otherwise
     * callback gets true right after the upload is queued, before it finishes.
     */
    @Override
    public synchronized void updateProfile(final Profile profile, final String facebookId, final String firstName, final String lastName, final ProfileSaveCallback callback) {
        MainApplication.Companion.getBackgroundExecutor().execute(() -> {
            try {
                Bitmap bitmap = downloadFacebookPicture(facebookId);
                if (bitmap == null) {
                    return;
                }
                if (profile == null) {
                    return;
                }
                // Example: an 800x600 picture gives 600, so a centred 600x600 square is cut and
                // then scaled to avatarSize.
                int smallerSide = getSmallerSide(bitmap);
                saveLargeImageToStorage(bitmap, "image.png");
                // center-crop to a square, then scale down to the avatar size
                String hash = saveAvatarBitmap(ThumbnailUtils.extractThumbnail(ThumbnailUtils.extractThumbnail(bitmap, smallerSide, smallerSide, 2), avatarSize, avatarSize,
                        2), "avatar.png");
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setImg(hash);
                // State 3 is what start()'s loader re-uploads if this chain is cut short.
                profile.setState(3);
                saveProfile(profile);
                updateProfile(profile, getToken(), PhoneUtils.getDefaultDisplayName(), "image");
                callback.onStatusChanged(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Receivers must read the first-name extra with the identical key, including the trailing
     * space inside its string.
     */
    private void broadcastLoadProfileAtFirst(String number, String url, String userDefaultNameId, ProfilePictureResult profilePictureResult, String firstName, String lastName) {
        Intent intent = new Intent("com.zalrebex.sociosnetwork.LOAD_PROFILE_AT_FIRST");
        intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER", number);
        intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_URI", url);
        intent.putExtra("com.zalrebex.sociosnetwork.LOAD_PROFILE_AT_FIRST_NAME ", firstName);
        intent.putExtra("com.zalrebex.sociosnetwork.LOAD_PROFILE_AT_FIRST_LAST_NAME", lastName);
        getContext().sendBroadcast(intent);
    }

    /**
     * The avatar cache is evicted only when isAvatarChanged; type and hash extras are added only
     * when non-null. The same intent goes to receivers and to NotificationCenter.
     */
    private void sendProfilePictureIntent(String number, String url, String userDefaultNameId, ProfilePictureResult profilePictureResult, boolean isAvatarChanged) {
        if (isAvatarChanged) {
            AvatarManager.INSTANCE.removeProfileImageCache(number);
        }
        Intent intent = new Intent("com.zalrebex.sociosnetwork.PROFILE_PICTURE_INTENT");
        intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER", number);
        intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_URI", url);
        if (profilePictureResult != null)
            intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_TYPE", profilePictureResult);
        if (userDefaultNameId != null)
            intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_HASH", userDefaultNameId);
        getContext().sendBroadcast(intent);

        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.PROFILE_CHANGED, intent);
    }

    /**
     * Sends the general image-cache broadcast, then the picture intent with the result type, then
     * a contact-list change.
     */
    private void notifyProfileUpdated(String number, String __path, ProfilePictureResult success) {

        MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.zalrebex.sociosnetwork.updateImageCache"));

        sendProfilePictureIntent(number, __path, null, success, false);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, new Intent());
    }

    /**
     * Uploads the file at imgPath under keyProfile. Both the temp avatar and imgPath are copied
     * into the key's directory first, and only the path pair for typeProfile is set while the
     * other is cleared. An "image" upload chains an "avatar" upload on completion, and that sets
     * state 4 and re-sends names, giving 3, then 4, then 5 or 4.
     */
    @Override
    public void updateProfile(Profile profile, String imgPath, String keyProfile, String typeProfile) {
        // Nothing is uploaded when local storage cannot be prepared.
        if (!ImageFileUtils.prepareStorage()) {
            return;
        }

        File file = new File(imgPath);
        // A missing source is logged and saved as state 5 under the own number, but the copy and
        // upload still go ahead.
        if (!file.exists()) {
            Logger.error(logTag, "file in  _filePath is not exist");
            profile.setState(5);
            saveProfile(profile);
        }

        ImageFileUtils.saveLargeImageToStorage(getTempAvatarPath(), StoragePaths.INSTANCE.getProfileImageDir() + keyProfile, "avatar");

        ImageFileUtils.saveLargeImageToStorage(imgPath, StoragePaths.INSTANCE.getProfileImageDir() + keyProfile, typeProfile);

        profile.setKey(keyProfile);
        if ("avatar".equalsIgnoreCase(typeProfile)) {
            profile.setSmallFilePathInStorage(imgPath);
            profile.setOriginalFilePathInStorage(null);
            profile.setSmallImageAwsRemotePath(profile.getKey() + "/" + typeProfile);
            profile.setOriginalImageAwsRemotePath(null);
        } else if ("image".equalsIgnoreCase(typeProfile)) {
            profile.setOriginalFilePathInStorage(imgPath);
            profile.setSmallFilePathInStorage(null);
            profile.setOriginalImageAwsRemotePath(profile.getKey() + "/" + typeProfile);
            profile.setSmallImageAwsRemotePath(null);
        }

        profileStorage.enqueueTaskWithRetry(profile, new TransferCallback() {
            @Override
            public void onStart(int id) {
                uploadIds.put(profile.getKey(), id);
            }

            @Override
            public void onProgress(int id, long progress) {
            }

            @Override
            public void onComplete(int id, String data1) {
                // Acts only for an id recorded in onStart; the map entry is removed by key before
                // the follow-up work.
                if (uploadIds.values().contains(id)) {
                    uploadIds.remove(profile.getKey());

                    if ("avatar".equalsIgnoreCase(typeProfile)) {
                        Profile uploadedProfile = profile;
                        if (uploadedProfile != null) {
                            uploadedProfile.setState(4);
                            saveProfile(uploadedProfile, uploadedProfile.getKey());
                            if ((typeProfile + ".png").equalsIgnoreCase("avatar" + ".png")) {
                                notifyProfileUpdated(uploadedProfile.getKey(), data1, ProfilePictureResult.upload_ok);
                                updateProfileFields(uploadedProfile.getFirstName(), uploadedProfile.getLastName(), uploadedProfile.getImg(), false);
                            }
                        }
                    } else if ("image".equalsIgnoreCase(typeProfile)) {
                        // Sets state 3 and starts the avatar upload from the temp avatar under the
                        // same key.
                        profile.setState(3);
                        saveProfile(profile, profile.getKey());
                        updateProfile(profile, getTempAvatarPath(), profile.getKey(), "avatar");
                    }
                }
            }

            @Override
            public void onCancel(int id) {
            }

            @Override
            public void onStop() {
            }
        },0);
    }

    /**
     * Returns the EXIF orientation string, null when the tag is absent, or "0" when the file
     * cannot be read.
     */
    public static String readExifOrientation(String mCurrentPhotoPath) {
        String attr = "0";
        try {
            ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
            attr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return attr;
    }

    /**
     * Applies the EXIF orientation: 2 mirrors, 3 turns 180 degrees, 6 turns 90, 8 turns -90, and
     * 4, 5 and 7 rotate then mirror. 1 and unknown values return source untouched. On success
     * source is recycled, so callers must use the result; on OutOfMemoryError the unrotated source
     * comes back.
     */
    public static Bitmap rotateBitmap(Bitmap source, int rotation) {
        Matrix matrix = new Matrix();
        switch (rotation) {
            case 1:// normal
                return source;
            case 2:
                matrix.setScale(-1, 1);
                break;
            case 3:
                matrix.setRotate(180);
                break;
            case 4:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case 5:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6:
                matrix.setRotate(90);
                break;
            case 7:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 8:
                matrix.setRotate(-90);
                break;
            default:
                return source;
        }

        try {
            Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            source.recycle();
            return bmRotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return source;
        }
    }

    /**
     * Deletes the number's local images, sends names with a null image as a deletion, then deletes
     * the remote file at number/typeProfile.
     */
    @Override
    public void updateProfile(Profile profile, String number, String typeProfile) {
        ImageFileUtils.deleteRecursively(new File(StoragePaths.INSTANCE.getProfileImageDir() + number));
        updateProfileFields(profile.getFirstName(), profile.getLastName(), null, true);
        profileStorage.deleteFile("sociosprofile", number + "/" + typeProfile);
    }

    public int getSmallerSide(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        return Math.min(w, h);
    }

    /**
     * Queues a download of the picture for key. A null profile or key, or a key already pending,
     * is dropped. Completion or cancel sets state 2 and saves unless setOnline asked to cancel
     * that key; activeUploads and pendingDownloads are cleared in each case.
     */
    @Override
    public synchronized void saveProfile(Profile profile, String key, String typeProfile) {
        if (profile == null || pendingDownloads.contains(key) || key == null) {
            return;
        }
        profile.setKey(key);
        if ("avatar".equalsIgnoreCase(typeProfile)) {
            profile.setSmallImageAwsRemotePath(key + "/" + typeProfile);
            profile.setOriginalImageAwsRemotePath(null);
        } else if ("image".equalsIgnoreCase(typeProfile)) {
            profile.setOriginalImageAwsRemotePath(key + "/" + typeProfile);
            profile.setSmallImageAwsRemotePath(null);
        }
        // Captured for notifyProfileUpdated when the avatar completes.
        final String path = StoragePaths.INSTANCE.getProfileImageDir() + key + "/" + typeProfile + ".png";
        // Pending is keyed by number alone, so while one type is queued a request for the other
        // type of the same number is ignored.
        pendingDownloads.add(key);
        profileStorage.enqueueTask(profile, new TransferCallback() {
            @Override
            public void onStart(int id) {
                activeUploads.add(id);
            }

            @Override
            public void onProgress(int id, long progress) {
            }

            @Override
            public void onComplete(int id, String data1) {
                if (cancelRequested && cancelNumber != null && cancelNumber.equals(profile.getKey())) {
                    activeUploads.remove((Integer) id);
                    pendingDownloads.remove(key);
                    cancelRequested = false;
                    return;
                }

                profile.setState(2);
                saveProfile(profile, key);

                boolean isAvatarChanged = "avatar".equalsIgnoreCase(typeProfile);
                if ("image".equalsIgnoreCase(typeProfile)) {
                    broadcastProfileImageUpdate(key);
                }
                // This id is still in activeUploads until the end of the callback, so a size of 1
                // means no other transfer is running. Example: with three avatars in flight only
                // the last completion notifies.
                if (isAvatarChanged && activeUploads.size() <= 1) {
                    notifyProfileUpdated(key, path, null);
                }

                // A new avatar removes the local image.png and evicts the avatar cache.
                if (isAvatarChanged) {
                    setFlag2(key, false);
                    removeAvatarCache(key, true);
                }
                broadcastLoadProfileAtFirst(key, getValue(key), null, null, profile.getFirstName(), profile.getLastName());

                activeUploads.remove((Integer) id);
                pendingDownloads.remove(key);
            }

            @Override
            public void onCancel(int id) {
                if (cancelRequested && cancelNumber != null && cancelNumber.equals(profile.getKey())) {
                    activeUploads.remove((Integer) id);
                    pendingDownloads.remove(key);
                    cancelRequested = false;
                    return;
                }

                profile.setState(2);
                saveProfile(profile, key);
                activeUploads.remove((Integer) id);
                pendingDownloads.remove(key);
            }

            // Clears any pending cancel for any number and frees the key, but leaves the id in
            // activeUploads.
            @Override
            public void onStop() {
                if (cancelRequested) {
                    cancelRequested = false;
                }
                pendingDownloads.remove(key);
            }
        });
    }

    /**
     * Fetches one number's server profile off the main thread, reconciles it with storage like
     * setStatus, queues downloads when needed and calls refresh on the main thread. It adds the
     * number to inProgressNumbers without checking it first.
     */
    public static class ProfileLoadTask extends AsyncTask {
        private Refreshable callback;
        private String number;

        public ProfileLoadTask(String number, Refreshable refreshable) {
            this.number = number;
            this.callback = refreshable;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            boolean refresh = false;

            ProfileService profileService = ProfileService.getInstance();
            profileService.inProgressNumbers.add(number);
            ServiceResult<UserProfileObject> serviceResult = HttpRequestService.getInstance().getProfile(number, false);

            if (serviceResult != null && serviceResult.getBody() != null) {
                UserProfileObject serverProfile = serviceResult.getBody();
                Profile storageProfile = profileService.getProfile(number);
                // An unknown number gets a new state-1 profile, so both downloads below are
                // requested.
                if (storageProfile == null) {
                    storageProfile = new Profile(number);
                    storageProfile.setImg(serverProfile.getImg());
                    storageProfile.setFirstName(serverProfile.getFirstName());
                    storageProfile.setLastName(serverProfile.getLastName());
                    storageProfile.setState(1);
                    profileService.updateProfile(storageProfile, number);
                    profileService.updateContactProfile(storageProfile, number);
                    refresh = true;
                } else {
                    // The server has no picture: when one was stored, both local files and the
                    // avatar cache entry are removed.
                    if (serverProfile.getImg() == null || serverProfile.getImg().isEmpty()) {
                        if (storageProfile.getImg() != null && !storageProfile.getImg().equals("")) {
                            profileService.setFlag2(number, true);
                            profileService.setFlag2(number, false);
                            AvatarManager.INSTANCE.removeProfileImageCache(number);

                            refresh = true;
                        }
                    } else {
                        String storageProfilePath = storageProfile.getImg();
                        if (storageProfilePath != null && !storageProfilePath.isEmpty()) {
                            // Checks avatar.png (origin true), unlike setStatus, which checks
                            // image.png. A different id or a missing file sets state 1.
                            if (!storageProfilePath.equals(serverProfile.getImg()) || !profileService.setFlag(number, true)) {
                                storageProfile.setState(1);
                            }
                        } else {
                            if (serverProfile.getImg() != null && !serverProfile.getImg().isEmpty()) {
                                storageProfile.setState(1);
                                refresh = true;
                            }
                        }
                    }
                    // A null stored name never counts as a change.
                    if (storageProfile.getFirstName() != null && !storageProfile.getFirstName().equals(serverProfile.getFirstName())) {
                        refresh = true;
                    }
                    if (storageProfile.getLastName() != null && !storageProfile.getLastName().equals(serverProfile.getLastName())) {
                        refresh = true;
                    }
                    if (storageProfile.getState() == 1) {
                        refresh = true;
                    }

                    storageProfile.setFirstName(serverProfile.getFirstName());
                    storageProfile.setLastName(serverProfile.getLastName());
                    storageProfile.setImg(serverProfile.getImg());
                    profileService.saveProfile(storageProfile, number);
                }
                if (storageProfile.getState() == 1) {
                    profileService.saveProfile(storageProfile, number, "avatar");
                    // This call returns at once while the avatar download above is still pending
                    // for the same number.
                    profileService.saveProfile(storageProfile, number, "image");
                }
                if (refresh) {
                    // Only broadcasts the removal; the AvatarManager entry stays unless it was
                    // cleared above.
                    profileService.removeAvatarCache(number, false);
                }
            }
            profileService.inProgressNumbers.remove(number);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (callback != null) {
                callback.refresh();
            }
        }
    }

    private void broadcastProfileImageUpdate(String number) {
        Intent intent = new Intent("com.zalrebex.sociosnetwork.UPDATE_PROFILE_FULL_IMAGE");
        intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_FULL_IMAGE_KEY", number);
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    /**
     * Inserts or updates through saveOrUpdateProfile and, unlike saveProfile(profile, key), does
     * not touch cached contacts or conversations.
     */
    @Override
    public void updateProfile(Profile profile, String key) {
        getStorageService().saveOrUpdateProfile(profile, key);
    }

    /**
     * Inserts the own profile when none exists, otherwise updates it, then links it to contacts;
     * it always returns true.
     */
    @Override
    public boolean saveProfile(Profile profile) {
        if (getMyProfile() == null) {
            getStorageService().saveOrUpdateProfile(profile, PhoneUtils.getDefaultDisplayName());
        } else {
            getStorageService().updateProfile(profile, PhoneUtils.getDefaultDisplayName());
        }

        updateContactProfile(profile, PhoneUtils.getDefaultDisplayName());
        return true;
    }

    /**
     * Syncs a contact number's attached profile into storage. Empty numbers and those beginning
     * with "87" are skipped. A contact without a profile has its stored profile, contact link and
     * images removed.
     */
    @Override
    public synchronized void saveContactNumber(ContactNumber pContactNumber, Long contExtId) {
        String fullNumber = pContactNumber.getFullNumber();
        if (TextUtils.isEmpty(fullNumber)) {
            return;
        }
        if (fullNumber.startsWith("87")) {
            return;
        }
        boolean saveImage = false;
        boolean removeImage = false;
        Profile profile = pContactNumber.getProfile();
        if (profile != null) {
            profile.setContExtId(contExtId);
            Profile profileFromStorage = getStorageService().getProfile(fullNumber);
            // New profiles start in state 1; for a stored one the stored state replaces it at
            // once.
            profile.setState(1);
            if (profileFromStorage == null) {
                saveImage = profile.getImg() != null && !profile.getImg().isEmpty();
                getStorageService().saveOrUpdateProfile(profile, fullNumber);
                updateContactProfile(profile, fullNumber);
            } else {
                profile.setState(profileFromStorage.getState());
                String storageImage = profileFromStorage.getImg();
                String serverImage = profile.getImg();
                if (serverImage != null) {
                    // Cases: server null with a stored image removes it; server "" with a
                    // non-empty stored image removes it; a non-empty server image with none
                    // stored, or one that differs, downloads it. Example: stored "a", server "b"
                    // queues the avatar download; stored "a", server "" deletes the local images.
                    if (storageImage == null || serverImage.isEmpty()) {
                        if (serverImage.isEmpty()) {
                            if(storageImage != null && !storageImage.isEmpty()) {
                                removeImage = true;
                            }
                        } else {
                            saveImage = true;
                        }
                    } else {
                        if(!serverImage.equals(storageImage))
                            saveImage = true;
                    }
                } else {
                    if(storageImage != null) {
                        removeImage = true;
                    }
                }
                // The existing row is rewritten only on removal; otherwise storage is left to the
                // download callback.
                if (removeImage) {
                    getStorageService().updateProfile(profile, fullNumber);
                }
                updateContactProfile(profile, fullNumber);
            }

            if (saveImage) {
                saveProfile(profile, fullNumber, "avatar");
            }
            else if (removeImage) {
                ImageFileUtils.deleteRecursively(new File(StoragePaths.INSTANCE.getProfileImageDir() + fullNumber));
                removeAvatarCache(fullNumber, true);
            }
        } else {
            try {
                getStorageService().deleteProfile(null, fullNumber);
                updateContactProfile(null, fullNumber);
                ImageFileUtils.deleteRecursively(new File(StoragePaths.INSTANCE.getProfileImageDir() + fullNumber));
            } catch (Exception e) {
                Logger.debug(logTag, "PROF_ILE  profileFromServer ex = " + contExtId.toString());
            }
        }
    }

    /**
     * Like saveProfile(profile, key, type) but takes the remote path as imageAwsRemotePath plus
     * shortPath, does not skip repeated keys, ignores setOnline cancels and stores fullImagePath
     * as img when done.
     */
    public synchronized void downloadProfileImage(Profile profile, String key, String typeProfile, String imageAwsRemotePath, String shortPath, String fullImagePath) {
        profile.setKey(key);
        if ("avatar".equalsIgnoreCase(typeProfile)) {
            profile.setSmallImageAwsRemotePath(imageAwsRemotePath + shortPath);
            profile.setOriginalImageAwsRemotePath(null);
        } else if ("image".equalsIgnoreCase(typeProfile)) {
            profile.setOriginalImageAwsRemotePath(imageAwsRemotePath + shortPath);
            profile.setSmallImageAwsRemotePath(null);
        }
        final String path = StoragePaths.INSTANCE.getProfileImageDir() + key + "/" + typeProfile + ".png";
        profileStorage.enqueueTask(profile, new TransferCallback() {
            @Override
            public void onStart(int id) {
                activeUploads.add(id);
            }

            @Override
            public void onProgress(int id, long progress) {

            }

            @Override
            public void onComplete(int id, String data1) {
                profile.setImg(fullImagePath);
                profile.setState(2);
                saveProfile(profile, key);

                // Checked before this id is removed below, so 1 means this is the last active
                // transfer.
                if ("avatar".equalsIgnoreCase(typeProfile) && activeUploads.size() <= 1) {
                    notifyProfileUpdated(key, path, null);
                }
                if ("image".equalsIgnoreCase(typeProfile)) {
                    broadcastProfileImageUpdate(key);
                }
                if ("avatar".equalsIgnoreCase(typeProfile)) {
                    setFlag2(key, false);
                    removeAvatarCache(key, true);
                }
                String path = StoragePaths.INSTANCE.getProfileImageDir() + key + "/" + typeProfile + ".png";
                broadcastLoadProfileAtFirst(key, path, null, null, profile.getFirstName(), profile.getLastName());
                activeUploads.remove((Integer) id);
            }

            @Override
            public void onCancel(int id) {
                profile.setState(2);
                saveProfile(profile, key);
                activeUploads.remove((Integer) id);
            }

            @Override
            public void onStop() {
            }
        });
    }

}
