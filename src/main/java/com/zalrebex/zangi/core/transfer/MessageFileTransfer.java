/*
 * Builds the transfer descriptors for uploading and downloading chat message attachments.
 * buildTransferInfos runs on the application executor and hands each message to either
 * startDownload or uploadMessage. Both paths derive a bucket, a full bucket name, an object key
 * and a local path from the sender with its domain suffix stripped, plus the group's filed uid in
 * group chats. Uploads may first compress images or videos, and one-to-one messages may pass
 * through encryption before finishTransfer builds the descriptor. Every outcome reaches the caller
 * as onSuccess with a one-element FileTransferInfo list, or onFail, posted on the main handler.
 */
package com.zalrebex.zangi.core.transfer;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.callback.TransferController;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.videocompress.VideoCompressTask;
import com.zalrebex.zangi.core.utils.videocompress.VideoCompressManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Transfer manager whose elements are chat messages keyed by message id; the MessagingService
 * supplies storage, compress-state notifications and forwarding.
 */
public class MessageFileTransfer extends BaseTransferManager<ZangiMessage, String> {

    /**
     * Assigned once in the constructor and read through getChatService by every upload and
     * download path.
     */
    private MessagingService chatService;

    public MessageFileTransfer(MessagingService service) {
        setChatService(service);
    }

    private MessagingService getChatService() {
        return chatService;
    }

    // Appends " (n)" before the extension until no file with that name exists in the incoming directory.
    private String uniqueFileName(String fileName) {
        // The name splits at the last dot, so "a.tar.gz" becomes "a.tar (1).gz". A name with no
        // dot gets the counter at the end: "notes" becomes "notes (1)". With "report.pdf" and
        // "report (1).pdf" already present, the loop returns "report (2).pdf".
        String prefix = "";
        String fileExtension = "";
        if (fileName.contains(".")) {
            prefix = fileName.substring(0, fileName.lastIndexOf("."));
            fileExtension = fileName.substring(fileName.lastIndexOf("."));
        } else {
            prefix = fileName;

        }
        // The path is built by plain concatenation with the incoming directory alias. That alias
        // is the same directory startDownload uses for the file type, the only type that calls
        // this method.
        File file = new File(StoragePaths.INSTANCE.getIncomingDirAlias() + fileName);
        int i = 0;
        while (file.exists()) {
            fileName = prefix + " (" + (++i) + ")" + fileExtension;
            file = new File(StoragePaths.INSTANCE.getIncomingDirAlias() + fileName);
        }

        return fileName;
    }

    // Keeps only the last path segment of a received file name.
    private String baseFileName(String fileName, String fallback) {
        if (fileName == null) {
            return null;
        }
        // Both separators are checked, so "docs/sub\a.txt" gives max(4, 8) + 1 = 9 and yields
        // "a.txt". With no separator the max is -1, the substring starts at 0, and the whole name
        // is kept.
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        // A trailing-separator name such as "dir/" leaves an empty segment, so it returns the
        // fallback, as do "." and "..".
        if (name.trim().isEmpty() || name.equals(".") || name.equals("..")) {
            return fallback;
        }
        return name;
    }

    /**
     * Resolves the file to send and the remote naming, then either hands video to the compressor
     * or goes straight to prepareUpload. A missing conversation is logged and treated as a
     * one-to-one chat.
     */
    private void uploadMessage(final ZangiMessage msg, final TransferController.ListCallback callBack) {
        Conversation zangiConversation = getChatService().getStorageService().getConversation(msg.getChat());
        boolean isGroupChat = false;

        if (zangiConversation != null) {
            isGroupChat = zangiConversation.isGroup();
        } else {
            Logger.debug(TransferController.TAG, "zangiConversation is null");
        }
        File file = null;

        switch (msg.getMessageType()) {
            case image:
            case video:
            case thumb_image:
            case thumb_video:
                // Media types upload the temporary path. If that file is missing, the original is
                // compressed into it, after COMPRESSING is reported. When compression returns
                // false or throws, file stays a non-existent File rather than null, and
                // finishTransfer later turns it into onFail.
                file = new File(msg.getTmpFilePath());
                if (!file.exists()) {
                    try {
                        String fileName = msg.getMsgId() + msg.getFileName();
                        getChatService().onCompressState(0, MessagingService.CompressState.COMPRESSING, msg.getMsgId(), msg.getParentId());
                        boolean fileSuccess = ImageFileUtils.compressMessageFile(MainApplication.Companion.getContext(), msg, fileName);
                        if (fileSuccess) {
                            file = new File(msg.getTmpFilePath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case voice:
            case file:
                // Voice and generic files upload the original path uncompressed. Any other type
                // leaves file null, and on the unencrypted path that yields a success descriptor
                // with no local file and no size set.
                file = new File(msg.getFilePath());
                break;
            default:
                break;
        }

        String fileLocalPath;
        String bucket = msg.getPictureBucket(false);
        String remoteKey;
        // One-to-one layout: the full bucket is "<bucket>/<sender>", the key is "<sender>/<msgId>"
        // and the local path is the msgId. Thumbnails use rel in place of msgId. Group chats
        // switch to the group bucket and "<filedUid>/<sender>/<msgId or rel>" keys, with
        // "<sender>/<msgId or rel>" as the local path.
        String bucketName = msg.getPictureBucket(false) + "/" + PhoneUtils.stripDomainSuffix(msg.getFrom());
        // Any exception while building names, including from the group lookups, posts onFail and
        // ends the upload before anything is compressed or sent.
        try {
            if (msg.isThumbnailMessage()) {
                fileLocalPath = msg.getRel();
                remoteKey = PhoneUtils.stripDomainSuffix(msg.getFrom()) + "/" + fileLocalPath;
            } else {
                fileLocalPath = msg.getMsgId();
                remoteKey = PhoneUtils.stripDomainSuffix(msg.getFrom()) + "/" + msg.getMsgId();
            }
            if (isGroupChat) {
                bucketName = msg.getPictureBucket(true) + "/" + zangiConversation.getZangiGroup().getFiledUid();
                if (msg.isThumbnailMessage()) {
                    remoteKey = zangiConversation.getZangiGroup().getFiledUid() + "/" + PhoneUtils.stripDomainSuffix(msg.getFrom()) + "/" + msg.getRel();
                    fileLocalPath = PhoneUtils.stripDomainSuffix(msg.getFrom()) + "/" + msg.getRel();
                } else {
                    remoteKey = zangiConversation.getZangiGroup().getFiledUid() + "/" + PhoneUtils.stripDomainSuffix(msg.getFrom()) + "/" + msg.getMsgId();
                    fileLocalPath = PhoneUtils.stripDomainSuffix(msg.getFrom()) + "/" + msg.getMsgId();
                }
                bucket = msg.getPictureBucket(true);
            }
        } catch (Exception e) {
            Logger.error(TransferController.TAG, "!!!!!Fail file upload");
            Logger.error(TransferController.TAG, e.getMessage(), e);
            MainApplication.Companion.getMainHandler().post(callBack::onFail);
            return;
        }


        // These copies are captured by the compression callback and the final catch. They are
        // needed because file, remoteKey and the others are reassigned or out of scope there.
        String finalFileLocalPath = fileLocalPath;
        File finalFile = file;
        String finalRemoteKey = remoteKey;
        String finalBucketName = bucketName;
        String finalBucket = bucket;
        try {
            // Video messages are marked transferCompress and stored before compression starts.
            // Those with parentId below 1 are also forwarded at this point.
            if (msg.getMessageType() == MessageType.video || msg.getMessageType() == MessageType.thumb_video) {
                if (file != null && file.exists()) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(MainApplication.Companion.getContext(), Uri.fromFile(file));
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                }
                msg.setTransferStatus(MessageTransferStatus.transferCompress);
                getChatService().getStorageService().updateMessage(msg);
                if (msg.getParentId() < 1) {
                    getChatService().forwardMessage(msg);
                }
                VideoCompressTask task = new VideoCompressTask();
                task.tmpFilePath = msg.getTmpFilePath();
                task.filePath = msg.getFilePath();
                task.message = msg;
                // When currentStatus already equals expectedStatus after prepareTask, the else
                // branch below uploads the original file path without compressing.
                VideoCompressManager.getInstance().prepareTask(task, msg.getFilePath());

                // Compress the video first and upload once compression finishes
                if (task.currentStatus != task.expectedStatus) {
                    // Below API 18 (JELLY_BEAN_MR2), compression is skipped and the original file
                    // is uploaded directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        task.id = VideoCompressManager.getInstance().enqueueTask(task);
                        // The callback is attached before startTask is called, so every outcome of
                        // the started task is routed to an upload or a failure.
                        task.setCallback(new VideoCompressTask.VideoCompressCallback() {
                            @Override
                            public void onFinish() {
                                // On success, the earlier captured file, the temporary path for
                                // videos, is uploaded.
                                prepareUpload(msg, finalFile, finalRemoteKey, finalBucket, finalFileLocalPath, finalBucketName, callBack);
                            }

                            @Override
                            public void onCancel() {
                                MainApplication.Companion.getMainHandler().post(callBack::onFail);
                            }

                            @Override
                            public void onFail() {
                                // A failed compression still uploads, falling back to the
                                // uncompressed original at task.filePath.
                                File newFile = new File(task.filePath);
                                prepareUpload(msg, newFile, finalRemoteKey, finalBucket, finalFileLocalPath, finalBucketName, callBack);
                            }
                        });
                        VideoCompressManager.getInstance().startTask(task);
                    } else {
                        file = new File(msg.getFilePath());
                        prepareUpload(msg, file, remoteKey, bucket, fileLocalPath, bucketName, callBack);
                    }
                } else {
                    file = new File(msg.getFilePath());
                    prepareUpload(msg, file, remoteKey, bucket, fileLocalPath, bucketName, callBack);
                }
            } else {
                prepareUpload(msg, file, remoteKey, bucket, fileLocalPath, bucketName, callBack);
            }
        } catch (Exception e) {
            // Any exception in the video branch, for example MediaMetadataRetriever rejecting the
            // file, skips compression and uploads the captured file with the precomputed names.
            prepareUpload(msg, file, finalRemoteKey, finalBucket, finalFileLocalPath, finalBucketName, callBack);
        }


    }

    @Override
    public String keyOf(ZangiMessage element) {
        return element.getMsgId();
    }

    private void setChatService(MessagingService chatService) {
        this.chatService = chatService;
    }

    @Override
    public void buildTransferInfos(final ZangiMessage msg, final boolean isDownload, final TransferController.ListCallback callBack) {
        // The work runs on the application executor, so it stays off the caller's thread. Results
        // come back only through the callback on the main handler.
        MainApplication.Companion.getExecutor().submit(() -> {
            final List<FileTransferInfo> newList = new ArrayList<>();
            Logger.debug(TransferController.TAG, "_fetchTransferInfo_ _isDownload = " + isDownload);
            if (isDownload) {
                startDownload(msg, callBack);
            } else {
                uploadMessage(msg, callBack);
            }
        });
    }

    private void prepareUpload(final ZangiMessage msg, File file, String remoteKey, String bucketName, String fileLocalPath, String fullBucketName, TransferController.ListCallback callBack) {
        // The size is read before any encryption and stays 0 for a null file. This is the value
        // finishTransfer records.
        long fileSize = 0;
        if (file != null) {
            fileSize = file.length();
        }
        // Every upload goes through finishTransfer unencrypted when sync is off, storage
        // permission is missing, or the message is a group message. Only one-to-one messages reach
        // encryptMessage.
        if (!AppConstants.CONTACTS_SYNC_ENABLED || !CryptManager.INSTANCE.isStoragePermission() || msg.isGroup()) {
            finishTransfer(file, msg, remoteKey, bucketName, fileLocalPath, fullBucketName, fileSize, callBack);
            return;
        }
        final long finalFileSize = fileSize;
        byte[] sendFileBytes = msg.getByteData();
        // GIF messages pass their dedicated GIF thumbnail as the thumbnail bytes. All other
        // messages reuse their byte data.
        byte[] sendTumbBytes = msg.isGif() ? msg.getGifThumb() : sendFileBytes;
        final File finalFile1 = file;
        SignalingMessageHandler.INSTANCE.encryptMessage(msg, file, msg.getMsg(), msg.getMsgInfo(), msg.getFileRemotePath(), sendTumbBytes, (message) -> {
            // encryptMessage may leave an encrypted copy under the prefixed key. That copy is
            // uploaded when it exists, and otherwise the original file is used. The size recorded
            // is still the one taken from the original before encryption.
            File finalFile = new File(SignalingMessageHandler.INSTANCE.buildKey(msg.getMsgId()));
            if (finalFile.exists()) {
                finishTransfer(finalFile, msg, remoteKey, bucketName, fileLocalPath, fullBucketName, finalFileSize, callBack);
            } else {
                finishTransfer(finalFile1, msg, remoteKey, bucketName, fileLocalPath, fullBucketName, finalFileSize, callBack);
            }
            // The completion handler is a Kotlin function type, so the lambda must return Unit.
            return kotlin.Unit.INSTANCE;
        });

    }

    /**
     * Uses the same naming scheme as uploads. The exception is that one-to-one thumbnails still
     * use msgId, not rel, for both the key and the local path.
     */
    private void startDownload(final ZangiMessage message, final TransferController.ListCallback callBack) {
        final List<FileTransferInfo> newList = new ArrayList<>();
        Conversation zangiConversation = getChatService().getStorageService().getConversation(message.getChat());
        boolean isGroupChat = false;
        if (zangiConversation != null) {
            isGroupChat = zangiConversation.isGroup();
        }
        String fullBucketName = message.getPictureBucket(false) + "/" + PhoneUtils.stripDomainSuffix(message.getFrom());
        String fileLocalPath = message.getMsgId();
        String bucketName = message.getPictureBucket(false);
        String remoteKey = PhoneUtils.stripDomainSuffix(message.getFrom()) + "/" + message.getMsgId();
        if (isGroupChat) {
            fullBucketName = message.getPictureBucket(true) + "/" + zangiConversation.getZangiGroup().getFiledUid();
            if (message.isThumbnailMessage()) {
                fileLocalPath = PhoneUtils.stripDomainSuffix(message.getFrom()) + "/" + message.getRel();
                remoteKey = zangiConversation.getZangiGroup().getFiledUid() + "/" + PhoneUtils.stripDomainSuffix(message.getFrom()) + "/" + message.getRel();
            } else {
                fileLocalPath = PhoneUtils.stripDomainSuffix(message.getFrom()) + "/" + message.getMsgId();
                remoteKey = zangiConversation.getZangiGroup().getFiledUid() + "/" + PhoneUtils.stripDomainSuffix(message.getFrom()) + "/" + message.getMsgId();
            }
            bucketName = message.getPictureBucket(true);
        }

        // The remote path is used here only in log lines. The descriptor uses remoteKey computed
        // above.
        String key = message.getFileRemotePath();
        Logger.info(TransferController.TAG, "!!!!! start download key=" + key);
        File file = null;
        String fileName = message.getMsgId();
        try {
            String incomingDir = StoragePaths.INSTANCE.getIncomingDirAlias();
            // The local name depends on the type. For msgId "abc", an image becomes "abc.jpg" and
            // a video "abc.mp4", both in the auto-save folder, and voice becomes "abc.m4a".
            // Generic files take the sender's file name, reduced to its base name and made unique.
            // Other types keep the bare msgId in the incoming directory.
            switch (message.getMessageType()) {
                case file:
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Malformed msgInfo JSON throws here, and the catch posts onFail while file is
                    // still null, so nothing is deleted.
                    ZangiFileInfo info = objectMapper.readValue(message.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                    });
                    fileName = baseFileName(info.getFullFileName(), message.getMsgId());
                    fileName = uniqueFileName(fileName);
                    break;
                case voice:
                    fileName = fileName + ".m4a";
                    break;
                case thumb_image:
                case image:
                    fileName = fileName + ".jpg";
                    incomingDir = ImageFileUtils.getAutoSaveFolder();
                    break;
                case thumb_video:
                case video:
                    fileName = fileName + ".mp4";
                    incomingDir = ImageFileUtils.getAutoSaveFolder();
                    break;
                default:
                    break;
            }

            // If storage cannot be prepared, the method fails before any file is created or the
            // message path is changed.
            boolean prepareStorageSuccess = ImageFileUtils.prepareStorage();
            if (!prepareStorageSuccess) {
                Logger.error(TransferController.TAG, "CANT CREATE file NO PERMISSION");
                MainApplication.Companion.getMainHandler().post(callBack::onFail);
                return;
            }

            file = new File(incomingDir, fileName);
            // The stored path joins incomingDir and fileName with no separator added, whereas the
            // File above uses the two-argument constructor.
            message.setFilePath(incomingDir + fileName);

            // A leftover file with the same name is removed so the download starts from an empty
            // file. Generic files are already unique, so this mainly affects the msgId-based
            // names.
            if (file.exists()) {
                file.delete();
            }

            // If createNewFile reports false, opening and closing a FileOutputStream creates or
            // truncates the file instead.
            if (!file.createNewFile()) {
                OutputStream stream = null;
                try {
                    stream = new BufferedOutputStream(new FileOutputStream(file));
                } catch (Exception e) {
                    Logger.error(TransferController.TAG, "ufferedOutputStream e = " + e.getMessage());
                }
                if (stream != null) {
                    stream.close();
                }
            }
            // The descriptor starts not completed and points at the empty local file that the
            // transfer will fill.
            FileTransferInfo fileTransferInfo = new FileTransferInfo();
            fileTransferInfo.setBucket(fullBucketName);
            fileTransferInfo.setBucketName(bucketName);
            fileTransferInfo.setObjectKey(remoteKey);
            fileTransferInfo.setFileLocalPath(fileLocalPath);
            fileTransferInfo.setLocalFile(file);
            fileTransferInfo.setCompleted(false);
            newList.add(fileTransferInfo);
            MainApplication.Companion.getMainHandler().post(() -> callBack.onSuccess(newList));
        } catch (Exception ex) {
            // onFail is posted before cleanup. The partly prepared file is then deleted, and a
            // failed delete is only logged.
            MainApplication.Companion.getMainHandler().post(callBack::onFail);
            Logger.error(TransferController.TAG, ex.getMessage());
            Logger.error(TransferController.TAG, "!!!!!Fail to download file down" + key);
            if (file != null && !file.delete())
                Logger.error(TransferController.TAG, "!!!!!Fail file can not be deleted" + StoragePaths.INSTANCE.getIncomingDirAlias() + fileName);
        }
    }

    /**
     * Builds the single upload descriptor. The size is recorded only when a file exists as an
     * object, and COMPRESSED is reported and the message saved even on the failure path below.
     */
    private void finishTransfer(File file, final ZangiMessage msg, String remoteKey, String bucketName, String fileLocalPath, String fullBucketName, long fileSize, TransferController.ListCallback callBack) {
        if (file != null) {
            msg.setFileSize(fileSize);
        }
        getChatService().onCompressState(0, MessagingService.CompressState.COMPRESSED, msg.getMsgId(), msg.getParentId());
        getChatService().getStorageService().updateMessage(msg);

        // A file object whose file is missing on disk fails the transfer. A null file passes
        // through to success with a null local file.
        if (file != null && !file.exists()) {
            MainApplication.Companion.getMainHandler().post(callBack::onFail);
            return;
        }

        final List<FileTransferInfo> newList = new ArrayList<>();
        FileTransferInfo fileTransferInfo = new FileTransferInfo();
        fileTransferInfo.setBucket(fullBucketName);
        fileTransferInfo.setBucketName(bucketName);
        fileTransferInfo.setObjectKey(remoteKey);
        fileTransferInfo.setFileLocalPath(fileLocalPath);
        fileTransferInfo.setLocalFile(file);
        fileTransferInfo.setCompleted(false);
        newList.add(fileTransferInfo);
        // The list is handed over on the main handler, matching every other success and failure
        // path in this class.
        MainApplication.Companion.getMainHandler().post(() -> callBack.onSuccess(newList));
    }
}
