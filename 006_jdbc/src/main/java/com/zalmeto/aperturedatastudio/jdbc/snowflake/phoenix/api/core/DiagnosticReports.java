package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc.ClientConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.show.DelimitedPrinter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.show.GridPrinter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.show.LabeledPrinter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.show.PrinterBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.show.RowPrinter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.show.TimingPrinter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Diagnostic displays: INFORMATION_SCHEMA.SYSTEM_REST_EVENTS, column metadata,
 * configuration and pretty-printed JSON; also removal of leftover files.
 */
public class DiagnosticReports extends PrinterBase
{
    /** Formats used to display result sets. */
    public static enum DisplayFormat
    {
        LABELS, TABS, COMMAS, BARS, GRID, NONE;
    }

    /**
     * Display all rows of a result set.
     * 
     * @param pos the stream in which the results are shown
     * @param rs the source ResultSet
     * @param fmt the format of the result
     * @return the number of rows that were displayed.
     */
    public static int printResultSet(PrintStream pos, ResultSet rs, DisplayFormat fmt)
        throws SQLException
    {
        // Timing covers only the printing; closing the result set is left out of the duration.
        long start = System.currentTimeMillis();
        int rows = 0;
        
        switch (fmt)
        {
        case GRID:  rows = GridPrinter.showGrid(pos, rs, true);   break;
        case TABS:  rows = DelimitedPrinter.showDelimited(pos, rs, true, '\t');  break;
        case COMMAS:  rows = DelimitedPrinter.showDelimited(pos, rs, true, ',');  break;
        case BARS:  rows = DelimitedPrinter.showDelimited(pos, rs, true, '|');  break;
        // NONE passes null in place of the stream, while the timing line is still written to pos.
        case NONE:  rows = LabeledPrinter.showLabeled(null, rs, true);  break;
        case LABELS:
        default:  rows = LabeledPrinter.showLabeled(pos, rs, true);  break;
        }
        
        long end = System.currentTimeMillis();
        // The result set is always closed here, so the caller must not read it afterward.
        StringUtils.closeQuietly(rs);
        
        TimingPrinter.printDuration(pos, (end - start), rows);
        return rows;
    }
    
    /**
     * Display the contents of INFORMATION_SCHEMA.SYSTEM_REST_EVENTS
     * 
     * @param conn Connection to a Phoenix session
     * @param lastSeq the last Sequence value that was previously retrieved,
     *    or a negative number to get that many of the most recent entries
     * 
     * @return the Sequence value of the final message that was retrieved
     */
    public static int printRestEvents(Connection conn, int lastSeq)
    {
        if (conn == null  ||  isConnectionClosed(conn))
        {
            System.out.print("Cannot display INFORMATION_SCHEMA.SYSTEM_REST_EVENTS: " +
                "Connection is ");
            System.out.println((conn == null) ? "null" : "closed");
            // A null or closed connection returns 0, which a caller passing it back as lastSeq
            // turns into a request for every event.
            return 0;
        }

        // A lastSeq of exactly -1 fetches the single latest entry and shows it without the label
        // or the row counters; any other value shows both.
        if (lastSeq != -1)
            RowPrinter.printLabel(System.out, "SYSTEM REST EVENTS", null);    // print label
        
        ResultSet rs = null;
        PreparedStatement ps = null;
        int num = 0;
        try
        {
            // A negative lastSeq asks for the |lastSeq| newest rows in descending order, so the
            // returned sequence is the oldest of those shown, e.g. -5 over events 1..20 returns
            // 16.
            if (lastSeq < 0)
            // Get the most recent n entries.
            {
                ps = conn.prepareStatement("SELECT TOP ? * FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY SEQUENCE DESC");
            }
            else
            // Get all messages with sequence numbers >= lastSeq.
            {
                // The match is inclusive, so passing back the returned sequence shows that event
                // again. There is no ORDER BY, so the returned value is whichever row the database
                // lists last.
                ps = conn.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE SEQUENCE >= ?");
            }
            
            ps.setInt(1, Math.abs(lastSeq));
            rs = ps.executeQuery();
    
            for (int count=1; rs.next(); count++)
            {
                if (lastSeq != -1)
                    System.out.print(count);
                
                System.out.print(">> ");
                RowPrinter.printRow(System.out, rs, false);
                num = rs.getInt("SEQUENCE");
            }
        }
        catch (SQLException x)
        {
            x.printStackTrace();
            // The finally block still closes the statement; the result is the sequence of the last
            // row read before the failure, or 0 if none was read.
            return num;
        }
        finally
        {
            StringUtils.closeQuietly(rs);
            StringUtils.closeQuietly(ps);
        }

        return num;
    }
    
    /**
     * Test whether a Connection is closed.
     * 
     * @param conn the object to test
     * 
     * @return true if the Connection is closed
     */
    private static boolean isConnectionClosed(Connection conn)
    {
        try
        {
            return (conn != null  &&  conn.isClosed());
        }
        catch (SQLException ignored)
        {
            // A failure to query the state counts as open, so the caller still attempts the query.
            return false;
        }
    }
    

    /**
     * Column metadata of all tables outside the system schemas, with their primary key sequence,
     * ordered by schema, table and ordinal position.
     */
    public static final String COLUMN_METADATA_QUERY =
        "SELECT t.TABLE_SCHEM,"+
               "t.TABLE_NAME,"+
               "c.COLUMN_NAME,"+
               "c.TYPE_NAME,"+
               "c.COLUMN_SIZE,"+
               "c.DECIMAL_DIGITS,"+
               "c.ORDINAL_POSITION,"+
               "t.NORMALIZATION_TYPE,"+
               "k.KEY_SEQ "+
        "FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS c "+
        "FULL OUTER JOIN INFORMATION_SCHEMA.SYSTEM_TABLES t "+
            "ON t.TABLE_SCHEM = c.TABLE_SCHEM AND t.TABLE_NAME = c.TABLE_NAME "+
        "LEFT OUTER JOIN INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS k "+
            "ON c.TABLE_SCHEM = k.TABLE_SCHEM AND c.TABLE_NAME = k.TABLE_NAME AND c.COLUMN_NAME = k.COLUMN_NAME "+
        "WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') "+
        "ORDER BY t.TABLE_SCHEM,t.TABLE_NAME,c.ORDINAL_POSITION";

    /**
     * Display the column metadata as a grid on System.out.
     * 
     * @param jdbc a JDBC Connection
     */
    public static void printMetadataGrid(Connection jdbc)
    {
        printColumnMetadata(System.out, jdbc, DisplayFormat.GRID);
    }

    /**
     * Display the column metadata of all tables outside the system schemas.
     * 
     * @param pos the stream in which the results are shown
     * @param jdbc a JDBC Connection
     * @param format the format of the result, or null for labels
     * 
     * @return the number of rows that were displayed
     */
    public static int printColumnMetadata(PrintStream pos, Connection jdbc, DisplayFormat format)
    {
        ResultSet rs = null;
        
        // A null format falls back to labels, which the switch default also covers.
        if (format == null)
            format = DisplayFormat.LABELS;
            
        try (PreparedStatement ps = jdbc.prepareStatement(COLUMN_METADATA_QUERY))
        {
            RowPrinter.printLabel(pos, "METADATA", null);    // print label
            rs = ps.executeQuery();

            switch (format)
            {
            case GRID:  return GridPrinter.showGrid(pos, rs, false);
            case TABS:  return DelimitedPrinter.showDelimited(pos, rs, false, '\t');
            case COMMAS:  return DelimitedPrinter.showDelimited(pos, rs, false, ',');
            case BARS:  return DelimitedPrinter.showDelimited(pos, rs, false, '|');
            case NONE:  return LabeledPrinter.showLabeled(null, rs, false);
            case LABELS:
            default:  return LabeledPrinter.showLabeled(pos, rs, false);
            }
        }
        catch (SQLException x)
        {
            x.printStackTrace();
            return 0;
        }
        finally
        {
            // Returning from inside the switch still runs this, closing the result set on every
            // path.
            StringUtils.closeQuietly(rs);
        }
    }

    
    /**
     * Display the first row from the _CONFIGURATION table.
     * 
     * @param conn the source Connection to Phoenix
     */
    public static void printConfiguration(Connection conn)
    {
        try (Statement stmt = conn.createStatement())
        {
            try (ResultSet rs = stmt.executeQuery("SELECT TOP 1 CONTENT FROM _CONFIGURATION"))
            {
                if (rs.next())
                    System.out.println(rs.getString(1));
            }
        }
        catch (SQLException x)
        {
            x.printStackTrace();
        }
    }
    
    
    /** Delete any old or leftover files that one tool may have created for another tool. */
    @Deprecated
    public static void deleteLogFiles(String productName, String cacheName)
    {
        // A missing product name first cleans the "USER" files, then cleans files whose names
        // start with the bare extension, such as ".log".
        if (productName == null  ||  productName.length() == 0)
        {
            deleteLogFiles("USER", cacheName);
            productName = "";
        }
        
        String aliasName = ClientConnection.toAliasName(productName);
        File tempDir = new File(ClientConnection.getTempDirPath(cacheName));
        Session.initLogging("ddlogging.properties", "");
        Logger logger = Logger.getLogger("datadirect.cloud.adapter");
        AsyncLogger asyncLog = null;

        // A null logger means deletions run silently; it exists only when CONFIG is enabled.
        if (logger.isLoggable(Level.CONFIG))
            asyncLog = new AsyncLogger(logger);

        try
        {
            File netDir = new File(tempDir.getCanonicalFile() + "/localhost");

            // The "localhost" directory is removed only if it is already empty.
            if (netDir.isDirectory())
                deleteFile(netDir, asyncLog);
        }
        catch (IOException x)
        {
            x.printStackTrace();
        }

        if (tempDir.isDirectory())
        {
            deleteProductFiles(tempDir, productName, cacheName, asyncLog);
            deleteProductFiles(tempDir, aliasName, cacheName, asyncLog);
            // The temp directory goes only after the product files are cleared and nothing else
            // remains.
            deleteFile(tempDir, asyncLog);
        }

        File debugDir = new File("debug");
        if (debugDir.isDirectory())
        {
            deleteProductFiles(debugDir, productName, cacheName, asyncLog);
            deleteProductFiles(debugDir, aliasName, cacheName, asyncLog);
        }

        File userDir = new File(".");
        if (userDir.isDirectory())
        {
            deleteProductFiles(userDir, productName, cacheName, asyncLog);
            deleteProductFiles(userDir, aliasName, cacheName, asyncLog);
        }
    }

    /**
     * Delete a file, and log the action if successful.
     *
     * @param file the File to delete
     * @param caller logs the deletion, or null
     */
    @Deprecated
    private static void deleteFile(File file, AsyncLogger caller)
    {
        // The log entry is written only when the delete succeeded, and a non-empty directory is
        // never removed because File.delete fails on it.
        boolean isDir = file.isDirectory();
        if (file.exists()  &&  file.delete()  &&
            caller != null)
        {
            caller.startLogMessage();
            caller.addLogPair((isDir ? "rmdir " : "del "), file.getAbsolutePath());
            caller.log(Level.CONFIG, "show.rm");
        }
    }

    /**
     * Delete all temporary files related to a tool.
     *
     * @param dir the directory that holds the files
     * @param productName the tool that created the files
     * @param cacheName the cache name
     * @param caller logs the deletions, or null
     */
    @Deprecated
    private static void deleteProductFiles(File dir, String productName, String cacheName, AsyncLogger caller)
    {
        deleteFile(new File(dir, productName + ".app.log"), caller);
        deleteFile(new File(dir, productName + ".config"), caller);
        deleteFile(new File(dir, productName + ".log"), caller);
        deleteFile(new File(dir, productName + ".properties"), caller);
        deleteFile(new File(dir, productName + ".script"), caller);
        // cacheName must be non-null here, or toUpperCase throws.
        deleteFile(new File(dir, productName + "." + cacheName.toUpperCase() + ".map"), caller);
        deleteFile(new File(dir, productName + "." + cacheName.toUpperCase() + ".native"), caller);
        deleteFile(new File(dir, productName + ".rest"), caller);
        deleteFile(new File(dir, productName + ".rest.bak"), caller);

        File subdir;
        subdir = new File(dir, productName);
        if (subdir.isDirectory())
        {
            for (File file : subdir.listFiles())
            {
                // Each ".tmp" directory loses both the product's files and the
                // "<cacheName>_Schema" files before removal is attempted.
                if (file.isDirectory()  &&  file.getName().endsWith(".tmp"))
                {
                    deleteProductFiles(file, productName, cacheName, caller);
                    deleteProductFiles(file, cacheName+"_Schema", cacheName, caller);
                    deleteFile(file, caller);
                }
            }

            // With an empty product name, new File(dir, "") names dir itself, so this guard keeps
            // the scan from deleting the directory that holds the files.
            if (productName.length() > 0)
                deleteFile(subdir, caller);
        }
    }

    
    /**
     * Write a Jackson JsonNode to a console "pretty print" format.
     *
     * @param os the output
     * @param jsonTree the Jackson root
     * @param indent indent each level with this many spaces (ex: 3)
     *    or (-1) to indent with tabs, or 0 for no newlines or indenting.
     */
    public static void printJson(OutputStream os, JsonNode jsonTree, int indent)
    {
        if (os instanceof PrintStream)
        {
            writeJsonNode((PrintStream) os, jsonTree, null, indent, 0);
            
            // With indent 0 the whole document is one line, so no final newline is written.
            if (indent != 0)
                ((PrintStream) os).println();
        }
        else
        {
            // The wrapper is flushed but not closed, so the caller's stream stays open; unlike the
            // PrintStream path, no trailing newline is added.
            PrintStream pos = new PrintStream(os);
            writeJsonNode(pos, jsonTree, null, indent, 0);
            pos.flush();
        }
    }
    
    /**
     * Write a text document in JSON format to a console "pretty print" format.
     *
     * @param os the output
     * @param json a document in JSON format
     * @param indent indent each level with this many spaces (ex: 3)
     *    or (-1) to indent with tabs, or 0 for no newlines or indenting.
     * 
     * @throws IOException if the contents aren't in JSON format
     */
    public static void printJsonText(OutputStream os, String json, int indent)
        throws IOException
    {
        printJson(os, StringUtils.jsonMapper.readTree(json), indent);
    }
    

    /**
     * Display JsonNodes in a pretty format.
     */
    private static void writeJsonNode(PrintStream ps, JsonNode jsonNode, String nodeName, int indent, int level)
    {
        // Every nested value starts on a new line; the root at level 0 does not.
        if (level > 0  &&  indent != 0)
            ps.println();
        
        // Width is level times |indent|: indent 3 at level 2 gives 6 spaces, indent -1 at level 2
        // gives 2 tabs, indent 0 gives none.
        char[] blanks = new char[(level * Math.abs(indent))];
        Arrays.fill(blanks, ((indent > 0) ? ' ' : '\t'));
        ps.print(blanks);
        
        if (nodeName != null)
        {
            printString(ps, nodeName);
            ps.print(':');
        }

        if (jsonNode.isArray())
        {
            ps.print('[');
            boolean first = true;

            for (JsonNode node : jsonNode)
            {
                if (first)
                    first = false;
                else
                    ps.print(',');

                writeJsonNode(ps, node, null, indent, level+1);
            }

            // The closing bracket goes on its own line at this node's indentation; an empty array
            // still prints "[" and "]" on two lines.
            if (indent != 0)
                ps.println();

            ps.print(blanks);
            ps.print(']');
        }
        else if (jsonNode.isObject())
        {
            ps.print('{');
            boolean first = true;

            for (Iterator<Map.Entry<String, JsonNode>> iter=jsonNode.fields(); iter.hasNext(); )
            {
                Map.Entry<String, JsonNode> next = iter.next();
                
                if (first)
                    first = false;
                else
                    ps.print(',');

                writeJsonNode(ps, next.getValue(), next.getKey(), indent, level+1);
            }

            if (indent != 0)
                ps.println();

            ps.print(blanks);
            ps.print('}');
        }
        else if (jsonNode.isNull())
        {
            ps.print("null");
        }
        else if (jsonNode.isTextual())
        {
            printString(ps, jsonNode.asText());
        }
        else // NumericNode or BooleanNode  
        {
            // Numbers and booleans print through asText without quoting, unlike text values.
            ps.print(jsonNode.asText());
        }
    }
}
