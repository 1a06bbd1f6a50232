package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

/**
 * A query run by the adapter, with its child queries and its header (offset and limit).
 */
public interface QueryParameter extends QueryBuilder {
    int getChildCount();

    QueryParameter getChild(int index);

    Object getHeader();

    /**
     * @return true for queries the driver runs for itself, which are not logged
     */
    boolean isInternal();
}
