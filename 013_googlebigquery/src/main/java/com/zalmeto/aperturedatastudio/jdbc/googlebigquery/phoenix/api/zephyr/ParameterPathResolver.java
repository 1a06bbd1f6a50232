/*
 * Chooses the request path for a table from the query's filter. Parameter values compared with
 * EQUALS or LIKE, either alone or inside an AND, are formatted per column and offered to each
 * path's resolve in order. Values of columns that have a parameter or echo setting are also put
 * into the caller's values map. A single comparison with a non-parameter operand, or a filter of
 * any other kind, falls back to the last path.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.PathResolver;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.ListExpression;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.ParamExpression;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.ValueExpression;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ParameterPathResolver extends PathResolver
  {

  @Override
  protected ZephyrPath[] resolvePaths(final ConnectionConfig config, final QueryRequest queryRequest,
                                      final Map<ColumnMeta, Object> values,
                                      final ZephyrPath[] paths, final Map<String, String> params)
    {
    // Maps each bound column to its formatted value; a later comparison on the same column inside
    // an AND replaces the earlier one.
    final Map<ColumnMeta, String[]> columns = new HashMap<>();
    final QueryExpression expression = queryRequest.getExpression();
    if (expression != null)
      {
      switch (expression.getKind())
        {
        // Single comparison expressions
        case ParamExpression.EQUALS:
        case ParamExpression.LIKE:
          {
          final ParamExpression paramExpression = (ParamExpression) expression;
          // Only parameter operands can be placed in the path
          if (paramExpression.getOperand().getKind() != ValueExpression.PARAMETER)
            return new ZephyrPath[]{paths[paths.length - 1]};
          final ColumnMeta columnMeta = paramExpression.getColumn();
          final ColumnInfo column = (ColumnInfo) columnMeta.getExtension();
          final Object value = paramExpression.evaluate(config, column.getHSqlType());
          // A null parameter value binds nothing, but path resolution below still runs.
          if (value == null)
            break;
          final String stringValue = column.formatValueForQuery(value, config);
          // For LIKE an empty formatted value is not bound, so the column stays unbound for
          // path resolution.
          if (expression.getKind() == ParamExpression.LIKE && isEmptyValue(stringValue))
            break;
          columns.put(columnMeta, new String[]{stringValue});
          if (column.getParam() != null || column.isEchoed())
            {
            values.put(paramExpression.getColumn(), value);
            }
          expression.accept(this);
          break;
          }
        // List of expressions
        case ListExpression.AND:
          // Holds the indices of the bound subexpressions, so each of them is visited after the
          // list itself.
          final List<Integer> matches = new LinkedList<>();
          final ListExpression listExpression = (ListExpression) expression;
          for (int i = 0; i < listExpression.size(); i++)
            {
            final QueryExpression subExpression = listExpression.get(i);
            if (subExpression.getKind() == ParamExpression.EQUALS
                  || subExpression.getKind() == ParamExpression.LIKE)
              {
              final ParamExpression subParamExpression = (ParamExpression) subExpression;
              if (subParamExpression.getOperand().getKind() == ValueExpression.PARAMETER)
                {
                final ColumnMeta columnMeta = subParamExpression.getColumn();
                final ColumnInfo column = (ColumnInfo) columnMeta.getExtension();
                final Object value = subParamExpression.evaluate(config, column.getHSqlType());
                if (value != null)
                  {
                  final String stringValue = column.formatValueForQuery(value, config);
                  if (subExpression.getKind() != ParamExpression.LIKE || !isEmptyValue(stringValue))
                    {
                    columns.put(columnMeta, new String[]{stringValue});
                    if (column.getParam() != null || column.isEchoed())
                      {
                      // Keep the value for parameter or echoed columns
                      values.put(subParamExpression.getColumn(), value);
                      }
                    matches.add(i);
                    }
                  }
                }
              }
            }
          listExpression.accept(this);
          for (final Integer integer : matches)
            {
            listExpression.get(integer).accept(this);
            }
          break;
        default:
          // OR and all other expression kinds use the last path without any resolving.
          return new ZephyrPath[]{paths[paths.length - 1]};
        }

      }

    for (final ZephyrPath path : paths)
      {
      // The first path whose resolve returns non-null wins, so the order of paths sets their
      // priority.
      final ZephyrPath[] replacement = path.resolve(config, queryRequest.getTableMeta(), columns, params);
      if (replacement != null)
        return replacement;
      }

    // If no path resolved and the last path still holds a '{' placeholder, null is returned;
    // otherwise the last path is used as the fallback.
    if (paths[paths.length - 1].uri().indexOf('{') > -1)
      return null;
    return new ZephyrPath[]{paths[paths.length - 1]};
    }
  }
