package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

/**
 * Replaces a missing or zero value of a numeric property (INTEGER, LONG, DOUBLE) by its default.
 */
public class DefaultIfUnsetNormalizer implements PropertyNormalizer {

    public static final DefaultIfUnsetNormalizer INSTANCE = new DefaultIfUnsetNormalizer();

    @Override
    public void normalize(FactoryAPI factory, PropertyContext config, ConnectionOptions properties) {
        try {
            switch (config.getType()) {
                case INTEGER: {
                    Integer v = properties.getInteger(config.getName());
                    if (v == null || v.intValue() == 0) {
                        properties.setValue(config.getName(), config.getDefaultValue());
                    }
                    break;
                }
                case LONG: {
                    Long v = properties.getLong(config.getName());
                    if (v == null || v.longValue() == 0L) {
                        properties.setValue(config.getName(), config.getDefaultValue());
                    }
                    break;
                }
                case DOUBLE: {
                    // -0.0 equals 0.0 and is replaced; NaN is kept.
                    Double v = properties.getDouble(config.getName());
                    if (v == null || v.doubleValue() == 0.0) {
                        properties.setValue(config.getName(), config.getDefaultValue());
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (PropertyTypeException e) {
            throw ExceptionFactory.propertyTypeException(e);
        }
    }
}
