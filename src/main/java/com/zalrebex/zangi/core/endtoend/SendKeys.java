package com.zalrebex.zangi.core.endtoend;

/**
 * A contact's public keys, decoded, as the engine takes them to open a session.
 */
public class SendKeys {
    /**
     * Raw key bytes; SendKeysJson carries the same fields as strings, and the int ids go across
     * unchanged.
     */
    public byte[] identityKeyPublic;
    public byte[] signedKeyPublic;
    public byte[] signedPreKeySignature;
    public byte[] sessionKeyPublic;
    public int signedPreKeyId;
    public int sessionPreKeyId;
    public int registrationId;
}
