/*
 * Fills a sticker market list with one row per StickerListItem, showing the pack avatar, name,
 * price or free label, a purchased marker and an optional get-free button. Avatars come from local
 * files through the sticker service: the sticker path when the pack is downloaded, otherwise the
 * pack-name file. When that file is missing or cannot be decoded, a download of avatar.png is
 * requested under a key made of the package id plus the density suffix. The get-free button stores
 * the chosen package id in settings, sets a launch-bundle state and opens StickerMarketActivity.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.core.api2.StickerManager;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ImageFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickersListAdapter extends BaseAdapter {

    private Context mContext;
    private FragmentActivity mActivity;

    private ArrayList<StickerListItem> mStickersList;

    private class ItemHolder {
        public ImageView avatar;
        public TextView groupName;
        public TextView price;
        public TextView getFreeButton;
        public ImageView purchasedStatus;
    }

    /**
     * Density suffix computed once in the constructor and appended to the package id to form
     * download keys.
     */
    private String screenDensity;

    public StickersListAdapter(Context context, FragmentActivity activity, ArrayList<StickerListItem> stickersList) {
        mContext = context;
        mActivity = activity;
        mStickersList = stickersList;
        screenDensity = ImageFileUtils.getDensityFolderSuffix(mContext);
    }

    /**
     * Every service lookup in getView goes through the shared NotificationHelper instance instead
     * of a stored reference.
     */
    protected static StickerManager getZangiStickerService() {
        return NotificationHelper.getInstance().getStickerService();
    }

    @Override
    public int getCount() {
        return mStickersList.size();
    }

    @Override
    public Object getItem(int position) {
        return mStickersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ItemHolder itemHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.stickers_resualt_list_item, parent, false);

            itemHolder = new ItemHolder();
            itemHolder.avatar = (ImageView) convertView.findViewById(R.id.sticker_avatar);
            itemHolder.groupName = (TextView) convertView.findViewById(R.id.sticker_group_name);
            itemHolder.price = (TextView) convertView.findViewById(R.id.sticker_group_priice);
            itemHolder.getFreeButton = (TextView) convertView.findViewById(R.id.get_free_stickers);
            itemHolder.purchasedStatus = (ImageView) convertView.findViewById(R.id.sticker_group_purchased_status);

            // Holder stored as the tag so that recycled views skip the findViewById calls and take
            // it back in the else branch.
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }

        StickerListItem sticker = mStickersList.get(position);

        long index = sticker.getStickerPackageId();
        // The package id is read as a long and cast to int for this lookup; a null bucket falls
        // through to the not-downloaded branch.
        StickerBucket stickerBucket = getZangiStickerService().getStickerPack((int) index);
        if (stickerBucket != null && stickerBucket.isDownloaded()) {
            File file = new File(getZangiStickerService().getStickerPath("" + sticker.getStickerPackageId()));
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                itemHolder.avatar.setImageBitmap(bitmap);
            }
        } else {
            File file = new File(getZangiStickerService().getPackName("" + sticker.getStickerPackageId()));
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // decodeFile returns null when the file is not a decodable image; that case and a
                // missing file both request avatar.png again, e.g. package id 12 with suffix S
                // downloads under key "12S".
                if (bitmap == null) {
                    String key = sticker.getStickerPackageId() + screenDensity;
                    NotificationHelper.getInstance().getStickerService().downloadSticker(key, "avatar.png", "");
                } else {
                    itemHolder.avatar.setImageBitmap(bitmap);
                }
            } else {
                String key = sticker.getStickerPackageId() + screenDensity;
                NotificationHelper.getInstance().getStickerService().downloadSticker(key, "avatar.png", "");
            }
        }

        itemHolder.groupName.setText(sticker.getName());
        // Free packs show the free label; the purchased marker is visible only when the service
        // holds a bucket for the pack and that bucket is downloaded, and gone otherwise.
        if (sticker.getFree()) {
            itemHolder.price.setText(mContext.getText(R.string.free_title));
            StickerBucket stickerBucket1 = getZangiStickerService().getStickerPack(sticker.getStickerPackageId());
            if (stickerBucket1 != null) {
                if (stickerBucket1.isDownloaded()) {
                    itemHolder.purchasedStatus.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.purchasedStatus.setVisibility(View.GONE);
                }
            } else {
                itemHolder.purchasedStatus.setVisibility(View.GONE);
            }
        } else {
            itemHolder.price.setText(sticker.getPrice());
            // Paid packs show their price and apply the same downloaded check, but only when
            // marked purchased; on the other path this branch does not set the marker's
            // visibility.
            if (sticker.getPurchased()) {
                StickerBucket stickerBucket2 = getZangiStickerService().getStickerPack(sticker.getStickerPackageId());
                if (stickerBucket2 != null) {
                    if (stickerBucket2.isDownloaded()) {
                        itemHolder.purchasedStatus.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.purchasedStatus.setVisibility(View.GONE);
                    }
                } else {
                    itemHolder.purchasedStatus.setVisibility(View.GONE);
                }
            }
        }

        // The button appears only when the feature constant is on, the pack is neither free nor
        // purchased, and either stored setting equals 1; showing it also hides the purchased
        // marker. Both settings default to 0, so when neither is stored the button stays gone.
        if (AppConstants.GET_FREE_STICKERS_ENABLED == true) {
            if (sticker.getFree() || sticker.getPurchased()) {
                itemHolder.getFreeButton.setVisibility(View.GONE);
            } else {
                int c = NotificationHelper.getInstance().getSettings().getInt(AppConstants.GET_FREE_STICKERS_PRIMARY_KEY, 0);
                int s = NotificationHelper.getInstance().getSettings().getInt(AppConstants.GET_FREE_STICKERS_SECONDARY_KEY, 0);
                if ((c == 1) || s == 1) {
                    itemHolder.getFreeButton.setVisibility(View.VISIBLE);
                    itemHolder.purchasedStatus.setVisibility(View.GONE);
                } else {
                    itemHolder.getFreeButton.setVisibility(View.GONE);
                }
            }
        } else {
            itemHolder.getFreeButton.setVisibility(View.GONE);
        }

        // A new listener is set on every bind; it reads mStickersList at click time using the
        // captured position, so the list must still hold that index when the button is tapped.
        itemHolder.getFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pack id is written to settings and the launch-bundle state is put before
                // startActivity, so both are in place when StickerMarketActivity starts.
                NotificationHelper.getInstance().getSettings().setInt(AppConstants.GET_FREE_STICKER_PACK_ID_KEY, mStickersList.get(position).getStickerPackageId());
                Intent intent = new Intent(mContext, StickerMarketActivity.class);
                // Android requires this flag when starting an activity from a context that is not
                // an Activity, which mContext may be.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().putInt("com.zalrebex.sociosnetwork.STICKERS_SCREEN_STATE", 4);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Only notifies observers; rows read mStickersList, so new data appears only if the list
     * passed to the constructor was changed in place.
     */
    public void update(List<StickerListItem> stickers) {
        notifyDataSetChanged();
    }
}
