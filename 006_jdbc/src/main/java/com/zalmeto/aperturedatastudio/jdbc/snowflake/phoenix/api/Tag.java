/*
 * Declares an empty interface with no methods or constants.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

public interface Tag {
}
