package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

/**
 * Marks a check that requires a property to be set.
 */
public interface RequiredMarker {
}
