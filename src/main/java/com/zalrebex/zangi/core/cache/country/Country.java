package com.zalrebex.zangi.core.cache.country;

import java.io.Serializable;

/**
 * One row of the countries table: its id, ISO code, title and dialing code.
 */
public class Country implements Serializable {
    /**
     * Set from the table row. The three-argument constructor leaves it at 0.
     */
    private int id;
    private String iso;
    private String title;
    /**
     * Kept as an int, so the dialing code carries no plus sign and no leading zeros. Example: 44,
     * not "+44".
     */
    private int code;

    public Country() {
    }

    public Country(String iso, String title, int code) {
        this.iso = iso;
        this.title = title;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
