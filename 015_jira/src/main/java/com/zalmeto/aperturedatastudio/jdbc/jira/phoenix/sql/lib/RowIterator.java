package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.lib;

/** Rows read one after the other. */
public interface RowIterator
{
    boolean hasNext();

    /** The next row; the row class depends on what is read. */
    Object next();
}
