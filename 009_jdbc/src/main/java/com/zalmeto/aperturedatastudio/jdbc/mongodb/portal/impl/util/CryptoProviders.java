package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The message digests the driver uses, each a new MessageDigest per call.
 */
public enum CryptoProviders {
    SHA_256("SHA-256");

    private final String algorithm;

    CryptoProviders(String algorithm) {
        this.algorithm = algorithm;
    }

    public MessageDigest createDigest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm);
    }
}
