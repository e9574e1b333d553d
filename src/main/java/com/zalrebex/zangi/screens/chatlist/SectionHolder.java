/*
 * Holds a section header row and caches its single title view in a public field, so binding code
 * can set the header text directly.
 */
package com.zalrebex.zangi.screens.chatlist;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;

public class SectionHolder extends RecyclerView.ViewHolder {
    public TextView sectionName;

    public SectionHolder(View itemView) {
        super(itemView);
        sectionName = (TextView) itemView.findViewById(R.id.section_name);
    }
}
