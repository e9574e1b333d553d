package com.zalrebex.zangi.extended.dragview;

import android.view.View;

import java.util.List;

/**
 * What a drag carries: the dragged row's view, its item and the list the item is taken from.
 */
public class DragState {
    private final View view;
    private final DragItem item;
    private final List<DragItem> list;

    /**
     * Passed as a drag's local state; ItemDragListener compares item by identity.
     */
    public DragState(View view, DragItem item, List<DragItem> list) {
        this.view = view;
        this.item = item;
        this.list = list;
    }

    public View getView() {
        return view;
    }

    public DragItem getItem() {
        return item;
    }

    public List<DragItem> getList() {
        return list;
    }
}
