/*
 * Holds nine int counters for promotions: gift, mining with its coefficient and limit, rate and
 * share, each with a matching count field where one exists. LoginResultItem carries one of these
 * as promotionData. Every field defaults to 0 and is set and read through plain accessors, so an
 * unset value cannot be told apart from a real zero. No method here combines the numbers; for
 * instance, miningCoef and miningLimit are stored as given and never applied to mining.
 */
package com.zalrebex.zangi.core.model.http;

public class PromotionData {
    int gift;
    int giftCount;
    int mining;
    int miningCoef;
    int miningLimit;
    int rate;
    int rateCount;
    int share;
    int shareCount;

    public int getGift() {
        return gift;
    }

    public int getGiftCount() {
        return giftCount;
    }

    public int getMining() {
        return mining;
    }

    public int getMiningCoef() {
        return miningCoef;
    }

    public int getMiningLimit() {
        return miningLimit;
    }

    public int getRate() {
        return rate;
    }

    public int getRateCount() {
        return rateCount;
    }

    public int getShare() {
        return share;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setGift(int gift) {
        this.gift = gift;
    }

    public void setGiftCount(int giftCount) {
        this.giftCount = giftCount;
    }

    public void setMining(int mining) {
        this.mining = mining;
    }

    public void setMiningCoef(int miningCoef) {
        this.miningCoef = miningCoef;
    }

    public void setMiningLimit(int miningLimit) {
        this.miningLimit = miningLimit;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRateCount(int rateCount) {
        this.rateCount = rateCount;
    }

    public void setShare(int share) {
        this.share = share;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }
}
