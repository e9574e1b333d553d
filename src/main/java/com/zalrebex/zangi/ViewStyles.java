package com.zalrebex.zangi;

/**
 * Attribute sets read by the app's own views. BoundedView: index 0 is the height a
 * BoundedLinearLayout grows to at most (android:maxHeight in its layout).
 */
public final class ViewStyles {
    /**
     * Index 0 of the obtained attributes is maxHeight, so keep this order.
     */
    public static final int[] BoundedView = {android.R.attr.maxHeight};

    private ViewStyles() {
    }
}
