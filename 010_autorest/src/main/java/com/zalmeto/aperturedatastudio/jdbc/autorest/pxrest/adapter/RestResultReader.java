package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ContentType2;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.ResultReader;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaElement;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.zephyr.Endpoint;
import org.apache.http.client.methods.HttpRequestBase;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of a query on a REST table through its session: one request to the table's first
 * endpoint, whose rows are the array (or single object) at the endpoint's root. Scalar columns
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

    public List<Object[]> readRows()
    {
        RestTable table = getTable();
        RestDatabase database = (RestDatabase) session.getMetaMap().getDatabase();
        Endpoint endpoint = table.getPaths()[0];
        JsonNode body;
        try
        {
            String uri = session.getAugmentedServiceNameBuilder(endpoint.getPath(), null, database).build().toString();
            HttpRequestBase request = endpoint.getMethod().createRequest(uri, null);
            body = session.executeRequest(request, ErrorOperation.SELECT, database.getConfigRESTActionMap(session, request), ContentType2.STREAM_JSON, "select").getJson();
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
        List<Object[]> rows = new ArrayList<>();
        if (body.isArray())
        {
            for (JsonNode item : body)
            {
                rows.add(row(table, item));
            }
        }
        else if (body.isObject())
        {
            rows.add(row(table, body));
        }
        return rows;
    }

    private static Object[] row(RestTable table, JsonNode item)
    {
        List<MetaElement> columns = table.getColumns();
        Object[] row = new Object[columns.size()];
        for (int i = 0; i < row.length; i++)
        {
            MetaElement c = columns.get(i);
            JsonNode v = item.get(c.getName());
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
            default:
                row[i] = v.isValueNode() ? v.asText() : v.toString();
            }
        }
        return row;
    }
}
