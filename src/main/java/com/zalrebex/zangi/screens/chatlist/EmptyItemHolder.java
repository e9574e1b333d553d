/*
 * Wraps a row view that has no child views to cache or bind.
 */
package com.zalrebex.zangi.screens.chatlist;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyItemHolder extends RecyclerView.ViewHolder {

    public EmptyItemHolder(View itemView) {
        super(itemView);
    }
}
