/*
 * Stand-in for the host portal framework (com.ddtek.portal), which is outside code that cannot be had:
 * only the types and members the drivers call, written from those callers.
 */
package com.ddtek.portal.api;

/** Metadata a driver shares with the portal. */
public interface MetadataAPI
{
    Object getConnectionProperty(String name);
}
