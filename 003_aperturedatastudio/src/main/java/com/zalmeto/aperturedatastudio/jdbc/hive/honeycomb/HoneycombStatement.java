/*
 * Turns parsed SQL and bound parameter values into statement text and runs it through a
 * ResponseHandler over a BaseTransport. prepare classifies the statement into statementType and
 * modifiesData, then saves that type and the SQL text. markParametersChanged or addParameterRow
 * set bindPending, so the next execute restores the saved type and, in bindParameters, replaces
 * each placeholder with a literal built by quoteValue and quoteString. execute also trims a
 * trailing semicolon and records a USE target as the connection's schema. describeResult asks for
 * result metadata by running the statement with null parameters inside a LIMIT 0 query, falling
 * back step by step when the server rejects a form, and setHandler must be called before execute,
 * describeResult or processCancelResponse, since those dereference the handler.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ColumnCollection;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ColumnValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ParameterRow;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ParsedSql;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ResultBase;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.SessionHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.BaseTransport;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.Capability;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.StringCodec;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HoneycombStatement extends SessionHandler
{

    private static String footprint = "$Revision$";
    /**
     * Used both to wrap base64-encoded binary values in quoteValue and, with the suffix, to spot
     * already-wrapped values in the statement text in needsBase64Params.
     */
    private static final String unbase64Prefix = "unbase64('";
    private static final String unbase64Suffix = "')";

    /**
     * Same object as transport; its connectionSettings.asyncExecute decides at construction
     * whether this statement is cancellable.
     */
    public BaseTransport connection;
    public BaseTransport transport; // the same transport, under the name the column readers use
    /**
     * Statement text that execute sends; prepare sets it from the parsed SQL, and bindParameters
     * or the base64 rewrite replace it with literal-filled text.
     */
    private String sql;

    /**
     * Result column metadata; prepare resets it to null so describeResult queries the server
     * again, and attachResultSet hands it to the result set.
     */
    public ColumnCollection resultSet;
    byte[] buffer;
    /**
     * 0 after a USE or an unrecognized command, 1 for commands such as DROP, ALTER, CREATE and
     * LOAD, 2 for queries and SHOW or DESCRIBE, 3 for parse type 4; consumeStatementType resets it
     * to 1.
     */
    public int statementType;
    public boolean modifiesData;
    public boolean canceled;
    public boolean cancellable;
    /**
     * Copy of statementType taken at the end of prepare, so a rebind in execute can undo the reset
     * done by consumeStatementType.
     */
    int savedStatementType;
    /**
     * Set whenever parameters change; execute then rebuilds the SQL text from the first parameter
     * row.
     */
    boolean bindPending;
    /**
     * Cleared at the start of execute and before describeResult's probe queries.
     */
    SQLException pendingException;
    public ResponseHandler handler;
    protected BaseExceptions exceptions;
    byte[] scratch;
    boolean initialized;
    /**
     * Set by enableFastFetch from checkFastFetch(true); false until then.
     */
    public boolean fastFetch;

    /**
     * Stores the same transport in both connection and transport, allocates a 32-byte buffer, and
     * takes cancellability from the transport's asyncExecute setting; the result set type and
     * concurrency arguments are not kept.
     */
    protected HoneycombStatement(BaseTransport connection, int resultSetType, int concurrency,
                               BaseExceptions exceptions)
    {
        this.connection = connection;
        this.transport = connection;
        buffer = new byte[32];
        this.exceptions = exceptions;
        this.fastFetch = false;
        this.cancellable = this.connection.connectionSettings.asyncExecute;
    }

    public void setHandler(ResponseHandler handler) {this.handler = handler;}

    /**
     * Sends the current statement text; when parameters changed since prepare they are bound
     * first, and a USE statement also updates the connection's schema name once executeSql returns
     * without throwing.
     */
    @Override
    public void execute() throws SQLException
    {

        boolean isSet = false;
        String remainder = null;

        pendingException = null;

        if(bindPending)
        {
            // consumeStatementType may have reset the type to 1 after an earlier run, so the type
            // from prepare is restored before rebinding.
            statementType = savedStatementType;
            bindParameters();
        }

        // Only one trailing semicolon is removed: 'select 1;;' becomes 'select 1;'. The text must
        // not be empty after trimming, since its last character is read.
        sql = sql.trim();
        if(';' == sql.charAt(sql.length() - 1))
            sql = sql.substring(0, sql.length() - 1).trim();

        // Case-insensitive match of USE followed by whitespace; the length check needs at least
        // six characters, so 'UsE\tstaging' gives remainder 'staging' while 'use a' is sent as
        // ordinary SQL.
        if(sql.length() > 5 && ('U' == sql.charAt(0) || 'u' == sql.charAt(0)) && ('S' == sql.charAt(1) || 's' == sql.charAt(1))
                && ('E' == sql.charAt(2) || 'e' == sql.charAt(2)) && Character.isWhitespace(sql.charAt(3)))
        {
            isSet = true;
            remainder = sql.substring(4).trim();
            // "use `sales`" keeps "sales", as the schema given at connect time does.
            if(remainder.length() > 1 && '`' == remainder.charAt(0) && '`' == remainder.charAt(remainder.length() - 1))
                remainder = remainder.substring(1, remainder.length() - 1);
        }

        /*
         * Prepared statements with base64-encoded binary parameters are
         * formatted on the client side, replacing the placeholders with literals.
         */
        if (kind == 3 && needsBase64Params())
        {
            // With kind 3 and a binary parameter or unbase64 text present, the connection's
            // formatter rewrites the whole statement with the current schema name, starting from
            // originalSql when it exists.
            HiveConnection c = (HiveConnection) owner;

            // Escaping is switched off only for the rewrite; the finally block puts the earlier
            // setting back even if rewrite throws.
            boolean escapeSave = c.formatter.options.escapeEnabled;
            try
            {
                /* turn off automatic escaping for format */
                c.formatter.options.escapeEnabled = false;
                sql = c.formatter.rewrite(originalSql != null ? originalSql : sql, c.schemaName);
            }
            finally
            {
                c.formatter.options.escapeEnabled = escapeSave;
            }
        }

        // After sending, a USE statement is handled below; otherwise a query (type 2) whose result
        // metadata is still null is completed with finishExecute.
        handler.executeSql(sql);

        // For USE the response is closed at once, the type set to 0, and the unquoted name becomes
        // the connection's schemaName.
        if(isSet)
        {
            handler.closeResponse();
            statementType = 0;
            ((HiveConnection) owner).schemaName = remainder;
        }
        else if(2 == statementType && null == resultSet)
            handler.finishExecute();
    }

    /**
     * Returns the pending type and resets it to 1, so after prepare of a SELECT the first call
     * returns 2 and any later call returns 1 until the next prepare or rebind.
     */
    @Override
    public int consumeStatementType() throws SQLException
    {
        int ret = statementType;
        statementType = 1;
        return ret;
    }

    /**
     * Returns cached metadata when present, and returns resultSet unchanged, even null, whenever a
     * collection is passed in. Otherwise it runs a probe built from the statement with every
     * parameter set to the literal null, then finishes and closes the response and returns
     * resultSet as the handler calls left it.
     */
    @Override
    public ColumnCollection describeResult(ColumnCollection ret) throws SQLException
    {

        if(null != resultSet || null != ret)
            return resultSet;

        int parameterCount = parsedSql.getParameterCount();
        for(int i = 0; i < parameterCount; i++)
        {
            parsedSql.setParameter(i, "null");
        }

        String newSql = parsedSql.toSql().trim();
        if(';' == newSql.charAt(newSql.length() - 1))
            newSql = newSql.substring(0, newSql.length() - 1).trim();

        // WITH statements get LIMIT 0 appended directly; if the server rejects that, the bare
        // statement is run instead.
        if(parsedSql.getCommand().equalsIgnoreCase("WITH"))
        {
            String query = newSql + " LIMIT 0";
            try
            {
                pendingException = null;
                handler.executeSql(query);
            }
            catch(SQLException ex)
            {
                pendingException = null;
                handler.executeSql(newSql);
            }
        }
        else
        {
            String originalQuery = newSql;
            try
            {
                String query;
                HiveConnection C = (HiveConnection) owner;
                // With versionMajor 1, versionMinor at most 3 and a simple select, LIMIT 1 goes
                // inside the subquery with a where 0 = 1 filter; every other case wraps the
                // statement and applies LIMIT 0 outside, so 'select a from t' becomes 'select *
                // from (select a from t) T_aLiAs347 LIMIT 0'.
                if((C.isImpala && 1 == C.versionMajor && C.versionMinor <= 3) && parsedSql.isSimpleSelect())
                    query = "select * from (" + originalQuery + " LIMIT 1) T_aLiAs347 where 0 = 1";
                else
                    query = "select * from (" + originalQuery + ") T_aLiAs347 LIMIT 0";

                pendingException = null;
                handler.executeSql(query);
            }
            catch(SQLException sqle)
            {
                // Retry with a LIMIT 0 on the query itself.
                String query = appendLimitZero(originalQuery);

                // Second fallback: the statement itself with a trailing LIMIT set or added by
                // appendLimitZero; if that also fails, the statement is run with no limit.
                try
                {
                    pendingException = null;
                    handler.executeSql(query);
                }
                catch(SQLException sql)
                {
                    handler.executeSql(originalQuery);
                }
            }

        }

        // finishExecute then closeResponse run after whichever probe succeeded; if every attempt
        // fails, the last SQLException propagates and these are skipped.
        handler.finishExecute();
        handler.closeResponse();

        return resultSet;

    }

    @Override
    public ResultBase createResultSet() throws SQLException
    {
        return new HiveResultSet(this);
    }

    /**
     * Always -1: no row count is reported for any statement.
     */
    @Override
    public int getRowCount() throws SQLException
    {

        return -1;
    }

    /**
     * Returns 4 for every cursor name.
     */
    @Override
    public int getCursorCloseMode(String cursorName)
    {
        return 4;
    }

    /**
     * Closes only the handler's current response; does nothing when no handler was set.
     */
    @Override
    public void close() throws SQLException
    {
        if(handler != null)
            handler.closeResponse();
    }

    public boolean isBatchSupported()
    {
        return false;
    }

    @Override
    public boolean isCancellable()
    {
        return cancellable;
    }

    /**
     * Only records the request: canceled becomes true if this statement is cancellable, else
     * false; nothing is sent to the server here.
     */
    @Override
    public void cancel() throws SQLException
    {
        canceled = cancellable;
    }

    /**
     * Prints a trace line to standard output, then lets the handler process the server's cancel
     * reply.
     */
    @Override
    public void processCancelResponse() throws SQLException
    {
            System.out.println("Executing stmt.processCancelResponse()");
            handler.processCancelResponse();
        
    }

    @Override
    public ColumnCollection getOutputColumns() throws SQLException
    {
        return null;
    }

    @Override
    public boolean hasMoreResults()
    {
        return false;
    }

    @Override
    public boolean hasOutputParameters()
    {
        return false;
    }

    /**
     * Reports no capability, whatever is asked.
     */
    @Override
    public boolean supports(Capability capability)
    {
        return false;
    }

    /**
     * Creates a HiveResultSet and registers it as the connection's sessionHelper;
     * ResponseHandler.resetReader later detaches such a helper and calls refill on it before
     * taking a new read buffer. The type argument is ignored.
     */
    @Override
    public ResultBase openResultSet(int type) throws SQLException
    {
        HiveResultSet cursor = (HiveResultSet) createResultSet();
        ((HiveConnection) owner).sessionHelper = cursor;
        return cursor;
    }

    @Override
    public void markParametersChanged() throws SQLException
    {
        bindPending = true;
    }

    /**
     * The row itself is not stored here; only bindPending is set, and bindParameters later reads
     * values from the first row of batch.
     */
    @Override
    public void addParameterRow(ParameterRow row) throws SQLException
    {
        markParametersChanged();
    }

    /**
     * Classifies the statement before the superclass sees it: parse types 1, 4, and 2, 5 or 6
     * decide directly, while other types fall back to the command word. Example: command 'show'
     * with parse type 3 gives statementType 2 and modifiesData equal to cancellable.
     */
    @Override
    public void prepare(ParsedSql parsedSql) throws SQLException
    {
        // modifiesData starts as the cancellable flag and is forced true only for data-changing
        // commands; unrecognized commands keep type 0.
        modifiesData = cancellable;
        statementType = 0;

        int parseTokenType = parsedSql.getType();
        if(parseTokenType == 1)
        {
            statementType = 2;
        }
        else if(parseTokenType == 4)
        {
            modifiesData = true;
            statementType = 3;
        }
        else
        {
            if(parseTokenType != 6 && parseTokenType != 2 && parseTokenType != 5)
            {
                // The command word is compared letter by letter, ignoring case: DROP, SHOW, LOAD,
                // ALTER and DESCRIBE must match exactly in length, while CREATE only needs to
                // begin the word.
                String el = parsedSql.getCommand();
                char[] chars = StringCodec.getChars(el);

                if(4 == el.length())
                {
                    if(('d' == chars[0] || 'D' == chars[0]) && ('r' == chars[1] || 'R' == chars[1])
                            && ('o' == chars[2] || 'O' == chars[2]) && ('p' == chars[3] || 'P' == chars[3]))
                    {
                        modifiesData = true;
                        statementType = 1;
                    }
                    else if(('s' == chars[0] || 'S' == chars[0]) && ('h' == chars[1] || 'H' == chars[1])
                            && ('o' == chars[2] || 'O' == chars[2]) && ('w' == chars[3] || 'W' == chars[3]))
                    {
                        statementType = 2;
                    }
                    else if(('l' == chars[0] || 'L' == chars[0]) && ('o' == chars[1] || 'O' == chars[1])
                            && ('a' == chars[2] || 'A' == chars[2]) && ('d' == chars[3] || 'D' == chars[3]))
                    {
                        // LOAD sets type 1 but leaves modifiesData as it was set from cancellable.
                        statementType = 1;
                    }
                }
                else if(5 == el.length() && ('a' == chars[0] || 'A' == chars[0])
                        && ('l' == chars[1] || 'L' == chars[1]) && ('t' == chars[2] || 'T' == chars[2])
                        && ('e' == chars[3] || 'E' == chars[3]) && ('r' == chars[4] || 'R' == chars[4]))
                {
                    modifiesData = true;
                    statementType = 1;
                }
                else if(8 == el.length() && ('d' == chars[0] || 'D' == chars[0])
                        && ('e' == chars[1] || 'E' == chars[1]) && ('s' == chars[2] || 'S' == chars[2])
                        && ('c' == chars[3] || 'C' == chars[3]) && ('r' == chars[4] || 'R' == chars[4])
                        && ('i' == chars[5] || 'I' == chars[5]) && ('b' == chars[6] || 'B' == chars[6])
                        && ('e' == chars[7] || 'E' == chars[7]))
                {
                    statementType = 2;
                }
                else
                {
                    // Prefix test: any command of six or more letters starting with create, such
                    // as CREATEX, counts.
                    if(el.length() >= 6 && ('c' == chars[0] || 'C' == chars[0])
                            && ('r' == chars[1] || 'R' == chars[1]) && ('e' == chars[2] || 'E' == chars[2])
                            && ('a' == chars[3] || 'A' == chars[3]) && ('t' == chars[4] || 'T' == chars[4])
                            && ('e' == chars[5] || 'E' == chars[5]))
                    {
                        modifiesData = true;
                        statementType = 1;
                    }
                }

            }
            else
            {
                modifiesData = true;
                statementType = 1;
            }
        }

        // Saved for rebinding, metadata dropped so describeResult reruns its probe, and the text
        // taken from the parsed SQL before super.prepare runs.
        savedStatementType = statementType;
        resultSet = null;
        sql = parsedSql.toSql();
        super.prepare(parsedSql);
    }

    /**
     * Wires the destination result set to this statement: registers it as the connection's
     * sessionHelper and passes it the fetch size, the handler as its protocol and the current
     * result metadata.
     */
    @Override
    public void attachResultSet(ResultBase destRow) throws SQLException
    {
        ((HiveConnection) owner).sessionHelper = (HiveResultSet) destRow;
        ((HiveResultSet) destRow).setFetchSize(fetchSize);
        ((HiveResultSet) destRow).protocol = handler;
        ((HiveResultSet) destRow).result = resultSet;
    }

    /**
     * Wraps text in single quotes and puts a backslash before each single quote, double quote or
     * backslash; with none present no builder is made. Example: it's becomes 'it\'s'.
     */
    private String quoteString(String sourceString)
    {
        int count = 0;
        /* Don't allocate until we know we need it */
        StringBuilder result = null;
        String intermediateResult;
        int i;
        char c;

        int length = sourceString.length();

        char source[] = StringCodec.getChars(sourceString);
        // Scanning covers array positions from the string's offset for length characters; basePos
        // turns an array position back into a string index.
        int parsePos = StringCodec.getOffset(sourceString);
        int basePos = parsePos;
        int end = length + parsePos;

        // Each pass finds the next special character from parsePos, inserts one backslash and
        // restarts just after it; the loop ends when a pass finds none.
        boolean restart = true;

        while(restart)
        {

            restart = false;
            for(i = parsePos; i < end; i++)
            {
                if((c = source[i]) == '\'' || c == '"' || c == '\\')
                {
                    restart = true;
                    break;
                }
            }

            if(restart && i <= end)
            {
                if(null == result)
                {
                    /* Allocate with room for escapes */
                    result = new StringBuilder(length + (length >> 2) + 2);
                    result.append('\'');
                    result.append(sourceString);
                    count++;
                }

                // count is the number of characters already inserted before position i, the
                // opening quote plus earlier backslashes. For it's the quote sits at string index
                // 2 and count is 1, so the backslash goes in at builder index 3, giving 'it\'s
                // before the closing quote is appended.
                result.insert(i + count - basePos, '\\');
                count++;
                /* continue scanning after the escaped character */
                parsePos = i + 1;
            }
        }

        if(null == result)
        {
            intermediateResult = '\'' + sourceString + '\'';
        }
        else
        {
            result.append('\'');
            intermediateResult = result.toString();
        }
        return intermediateResult;
    }

    /**
     * Fills placeholders from the first row of the batch only; returns without changes if there is
     * no batch or that row is null.
     */
    private void bindParameters() throws SQLException
    {
        ParameterRow parameters;

        if(null == batch)
            return;

        parameters = batch.elementAt(0);
        if(null == parameters)
            return;

        // Check for base64 encode of parameters
        if (needsBase64Params())
        {
            // For binary parameters the statement is tokenized again from originalSql, or the
            // current text, with the formatter reset and escaping off, giving a fresh ParsedSql to
            // fill; escaping is restored in finally.
            HiveConnection conn = (HiveConnection) owner;

            boolean escapeSave = conn.formatter.options.escapeEnabled;
            try
            {
                // Turn off escaping formatting
                conn.formatter.options.escapeEnabled = false;
                // Reset the formatter and re-parse the original statement
                conn.formatter.reset();
                parsedSql = new ParsedSql(conn.tokenize(originalSql != null ? originalSql : sql), parsedSql);
            }
            finally
            {
                conn.formatter.options.escapeEnabled = escapeSave;
            }
        }

        int parameterCount = parsedSql.getParameterCount();
        // Parameter values are read 1-based from the row and stored 0-based in parsedSql, so value
        // 1 fills placeholder 0.
        for(int index = 1; index <= parameterCount; ++index)
        {
            // JDBC parameters are 1 based, ours are 0 based

            String value = quoteValue(parameters.getValue(index, 1));

            parsedSql.setParameter(index - 1, value);
        }
        // The rebuilt text replaces sql, which execute then sends.
        this.sql = parsedSql.toSql();
    }

    /* Determine if we need to do client-side base64 translation of parameters for this operation
    *  On return true, call formatter.format(sql, schemaName) to do the
    *  translation - this will replace the placeholders with
    *  literal values instead
    */
    private boolean needsBase64Params()
    {
        // Returns false at once unless the connection sends binary as base64. Then any first-row
        // parameter whose data type code is 2, 14 or 19 gives true; a SQLException while reading
        // values is ignored and the text check decides, true only if the statement contains
        // unbase64(' with a later ').
        if (!((HiveConnection)owner).sendBinaryAsBase64)
        {
            return false;
        }

        try
        {
            if (null != parsedSql && null != batch && batch.size() != 0)
            {
                int parameterCountInSql = parsedSql.getParameterCount();
                ParameterRow parameters = batch.elementAt(0);
                if(parameterCountInSql != 0 && null != parameters)
                {
                    for (int column = 1; column <= parameterCountInSql; ++column)
                    {
                        ColumnValue cv = parameters.getValue(column, 1);

                        if(null != cv)
                        {
                            CommandHandler type = cv.getDataType();
                            if (null != type) {
                                int t = type.getType();
                                // binary parameter types
                                if (t == 2 || t == 14 || t == 19)
                                    return true;
                            }
                        }
                    }
                }
            }
        }
        catch (SQLException acces)
        {
        	/* ignored; falls back to checking the statement text */
        }

        if (null != sql)
        {
            int firstIndex = sql.indexOf(unbase64Prefix);
            return ((-1 == firstIndex) ? false : (sql.indexOf(unbase64Suffix, firstIndex) != -1));
        }

        return false;
    }

    /**
     * Renders one parameter as a SQL literal: null gives the word null, data type code 10 gives
     * its text quoted by quoteString, and everything else is chosen by the JDBC sqlType. Types
     * outside the listed cases raise exception 6024.
     */
    @Override
    public String quoteValue(ColumnValue value) throws SQLException
    {
        String ret;
        byte o[] = null;
        StringBuilder b64intermediate;
        HiveConnection conn = (HiveConnection) owner;

        if(value.isNull())
        {
            ret = "null";
        }
        else if(value.getDataType().getType() == 10)
        {
            ret = quoteString(value.getDataType().toText());

        }
        else
        {
            switch(value.sqlType)
            {
                /* Binary values are sent base64-encoded when the connection allows it,
                 * otherwise as an escaped string literal.
                 */
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:

                    // All bytes are read, with Integer.MAX_VALUE as the limit.
                    o = value.getBytes(Integer.MAX_VALUE, exceptions);

                    // With base64 the value becomes unbase64('<encoded>'), the same shape
                    // needsBase64Params looks for in statement text.
                    if (((HiveConnection) owner).sendBinaryAsBase64)
                    {
                        String b64str = Base64.getEncoder().encodeToString(o);
                        ret = unbase64Prefix + b64str + unbase64Suffix;
                    }
                    else
                    {   // Escape non-printable bytes, quotes and backslashes as octal
                        b64intermediate = new StringBuilder();
                        b64intermediate.append('\'');

                        for (int i = 0; i < o.length; i++)
                        {
                            // Bytes are signed, so values 128 to 255 are negative and caught by
                            // the < 32 test. Formatter writes a negative byte as unsigned, so 0xFF
                            // gives \377, and bytes A and ' give 'A\047'.
                            if ((o[i] < 32) || (o[i] >= 127) || (o[i] == '\'') || (o[i] == '\\'))
                            {
                                b64intermediate.append(String.format("\\%03o", o[i]));
                            }
                            else
                            {
                                b64intermediate.append((char) o[i]);
                            }
                        }
                        b64intermediate.append('\'');
                        ret = b64intermediate.toString();
                    }
                    break;

                case Types.BIT:
                case Types.BOOLEAN:
                    ret = value.getBoolean(exceptions) ? "true" : "false";
                    break;

                case Types.TINYINT:
                case Types.SMALLINT:
                    // Both types are read as short and written in decimal.
                    ret = "" + value.getShort(exceptions);
                    break;

                case Types.BIGINT:
                    ret = "" + value.getLong(exceptions);
                    break;

                case Types.NUMERIC:
                case Types.DECIMAL:
                    // BigDecimal.toString can use exponent notation, such as 1E+3 for a value with
                    // scale -3.
                    ret = value.getBigDecimal(exceptions).toString();
                    break;

                case Types.INTEGER:
                    ret = "" + value.getInt(exceptions);
                    break;

                case Types.FLOAT:
                case Types.REAL:
                    // For Impala the value's string form is sent, with a 0 added before a leading
                    // point: .5 becomes 0.5. Elsewhere Java's float text is used, which can be
                    // exponent form such as 1.0E10.
                    if (conn.isImpala)
                    {
                        ret = value.getString(-1, exceptions);
                        // special handling of floating to sent correctly to impala
                        if (ret.charAt(0) == '.')
                        {
                            ret = "0" + ret;
                        }
                    }
                    else
                    {
                        ret = "" + value.getFloat(exceptions);
                    }
                    break;

                case Types.DOUBLE:
                    // special handling of floating to sent correctly to impala
                    if (conn.isImpala)
                    {
                        ret = value.getString(-1, exceptions);

                        // Same leading-point rule as FLOAT, tested with indexOf here.
                        if (ret.indexOf('.') == 0)
                        {
                            ret = '0' + ret;
                        }
                    }
                    else
                    {
                        // Java's double text, which uses exponent form for very small or large
                        // values, such as 1.0E-5.
                        ret = "" + value.getDouble(exceptions);
                    }
                    break;

                // Character and CLOB values are read whole and quoted the same way.
                case Types.VARCHAR:
                case Types.NVARCHAR:
                case Types.LONGVARCHAR:
                case Types.LONGNVARCHAR:
                    ret = quoteString(value.getString(Integer.MAX_VALUE, exceptions));
                    break;

                case Types.CLOB:
                case Types.CHAR:
                case Types.NCHAR:
                    ret = quoteString(value.getString(Integer.MAX_VALUE, exceptions));
                    break;

                case Types.DATE:
                    // Date text in single quotes; Spark with major version above 2 wraps it in
                    // date(...).
                    ret = "'" + value.getDate(exceptions).toString() + "'";
                    if(conn.isSpark && conn.versionMajor > 2)
                    {
                        ret = "date(" + ret + ")";
                    }
                    break;

                case Types.TIME:
                case Types.TIMESTAMP:
                    // TIME is read as a timestamp too, so both give quoted timestamp text, wrapped
                    // in timestamp(...) for Spark major version above 2.
                    ret = "'" + value.getTimestamp(exceptions).toString() + "'";
                    if(conn.isSpark && conn.versionMajor > 2)
                    {
                        ret = "timestamp(" + ret + ")";
                    }
                    break;

                default:
                    throw exceptions.createException(6024);
            }
        }

        return ret;
    }

    /**
     * True only for parse type 4 with more than one row set, when the caller uses parameters and
     * the connection has both multiRowInsert and supportsArrayBinding.
     */
    boolean checkFastFetch(boolean usesParams)
    {
        if(parsedSql.getType() != 4)
            return false;
        // if there is only one set of values, just do it normally
        else if(resultInfo.getRowSetCount() <= 1)
            return false;
        else
        // if connecting to an image with support of multirow inserts and array binding, send all rows at once.
        return usesParams && ((HiveConnection) owner).multiRowInsert
                && ((HiveConnection) owner).supportsArrayBinding;
    }

    /**
     * Passes false for usesParams, so this always returns false.
     */
    @Override
    public boolean isFastFetchPossible()
    {
        return checkFastFetch(false);
    }

    /**
     * Stores the decision in fastFetch as well as returning it.
     */
    @Override
    public boolean enableFastFetch()
    {
        fastFetch = checkFastFetch(true);
        return fastFetch;
    }

    @Override
    public int getArrayInsertSize()
    {
        return ((HiveConnection) owner).arrayInsertSize;
    }

    // Appends LIMIT 0 to the query, or sets an existing trailing LIMIT to 0.
    private String appendLimitZero(String query)
    {
        // Splits on runs of whitespace; when the last word is an integer and the one before is
        // LIMIT in any case, it becomes 0 and the words are joined with single spaces plus a
        // trailing space. 'select a from t limit 10' gives 'select a from t limit 0 ', while
        // 'select 5' gives 'select 5 LIMIT 0'.
        String[] newSql = query.trim().split("\\s+");
        int index = newSql.length;

        StringBuilder s = new StringBuilder();

        Pattern pattern = Pattern.compile("^-?\\d+$");
        Matcher matcher = pattern.matcher(newSql[index - 1].trim());

        if(!matcher.matches())
        {
            return query + " LIMIT 0";
        }
        else if(newSql[index - 2].trim().equalsIgnoreCase("LIMIT"))
        {
            newSql[index - 1] = "0";
        }
        else
        {
            return query + " LIMIT 0";
        }

        for(String word : newSql)
        {
            s.append(word).append(" ");
        }

        return s.toString();
    }

}
