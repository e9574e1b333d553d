/*
 * Video consumer callback whose methods all do nothing, with each int-returning one yielding 0;
 * ZangiWrapper.setVideoHandler hands an instance to native code.
 */
package com.zalrebex.zangi.core.wrapper;

public class ProxyVideoConsumerCallback {
    public void videoHandler(byte [] buffer, int size, int flag) {}
    public void videoHandler(int deviceId) {}
    public int prepare(int width, int height, int fps) {return 0;}
    public int start() {return 0;}
    public int stop() {return 0;}
    public int pause() {return 0;}
    public int consume() {return 0;}
}
