package com.zalrebex.zangi.screens.sms.gallery.imageedit;

/**
 * Told the colour picked on the image editor's colour palette.
 */
public interface ColorChangeListener {
    /**
     * color is an ARGB int, set straight as the paint colour.
     */
    void setColorChange(int color);
}
