package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth;

/** The kinds of authentication a connection may use. */
public enum AuthenticationType
{
    None, Basic, NTLM, HTTPHeader, OAuth2, UserDefined;

    /** The type of an AuthenticationMethod setting, ignoring case; None when unknown. */
    public static AuthenticationType forMethod(String method)
    {
        for (AuthenticationType type : values())
        {
            if (type.name().equalsIgnoreCase(method))
                return type;
        }
        return None;
    }
}
