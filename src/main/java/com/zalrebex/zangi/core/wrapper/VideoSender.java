/*
 * Pushes raw video frames to the native engine with their size and frame rate, narrowing the long
 * rotation to int by cast.
 */
package com.zalrebex.zangi.core.wrapper;

public class VideoSender extends NativeResource {
    public final int sendVideo(byte[] buffer, long rotation, int width, int height, int fps) {
        return ZangiWrapper.sendVideo(buffer, (int)rotation, width, height, fps);
    }

    public void setFrameListener(VideoFrameListener listener) {
        
    }
}
