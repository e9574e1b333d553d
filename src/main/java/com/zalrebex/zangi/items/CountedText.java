package com.zalrebex.zangi.items;

/**
 * A text paired with an int: for smileys the text is the typed code and count the drawable
 * resource id drawn in its place.
 */
public class CountedText {
    private int count;
    private String text;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
