package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.syntax;

/**
 * Enumeration of token types returned from the tokenizer.
 */
public enum TokenType {
    /**
     * An identifier. value is the identifier name.
     */
    IDENTIFIER,

    /**
     * A query or DML parameter.
     */
    PARAMETER,

    /**
     * SQL keyword.
     */
    KEYWORD,

    /**
     * A function name.
     */
    FUNCTION,

    /**
     * A comment.
     */
    COMMENT,

    /**
     * A string literal.
     */
    STRING,

    /**
     * A binary string literal.
     */
    BYTES,

    /**
     * A numeric constant.
     */
    NUMBER,

    /**
     * Anything else, such as punctuation.
     */
    OTHER;
}
