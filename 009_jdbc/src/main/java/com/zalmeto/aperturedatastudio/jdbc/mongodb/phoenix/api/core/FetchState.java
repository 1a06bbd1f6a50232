/*
 * Enumerates the outcomes and stages of a fetch, tagging each with whether it may be retried; only
 * the five RETRY_ constants are retryable. fromName maps a string back to a constant, within a
 * limited range.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

public enum FetchState
{
    OK( false ),
    ZERO_ROWS( false ),
    RESET( false ),
    REAUTHENTICATE( false ),
    RETRY_AFTER( true ),
    RETRY_ONCE( true ),
    RETRY_GOOGLE( true ),
    RETRY_AWS( true ),
    RETRY_FIXED( true ),
    FAIL( false ),
    PENDING( false ),
    FETCHING( false ),
    CACHED( false ),
    NOT_READY( false ),
    NO_MORE( false );


    private FetchState( final boolean retryable )
    {
        this.retryable = retryable;
    }


    /**
     * Only states up to and including FAIL are matched.
     *
     * @param name
     * @return null if not recognized
     */
    public static FetchState fromName( final String name )
    {
        if ( name == null )
            return null;

        for ( final FetchState e : FetchState.values() )
        {
            // Matching is exact and case-sensitive against the constant name, so "ok" yields null,
            // and "CACHED" also yields null because the loop returns when it reaches FAIL.
            if ( name.equals( e.toString() ) )
                return e;
            else if ( e == FAIL )
                return null;
        }
        return null;
    }


    public boolean isRetryable()
    {
        return this.retryable;
    }


    private final boolean retryable;

}
