/*
 * OAuth2 authenticator that lets a SnowflakeSession skip the token request when SnowflakeFactory
 * has already copied a token onto it. Otherwise it records the newly obtained token on the
 * session, so the factory can pass it to the next matching session.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.AuthContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.OptionEntry;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.OAuth2Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;

public class SnowflakeOAuth2 extends OAuth2Authenticator {

    public SnowflakeOAuth2(String clientId, String clientSecret, String accessToken,
            final boolean useSSL, final boolean useProxy, final String proxyHost,
            final String proxyPort, final String proxyHeader, final String redirectURI,
            final String authURI, final String tokenURI,
            final String[] initializers, final OptionEntry[] options, final String[] config)
    {
        super(clientId, clientSecret, accessToken, useSSL, useProxy, proxyHost, proxyPort,
                proxyHeader, redirectURI, authURI, tokenURI, initializers, options, config);
    }

    @Override
    public void authenticate(AuthContext authCtx) {
        // The AuthContext must be a SnowflakeSession; any other context fails with
        // ClassCastException.
        char[] cachedToken = ((SnowflakeSession)authCtx).accessToken;
        if (StringUtils.isNullOrEmpty(cachedToken)) {
            super.authenticate(authCtx);
        }

        // Stores the authenticator's token only when the user gave no AccessToken and nothing was
        // cached, so an explicit or inherited token is never replaced.
        if (StringUtils.isNullOrEmpty(authCtx.getOptions().getChars("AccessToken"))
                && StringUtils.isNullOrEmpty(cachedToken)) {
            ((SnowflakeSession)authCtx).accessToken = accessToken;
        }
    }
}
