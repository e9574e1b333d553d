/*
 * Caches a chat-list row's display name, last-message, data and divider views once per holder, so
 * binding code can reach them through public fields without repeated lookups, and styles both text
 * views at construction.
 */
package com.zalrebex.zangi.screens.chatlist;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.utils.UIUtils;

public class ChatItemHolder extends RecyclerView.ViewHolder {
    public View dataText;
    public TextView lastMessage;
    public TextView displayName;
    public View searchedMessageDivider;

    public ChatItemHolder(View v) {
        super(v);
        displayName = (TextView) v.findViewById(R.id.display_name);
        dataText = v.findViewById(R.id.data_text_id);
        lastMessage = (TextView) v.findViewById(R.id.last_message);
        searchedMessageDivider = v.findViewById(R.id.searched_message_divider);
        // Styling happens once per holder here rather than on each bind.
        UIUtils.applyTextStyle(displayName);
        UIUtils.applyTextStyle(lastMessage);
    }
}
