package com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.NoAuthenticator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.AbstractConnectionProperties;

/**
 * The session properties of a Snowflake connection. Sign-on (user and password, OAuth2 token,
 * key pair, browser) is done by the Snowflake JDBC driver that SnowflakeSession opens, with the
 * values of these options; for OAuth2 without an AccessToken the framework first fetches the token
 * from TokenURI with the client's ID and secret (SnowflakeOAuth2). The constructor is private, so
 * use INSTANCE.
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
        // Where and as whom to connect; SnowflakeSession.open reads these.
        getTemplate().addProperty("AccountName", null, 75, null, null);
        getTemplate().addProperty("servername", null, 75, null, null);
        getTemplate().addProperty("User", null, 75, null, null);
        getTemplate().addProperty("Password", null, 75, null, null);
        getTemplate().addProperty("DatabaseName", null, 75, null, null);
        getTemplate().addProperty("Schema", null, 75, null, null);
        getTemplate().addProperty("Warehouse", null, 75, null, null);
        getTemplate().addProperty("RoleName", null, 75, null, null);
        getTemplate().addProperty("Authenticator", null, 75, null, null);
        getTemplate().addProperty("PrivateKeyFile", null, 75, null, null);
        getTemplate().addProperty("Passcode", null, 75, null, null);
        getTemplate().addProperty("PasscodeInPassword", null, 75, null, null);
        getTemplate().addProperty("PartnerApplicationName", null, 75, null, null);
        getTemplate().addProperty("ArrowFallbackToJson", null, 75, null, null);
        getTemplate().addRangedProperty("loginTimeout", null, 75, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        getTemplate().addProperty("ProxyHost", null, 75, null, null);
        getTemplate().addProperty("ProxyUser", null, 75, null, null);
        getTemplate().addProperty("ProxyPassword", null, 75, null, null);
        // The OAuth2 client and token endpoint the access token is fetched with.
        getTemplate().addProperty("ClientID", null, 75, null, null);
        getTemplate().addProperty("ClientSecret", null, 75, null, null);
        getTemplate().addProperty("TokenURI", null, 75, null, null);
        getTemplate().addChoiceProperty("ClientCredentialsMode", null, 75, "Default",
                new String[] { "Default", "Basic", "URL", "Post" }, null);
    }

    @Override
    public Authenticator getAuthenticationModel(String name) {
        return AUTHENTICATION_METHODS[1].equals(name)
                ? new SnowflakeOAuth2(name, null, null, false, false, null, null, null, null, null, null, null, null, null)
                : new NoAuthenticator();
    }

    public static final SnowflakeSessionTemplate INSTANCE = new SnowflakeSessionTemplate();
}
