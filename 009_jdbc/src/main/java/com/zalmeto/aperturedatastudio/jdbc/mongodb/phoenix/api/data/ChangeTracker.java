package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

/**
 * The page of rows a data session is reading (AbstractDataAdapter.getDataPage/setDataPage); a
 * session that reads by pages keeps its current page here.
 */
public class ChangeTracker {

    /**
     * Called when the session replaces this tracker (RestSession.setDataPage). Changes are handed
     * out as they are collected, so nothing is left to flush.
     */
    public void commit() {
    }
}
