/*
 * Fills, once at class load, a table indexed by MessageType ordinal with the case numbers video 1,
 * image 2, file 3, voice 4, text 5, contact 6, sticker 7 and location 8. The order differs from
 * MessageTypeSwitchMap, so a number from one table means a different type in the other. Types not
 * listed read 0.
 */
package com.zalrebex.zangi.screens;

import com.zalrebex.zangi.core.model.sms.MessageType;

public final class MessageTypeReverseSwitchMap {
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType = new int[MessageType.values().length];

    static {
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.video.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.image.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.file.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.voice.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.text.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.contact.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.sticker.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.location.ordinal()] = 8;
    }
}
