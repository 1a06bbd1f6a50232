package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

/**
 * A connection that takes a configured custom login and re-login.
 */
public interface AuthConfigurable
{
    void setAuthInfo(AuthInfo info);

    void setReauthInfo(AuthInfo info);
}
