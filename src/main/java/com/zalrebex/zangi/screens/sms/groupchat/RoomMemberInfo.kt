/*
 * Holds one room member's display data plus the checked, loading and enabled flags of its row, and
 * orders members for the list. Each is-prefixed property delegates to the matching plain flag, so
 * both names read and write the same storage. Ordering reads the current username on every
 * comparison. Equality and hashing cover every field, including the mutable flags.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.utils.UserProfileHelper

class RoomMemberInfo(
    private val source: Any,
    val role: MemberRole,
    val number: String,
    val name: CharSequence,
    val type: String,
    var checked: Boolean,
    var loading: Boolean,
    var enabled: Boolean
    ) : Comparable<RoomMemberInfo> {

    /**
     * Kotlin names the setter of an is-prefixed property setChecked, which would clash on the JVM
     * with the setter of checked, so the JvmName annotations rename them.
     */
    @set:JvmName("setIsChecked")
    var isChecked: Boolean by this::checked
    @set:JvmName("setIsLoading")
    var isLoading: Boolean by this::loading
    @set:JvmName("setIsEnabled")
    var isEnabled: Boolean by this::enabled

    // Empty number first, then the current user, the owner, by role and finally by name.
    override fun compareTo(other: RoomMemberInfo): Int {
        // The checks run in priority order and the first match decides. For example, an owner with
        // an empty number sorts first because of its number, not its role.
        if (number == "") return -1
        if (other.number == "") return 1
        if (number == UserProfileHelper.getUsername()) return -1
        if (other.number == UserProfileHelper.getUsername()) return 1
        if (role == MemberRole.OWNER) return -1
        if (other.role == MemberRole.OWNER) return 1
        // Roles that are neither empty-numbered, current-user nor owner compare by MemberRole's
        // own ordering.
        if (role < other.role) return -1
        if (role > other.role) return 1
        // Ties fall back to a case-sensitive comparison of the names as strings.
        return name.toString().compareTo(other.name.toString())
    }

    /**
     * Because the flags take part, toggling checked makes an item unequal to its earlier state and
     * changes its hash, so an item inside a hash-based set must not be mutated.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is RoomMemberInfo) return false

        if (source != other.source) return false
        if (role != other.role) return false
        if (number != other.number) return false
        if (name != other.name) return false
        if (type != other.type) return false
        if (checked != other.checked) return false
        if (loading != other.loading) return false
        return enabled == other.enabled
    }

    override fun hashCode(): Int {
        var result = source.hashCode()
        result = 31 * result + role.hashCode()
        result = 31 * result + number.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + (if (checked) 1 else 0)
        result = 31 * result + (if (loading) 1 else 0)
        result = 31 * result + (if (enabled) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "RoomMembersItemInfo(" +
                "source=$source, " +
                "role=$role, " +
                "number=$number, " +
                "name=$name, " +
                "type=$type, " +
                "isChecked=$checked, " +
                "isLoading=$loading, " +
                "isEnabled=$enabled" +
                ")"
    }
}
