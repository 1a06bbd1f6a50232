package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/**
 * A clob whose data is not held in memory and is read without a local buffer: each call goes
 * straight to the native clob.
 */
public class UnbufferedClob extends ClobDelegate {

    public UnbufferedClob(ClobBase clob, BaseExceptions exceptions) {
        super(clob, exceptions);
    }
}
