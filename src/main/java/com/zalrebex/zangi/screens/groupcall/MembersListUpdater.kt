/*
 * Copies a new member list into the adapter's backing list under a private lock and tells the
 * RecyclerView what changed. A size change refreshes everything; otherwise the refresh starts at
 * the first index where old and new items compare unequal.
 */
package com.zalrebex.zangi.screens.groupcall

import androidx.recyclerview.widget.RecyclerView

object MembersListUpdater {

    /**
     * Stops two calls from clearing and refilling the list at the same time.
     */
    private val LOCK = Object()

    fun updateMembers(list: MutableList<MemberListItem>?, newList: List<MemberListItem>, recycler: RecyclerView?) {
        synchronized(LOCK) {
            if (list == null) {
                recycler?.adapter?.notifyDataSetChanged()
            } else {
                // Find new member position and notify about changes.
                var newMemberPosition = 2
                // Only items at the same index are compared. If every overlapping pair matches,
                // the position stays 2; for example, [A,B,C] to [A,X,C] gives 1.
                loop@ for (i in newList.indices) {
                    val newMember = newList[i]
                    for (index in list.indices) {
                        val chatMember = list[index]
                        if (i == index) {
                            if (chatMember.compareTo(newMember) != 0) {
                                newMemberPosition = i
                                break@loop
                            }
                        }
                    }
                }
                val sizeChanged = list.size != newList.size
                list.clear()
                list.addAll(newList)
                if (sizeChanged) {
                    recycler?.adapter?.notifyDataSetChanged()
                } else {
                    recycler?.adapter?.notifyItemRangeChanged(newMemberPosition, newList.size)
                }
            }
        }
    }

}
