/*
 * Accessors for the initial authentication definition and a separate reauthentication definition.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

public interface AuthInfoHolder
{
    void setAuthInfo(AuthDefinition authInfo);

    AuthDefinition getAuthInfo();

    void setReauthInfo(AuthDefinition reauthInfo);

    AuthDefinition getReauthInfo();
}
