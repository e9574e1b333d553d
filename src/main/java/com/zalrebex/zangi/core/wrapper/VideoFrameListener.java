package com.zalrebex.zangi.core.wrapper;

/**
 * Empty type used as the listener argument of VideoSender.setFrameListener.
 */
public class VideoFrameListener {
}
