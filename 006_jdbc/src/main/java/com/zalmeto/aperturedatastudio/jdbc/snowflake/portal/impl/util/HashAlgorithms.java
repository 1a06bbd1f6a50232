package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The digest used to fingerprint content.
 */
public enum HashAlgorithms {
    DEFAULT("SHA-256");

    private final String algorithm;

    HashAlgorithms(String algorithm) {
        this.algorithm = algorithm;
    }

    public MessageDigest newMessageDigest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm);
    }
}
