package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

/**
 * A sink for generated text; the transliterator, when given, is that of the text's destination.
 */
public interface UtilStringStream
{
    void write(String text, Transliterator transliterator) throws LoadException;
}
