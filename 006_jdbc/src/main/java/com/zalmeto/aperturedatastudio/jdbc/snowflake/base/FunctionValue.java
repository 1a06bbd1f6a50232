package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

/** A {fn ...} escape: the id of the function and the text it is written with. */
public class FunctionValue {

    private final int functionId;
    private final String nativeText;

    public FunctionValue(int functionId, String nativeText) {
        this.functionId = functionId;
        this.nativeText = nativeText;
    }

    public int getFunctionId() {
        return functionId;
    }

    public String getNativeText() {
        return nativeText;
    }
}
