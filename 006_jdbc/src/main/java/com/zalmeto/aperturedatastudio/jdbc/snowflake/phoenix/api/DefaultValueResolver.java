package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.ArrayQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.ColumnSetQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.CompositeNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.CompositeQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.FilterQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.GroupQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.MetadataQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.NegatedQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.SortQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.TypedValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.RouteTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class for default value resolution logic.
 */
public abstract class DefaultValueResolver extends QueryVisitor {

  /**
   * Shared by every resolver instance and subclass, and passed as the options for the first lookup
   * attempt in findAll.
   */
  private static final Map<String, String> optionCache = new HashMap<>();

  /**
   * Returning null means no match and makes findAll retry with the default options. An empty array
   * counts as a match for the retry but is still reported as null.
   */
  protected abstract RouteTemplate[] lookupElements(AbstractPhoenixSession connection,
      QueryBlock block,
      Map<Column, Object> paramsOut,
      RouteTemplate[] alternateValues,
      Map<String, String> defaultQueryOptions);


  /**
   * Returns the first route template found for the query.
   * @param session the owning session.
   * @param block the query block.
   * @param paramsOut the query parameters.
   * @param routeTemplates the candidate route templates.
   * @param failIfNotFound whether to throw if no template is found.
   * @return the first found template, or null if none.
   */
  public final RouteTemplate findFirst(AbstractPhoenixSession session, QueryBlock block, Map<Column, Object> paramsOut, RouteTemplate[] routeTemplates, boolean failIfNotFound) {
    // Returns null when nothing is found and failIfNotFound is false.
    RouteTemplate[] templates = this.findAll(session, block, paramsOut, routeTemplates, failIfNotFound);
    if (templates != null && templates.length != 0) {
      return templates[0];
    }
    return null;
  }


  /**
   * Looks up the route templates for the query, first with the cached options and then with the
   * session's default query options extended by the column defaults.
   * @param session the owning session.
   * @param query the query block.
   * @param queryParams the query parameters.
   * @param routeTemplates the candidate route templates.
   * @param failIfNotFound whether to throw if no template is found.
   * @return the found templates, or null if none.
   */
  public final RouteTemplate[] findAll(AbstractPhoenixSession session, QueryBlock query, Map<Column, Object> queryParams, RouteTemplate[] routeTemplates, boolean failIfNotFound) {
    Map<String, String> defaults;
    RouteTemplate[] elements = lookupElements(session, query, queryParams, routeTemplates, optionCache);
    if (elements == null) {
      // Column defaults are added to the map the session returns. They are keyed by serialized
      // value type, so two columns with the same type leave only the later column's default.
      defaults = session.getDefaultQueryOptions();
      for (Column column : query.getTableMetadata().getColumns2()) {
        // Columns whose default is null add nothing.
        if (column.getDefaultValue() != null) {
          defaults.put(column.getValueType().serialize(), defaultValueOf(column));
        }
      }
      elements = lookupElements(session, query, queryParams, routeTemplates, defaults);
    }
    // Only a null result throws. An empty array does not throw and is returned as null below.
    if (elements == null && failIfNotFound) {
      throw session.getError().createUnresolvedTemplateError(query.getTableMetadata(), routeTemplates);
    }
    // An empty result is reported as null, so callers only need to check for null.
    return elements != null && elements.length != 0 ? elements : null;
  }


  /**
   * Subclasses can override this to change the default text before it is used as an option value.
   */
  protected String defaultValueOf(Column column) {
    return column.getDefaultValue();
  }

  /**
   * True if the value contains a LIKE wildcard ('%' or '_') or the backslash escape. An empty
   * string gives false, and a null value throws.
   */
  protected static boolean containsWildcard(String value) {
    char current;
    for(int i = 0; i < value.length(); ++i) {
      current = value.charAt(i);
      if (current == '%' || current == '_' || current == '\\') {
        return true;
      }
    }
    return false;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(NegatedQuery arg0) { }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(TypedValue arg0) { }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(ColumnSetQuery arg0) { }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(MetadataQuery arg0) { }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(GroupQuery arg0) { }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(ArrayQuery arg0) { }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(SortQuery arg0) { }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(FilterQuery arg0) { }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(CompositeNode arg0) { }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(CompositeQuery arg0) { }
}
