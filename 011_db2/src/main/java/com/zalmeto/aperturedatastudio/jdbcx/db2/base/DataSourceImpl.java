package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

/** A data source of the driver: the connection settings its connections are made with. */
public interface DataSourceImpl {
}
