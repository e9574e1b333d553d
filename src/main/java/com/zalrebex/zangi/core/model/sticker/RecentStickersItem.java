package com.zalrebex.zangi.core.model.sticker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;

/**
 * A recently sent sticker, kept (as JSON, keyed by file name) in the profile's preferences: its
 * file, its size in grid cells, how often and when it was last used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecentStickersItem {
    private String fileName;
    private File imageFile;
    private int xCount;
    private int yCount;
    private int count;
    private long lastUsedTime;
    private boolean isMarketSticker;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * With the lowercase x, Jackson names the property xCount; getXCount would make it xcount, and
     * stored items would lose their size.
     */
    public int getxCount() {
        return xCount;
    }

    public void setxCount(int xCount) {
        this.xCount = xCount;
    }

    public int getyCount() {
        return yCount;
    }

    public void setyCount(int yCount) {
        this.yCount = yCount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    /**
     * getIsMarketSticker and setIsMarketSticker make the JSON key isMarketSticker.
     */
    public boolean getIsMarketSticker() {
        return isMarketSticker;
    }

    public void setIsMarketSticker(boolean isMarketSticker) {
        this.isMarketSticker = isMarketSticker;
    }
}
