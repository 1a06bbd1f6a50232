/*
 * Validates connection properties: when authenticationMethod is UrlParameter or HttpHeader, in any
 * letter case, an empty SecurityToken raises a missing-property ApiException, and other methods
 * pass unchecked.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyGroup;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyValidator;

/**
 * Verify that SecurityToken has been specified if it is needed.
 */
public class AuthenticationValidator implements PropertyValidator {

    /**
     * Holds no state, so one shared instance can serve every validation.
     */
    public static final AuthenticationValidator INSTANCE = new AuthenticationValidator();

    @Override
    public void validate(FactoryAPI factoryAPI, PropertyGroup propgroup, PropertySet properties) {
        // A null or unrecognised method skips the check, because calling equalsIgnoreCase on a
        // literal returns false for null.
        String authMethod = properties.getString("authenticationMethod");
        // Only the presence of the security token can be verified.
        if ("UrlParameter".equalsIgnoreCase(authMethod) || "HttpHeader".equalsIgnoreCase(authMethod)) {
            if (properties.isEmpty("SecurityToken")) {
                throw ApiException.missingProperty("SecurityToken");
            }
        }
    }

}
