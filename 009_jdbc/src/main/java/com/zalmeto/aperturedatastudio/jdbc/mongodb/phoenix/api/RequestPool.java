/*
 * Shares a bounded set of PhoenixRequest objects among RestSessions, counting how many sessions
 * use each one and creating or releasing requests through two abstract hooks that subclasses
 * implement. The first attach returns a new request without recording it; the next attach puts it
 * in the map with its first user already counted, moving the pool from FRESH through BOOTSTRAPPING
 * to INITIALIZED. Once the map holds WSPoolSize requests, new sessions go to the least used one,
 * and a session whose option string differs from that request's is rejected with a listing of the
 * differences. detach decrements the count and releases a request when the count reaches zero.
 * Every state change happens while holding the lock on the entries map.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public abstract class RequestPool {

    /**
     * Pairs a request with the number of sessions currently attached to it; the map key is that
     * same request.
     */
    protected class PoolEntry {
        private int useCount;
        private PhoenixRequest request;

        public PhoenixRequest getRequest() {
            return request;
        }

    }

    /**
     * FRESH: nothing handed out yet. BOOTSTRAPPING: the first request was returned but is not yet
     * in entries. INITIALIZED: entries holds every pooled request (the first one may have been released).
     */
    private enum PoolState {
        FRESH, BOOTSTRAPPING, INITIALIZED
    }

    /**
     * Keyed by request; synchronizing on this map also guards poolSize, state and firstRequest.
     */
    private final Map<PhoenixRequest, PoolEntry> entries = new HashMap<>();
    /**
     * Taken from the WSPoolSize of the first attaching session and never changed afterwards.
     */
    private int poolSize;
    private PoolState state = PoolState.FRESH;
    /**
     * The request handed out during bootstrap before it has a map entry; cleared if it is detached
     * before a second attach.
     */
    private PhoenixRequest firstRequest;
    /**
     * Splits a semicolon-separated option string into a map: each piece is divided at its first
     * key/value separator, and a piece where that separator is missing or at position 0 is stored
     * whole as a key with an empty value. A repeated key keeps its last value, and an empty input
     * yields one empty key.
     */
    static HashMap<String, String> parseOptions(String sessionOptions) {
        HashMap<String,String> optionsMap = new HashMap<>();
        String optionsString = sessionOptions;
        String[] paramArray = optionsString.split(";");

        for(int i = 0; i < paramArray.length; ++i) {
            String param = paramArray[i];
            int equalsPos = param.indexOf(61);
            if (equalsPos > 0) {
                String key = param.substring(0, equalsPos);
                String value = param.substring(equalsPos+1);
                optionsMap.put(key, value);
            } else {
                optionsMap.put(param, "");
            }
        }

        return optionsMap;
    }

    /**
     * Describes how sessionOptions differs from leastOptions: keys found only in the first are
     * written with a leading '-', keys only in the session with a leading '+', and a changed value
     * as old value, " -> ", new value, each ending in ';'. Matched keys are removed from the
     * session map so the second loop sees only additions. Order follows HashMap iteration, not the
     * input strings.
     */
    static String diffOptions(String leastOptions, String sessionOptions){
        HashMap<String,String> leastOptionsMap = parseOptions(leastOptions);
        HashMap<String,String> sessionOptionsMap = parseOptions(sessionOptions);
        StringBuilder diffOptionStrings = new StringBuilder(512);

        for (String key : leastOptionsMap.keySet()) {
            String leastVal = leastOptionsMap.get(key);
            String sesVal = sessionOptionsMap.get(key);
            if (sesVal == null) {
                diffOptionStrings.append('-'+key+'='+leastVal+';');
            } else {
                sessionOptionsMap.remove(key);
                if (!sesVal.equals(leastVal))
                    diffOptionStrings.append(key+'='+leastVal+" -> "+sesVal+';');
            }
        }

        for(String key : sessionOptionsMap.keySet()){
            String sesVal = sessionOptionsMap.get(key);
            diffOptionStrings.append('+'+key+'='+sesVal+';');
        }

        return diffOptionStrings.toString();
    }

    PhoenixRequest attach(RestSession session){
        ConnectionOptions opts = session.getOptions();
        LogBuilder log = session.getLogBuilder();
        int wsSize = opts.getIntOption(
                "WSPoolSize");

        synchronized(entries) {
            // Very first call: the pool size is fixed and a request is created and returned at
            // once, with no map entry and no count.
            if (state == PoolState.FRESH) {
                poolSize = wsSize;
                firstRequest = createRequest(session);
                state = PoolState.BOOTSTRAPPING;

                if (log.isLoggable(Level.FINE))
                {
                    log.startLogMessage("Bootstrap attach")
                            .addLogPair("wsPoolSize", poolSize)
                            .addLogPair("request", firstRequest.getId())
                            .addLogPair("session", session.hashCode())
                            .log(Level.FINE, "PhoenixRequestPool.attach");
                }
                return firstRequest;
            }

            // A later session asking for a different WSPoolSize gets only a warning; the size set
            // by the first session stays.
            if (poolSize != wsSize) {
                session.addWarning(ExceptionFactory.optionIgnored("WSPoolSize", wsSize, poolSize));

                if (log.isLoggable(Level.CONFIG))
                {
                    log.startLogMessage()
                            .addText("Web Service Session pool already initialized. Ignoring wsPoolSize option.")
                            .addLogPair("current-wsPoolSize", poolSize)
                            .addLogPair("ignored-wsPoolSize", wsSize)
                            .log(Level.CONFIG, "PhoenixRequestPool.attach");
                }}
            PoolEntry leastFilled = null;

            // The bootstrap request enters the map with a count of 1 for the first session; a
            // matching current session then raises it to 2 below, so both share it.
            if (state == PoolState.BOOTSTRAPPING) {
                leastFilled = new PoolEntry();
                leastFilled.request = firstRequest;
                leastFilled.useCount = 1;
                entries.put(leastFilled.request, leastFilled);
                state = PoolState.INITIALIZED;
            }
            else if (entries.size() == poolSize) {

                for(PoolEntry entry : entries.values()) {
                    if ((leastFilled == null) || (entry.useCount < leastFilled.useCount)) {
                        leastFilled = entry;
                    }
                }
            }

            // Whenever the map size is not exactly poolSize, a new request is created; with
            // poolSize 0 this means every attach after the second gets its own request.
            if (leastFilled == null) {
                leastFilled = new PoolEntry();
                leastFilled.request = createRequest(session);
                entries.put(leastFilled.request, leastFilled);
            }

            // Sharing requires the request's options string to equal the session's exactly; the
            // count rises only on a match.
            if (leastFilled.request.getOptionsString().equals(opts.toOptionsString())) {
                leastFilled.useCount++;

                if (log.isLoggable(Level.FINE))
                {
                    log.startLogMessage()
                            .addLogPair("useCount", leastFilled.useCount)
                            .addLogPair("request", leastFilled.request.getId())
                            .addLogPair("session", session.hashCode())
                            .addLogPair("poolRequestCount", entries.size())
                            .log(Level.FINE, "PhoenixRequestPool.attach");
                }
                return leastFilled.request;
            }
            else     {
                String diffs = diffOptions(leastFilled.request.getOptionsString(), opts.toOptionsString());
                if (log.isLoggable(Level.FINE))
                {
                    log.startLogMessage()
                            .addLogPair("leastFilled.request", leastFilled.request.getOptionsString())
                            .addLogPair("sessionOptions", opts.toOptionsString())
                            .addLogPair("diffs", diffs)
                            .log(Level.FINE, "PhoenixRequestPool.attach");
                }
                // On a mismatch, error 9090 carries the word configuration and the diffOptions
                // text, and the count is left unchanged.
                throw ExceptionFactory.newException(9090, new Object[]{"configuration", diffs});
            }
        }
    }

    /**
     * Gives back the request the session reports: a mapped request loses one user and is released
     * and removed when its count reaches zero; a request with no map entry is released at once.
     */
    void detach(RestSession session)
    {
        PhoenixRequest request = session.getRequest();
        LogBuilder log = session.getLogBuilder();

        // A session with no request fails with error 201 before the lock is taken.
        Preconditions.require(request != null, "requires attached request");

        synchronized(entries)
        {
            if (entries.containsKey(request))
            {
                PoolEntry entry = entries.get(request);
                entry.useCount--;

                if (entry.useCount == 0)
                {
                    releaseRequest(session);
                    entries.remove(request);

                    if (log.isLoggable(Level.FINE))
                    {
                        log.startLogMessage("Removing request")
                                .addLogPair("request", request.getId())
                                .addLogPair("session", session.hashCode())
                                .addLogPair("poolRequestCount", entries.size())
                                .log(Level.FINE, "PhoenixRequestPool.detach");
                    }
                }
                else if (log.isLoggable(Level.FINE))
                {
                    log.startLogMessage("Decremented useCount")
                            .addLogPair("useCount", entry.useCount)
                            .addLogPair("request", entry.request.getId())
                            .addLogPair("session", session.hashCode())
                            .addLogPair("poolRequestCount", entries.size())
                            .log(Level.FINE, "PhoenixRequestPool.detach");
                }
            }
            else
            {
                if (log.isLoggable(Level.CONFIG))
                {
                    log.startLogMessage("Request not found in map")
                            .addLogPair("request", request.getId())
                            .addLogPair("session", session.hashCode())
                            .log(Level.CONFIG, "PhoenixRequestPool.detach");
                }
                // This branch also covers the bootstrap request, which has no entry yet; clearing
                // firstRequest and moving to INITIALIZED stops the next attach from putting the
                // released request into the map.
                releaseRequest(session);
                if (state == PoolState.BOOTSTRAPPING && request == firstRequest) {
                    firstRequest = null;
                    state = PoolState.INITIALIZED;
                }
            }
        }
    }

    /**
     * Builds a new request for the session; it is called only while the entries lock is held.
     */
    protected abstract PhoenixRequest createRequest(RestSession session);

    /**
     * Receives the session, not the request; called under the entries lock when a mapped request's
     * last user detaches or when the request has no map entry.
     */
    protected abstract void releaseRequest(RestSession session);
}
