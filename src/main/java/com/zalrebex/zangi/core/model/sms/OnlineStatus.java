package com.zalrebex.zangi.core.model.sms;

/**
 * The user's choice to show their online status, sent to the server as JSON.
 */
public class OnlineStatus {
    /**
     * There is no setter, so the value is fixed when the object is built.
     */
    private boolean showOnlineStatus;

    public OnlineStatus(boolean showOnlineStatus) {
        this.showOnlineStatus = showOnlineStatus;
    }

    public boolean isShowOnlineStatus() {
        return showOnlineStatus;
    }
}
