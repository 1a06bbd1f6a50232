package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests by name.
 */
public final class DigestProvider
{
    private DigestProvider()
    {
    }

    /** A new MD5 digest. */
    public static MessageDigest getMd5() throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance("MD5");
    }
}
