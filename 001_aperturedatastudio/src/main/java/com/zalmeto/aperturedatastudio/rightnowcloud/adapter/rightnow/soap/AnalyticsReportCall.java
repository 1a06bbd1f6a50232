/*
 * Runs a stored analytics report through the SOAP transport and returns its rows as CsvTables.
 * Filters can come from one of two inputs. runReport takes a single filter expression;
 * parseFilters splits it with SqlTokenizer into four parallel instance lists, and each index
 * becomes a ReportFilter. Because those lists live on the shared static instance, parsing and
 * reading them happen inside one synchronized block. runReportWithFilters instead takes four
 * semicolon-separated strings and pairs their entries by position. Both methods then write the
 * report and two transport flags into the envelope, invoke the call, and read the tables either
 * from MTOM bytes or from the XML body.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.SqlTokenizer;
import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.Token;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.DateTimeType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.DateType;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

public class AnalyticsReportCall {

    /**
     * Parallel lists filled by parseFilters. After a successful parse all four have equal length,
     * and entry i of each describes one filter. They are instance state on the shared instance, so
     * runReport reads them only under synchronized(this).
     */
    ArrayList<String> columnNames = new ArrayList<>();
    ArrayList<String> operators = new ArrayList<>();
    ArrayList<String> values = new ArrayList<>();
    ArrayList<String> dataTypes = new ArrayList<>();

    /**
     * Shared instance that carries the filter lists above, so concurrent filtered runReport calls
     * are serialized on it.
     */
    public static AnalyticsReportCall instance = new AnalyticsReportCall();

    /**
     * Builds an AnalyticsReport with the given id, adds filters parsed from the expression when it
     * is non-empty, sends the call and parses the returned CSV tables. A null reportId raises
     * error code 40 before anything is written. Any XMLStreamException from writing or reading is
     * also rethrown as error code 40.
     */
    public CsvTables runReport(
            SoapTransport client,
            RequestContext context,
            Long reportId,
            String filters,
            int pageSize,
            String delimiter)
            throws SchemaException {

        try {
            if (reportId == null) {
                throw ErrorFactory.create(40, (Object) "Invalid Parameter: ReportID");
            }
            AnalyticsReport report = new AnalyticsReport();
            report.setId(reportId);
            // Parsing and the loop that reads the lists hold one lock, so another thread cannot
            // clear or refill the lists between the two steps. A null or empty expression sends
            // the report with no filters.
            if (filters != null && filters.length() != 0) { synchronized (this) {
                parseFilters(filters);
                int size = this.columnNames.size();
                List<ReportFilter> sheetFilters = report.getFilters();
                for (int i = 0; i < size; ++i) {
                    ReportFilter filter = new ReportFilter();
                    filter.setName(this.columnNames.get(i));

                    NamedId operator = new NamedId();
                    // The operator text, already upper-cased by parseFilters, is looked up in
                    // ReportFilter.operatorCodes to get the id sent to the service.
                    operator.setId(ReportFilter.operatorCodes.get(this.operators.get(i)));
                    filter.setOperator(operator);
                    filter.getValues().add(this.values.get(i));

                    NamedId dataType = new NamedId();
                    // The data type is the one parseFilters chose for this value: DATE, DATETIME
                    // or STRING.
                    dataType.setName(this.dataTypes.get(i));
                    filter.setDataType(dataType);
                    sheetFilters.add(filter);
                }
            } }
            XMLStreamWriter writer = client.beginEnvelope(context, ServiceOperation.RUNANALYTICSREPORT);
            report.writeElement(writer, context);

            // ReturnRawResult echoes the transport's setting, and DisableMTOM is the inverse of
            // its MTOM setting, so the server is asked for an attachment exactly when the
            // transport accepts one.
            writer.writeStartElement("ReturnRawResult");
            writer.writeCharacters(String.valueOf(client.isReturnRawResults()));
            writer.writeEndElement();

            writer.writeStartElement("DisableMTOM");
            writer.writeCharacters(String.valueOf(!client.isMtomEnabled()));
            writer.writeEndElement();

            CsvTables csvTables = new CsvTables();
            client.invoke(context);

            if (client.isMtomEnabled()) {

                csvTables.parseBytes(client.getMtomData());

            } else {
                XMLStreamReader reader = client.getXmlReader();
                // The reader starts on the response wrapper, as the other calls check. One step
                // moves it to the first child, which may be either FileData or CSVTableSet.
                reader.next();

                if (reader.getLocalName().equals("FileData")) {
                    csvTables.parseElement(reader, context);
                    // In the FileData case parseElement must leave the reader on FileData's end
                    // tag, while the CSVTableSet case steps once more before checking its end tag.
                    // A mismatch throws XMLStreamException, which becomes error code 40.
                    reader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "FileData");
                } else {
                    reader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "CSVTableSet");
                    csvTables.parseElement(reader, context);

                    reader.next();
                    reader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "CSVTableSet");
                }
            }

            return csvTables;
        } catch (XMLStreamException ex) {
            throw ErrorFactory.create(40, ex);
        }
    }

    /**
     * Works like runReport, but the filters come as four semicolon-separated strings paired by
     * position: entry i of names, operators, values and types forms filter i. Values and types are
     * passed through as given, with no NULL or date detection. The names list sets the count;
     * extra entries in the other lists are ignored, and a missing one raises error code 40 naming
     * that list. For example, names "A;B" with operators "=" builds filter A, then fails at index
     * 1 with "Invalid Parameter: Operator".
     */
    public CsvTables runReportWithFilters(
            SoapTransport client,
            RequestContext context,
            Long reportId,
            String namesArg,
            String operatorsArg,
            String valuesArg,
            String typesArg,
            int pageSize,
            String delimiter)
            throws SchemaException {

        try {
            if (reportId == null) {
                throw ErrorFactory.create(40, (Object) "Invalid Parameter: ReportID");
            }
            AnalyticsReport report = new AnalyticsReport();

            report.setId(reportId);
            // A null string leaves that list null. String.split drops trailing empty entries, so
            // "A;B;" yields two names.
            String[] names = namesArg == null ? null : namesArg.split(";");
            String[] operators = operatorsArg == null ? null : operatorsArg.split(";");
            String[] values = valuesArg == null ? null : valuesArg.split(";");
            String[] dataTypes = typesArg == null ? null : typesArg.split(";");

            if (names != null) {
                int size = names.length;
                List<ReportFilter> sheetFilters = report.getFilters();
                for (int i = 0; i < size; ++i) {

                    if (names[i] != null) {

                        ReportFilter filter = new ReportFilter();
                        filter.setName(names[i]);

                        // Each check runs only when its index is reached, so earlier filters are
                        // already in the report when the error is thrown; the exception discards
                        // the report.
                        if (operators == null || i >= operators.length) {
                            throw ErrorFactory.create(40, (Object) "Invalid Parameter: Operator");
                        }

                        NamedId operator = new NamedId();
                        operator.setId(ReportFilter.operatorCodes.get(operators[i]));
                        filter.setOperator(operator);
                        if (values == null || i >= values.length) {
                            throw ErrorFactory.create(40, (Object) "Invalid Parameter: Value");
                        }
                        filter.getValues().add(values[i]);

                        if (dataTypes == null || i >= dataTypes.length) {
                            throw ErrorFactory.create(40, (Object) "Invalid Parameter: DataType");
                        }

                        NamedId dataType = new NamedId();
                        dataType.setName(dataTypes[i]);
                        filter.setDataType(dataType);
                        sheetFilters.add(filter);
                    }
                }
            }

            XMLStreamWriter writer = client.beginEnvelope(context, ServiceOperation.RUNANALYTICSREPORT);
            report.writeElement(writer, context);

            writer.writeStartElement("ReturnRawResult");
            writer.writeCharacters(String.valueOf(client.isReturnRawResults()));
            writer.writeEndElement();

            writer.writeStartElement("DisableMTOM");
            writer.writeCharacters(String.valueOf(!client.isMtomEnabled()));
            writer.writeEndElement();

            CsvTables csvTables = new CsvTables();

            // Here the return value of invoke picks the MTOM path. The XML path accepts only a
            // CSVTableSet body, not FileData.
            if (client.invoke(context)) {
                csvTables.parseBytes(client.getMtomData());
            } else {
                XMLStreamReader reader = client.getXmlReader();
                reader.next();

                reader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "CSVTableSet");
                csvTables.parseElement(reader, context);

                reader.next();
                reader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "CSVTableSet");
            }

            return csvTables;
        } catch (XMLStreamException ex) {
            throw ErrorFactory.create(40, ex);
        }
    }

    /**
     * Splits a filter expression into the four lists with a small state machine: a column name, an
     * operator, a value, then a join token that either ends the input or starts the next name.
     * Quoted names, operators and values lose their first and last characters. A value is first
     * tried as a SQL date (yyyy-[m]m-[d]d), then as a timestamp (the same plus hh:mm:ss[.f...]).
     * On success it is reformatted with DateType or DateTimeType and typed DATE or DATETIME;
     * otherwise it is typed STRING. Any unexpected token raises error code 40, "Invalid Parameter:
     * Filters".
     */
    private void parseFilters(String filters)
            throws SchemaException {

        // The state numbers only need to be distinct. ERROR and END both stop the loop, and only
        // ERROR leads to the throw below.
        final int COLUMN_NAME = 1;
        final int OPERATOR = 2;
        final int VALUE = 3;
        final int LOGICAL_OPERATOR = 4;
        final int END = 6;
        final int ERROR = 5;

        // Cleared first so entries from an earlier call on the shared instance never mix with this
        // one.
        this.columnNames.clear();
        this.operators.clear();
        this.values.clear();
        this.dataTypes.clear();

        SqlTokenizer tokenizer = new SqlTokenizer();
        // Both single and double quote characters are passed to the tokenizer. Tokens reported as
        // type 4 are then trimmed of one character at each end.
        tokenizer.start(filters, '\'', '"');

        int state = COLUMN_NAME;

        // token type codes are those reported by SqlTokenizer
        while (!(state == ERROR || state == END)) {

            Token token = tokenizer.next();

            // Tokens of type 17 are skipped in every state without changing it.
            if (token.type == 17) {
                continue;
            }
            switch (state) {
                // column name
                case COLUMN_NAME:
                    // An end token where a name is expected stops parsing without error. This
                    // covers a blank expression, and input that ends right after a join token is
                    // accepted.
                    if (token.type == 6) {
                        state = END;
                    } else if (token.type == 9) {
                        this.columnNames.add(token.text);
                        state = OPERATOR;
                    } else if (token.type == 4) {
                        // quoted name: strip the quotes
                        this.columnNames.add(token.text.substring(1, token.text.length() - 1));
                        state = OPERATOR;
                    } else {
                        state = ERROR;
                    }
                    break;
                // Operator
                case OPERATOR:
                    // Four token types are accepted as an operator. The text is upper-cased, so
                    // its case in the expression does not affect the operatorCodes lookup.
                    if (token.type == 3 || token.type == 7 || token.type == 9 || token.type == 4) {
                        String operator = token.text.toUpperCase();
                        if (token.type == 4) {
                            this.operators.add(operator.substring(1, token.text.length() - 1));
                        } else {
                            this.operators.add(operator);
                        }
                        state = VALUE;
                    } else {
                        state = ERROR;
                    }
                    break;
                // value or null or list
                case VALUE:
                    if (token.type == 9 || token.type == 4 || token.type == 16) {
                        String value = token.text;
                        String dataType = "STRING";
                        boolean dateParsed = false;

                        // The check is on the raw token text, so a quoted 'NULL' still has its
                        // quotes, is then stripped, and stays the string NULL. Only an unquoted
                        // NULL (any case) or [] becomes a null value, typed STRING.
                        if (value.equalsIgnoreCase("NULL") || value.equals("[]")) {
                            value = null;
                        } else {
                            if (token.type == 4) {
                                value = value.substring(1, value.length() - 1);
                            }
                            // Both parsers signal a non-matching value with
                            // IllegalArgumentException. It is caught, so the value falls through
                            // to the next attempt or stays a STRING.
                            try {
                                Date date = Date.valueOf(value);
                                value = DateType.formatDate(date);
                                dataType = "DATE";
                                dateParsed = true;
                            } catch (IllegalArgumentException e) {
                                // not a date
                            }

                            // Reached only when the date parse failed; a successful date skips the
                            // timestamp attempt.
                            if (!dateParsed) {
                                try {
                                    Timestamp timestamp = Timestamp.valueOf(value);
                                    value = DateTimeType.formatDateTime(timestamp);
                                    dataType = "DATETIME";
                                    dateParsed = true;
                                } catch (IllegalArgumentException e) {
                                    // not a timestamp, keep as string
                                }
                            }
                        }
                        // Value and type are added together, bringing these two lists level with
                        // the name and operator already added for this filter.
                        this.values.add(value);
                        this.dataTypes.add(dataType);
                        state = LOGICAL_OPERATOR;
                    } else {
                        state = ERROR;
                    }
                    break;

                // and, or or end
                case LOGICAL_OPERATOR:
                    // The join token itself is not stored, so every filter is sent as one flat
                    // list whatever word joined them. Anything other than type 15 or an end token
                    // is an error.
                    if (token.type == 6) {
                        state = END;
                    } else if (token.type == 15) {
                        state = COLUMN_NAME;
                    } else {
                        state = ERROR;
                    }
                    break;
            }
        }
        // Reached on ERROR or END, and only ERROR throws. The lists may then hold a partial
        // filter, but runReport never reads them because the exception skips its loop.
        if (state == ERROR) {
            throw ErrorFactory.create(40, (Object) "Invalid Parameter: Filters");
        }
    }
}
