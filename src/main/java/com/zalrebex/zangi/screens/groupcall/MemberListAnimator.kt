/*
 * Sets animation types on group call members and sends RecyclerView adapter notifications after
 * the member list changes from an old list to a new one. A caller stores both lists, the view and
 * an index with setState, then calls animateListChange or animateSmallListChange, which read that
 * shared state under one lock. animateSmallListChange handles a removal at the stored index when
 * the old list has two to four members. animateListChange handles equal sizes and growth to two to
 * four members, and otherwise refreshes the whole adapter. setState must run before either animate
 * method, since both dereference the stored list references with !!.
 */
package com.zalrebex.zangi.screens.groupcall

import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.model.sms.ChatMember
import java.lang.ref.WeakReference

/**
 * A single shared instance, so every caller sees the state from the most recent setState call.
 */
object MemberListAnimator{

    /**
     * Held by both animate methods for their whole run.
     */
    private val lock = Any()
    private var oldListRef: WeakReference<List<ChatMember>>? = null
    private var newListRef: WeakReference<List<ChatMember>>? = null
    private var recyclerRef: WeakReference<RecyclerView>? = null

    /**
     * Read only by animateSmallListChange, which passes it to notifyItemRemoved and updates its
     * neighbours.
     */
    private var position = 0

    // Lists and view are held weakly so they can be collected while an animation is pending.
    fun setState(
        oldList: List<ChatMember>,
        newList: List<ChatMember>, view: RecyclerView?,position:Int
    ) {
        oldListRef = WeakReference(oldList)
        newListRef = WeakReference(newList)
        // A null view gives a reference to null, so every adapter call below is skipped.
        recyclerRef = WeakReference(view)
        this.position = position
    }

    /**
     * Chooses animations by the old list's size and the stored position; a collected old list
     * gives a null size, and like any size other than 2, 3 or 4 it does nothing.
     */
    fun animateSmallListChange() {
        synchronized<Unit>(lock) {
            when (oldListRef!!.get()?.size) {
                2 -> {
                    newListRef!!.get()?.get(0)?.animType = ChatMember.AnimationType.TOP_ANIMATION
                    // The member at index 0 of the new list gets TOP and is rebound.
                    recyclerRef?.get()?.adapter?.notifyItemChanged(0)
                }
                3 -> {
                    when (position) {
                        0 -> {
                            // Removal is notified first, so item 0 is rebound after the adapter
                            // has shifted.
                            recyclerRef?.get()?.adapter?.notifyItemRemoved(position)
                            newListRef!!.get()?.get(0)?.animType = ChatMember.AnimationType.LEFT_ANIMATION
                            recyclerRef?.get()?.adapter?.notifyItemChanged(0)
                        }
                        1 -> { }
                        2 -> {
                            // These !! calls throw NullPointerException if the new list was
                            // collected, and indexing needs at least two new members.
                            newListRef!!.get()!![0].animType = ChatMember.AnimationType.LEFT_ANIMATION
                            newListRef!!.get()!![1].animType = ChatMember.AnimationType.RIGHT_ANIMATION
                            recyclerRef?.get()?.adapter?.notifyItemRemoved(position)
                            recyclerRef?.get()?.adapter?.notifyItemChanged(0)
                            recyclerRef?.get()?.adapter?.notifyItemChanged(1)
                        }
                    }
                }
                4 -> {
                    when (position) {
                        0 -> {
                            // No removal is notified in this branch; only indexes 0 and 2 are
                            // rebound.
                            newListRef!!.get()?.get(position)?.animType = ChatMember.AnimationType.BOTTOM_ANIMATION
                            // Example: old [A,B,C,D], new [B,C,D]: new[2] is D, old[2] is C and
                            // old[3] is D, so the second test matches and D gets LEFT; had new[2]
                            // been C it would get RIGHT.
                            if (newListRef!!.get()?.get(position + 2)?.memberJid == oldListRef!!.get()?.get(
                                    position + 2
                                )?.memberJid
                            ) {
                                newListRef!!.get()?.get(position + 2)?.animType = ChatMember.AnimationType.RIGHT_ANIMATION
                            } else if (newListRef!!.get()?.get(position + 2)?.memberJid == oldListRef!!.get()?.get(
                                    position + 3
                                )?.memberJid
                            ) {
                                newListRef!!.get()?.get(position + 2)?.animType = ChatMember.AnimationType.LEFT_ANIMATION
                            }
                            recyclerRef?.get()?.adapter?.notifyItemChanged(position)
                            recyclerRef?.get()?.adapter?.notifyItemChanged(position + 2)
                        }
                        2 -> {
                           // The layout manager is read before the removal; getChildAt indexes
                           // attached child views, not adapter positions.
                           val manager = recyclerRef?.get()?.layoutManager
                            recyclerRef?.get()?.adapter?.notifyItemRemoved(position)
                            // Runs only when getChildAt(position) returns non-null.
                            manager?.getChildAt(position)?.let {
                                newListRef!!.get()?.get(position)?.animType = ChatMember.AnimationType.LEFT_ANIMATION
                                recyclerRef?.get()?.adapter?.notifyItemChanged(position)
                            }

                        }
                        3 -> {
                            val manager = recyclerRef?.get()?.layoutManager
                            // Runs only when getChildAt(position - 1) returns non-null; that item is the
                            // one animated.
                            manager?.getChildAt(position - 1)?.let {
                                newListRef!!.get()?.get(position - 1)?.animType = ChatMember.AnimationType.RIGHT_ANIMATION
                                recyclerRef?.get()?.adapter?.notifyItemRemoved(position)
                                recyclerRef?.get()?.adapter?.notifyItemChanged(position - 1)
                            }

                        }
                        1 -> { }
                    }
                }
            }
        }
    }


    /**
     * Returns with no change if either list was collected.
     */
    fun  animateListChange() {
        synchronized<Unit>(lock) {
            if (oldListRef!!.get() == null || newListRef!!.get() == null) {
                return
            }

            if (oldListRef!!.get()?.size == newListRef!!.get()?.size) {
                // Positions of members that are not in the old list
                val positionString = ArrayList<Int>()
                // Counts new members that also appear in the old list.
                var count = 0
                for (i in 0 until newListRef!!.get()!!.size) {
                    val item = newListRef!!.get()!![i]
                    for (j in 0 until oldListRef!!.get()!!.size) {
                        if (oldListRef!!.get()!![j].memberJid == item.memberJid) {
                            count++
                            break
                        } else if (j == oldListRef!!.get()!!.size - 1) {
                            // Reached only when the last old entry also failed to match, so no old
                            // entry matched; old [A,B,C] and new [A,B,D] record index 2 and leave
                            // count at 2.
                            positionString.add(i)
                        }
                    }
                }

                // Every new member was already present, so nothing is notified; two empty lists
                // also return here, with count 0 equal to size 0.
                if (count == newListRef!!.get()!!.size) {
                    return
                }

                if (positionString.isNotEmpty()) {
                    for (position in positionString) {
                        // Each new member slides in from the right and is rebound at its own
                        // index.
                        newListRef!!.get()?.get(position)?.animType = ChatMember.AnimationType.RIGHT_ANIMATION
                        recyclerRef?.get()?.adapter?.notifyItemChanged(position)
                    }
                }

            } else {
                if (newListRef!!.get()!!.size > oldListRef!!.get()!!.size) {
                    // Growth from an empty list, or to five or more members, skips this block and
                    // falls through to the full refresh.
                    if (oldListRef!!.get()!!.size != 0 && newListRef!!.get()!!.size in 2..4) {
                        for (i in 0 until newListRef!!.get()!!.size) {
                            val item = newListRef!!.get()!![i]
                            var isNew = true
                            // Linear scan by memberJid; the new size is at most four here.
                            for (j in 0 until oldListRef!!.get()!!.size) {
                                if (oldListRef!!.get()!![j].memberJid == item.memberJid) {
                                    isNew = false
                                    break
                                }
                            }

                            if (isNew) {
                                // The animation depends on the new size and the new member's
                                // index. Index 1 at sizes 3 and 4 sets nothing.
                                when (newListRef!!.get()!!.size) {
                                    2 -> {
                                        // Index 1 is used whatever i the new member has; index 1
                                        // is inserted and index 0 rebound.
                                        newListRef!!.get()!![1].animType = ChatMember.AnimationType.BOTTOM_ANIMATION
                                        recyclerRef?.get()?.adapter?.notifyItemInserted(1)
                                        recyclerRef?.get()?.adapter?.notifyItemChanged(0)
                                    }
                                    3 -> {
                                        when (i) {
                                            0 -> {
                                                newListRef!!.get()!![0].animType = ChatMember.AnimationType.RIGHT_ANIMATION
                                                // After the insert at 0, the member shifted to index
                                                // 1 is rebound.
                                                recyclerRef?.get()?.adapter?.notifyItemInserted(0)
                                                recyclerRef?.get()?.adapter?.notifyItemChanged(1)
                                            }
                                            2 -> {
                                                newListRef!!.get()!![2].animType = ChatMember.AnimationType.LEFT_ANIMATION
                                                // Example: old [A,B], new [A,B,C]: C is new at i 2,
                                                // gets LEFT, and all three items are rebound without
                                                // an insert notification.
                                                recyclerRef?.get()?.adapter?.notifyItemRangeChanged(0,newListRef!!.get()!!.size)
                                            }
                                        }
                                    }
                                    4 -> {
                                        when (i) {
                                            0 -> {
                                                // Inserting at 0 shifts all three old members, so
                                                // indexes 1 to 3 are rebound.
                                                newListRef!!.get()!![0].animType = ChatMember.AnimationType.TOP_ANIMATION
                                                recyclerRef?.get()?.adapter?.notifyItemInserted(0)
                                                recyclerRef?.get()?.adapter?.notifyItemChanged(1)
                                                recyclerRef?.get()?.adapter?.notifyItemChanged(2)
                                                recyclerRef?.get()?.adapter?.notifyItemChanged(3)
                                            }
                                            2 -> {
                                                // The insert at 2 shifts only the member at index 3,
                                                // which is rebound.
                                                newListRef!!.get()!![2].animType = ChatMember.AnimationType.RIGHT_ANIMATION
                                                recyclerRef?.get()?.adapter?.notifyItemInserted(2)
                                                recyclerRef?.get()?.adapter?.notifyItemChanged(3)
                                            }
                                            3 -> {
                                                // The insert at 3 goes at the end; the neighbour at
                                                // index 2 is rebound.
                                                newListRef!!.get()!![3].animType = ChatMember.AnimationType.LEFT_ANIMATION
                                                recyclerRef?.get()?.adapter?.notifyItemInserted(3)
                                                recyclerRef?.get()?.adapter?.notifyItemChanged(2)
                                            }
                                        }
                                    }
                                }
                            }

                        }
                        // Skips the full refresh below, even if no member turned out to be new.
                        return
                    }

                }
                // List shrank, started empty or grew to a size outside two to four: refresh the whole adapter
                recyclerRef?.get()?.adapter?.notifyDataSetChanged()
            }

        }
    }

}
