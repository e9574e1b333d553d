/*
 * Plain bean holding a batch of conversations and messages plus a count; the lists start empty
 * rather than null, but the setters replace them outright and accept whatever is passed, null
 * included.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import java.util.ArrayList;
import java.util.List;

public class JsonModel {

    private List<ConversationP2P> conversations = new ArrayList<ConversationP2P>();

    /**
     * Set on its own; nothing here keeps it equal to the size of messages.
     */
    private int messageCount;

    private List<ZangiMessageP2P> messages = new ArrayList<ZangiMessageP2P>();

    public List<ConversationP2P> getConversations() {
        return conversations;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public List<ZangiMessageP2P> getMessages() {
        return messages;
    }

    public void setConversations(List<ConversationP2P> conversations) {
        this.conversations = conversations;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setMessages(List<ZangiMessageP2P> messages) {
        this.messages = messages;
    }
}
