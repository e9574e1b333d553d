/*
 * Contract for per-conversation mute state: reads a MuteType or MuteItem by Conversation or by jid
 * string, sets or removes a mute, and loads or clears stored mutes.
 */
package com.zalrebex.zangi.core.api2;

import com.zalrebex.zangi.core.mute.MuteItem;
import com.zalrebex.zangi.core.model.sms.Conversation;

public interface ConversationMuteManager extends Startable {
    boolean isMuted(Conversation conversation);

    MuteItem.MuteType getMute(Conversation conversation);

    MuteItem.MuteType getMuteByJid(String phoneNumber);

    boolean setMute(Conversation conversation, MuteItem.MuteType muteType);

    void removeMute(Conversation item);

    void clearMutes();

    void loadMutes();

    MuteItem getMuteItem(Conversation conversation);

    MuteItem getMuteItemByJid(String phoneNumber);

}
