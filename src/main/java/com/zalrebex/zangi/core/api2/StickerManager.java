/*
 * Contract for sticker packs and single stickers: lists packs and their BucketBox entries,
 * downloads stickers with or without an Activity and TransferCallback, reports whether one is
 * downloaded, resolves file, thumbnail, URL and path values, and keeps a recent-stickers list.
 * Packs are addressed by int id in most calls, but removeStickerPack takes a long and getPackName
 * a String, so convert ids at the call site.
 */
package com.zalrebex.zangi.core.api2;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sticker.BucketBox;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.model.sticker.StickerDownloadingItem;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface StickerManager extends Startable {

        /**
         * Returns StickerDownloadingItem entries, whereas getRecentStickersItems returns the
         * RecentStickersItem type that addRecentSticker takes.
         */
        ArrayList<StickerDownloadingItem> getRecentStickers();

        File getStickerFile(String key, Context context);

        boolean isDownloaded(String photoEntry);

        ArrayList<RecentStickersItem> getRecentStickersItems();

        List<BucketBox> getStickersByPack(int pakID);

        List<StickerBucket> getStickerPacks();

        StickerBucket getStickerPack(int bucketId);

        void clearStickerCache();

        File getThumbnailFile(String key, Context context);

        String getStickerUrl(String installationId);

        /**
         * This form adds a pack id, an Activity and a TransferCallback; the three-argument form
         * takes only name, URL and path.
         */
        void downloadSticker(String stickerName, String stickerUrl, String stickerPath, int packId, Activity rootActivity, TransferCallback transferCallback);

        void updateStickerPack(int packId, long time);

        void deleteStickerPack(StickerBucket bucket);

        void downloadSticker(String stickerName, String stickerUrl, String stickerPath);

        void setStickerPackVisible(int packId, boolean isChecked);

        void setStickerPackEnabled(int packId, boolean isChecked);

        String getStickerPath(String stickers);

        boolean isSticker(String stickerName);

        StickerServiceImpl.StickerPathInfo getStickerDownload(String name);

        /**
         * The two isDownloaded overloads differ only by the added sticker name.
         */
        boolean isDownloaded(String photoEntry, String stickerName);

        void addRecentSticker(RecentStickersItem reItem, boolean notify);

        String getPackName(String currentPackId);

        void addStickerPack(StickerBucket stickerBucket);

        /**
         * Returns its ServiceResult directly rather than through a callback.
         */
        ServiceResult<StickersServiceResultItem> fetchStickers(String url, String queryData );

        void removeStickerPack(long packId);

        String getStickerLocalPath(String conversationJid);
}
