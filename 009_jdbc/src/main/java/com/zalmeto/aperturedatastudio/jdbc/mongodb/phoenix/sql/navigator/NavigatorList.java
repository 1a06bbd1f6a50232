package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * Result rows read from a source for a session, described by the result's descriptor.
 */
public class NavigatorList extends AppendableNavigator {

    final SqlSession session;
    final ResultDescriptor descriptor;

    public NavigatorList(SqlSession session, ResultDescriptor descriptor) {
        this.session = session;
        this.descriptor = descriptor;
    }

    /**
     * Converts every value to its column's type, so that the rows can be indexed and compared.
     * Rows without a descriptor, or columns without a type, are left as they are.
     */
    public void prepareRows(SqlSession session) {
        if (descriptor == null) {
            return;
        }
        SqlTypes[] types = descriptor.types;
        for (int r = 0; r < size; r++) {
            Object[] row = table[r];
            for (int c = 0; c < row.length && c < types.length; c++) {
                if (types[c] != null && row[c] != null) {
                    row[c] = types[c].convert(session, row[c], null);
                }
            }
        }
    }

    /** True when the list holds a row. */
    public boolean hasRows(SqlSession session) {
        return size > 0;
    }
}
