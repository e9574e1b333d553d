/*
 * Callback interface whose single method receives a boolean open-chat flag.
 */
package com.zalrebex.zangi.screens.phone.callback;

public interface OpenChatListener {

    void setOpenChat(boolean isOpenChat);

}
