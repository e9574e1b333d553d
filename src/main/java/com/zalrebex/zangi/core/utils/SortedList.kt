/*
 * Keeps an ArrayList in ascending order by inserting each new element at its sorted place.
 * Elements must implement Comparable.
 */
package com.zalrebex.zangi.core.utils

import java.util.Collections

class SortedList<T> : ArrayList<T>() {

    override val size: Int
        get() = super.size

    @Suppress("UNCHECKED_CAST")
    fun addSorted(o: T) {
        this.add(o)
        val comparable = o as Comparable<T>

        var i = size - 1
        var j: Int

        // Insertion step: the appended element moves left while it is smaller than its left
        // neighbour. An equal element stops the loop, so the new one lands after existing equals.
        // Example: [1,3,5] plus 2 swaps past 5 and 3 to give [1,2,3,5].
        while (i > 0) {
            j = i - 1

            if (comparable.compareTo(this[j]) < 0) {
                Collections.swap(this, i, j)
            } else {
                break
            }
            i--
        }
    }

    override fun removeAt(index: Int): T = super.removeAt(index)

}
