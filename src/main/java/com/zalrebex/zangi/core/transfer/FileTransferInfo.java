/*
 * Holds one transfer's bucket, object key and local file, which the transfer managers read when
 * launching tasks. The remote path, bucket name, local path and completed flag are stored but have
 * no getter here.
 */
package com.zalrebex.zangi.core.transfer;

import java.io.File;

public class FileTransferInfo {
    private String bucket;
    public String remotePath;
    private File localFile;
    public String bucketName;
    private String objectKey;
    private String fileLocalPath;
    private boolean completed;

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setLocalFile(File localFile) {
        this.localFile = localFile;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * Accepts the flag and stores nothing.
     */
    public void setResumable(boolean b) {
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getBucket() {
        return bucket;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public File getLocalFile() {
        return localFile;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }
}
