/*
 * Callback interface with two methods, each receiving a guid string.
 */
package com.zalrebex.zangi.screens.phone.callback;

public interface VideoCallListener {

    void processVideoCall(String guid);

    void processVideoCallConnection(String guid);

}
