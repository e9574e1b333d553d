/*
 * Builds transfer lists for a group conversation's two pictures, avatar and image, kept in a
 * folder named by the group's getFiledUid() inside the group chat directory. For download it
 * creates both local files up front and always returns two entries. For upload it returns only the
 * files that already exist. Remote keys are <uid>/profile/avatar and <uid>/profile/image in one
 * fixed bucket. The list is built on the AsyncTask pool and handed to the callback on the main
 * thread, where BaseTransferManager starts one task per entry.
 */
package com.zalrebex.zangi.core.transfer;

import android.os.AsyncTask;
import android.os.Handler;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.transfer.callback.TransferController;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupImageTransfer extends BaseTransferManager<Conversation, Long> {

    /**
     * Builds the path by string concatenation and returns it only when the file exists, otherwise
     * null. Upload skips the avatar on null.
     */
    private String findExistingAvatar(Conversation conversation) {
        String imgLocalPath = StoragePaths.INSTANCE.getGroupChatDir() + conversation.getZangiGroup().getFiledUid() + "/avatar.png";
        File file = new File(imgLocalPath);
        if (file.exists()) {
            return imgLocalPath;
        }
        return null;
    }

    /**
     * Creates the group folder and an empty avatar.png when they are absent, and returns the
     * absolute path either way. An IOException from createNewFile is printed and the path is still
     * returned.
     */
    private String createAvatarFile(Conversation conversation) {
        File groupAvatarDir = new File(StoragePaths.INSTANCE.getGroupChatDir(), conversation.getZangiGroup().getFiledUid());
        if (!groupAvatarDir.exists()) groupAvatarDir.mkdirs();
        File image = new File(groupAvatarDir, "avatar.png");
        if (!image.exists()) {
            try {
                image.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return image.getAbsolutePath();
    }

    /**
     * Same lookup as findExistingAvatar, but for image.png.
     */
    private String findExistingImage(Conversation conversation) {
        String imgLocalPath = StoragePaths.INSTANCE.getGroupChatDir() + conversation.getZangiGroup().getFiledUid() + "/image.png";
        File file = new File(imgLocalPath);
        if (file.exists()) {
            return imgLocalPath;
        }
        return null;
    }

    /**
     * Same as createAvatarFile but for image.png, so both files share one folder.
     */
    private String createImageFile(Conversation conversation) {
        File groupAvatarDir = new File(StoragePaths.INSTANCE.getGroupChatDir(), conversation.getZangiGroup().getFiledUid());
        if (!groupAvatarDir.exists()) groupAvatarDir.mkdirs();
        File image = new File(groupAvatarDir, "image.png");

        if (!image.exists()) {
            try {
                image.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image.getAbsolutePath();
    }


    @Override
    public Long keyOf(Conversation conversation) {
        return conversation.getGroupId();
    }


    @Override
    public void buildTransferInfos(Conversation conversation, boolean download, TransferController.ListCallback callback) {
        // The file checks and file creation run off the caller's thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<FileTransferInfo> fileTransferInfoList = new ArrayList<>();
                if (download) {

                    String remoteObjectKey = conversation.getZangiGroup().getFiledUid() + "/profile/avatar";
                    // Creating the empty target first gives the entry a non-null local file, which
                    // enqueueTask needs before it launches a DownloadTask.
                    String newGroupFilePath = createAvatarFile(conversation);
                    File path = new File(newGroupFilePath);
                    FileTransferInfo fileTransferInfo = new FileTransferInfo();
                    fileTransferInfo.setBucketName("sociosgroupfiletransfer");
                    fileTransferInfo.setBucket("sociosgroupfiletransfer");
                    fileTransferInfo.setObjectKey(remoteObjectKey);
                    fileTransferInfo.setRemotePath(remoteObjectKey);
                    fileTransferInfo.setLocalFile(path);
                    fileTransferInfo.setResumable(false);
                    fileTransferInfoList.add(fileTransferInfo);

                    String remoteObjectKey2 = conversation.getZangiGroup().getFiledUid() + "/profile/image";
                    String newGroupFilePath2 = createImageFile(conversation);
                    File path2 = new File(newGroupFilePath2);
                    FileTransferInfo fileTransferInfo2 = new FileTransferInfo();
                    fileTransferInfo2.setBucketName("sociosgroupfiletransfer");
                    fileTransferInfo2.setBucket("sociosgroupfiletransfer");
                    fileTransferInfo2.setObjectKey(remoteObjectKey2);
                    fileTransferInfo2.setRemotePath(remoteObjectKey2);
                    fileTransferInfo2.setLocalFile(path2);
                    fileTransferInfo2.setResumable(false);
                    fileTransferInfoList.add(fileTransferInfo2);

                } else {
                    Logger.info(TransferController.TAG, "uploading group avatars");
                    String remoteObjectKey = conversation.getZangiGroup().getFiledUid() + "/profile/avatar";
                    String remoteObjectKey2 = conversation.getZangiGroup().getFiledUid() + "/profile/image";


                    // A missing file only logs. If neither file exists, the callback gets an empty
                    // list and no upload starts.
                    String avatarPath = findExistingAvatar(conversation);
                    if (avatarPath != null) {
                        FileTransferInfo fileTransferInfo = new FileTransferInfo();
                        fileTransferInfo.setBucketName("sociosgroupfiletransfer");
                        fileTransferInfo.setBucket("sociosgroupfiletransfer");
                        fileTransferInfo.setObjectKey(remoteObjectKey);
                        fileTransferInfo.setRemotePath(remoteObjectKey);
                        fileTransferInfo.setLocalFile(new File(avatarPath));
                        fileTransferInfo.setResumable(false);
                        fileTransferInfoList.add(fileTransferInfo);
                    } else {
                        Logger.error(TransferController.TAG, "NO GROUP AVATAR FOUND TO UPLOAD");
                    }

                    String imagePath = findExistingImage(conversation);
                    if (imagePath != null) {
                        FileTransferInfo fileTransferInfo = new FileTransferInfo();
                        fileTransferInfo.setBucketName("sociosgroupfiletransfer");
                        fileTransferInfo.setBucket("sociosgroupfiletransfer");
                        fileTransferInfo.setRemotePath(remoteObjectKey2);
                        fileTransferInfo.setObjectKey(remoteObjectKey2);
                        fileTransferInfo.setLocalFile(new File(imagePath));
                        fileTransferInfo.setResumable(false);
                        fileTransferInfoList.add(fileTransferInfo);
                    } else {
                        Logger.error(TransferController.TAG, "NO GROUP image FOUND TO UPLOAD");
                    }
                }
                // Posted to the main handler, so onSuccess and the task launches in
                // BaseTransferManager run on the main thread.
                Handler uiHandler = MainApplication.Companion.getMainHandler();
                uiHandler.post(() -> {
                    callback.onSuccess(fileTransferInfoList);
                });
            }
        });
    }
}
