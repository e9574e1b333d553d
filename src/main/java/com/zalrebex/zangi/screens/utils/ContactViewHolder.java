/*
 * Holds the views of one contact row in a RecyclerView. They are looked up by id once, when the
 * holder is created, so binding code can set them without repeated searches. The name view's text
 * direction is configured through `UIUtils` at construction.
 */
package com.zalrebex.zangi.screens.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.utils.UIUtils;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    public TextView nameView;
    public TextView numberView;
    public ImageView avatarView;
    public TextView zangiIconView;
    /**
     * Plain `View` for the divider line, so callers can change its visibility without a cast.
     */
    public View dividerView;

    public ContactViewHolder(View view) {
        super(view);
        nameView = (TextView) view.findViewById(R.id.contact_name);
        numberView = (TextView) view.findViewById(R.id.number);
        zangiIconView = (TextView) view.findViewById(R.id.zangi_icon);
        avatarView = (ImageView) view.findViewById(R.id.avatar_icon);
        dividerView = view.findViewById(R.id.contact_item_divider);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.later_layout);
        UIUtils.setRtlTextDirection(nameView);
    }
}
