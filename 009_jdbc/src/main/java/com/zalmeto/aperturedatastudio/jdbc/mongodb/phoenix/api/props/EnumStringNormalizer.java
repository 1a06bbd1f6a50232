package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

/**
 * This class implements similar functionality as the {@link DefaultIfUnsetNormalizer} but
 * it treats ENUM and STRING properties specially. If the value is not set,
 * it will be set with the {@code default}. For others, it calls {@link DefaultIfUnsetNormalizer}'s
 * normalize method.
 */
public class EnumStringNormalizer extends DefaultIfUnsetNormalizer {

    public static final EnumStringNormalizer INSTANCE2 = new EnumStringNormalizer();

    /**
     * Initialize default values for a parameter
     *
     * @param factory the factory context
     * @param config the property configuration options as a key-value pair
     * @param properties the connection string properties
     */
    @Override
    public void normalize(FactoryAPI factory, PropertyContext config, ConnectionOptions properties) {
        switch (config.getType()) {
            case ENUM:
            case STRING:
                String content = properties.getString(config.getName());
                // Uses isBlank rather than a null check, so any value StringUtils treats as blank
                // is also replaced by the default.
                if (StringUtils.isBlank(content)) {
                    try {
                        // PropertyTypeException is checked, so it is rethrown through
                        // ExceptionFactory to keep the normalize() signature.
                        properties.setValue(config.getName(), config.getDefaultValue());
                    } catch (PropertyTypeException e) {
                        throw ExceptionFactory.propertyTypeException(e);
                    }
                }
                break;

            default:
                // Every other property type is handed to the parent class's normalize().
                super.normalize(factory, config, properties);
        }
    }
}
