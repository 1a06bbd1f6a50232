package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * Creates the connection objects of the driver.
 */
public interface BaseClassCreator {

  BaseConnection newConnection();
}
