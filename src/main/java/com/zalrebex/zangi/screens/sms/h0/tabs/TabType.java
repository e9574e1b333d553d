/*
 * Enumerates the tab kinds that TabProvider implementations report through getTab.
 */
package com.zalrebex.zangi.screens.sms.h0.tabs;

public enum TabType {
    EMOJI,
    GIF,
    RECENT,
    BUCKET,
    MARKET,
    SETTINGS,
    DELETE
}
