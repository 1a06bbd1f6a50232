package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.JsonType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.StringConverter;

import java.util.HashMap;

/**
 * General ColumnType implementation which covers all supported column types in
 * Zephyr.
 */
public class ColumnTypeInfo extends AbstractColumnType
{
    private final boolean            large;
    private final boolean            array;
    private final boolean            hidden;
    private final boolean            guid;
    private final String             sourceProfile;
    private String[]                 enumValues;
    private HashMap<String,Integer>  valueIndex;

    /**
     * Constructor accepting parent type factory (for association) and column type descriptor.
     *
     * @param typeFactory Parent type factory which created this type instance.
     * @param typeDescriptor Type descriptor containing target type information.
     */
    public ColumnTypeInfo(ZephyrTypeFactory typeFactory, TypeDescriptor typeDescriptor)
    {
        super(typeFactory, typeDescriptor);
        // Profile fields are comma-separated, at most 8, with tabs removed: 0 type name, 1 kind, 2
        // size, 3 flag letters, 4 options. Any text after a seventh comma stays in the last field.
        String[] words = typeDescriptor.profile().trim().replace("\t", "").split(",", 8);
        array = (words.length > 3) && words[3].contains("a");
        guid = (words.length > 3) && words[3].contains("g");
        // A column flagged as an array is never hidden, even when 'h' is present.
        hidden = (words.length > 3) && words[3].contains("h") && !array;
        // JSON is set either by the 'j' flag or by the JSON converter alone.
        json = ((words.length > 3) && words[3].contains("j")) || getConverter() == JsonType.INSTANCE;
        large = (words.length > 3) && words[3].contains("l");
        if (getConverter() == StringConverter.INSTANCE) {
            // String-converter types need a fifth field, which is read without a length check.
            // Spaces are removed before splitting, so " red | green " gives ["red", "green"].
            enumValues = words[4].trim().replace(" ", "").split("\\|");
            valueIndex = new HashMap<String,Integer>(enumValues.length);
            for (String enumValue : enumValues) {
                // Ordinals are 0-based in declaration order. A duplicate keeps its last position:
                // "A|B|A" maps A to 2 and B to 1.
                valueIndex.put(enumValue, valueIndex.size());
            }
        } else {
            enumValues = null;
            valueIndex = null;
            // Other types keep field 4 as options, or "" when it is absent.
            setOptions((words.length > 4) ? words[4] : "");
        }
        // Keeps the untrimmed profile. getProfile() returns a rebuilt form instead.
        sourceProfile = typeDescriptor.profile();
    }

    /**
     * @return Profile string
     */
    public String getProfile()
    {
        // The first three fields are always empty and flags come in the fixed order a,g,h,j,l. For
        // example, array plus JSON with options "x" gives ",,,aj,x".
        StringBuilder sb = new StringBuilder(9 + (getOptions() == null ? 0 : getOptions().length()));
        sb.append(",,,");
        if (array) {
            sb.append('a');
        }
        if (guid) {
            sb.append('g');
        }
        if (hidden) {
            sb.append('h');
        }
        if (json) {
            sb.append('j');
        }
        if (large) {
            sb.append('l');
        }
        sb.append(',');
        if (getOptions() != null) {
            sb.append(getOptions());
        }
        return sb.toString();
    }

    
    @Override
    public String getSourceProfile()
    {
        return sourceProfile;
    }

    
    /**
     * @return Column length
     */
    public int getLength()
    {
        return getSize();
    }

    
    /**
     * @return Column scale
     */
    @Override
    public int getScale()
    {
        return getDecimalDigits();
    }

    
    /**
     * @return true
     */
    @Override
    public boolean isNullable()
    {
        return true;
    }

    
    /**
     * @return Large field/storage setting
     */
    @Override
    public boolean isLarge()
    {
        return large;
    }

    
    /**
     * @return Array column flag
     */
    @Override
    public boolean isArray()
    {
        return array;
    }

    
    /**
     * @return Hidden column flag
     */
    @Override
    public boolean isHidden()
    {
        return hidden;
    }

    
    /**
     * @return JSON column flag
     */
    @Override
    public boolean isJson()
    {
        return json;
    }

    
    /**
     * @return Value at specified enumeration value ordinal.
     *
     * @param a Enumeration value ordinal (1-based)
     */
    public String getEnumValue(int a)
    {
        // Only for string-converter types, since enumValues is null otherwise. Out-of-range
        // ordinals, including 0, return null.
        return (a > 0 && a <= enumValues.length) ? enumValues[a - 1] : null;
    }

    
    /**
     * @return 1-based ordinal of the specified enumeration value, or 0 if it is unknown
     *
     * @param e Enumeration value
     */
    public int indexOfValue(String e)
    {
        Integer index = valueIndex.get(e);
        // Ordinals are stored 0-based and returned 1-based, so 0 is free to mean "unknown".
        return index == null ? 0 : index + 1;
    }
    
    
    /**
     * @return Guid column flag
     */
    @Override
    public boolean isGuid()
    {
        return guid;
    }
    
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(getTypeName());
        switch (getSizeKind()) {
            // precision with optional scale
            case 1:
                sb.append('(').append(getSize());
                if (hasDecimalDigits()) {
                    sb.append(',').append(getDecimalDigits());
                }
                sb.append(')');
                break;
            // width
            case 2:
                // 0x00FFFFFF is the size parseType gives to "MAX" and to unsized large types. For
                // example, it renders as VARCHAR(MAX), while 100 renders as VARCHAR(100).
                if (getSize() == 0x00FFFFFF) {
                    sb.append("(MAX)");
                } else {
                    sb.append('(').append(getSize()).append(')');
                }
                break;
            default:
                break;
        }
        return sb.toString();
    }
}
