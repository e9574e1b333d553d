package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.utils.enummap.MessageContentType;

// Ordinal lookup table used by switch statements over media folder types.
public final class MediaTypeSwitchMap {

    /**
     * Indexed by MessageContentType ordinal and sized when the class loads. Folder types not listed
     * below stay 0 and hit the default branch of the switch.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType = new int[MessageContentType.values()
            .length];

    static {
        // The numbers 1 to 10 follow the order of these assignments, not the order of the enum's
        // constants. If a constant named here is removed from the enum, loading this class fails
        // with NoSuchFieldError.
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MessageContentType.image.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MessageContentType.video.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MessageContentType.voice.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MessageContentType.file.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MessageContentType.gif.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MessageContentType.gifTemp.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MessageContentType.thumbnail.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MessageContentType.profileImages.ordinal()] = 8;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MessageContentType.profileVideos.ordinal()] = 9;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MessageContentType.profileThumb.ordinal()] = 10;
    }
}
