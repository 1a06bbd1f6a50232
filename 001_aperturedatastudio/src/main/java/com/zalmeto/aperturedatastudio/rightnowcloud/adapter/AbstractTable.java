/*
 * Stores a table's name, label and columns, where each column is an AbstractQueryRunner filed in a
 * SavepointStack under its own name. Columns are added by name and read back by position or by
 * name. getColumnIndex raises a SchemaException for an unknown name, while findColumn returns null
 * and can fall back to a case-insensitive search. fill always throws here.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadataBase;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.SqlParams;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.SavepointStack;

public abstract class AbstractTable extends TableMetadataBase {

  static String revision = "$Revision$";
  public static final int TYPE_TABLE = 1;
  public static final int TYPE_VIEW = 2;
  public static final int TYPE_SYNONYM = 3;

  private String name;
  private SavepointStack columns = new SavepointStack();

  public void setLabel(String desc) {
    // The label field belongs to TableMetadataBase, so this sets the inherited value.
    super.label = desc;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public int getColumnCount() {
    return columns.size();
  }

  public AbstractQueryRunner getColumn(int index) {
    return (AbstractQueryRunner) columns.elementAt(index);
  }

  public AbstractQueryRunner getColumnByName(String name) {
    return (AbstractQueryRunner) columns.get(name);
  }

  public void addColumn(AbstractQueryRunner c) {
    columns.put(c.getName(), c);
  }

  @Override
  public int getColumnIndex(String name) throws SchemaException {
    // This lookup is exact, with no case folding, and an unknown name raises an error instead of
    // returning null.
    int index = columns.indexOf(name);
    if (index == -1) {
      throw ErrorFactory.withArgument(28, name);
    }
    return index;
  }

  public AbstractQueryRunner findColumn(String name, boolean caseInsensitive) {
    int i = columns.indexOf(name);
    // The exact lookup runs first. Only when it fails and caseInsensitive is set does a linear
    // scan use equalsIgnoreCase, returning the first match by position.
    if (i == -1 && caseInsensitive) {
      for (i = 0; i < columns.size(); i++) {
        AbstractQueryRunner c = (AbstractQueryRunner) columns.elementAt(i);
        if (name.equalsIgnoreCase(c.getName())) {
          return c;
        }
      }
      return null;
    }
    return i == -1 ? null : (AbstractQueryRunner) columns.elementAt(i);
  }

  /**
   * Default implementation always throws.
   */
  public void fill(AbstractCloudAdapter iFile, SqlParams aStatement) throws SchemaException {
    throw ErrorFactory.forCode(73);
  }
}
