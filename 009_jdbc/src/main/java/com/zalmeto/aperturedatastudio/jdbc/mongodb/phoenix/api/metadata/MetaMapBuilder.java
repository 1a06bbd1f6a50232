/*
 * Builds a MetaMap of schemas, tables, columns and child relationships from a database's native
 * metadata store. Callers set the native metadata, the database and the connection options, then
 * call build. For each package that is shown, build picks a unique schema name and assigns names
 * to the build nodes. It then turns the node tree into TableMeta objects and renumbers
 * list-position columns. The per-schema work state (reservedNames, metaObjectNodes,
 * pendingNodeLists, objectFieldNames) is rebuilt or cleared for each package, and relationships
 * are derived across all schemas at the end. Protected hook methods let subclasses hide packages,
 * objects or fields, adjust names and add native schemas or reports.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.parser.ReservedWords;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default mapping rules; subclasses override the hook methods, and the class serves as the
 * NameSettings passed to buildUniqueName for schema names.
 */
public class MetaMapBuilder implements NameSettings {
    // input
    protected MetaDatabase metaDatabase;
    /**
     * Source of packages and objects; also decides, through setMetaNative, when typeFactory is
     * fetched.
     */
    protected AbstractNativeMetaData metaNative;
    protected ConnectionOptions configOptions;
    /**
     * Supplies the default integer, string, JSON and raw column types for synthesized fields;
     * filled by setMetaNative from the provider.
     */
    protected TypeFactory<?> typeFactory;
    /**
     * Fixed at construction; gives the type factory and the driver name used while building.
     */
    protected final DriverApiBase provider;
    /**
     * Session passed to build; used for type overrides and stored for subclasses.
     */
    protected RestSession context;
    // configuration
    protected boolean uppercaseIdentifiers;
    /**
     * Null when the option is empty, which turns off keyword suffixing in fixKeywordConflict and
     * buildUniqueName; upper-cased when uppercaseIdentifiers is on.
     */
    protected String keywordConflictSuffix;
    protected boolean useIntegrationNames;
    protected boolean mapSystemColumnNames;
    /**
     * Read by buildUniqueName: 1 keeps special characters, 2 replaces each run of invalid
     * characters with one separator, and any other value drops them.
     */
    protected int specialCharBehavior;
    /**
     * Base name for list-position columns; falls back to the template default when the option is
     * empty.
     */
    protected String positionName;
    protected int schemaDepth;
    protected int qualifyNormalizedNames;
    protected int flattenArrayBase;
    protected boolean jsonColumns;
    protected int schemaFormat;
    protected int arrayNormalizationThreshold;
    protected boolean legacyVirtualKeys;
    // output
    protected MetaMap metaMap;
    // work
    LogBuilder logBuilder;

	static final String keyColumnName = "key";
	static final String valueColumnName = "value";

	/**
	 * Initial display names keyed by object or field, rebuilt for each package by
	 * buildInitialObjectAndFieldNames before that package's schema node is created.
	 */
	Map<AbstractColumn,String> objectFieldNames;

    /**
     * Only the provider is set here; the setters must run before build, which dereferences
     * metaNative, metaDatabase, logBuilder and the option fields.
     */
    public MetaMapBuilder(DriverApiBase provider) {
        this.provider = provider;
    }

    /**
     * Also fetches the type factory here, so the build*Field helpers depend on this setter having
     * been called.
     */
    public MetaMapBuilder setMetaNative(AbstractNativeMetaData metaNative) {
        this.metaNative = metaNative;
        this.typeFactory = provider.getTypeFactory();
        return this;
    }

    /**
     * logBuilder is taken from the database; build and buildTable call it without a null check, so
     * this must be set before build.
     */
    public MetaMapBuilder setMetaDatabase(MetaDatabase metaDatabase) {
        this.metaDatabase = metaDatabase;
        this.logBuilder = metaDatabase.getLogBuilder();
        return this;
    }

    /**
     * Copies every option into a field once, so later naming code never rereads configOptions.
     */
    public MetaMapBuilder setConfigOptions(ConnectionOptions value) {
        configOptions = value;
        // Read the options once, up front
        uppercaseIdentifiers = configOptions.getBoolean("UppercaseIdentifiers");
        useIntegrationNames = configOptions.getBoolean("UseIntegrationNames");
        mapSystemColumnNames = configOptions.getBoolean("MapSystemColumnNames");
        specialCharBehavior = configOptions.getInt("SpecialCharBehavior");
        schemaDepth = configOptions.getInt("SchemaDepth");
        qualifyNormalizedNames = configOptions.getInt("QualifyNormalizedNames");
        String s = configOptions.getString("KeywordConflictSuffix");
        keywordConflictSuffix = StringUtils.isNullOrEmpty(s) ? null : s;
        flattenArrayBase = configOptions.getInt("FlattenArrayBase");
        jsonColumns = configOptions.getBoolean("JSONColumns");
        schemaFormat = configOptions.getInt("SchemaFormat");
        arrayNormalizationThreshold = configOptions.getInt("ArrayNormalizationThreshold");
        legacyVirtualKeys = configOptions.getBoolean("LegacyVirtualKeys");
        // The suffix follows the identifier case, so a suffix appended to an upper-cased name
        // stays upper-case.
        if(!StringUtils.isNullOrEmpty(keywordConflictSuffix) && uppercaseIdentifiers)
            keywordConflictSuffix = keywordConflictSuffix.toUpperCase();
        s = configOptions.getString("PositionName");
        if(StringUtils.isNullOrEmpty(s))
            s = (String) configOptions.getTemplate().getProperty("PositionName").getDefaultValue();
        positionName = s;
        return this;
    }

    public void initialize(RestSession context) {
    }

	/**
	 * Hook for a system name per field; null means none, and in that case phase 1 naming falls
	 * back to name or label even when mapSystemColumnNames is on.
	 */
	protected String getSystemNameForFieldName(AbstractMetaField field) {
		return null;
	}

	protected boolean includeNormalizedSchema() {
		return true;
	}

	/**
	 * Off by default, so build skips addNativeSchema unless a subclass enables it.
	 */
	protected boolean includeNativeSchema() {
		return false;
	}

    /**
     * Build nodes keyed by MetaObject; build looks up each object of the current store here, and
     * the map is cleared after each schema.
     */
    Map<AbstractColumn,MetaBuildNode> metaObjectNodes = new HashMap<AbstractColumn,MetaBuildNode>();
    /**
     * Names already taken within the current schema; it accumulates across assignNames calls so
     * earlier nodes keep their preferred names, and is cleared after each schema.
     */
    private final HashSet<String> reservedNames = new HashSet<String>();
	/**
	 * Extra node lists named after the top-level object nodes within a schema; cleared with the
	 * rest of the per-schema state.
	 */
	ArrayList<LinkedList<MetaBuildNode>> pendingNodeLists = new ArrayList<LinkedList<MetaBuildNode>>();

	static final char nameSeparator = '_';  // Must be a valid character inside a quoted identifier
	static final char indexSeparator = '_'; // Must be a valid character in an un-quoted identifier, or else indexed fields won't parse correctly in expressions

	/**
	 * Stores the session, creates a fresh MetaMap and fills it schema by schema; each call
	 * replaces metaMap.
	 */
	public MetaMap build(RestSession context) {
		this.context = context;
        metaMap = new MetaMap(metaDatabase, metaNative, configOptions);
		MapDatabaseIO mapDatabase = metaDatabase.mapDatabase;
		ArrayList<TableRelation> relationships = new ArrayList<TableRelation>();
        // Schema names taken so far across all packages; seeded so a store named like a system
        // schema gets a counter suffix from buildUniqueName.
        Set<String> usedNames = new HashSet<String>();
		int packageCount = metaNative.getPackageCount();
		ArrayList<DatabaseInfo> schemas = new ArrayList<DatabaseInfo>(packageCount);
        // these are reserved words that we tack into every collection of objects
		usedNames.add("INFORMATION_SCHEMA");
		usedNames.add("SYSTEM_LOBS");
        usedNames.add("PUBLIC");
		// build persistent schemas
        if(includeNativeSchema()) {
			for(int p = 0; p < packageCount; p++) {
				MetaObjectStore store = metaNative.getPackage(p);
				if(store.getObjectCount() > 0) {
					addNativeSchema(context, store, schemas);
 			   }
			}
		}
		// True when any shown package has objects; then empty packages are skipped entirely.
		boolean skipEmptySchemas = false;
		for(int p = 0; p < packageCount; p++) {
			MetaObjectStore store = metaNative.getPackage(p);
			NameMapping schemaMapping = mapDatabase == null ? null : mapDatabase.findSchemaMapping(store.name);
			if(!hidePackage(store)) {
				if(store.getObjectCount() > 0) {
					skipEmptySchemas = true;
					break;
				}
			}
		}
		for(int p = 0; p < packageCount; p++) {
			// check schema mapping
			MetaObjectStore store = metaNative.getPackage(p);
			NameMapping schemaMapping = mapDatabase == null ? null : mapDatabase.findSchemaMapping(store.name);
			if(!hidePackage(store)) {
				// A package is built when it has objects, or when no shown package has objects and
				// no schema was added yet, so at most one empty schema appears in that case.
				if(store.getObjectCount() != 0 || !skipEmptySchemas && schemas.isEmpty()) {
					// Check if this schema conflicts with a previous schema name
					DatabaseInfo databaseInfo = null;
					String driverName = provider.getDriver().toUpperCase();
					if(store.name.equals(driverName)) {
						for(int i = 0, n = schemas.size(); i < n && databaseInfo == null; i++) {
							if(!schemas.get(i).isNative() && schemas.get(i).name.equals(driverName))
								databaseInfo = schemas.get(i);
						}
					}
					// initialize state
					DatabaseInfo schema = new DatabaseInfo(metaMap, store, store.isDefault());
					// select a schema name
					if(schemaMapping != null && schemaMapping.getMappedName() != null)
						schema.name = schemaMapping.getMappedName();
					else
						schema.name = buildUniqueName(this, adjustSchemaName(store), usedNames, true);
					schemas.add(schema);

					objectFieldNames = buildInitialObjectAndFieldNames(store);
					MetaObject metaObject;
					MetaBuildNode mdschema = new MetaSchemaNode(this, schema, schemaMapping);
					// The mapping's names are reserved first so generated object names cannot take
					// them.
					if(schemaMapping != null)
						schemaMapping.reserveNames(reservedNames);
					// Names are assigned in a fixed order because reservedNames grows with each
					// call: top-level object nodes (mode -1) first, then the pending node lists
					// (mode -2).
					for(Iterator<MetaObject> iterator = store.getMetaObjects().iterator(); iterator.hasNext(); ) {
						metaObject = iterator.next();
						MetaBuildNode mdmetaObject = metaObjectNodes.get(metaObject);
						if(mdmetaObject != null)
							mdmetaObject.assignNames(reservedNames, -1);
					}
					for(Iterator<LinkedList<MetaBuildNode>> listIterator = pendingNodeLists.iterator(); listIterator.hasNext(); ) {
						LinkedList<MetaBuildNode> leftover = listIterator.next();
						for(Iterator<MetaBuildNode> objIterator = leftover.iterator(); objIterator.hasNext(); ) {
							MetaBuildNode mdmetaObject = objIterator.next();
							mdmetaObject.assignNames(reservedNames, -2);
						}
					}
					// Column names are finalized only after every table name in the schema is
					// fixed; each node gets its own name set, so column names are unique per
					// table.
					for(Iterator<MetaObject> iterator = store.getMetaObjects().iterator(); iterator.hasNext(); ) {
						metaObject = iterator.next();
						MetaBuildNode mdmetaObject = metaObjectNodes.get(metaObject);
						if(mdmetaObject != null)
							buildFinalColumnNames(mdmetaObject);
					}
					for(Iterator<LinkedList<MetaBuildNode>> listIterator = pendingNodeLists.iterator(); listIterator.hasNext(); ) {
						LinkedList<MetaBuildNode> leftover = listIterator.next();
						for(Iterator<MetaBuildNode> objIterator = leftover.iterator(); objIterator.hasNext(); ) {
							MetaBuildNode mdmetaObject = objIterator.next();
							buildFinalColumnNames(mdmetaObject);
						}
					}

					// build tables
					ArrayList<TableMeta> tables = new ArrayList<TableMeta>(mdschema.children.size());
					// PhoenixException passes through unchanged; any other failure, such as a bad
					// cast in buildTable, is wrapped with error code 9621.
					try {
						for(Iterator<MetaBuildNode> iterator = mdschema.children.iterator(); iterator.hasNext(); ) {
							MetaBuildNode mdobject = iterator.next();
							buildTable(mdobject, schema, tables, context);
						}
					}
					catch(PhoenixException e) {
						throw e;
					}
					catch(Exception e) {
						throw ExceptionFactory.newException(null, e, 9621);
					}
					// finalize the names of the list position columns
					String positionNameLower = uppercaseIdentifiers ? positionName.toUpperCase() : positionName;
					String positionNameKey = nameSeparator + positionNameLower;
					HashMap<String,LinkedList<ColumnMetadata2>> groups = new HashMap<String,LinkedList<ColumnMetadata2>>();
					// Groups are built and cleared per table, so the numbering below restarts for
					// every table.
					for(Iterator<TableMeta> iterator = tables.iterator(); iterator.hasNext(); ) {
						TableMeta table = iterator.next();
						for(Iterator<ColumnMetadata2> columnIterator = java.util.Arrays.asList(table.getColumns2()).iterator(); columnIterator.hasNext(); ) {
							ColumnMetadata2 column = columnIterator.next();
							// Position columns that are not external ids are grouped by the text
							// before the last "_<positionName>". With positionName "position",
							// "items_position" falls in group "items". Names without that marker
							// fall in group "".
							if(column.isFlattened() && !column.isExternalId()) {
								int index = column.name.lastIndexOf(positionNameKey);
								String parentName = index < 0 ? "" : column.name.substring(0, index);
								LinkedList<ColumnMetadata2> list = groups.get(parentName);
								if(list == null) {
									list = new LinkedList<ColumnMetadata2>();
									groups.put(parentName, list);
								}
								list.add(column);
							}
						}
						for(Iterator<Map.Entry<String,LinkedList<ColumnMetadata2>>> groupIterator = groups.entrySet().iterator(); groupIterator.hasNext(); ) {
							Map.Entry<String,LinkedList<ColumnMetadata2>> mapEntry = groupIterator.next();
							LinkedList<ColumnMetadata2> list = mapEntry.getValue();
							// A group with one column gets the plain name; larger groups are
							// numbered from 1. With parent "items" and positionName "position",
							// two columns become "items_position_1" and "items_position_2", since
							// len marks the end of "items_position_".
							int number = list.size() == 1 ? 0 : 1;
							int len = 0;
							StringBuilder buffer = new StringBuilder();
							String parentName = mapEntry.getKey();
							// The parent prefix is left out when the group is "" or equals the
							// table name, giving "position" or "position_1".
							if(!parentName.equals(table.name) && !parentName.isEmpty())
								buffer.append(parentName).append(nameSeparator);
							buffer.append(positionNameLower);
							 if(number > 0) {
								buffer.append(indexSeparator);
								len = buffer.length();
							}
							for(Iterator<ColumnMetadata2> iterator1 = list.iterator(); iterator1.hasNext(); ) {
								ColumnMetadata2 column = iterator1.next();
								if(number > 0) {
									buffer.setLength(len);
									buffer.append(number++);
								}
								String found = buffer.toString();
								// A column is renamed only if the target name differs and is not
								// already used in the table; otherwise it keeps its name.
								if(!column.name.equals(found) && table.getColumnByName(found) == null)
									table.renameColumn(column.name, found);
							}
						}
						groups.clear();
                    }
                    // FINEST only: dumps the finished schema, each table and each column between
                    // separator lines.
                    if(logBuilder.isFinestLoggable()) {
						logBuilder.startLogMessage();
						logBuilder.addText(" ________________________________________________________________________________");
						logBuilder.log(Level.FINEST, "MetaMapBuilder");
						logBuilder.startLogMessage();
						logBuilder.addText("]");
						logBuilder.log(Level.FINEST, "MetaMapBuilder");
						logBuilder.startLogMessage();
                        logBuilder.addText("] ").addText(schema.toString());
						logBuilder.log(Level.FINEST, "MetaMapBuilder");
						for(Iterator<TableMeta> iteratorTables = tables.iterator(); iteratorTables.hasNext(); ) {
							TableMeta table = iteratorTables.next();
							logBuilder.startLogMessage();
                            logBuilder.addText("]   ").addText(table.toString());
							logBuilder.log(Level.FINEST, "MetaMapBuilder");
							for(Iterator<ColumnMetadata2> iteratorColumnn2 = java.util.Arrays.asList(table.getColumns2()).iterator(); iteratorColumnn2.hasNext(); ) {
								ColumnMetadata2 column = iteratorColumnn2.next();
								logBuilder.startLogMessage();
                                 logBuilder.addText("]     ").addText(column.toString());
								logBuilder.log(Level.FINEST, "MetaMapBuilder");
							}

						}

						logBuilder.startLogMessage();
						logBuilder.addText("]________________________________________________________________________________");
						logBuilder.log(Level.FINEST, "MetaMapBuilder");
					}

					schema.setTables(tables);
					// Reports are loaded lazily; the loader calls getReportList when run, and a
					// null result leaves the schema's reports unset.
					schema.setReportLoader(new Runnable() {
						@Override
						public void run() {
							List<MetaReport> reports = MetaMapBuilder.this.getReportList(schema);
							if(reports != null)
								schema.setReports(reports);
						}
					});

					// clear cached structures
					reservedNames.clear();
					metaObjectNodes.clear();
					pendingNodeLists.clear();
				}
			}
		}
        metaMap.setSchemas(schemas);
		// Relationships are built only after all schemas exist, into one list shared by all
		// schemas.
		for(Iterator<DatabaseInfo> iterator = schemas.iterator(); iterator.hasNext(); ) {
			DatabaseInfo schema = iterator.next();
			buildRelationships(schema, relationships);
		}
        metaMap.setRelationships(relationships);
        return metaMap;
    }

    protected void addNativeSchema(RestSession context, MetaObjectStore store, List<DatabaseInfo> schemas) {
    }

	/**
	 * Builds a read-only, computed, generated integer field with the origin's name, used for
	 * list-position columns.
	 */
	protected MetaField buildIntegerField(RestSession context, MetaItem origin) {
		BaseColumnType type = typeFactory.getDefaultInteger(context);
		return buildIntegerOrStringField(origin, type);
	}

	/**
	 * Same as buildIntegerField but with the default string type, used for hierarchy id columns.
	 */
	protected MetaField buildStringField(RestSession context, MetaItem origin) {
		BaseColumnType type = typeFactory.getDefaultString(context);
		return buildIntegerOrStringField(origin, type);
	}

	private MetaField buildIntegerOrStringField(MetaItem origin, BaseColumnType type) {
		// The field is created through the origin's owning object, typed by the external native
		// name of the chosen default type.
		MetaField field = origin.getObject().createNativeMetaField(origin, type.getExternalNativeName());
		field.name = origin.getName();
		field.setCreateable(false);
        field.setUpdateable(false);
		field.setComputed(true);
		field.setGenerated(true);
		return field;
	}

	protected MetaField buildJsonField(RestSession context, MetaItem origin) {
		BaseColumnType type = typeFactory.getDefaultJSON(context);
        return buildRawOrJsonField(origin, type);
    }

	protected MetaField buildRawField(RestSession context, MetaItem origin) {
		BaseColumnType type = typeFactory.getDefaultRaw(context);
        return buildRawOrJsonField(origin, type);
    }

    /**
     * Shared body for JSON and raw columns: computed, not generated and always nullable.
     */
    private MetaField buildRawOrJsonField(MetaItem origin, BaseColumnType type) {
		MetaField field = origin.getObject().createNativeMetaField(origin, type.getExternalNativeName());
		field.name = origin.getName();
        // A complex origin supplies its own create/update flags and remark, and its JSON length
        // only when positive; other origins are read-only with the factory's default length.
        if (origin instanceof MetaComplexField) {
            field.setCreateable(((MetaComplexField) origin).isCreateable());
            field.setUpdateable(((MetaComplexField) origin).isUpdateable());
            if (((MetaComplexField) origin).getJsonFieldLength() > 0) {
                field.length = ((MetaComplexField) origin).getJsonFieldLength();
            }
        } else {
            field.setCreateable(false);
            field.setUpdateable(false);
        }
		field.setComputed(true);
		field.setGenerated(false);
		field.setNullable(true);
        if (origin instanceof MetaComplexField) {
            field.setRemark(((MetaComplexField) origin).getRemark());
        }
        return field;
    }

    protected String adjustSchemaName(MetaObjectStore store) {
        return store.name;
    }

	/**
	 * Turns one object or complex-field node into a TableMeta, synthesizing position, hierarchy,
	 * JSON and raw columns, and recurses into nested nodes.
	 */
	private void buildTable(MetaBuildNode mdobject, DatabaseInfo schema, ArrayList<TableMeta> tables, RestSession context) {
		TableMeta table;
		// An object node gives a top-level table; otherwise the source is taken as a complex field
		// and the table belongs to that field's owning object.
		if (mdobject.source instanceof MetaObject)
            table = new TableMeta(mdobject.nodeName, schema, (MetaObject) mdobject.source, mdobject.nodeType.getTableType());
		else {
			MetaComplexField parent = (MetaComplexField) mdobject.source;
			table = new TableMeta(mdobject.nodeName, schema, parent.ownerObject, parent, mdobject.nodeType.getTableType());
		}
		// modify table path
		if(mdobject.metaSource != null) {
			table.metaSource = mdobject.metaSource;
			table.overridePath = mdobject.metaSource.getMetaPath();
		}
		ArrayList<ColumnMetadata2> columns = new ArrayList<ColumnMetadata2>(mdobject.children.size());
		// Next primary key ordinal; counts only explicit, non-external-id columns, starting at 0
		// in child order.
		int index1 = 0;
		for(Iterator<MetaBuildNode> iterator = mdobject.children.iterator(); iterator.hasNext(); ) {
			MetaBuildNode mditem = iterator.next();
			AbstractMetaField field = (AbstractMetaField)mditem.source;
			ColumnMetadata2 column;
			// Position columns are synthesized: the path is the parent field's path plus one
			// LIST_POSITION entry, and the column is non-null and read-only.
			if(mditem.nodeType == NodeType.POSITION) {
				MetaField newField = buildIntegerField(context, field.getContainer());
				newField.path = new MetaPath(field.parentField.path, 0, DataType.LIST_POSITION);
				newField.setListPosition(true);
				newField.setNullable(false);
				newField.setUpdateable(false);
				newField.setCreateable(false);
				column = new ColumnMetadata2(mditem.nodeName, table, newField, columns.size(), mditem.typeOverride);
			}
			else
			if(mditem.nodeType == NodeType.HIERARCHY) {
				// Hierarchy columns are synthesized string ids marked as both list position and
				// external id; the external id flag keeps them out of the primary key ordinals and
				// the position renaming.
				MetaField newField = buildStringField(context, field.getContainer());
				newField.path = new MetaPath(field.parentField.path, 0, DataType.HIERARCHY_ID);
                newField.setListPosition(true);
				newField.setExternalId(true);
				newField.setNullable(false);
				column = new ColumnMetadata2(mditem.nodeName, table, newField, columns.size(), mditem.typeOverride);
			}
			else
			if(mditem.nodeType == NodeType.JSONIFIED) {
				MetaComplexField meta;
				// Only complex fields can be stored as JSON; any other field is logged at WARNING
				// and left out of the table rather than failing the build.
				try {
					meta = (MetaComplexField)field;
				}
				catch(ClassCastException e) {
					if(logBuilder.isWarningLoggable()) {
						logBuilder.startLogMessage();
						logBuilder.addLogPair("table", table.name);
						logBuilder.addLogPair("column", field.name);
						logBuilder.addLogPair("type", field.getClass().getName());
						logBuilder.addText(" is not a complex field, so cannot be jsonified");
						logBuilder.log(Level.WARNING, "MetaMapBuilder");
					}
					continue;
				}
				MetaField newField = buildJsonField(context, meta);
				// A nested field has its path rebuilt on the parent field's path object by
				// dropping that many leading entries from its own path; a top-level field keeps
				// its path.
				newField.path = meta.parentField == null ? meta.path : transplant(meta.parentField.path.countElements(), meta.parentField.path, meta.path);
				newField.setJsonified(true);
				column = new ColumnMetadata2(mditem.nodeName, table, newField, meta, columns.size(), mditem.typeOverride);
			}
			else
			if(mditem.nodeType == NodeType.RAWDATA) {
				MetaComplexField meta;
				// Unlike the JSON case this cast is unchecked; a non-complex field throws here,
				// and build wraps the exception as error 9621.
				meta = (MetaComplexField)field;
				MetaField newField = buildRawField(context, meta);
				newField.path = meta.parentField == null ? meta.path : transplant(meta.parentField.path.countElements(), meta.parentField.path, meta.path);
				newField.setRawData(true);
				column = new ColumnMetadata2(mditem.nodeName, table, newField, meta, columns.size(), mditem.typeOverride);
			}
			else
			if(field instanceof MetaField) {
				// An override stored on the node wins; otherwise the session is asked for one.
				ColumnMeta override = mditem.typeOverride;
				if(override == null)
					override = context.getTypeOverride((MetaField)field);

                column = new ColumnMetadata2(mditem.nodeName, table, (MetaField)field, columns.size(), override);
				// A nested field mapped directly re-roots its column path onto its parent field's
				// path, so the column addresses data relative to the table's array element.
				if(mditem.mappingSource == MappingSource.FIELD && field.parentField != null) {
					if(table.metaPath == null) {
						// parentParentPath is the path of the parent field found by resolving this
						// field's path against its owning object.
						MetaPath parentParentPath = field.path.resolve(field.ownerObject, false).getParentField().path;
                        // Array-typed fields keep their original path; others are re-rooted only
                        // when their path starts with parentParentPath.
                        if(field.path.getType() != DataType.ARRAY) {
							if(field.path.startsWith(parentParentPath))
								column.path = transplant(parentParentPath.countElements(), field.parentField.path, field.path);
                        }
                    }
					else {
                        // With a table path set, a path outside it is re-rooted onto the table
                        // path, but only when both paths begin with the same top-level name.
                        if (!field.path.startsWith(table.metaPath)) {
							MetaPath parentParentPath = field.path.resolve(field.ownerObject, false).getParentField().path;
							if(field.path.startsWith(parentParentPath)) {
								// remap
								String fieldName = field.path.iterator().next().name;
								String tableName = table.metaPath.iterator().next().name;
								if (fieldName.equals(tableName))
                                    column.path = transplant(table.metaPath.countElements(), table.metaPath, field.path);
							}
						}
					}
				}
			}
			else {
				// Any other node is a nested table; it is built and added to tables before this
				// table, so child tables precede their parent in the list.
				buildTable(mditem, schema, tables, context);
				continue;
			}
            switch(mditem.mappingSource) {
			// Falls through on purpose: inherited columns are hidden and also marked as primary
			// key references, like added and appended ones.
			case INHERITED:
				column.setNonExposed(true);
			case ADDED:
			case APPENDED:
				column.setPrimaryKeyReference(true);
				break;
			default:
				break;
			}
            // buildRelationships later uses these ordinals as array indexes into each table's key.
            if (mditem.mappingSource.isExplicit() && !column.isExternalId())
                // explicit, non-external-id columns are numbered as primary key columns
                column.setPrimaryKeyOrdinal(index1++);
            if(logBuilder.isFineLoggable()) {
				logBuilder.startLogMessage();
				logBuilder.addLogPair("name", table.name);
                MetaPath tableMetaPath = table.getMetaPath();
                logBuilder.addLogPair("table", tableMetaPath == null ? "." : tableMetaPath.toUnquotedString());
				logBuilder.addLogPair("column", column.path.toUnquotedString());
				logBuilder.log(Level.FINE, "MetaMapBuilder");
			}
			columns.add(column);
		}
		// A table with no columns is dropped with a warning, but child tables built by recursion
		// stay in the list.
		if(columns.isEmpty()) {
			if(logBuilder.isWarningLoggable()) {
				logBuilder.startLogMessage();
				logBuilder.addText("Empty table is not being persisted").addLogPair("table", table.getName());
				logBuilder.log(Level.WARNING, "MetaMapBuilder");
			}
		}
		else {
			table.initColumns(columns);
			tables.add(table);
		}
	}

    /**
     * Replaces the first oldPrefixLength entries of oldPath with newPrefix: length 2, prefix P and
     * path a.b.c.d give P.c.d. A path no longer than the prefix length yields newPrefix itself.
     */
    static MetaPath transplant(int oldPrefixLength, MetaPath newPrefix, MetaPath oldPath) {
		MetaPath path1 = newPrefix;
		Iterator<MetaPath.MetaEntry> iterator = oldPath.iterator();
		while(oldPrefixLength-- > 0 && iterator.hasNext())
			iterator.next();
		while(iterator.hasNext()) {
			MetaPath.MetaEntry section = iterator.next();
			path1 = new MetaPath(path1, section);
		}
		return path1;
	}

	/**
	 * Creates child relationships between tables of the same object whose primary keys start with another table's primary key.
	 */
	protected void buildRelationships(DatabaseInfo schema, ArrayList<TableRelation> relationships) {
		ChildRelation relationship;
		int index;
		Map<MetaObject,ArrayList<TableMeta>> map = new HashMap<MetaObject,ArrayList<TableMeta>>();
		for(Iterator<TableMeta> iterator = schema.getTables().iterator(); iterator.hasNext(); ) {
			TableMeta table = iterator.next();
			ArrayList<TableMeta> list = map.get(table.getMetaObject());
			if(list == null) {
				list = new ArrayList<TableMeta>();
				map.put(table.getMetaObject(), list);
			}
			list.add(table);
		}
		for(Iterator<ArrayList<TableMeta>> iterator = map.values().iterator(); iterator.hasNext(); ) {
			ArrayList<TableMeta> list = iterator.next();
			// An object mapped to a single table cannot relate to itself, so it is skipped.
			if(list.size() == 1)
				continue;
			ColumnMetadata2[][] pk = new ColumnMetadata2[list.size()][];
			index = -1;
			for(Iterator<TableMeta> iterator2 = list.iterator(); iterator2.hasNext(); ) {
				TableMeta table = iterator2.next();
				index++;
				pk[index] = new ColumnMetadata2[table.getPrimaryKeyColumns().length];
				ColumnMetadata2[] pkColumns;
				for(int j = 0, k = (pkColumns = table.getPrimaryKeyColumns()).length; j < k; j++) {
					ColumnMetadata2 column = pkColumns[j];
					// Columns are placed by ordinal, so pk[index][0] is the first key column
					// whatever order getPrimaryKeyColumns returns.
					pk[index][column.getPrimaryKeyOrdinal()] = column;
				}

			}

			for(int i = 0, n = list.size(); i < n; i++) {
				TableMeta leaf = list.get(i);
				for(int j = 0; j < n; j++) {
					if(j != i) {
						TableMeta child = list.get(j);
						MetaObject object = child.metaObject;
						int plen = pk[i].length;
						// Tables with equal keys are linked in both directions, and a table with
						// no key columns (plen 0) becomes a parent of every other table of the
						// same object.
						int pstart = startsWith(pk[j], pk[i]);
                         if(pstart >= plen) {
                             relationship = object.createNativeMetaChildRelationship(plen);
                                 if(child.getMetaSource() != null)
                                     relationship.childSource =child.getMetaSource();
                             // Named parent, separator, child, then "_ChildRelationship", without
                             // passing through the naming rules.
                             relationship.setName(leaf.getName() + nameSeparator + child.getName() + "_ChildRelationship");
                             // The child reference prefers the child table's meta source over its
                             // object.
                             relationship.setChildRef(child.metaSource == null ? child.metaObject : child.metaSource);
                             for(int k = 0; k < plen; k++) {
                                 relationship.setParentKeyColumn(k, (AbstractMetaField) pk[i][k].getColumn());
                                 relationship.setKeyColumn(k, pk[j][k].getColumn());
                             }
                             relationships.add(new TableRelation(metaMap, relationship, leaf, child, child.getPrimaryKeyColumns()));
                         }
                    }
                }
			}
		}

	}

	/**
	 * Counts how many leading columns of small match big by path. Big keys (A,B,C) against small
	 * (A,B) give 2, a full match; (A,X) gives 1, and a big array shorter than small gives 0.
	 */
	private int startsWith(ColumnMetadata2[] big, ColumnMetadata2[] small) {
		if(big.length < small.length)
			return 0;
		for(int i = 0; i < small.length; i++) {
			if(!big[i].path.equals(small[i].path))
				return i;
		}
        return small.length;
    }

    /**
     * Assign unique column names.
     */
    private void buildFinalColumnNames(MetaBuildNode metaObject) {
        // setup initial state
        HashSet<String> used = new HashSet<String>();
        // Counts POSITION nodes seen so far, including the current one, so the first position
        // column gets 1 and the second 2 in assignNames.
        int cPositionPath = 0;
        for (Iterator<MetaBuildNode> iterator = metaObject.children.iterator(); iterator
                .hasNext(); ) {
            MetaBuildNode column = iterator.next();
            if (column.nodeType == NodeType.POSITION)
                cPositionPath++;
            column.assignNames(used, cPositionPath);
        }
    }

    protected String adjustObjectName(MetaObject object) {
        return object.name;
    }

	/**
	 * Two passes: the first keeps a name or an equivalent label, and the second, unless
	 * integration names are used, fills in singular names and labels. A field named "id" with
	 * label "ID" gets "ID" in pass 1; one named "acct_no" with label "Account Number" gets nothing
	 * there and the label in pass 2.
	 */
	private Map<AbstractColumn,String> buildInitialObjectAndFieldNames(MetaObjectStore dataSchema) {
		int num = dataSchema.getObjectCount();
		Map<AbstractColumn,String> map = new HashMap<AbstractColumn,String>();
		for(int i = 0; i < num; i++) {
			MetaObject metaObject = dataSchema.getMetaObject(i);
			if(!hideObject(metaObject)) {
                String name = adjustObjectName(metaObject);
                String label = metaObject instanceof NativeMetaObject ? ((NativeMetaObject)metaObject).getSingularName() : null;
				// Objects without a singular name, or with integration names on, keep their
				// adjusted name; a differing singular name is left for pass 2.
				if(label == null || useIntegrationNames)
					map.put(metaObject, name);
				else if(name.equalsIgnoreCase(label))
					map.put(metaObject, label);
				buildOriginalFieldNamesPhase1(map, metaObject);
			}
		}
		if(!useIntegrationNames) {
			for(int i = 0; i < num; i++) {
				MetaObject metaObject = dataSchema.getMetaObject(i);
				if(!hideObject(metaObject)) {
					// Only NativeMetaObject instances are revisited, so fields of other objects
					// whose label differs from their name stay without an entry.
					if(metaObject instanceof NativeMetaObject) {
						String name = ((NativeMetaObject)metaObject).getSingularName();
						// Overwrites the pass 1 entry with the singular name, even when both
						// matched apart from case.
						map.put(metaObject, name);
						buildOriginalFieldNamesPhase2(map, metaObject);
					}
				}
			}
		}
		return map;
	}

	protected String adjustFieldName(AbstractMetaField field) {
		return field.name;
	}

	private void buildOriginalFieldNamesPhase1(Map<AbstractColumn,String> map, AbstractColumn column) {
		Iterator<AbstractMetaField> iterator = column instanceof MetaComplexField
			? ((MetaComplexField)column).getMembers().iterator()
			: ((MetaObject)column).getFields().iterator();

		while(iterator.hasNext()) {
			AbstractMetaField subcolumn = iterator.next();
			if(!hideField(subcolumn)) {
				String name = adjustFieldName(subcolumn);
				String label = subcolumn.getLabel();

				// With mapSystemColumnNames on, a system name from the hook takes precedence over
				// both name and label.
				if(mapSystemColumnNames && getSystemNameForFieldName(subcolumn) != null) {
					map.put(subcolumn, getSystemNameForFieldName(subcolumn));
				}
				else if(label == null || useIntegrationNames)
					map.put(subcolumn, name);
				else if(name.equalsIgnoreCase(label))
					map.put(subcolumn, label);
				// Members of a shown complex field are named recursively; a hidden complex field
				// hides its whole subtree from naming.
				if(subcolumn instanceof MetaComplexField) {
					buildOriginalFieldNamesPhase1(map, subcolumn);
				}
			}
		}
    }

    private void buildOriginalFieldNamesPhase2(Map<AbstractColumn,String> map, AbstractColumn column) {
		Iterator<AbstractMetaField> iterator = column instanceof MetaComplexField
			? ((MetaComplexField)column).getMembers().iterator()
			: ((MetaObject)column).getFields().iterator();
        while(iterator.hasNext()) {
			AbstractMetaField subcolumn = iterator.next();
			if(!hideField(subcolumn)) {
				// Existing entries from pass 1 are kept; only unnamed fields get their label, or
				// their adjusted name when there is no label.
				if(!map.containsKey(subcolumn)) {
					String label = subcolumn.getLabel();
					if(label != null)
						map.put(subcolumn, label);
					else
						map.put(subcolumn, adjustFieldName(subcolumn));
				}
				if(subcolumn instanceof MetaComplexField)
					buildOriginalFieldNamesPhase2(map, subcolumn);
			}
		}
	}

	// ------------------ Hooks ---------------------

	protected List<MetaReport> getReportList(DatabaseInfo schema) {
		return null;
	}

	/**
	 * A relationship is hidden when its referenced object is hidden or any key column on either
	 * side is hidden.
	 */
	protected boolean hideChildRelationship(ChildRelation relationship) {
		if(hideObject(relationship.getReferencedObject()))
			return true;
		for (int i = 0, len = relationship.getKeyCount(); i < len; i++) {
			if(hideField(relationship.getParentKeyColumn(i)))
				return true;
			if(hideField(relationship.getKeyColumn(i)))
				return true;
		}
		return false;
	}

	protected String getExportedKeyNameFromChildRelationship(ChildRelation relationship) {
		return fixNameCase(relationship.getName());
	}

	protected String getImportedKeyNameFromParentRelationship(MetaParentRelationship parentRelationship) {
		return fixNameCase(parentRelationship.getName());
	}

	protected String fixNameCase(String name) {
		return uppercaseIdentifiers ? name.toUpperCase() : name;
	}

	/**
	 * The keyword check runs on the name as given; with no suffix configured, a reserved name is
	 * returned unchanged.
	 */
	protected String fixKeywordConflict(String name) {
		if (ReservedWords.isReserved(name)) {
			if(keywordConflictSuffix != null)
				return fixNameCase(name+keywordConflictSuffix);
		}
		return name;
	}

	/**
	 * Case is fixed first, so the reserved word check sees the final case.
	 */
	protected String fixName(String name) {
		return fixKeywordConflict(fixNameCase(name));
	}

	protected boolean isDefaultSchema(MetaObjectStore store) {
		return store.isDefault();
	}

        protected boolean hidePackage(MetaObjectStore store) {
        return false;
    }

	/**
	 * Objects that cannot be queried get no table names in buildInitialObjectAndFieldNames.
	 */
	protected boolean hideObject(MetaObject object) {
		return !object.canQuery();
	}

	protected boolean hideField(AbstractMetaField field) {
		return false;
	}

	// --------------- Naming and Validation ----------------------------------------

	@Override
	public int getSpecialCharBehavior() {
		return specialCharBehavior;
	}

	@Override
	public boolean useUpperCase() {
		return uppercaseIdentifiers;
	}

	@Override
	public String getKeywordConflictSuffix() {
		return keywordConflictSuffix;
	}

	/**
	 * Matches a name ending in separator and digits with a non-empty base; group 1 is the base, so
	 * "ORDERS_2" gives "ORDERS".
	 */
	final static Pattern numericSuffixPattern = Pattern.compile("^(.+)_[0-9]+$");

	/**
	 * Returns a name not yet in existing and adds it there. Assuming ORDERS is not reserved, with
	 * existing {ORDERS, ORDERS_1}, "ORDERS" becomes "ORDERS_2"; with existing {ORDERS_1} and
	 * dropCounterSuffix set, "ORDERS_1" becomes "ORDERS".
	 */
	static String buildUniqueName(NameSettings context, String preferred, Set<String> existing, boolean dropCounterSuffix) {
		// phase 1 - remove invalid characters
		String result = null;
		String primary;
		boolean preferUppecase = context.useUpperCase();
		// behavior 1 keeps special characters; behavior 2 replaces runs of them with a single separator
		if(context.getSpecialCharBehavior() == 1)
			primary = preferUppecase ? preferred.toUpperCase() : preferred;
		else if(preferred.isEmpty())
			primary = Character.toString(nameSeparator);
		else {
			char[] chars = preferred.toCharArray();
			StringBuilder buffer = new StringBuilder();
			char ch = preferUppecase ? Character.toUpperCase(chars[0]) : chars[0];
			if(Character.isJavaIdentifierStart(ch))
				buffer.append(ch);
			else {
				buffer.append(nameSeparator);
				if(Character.isJavaIdentifierPart(ch))
					buffer.append(ch);
			}
			for(int i = 1; i < chars.length; i++) {
				ch = preferUppecase ? Character.toUpperCase(chars[i]) : chars[i];
				if(Character.isJavaIdentifierPart(ch))
					buffer.append(ch);
				else if(context.getSpecialCharBehavior() == 2) {
					if(buffer.charAt(buffer.length()-1)!=nameSeparator)
						buffer.append(nameSeparator);
				}
			}
			primary = buffer.toString();
		}

		// phase 2 - check for reserved words
		String s = preferUppecase ? primary : primary.toUpperCase();
		String conflictSuffix = context.getKeywordConflictSuffix();
		// A reserved name takes the suffix if that form is free; otherwise it falls through to the
		// plain name and then to counters.
		if(conflictSuffix != null && ReservedWords.isReserved(s)) {
			String found = primary+conflictSuffix;
			if(!existing.contains(found))
				result = found;
		}
		if(result == null && !existing.contains(primary))
			result = primary;

		// phase 3 - check for duplicates
		if(result == null) {
			// check for existing number suffixes
			Matcher m = numericSuffixPattern.matcher(primary);
			// An existing counter suffix is stripped so new counters restart from the base instead
			// of stacking as "X_1_1".
			if(m.matches()) {
				primary = m.group(1);
				if(dropCounterSuffix && !existing.contains(primary))
					result = primary;
			}
			// Counters start at 1 and rise until a free name is found, so the loop ends once a
			// free name is found.
			for(int i = 1; result == null; i++) {
				String found = primary + nameSeparator +  Integer.toString(i);
				if(!existing.contains(found))
					result = found;
			}
		}

		existing.add(result);

		return result;

	}

}
