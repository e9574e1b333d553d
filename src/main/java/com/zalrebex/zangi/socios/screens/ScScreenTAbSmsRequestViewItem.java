package com.zalrebex.zangi.socios.screens;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.utils.AppUtils;

/**
 * Invite-request row of the chats tab: the sender's avatar with an online dot, name, day and
 * invite text, and accept / decline / ignore buttons. Built in code; the list sets its size.
 */
public class ScScreenTAbSmsRequestViewItem extends LinearLayout {
    private final AvatarImageView userImageView;
    private final View onlineStatusView;
    private final TextView userName;
    private final TextView userDay;
    private final TextView userDesc;
    private final Button accept;
    private final Button decline;
    private final Button ignore;

    /**
     * Every child is created once here, and the list fills them through the getters. No click
     * listeners are set on the buttons here, so they do nothing until the caller adds them.
     */
    public ScScreenTAbSmsRequestViewItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = AppUtils.scaleDpToPx(12);
        setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int avatarSize = AppUtils.scaleDpToPx(48);
        userImageView = new AvatarImageView(context);
        header.addView(userImageView, new LayoutParams(avatarSize, avatarSize));

        onlineStatusView = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        // The dot is green and visible from the start. It only hides if the caller changes its
        // visibility.
        dot.setColor(Color.rgb(46, 160, 67));
        onlineStatusView.setBackground(dot);
        int dotSize = AppUtils.scaleDpToPx(10);
        LayoutParams dotParams = new LayoutParams(dotSize, dotSize);
        dotParams.setMargins(AppUtils.scaleDpToPx(4), 0, AppUtils.scaleDpToPx(8), 0);
        header.addView(onlineStatusView, dotParams);

        userName = new TextView(context);
        userName.setTextSize(16);
        userName.setTextColor(Color.BLACK);
        userName.setSingleLine(true);
        // With width 0 and weight 1, the name takes the space the avatar, dot and day leave, and
        // the single line keeps the header one row high.
        header.addView(userName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        userDay = new TextView(context);
        userDay.setTextColor(Color.DKGRAY);
        header.addView(userDay, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        userDesc = new TextView(context);
        userDesc.setTextColor(Color.DKGRAY);
        userDesc.setMaxLines(2);
        // Height 0 with weight 1 gives the text the height left between header and buttons when
        // the list fixes the row's height. It shows at most two lines.
        addView(userDesc, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        accept = newButton(context, R.string.sc_friend_request_accept);
        decline = newButton(context, R.string.sc_friend_request_decline);
        ignore = newButton(context, R.string.sc_friend_request_ignore);
        // Equal weights and zero widths split the row into three equal buttons.
        buttons.addView(accept, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(decline, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(ignore, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * A plain Button with the default style and no listener.
     */
    private static Button newButton(Context context, int textRes) {
        Button button = new Button(context);
        button.setText(textRes);
        return button;
    }

    public AvatarImageView getUserImageView() {
        return userImageView;
    }

    public View getOnlineStatusView() {
        return onlineStatusView;
    }

    public TextView getUserName() {
        return userName;
    }

    public TextView getUserDay() {
        return userDay;
    }

    public TextView getUserDesc() {
        return userDesc;
    }

    public Button getAccept() {
        return accept;
    }

    public Button getDecline() {
        return decline;
    }

    public Button getIgnore() {
        return ignore;
    }
}
