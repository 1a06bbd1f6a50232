package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueType;

/**
 * A reader of result rows, forward-only unless it says otherwise. Readers name the same operation
 * in more than one way; each group of names below is one operation, and a reader implements one
 * name of each group it supports (the others reach it).
 */
public interface Cell
{
    /** The number of value columns of a row. */
    int getFieldCount();

    // ---- moving: next / nextRow ----

    /** Moves to the next row; false when there is none. */
    default boolean next()
    {
        return nextRow();
    }

    /** A reader that moves only through next() has no rows of its own here. */
    default boolean nextRow()
    {
        return false;
    }

    /** A reader over rows it does not own has nothing to release. */
    default void close()
    {
    }

    default boolean isClosed()
    {
        return false;
    }

    default boolean isScrollable()
    {
        return false;
    }

    /** Positioning needs a scrollable reader; a forward-only reader cannot go back. */
    default Cell goToRow(int row)
    {
        throw new IllegalStateException("The reader is forward-only and cannot go to row " + row);
    }

    default boolean isBatched()
    {
        return false;
    }

    default boolean isLast()
    {
        return false;
    }

    // ---- position and counts: getCurrentRow / getRowOffset; getRowCount;
    //      getTotalRowCount / getTotalCount / getRowIdCount (-1: not known) ----

    default int getCurrentRow()
    {
        return getRowOffset();
    }

    default int getRowOffset()
    {
        return 0;
    }

    default int getRowCount()
    {
        return 0;
    }

    default long getTotalRowCount()
    {
        return getTotalCount();
    }

    default long getTotalCount()
    {
        return getRowIdCount();
    }

    default long getRowIdCount()
    {
        return -1;
    }

    // ---- values: getValue / getObject; getValueAs / getTypedValue / translate / getAttribute ----

    default Object getValue(int index)
    {
        return getObject(index);
    }

    default Object getObject(int index)
    {
        return getValue(index);
    }

    default Object getValueAs(int index, ValueType type)
    {
        return getTypedValue(index, type);
    }

    default Object getTypedValue(int index, ValueType type)
    {
        return translate(index, type);
    }

    default Object translate(int index, ValueType type)
    {
        return getAttribute(index, type);
    }

    /** The value in the reader's own type when no conversion is asked for. */
    default Object getAttribute(int index, ValueType type)
    {
        return getValue(index);
    }

    default boolean wasNull()
    {
        return isNull();
    }

    default boolean isNull()
    {
        return false;
    }

    default long getLong()
    {
        return getRowIdCount();
    }

    default int getType()
    {
        return 0;
    }

    default int getFlags()
    {
        return 0;
    }

    // ---- metadata: getColumnMetadata / getColumnType / getFieldType;
    //      getMetadata / getTableType / getTableMetadata / getMetadataSet ----

    default ColumnMetadata getColumnMetadata(int index)
    {
        return getColumnType(index);
    }

    default ColumnMetadata getColumnType(int index)
    {
        return getFieldType(index);
    }

    default ColumnMetadata getFieldType(int index)
    {
        return getColumnMetadata(index);
    }

    default Metadata getMetadata()
    {
        return getTableType();
    }

    default Metadata getTableType()
    {
        return getTableMetadata();
    }

    default Metadata getTableMetadata()
    {
        return getMetadataSet();
    }

    default Metadata getMetadataSet()
    {
        return getMetadata();
    }

    // ---- child readers (expanded entities): getColumnCount / getChildCount;
    //      getColumnReader / getFieldKey / getNestedRecord / getCell ----

    default int getColumnCount()
    {
        return getChildCount();
    }

    default int getChildCount()
    {
        return 0;
    }

    default Cell getColumnReader(int index)
    {
        return getFieldKey(index);
    }

    default Cell getFieldKey(int index)
    {
        return getNestedRecord(index);
    }

    default Cell getNestedRecord(int index)
    {
        return getCell(index);
    }

    default Cell getCell(int index)
    {
        throw new IndexOutOfBoundsException("No child reader " + index + " of " + getColumnCount());
    }

    // ---- navigation and complex columns: getNavigationCount / getRowFieldCount;
    //      getColumn / getNestedColumn / getField / getNavigationReader ----

    default int getNavigationCount()
    {
        return getRowFieldCount();
    }

    default int getRowFieldCount()
    {
        return 0;
    }

    default Column getColumn(int index)
    {
        return getNestedColumn(index);
    }

    default Column getNestedColumn(int index)
    {
        return getField(index);
    }

    default Column getField(int index)
    {
        return getNavigationReader(index);
    }

    default Column getNavigationReader(int index)
    {
        throw new IndexOutOfBoundsException("No column reader " + index + " of " + getNavigationCount());
    }
}
