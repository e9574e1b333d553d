/*
 * Maps an integer code to an admin state: 0 gives NONE and any other value gives ALL_ADMIN.
 */
package com.zalrebex.zangi.core.model.sms

enum class AdminState(value: Int) {
    NONE(0),
    ALL_ADMIN(1);

    companion object {

        fun valueOf(value: Int): AdminState {
            return when (value) {
                0 -> AdminState.NONE
                else -> ALL_ADMIN
            }
        }
    }
}
