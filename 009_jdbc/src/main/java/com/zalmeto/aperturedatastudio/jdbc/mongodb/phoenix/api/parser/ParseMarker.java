/*
 * Empty marker interface with no members; implementing types are only tagged by it.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.parser;

public interface ParseMarker {
}
