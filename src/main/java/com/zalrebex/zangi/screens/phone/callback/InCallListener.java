/*
 * Callback interface whose single method receives a boolean in-call flag.
 */
package com.zalrebex.zangi.screens.phone.callback;

public interface InCallListener {

    void processInCall(boolean isInCall);

}
