package com.zalrebex.zangi.extended.dragview;

import android.view.DragEvent;
import android.view.View;

/**
 * Dims a row while its own item is being dragged. It takes no drops, so they reach the list's
 * container.
 */
public class ItemDragListener implements View.OnDragListener {
    /**
     * Alpha applied to the row whose own item is being dragged.
     */
    private static final float DRAGGED_ALPHA = 0.4f;

    private final DragItem item;

    public ItemDragListener(DragItem item) {
        this.item = item;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                Object state = event.getLocalState();
                // Only the row carrying the dragged item dims, and it accepts the drag so it keeps
                // getting events until the drag ends.
                if (state instanceof DragState && ((DragState) state).getItem() == item) {
                    v.setAlpha(DRAGGED_ALPHA);
                    return true;
                }
                return false;
            case DragEvent.ACTION_DRAG_ENDED:
                // Every row resets here, dropped or not, so none stays dimmed.
                v.setAlpha(1f);
                return false;
            default:
                return false;
        }
    }
}
