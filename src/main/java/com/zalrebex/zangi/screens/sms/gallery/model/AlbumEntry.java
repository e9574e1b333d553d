package com.zalrebex.zangi.screens.sms.gallery.model;

import java.util.ArrayList;

/**
 * A photo album of the media store: its bucket, the photo shown as its cover and its photos.
 */
public class AlbumEntry {
    public int bucketId;
    public String bucketName;
    public PhotoEntry coverPhoto;
    /**
     * Starts empty; addPhoto appends in call order and does not skip duplicates.
     */
    public ArrayList<PhotoEntry> photos = new ArrayList<>();

    public AlbumEntry(int bucketId, String bucketName, PhotoEntry coverPhoto) {
        // The cover photo is not added to photos here.
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.coverPhoto = coverPhoto;
    }

    public void addPhoto(PhotoEntry photoEntry) {
        photos.add(photoEntry);
    }
}
