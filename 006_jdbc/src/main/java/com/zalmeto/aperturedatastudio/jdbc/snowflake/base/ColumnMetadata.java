/*
 * Describes one result column as a set of public fields that other classes read and write
 * directly, with getters serving the ColumnDescriptor view. setType fills type-dependent defaults
 * from the table in BaseData. getConverter supplies the column's byte encoding, either from an
 * instance already set or built from a class name. Both constructors start from the defaults in
 * initializeFields.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ByteEncoding;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ConverterException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

public class ColumnMetadata implements ColumnDescriptor {
    private static String footprint = "$Revision$";

    public String catalogName;
    public int javaType;
    public String label;
    public String name;
    /**
     * ColumnsResultSet compares this value with java.sql.Types constants.
     */
    public int type;
    public String typeName;
    public int precision;
    public int scale;
    public String schemaName;
    public String tableName;
    public boolean isAutoIncrement;
    public boolean isCaseSensitive = false;
    public boolean currency;
    public boolean searchable;
    public boolean autoUnique;
    public int nullable;
    public boolean isReadOnly;
    public boolean writable;
    /**
     * initializeFields sets this to 4, and ColumnList.markKeyColumns treats sizes 3 and 4 as key
     * candidates, so a column left at the default qualifies.
     */
    public int displaySize;
    public static final int TYPE_ATTRIBUTE = 1;
    public static final int TYPE_KEY = 2;
    public static final int TYPE_INDEX = 3;
    public static final int TYPE_DATA = 4;
    public boolean isCalculated;
    public boolean isSigned;
    public boolean isKey;
    /**
     * Filled from the type table in setType and checked against the context's excluded fields when
     * key columns are marked.
     */
    public int fieldIndex;
    public ByteEncoding converter;
    public String converterClassName;
    public boolean hasConverter;

    public ColumnMetadata(int type) {
        initializeFields();
        // setType runs after the defaults, so the entries from the type table override them.
        setType(type);
    }

    public ColumnMetadata() {
        initializeFields();
    }

    /**
     * Resets most fields to defaults and can be called again to reuse an instance; type,
     * fieldIndex, isCaseSensitive, converter and converterClassName are left unchanged.
     */
    public void initializeFields() {
        catalogName = "";
        label = null;
        name = null;
        typeName = "";
        schemaName = "";
        tableName = "";
        isAutoIncrement = false;
        currency = false;
        searchable = false;
        autoUnique = false;
        writable = true;
        isReadOnly = false;
        nullable = ResultSetMetaData.columnNullableUnknown;
        displaySize = 4;
        isCalculated = false;
        javaType = 0;
        precision = 0;
        scale = 0;
        isSigned = true;
        isKey = false;
        hasConverter = false;
    }

    public boolean isCurrency() throws SQLException {
        return currency;
    }

    public void setType(int type) {
        int[] propertyArray;
        this.type = type;

        // The table entry holds four slots in the order javaType, precision, scale, fieldIndex. A
        // slot holding -1 keeps the current value, so an entry whose precision slot is -1 keeps
        // the precision already set.
        propertyArray = BaseData.getTypeProperties(this.type);

        if (propertyArray[0] != -1) {
            javaType = propertyArray[0];
        }
        if (propertyArray[1] != -1) {
            precision = propertyArray[1];
        }
        if (propertyArray[2] != -1) {
            scale = propertyArray[2];
        }
        if (propertyArray[3] != -1) {
            fieldIndex = propertyArray[3];
        }
    }

    @Override
    public ByteEncoding getConverter(Properties info) {
        // An already set converter wins; otherwise one is built from the class name. A creation
        // failure is raised with its cause; null is returned only when neither is set.
        ByteEncoding encoding = null;

        if (converter != null) {
            encoding = converter;
        } else if (converterClassName != null) {
            try {
                encoding = ByteEncoding.create(converterClassName, info);
            } catch (ConverterException e) {
                throw new IllegalStateException("Cannot create converter " + converterClassName, e);
            }
        }

        return encoding;
    }

    public String getClassName() {
        return "unknown";
    }

    public int getRadix() {
        return 0;
    }

    @Override
    public int getScale() {
        return scale;
    }

    @Override
    public int getDataType() {
        return type;
    }

    @Override
    public int getPrecision() {
        return precision;
    }

    public int getDisplayPrecision() {
        // Returns the same value as getPrecision; ColumnsResultSet reports it as the octet length
        // of character columns.
        return precision;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getJavaType() {
        return javaType;
    }

    public int getType() {
        return type;
    }

    public boolean isAutoIncrement() {
        return isAutoIncrement;
    }

    public void setAutoIncrement(boolean flag) {
        isAutoIncrement = flag;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public boolean isAutoUnique() {
        return autoUnique;
    }

    public int getNullable() {
        return nullable;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public boolean isWritable() {
        return writable;
    }

    public int getDisplaySize() {
        return displaySize;
    }

    public boolean getIsSigned() {
        return isSigned;
    }
}
