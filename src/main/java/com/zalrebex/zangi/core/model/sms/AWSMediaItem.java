/*
 * Describes one media transfer job. It holds a key, the local File to save to, a process id, a
 * downloading flag, group information, a message id and the message it belongs to. Every member is
 * a plain accessor. No method checks that the fields agree, for example that groupUid is set when
 * isGroup is true.
 */
package com.zalrebex.zangi.core.model.sms;

import java.io.File;

public class AWSMediaItem {
    private boolean isDownloading;
    private String key;
    private boolean isGroup;
    private  String groupUid;
    private File saveFile;
    private int processId;
    /**
     * Set to false explicitly, which is the same as the implicit default of the other booleans.
     */
    private boolean isConvertedVideo = false;
    private String msgId;
    private  ZangiMessage zangiMessageFile;

    public String getGroupUid() {
        return groupUid;
    }

    public String getKey() {
        return key;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getProcessId() {
        return processId;
    }

    public File getSaveFile() {
        return saveFile;
    }

    public ZangiMessage getZangiMessageFile() {
        return zangiMessageFile;
    }

    public boolean isConvertedVideo() {
        return isConvertedVideo;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setConvertedVideo(boolean isConvertedVideo) {
        this.isConvertedVideo = isConvertedVideo;
    }

    /**
     * The setter name drops the is prefix but writes isGroup, while setIsDownloading keeps the
     * prefix.
     */
    public void setGroup(boolean group) {
        isGroup = group;
    }

    public void setGroupUid(String groupUid) {
        this.groupUid = groupUid;
    }

    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }

    /**
     * Links the transfer to its owning message; it is stored as given, with no copy.
     */
    public void setZangiMessageFile(ZangiMessage zangiMessageFile) {
        this.zangiMessageFile = zangiMessageFile;
    }
}
