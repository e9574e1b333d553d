package com.zalrebex.zangi.items;

/**
 * A text paired with a number; the quick-chat smileys keep their drawable resource id as the
 * number and their code (e.g. "(LIKE)") as the text.
 */
public class CountedText {
    private String text;
    /**
     * Defaults to 0 until set; for a smiley it holds a drawable resource id, not a tally.
     */
    private int count;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
