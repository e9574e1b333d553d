/*
 * Carries the state of one group-chat file transfer. It records whether the file is an avatar,
 * whether it is downloading and whether a size is sent, along with the local file, a process id
 * and the owning Conversation.
 */
package com.zalrebex.zangi.core.model.sms;

import java.io.File;

public class GroupChatAmazonItem {
    /**
     * Three package-private booleans declared on one line. All start false, and their setters
     * accept any value without checks.
     */
    boolean isAvatar, isDownloading, sendSize;
    File saveFile;
    int processId;
    Conversation zangiGroupChat;

    public int getProcessId() {
        return processId;
    }

    public File getSaveFile() {
        return saveFile;
    }

    public Conversation getZangiGroupChat() {
        return zangiGroupChat;
    }

    public boolean isAvatar() {
        return isAvatar;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isSendSize() {
        return sendSize;
    }

    public void setAvatar(boolean avatar) {
        isAvatar = avatar;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }

    public void setSendSize(boolean sendSize) {
        this.sendSize = sendSize;
    }

    public void setZangiGroupChat(Conversation zangiGroupChat) {
        this.zangiGroupChat = zangiGroupChat;
    }
}
