/*
 * Holds two int tables, indexed by MessageType ordinal, that give case numbers to text and media
 * message kinds for two separate switch statements.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.sms.MessageType;

// Ordinal lookup tables used by switch statements over message types.
public final class MessageTypeSwitchMap {

    /**
     * text gets 1, and voice, video, image and file get 2 to 5. Every other kind reads 0 and falls
     * to the default branch.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType = new int[MessageType.values()
            .length];

    /**
     * Leaves out text, so text reads 0 here and the media kinds shift down by one; for example,
     * voice is 2 above but 1 here.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType$;

    static {
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.text.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.voice.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.video.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.image.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.file.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$ = new int[MessageType.values().length];
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.voice.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.video.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.image.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.file.ordinal()] = 4;
    }
}
