package com.zalrebex.zangi.extended.dragview;

import android.graphics.Bitmap;

/**
 * One row of a draggable list: its picture and name, whether it is on (checked), and the sticker
 * bucket it stands for.
 */
public class DragItem {
    private final Bitmap bitmap;
    private final String name;
    /**
     * New items start on until setEnabled(false); isChecked reads this flag.
     */
    private boolean enabled = true;
    /**
     * 0 until setBucketId is called.
     */
    private long bucketId;

    public DragItem(Bitmap bitmap, String name) {
        this.bitmap = bitmap;
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getBucketId() {
        return bucketId;
    }

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }
}
