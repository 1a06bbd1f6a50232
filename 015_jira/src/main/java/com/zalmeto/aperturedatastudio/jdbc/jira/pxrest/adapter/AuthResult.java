/*
 * Pairs the context map built during an authentication run with the request parameters rendered
 * from it. AuthDefinition.resolve fills both, and CustomAuthenticator keeps the map as input for a
 * later reauthentication run.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import java.util.List;
import java.util.Map;

public class AuthResult
{
    private List<RequestParameter> appliers;
    /**
     * Caller parameters plus every value flattened from the auth responses.
     */
    private Map<String, String[]> params;

    public AuthResult()
    {
    }

    public AuthResult(Map<String, String[]> params, List<RequestParameter> appliers)
    {
        this.params = params;
        this.appliers = appliers;
    }

    public List<RequestParameter> getAppliers()
    {
        return appliers;
    }

    public void setAppliers(List<RequestParameter> appliers)
    {
        this.appliers = appliers;
    }

    public Map<String, String[]> getParams()
    {
        return params;
    }

    public void setParams(Map<String, String[]> params)
    {
        this.params = params;
    }
}
