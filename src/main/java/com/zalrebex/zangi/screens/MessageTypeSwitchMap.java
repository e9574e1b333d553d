/*
 * Fills, once at class load, a table indexed by MessageType ordinal with the case numbers text 1,
 * image 2, video 3, contact 4, location 5, file 6, voice 7 and sticker 8. Any MessageType not
 * listed reads 0. Code that branches on these numbers must follow this table's numbering, not
 * MessageTypeReverseSwitchMap's.
 */
package com.zalrebex.zangi.screens;

import com.zalrebex.zangi.core.model.sms.MessageType;

public final class MessageTypeSwitchMap {
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType = new int[MessageType.values().length];

    static {
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.text.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.image.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.video.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.contact.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.location.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.file.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.voice.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.sticker.ordinal()] = 8;
    }
}
