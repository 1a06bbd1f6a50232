package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

/**
 * The kinds of request sent to a service. Each has a lower-case letter; getCodes() lists them in
 * ordinal order, so a letter's position in it is the type's ordinal (REST action keys name types
 * by letter, "c" and "r" standing for "i" and "s").
 */
public enum RequestType {
    SELECT('s'), INSERT('i'), UPDATE('u'), DELETE('d'), LOGIN('l'), GOODBYE('g'), API('a'), HEALTH('h'), NOAUTH('n');

    private static final String CODES;

    static {
        StringBuilder sb = new StringBuilder();
        for (RequestType t : values()) {
            sb.append(t.code);
        }
        CODES = sb.toString();
    }

    private final char code;

    RequestType(char code) {
        this.code = code;
    }

    public static String getCodes() {
        return CODES;
    }

    /**
     * The type whose HTTP method and actions this request takes: a health check or an
     * unauthenticated request reads (SELECT), ending a login deletes (DELETE), others are their own.
     */
    public RequestType getHttpMethod() {
        switch (this) {
            case HEALTH:
            case NOAUTH:
                return SELECT;
            case GOODBYE:
                return DELETE;
            default:
                return this;
        }
    }
}
