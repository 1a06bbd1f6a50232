package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/**
 * Told of the life of a connection (opened, started, idle, closed) and of the transaction and
 * cursor events on it (reset, commit, rollback, close). A listener overrides the events it acts
 * on; the others pass it by.
 */
public interface ConnectionListener {

  /** Whether the listener takes part in the connection's work now; true unless it says otherwise. */
  default boolean isActive() {
    return true;
  }

  default void setActive(boolean active) {
  }

  default void onConnectionOpened(ConnectionEvent event) {
  }

  default void onConnectionStarted(ConnectionEvent event) {
  }

  default void onConnectionClosed(ConnectionEvent event) {
  }

  default void onConnectionIdle(ConnectionEvent event) {
  }

  default void onReset(ConnectionEvent event) {
  }

  default void onCommit(ConnectionEvent event) {
  }

  default void onRollback(ConnectionEvent event) {
  }

  default void onClose(ConnectionEvent event) {
  }

  /** Whether a close of the listener's query has been asked for; none unless it keeps track. */
  default boolean isCloseRequested() {
    return false;
  }

  default void setCloseRequested(boolean closeRequested) {
  }
}
