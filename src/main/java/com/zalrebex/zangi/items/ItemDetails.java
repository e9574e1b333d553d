package com.zalrebex.zangi.items;

/**
 * One row of the audio file list, filled from a media store row: the shown name (date field),
 * the file's path (imagePath) and its size in bytes (text), with the remaining columns kept as
 * read.
 */
public class ItemDetails {
    /**
     * Title, subtitle, url and label can be set but have no getters in this class.
     */
    private String title;
    private String subtitle;
    private String url;
    private String imagePath;
    private String date;
    private String label;
    /**
     * Holds the size in bytes as text, not as a number, so parse it before comparing sizes.
     */
    private String text;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
