package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.props;

/**
 * Base of the interfaces that name the options every adapter shares.
 */
public interface CommonProperties
{
}
