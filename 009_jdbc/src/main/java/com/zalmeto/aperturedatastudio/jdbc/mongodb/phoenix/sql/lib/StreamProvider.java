package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * A source of the files the driver reads, by name.
 */
public interface StreamProvider extends SqlLibrary {
}
