package com.zalrebex.zangi.items;

/** A titled on/off setting row; the switch list writes the row's state back into it. */
public class EnabledTitle {
    private final String title;
    /**
     * The only changeable field; the switch list writes the row's new state here instead of
     * replacing the item.
     */
    private boolean enabled;

    public EnabledTitle(String title, boolean enabled) {
        this.title = title;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
