package com.zalmeto.aperturedatastudio.rightnowutil;

/**
 * Finds a byte pattern in a byte array.
 */
public class ByteSearcher {

    /** The first index at or after from where the pattern starts, or -1. */
    public int find(byte[] data, byte[] pattern, int from) throws MessageException {
        return find(data, pattern, from, data.length);
    }

    /**
     * The first index in [from, to) where the whole pattern lies before to, or -1.
     * @throws MessageException for an empty pattern, which has no place to be found at.
     */
    public int find(byte[] data, byte[] pattern, int from, int to) throws MessageException {
        if (pattern.length == 0)
            throw new MessageException("Empty search pattern");
        int last = Math.min(to, data.length) - pattern.length;
        outer:
        for (int i = Math.max(from, 0); i <= last; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }
}
