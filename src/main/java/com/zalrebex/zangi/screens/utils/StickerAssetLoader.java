/*
 * Decodes bundled sticker PNGs from the application's assets, each addressed as the ImageFileUtils
 * stickers folder, a slash, the key and ".png". processBitmap, the hook that ImageLoader's tasks
 * call, decodes the full bitmap, while getAssetHeight and getAssetBounds read only the header. All
 * three open the asset through the application context's AssetManager rather than through the
 * loader's context. A lazily built map relates sticker names to ids.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.utils.ImageFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

public class StickerAssetLoader extends ImageLoader {
    private TreeMap<String, String> stickerIds = null;


    public StickerAssetLoader(Context context) {
        super(context, true, false);
        setCrossFadeEnabled(true);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // For key "ok" this opens the stickers folder path followed by "/ok.png".
        final String dataString = ImageFileUtils.getStickersFolder(context) + "/" + data.toString() + ".png";
        InputStream is = null;

        AssetManager assetManager = MainApplication.Companion.getContext().getAssets();

        // An IOException, such as a missing asset, is only printed; the method does not throw, and
        // decoding continues with the stream still null.
        try {
            is = assetManager.open(dataString);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return BitmapFactory.decodeStream(is);
    }

    /**
     * Bounds-only decode of the same asset path, giving the height in pixels without allocating a
     * bitmap.
     */
    public int getAssetHeight(Object key) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        final String dataString = ImageFileUtils.getStickersFolder(context) + "/" + key.toString() + ".png";

        InputStream is = null;

        AssetManager assetManager = MainApplication.Companion.getContext().getAssets();

        try {
            is = assetManager.open(dataString);

        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapFactory.decodeStream(is, null, options);
        int imageHeight = options.outHeight;

        return imageHeight;
    }

    // Sticker names mapped to their ids, built on first use
    public TreeMap<String, String> getStickerIdMap() {
        // Built once and returned as the same mutable instance on every call, so all callers share
        // it. TreeMap orders keys with String.compareTo, which is case-sensitive: "callMe" and
        // "callme" stay separate entries for one id, and "callMe" sorts first.
        if (stickerIds == null) {
            stickerIds = new TreeMap<String, String>();
            stickerIds.put("yes", "1000_1002");
            stickerIds.put("zangi", "1000_1004");
            stickerIds.put("no", "1000_1003");
            stickerIds.put("sheep", "1000_1036");
            stickerIds.put("worm_apple", "1000_1011");
            stickerIds.put("scul", "1000_1013");
            stickerIds.put("cat", "1000_1042");
            stickerIds.put("cactoos", "1000_1005");
            stickerIds.put("iceman", "1000_1037");
            stickerIds.put("ok", "1000_1000");
            stickerIds.put("hahaha", "1000_1030");
            stickerIds.put("wtf", "1000_1024");
            stickerIds.put("wow", "1000_1001");
            stickerIds.put("great", "1000_1023");
            stickerIds.put("of", "1000_1010");
            stickerIds.put("crash", "1000_1031");
            stickerIds.put("hello", "1000_1014");
            stickerIds.put("bye", "1000_1015");
            stickerIds.put("thanku", "1000_1007");
            stickerIds.put("callme", "1000_1012");
            stickerIds.put("callMe", "1000_1012");
            stickerIds.put("beer", "1000_1039");
            stickerIds.put("lips", "1000_1018");
            stickerIds.put("hearts", "1000_1008");
            stickerIds.put("box", "1000_1026");
            stickerIds.put("flower_stik", "1000_1044");
            stickerIds.put("clock", "1000_1029");
            stickerIds.put("cup", "1000_1028");
        }
        return stickerIds;
    }

    /**
     * Returns the options of a bounds-only decode, whose outWidth and outHeight give the asset's
     * size.
     */
    public BitmapFactory.Options getAssetBounds(Object data) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = null;

        final String dataString = ImageFileUtils.getStickersFolder(context) + "/" + data.toString() + ".png";

        AssetManager assetManager = MainApplication.Companion.getContext().getAssets();

        try {
            is = assetManager.open(dataString);
        } catch (IOException e) {
            e.printStackTrace();
        }

        BitmapFactory.decodeStream(is, null, options);

        return options;
    }
}
