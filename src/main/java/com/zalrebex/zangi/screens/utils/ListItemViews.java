/*
 * Plain holder for the name, number and avatar views of a list row, filled and read by callers.
 */
package com.zalrebex.zangi.screens.utils;

import android.widget.ImageView;
import android.widget.TextView;

public class ListItemViews {
    public TextView nameView;
    public TextView numberView;
    public ImageView avatarView;
}
