/*
 * Extends the chat row holder for history rows. The superclass constructor runs first, filling the
 * shared name, last-message, data and divider fields and styling both text views. This constructor
 * then looks up the history-specific views, such as the picture, badge, draft text, mute and group
 * icons and the selection check box.
 */
package com.zalrebex.zangi.screens.chatlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;

public class HistoryItemHolder extends ChatItemHolder{

    public HistoryItemHolder(View v) {
        super(v);
        ImageView profilePic = (ImageView) v.findViewById(R.id.profile_pic);
        RelativeLayout containerHistItemRow = (RelativeLayout) v.findViewById(R.id.container_hist_item_row);
        TextView conversationHistoryItemBadge = (TextView) v.findViewById(R.id.conversation_history_item_badge);
        TextView lastMessageDateBegin = (TextView) v.findViewById(R.id.last_message);
        v.findViewById(R.id.divider_line);
        ImageView muteIcon = (ImageView) v.findViewById(R.id.muted_icon);
        ImageView groupIcon = (ImageView) v.findViewById(R.id.group_icon);
        TextView draftTv = (TextView) v.findViewById(R.id.draft_tv);
        ImageView selectedCheckBox = (ImageView) v.findViewById(R.id.selected_item_chech_box);
    }
}
