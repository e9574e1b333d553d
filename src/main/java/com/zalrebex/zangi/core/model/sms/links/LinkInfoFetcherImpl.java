/*
 * Singleton entry point for link previews: each fetch request runs its own LinkInfoFetchTask on a
 * new thread. The task reads this instance's user agent and calls getCorrectBaseUrl to resolve
 * root-relative image paths.
 */
package com.zalrebex.zangi.core.model.sms.links;

import com.zalrebex.zangi.core.model.sms.links.interfaces.FetchURICallback;
import com.zalrebex.zangi.core.model.sms.links.interfaces.ILinkInfoFetcher;

public class LinkInfoFetcherImpl implements ILinkInfoFetcher {
    private static LinkInfoFetcherImpl mInstance = new LinkInfoFetcherImpl();
    /**
     * Browser-style user agent sent with the page request made by LinkInfoFetchTask.
     */
    String UserAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36";

    private LinkInfoFetcherImpl(){}

    final String getCorrectBaseUrl(String uri, String doc) {
        String tmp = uri;
        if(doc.startsWith("https://www.")) {
            if (!uri.startsWith("https://www.")) {
                if (uri.startsWith("https://")) {
                    tmp = uri.replace("https://", "https://www.");
                } else if (uri.startsWith("www.")) {
                    tmp = "https://" + uri;
                } else if (uri.startsWith("http://www.")) {
                    tmp = uri.replace("http://", "https://");
                } else if (uri.startsWith("http://")) {
                    tmp = uri.replace("http://", "https://www.");
                }
            }
        } else if (doc.startsWith("https://")){
            if (uri.startsWith("https://www.")) {
                tmp = uri.replace("https://www.", "https://");
            } else if (uri.startsWith("http://www.")) {
                tmp = uri.replace("http://www.", "https://");
            } else if (uri.startsWith("http://")) {
                tmp = uri.replace("http://", "https://");
            } else if (uri.startsWith("www.")) {
                tmp = uri.replace("www.", "https://");
            }
        } else if (doc.startsWith("http://www.")){
            if (!uri.startsWith("http://www.")) {
                if (uri.startsWith("https://www.")) {
                    tmp = uri.replace("https://www.", "http://www.");
                } else if (uri.startsWith("https://")) {
                    tmp = uri.replace("https://", "http://www.");
                } else if (uri.startsWith("http://")) {
                    tmp = uri.replace("http://", "http://www.");
                } else if (uri.startsWith("www.")) {
                    tmp = "http://" + uri;
                }
            }
        } else if (doc.startsWith("http://")){
            if (uri.startsWith("https://www.")) {
                tmp = uri.replace("https://www.", "http://");
            } else if (uri.startsWith("https://")) {
                tmp = uri.replace("https://", "http://");
            } else if (uri.startsWith("http://www.")) {
                tmp = uri.replace("http://www.", "http://");
            } else if (uri.startsWith("www.")) {
                tmp = uri.replace("www.", "http://");
            }
        }
        return tmp;
    }

    /**
     * Returns the eagerly created single instance; the private constructor keeps others from being
     * made.
     */
    public static LinkInfoFetcherImpl getInstance() {
        return mInstance;
    }

    @Override
    public void FetchWebsiteDataFunction(MessageLink uri, int size, FetchURICallback callback) {
        LinkInfoFetchTask task = new LinkInfoFetchTask(this, uri, size, callback);
        // Returns at once; each call starts a fresh unpooled thread, and results arrive only
        // through the callback on the main thread.
        new Thread(task).start();
    }
}
