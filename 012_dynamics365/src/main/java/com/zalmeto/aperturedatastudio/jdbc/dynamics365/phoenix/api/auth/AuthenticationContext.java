package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyBag;

/** What an authentication scheme may read: the connection's settings. */
public class AuthenticationContext
{
    private final PropertyBag options;

    public AuthenticationContext(PropertyBag options)
    {
        this.options = options;
    }

    public PropertyBag getOptions()
    {
        return options;
    }
}
