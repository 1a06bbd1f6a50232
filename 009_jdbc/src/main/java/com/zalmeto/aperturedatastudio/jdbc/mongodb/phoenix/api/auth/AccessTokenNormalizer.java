/*
 * Clears the ACCESSTOKEN connection option during option normalization whenever RefreshToken holds
 * a non-empty value, and leaves the options untouched otherwise.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

/**
 * Ensure we do not try to add an access token if a refresh token is present
 */
public class AccessTokenNormalizer implements PropertyNormalizer {
    /**
     * Shared instance; the class holds no state, so one object can serve every caller.
     */
    public static final AccessTokenNormalizer INSTANCE = new AccessTokenNormalizer();

    @Override
    public void normalize(FactoryAPI api, PropertyContext context, ConnectionOptions options) {
        if(!StringUtils.isEmpty(options.getChars("RefreshToken"))) {
            try {
                // The option key is passed upper-cased, and null is written in place of any token
                // the user supplied.
                options.setValue("AccessToken".toUpperCase(), null);
            } catch (PropertyTypeException e) {
                // A failed write is rethrown through the shared exception factory.
                throw ExceptionFactory.propertyTypeException(e);
            }
        }
    }
}
