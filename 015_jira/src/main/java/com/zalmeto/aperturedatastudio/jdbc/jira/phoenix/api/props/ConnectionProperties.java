package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.props;

/**
 * Base of the interfaces that name a driver's connection options.
 */
public interface ConnectionProperties
{
}
