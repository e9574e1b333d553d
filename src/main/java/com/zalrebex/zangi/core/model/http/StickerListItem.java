package com.zalrebex.zangi.core.model.http;

import java.io.Serializable;

/**
 * Sticker package listing with author, name, description, country, category, price, product id,
 * URL, counts and position, plus featured, free and purchased flags. It implements Serializable,
 * and every field is a primitive, a String or a Boolean, so instances can pass through Java
 * serialization.
 */
public class StickerListItem implements Serializable {
    private String author;
    /**
     * count, position and stickerPackageId are primitives that read 0 when unset.
     */
    private int count;
    private String country;
    private String desc;
    /**
     * The featured, free and purchased flags are boxed Booleans and may be null.
     * Boolean.TRUE.equals(getFree()) treats null as false, while if (getFree()) unboxes and throws
     * a NullPointerException.
     */
    private Boolean featured;
    private Boolean free;
    private String name;
    private int position;
    /**
     * The price is kept as text, so no arithmetic or currency conversion happens on it here.
     */
    private String price;
    private String prodId;
    private Boolean purchased;
    private String stickerCategory;
    private int stickerPackageId;
    private String url;

    public String getAuthor() {
        return author;
    }
    public int getCount() {
        return count;
    }
    public String getCountry() {
        return country;
    }
    public String getDesc() {
        return desc;
    }
    public Boolean getFeatured() {
        return featured;
    }
    public Boolean getFree() {
        return free;
    }
    public String getName() {
        return name;
    }
    public int getPosition() {
        return position;
    }
    public String getPrice() {
        return price;
    }
    public String getProdId() {
        return prodId;
    }
    public Boolean getPurchased() {
        return purchased;
    }
    public String getStickerCategory() {
        return stickerCategory;
    }
    public int getStickerPackageId() {
        return stickerPackageId;
    }
    public String getUrl() {
        return url;
    }
    public void setAuthor(String author) {
        this.author = author;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    public void setFeatured(Boolean featured) {
        this.featured = featured;
    }
    public void setFree(Boolean free) {
        this.free = free;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void setPrice(String price) {
        this.price = price;
    }
    public void setProdId(String prodId) {
        this.prodId = prodId;
    }
    public void setPurchased(Boolean purchased) {
        this.purchased = purchased;
    }
    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }
    public void setStickerPackageId(int stickerPackageId) {
        this.stickerPackageId = stickerPackageId;
    }
    public void setUrl(String url) {
        this.url = url;
    }
}
