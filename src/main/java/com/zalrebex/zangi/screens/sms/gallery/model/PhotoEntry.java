package com.zalrebex.zangi.screens.sms.gallery.model;

import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.utils.Typed;

/**
 * A photo of the device's media store as the gallery lists and selects it: its store id, file,
 * the edited copy once the image editor saved one, and the caption typed for it.
 */
public class PhotoEntry implements Typed {
    public int bucketId;
    public int imageId;
    public long dateTaken;
    public String path;
    /**
     * Null until the editor saves a copy.
     */
    public String editedPath;
    public int orientation;
    /**
     * -1 until it is set.
     */
    public long changedFildId = -1;
    /**
     * Empty rather than null until a caption is typed.
     */
    private String description = "";
    /**
     * Counted as present until setFileExist says otherwise.
     */
    private boolean fileExist = true;

    public PhotoEntry() {
    }

    public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation) {
        this.bucketId = bucketId;
        this.imageId = imageId;
        this.dateTaken = dateTaken;
        this.path = path;
        this.orientation = orientation;
    }

    @Override
    public GalleryObjectType getType() {
        return GalleryObjectType.PHOTO_ENTRY;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isFileExist() {
        return fileExist;
    }

    public void setFileExist(boolean fileExist) {
        this.fileExist = fileExist;
    }
}
