/*
 * Holds a user-info row and keeps its avatar, name and date views private. Callers set text
 * through setName and setDate, and take the avatar view from getAvatarIcon to fill it themselves.
 */
package com.zalrebex.zangi.screens.chatlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;

public class UserInfoHolder extends RecyclerView.ViewHolder {
    private ImageView avatarIcon;
    private TextView name;
    private TextView date;

    public UserInfoHolder(View itemView) {
        super(itemView);
        avatarIcon = itemView.findViewById(R.id.avatar_icon);
        name = itemView.findViewById(R.id.name);
        date = itemView.findViewById(R.id.date);
    }

    public ImageView getAvatarIcon() {
        return avatarIcon;
    }

    /**
     * Accepts any CharSequence, so styled text reaches the view as given.
     */
    public void setDate(CharSequence dataString) {
        date.setText(dataString);
    }

    public void setName(CharSequence nameString) {
        name.setText(nameString);
    }
}
