/*
 * Offers two ways to get the sticker pack whose id is stored in settings, sharing or inviting, and
 * shows that pack's avatar image. Each option's row is visible only when its settings flag equals
 * 1, and the flags are checked again in onResume so that changes made elsewhere take effect on
 * return. Tapping share opens ShareGetFreeStickerPakActivity with the pack id as a string extra.
 * Tapping invite writes screen state 5 into the activity args and opens StickerMarketActivity.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;

import java.io.File;

public class ShareStickerFragment extends BaseCallScreenFragment {

    /**
     * Also passed to setPendingNumber in the constructor.
     */
    private static String TAG = ShareStickerFragment.class.getCanonicalName();

    private RelativeLayout shareFacebookLayout;
    private RelativeLayout inviteLayout;
    private ImageView avatarImage;
    /**
     * Read from the stickerPackIdKey setting in onCreateView; both the avatar paths and the share
     * extra are built from it.
     */
    private int packId;

    public ShareStickerFragment() {
        setCurrentScreen(ScreenId.STICKER_SHARE);
        setPendingNumber(TAG);
    }

    // shows the pack avatar, downloading it when it is not stored yet
    private void startTakePhoto() {
        // A pack the sticker service already knows is read from its sticker path; otherwise the
        // pack-name path is used. In the first branch a missing file simply leaves the image view
        // unchanged.
        if (NotificationHelper.getInstance().getStickerService().getStickerPack(packId) != null) {
            File f = new File(getServiceManager().getStickerPath(packId + ""));
            if (f.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                avatarImage.setImageBitmap(myBitmap);
            }
        } else {
            File f = new File(getServiceManager().getPackName(packId + ""));
            if (f.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                avatarImage.setImageBitmap(myBitmap);
            } else {
                // Only requests avatar.png from the folder named by the pack id plus the density
                // suffix. Nothing here sets the image afterwards, so the avatar appears on a later
                // onCreateView once the file exists.
                getServiceManager().downloadSticker(packId + ImageFileUtils.getDensityFolderSuffix(getActivity()), "avatar.png", "");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_and_invite_to_get_free_stickers, container, false);
        shareFacebookLayout = (RelativeLayout) view.findViewById(R.id.share_facefook_sticker);
        inviteLayout = (RelativeLayout) view.findViewById(R.id.send_invite_get_free);
        avatarImage = (ImageView) view.findViewById(R.id.bucket_avatar_image_view);
        // Both flags default to 0, so a missing setting hides the row.
        if (getSettings().getInt(AppConstants.stickerShareAvailableKey, 0) == 1) {
            shareFacebookLayout.setVisibility(View.VISIBLE);
        } else {
            shareFacebookLayout.setVisibility(View.GONE);
        }
        if (getSettings().getInt(AppConstants.stickerInviteAvailableKey, 0) == 1) {
            inviteLayout.setVisibility(View.VISIBLE);
        } else {
            inviteLayout.setVisibility(View.GONE);
        }

        shareFacebookLayout.setOnClickListener(shareClickListener);
        inviteLayout.setOnClickListener(marketClickListener);
        // Must be set before startTakePhoto below, which builds its file paths from it.
        packId = getSettings().getInt(AppConstants.stickerPackIdKey, 0);
        startTakePhoto();
        return view;
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ShareGetFreeStickerPakActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The pack id is sent as a decimal string, not as an int extra.
            intent.putExtra(AppConstants.sharingStickerIdKey, packId + "");
            getActivity().startActivity(intent);
        }
    };

    private View.OnClickListener marketClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), StickerMarketActivity.class);
            // Stored in the activity args before the market activity starts.
            getActivityArgs2().putInt("com.zalrebex.sociosnetwork.STICKERS_SCREEN_STATE", 5);
            getActivity().startActivity(intent);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the visibility checks from onCreateView so that flags changed while this screen
        // was away are applied.
        if (getSettings().getInt(AppConstants.stickerShareAvailableKey, 0) == 1) {
            shareFacebookLayout.setVisibility(View.VISIBLE);
        } else {
            shareFacebookLayout.setVisibility(View.GONE);
        }
        if (getSettings().getInt(AppConstants.stickerInviteAvailableKey, 0) == 1) {
            inviteLayout.setVisibility(View.VISIBLE);
        } else {
            inviteLayout.setVisibility(View.GONE);
        }
    }
}
