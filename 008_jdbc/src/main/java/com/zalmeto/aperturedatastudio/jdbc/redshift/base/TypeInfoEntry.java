package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

/**
 * One row of DatabaseMetaData.getTypeInfo.
 */
public class TypeInfoEntry
{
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

    /** The values in the column order of getTypeInfo. */
    Object[] toRow()
    {
        return new Object[] { typeName, dataType == null ? null : dataType.intValue(), precision, literalPrefix, literalSuffix,
                createParams, nullable, caseSensitive, searchable, unsignedAttribute, fixedPrecScale, autoIncrement,
                localTypeName, minimumScale, maximumScale, null, null, numPrecRadix };
    }
}
