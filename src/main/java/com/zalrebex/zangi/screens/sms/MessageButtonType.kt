package com.zalrebex.zangi.screens.sms

/**
 * Each button carries a fixed integer code read through getCode or value.
 */
enum class MessageButtonType(val value: Int) {
    UNMUTE_MESSAGE_BUTTON(1),
    MUTE_MESSAGE_BUTTON(2),
    UNPIN_MESSAGE_BUTTON(3),
    PIN_MESSAGE_BUTTON(4),
    DELETE_MESSAGE_BUTTON(5),
    MENU_MESSAGE_BUTTON(6);

    fun getCode() = value
}
