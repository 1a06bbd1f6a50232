package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

/**
 * What a REST exchange leads to, chosen by the rest actions configured for a status: success, a
 * failure, an empty result, a new session, or one of the ways to send the request again.
 */
public enum RestResultCode {
    OK, FAIL, ZERO_ROWS, RESET, REAUTHENTICATE, RETRY_AFTER, RETRY_ONCE, RETRY_GOOGLE, RETRY_AWS, RETRY_FIXED;

    /** Whether the same request is sent again after a wait, with no new session. */
    public boolean isRetry() {
        return name().startsWith("RETRY_");
    }
}
