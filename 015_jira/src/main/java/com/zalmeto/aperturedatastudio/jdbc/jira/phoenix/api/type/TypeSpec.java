package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * The description a registry passes to createType.
 */
public class TypeSpec extends AbstractDal
{
    public TypeSpec(int index, String name, DataType dataType, int typeCode, int precision, long maxLength, int defaultScale,
            Integer minScale, Integer maxScale, String literalPrefix, String literalSuffix, String createParams, TextTypes text)
    {
        super(index, name, dataType, typeCode, precision, maxLength, defaultScale, minScale, maxScale, literalPrefix, literalSuffix,
                createParams, text);
    }
}
