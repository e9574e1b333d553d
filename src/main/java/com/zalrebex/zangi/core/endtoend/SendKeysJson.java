package com.zalrebex.zangi.core.endtoend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A number's public keys as the key server sends them (the fields addCryptKey uploads).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SendKeysJson {
    /**
     * Field names must match the server's JSON keys. Unknown keys are skipped, so a key the server
     * adds does not fail the parse.
     */
    public String identityKeyPublic;
    public String signedKeyPublic;
    public String signedPreKeySignature;
    public String sessionKeyPublic;
    public int signedPreKeyId;
    public int sessionPreKeyId;
    public int registrationId;
}
