/*
 * Runs one SQL statement on a newly opened connection and returns the outcome as a JSON body with
 * HTTP status 200, or as text with status 500 when debug-record setup fails. The public runQuery
 * picks the statement: the request's sql, else the driver's test query, else a listing of user
 * tables. It then opens the connection and passes it to the private runQuery overload, which fills
 * names, types and rows or an affected-row message. If SYSTEM_REST_EVENTS has an ENTITY column,
 * the entity and MIME of an event recorded for the same SQL text are added. Errors from opening or
 * running go under "error" instead of being thrown.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show.ColumnTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ConnectionUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.annotation.SecurityReview;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Runs a SQL query and returns the result
 */
public class SqlQueryHandler 
{
    private final BaseDriver driver;
    private final Caller     caller;
     
    SqlQueryHandler (BaseDriver aDriver, Caller aCaller)
    {
        this.driver = aDriver;
        this.caller = aCaller;
    }
    
    /**
     * Default query to run if none is supplied
     */
    private final static String tablesQuery =
        "SELECT t.TABLE_SCHEM,t.TABLE_NAME "
        + "FROM INFORMATION_SCHEMA.SYSTEM_TABLES t "
        + "WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') "
        + "AND t.TABLE_NAME <> '_CONFIGURATION' "
        + "ORDER BY 1,2";

    /**
     * retrieve entity and mime from system events table
     */
    final static String restEventQuery = "SELECT TOP 1 ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE SQL = ?";

    /**
     * check for ENTITY column
     */
    private final static String entityColumnQuery = "SELECT t.COLUMN_NAME FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS t WHERE t.TABLE_SCHEM = 'INFORMATION_SCHEMA' AND t.TABLE_NAME = 'SYSTEM_REST_EVENTS' AND t.COLUMN_NAME='ENTITY'";

    /**
     * The request value "top" caps the rows returned and defaults to 100; getIntParam keeps it
     * positive.
     */
    public ResponseBuilder runQuery(Map<String, String> aRequestParams, String aPath) 
    {
        // driver URL
        String dv = aRequestParams.get("dv");

        // top number of rows to return (default=100)
        Integer iTopNum = this.getIntParam(aRequestParams, "top", 100);

        // query to run
        String query = aRequestParams.get("sql");

        Connection iConn = null;

        // construct a default query
        if (StringUtils.isEmpty(query)) 
        {
            // driver-specific test query, if any
            String queryOverride = driver.getUITestConnectQuery();

            // An empty override counts as no override, so the query falls back to the system-table
            // listing.
            if (StringUtils.isEmpty(queryOverride)) 
            {
                // Lists every schema and table except the INFORMATION_SCHEMA and SYSTEM_LOBS
                // schemas and the _CONFIGURATION table.
                query = tablesQuery;
            } 
            else
            {
                query = queryOverride;
            }
        }

        // Add debug record info to connection params if required
        if (aPath.startsWith("/connect")) 
        {
            // Only paths starting with "/connect" get debug-record parameters, and the changed URL
            // is the one echoed and opened.
            try
            {
                dv = DebugRecordHandler.appendDebugRecordParams(driver, aPath, dv);
            }
            catch (IOException iEx) 
            {
                // A debug-log setup failure ends the request before any connection is opened.
                return new ResponseBuilder().status(500).mime(MIME.TEXT).text(
                    "Error setting up debug record log: " + iEx.getMessage());
            }
        }

        // This stores what we return to the client
        JSONObject iObj = new JSONObject();
        iObj.put("connection", dv);
        iObj.put("sql", query);

        // open the connection
        try 
        {
            iConn = ConnectionUtils.open(driver, dv, aRequestParams, false);
        }
        catch (Exception iEx) 
        {
            // On an open failure iConn stays null, so the query is skipped and the response
            // carries only connection, sql and error.
            iObj.put("error", iEx.getMessage());
        }

        // run the query
        if (iConn != null) 
        {
            try 
            {
                // run the query and add the names, types and rows to the response
                runQuery(iConn, query, iTopNum, iObj);                

                // add any rest event details
                if (hasEntityColumn(iConn))
                {
                    // The ENTITY-column check runs first, so a table without that column never
                    // reaches the prepared lookup.
                    addRestEventInfo(iConn, query, iObj);
                }
            } 
            catch (Exception iEx) 
            {
                iObj.put("error", iEx.getMessage());
            } 
            finally 
            {
                // The connection is opened per request and closed here on success and failure
                // alike.
                ConnectionUtils.close(iConn);
            }
        }

        return new ResponseBuilder().status(200).mime(MIME.JSON).json(iObj);
    }

    /**
     * Run the supplied query and add the results to the JSONObject
     * @param aConn
     * @param aQuery
     * @param aTopNum
     * @param aObj
     * @throws SQLException
     */
    @SecurityReview(
            date = "2021-05-01",
            author = "jdoe",
            reference = "89:portal-sql-injection"
    )
    private void runQuery(Connection aConn, String aQuery, Integer aTopNum,
    	JSONObject aObj) throws SQLException 
    {
    	// "rows" is added before execution, so a non-query statement still returns an empty rows
    	// array.
    	JSONArray iRows = new JSONArray();
        aObj.put("rows", iRows);
        String iQuery = "SELECT * FROM NULL";        
        if (aTopNum >= 0) 
        {
            iQuery = aQuery;
        }

        try (Statement iStmt = aConn.createStatement()) 
        {
        	if (iStmt.execute(iQuery)) 
            {
        		try (ResultSet iRset = iStmt.getResultSet()) 
                {
        			JSONArray iNames = new JSONArray();
                    JSONArray iTypes = new JSONArray();
                    aObj.put("names", iNames);
                    aObj.put("types", iTypes);
                    int iNumCols = iRset.getMetaData().getColumnCount();

                    for (int iCol = 1; iCol <= iNumCols; iCol++)
                    {
                    	iNames.put(iRset.getMetaData().getColumnLabel(iCol));
                        iTypes.put(ColumnTypes.typeName(iRset.getMetaData(), iCol));
                    }
                    
                    int iRowCount = 0;
                    
                    // next() runs before the count check, so the cursor moves one row past the
                    // cap. With top = 2, rows 1 and 2 are added, then the third next() succeeds,
                    // the check 2 < 2 fails and the loop stops.
                    while (iRset.next() && iRowCount++ < aTopNum)
                    {
                    	JSONArray iValues = new JSONArray();
                        iRows.put(iValues);
                        
                        for (int iCol = 1; iCol <= iNumCols; iCol++)
                        {
                        	// Every value is sent as a string via getString, including numbers and
                        	// booleans.
                        	iValues.put(iRset.getString(iCol));
                        }
                    }
                } 
            } 
            else 
            {
            	// For a statement with no result set, only the update count is reported, in a
            	// readable sentence under "information".
            	int iNumUpdates = iStmt.getUpdateCount();
                aObj.put("information",
                	String.format("Statement executed successfully. The number of affected rows was %d.", iNumUpdates));
            }
        }
    }

    /**
     * add rest event details to response
     * @param aConn
     * @param aQuery
     * @param aObj
     * @throws SQLException
     */
    private void addRestEventInfo(Connection aConn, String aQuery, JSONObject aObj) throws SQLException
    {
        try (PreparedStatement iStmt = aConn.prepareStatement(restEventQuery)) 
        {
            // The lookup matches on the exact SQL text that was executed, so any difference in
            // whitespace or case finds no event.
            iStmt.setString(1, aQuery);
            
            try (ResultSet iRset = iStmt.executeQuery()) 
            {
                // If the query returns several events, only the first row read is used; with none,
                // both keys are left out of the response.
                if (iRset.next()) 
                {
                    aObj.put("entityResponse", iRset.getString("ENTITY"));
                    aObj.put("responseType", iRset.getString("MIME"));
                }
            }
        }
    }

    /**
     * check for ENTITY column
     * @param aConn
     * @return true if the column exists, false otherwise or on error
     */
    private boolean hasEntityColumn(Connection aConn)
    {
        try (PreparedStatement iStmt = aConn.prepareStatement(entityColumnQuery)) 
        {
            try (ResultSet iRset = iStmt.executeQuery()) 
            {
                // Any matching row means the column exists; the query result itself is not read.
                return iRset.next();
            }
        }
        catch (SQLException iEx)
        {
            // A failed catalog query is treated as the column being absent, so REST event details
            // are skipped quietly.
            return false;
        }
    }

    /**
     * Gets the value for an query string parameter
     * @param aRequestParams
     * @param aParamName
     * @param aIntDefault
     * @return 
    */
    private int getIntParam(Map<String, String> aRequestParams, String aParamName, int aIntDefault) 
    {
        String iParamValue = aRequestParams.get(aParamName);

        if (iParamValue == null)
        {
            return aIntDefault;
        }

        Integer iNumVal = null;

        // Non-digit characters are skipped instead of rejected, so "-5" gives 5 and "1a2" gives
        // 12.
        for (int iCount = 0; iCount < iParamValue.length(); iCount++) 
        {
            char iChar = iParamValue.charAt(iCount);

            if (iChar >= '0' && iChar <= '9') 
            {
                iNumVal = ((iNumVal == null) ? 0 : iNumVal * 10) + iChar - '0';
            }
        }

        // A value with no digits or a value of zero gives the default; "0" or "abc" gives 100 for
        // "top". A digit string long enough to wrap int arithmetic to zero or below also gives the
        // default.
        return ((iNumVal == null || iNumVal <= 0) ? aIntDefault : iNumVal);
    }
}
