/*
 * Resolves alternative spellings of a short property: the text Unused in any letter case, or
 * exactly 0, stands for the short value 1. Any other text, null included, gives null.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

/**
 * Normalises alternative names and placeholder values used for short properties.
 */
public class ShortAliasResolver implements PropsNormalizer
{
    public static final ShortAliasResolver INSTANCE = new ShortAliasResolver();

    private static final String UNUSED_TOKEN = "Unused";
    private static final String ZERO_TOKEN = "0";

    @Override
    public Short alsoKnownAs(FactoryAPI factory, String value)
    {
        if (UNUSED_TOKEN.equalsIgnoreCase(value) || ZERO_TOKEN.equals(value))
        {
            return Short.valueOf((short) 1);
        }
        return null;
    }
}
