package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.props;

/** A holder of a driver's connection property names (its constants); the session is one. */
public interface PropsBase
{
}
