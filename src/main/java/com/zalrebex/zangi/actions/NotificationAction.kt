/*
 * Lists the notification actions, each given a numeric id from 0 to 10 in declaration order, from
 * doing nothing up to reference type.
 */
package com.zalrebex.zangi.actions

enum class NotificationAction(id:Int) {
    ACTION_NONE(0),
    ACTION_RESTORE_LAST_STATE(1),
    ACTION_SHOW_AVSCREEN(2),
    ACTION_SHOW_CONTSHARE_SCREEN(3),
    ACTION_SHOW_SMS(4),
    ACTION_SHOW_CHAT_SCREEN(5),
    ACTION_SHOW_HOME1_SCREEN(6),
    ACTION_SHOW_MISSED_CALL(7),
    ACTION_SHOW_VIRTUAL_NETWORK_SCREEN(8),
    ACTION_SHOW_SERVICES_SCREEN(9),
    ACTION_REFERENCE_TYPE(10);

    companion object {
        private val VALUES: Array<NotificationAction> = NotificationAction.values()
    }
}
