/*
 * Holds one link found in a message together with its fetched preview data and fetch status. It is
 * built either from a database row or from a message id and URI. The status starts as
 * NEED_TO_GET_INFO, and LinkInfoFetchTask updates status, title and description in place.
 */
package com.zalrebex.zangi.core.model.sms.links;

import android.database.Cursor;

import com.zalrebex.zangi.core.model.sms.links.enums.MessageLinkStatus;

public class MessageLink {
    private long mId;
    private String mMsgId;
    private String mUri;
    /**
     * Default until a fetch or a stored value changes it.
     */
    private MessageLinkStatus mURIStatus = MessageLinkStatus.NEED_TO_GET_INFO;
    private String mTitle;
    private String mDescription;
    /**
     * Base name of the saved preview; LinkInfoFetchTask appends ".jpg".
     */
    private String mImageName;
    private String conversationJid;

    /**
     * Expects the cursor positioned on a row holding the table_links_* columns; the row id is not
     * read, so mId stays 0 until setId is called.
     */
    public MessageLink(Cursor cur) {
        int indexTableLinksMsgId = cur.getColumnIndex("table_links_msg_id");
        int indexTableLinksConvJid = cur.getColumnIndex("table_links_conv_jid");
        int indexTableLinksUri = cur.getColumnIndex("table_links_uri");
        int indexTableLinksUriStatus = cur.getColumnIndex("table_links_uri_status");
        int indexTableLinksTitle = cur.getColumnIndex("table_links_title");
        int indexTableLinksDescription = cur.getColumnIndex("table_links_description");
        int indexTableLinksImageName = cur.getColumnIndex("table_links_image_name");

        setMsgId(cur.getString(indexTableLinksMsgId));
        setConversationJid(cur.getString(indexTableLinksConvJid));
        setUri(cur.getString(indexTableLinksUri));
        setURIStatusInt(cur.getInt(indexTableLinksUriStatus));
        setTitle(cur.getString(indexTableLinksTitle));
        setDescription(cur.getString(indexTableLinksDescription));
        setImageName(cur.getString(indexTableLinksImageName));
    }
    /**
     * A link built this way has no conversation, title, description or image name until they are
     * set.
     */
    public MessageLink(String messageId, String uri) {
        mMsgId = messageId;
        mUri = uri;
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getId() {
        return mId;
    }

    public String getImageName() {
        return mImageName;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public String getTitle() {
        return mTitle;
    }

    public MessageLinkStatus getURIStatus() {
        return mURIStatus;
    }

    public String getUri() {
        return mUri;
    }

    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setImageName(String imageName) {
        mImageName = imageName;
    }

    public void setMsgId(String msgId) {
        mMsgId = msgId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setURIStatus(MessageLinkStatus URIStatus) {
        mURIStatus = URIStatus;
    }

    /**
     * Maps a stored integer onto the status whose getIndex matches; with no match the current
     * status is kept, which is NEED_TO_GET_INFO for a new object.
     */
    public void setURIStatusInt(int URIStatusInt) {
        for (MessageLinkStatus messageLinkStatus : MessageLinkStatus.values()) {
            if(URIStatusInt == messageLinkStatus.getIndex()) {
                this.mURIStatus = messageLinkStatus;
                break;
            }
        }
    }

    public void setUri(String uri) {
        mUri = uri;
    }
}
