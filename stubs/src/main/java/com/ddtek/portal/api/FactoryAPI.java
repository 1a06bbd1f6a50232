/*
 * Stand-in for the host portal framework (com.ddtek.portal), which is outside code that cannot be had:
 * only the types and members the drivers call, written from those callers.
 */
package com.ddtek.portal.api;

import com.ddtek.portal.errors.PortalException;

import java.io.IOException;
import java.net.URL;

/** What the portal asks of a driver's factory. */
public interface FactoryAPI
{
    String getDriver();

    String[] getRandomGeneratorNames();

    URL getResourceURL(LoggerAPI log, String name);

    PortalException newException(Throwable cause, int code, Object[] args);

    Object newJsonHolder(String json) throws IOException;
}
