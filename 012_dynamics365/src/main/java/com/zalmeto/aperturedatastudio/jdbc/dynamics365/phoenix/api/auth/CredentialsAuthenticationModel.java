package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.BaseSession;

/**
 * Authentication whose credentials (user and password, NTLM, a header token) go with every request:
 * there is no login step.
 */
public class CredentialsAuthenticationModel implements AuthenticationModel
{
    private final AuthenticationType type;

    public CredentialsAuthenticationModel(AuthenticationType type)
    {
        this.type = type;
    }

    @Override
    public AuthenticationType getType()
    {
        return type;
    }

    @Override
    public boolean requiresLogin()
    {
        return false;
    }

    /** Nothing to do: the credentials are sent with each request. */
    @Override
    public void login(BaseSession session)
    {
    }
}
