/*
 * Shows recently used stickers in a RecyclerView, one ImageView per item, and reports the tapped
 * position to an OnStickerClickListener. Images come from an ImageLoader subclass that first tries
 * the bundled assets and, if that fails, decodes the file from the downloaded stickers directory.
 * Each cell is a third of the stored screen width wide and yCount times 40dp tall.
 * computeSpanCount gives three columns in portrait and more in landscape, based on the screen size
 * cached at construction.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.screens.ChatScreenManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StickerRecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor and setRecentItems both swap in the caller's list by reference.
     * setRecentItems does not notify the adapter, so the caller has to.
     */
    ArrayList<RecentStickersItem> recentItems = new ArrayList<>();
    private OnStickerClickListener listener;
    private Context context;
    private int longSide;
    private int shortSide;
    private int itemWidth;
    private int[] screenSize;
    ImageLoader imageLoader;


    public StickerRecentAdapter(OnStickerClickListener listener, ArrayList<RecentStickersItem> data, Context context) {
        this.context = context;
        this.listener = listener;
        this.recentItems = data;


        imageLoader = new ImageLoader(context, true) {
            @Override
            protected Bitmap processBitmap(Object data) {
                Bitmap image;
                // bundled stickers come from the assets, downloaded ones from storage
                String s = ImageFileUtils.getStickersFolder(context) + "/" + data.toString() + ".png";
                try (InputStream in = MainApplication.Companion.getAppContext().getAssets().open(s)) {
                    image = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // Expects names of at least four characters and uses the first four as the
                    // folder. For example, "1234_05" is looked up under "1234/".
                    String folderName = data.toString().substring(0, 4) + "/";
                    // Names that already end in .png do not get the extension added a second time.
                    if (data.toString().endsWith(".png")) {
                        // If the file cannot be decoded, BitmapFactory returns null, and that null
                        // is what processBitmap returns.
                        image = BitmapFactory.decodeFile(StoragePaths.INSTANCE.getStickersDir() + folderName + ImageFileUtils.getDensityQualifier() + "/" + data.toString());
                    } else {
                        image = BitmapFactory.decodeFile(StoragePaths.INSTANCE.getStickersDir() + folderName + ImageFileUtils.getDensityQualifier() + "/" + data.toString() + ".png");
                    }
                    e.printStackTrace();
                }
                return image;
            }
        };
        // Fetched once here; computeSpanCount reads these dimensions on every call.
        screenSize = ChatScreenManager.INSTANCE.getCachedScreenSize(MainApplication.Companion.getAppContext());
    }

    public void setRecentItems(ArrayList<RecentStickersItem> items) {
        recentItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ImageView imageView = new ImageView(context);
        StickerViewHolder stickerViewHolder = new StickerViewHolder(imageView);

        return stickerViewHolder;
    }

    @Override
    public int getItemCount() {
        return recentItems.size();
    }

    private void loadStickerImage(RecentStickersItem recentStickersItem, ImageView imageView) {
        imageLoader.loadImage(recentStickersItem.getFileName(), imageView, 0);
    }

    /**
     * Landscape divides the long side by a third of the short side, using integer division. For
     * example, a 1080×1920 screen gives 1920 / 360 = 5 columns. Portrait is always 3.
     */
    public int computeSpanCount(boolean isLand) {
        shortSide = Math.min(screenSize[0], screenSize[1]);
        longSide = Math.max(screenSize[0], screenSize[1]);
        return isLand ? (longSide / (shortSide / 3)) : 3;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final StickerViewHolder stickerViewHolder = (StickerViewHolder) viewHolder;
        final RecentStickersItem recentStickersItem = recentItems.get(position);

        stickerViewHolder.fileName = recentStickersItem.getFileName();
        // Recomputed from the settings' screen width on every bind, separately from the cached
        // screenSize, so every cell is a third of that width.
        itemWidth = NotificationHelper.getInstance().getSettings().getScreenWidth() / 3;
        // Height grows with the item's yCount. For example, yCount 2 gives 80dp converted to
        // pixels.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth, recentStickersItem.getyCount()*(ChatScreenManager.INSTANCE.scaleDpToPx(40)));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        stickerViewHolder.imageView.setLayoutParams(layoutParams);

        loadStickerImage(recentStickersItem, stickerViewHolder.imageView);

        // The lambda captures the position as it was at bind time.
        stickerViewHolder.imageView.setOnClickListener(view -> listener.onStickerClick2(position));
    }

    class StickerViewHolder extends RecyclerView.ViewHolder {
        String fileName;
        ImageView imageView;

        public StickerViewHolder(View v) {
            super(v);
            imageView = (ImageView) v;
        }
    }

    public interface OnStickerClickListener {
        void onStickerClick2(int position);

    }
}
