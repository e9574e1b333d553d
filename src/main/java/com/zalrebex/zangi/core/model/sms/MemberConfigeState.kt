/*
 * Maps an integer code to a member setting state: 0 gives ONLY_ADMINS and any other value gives
 * ALL_MEMBERS.
 */
package com.zalrebex.zangi.core.model.sms

enum class MemberConfigeState(value: Int) {
    ONLY_ADMINS(0),
    ALL_MEMBERS(1);

    companion object {
        fun valueOf(value: Int): MemberConfigeState {
            return when (value) {
                0 -> MemberConfigeState.ONLY_ADMINS
                else -> {
                    ALL_MEMBERS
                }
            }
        }
    }

}
