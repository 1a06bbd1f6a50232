package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ColumnValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;

import java.sql.SQLException;

/**
 * One column or parameter as described on the wire: its FD:OCA type handler, declared
 * SQL type and sizes, the value holder and the converter used for character data.
 */
public class ColumnDescriptor {
    public DrdaConnection connection;
    public ColumnValue source;
    /** The column as the server described it (its nullability): this descriptor itself. */
    public ColumnDescriptor metadata = this;
    public DrdaDataType dataType;
    public DataHolder holder;
    public BaseData baseData;
    public ColumnValue parameter;
    public CharConverter converter;
    public String codePage;
    public int sqlType;
    public int length;
    public int precision;
    public int scale;
    public int displaySize;
    public int mode;
    public int flags;
    public int ccsid;
    public int digits;
    public int padding;
    public int radix;
    public int precisionRadix;
    public int scaleOffset;
    public boolean nullable;
    public boolean outbound;
    public boolean isLocator;
    public boolean hasSource;
    public boolean fromServer;
    public boolean outputParameter;
    public boolean layoutKnown;
    public boolean nullIndicatorSet;
    public String name;
    public String baseName;
    public String tableName;
    public String catalog;

    public ColumnDescriptor(DrdaConnection connection, ColumnValue source) {
        this.connection = connection;
        this.source = source;
    }

    public int getSqlType() { return this.sqlType; }
    /** The FD:OCA type code; it also selects the type handler. */
    public void setSqlType(int sqlType) { this.sqlType = sqlType; this.dataType = this.connection.getDataType(sqlType); }
    public int getPrecision() { return this.precision; }
    public int getScale() { return this.scale; }
    public int getFlag() { return this.flags; }
    public DataHolder getHolder() { return this.holder; }
    public void setHolder(DataHolder holder) { this.holder = holder; }
    public DataHolder getValue() { return this.holder; }
    public void setValue(DataHolder holder) { this.holder = holder; }
    /** The value is read as the column's baseData; a LOB-like value is its holder as well. */
    public void setDataValue(DataValue value) {
        if (value instanceof DataHolder) this.holder = (DataHolder) value;
        this.baseData = (BaseData) value;
    }

    /** The wire type code, as the FD:OCA triplet writers set it. */
    public void setDrdaType(int code) { this.dataType = this.connection.getDataType(code); }

    /** A parameter of sqlType; the caller picks the converter that nullCharset (length 65535) selects. */
    public void setParameter(short sqlType, boolean nullCharset) {
        this.sqlType = sqlType;
    }

    public void setDescriptor(short sqlType, boolean isLocator, int length, short precision, short scale,
                              int ccsid, boolean outbound) {
        this.sqlType = sqlType;
        // an odd SQL type is the nullable one
        this.nullable = (sqlType & 1) == 1;
        this.isLocator = isLocator;
        this.length = length;
        // precision stays for the type's setMetadata, which sizes a DECIMAL field only as it widens
        this.scale = scale;
        this.ccsid = ccsid;
        this.outbound = outbound;
        this.dataType = this.connection.getDatatypeFor(sqlType, sqlType & 1, ccsid, length);
    }

    public boolean isOutput() { return this.outbound || this.outputParameter; }
    public boolean isCursorPositioned() { return this.parameter != null; }
    public boolean isBlobLocator() { return this.isLocator && this.dataType != null && this.dataType.binary; }
    public boolean isClobLocator() { return this.isLocator && this.dataType != null && this.dataType.character; }
    public boolean isLob() { return this.dataType != null && this.dataType.isLob; }
    public boolean isCharacter() { return this.dataType != null && this.dataType.character; }

    public String getTypeName(int sqlType, BaseExceptions exceptions) {
        return this.dataType == null ? null : this.dataType.getTypeName(this);
    }
}
