package com.zalrebex.zangi.items;

/** A row that shows only a title, e.g. a server's name in the server list. */
public class TitleItem {
    /**
     * Fixed at construction, so a renamed row needs a new item.
     */
    private final String title;

    public TitleItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
