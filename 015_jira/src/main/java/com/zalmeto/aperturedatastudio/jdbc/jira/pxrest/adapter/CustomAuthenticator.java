/*
 * Implements an authentication scheme driven by the AuthDefinition objects of a PxRestSession.
 * acquireToken turns the session's connection properties into a map of string arrays, runs the
 * auth definition, and stores the resulting parameters and context; applyAuth then applies those
 * parameters to every non-login request. renewToken reruns a separate reauth definition seeded
 * with the stored context, or repeats acquireToken when none is set. Requests issued by the auth
 * flow itself use RequestType.LOGIN and so receive none of the stored parameters.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth.AuthScheme;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth.AuthInfoBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth.AuthType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CustomAuthenticator implements AuthScheme
{

    protected final String name;
    protected final String[] scopes;
    /**
     * Name of the property whose value carries extra custom parameters as one ';'-separated
     * string; see toParamMap.
     */
    protected final String paramsKey;
    protected static final String defaultParamsKey = "CUSTOMAUTHPARAMS";

    protected List<RequestParameter> appliers;
    protected AuthDefinition authInfo, reauthInfo;
    protected boolean authenticated = false;
    /**
     * Context from the last auth run, used as the starting input for renewToken.
     */
    protected Map<String, String[]> sessionParams;

    public CustomAuthenticator(String name, String[] params, String[] scopes)
    {
        this.name = name;
        // The first entry of params names that property; without one, CUSTOMAUTHPARAMS is used.
        this.paramsKey = params == null || params.length <= 0 || params[0] == null ? defaultParamsKey : params[0];
        this.scopes = scopes;
    }

    @Override
    public AuthType getType()
    {
        return AuthType.Custom;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String[] getPropertyNames()
    {
        return scopes;
    }

    @Override
    public boolean isPreemptive()
    {
        return false;
    }

    @Override
    public boolean isStateful()
    {
        return false;
    }

    @Override
    public void acquireToken(AuthInfoBuilder session)
    {
        if(!(session instanceof PxRestSession))
            throw new IllegalArgumentException("Invalid session instance - " + session);
        PxRestSession pxSession = (PxRestSession)session;
        // the session's auth definitions are taken on the first call
        // and reused for all later auth runs
        if(authInfo == null)
        {
            authInfo = pxSession.getAuthInfo();
            reauthInfo = pxSession.getReauthInfo();
        }
        if(authInfo != null)
        {
            // Each acquire reruns the whole flow from the current connection properties.
            AuthResult result = runAuthFlow(authInfo, toParamMap(pxSession), pxSession);
            this.appliers = result.getAppliers();
            this.sessionParams = result.getParams();
        }
        // Set even when there is no auth definition, so isTokenMissing turns false and applyAuth
        // then adds nothing.
        authenticated = true;
    }

    protected AuthResult runAuthFlow(AuthDefinition authDefinition, Map<String, String[]> params, PxRestSession pxSession)
    {
        return authDefinition.resolve(params, pxSession);
    }

    /**
     * Converts every connection property to a one-element array, except that Password is read
     * through getChars and the custom-parameters property is split into several values.
     */
    protected Map<String, String[]> toParamMap(AuthInfoBuilder session)
    {
        PropertySet opts = session.getOptions();
        Properties props = opts.getProperties();
        Map<String, String[]> params = new HashMap<>();

        for(Map.Entry<Object, Object> prop: props.entrySet())
        {
            String name = (String) prop.getKey();
            String[] values;
            if("Password".equalsIgnoreCase(name))
                values = new String[]{ new String(opts.getChars(name)) };
            else if(paramsKey.equalsIgnoreCase(name))
            {
                // The value goes through StringUtils.strip with '(' and then ')' and is split on
                // ';', giving one array entry per segment under that single key.
                values = StringUtils.strip((CharSequence) StringUtils.strip((CharSequence) new String(opts.getChars(name)), '(') , ')').split(";");
            }
            else values = new String[]{ prop.getValue().toString()};
            params.put(name, values);
        }
        return params;
    }

    @Override
    public void renewToken(AuthInfoBuilder session)
    {
        if(!(session instanceof PxRestSession))
            throw new IllegalArgumentException("Invalid session instance - " + session);
        if(reauthInfo != null)
        {
            // Reauth starts from the previous run's context, not the connection properties, so it
            // can use earlier response fields; its result replaces the stored context and
            // appliers.
            AuthResult result = runAuthFlow(reauthInfo, sessionParams, (PxRestSession) session);
            this.appliers = result.getAppliers();
            this.sessionParams = result.getParams();
        }
        else acquireToken(session);
    }

    @Override
    public void clearToken(AuthInfoBuilder session)
    {
        // currently do nothing
    }

    @Override
    public boolean isTokenMissing()
    {
        // Only acquireToken sets the flag, and nothing here clears it.
        return authenticated == false;
    }

    @Override
    public void applyAuth(AuthInfoBuilder session, HttpRequestBase httpRequest, RequestType requestType)
    {
        if(requestType == RequestType.LOGIN) // login request should be oblivious to auth
            return;
        // Null when no auth definition was found or no token has been acquired yet.
        if(appliers == null) return;
        for(RequestParameter param: appliers)
            param.applyTo(httpRequest);
    }

    @Override
    public void handleResponse(HttpResponse response, RequestType requestType)
    {
        // does nothing currently
    }
}
