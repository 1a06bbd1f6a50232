package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

/**
 * BaseRequest.getCategory maps numeric query type codes onto these; unmatched codes give null.
 */
public enum CommandCategory {
    /**
     * Data query language operations query data
     */
    DQL,
    /**
     * Data manipulation language operations change the contents of the database
     * (without changing the structure of the database)
     */
    DML,
    /**
     * Data definition language operations change the structure of the database
     */
    DDL;
}
