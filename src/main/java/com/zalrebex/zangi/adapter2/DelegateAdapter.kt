/*
 * Drives a RecyclerView whose view types, holders and binding come from a supplied
 * AdapterDelegate, while the adapter owns the item list and one selected, inserted item. A row
 * click records currentPosition and reports the adapter position to clickListener. The insert
 * methods then place a new item after that row, using index math on position mod 3, select it and
 * scroll to it. removeItem takes the selected item out again, and addItem calls it first, so the
 * earlier selected item goes before a new one is placed.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.screens.ScreenMode

class DelegateAdapter<T: Any>(context: Context, private val delegate: AdapterDelegate<T>) :
    RecyclerView.Adapter<ItemViewHolder>() {

    /**
     * Anchor for every insert and remove. It is set only by row clicks, stays -1 until the first
     * click, and is read as this.currentPosition even where a parameter shares its name.
     */
    var currentPosition = -1
    private val initialPosition = -1

    var clickListener: OnPositionListener? = null
    /**
     * Index of the item the insert methods last placed, or -1 for none. Each insert is skipped
     * when currentPosition equals it, so clicking the inserted item itself adds nothing.
     */
    var selectedPosition = -1
        private set

    /**
     * Every insert path indexes into this list with the grid math below, so its current size
     * decides where new items land.
     */
    var items = ArrayList<T>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return delegate.getItemViewType(items, position)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemViewHolder {
        return delegate.onCreateViewHolder(viewGroup, viewType)
    }

    override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
        // The click handler is attached only when clickListener is already set at bind time; rows
        // bound while it was null get no handler from this call.
        if (clickListener != null) {
            viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Subtracts one when a selected item sits before this row's bind-time
                    // position, so currentPosition counts rows as if the inserted item were
                    // absent. Example: selectedPosition 2 and a row bound and clicked at 5 give 4.
                    currentPosition = if(selectedPosition != -1 && selectedPosition < position) {
                        viewHolder.getAdapterPosition()-1
                    } else {
                        viewHolder.getAdapterPosition()
                    }
                    // The listener receives the raw adapter position, not the adjusted
                    // currentPosition, and rows of the TYPE_OF_ZOTHER_VIEW type never report.
                    if (position != -1 && viewHolder.getItemViewType() != ItemViewType.TYPE_OF_ZOTHER_VIEW.ordinal) {
                        clickListener?.let { it.onPositionChanged(viewHolder.getAdapterPosition()) }
                    }
                }
            })
        }
        delegate.onBindView(viewHolder, position)
    }

    /**
     * Forgets the selection without removing the item, so a later removeItem will not take that
     * item out.
     */
    fun clearSelection() {
        selectedPosition = -1
    }

    /**
     * removeItem runs first and leaves selectedPosition at -1, so the guard only needs
     * currentPosition to differ from -1 and item to be non-null. Without a payment error,
     * insertItem runs with its defaults, which reach its last branch; otherwise appendItem places
     * the item.
     */
    fun addItem(currentPosition: Int, item: T?, paymentError: Boolean, cellMargin: Int, tabType: ScreenMode) {
        removeItem(currentPosition, cellMargin, tabType)
        if (currentPosition != selectedPosition && item != null) {
            if (!paymentError) {
                insertItem(item, currentPosition)
            } else {
                appendItem(item, currentPosition)
            }
        }
    }

    /**
     * Works from this.currentPosition, not the currentPosition parameter. The grid rule applies
     * only when this.currentPosition plus size mod 3 is below size; otherwise the item goes to the
     * end. Example: size 10 and position 3 give 3 + 1 < 10 and 3 % 3 == 0, so the item lands at 4;
     * position 4 gives 4 + 3 = 7.
     */
    fun appendItem(item: T?, currentPosition: Int, rvView: RecyclerView? = null) {
        if (this.currentPosition != selectedPosition && item != null) {
            var currentLength = items.size
            if (this.currentPosition + items.size % 3 < items.size) {
                currentLength = if (this.currentPosition % 3 == 0 || this.currentPosition == 1) {
                    this.currentPosition + 1
                } else if (this.currentPosition == items.size - 1) {
                    items.size
                } else {
                    // This moves forward by 4 - (p % 3), capped at the list end. For p = 5 that is
                    // 5 + 2 = 7, which becomes items.size when it is past the list end.
                    minOf(this.currentPosition + (4 - this.currentPosition % 3), items.size)
                }
            }
            this.items.add(currentLength, item)
            // Rebinds every row, so each click handler captures its new bind-time position after
            // the shift.
            notifyDataSetChanged()
            selectedPosition = currentLength
            rvView?.scrollToPosition(currentLength)
        }
    }

    // Picks the insert position in a three-column grid, inserts the item there and selects it
    fun insertItem(item: T?, rowsCount: Int, rvView: RecyclerView? = null, cardsInCurrentRow: Boolean = false,  cellMargin: Int = 0,  listOfNewIds: ArrayList<Int>? = null,  active: Boolean = false,  endlessPos: Int = 0, uniquePos: Int = 0) {
        // Branches are tried in order: a non-zero cellMargin, then cardsInCurrentRow, each only
        // while active is false; then a non-empty listOfNewIds whatever active is; otherwise a
        // plain next-row rule.
        when {
            cellMargin != 0 && !active -> {
                if (currentPosition != this.selectedPosition && item != null) {
                    var currentLength = this.items.size
                    if (this.currentPosition + this.items.size % 3 < this.items.size) {
                        currentLength = when {
                            this.currentPosition % 3 == 0 || this.currentPosition == 1 -> {
                                this.currentPosition + 1
                            }
                            this.currentPosition == this.items.size - 1 -> {
                                this.items.size
                            }
                            else -> {
                                minOf(this.currentPosition + (4 - this.currentPosition % 3), this.items.size)
                            }
                        }
                    }
                    // Adds cellMargin only when the computed slot is inside the list, and the
                    // result must stay at most items.size because ArrayList.add throws past it.
                    // Example: size 10, position 3 and margin 2 turn slot 4 into 6.
                    if (currentLength < this.items.size) {
                        currentLength += cellMargin
                    }
                    this.items.add(currentLength, item)
                    notifyDataSetChanged()
                    selectedPosition = currentLength
                    rvView?.scrollToPosition(currentLength)
                }
            }
            // Uses the same slot rule as appendItem, with no margin.
            cardsInCurrentRow  && !active -> {
                if (currentPosition != this.selectedPosition && item != null) {
                    var currentLength = this.items.size
                    if (this.currentPosition + this.items.size % 3 < this.items.size) {
                        currentLength = when {
                            this.currentPosition % 3 == 0 || this.currentPosition == 1 -> {
                                this.currentPosition + 1
                            }
                            this.currentPosition == this.items.size - 1 -> {
                                this.items.size
                            }
                            else -> {
                                minOf(this.currentPosition + (4 - this.currentPosition % 3), this.items.size)
                            }
                        }
                    }
                    this.items.add(currentLength, item)
                    notifyDataSetChanged()
                    selectedPosition = currentLength
                    rvView?.scrollToPosition(currentLength)
                }
            }
            listOfNewIds != null && listOfNewIds.isNotEmpty() -> {
                if (currentPosition != this.selectedPosition && item != null) {
                    var currentLength: Int
                    // Reads index 1, or index 0 when listOfNewIds has only one entry.
                    val cardsCount = listOfNewIds.getOrElse(1) { listOfNewIds[0] } + 1
                    // With more than three items after currentPosition, the slot comes from
                    // cellMargin and the row step. Nearer the end, the else path below clamps the
                    // slot to the list size.
                    if (this.currentPosition + 3 < this.items.size) {
                        if (cellMargin  <= listOfNewIds.getOrElse(1) { listOfNewIds[0] } + 1) {
                            // Goes to cellMargin + 1 when currentPosition is past the first cell
                            // of cellMargin's row of three; otherwise it steps by currentPosition
                            // % 3, where 1 adds 3, 2 adds 2 and 0 adds 1. Example: margin 7 and
                            // position 8 give 1 + 8 > 7, so 8; position 4 gives 5, not above 7,
                            // and 4 % 3 is 1, so 7.
                            currentLength = if (cellMargin  % 3 + this.currentPosition > cellMargin ) {
                                cellMargin  + 1
                            } else {
                                when (this.currentPosition % 3) {
                                    1 -> this.currentPosition + 3
                                    2 -> this.currentPosition + 2
                                    else -> {
                                        this.currentPosition + 1
                                    }
                                }
                            }

                        } else {
                            currentLength = if (cellMargin  % 3 + this.currentPosition > cellMargin ) {
                                cellMargin  + 1
                            } else {
                                when (this.currentPosition % 3) {
                                    1 -> this.currentPosition + 3
                                    2 -> this.currentPosition + 2
                                    else -> {
                                        this.currentPosition + 1
                                    }
                                }
                            }
                        }

                        this.items.add(currentLength, item)
                        notifyDataSetChanged()
                        selectedPosition = currentLength
                        rvView?.scrollToPosition(currentLength)
                    } else {
                        val currIdx = if (cardsInCurrentRow ) {
                            if (cellMargin  % 3 + this.currentPosition > cellMargin ) {
                                cellMargin  + 1
                            } else {
                                when (this.currentPosition % 3) {
                                    1 -> this.currentPosition + 3
                                    2 -> this.currentPosition + 2
                                    else -> {
                                        this.currentPosition + 1
                                    }
                                }
                            }
                        } else {
                            // Shifts currentPosition by endlessPos % 3 and by one before taking
                            // mod 3. Kotlin's % keeps the sign, so a negative result falls to the
                            // else case. Example: position 0 with endlessPos 0 gives -1 % 3 = -1,
                            // so 1; position 5 with endlessPos 4 gives 3 % 3 = 0, so 6.
                            when (((this.currentPosition - ((endlessPos) % 3)) - 1) % 3) {
                                1 -> this.currentPosition + 3
                                2 -> this.currentPosition + 2
                                else -> {
                                    this.currentPosition + 1
                                }
                            }
                        }
                        // An index past the end is appended instead, since add accepts at most
                        // items.size.
                        if (currIdx > this.items.size) {
                            this.items.add(this.items.size, item)
                        } else {
                            this.items.add(currIdx, item)
                        }
                        notifyDataSetChanged()
                        selectedPosition = if (currIdx > this.items.size) {
                            this.items.size
                        } else {
                            currIdx
                        }
                        rvView?.scrollToPosition(selectedPosition )
                    }
                }
            }
            else -> {
                if (currentPosition != this.selectedPosition && item != null) {
                    var currentLength = items.size
                    // Moves to the first cell of the next row of three when the condition holds,
                    // else appends. Example: size 10 and position 4 give 4 + 1 < 10, so 4 + (3 -
                    // 1) = 6.
                    if (this.currentPosition + this.items.size % 3 < this.items.size) {
                        currentLength = (this.currentPosition + (3 - this.currentPosition % 3))
                    }
                    this.items.add(currentLength, item)
                    notifyDataSetChanged()
                    selectedPosition = currentLength
                    rvView?.scrollToPosition(currentLength)
                }
            }
        }
    }

    /**
     * Acts only while an item is selected. For the OBJECTIVES tab with a currentPosition argument,
     * the index to remove is recomputed with appendItem's rule, without its cap, plus cellMargin;
     * otherwise selectedPosition is used.
     */
    fun removeItem(currentPosition: Int = initialPosition, cellMargin: Int = 0, tabType: ScreenMode = ScreenMode.ANOTHER_TYPE, list: ArrayList<T>? = null) {
        if (this.selectedPosition != initialPosition) {
            // Steps back when selectedPosition points one past the end.
            if (this.selectedPosition == items.size) this.selectedPosition--
            if (currentPosition != initialPosition) {
                if (tabType == ScreenMode.OBJECTIVES) {
                    var newPos = currentPosition

                    // The test mixes this.currentPosition with the argument's value mod 3.
                    // Example: this.currentPosition 4, argument 4, size 10 and cellMargin 1 give 4
                    // + 1 < 10 and 4 % 3 = 1, so newPos is 7 and index 8 is removed.
                    if (this.currentPosition + currentPosition % 3 < items.size) {
                        newPos = if (this.currentPosition % 3 == 0 || this.currentPosition == 1) {
                            this.currentPosition + 1
                        } else if (this.currentPosition == items.size - 1) {
                            items.size
                        } else {
                            this.currentPosition + (4 - this.currentPosition % 3)
                        }
                    }
                    this.selectedPosition = newPos + cellMargin
                }
            }
            // Falls back to the last item when the index is out of range, so removeAt keeps a
            // valid index on a non-empty list.
            if (this.selectedPosition >= items.size) {
                this.selectedPosition = items.size - 1
            }
            // Removes and notifies at the same index, then refreshes the clicked row. The
            // selection is cleared last, so the insert guards treat the list as unselected.
            this.items.removeAt(this.selectedPosition)
            notifyItemRemoved(this.selectedPosition)
            notifyItemChanged(this.currentPosition)
            this.selectedPosition = initialPosition
        }
    }
}
