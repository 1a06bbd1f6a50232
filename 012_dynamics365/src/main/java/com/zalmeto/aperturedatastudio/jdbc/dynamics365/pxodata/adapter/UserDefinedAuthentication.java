/*
 * Authentication scheme that carries only a name and the connection property names it uses (user,
 * password, ntlmdomain). Each hook either returns false or does nothing, so requests pass through
 * with no added headers, no login, no token refresh and no challenge handling.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.AuthenticationContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.AuthenticationScheme;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.AuthenticationType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.HttpOperation;

public class UserDefinedAuthentication implements AuthenticationScheme
{
    /**
     * The same array instance is returned from every getPropertyNames call.
     */
    private static final String[] PROPERTY_NAMES = new String[]{"user", "password", "ntlmdomain"};

    private String name;

    /**
     * The name is whatever the caller gives and is returned unchanged by getName.
     */
    public UserDefinedAuthentication(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public AuthenticationType getType()
    {
        return AuthenticationType.UserDefined;
    }

    /**
     * Returning false for authorization and refresh means no token is ever fetched or renewed for
     * this scheme.
     */
    @Override
    public boolean requiresAuthorization()
    {
        return false;
    }

    @Override
    public boolean requiresRefresh()
    {
        return false;
    }

    /**
     * Initialize, authenticate and logout all do nothing, so there is no session state to set up
     * or tear down.
     */
    @Override
    public void initialize(AuthenticationContext context)
    {

    }

    @Override
    public void authenticate(AuthenticationContext context)
    {

    }

    @Override
    public void logout(AuthenticationContext context)
    {

    }

    /**
     * With no challenge, a 401 response gets no special handling from this scheme.
     */
    @Override
    public boolean usesChallenge()
    {
        return false;
    }

    /**
     * Requests are sent exactly as built and responses are ignored here; any credentials must
     * travel through other means.
     */
    @Override
    public void prepareRequest(AuthenticationContext context, HttpRequestBase request, HttpOperation operation)
    {

    }

    @Override
    public void handleResponse(HttpResponse response, HttpOperation operation)
    {

    }

    @Override
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }
}
