package com.zalrebex.zangi.core.model.sticker;

import java.io.File;

/**
 * A zip to fetch from the file store: its bucket and object key, where it is saved and unpacked,
 * and the transfer id and file once the download starts.
 */
public class StickerDownloadingItem {
    /**
     * id and downloadingFile stay 0 and null until the download starts.
     */
    private int id;
    /**
     * bucket and key together locate the zip in the file store.
     */
    private String bucket;
    private String key;
    private String fileName;
    /**
     * zipFilePath is where the zip is saved, and outputUnzipFile is where it is unpacked.
     */
    private String zipFilePath;
    private String outputUnzipFile;
    private int groupId;
    private File downloadingFile;

    // Download progress in percent, 0 to 100.
    private int progress;

    public int getProgress() {
        return progress;
    }

    /**
     * Not clamped, so callers keep the value between 0 and 100.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public String getOutputUnzipFile() {
        return outputUnzipFile;
    }

    public void setOutputUnzipFile(String outputUnzipFile) {
        this.outputUnzipFile = outputUnzipFile;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public File getDownloadingFile() {
        return downloadingFile;
    }

    public void setDownloadingFile(File downloadingFile) {
        this.downloadingFile = downloadingFile;
    }
}
