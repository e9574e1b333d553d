/*
 * Manages sticker packs as a process-wide singleton: pack records are read and written through a
 * StickerDao, the featured-pack list comes from an HTTP service, and pack files are downloaded
 * into the stickers directory of StoragePaths. Whole-pack downloads go through
 * beginStickerDownload, which puts one entry per package in downloadQueue, drives a progress
 * notification and unzips finished archives into a folder that loadStickerPackageFromFolder turns
 * into a stored bucket. Single files go through downloadSticker or
 * queueStickerDownloadWithCallback, which start a low-priority thread running StickerDownloadTask
 * and block duplicates with the downloadingStickers set. Both paths share one BaseTransferManager.
 * Recently used stickers are kept as a JSON map in per-profile SharedPreferences and returned
 * newest first. Outcomes are reported through broadcasts, NotificationCenter events and caller
 * callbacks posted to the main thread.
 */
package com.zalrebex.zangi.core.services.impl;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalrebex.sociosnetwork.R;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api2.StickerManager;
import com.zalrebex.zangi.core.transfer.BaseTransferManager;
import com.zalrebex.zangi.core.transfer.FileTransferInfo;
import com.zalrebex.zangi.core.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.transfer.callback.TransferController;
import com.zalrebex.zangi.core.dataaccess.dao.StickerDao;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sticker.BoxImage;
import com.zalrebex.zangi.core.model.sticker.BucketBox;
import com.zalrebex.zangi.core.model.sticker.BucketImage;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.model.sticker.StickerDownloadingItem;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Built once through InstanceHolder. notificationBuilder and notificationManager are only set
 * inside beginStickerDownload, so updateDownloadNotification depends on a pack download having
 * been begun first.
 */
public class StickerServiceImpl extends EngineServiceBase implements StickerManager {
    private static final String TAG = StickerManager.class.getSimpleName();

    /**
     * When true, clearStickerCache skips its three-day age check and reloads. Every pass that gets
     * past the check resets it to false.
     */
    public static boolean needsSync = false;

    private StickerDao stickerDao = null;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * A single fixed id is used for every notify call, so each progress, complete or failed update
     * replaces the same notification.
     */
    private int notificationId = 19833900;

    /**
     * Whole-pack downloads started by beginStickerDownload. Access is guarded by synchronizing on
     * the list itself. At most one entry per packageId exists, because beginStickerDownload
     * returns early when it finds a match. Only StickerDownloadItem instances are added, which is
     * what the casts in the callbacks rely on.
     */
    private final ArrayList<StickerDownloadingItem> downloadQueue = new ArrayList<>();

    /**
     * Cached result of the last getRecentStickersItems. It is kept as is when the stored map
     * cannot be read. The 6 is only an initial capacity, not a limit.
     */
    private ArrayList<RecentStickersItem> recentStickers = new ArrayList<>(6);

    private final Object syncLock = new Object();
    /**
     * Settings key holding the millisecond time of the last featured-list fetch that returned a
     * sticker list. loadFeaturedStickers writes it as a string, and clearStickerCache reads it
     * back as a long.
     */
    private final String lastSyncTimeKey = "LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO";
    /**
     * Used to post caller callbacks onto the main thread, because transfer callbacks may arrive on
     * other threads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared by both download paths. keyOf returns the item's zip path, so the task key is the
     * local target file.
     */
    private BaseTransferManager<StickerDownloadItem, String> downloader;
    private ObjectMapper objectMapper;

    private final Object downloadLock = new Object();
    /**
     * Keys are packageId and fileName joined with no separator; for example, "12" and "icon.png"
     * give "12icon.png". The check-and-add happens under downloadLock in downloadSticker and
     * queueStickerDownloadWithCallback.
     */
    private Set<Object> downloadingStickers = new HashSet<>();
    /**
     * Body of the last fetchStickers response whose status was not FAILED.
     */
    private StickersServiceResultItem lastServiceResult = new StickersServiceResultItem();


    /**
     * pendingDownloads is created here because its declaration further down has no initializer. It
     * must exist before addPending or isSticker run.
     */
    public StickerServiceImpl() {
        super();
        this.stickerDao = new StickerDao(getContext());
        pendingDownloads = new HashMap<>();

        this.downloader = new BaseTransferManager<StickerDownloadItem, String>(){
            @Override
            public String keyOf(StickerDownloadItem stickerDownloadItem) {
                return stickerDownloadItem.getZipFilePath();
            }

            @Override
            public void buildTransferInfos(StickerDownloadItem st, boolean isUpload, TransferController.ListCallback callback) {
                // File preparation runs on the AsyncTask thread pool so the disk work stays off
                // the caller's thread. The resulting list is then handed back through the main
                // handler.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<FileTransferInfo> r = new ArrayList<>();
                        // When storage cannot be prepared, the list stays empty but onSuccess is
                        // still called with it.
                        if (ImageFileUtils.prepareStorage()) {
                            FileTransferInfo i = new FileTransferInfo();
                            File localFile = new File(st.getZipFilePath());
                            StoragePaths s = StoragePaths.INSTANCE;
                            // The package folder must exist before the zip file can be created
                            // inside it.
                            File localFolder = new File(s.getStickersDir() + st.getPackageId());
                            if (!localFolder.exists()) localFolder.mkdirs();
                            try {
                                // an already existing file is truncated before the download
                                if(!localFile.createNewFile()) {
                                    // Opening a FileOutputStream without append and then closing
                                    // it empties the file. Nothing is written.
                                    OutputStream oo = null;
                                    try {
                                        oo = new BufferedOutputStream(new FileOutputStream(localFile));
                                    } catch (Exception e) {
                                        Logger.error(TransferController.TAG, e.toString());
                                    } finally {
                                        if (oo != null) oo.close();
                                    }
                                }
                            } catch (IOException e) {
                                Logger.error(TransferController.TAG, e.toString());
                            }
                            // The file is stored on the item so onComplete in beginStickerDownload
                            // can delete it after a failed unzip.
                            st.setDownloadingFile(localFile);
                            i.setBucketName(st.getBucket());
                            i.setBucket(st.getBucket());
                            // The item key is used both as the remote path and as the object key.
                            i.setRemotePath(st.getKey());
                            i.setLocalFile(st.getDownloadingFile());
                            i.setBucket(st.getBucket());
                            i.setObjectKey(st.getKey());
                            r.add(i);
                        } else {
                            Logger.error(TransferController.TAG, "CAN NOT ACCESS STORAGE");
                        }
                        MainApplication.Companion.getMainHandler().post(() -> callback.onSuccess(r));
                    }
                });
            }
        };
        objectMapper = new ObjectMapper();
    }

    private HashMap<String, String> pendingDownloads;

    /**
     * Removes the name only when it is present. A missing name is ignored.
     */
    private void removePending(String name) {
        synchronized (pendingDownloads) {
            if (isSticker(name))
                pendingDownloads.remove(name);
        }
    }

    /**
     * Uses the language saved in the profile; the value "default" is replaced by the device locale
     * language after PhoneUtils.validateLanguage. fetchStickers gets the language first and the
     * country second, and a null country becomes an empty string.
     */
    private void loadFeaturedStickers(String country) {
        String language = ZangiEngine.getInstance().getProfileService().getString(AppConstants.languageCodeKey, "default");
        ServiceResult<StickersServiceResultItem> r = fetchStickers(language.equals("default") ? PhoneUtils.validateLanguage(Locale.getDefault().getLanguage()) : language, country == null ? "" : country);
        // A failed or empty response leaves the stored sync time untouched, so the next
        // clearStickerCache call tries again.
        if (r == null || r.getBody() == null || r.getBody().getStickers() == null) {
            Logger.debug(TAG, " _loadFeaturedStickers_ downloadMarketList NOK ");
        } else {
            ZangiEngine.getInstance().getTransportService().saveSetting(lastSyncTimeKey, String.valueOf(System.currentTimeMillis()));
            List<StickerListItem> list = new ArrayList<>(r.getBody().getStickers());
            List<StickerBucket> oldBuckets = getStickerPacks();
            // Drops list items whose package id matches a stored bucket that is not deleted. For
            // example, with stored bucket 5 (live) and bucket 7 (deleted), a list of 5, 7, 9
            // becomes 7, 9.
            if (oldBuckets != null && !oldBuckets.isEmpty()){
                for (StickerBucket obj : oldBuckets){
                    Iterator<StickerListItem> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        StickerListItem item =  iterator.next();
                        if (item.getStickerPackageId() == obj.getId() && !obj.isDeleted()){
                            iterator.remove();
                        }
                    }
                }
            }
            String suffix = ImageFileUtils.getDensityFolderSuffix(getContext());
            for (StickerListItem item : list){
                // For a bucket that is already stored, only its name is refreshed. Otherwise a new
                // visible, featured, not-downloaded bucket is created through deleteStickerPack,
                // which passes it to stickerDao.insertBucket.
                StickerBucket sp = getStickerPack(item.getStickerPackageId());
                if (sp != null){
                    sp.setName(item.getName());
                    storeStickerPackage(sp);
                } else {
                    sp = new StickerBucket();
                    sp.setName(item.getName());
                    sp.setId(item.getStickerPackageId());
                    sp.setDownloaded(false);
                    sp.setDeleted(false);
                    sp.setVisible(true);
                    sp.setFeatured(true);
                    // The folder name is the id, then the density suffix, then the id again; for
                    // id 12 and suffix S it is "12S12".
                    sp.setFolderName(item.getStickerPackageId() + suffix + item.getStickerPackageId());
                    deleteStickerPack(sp);
                }
                StoragePaths s = StoragePaths.INSTANCE;
                // Icon and preview sit in stickersDir + id + suffix. getPackName adds the suffix
                // itself, so the avatar ends up in that same folder.
                File iconFile = new File(s.getStickersDir() + sp.getId() + suffix + "/icon.png");
                File avatarFile = new File(getPackName(""+sp.getId()));
                File previewFile = new File(s.getStickersDir() + sp.getId() + suffix + "/preview.jpg");
                // A file that exists but cannot be decoded by BitmapFactory, such as one left
                // empty or cut short by a download, is fetched again. These downloads carry no
                // message id and no callback, and they pass notifyOnComplete as false, so no
                // message is updated and no broadcast is sent.
                if (!iconFile.exists() || BitmapFactory.decodeFile(iconFile.getAbsolutePath()) == null) {
                    queueStickerDownloadWithCallback(sp.getId() + suffix, "icon.png", "", null,false);
                }
                if (!avatarFile.exists() || BitmapFactory.decodeFile(avatarFile.getAbsolutePath()) == null) {
                    queueStickerDownloadWithCallback(sp.getId() + suffix, "avatar.png", "", null,false);
                }
                if (!previewFile.exists() || BitmapFactory.decodeFile(previewFile.getAbsolutePath()) == null) {
                    queueStickerDownloadWithCallback(sp.getId() + suffix, "preview.jpg", "", null, false);
                }
            }
            // Sent once the downloads are queued. Those calls only start threads and return, so
            // the files may still be arriving when this broadcast goes out.
            Intent intent = new Intent(AppConstants.stickerFeaturedBucketCompleteAction);
            MainApplication.Companion.getContext().sendBroadcast(intent);
        }
    }



    /**
     * Adds the name only if it is absent. The inner synchronized block takes the same monitor
     * again; Java monitors are reentrant, so it changes nothing.
     */
    private void addPending(String name) {
        synchronized (pendingDownloads) {
            if(!isSticker(name)) {
                synchronized (pendingDownloads) {
                    pendingDownloads.put(name, "");
                }
            }
        }
    }

    /**
     * The preferences file name is hashMapFromPreferenceKey plus the profile key, or plus the
     * default display name when there is no profile. Returns null when the stored string has two
     * characters or fewer (for example "{}"), or when Jackson cannot parse it.
     */
    private HashMap<String, RecentStickersItem> readRecentStickers() {
        Profile p = ZangiEngine.getInstance().getLocationService().getMyProfile();
        String key = p != null ? p.getKey() : PhoneUtils.getDefaultDisplayName();
        SharedPreferences s = getContext().getSharedPreferences(AppConstants.hashMapFromPreferenceKey + key, Context.MODE_PRIVATE);
        String stringOfHashMap = s.getString(AppConstants.hashMapInPreferenceKey, "");
        if (stringOfHashMap.length() > 2) {
            TypeReference<HashMap<String, RecentStickersItem>> typeReference = new TypeReference<HashMap<String, RecentStickersItem>>() {};
            try {
                return objectMapper.readValue(stringOfHashMap, typeReference);
            } catch (IOException e) {
                Logger.error(TAG, "Cannot parse json:" + stringOfHashMap, e);
            }
        }
        return null;
    }

    /**
     * Holder idiom: the JVM initializes this class on the first getInstance call, so the service
     * is built exactly once, lazily.
     */
    private static class InstanceHolder {
        private static final StickerServiceImpl INSTANCE = new StickerServiceImpl();
    }

    public static StickerServiceImpl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Each file under the assets folder "boxes" is read whole, and the JSON array stored under
     * that file's own name becomes one box. Image paths are the bare names from the JSON, and
     * every image gets the group defaultRequestCode.
     */
    private void loadDefaultStickers() {
        AssetManager assetManager = MainApplication.Companion.getContext().getAssets();
        ArrayList<BucketImage> stickers = new ArrayList<>();
        ArrayList<Object> its = new ArrayList<>();
        List<BucketBox> list = new ArrayList<>();
        try {
            List<String> boxFileNames = Arrays.asList(assetManager.list("boxes"));
            for (int a = 0; a < boxFileNames.size(); a++) {
                InputStream is = assetManager.open("boxes/" + boxFileNames.get(a));
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json = new String(buffer);
                List<BoxImage> boxImages = parseStickerBoxes(json, "" + boxFileNames.get(a));
                for (int imageIndex = 0; imageIndex < boxImages.size(); imageIndex++) {
                    BucketImage img = new BucketImage();
                    img.setPath(boxImages.get(imageIndex).getName());
                    img.setGroup(AppConstants.defaultRequestCode);
                    boxImages.get(imageIndex).setName(boxImages.get(imageIndex).getName());
                    boxImages.get(imageIndex).setImage(img);
                }
                BucketBox bb = new BucketBox();
                bb.setImages(boxImages);
                list.add(bb);
            }
            // The result is saved only when the default bucket is already stored; start inserts it
            // before calling here. The separate image list stays empty. An IOException on any file
            // aborts the load, and nothing is saved.
            StickerBucket sb = getStickerPack(AppConstants.defaultRequestCode);
            if (sb != null) {
                sb.setDownloaded(true);
                sb.setFeatured(false);
                sb.setImages(stickers);
                sb.setBoxes(list);
                addStickerPack(sb);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isDownloaded(String path){
        // The pack id is the text before the first "_"; "12_3.png" gives 12. A non-numeric prefix
        // makes Integer.valueOf throw NumberFormatException, which is not caught here.
        String stickerId = path.split("_")[0];
        StickerBucket stickerBucket = stickerId != null ? getStickerPack(Integer.valueOf(stickerId)) : null;
        return stickerBucket != null && !stickerBucket.isDeleted();
    }

    @Override
    public StickerPathInfo getStickerDownload(String path) {
        // Only the last path segment is used, and only its first character is parsed. For
        // ".../3_7.png" the group is 3, giving StickerPathInfo("3", "3_7.png"). For "12_5.png" the
        // group is 1 but the id is "12". A leading "0" or a non-digit returns null.
        String[] arr = path.split("/");
        String fileName = arr[arr.length - 1];
        if (!TextUtils.isEmpty(fileName)) {
            int stickerGroup = 0;
            try {
                stickerGroup = Integer.valueOf(fileName.substring(0, 1));
            } catch (NumberFormatException ignored) {
            }
            if (stickerGroup > 0) {
                String[] arrFname = fileName.split("_");
                return new StickerPathInfo(arrFname[0], fileName);
            }
        }

        return null;
    }

    @Override
    public boolean isSticker(String path) {
        // True only between addPending and removePending for that name. The map is read here
        // without taking its lock.
        if (this.pendingDownloads.containsKey(path)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<StickerBucket> getStickerPacks(){
        return stickerDao.getBuckets();
    }

    @Override
    public void clearStickerCache() {
        // Calls are serialized on syncLock, so concurrent callers wait while a load runs. Unless
        // needsSync is set, the method returns when the last sync is younger than three days: a
        // sync 2 days old returns, one 4 days old reloads, and -1 (never synced) always reloads.
        synchronized (syncLock) {
            if (!needsSync) {
                long lastUpdateTime = ZangiEngine.getInstance().getTransportService().getLongSetting(lastSyncTimeKey, -1L);
                long currentTime = System.currentTimeMillis();
                long diff = TimeUnit.DAYS.toMillis(3);
                boolean isneedload = true;
                if (lastUpdateTime != -1) {
                    isneedload = currentTime - lastUpdateTime > diff;
                }
                Logger.debug(TAG, " _loadFeaturedStickers_ isneedload = " + isneedload);
                if (!isneedload) {
                    return;
                }
            }
            needsSync = false;
            // The country list fetch and the featured-pack load both run inside the lock. Any
            // exception from building is logged and swallowed.
            ServiceResult<List<String>> r = HttpRequestService.getInstance().getStickersCountry(false);
            if (r != null && r.isOk()) {
                try {
                    buildStickerCountries(r.getBody());
                } catch (Exception e) {
                    Logger.error(TAG, "buildStickerCountries e = " + e.toString());
                }
            } else {
                Logger.debug(TAG, " _loadFeaturedStickers_ getStickersCountry NOK ");
            }
        }
    }


    /**
     * Shows the average progress of queued packs using integer division; items at 100 and 50 give
     * 75. At an average of 100, or with an empty queue, the bar is removed and the text switches
     * to download complete.
     */
    public void updateDownloadNotification() {
        synchronized (downloadQueue) {
            int queueSize = downloadQueue.size();
            if (queueSize > 0) {
                int progress = 0;
                for (int i = 0; i < downloadQueue.size(); ++i) {
                    progress += downloadQueue.get(i).getProgress();
                }
                progress /= queueSize;
                if (progress == 100) {
                    notificationBuilder.setContentText(getContext().getText(R.string.download_complete));
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                } else {
                    notificationBuilder.setProgress(100, progress, false);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }
             else {
                notificationBuilder.setContentText(getContext().getText(R.string.download_complete));
                notificationBuilder.setProgress(0, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }


    @Override
    public boolean isDownloaded(String bucket, String stickerName) {
        // True while a single-file download for this package and name is registered, from the
        // check in downloadSticker until the key is removed on completion, failure or cleanup.
        synchronized (downloadLock) {
            return downloadingStickers.contains(bucket + stickerName);
        }
    }

    @Override
    public String getStickerPath(String fileName) {
        StoragePaths s = StoragePaths.INSTANCE;
        // For "12" this gives stickersDir + "12" + suffix + "/other/avatar.png". getStickerUrl
        // below builds the same path ending in icon.png.
        return s.getStickersDir() + fileName + ImageFileUtils.getDensityFolderSuffix(getContext()) + File.separator + "other/avatar.png";
    }

    /**
     * Expects a JSON object holding an array under the key st. Each element needs name, startX,
     * startY, xCount and yCount. A null json gives an empty list. A JSONException stops parsing
     * but keeps the elements already added.
     */
    public List<BoxImage> parseStickerBoxes(String json, String st) {
        List<BoxImage> list = new ArrayList<>();
        if (json != null) {
            try {
                JSONObject root = new JSONObject(json);
                JSONArray sticker = root.getJSONArray(st);
                for (int i = 0; i < sticker.length(); i++) {
                    JSONObject jsonObj = sticker.getJSONObject(i);
                    BoxImage img = new BoxImage();
                    img.setName(jsonObj.getString("name"));
                    img.setStartX(jsonObj.getInt("startX"));
                    img.setStartY(jsonObj.getInt("startY"));
                    img.setXCount(jsonObj.getInt("xCount"));
                    img.setYCount(jsonObj.getInt("yCount"));
                    list.add(img);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    @Override
    public String getStickerUrl(String sn) {
        StoragePaths s = StoragePaths.INSTANCE;
        return s.getStickersDir() + sn + ImageFileUtils.getDensityFolderSuffix(getContext()) + File.separator + "other/icon.png";
    }

    @Override
    public String getPackName(String fileName) {
        StoragePaths s = StoragePaths.INSTANCE;
        // Points at avatar.png directly inside the density folder. loadFeaturedStickers uses this
        // path to decide whether the avatar must be fetched again.
        return s.getStickersDir() + fileName + ImageFileUtils.getDensityFolderSuffix(getContext()) + File.separator + "avatar.png";

    }

    @Override
    public boolean start() {
        // The default bucket is created and loaded from assets only when none is stored yet, so
        // later starts do nothing. The method always returns true.
        if (getStickerPack(AppConstants.defaultRequestCode) == null) {
            StickerBucket sb = new StickerBucket();
            sb.setName("Defailt");
            sb.setId(AppConstants.defaultRequestCode);
            sb.setVisible(true);
            sb.setDownloaded(true);
            deleteStickerPack(sb);
            loadDefaultStickers();
        }
        return true;
    }

    @Override
    public StickerBucket getStickerPack(int key) {
        return stickerDao.getBucketByKey(key);
    }

    @Override
    public String getStickerLocalPath(String sn) {
        StoragePaths s = StoragePaths.INSTANCE;
        // Unlike the other path helpers, the density suffix is added to the "baners" folder, not
        // to sn.
        return s.getStickersDir() + sn + File.separator + "baners" + ImageFileUtils.getDensityFolderSuffix(getContext()) + File.separator + "baner.png";
    }

    /**
     * Picks the server entry that matches the profile's stored country, ignoring case, or falls
     * back to "WORLD WIDE". The chosen entry is upper-cased; for example, a list of "Armenia" and
     * "World Wide" with a stored "armenia" yields "ARMENIA". A null list returns without fetching,
     * so no sync time is saved.
     */
    private void buildStickerCountries(List<String> countries) {
        if(countries == null) {
            return;
        }
        String country = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", "");
        String worldWide = "WORLD WIDE";
        for (String st : countries) {
            if (st.toLowerCase().equals(country.toLowerCase())) {
                worldWide = st;
            }
        }
        Iterator<String> iterator = countries.iterator();
        while (iterator.hasNext() && !iterator.next().toLowerCase().equals(worldWide.toLowerCase())) {
        }
        loadFeaturedStickers(worldWide.toUpperCase());
    }

    @Override
    public void deleteStickerPack(StickerBucket stickerBucket) {
        stickerDao.insertBucket(stickerBucket);
    }

    @Override
    public ServiceResult<StickersServiceResultItem> fetchStickers(String country, String packageName) {
        // Returns the raw result even on failure, so callers must check the body themselves. Only
        // non-FAILED results replace lastServiceResult.
        ServiceResult<StickersServiceResultItem> r = HttpRequestService.getInstance().getPackageByCountryVirus(country, packageName, "android",false);
        if (r != null && r.getStatus() != ServiceResultEnum.FAILED) {
            synchronized (lastServiceResult) {
                lastServiceResult = r.getBody();
            }
        }
        return r;
    }

    @Override
    public ArrayList<StickerDownloadingItem> getRecentStickers() {
        return downloadQueue;
    }

    @Override
    public void setStickerPackEnabled(int groupId, boolean downloaded) {
        stickerDao.setBucketDownloaded(groupId, downloaded);
    }

    @Override
    public void addStickerPack(StickerBucket stikerBucket) {
        stickerDao.saveBucket(stikerBucket);
    }

    @Override
    public void removeStickerPack(long id) {
        stickerDao.deleteBucketByKey(id);
    }

    /**
     * activity must not be null, because its class is the target of the notification's tap intent.
     * A second request for a package already in the queue returns before the transfer and the
     * notification are set up, and its callback is never called.
     */
    private void beginStickerDownload(String bucket, String stickerName, String messageId, int stickerGroupId, Activity activity, TransferCallback callback) {
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager) getContext().getSystemService("notification");
        StoragePaths s = StoragePaths.INSTANCE;
        String zipFilePath = s.getStickersDir() + bucket + "/" + stickerName;
        String outputUnzipFile = s.getStickersDir() + bucket + "/";
        StickerDownloadItem item = new StickerDownloadItem();
        item.setBucket("sociosstickers");
        item.setKey("android/" + bucket + "/" + stickerName);
        item.setZipFilePath(zipFilePath);
        item.setOutputUnzipFile(outputUnzipFile);
        item.setGroupId(stickerGroupId);
        item.setFileName(stickerName);
        item.setPackageId(bucket);
        synchronized (downloadQueue) {
            // the same package is already being downloaded
            for (StickerDownloadingItem queued : downloadQueue) {
                if (((StickerDownloadItem) queued).getPackageId().equals(bucket)) {
                    return;
                }
            }
            downloadQueue.add(item);
        }
        downloader.enqueueTask(item, new TransferCallback() {
            @Override
            public void onStart(int id) {
                // The transfer id is stored on the item so onProgress can find the matching queue
                // entry by id.
                item.setId(id);
                if (callback != null) {
                    mainHandler.post(() -> callback.onStart(id));
                }
            }

            @Override
            public void onProgress(int id, long percentage) {
                // Each progress tick posts an event, relays the callback, stores the percentage as
                // an int on the matching entry, and then redraws the combined notification.
                StickerDownloadEvent event = new StickerDownloadEvent();
                event.packageId = bucket;
                event.isComplete = false;
                event.progress = percentage;
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.STICKER_DOWNLOAD_PROGRESS, event);
                if (callback != null) {
                    mainHandler.post(() -> callback.onProgress(id, percentage));
                }
                synchronized (downloadQueue) {
                    for (int i = 0; i < downloadQueue.size(); i++) {
                        StickerDownloadingItem queued = downloadQueue.get(i);
                        if (queued.getId() == id) {
                            queued.setProgress((int) percentage);
                        }
                    }
                }
                updateDownloadNotification();
            }

            @Override
            public void onComplete(int id, String link) {
                StickerDownloadEvent event = new StickerDownloadEvent();
                event.packageId = bucket;
                event.isComplete = true;
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.STICKER_DOWNLOAD_COMPLETE, event);
                if (callback != null) {
                    mainHandler.post(() -> callback.onComplete(id, link));
                }
                // Only the first entry for this package is handled. Removing it inside the
                // for-each is safe only because break follows, so the iterator is never advanced
                // again.
                synchronized (downloadQueue) {
                    for (StickerDownloadingItem queued : downloadQueue) {
                        if (!((StickerDownloadItem) queued).getPackageId().equals(bucket)) {
                            continue;
                        }
                        downloadQueue.remove(queued);
                        if (queued.getFileName().toLowerCase().endsWith(".zip")) {
                            // outputUnzipFile + fileName is the same path as the zip file. After a
                            // successful unzip the folder becomes a stored bucket and the archive
                            // is deleted. A failed unzip deletes the downloaded file instead.
                            // loadStickerPackageFromFolder runs while the downloadQueue lock is
                            // held.
                            if (ImageFileUtils.unzip(queued.getZipFilePath(), queued.getOutputUnzipFile())) {
                                File file = new File(queued.getOutputUnzipFile() + queued.getFileName());
                                if (file.exists()) {
                                    loadStickerPackageFromFolder(queued.getGroupId(), queued.getOutputUnzipFile());
                                    file.delete();
                                }
                            } else {
                                queued.getDownloadingFile().delete();
                            }
                        }
                        break;
                    }
                }
                updateDownloadNotification();
            }

            @Override
            public void onCancel(int id) {
                // Marks the notification as failed and drops the queue entry. The cancel broadcast
                // carries the group id as an int, which is 0 when no entry matched. The ready
                // broadcast in loadStickerPackageFromFolder sends its id as a String.
                StickerDownloadEvent event = new StickerDownloadEvent();
                event.packageId = bucket;
                int groupId = 0;
                event.isComplete = false;
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.STICKER_DOWNLOAD_COMPLETE, event);
                if (callback != null) {
                    mainHandler.post(() -> callback.onCancel(id));
                }
                notificationBuilder.setContentText(getContext().getText(R.string.download_failed));
                notificationManager.notify(notificationId, notificationBuilder.build());
                synchronized (downloadQueue) {
                    for (StickerDownloadingItem queued : downloadQueue) {
                        if (((StickerDownloadItem) queued).getPackageId().equals(bucket)) {
                            groupId = queued.getGroupId();
                            downloadQueue.remove(queued);
                            break;
                        }
                    }
                }
                Intent intent = new Intent(AppConstants.stickerDownloadCanceledAction);
                intent.putExtra(AppConstants.downloadedBucketIdKey, groupId);
                intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
                MainApplication.Companion.getContext().sendBroadcast(intent);
            }

            @Override
            public void onStop() {
                // Same cleanup and broadcast as onCancel, but the notification text is left
                // unchanged.
                StickerDownloadEvent event = new StickerDownloadEvent();
                event.packageId = bucket;
                int groupId = 0;
                event.isComplete = false;
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.STICKER_DOWNLOAD_COMPLETE, event);
                if (callback != null) {
                    mainHandler.post(() -> callback.onStop());
                }
                synchronized (downloadQueue) {
                    for (StickerDownloadingItem queued : downloadQueue) {
                        if (((StickerDownloadItem) queued).getPackageId().equals(bucket)) {
                            groupId = queued.getGroupId();
                            downloadQueue.remove(queued);
                            break;
                        }
                    }
                }
                Intent intent = new Intent(AppConstants.stickerDownloadCanceledAction);
                intent.putExtra(AppConstants.downloadedBucketIdKey, groupId);
                intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
                MainApplication.Companion.getContext().sendBroadcast(intent);
            }
        });
        // The notification is built only after the transfer is enqueued. Tapping it reopens the
        // activity's class with SINGLE_TOP and CLEAR_TOP. FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent that uses request code 0.
        Intent intent = new Intent(getContext(), activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(getContext());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setColor(1668817);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(getContext().getText(R.string.downloading_sticker));
        notificationBuilder.setSmallIcon(R.drawable.sticker_download_icn_notification);
    }

    @Override
    public void updateStickerPack(int id, long sorting) {
        stickerDao.updateSortId(id, sorting);
    }

    @Override
    public void setStickerPackVisible(int stickerBucketId, boolean visible) {
        stickerDao.setBucketSeen(stickerBucketId, visible);
    }

    @Override
    public List<BucketBox> getStickersByPack(int packId) {
        return stickerDao.getBoxes(packId);
    }

    /**
     * The bucket for stickerGroupId must already be stored, because a null from getStickerPack
     * would throw here. The method is synchronized on the service instance, so two folders are
     * never loaded at the same time.
     */
    public void loadStickerPackageFromFolder(int stickerGroupId, String folder) {
        synchronized (this) {
            List<BucketImage> stickers = new ArrayList<>();
            List<BucketBox> list = new ArrayList<>();
            StickerBucket sb = getStickerPack(stickerGroupId);
            // The negated current time means a pack loaded later gets a smaller sort value than
            // one loaded earlier.
            sb.setSortOrder(-System.currentTimeMillis());
            // A null file list skips everything, so nothing is saved and nothing is broadcast.
            List<File> fileList = ImageFileUtils.listFiles2(folder);
            if (fileList != null) {
                for (int i = 0; i < fileList.size(); i++) {
                    if (fileList.get(i).getName().toLowerCase().endsWith(".png")) {
                        BucketImage img = new BucketImage();
                        img.setPath(fileList.get(i).getAbsolutePath());
                        stickers.add(img);
                    } else {
                        if (fileList.get(i).getName().equals("boxes")) {
                            List<File> boxes = ImageFileUtils.listFiles2(fileList.get(i).getAbsolutePath());
                            // File.compareTo orders by path text, so "10.txt" sorts before
                            // "2.txt". The position a in that order becomes the box's group
                            // number.
                            Collections.sort(boxes);
                            for (int a = 0; a < boxes.size(); a++) {
                                // Any non-.txt file inside "boxes" returns from the whole method.
                                // The bucket is then not saved and no ready broadcast is sent.
                                if (!boxes.get(a).getName().toLowerCase().endsWith(".txt")) {
                                    return;
                                }
                                String json = ImageFileUtils.readTextFile(boxes.get(a).getPath());
                                List<BoxImage> boxImages = parseStickerBoxes(json, boxes.get(a).getName());
                                for (int imageIndex = 0; imageIndex < boxImages.size(); imageIndex++) {
                                    BucketImage img = new BucketImage();
                                    // folder ends in a separator, so a folder ".../12/" and the
                                    // name "a" give ".../12/a.png".
                                    img.setPath(folder + boxImages.get(imageIndex).getName() + ".png");
                                    img.setGroup(a);
                                    boxImages.get(imageIndex).setName(folder + boxImages.get(imageIndex).getName() + ".png");
                                    boxImages.get(imageIndex).setImage(img);
                                }
                                BucketBox bb = new BucketBox();
                                bb.setImages(boxImages);
                                list.add(bb);
                            }
                            // The boxes folder is deleted once parsed, so a reload of the same
                            // folder finds no boxes.
                            ImageFileUtils.deleteRecursively(fileList.get(i));
                        }
                        if (fileList.get(i).getName().equals("name.txt")) {
                            try {
                                FileInputStream fis = new FileInputStream(fileList.get(i).getAbsolutePath());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                                StringBuilder sb1 = new StringBuilder();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    sb1.append(line);
                                }
                                reader.close();
                                sb1.toString();
                            } catch (Exception e) {
                                Logger.error(TAG, e.getMessage());
                                // A read error on name.txt also returns without saving the bucket.
                                return;
                            }
                        }
                    }
                }
                // The bucket is saved as downloaded, not featured and without update, and then the
                // ready broadcast sends the group id as a String.
                sb.setDownloaded(true);
                sb.setFeatured(false);
                sb.setHasUpdate(false);
                sb.setImages(stickers);
                sb.setBoxes(list);
                addStickerPack(sb);
                Intent intent = new Intent(AppConstants.stickerBucketIsReadyAction);
                intent.putExtra(AppConstants.downloadedBucketIdKey, String.valueOf(stickerGroupId));
                intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
                MainApplication.Companion.getContext().sendBroadcast(intent);
            }
        }
    }

    public void storeStickerPackage(StickerBucket sb) {
        stickerDao.updateBucket(sb);
    }

    @Override
    public ArrayList<RecentStickersItem> getRecentStickersItems() {
        // Stored entries are re-sorted on each call, newest first, and capped at 30; with 45
        // stored, the 30 most recently used are returned. The cap applies to the returned copy
        // only, and recentStickers keeps every entry.
        final int maxCount = 30;
        ArrayList<RecentStickersItem> result = new ArrayList<>();
        HashMap<String, RecentStickersItem> allSaved = readRecentStickers();
        if (allSaved != null) {
            HashMap<String, RecentStickersItem> sorted = sortRecentStickersByUsage(allSaved);
            recentStickers = new ArrayList<RecentStickersItem>(sorted.values());
        }
        if (recentStickers.size() > maxCount) {
            for (int i = 0; i < maxCount; ++i) {
                result.add(recentStickers.get(i));
            }
        } else {
            result.addAll(recentStickers);
        }
        return result;
    }

    @Override
    public File getThumbnailFile(String thumbnail, Context context) {
        // For "a/b/3_7.png" this gives stickersDir + "missdefaultstickers" + suffix + "/3_7.png".
        // Only the path is built; the file may not exist.
        String[] arr = thumbnail.split("/");
        String fileName = arr[arr.length - 1];
        File thumb = null;
        if (fileName != null) {
            String[] arrFname = fileName.split("_");
            StoragePaths s = StoragePaths.INSTANCE;
            String thumbPath = s.getStickersDir() + "missdefaultstickers" + ImageFileUtils.getDensityFolderSuffix(context) + File.separator + fileName;
            thumb = new File(thumbPath);
        }

        return thumb;
    }

    /**
     * Writes to the preferences file of the current profile key. Like readRecentStickers, this
     * path falls back to the default display name when there is no profile.
     */
    private void saveRecentStickers(HashMap<String, RecentStickersItem> hashMap) {
        try {
            // If serialization fails the error is logged and the stored map stays as it was.
            String resultOfHashMap = objectMapper.writeValueAsString(hashMap);
            Profile p = ZangiEngine.getInstance().getLocationService().getMyProfile();
            String key = p != null ? p.getKey() : PhoneUtils.getDefaultDisplayName();
            SharedPreferences prefs = getContext().getSharedPreferences(AppConstants.hashMapFromPreferenceKey + key, Context.MODE_PRIVATE);
            prefs.edit().putString(AppConstants.hashMapInPreferenceKey, resultOfHashMap).apply();
        } catch (JsonProcessingException e) {
            Logger.error(TAG, "Cannot save as json", e);
        }
    }

    @Override
    public void downloadSticker(String bucket, String stickerName, String messageId, int stickerGroupId, Activity activity, TransferCallback callback) {
        beginStickerDownload(bucket, stickerName, messageId, stickerGroupId, activity, callback);
    }

    /**
     * packageId is the field used for matching queue entries in beginStickerDownload's duplicate
     * check and in its callbacks.
     */
    private class StickerDownloadItem extends StickerDownloadingItem {
        private String packageId;

        public String getPackageId() {
            return packageId;
        }

        public void setPackageId(String packageId) {
            this.packageId = packageId;
        }
    }

    /**
     * Runs on its own thread per file. The three-argument constructor always notifies on
     * completion; the five-argument one lets the caller attach a callback and turn notifying off.
     */
    private class StickerDownloadTask implements Runnable {
        private String packageId;
        private String fileName;
        private String messageId;
        private TransferCallback callback;
        private boolean notifyOnComplete;

        private StickerDownloadTask(String packageName, String fileName, String messageId) {
            this.packageId = packageName;
            this.fileName = fileName;
            this.messageId = messageId;
            notifyOnComplete = true;
        }

        private StickerDownloadTask(String packageName, String fileName, String messageId, TransferCallback callback, boolean notifyOnComplete) {
            this.packageId = packageName;
            this.fileName = fileName;
            this.messageId = messageId;
            this.callback = callback;
            this.notifyOnComplete = notifyOnComplete;
        }

        @Override
        public void run() {
            // When storage cannot be prepared, only an error is logged.
            if (ImageFileUtils.prepareStorage()) {
                StoragePaths s = StoragePaths.INSTANCE;
                File downloadFile = new File(s.getStickersDir() + packageId + "/" + fileName);
                File downloadDir = new File(s.getStickersDir() + packageId);
                // Canonical paths resolve ".." segments, so a packageId or fileName that leads
                // outside the stickers directory is refused. Its keys are cleared so that a later
                // request for the same key is not blocked.
                if (!isInsideStickersDir(downloadFile) || !isInsideStickersDir(downloadDir)) {
                    Logger.error(TAG, "Invalid sticker path: " + packageId + "/" + fileName);
                    synchronized (downloadLock) {
                        downloadingStickers.remove(packageId + fileName);
                    }
                    removePending(fileName);
                    return;
                }
                if (!downloadDir.exists()) downloadDir.mkdirs();
                try {
                    // createNewFile leaves an existing file in place, but this item also goes
                    // through the downloader's buildTransferInfos, which empties it before the
                    // transfer.
                    downloadFile.createNewFile();
                    String zipFilePath = s.getStickersDir() + packageId + "/" + fileName;
                    String outputUnzipFile = s.getStickersDir() + packageId + "/";
                    StickerDownloadItem item = new StickerDownloadItem();
                    item.setBucket("sociosstickers");
                    item.setKey("android" + "/" + packageId + "/" + fileName);
                    item.setZipFilePath(zipFilePath);
                    item.setOutputUnzipFile(outputUnzipFile);
                    item.setFileName(fileName);
                    item.setPackageId(packageId);
                    downloader.enqueueTask(item, new TransferCallback() {
                        @Override
                        public void onStart(int id) {
                            // The caller's callback is attached only once the transfer has an id,
                            // through addDownloadListener.
                            item.setId(id);
                            if (callback != null) {
                                addDownloadListener(id, callback);
                            }
                        }

                        @Override
                        public void onProgress(int id, long percentage) {
                        }

                        @Override
                        public void onCancel(int id) {
                            cleanupFailedDownload(packageId, fileName, messageId, downloadFile);
                        }

                        @Override
                        public void onComplete(int id, String link) {
                            // The dedup key is cleared on every completion so the same sticker can
                            // be requested again later.
                            if (downloadingStickers.contains(packageId + fileName)) {
                                Logger.info(TAG, "Removed from download queue!!!!!");
                                downloadingStickers.remove(packageId + fileName);
                            }
                            // The message state is updated and a broadcast is sent with the
                            // message id and file details. bucket_id is the text of packageId
                            // before the first "/"; "12S" stays "12S".
                            if (notifyOnComplete) {
                                ZangiMessage zm = getStorageService().getMessageById(messageId);
                                ZangiEngine.getInstance().getSocketService().updateMessageState(true, zm);
                                Intent intent = new Intent(AppConstants.stickerDownloadBroadcastAction);
                                intent.putExtra("download_complite", true);
                                intent.putExtra("msg_id", messageId);
                                intent.putExtra("file_path", downloadFile.getAbsolutePath());
                                intent.putExtra("fileName", downloadFile.getName());
                                intent.putExtra("bucket_id", packageId.split("/")[0]);
                                MainApplication.Companion.getContext().sendBroadcast(intent);
                            }
                        }

                        @Override
                        public void onStop() {
                            cleanupFailedDownload(packageId, fileName, messageId, downloadFile);
                        }
                    });
                    // The name leaves pendingDownloads as soon as the task is enqueued, so
                    // isSticker turns false before the transfer itself finishes.
                    removePending(fileName);
                } catch (Exception e) {
                    // Any exception while preparing or enqueuing clears both keys and deletes the
                    // file. When notifying, the message is marked for download again, saved, and a
                    // failure broadcast is sent. If the message is missing, the method returns
                    // quietly.
                    if (downloadingStickers.contains(packageId + fileName)) {
                        Logger.info(TAG, "Removed from download queue!!!!!");
                        downloadingStickers.remove(packageId + fileName);
                    }
                    removePending(fileName);
                    e.printStackTrace();
                    downloadFile.delete();
                    if (notifyOnComplete) {
                        ZangiMessage message = getStorageService().getMessageById(messageId);
                        if (message == null) return;
                        message.setNeedToDownload(true);
                        getStorageService().updateMessage(message);
                        ZangiEngine.getInstance().getSocketService().updateMessageState(false, message);

                        Intent intent = new Intent(AppConstants.stickerDownloadBroadcastAction);
                        intent.putExtra("download_complite", false);
                        intent.putExtra("msg_id", messageId);
                        MainApplication.Companion.getContext().sendBroadcast(intent);
                    }
                }
            } else {
                Logger.error(TAG, "CAN NOT ACCESS STORAGE");
            }
        }
    }

    /**
     * Payload of the STICKER_DOWNLOAD_PROGRESS and STICKER_DOWNLOAD_COMPLETE events. progress
     * stays -1 except in progress events.
     */
    public class StickerDownloadEvent {
        public String packageId;
        public Boolean isComplete;
        public long progress = -1;
    }

    /**
     * The separator is appended before the prefix test, so a base "/x/stickers" does not accept
     * "/x/stickers2/a". The base itself counts as inside. An IOException while resolving paths
     * counts as outside.
     */
    private static boolean isInsideStickersDir(File file) {
        try {
            String base = new File(StoragePaths.INSTANCE.getStickersDir()).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Acts only while the key is still registered, so a second call for the same sticker, such as
     * onStop after onCancel, does nothing. It deletes the partial file and marks the message for
     * download again, but sends no broadcast.
     */
    private void cleanupFailedDownload(String packageId, String fileName, String messageId, File downloadFile) {
        if (downloadingStickers.contains(packageId + fileName)) {
            Logger.info(TAG, "Removed from download queue!!!!!");
            downloadingStickers.remove(packageId + fileName);
            if (downloadFile.getAbsoluteFile().exists()) {
                downloadFile.getAbsoluteFile().delete();
            }

            ZangiMessage message = getStorageService().getMessageById(messageId);
            if (message != null) {
                message.setNeedToDownload(true);
                getStorageService().updateMessage(message);
            }
        }
    }

    @Override
    public void downloadSticker(String packageId, String fileName, String messageId) {
        // Checking and adding under one lock means two concurrent requests for the same key start
        // only one thread. The message is flagged as needing download before the thread starts, so
        // a failure leaves that flag set.
        synchronized (downloadLock) {
            if (downloadingStickers.contains(packageId + fileName)) {
                Logger.info(TAG, "Sticker in download queue!!!!!");
                return;
            }
            downloadingStickers.add(packageId + fileName);
        }
        ZangiMessage zm = getStorageService().getMessageById(messageId);
        if (zm != null) {
            if (!zm.isNeedToDownload()) {
                zm.setNeedToDownload(true);
                getStorageService().updateMessage(zm);
            }
        }
        addPending(fileName);
        Thread m = new Thread(new StickerDownloadTask(packageId, fileName, messageId), "FileDownloadThread");
        m.setPriority(Thread.MIN_PRIORITY);
        m.start();
    }

    /**
     * Same as downloadSticker, but with a caller callback and a choice of whether completion
     * updates the message and broadcasts.
     */
    public void queueStickerDownloadWithCallback(String packageId, String fileName, String messageId, TransferCallback callback, boolean notifyOnComplete) {
        synchronized (downloadLock) {
            if (downloadingStickers.contains(packageId + fileName)) {
                Logger.info(TAG, "Sticker in download queue!!!!!");
                return;
            }
            downloadingStickers.add(packageId + fileName);
        }
        ZangiMessage zm = getStorageService().getMessageById(messageId);
        if (zm != null) {
            if (!zm.isNeedToDownload()) {
                zm.setNeedToDownload(true);
                getStorageService().updateMessage(zm);
            }
        }
        addPending(fileName);
        Thread m = new Thread(new StickerDownloadTask(packageId, fileName, messageId, callback, notifyOnComplete), "FileDownloadThread");
        m.setPriority(Thread.MIN_PRIORITY);
        m.start();
    }

    public void addDownloadListener(int id, TransferCallback callback) {
        // Passes the callback to the downloader for the transfer with this id.
        downloader.startTask(id, callback);
    }
    @Override
    public File getStickerFile(String thumbnail, Context context) {
        String[] arr = thumbnail.split("/");
        String fileName = arr[arr.length - 1];
        if (fileName != null) {
            int stickerGroup = 0;
            try {
                stickerGroup = Integer.valueOf(fileName.substring(0, 1));
            } catch (NumberFormatException ignored) {
            }
            if (stickerGroup >= 2) {
                String[] arrFname = fileName.split("_");
                StoragePaths s = StoragePaths.INSTANCE;
                String thumbPath = s.getStickersDir() + arrFname[0] + ImageFileUtils.getDensityFolderSuffix(context) + "/" + fileName;
                return new File(thumbPath);
            }
        }
        return null;
    }

    /**
     * Values are sorted newest first; Collections.sort is stable, so equal times keep their order.
     * Each value is then paired with the alphabetically first key whose value has the same
     * toString. Matched entries are removed from the map passed in, so the caller's map is emptied
     * as it goes. For example, a:5 and b:9 give the order b, a.
     */
    public LinkedHashMap sortRecentStickersByUsage(HashMap unsorted) {
        List keys = new ArrayList(unsorted.keySet());
        List values = new ArrayList(unsorted.values());
        Collections.sort(values, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                RecentStickersItem s1 = (RecentStickersItem) o1;
                RecentStickersItem s2 = (RecentStickersItem) o2;
                if (s1.getLastUsedTime() > s2.getLastUsedTime()) return -1;
                else if (s1.getLastUsedTime() < s2.getLastUsedTime()) return 1;
                else return 0;
            }
        });
        Collections.sort(keys);
        LinkedHashMap sortedMap = new LinkedHashMap<>();
        Iterator valit = values.iterator();
        while (valit.hasNext()) {
            Object val = valit.next();
            Iterator keysIt = keys.iterator();

            while (keysIt.hasNext()) {
                Object key = keysIt.next();
                String comp1 = unsorted.get(key).toString();
                String comp2 = val.toString();
                if (comp1.equals(comp2)) {
                    unsorted.remove(key);
                    // Removing from keys while keysIt is open is safe only because break follows
                    // at once.
                    keys.remove(key);
                    sortedMap.put((String) key, (RecentStickersItem) val);
                    break;
                }
            }
        }
        return sortedMap;
    }

    @Override
    public void addRecentSticker(RecentStickersItem recent, boolean extraLargeSticker) {
        HashMap<String, RecentStickersItem> map = readRecentStickers();
        if (map == null) {
            map = new HashMap<>();
        }
        if (map.get(recent.getFileName()) != null) {
            RecentStickersItem sticker = map.get(recent.getFileName());
            sticker.setCount(sticker.getCount() + 1);
            sticker.setLastUsedTime(System.currentTimeMillis());
            map.put(sticker.getFileName(), sticker);
        } else {
            recent.setCount(1);
            recent.setLastUsedTime(System.currentTimeMillis());
            map.put(recent.getFileName(), recent);
        }
        saveRecentStickers(map);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.ADD_NEW_RECENT_STICKER, (Object) null);
    }

    @Override
    public boolean stop() {
        // Releases nothing and always reports success.
        return true;
    }


    public class StickerPathInfo {
        String stickerId;
        String fileName;

        public StickerPathInfo(String stickerId, String fileName) {
            this.stickerId = stickerId;
            this.fileName = fileName;
        }

        public String getStickerId() {
            return stickerId;
        }

        /**
         * With defaultsticker true, ".png" is added only when there is no dot: "3_7" becomes
         * "3_7.png". With false, the name is cut at the first dot: "3_7.png" becomes "3_7", and
         * "a.b.png" becomes "a".
         */
        public String getImageFileName(boolean defaultsticker) {
            if (defaultsticker) {
                if (fileName.contains(".")) {
                    return fileName;
                }
                return fileName + ".png";
            } else {
                if(fileName.contains(".")) {
                    return fileName.split("\\.")[0];
                }
                return fileName;
            }
        }

    }
}
