package com.zalmeto.aperturedatastudio.jdbc.rightnowbase;

/**
 * A token of SQL text: its type (see SqlTokenizer) and its text as written.
 */
public class Token {

    public int type;
    public String text;

    Token(int type, String text) {
        this.type = type;
        this.text = text;
    }

    @Override
    public String toString() {
        return type + ":" + text;
    }
}
