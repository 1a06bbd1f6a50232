package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

/**
 * This normalizer checks the range of a numeric property value if it has between the min and max range.
 * The value is set to min if it is below the min, and is set to max if it is above the max.
 */
public class RangeNormalizer implements PropertyNormalizer {

    public static final RangeNormalizer INSTANCE = new RangeNormalizer();

    @Override
    public void normalize(FactoryAPI factory, PropertyContext config, ConnectionOptions properties) {

        try {
            switch (config.getType()) {
                case DOUBLE:
                    normalizeDouble(config, properties);
                    break;

                case INTEGER:
                    normalizeInteger(config, properties);
                    break;

                case LONG:
                    normalizeLong(config, properties);
                    break;

                // Non-numeric types are left untouched.
                default:
            }

        } catch (PropertyTypeException e) {
            throw ExceptionFactory.propertyTypeException(e);
        }
    }

    /**
     * Check if the value of the given property is within a pre-defined range of a numeric 'Double' value or not.
     * Don't assume the value is always between MIN and MAX of the numeric value.
     *
     * @param config  property configuration options
     * @param options the connection string properties
     */
    private static final void normalizeDouble(PropertyContext config, ConnectionOptions options)
            throws PropertyTypeException {

        // With no configured bounds the range is 0 to Double.MAX_VALUE, so a negative value is
        // raised to 0.
        double min = config.getMinValue() == null ? 0 : (double) config.getMinValue();
        double max = config.getMaxValue() == null ? Double.MAX_VALUE : (double) config.getMaxValue();

        Double value = options.getDouble(config.getName());

        // A missing value counts as below range and becomes min. For example, with min 1 and max
        // 10, null becomes 1, 15 becomes 10, and 5 is not rewritten. Min is tested first, so a low
        // value always gets min.
        if (value == null || value < min) {
            options.setValue(config.getName(), min);

        } else if (value > max) {
            options.setValue(config.getName(), max);
        }
    }

    /**
     * Check if the value of the given property is within a pre-defined range of a numeric 'Integer' value or not.
     * Don't assume the value is always between MIN and MAX of the numeric value.
     *
     * @param config  property configuration options
     * @param options the connection string properties
     */
    private static final void normalizeInteger(PropertyContext config, ConnectionOptions options)
            throws PropertyTypeException {

        // Same rules as normalizeDouble, with Integer.MAX_VALUE as the default upper bound.
        int min = config.getMinValue() == null ? 0 : (int) config.getMinValue();
        int max = config.getMaxValue() == null ? Integer.MAX_VALUE : (int) config.getMaxValue();

        Integer value = options.getInteger(config.getName());

        if (value == null || value < min) {
            options.setValue(config.getName(), min);

        } else if (value > max) {
            options.setValue(config.getName(), max);
        }
    }

    /**
     * Check if the value of the given property is within a pre-defined range of a numeric 'Long' value or not.
     * Don't assume the value is always between MIN and MAX of the numeric value.
     *
     * @param config  property configuration options
     * @param options the connection string properties
     */
    private static final void normalizeLong(PropertyContext config, ConnectionOptions options)
            throws PropertyTypeException {

        // Same rules as normalizeDouble, with Long.MAX_VALUE as the default upper bound.
        long min = config.getMinValue() == null ? 0 : (long) config.getMinValue();
        long max = config.getMaxValue() == null ? Long.MAX_VALUE : (long) config.getMaxValue();

        Long value = options.getLong(config.getName());

        if (value == null || value < min) {
            options.setValue(config.getName(), min);

        } else if (value > max) {
            options.setValue(config.getName(), max);
        }
    }
}
