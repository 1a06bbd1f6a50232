package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

import org.apache.http.protocol.HttpContext;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.AuthenticationModel;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.AuthenticationType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.CredentialsAuthenticationModel;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.OAuth2AuthenticationModel;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.LogBuilder;

/** A session's connection to the service, through which its web requests go. */
public abstract class Request
{
    protected final BaseSession baseSession;
    protected final LogBuilder errorContext;
    protected final LogBuilder messageContext;
    private AuthenticationModel authenticationModel;

    protected Request(BaseSession session)
    {
        this.baseSession = session;
        this.errorContext = session.getLogBuilder();
        this.messageContext = session.getLogBuilder();
    }

    public abstract void connect(BaseSession session);

    public abstract void disconnect(BaseSession session);

    /** The HTTP context (cookies, credentials) the requests are executed in. */
    public abstract HttpContext getHttpContext();

    /** The authentication of the AuthenticationMethod setting, made once per request. */
    public AuthenticationModel getAuthenticationModel()
    {
        if (authenticationModel == null)
        {
            AuthenticationType type = AuthenticationType.forMethod(baseSession.getOptions().getString("AuthenticationMethod"));
            authenticationModel = type == AuthenticationType.OAuth2
                    ? new OAuth2AuthenticationModel(baseSession.getOptions())
                    : new CredentialsAuthenticationModel(type);
        }
        return authenticationModel;
    }

    /** Counts a web service call of the session (metadata calls are counted apart). */
    public void incrementWebServiceCallCount(boolean metadata)
    {
        baseSession.countWebServiceCall(metadata);
    }
}
