package com.zalmeto.aperturedatastudio.jdbc.oracle.util;

/**
 * A sink for generated SQL text; the charset, when given, is that of the text's destination.
 */
public interface UtilStringStream {

    void write(String text, CharsetInfo charsetInfo) throws Exception;
}
