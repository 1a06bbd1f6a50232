package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show.ColumnTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ConnectionUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.MetaDataUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.MetadataQueries;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.annotation.SecurityReview;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class MetadataHandler {

    private final BaseDriver driver;
    private final Caller caller;

    static final String maxEventIdQuery = "SELECT TOP 1 ID FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY ID DESC";
    static final String restEventsSinceQuery = "SELECT STATUS,ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE ID > ? ORDER BY ID";
    static final String arcConfigQuery = "SELECT TOP 1 CONTENT FROM AUTOREST._CONFIGURATION";

    /**
     * This enum contains the types for the "operation" query string param
     */
    enum MetadataOperation {
        TABLES, ROOT, VIEWS, PROCEDURES, SYNONYMS, DATABASE, COLUMNS, QUERYEXECUTION
    }

    MetadataHandler(BaseDriver aDriver, Caller aCaller) {
        this.driver = aDriver;
        this.caller = aCaller;
    }

    public ResponseBuilder handleRequest(Map<String, String> aRequestParams) {
        return execute(aRequestParams, null);
    }

    /**
     * Executes the specified query and retrieves metadata
     *
     * @param aRequestParams the parameters supplied in the request
     * @param aPath
     * @return
     */
    public ResponseBuilder execute(Map<String, String> aRequestParams, String aPath) {
        // driver URL
        String iDV = aRequestParams.get("url");

        // optional query to run
        String iSql = aRequestParams.get("sql");

        // do we want to reopen the connection?
        boolean iReOpen = this.getBooleanParam(aRequestParams, "reopen", false);

        // The connection to use
        Connection iConn = null;

        JSONObject iObj = new JSONObject();
        iObj.put("connection", iDV);
        iObj.put("sql", iSql);

        CachedConnectionAPI iCachedConnStore = this.driver.getCachedConnection();

        // open the connection
        try
        {
            if (iCachedConnStore != null)
            {
                if (iReOpen)
                {
                    iCachedConnStore.closeCachedConnection();
                }
                else
                {
                    iConn = iCachedConnStore.getOrResetCachedConnection(iDV);
                }
            }

            if (iConn == null)
            {
                // load the driver URL and search for debug connection params
                String iParamDV = DebugRecordHandler.appendDebugRecordParams(this.driver, aPath, iDV);
                iConn = ConnectionUtils.open(this.driver, iParamDV, aRequestParams, false);

                if (iCachedConnStore != null)
                {
                    iCachedConnStore.setCachedConnection(iConn, iParamDV);
                }
            }
        }
        catch (Exception iEx)
        {
            iObj.put("error", iEx.toString());
            iConn = null;

            if (iCachedConnStore != null)
            {
               iCachedConnStore.closeCachedConnection();
            }
        }

        // add connection ID
        iObj.put("connid", System.identityHashCode(iConn));

        if (iConn != null)
        {
            try
            {
                // add metadata to the response
                this.addMetadata(iConn, iObj, iSql, aRequestParams);
            }
            catch (Exception iEx)
            {
                iObj.put("error", iEx.toString());
            }
            finally
            {
                // connections that are not cached are closed after use
                if (iCachedConnStore == null)
                {
                    try
                    {
                        iConn.close();
                    }
                    catch (SQLException iEx)
                    {
                        // ignore errors on close
                    }
                }
            }
        }

        return new ResponseBuilder().status(200).mime(MIME.JSON).json(iObj);
    }

    /**
     * Adds metadata to the JSONObject
     *
     * @param aConn
     * @param aObj
     * @param aSQL
     * @param aRequestParams
     * @throws JSONException
     * @throws SQLException
     */
    private void addMetadata(Connection aConn, JSONObject aObj, String aSQL, Map<String, String> aRequestParams)
        throws JSONException, SQLException {
        // query string parameters
        // paging parameters - used for service queries
        int iOffset = this.getIntParam(aRequestParams, "offset", 0);
        int iLimit = this.getIntParam(aRequestParams, "limit", 100);

        // Catalog name
        String iCatalog = aRequestParams.getOrDefault("schema", this.driver.getDriverRootName().toUpperCase());

        // is there any SQL to execute?
        if (aSQL != null) {
            int iMaxEventId = runSqlQuery(aObj, aConn, aSQL, iOffset, iLimit);

            // try to retrieve all rest events that have been added after the max ID recorded before execution
            if (iMaxEventId >= 0) {
                this.addRestEvents(aObj, aConn, iMaxEventId);
            }
        }

        // try to retrieve autorest config
        // only add the arc_rest stuff if the autorest table exists
        boolean iDoArcRest = this.driver.isPhoenixDriver() && this.getBooleanParam(aRequestParams, "arc_rest", false) && ConnectionUtils.hasColumn(aConn, "AUTOREST", "_CONFIGURATION", "CONTENT");

        if (iDoArcRest) {
            addArcConfig(aObj, aConn);
        }

        SchemaHandlerAPI iSchemaHandler = null;

        // Are we requesting ARC details?
        String iEntity = (this.driver.isPhoenixDriver()) ? aRequestParams.get("arc_details") : null;
        boolean iEntities = this.driver.isPhoenixDriver() && this.getBooleanParam(aRequestParams, "arc_entities", false);
        boolean iRelations = this.driver.isPhoenixDriver() && this.getBooleanParam(aRequestParams, "arc_relations", false);

        if (iEntity != null || iEntities || iRelations) {
            iSchemaHandler = this.driver.newSchemaHandler();
        }

        if (iEntity != null) {
            iSchemaHandler.addEntityDetails(aConn, aObj, "arc_details", iCatalog, iEntity);
        }

        if (iEntities) {
            iSchemaHandler.addEntities(aConn, aObj, "arc_entities", iCatalog);
        }

        if (iRelations) {
            iSchemaHandler.addEntitiesWithRelations(aConn, aObj, "arc_relations", iCatalog);
        }

        String iOp = aRequestParams.get("operation");

        if (iOp != null) {
            DatabaseMetaData iDBMD = aConn.getMetaData();
            String iTermName = MetaDataUtils.supportsCatalogs(iDBMD) ?
                aConn.getCatalog() :
                null;
            String iName = aRequestParams.get("schemaName");

            switch (MetadataOperation.valueOf(iOp.toUpperCase())) {
                case DATABASE:
                    MetadataQueries.addDatabaseInfo(iDBMD, aObj, iTermName);
                    break;
                case TABLES:
                    MetadataQueries.addTables(iDBMD, aObj, iName, iTermName);
                    break;
                case PROCEDURES:
                    String iProc = aRequestParams.get("node");

                    if (iProc != null) {
                        MetadataQueries.addProcedureColumns(iDBMD, iTermName, iName, iProc, aObj);
                    } else {
                        MetadataQueries.addProcedures(iDBMD, aObj, iName, iTermName);
                    }

                    break;
                case VIEWS:
                    MetadataQueries.addViews(iDBMD, aObj, iName, iTermName);
                    break;
                case SYNONYMS:
                    MetadataQueries.addSynonyms(iDBMD, aObj, iName, iTermName);
                    break;
                case ROOT:
                    MetadataQueries.addRoot(aObj, iName);
                    break;
                case COLUMNS:
                    MetadataQueries.addColumns(iDBMD, aObj, iName, iTermName, aRequestParams.get("node"));
                    break;
                case QUERYEXECUTION:
                    // get the user start request param
                    int iStart = this.getIntParam(aRequestParams, "start", 0);

                    // Retrieve sql query
                    String iQuery = aRequestParams.get("sqlquery");

                    if (iQuery != null) {
                        MetadataQueries.addQueryResults(aObj, aConn, iQuery, iStart, iLimit);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs a SQL command and adds the output to the response
     *
     * @param aObj
     * @param aConn
     * @param aSQL
     * @param aOffset
     * @param aLimit
     * @return ID of the most recently inserted SYSTEM_REST_EVENTS row
     */
    @SecurityReview(
            date = "2021-05-01",
            author = "jdoe",
            reference = "89:portal-sql-injection"
    )
    private int runSqlQuery(JSONObject aObj, Connection aConn, String aSQL, int aOffset, int aLimit) throws SQLException {
        int iMaxEventId;

        try (Statement iStmt = aConn.createStatement()) {
            // retrieve the max id from the SYSTEM_REST_EVENTS table before statement execution
            iMaxEventId = MetadataHandler.getMaxEventId(aConn);

            if (iStmt.execute(aSQL)) {
                try (ResultSet iRset = iStmt.getResultSet()) {
                    addResultSet(iRset, aObj, aOffset, aLimit);
                }
            } else {
                // may produce java.lang.UnsupportedOperationException
                try {
                    aObj.put("count", iStmt.getLargeUpdateCount());
                } catch (UnsupportedOperationException iEx) {
                    aObj.put("count", iStmt.getUpdateCount());
                }
            }
        }

        return iMaxEventId;
    }

    private static void addResultSet(ResultSet aRset, JSONObject aObj, int aOffset, int aLimit) throws SQLException {
        JSONArray iNames = new JSONArray();
        JSONArray iTypes = new JSONArray();
        aObj.put("names", iNames);
        aObj.put("types", iTypes);
        int iNumCols = aRset.getMetaData().getColumnCount();

        // add the metadata
        for (int iCol = 1; iCol <= iNumCols; iCol++) {
            iNames.put(aRset.getMetaData().getColumnLabel(iCol));
            iTypes.put(ColumnTypes.typeName(aRset.getMetaData(), iCol));
        }

        // Skip rows due to offset
        while (aOffset > 0 && aRset.next()) {
            aOffset--;
        }

        JSONArray iRows = new JSONArray();
        aObj.put("rows", iRows);

        // retrive the results
        while (aLimit > 0 && aRset.next()) {
            aLimit--;

            JSONArray iValues = new JSONArray();
            iRows.put(iValues);

            for (int iCol = 1; iCol <= iNumCols; iCol++) {
                addColumnValue(aRset, iValues, iCol);
            }
        }
    }

    private static void addColumnValue(ResultSet rset, JSONArray aValues, int iCol) throws SQLException {
        // create non-string json wherever possible
        Object iValue = rset.getObject(iCol);

        if (iValue == null || rset.wasNull()) {
            aValues.put(iCol - 1, (Object) null);
        } else {
            if (iValue instanceof Boolean) {
                aValues.put(iCol - 1, ((Boolean) iValue).booleanValue());
            } else if (iValue instanceof Number) {
                // infinite and NaN values are added as strings
                if (iValue instanceof Double && (((Double) iValue).isInfinite() || ((Double) iValue).isNaN())) {
                    aValues.put(iCol - 1, rset.getString(iCol));
                } else if (iValue instanceof Float && (((Float) iValue).isInfinite() || ((Float) iValue).isNaN())) {
                    aValues.put(iCol - 1, rset.getString(iCol));
                } else {
                    aValues.put(iCol - 1, rset.getBigDecimal(iCol));
                }
            } else {
                aValues.put(iCol - 1, rset.getString(iCol));
            }
        }
    }

    /**
     * Retrieve the maximum ID from the SYSTEM_REST_EVENTS table
     *
     * @param aConn
     * @return the most recent event ID, or -1 if the table has no ID column
     * @throws SQLException
     */
    private static int getMaxEventId(Connection aConn) throws SQLException {
        if (!ConnectionUtils.hasColumn(aConn, "INFORMATION_SCHEMA", "SYSTEM_REST_EVENTS", "ID")) {
            return -1;
        }

        try (Statement iMaxStmt = aConn.createStatement()) {
            try (ResultSet iResultset = iMaxStmt.executeQuery(maxEventIdQuery)) {
                return (iResultset.next()) ?
                    iResultset.getInt(1) :
                    0;
            }
        }
    }

    /**
     * Add REST events recorded after the given ID
     *
     * @param aObj
     * @param aConn
     * @param aMaxId
     */
    private void addRestEvents(JSONObject aObj, Connection aConn, int aMaxId) throws SQLException {
        try (PreparedStatement iPrepStmt = aConn.prepareStatement(restEventsSinceQuery)) {
            iPrepStmt.setInt(1, aMaxId);

            try (ResultSet iRestEventsResultSet = iPrepStmt.executeQuery()) {
                JSONArray iArray = null;

                while (iRestEventsResultSet.next()) // has event
                {
                    if (iArray == null) {
                        iArray = new JSONArray();
                        aObj.put("response", iArray);
                    }

                    JSONObject iEvent = new JSONObject();
                    iArray.put(iEvent);

                    iEvent.put("status", iRestEventsResultSet.getInt("STATUS"));
                    iEvent.put("mime", iRestEventsResultSet.getString("MIME"));
                    iEvent.put("entity", iRestEventsResultSet.getString("ENTITY"));
                }
            }
        } catch (SQLException iEx) {
            // rest events are optional; errors are ignored
        }
    }

    /**
     * Retrieve the CONTENT column from AUTOREST._CONFIGURATION
     *
     * @param aObj
     * @param aConn
     */
    private void addArcConfig(JSONObject aObj, Connection aConn) throws SQLException {
        try (Statement iStmt = aConn.createStatement()) {
            try (ResultSet iRset = iStmt.executeQuery(arcConfigQuery)) {
                if (iRset.next()) {
                    aObj.put("arc_rest", iRset.getString(1));
                }
            }
        }
    }

    /**
     * Gets the value for an boolean query string parameter
     *
     * @param aRequestParams
     * @param aParamName
     * @param aBoolDefault
     * @return
     */
    private static boolean getBooleanParam(Map<String, String> aRequestParams, String aParamName, boolean aBoolDefault) {
        String iParamValue = aRequestParams.get(aParamName);

        return (iParamValue == null) ?
            aBoolDefault :
            BoolUtils.parseBoolean(iParamValue);
    }

    /**
     * Gets the value for an query string parameter
     *
     * @param aRequestParams
     * @param aParamName
     * @param aIntDefault
     * @return
     */
    private static int getIntParam(Map<String, String> aRequestParams, String aParamName, int aIntDefault) {
        String iParamValue = aRequestParams.get(aParamName);

        if (iParamValue == null) {
            return aIntDefault;
        }

        Integer iNumVal = null;

        for (int iCount = 0; iCount < iParamValue.length(); iCount++) {
            char iChar = iParamValue.charAt(iCount);

            if (iChar >= '0' && iChar <= '9') {
                iNumVal = ((iNumVal == null) ?
                    0 :
                    iNumVal * 10) + iChar - '0';
            }
        }

        return ((iNumVal == null || iNumVal <= 0) ?
            aIntDefault :
            iNumVal);
    }
}
