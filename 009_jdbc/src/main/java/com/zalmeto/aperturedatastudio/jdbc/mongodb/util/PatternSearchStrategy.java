package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

/**
 * Search for a pattern of any length (Knuth-Morris-Pratt). The failure table is kept for the last
 * pattern, so one instance serves repeated searches for the same pattern.
 */
public class PatternSearchStrategy implements UtilSearchStrategy
{
    private byte[] lastPattern;
    private int[] failure;

    @Override
    public long search(byte[] data, byte[] pattern, int startPos)
    {
        if (pattern.length == 0) return startPos;
        if (pattern != lastPattern) {
            failure = new int[pattern.length];
            for (int i = 1, k = 0; i < pattern.length; i++) {
                while (k > 0 && pattern[i] != pattern[k]) k = failure[k - 1];
                if (pattern[i] == pattern[k]) k++;
                failure[i] = k;
            }
            lastPattern = pattern;
        }
        for (int i = Math.max(startPos, 0), k = 0; i < data.length; i++) {
            while (k > 0 && data[i] != pattern[k]) k = failure[k - 1];
            if (data[i] == pattern[k]) k++;
            if (k == pattern.length) return i - pattern.length + 1;
        }
        return -1;
    }
}
