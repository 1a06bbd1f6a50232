package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * A reader over LOB data that can say whether its source is still usable.
 */
interface ReaderCheckable
{
  void check() throws SQLException;
}
