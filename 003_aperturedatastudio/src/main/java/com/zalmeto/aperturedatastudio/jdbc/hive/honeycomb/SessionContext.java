package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

/** What the connection knows of its server session: the schema in use and the session's settings. */
public class SessionContext {
    public String schemaName;
    public final java.util.Map<String, String> settings = new java.util.HashMap<>();
}
