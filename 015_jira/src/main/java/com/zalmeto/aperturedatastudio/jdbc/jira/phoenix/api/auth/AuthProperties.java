package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

/**
 * Authentication settings read from the session's options.
 */
public final class AuthProperties
{
    private AuthProperties()
    {
    }

    /** The option name of the session, or defaultValue when it is unset or empty. */
    public static String getProperty(AuthInfoBuilder h, String name, String defaultValue)
    {
        return h.getOptions().isEmpty(name) ? defaultValue : h.getOptions().getString(name);
    }
}
