/*
 * Builds transfer lists for a profile's small and original images. Downloads take the bucket and
 * object key from the profile's path when it is set, or else fall back to a fixed bucket with the
 * remote path as key. Downloads create their local targets through createLocalFile, while uploads
 * point at the files already in storage. Each image is included only when its remote path is
 * non-null, so a list holds zero, one or two entries. The list is built on the AsyncTask pool and
 * delivered on the main thread.
 */
package com.zalrebex.zangi.core.transfer;

import android.os.AsyncTask;
import android.os.Handler;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.transfer.callback.TransferController;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileImageTransfer extends BaseTransferManager<Profile, String> {

    /**
     * Returns the file <profile dir><fileName>.png, or null when storage is unavailable. The file
     * is created empty if absent, or truncated to zero length if present. folderName is the
     * subfolder made first: with fileName "k/avatar" and folderName "k", the folder <profile
     * dir>k/ exists before <profile dir>k/avatar.png is created.
     */
    private File createLocalFile(String fileName, String folderName) throws IOException {
        BufferedOutputStream bos = null;
        File receiveFile;
        File file;

        if (!ImageFileUtils.prepareStorage()) {
            Logger.error(TransferController.TAG, "CAN NOT ACCESS STORAGE");
            return null;
        }

        String filePath = StoragePaths.INSTANCE.getProfileImageDir() + fileName + ".png";
        String newFilePath = StoragePaths.INSTANCE.getProfileImageDir() + folderName + "/";
        file = new File(filePath);
        final File newFile = new File(newFilePath);

        // The subfolder has to exist before createNewFile, which throws IOException when the
        // parent directory is missing.
        if (!newFile.exists()) {
            boolean isdirectorycreated = newFile.mkdirs();
            Logger.debug(TransferController.TAG, "createAndGetFileAndDirs isdirectorycreated = " + isdirectorycreated);
        }
        // False means the file was already there.
        boolean newfile = file.createNewFile();
        if (!newfile) {
            try {
                // Opening a FileOutputStream without append empties the existing file, and the
                // finally block closes the stream at once.
                bos = new BufferedOutputStream(new FileOutputStream(file));
                receiveFile = file;
            } catch (Exception ex) {
                Logger.error(TransferController.TAG, "downloadProfileImageFromAmazon Exception = " + ex.toString());
                return file;
            } finally {
                if (null != bos) bos.close();
            }
        } else {
            receiveFile = file;
        }
        return receiveFile;
    }

    @Override
    public String keyOf(Profile profile) {
        return profile.getKey();
    }

    @Override
    public void buildTransferInfos(Profile profile, boolean download, TransferController.ListCallback callback) {
        // This try sees only what execute itself throws, such as a rejected submission. Failures
        // inside run happen on a pool thread.
        try {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    List<FileTransferInfo> fileTransferInfoList = new ArrayList<>();

                    if (download) {

                        try {
                            String bucketName="";
                            String objectKey="";
                            // A null or empty path selects the fixed-bucket branch below.
                            if (profile.getPath() != null && !profile.getPath().isEmpty()) {
                                String path = profile.getPath();
                                // path has the form bucket*objectKey
                                if (path.contains("*")) {
                                    // Example: path "b1*x/y" gives bucket "b1" and key "x/y".
                                    // Without a "*", both keep their initial values.
                                    bucketName = path.substring(0, path.indexOf("*"));
                                    objectKey = path.substring(path.indexOf("*") + 1);
                                }

                                // Both entries here use the same bucket and object key parsed from
                                // the path. Only the remote path and the local file differ:
                                // avatar.png versus image.png under the key's folder.
                                if (profile.getSmallImageAwsRemotePath() != null) {
                                    String fileName = profile.getKey() + "/avatar";
                                    File file = createLocalFile(fileName, profile.getKey());
                                    FileTransferInfo fileTransferInfo = new FileTransferInfo();
                                    fileTransferInfo.setBucketName(bucketName);
                                    fileTransferInfo.setBucket(bucketName);
                                    fileTransferInfo.setRemotePath(profile.getSmallImageAwsRemotePath());
                                    fileTransferInfo.setLocalFile(file);
                                    fileTransferInfo.setResumable(false);
                                    fileTransferInfo.setObjectKey(objectKey);
                                    fileTransferInfoList.add(fileTransferInfo);
                                }

                                if (profile.getOriginalImageAwsRemotePath() != null) {
                                    String fileName = profile.getKey() + "/image";
                                    File file = createLocalFile(fileName, profile.getKey());
                                    FileTransferInfo fileTransferInfo = new FileTransferInfo();
                                    fileTransferInfo.setBucketName(bucketName);
                                    fileTransferInfo.setBucket(bucketName);
                                    fileTransferInfo.setRemotePath(profile.getOriginalImageAwsRemotePath());
                                    fileTransferInfo.setLocalFile(file);
                                    fileTransferInfo.setObjectKey(objectKey);
                                    fileTransferInfo.setResumable(false);
                                    fileTransferInfoList.add(fileTransferInfo);
                                }
                            } else {
                                // Without a path, the remote path serves as the object key. With
                                // .png added, it also serves as the local file name under the
                                // profile directory, and the profile key is the folder created.
                                if (profile.getSmallImageAwsRemotePath() != null) {
                                    // createLocalFile returns null when storage is unavailable.
                                    // The entry is still added, and enqueueTask answers it with
                                    // onStop.
                                    File file = createLocalFile(profile.getSmallImageAwsRemotePath(), profile.getKey());
                                    FileTransferInfo fileTransferInfo = new FileTransferInfo();
                                    fileTransferInfo.setBucketName("sociosprofile");
                                    fileTransferInfo.setBucket("sociosprofile");
                                    fileTransferInfo.setRemotePath(profile.getSmallImageAwsRemotePath());
                                    fileTransferInfo.setLocalFile(file);
                                    fileTransferInfo.setResumable(false);
                                    fileTransferInfo.setObjectKey(profile.getSmallImageAwsRemotePath());
                                    fileTransferInfoList.add(fileTransferInfo);
                                }

                                if (profile.getOriginalImageAwsRemotePath() != null) {
                                    File file = createLocalFile(profile.getOriginalImageAwsRemotePath(), profile.getKey());
                                    FileTransferInfo fileTransferInfo = new FileTransferInfo();
                                    fileTransferInfo.setBucketName("sociosprofile");
                                    fileTransferInfo.setBucket("sociosprofile");
                                    fileTransferInfo.setRemotePath(profile.getOriginalImageAwsRemotePath());
                                    fileTransferInfo.setLocalFile(file);
                                    fileTransferInfo.setObjectKey(profile.getOriginalImageAwsRemotePath());
                                    fileTransferInfo.setResumable(false);
                                    fileTransferInfoList.add(fileTransferInfo);
                                }
                            }

                        } catch (Exception e) {
                            // An exception from createLocalFile stops building, but entries added
                            // before it are still delivered below.
                            Logger.error(TransferController.TAG, "fetchTransferInfo Exception = " + e.toString() + " getKey = " + profile.getKey() + " getSmallImageAwsRemotePath = " + profile.getSmallImageAwsRemotePath() + " getOriginalImageAwsRemotePath = " + profile.getOriginalImageAwsRemotePath());
                        }
                    } else {
                        // Upload reads the existing files at the profile's storage paths, and
                        // nothing here checks that they exist.
                        if (profile.getSmallImageAwsRemotePath() != null) {
                            File path = new File(profile.getSmallFilePathInStorage());
                            FileTransferInfo fileTransferInfo = new FileTransferInfo();
                            fileTransferInfo.setBucketName("sociosprofile");
                            fileTransferInfo.setBucket("sociosprofile");
                            fileTransferInfo.setRemotePath(profile.getSmallImageAwsRemotePath());
                            fileTransferInfo.setLocalFile(path);
                            fileTransferInfo.setObjectKey(profile.getSmallImageAwsRemotePath());
                            fileTransferInfo.setResumable(false);
                            fileTransferInfoList.add(fileTransferInfo);
                        }

                        if (profile.getOriginalImageAwsRemotePath() != null) {
                            File path = new File(profile.getOriginalFilePathInStorage());
                            FileTransferInfo fileTransferInfo = new FileTransferInfo();
                            fileTransferInfo.setBucketName("sociosprofile");
                            fileTransferInfo.setBucket("sociosprofile");
                            fileTransferInfo.setRemotePath(profile.getOriginalImageAwsRemotePath());
                            fileTransferInfo.setObjectKey(profile.getOriginalImageAwsRemotePath());
                            fileTransferInfo.setLocalFile(path);
                            fileTransferInfo.setResumable(false);
                            fileTransferInfoList.add(fileTransferInfo);
                        }
                    }

                    // Reached after either branch, including after a caught exception, and skipped
                    // entirely when callback is null.
                    if (callback != null) {
                        Handler uiHandler = MainApplication.Companion.getMainHandler();
                        uiHandler.post(() -> {
                            callback.onSuccess(fileTransferInfoList);
                        });
                    }
                }
            });
        } catch (Exception ignore) {
        }
    }
}
