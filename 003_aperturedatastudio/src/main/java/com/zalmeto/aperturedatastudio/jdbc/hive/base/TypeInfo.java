package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/**
 * One row of DatabaseMetaData.getTypeInfo, plus the column description derived from it
 * (columnSize, decimalDigits, radix) that getColumns reports for columns of the type. A null
 * field is SQL NULL.
 */
public class TypeInfo {
    public String typeName;
    public Short dataType;
    public Integer precision;
    public String literalPrefix;
    public String literalSuffix;
    public String createParams;
    public Short nullable;
    public Boolean caseSensitive;
    public Short searchable;
    public Boolean unsignedAttribute;
    public Boolean fixedPrecScale;
    public Boolean autoIncrement;
    public String localTypeName;
    public Short minimumScale;
    public Short maximumScale;
    public Integer numPrecRadix;

    public int columnSize;
    public Short decimalDigits;
    public Integer radix;

    /** Fills the column description from the type's precision, scale and radix. */
    public void deriveColumnInfo() {
        columnSize = precision == null ? 0 : precision;
        decimalDigits = minimumScale;
        radix = numPrecRadix;
    }
}
