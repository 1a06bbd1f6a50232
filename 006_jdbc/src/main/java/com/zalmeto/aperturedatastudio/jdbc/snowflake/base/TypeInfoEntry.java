package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

/**
 * One row of DatabaseMetaData.getTypeInfo: the columns TYPE_NAME to MAXIMUM_SCALE and
 * NUM_PREC_RADIX. A null object field is a null column.
 */
public class TypeInfoEntry {
    public String typeName;
    public short sqlDataType;
    public int precision;
    public String literalPrefix;
    public String literalSuffix;
    public String createParams;
    public short nullable;
    public boolean caseSensitive;
    public short searchable;
    public Boolean unsignedAttribute;
    public boolean fixedPrecScale;
    public Boolean autoIncrement;
    public String localTypeName;
    public Short minimumScale;
    public Short maximumScale;
    public Integer numPrecRadix;
}
