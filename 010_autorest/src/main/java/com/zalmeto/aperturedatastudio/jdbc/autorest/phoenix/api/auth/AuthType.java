package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.auth;

/**
 * Kinds of authentication; UserDefined is a custom authenticator class.
 */
public enum AuthType
{
    None, Basic, Header, Parameter, UserDefined
}
