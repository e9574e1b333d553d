/*
 * Registration check result that records whether a user is registered and whether the balance
 * suffices, along with a details text.
 */
package com.zalrebex.zangi.core.model.http;

public class ZangiRegUser {

    private String details;
    private Boolean hasEnoughBalance;
    private Boolean isRegistered;

    /**
     * Leaves all three fields null, so both flags read as neither true nor false until they are
     * set.
     */
    public ZangiRegUser() {
    }

    /**
     * Takes isRegistered before hasEnoughBalance. Both are Boolean, so a call with the two swapped
     * still compiles.
     */
    public ZangiRegUser(Boolean isRegistered, Boolean hasEnoughBalance, String details) {
        this.isRegistered = isRegistered;
        this.hasEnoughBalance = hasEnoughBalance;
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
    public Boolean getHasEnoughBalance() {
        return hasEnoughBalance;
    }
    public Boolean getIsRegistered() {
        return isRegistered;
    }
    public void setDetails(String details) {
        this.details = details;
    }
    public void setHasEnoughBalance(Boolean hasEnoughBalance) {
        this.hasEnoughBalance = hasEnoughBalance;
    }
    public void setIsRegistered(Boolean isRegistered) {
        this.isRegistered = isRegistered;
    }

}
