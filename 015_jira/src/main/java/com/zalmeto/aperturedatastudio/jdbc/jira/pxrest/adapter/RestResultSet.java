package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.AbstractResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.PageState;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PaginationConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr.FilterChain;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.profiles.jira.SelectFieldsBuilder;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class represents the result set; it builds the REST requests for the
 * query and keeps the resulting rows, so that the base result set can be used
 * to extract and expose results.
 */
public class RestResultSet extends AbstractResultSetBase
{
   private final RestRequest cachedResult;
   private NameValuePair syntaxPair = null;
   /** The JSON path of the rows in the responses: the root of the first resolved path, or null. */
   private String dataPath;

   private final Request request;
   private Map<ColumnMetadata, Object> cachedValues = null;

   protected RestResultSet(QueryStatement query, PxRestSession session)
   {
      super(query, session);
      this.cachedResult = null;
      this.request = session;
   }

   NameValuePair getSyntaxPair()
   {
      return syntaxPair;
   }

   public String getDataPath()
   {
      return dataPath;
   }

   public JsonTable getRestTable()
   {
      // Null when there is no query or no table reference.
      if (query == null)
      {
         return null;
      }
      if (query.getTableReference() == null)
      {
         return null;
      }
      return (JsonTable) query.getTableReference().getTable();
   }

   /**
    * Resolves the filter chains of the table into REST requests and collects
    * the rows those requests yield.
    */
   @Override
   protected void initialize(Request rsrc)
   {
      FilterChain[] filterChains = ((JsonTable) query.getTableReference().getTable()).getPaths();


      _values = new HashMap<ColumnMetadata, Object>();
      // resolve the path selector only once
      if (current == null)
      {
         // The path selector is resolved once and reused on later calls.
         current = rsrc.getPathSelector();
      }

      QueryContext queryContext = query.getQueryContext();

      _values.clear();
      wasNull = false;
      method = HttpMethod.GET;

      // With no filter chains, no request is built and rows stays empty. method stays GET and
      // wasNull stays false.
      FilterChain[] traces = new FilterChain[0];

      if (filterChains != null && filterChains.length > 0)
      {
         // the first resolved chain decides label, pagination flag and method
         traces = current.resolve(rsrc, query, _values, filterChains, true);
         label = traces[0].getLabel();
         dataPath = traces[0].root;
         wasNull = traces[0].isNullResult();
         method = traces[0].getMethod();
      }

      rows.clear();
      StringBuilder sb = new StringBuilder();
      MetaDatabase aRD = (MetaDatabase) rsrc.getMetaMap().getDatabase();

      NameValuePair columns = null;
      switch (aRD.getRestSyntax())
      {
         case RESTY:
            columns = buildColumnsParam();
            break;
         case JIRA:
            columns = SelectFieldsBuilder.buildFieldsParam(query);
            break;
      }

      for (FilterChain traceChain : traces)
      {
         sb.setLength(0);
         sb.append(RestRequest.decodeQuery(traceChain.getUri()));
         RestRequest request;

         try
         {
            int qIndex = sb.indexOf("?");
            List<NameValuePair> queryArgs = null;
            final String dataUri = "data:";
            if (qIndex != -1)
            {
               // this spits into parts without the question mark
               String[] parts = StringUtils.split(sb, qIndex + 1, '&', -1, true);
               // The builder keeps only the part before '?', and the arguments are added back
               // separately.
               sb.setLength(qIndex);

               if (parts.length > 0)
               {
                  queryArgs = new ArrayList<NameValuePair>(parts.length);
               }

               for (String part : parts)
               {
                  int ampIndex = part.indexOf('=');
                  if (ampIndex == -1)
                  {
                     queryArgs.add(new BasicNameValuePair(part, ""));
                  }
                  else
                  {
                     queryArgs.add(new BasicNameValuePair(part.substring(0, ampIndex), part
                           .substring(ampIndex + 1)));
                  }
               }
            }

            // data: URIs and Windows drive paths become requests without service query arguments
            // or chain arguments. Only service URLs get those and are marked as not paginated.
            if (hasPrefix(sb, dataUri))
            {
               request = new RestRequest(method, new QueryRequest(sb));
            } 
            else if (isWindowsPath(sb))
            {
               request = new RestRequest(method, new File(sb.toString()).toURI());
            } 
            else
            {
               request = new RestRequest(method,
                     rsrc.getAugmentedServiceNameBuilder(sb, null, null).build());
               request.setPaginated(false);
               if (queryArgs != null)
               {
                  for (NameValuePair argPair : queryArgs)
                  {
                     request.addParameter(argPair.getName(), argPair.getValue());
                  }
               }

               addParameters(traceChain, request);
            }

            // here add the fields parameter to the request
            if (columns != null)
            {
               request.addParameter(columns.getName(), columns.getValue());
            }
         }
         catch (URISyntaxException e)
         {
            throw ApiException.wrap(e);
         }

         position = 0;
         final int n = query.getColumnCount();
         for (int i = 0; i < n; ++i)
         {
            final ColumnMetadata metadata = query.getColumnMetadata(i);
            Column column = metadata.getColumn();
            if (column.isRowMarker())
            {
               lastColumn = position;
               lastRow = i;
            }

            if (column.isOffsetMarker())
            {
               lastOffset = position;
               lastLength = i;
            }

            if (column.isPositionMarker())
            {
               lastPosition = position;
               lastCount = i;
            }
            // position rises with i, so column i maps to position i. Each marker keeps the last
            // column that carries it.
            columnIndexes[i] = position;
            columnMetadata[position++] = metadata;
         }


         RequestProcessor rp;

         // The processor depends only on method, which the first resolved chain set.
         switch (aRD.getRestSyntax())
         {
            default:
               rp = createRequestProcessor((PxRestSession) rsrc);
               break;
         }


         List<? extends QueryRequest> requests = rp.process(request, this,
               queryContext);

         // Every chain's requests are appended to the same rows list.
         rows.addAll(requests);
      }

      rowIndex = 0;
   }

   /**
    * Tells whether the builder starts with the given prefix.
    */
   boolean hasPrefix(StringBuilder select, String prefix)
   {
      boolean result = false;

      // The match is case-sensitive; a null builder, a null prefix or an empty prefix gives false.
      if (select != null && prefix != null && !prefix.isEmpty())
      {
         final int expected = prefix.length();
         if (select.length() >= expected)
         {
            result = true;
            for (int i = 0; i < expected; i++)
            {
               if (select.charAt(i) != prefix.charAt(i))
               {
                  result = false;
                  break;
               }
            }
         }
      }

      return result;
   }

   boolean isWindowsPath(StringBuilder select)
   {
      boolean reply = false;
      // TODO: shall exclude quoted instances; it is only simplistic
      if (select != null && select.length() >= 3)
      {
         char c1 = select.charAt(0);
         char c2 = select.charAt(1);
         char c3 = select.charAt(2);

         reply = (c1 >= 'A' && c1 <= 'Z' || c1 >= 'a' && c1 <= 'z') && c2 == ':'
               && (c3 == '/' || c3 == '\\') ;
      }

      return reply;
   }

   /**
    * builds and returns an implementation of a request handler, or its iteratee or
    * controller.
    *
    * @param membersession
    *           a member session instance
    *
    * @return an iteratee or controller based on method used.
    */
   protected RequestProcessor createRequestProcessor(PxRestSession membersession)
   {
      // Methods other than GET and POST give null.
      RequestProcessor reply = null;
      switch (method)
      {
         case GET:
            reply = new QueryParamCollector(membersession);
            break;
         case POST:
            reply = new ParameterBuilder(membersession);
            break;
         default:
            break;
      }

      return reply;
   }

   void addParameters(FilterChain traceChain, RestRequest request)
   {
      Map<ColumnMetadata, Object> args = traceChain.getArguments();
      if (args != null)
      {
         String marker = "%00";
         final int markerOffset = marker.length();
         // Only when the URI holds %00 are string values wrapped in %00 at both ends unwrapped;
         // for example, "%00abc%00" becomes "abc". Otherwise all arguments are copied as they are.
         if (traceChain.getUri().contains(marker))
         {
            // string values wrapped in %00 markers are unwrapped
            for (ColumnMetadata param : args.keySet())
            {
               final Object value = args.get(param);
               if (value instanceof String)
               {
                  String svalue = (String) value;
                  if (svalue.startsWith(marker) && svalue.endsWith(marker))
                  {
                     svalue = svalue.substring(markerOffset, svalue.length() - markerOffset);
                  }
                  request.putAttribute(param, svalue);
               }
               else
               {
                  request.putAttribute(param, value);
               }
            }
         }
         else
         {
            request.putAll(args);
         }
      }
   }

   /**
    * build the columns parameter from the query. This parameter will be send as a query
    * parameter to instruct RESTy what columns to return.
    *
    * @return A name value pair containing the required name and value OR null if there is
    * no pagination configuration, no fields parameter name or no column.
    */
   private NameValuePair buildColumnsParam()
   {
      // getRestTable() must be non-null here, since its result is used without a check.
      PaginationConfig pc = getRestTable().getPaging();
      if (pc == null)
      {
         return null;
      }

      String fieldsParam = pc.getFieldsParamName();
      if (fieldsParam == null)
      {
         return null;
      }

      // Each path is joined with '.', and duplicates are dropped in first-seen order. For example,
      // columns id, fields.summary and id give "id,fields.summary".
      Set<String> values = new LinkedHashSet<String>();
      for (int i = 0; i < query.getColumnCount(); i++)
      {
         ColumnMetadata c = query.getColumnMetadata(i);
         String coerced = c.getPath().join('.');
         values.add(coerced);
      }

      StringBuilder sb = new StringBuilder();
      for (String value : values)
      {
         if (sb.length() > 0)
         {
            sb.append(',');
         }
         sb.append(value);
      }

      return sb.length() == 0 ? null : new BasicNameValuePair(fieldsParam, sb.toString());
   }

   @Override
   public boolean next()
   {
      // Cached values belong to the previous row, so they must be dropped before moving on.
      cachedValues = null;
      return ++rowIndex < rows.size();
   }

   @Override
   public Map<ColumnMetadata, Object> getValues()
   {
      return this.getRowValues(rowIndex);
   }

   @Override
   public Map<ColumnMetadata, Object> getRowValues(int rowIndex1)
   {
      // The cache ignores the index. Once filled, it is returned for any row until next() clears
      // it.
      if (cachedValues != null)
      {
         return cachedValues;
      }

      // merge the statement values with the values of the row
      final Map<ColumnMetadata, Object> map1 = this._values;
      // An index of -1 means the current row.
      if (rowIndex1 == -1)
      {
         rowIndex1 = rowIndex;
      }

      final Map<ColumnMetadata, Object> map2 = rows.isEmpty() ? null
            : ((RestRequest) rows.get(rowIndex1)).getAttributes();
      // When one side is empty, the other map is returned itself and not merged. Otherwise row
      // attributes win over statement values that share a key.
      if (map1 == null || map1.isEmpty())
         cachedValues = map2;
      else if (map2 == null || map2.isEmpty())
         cachedValues = map1;
      else
      {
         cachedValues = new HashMap<ColumnMetadata, Object>();
         cachedValues.putAll(map1);
         cachedValues.putAll(map2);
      }

      return cachedValues;
   }

   public RestRequest getNextRequest(Request rsrc, PageState cursor)
   {
      // cachedResult is set to null in the only constructor, and it is final.
      if (cachedResult != null)
         return cachedResult;

      final JsonTable table = (JsonTable) query.getTableReference().getTable();
      final String defschema = ((MetaDatabase) table.getDatabase()).getDefaultSchema();
      // The _CONFIGURATION table of the default schema never yields a next request.
      if (table.getSchema().getName().equals(defschema) && table.getName().equals("_CONFIGURATION"))
      {
         return null;
      }

      // anything left
      if (rows.isEmpty())
      {
         return null;
      }

      int offset = rowIndex;
      if (cursor != null)
      {
         // The cursor's row index, unless it is -1, picks the row to page from instead of the
         // current row.
         if (cursor.getRowIndex() != -1)
            offset = cursor.getRowIndex();
      }
      RestRequest origin = new RestRequest((RestRequest) rows.get(offset));
      origin.setPaginated(true);

      // Pagination is applied only when the first resolved chain did not report a null result;
      // this.name is passed as the next token.
      if (!wasNull)
      {
         origin = applyPagination(rsrc, getRestTable().getPaging(), cursor, origin, this.name);
      }

      return origin;
   }

   /**
    * Apply pagination information to the request, using the strategy and parameter names
    * of the pagination instruction.
    *
    * @param session
    * @param paginationInstruction - what paginations strategy to use and what parameter names
    * to apply using that strategy
    * @param cursor - the state that contains the current page information
    * @param request - the request object that will be have the pagination information applied
    * to it.
    * @param data - the next token. This may be a number, token or a url.
    * @return The request object with the pagination strategy and parameter information
    * applied.
    */
   protected RestRequest applyPagination(Request session, PaginationConfig paginationInstruction,
         PageState cursor, RestRequest request, String data)
   {
      if (paginationInstruction == null)
      {
         return request;
      }

      Map<String, Object> params;
      switch (paginationInstruction.getPagingMode())
      {
         case PAGE_NUMBER:
            // The page sent is the cursor's page plus the page base; for example, page 0 with base
            // 1 sends 1. The cursor must not be null for PAGE_NUMBER, ROW_OFFSET or the token fallback.
            params = buildPaginationParams(paginationInstruction, cursor.getPage()
                  + paginationInstruction.getStartPage(), null, cursor.getLimit(), null);
            // When isAfterLast() holds, the parameters go into a JSON body; otherwise they are
            // added as query parameters.
            if (isAfterLast())
            {
               request.setJsonBody(params);
            }
            else
            {
               request.addParameters(params);
            }
            break;

         case ROW_OFFSET:
            params = buildPaginationParams(paginationInstruction, null, cursor.getOffset()
                  + paginationInstruction.getStartOffset(), cursor.getLimit(), null);
            if (isAfterLast())
            {
               request.setJsonBody(params);
            }
            else
            {
               request.addParameters(params);
            }
            break;

         case NEXT_PAGE:
            // An absolute http or https token replaces the whole request but keeps its method. A
            // token starting with "/" is resolved against the service and always uses GET.
            if (data != null && data.matches("^(http|https):.*"))
            {
               request = new RestRequest(request.getMethod(), new QueryRequest(data));
            }
            else if (data != null && data.startsWith("/"))
            {
               try
               {
                  request = new RestRequest(HttpMethod.GET, session.getAugmentedServiceName(
                        data, null));
               }
               catch (URISyntaxException e)
               {
                  throw ApiException.wrap(e);
               }
            }
            else if (data != null && paginationInstruction.getNextPageRequestHeader() != null)
            {
               request.setHeader(paginationInstruction.getNextPageRequestHeader(), data);
            }
            else
            {
               params = buildPaginationParams(paginationInstruction, null, null, cursor.getLimit(), data);
               if (isAfterLast())
               {
                  request.setJsonBody(params);
               }
               else
               {
                  request.addParameters(params);
               }
            }
            break;
         default:
            break;

      }

      return request;
   }

   public static final Map<String, Object> buildPaginationParams(PaginationConfig paginator,
         Integer page, Integer offset, Integer limit, String next)
   {

      // The map is a TreeMap, so parameters come out sorted by name. A later call with the same
      // name overwrites an earlier one.
      Map<String, Object> params = new TreeMap<String, Object>();
      if (page != null)
      {
         putParam(params, paginator.getPageNumberParameter(), page, page, offset, limit, next);
      }

      if (offset != null)
      {
         putParam(params, paginator.getRowOffsetParameter(), offset, page, offset, limit, next);
      }

      if (limit != null)
      {
         putParam(params, paginator.getPageSizeParameter(), limit, page, offset, limit, next);
      }

      if (next != null)
      {
         String nextParam = paginator.getNextPageParameter();
         if (nextParam == null)
         {
            // A token goes under the name of the response element it was read from only when no
            // header name is set, because a header name means the token travels as a header.
            if (paginator.getNextPageRequestHeader() == null)
            {
               nextParam = paginator.getNextPageElement();
            }
         }

         putParam(params, nextParam, next, page, offset, limit, next);
      }
      return params;
   }

   private static void putParam(Map<String, Object> params, String name, Object value,
         Integer page, Integer offset, Integer limit, String next)
   {
      if (name == null)
         return;

      {
         // a name of the form "param=template" takes its value from the template
         int idx = name.indexOf('=');
         // A name such as "cursor=p{PAGE}" sends the key "cursor" with the filled-in template, for
         // example "p2" for page 2. The value passed in is then ignored.
         if (idx > -1)
         {
            String tmplValue = name.substring(idx + 1);
            name = name.substring(0, idx);

            value = replacePlaceholder(tmplValue, "PAGE", page);
            value = replacePlaceholder((String) value, "OFFSET", offset);
            value = replacePlaceholder((String) value, "LIMIT", limit);
            value = replacePlaceholder((String) value, "NEXT", next);
         }
      }

      // A null value, including an unset template source, adds no entry.
      if (value != null)
      {
         params.put(name, value);
      }
   }

   static String replacePlaceholder(String value, String placeholder, Object replacement)
   {
      // A null replacement leaves the template unchanged, so any placeholder with no value stays
      // in the text as written.
      if (replacement == null)
         return value;

      int idx = value.indexOf('{');
      String r = null;
      while (idx > -1)
      {
         if (r == null)
         {
            r = replacement.toString();
         }

         int len = 1;
         if (value.substring(idx + 1).toUpperCase().startsWith(placeholder + '}'))
         {
            // Each {NAME} placeholder is matched case-insensitively; for example "p{page}x" with
            // PAGE and 3 becomes "p3x". Scanning resumes after the inserted text, so a replacement
            // that contains braces is not scanned again.
            value = value.substring(0, idx) + r + value.substring(idx + placeholder.length() + 2);
            len = r.length();
         }

         idx = value.indexOf('{', idx + len);
      }
      return value;
   }

   @Override
   public QueryMetadata getStatementMetadata()
   {
      return getRestTable();
   }
}
