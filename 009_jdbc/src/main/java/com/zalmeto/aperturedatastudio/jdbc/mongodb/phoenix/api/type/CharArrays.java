package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

public final class CharArrays {

    private CharArrays() {
    }

    /** A new array holding the chars of s. */
    public static char[] toCharArray(CharSequence s) {
        char[] chars = new char[s.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = s.charAt(i);
        }
        return chars;
    }
}
