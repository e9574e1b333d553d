/*
 * Mutable holder for a blocked number record: a numeric id, the blocked number string and a
 * further string field, each with a plain getter and setter, all unset until assigned.
 */
package com.zalrebex.zangi.core.model.block.number;

public class ZangiBlockNumber {
    private long id;
    private String blockedNumber;
    private String blockedExField;

    public String getBlockedExField() {
        return blockedExField;
    }

    public String getBlockedNumber() {
        return blockedNumber;
    }

    public long getId() {
        return id;
    }

    public void setBlockedExField(String blockedExField) {
        this.blockedExField = blockedExField;
    }

    public void setBlockedNumber(String blockedNumber) {
        this.blockedNumber = blockedNumber;
    }

    public void setId(long id) {
        this.id = id;
    }

}
