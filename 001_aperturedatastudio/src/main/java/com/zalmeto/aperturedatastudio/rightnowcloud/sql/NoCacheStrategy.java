/*
 * Inert strategy with a null definition. It overrides the refresh, state, lookup and SQL methods
 * so that refresh does nothing, lookups and SQL give null, and checks give false.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * Cache that does nothing except provide a consistent entry point into the
 * common caching logic.
 */
class NoCacheStrategy extends CacheStrategy
{
    NoCacheStrategy()
    {
        // The definition stays null, so the inherited getDefinition returns null.
        super( null );
    }

    /**
     * Replaces the base method, whose enabled check would read the null definition.
     */
    @Override
    final void refreshIfNeeded( CloudSession connection, int cause, int priority_ ) throws SchemaException
    {

    }

    @Override
    final void doRefresh( CloudSession arg, final int process, final int methodName ) throws SchemaException
    {

    }

    @Override
    final boolean isEnabled()
    {
        return false;
    }


    @Override
    final boolean checkAndMarkStale()
    {
        return false;
    }

    @Override
    final CacheState getState()
    {
        return null;
    }

    @Override
    final String getQualifiedName( final BaseStatement stmt )
    {
        return null;
    }

    @Override
    final String buildSetCacheSql( final BaseStatement stmt )
    {
        return null;
    }

    @Override
    final boolean matchesTable( final BaseStatement stmt )
    {
        return false;
    }
}
