/*
 * RecyclerView item decoration that spaces a grid of spanCount columns evenly. getItemOffsets
 * works out each item's column from its adapter position and splits the spacing between
 * neighbouring items so that every column gets the same width. includeEdge decides whether the
 * outer border also gets spacing or only the gaps between items do.
 */
package com.zalrebex.zangi.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private boolean includeEdge;
    private int spanCount;
    private int spacing;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        int position = recyclerView.getChildAdapterPosition(view);
        // Assumes items fill columns left to right, one per span; items spanning several columns
        // are not accounted for.
        int column = position % this.spanCount;

        if (this.includeEdge) {
            // With spacing 12 and 3 columns, left/right come out 12/4, 8/8 and 4/12 for columns 0
            // to 2, so each outer side and each inner gap is 12.
            outRect.left = this.spacing - ((this.spacing * column) / this.spanCount);
            outRect.right = ((column + 1) * this.spacing) / this.spanCount;

            // Only the first row gets a top offset and every row gets a bottom one, so each
            // vertical gap is one spacing.
            if (position < this.spanCount) {
                outRect.top = this.spacing;
            }
            outRect.bottom = this.spacing;
        } else {
            // With spacing 12 and 3 columns, left/right come out 0/8, 4/4 and 8/0: the outer sides
            // get nothing and the inner gaps still add up to 12.
            outRect.left = (this.spacing * column) / this.spanCount;
            outRect.right = this.spacing - (((column + 1) * this.spacing) / this.spanCount);
            // Rows after the first get a top offset, so spacing appears only between rows.
            if (position >= this.spanCount) {
                outRect.top = this.spacing;
            }
        }
    }
}
