package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api;

/** A connection's session with its source. */
public interface Session {
    void close();
}
