package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests by algorithm. INSTANCE is the default one, used to fingerprint names.
 */
public enum DigestProvider {
    INSTANCE("SHA-256"), SHA256("SHA-256");

    private final String algorithm;

    DigestProvider(String algorithm) {
        this.algorithm = algorithm;
    }

    public MessageDigest newDigest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm);
    }

    public MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
        return newDigest();
    }
}
