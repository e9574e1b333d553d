/*
 * Callback receiving a View, a named action string and the item position.
 */
package com.zalrebex.zangi.callbacks;

import android.view.View;

public interface ViewActionListener {
    void onItemAction(View viewId, String action, int position);
}
