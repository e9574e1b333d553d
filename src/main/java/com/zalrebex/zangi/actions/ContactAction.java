/*
 * Declares nine constants as one closed set of contact action values.
 */
package com.zalrebex.zangi.actions;

public enum ContactAction {

    FREE_CALL, FREE_VIDEO_CALL, MESSAGE, CALL_OUT, CALL_BACK,
    ADD_TO_FAVORITE, CHAT_BACKGROUND, INVITE, CREATE_GROUP
}
