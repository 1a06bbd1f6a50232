/*
 * Shares a bounded set of requests among sessions and counts the users of each. The first attach
 * creates a bootstrap request outside the map, and the second attach makes it the first pool
 * entry. Later attaches add new requests until the map holds WSPoolSize entries, then reuse the
 * least used one. After the first attach, a request is handed out only if its options string
 * equals the session's. Detach lowers the count and releases a request at zero. Subclasses create
 * and release requests, and all state changes happen under the entries lock.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public abstract class RequestPool {
    /**
     * Pairs a request with the number of sessions attached to it. The count changes only while the
     * entries lock is held.
     */
    protected class PoolEntry {
        private int useCount;
        private AbstractCall request;

        public AbstractCall getRequest() {
            return request;
        }
    }

    /**
     * FRESH until the first attach. BOOTSTRAPPING while the first session's request exists outside
     * the map. INITIALIZED once that request has become a pool entry or has been released.
     */
    private enum PoolState {
        FRESH,
        BOOTSTRAPPING,
        INITIALIZED
    };
    /**
     * Keyed by the request itself, so detach finds an entry from session.getRequest(). The
     * bootstrap request is missing from this map while the state is BOOTSTRAPPING.
     */
    private final Map<AbstractCall, PoolEntry> entries = new HashMap<>();
    /**
     * Fixed from the first session's WSPoolSize. A later session with a different value only gets
     * a warning.
     */
    private int maxSize;
    private PoolState state = PoolState.FRESH;

    /**
     * Request created by the first attached session.
     */
    private AbstractCall bootstrapRequest;

    /**
     * Parse a key/value options string into a map.
     *
     * @param settings
     *        options string
     * @return parsed map
     */
    static HashMap<String, String> parseOptions(String settings) {
        // Splits on ';' and then on the first '='. For example, "a=1;b;c=x=y;=z" gives a→"1",
        // b→"", c→"x=y" and "=z"→"" (a leading '=' does not split). An empty string gives a single
        // "" key.
        HashMap<String, String> opts = new HashMap<>();
        String[] props = settings.split(";");
        for (int i = 0; i < props.length; ++i) {
            String prop = props[i];
            int eq = prop.indexOf('=');
            if (eq > 0) {
                opts.put(prop.substring(0, eq), prop.substring(eq + 1));
            } else {
                opts.put(prop, "");
            }
        }
        return opts;
    }

    /**
     * Find differences in two key/value options strings.
     *
     * @return String describing differences; empty if no difference
     */
    static String diffOptions(String opts1, String opts2) {
        // For example, "a=1;b=2" against "b=3;c=4" yields "-a=1;", "b=2 -> 3;" and "+c=4;". The
        // order of these parts follows HashMap iteration. Matched keys are removed from map2 so
        // the second loop reports only additions.
        HashMap<String, String> map1 = parseOptions(opts1);
        HashMap<String, String> map2 = parseOptions(opts2);
        StringBuilder diffs = new StringBuilder(512);
        // First, look at options from the 1st map.
        for (String opt : map1.keySet()) {
            String val1 = map1.get(opt);
            String val2 = map2.get(opt);
            if (val2 == null) {
                diffs.append('-' + opt + '=' + val1 + ';');
            } else {
                map2.remove(opt);
                if (!val2.equals(val1)) {
                    diffs.append(opt + '=' + val1 + " -> " + val2 + ';');
                }
            }
        }
        // Finally, add options in map2 that weren't matched in map1.
        for (String opt : map2.keySet()) {
            String val2 = map2.get(opt);
            diffs.append('+' + opt + '=' + val2 + ';');
        }
        return diffs.toString();
    }

    /**
     * Attaches the session to a pooled request and returns that request.
     */
    AbstractCall attach(AbstractPhoenixSession session) {
        ConnectionOptions coreService = session.getOptions();
        AsyncLogger logBuilder = session.getLogBuilder();

        // Read before taking the lock. It sets the pool size only on the very first attach and is
        // otherwise compared with the size already fixed.
        int targetSize = coreService.getInteger("WSPoolSize");
        synchronized (entries) {
            if (state == PoolState.FRESH) { // first call - initialize pool
                // The first session creates the bootstrap request inside the synchronized block,
                // so other sessions wait while the pool is being initialized.
                maxSize = targetSize;
                // The request is created while the entries lock is held, so every other attach and
                // detach waits until it exists.
                bootstrapRequest = createRequest(session);
                state = PoolState.BOOTSTRAPPING;
                if (logBuilder.isLoggable(Level.FINE)) {
                    logBuilder.startLogMessage("Bootstrap attach")
                        .addLogPair("wsPoolSize", maxSize)
                        .addLogPair("request", bootstrapRequest.getSerialId())
                        .addLogPair("session", session.hashCode())
                        .log(Level.FINE, "PhoenixRequestPool.attach");
                }
                // Returned with no pool entry and no count; the count for this session is added
                // when the next attach wraps the request.
                return bootstrapRequest;
            } else if (maxSize != targetSize) {
                // The existing size is kept. The session receives a range warning but still
                // attaches.
                session.addWarning(session.getError().createRangeError(
                    "WSPoolSize " + targetSize, maxSize));
                if (logBuilder.isLoggable(Level.CONFIG)) {
                    logBuilder.startLogMessage()
                        .addText("Web Service Session pool already initialized. Ignoring wsPoolSize option.")
                        .addLogPair("current-wsPoolSize", maxSize)
                        .addLogPair("ignored-wsPoolSize", targetSize)
                        .log(Level.CONFIG, "PhoenixRequestPool.attach");
                }
            }
            PoolEntry leastFilled = null;
            if (state == PoolState.BOOTSTRAPPING) {
                // second attach: the bootstrap request becomes the first pool entry
                leastFilled = new PoolEntry();
                leastFilled.request = bootstrapRequest;
                leastFilled.useCount = 1;
                entries.put(leastFilled.request, leastFilled);
                state = PoolState.INITIALIZED;
            } else if (entries.size() == maxSize) {
                // Pool is full: reuse the least used request.
                for (PoolEntry e : entries.values()) {
                    // The strict comparison keeps the first entry found on a tie, and which entry
                    // comes first depends on HashMap iteration order.
                    if (leastFilled == null || e.useCount < leastFilled.useCount) {
                        leastFilled = e;
                    }
                }
            }

            // The entry is still null here when the pool is below maxSize. For example, with
            // maxSize 2, the third attach creates a second request and the fourth reuses whichever
            // entry is less used.
            if (leastFilled == null) {
                leastFilled = new PoolEntry();
                leastFilled.request = createRequest(session);
                entries.put(leastFilled.request, leastFilled);
            }
            // A session is never attached to a request built from different options. The error
            // code carries a readable diff of the two options strings.
            if (!leastFilled.request.getOptionsString().equals(coreService.toOptionsString())) {
                String diffs = diffOptions(leastFilled.request.getOptionsString(), coreService.toOptionsString());
                if (logBuilder.isLoggable(Level.FINE)) {
                    logBuilder.startLogMessage()
                        .addLogPair("leastFilled.request", leastFilled.request.getOptionsString())
                        .addLogPair("sessionOptions", coreService.toOptionsString())
                        .addLogPair("diffs", diffs)
                        .log(Level.FINE, "PhoenixRequestPool.attach");
                }
                // Thrown before useCount is incremented, so this session is not counted on the
                // entry.
                throw ExceptionFactory.createFromCode(9090,
                    new Object[] { "configuration", diffs });
            }
            leastFilled.useCount++;

            if (logBuilder.isLoggable(Level.FINE)) {
                logBuilder.startLogMessage()
                    .addLogPair("useCount", leastFilled.useCount)
                    .addLogPair("request", leastFilled.request.getSerialId())
                    .addLogPair("session", session.hashCode())
                    .addLogPair("poolRequestCount", entries.size())
                    .log(Level.FINE, "PhoenixRequestPool.attach");
            }
            return leastFilled.request;
        }
    }

    /**
     * Detaches the session from its request; the request is released once no session uses it.
     */
    void detach(AbstractPhoenixSession session) {
        AbstractCall request = session.getRequest();
        AsyncLogger lb = session.getLogBuilder();
        // A session with no request fails here, before the lock is taken.
        Preconditions.requireTrueOrThrow(request != null, "requires attached request");

        synchronized (entries) {
            if (entries.containsKey(request)) {
                PoolEntry e = entries.get(request);
                e.useCount--;
                // The request is released through the session before its entry is removed. This
                // happens only when the last attached session leaves.
                if (e.useCount == 0) {
                    releaseRequest(session);
                    entries.remove(request);
                    if (lb.isLoggable(Level.FINE)) {
                        lb.startLogMessage("Removing request").addLogPair("request", request.getSerialId())
                            .addLogPair("session", session.hashCode())
                            .addLogPair("poolRequestCount", entries.size())
                            .log(Level.FINE, "PhoenixRequestPool.detach");
                    }
                } else {
                    if (lb.isLoggable(Level.FINE)) {
                        lb.startLogMessage("Decremented useCount")
                            .addLogPair("useCount", e.useCount)
                            .addLogPair("request", e.request.getSerialId())
                            .addLogPair("session", session.hashCode())
                            .addLogPair("poolRequestCount", entries.size())
                            .log(Level.FINE, "PhoenixRequestPool.detach");
                    }
                }
            } else {
                if (lb.isLoggable(Level.CONFIG)) {
                    lb.startLogMessage("Request not found in map")
                        .addLogPair("request", request.getSerialId())
                        .addLogPair("session", session.hashCode())
                        .log(Level.CONFIG, "PhoenixRequestPool.detach");
                }
                // This covers a request that is not in the map, such as the bootstrap request
                // released before any second attach.
                releaseRequest(session);
                // Moving to INITIALIZED here stops a later attach from wrapping a bootstrap
                // request that has already been released; that attach creates a fresh request
                // instead.
                if (state == PoolState.BOOTSTRAPPING && request == bootstrapRequest) {
                    bootstrapRequest = null;
                    state = PoolState.INITIALIZED;
                }
            }
        }
    }

    /**
     * Creates a new request for the passed session.
     */
    protected abstract AbstractCall createRequest(AbstractPhoenixSession session);

    /**
     * Receives the detaching session and not the request; it is called once per request that
     * leaves the pool.
     */
    protected abstract void releaseRequest(AbstractPhoenixSession session);

}
