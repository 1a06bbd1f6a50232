/*
 * Checks that a property, when non-empty, names a java.util.logging level; it changes nothing and
 * only throws on a bad value.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;

import java.util.logging.Level;

/**
 * Validates that a non-empty property value is a valid logging level.
 */
public class LogLevelValidator implements PropertyNormalizer {

    public static final LogLevelValidator INSTANCE = new LogLevelValidator();

    @Override
    public void validate(FactoryAPI factory, PropertyContext config, ConnectionOptions properties) {
        String level = properties.getString(config.getName());
        // Null and empty values skip the check, so an unset level passes and Level.parse never
        // receives null.
        if (!StringUtils.isEmpty(level)) {
            try {
                // Level.parse accepts standard names such as INFO or FINE, or an integer such as
                // 800; the parsed Level is discarded.
                Level.parse(level);
            } catch (IllegalArgumentException e) {
                // The parse failure is kept as the cause of the new exception.
                throw ExceptionFactory.newException(null, e, 9912);
            }
        }
    }
}
