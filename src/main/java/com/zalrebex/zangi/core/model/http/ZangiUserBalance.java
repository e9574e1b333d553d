package com.zalrebex.zangi.core.model.http;

import java.math.BigDecimal;

/**
 * Account balance held as a BigDecimal together with its currency code.
 */
public class ZangiUserBalance {

    /**
     * Starts at zero rather than null, so reading an unset balance gives 0; setBalance accepts
     * null and would replace it.
     */
    private BigDecimal balance = new BigDecimal(0);
    private String currencyCode;

    public BigDecimal getBalance() {
        return balance;
    }
    public String getCurrencyCode() {
        return currencyCode;
    }
    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}
