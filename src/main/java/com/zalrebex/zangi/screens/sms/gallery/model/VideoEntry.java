package com.zalrebex.zangi.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.utils.Typed;

/**
 * A video of the device's media store as the gallery lists and selects it; parcelled inside the
 * video albums.
 */
public class VideoEntry implements Typed, Parcelable {
    public static final Creator<VideoEntry> CREATOR = new Creator<VideoEntry>() {
        public VideoEntry createFromParcel(Parcel parcel) {
            return new VideoEntry(parcel);
        }

        public VideoEntry[] newArray(int size) {
            return new VideoEntry[size];
        }
    };
    public int bucketId;
    public int videoId;
    public long dateTaken;
    public String path;
    public String editedPath;
    /**
     * -1 until it is set; it is parcelled as a long.
     */
    public long changedFildId = -1;
    private String description = "";
    private boolean fileExist = true;

    public VideoEntry() {
    }

    public VideoEntry(int bucketId, int videoId, long dateTaken, String path) {
        this.bucketId = bucketId;
        this.videoId = videoId;
        this.dateTaken = dateTaken;
        this.path = path;
    }

    /**
     * Reads the fields in exactly writeToParcel's order and types; a new field must go at the same
     * place in both.
     */
    protected VideoEntry(Parcel parcel) {
        bucketId = parcel.readInt();
        videoId = parcel.readInt();
        dateTaken = parcel.readLong();
        path = parcel.readString();
        editedPath = parcel.readString();
        changedFildId = parcel.readLong();
        // Comes back null if null was written; the "" default applies only to entries built by a
        // constructor.
        description = parcel.readString();
        // The flag travels as an int: 1 for true, 0 for false.
        fileExist = parcel.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(bucketId);
        parcel.writeInt(videoId);
        parcel.writeLong(dateTaken);
        parcel.writeString(path);
        parcel.writeString(editedPath);
        parcel.writeLong(changedFildId);
        parcel.writeString(description);
        parcel.writeInt(fileExist ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public GalleryObjectType getType() {
        return GalleryObjectType.VIDEO_ENTRY;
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
