/*
 * Produces contact photo bitmaps for the ImageLoader worker by resolving the JID passed as data to
 * a contact and loading the photo by that contact's external id.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.utils.AppUtils;

public class ContactThumbnailLoader extends ImageLoader {

    public ContactThumbnailLoader(Context context) {
        super(context, true, false);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        try {
            return AppUtils.loadContactPhoto(Engine.getInstance().getContactService().getContactByJid(data.toString()).getExtId(), this.context);
        } catch (Exception e) {
            return null;
        }
    }
}
