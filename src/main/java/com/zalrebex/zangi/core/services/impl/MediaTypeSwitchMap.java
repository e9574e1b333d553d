package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.utils.media.MediaFolderType;

// Ordinal lookup table used by switch statements over media folder types.
public final class MediaTypeSwitchMap {

    /**
     * Indexed by MediaFolderType ordinal and sized when the class loads. Folder types not listed
     * below stay 0 and hit the default branch of the switch.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType = new int[MediaFolderType.values()
            .length];

    static {
        // The numbers 1 to 10 follow the order of these assignments, not the order of the enum's
        // constants. If a constant named here is removed from the enum, loading this class fails
        // with NoSuchFieldError.
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MediaFolderType.image.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MediaFolderType.video.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MediaFolderType.voice.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MediaFolderType.file.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MediaFolderType.gif.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MediaFolderType.gifTemp.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MediaFolderType.thumbnail.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MediaFolderType.profileImages.ordinal()] = 8;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MediaFolderType.profileVideos.ordinal()] = 9;
        $SwitchMap$com$beint$zangi$core$utils$media$MediaFolderType[MediaFolderType.profileThumb.ordinal()] = 10;
    }
}
