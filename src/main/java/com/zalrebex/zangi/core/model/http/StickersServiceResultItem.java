package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * Sticker service response that groups three lists: banner ids as Integers, StickerListItem
 * packages and StickersTabInfoItem tabs. Each list is null until its setter runs, and each getter
 * returns the stored reference itself.
 */
public class StickersServiceResultItem {
    List<Integer> banners;
    List<StickerListItem> stickers;
    List<StickersTabInfoItem> tabInfo;

    public List<Integer> getBanners() {
        return banners;
    }

    public List<StickerListItem> getStickers() {
        return stickers;
    }

    public List<StickersTabInfoItem> getTabInfo() {
        return tabInfo;
    }

    public void setBanners(List<Integer> banners) {
        this.banners = banners;
    }

    public void setStickers(List<StickerListItem> stickers) {
        this.stickers = stickers;
    }

    public void setTabInfo(List<StickersTabInfoItem> tabInfo) {
        this.tabInfo = tabInfo;
    }
}
