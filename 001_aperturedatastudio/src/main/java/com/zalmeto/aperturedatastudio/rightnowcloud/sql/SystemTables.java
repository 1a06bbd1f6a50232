/*
 * Builds the rows of several system tables on demand. fillSystemTable checks that the session's
 * environment supports the table named by schemaRef, calls prepare, and dispatches on the id
 * SystemTableMap gives that name to one private fill method. It then calls markDone(true). Each
 * fill method reads state from the database, its sessions, statements, cache strategies or
 * procedure metadata, builds rows with newRow, sets positional columns and passes each row to
 * addRow. The two procedure-column tables first locate a procedure through findProcedure. It reads
 * the procedure name and schema from the query's conditions via resolveReference and may register
 * the procedure's table with the session's adapter.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.sql.Timestamp;
import java.util.ArrayList;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ProcedureMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ViewMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.IdentifierQuoter;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ObjectIterator;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ObjectList;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.DatabaseProperties;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistedTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.scriptio.ScriptServices;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.store.NumberFactory;

/**
 * Statement that fills the system table whose name is carried by its inherited schemaRef.
 */
public class SystemTables extends BaseStatement
{
    static String revision = "$Revision$";

    /**
     * Package-private, so only code in this package creates these statements.
     */
    SystemTables(Database database, SchemaRef schema) throws SchemaException
    {
        super(database, schema, 0);
    }

    @Override
    final void fillSystemTable(CloudSession session, MetadataContext context) throws SchemaException
    {
        // If the feature check fails, nothing is prepared, no rows are added and markDone is not
        // called.
        if (session.environment.features.supports(schemaRef.name)) {
            // prepare runs before dispatch, so every fill method below runs after it.
            prepare(session);
            // dispatch on the id of the requested system table
            switch (SystemTableMap.lookup(schemaRef.name)) {
                case 7:
                    fillProcedureColumns(session, context);
                    break;
                case 22:
                    fillPersistence(session);
                    break;
                case 24:
                    fillSessionInfo(session);
                    break;
                case 25:
                    fillDatabaseProperties(session);
                    break;
                case 26:
                    fillSessions(session);
                    break;
                case 32:
                    fillColumnInfo(session);
                    break;
                case 46:
                    fillCaches(session);
                    break;
                case 47:
                    fillAdapters(session);
                    break;
                case 51:
                    fillProcedureColumnResults(session, context);
                    break;
                // Ids with no case here add no rows but still fall through to markDone(true).
                default:
                    break;
            }
            // Reached for every supported name, including unmatched ids, so the table is marked
            // done even when it is empty.
            markDone(true);
        }
    }

    // Lists the persistence entries of the cacheable statements in the session's schema
    private final void fillPersistence(CloudSession session) throws SchemaException
    {
        // Matching persistence objects are first collected into their own list, then a second
        // iterator over that list builds the rows.
        ObjectList list = new ObjectList();
        ObjectIterator i = database.statements.iterator();
        while (i.hasNext()) {
            BaseStatement statement = (BaseStatement) i.next();
            // Only cacheable statements whose schema reference the session has are considered, and
            // those without a persistence object are skipped.
            if (statement.isCacheable() && session.hasSchemaRef(statement.getSchemaRef())) {
                PersistedTable persistence = statement.getPersistence();
                if (persistence != null) {
                    list.add(persistence);
                }
            }
        }
        i = list.iterator();
        while (i.hasNext()) {
            PersistedTable table = (PersistedTable) i.next();
            Object[] row = newRow();
            // Column 0 is the quoted table name; columns 1 to 7 are its numeric counters, boxed
            // through NumberFactory so they can sit in the object row.
            row[0] = IdentifierQuoter.getInstance().quote(table.getName());
            row[1] = NumberFactory.box(table.getFileSize());
            row[2] = NumberFactory.box(table.getFreeSize());
            row[3] = NumberFactory.box(table.getRowCount());
            row[4] = NumberFactory.box(table.getCacheSize());
            row[5] = NumberFactory.box(table.getCacheUsed());
            row[6] = NumberFactory.box(table.getReadCount());
            row[7] = NumberFactory.box(table.getWriteCount());
            addRow(row);
        }
    }

    /**
     * Emits a name/value table of thirteen rows in a fixed order, with flags rendered as the
     * literals TRUE or FALSE.
     */
    private final void fillSessionInfo(CloudSession session) throws SchemaException
    {
        Object row[];

        row = newRow();
        row[0] = "SESSION_ID";
        row[1] = String.valueOf(session.getSessionId());
        addRow(row);

        row = newRow();
        row[0] = "AUTOCOMMIT";
        row[1] = session.isAutoCommit() ? "TRUE" : "FALSE";
        addRow(row);

        row = newRow();
        row[0] = "USER";
        row[1] = session.getConnectionInfoName();
        addRow(row);

        row = newRow();
        row[0] = "SESSION_READONLY";
        row[1] = session.isReadOnly() ? "TRUE" : "FALSE";
        addRow(row);

        row = newRow();
        row[0] = "DATABASE_READONLY";
        // Unlike SESSION_READONLY above, which is per session, this row reports the read-only flag
        // of the whole database.
        row[1] = database.readOnly ? "TRUE" : "FALSE";
        addRow(row);

        row = newRow();
        row[0] = "MAXROWS";
        row[1] = String.valueOf(session.getBaseFlags());
        addRow(row);

        row = newRow();
        row[0] = "DATABASE";
        row[1] = database.getName();
        addRow(row);

        row = newRow();
        row[0] = "LOG_CONFIG_FILE";
        row[1] = CloudSession.loggingConfigPath;
        addRow(row);

        row = newRow();
        row[0] = "DB_FILE_PREFIX";
        row[1] = database.getFilePrefix();
        addRow(row);

        row = newRow();
        row[0] = "DB_FILE_LOCATION";
        row[1] = database.getFileLocation();
        addRow(row);

        row = newRow();
        row[0] = "IDENTITY";
        // String.valueOf on an object turns a null cached number into the text "null" instead of
        // throwing.
        row[1] = String.valueOf(session.getCachedNumber());
        addRow(row);

        row = newRow();
        row[0] = "SCHEMA";
        // getSchemaName is called with null, and String.valueOf likewise gives "null" if it
        // returns null.
        row[1] = String.valueOf(session.getSchemaName(null));
        addRow(row);

        row = newRow();
        row[0] = "TIMEZONE";
        // The zone id comes from the session's client calendar, not from the JVM default zone.
        row[1] = session.getClientCalendar().getTimeZone().getID();
        addRow(row);
    }

    /**
     * One row of eleven columns for each session that sessionsFor returns for the requesting
     * session.
     */
    private final void fillSessions(CloudSession session) throws SchemaException
    {
        Object[] row;
        CloudSession[] list = database.sessions.sessionsFor(session);

        for (int i = 0; i < list.length; ++i) {
            CloudSession s = list[i];
            row = newRow();
            row[0] = NumberFactory.box(s.getSessionId());
            // The start time goes through DateTimeConverter rather than being stored as returned.
            row[1] = DateTimeConverter.convert(s.getStartTime());
            row[2] = s.getConnectionInfoName();
            row[3] = NumberFactory.box(s.isConnected());
            row[4] = NumberFactory.box(s.isAutoCommit());
            row[5] = NumberFactory.box(s.isReadOnly());
            row[6] = NumberFactory.box(s.getBaseFlags());
            // longValue() is called directly here, so each listed session needs a non-null cached
            // number, unlike fillSessionInfo, which goes through String.valueOf.
            row[7] = NumberFactory.box(s.getCachedNumber().longValue());
            row[8] = NumberFactory.box(s.getPendingRequestCount());
            row[9] = s.getSchemaName(null);
            row[10] = s.getDefaultFetchSize();
            addRow(row);
        }
    }

    /**
     * Every row has catalog SESSION and schema database.properties: first one row per
     * DatabaseProperties entry, then four fixed rows for script format, write delay, ignore case
     * and referential integrity.
     */
    private final void fillDatabaseProperties(CloudSession session) throws SchemaException
    {
        String catalog = "SESSION";
        String schema = "database.properties";
        Object[] row;
        DatabaseProperties info = database.getDatabaseProperties();
        ObjectIterator i = info.getEntries().iterator();
        while (i.hasNext()) {
            // Element 0 of each entry is the property name and element 2 goes to the type column,
            // while the value column comes from lookup by that name rather than from the entry.
            Object[] entry = (Object[]) i.next();
            row = newRow();
            row[0] = catalog;
            row[1] = schema;
            row[2] = entry[0];
            row[3] = info.lookup((String) row[2]);
            row[4] = entry[2];
            addRow(row);
        }
        // adds options read from the database itself
        row = newRow();
        row[0] = catalog;
        row[1] = schema;
        row[2] = "SCRIPTFORMAT";
        // The script format number indexes FORMAT_NAMES. Any exception, such as an index outside
        // the array, is discarded, and the row is still added without row[3] being assigned here.
        try {
            row[3] = ScriptServices.FORMAT_NAMES[database.scriptOptions.getScriptFormat()];
        }
        catch (Exception e) {
            // do nothing
        }
        row[4] = "java.lang.String";
        addRow(row);

        row = newRow();
        row[0] = catalog;
        row[1] = schema;
        row[2] = "WRITE_DELAY";
        // String concatenation turns the write delay into text, e.g. 500 becomes "500".
        row[3] = "" + database.scriptOptions.getWriteDelay();
        row[4] = "int";
        addRow(row);

        row = newRow();
        row[0] = catalog;
        row[1] = schema;
        row[2] = "IGNORECASE";
        row[3] = database.isIgnoreCase() ? "true" : "false";
        row[4] = "boolean";
        addRow(row);

        row = newRow();
        row[0] = catalog;
        row[1] = schema;
        row[2] = "REFERENTIAL_INTEGRITY";
        row[3] = database.isReferentialIntegrity() ? "true" : "false";
        row[4] = "boolean";
        addRow(row);
    }

    /**
     * One row per column from the statements' column iterator. Columns 5 and 7 are constants, and
     * column 4 holds a maximum chosen by the column's type code.
     */
    private final void fillColumnInfo(CloudSession session) throws SchemaException
    {
        ValueFormatter formatter = new ValueFormatter(database);
        // The constant strings are built once, outside the loop, and shared by every row.
        String zero = NumberFactory.box("0");
        String maxInt = NumberFactory.box(String.valueOf(Integer.MAX_VALUE));
        String maxLong = String.valueOf(Long.MAX_VALUE);
        String no = NumberFactory.box("NO");
        ObjectIterator i = database.statements.columnIterator();
        Object row[];
        while (i.hasNext()) {
            row = newRow();
            ColumnDescriptor column = (ColumnDescriptor) i.next();
            int type = column.getType();
            String name = column.getTable().name;
            row[0] = formatter.format(column);
            row[1] = column.getSchemaName();
            row[2] = name;
            row[3] = SqlTypeNames.typeName(type);
            row[5] = zero;
            row[6] = String.valueOf(column.getIncrement());
            row[7] = no;
            row[8] = String.valueOf(column.getStartValue());
            // Type code 4 gets "2147483647" (Integer.MAX_VALUE), and every other type code gets
            // "9223372036854775807" (Long.MAX_VALUE).
            switch (type) {
                case 4:
                    row[4] = maxInt;
                    break;
                default:
                    row[4] = maxLong;
                    break;
            }
            addRow(row);
        }
    }

    /**
     * One row per statement whose cache strategy matches that statement and has a non-null
     * definition.
     */
    private final void fillCaches(CloudSession session) throws SchemaException
    {
        ValueFormatter formatter = new ValueFormatter(database);
        ObjectIterator i = database.statements.iterator();
        // A single name builder serves the whole loop; append is called once for each matched
        // statement, before build produces column 2.
        QualifiedNameBuilder nameBuilder = new QualifiedNameBuilder();
        while (i.hasNext()) {
            BaseStatement statement = (BaseStatement) i.next();
            CacheStrategy strategy = statement.getCacheStrategy();
            CacheDefinition definition = strategy.getDefinition();
            if (strategy.matchesTable(statement) && definition != null) {
                nameBuilder.append(statement);
                Object[] row = newRow();
                row[0] = formatter.format(statement);
                row[1] = statement.getName();
                row[2] = nameBuilder.build();
                // The table type is REMOTE RELATIONAL when the definition has a referencing value,
                // and REMOTE TABLE otherwise.
                row[3] = definition.getReferencing() != null ? "REMOTE RELATIONAL" : "REMOTE TABLE";
                row[4] = definition.resolveRefreshInterval();
                // Initial check code 1 maps to FIRSTUSE, and any other value maps to
                // ONFIRSTCONNECT.
                row[5] = definition.resolveInitialCheck() == 1 ? "FIRSTUSE" : "ONFIRSTCONNECT";
                String persistence;
                // Persistence code 1 gives TEMPORARY and 2 gives MEMORY; any other code, including
                // 0 or a negative one, falls back to DISK.
                switch (definition.resolvePersistence()) {
                    case 1:
                        persistence = "TEMPORARY";
                        break;
                    case 2:
                        persistence = "MEMORY";
                        break;
                    default:
                        persistence = "DISK";
                }
                row[6] = persistence;
                row[7] = definition.enabled;
                row[8] = definition.resolveCallLimit();
                row[9] = definition.resolveRefreshMode();
                row[10] = definition.filter;
                CacheStrategy.CacheState state = strategy.getState();
                // row[11] is left unset when there is no state or the last refresh time is 0, so a
                // zero time is not shown as a timestamp at the epoch.
                if (state != null && state.lastRefreshTime != 0) {
                    row[11] = new java.sql.Timestamp(state.lastRefreshTime);
                }
                String status;
                // A missing state is reported as status 0, "new"; codes below 0 or above 4 become
                // "unknown".
                switch (state == null ? 0 : state.status) {
                    case 0:
                        status = "new";
                        break;
                    case 1:
                        status = "initialized";
                        break;
                    case 2:
                        status = "load aborted";
                        break;
                    case 3:
                        status = "invalid";
                        break;
                    case 4:
                        status = "dirty";
                        break;
                    default:
                        status = "unknown";
                }
                row[12] = status;
                addRow(row);
            }
        }
    }

    /**
     * One row per session from sessionsFor, describing only the adapter at index 0 of that
     * session's list, so every listed session needs at least one adapter.
     */
    private final void fillAdapters(CloudSession session) throws SchemaException
    {
        CloudSession[] list = database.sessions.sessionsFor(session);
        for (int i = 0; i < list.length; ++i) {
            CloudSession runner = list[i];
            AbstractCloudAdapter adapter = runner.adapter.get(0);
            // The view metadata supplies the name, type and config options columns, and the
            // adapter itself supplies the rest.
            ViewMetadata viewMeta = adapter.getMetadata();
            Object[] row = newRow();
            row[0] = NumberFactory.box(runner.getSessionId());
            row[1] = viewMeta.getName();
            row[2] = viewMeta.getType();
            row[3] = adapter.getVersion();
            row[4] = adapter.getProductName();
            row[5] = viewMeta.getConfigOptions();
            row[6] = adapter.getRefreshSettings().getValue();
            row[7] = NumberFactory.box(adapter.toOptionString());
            row[8] = NumberFactory.box(adapter.getFetchSize());
            row[9] = NumberFactory.box(adapter.getTimeout());
            row[10] = adapter.getDescription();
            addRow(row);
        }
    }

    // Looks up the value compared with the given column in the context's conditions;
    // with recurse == 0, also follows one level of column-to-column links.
    private final String resolveReference(CloudSession session, SchemaRef name1,
            String name2, MetadataContext context, int recurse) throws SchemaException
    {
        // Every link in the context that involves the given column is gathered into link0, and
        // both passes below scan this one list.
        ArrayList link0 = new ArrayList();

        context.collectReferences(name1, name2, link0);
        for (int i = 0; i < link0.size(); ++i) {
            ReferenceLink link = (ReferenceLink) link0.get(i);
            String name = null;
            // First pass: when the other side of a link has kind 1, it is resolved with argument
            // 12 and cast to String. The source side is tested before the target side, and the
            // first non-null result is returned.
            if (link.source.matches(name1, name2) && link.target.kind == 1) {
                name = (String) link.target.resolve(session, 12);
            }
            else if (link.target.matches(name1, name2) && link.source.kind == 1) {
                name = (String) link.source.resolve(session, 12);
            }
            if (name != null) {
                return name;
            }
        }
        // Second pass, only in the top-level call: other sides of kind 2 are followed to their
        // next schema ref and name and resolved with recurse 1, so the search goes at most one
        // level deep and cannot loop.
        if (recurse == 0) {
            for (int i = 0; i < link0.size(); ++i) {
                ReferenceLink link = (ReferenceLink) link0.get(i);
                String name = null;
                if (link.source.matches(name1, name2) && link.target.kind == 2) {
                    name = resolveReference(session, link.target.getNextSchemaRef(),
                        link.target.getNextName(), context, 1);
                }
                else if (link.target.matches(name1, name2) && link.source.kind == 2) {
                    name = resolveReference(session, link.source.getNextSchemaRef(),
                        link.source.getNextName(), context, 1);
                }
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * Finds the metadata of the procedure named by the PROCEDURE_NAME condition, in the schema
     * from PROCEDURE_SCHEM or else the session's current schema. Returns null when the session has
     * no adapter statement for that schema or the schema cache has no such procedure.
     */
    private final ProcedureMetadata findProcedure(CloudSession session, MetadataContext context,
       boolean collect)
            throws SchemaException
    {
        String name = resolveReference(session, schemaRef, "PROCEDURE_NAME",
            context, 0);
        String schema = resolveReference(session, schemaRef, "PROCEDURE_SCHEM",
            context, 0);
        if (schema == null) {
            schema = session.currentSchema.name;
        }
        // procedure is always required
        if (name == null) {
            // Error 269 is raised with this table's name and the name of the missing condition
            // column.
            throw ErrorFactory.create(269, new Object[]
                {
                    schemaRef.name,
                    "PROCEDURE_NAME",
                });
        }
        ViewMetadata view = database.views.lookup(schema);
        AbstractCloudAdapter adapter = session.getAdapterStatement(schema);
        if (adapter == null) {
            return null;
        }
        ProcedureMetadata meta = view.getSchemaCache(adapter).get(name);
        if (meta == null) {
            return null;
        }
        // For a procedure that is not remote, its table is registered through adapter.createTable.
        // This is skipped only when collect is false and the upper-cased view type equals the
        // literal tested below; the parameter table passes false and the result table passes true.
        if (!meta.isRemote()) {
            String type = meta.getView().getType();
            // A null type stays null, never equals the literal, and so always leads to
            // createTable.
            if (type != null) {
                type = type.toUpperCase();
            }
            if (!"SALESFORCE".equals(type) || collect) {
                adapter.createTable(meta);
            }
        }
        return meta;
    }

    // process schema.procedure.parameter information
    private final void fillProcedureColumns(CloudSession session, MetadataContext context) throws SchemaException
    {
        // Rows are produced only for remote procedures; for a non-remote one count stays 0, so the
        // table is empty even though findProcedure may have registered the procedure's table.
        ValueFormatter formatter = new ValueFormatter(database);
        ProcedureMetadata meta = findProcedure(session, context, false);
        if (meta != null) {
            int count = 0;
            if (meta.isRemote()) {
                count = meta.getColumnCount();
            }
            // names accumulates each column's type as the loop runs, so columns 5, 6 and 10 are
            // read after the current column's type has been added.
            ParameterNames names = new ParameterNames();
            Object[] row;
            for (int i = 0; i < count; ++i) {
                row = newRow();
                ColumnMeta meta0 = meta.getColumn(i);
                names.add(meta0.getType());
                // Column 0 is formatted from null and is therefore the same in every row.
                row[0] = formatter.format((Object) null);
                row[1] = meta.getView().getName();
                row[2] = meta.getName();
                row[3] = meta0.getName();
                row[4] = NumberFactory.box(1);
                row[5] = names.getNames();
                row[6] = names.getCount();
                row[7] = NumberFactory.box(meta0.getScale());
                row[8] = NumberFactory.box(meta0.getPrecision());
                row[9] = NumberFactory.box(meta0.getLength());
                row[10] = names.getSize();
                row[11] = meta0.isNullable() ? 1 : 0;
                row[12] = meta0.getDefaultValue();
                row[13] = meta0.getRemarks();
                // The ordinal position is 1-based, so the first parameter gets 1; columns 14 to 16
                // and 18 are not set here.
                row[17] = NumberFactory.box(i + 1);
                row[19] = meta.getName();
                addRow(row);
            }
        }
    }

    /**
     * Adds one row for each result of each procedure column, so a column with zero results adds no
     * rows. Unlike fillProcedureColumns, this does not test isRemote before reading the columns.
     */
    private final void fillProcedureColumnResults(CloudSession session, MetadataContext context) throws SchemaException
    {
        ValueFormatter formatter = new ValueFormatter(database);
        // Passing true as collect means findProcedure does not skip createTable because of the
        // view type.
        ProcedureMetadata meta = findProcedure(session, context, true);
        if (meta != null) {
            int count = meta.getColumnCount();
            Object[] row;
            for (int i = 0; i < count; ++i) {
                ColumnMeta column = meta.getColumn(i);
                int count0 = column.getResultCount();
                for (int j = 0; j < count0; ++j) {
                    row = newRow();
                    row[0] = formatter.format((Object) null);
                    row[1] = meta.getView().getName();
                    row[2] = meta.getName();
                    row[3] = column.getName();
                    row[4] = column.getResult(j);
                    addRow(row);
                }
            }
        }
    }

}
