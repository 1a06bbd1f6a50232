/*
 * Stand-in for the host portal framework (com.ddtek.portal), which is outside code that cannot be had:
 * only the types and members the drivers call, written from those callers.
 */
package com.ddtek.portal.errors;

/** The unchecked base of the errors a driver reports to the portal. */
public class PortalException extends RuntimeException
{
    public PortalException(String message)
    {
        super(message);
    }

    public PortalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
