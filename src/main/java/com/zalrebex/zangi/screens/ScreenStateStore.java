/*
 * Records which screen comes next, the time, and a flag.
 */
package com.zalrebex.zangi.screens;

public interface ScreenStateStore {
    void saveState(int nextScreen, long time, boolean able);
}
