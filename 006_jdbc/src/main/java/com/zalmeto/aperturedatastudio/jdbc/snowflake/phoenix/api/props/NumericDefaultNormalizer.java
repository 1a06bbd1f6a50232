/*
 * Fills in the declared default for an integer, long or double connection property whose current
 * value is absent or zero. A non-zero value is kept as set, and every other data type is left
 * untouched. Reads go through the typed getters on ConnectionOptions, and the write uses setValue
 * with the definition's default. A PropertyError raised by either is rethrown as the error
 * PhoenixErrorFactory builds from it.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

/**
 * Replaces zero placeholders with declared defaults for primitive numeric properties.
 */
public class NumericDefaultNormalizer implements PropsNormalizer
{
    /**
     * The normalizer keeps no fields of its own, so this one shared instance serves every call.
     */
    public static final NumericDefaultNormalizer INSTANCE = new NumericDefaultNormalizer();

    @Override
    public void normalize(FactoryAPI factory, ConnectionDefinition definition, ConnectionOptions options)
    {
        try
        {
            switch (definition.getDataType())
            {
                case INTEGER:
                    final Integer iv = options.getInteger(definition.getName());
                    // A null or zero value counts as unset: an absent or 0 value becomes the
                    // declared default, while 5 is kept.
                    if (iv != null && iv.intValue() != 0)
                    {
                        break;
                    }
                    options.setValue(definition.getName(), definition.getDefaultValue());
                    break;
                case LONG:
                    final Long lv = options.getLong(definition.getName());
                    if (lv != null && lv.longValue() != 0L)
                    {
                        break;
                    }
                    options.setValue(definition.getName(), definition.getDefaultValue());
                    break;
                case DOUBLE:
                    final Double dv = options.getDouble(definition.getName());
                    // Because -0.0 != 0.0 is false, negative zero is replaced as well, whereas NaN
                    // compares unequal to zero and is kept.
                    if (dv != null && dv.doubleValue() != 0.0)
                    {
                        break;
                    }
                    options.setValue(definition.getName(), definition.getDefaultValue());
                    break;
                // Any other data type passes through with its value unchanged.
                default:
                    break;
            }
        }
        catch (PropertyError ex)
        {
            throw PhoenixErrorFactory.createErrorFromPropertyError(ex);
        }
    }
}
