package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * SHA-256 fingerprints of text.
 */
public enum HashUtil {
    INSTANCE;

    /** The SHA-256 of the UTF-8 text: URL-safe Base64 without padding, or lower-case hex. */
    public String hash(String text, boolean urlSafe) {
        byte[] digest;
        try {
            digest = DigestProvider.SHA256.newDigest().digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return urlSafe ? Base64.getUrlEncoder().withoutPadding().encodeToString(digest) : HexCodec.toHex(digest).toLowerCase();
    }
}
