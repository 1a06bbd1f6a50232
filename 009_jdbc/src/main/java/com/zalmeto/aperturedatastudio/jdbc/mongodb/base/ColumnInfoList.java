package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;

/**
 * Typed view over a ParseNodeList. add accepts only ColumnMetaDataRow, so the cast in get always holds.
 */
public class ColumnInfoList {
    private static String footprint = "$Revision$";
    ParseNodeList columns;

    public ColumnInfoList() {
        columns = new ParseNodeList();
    }

    public void add(ColumnMetaDataRow columnInfo) {
        columns.add(columnInfo);
    }

    public ColumnMetaDataRow get(int index) {
        // Index is 0-based.
        return (ColumnMetaDataRow)columns.get(index);
    }

    public int size() {
        return columns.size();
    }
}
