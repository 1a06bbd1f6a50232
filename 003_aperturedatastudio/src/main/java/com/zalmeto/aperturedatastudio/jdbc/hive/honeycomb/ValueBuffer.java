/*
 * Mutable pair of a byte array and how many of its bytes hold data.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

public class ValueBuffer {
    @SuppressWarnings("unused")
    private static String footprint = "$Revision$";

    public byte[] dataBuffer;
    public int length;

    public ValueBuffer() {
    }
}
