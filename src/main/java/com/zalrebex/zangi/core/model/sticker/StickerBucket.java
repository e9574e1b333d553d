package com.zalrebex.zangi.core.model.sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker pack (a row of the bucket table) with its images and boxes. The sticker service names
 * some columns differently: name is the title, folderName the path, visible the show flag,
 * featured the fake flag (a pack offered but not downloaded) and sortOrder the sort_id. The sticker
 * screens call the pack's id its bucketId, enabled is downloaded, packPath the path and hidden the
 * inverse of show. A pack's id is also its key unless a key is set apart.
 */
public class StickerBucket {
    private int id;
    /**
     * 0 means no key of its own is set.
     */
    private int key;
    private String title;
    private String path;
    private boolean downloaded;
    private boolean fake;
    private boolean show;
    private long sortId;
    private boolean stickerSeen;
    private boolean forInfo;
    private boolean deleted;
    private boolean hasUpdate;
    private boolean defaultPack;
    private boolean purchased;
    private boolean downloading;
    private boolean custom;
    private boolean retryAlertShown;
    /**
     * Both lists start empty, though the setters below may replace them.
     */
    private List<BucketImage> images = new ArrayList<>();
    private List<BucketBox> boxes = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getKey() {
        // For example, id 12 with key 0 gives 12, while key 5 gives 5.
        return key != 0 ? key : id;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public long getSortId() {
        return sortId;
    }

    public void setSortId(long sortId) {
        this.sortId = sortId;
    }

    public boolean isStickerSeen() {
        return stickerSeen;
    }

    public void setStickerSeen(boolean stickerSeen) {
        this.stickerSeen = stickerSeen;
    }

    public boolean isForInfo() {
        return forInfo;
    }

    public void setForInfo(boolean forInfo) {
        this.forInfo = forInfo;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public List<BucketImage> getImages() {
        return images;
    }

    public void setImages(List<BucketImage> images) {
        this.images = images;
    }

    public List<BucketBox> getBoxes() {
        return boxes;
    }

    public void setBoxes(List<BucketBox> boxes) {
        this.boxes = boxes;
    }

    public String getName() {
        return title;
    }

    /**
     * Name and title are one field, so either setter overwrites the other.
     */
    public void setName(String name) {
        this.title = name;
    }

    /**
     * folderName and packPath both write path, and the last call wins.
     */
    public void setFolderName(String folderName) {
        this.path = folderName;
    }

    public void setVisible(boolean visible) {
        this.show = visible;
    }

    public void setFeatured(boolean featured) {
        this.fake = featured;
    }

    public void setSortOrder(long sortOrder) {
        this.sortId = sortOrder;
    }

    /**
     * Also changes getKey while no key is set.
     */
    public void setBucketId(int bucketId) {
        this.id = bucketId;
    }

    public void setPackPath(String packPath) {
        this.path = packPath;
    }

    public void setHidden(boolean hidden) {
        // setHidden(true) is the same as setVisible(false).
        this.show = !hidden;
    }

    /**
     * The same flag as isDownloaded.
     */
    public boolean isEnabled() {
        return downloaded;
    }

    public boolean isDefault() {
        return defaultPack;
    }

    public void setDefaultPack(boolean defaultPack) {
        this.defaultPack = defaultPack;
    }

    /**
     * A pack the user made rather than one from the store; such packs are never offered for
     * redownload.
     */
    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public boolean isRetryAlertShown() {
        return retryAlertShown;
    }

    public void setRetryAlertShown(boolean retryAlertShown) {
        this.retryAlertShown = retryAlertShown;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
}
