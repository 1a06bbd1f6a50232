package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * Options of the database metadata of a connection.
 */
public abstract class DatabaseMetaDataOptions
{
}
