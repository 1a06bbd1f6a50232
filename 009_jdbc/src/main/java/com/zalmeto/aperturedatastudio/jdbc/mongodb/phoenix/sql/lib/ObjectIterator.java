package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

import java.util.Iterator;

/**
 * An iterator over the engine's untyped collections.
 */
public interface ObjectIterator extends Iterator<Object> {
}
