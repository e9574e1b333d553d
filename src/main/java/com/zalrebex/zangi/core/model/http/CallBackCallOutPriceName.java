/*
 * Pairs two price-and-quantity entries, one for call back and one for outgoing calls, with the
 * currency code, country name and phone code they apply to. The fields are package-private and
 * reached through plain getters and setters that do no checks, so any of them may be null.
 */
package com.zalrebex.zangi.core.model.http;

public class CallBackCallOutPriceName {
    CallBackItem callBack;
    CallBackItem outCall;
    String currencyCode;
    String countryName;
    String phoneCode;

    public CallBackItem getCallBack() {
        return callBack;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public CallBackItem getOutCall() {
        return outCall;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setCallBack(CallBackItem callBack) {
        this.callBack = callBack;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setOutCall(CallBackItem outCall) {
        this.outCall = outCall;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

}
