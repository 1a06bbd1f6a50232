/*
 * Declares no methods or constants; classes can implement it as a marker type.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

public interface Shareable {
}
