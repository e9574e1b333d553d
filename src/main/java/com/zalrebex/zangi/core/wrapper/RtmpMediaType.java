/*
 * Lists the RTMP media kinds, each carrying a media name string for audio, video, both or none.
 */
package com.zalrebex.zangi.core.wrapper;

public enum RtmpMediaType {
    rtmp_media_none(""),
    rtmp_media_audio("audio"),
    rtmp_media_video("video"),
    rtmp_media_audiovideo("audiovideo");

    private final String mediaName;

    RtmpMediaType(String mediaName) {
        this.mediaName = mediaName;
    }
}
