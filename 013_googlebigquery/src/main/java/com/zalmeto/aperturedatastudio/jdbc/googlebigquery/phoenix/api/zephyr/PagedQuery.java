/*
 * Builds the HTTP request URLs for one table query and hands out a per-page copy of each.
 * buildQuery picks a base path through the path resolver, groups the selected columns into
 * field-list or per-column URL parameters, and fills placeholders and mandatory parameters from
 * bound or default values. It then either expands the query expression into one or more URLs or
 * keeps the single URL. next walks through those URLs by index. buildPageRequest copies the
 * current URL, adds offset, page number, limit or next-page token parameters, and drops the field
 * list when the URL grows too long.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.PagingState;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.SessionContext;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.UrlBuilder;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.type.ValueAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
* Provides a query statement for Zephyr (HTTP) tables
*/
public class PagedQuery extends SessionContext
  {

  private final ErrorFactory errorFactory;
  /**
   * Copied from the request context in buildQuery; it stays 0 until buildQuery runs.
   */
  private int valueLimit;


  /**
   * Holds the field-list parameter of the table meta, or null when the root path is '/'.
   * buildPageRequest uses the name before '=' to find the parameter it may drop.
   */
  private String fieldListParameter;
  /**
   * Set to null in the only constructor and never reassigned, so buildPageRequest builds a fresh
   * URL on every call.
   */
  private final UrlBuilder cachedRequest;
  /**
   * Set only when the table does not use CSV headers and the default field list is non-empty;
   * otherwise it stays null.
   */
  private String headerValue = null;

  /**
  * Constructor for {@code PagedQuery}.
  * 
  * @param queryRequest the query request
  * @param config       the config
  * @param eFactory     the error factory
  */
  public PagedQuery(final QueryRequest queryRequest, final ConnectionConfig config, final ErrorFactory eFactory)
    {
    super(queryRequest, config);
    errorFactory = eFactory;
    cachedRequest = null;
    }


  /**
  * Gets query meta.
  * 
  * @return the query meta
  */
  public ZephyrTableMeta getQueryMeta()
    {
    return (ZephyrTableMeta) super.getMetaObject();
    }

  /**
  * Gets value limit.
  * 
  * @return the value limit
  */
  public int getValueLimit()
    {
    return valueLimit;
    }


  /**
  * @{inheritDoc}
  */
  @Override
  protected void buildQuery(final ConnectionConfig config)
    {
    final ZephyrTableMeta meta = getQueryMeta();
    final ZephyrPath[] paths = meta.getPaths();

    // Collects column values that the path resolver binds; these values later fill '{}'
    // placeholders in parameter groups.
    _values = new HashMap<>();
    final StringBuilder baseUrl = new StringBuilder();
    valueLimit = ((RequestContext) config).getValueLimit();

    final ZephyrRequestContext context = ((RequestContext) config).getRequestContext();
    if (context.getBasePath() != null)
      baseUrl.append(context.getBasePath());

    // A resolver that is already set is kept; only a missing one is taken from the config.
    if (pathResolver == null)
      {
      pathResolver = config.getPathSelector();
      }

    final QueryExpression expression = queryRequest.getExpression();
    _values.clear();
    usesExpression = false;
    // Select the base path from the table paths
    if (paths != null && paths.length > 0)
      {
      // The resolver is passed _values so it can record bound values. When the chosen path reports
      // isExpressionPath, the expression is not handed to an interpreter further down.
      final ZephyrPath first = pathResolver.selectPath(config, queryRequest, _values, paths, true);
      baseUrl.append(first.uri());
      rootPath = first.getRootPath();
      usesExpression = first.isExpressionPath();
      }

    // Mandatory columns are removed from this set once their '{}' placeholder is filled with a
    // bound value; the columns left over may still get defaults later.
    final Set<ColumnMeta> mandatoryColumns = new HashSet<>();
    for (final ColumnMeta column : queryRequest.getTableMeta().getColumns())
      {
      if (((ColumnInfo) column.getExtension()).isMandatory())
        mandatoryColumns.add(column);
      }

    final UrlBuilder queryUrl = new UrlBuilder(baseUrl);
    // A LinkedHashMap keeps the groups in insertion order, so parameters are set with the default
    // field list first and then the per-column groups in column order.
    final Map<String, MultiValueParam> columnGroups = new LinkedHashMap<>();

    MultiValueParam defGroup = null;

    // A root path of '/' becomes '.' and uses no field list
    if ("/".equals(rootPath))
      {
      rootPath = ".";
      fieldListParameter = null;
      }
    else
      {
      // Now set up the field selectors
      fieldListParameter = meta.getFieldListParameter();
      if (fieldListParameter != null)
        {
        defGroup = new MultiValueParam(meta.getFieldListParameter());
        columnGroups.put(defGroup.name(), defGroup);
        }
      }

    // Each selected column is appended to its group and given the next slot. Row id, delete flag
    // and last-updated columns also record their slot and request index.
    final int n = queryRequest.getColumnCount();
    for (int i = 0; i < n; i++)
      {
      final ColumnMeta column = queryRequest.getColumn(i);
      final ColumnInfo info = (ColumnInfo) column.getExtension();
      MultiValueParam group = defGroup;
      if (info.getParam() != null)
        {
        // The group is looked up by the parameter name before '=': for 'ids={}' the key is 'ids'.
        // If no group exists, a new group owned by this column is added under that group's own
        // name.
        group = columnGroups.get(StringUtils.getToken((CharSequence) info.getParam(), 0, '='));
        if (group == null)
          {
          group = new MultiValueParam(column);
          columnGroups.put(group.name(), group);
          }
        }
      if (group != null)
        {
        group.append(info.getPath());
        }
      if (info.isRowId())
        {
        rowIdSlot = columnIndexCounter;
        rowIdIndex = i;
        }
      if (info.isDeleteFlag())
        {
        deleteFlagSlot = columnIndexCounter;
        deleteFlagIndex = i;
        }
      if (info.isLastUpdated())
        {
        lastUpdatedSlot = columnIndexCounter;
        lastUpdatedIndex = i;
        }
      slotByColumn[i] = columnIndexCounter;
      columnsBySlot[columnIndexCounter++] = column;
      }

    if (!meta.useCsvHeaders() && defGroup != null && !defGroup.isEmpty())
      headerValue = defGroup.value();

    for (final Map.Entry<String, MultiValueParam> entry : columnGroups.entrySet())
      {
      if (entry.getValue().isEmpty())
        continue;

      String handlerValue = entry.getValue().toString();
      final ColumnMeta column = entry.getValue().getOwner();
      // A '{}' placeholder in a column-owned group needs a bound value for that column. Without
      // one, the whole parameter is left out; with one, the column no longer counts as missing.
      if (handlerValue.contains("{}") && column != null)
        {
        if (!_values.containsKey(column))
          continue;
        mandatoryColumns.remove(column);
        final ColumnInfo info = (ColumnInfo) column.getExtension();
        handlerValue = handlerValue.replace("{}",
              ((ValueAccessor) info.getAccessor()).formatValue(_values.get(column),
                (MetaField) info, config).toString());
        }
      queryUrl.setParameter(entry.getKey(), handlerValue);
      }

    // Fill remaining mandatory columns from the default query options
    final Map<String,String> defaultParams = config.getDefaultQueryOptions();
    if (defaultParams != null)
      {
      for (final ColumnMeta columnMeta : mandatoryColumns)
        {
        // Defaults are looked up by the column's meta path key. A mandatory column with no default
        // gets no parameter.
        final String value = defaultParams.get(columnMeta.getExtension().getMetaPath().getKey());
        if (value == null)
          continue;
        final MultiValueParam group = new MultiValueParam(columnMeta);
        group.append(value);
        queryUrl.setParameter(group.name(), group.toString());
        }

      }

    // An expression is interpreted only when the selected path did not already take it. A null
    // interpreter leaves the single URL unchanged.
    if (expression != null && !usesExpression)
      {
      final ExpressionVisitor interpreter = (ExpressionVisitor) factory.createQueryExpressionVisitorClass(config);
      if (interpreter == null)
        {
        queries = new LinkedList<>();
        queries.add(queryUrl);
        }
      else
        {
        // The interpreter may expand the query into several URLs
        queries = interpreter.expandExpression(queryUrl, this, expression);
        }
      }
    else
      {
      queries = new LinkedList<>();
      // When no interpreter runs, any '{' left in the URL is an unfilled placeholder, so the query
      // is rejected with a path error.
      if (queryUrl.toString().indexOf('{') != -1)
        throw config.getError().createPathError(queryRequest.getTableMeta(), paths);
      queries.add(queryUrl);
      }
    // Index 0 selects the first URL; each call to next moves one URL further.
    index = 0;
    }

  /**
  * Disable path.
  * 
  * @param path the path
  */
  public void disablePath(final String path)
    {
    // Finds the first slot whose column path equals the given path and sets that entry of
    // slotByColumn to -1. An unknown path changes nothing.
    int column = -1;
    for (int i = 0; i < columnIndexCounter && column == -1; i++)
      {
      if (((ColumnInfo) columnsBySlot[i].getExtension()).getPath().equals(path))
        column = i;
      }
    if (column == -1)
      return;

    slotByColumn[column] = -1;
    }

  /**
  * @{inheritDoc}
  */
  @Override
  public boolean next()
    {
    // Returns true while index still names a URL; with only one URL, the first call returns false.
    index++;
    return index < queries.size();

    }

  /**
  * Build page request url builder.
  * 
  * @param context  the context
  * @param pageInfo the page info
  * @return the url builder
  */
  public UrlBuilder buildPageRequest(final ZephyrRequestContext context, final PagingState pageInfo)
    {
    if (cachedRequest != null)
      return cachedRequest;

    final ZephyrFactory zephyrFactory = (ZephyrFactory) factory;
    // The current URL is copied so that page parameters set here do not build up in queries across
    // pages.
    final UrlBuilder query = new UrlBuilder(queries.get(index));
    // For expression paths no paging parameters are added, and prepareRequest receives null paging
    // state.
    if (usesExpression)
      {
      if (context != null)
        context.prepareRequest(query, null, this);
      }
    else
      {

      if (getQueryMeta().getMaximumPageSize() > 0)
        {
        final String rowOffset = getQueryMeta().getStartRowParameter();
        final String rowLimit = getQueryMeta().getPageRowsParameter();
        if (rowOffset != null)
          {
          // The factory offset shifts the row offset: a row offset of 200 with a factory offset of
          // 1 sends '201'. The limit parameter gets the page's count.
          int offset = zephyrFactory.getRowOffset();
          query.setParameter(rowOffset, Long.toString(pageInfo.getRowOffset() + offset));
          if (rowLimit != null)
            query.setParameter(rowLimit, Integer.toString(pageInfo.count()));
          }
        else
          {
          // Without a row offset parameter, page-number paging is used, with the factory's page
          // offset added to the page number.
          final String pageNumber = getQueryMeta().getPageNumberParameter();
          if (pageNumber != null)
            {
            int offset = zephyrFactory.getPageOffset();
            query.setParameter(pageNumber, Long.toString(pageInfo.getPageNumber() + offset));
            }
          if (rowLimit != null)
            query.setParameter(rowLimit, Integer.toString(pageInfo.count()));
          }
        }
      // The next-page parameter name falls back to the next-page element name; whichever is found
      // carries nextPageToken.
      String param = getQueryMeta().getNextPageParameter();
      if (getQueryMeta().getNextPageParameter() == null)
        param = getQueryMeta().getNextPageElement();
      if (param != null)
        query.setParameter(param, nextPageToken);
      if (context != null)
        context.prepareRequest(query, pageInfo, this);
      }
    String url = query.toString();
    int maxZephyrUrl = zephyrFactory.getMaxUrlLength();
    int maxZephyrParam = zephyrFactory.getMaxParamLength();

    // Trimming touches only the field-list parameter. It is dropped when its value alone is longer
    // than a positive parameter limit, or when the whole URL is longer than the URL limit.
    if (fieldListParameter != null && zephyrFactory.shouldTrim())
      {
      final String fieldName = StringUtils.getToken((CharSequence) fieldListParameter, 0, '=');
      // If the url is large, then drop the column specification
      final String fieldList = query.getParameter(fieldName);
      if (fieldList != null)
        {
        if (maxZephyrParam > 0 && fieldList.length() > maxZephyrParam)
          {
          query.setParameter(fieldName, null);
          url = query.toString(); // Re-read squeezed URL
          }
        if (url.length() > maxZephyrUrl)
          {
          query.setParameter(fieldName, null);
          url = query.toString(); // Re-read squeezed URL
          }
        }
      }

    // If the URL is still over the limit after any trimming, a length error is thrown.
    if (url.length() > maxZephyrUrl)
      throw errorFactory.createLengthError(maxZephyrUrl);
    return query;
    }

  /**
  * Gets header value.
  * 
  * @return the header value
  */
  public String getHeaderValue()
    {
    return headerValue;
    }


  /**
  * @{inheritDoc}
  */
  @Override
  public MetaObject getMetaObject()
    {
    return getQueryMeta();
    }
  }
