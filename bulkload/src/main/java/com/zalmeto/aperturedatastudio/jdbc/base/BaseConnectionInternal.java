package com.zalmeto.aperturedatastudio.jdbc.base;

import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;

import java.sql.SQLException;

/**
 * A driver's own connection: only these can hand out a bulk load object.
 */
public interface BaseConnectionInternal
{
    DDBulkLoad createBulkLoadObject() throws SQLException;
}
