/*
 * Starts a new download of a sticker bucket when its dialog button is pressed. The sticker service
 * is asked for "<id>.zip" from the folder named by the bucket id plus the activity's density
 * suffix, with an empty third argument and no callback.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.DialogInterface

import androidx.fragment.app.FragmentActivity

import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.screens.BaseScreen

class RetryClickListener(private val bucket: StickerBucket, private val activity: FragmentActivity) : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface, p1: Int) {
        BaseScreen.getStickerService().downloadSticker(bucket.id.toString() + ImageFileUtils.getDensityFolderSuffix(activity), bucket.id.toString() + ".zip", "", bucket.id, activity, null)
    }

}
