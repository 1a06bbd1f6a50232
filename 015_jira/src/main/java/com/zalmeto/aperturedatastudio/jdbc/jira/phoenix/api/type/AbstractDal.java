package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * The description of one registered type: its index, name, kind, SQL type code and size limits.
 */
public abstract class AbstractDal
{
    public final int index;
    public final String name;
    public final DataType dataType;
    public final int typeCode;
    public final int precision;
    public final long maxLength;
    public final int defaultScale;
    public final Integer minScale;
    public final Integer maxScale;
    public final String literalPrefix;
    public final String literalSuffix;
    public final String createParams;
    public final TextTypes text;

    protected AbstractDal(int index, String name, DataType dataType, int typeCode, int precision, long maxLength, int defaultScale,
            Integer minScale, Integer maxScale, String literalPrefix, String literalSuffix, String createParams, TextTypes text)
    {
        this.index = index;
        this.name = name;
        this.dataType = dataType;
        this.typeCode = typeCode;
        this.precision = precision;
        this.maxLength = maxLength;
        this.defaultScale = defaultScale;
        this.minScale = minScale;
        this.maxScale = maxScale;
        this.literalPrefix = literalPrefix;
        this.literalSuffix = literalSuffix;
        this.createParams = createParams;
        this.text = text;
    }
}
