package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;

/**
 * Typed view over a ParseNodeList. add accepts only ColumnInfo2, so the cast in get always holds.
 */
public class ColumnInfoList {
    private static String footprint = "$Revision$";
    ParseNodeList columns;

    public ColumnInfoList() {
        columns = new ParseNodeList();
    }

    public void add(ColumnInfo2 columnInfo) {
        columns.add(columnInfo);
    }

    public ColumnInfo2 get(int index) {
        // Index is 0-based.
        return (ColumnInfo2)columns.get(index);
    }

    public int size() {
        return columns.size();
    }
}
