package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.BaseSession;

/** How a session proves who it is to the service, and whether that needs a login first. */
public interface AuthenticationModel
{
    AuthenticationType getType();

    boolean requiresLogin();

    void login(BaseSession session);
}
