/*
 * Plain data holder for per-call account details: balance, currency, credit and block flags, call
 * identifiers and username. ZangiAVSessionUI.parseCallInfo fills it from JSON with a default
 * Jackson ObjectMapper, which binds each field through its matching getter and setter pair. Fields
 * absent from the JSON keep Java defaults, which are 0.0, false or null.
 */
package com.zalrebex.zangi.core.signal;

public class CallInfo {

    private double balance;
    private boolean blocked;
    private String callId;
    private String callNumber;
    private String currencyCode;
    private boolean hasCredit;
    private boolean internal;
    private String username;

    public double getBalance() {
        return balance;
    }

    public String getCallId() {
        return callId;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getUsername() {
        return username;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Jackson drops the "is" prefix, so this getter and setHasCredit both map to the JSON property
     * "hasCredit", not "isHasCredit".
     */
    public boolean isHasCredit() {
        return hasCredit;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setHasCredit(boolean hasCredit) {
        this.hasCredit = hasCredit;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
