/*
 * Driver factory for the Snowflake adapter. It creates one SnowflakeSession per connection,
 * supplies SnowflakeMetaData as native metadata and exposes a type table shared by every instance.
 * createSession also carries OAuth2 state between calls: the factory remembers the last session
 * that started an authorization-code login. The next session with identical OAuth options inherits
 * the access token that SnowflakeOAuth2 stored on the remembered session. That session lives in a
 * single field on this factory, so the hand-off depends on the order in which sessions are
 * created.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeMetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.ZephyrTypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

public class SnowflakeFactory extends AbstractDriver {

    public SnowflakeFactory() {
        super("Snowflake");
    }

    /**
     * The session that last began an OAuth2 code login and has not yet passed its token on; null
     * otherwise.
     */
    private SnowflakeSession oauthSession;

    @Override
    public AbstractPhoenixSession createSession(AdapterContext adapterContext,
                                                ConnectionOptions connectionOptions, ConnectionOptions sessionOptions,
                                                MetaDatabase metaDatabase) throws PhoenixException
    {
        SnowflakeSession session = new SnowflakeSession(this, adapterContext, connectionOptions, sessionOptions, metaDatabase);
        // Reuse the access token of the previous OAuth2 session when its OAuth options are unchanged
        if ("OAuth2".equals(connectionOptions.getString("AuthenticationMethod"))
                && StringUtils.isNullOrEmpty(connectionOptions.getChars("AccessToken"))
                && !StringUtils.isNullOrEmpty(connectionOptions.getChars("OAuthCode")))
        {
            if (oauthSession != null && isOAuthPropsNotChanged(connectionOptions, oauthSession.getOptions())) {
                session.accessToken = oauthSession.accessToken;
                oauthSession = null;
            }
            else
                oauthSession = session;
        }
        else
            oauthSession = null;
        return session;
    }

    private boolean isOAuthPropsNotChanged(ConnectionOptions co1, ConnectionOptions co2) {
        // Compares the nine options that shape an OAuth2 login; secret values go through getSecret
        // so they are compared as strings.
        return StringUtils.areEqual(co1.getString("AuthenticationMethod"), co2.getString("AuthenticationMethod"))
                && StringUtils.areEqual(getSecret(co1, "AccessToken"), getSecret(co2, "AccessToken"))
                && StringUtils.areEqual(getSecret(co1, "ClientID"), getSecret(co2, "ClientID"))
                && StringUtils.areEqual(getSecret(co1, "ClientSecret"), getSecret(co2, "ClientSecret"))
                && StringUtils.areEqual(getSecret(co1, "OAuthCode"), getSecret(co2, "OAuthCode"))
                && StringUtils.areEqual(co1.getString("AuthURI"), co2.getString("AuthURI"))
                && StringUtils.areEqual(co1.getString("TokenURI"), co2.getString("TokenURI"))
                && StringUtils.areEqual(co1.getString("RedirectURI"), co2.getString("RedirectURI"))
                && StringUtils.areEqual(co1.getString("Scope"), co2.getString("Scope"));
    }

    private String getSecret(ConnectionOptions co, String key) {
        char[] secret = co.getChars(key);
        // An empty char array and a missing value both become null, so the two are compared alike.
        return StringUtils.isNullOrEmpty(secret) ? null : new String(secret);
    }

    @Override
    public NativeMetaDatabase createNativeMetaData(MetaDatabase metaDatabase,
            ConnectionOptions options) throws PhoenixException {
        return new SnowflakeMetaData(metaDatabase, this, options);
    }

    @Override
    public String getVersion() {
        return "1";
    }
    
    /**
     * Built once at class load from the "Snowflake" driver configuration, and shared by every
     * factory and by SnowflakeImplConnection.getTypeName.
     */
    public final static ZephyrTypeFactory TYPE_FACTORY = new ZephyrTypeFactory(
            MetaDatabase.loadDriverConfig("Snowflake"));
        
    @Override
    public TypeFactory<?> getTypeFactory() {
        return TYPE_FACTORY;
    }

    @Override
    public boolean isPurePassthrough() {
        return true;
    }
}
