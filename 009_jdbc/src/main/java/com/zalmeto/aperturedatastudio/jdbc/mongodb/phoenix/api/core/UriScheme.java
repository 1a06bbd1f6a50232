/*
 * Classifies a URI by its scheme into a small set of kinds, marking res, file and jar sources as
 * local and the others as non-local.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import java.net.URI;

public enum UriScheme
{
    RES( true ),
    FILE( true ),
    JAR( true ),
    DATA( false ),
    HTTP( false ),
    PLAYBACK( false );


    private UriScheme( final boolean local )
    {
        this.local = local;
    }


    public boolean isLocal()
    {
        return this.local;
    }

    private final boolean local;


    public static UriScheme fromUri( final URI uri )
    {
        // A URI without a scheme, such as a bare relative path, counts as a file. The match is
        // case-sensitive, so "FILE" falls to the default.
        final String scheme = uri.getScheme() == null ? "file" : uri.getScheme();
        switch ( scheme )
        {
            case "file":
                return FILE;
            case "res":
                return RES;
            case "jar":
            case "zip":
                return JAR;
            case "data":
                return DATA;
            // PLAYBACK is never produced by this mapping.
            case "http":
            case "https":
            default:
                return HTTP; // Unknown schemes are treated as HTTP
        }
    }

}
