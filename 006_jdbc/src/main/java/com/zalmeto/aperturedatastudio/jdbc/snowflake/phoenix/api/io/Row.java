/*
 * Holds one row as an optional header cell plus an array of value cells, and can also carry a
 * SqlException for that row; appendTo renders it as semicolon-separated name=value pairs.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * Simple object representing a row of data.
 */
public class Row {
    private Cell header;
    private Cell[] values;
    private SqlException error;

    public Row(final Cell[] values) {
        this.values = values;
    }

    public Row(final Cell header, final Cell[] values) {
        setHeader(header);
        this.values = values;
    }

    /**
     * values stays null, so getValues returns null and appendTo writes only the header.
     */
    public Row(final Cell header) {
        setHeader(header);
    }

    public Cell[] getValues() {
        return this.values;
    }

    public void setHeader(final Cell header) {
        this.header = header;
    }

    public Cell getHeader() {
        return this.header;
    }

    /**
     * With header id=7 and cells a=1 and b=2, this writes id=7;a=1;b=2. Without a header the text
     * starts with a semicolon, and every array element must be non-null.
     */
    public void appendTo(final StringBuilder b) {
        if (this.header != null) {
            this.header.appendTo(b);
        }
        if (this.values != null) {
            for (int i = 0; i < this.values.length; ++i) {
                final Cell ri = this.values[i];
                b.append(";");
                ri.appendTo(b);
            }
        }
    }

    public void setError(final SqlException error) {
        this.error = error;
    }

    public SqlException getError() {
        return this.error;
    }

}
