package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * One of the routines that share the name of a catalog item.
 */
public interface Member {
}
