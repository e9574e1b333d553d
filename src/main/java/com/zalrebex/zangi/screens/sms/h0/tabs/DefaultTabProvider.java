/*
 * Holds a fixed tab type and, optionally, a sticker bucket, and returns both unchanged through
 * getTab and getStickerPack.
 */
package com.zalrebex.zangi.screens.sms.h0.tabs;

import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.screens.sms.h0.api.TabProvider;

public class DefaultTabProvider implements TabProvider {

    private TabType tab;
    private StickerBucket stickerPack;

    /**
     * With this constructor the sticker pack stays null, so getStickerPack returns null.
     */
    public DefaultTabProvider(TabType tab){
        this.tab = tab;
    }

    public DefaultTabProvider(TabType tab, StickerBucket stickerBucket, boolean t) {
        this.tab = tab;
        this.stickerPack = stickerBucket;
    }

    private TabType currentTab(){
        return this.tab;
    }

    @Override
    public TabType getTab() {
        return currentTab();
    }

    public StickerBucket getStickerPack(){
        return this.stickerPack;
    }
}
