/*
 * Declares the contract for reporting one TabType through getTab.
 */
package com.zalrebex.zangi.screens.sms.h0.api;

import com.zalrebex.zangi.screens.sms.h0.tabs.TabType;

public interface TabProvider {
    TabType getTab();
}
