package com.zalrebex.zangi.callbacks;

/**
 * Activity whose toolbar a screen switches between the regular toolbar and the selection
 * toolbar.
 */
public interface ToolbarVisibilityListener {
    /** Restores the regular toolbar. */
    void setVisibilityToolbar();

    /** Shows the selection toolbar in place of the regular one. */
    default void showSelectionToolbar() {
    }
}
