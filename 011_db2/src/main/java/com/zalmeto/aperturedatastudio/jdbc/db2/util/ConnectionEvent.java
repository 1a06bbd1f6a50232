package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/**
 * The source of a connection notification: the request, statement or cursor whose state the
 * listeners take over (they cast it to its own type).
 */
public interface ConnectionEvent {
}
