/*
 * Builds circular group avatars keyed by the conversation id string. It decodes `avatar.png` from
 * that group's folder under the group chat directory. When the file is absent, or when decoding
 * and circling give null, it draws an initials tile from the group's name, seeded with the
 * conversation's id. A missing conversation or any other exception is logged and returns null.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.utils.AppUtils;

import java.io.File;

public class GroupAvatarLoader extends ImageLoader {

    String localId;
    private final String logTag = GroupAvatarLoader.class.getSimpleName();

    public GroupAvatarLoader(Context context, int defaultAvatarId) {
        super(context, true);
        this.setCrossFadeEnabled(true);
        setPlaceholderResource(defaultAvatarId);
        localId = PhoneUtils.getArmenianZipCode();
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Bitmap thumbnail = null;
        try {
            String instanceId;
            instanceId = (String) data;
            // The avatar path is the group chat directory, then the conversation id, then
            // "/avatar.png", so id "g1" maps to "<dir>g1/avatar.png".
            String localImage = StoragePaths.INSTANCE.getGroupChatDir() + instanceId + "/avatar.png";

            Conversation c = NotificationHelper.getInstance().getTransportService().getConversation(instanceId);
            ZangiGroup zgroup = c.getZangiGroup();
            File file = new File(localImage);
            if (file.exists()) {
                thumbnail = BitmapFactory.decodeFile(localImage, new BitmapFactory.Options());
                thumbnail = ImageFileUtils.toCircle(thumbnail, 0);
                if (thumbnail != null) {
                    return thumbnail;
                } else if (zgroup != null && !StringUtils.isEmpty(zgroup.getFiledName())) {
                    return createInitialsAvatar(zgroup.getFiledName(), c.getConversationFildId());
                }
            } else {
                if (zgroup != null && !StringUtils.isEmpty(zgroup.getFiledName())) {
                    return createInitialsAvatar(zgroup.getFiledName(), c.getConversationFildId());
                }
            }

        } catch (Exception e) {
            Logger.error(logTag, e.getMessage());
        }
        return null;
    }

    /**
     * Splits the name on spaces, keeping the first word as the first name and the second, if any,
     * as the last name; "Team Alpha Beta" gives "Team" and "Alpha".
     */
    private Bitmap createInitialsAvatar(String fildName, long extID) {
        LetterTileProvider tileProvider = new LetterTileProvider(context, true);
        String[] fullName = fildName.split(" ");
        String firstName = fullName[0];
        String lasttName = "";
        if (fullName.length > 1) {
            lasttName = fullName[1];
        }

        Bitmap tile =  tileProvider.createInitialsTile(firstName, lasttName, extID);
        tile = AppUtils.toCircleBitmap(tile);
        return tile;
    }



}
