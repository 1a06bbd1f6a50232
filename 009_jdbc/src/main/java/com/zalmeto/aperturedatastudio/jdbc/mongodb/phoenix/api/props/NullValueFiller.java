/*
 * Supplies the configured default for a property only when isNull reports no value, so a value
 * already set is left untouched.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

/**
 * This property normalizer simply fills in the default value if the set value is
 * not found
 */
public class NullValueFiller implements PropertyNormalizer {

    public static final NullValueFiller INSTANCE = new NullValueFiller();

    @Override
    public void normalize(FactoryAPI factory, PropertyContext config, ConnectionOptions properties) {
        // Only the write is wrapped in the try, which converts a PropertyTypeException from
        // setValue into the driver's exception.
        if (properties.isNull(config.getName())) {
            try {
                // getDefaultValue is read only on this null path.
                properties.setValue(config.getName(), config.getDefaultValue());

            } catch (PropertyTypeException e) {
                throw ExceptionFactory.propertyTypeException(e);
            }
        }
    }
}
