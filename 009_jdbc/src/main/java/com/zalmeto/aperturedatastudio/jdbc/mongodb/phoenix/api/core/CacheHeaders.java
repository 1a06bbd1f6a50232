package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

import java.net.HttpURLConnection;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The session's cache of HTTP GET responses (HTTPCacheSize, HTTPCacheShare, HTTPCacheStatement),
 * keyed by the request URI and headers; the oldest entries are dropped first when full.
 */
public class CacheHeaders {

    /** Expiry meaning the response must not be cached. */
    static final long NO_CACHE_EXPIRY = Long.MIN_VALUE;
    /** Expiry meaning the response carries no expiry header. */
    static final long UNSET_EXPIRY = -9223372036854775807L;

    private static final Map<Integer, CacheHeaders> sharedCaches = new HashMap<>();

    private final LinkedHashMap<String, ApiResponse> entries = new LinkedHashMap<>();
    private final long maxSize;
    /** Cache-only: expired entries are kept and every hit is answered from the cache. */
    private final boolean pinned;
    private final LogBuilder logBuilder;
    private long currentSize;
    private int usage = 1;

    /** The cache of a session; with HTTPCacheShare sessions of equal options share one. */
    public static synchronized CacheHeaders create(RestSession session) {
        if (!session.getOptions().getBoolean("HTTPCacheShare")) {
            return new CacheHeaders(session);
        }
        int id = (session.getOptions().toOptionsString() + '|' + session.getConfigOptions().toOptionsString()).hashCode();
        CacheHeaders cache = sharedCaches.get(id);
        if (cache == null) {
            cache = new CacheHeaders(session);
            sharedCaches.put(id, cache);
        } else {
            ++cache.usage;
        }
        return cache;
    }

    private CacheHeaders(RestSession session) {
        Long size = session.getOptions().getLong("HTTPCacheSize");
        long limit = size == null ? 0L : size.longValue();
        boolean pinning = session.getOptions().getBoolean("HTTPCacheStatement");
        // Size 0 with HTTPCacheStatement keeps every response of the statement (up to 128 GiB).
        pinned = limit == 0 && pinning;
        maxSize = pinned ? (128L << 30) : limit;
        logBuilder = session.getLogBuilder();
    }

    public boolean isCacheOnly() {
        return pinned;
    }

    /** One user fewer; the entries are dropped when the last one leaves. */
    public void release() {
        synchronized (CacheHeaders.class) {
            if (--usage > 0) {
                return;
            }
            sharedCaches.values().remove(this);
        }
        synchronized (entries) {
            for (ApiResponse response : entries.values()) {
                response.getBody().release();
            }
            entries.clear();
            currentSize = 0;
        }
    }

    private void log(String message, Object uri, String key, Object value) {
        if (logBuilder != null && logBuilder.isFineLoggable()) {
            logBuilder.startLogMessage().addLogPair("uri", RestSession.sanitizeURL(String.valueOf(uri)))
                    .addLogPair(key, value).log(java.util.logging.Level.FINE, "HttpCacheManager." + message);
        }
    }

    /** A copy of the live cached response to a GET request, or null. */
    public ApiResponse lookup(HttpRequestBase request) {
        if (entries.isEmpty() || !(request instanceof HttpGet)) {
            return null;
        }
        String key = buildKey((HttpGet) request);
        synchronized (entries) {
            ApiResponse found;
            if (pinned) {
                found = entries.get(key);
            } else {
                found = entries.remove(key);
                if (found != null && found.isExpired(System.currentTimeMillis())) {
                    currentSize -= found.getLength();
                    found.getBody().release();
                    found = null;
                } else if (found != null) {
                    entries.put(key, found); // now the newest
                }
            }
            log("lookup", request.getURI(), "cache", found == null ? "no" : "found");
            return found == null ? null : found.copy();
        }
    }

    /** Keeps a 200 answer of an http(s) GET for SELECT or API requests when it fits. */
    public boolean store(RequestType operation, HttpRequestBase request, ApiResponse response) {
        long length = response.getLength();
        if (maxSize == 0 || length > maxSize || !(request instanceof HttpGet)
                || response.getStatusCode() != HttpURLConnection.HTTP_OK
                || !request.getURI().getScheme().startsWith("http")
                || (operation != RequestType.SELECT && !(operation == RequestType.API && !response.isTtlBased()))
                || (!pinned && response.isExpired(System.currentTimeMillis()))) {
            return false;
        }
        synchronized (entries) {
            if (!pinned && currentSize + length > maxSize) {
                long now = System.currentTimeMillis();
                for (Iterator<ApiResponse> it = entries.values().iterator(); it.hasNext();) {
                    ApiResponse old = it.next();
                    if (old.isExpired(now)) {
                        currentSize -= old.getLength();
                        old.getBody().release();
                        it.remove();
                    }
                }
            }
            while (currentSize + length > maxSize && !entries.isEmpty()) {
                Iterator<ApiResponse> it = entries.values().iterator();
                ApiResponse old = it.next();
                currentSize -= old.getLength();
                old.getBody().release();
                it.remove();
            }
            currentSize += length;
            ApiResponse replaced = entries.put(buildKey((HttpGet) request), response);
            if (replaced != null && replaced != response) {
                currentSize -= replaced.getLength();
                replaced.getBody().release();
            }
            response.getBody().markCached();
        }
        log("store", request.getURI(), "cache", "added");
        return true;
    }

    /**
     * The expiry of a response: NO_CACHE_EXPIRY when it must not be cached, UNSET_EXPIRY without
     * an expiry header, else from the first Expires or Cache-Control header.
     */
    public static long parseExpiry(HttpResponse response) {
        for (Header header : response.getAllHeaders()) {
            switch (header.getName().toLowerCase()) {
                case "expires":
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy H:m:s z", Locale.ENGLISH);
                        format.setLenient(true);
                        return format.parse(header.getValue()).getTime();
                    } catch (Exception e) {
                        return NO_CACHE_EXPIRY;
                    }
                case "pragma":
                    if ("no-cache".equalsIgnoreCase(header.getValue())) {
                        return NO_CACHE_EXPIRY;
                    }
                    break;
                case "cache-control":
                    return parseMaxAge(header.getValue());
                default:
                    break;
            }
        }
        return UNSET_EXPIRY;
    }

    private static long parseMaxAge(String value) {
        if (value == null) {
            return 0L;
        }
        String lc = value.toLowerCase();
        if (lc.contains("no-cache")) {
            return NO_CACHE_EXPIRY;
        }
        int at = lc.indexOf("max-age");
        if (at == -1) {
            at = lc.indexOf("s-maxage");
        }
        if (at == -1) {
            return 0L;
        }
        int pos = lc.indexOf('=', at);
        int seconds = 0;
        if (pos != -1) {
            for (pos++; pos < lc.length() && Character.isDigit(lc.charAt(pos)); pos++) {
                seconds = seconds * 10 + (lc.charAt(pos) - '0');
            }
        }
        return seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : NO_CACHE_EXPIRY;
    }

    /** The URI parts and the request headers, each behind its own separator. */
    private static String buildKey(HttpGet request) {
        URI uri = request.getURI();
        StringBuilder key = new StringBuilder().append(uri.getScheme()).append("://").append(uri.getHost());
        if (uri.getPort() != -1) {
            key.append(':').append(uri.getPort());
        }
        String path = uri.getRawPath();
        if (path != null && !path.isEmpty() && path.charAt(0) != '/') {
            key.append('/');
        }
        if (path != null) {
            key.append(path);
        }
        if (uri.getRawQuery() != null) key.append('?').append(uri.getRawQuery());
        if (uri.getRawUserInfo() != null) key.append('\000').append(uri.getRawUserInfo());
        if (uri.getRawAuthority() != null) key.append('\001').append(uri.getRawAuthority());
        if (uri.getRawFragment() != null) key.append('\002').append(uri.getRawFragment());
        char sep = '\003';
        for (Header header : request.getAllHeaders()) {
            key.append(sep++).append(header.getName());
            if (header.getValue() != null) {
                key.append('=').append(header.getValue());
            }
        }
        return key.toString();
    }
}
