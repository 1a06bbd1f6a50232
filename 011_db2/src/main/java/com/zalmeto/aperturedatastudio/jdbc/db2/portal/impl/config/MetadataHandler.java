package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.show.ColumnTypes;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ConnectionFactory;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.DatabaseMetaDataUtils;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.MetadataQueries;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ParseUtils;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.annotation.Revision;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Metadata handler.
 */
public class MetadataHandler
{

  private final BaseDriver driver;

  /**
   * SQL to get last assigned event ID.
   */
  final static String LAST_EVENT_ID_SQL =
          "SELECT TOP 1 ID FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY ID DESC";

  /**
   * SQL to select information for REST events after given ID.
   */
  final static String EVENTS_AFTER_ID_SQL =
          "SELECT STATUS,ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE ID > ? ORDER BY ID";

  /**
   * SQL to access REST configuration content.
   */
  final static String ARC_CONFIG_SQL =
          "SELECT TOP 1 CONTENT FROM AUTOREST._CONFIGURATION";

  /**
   * Operations to perform {@link #runOperation(Map)}.operation parameter.
   */
  enum Operation
  {
  /**
   * Get the registered tables.
   */
  TABLES,

  /**
   * Get the information on the top level.
   */
  ROOT,

  /**
   * Get the information on the registered views.
   */
  VIEWS,

  /**
   * Get the stored procedures.
   */
  PROCEDURES,

  /**
   * Get the synonyms.
   */
  SYNONYMS,

  /**
   * Get the metadata from the database itself.
   */
  DATABASE,

  /**
   * Columns.
   */
  COLUMNS,

  /**
   * Query.
   */
  QUERYEXECUTION
}

  /**
   * Caller
   */
  private final Caller caller;

  /**
   * Construct {@link MetadataHandler}.
   *
   * @param driver driver used to form this object
   * @param caller caller
   */
  MetadataHandler(BaseDriver driver, Caller caller)
  {
    this.driver = driver;
    this.caller = caller;
  }

  /**
   * Run requested operation.
   * @param args arguments passed with request
   * @return response builder
   */
  public ResponseBuilder runOperation(Map<String, String> args)
  {
    String url = args.get("url");
    String sql = args.get("sql");
    boolean reopen = getBooleanParam(args,"reopen", false);

    Connection con = null;
    JSONObject json = new JSONObject();
    json.put("connection", url);
    json.put("sql", sql);

    CachedConnectionAPI cacher = driver.getCachedConnection();

    try
    {
      if( cacher != null )
      {
        if( reopen )
          cacher.closeCachedConnection();
        else
          con = cacher.getOrResetCachedConnection(url);
      }

      if( con == null )
      {
        con = ConnectionFactory.openConnection(driver, url, args, false);
        if( cacher != null )
        {
          cacher.setCachedConnection(con, url);
        }
      }
    }
    catch( Exception e )
    {
      json.put("error", e.toString());
      con = null;
      if( cacher != null )
      {
        cacher.closeCachedConnection();
      }
    }
    json.put("connid", System.identityHashCode(con));


    if( con != null )
    {
      try
      {
        processRequest(con, json, sql, args);
      }
      catch( Exception e )
      {
        json.put("error", e.toString());
      }
      finally
      {
        if( cacher == null )
        {
          ConnectionFactory.closeConnection(con);
        }
      }
    }

    return new ResponseBuilder().status(200).mimeType(MIME.JSON).jsonEntity(json);
  }

  /**
   * Handles the operation
   *
   * @param con connection
   * @param json response object
   * @param sql sql
   * @param args actual request data
   * @throws JSONException     error
   * @throws SQLException error
   */
  private void processRequest(Connection con, JSONObject json,  String sql, Map<String, String> args) throws JSONException, SQLException
  {
    int offset =  getIntParam( args, "offset", 0);
    int limit =   getIntParam( args, "limit", 100);
    String schemaName = args.getOrDefault("schema", driver.getDriverRootName().toUpperCase());

    if( sql != null )
    {
      int lastId = runStatementAndAddResult( json, con, sql, offset, limit);
      if (lastId >= 0)
      {
        addRestEvents( json, con, lastId);
      }
    }
    if( driver.isPhoenixDriver() && getBooleanParam( args, "arc_rest", false) && ConnectionFactory.hasColumn(con, "AUTOREST", "_CONFIGURATION", "CONTENT"))
    {
      addArcRestConfig(json, con);
    }

    SchemaHandlerAPI schemaHandler = null;
    String arcDetails = driver.isPhoenixDriver() ? args.get("arc_details") : null;
    boolean arcEntities = driver.isPhoenixDriver() && getBooleanParam(args, "arc_entities", false);
    boolean arcRelations = driver.isPhoenixDriver() && getBooleanParam(args, "arc_relations", false);
    if( arcDetails != null || arcEntities || arcRelations )
    {
      schemaHandler = driver.newSchemaHandler();
    }
    if( arcDetails != null )
    {
      schemaHandler.addEntityDetails(con, json, "arc_details", schemaName, arcDetails);
    }
    if( arcEntities )
    {
      schemaHandler.addEntities(con, json, "arc_entities", schemaName);
    }
    if( arcRelations )
    {
      schemaHandler.addEntitiesWithRelations(con, json, "arc_relations", schemaName);
    }

    String operation = args.get("operation");
    if( operation != null )
    {
      DatabaseMetaData dbmeta = con.getMetaData();
      String c = DatabaseMetaDataUtils.supportsCatalogs( dbmeta ) ? con.getCatalog() : null;
      String s = args.get("schemaName");

      switch( Operation.valueOf(operation.toUpperCase()) )
      {
      case DATABASE:
        MetadataQueries.addDatabase(dbmeta, json, c );
        break;

      case TABLES:
        MetadataQueries.addTables(dbmeta, json, s, c );
        break;

      case PROCEDURES:
        String node = args.get("node");
        if( node != null )
        {
          MetadataQueries.addProcedureColumns(dbmeta, c, s, node, json);
        }
        else
        {
          MetadataQueries.addProcedures(dbmeta, json, s, c );
        }
        break;

      case VIEWS:
        MetadataQueries.addViews(dbmeta, json, s, c );
        break;

      case SYNONYMS:
        MetadataQueries.addSynonyms(dbmeta, json, s, c);
        break;

      case ROOT:
        MetadataQueries.addRoot(json, s);
        break;

      case COLUMNS:
        MetadataQueries.addColumns(dbmeta, json, s, c, args.get("node"));
        break;
      case QUERYEXECUTION:
        int start=getIntParam( args, "start", 0);
        String query = args.get("sqlquery");
        if(null != query) {
          MetadataQueries.addQueryResult(json, con,query,start,limit);
        }
        break;
      }
    }
  }

  /**
   * Execute specified statement and add result to JSON object.
   * If object does not return any result set then update information added.
   *
   * @param json result container.
   * @param con database connection.
   * @param sql SQL to execute
   * @param offset skip specified number of rows.
   * @param limit limit number of rows
   * @return current max event id
   * @throws SQLException error occurred.
   */

  @Revision(date = "2021-05-01", author = "developer", issue = "89:portal-sql-injection")
  private int runStatementAndAddResult(JSONObject json, Connection con, String sql, int offset, int limit) throws SQLException
  {
    try (Statement s = con.createStatement())
    {
      int lastId = maxEventId(con);

      if( s.execute(sql) )
      {
        try (ResultSet rs = s.getResultSet())
        {
          addResultRows( rs, json, offset, limit);
        }
      }
      else
      {
        try
        {
          json.put("count", s.getLargeUpdateCount());
        }
        catch( UnsupportedOperationException ex )
        {
          json.put("count", s.getUpdateCount());
        }
      }
      return lastId;
    }
  }

  /**
   * Add row from result set to JSON object
   *
   * @param rs result set
   * @param json result container
   * @param offset number of rows to skip
   * @param limit number of rows to add
   * @throws SQLException error
   */
  private static void addResultRows(ResultSet rs,  JSONObject json, int offset, int limit) throws SQLException
  {
    JSONArray names = new JSONArray();
    JSONArray types = new JSONArray();
    json.put("names", names);
    json.put("types", types);

    int numCol = rs.getMetaData().getColumnCount();
    for( int i = 1; i <= numCol; i++ )
    {
      names.put(rs.getMetaData().getColumnLabel(i));
      types.put(ColumnTypes.getTypeName(rs.getMetaData(), i));
    }

    //skip some rows
    while( offset > 0 )
    {
      if( rs.next() )
      {
        --offset;
      }
      else
      {
        break;
      }
    }

    JSONArray rows = new JSONArray();
    json.put("rows", rows);

    while( limit > 0 )
    {
      if( rs.next() )
      {
        --limit;
        JSONArray row = new JSONArray();
        rows.put(row);
        for( int i = 1; i <= numCol; i++ )
        {
          addColumnValue(rs, row, i);
        }
      }
      else
      {
        break;
      }
    }
  }

  /**
   * Add value from result set to array.
   * @param rs result set.
   * @param row array
   * @param col column index (1 - based)
   * @throws SQLException error
   */
  private static void addColumnValue(ResultSet rs, JSONArray row, int col) throws SQLException
  {
    Object obj = rs.getObject(col);
    if( obj == null || rs.wasNull() )
    {
      row.put(col-1, (Object)null);
    }
    else if (obj instanceof Boolean)
    {
      row.put(col-1, (boolean)((Boolean)obj));
    }
    else if (obj instanceof Number)
    {
      if (obj instanceof Double && (((Double) obj).isInfinite() || ((Double) obj).isNaN()))
      {
        row.put(col-1, rs.getString(col));
      }
      else if (obj instanceof Float && (((Float)obj).isInfinite() || ((Float)obj).isNaN()))
      {
        row.put(col-1, rs.getString(col));
      }
      else
      {
        row.put(col-1,  rs.getBigDecimal(col));
      }
    }
    else
    {
      row.put(col-1, rs.getString(col));
    }
  }

  /**
   * Get current max event id.
   *
   * @param con database connection.
   * @return latest id
   * @throws SQLException error
   */
  private static int maxEventId(Connection con) throws SQLException
  {
    if( !ConnectionFactory.hasColumn( con, "INFORMATION_SCHEMA", "SYSTEM_REST_EVENTS", "ID" ))
    {
      return -1;
    }

    try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(LAST_EVENT_ID_SQL))
    {
      if( rs.next() )
        return rs.getInt(1);
    }
    return 0;
  }

  /**
   * Add recorded rest events information to result.
   *
   * @param json result container.
   * @param con connection.
   * @param lastId last known ID.
   * @throws SQLException error.
   */
  private void addRestEvents(JSONObject json, Connection con, int lastId) throws SQLException
  {
    try (PreparedStatement s = con.prepareStatement(EVENTS_AFTER_ID_SQL))
    {
      s.setInt(1, lastId);
      try (ResultSet rs = s.executeQuery())
      {
        JSONArray array = null;
        while( rs.next() )
        {
          if( array == null )
          {
            array = new JSONArray();
            json.put("response", array);
          }
          JSONObject event = new JSONObject();
          array.put(event);
          event.put("status", rs.getInt("STATUS"));
          event.put("mime", rs.getString("MIME"));
          event.put("entity", rs.getString("ENTITY"));
        }
      }
    }
    catch( SQLException ignore )
    {
    }
  }

  /**
   * Load REST configuration.
   *
   * @param json result container
   * @param con connection
   * @throws SQLException error
   */
  private void addArcRestConfig(JSONObject json, Connection con) throws SQLException
  {
    try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(ARC_CONFIG_SQL))
    {
      if( rs.next() )
      {
        json.put("arc_rest", rs.getString(1));
      }
    }
  }

  /**
   * Get argument value or default one referring boolean parameter.
   *
   * @param args arguments
   * @param key key
   * @param defaultValue default value
   * @return result as {@link ParseUtils#toBoolean(String)}
   */
  private static boolean getBooleanParam(Map<String, String> args, String key, boolean defaultValue)
  {
    String value = args.get(key);
    if (value == null)
    {
      return defaultValue;
    }
    return ParseUtils.toBoolean(value);
  }

  private static int getIntParam(Map<String, String> map, String paramName, int defaultValue)
  {
    String rs = map.get(paramName);
    if (rs == null)
    {
      return defaultValue;
    }
    Integer iret = null;
    for( int i = 0 ; i < rs.length() ; i++)
    {
      char c = rs.charAt(i);
      if( c >= '0' && c <= '9' )
      {
        iret = (iret == null ? 0 : iret*10) + (c - '0');
      }
    }
    return iret != null && iret > 0 ? iret :defaultValue;
  }
}
