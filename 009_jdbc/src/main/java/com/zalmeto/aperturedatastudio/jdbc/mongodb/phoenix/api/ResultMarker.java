package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

/**
 * Marker interface with no members; implementing it only tags a type.
 */
public interface ResultMarker {
}
