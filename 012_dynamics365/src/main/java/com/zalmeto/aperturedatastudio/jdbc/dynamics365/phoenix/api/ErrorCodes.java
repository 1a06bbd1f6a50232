package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

/**
 * Numeric error codes shared by the drivers; each driver's constants class adds its own. The
 * messages of the codes are in Messages.properties beside ErrorFactory.
 */
public class ErrorCodes
{
    public static final int ERROR_CODE_201 = 201;
    public static final int ERROR_CODE_9941 = 9941;
}
