/*
 * Adds an int count of whole seconds to the FractionalTime contract.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

public interface IntSeconds extends FractionalTime {
   int getSeconds();
}
