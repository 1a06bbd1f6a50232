package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;

/**
 * What an authenticator is given: the connection options it takes its credentials from.
 */
public interface AuthContext
{
    ConnectionOptions getOptions();
}
