package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** Who the metadata is mapped for: the user of the connection. */
public class SecurityContext
{
    private final String user;

    public SecurityContext(String user)
    {
        this.user = user;
    }
}
