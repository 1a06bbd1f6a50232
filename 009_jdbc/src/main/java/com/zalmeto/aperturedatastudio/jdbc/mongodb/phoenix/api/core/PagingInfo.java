package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

/**
 * How an object of the source pages its rows; a source that pages says how (its subclass).
 */
public abstract class PagingInfo {

    /** The way the next page is requested. */
    public abstract PagingMode getMode();

    /** The most rows one page holds; 0 when the source sets no limit. */
    public abstract int getMaximumPageSize();
}
