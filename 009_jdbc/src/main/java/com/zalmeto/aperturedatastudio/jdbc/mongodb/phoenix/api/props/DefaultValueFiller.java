package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ArrayConstants;

/**
 * This property normalizer simply fills in a zero or empty value for primitive,
 * secret or String properties whose value is null.
 */
public class DefaultValueFiller implements PropertyNormalizer {

    public static final DefaultValueFiller INSTANCE = new DefaultValueFiller();

    /**
     * Boxed values are immutable, so one instance serves every property.
     */
    static final Double ZERO_DOUBLE = 0.0;
    static final Integer ZERO_INTEGER = 0;
    static final Long ZERO_LONG = 0L;

    /**
     * One zero-length array is shared. With no elements, nothing can change it through any holder.
     */
    static final char[] EMPTY_CHARS = ArrayConstants.EMPTY_CHAR_ARRAY;
    static final String EMPTY_STRING = "";

    /**
     * If the value of the given property is null, fill in the property with a
     * zero or empty value of the property's type.
     *
     * @param factory the factory object
     * @param config the property config container
     * @param properties the set of all properties
     */
    @Override
    public void normalize(FactoryAPI factory, PropertyContext config, ConnectionOptions properties) {
        try {
            switch (config.getType()) {
                case BOOLEAN:
                    // Only null is filled. An existing value, including false, 0 or an empty
                    // string, is left as is.
                    if (properties.isNull(config.getName())) {
                        properties.setValue(config.getName(), Boolean.FALSE);
                    }
                    break;

                case DOUBLE:
                    if (properties.isNull(config.getName())) {
                        properties.setValue(config.getName(), ZERO_DOUBLE);
                    }
                    break;

                case INTEGER:
                    if (properties.isNull(config.getName())) {
                        properties.setValue(config.getName(), ZERO_INTEGER);
                    }
                    break;

                case LONG:
                    if (properties.isNull(config.getName())) {
                        properties.setValue(config.getName(), ZERO_LONG);
                    }
                    break;

                case SECRET:
                    if (properties.isNull(config.getName())) {
                        properties.setValue(config.getName(), EMPTY_CHARS);
                    }
                    break;

                case STRING:
                    if (properties.isNull(config.getName())) {
                        properties.setValue(config.getName(), EMPTY_STRING);
                    }
                    break;

                // Types with no zero value listed here, such as ENUM, are left unchanged.
                default:
            }

        } catch (PropertyTypeException e) {
            throw ExceptionFactory.propertyTypeException(e);
        }
    }
}
