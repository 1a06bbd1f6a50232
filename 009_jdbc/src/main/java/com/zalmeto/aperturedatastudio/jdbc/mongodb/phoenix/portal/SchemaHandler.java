package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.portal;

import com.ddtek.portal.api.LoggerAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DriverNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config.DebugRecordHandler;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ConnectionUtils;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Retrieves the schema as well as sample content from a data source.
 */
public class SchemaHandler implements SchemaHandlerAPI {
	private final LoggerAPI restLogger;

	private final String driverName;
	private final BaseDriver driver;

	/**
	 * Constructor responsible for setting logger and driver name
	 * @param driver DataDirect driver Class instance
	 */
	public SchemaHandler(final BaseDriver driver) {
		this.driver = driver;

		// The driver name without its "Driver" suffix; its upper-cased form is the fallback schema
		// when the request gives none.
		driverName = DriverNames.getSimpleNameWithoutSuffix(driver.toString(), "Driver");
		final Logger logger = Logger.getLogger("datadirect.cloud.adapter." + driver.getClass().getSimpleName());
		restLogger = new LogBuilder(logger);
	}

	/**
	 * Retrieves the schema and returns it to the client.
	 * 
	 * @param parameterMap HashMap<String, String> of incoming params Strings
	 * @param baseUrl Base URL String of datasource to connect to
	 * @param requestType Type of Request String. ('SAMPLE' | 'ENTITYDETAILS' | 'ENTITYRELATIONS')
	 * @return JSON string representing result
	 * @throws IOException
	 */
	@Override
	public String getJSONResponse(final Map<String, String> parameterMap,
			final String baseUrl, final String requestType) throws IOException {

		/*
		 * All the requests will contain the dv, schema and name parameter
		 */
		final String debugFlags = parameterMap.get("dv");
		String schemaName = parameterMap.get("schema");
		final String entityNames = parameterMap.get("entityNames");
		Connection connection=null;
		//If schema is not given, set schema as driver name

		if (StringUtils.isNullOrEmpty(schemaName)) {
			schemaName = driverName.toUpperCase();
		}

		final JSONObject jsonResponse = new JSONObject();
		
		try {
			//Append the debug record parameters
			final String connectionString = DebugRecordHandler.appendDebugRecordParams(driver, baseUrl, debugFlags);

			// RecordRESTEvents=true is appended after the debug record parameters, so it is always
			// the last option in the connection string.
			connection = ConnectionUtils.open(driver, connectionString + ";RecordRESTEvents=true", parameterMap, true);
			// The isolation level is only changed when the subprotocol prefix is not "datadirect".
			if (!"datadirect".equalsIgnoreCase(BaseDataSource.getSubProtocolPrefix())) {
				connection.setTransactionIsolation(2112);
			}
		} catch (final Exception e) {
			// A connection failure is returned as the "error" key of the JSON response rather than
			// thrown, and no request type is then processed.
			jsonResponse.put("error", e.getMessage());
		}
		if (null != connection) {
			try {
				// An unknown request type leaves the response empty. A null request type makes
				// this String switch throw NullPointerException, which the catch below reports as
				// the error.
				switch (requestType) {
					case "SAMPLE":
						// Get Sample
						ConnectionConfigs.addConfiguration(connection, jsonResponse, "restContent");
						// Get entities and fields here after.
						addEntities(connection, jsonResponse, "entityList", schemaName);
						break;
					case "ENTITYDETAILS":
						// Get Entity details
						addEntityDetails(connection, jsonResponse, "details", schemaName, entityNames);
						break;
					case "ENTITYRELATIONS":
						// Get Entities all entities with info if a entity has any relation.
						addEntitiesWithRelations(connection, jsonResponse, "entityList", schemaName);
						break;
					default:
						break;
				}
			} catch (final Exception e) {
				jsonResponse.put("error", e.getMessage());
				// startLogMessage, addLogPair and log build one message on the shared logger, so
				// the calls are kept together under its lock.
				synchronized (restLogger) {
					restLogger.startLogMessage()
							.addLogPair("status", "fail")
							.addException(e, true)
							.log(Level.SEVERE, getClass().getName());
				}
			}
			finally {
				// The connection is closed on every path once it has been opened, including after
				// a failed request.
				ConnectionUtils.close(connection);
			}
		}
		return jsonResponse.toString();
	}

	@Override
	public void addEntities(final Connection connection, final JSONObject jsonConfig, final String listTag,
			final String schemaName) throws JSONException, SQLException {
		ConnectionConfigs.addEntities(connection, jsonConfig, listTag, schemaName);
	}

	@Override
	public void addEntitiesWithRelations(final Connection connection, final JSONObject jsonConfig, final String listTag,
			final String schemaName) throws SQLException {
		ConnectionConfigs.addTableRelations(connection, jsonConfig, listTag, schemaName);
	}

	@Override
	public void addEntityDetails(final Connection connection, final JSONObject jsonConfig, final String listTag,
			final String schemaName, final String entityName) throws JSONException, SQLException {

		// Whitespace is stripped from entityName, which must not be null. Only tables whose name
		// equals one of its comma-separated names are kept, so several names can be passed
		// together: "A, B" becomes "A,B" and matches tables A and B.
		final String names = entityName.replaceAll("\\s", "");
		final List<String> requestedNames = Arrays.asList(names.split(","));
		try (PreparedStatement columnsRs = connection.prepareStatement(ENTITY_COLUMNS_QUERY)) {
			columnsRs.setString(1, schemaName);
			columnsRs.setString(2, names);
			try (ResultSet rs = columnsRs.executeQuery()) {
				JSONArray columnJsonArray = new JSONArray();
				// The array is attached before any rows are read, so a query that matches nothing
				// still yields an empty list under listTag.
				jsonConfig.put(listTag, columnJsonArray);
				while (rs.next()) {
					if (!requestedNames.contains(rs.getString("TABLE_NAME"))) {
						continue;
					}
					ResultSetMetaData metaData = rs.getMetaData();
					int columnCount = metaData.getColumnCount();

					JSONObject jsonColumnObject = new JSONObject();
					columnJsonArray.put(jsonColumnObject);

					for (int i = 1; i <= columnCount; i++) {
						String columnName = metaData.getColumnLabel(i);
						if (columnName.equals("PK_COLUMN_NAME") || columnName.equals("UIMETA")){
							putColumn(rs, columnName, jsonColumnObject);
						}else{
							jsonColumnObject.put(columnName, rs.getString(columnName));
						}
					}
				}

			}
		}
	}
	/**
	 * The LEFT JOIN leaves PK_COLUMN_NAME null for columns that have no SYSTEM_INDEXINFO entry.
	 */
	static final String ENTITY_COLUMNS_QUERY = "SELECT TABLE_NAME," +
			"COLUMN_NAME," +
			"TYPE_NAME AS DATA_TYPE," +
			"COLUMN_SIZE AS SIZE," +
			"DECIMAL_DIGITS AS SCALE," +
			"SYSTEM_INDEXINFO.COLUMN_NAME AS PK_COLUMN_NAME," +
			"UIMETA " +
			"FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS_INTERNAL " +
			"LEFT JOIN INFORMATION_SCHEMA.SYSTEM_INDEXINFO " +
			"ON (SYSTEM_COLUMNS_INTERNAL.TABLE_NAME = SYSTEM_INDEXINFO.TABLE_NAME " +
			"AND SYSTEM_COLUMNS_INTERNAL.COLUMN_NAME = SYSTEM_INDEXINFO.COLUMN_NAME) " +
			"WHERE TABLE_SCHEM = ? AND POSITION(TABLE_NAME IN ?) > 0 ORDER BY PK_COLUMN_NAME DESC";

	/**
	 * PK_COLUMN_NAME also sets isPrimarykey, which is true only when the value is non-null. UIMETA
	 * must hold JSON object text. Its keys are copied into the column object and overwrite any
	 * keys with the same name.
	 */
	static void putColumn(ResultSet rs, String columnName, JSONObject jsonColumnObject) throws JSONException, SQLException {
		if (columnName.equals("PK_COLUMN_NAME")) {
			jsonColumnObject.put(columnName, rs.getString(columnName));
			jsonColumnObject.put("isPrimarykey", rs.getString(columnName) != null);
		} else {
			JSONObject jsonUIMetaObject = new JSONObject(rs.getString(columnName));
			for (String uiMetaKey : jsonUIMetaObject.keySet()) {
				jsonColumnObject.put(uiMetaKey, jsonUIMetaObject.get(uiMetaKey));
			}
		}
	}
}
