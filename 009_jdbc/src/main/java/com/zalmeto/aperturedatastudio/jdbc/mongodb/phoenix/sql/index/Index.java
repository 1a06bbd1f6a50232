package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Row;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.IndexNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowIterator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowLookup;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;

/**
 * An index of a table (HSQLDB's Index): the order of the table's rows by some of its columns. The
 * rows themselves are kept by each session's store of the table.
 */
public interface Index {

    Index[] EMPTY = new Index[0];

    ColumnRef getName();

    int[] getColumnIds();

    int getColumnCount();

    boolean isUnique();

    /** Orders the indexes of a table: the primary key index first, then by creation. */
    int getSortKey();

    int getOrdinal();

    void setOrdinal(int ordinal);

    /** Adds the row to the index's order in the store. */
    void insert(SqlSession session, PersistHandle store, Row row);

    /** The rows whose key columns equal the leading values. */
    RowLookup find(SqlSession session, PersistHandle store, Object[] values);

    RowLookup findRow(SqlSession session, PersistHandle store, Object[] values);

    RowLookup lookup(SqlSession session, PersistHandle store, Object[] values);

    /** The rows in index order from the first whose key is not below the given key (null: all). */
    RowIterator firstRow(SqlSession session, PersistHandle store, Object[] key);

    IndexNavigator openNavigator(SqlSession session, PersistHandle store, int offset);

    IndexNavigator navigate(PersistHandle store);

    boolean isEmpty(PersistHandle store);
}
