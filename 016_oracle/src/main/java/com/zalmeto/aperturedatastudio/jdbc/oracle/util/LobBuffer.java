package com.zalmeto.aperturedatastudio.jdbc.oracle.util;

/**
 * The bytes of a valid LOB locator, held for the connection until the LOB is closed.
 */
public class LobBuffer {
    public final byte[] data;
    public final int length;

    public LobBuffer(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
