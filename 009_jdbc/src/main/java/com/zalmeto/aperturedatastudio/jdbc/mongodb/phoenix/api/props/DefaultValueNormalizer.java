/*
 * Overwrites a property with its configured default on every call, whatever value it held. A
 * PropertyTypeException from the write is turned into the driver's own exception through
 * ExceptionFactory.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

/**
 * This property normalizer always sets the property to its default value
 */
public class DefaultValueNormalizer implements PropertyNormalizer {

    public static final DefaultValueNormalizer INSTANCE = new DefaultValueNormalizer();

    @Override
    public void normalize(FactoryAPI factory, PropertyContext config, ConnectionOptions properties) {
        try {
            // No null or emptiness check is made, so a value the user supplied is replaced too;
            // NullValueFiller, by contrast, writes only when the value is null.
            properties.setValue(config.getName(), config.getDefaultValue());

        } catch (PropertyTypeException e) {
            throw ExceptionFactory.propertyTypeException(e);
        }
    }
}
