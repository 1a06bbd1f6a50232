package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

public final class KerberosClientFactory
{
    private KerberosClientFactory()
    {
    }

    /** A client for the service principal, logging in through the named JAAS configuration entry. */
    public static KerberosClient create(String servicePrincipalName, String loginConfigName)
    {
        return new KerberosClient(servicePrincipalName, loginConfigName);
    }
}
