/*
 * Separate callbacks for a click and for a long click on a view at an adapter position.
 */
package com.zalrebex.zangi.callbacks;

import android.view.View;

public interface ViewPositionListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
