/*
 * Renames tables and columns during metadata mapping: it optionally replaces a name with its label
 * and then applies the database's rename pattern. initialize must run first, because it reads the
 * pattern from the database, which must be a MetaDatabase; mapTableName and mapColumnName both go
 * through resolveName.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Environment;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseModel;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetaMapBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataColumn;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataTable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternRenamer extends MetaMapBuilder
{

  public PatternRenamer (final Environment env)
  {
    super(env);
  }

  /**
   * Null until initialize runs, and still null afterwards when the database has no pattern; names
   * then pass through unchanged.
   */
  private Pattern renamePattern = null;

  @Override
  public MetaMapBuilder initialize (final DatabaseModel dbInfo)
  {
    super.initialize(dbInfo);
    renamePattern = ((MetaDatabase) dbInfo).getRenamePattern();
    return this;
  }

  @Override
  protected String mapTableName (final MetadataTable mapped)
  {
    return resolveName(mapped.getName(), mapped.getLabel());
  }

  @Override
  protected String mapColumnName (final MetadataColumn mapped)
  {
    return resolveName(mapped.getName(), mapped.getLabel());
  }

  /**
   * Computes the names based on the 1st group, otherwise on multiple groups concatenated by '_'
   *
   * @return new name for the identifier
   */

  private String resolveName (final String name, final String label)
  {
    String newName;
    if (useLabels) {
      // A null or empty label falls back to the name.
      newName = (StringUtils.isNullOrEmpty(label) ? name : label);
    }
    else {
      newName = name;
    }

    if (renamePattern == null)
      return newName;

    // The pattern must match the whole name; a partial match leaves the name unchanged.
    Matcher m = renamePattern.matcher(newName);
    if (!m.matches())
      return newName;

    if (m.groupCount() == 0)
      return newName;

    // A single group that took no part in the match keeps the name unchanged.
    if (m.groupCount() == 1)
      return m.group(1) == null ? newName : m.group(1).trim();

    StringBuilder result = new StringBuilder(newName.length());
    // Empty and unmatched groups are skipped. With pattern (\w*)-(\w+), "Issue-Key" becomes
    // "Issue_Key" and "-Key" becomes "Key"; if every group is empty, the result is an empty
    // string.
    for (int i = 1; i <= m.groupCount(); i++) {
      String group = m.group(i) == null ? "" : m.group(i).trim();
      if (group.isEmpty())
        continue;
      if (result.length() > 0)
        result.append('_');
      result.append(group);
    }

    return result.toString();
  }
}
