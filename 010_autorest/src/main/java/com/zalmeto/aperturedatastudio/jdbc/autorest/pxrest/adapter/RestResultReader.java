package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ResponseContentType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.RestResponse;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.ResultReader;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaElement;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.zephyr.Endpoint;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Reads the rows of a query on a REST table through its session: requests to the table's first
 * endpoint, one a page, whose rows are the array (or single object) at the endpoint's root, and
 * sends the changes of its rows to its #insert, #update and #delete endpoints. Scalar columns
 * take the field of their name, converted to their type; list, map and structure columns take the
 * field as JSON text.
 */
public class RestResultReader extends ResultReader
{
    protected final QueryContext query;
    protected final RestSession session;
    protected final ReaderOptions options;

    public RestResultReader(QueryContext query, RestSession session, ReaderOptions options)
    {
        this.query = query;
        this.session = session;
        this.options = options;
    }

    /**
     * The table the query reads, from the session's loaded metadata; error 9830 when it has none.
     */
    public RestTable getTable()
    {
        RestTable table = ((RestDatabase) session.getMetaMap().getDatabase()).findTable(query.table);
        if (table == null)
        {
            throw DriverExceptions.create(session.errorContext, null, 9830, new Object[] { query.table });
        }
        return table;
    }

    /**
     * The items of all pages: a paged table's pages are requested one after the other until one
     * does not come back full.
     */
    public List<JsonNode> readItems()
    {
        RestTable table = getTable();
        RestDatabase database = (RestDatabase) session.getMetaMap().getDatabase();
        Endpoint endpoint = table.getPaths()[0];
        List<JsonNode> rows = new ArrayList<>();
        for (int page = 0; ; page++)
        {
            List<NameValuePair> params = table.getPaging() == null ? null : ((PagingInfo) table.getPaging()).getPageParameters(page, options.pageSize);
            JsonNode body;
            try
            {
                String uri = session.getAugmentedServiceNameBuilder(endpoint.getPath(), params, database).build().toString();
                HttpRequestBase request = endpoint.getMethod().createRequest(uri, null);
                RestResponse response = session.executeRequest(request, ErrorOperation.SELECT, database.getConfigRESTActionMap(session, request), ResponseContentType.STREAM_JSON, "select");
                // a failed status that a rule lets through (ZERO_ROWS) has no rows
                if (response.getStatusCode() / 100 != 2)
                {
                    return rows;
                }
                body = response.getJson();
            }
            catch (URISyntaxException | IOException e)
            {
                throw DriverExceptions.wrap(e);
            }
            if (endpoint.root != null)
            {
                for (String name : endpoint.root.split("/"))
                {
                    if (!name.isEmpty())
                    {
                        body = body.path(name);
                    }
                }
            }
            int before = rows.size();
            if (body.isArray())
            {
                body.forEach(rows::add);
            }
            else if (body.isObject())
            {
                rows.add(body);
            }
            if (params == null || rows.size() - before != options.pageSize)
            {
                return rows;
            }
        }
    }

    /**
     * Sends one row's change to the table's endpoint: with no old row an insert, with no new row a
     * delete, else an update. The {column} parameters of the endpoint take the old row's values
     * (the new row's for an insert); the body holds the new row's writable, non-null columns, or,
     * when the table sends only updated columns, those that changed.
     */
    public void writeRow(Object[] oldRow, Object[] newRow)
    {
        RestTable table = getTable();
        RestDatabase database = (RestDatabase) session.getMetaMap().getDatabase();
        Endpoint endpoint = oldRow == null ? table.getInsertPath() : newRow == null ? table.getDeletePath() : table.getUpdatePath();
        ErrorOperation operation = oldRow == null ? ErrorOperation.INSERT : newRow == null ? ErrorOperation.DELETE : ErrorOperation.UPDATE;
        Object[] keys = oldRow == null ? newRow : oldRow;
        List<MetaElement> columns = table.getColumns();
        StringBuffer path = new StringBuffer();
        Matcher m = Endpoint.PARAMETER.matcher(endpoint.getPath());
        while (m.find())
        {
            int i = columns.indexOf(RestTable.findColumn(table, m.group(1)));
            m.appendReplacement(path, i < 0 || keys[i] == null ? "" : Matcher.quoteReplacement(URLEncoder.encode(keys[i].toString(), StandardCharsets.UTF_8).replace("+", "%20")));
        }
        m.appendTail(path);
        StringEntity entity = null;
        if (newRow != null)
        {
            ObjectNode item = CoreUtils.OBJECT_MAPPER.createObjectNode();
            for (int i = 0; i < columns.size(); i++)
            {
                MetaElement c = columns.get(i);
                if (c.isWritable() && newRow[i] != null && !(oldRow != null && table.isSendOnlyUpdated() && newRow[i].equals(oldRow[i])))
                {
                    try
                    {
                        item.set(c.getName(), c.isColumn() ? CoreUtils.OBJECT_MAPPER.valueToTree(newRow[i]) : CoreUtils.OBJECT_MAPPER.readTree(newRow[i].toString()));
                    }
                    catch (IOException e)
                    {
                        throw DriverExceptions.wrap(e);
                    }
                }
            }
            entity = new StringEntity(item.toString(), ContentType.APPLICATION_JSON);
        }
        try
        {
            HttpRequestBase request = endpoint.getMethod().createRequest(session.getAugmentedServiceNameBuilder(path.toString(), null, database).build().toString(), entity);
            session.executeRequest(request, operation, database.getConfigRESTActionMap(session, request), ResponseContentType.STREAM_JSON, operation.name().toLowerCase());
        }
        catch (URISyntaxException e)
        {
            throw DriverExceptions.wrap(e);
        }
    }

    /**
     * The values of the columns in an item; an unnamed column (a list's item) takes the item itself.
     */
    public static Object[] row(List<MetaElement> columns, JsonNode item)
    {
        Object[] row = new Object[columns.size()];
        for (int i = 0; i < row.length; i++)
        {
            MetaElement c = columns.get(i);
            JsonNode v = c.getName().isEmpty() ? item : item.get(c.getName());
            if (v == null || v.isNull())
            {
                continue;
            }
            if (!c.isColumn())
            {
                row[i] = v.toString();
                continue;
            }
            switch (((MetaColumn) c).getColumnType().getDataType())
            {
            case Boolean:
            case Bit:
                row[i] = v.isBoolean() ? v.booleanValue() : Boolean.valueOf(v.asText());
                break;
            case TinyInt:
            case SmallInt:
            case Integer:
                row[i] = Integer.valueOf(v.asText().trim());
                break;
            case BigInt:
                row[i] = Long.valueOf(v.asText().trim());
                break;
            case Decimal:
            case Numeric:
                row[i] = new BigDecimal(v.asText().trim());
                break;
            case Real:
            case Float:
            case Double:
                row[i] = Double.valueOf(v.asText().trim());
                break;
            case Date:
                row[i] = java.sql.Date.valueOf(v.asText().trim());
                break;
            default:
                row[i] = v.isValueNode() ? v.asText() : v.toString();
            }
        }
        return row;
    }
}
