/*
 * Lays out sticker rows as absolutely positioned image views inside one frame per list item. Each
 * item is a list of StickerPackInfo cells whose fields are passed on as the cell's column, column
 * span, row and row span. getView clears the frame and, depending on display rotation, fills it
 * with one row (portrait) or two rows side by side (landscape). The bucket id chooses between a
 * file-based loader and an asset loader. A click records the sticker as recent and passes an image
 * file name to the delegate. rowWidth is shared state that the layout methods set before any cell
 * is built.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.api2.PreferenceStore;
import com.zalrebex.zangi.core.api2.StickerManager;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.screens.stikers.StickerPackInfo;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.screens.utils.StickerAssetLoader;
import com.zalrebex.zangi.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class StickersAdapter extends BaseAdapter {

    /**
     * Optional click receiver; the click handler checks it for null before calling it.
     */
    public StickerClickListener delegate;

    public interface StickerClickListener {
        void onStickerCilck(String path);
    }

    private Context mContext;
    private ArrayList<ArrayList<StickerPackInfo>> fileList;
    private FragmentActivity mActivity;
    StickerAssetLoader stickerLoader;
    ImageLoader stickerMarketLoader;
    /**
     * Width in pixels of one grid column, recomputed by the landscape or portrait method on each
     * getView, so createImageView relies on one of them having run first.
     */
    private int rowWidth;
    /**
     * Fixed for the adapter's lifetime, so every row uses the same loader choice and click
     * handling.
     */
    private long bucketId;

    public StickersAdapter(Context context, ArrayList<ArrayList<StickerPackInfo>> fileList, FragmentActivity activity, long bucketId) {
        this.mContext = context;
        this.fileList = fileList;
        this.mActivity = activity;
        this.bucketId = bucketId;
        stickerLoader = new StickerAssetLoader(context);

        // Decodes the File passed as data directly from disk.
        stickerMarketLoader = new ImageLoader(context, true) {

            @Override
            protected Bitmap processBitmap(Object data) {
                return BitmapFactory.decodeFile(((File) data).getAbsolutePath());
            }

        };

    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public ArrayList<StickerPackInfo> getItem(int i) {
        return fileList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    private class StickerRowHolder {
        public FrameLayout frameLayout;
    }

    /**
     * Position and size are multiples of rowWidth horizontally and of 40dp vertically; with
     * rowWidth 150, x 2, widthCount 1, y 1 and heightCount 2, the view is 150px wide at x 300, one
     * 40dp step down, and two steps tall.
     */
    private View createImageView(final String path, int x, final int widthCount, int y, final int heightCount) {
        ImageView imageView = new ImageView(mContext);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rowWidth * widthCount, AppUtils.scaleDpToPx(40) * heightCount);
        imageView.setY(y * AppUtils.scaleDpToPx(40));
        imageView.setX(x * rowWidth);
        imageView.setLayoutParams(layoutParams);
        final File file = new File(path);
        // buckets above 2000 hold market stickers loaded from files
        if (bucketId > 2000) {
            // A missing file loads nothing, but the view is still added and stays clickable.
            if (file.exists()) {
                stickerMarketLoader.loadImage(file, imageView, 0);
            }
        } else {
            stickerLoader.loadImage(path, imageView, 0);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecentStickersItem stickerItem = new RecentStickersItem();
                stickerItem.setxCount(widthCount);
                stickerItem.setyCount(heightCount);
                if (bucketId > 2000) {
                    stickerItem.setImageFile(file);
                    stickerItem.setFileName(file.getName());
                    stickerItem.setIsMarketSticker(true);
                } else {
                    stickerItem.setFileName(path);
                    stickerItem.setIsMarketSticker(false);
                }
                // Only items with a file name are saved as recent; the file branch uses the file's
                // name and the asset branch uses the path.
                if (stickerItem.getFileName() != null) {
                    getZangiStickerService().addRecentSticker(stickerItem, true);
                }
                if (delegate != null) {
                    // The delegate receives the image file name from the sticker manager's
                    // download record for the path, not the path itself.
                    delegate.onStickerCilck(getZangiStickerService().getStickerDownload(path).getImageFileName(false));
                }
            }
        });
        return imageView;
    }

    protected static StickerManager getZangiStickerService() {
        return NotificationHelper.getInstance().getStickerManager();
    }

    private void updateLanscapeListItem(int i, StickerRowHolder holder) {
        PreferenceStore prefs = NotificationHelper.getInstance().getPreferenceStore();
        // The value read through getColor(0) is used as the width. Dividing it by 4.5 gives a
        // column width, which is then snapped: 170 becomes 150, 200 becomes 180 and 320 becomes
        // 300. Values of exactly 180, values at or below 150, and values from 220 to 300 stay as
        // they are.
        double width = prefs.getColor(0);
        rowWidth = (int) (width / 4.5);
        if (rowWidth < 180 && rowWidth > 150) {
            rowWidth = 150;
        } else if (rowWidth < 220 && rowWidth > 180) {
            rowWidth = 180;
        } else if (rowWidth > 300) {
            rowWidth = 300;
        }
        // in landscape an even row shows itself and the following row side by side; odd rows collapse
        if (i % 2 == 0) {
            LinearLayout.LayoutParams evenParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleDpToPx(160));
            holder.frameLayout.setLayoutParams(evenParams);
            ArrayList<StickerPackInfo> row1 = getItem(i);
            for (int index = 0; index < row1.size(); index++) {
                StickerPackInfo item = row1.get(index);
                holder.frameLayout.addView(createImageView(item.getName(), item.getHeight(), item.getWidth(), item.getCount(), item.getId()));
            }
            // An even last row has no following row, so only the first row is drawn then.
            if (i + 1 >= getCount()) {
                return;
            }
            ArrayList<StickerPackInfo> row2 = getItem(i + 1);
            for (int index = 0; index < row2.size(); index++) {
                StickerPackInfo item2 = row2.get(index);
                // Adding 4 to the value passed as the column shifts the second row's cells four
                // columns right, placing them beside the first row.
                holder.frameLayout.addView(createImageView(item2.getName(), item2.getHeight() + 4, item2.getWidth(), item2.getCount(), item2.getId()));
            }
        } else {
            // Odd rows get zero height because the preceding even row has already drawn their
            // cells.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            holder.frameLayout.setLayoutParams(params);
        }
    }

    private void updatePortrateListItem(int i, StickerRowHolder holder) {
        // Portrait uses the stored density dpi directly as the column width, without the snapping
        // used in landscape.
        rowWidth = NotificationHelper.getInstance().getPreferenceStore().getDensityDpi();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleDpToPx(160));
        holder.frameLayout.setLayoutParams(params);
        ArrayList<StickerPackInfo> row = getItem(i);
        for (int index = 0; index < row.size(); index++) {
            StickerPackInfo item = row.get(index);
            holder.frameLayout.addView(createImageView(item.getName(), item.getHeight(), item.getWidth(), item.getCount(), item.getId()));
        }
    }

    @Override
    public View getView(int i, View rowView, ViewGroup viewGroup) {

        final StickerRowHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.stiker_list_view_item, viewGroup, false);
            holder = new StickerRowHolder();
            holder.frameLayout = (FrameLayout) rowView.findViewById(R.id.sticker_frame_layout);
            rowView.setTag(holder);
        } else {
            holder = (StickerRowHolder) rowView.getTag();
        }

        // A recycled frame still holds cells from its previous position, so it is cleared before
        // new cells are added.
        holder.frameLayout.removeAllViews();

        // Rotation values 1 and 3 are Surface.ROTATION_90 and ROTATION_270, so the landscape
        // layout applies in those two rotations only.
        int orientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        if (orientation == 1 || orientation == 3) {
            updateLanscapeListItem(i, holder);
        } else {
            updatePortrateListItem(i, holder);
        }

        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }


}
