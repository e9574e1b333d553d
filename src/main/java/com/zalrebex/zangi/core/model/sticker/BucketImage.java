package com.zalrebex.zangi.core.model.sticker;

/**
 * One sticker image of a bucket (a row of bucket_images): its file path and the group it was read
 * in.
 */
public class BucketImage {
    private int id;
    private int bucketId;
    private String title;
    /**
     * The image file's location; a BoxImage reaches this object through its bucketImage.
     */
    private String path;
    /**
     * The group number set when the image was read.
     */
    private int group;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }
}
