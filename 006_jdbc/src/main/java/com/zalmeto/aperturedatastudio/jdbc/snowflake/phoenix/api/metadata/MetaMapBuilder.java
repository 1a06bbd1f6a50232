/*
 * Turns a native catalog of packages into relational metadata made of schemas, tables, columns and
 * parent-child join relations. Callers configure the builder with setCatalog, setConnection and
 * setProperties, then call build, which reads the type factory, logger and options those setters
 * cache. For each qualifying package, build picks a unique schema name and builds a per-package
 * name map. It then names and numbers the families held in pendingNodes and deferredNodes, turns
 * the root family's children into tables recursively, and renames position columns. Per-package
 * state is cleared before the next package. Once all schemas exist, tables that share a source
 * object are linked wherever one table's key columns prefix another's.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.parser.SqlKeywords;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import java.util.ArrayList;
import java.util.Collection;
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
 * Implements NamingOptions so that makeUniqueName can read this builder's case, special-character
 * and keyword-suffix settings.
 */
public class MetaMapBuilder implements NamingOptions {
    protected MetaDatabase connection;
    protected NativeMetaDatabase utility;
    protected ConnectionOptions properties;
    protected TypeFactory<?> typeFactory;
    protected final AbstractDriver session;
    protected AbstractPhoenixSession target;
    /**
     * When true, applyCase, makeUniqueName and the position label all upper-case identifiers.
     */
    protected boolean uppercaseIdentifiers;
    /**
     * Null when the option is blank, otherwise appended to identifiers that are SQL keywords; it
     * is upper-cased in setProperties when uppercaseIdentifiers is on.
     */
    protected String keywordConflictSuffix;
    protected boolean useIntegrationNames;
    protected boolean mapSystemColumnNames;
    /**
     * Read by makeUniqueName: 1 keeps every character and only applies case, 2 turns each run of
     * invalid characters into one underscore, and any other value drops invalid characters after
     * the first.
     */
    protected int specialCharBehavior;
    /**
     * Label used when build renames position columns; it falls back to the option template's
     * default when the option is blank.
     */
    protected String positionName;

    protected int schemaDepth;
    protected int qualifyNormalizedNames;
    protected int flattenArrayBase;
    protected boolean jsonColumns;
    protected int schemaFormat;
    protected int arrayNormalizationThreshold;
    protected boolean legacyVirtualKeys;

    /**
     * Replaced by a new instance on every build call and returned from it.
     */
    protected DatabaseMetadata result;
    AsyncLogger logBuilder;
    static final String KEY_NAME = "key";
    static final String VALUE_NAME = "value";
    /**
     * Rebuilt for each package by buildNameMap, mapping source objects and nodes to their chosen
     * names.
     */
    Map<BaseMetadata, String> columnNames;

    /**
     * The session supplies the type factory read in setCatalog and the driver name compared
     * against package names in build.
     */
    public MetaMapBuilder(AbstractDriver session) {
        super();
        this.session = session;
    }

    /**
     * Must be called before build, which reads the package count and packages from this catalog;
     * the session's type factory is cached here for the column factory methods.
     */
    public MetaMapBuilder setCatalog(NativeMetaDatabase catalog) {
        this.utility = catalog;
        this.typeFactory = this.session.getTypeFactory();
        return this;
    }

    /**
     * The connection must be non-null; build later reads its contextSource, and every logging step
     * uses the logger cached here.
     */
    public MetaMapBuilder setConnection(MetaDatabase connection) {
        this.connection = connection;
        this.logBuilder = connection.getLogBuilder();
        return this;
    }

    /**
     * Copies option values into fields so that build and the naming helpers do not query the
     * options again.
     */
    public MetaMapBuilder setProperties(ConnectionOptions options) {
        this.properties = options;
        this.uppercaseIdentifiers = options.getBoolean("UppercaseIdentifiers");
        this.useIntegrationNames = options.getBoolean("UseIntegrationNames");
        this.mapSystemColumnNames = options.getBoolean("MapSystemColumnNames");
        this.specialCharBehavior = options.getInteger("SpecialCharBehavior");
        this.schemaDepth = options.getInteger("SchemaDepth");
        this.qualifyNormalizedNames = options.getInteger("QualifyNormalizedNames");
        String suffix = options.getString("KeywordConflictSuffix");
        // A blank suffix is stored as null, so every later check only needs to test for null.
        this.keywordConflictSuffix = StringUtils.isBlank(suffix) ? null : suffix;
        this.flattenArrayBase = options.getInteger("FlattenArrayBase");
        this.jsonColumns = options.getBoolean("JSONColumns");
        this.schemaFormat = options.getInteger("SchemaFormat");
        this.arrayNormalizationThreshold = options.getInteger("ArrayNormalizationThreshold");
        this.legacyVirtualKeys = options.getBoolean("LegacyVirtualKeys");
        // Runs after both values are read, so the suffix ends up upper-cased whenever identifiers
        // are.
        if (!StringUtils.isBlank(this.keywordConflictSuffix) && this.uppercaseIdentifiers) {
            this.keywordConflictSuffix = this.keywordConflictSuffix.toUpperCase();
        }

        String position = options.getString("PositionName");
        if (StringUtils.isBlank(position)) {
            // Falls back to the template's declared default for PositionName; the cast assumes
            // that default is a String.
            position = (String)options.getTemplate().findByName("PositionName").getDefaultValue();
        }

        this.positionName = position;
        return this;
    }

    /**
     * Hook that does nothing by default.
     */
    public void onTargetSet(AbstractPhoenixSession target) {
    }

    /**
     * Returns null by default, which makes addColumnNames skip the system-name branch even when
     * mapSystemColumnNames is on.
     */
    protected String getSystemColumnName(MetaNode node) {
        return null;
    }

    protected boolean allowsEmptyPackages() {
        return true;
    }

    /**
     * When a subclass returns true, build first calls addPackageEntries for every non-empty
     * package, and schemas added there can stop empty packages from being kept.
     */
    protected boolean requiresPackagePrepass() {
        return false;
    }

    /**
     * Families keyed by source object, looked up for each object in the current package; cleared
     * after each package.
     */
    Map<BaseMetadata, MetaFamily> pendingNodes = new HashMap<>();
    /**
     * Names already used within the current package, seeded from the context list; it is shared by
     * the naming passes and cleared after each package.
     */
    private final HashSet<String> usedNames = new HashSet<>();
    /**
     * Lists of families named after the pending ones, with mode -2; cleared after each package.
     */
    ArrayList<LinkedList<MetaFamily>> deferredNodes = new ArrayList<>();
    static final char SEPARATOR_CHAR = '_';
    static final char JOIN_CHAR = '_';

    /**
     * Builds a new DatabaseMetadata on each call. Each package becomes at most one schema, and
     * relationships are computed only after all schemas are set.
     */
    public DatabaseMetadata build(AbstractPhoenixSession target) {
        this.target = target;
        this.result = new DatabaseMetadata(this.connection, this.utility, this.properties);
        ContextSource contextSource = this.connection.contextSource;
        ArrayList<JoinRelation> relationships = new ArrayList<>();
        Set<String> schemaNames = new HashSet<>();
        int packageCount = this.utility.getPackageCount();
        ArrayList<MetaSchema> schemas = new ArrayList<>(packageCount);
        // Reserved names are pre-seeded so no package can claim them. For example, with no keyword
        // suffix configured, a package named PUBLIC becomes schema PUBLIC_1.
        schemaNames.add("INFORMATION_SCHEMA");
        schemaNames.add("SYSTEM_LOBS");
        schemaNames.add("PUBLIC");
        // The prepass runs before the emptiness scan below, so any schemas it adds count when
        // deciding whether to keep an empty package.
        if (this.requiresPackagePrepass()) {
            for(int index = 0; index < packageCount; ++index) {
                MetaPackage metaPackage = this.utility.getPackage(index);
                if (metaPackage.getObjectCount() > 0) {
                    this.addPackageEntries(target, metaPackage, schemas);
                }
            }
        }

        // Set to true when at least one non-skipped package holds objects; the scan stops at the
        // first such package.
        boolean hasNonEmptyPackage = false;

        int packageIndex;
        MetaPackage metaPackage;
        for(packageIndex = 0; packageIndex < packageCount; ++packageIndex) {
            metaPackage = this.utility.getPackage(packageIndex);
            ContextList contextList = contextSource == null ? null : contextSource.findContextList(metaPackage.name);
            if (!this.isPackageSkipped(metaPackage) && metaPackage.getObjectCount() > 0) {
                hasNonEmptyPackage = true;
                break;
            }
        }

        for(packageIndex = 0; packageIndex < packageCount; ++packageIndex) {
            metaPackage = this.utility.getPackage(packageIndex);
            ContextList contextList = contextSource == null ? null : contextSource.findContextList(metaPackage.name);
            // A package is kept if it is not skipped and has objects. When no package has objects
            // and no schema exists yet, only the first non-skipped empty package is kept: once it
            // is added, schemas is no longer empty. With three empty packages, exactly one schema
            // results.
            if (!this.isPackageSkipped(metaPackage) && (metaPackage.getObjectCount() != 0 || !hasNonEmptyPackage && schemas.isEmpty())) {
                MetaSchema driverSchema = null;
                String driverName = this.session.getDriver().toUpperCase();
                int schemaCount;
                if (metaPackage.name.equals(driverName)) {
                    schemaCount = schemas.size();

                    for(int schemaIndex = 0; schemaIndex < schemaCount && driverSchema == null; ++schemaIndex) {
                        MetaSchema candidate = schemas.get(schemaIndex);
                        if (!candidate.isNative() && candidate.name.equals(driverName)) {
                            driverSchema = schemas.get(schemaIndex);
                        }
                    }
                }

                MetaSchema schema = new MetaSchema(this.result, metaPackage, metaPackage.isNative());
                // A name from the context list wins as given; otherwise a unique name is made from
                // getPackageName, reusing a stripped base name when that is free.
                if (contextList != null && contextList.getName() != null) {
                    schema.name = contextList.getName();
                } else {
                    schema.name = makeUniqueName(this, this.getPackageName(metaPackage), schemaNames, true);
                }

                schemas.add(schema);
                // Rebuilt per package so names from one package never leak into another.
                this.columnNames = this.buildNameMap(metaPackage);
                MetaFamily rootFamily = new MetaFamilySchema(this, schema, contextList);
                if (contextList != null) {
                    // Names reserved by the context list join usedNames, so generated names avoid
                    // them.
                    contextList.collectNames(this.usedNames);
                }

                // Pending families are named first, in package object order, with mode -1;
                // deferred families are named afterwards with mode -2 and so see every name the
                // pending ones took.
                Iterator objectIterator = metaPackage.getObjects().iterator();

                MetaObject object;
                MetaFamily family;
                while(objectIterator.hasNext()) {
                    object = (MetaObject)objectIterator.next();
                    family = this.pendingNodes.get(object);
                    if (family != null) {
                        family.applyNames(this.usedNames, -1);
                    }
                }

                objectIterator = this.deferredNodes.iterator();

                while(objectIterator.hasNext()) {
                    LinkedList deferred = (LinkedList)objectIterator.next();
                    Iterator deferredIterator = deferred.iterator();

                    while(deferredIterator.hasNext()) {
                        MetaFamily deferredFamily = (MetaFamily)deferredIterator.next();
                        deferredFamily.applyNames(this.usedNames, -2);
                    }
                }

                // Position numbering runs only after both naming passes over the same families
                // have finished.
                objectIterator = metaPackage.getObjects().iterator();

                while(objectIterator.hasNext()) {
                    object = (MetaObject)objectIterator.next();
                    family = this.pendingNodes.get(object);
                    if (family != null) {
                        this.assignPositions(family);
                    }
                }

                objectIterator = this.deferredNodes.iterator();

                while(objectIterator.hasNext()) {
                    LinkedList deferred = (LinkedList)objectIterator.next();
                    Iterator deferredIterator = deferred.iterator();

                    while(deferredIterator.hasNext()) {
                        MetaFamily deferredFamily = (MetaFamily)deferredIterator.next();
                        this.assignPositions(deferredFamily);
                    }
                }

                ArrayList<DbTableMeta> tables = new ArrayList<>(rootFamily.children.size());

                // PhoenixException is rethrown unchanged; any other failure while mapping tables
                // is wrapped with error code 9621.
                try {
                    Iterator childIterator = rootFamily.children.iterator();

                    while(childIterator.hasNext()) {
                        MetaFamily child = (MetaFamily)childIterator.next();
                        this.addTableMapping(child, schema, tables, target);
                    }
                } catch (PhoenixException e) {
                    throw e;
                } catch (Exception e) {
                    throw PhoenixErrorFactory.createErrorWithCause(null, e, 9621);
                }

                // Give position columns sharing a prefix distinct, numbered names.
                String positionLabel = this.uppercaseIdentifiers ? this.positionName.toUpperCase() : this.positionName;
                // Position columns are found by this suffix. With positionName pos and
                // upper-casing on, the suffix is _POS.
                String positionSuffix = '_' + positionLabel;
                HashMap columnsByPrefix = new HashMap();
                Iterator tableIterator = tables.iterator();

                while(tableIterator.hasNext()) {
                    DbTableMeta table = (DbTableMeta)tableIterator.next();
                    Iterator columnIterator = java.util.Arrays.asList(table.getColumns2()).iterator();

                    while(columnIterator.hasNext()) {
                        Column column = (Column)columnIterator.next();
                        // Only nullable, non-indexed columns are grouped. The prefix is the text
                        // before the last suffix occurrence, and a name without the suffix falls
                        // under the empty prefix.
                        if (column.isNullable2() && !column.isIndexed()) {
                            int suffixIndex = column.name.lastIndexOf(positionSuffix);
                            String prefix = suffixIndex < 0 ? "" : column.name.substring(0, suffixIndex);
                            LinkedList prefixColumns = (LinkedList)columnsByPrefix.get(prefix);
                            if (prefixColumns == null) {
                                prefixColumns = new LinkedList();
                                columnsByPrefix.put(prefix, prefixColumns);
                            }

                            prefixColumns.add(column);
                        }
                    }

                    Iterator entryIterator = columnsByPrefix.entrySet().iterator();

                    while(entryIterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)entryIterator.next();
                        LinkedList prefixColumns = (LinkedList)entry.getValue();
                        // A group of one keeps an unnumbered name; larger groups are numbered from
                        // 1, for example POS_1 and POS_2.
                        int counter = prefixColumns.size() == 1 ? 0 : 1;
                        int baseLength = 0;
                        StringBuilder builder = new StringBuilder();
                        String prefix = (String)entry.getKey();
                        // The prefix is left out when it is empty or equals the table name. In
                        // table ORDERS, a column ORDERS_POS that is alone in its group becomes
                        // POS, while ITEMS_POS keeps its name.
                        if (!prefix.equals(table.name) && !prefix.isEmpty()) {
                            builder.append(prefix).append('_');
                        }

                        builder.append(positionLabel);
                        if (counter > 0) {
                            builder.append('_');
                            baseLength = builder.length();
                        }

                        Iterator prefixIterator = prefixColumns.iterator();

                        while(prefixIterator.hasNext()) {
                            Column column = (Column)prefixIterator.next();
                            if (counter > 0) {
                                // Truncating to the base length lets each new number replace the
                                // previous one instead of being appended to it.
                                builder.setLength(baseLength);
                                builder.append(counter++);
                            }

                            String newName = builder.toString();
                            // A rename is skipped when the column already has the name or another
                            // column holds it, so on a collision the column keeps its old name.
                            if (!column.name.equals(newName) && table.findColumn(newName) == null) {
                                table.renameColumn(column.name, newName);
                            }
                        }
                    }

                    // Cleared per table so that prefix groups never span tables.
                    columnsByPrefix.clear();
                }

                // At FINEST level the finished schema, its tables and their columns are dumped
                // between separator lines.
                if (this.logBuilder.isFinestLoggable()) {
                    this.logBuilder.startLogMessage();
                    this.logBuilder.addText(" ________________________________________________________________________________");
                    this.logBuilder.log(Level.FINEST, "MetaMapBuilder");
                    this.logBuilder.startLogMessage();
                    this.logBuilder.addText("]");
                    this.logBuilder.log(Level.FINEST, "MetaMapBuilder");
                    this.logBuilder.startLogMessage();
                    this.logBuilder.addText("] ").addText(schema.toString());
                    this.logBuilder.log(Level.FINEST, "MetaMapBuilder");
                    tableIterator = tables.iterator();

                    while(tableIterator.hasNext()) {
                        DbTableMeta table = (DbTableMeta)tableIterator.next();
                        this.logBuilder.startLogMessage();
                        this.logBuilder.addText("]   ").addText(table.toString());
                        this.logBuilder.log(Level.FINEST, "MetaMapBuilder");
                        Iterator columnIterator = java.util.Arrays.asList(table.getColumns2()).iterator();

                        while(columnIterator.hasNext()) {
                            Column column = (Column)columnIterator.next();
                            this.logBuilder.startLogMessage();
                            this.logBuilder.addText("]     ").addText(column.toString());
                            this.logBuilder.log(Level.FINEST, "MetaMapBuilder");
                        }
                    }

                    this.logBuilder.startLogMessage();
                    this.logBuilder.addText("]________________________________________________________________________________");
                    this.logBuilder.log(Level.FINEST, "MetaMapBuilder");
                }

                // Routine lookup is deferred to a loader. The default getAdditionalLabels returns
                // null, so the schema's routines stay unset.
                schema.setTables(tables);
                schema.setLoader(new Runnable() {
                    @Override
                    public void run() {
                        List routines = MetaMapBuilder.this.getAdditionalLabels(schema);
                        if (routines != null) {
                            schema.setRoutines(routines);
                        }

                    }
                });
                // Resets the per-package naming and family state before the next package is
                // processed.
                this.usedNames.clear();
                this.pendingNodes.clear();
                this.deferredNodes.clear();
            }
        }

        this.result.setSchemas(schemas);

        // Runs after all schemas exist; each call looks only at tables within one schema.
        for (MetaSchema schema : schemas) {
            this.addRelationships(schema, relationships);
        }

        this.result.setRelationships(relationships);
        return this.result;
    }

    /**
     * Hook that does nothing by default; it is called only when requiresPackagePrepass returns
     * true.
     */
    protected void addPackageEntries(AbstractPhoenixSession target, MetaPackage metaPackage, List<MetaSchema> schemas) {
    }

    /**
     * Key column with the default 64-bit integer type, used for position columns.
     */
    protected NativeField createIdColumn(AbstractPhoenixSession target, MetadataNode node) {
        return this.buildColumn(node, this.typeFactory.getDefaultInt64Type(target));
    }

    /**
     * Nullable, non-key data column with the default binary type, used for RAWDATA children.
     */
    protected NativeField createScalarColumn(AbstractPhoenixSession target, MetadataNode node) {
        return this.buildDataColumn(node, this.typeFactory.getDefaultBinaryType(target));
    }

    /**
     * Key column with the default string type, used for hierarchy columns.
     */
    protected NativeField createHierarchyColumn(AbstractPhoenixSession target, MetadataNode node) {
        return this.buildColumn(node, this.typeFactory.getDefaultStringType(target));
    }

    /**
     * Nullable, non-key data column with the default JSON type, used for JSONIFIED children.
     */
    protected NativeField createJsonColumn(AbstractPhoenixSession target, MetadataNode node) {
        return this.buildDataColumn(node, this.typeFactory.getDefaultJsonType(target));
    }

    /**
     * Creates the field through the node's root and marks it as a required key that is neither
     * ordered nor read-only; callers then adjust flags and the type path.
     */
    private NativeField buildColumn(MetadataNode node, AbstractColumnType columnType) {
        NativeField field = node.getRoot().createField(node, columnType.getNativeName());
        field.name = node.getName();
        field.setOrdered(false);
        field.setReadOnly(false);
        field.setRequired(true);
        field.setKey(true);
        return field;
    }

    /**
     * Ordered, read-only and source name come from the node when it is a MetadataField. Length is
     * copied only when getNegatedLength is positive, otherwise the field keeps whatever length
     * createField gave it.
     */
    private NativeField buildDataColumn(MetadataNode node, AbstractColumnType columnType) {
        NativeField field = node.getRoot().createField(node, columnType.getNativeName());
        field.name = node.getName();
        if (node instanceof MetadataField) {
            field.setOrdered(((MetadataField)node).isOrdered());
            field.setReadOnly(((MetadataField)node).isReadOnly());
            if (((MetadataField)node).getNegatedLength() > 0) {
                field.length = ((MetadataField)node).getNegatedLength();
            }
        } else {
            field.setOrdered(false);
            field.setReadOnly(false);
        }

        field.setRequired(true);
        field.setKey(false);
        field.setNullable(true);
        if (node instanceof MetadataField) {
            field.setSourceName(((MetadataField)node).getSourceName());
        }

        return field;
    }

    protected String getPackageName(MetaPackage metaPackage) {
        return metaPackage.name;
    }

    /**
     * Recursive: nested families that are not fields become their own tables before this one. The
     * current table is appended only after all its children are handled, so nested tables precede
     * their parent in the list.
     */
    private void addTableMapping(MetaFamily family, MetaSchema schema, ArrayList<DbTableMeta> tables, AbstractPhoenixSession target) {
        DbTableMeta table;
        // An object-backed family maps to a top-level table, while a field-backed family maps to a
        // table owned by the field's table.
        if (family.node instanceof MetaObject) {
            table = new DbTableMeta(family.name, schema, (MetaObject)family.node, family.destiny.getMappingType());
        } else {
            MetadataField field = (MetadataField)family.node;
            table = new DbTableMeta(family.name, schema, field.table, field, family.destiny.getMappingType());
        }

        // A child family takes its parent's metadata as parent and its column meta as key
        // override.
        if (family.parentMeta != null) {
            table.parent = family.parentMeta;
            table.keyOverride = family.parentMeta.getColumnMeta();
        }

        ArrayList columns = new ArrayList(family.children.size());
        int keyIndex = 0;

        for (MetaFamily child : family.children) {
            MetaNode node = (MetaNode)child.node;
            Column column;
            // Position columns get an integer id column, typed by the parent path plus the
            // position ordinal, and are non-null and writable.
            if (child.destiny == NodeKind.POSITION) {
                NativeField field = this.createIdColumn(target, node.getOwner());
                field.typeRef = new MetaPath(node.parent.typeRef, 0, ColumnType.positionOrdinal);
                field.setPosition(true);
                field.setNullable(false);
                field.setReadOnly(false);
                field.setOrdered(false);
                column = new Column(child.name, table, field, columns.size(), child.override);
            } else if (child.destiny == NodeKind.HIERARCHY) {
                NativeField field = this.createHierarchyColumn(target, node.getOwner());
                field.typeRef = new MetaPath(node.parent.typeRef, 0, ColumnType.hierarchyOrdinal);
                field.setPosition(true);
                field.setExternalId(true);
                field.setNullable(false);
                column = new Column(child.name, table, field, columns.size(), child.override);
            } else {
                MetadataField metadataField;
                if (child.destiny == NodeKind.JSONIFIED) {
                    metadataField = (MetadataField)node;
                    NativeField field = this.createJsonColumn(target, metadataField);
                    // The field path is re-rooted under the parent's path by skipping as many
                    // elements as the parent path has. For a parent a.b and a field a.b.c, this
                    // gives the parent path plus c.
                    field.typeRef = metadataField.parent == null ? metadataField.typeRef : appendPathSkipping(metadataField.parent.typeRef.countElements(), metadataField.parent.typeRef, metadataField.typeRef);
                    field.setFlagged(true);
                    column = new Column(child.name, table, field, metadataField, columns.size(), child.override);
                } else if (child.destiny == NodeKind.RAWDATA) {
                    metadataField = (MetadataField)node;
                    NativeField field = this.createScalarColumn(target, metadataField);
                    field.typeRef = metadataField.parent == null ? metadataField.typeRef : appendPathSkipping(metadataField.parent.typeRef.countElements(), metadataField.parent.typeRef, metadataField.typeRef);
                    field.setSpecial(true);
                    column = new Column(child.name, table, field, metadataField, columns.size(), child.override);
                } else {
                    // Non-field children contribute no column here and become separate tables
                    // through recursion.
                    if (!(node instanceof NativeField)) {
                        this.addTableMapping(child, schema, tables, target);
                        continue;
                    }

                    // An explicit family override wins; otherwise the session's type override for
                    // the field is used.
                    ColumnMetadata override = child.override;
                    if (override == null) {
                        override = target.getTypeOverride((NativeField)node);
                    }

                    column = new Column(child.name, table, (NativeField)node, columns.size(), override);
                    // Re-root the column path relative to its enclosing field or the table's base key.
                    if (child.origin == FieldOrigin.FIELD && node.parent != null) {
                        MetaPath containerPath;
                        // Without a base key, only non-simple paths that lie under the enclosing
                        // field's path are re-rooted.
                        if (table.baseKey == null) {
                            containerPath = node.typeRef.resolve(node.table, false).getParentField().typeRef;
                            if (node.typeRef.getType() != ColumnType.simpleOrdinal && node.typeRef.startsWith(containerPath)) {
                                column.dataType = appendPathSkipping(containerPath.countElements(), node.parent.typeRef, node.typeRef);
                            }
                        } else if (!node.typeRef.startsWith(table.baseKey)) {
                            containerPath = node.typeRef.resolve(node.table, false).getParentField().typeRef;
                            if (node.typeRef.startsWith(containerPath) && node.typeRef.iterator().next().stringValue.equals(table.baseKey.iterator().next().stringValue)) {
                                column.dataType = appendPathSkipping(table.baseKey.countElements(), table.baseKey, node.typeRef);
                            }
                        }
                    }
                }
            }

            // INHERITED columns are hidden and, by falling through, also marked as references;
            // ADDED and APPENDED columns are only marked as references.
            switch (child.origin) {
                case INHERITED:
                    column.setHidden(true);
                    // inherited columns are references as well
                case ADDED:
                case APPENDED:
                    column.setReference(true);
                    break;
                default:
                    break;
            }

            // Non-indexed key columns are numbered 0, 1, 2 and so on in child order through
            // setDisplayLength.
            if (child.origin.isKey() && !column.isIndexed()) {
                column.setDisplayLength(keyIndex++);
            }

            if (this.logBuilder.isFineLoggable()) {
                this.logBuilder.startLogMessage();
                this.logBuilder.addLogPair("name", table.name);
                MetaPath tablePath = table.getTypeMeta();
                this.logBuilder.addLogPair("table", tablePath == null ? "." : tablePath.serialize());
                this.logBuilder.addLogPair("column", column.dataType.serialize());
                this.logBuilder.log(Level.FINE, "MetaMapBuilder");
            }

            columns.add(column);
        }

        // A table without columns is dropped and only logged as a warning, so it never reaches the
        // schema or relationships.
        if (columns.isEmpty()) {
            if (this.logBuilder.isWarningLoggable()) {
                this.logBuilder.startLogMessage();
                this.logBuilder.addText("Empty table is not being persisted").addLogPair("table", table.getName());
                this.logBuilder.log(Level.WARNING, "MetaMapBuilder");
            }
        } else {
            table.initColumns(columns);
            tables.add(table);
        }
    }

    /**
     * Walks path, drops its first skipCount entries and chains the rest onto base. With skipCount
     * 2, base X and path a.b.c, the result is X.c; if skipCount is not less than the path length,
     * base is returned unchanged.
     */
    static MetaPath appendPathSkipping(int skipCount, MetaPath base, MetaPath path) {
        MetaPath result = base;
        Iterator iterator = path.iterator();

        while(skipCount-- > 0 && iterator.hasNext()) {
            iterator.next();
        }

        while(iterator.hasNext()) {
            MetaPath.MetaEntry entry = (MetaPath.MetaEntry)iterator.next();
            result = new MetaPath(result, entry);
        }

        return result;
    }

    /**
     * Groups the schema's tables by source object; groups of one table are skipped. Within a
     * group, every ordered pair is tested, so two tables with identical keys are linked in both
     * directions.
     */
    protected void addRelationships(MetaSchema schema, ArrayList<JoinRelation> relationships) {
        HashMap tablesByObject = new HashMap();
        Iterator tableIterator = java.util.Arrays.asList(schema.getTables()).iterator();

        while(tableIterator.hasNext()) {
            DbTableMeta table = (DbTableMeta)tableIterator.next();
            ArrayList group = (ArrayList)tablesByObject.get(table.getMetaObject());
            if (group == null) {
                group = new ArrayList();
                tablesByObject.put(table.getMetaObject(), group);
            }

            group.add(table);
        }

        for (ArrayList group : (Collection<ArrayList>)tablesByObject.values()) {
            if (group.size() == 1) {
                continue;
            }

            Column[][] keyColumns = new Column[group.size()][];
            int groupIndex = -1;

            for (DbTableMeta table : (ArrayList<DbTableMeta>)group) {
                ++groupIndex;
                // Unique columns are placed by getIndex, so each index must fall within zero and
                // the unique-column count, or the array store fails.
                keyColumns[groupIndex] = new Column[table.getUniqueColumns().length];
                for (Column column : table.getUniqueColumns()) {
                    keyColumns[groupIndex][column.getIndex()] = column;
                }
            }

            int groupSize = group.size();

            for(int parentIndex = 0; parentIndex < groupSize; ++parentIndex) {
                DbTableMeta parentTable = (DbTableMeta)group.get(parentIndex);

                for(int childIndex = 0; childIndex < groupSize; ++childIndex) {
                    if (childIndex != parentIndex) {
                        DbTableMeta childTable = (DbTableMeta)group.get(childIndex);
                        MetaObject metaObject = childTable.metaObject;
                        int keyLength = keyColumns[parentIndex].length;
                        // The child's leading key columns must match all of the parent's key
                        // columns by data type. A parent with no unique columns has keyLength 0
                        // and so matches every other table in its group.
                        if (this.countMatchingPrefix(keyColumns[childIndex], keyColumns[parentIndex]) >= keyLength) {
                            ForeignKey foreignKey = metaObject.createChildRelation(keyLength);
                            if (childTable.getParent() != null) {
                                foreignKey.parent = childTable.getParent();
                            }

                            // Relations are named parent_child_ChildRelationship after the two
                            // table names.
                            foreignKey.setName(parentTable.getName() + '_' + childTable.getName() + "_ChildRelationship");
                            // The child side is the child table's parent metadata when set,
                            // otherwise its source object.
                            foreignKey.setChild(childTable.parent == null ? childTable.metaObject : childTable.parent);

                            // Each key part maps the parent's key column definition to the child's
                            // column definition at the same position.
                            for(int part = 0; part < keyLength; ++part) {
                                foreignKey.setKeyPart(part, (MetaNode)keyColumns[parentIndex][part].getDefinition());
                                foreignKey.setColumn(part, keyColumns[childIndex][part].getDefinition());
                            }

                            relationships.add(new JoinRelation(this.result, foreignKey, parentTable, childTable, childTable.getUniqueColumns()));
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns 0 when columns is shorter than prefix, otherwise the index of the first data-type
     * mismatch, or the prefix length if all match. For columns A,B,C: prefix A,B gives 2 and
     * prefix A,X gives 1.
     */
    private int countMatchingPrefix(Column[] columns, Column[] prefix) {
        if (columns.length < prefix.length) {
            return 0;
        } else {
            for(int index = 0; index < prefix.length; ++index) {
                if (!columns[index].dataType.equals(prefix[index].dataType)) {
                    return index;
                }
            }

            return prefix.length;
        }
    }

    /**
     * Each family gets a fresh name set, so names only need to be unique among siblings. The
     * counter rises before each POSITION child is named: children before the first position get 0,
     * the first position child gets 1, and later non-position children share the current count.
     */
    private void assignPositions(MetaFamily family) {
        HashSet names = new HashSet();
        int position = 0;

        for (MetaFamily child : family.children) {
            if (child.destiny == NodeKind.POSITION) {
                ++position;
            }

            child.applyNames(names, position);
        }

    }

    /**
     * Hook giving the object name used in the name map; defaults to the object's own name.
     */
    protected String getObjectName(MetaObject object) {
        return object.name;
    }

    /**
     * In the first pass, hidden objects are left out. A native table's name is kept only if it
     * equals the native name ignoring case, and other objects use getObjectName. Without
     * integration names, a second pass sets every native table's name to its native object name
     * and fills any missing node names.
     */
    private Map<BaseMetadata, String> buildNameMap(MetaPackage metaPackage) {
        int objectCount = metaPackage.getObjectCount();
        Map<BaseMetadata, String> names = new HashMap<>();

        MetaObject object;
        for(int index = 0; index < objectCount; ++index) {
            object = metaPackage.getObject(index);
            if (!this.isColumnHidden(object)) {
                String objectName = this.getObjectName(object);
                String nativeName = object instanceof NativeTable ? ((NativeTable)object).getObjectName() : null;
                if (nativeName != null && !this.useIntegrationNames) {
                    if (objectName.equalsIgnoreCase(nativeName)) {
                        names.put(object, nativeName);
                    }
                } else {
                    names.put(object, objectName);
                }

                this.addColumnNames(names, object);
            }
        }

        if (!this.useIntegrationNames) {
            for(int index = 0; index < objectCount; ++index) {
                object = metaPackage.getObject(index);
                if (!this.isColumnHidden(object) && object instanceof NativeTable) {
                    names.put(object, ((NativeTable)object).getObjectName());
                    this.addLabelNames(names, object);
                }
            }
        }

        return names;
    }

    /**
     * Hook giving the column name used in the name maps; defaults to the node's own name.
     */
    protected String getColumnName(MetaNode node) {
        return node.name;
    }

    /**
     * Name priority: a system name when mapping is on and one exists, then the column name when
     * integration names are used or no label exists, then the label only if it matches the column
     * name ignoring case. Otherwise no entry is made here. Skipped nodes and their subtrees are
     * left out.
     */
    private void addColumnNames(Map<BaseMetadata, String> names, BaseMetadata owner) {
        Iterator iterator = (owner instanceof MetadataField ? ((MetadataField)owner).getChildList() : ((MetaObject)owner).getChildren()).iterator();

        while(iterator.hasNext()) {
            MetaNode node = (MetaNode)iterator.next();
            if (!this.isColumnSkipped(node)) {
                String columnName = this.getColumnName(node);
                String label = node.getLabel();
                if (this.mapSystemColumnNames && this.getSystemColumnName(node) != null) {
                    names.put(node, this.getSystemColumnName(node));
                } else if (this.useIntegrationNames || label == null) {
                    names.put(node, columnName);
                } else if (columnName.equalsIgnoreCase(label)) {
                    names.put(node, label);
                }

                if (node instanceof MetadataField) {
                    this.addColumnNames(names, node);
                }
            }
        }

    }

    /**
     * Only fills nodes that still have no entry, so names chosen by addColumnNames are kept; the
     * walk recurses into field children and skips skipped nodes with their subtrees.
     */
    private void addLabelNames(Map<BaseMetadata, String> names, BaseMetadata owner) {
        Iterator iterator = (owner instanceof MetadataField ? ((MetadataField)owner).getChildList() : ((MetaObject)owner).getChildren()).iterator();

        while(iterator.hasNext()) {
            MetaNode node = (MetaNode)iterator.next();
            if (!this.isColumnSkipped(node)) {
                if (!names.containsKey(node)) {
                    String label = node.getLabel();
                    if (this.useIntegrationNames && label != null) {
                        names.put(node, label);
                    } else {
                        names.put(node, this.getColumnName(node));
                    }
                }

                if (node instanceof MetadataField) {
                    this.addLabelNames(names, node);
                }
            }
        }

    }

    /**
     * Returns null by default, which makes the schema loader leave routines unset.
     */
    protected List<Routine> getAdditionalLabels(MetaSchema schema) {
        return null;
    }

    /**
     * A foreign key is excluded when its parent's root object is hidden or when any key part or
     * mapped column is skipped.
     */
    protected boolean isExcludedIndex(ForeignKey foreignKey) {
        if (this.isColumnHidden(foreignKey.getParent().getRoot())) {
            return true;
        } else {
            int partCount = foreignKey.getKeyPartCount();

            for(int index = 0; index < partCount; ++index) {
                if (this.isColumnSkipped(foreignKey.getKeyPart(index))) {
                    return true;
                }

                if (this.isColumnSkipped(foreignKey.getColumn(index))) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Foreign-key names only get case applied, with no keyword suffix.
     */
    protected String getIndexName(ForeignKey foreignKey) {
        return this.applyCase(foreignKey.getName());
    }

    protected String getSequenceName(ParentRelation relation) {
        return this.applyCase(relation.getName());
    }

    /**
     * Upper-cases only when uppercaseIdentifiers is set; otherwise the name is returned as given.
     */
    protected String applyCase(String name) {
        return this.uppercaseIdentifiers ? name.toUpperCase() : name;
    }

    /**
     * The keyword test runs on the name as given, and the suffixed name is then cased.
     * formatIdentifier applies case first, so the test there sees the cased name.
     */
    protected String appendKeywordSuffix(String name) {
        return SqlKeywords.isKeyword(name) && this.keywordConflictSuffix != null ? this.applyCase(name + this.keywordConflictSuffix) : name;
    }

    protected String formatIdentifier(String name) {
        return this.appendKeywordSuffix(this.applyCase(name));
    }

    protected boolean isPackageNative(MetaPackage metaPackage) {
        return metaPackage.isNative();
    }

    /**
     * Skipped packages never become schemas and do not count when deciding whether any package
     * holds objects.
     */
    protected boolean isPackageSkipped(MetaPackage metaPackage) {
        return false;
    }

    /**
     * Excluded objects are left out of both name-map passes and make isExcludedIndex return true.
     */
    protected boolean isColumnHidden(MetaObject object) {
        return object.isExcluded();
    }

    /**
     * Hook returning false by default, so no node is skipped in naming or index checks.
     */
    protected boolean isColumnSkipped(MetaNode node) {
        return false;
    }

    @Override
    public int getSpecialCharBehavior() {
        return this.specialCharBehavior;
    }

    @Override
    public boolean isUppercaseIdentifiers() {
        return this.uppercaseIdentifiers;
    }

    @Override
    public String getKeywordConflictSuffix() {
        return this.keywordConflictSuffix;
    }

    /**
     * Matches a name ending in an underscore and digits; group 1 is the part before that
     * underscore.
     */
    static final Pattern TRAILING_NUMBER_PATTERN = Pattern.compile("^(.+)_[0-9]+$");

    /**
     * Builds an identifier-safe candidate, then tries in order: the keyword-suffixed form, the
     * candidate itself, its base with a trailing _n removed, and finally base_1, base_2 and so on.
     * With ORDERS and ORDERS_1 taken, ORDERS_1 yields ORDERS_2. The chosen name is added to
     * takenNames.
     */
    static String makeUniqueName(NamingOptions options, String name, Set<String> takenNames, boolean reuseBaseName) {
        String uniqueName = null;
        boolean uppercase = options.isUppercaseIdentifiers();
        String candidate;
        if (options.getSpecialCharBehavior() == 1) {
            candidate = uppercase ? name.toUpperCase() : name;
        } else if (name.isEmpty()) {
            // An empty name becomes a single underscore.
            candidate = Character.toString('_');
        } else {
            // Replace characters that are not valid in an identifier.
            char[] chars = name.toCharArray();
            StringBuilder builder = new StringBuilder();
            char current = uppercase ? Character.toUpperCase(chars[0]) : chars[0];
            // A first character that cannot start an identifier gets an underscore in front and is
            // kept only if it is a valid identifier part.
            if (Character.isJavaIdentifierStart(current)) {
                builder.append(current);
            } else {
                builder.append('_');
                if (Character.isJavaIdentifierPart(current)) {
                    builder.append(current);
                }
            }

            for(int index = 1; index < chars.length; ++index) {
                current = uppercase ? Character.toUpperCase(chars[index]) : chars[index];
                if (Character.isJavaIdentifierPart(current)) {
                    builder.append(current);
                } else if (options.getSpecialCharBehavior() == 2) {
                    if (builder.charAt(builder.length() - 1) != '_') {
                        builder.append('_');
                    }
                }
            }

            candidate = builder.toString();
        }

        // The keyword check always uses the upper-cased candidate, whatever the case setting.
        String keywordCandidate = uppercase ? candidate : candidate.toUpperCase();
        String suffix = options.getKeywordConflictSuffix();
        // For keywords, the suffixed form is tried first; if it is taken, the plain candidate is
        // tried next.
        if (suffix != null && SqlKeywords.isKeyword(keywordCandidate)) {
            String suffixed = candidate + suffix;
            if (!takenNames.contains(suffixed)) {
                uniqueName = suffixed;
            }
        }

        if (uniqueName == null && !takenNames.contains(candidate)) {
            uniqueName = candidate;
        }

        if (uniqueName == null) {
            // The stripped base is reused only when reuseBaseName is set, but later numbering
            // still starts from it. ORDERS_1 with ORDERS taken is numbered as ORDERS_n.
            Matcher matcher = TRAILING_NUMBER_PATTERN.matcher(candidate);
            if (matcher.matches()) {
                candidate = matcher.group(1);
                if (reuseBaseName && !takenNames.contains(candidate)) {
                    uniqueName = candidate;
                }
            }
        }

        // Ends at the first free number, because takenNames is finite.
        for(int counter = 1; uniqueName == null; ++counter) {
            String numbered = candidate + '_' + Integer.toString(counter);
            if (!takenNames.contains(numbered)) {
                uniqueName = numbered;
            }
        }

        takenNames.add(uniqueName);
        return uniqueName;
    }
}
