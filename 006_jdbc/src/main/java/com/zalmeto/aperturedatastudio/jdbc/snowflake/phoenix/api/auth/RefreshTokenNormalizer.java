/*
 * Clears the AccessToken connection option whenever the RefreshToken option has no text, so no
 * access token is left stored without a refresh token. One shared INSTANCE serves all callers.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

public class RefreshTokenNormalizer implements PropsNormalizer {
    public static final RefreshTokenNormalizer INSTANCE = new RefreshTokenNormalizer();

    @Override
    public void normalize(FactoryAPI dialTimeAPI, ConnectionDefinition connDef, ConnectionOptions connOpts) {
        if (!StringUtils.hasText(connOpts.getChars("RefreshToken"))) {
            // Null out the AccessToken if it's there.
            try {
                // The option name is uppercased before it is set, and a PropertyError is rethrown
                // as the driver's own error.
                connOpts.setValue("AccessToken".toUpperCase(), null);
            } catch (PropertyError e) {
                throw PhoenixErrorFactory.createErrorFromPropertyError(e);
            }
        }
    }
}
