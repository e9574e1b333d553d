/*
 * Holds a phone number with its type and internal flag. equals and hashCode both use all three
 * fields, so two items that differ only in the flag are distinct. Because number and type are
 * mutable, changing either one on an item already stored in a hash set, or used as a map key,
 * changes its hash.
 */
package com.zalrebex.zangi.core.utils

class AddContactNumbersItem(var number: String, var type: String, private val isInternalNumber: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AddContactNumbersItem) return false
        if (number != other.number) return false
        if (type != other.type) return false
        return isInternalNumber == other.isInternalNumber
    }

    override fun hashCode(): Int {
        var result = number.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + if (isInternalNumber) 1 else 0
        return result
    }

    override fun toString(): String {
        return "AddContactNumbersItem(number=$number, type=$type, isInternalNumber=$isInternalNumber)"
    }
}
