package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.show.ColumnTypes;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ConnectionFactory;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.annotation.Revision;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Query execution handler, supports result extraction.
 * <p>Executes the query against a newly opened connection rather than the cached one.
 */
public class SqlQueryHandler
{

  /**
   * Driver
   */
  private final BaseDriver driver;

  /**
   * Caller
   */
  private final Caller caller;

  /**
   * SQL to get table list
   */
  private final static String TABLE_LIST_SQL =
          "SELECT t.TABLE_SCHEM,t.TABLE_NAME" +
            " FROM INFORMATION_SCHEMA.SYSTEM_TABLES t" +
            " WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t.TABLE_NAME <> '_CONFIGURATION'" +
            " ORDER BY 1,2";

  /**
   * SQL to retrieve the 'RESTEvent.entity' for a given SQL.
   */
  final static String REST_EVENT_ENTITY_SQL =
          "SELECT TOP 1 ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE SQL = ?";

  /**
   * SQL to check existence of 'RESTEvent.entity' field
   */
  private final static String ENTITY_COLUMN_CHECK_SQL =
          "SELECT t.COLUMN_NAME" +
              " FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS t" +
              " WHERE t.TABLE_SCHEM = 'INFORMATION_SCHEMA' AND t.TABLE_NAME = 'SYSTEM_REST_EVENTS' AND t.COLUMN_NAME='ENTITY'";

  /**
   * Construct this {@link SqlQueryHandler}.
   *
   * @param driver driver
   * @param caller caller
   */
  SqlQueryHandler(BaseDriver driver, Caller caller)
  {
    this.driver = driver;
    this.caller = caller;
  }

  /**
   * Execute specified query and returns business related data.
   *
   * @param args arguments
   * @return response builder
   */
  public ResponseBuilder runQuery(Map<String, String> args)
  {
    String url = args.get("dv");
    int top = getIntParam(args, "top", 100);
    String sql = args.get("sql");
    Connection con = null;
    if (StringUtils.isEmpty(sql))
    {
      sql = driver.getUITestConnectQuery();
      if (StringUtils.isEmpty(sql)) sql = TABLE_LIST_SQL;
    }

    JSONObject json = new JSONObject();
    json.put("connection", url);
    json.put("sql", sql);

    try
    {
      con = ConnectionFactory.openConnection(driver, url, args, false);
    }
    catch( Exception ex )
    {
      json.put("error", ex.getMessage());
    }

    if( con != null )
    {
      try
      {
        executeAndFillResult(con, sql, top,  json);

        if(hasEntityColumn(con))
        {
          addRestEventEntity(con, sql, json);
        }
      }
      catch( Exception ex )
      {
        json.put("error", ex.getMessage());
      }
      finally
      {
        ConnectionFactory.closeConnection(con);
      }
    }

    return new ResponseBuilder().status(200).mimeType(MIME.JSON).jsonEntity(json);
  }

  /**
   * Execute query and add business results to provided {@link JSONObject}.
   *
   * @param con database connection
   * @param sql sql to execute
   * @param top max rows limit
   * @param json response object
   * @throws SQLException an occured SQL exception
   */
  @Revision(date = "2021-05-01", author = "developer", issue = "89:portal-sql-injection")
  private void executeAndFillResult(Connection con, String sql, Integer top,  JSONObject json) throws SQLException
  {
    JSONArray rows = new JSONArray();
    json.put("rows", rows);

    String statementText = top >= 0 ? sql : "SELECT * FROM NULL";
    try (Statement s = con.createStatement())
    {
      if( s.execute(statementText) )
      {
        int rowLeft = top;
        try (ResultSet rs = s.getResultSet())
        {
          JSONArray names = new JSONArray();
          JSONArray types = new JSONArray();
          json.put("names", names);
          json.put("types", types);

          int numCol = rs.getMetaData().getColumnCount();
          for( int i = 1; i <= numCol; i++ )
          {
            names.put(rs.getMetaData().getColumnLabel( i ));
            types.put(ColumnTypes.getTypeName(rs.getMetaData(), i));
          }

          while( rs.next() && rowLeft-- > 0 )
          {
            JSONArray row = new JSONArray();
            rows.put(row);
            for( int i = 1; i <= numCol; i++ )
            {
              row.put( rs.getString(i) );
            }
          }
        }
      }
      else
      {
        int count = s.getUpdateCount();
        json.put("information", String.format( "Statement executed successfully. The number of affected rows was %d." , count) );
      }
    }
  }

  /**
   * Add REST event (GET) entity element if it set.
   * @param con connection
   * @param sql sql text
   * @param json with current response data.
   *
   * @throws SQLException error
   */
  private void addRestEventEntity(Connection con, String sql, JSONObject json) throws SQLException
  {
    //lookup entity
    try (PreparedStatement ps = con.prepareStatement(REST_EVENT_ENTITY_SQL); )
    {
      ps.setString(1, sql);
      try (ResultSet rs = ps.executeQuery())
      {
        if(rs.next())
        {
          json.put("entityResponse", rs.getString("ENTITY"));
          json.put("responseType", rs.getString("MIME"));
        }
      }
    }
  }

  /**
   * Check whether the REST events table has the 'ENTITY' column; any SQL error counts as absent.
   */
  private boolean hasEntityColumn(Connection con)
  {
    try (PreparedStatement ps = con.prepareStatement(ENTITY_COLUMN_CHECK_SQL); )
    {
      try (ResultSet rs = ps.executeQuery())
      {
        return rs.next();
      }
    }
    catch (SQLException ignore)
    {
    }
    return false;
  }

  /**
   * Get param value
   * @param map arguments
   * @param paramName param name
   * @param defaultValue default value
   * @return param
   */
  private int getIntParam(Map<String, String> map, String paramName, int defaultValue)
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
