package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * A table of the engine that statements read and change rows of (HSQLDB's Table), as the session's
 * transaction control and result updates see it.
 */
public abstract class DataCatalog {
}
