/*
 * Writes one constant, chosen at construction, into whichever property this normalizer is applied
 * to, replacing any existing value.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

/**
 * This property normalizer simply fills in a fixed value
 */
public class FixedValueNormalizer implements PropertyNormalizer {

    /**
     * The constructor keeps this reference as given, and the same reference is passed to setValue
     * for every property this instance normalizes.
     */
    private final Object value;

    public FixedValueNormalizer(Object value) {

        this.value = value;
    }

    @Override
    public void normalize(FactoryAPI factory, PropertyContext config, ConnectionOptions properties) {
        try {
            properties.setValue(config.getName(), value);

        } catch (PropertyTypeException e) {
            // Any PropertyTypeException from setValue is rethrown through ExceptionFactory, so
            // callers see the driver's exception type.
            throw ExceptionFactory.propertyTypeException(e);
        }
    }
}
