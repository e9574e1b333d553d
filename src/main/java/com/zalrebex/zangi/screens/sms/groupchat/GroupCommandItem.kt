/*
 * Holds one group command entry: its text, description, command and highlighted and enabled flags.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.managers.GroupCommand

class GroupCommandItem(
    val text: String,
    var description: String,
    isSetting: Boolean,
    val command: GroupCommand,
    var isHighlighted: Boolean = false,
    var isEnabled: Boolean = true,
)
