package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.MetaCatalog;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.PageFetcher;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.PropertyMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.io.SyntaxType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Table;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.TableKind;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.PagedQuery;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.PagedReader;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.ZephyrFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.ZephyrTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.result.ResultMetadata;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.types.NativeType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.storageapi.StorageApiOpener;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.storageapi.StorageApiResultSet;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Base64;
import java.util.List;

/**
 * A pass-through statement run as a query job over REST: the job is inserted and awaited, and the
 * schema of its query results describes its columns. Its rows come through the Storage Read API
 * where that applies, else page by page from the job's query results.
 */
public class GoogleBigQueryJob {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final GoogleBigQuerySession session;
	private final JsonNode job;
	private final JsonNode results;
	private final String[] columnNames;
	private final NativeType[] columnTypes;

	private GoogleBigQueryJob(GoogleBigQuerySession session, JsonNode job, JsonNode results) {
		this.session = session;
		this.job = job;
		this.results = results;
		JsonNode fields = results.path("schema").path("fields");
		columnNames = new String[fields.size()];
		columnTypes = new NativeType[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			columnNames[i] = fields.get(i).path("name").asText();
			columnTypes[i] = nativeType(fields.get(i));
		}
	}

	/**
	 * Runs the statement with the values of its parameters, named when the statement names them.
	 */
	public static GoogleBigQueryJob run(GoogleBigQuerySession session, GoogleBigQueryStatement statement, List<Object> parameters) {
		String project = session.getOptions().getString("Project");
		String dataset = session.getOptions().getString("Dataset");
		ObjectNode body = MAPPER.createObjectNode();
		ObjectNode query = body.putObject("configuration").putObject("query");
		query.put("query", statement.sql());
		query.put("useLegacySql", statement.syntax() == SyntaxType.GoogleBigQueryLegacy);
		if (!dataset.isEmpty()) {
			query.putObject("defaultDataset").put("projectId", project).put("datasetId", dataset);
		}
		if (!parameters.isEmpty()) {
			List<String> names = statement.getParameters();
			boolean named = !names.isEmpty() && names.get(0) != null;
			query.put("parameterMode", named ? "NAMED" : "POSITIONAL");
			ArrayNode list = query.putArray("queryParameters");
			for (int i = 0; i < parameters.size(); i++) {
				Object value = parameters.get(i);
				ObjectNode parameter = list.addObject();
				if (named) {
					parameter.put("name", names.get(i));
				}
				parameter.putObject("parameterType").put("type", parameterType(value));
				ObjectNode parameterValue = parameter.putObject("parameterValue");
				if (value != null) {
					parameterValue.put("value", value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value.toString());
				}
			}
		}
		String jobs = "projects/" + project + "/jobs";
		HttpPost insert = new HttpPost(url(session, jobs));
		insert.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		JsonNode job = request(session, insert);
		String jobId = job.path("jobReference").path("jobId").asText();
		while (!"DONE".equals(job.path("status").path("state").asText())) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw ErrorFactory.newException(9936, "Interrupted while waiting for job " + jobId);
			}
			job = request(session, new HttpGet(url(session, jobs + '/' + jobId)));
		}
		JsonNode error = job.path("status").path("errorResult");
		if (!error.isMissingNode()) {
			String reason = error.path("reason").asText();
			throw session.getError().createException("notFound".equals(reason) ? "42S02" : "invalidQuery".equals(reason) ? "42000" : "HY000",
					error.path("message").asText());
		}
		return new GoogleBigQueryJob(session, job,
				request(session, new HttpGet(url(session, "projects/" + project + "/queries/" + jobId + "?maxResults=0"))));
	}

	/**
	 * @return whether the job gives rows, that is its results have a schema
	 */
	public boolean hasResultSet() {
		return results.has("schema");
	}

	/**
	 * @return the rows a DML statement changed, 0 for other statements
	 */
	public int getUpdateCount() {
		return results.path("numDmlAffectedRows").asInt(0);
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public NativeType[] getColumnTypes() {
		return columnTypes;
	}

	/**
	 * Opens the rows: the job's destination table through the Storage Read API where it applies
	 * and gives a result, else the query results over REST, following their page tokens.
	 */
	public ResultSetBase openRows() {
		if (session.isStorageApiApplicable() && job.path("configuration").path("query").has("destinationTable")) {
			StorageApiResultSet rs = new StorageApiOpener(session).openResultSet(job);
			if (rs != null) {
				rs.setResultMetadata(new ResultMetadata(columnNames, columnTypes));
				return rs;
			}
		}
		PropertyMap props = new PropertyMap();
		props.put("r*path1", "projects/" + job.path("jobReference").path("projectId").asText() + "/queries/"
				+ job.path("jobReference").path("jobId").asText() + " rows");
		props.put("r*pagerows", "maxResults");
		props.put("r*nextpage", "pageToken");
		for (int i = 0; i < columnNames.length; i++) {
			props.put("r." + columnNames[i], "f/" + i + "/v;type=" + restType(columnTypes[i].getJdbcType()));
		}
		ZephyrTableMeta meta = new ZephyrTableMeta(new MetaCatalog("bigquery", new ZephyrFactory(props, null, true)), props, "r");
		Table table = new Table("r", TableKind.NATIVE, meta);
		ColumnMeta[] columns = new ColumnMeta[columnNames.length];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new ColumnMeta(columnNames[i], (ColumnInfo) meta.getFields().get(i));
			table.addColumn(columns[i]);
		}
		QueryRequest request = new QueryRequest(table, columns, null, null, false);
		PagedReader reader = new PagedReader(session, request, new PagedQuery(request, session, session.getError()));
		return new ResultSetBase(session) {
			@Override
			public boolean read() {
				return reader.read();
			}

			@Override
			public Object getData(int columnIndex) {
				return reader.getData(columnIndex);
			}

			@Override
			public void close() {
				_closed = true;
				reader.close();
			}
		};
	}

	private static String url(GoogleBigQuerySession session, String path) {
		return session.getRequestContext().getBasePath() + path;
	}

	private static JsonNode request(GoogleBigQuerySession session, HttpUriRequest request) {
		return PageFetcher.execute(session, request, (content, response) -> content.getJson());
	}

	/**
	 * The type of a result column by its schema field. A REPEATED field (native type 10) and a
	 * RECORD (11) are read as JSON text, a DATETIME (6) as text and the others by their values.
	 */
	private static NativeType nativeType(JsonNode field) {
		String type = field.path("type").asText();
		if ("REPEATED".equals(field.path("mode").asText())) {
			return new NativeType(type, 10, Types.VARCHAR, 0, 0);
		}
		switch (type) {
			case "RECORD":
			case "STRUCT":
				return new NativeType(type, 11, Types.VARCHAR, 0, 0);
			case "INTEGER":
			case "INT64":
				return new NativeType(type, 2, Types.BIGINT, 19, 0);
			case "FLOAT":
			case "FLOAT64":
				return new NativeType(type, 3, Types.DOUBLE, 15, 0);
			case "NUMERIC":
				return new NativeType(type, 4, Types.NUMERIC, 38, 9);
			case "BIGNUMERIC":
				return new NativeType(type, 5, Types.NUMERIC, 76, 38);
			case "DATETIME":
				return new NativeType(type, 6, Types.TIMESTAMP, 0, 0);
			case "TIMESTAMP":
				return new NativeType(type, 7, Types.TIMESTAMP, 0, 0);
			case "DATE":
				return new NativeType(type, 8, Types.DATE, 0, 0);
			case "TIME":
				return new NativeType(type, 9, Types.TIME, 0, 0);
			case "BOOLEAN":
			case "BOOL":
				return new NativeType(type, 12, Types.BOOLEAN, 0, 0);
			case "BYTES":
				return new NativeType(type, 13, Types.VARBINARY, 0, 0);
			default:
				return new NativeType(type, 1, Types.VARCHAR, 0, 0);
		}
	}

	/**
	 * The column type a REST page is read with; timestamps, which pages give as seconds in
	 * floating point, and bytes, given in base64, stay text.
	 */
	private static String restType(int jdbcType) {
		switch (jdbcType) {
			case Types.BIGINT:
				return "BIGINT";
			case Types.DOUBLE:
				return "DOUBLE";
			case Types.NUMERIC:
				return "DECIMAL";
			case Types.BOOLEAN:
				return "BOOLEAN";
			case Types.DATE:
				return "DATE";
			case Types.TIME:
				return "TIME";
			default:
				return "VARCHAR";
		}
	}

	private static String parameterType(Object value) {
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return "INT64";
		}
		if (value instanceof Double || value instanceof Float) {
			return "FLOAT64";
		}
		if (value instanceof BigDecimal) {
			return "NUMERIC";
		}
		if (value instanceof Boolean) {
			return "BOOL";
		}
		if (value instanceof java.sql.Date) {
			return "DATE";
		}
		if (value instanceof java.sql.Time) {
			return "TIME";
		}
		if (value instanceof java.sql.Timestamp) {
			return "TIMESTAMP";
		}
		return value instanceof byte[] ? "BYTES" : "STRING";
	}
}
