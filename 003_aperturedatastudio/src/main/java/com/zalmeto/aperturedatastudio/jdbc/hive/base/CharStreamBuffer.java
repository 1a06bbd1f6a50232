package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** The chars of a streamed character value, read back as a Reader or a String. */
public class CharStreamBuffer extends CharAccumulator {
    public CharStreamBuffer(int initialSize, BaseExceptions exceptions) {
        super(initialSize, exceptions);
    }
}
