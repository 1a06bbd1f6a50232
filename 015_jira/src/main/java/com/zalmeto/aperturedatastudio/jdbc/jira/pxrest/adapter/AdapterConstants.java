/*
 * Holds shared defaults and limits for the REST adapter; as interface fields they are implicitly
 * public, static and final.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

/**
 * Constants used by the REST adapter.
 */
public interface AdapterConstants {
    int DEFAULT_PAGE_SIZE = 32;
    
    int MAX_FIELD_LENGTH = 36;

    int MAX_ROW_LIMIT = 100;
    
    int MAX_RETRY_COUNT = 5;

    boolean ENABLED_DEFAULT = false;

    int DEFAULT_SCALE = 32;
}
