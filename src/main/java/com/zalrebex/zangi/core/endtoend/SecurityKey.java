package com.zalrebex.zangi.core.endtoend;

/**
 * A session key with a contact (a row of security_key): the contact's key id, the length of the
 * record data, the contact's identity public key and the session record.
 */
public class SecurityKey {
    private String keyID;
    private Integer keyLength;
    private byte[] oKeyPublic;
    private byte[] recData;

    /**
     * The arrays are stored as given, not copied, and the getters return them as they are. Changes
     * by any holder are seen by all.
     */
    public SecurityKey(String keyID, Integer keyLength, byte[] oKeyPublic, byte[] recData) {
        this.keyID = keyID;
        this.keyLength = keyLength;
        this.oKeyPublic = oKeyPublic;
        this.recData = recData;
    }

    public String getKeyID() {
        return keyID;
    }

    public void setKeyID(String keyID) {
        this.keyID = keyID;
    }

    public Integer getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(Integer keyLength) {
        this.keyLength = keyLength;
    }

    public byte[] getOKeyPublic() {
        return oKeyPublic;
    }

    public void setOKeyPublic(byte[] oKeyPublic) {
        this.oKeyPublic = oKeyPublic;
    }

    public byte[] getRecData() {
        return recData;
    }

    public void setRecData(byte[] recData) {
        this.recData = recData;
    }
}
