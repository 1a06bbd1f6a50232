/*
 * Splits a connection string into keyword=value options, maps each keyword through keywordMap and
 * stores the value under the mapped name for typed lookup by subclasses. All parsing happens in
 * the constructor, so the getters see a complete map once it returns. Text of keywords that
 * isConsumedKeyword does not claim is copied verbatim into getUnparsed, so another parser can take
 * the rest of the string.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertySyntaxException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTokenizer;
import java.util.HashMap;
import java.util.Map;

public abstract class ConnectionOptionsParser {
    static String footprint = "$Revision$";
    /**
     * Maps each accepted keyword to the name its value is stored under; an alias maps a keyword to
     * another keyword's name, so both share one stored value.
     */
    protected final HashMap<String, String> keywordMap;
    protected final ExceptionFactory exceptionFactory;
    private final String connectionString;
    private final HashMap<String, String> options;
    private final StringBuilder unparsed = new StringBuilder();

    protected ConnectionOptionsParser(HashMap<String, String> keywordMap,
                                      String connectionString,
                                      ExceptionFactory exceptionFactory) throws PhoenixException {
        this.exceptionFactory = exceptionFactory;
        if (connectionString == null) {
            connectionString = "";
        }
        this.keywordMap = keywordMap;
        this.connectionString = connectionString;

        this.options = new HashMap<>();
        PropertyTokenizer tokenizer = new PropertyTokenizer(this.connectionString);

        int startPosition = tokenizer.getStartIndex();
        int length = tokenizer.getLength();

        // Overrides of isIgnoredKeyword and isConsumedKeyword run inside this loop, during
        // superclass construction, so they cannot rely on subclass fields, which are still unset.
        while (startPosition < length) {

            int newPosition;
            try {
                // The result is the token's length in characters: it advances startPosition and
                // bounds the text copied into unparsed.
                newPosition = tokenizer.parseNext(startPosition);
            } catch (PropertySyntaxException e) {
                throw exceptionFactory.newException(e, 9501, new Object[]{e.getErrorOffset()});
            }

            boolean consumedKeyword = false;

            String key = tokenizer.getKey();
            if (key.length() != 0) {
                String mapped = keywordMap.get(key);
                // An unknown keyword, or one the subclass marks as ignored, fails the whole
                // constructor with the same error.
                if (mapped == null) {
                    throw exceptionFactory.keywordNotSupported(key);
                }
                if (isIgnoredKeyword(mapped)) {
                    throw exceptionFactory.keywordNotSupported(key);
                }
                consumedKeyword = isConsumedKeyword(mapped);

                String value = tokenizer.getValue();
                // An empty value stores nothing, so lookups for that name fall back to their
                // defaults.
                if (value.length() != 0) {
                    setOption(mapped, value);
                }
            }

            if (!consumedKeyword) {
                String unparsedOption = this.connectionString.substring(startPosition, startPosition + newPosition);
                unparsed.append(unparsedOption);
            }
            startPosition += newPosition;

        }

    }

    public String getUnparsed() {
        return unparsed.toString();

    }

    protected static void addKeyword(HashMap<String, String> map, String keyword) {
        map.put(keyword, keyword);
    }

    protected static void addKeywordAlias(HashMap<String, String> map, String keyword, String alias) {
        map.put(keyword, alias);
    }

    protected String getOption(String key, String defaultValue) {
        String value = options.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    protected int getIntOption(String key, int defaultValue) throws PhoenixException {
        String value = options.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // A present but non-numeric value such as "abc" is an error rather than a fallback to
            // the default.
            throw exceptionFactory.invalidConnectionOptionValue(key);
        }
    }

    protected Boolean getBooleanOption(String key, Boolean defaultValue) {
        String value = options.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Boolean.parseBoolean is true only for "true" in any letter case, so "yes" or "1" gives
        // false, not the default.
        return Boolean.parseBoolean(value);
    }

    void setOption(String key, String value) {
        // A repeated keyword, or two aliases of one name, leaves only the last value.
        if (options.get(key) != null) {
            options.remove(key);
        }
        options.put(key, value);
    }

    boolean isIgnoredKeyword(String mapped) {
        return false;
    }

    protected boolean isConsumedKeyword(String mapped) {
        return false;
    }

    protected abstract void validate() throws PhoenixException;

    /**
     * Produces name="value" pairs joined by commas, e.g. a="1",b="2"; the order follows HashMap
     * iteration and is unspecified.
     */
    public final String getOptionsString() {
        StringBuilder optionString = new StringBuilder();
        for (Map.Entry<String, String> entry : options.entrySet()) {
            optionString.append(optionString.length() == 0 ? "" : ",")
                    .append(entry.getKey())
                    .append('=');
            if (entry.getValue() == null) {
                optionString.append("null");
            } else {
                optionString.append('"' + entry.getValue() + '"');
            }

        }
        return optionString.toString();
    }
}
