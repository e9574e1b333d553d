/*
 * NativeResource subtype that exposes a setCallback hook taking a ProxyVideoConsumerCallback.
 */
package com.zalrebex.zangi.core.wrapper;

public class VideoConsumer extends NativeResource {
    public void setCallback( ProxyVideoConsumerCallback callback) {
    }
}
