package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

/**
 * How the rows of a paged object are requested: in one call, by row offset, by page number, or by
 * the continuation token of the previous page.
 */
public enum PagingMode {
    NONE,
    OFFSET,
    PAGE,
    TOKEN
}
