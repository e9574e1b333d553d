/*
 * Holds a table, filled once at class load and indexed by ScaleType ordinal, that gives
 * CENTER_CROP the number 1 and every other ScaleType 0.
 */
package com.zalrebex.zangi.screens;

import com.zalrebex.zangi.screens.SimpleImageView.SimpleImageHelper.ScaleType;

public final class ImageViewScaleSwitchMap {
    public static final int[] $SwitchMap$com$beint$zangi$screens$SimpleImageView$ImageOptions$ScaleType = new int[ScaleType.values().length];

    static {
        $SwitchMap$com$beint$zangi$screens$SimpleImageView$ImageOptions$ScaleType[ScaleType.CENTER_CROP.ordinal()] = 1;
    }
}
