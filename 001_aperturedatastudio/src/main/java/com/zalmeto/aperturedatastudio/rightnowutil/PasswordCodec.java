package com.zalmeto.aperturedatastudio.rightnowutil;

import java.security.SecureRandom;

/**
 * Keeps secrets in memory masked with a random key of its own, so that they don't stand
 * in plain text in the heap.
 */
public class PasswordCodec {

    private final char[] key = new char[32];

    public PasswordCodec() {
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < key.length; i++)
            key[i] = (char) random.nextInt(Character.MAX_VALUE + 1);
    }

    /** The masked characters of the value; null stays null. */
    public char[] encode(String value) {
        if (value == null)
            return null;
        char[] masked = value.toCharArray();
        for (int i = 0; i < masked.length; i++)
            masked[i] ^= key[i % key.length];
        return masked;
    }

    public String decode(char[] masked) {
        if (masked == null)
            return null;
        char[] plain = new char[masked.length];
        for (int i = 0; i < masked.length; i++)
            plain[i] = (char) (masked[i] ^ key[i % key.length]);
        return new String(plain);
    }
}
