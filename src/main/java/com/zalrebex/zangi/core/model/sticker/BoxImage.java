package com.zalrebex.zangi.core.model.sticker;

/**
 * A sticker placed in a box (a row of box_images): its cell position and span, and its image. The
 * box files name the position startX/startY and the table x_position/y_position; the name read
 * from a box file becomes the image's file path.
 */
public class BoxImage {
    private int boxId;
    private int imageId;
    /**
     * The span in cells across and down; xPosition and yPosition hold the start cell.
     */
    private int xCount;
    private int yCount;
    private int xPosition;
    private int yPosition;
    private String filePath;
    private BucketImage bucketImage;

    public int getBoxId() {
        return boxId;
    }

    public void setBoxId(int boxId) {
        this.boxId = boxId;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getXCount() {
        return xCount;
    }

    public void setXCount(int xCount) {
        this.xCount = xCount;
    }

    public int getYCount() {
        return yCount;
    }

    public void setYCount(int yCount) {
        this.yCount = yCount;
    }

    public int getXPosition() {
        return xPosition;
    }

    public void setXPosition(int xPosition) {
        this.xPosition = xPosition;
    }

    public int getYPosition() {
        return yPosition;
    }

    public void setYPosition(int yPosition) {
        this.yPosition = yPosition;
    }

    /**
     * Writes the same field as setXPosition (and setStartY as setYPosition), so whichever runs
     * last wins.
     */
    public void setStartX(int startX) {
        this.xPosition = startX;
    }

    public void setStartY(int startY) {
        this.yPosition = startY;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * getName and setName share filePath with getFilePath, so a name read from a box file is the
     * path.
     */
    public String getName() {
        return filePath;
    }

    public void setName(String name) {
        this.filePath = name;
    }

    public BucketImage getBucketImage() {
        return bucketImage;
    }

    public void setBucketImage(BucketImage bucketImage) {
        this.bucketImage = bucketImage;
    }

    /**
     * Writes the same field as setBucketImage.
     */
    public void setImage(BucketImage image) {
        this.bucketImage = image;
    }
}
