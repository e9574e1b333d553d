package com.zalrebex.zangi.core.model.sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * A box of a sticker bucket (a row of bucket_box) and the images laid out in it.
 */
public class BucketBox {
    private int id;
    private int bucketId;
    private int rowCount;
    private int columnCount;
    /**
     * Starts as an empty list; both setters store the given list itself rather than a copy.
     */
    private List<BoxImage> boxImages = new ArrayList<>();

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

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public List<BoxImage> getBoxImages() {
        return boxImages;
    }

    public void setBoxImages(List<BoxImage> boxImages) {
        this.boxImages = boxImages;
    }

    /**
     * An alias of setBoxImages, so later changes to the caller's list show here.
     */
    public void setImages(List<BoxImage> images) {
        this.boxImages = images;
    }
}
