package com.zalrebex.zangi.core.model.http;

/**
 * Result statuses, each tied to the text it matches.
 */
public enum ServiceResultEnum {
    SUCCESS("OK"),
    FAILED("FAILED");

   private String result;

   ServiceResultEnum(String result){
       this.result=result;
   }

    /**
     * Scans every constant and matches its text ignoring case, so "ok" gives SUCCESS; an unknown
     * string or null gives null.
     */
    public static ServiceResultEnum getStatus(String result) {
        ServiceResultEnum[] values = ServiceResultEnum.values();
        for (ServiceResultEnum value : values) {
            if (value.getResult().equalsIgnoreCase(result)) {
                return value;
            }
        }
        return null;
    }

    public String getResult() {
        return result;
    }
}
