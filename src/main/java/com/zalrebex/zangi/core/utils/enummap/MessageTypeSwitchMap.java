/*
 * Builds one table, indexed by MessageType ordinal, that gives the media kinds image, thumb_image,
 * video, thumb_video, file and voice the numbers 1 to 6.
 */
package com.zalrebex.zangi.core.utils.enummap;

import com.zalrebex.zangi.core.model.sms.MessageType;

public final class MessageTypeSwitchMap {

    // Maps MessageType ordinals to switch case indexes.
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType = new int[MessageType.values().length];

    static {
        // Every other MessageType keeps the default 0. Ordinals are read when this class loads, so
        // the table follows the current enum order.
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.image.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.thumb_image.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.video.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.thumb_video.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.file.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.voice.ordinal()] = 6;
    }
}
