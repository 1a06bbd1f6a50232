package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import java.net.URI;

/**
 * Where a request is answered: by the service over the network (HTTP), from a debug playback
 * recording (PLAYBACK), or locally from a file, a class path resource, a jar entry or the data
 * of a data: URI.
 */
public enum EndpointMode {
    HTTP, PLAYBACK, FILE, RES, JAR, DATA;

    /** The mode of the URI's scheme: file, res, jar and data are local; any other is HTTP. */
    public static EndpointMode fromUri(URI uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme != null) {
            switch (scheme.toLowerCase()) {
                case "file":
                    return FILE;
                case "res":
                    return RES;
                case "jar":
                    return JAR;
                case "data":
                    return DATA;
                default:
                    break;
            }
        }
        return HTTP;
    }

    /** Answered without the network. */
    public boolean isLocal() {
        return this != HTTP;
    }
}
