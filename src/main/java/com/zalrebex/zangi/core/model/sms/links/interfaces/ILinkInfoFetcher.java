package com.zalrebex.zangi.core.model.sms.links.interfaces;

import com.zalrebex.zangi.core.model.sms.links.MessageLink;

/**
 * Fetches the title, description and image of a link in a message.
 */
public interface ILinkInfoFetcher {
    /**
     * Implicitly public static final, so every implementation can use it as its log tag.
     */
    String TAG = "LinkInfoFetcher";

    void FetchWebsiteDataFunction(MessageLink uri, int size, FetchURICallback callback);
}
