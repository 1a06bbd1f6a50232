package com.zalmeto.aperturedatastudio.jdbcx.mongodb.base;

import java.sql.SQLException;

/** What makes the physical connections of pooled and XA connections (a data source). */
public interface ConnectionSource {
    java.sql.Connection getConnection() throws SQLException;
}
