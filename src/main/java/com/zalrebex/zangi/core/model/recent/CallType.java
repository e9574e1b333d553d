/*
 * Enumerates the kinds of call-history entries. Each constant carries an integer code and a label,
 * and fromCode maps a code back to its constant.
 */
package com.zalrebex.zangi.core.model.recent;

public enum CallType {
    INCOMING(1, "Incoming"),
    OUTGOING(2, "Outgoing"),
    CALLBACK(3, "Callback"),
    CANCELED(4, "Canceled"),
    MISSED(5, "Missed"),
    FAILED(6, "Failed"),
    CALL_OUT(7, "Zangi_out"),
    GROUP_INCOMING(8, "Group Incoming"),
    GROUP_OUTGOING(9, "Group OutGoing"),
    MISSED_GROUP_CALL(10, "Missed Group");

    private int code;
    private String label;


    CallType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans all ten constants in order. An unmatched code such as 0 or 11 returns null, so callers
     * must handle null.
     */
    public static CallType fromCode(int code) {
        for (CallType type : values()) {
            if (code == type.getCode()) {
                return type;
            }
        }
        return null;
    }
}
