/*
 * Reads the rows of an OData JSON response one at a time with a Jackson streaming parser and
 * presents the current row through Row and Cell. The constructor maps each selected column name to
 * its position and fills parameter-bound columns from the where clause. openStream must run before
 * nextRow and moves the parser to the first array, whose objects are the rows. nextRow fills the
 * shared values array from the next object; when the array ends, it opens the next page from a
 * "__next" link or, if the last page was full, through the pager. close logs the counts and adds
 * the rows read to the session's fetch count.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Column;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Row;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ValueExtractionVisitor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.logging.Level;

public class ODataStreamedReader implements Cell, Row {


    private final ODataQueryAdapter pageSource;
    private final ODataSession context;
    private final ODataMetadataSet metadata;
    private final SelectQuery query;

    private final ODataPagedUri pager;
    private final int pageSize;

    private final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Values of the current row by query column position; parameter-bound entries keep their value
     * across rows.
     */
    private final Object[] values;
    private final HashMap<String, Integer> columnIndexes = new HashMap<>();

    private boolean closed;

    /**
     * Rows read since the last close, across all pages.
     */
    private int rowsFetched;

    /**
     * Pages opened by fetchPage; the first stream, given to openStream from outside, is not
     * counted.
     */
    private int pageCount;

    /**
     * Rows read from the current page, compared with pageSize to decide whether another page is
     * requested.
     */
    private int rowsInPage;

    /**
     * Null until openStream runs and briefly while fetchPage swaps streams.
     */
    JsonParser parser;

    public ODataStreamedReader(SelectQuery query, ODataQueryAdapter pageSource, ODataPagedUri pager) {

        this.pageSource = pageSource;
        this.context = pageSource.getContext();
        this.query = query;
        this.pager = pager;
        // Zero when there is no pager, which turns off size-based requests for further pages in
        // nextRow.
        pageSize = (pager == null) ? 0 : pager.getPageSize();


        metadata = (ODataMetadataSet) query.getTable().getTableMetadata();


        values = new Object[query.getColumnCount()];
        for (int i = 0; i < values.length; ++i) {
            // If two columns share a name, the later position overwrites the earlier one in the
            // map, so only that position is filled from the JSON.
            String key = query.getColumnRef(i).getMetadata().getName();
            columnIndexes.put(key, i);
        }


        // columns bound to parameters take their value from the where clause
        QueryExpression where = query.getWhere();
        // Without a where clause nothing is extracted, and parameter-bound columns read as null.
        if (null != where) {
            for (int j = 0; j < values.length; j++) {
                PxoDataProperty metadata = (PxoDataProperty) getColumnMetadata(j);
                if (metadata.isUseParameterValue()) {
                    ValueExtractionVisitor valueExtractor = new ValueExtractionVisitor(context);

                    values[j] = valueExtractor.extractValue(metadata, where);
                }
            }
        }
    }

    public void openStream(InputStream stream) {
        try {
            parser = jsonFactory.createParser(stream);
            JsonToken token = parser.nextToken();
            // Tokens before the first array start are passed over; if no array appears, the parser
            // is left at the end and nextRow returns false.
            while (token != null && token != JsonToken.START_ARRAY) {
                token = parser.nextToken();
            }
        } catch (IOException ex) {

            // The IOException is wrapped through ErrorFactory with code 9502, as in the other read
            // paths.
            throw ErrorFactory.create(context.logBuilder, ex, 9502);
        }
    }

    @Override
    public int getFieldCount() {
        return query.getColumnCount();
    }

    @Override
    public int getRowOffset() {


        return 0;
    }

    @Override
    public int getRowCount() {


        return 0;
    }

    @Override
    public Cell getCell(int columnIndex) throws ProcessingException {

        return null;
    }

    @Override
    public Column getColumn(int columnIndex) throws ProcessingException {

        return null;
    }

    @Override
    public ColumnMetadata getColumnMetadata(int columnIndex) {
        return query.getColumnRef(columnIndex).getMetadata();
    }

    @Override
    public Metadata getMetadataSet() {
        return metadata;
    }

    @Override
    public Object getValue(int columnIndex) throws ProcessingException {
        // Returns the value set by the last nextRow, or for a parameter-bound column the value
        // taken from the where clause.
        return values[columnIndex];
    }

    @Override
    public Object getValueAs(int columnIndex, ValueType outputType) throws ProcessingException {
        return null;
    }

    @Override
    public boolean nextRow() throws ProcessingException {

        // Non-parameter values are cleared, so a field missing from this object reads as null and
        // not as the previous row's value.
        for (int i = 0; i < values.length; i++) {
            PxoDataProperty metadata = (PxoDataProperty) getColumnMetadata(i);
            if (!metadata.isUseParameterValue()) {
                values[i] = null;
            }
        }


        try {

            JsonToken token = parser.nextToken();

            // end of the current page: follow the "__next" link or request the next page
            while (token == JsonToken.END_ARRAY) {
                token = parser.nextToken();
                // After the array, a "__next" field with a string value gives the next page's URI;
                // a "__next" field with any other value ends the rows.
                if (token == JsonToken.FIELD_NAME && "__next".equals(parser.currentName())) {
                    token = parser.nextToken();
                    if (token == JsonToken.VALUE_STRING) {
                        token = fetchPage(URI.create(parser.getText()));
                    } else {
                        return false;
                    }
                } else if (pageSize > 0 && pageSize == rowsInPage) {

                    rowsInPage = 0;
                    pager.advance();
                    pager.fetchPage();
                    token = fetchPage(pager.getUri());
                } else {
                    return false;
                }
            }

            // The row object is consumed up to its own END_OBJECT, so the next call starts at the
            // following row's token.
            if (token == JsonToken.START_OBJECT) {

                readObjectFields();

                ++rowsFetched;
                ++rowsInPage;
                return true;
            }

            // Any other token, including null at the end of input, ends the rows and is logged at
            // config level.
            if (context.logBuilder.isConfigLoggable()) {
                context.logBuilder.addLogPair("Unexpected json token", token);
                context.logBuilder.log(Level.CONFIG, "PxOData2StreamedReader.read");
            }
            return false;
        } catch (IOException ioe) {


            throw ErrorFactory.create(context.logBuilder, ioe, 9502);
        }
    }

    /**
     * Order matters: the old parser is closed and cleared, openStream installs the new one, and
     * the returned token is the first one inside the new array, either a row start or an empty
     * array's end.
     */
    private JsonToken fetchPage(URI uriString) throws IOException {
        parser.close();
        parser = null;

        InputStream stream = pageSource.fetchStream(uriString);
        ++pageCount;

        openStream(stream);
        return parser.nextToken();
    }

    private void readObjectFields() throws IOException {

        JsonToken token = parser.nextToken();
        // skipValue consumes the values of unwanted fields, nested ones included, so their inner
        // tokens are never taken for columns or for the row's end.
        while (token != JsonToken.END_OBJECT) {

            if (token == JsonToken.FIELD_NAME) {
                String name = parser.currentName();
                Integer index = columnIndexes.get(name);
                // A field is stored only when it is a selected column known to the metadata set;
                // the property's converter parses it at the parser's current position.
                if (index != null) {
                    PxoDataProperty property = metadata.findColumn(name);
                    if (property != null) {
                        Object v = property.getConverter().parseValue(parser, property, context);
                        values[index] = v;
                    } else {
                        skipValue();
                    }
                } else {
                    skipValue();
                }
            }

            token = parser.nextToken();
        }
    }

    private void skipValue() throws IOException {
        JsonToken token = parser.nextToken();
        // A scalar is consumed by the nextToken call alone, while an object or array is skipped
        // whole with skipChildren.
        if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
            parser.skipChildren();
        }
    }

    @Override
    public void close() throws ProcessingException {
        closed = true;

        LogBuilder logContext = context.logBuilder;
        if (logContext.isLoggable(Level.CONFIG)) {
            logContext.startLogMessage("Closing Reader:");
            logContext.addLogPair("rowsfFetched", rowsFetched);
            logContext.addLogPair("pageCount", pageCount);
            logContext.log(Level.CONFIG, "Reader.close");
        }

        // rowsFetched is added to the session's count and then zeroed, so a second close adds
        // nothing.
        context.addWebServiceFetchCount(rowsFetched);
        rowsFetched = 0;

        try {
            // parser is null if openStream never ran.
            if (parser != null)
                parser.close();

        } catch (IOException ex) {

            throw ErrorFactory.create(context.logBuilder, ex, 9502);
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isLast() throws ProcessingException {
        return false;
    }

    @Override
    public long getTotalCount() throws ProcessingException {
        return 0;
    }

}
