/*
 * Stand-in for the host portal framework (com.ddtek.portal), which is outside code that cannot be had:
 * only the types and members the drivers call, written from those callers.
 */
package com.ddtek.portal.api;

import java.util.Map;

/** A response the portal sends back to its caller. */
public interface ResponseAPI
{
    int getStatus();

    String getMIME();

    Map<String, String> getHeaders();

    Object getEntity();
}
