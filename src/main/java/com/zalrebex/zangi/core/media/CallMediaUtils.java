/*
 * Lists the kinds of media a session can carry; isMediaCall is true only for Audio, Video and
 * AudioVideo.
 */
package com.zalrebex.zangi.core.media;

import java.io.Serializable;

public enum CallMediaUtils  implements Serializable {
    None,
    Audio,
    Video,
    AudioVideo,
    SMS,
    Chat,
    FileTransfer;
    public static boolean isMediaCall(CallMediaUtils callMediaUtils) {
        return callMediaUtils == Audio ||  callMediaUtils == AudioVideo || callMediaUtils == Video;
    }


}
