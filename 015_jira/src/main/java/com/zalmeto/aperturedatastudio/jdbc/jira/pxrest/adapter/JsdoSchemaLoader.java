/*
 * Builds the catalog's packages and tables from a JSON service description. Each entry in
 * "services" that has resources and an address becomes a package, named after the service or the
 * default schema. Each resource with nested schema properties becomes a JsonTable whose path joins
 * the service address, the resource path and a JSON path. Column types are resolved from ablType
 * first, then from JSON type and format, then default to VarChar, and each type gets a fixed
 * precision and display size. Finally, empty non-default packages are dropped, the default package
 * is ensured, and the list replaces the catalog's packages.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ComplexNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldTransform;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataPackage;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr.FilterChain;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ScannerConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.util.ConversionUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

public class JsdoSchemaLoader {
	
	/**
	 * Receives the base URI, the database version and the final package list from initialize.
	 */
	private MetaDatabase catalog;

	public JsdoSchemaLoader(MetaDatabase catalog) {
		this.catalog = catalog;
	}
	
	/**
	 * Returns false, leaving the catalog untouched, only when root has no "services" array;
	 * otherwise it returns true even if no table was built.
	 */
	public boolean initialize(Request request, ScannerConfig config, URI uri, JsonNode root) {
		LogBuilder logBuilder = request.logBuilder;
		JsonNode services = StringUtils.getNode(root, "services");
		if (services == null || !services.isArray()) {
			return false;
		}
		// The base URI is the parent folder of the document, so a path such as
		// /app/rest/catalog.json gives /app/.
		catalog.setBaseURI(uri.resolve("..").toString());
		ArrayList<MetadataPackage> packages = new ArrayList<>();
		String version = StringUtils.getText(root, "version");
		catalog.setDatabaseVersion(version);
		if (logBuilder.isFineLoggable()) {
			logBuilder.startLogMessage();
			if (version != null) {
				logBuilder.addLogPair("version", version);
			}
			logBuilder.log(Level.FINE, "JsdoLoader.initialize");
		}
		String defaultSchemaName = catalog.getDefaultSchema();
		
		for (int serviceIndex = 0; serviceIndex < services.size(); serviceIndex++) {
			JsonNode serviceNode = services.get(serviceIndex);
			if (serviceNode == null || !serviceNode.isObject()) {
				continue;
			}
			ObjectNode service = (ObjectNode) serviceNode;
			JsonNode serviceResources = service.get("resources");
			if (serviceResources == null || !serviceResources.isArray() || serviceResources.size() == 0) {
				continue;
			}
			ArrayNode resources = (ArrayNode) serviceResources;
			String serviceName = StringUtils.getText(service, "name");
			String servicePath = StringUtils.trimChar(StringUtils.getText(service, "address"), '/');
			// A service without an address is skipped entirely, even if it has resources.
			if (servicePath == null) {
				continue;
			}
			// Services without a name go into the default schema, so several services can share
			// one package name.
			MetaPackage pkg = catalog.getOrCreatePackage(packages, serviceName == null ? defaultSchemaName : serviceName, true);
			if (logBuilder.isFineLoggable()) {
				logBuilder.startLogMessage();
				logBuilder.addLogPair("package", pkg.getName());
				logBuilder.addLogPair("name", serviceName);
				logBuilder.addLogPair("path", servicePath);
				logBuilder.log(Level.FINE, "JsdoLoader.schema");
			}
			for (int resourceIndex = 0; resourceIndex < resources.size(); resourceIndex++) {
				JsonNode resource = resources.get(resourceIndex);
				String tableName = StringUtils.getText(resource, "name");
				String resourceUriPath = StringUtils.trimChar(StringUtils.getText(resource, "path"), '/');
				JsonNode schema = StringUtils.getNode(resource, "schema/properties");
				if (schema == null) {
					continue;
				}
				Iterator<Entry<String, JsonNode>> schemaProperties = schema.fields();
				// Only the first property under schema/properties is used; its key becomes the
				// parent part of the JSON path.
				Entry<String, JsonNode> schemaEntry = schemaProperties.hasNext() ? schemaProperties.next() : null;
				if (schemaEntry == null) {
					continue;
				}
				String parentPath = schemaEntry.getKey();
				JsonNode parentNode = schemaEntry.getValue();
				JsonNode schemaDetails = parentNode == null ? null : parentNode.get("properties");
				if (schemaDetails == null) {
					continue;
				}
				Iterator<Entry<String, JsonNode>> resourceFields = schemaDetails.fields();
				// Again only the first nested property is read; its key is the inner JSON path
				// segment and its value defines the rows.
				Entry<String, JsonNode> resourceFieldEntry = resourceFields.hasNext() ? resourceFields.next() : null;
				if (resourceFieldEntry == null) {
					continue;
				}
				String jsonPath = resourceFieldEntry.getKey();
				JsonNode resourceDefinition = resourceFieldEntry.getValue();
				if (tableName == null || resourceUriPath == null || resourceDefinition == null || !resourceDefinition.isObject()) {
					continue;
				}
				// Maps each key field name to its index in the primaryKey array, so ["id","line"]
				// gives id→0 and line→1; the index later becomes the column position.
				Map<String,Integer> primaryKey = new HashMap<>();
				JsonNode pkFields = resourceDefinition.get("primaryKey");
				if (pkFields != null && pkFields.isArray()) {
					for (int fieldIndex = 0; fieldIndex < pkFields.size(); fieldIndex++) {
						JsonNode fieldNode = pkFields.get(fieldIndex);
						primaryKey.put(fieldNode.asText(), fieldIndex);
					}
				}
				JsonNode fields = StringUtils.getNode(resourceDefinition, "items/properties");
				if (fields == null || !fields.isObject() || fields.size() == 0) {
					continue;
				}
				JsonTable table = new JsonTable(pkg);
				table.setName(tableName);
				// The path is the URI part and the JSON path separated by a space. For example,
				// service "api", resource "Customer", parent "dsCustomer" and key "ttCustomer"
				// give "api/Customer dsCustomer/ttCustomer".
				table.setPaths(new FilterChain[] { new FilterChain(null, servicePath + '/' + resourceUriPath + ' ' + parentPath + '/' + jsonPath, false) });
				if (logBuilder.isFineLoggable()) {
					logBuilder.startLogMessage();
					logBuilder.addLogPair("name", tableName);
					logBuilder.addLogPair("uripath", servicePath + '/' + resourceUriPath);
					logBuilder.addLogPair("jsonPath", parentPath + '/' + jsonPath);
					logBuilder.log(Level.FINE, "JsdoLoader.table");
				}
				// Left raw because it holds both MetaList columns and RestField columns.
				List columns = new ArrayList<>();
				Iterator<Entry<String, JsonNode>> fieldIt = fields.fields();
				while (fieldIt.hasNext()) {
					Entry<String, JsonNode> fieldEntry = fieldIt.next();
					String jsonType = StringUtils.getText(fieldEntry.getValue(), "type");
					String jsonTitle = StringUtils.getText(fieldEntry.getValue(), "title");
					String jsonFormat = StringUtils.getText(fieldEntry.getValue(), "format");
					String defaultValue = StringUtils.getText(fieldEntry.getValue(), "default");
					String semanticType = StringUtils.getText(fieldEntry.getValue(), "semanticType");
					// A field is nullable unless "required" parses as true; key fields are forced
					// non-null further down.
					boolean nullable = ! ConversionUtils.parseBoolean(StringUtils.getText(fieldEntry.getValue(), "required"));
					String ablType = StringUtils.getText(fieldEntry.getValue(), "ablType");
					Long jsonScale = StringUtils.getLong(fieldEntry.getValue(), "scale");
					// Missing or negative scale, width and maxItems all become 0.
					int precision = (jsonScale == null || jsonScale < 0) ? 0: jsonScale.intValue();
					Long fieldSize = StringUtils.getLong(fieldEntry.getValue(), "width");
					int displaySize = (fieldSize == null || fieldSize < 0) ? 0: fieldSize.intValue();
					Long jsonMaxItems = StringUtils.getLong(fieldEntry.getValue(), "maxItems");
					int maxItems = (jsonMaxItems == null || jsonMaxItems < 0) ? 0: jsonMaxItems.intValue();

					// ablType wins over the JSON type. For example, ablType "INTEGER" with type
					// "array" maps to "Integer[]" and becomes a list column.
					String sqlTypeName = mapAblType(ablType, jsonType);
					if (sqlTypeName == null) {
						sqlTypeName = mapJsonType(jsonType, jsonFormat);
					}
					if (sqlTypeName == null) {
						sqlTypeName = "VarChar";
					}
					// Currency forces Decimal with precision 2 and width 18; the Decimal case
					// below keeps both, because 2 is not greater than 18.
					if ("Currency".equals(semanticType)) {
						sqlTypeName = "Decimal";
						precision = 2;
						displaySize = 18;
					}
					// The "[]" suffix comes only from the EXTENT branch of mapAblType; it is
					// stripped so the switch sees the element type.
					boolean isList = sqlTypeName.endsWith("[]");
					if (isList) {
						sqlTypeName = sqlTypeName.substring(0, sqlTypeName.length() - 2);
					}
					// fixed precision and size per SQL type
					switch (sqlTypeName) {
						case "BigInt":
						case "Double":
						case "Float":
						case "Integer":
						case "Boolean":
						case "JSON":
							precision = 0;
							displaySize = 0;
							break;
						case "Timestamp":
							// Three fractional digits give a display size of 23.
							precision = 3;
							displaySize = precision == 0 ? 19 : precision + 20;
							break;
						case "TimestampWithTimezone":
							// Three fractional digits plus the zone give a display size of 29.
							precision = 3;
							displaySize = precision == 0 ? 25 : precision + 26;
							break;
						case "Date":
							precision = 0;
							displaySize = 10;
							break;
						case "VarChar":
							precision = 0;
							displaySize = 32767;
							break;
						case "LongVarChar":
						case "VarBinary":
						case "LongVarBinary":
							precision = 0;
							displaySize = 0x00FFFFFF;
							break;
						case "GUID":
							precision = 0;
							displaySize = 16;
							break;
						case "Decimal":
							// Decimal keeps the field width (18 if none was given) and drops a
							// scale wider than it. For example, width 10 with scale 12 gives
							// precision 0.
							displaySize = displaySize == 0 ? 18 : displaySize;
							precision = precision > displaySize ? 0: precision;
							break;
					}
					String columnName = fieldEntry.getKey();
					ComplexNode parent = table;
					// For a list, the MetaList is the table column, and the typed element becomes
					// its single unnamed child.
					if (isList) {
						MetaList column = new MetaList(table, ColumnType.LIST, maxItems);
						column.setName(columnName);
						// Flattening needs both a positive maxItems and a schema format other than 0 (normalize all).
						if (maxItems > 0 && config.schemaFormat != 0) {
							column.setTransform(FieldTransform.FLATTEN, maxItems);
						}
						parent = column;
						columns.add(column);
						columnName = "";
					}
					RestField column = new RestField(parent, columnName, sqlTypeName, displaySize, precision, null, null);
					// The key lookup uses the original field name, because columnName may already
					// have been blanked for a list.
					Integer keyPosition = primaryKey.get(fieldEntry.getKey());
					if (keyPosition != null) {
						column.setPosition(keyPosition.intValue());
						nullable = false;
					}
					column.setNullable(nullable);
					if (! StringUtils.isBlank(defaultValue)) {
						column.setDefaultValue(defaultValue);
					}
					if (! StringUtils.isBlank(jsonTitle) && !jsonTitle.equals(fieldEntry.getKey())) {
						column.setDescription(jsonTitle);
					}
					if (isList) {
						parent.addChild(column);
					}
					else {
						columns.add(column);
					}
				}
				if (columns.size() > 0) {
					table.setFields(columns);
					pkg.addTable(table);
				}
			}
		}
		// remove empty packages
		Iterator<MetadataPackage> it = packages.iterator();
		while (it.hasNext()) {
			MetadataPackage pkg = it.next();
			// An empty default package is kept here and is also ensured just below.
			if (pkg.getTableCount() == 0 && ! pkg.getName().equals(defaultSchemaName)) {
				it.remove();
			}
		}
		// but add back the default package, creating it if it was not found
		catalog.getOrCreatePackage(packages, defaultSchemaName, true);

		catalog.setPackages(packages);
		return true;
	}
	
	/* package */ String mapAblType(String ablType, String jsonType) {
		// A single-word ABL type reported with JSON type "array" gets " EXTENT" appended, so the
		// default branch maps the element type and appends "[]" (for example, DECIMAL becomes
		// "Decimal[]"). Unknown names return null, so the caller falls back to the JSON type.
		if (ablType == null) {
			return null;
		}
		if (ablType.indexOf(' ') == -1 && "array".equals(jsonType)) {
			ablType += " EXTENT";
		}
		switch(ablType) {
			case "BLOB":
			case "MEMPTR":
				return "LongVarBinary";
			case "CHARACTER":
				return "VarChar";
			case "CLOB":
			case "LONGCHAR":
				return "LongVarChar";
			case "DATETIME":
				return "Timestamp";
			case "DATETIME-TZ":
				return "TimestampWithTimezone";
			case "DATE":
				return "Date";
			case "DECIMAL":
				return "Decimal";
			case "INT64":
			case "HANDLE":
			case "COM-HANDLE":
				return "BigInt";
			case "INTEGER":
				return "Integer";
			case "LOGICAL":
				return "Boolean";
			case "ROWID":
				return "LongVarBinary";
			case "DATASET":
			case "TEMP-TABLE":
				return "JSON";
			default:
				// arrays are a special case
				if (ablType.endsWith(" EXTENT")) {
					// The text before the first space is mapped recursively with a null JSON type,
					// so " EXTENT" is not appended again. "CHARACTER EXTENT" gives "VarChar[]"; an
					// extent of an unknown type returns null.
					ablType = StringUtils.substringBefore(ablType, 0, ' ');
					ablType = mapAblType(ablType, null);
					if (ablType != null) {
						return ablType + "[]";
					}
				}
				return null;
		}
	}

	/* package */ static String mapJsonType(String jsonType, String format) {
		// Returns null for a null or unknown JSON type. Unknown string formats give VarChar,
		// integer with format int64 gives BigInt, number with format float gives Float, and array
		// maps to JSON rather than to a list.
		if (jsonType == null) {
			return null;
		}
		switch(jsonType) {
			case "boolean":
				return "Boolean";
			case "string":
				if (format == null || "password".equals(format)) {
					return "VarChar";
				}
				if ("base64".equals(format) || "binary".equals(format)) {
					return "VarBinary";
				}
				if ("uri".equals(format) || "url".equals(format)) {
					return "VarChar";
				}
				if ("email".equals(format)) {
					return "VarChar";
				}
				if ("hostname".equals(format) || "ipv4".equals(format) || "ipv6".equals(format)) {
					return "VarChar";
				}
				if ("date-time".equals(format)) {
					return "Timestamp";
				}
				if ("date".equals(format)) {
					return "Date";
				}
				if ("uuid".equals(format) || "guid".equals(format)) {
					return "GUID";
				}
				return "VarChar"; // plain string, the default
			case "integer":
				return "int64".equals(format) ? "BigInt" : "Integer";
			case "number":
				return "float".equals(format) ? "Float" : "Double";
			case "array":
				return "JSON";
			default:
				return null;
		}
	}

}
