/*
 * Callback contract for reporting the soft keyboard's height together with the screen orientation.
 */
package com.zalrebex.zangi.keypad;

public interface KeypadHeightListener {
    void onKeypadHeightChanged(int height, int orientation);
}
