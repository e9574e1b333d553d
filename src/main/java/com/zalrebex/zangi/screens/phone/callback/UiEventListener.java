/*
 * Callback for UI events; UnavailableCallScreen implements it to switch its displayed state.
 */
package com.zalrebex.zangi.screens.phone.callback;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

public interface UiEventListener {

    void processUIEvent(ZangiUIEventArgs event);

}
