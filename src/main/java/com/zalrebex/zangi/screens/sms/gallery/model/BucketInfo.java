package com.zalrebex.zangi.screens.sms.gallery.model;

/**
 * A request to load an image file scaled to a size: the loaders take it as their key.
 */
public class BucketInfo {
    private final String path;
    private final int width;
    private final int height;

    public BucketInfo(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // Example: path /a.jpg at 200x100 gives "/a.jpg_200x100", so two sizes of one file make
        // different strings.
        return path + "_" + width + "x" + height;
    }
}
