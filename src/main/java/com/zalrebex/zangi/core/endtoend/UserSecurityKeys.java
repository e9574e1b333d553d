package com.zalrebex.zangi.core.endtoend;

/**
 * The user's own key set, which the engine creates (CreateKeys) and is given back (SetKeys).
 */
public class UserSecurityKeys {
    public byte[] identityKeyPublic;
    /**
     * The private halves sit next to the public ones. SendKeys carries only the public fields and
     * the ids.
     */
    public byte[] identityKeyPrivate;
    public byte[] signedKeyPublic;
    public byte[] signedKeyPrivate;
    public byte[] signedPreKeySignature;
    public byte[] sessionKeyPublic;
    public byte[] sessionKeyPrivate;
    public int signedPreKeyId;
    public int sessionPreKeyId;
    public int registrationId;
}
