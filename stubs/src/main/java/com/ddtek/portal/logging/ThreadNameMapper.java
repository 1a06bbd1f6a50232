/*
 * Stand-in for the host portal framework (com.ddtek.portal), which is outside code that cannot be had:
 * only the types and members the drivers call, written from those callers.
 */
package com.ddtek.portal.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Names the threads that write to a log, by thread id. */
public final class ThreadNameMapper
{
    private static final Map<Integer, String> NAMES = new ConcurrentHashMap<>();

    private ThreadNameMapper()
    {
    }

    public static void put(int threadId, String name)
    {
        NAMES.put(threadId, name);
    }
}
