/*
 * Login result holding a username, a dummy flag, a gift flag and count, and nested PromotionData.
 * The primitive fields default to 0 or false when never set, so a missing value looks the same as
 * a real zero; promotionData stays null until set.
 */
package com.zalrebex.zangi.core.model.http;

public class LoginResultItem {
    int giftCount;
    boolean dummy;
    String username;
    PromotionData promotionData;
    boolean gift;

    public int getGiftCount() {
        return giftCount;
    }

    public PromotionData getPromotionData() {
        return promotionData;
    }

    public String getUsername() {
        return username;
    }

    public boolean isDummy() {
        return dummy;
    }

    public boolean isGift() {
        return gift;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    public void setGift(boolean gift) {
        this.gift = gift;
    }

    public void setGiftCount(int giftCount) {
        this.giftCount = giftCount;
    }

    public void setPromotionData(PromotionData promotionData) {
        this.promotionData = promotionData;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
