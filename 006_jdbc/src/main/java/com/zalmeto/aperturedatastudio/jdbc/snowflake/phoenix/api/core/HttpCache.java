package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;

import java.net.HttpURLConnection;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * A cache of HTTP GET responses.
 *
 * Entries are keyed by the request URI components and headers, and
 * the oldest entries are dropped first when the size limit is reached.
 */
public class HttpCache {

    /**
     * The storage used for responses.  This is a mapping of a key built
     * from the HTTP GET request to the response it evokes.
     * The map objects are synchronized before use, and they are
     * used in FIFO order.
     */
    private final LinkedHashMap<String, ResultResponse> entries = new LinkedHashMap<String, ResultResponse>();

    /**
     * The maximum size to which the cache can grow.
     *
     * This value is set at creation and does not change.
     */
    private final long maxSize;

    /**
     * The interface used to construct and log log messages.
     */
    private final AsyncLogger logBuilder;

    /**
     * The cache size.  Synchronize before changing.
     */
    private long currentSize = 0;

    /**
     * If true, expired entries are kept in the cache.
     */
    private boolean pinned = false;

    /* Source of unique identifiers for each instance, for logging purposes */
    private static AtomicInteger nextId = new AtomicInteger(0);

    /**
     * A unique identifier for this cache to help distinguish between
     * multiple caches in logs.
     */
    private final int cacheId;

    /**
     * The number of users of the cache.
     * Cache is purged when this goes to zero.
     */
    private int usage = 1;

    /**
     * A mapping of keys to shared cache objects.
     */
    private static final Map<Integer, HttpCache> sharedCaches = new HashMap<Integer, HttpCache>();

    /**
     * Expiry value meaning the response must not be cached.
     */
    static final long NO_CACHE_EXPIRY = Long.MIN_VALUE;

    /**
     * Expiry value meaning the response carries no expiry information.
     */
    static final long UNSET_EXPIRY = -9223372036854775807L;

    /**
     * Gets the cache instance for a session, depending on its configuration.
     *
     * @param parent the session
     * @return an HTTP cache instance
     */
    public static synchronized HttpCache getInstance(final AbstractPhoenixSession parent) {
        if (parent.getOptions().getBoolean("HTTPCacheShare")) {
            // Sessions whose combined option strings hash equally get the same cache instance.
            final int id = (parent.getOptions().toOptionsString() + '|' + parent.getConfigOptions().toOptionsString()).hashCode();
            HttpCache cache = sharedCaches.get(id);
            if (cache == null) {
                cache = new HttpCache(parent);
                sharedCaches.put(id, cache);
            } else {
                // Every getInstance on a shared cache adds a user. Each needs a matching release,
                // and the data is purged when the count reaches 0.
                ++cache.usage;
            }
            return cache;
        }
        else {
            return new HttpCache(parent);
        }
    }

    /**
     * Marks the fact that the cache isn't needed by the caller any longer,
     * purging the cache data when the count of users reaches 0.
     */
    public void release() {
        synchronized (HttpCache.class) {
            --usage;
            if (usage == 0) {
                purge();
            }
        }
    }

    /**
     * Generates a new cache.
     *
     * @param parent the session to use as a basis for cache configuration
     */
    private HttpCache(final AbstractPhoenixSession parent) {
        final long size = parent.getOptions().getLong("HTTPCacheSize");
        final boolean pinning = parent.getOptions().getBoolean("HTTPCacheStatement");
        // Size 0 with HTTPCacheStatement set pins the cache and lifts the limit to 128 GiB (128 <<
        // 30 = 137,438,953,472 bytes). Size 0 without it leaves maxSize at 0, which turns stashing
        // off.
        pinned = size == 0 && pinning;
        maxSize = (size == 0 && pinning) ? (128L << 30) : size;
        logBuilder = parent.getLogBuilder();
        cacheId = nextId.getAndIncrement();
    }

    /**
     * Marks the cache as pinned.  If this is set to true,
     * then expired contents are not removed from the cache.
     * When unpinned, expired entries are removed right away.
     *
     * @param keepAllPermanently true to keep all responses in the cache;
     * false otherwise
     */
    public void setPinned(boolean keepAllPermanently) {
        pinned = keepAllPermanently;
        if (!pinned) {
            removeExpiredEntries();
        }
    }

    /**
     * Reports whether the cache is pinned.
     *
     * @return true if the cache is pinned; false otherwise
     */
    public boolean isPinned() {
        return pinned;
    }

    /**
     * Assemble a log message and send it out.  These log messages
     * are not intended to be perfect English; they are designed to
     * be machine-readable.  The extra arguments are key/value pairs
     * appended to the message, such as the URI or object size.
     *
     * @param message the base message text
     * @param moreInfo additional message data as described above
     */
    private void log(String message, Object... moreInfo) {
        logBuilder.startLogMessage();
        logBuilder.addLogPair("cacheid", cacheId);
        if (moreInfo != null) {
            // moreInfo holds key/value pairs. With an odd count, reading the last value runs past
            // the end of the array.
            for (int pos = 0; pos < moreInfo.length; pos += 2) {
                String key = (String) moreInfo[pos];
                String value = moreInfo[pos + 1].toString();
                // Values are cut at the first NUL. Cache keys hold the user info and later parts
                // after a NUL, so only the leading part of a key is logged.
                int nul = value.indexOf('\000');
                if (nul > -1) {
                    value = value.substring(0, nul);
                }
                if ("uri".equals(key)) {
                    value = AbstractPhoenixSession.sanitizeURL(value);
                }
                logBuilder.addLogPair(key, value);
            }
        }
        logBuilder.log(Level.FINE, "HttpCacheManager." + message);
    }

    /**
     * Remove expired cache entries, and entries whose response has a cache timeout.
     */
    public void cleanCache() {
        if (logBuilder.isFineLoggable()) {
            log("cleanHttpCache");
        }
        // Go through the entire cache, dropping expired items along the way.
        long refTime = System.currentTimeMillis();
        synchronized (entries) {
            Iterator<Map.Entry<String, ResultResponse>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ResultResponse> entry = it.next();
                ResultResponse response = entry.getValue();
                // Unlike removeExpiredEntries, this also drops live entries that carry a cache
                // timeout.
                if (response.hasCacheTimeout() || response.isExpired(refTime)) {
                    if (logBuilder.isFineLoggable()) {
                        if (response.isExpired(refTime)) {
                            log("cleanHttpCache", "expires", response.getExpiryTime(), "dropping", entry.getKey());
                        }
                        else {
                            log("cleanHttpCache", "dropping", entry.getKey());
                        }
                    }
                    // currentSize tracks the summed lengths of the stored responses. Each removal
                    // subtracts its length and releases the response, matching the allocate in
                    // stash.
                    currentSize -= response.getLength();
                    response.release();
                    it.remove();
                }
            }
        }
    }

    /**
     * Clears the entire HTTP cache.
     */
    public void purge() {
        synchronized (entries) {
            Iterator<Map.Entry<String, ResultResponse>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ResultResponse> entry = it.next();
                if (logBuilder.isFineLoggable()) {
                    log("purgeHttpCache", "dropping", entry.getKey());
                }
                entry.getValue().release();
                it.remove();
            }
            // Every entry has been released, so the size starts again from 0.
            currentSize = 0;
        }
   }

    /**
     * Remove all expired entries from the cache.  This should be
     * used before deleting entries to make room for new entries.
     */
    private void removeExpiredEntries() {
        if (logBuilder.isFineLoggable()) {
            log("removeExpiredCacheEntries");
        }
        long refTime = System.currentTimeMillis();
        synchronized (entries) {
            Iterator<Map.Entry<String, ResultResponse>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ResultResponse> entry = it.next();
                ResultResponse response = entry.getValue();
                if (response.isExpired(refTime)) {
                    if (logBuilder.isFineLoggable()) {
                        log("removeExpiredCacheEntries", "dropping", entry.getKey(), "expires", response.getExpiryTime());
                    }
                    currentSize -= response.getLength();
                    response.release();
                    it.remove();
                }
            }
        }
    }

    /**
     * Looks up a request in the cache.  Only GET requests are looked up.
     * When the cache is not pinned, an expired entry is removed and
     * not returned; a valid entry is moved to the end of the cache order.
     * The key depends on the URI components and the request headers.
     *
     * @param request the request to look up
     * @return a copy of the cached entry for that request, or null
     */
    public ResultResponse find(HttpRequestBase request) {
        // An empty cache answers at once, without building a key.
        if (entries.isEmpty()) {
            if (logBuilder.isFineLoggable()) {
                log("find", "uri", request.getURI(), "cache", "empty");
            }
            return null;
        }
        if (!(request instanceof HttpGet)) {
            if (logBuilder.isFineLoggable()) {
                log("find", "uri", request.getURI(), "method", request.getMethod());
            }
            return null;
        }
        // The key includes the URI fragment and the request headers.
        final String key = buildCacheKey(HttpGet.class.cast(request));
        synchronized (entries) {
            // If the pin flag is set, we must return the object and leave it in the cache
            // If not, we remove the object from cache and return it if it isn't too old.
            if (pinned) {
                ResultResponse result = entries.get(key);
                if (result != null) {
                    // A pinned lookup leaves the entry in place, expired or not, and hands the
                    // caller a copy.
                    result = result.copy();
                }
                if (logBuilder.isFineLoggable()) {
                    log("find", "uri", request.getURI(), "pin", (result == null) ? "no" : "found");
                }
                return result;
            }
            else {
                // Removing a live entry and putting it back moves it to the end of the insertion
                // order. makeRoom evicts from the front, so this entry is dropped last.
                ResultResponse result = entries.remove(key);
                if (result == null) {
                    if (logBuilder.isFineLoggable()) {
                        log("find", "uri", request.getURI(), "cache", "no");
                    }
                }
                else if (result.isExpired(System.currentTimeMillis())) {
                    if (logBuilder.isFineLoggable()) {
                        log("find", "uri", request.getURI(), "cache", "expired");
                    }
                    currentSize -= result.getLength();
                    result.release();
                    result = null;
                } else {
                    if (logBuilder.isFineLoggable()) {
                        log("find", "uri", request.getURI(), "cache", "found");
                    }
                    entries.put(key, result);
                    // The caller gets a copy. The stored response stays owned by the cache and is
                    // released only when it is removed.
                    result = result.copy();
                }
                return result;
            }
        }
    }

    /**
     * Drops the oldest entries until an entry of the given size fits in the cache.
     *
     * @param entrySize the size of the entry that will be added.
     */
    private void makeRoom(final long entrySize) {
        if (logBuilder.isFineLoggable()) {
            log("makeRoom", "step", "start", "used", currentSize, "need", entrySize, "left", maxSize - currentSize);
        }
        synchronized (entries) {
            // Precondition: entrySize is at most maxSize, which stash checks before calling.
            // Emptying the map therefore always ends the loop, and next() is never called on an
            // empty map. Entries leave from the front, the oldest in insertion order.
            while ((currentSize + entrySize) > maxSize) {
                Map.Entry<String, ResultResponse> oldEntry = entries.entrySet().iterator().next();
                if (logBuilder.isFineLoggable()) {
                    log("makeRoom", "step", "drop", "size", oldEntry.getValue().getLength(), "dropping", oldEntry.getKey());
                }
                currentSize -= oldEntry.getValue().getLength();
                oldEntry.getValue().release();
                entries.remove(oldEntry.getKey());
            }
        }
        if (logBuilder.isFineLoggable()) {
            log("makeRoom", "step", "finish", "used", currentSize, "left", maxSize - currentSize);
        }
    }

    /**
     * Adds an entry to the cache, if it is a cacheable response to a GET request.
     * If the size of the entry will not fit into the cache, no action is performed.
     *
     * @param commandType the command type that originated this entry
     * @param request the user-originated request for the object
     * @param response the response object we just received from the server
     * @return true if the entry was successfully cached; false otherwise
     */
    public boolean stash(CommandType commandType, HttpRequestBase request, ResultResponse response) {
        // A maxSize of 0 means caching is off. A response larger than the whole cache can never
        // fit.
        if ((maxSize == 0) || (response.getLength() > maxSize)) {
            if (logBuilder.isFineLoggable()) {
                if (maxSize == 0) {
                    log("stash", "uri", request.getURI(), "cache", "off");
                }
                else {
                    log("stash", "uri", request.getURI(), "size", maxSize, "required", response.getLength());
                }
            }
            return false;
        }
        if (!(request instanceof HttpGet)) {
            if (logBuilder.isFineLoggable()) {
                log("stash", "uri", request.getURI(), "method", request.getMethod());
            }
            return false;
        }
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            if (logBuilder.isFineLoggable()) {
                log("stash", "uri", request.getURI(), "status", response.getStatusCode());
            }
            return false;
        }
        // The prefix check accepts both http and https.
        if (!request.getURI().getScheme().startsWith("http")) {
            if (logBuilder.isFineLoggable()) {
                log("stash", "uri", request.getURI(), "scheme", request.getURI().getScheme());
            }
            return false;
        }
        // Only select responses are cached, and API group responses without a cache timeout.
        if (commandType != CommandType.SELECT &&
                !(commandType == CommandType.API.getGroup() && !response.hasCacheTimeout())) {
            if (logBuilder.isFineLoggable()) {
                log("stash", "uri", request.getURI(), "operation", commandType);
            }
            return false;
        }
        // Expired responses are stashed only into a pinned cache.
        if (!pinned && response.isExpired(System.currentTimeMillis())) {
            if (logBuilder.isFineLoggable()) {
                log("stash", "uri", request.getURI(), "expired", response.getExpiryTime());
            }
            return false;
        }
        // When the cache is unpinned, expired entries go first so that fewer live entries are
        // evicted. When it is pinned, expired entries stay and only makeRoom frees space.
        if (!pinned && ((currentSize + response.getLength()) > maxSize)) {
            removeExpiredEntries();
        }
        makeRoom(response.getLength());

        if (logBuilder.isFineLoggable()) {
            log("stash", "uri", request.getURI(), "cache", "added");
        }
        final String key = buildCacheKey(HttpGet.class.cast(request));
        synchronized (entries) {
            currentSize += response.getLength();

            final ResultResponse previous = entries.put(key, response);
            response.allocate();
            if (previous != null) {
                currentSize -= previous.getLength();
                previous.release();
            }
        }

        return true;
    }

    /**
     * Retrieves the expiry time from the HTTP response.
     *
     * @param response the HTTP response to check for expiry times
     *
     * @return NO_CACHE_EXPIRY if the response must not be cached,
     * UNSET_EXPIRY if there is no expiry header, or the value derived
     * from the first Expires or Cache-Control header.
     */
    static long getExpiresTime(final HttpResponse response) {
        for (final Header header : response.getAllHeaders()) {
            switch (header.getName().toLowerCase()) {
            case "expires":
                return parseExpiresHeader(header.getValue());
            case "pragma":
                if ("no-cache".equalsIgnoreCase(header.getValue())) {
                    return NO_CACHE_EXPIRY;
                }
                break;
            case "cache-control":
                return parseMaxAge(header.getValue());
            }
        }
        // UNSET_EXPIRY is one above NO_CACHE_EXPIRY, so the two values stay distinct.
        return UNSET_EXPIRY;
    }

    /**
     * Interpret an absolute HTTP expiration date.
     *
     * @param header the value of the Expires header
     * @return the expiration, or NO_CACHE_EXPIRY if the date cannot be parsed
     */
    private static long parseExpiresHeader(String header) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy H:m:s z", Locale.ENGLISH);
        dateFormat.setLenient(true);
        try {
            return dateFormat.parse(header).getTime();
        }
        catch (Exception ex) {
            // An Expires value that cannot be parsed makes the response uncacheable.
            return NO_CACHE_EXPIRY;
        }
    }

    /**
     * Interpret a "date plus this many seconds" HTTP expiration date.
     *
     * @param header the value of the Cache-Control header
     * @return the expiration, 0 if no max-age is given, or NO_CACHE_EXPIRY
     */
    private static long parseMaxAge(final String header) {
        if (header == null) {
            return 0L;
        }
        String lc = header.toLowerCase();
        // *UGH* We should be parsing the header as a list of individual
        // directives, but we just look for the directives we need.
        if (lc.contains("no-cache")) {
            return NO_CACHE_EXPIRY;
        }
        // If none of the directives says to avoid caching, check if we have an expiry time.
        int prefix;
        if ((prefix = lc.indexOf("max-age")) == -1) {
            prefix = lc.indexOf("s-maxage");
        }
        if (prefix == -1) {
            return 0L;
        }
        // Skips the seven letters of "max-age" plus one, or all of "s-maxage". For "max-age=60"
        // scanning starts at '6'. For "s-maxage=60" it starts at '=', and the next loop steps on
        // to '6'.
        int pos = prefix + 8;
        // Advances to the first digit. A ';' before any digit ends the search and leaves seconds
        // at 0.
        while (pos < lc.length()) {
            char ch = lc.charAt(pos);
            if (ch == ';') {
                pos = lc.length();
            }
            else if ((ch >= '0') && (ch <= '9')) {
                break;
            }
            ++pos;
        }
        int seconds = 0;
        while (pos < lc.length()) {
            char ch = lc.charAt(pos++);
            if ((ch < '0') || (ch > '9')) {
                break;
            }
            // Reads digits up to the first non-digit. "max-age=3600" gives 3600, so the expiry is
            // now plus 3,600,000 ms.
            seconds = (seconds * 10) + (ch - '0');
        }
        // If the header specifies a valid expiration date, we return it.  Otherwise, mark the data as uncacheable.
        return (seconds > 0) ? (System.currentTimeMillis() + seconds * 1000L) : NO_CACHE_EXPIRY;
    }

    /**
     * Buffer for building the cache key when processing a request.  This
     * buffer must be externally synchronized (and access throughout the
     * process of converting it into a key string).  Used in the
     * {@link #buildCacheKey(HttpGet)} method.
     */
    private static final StringBuilder keyBuffer = new StringBuilder();

    /**
     * Builds a String that uniquely represents the parameters for a
     * request.  This String is intended to be used as a key into the
     * cache map.
     *
     * @param request the request for which to build the key
     * @return the unique key for this request
     */
    private static String buildCacheKey(final HttpGet request) {
        // keyBuffer is shared by every cache instance. The lock stays held until toString copies
        // the key out.
        synchronized (keyBuffer) {
            final URI uri = request.getURI();
            // Each URI component after the path is appended behind its own
            // separator character.
            keyBuffer.setLength(0);
            keyBuffer.append(uri.getScheme()).append("://").append(uri.getHost());
            // An unset port (-1) is left out, so a URI with an explicit default port gets a
            // different key from one without it.
            if (uri.getPort() != -1) {
                keyBuffer.append(':').append(uri.getPort());
            }
            String pathRegister = uri.getRawPath();
            if ((pathRegister == null) || pathRegister.isEmpty()) {
              // no path
            } else if (pathRegister.charAt(0) != '/') {
              keyBuffer.append('/');
            }
            if (pathRegister != null) {
              keyBuffer.append(pathRegister);
            }
            pathRegister = uri.getRawQuery();
            if (pathRegister != null) {
                keyBuffer.append('?').append(pathRegister);
            }
            pathRegister = uri.getRawUserInfo();
            if (pathRegister != null) {
                // Control-character separators keep neighbouring components from running together.
                keyBuffer.append('\000').append(pathRegister);
            }
            pathRegister = uri.getRawAuthority();
            if (pathRegister != null) {
                keyBuffer.append('\001').append(pathRegister);
            }
            pathRegister = uri.getRawFragment();
            if (pathRegister != null) {
                keyBuffer.append('\002').append(pathRegister);
            }
            // Every header is appended behind its own separator character.
            char sep = '\003';
            for (Header header : request.getAllHeaders()) {
                keyBuffer.append(sep++).append(header.getName());
                String value = header.getValue();
                // A header with a null value adds only its name. It therefore differs from a
                // header with an empty value, which adds '='.
                if (value != null) {
                    keyBuffer.append('=').append(value);
                }
            }
            return keyBuffer.toString();
        }
    }

}
