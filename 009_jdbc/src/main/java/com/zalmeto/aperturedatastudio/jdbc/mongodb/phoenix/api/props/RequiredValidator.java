/*
 * Rejects a connection when a required property is empty, throwing a missing-option exception that
 * names the property. It also carries the RequiredMarker type and writes no values.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;

/**
 * Fails validation when a required property is empty.
 */
public class RequiredValidator implements RequiredMarker, PropertyNormalizer {

    public static final RequiredValidator INSTANCE = new RequiredValidator();

    @Override
    public void validate(FactoryAPI factory, PropertyContext config, ConnectionOptions properties) {
        // ConnectionOptions.isEmpty decides what counts as empty; nothing is decided here.
        if (properties.isEmpty(config.getName())) {
            throw ExceptionFactory.missingRequiredOption(config.getName());
        }
    }
}
