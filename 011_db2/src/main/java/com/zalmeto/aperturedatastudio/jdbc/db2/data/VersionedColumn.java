package com.zalmeto.aperturedatastudio.jdbc.db2.data;

/**
 * <p>
 * This interface represents an SQL column that can be nullable.
 * </p>
 * 
 */
public interface VersionedColumn extends NullableDataValue, DataHolder
{
    /**
     * Revision marker.
     * 
     */
    String revisionTag3 = "$Revision$";
}
