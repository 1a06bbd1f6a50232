package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

/**
 * A resource of the driver could not be found or read.
 */
public class ResourceException extends Exception
{
    public ResourceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
