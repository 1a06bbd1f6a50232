package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/** A {fn ...} escape: the id of the scalar function (16 CURDATE, 17 CURTIME, 18 NOW) and its text. */
public class FunctionToken {
    private final int functionId;
    private final String text;

    public FunctionToken(int functionId, String text) {
        this.functionId = functionId;
        this.text = text;
    }

    public int getFunctionId() {
        return functionId;
    }

    public String getText() {
        return text;
    }
}
