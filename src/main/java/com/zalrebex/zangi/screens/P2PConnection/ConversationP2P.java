package com.zalrebex.zangi.screens.P2PConnection;

import java.io.Serializable;

/**
 * Serializable conversation record of a P2P transfer, kept in JsonModel beside its messages.
 */
public class ConversationP2P implements Serializable {
}
