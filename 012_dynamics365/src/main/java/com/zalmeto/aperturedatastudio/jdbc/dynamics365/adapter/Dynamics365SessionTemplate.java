package com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.NoneAuthenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.AbstractPhoenixProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.PropertyConfig;

/**
 * The connection properties (Dynamics365Local bundle) and schema-map configuration of the driver in
 * the SQL engine. The engine's session sends no requests of its own: the Dynamics 365 session signs
 * its requests by the AuthenticationMethod, so the engine's authenticator is None for every method.
 */
public class Dynamics365SessionTemplate extends AbstractPhoenixProperties
{
    private static final String BUNDLE = "com.zalmeto.aperturedatastudio.jdbc.dynamics365.Dynamics365Local";

    public static final Dynamics365SessionTemplate sessionTemplate = new Dynamics365SessionTemplate();
    public static final PropertyConfig configTemplate = new PropertyConfig(BUNDLE) { };

    private Dynamics365SessionTemplate()
    {
        super(BUNDLE);
    }

    @Override
    public Authenticator getAuthenticationModel(String name)
    {
        return new NoneAuthenticator();
    }
}
