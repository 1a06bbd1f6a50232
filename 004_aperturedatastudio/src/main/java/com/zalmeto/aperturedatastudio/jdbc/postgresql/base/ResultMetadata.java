package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.ColumnField;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a result.
 */
public class ResultMetadata {

  private final List<ColumnField> fields = new ArrayList<>();

  public void addField(ColumnField field) {
    fields.add(field);
  }

  public int getFieldCount() {
    return fields.size();
  }

  /** 0-based. */
  public ColumnField getField(int index) {
    return fields.get(index);
  }
}
