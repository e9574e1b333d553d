package com.zalrebex.zangi.core.endtoend;

/**
 * A number's end-to-end subscription (a row of end_to_end_subscription): the number and its
 * status value.
 */
public class UserSubscription {
    private String username;
    /**
     * The raw status as stored in the table, not the enum. CryptSubscriptionStatus gives 0 for off
     * and 1 for on.
     */
    private int statusInt;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getStatusInt() {
        return statusInt;
    }

    public void setStatusInt(int statusInt) {
        this.statusInt = statusInt;
    }
}
