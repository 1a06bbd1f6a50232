package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.ObjectList;

import java.sql.SQLException;

/**
 * Comma-separated items of a node, by 0-based index.
 */
public interface NodeGroupBank {

  /** The texts of the item's tokens. */
  ObjectList getGroup(int index) throws SQLException;

  /** The item's token nodes. */
  ObjectList getNodes(int index) throws SQLException;

  /** Replaces the item's text. */
  void setGroup(int index, String value, BaseExceptions exceptions) throws SQLException;
}
