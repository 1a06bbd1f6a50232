package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

/**
 * The HTTP method of a request. A target may name one as a prefix, as in "POST:https://host/path".
 */
public enum ExecutionState {
    GET, POST, PUT, PATCH, DELETE;

    /** The method named before the first ':' of target, or null when there is none. */
    public static ExecutionState fromPrefix(String target) {
        if (target == null) {
            return null;
        }
        int colon = target.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String prefix = target.substring(0, colon);
        for (ExecutionState s : values()) {
            if (s.name().equalsIgnoreCase(prefix)) {
                return s;
            }
        }
        return null;
    }
}
