package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** The rows answering a catalog request. The base form holds its rows as Java values. */
public class MetadataResult extends ResultBase {
    protected final List<Object[]> rows = new ArrayList<>();
    private int position = -1;

    public MetadataResult() {
        type = 4;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    @Override
    public boolean next(int bypassFetch) throws SQLException {
        if (exhausted || position + 1 >= rows.size()) {
            exhausted = true;
            return false;
        }
        position++;
        rowCount++;
        return true;
    }

    @Override
    public CommandHandler getValue(int column, int sqlType) throws SQLException {
        Object[] row = rows.get(position);
        Object v = column <= row.length ? row[column - 1] : null;
        BaseConnection c = statement != null && statement.owner != null ? statement.owner.connection : null;
        return new ParameterCell(c, v, sqlType);
    }

    /** One row per string, in one column. */
    public static MetadataResult ofStrings(ColumnCollection cols, List<String> values) {
        MetadataResult r = new MetadataResult();
        r.result = cols;
        for (String s : values) r.addRow(s);
        return r;
    }

    /** The rows of getTypeInfo. */
    public static MetadataResult ofTypes(ColumnCollection cols, List<TypeInfo> types) {
        MetadataResult r = new MetadataResult();
        r.result = cols;
        for (TypeInfo t : types) {
            r.addRow(t.typeName, t.dataType, t.precision, t.literalPrefix, t.literalSuffix, t.createParams, t.nullable,
                    t.caseSensitive, t.searchable, t.unsignedAttribute, t.fixedPrecScale, t.autoIncrement, t.localTypeName,
                    t.minimumScale, t.maximumScale, null, null, t.numPrecRadix);
        }
        return r;
    }
}
