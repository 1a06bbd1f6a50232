package com.zalmeto.aperturedatastudio.jdbc.jira.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.NoneAuthenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.AbstractPhoenixProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.PropertyConfig;

/**
 * The connection properties (JiraLocal bundle) and schema-map configuration of the Jira driver in
 * the SQL engine. The engine's session sends no request itself: the part's REST session
 * authenticates its own requests as AuthenticationMethod says, so the engine's is None.
 */
public class JiraSessionTemplate extends AbstractPhoenixProperties
{
    private static final String BUNDLE = "com.zalmeto.aperturedatastudio.jdbc.jira.JiraLocal";

    public static final JiraSessionTemplate sessionTemplate = new JiraSessionTemplate();
    public static final PropertyConfig configTemplate = new PropertyConfig(BUNDLE) { };

    private JiraSessionTemplate()
    {
        super(BUNDLE);
    }

    @Override
    public Authenticator getAuthenticationModel(String name)
    {
        return new NoneAuthenticator();
    }
}
