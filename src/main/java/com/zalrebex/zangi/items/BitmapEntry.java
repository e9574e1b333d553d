package com.zalrebex.zangi.items;

import android.graphics.Bitmap;

/**
 * One grid cell: a picture, its title and a count that the grid uses as the cell's background
 * resource.
 */
public class BitmapEntry {
    private final Bitmap bitmap;
    private final String title;
    /**
     * Fixed at construction, like the picture and title; the grid reads it as a resource id, not
     * as a quantity.
     */
    private final int count;

    public BitmapEntry(Bitmap bitmap, String title, int count) {
        this.bitmap = bitmap;
        this.title = title;
        this.count = count;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }
}
