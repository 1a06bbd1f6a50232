package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/** Makes a new component (reader, cursor, result set) of a connection for the event's source. */
public interface ComponentFactory {

  Object create(ConnectionEvent event);
}
