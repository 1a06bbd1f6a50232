package com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.BasicAuthenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.NoneAuthenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.OAuth2ClientCredentials;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.AbstractPhoenixProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.PropertyConfig;

/**
 * The connection properties (SharePointLocal bundle) and schema-map configuration of the SharePoint
 * driver in the SQL engine, and its authentication methods: None, Basic (User and Password) and
 * OAuth2, the default (AccessToken, or the token of TokenURI for ClientID and ClientSecret).
 */
public class SharePointSessionTemplate extends AbstractPhoenixProperties {
    private static final String BUNDLE = "com.zalmeto.aperturedatastudio.jdbc.sharepoint.SharePointLocal";

    public static final SharePointSessionTemplate sessionTemplate = new SharePointSessionTemplate();
    public static final PropertyConfig configTemplate = new PropertyConfig(BUNDLE) { };

    private SharePointSessionTemplate() {
        super(BUNDLE);
    }

    @Override
    public Authenticator getAuthenticationModel(String name) {
        if ("None".equalsIgnoreCase(name)) {
            return new NoneAuthenticator();
        }
        if ("Basic".equalsIgnoreCase(name)) {
            return new BasicAuthenticator("Basic", null, null, new String[] {"{User}:{Password}"}, new String[] {"User", "Password"});
        }
        return new OAuth2ClientCredentials("OAuth2", null);
    }
}
