package com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.NoAuthenticator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.AbstractConnectionProperties;

/**
 * The session properties of a Snowflake connection. Sign-on (user and password, OAuth2 token,
 * key pair, browser) is done by the Snowflake JDBC driver that SnowflakeSession opens, with the
 * values of these options, so the framework itself signs on with no authenticator. The
 * constructor is private, so use INSTANCE.
 */
public class SnowflakeSessionTemplate extends AbstractConnectionProperties {

    public static final String[] AUTHENTICATION_METHODS = { "UserIDPassword", "OAuth2", "BrowserBasedSSO", "KeyPair" };

    private SnowflakeSessionTemplate() {
        super("com.zalmeto.aperturedatastudio.jdbc.snowflake.SnowflakeLocal");
        // KeyPair needs a private key file or private key content.
        getTemplate().addChoiceProperty("AuthenticationMethod", null, 75, AUTHENTICATION_METHODS[0],
                AUTHENTICATION_METHODS, SnowflakeKeyPairAuthOptionsValidator.INSTANCE);
        // Token is another name for AccessToken.
        getTemplate().addProperty("AccessToken", null, 75, null, SnowflakeTokenEqualsAccessToken.INSTANCE);
    }

    @Override
    public Authenticator getAuthenticationModel(String name) {
        return new NoAuthenticator();
    }

    public static final SnowflakeSessionTemplate INSTANCE = new SnowflakeSessionTemplate();
}
