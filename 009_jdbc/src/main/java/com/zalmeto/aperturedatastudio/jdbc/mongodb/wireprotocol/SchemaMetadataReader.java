/*
 * Reads database names, collection names and sampled column layouts from a MongoDB server for a
 * SQL-style metadata view. Each public method resets the shared BSONRequest cursor state, sends
 * one request, reads the reply and walks the returned BSON with BsonDocumentReader. The code
 * treats the reader's position arrays as [type byte offset, value offset, value length]. Session
 * schema filters decide which collections are flagged as matching, and the ShowInternalTables
 * option decides whether system databases and system collections are listed. getColumns samples
 * rows and folds every field, nested ones included, into MongoDBSchemaColumn objects through the
 * recursive collectColumns.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBError;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSchemaFilters;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.schemainfo.MongoDBSchemaColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.Transliterator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

/*
 * Read schema meta-data from MongoDB database
 */
public class SchemaMetadataReader
{
    private final MongoDBSession    session;
    private final BSONRequest       connection;
    private final MongoDBError      errorFactory;
    private final Transliterator    stringDecoder;
    /**
     * Read once from the ShowInternalTables option; it lets getTables list the admin, local and
     * config databases and lets isVisibleCollection show "system." collections.
     */
    private boolean                 showInternalTables;
    
    public SchemaMetadataReader(MongoDBSession session, BSONRequest connection)
    {
        this.session = session;
        this.connection = connection;
        this.errorFactory = this.session.getMongoDBError();
        // The connection's buffer pool decodes every name and type string read from reply buffers
        // here.
        this.stringDecoder = this.connection.getConnection().bufferPool;
        this.showInternalTables = session.getConfigOptions().getBooleanOption("ShowInternalTables");
    }
    
    /**
     * Element names looked up as raw bytes in listDatabases replies and in collection
     * descriptions.
     */
    private static final byte[] databasesKey = { 'd', 'a', 't', 'a', 'b', 'a', 's', 'e', 's' }; 
    private static final byte[] nameKey = { 'n', 'a', 'm', 'e' }; 
    private static final byte[] typeKey = { 't', 'y', 'p', 'e' };
    
    /**
     * Get the schema-list from the database. No filtering applies here.
     */
    public ArrayList <SchemaInfo> getSchemaListFromServer()
    {
        // Sends listDatabases and builds one SchemaInfo for each usable entry of the reply's
        // databases array; unlike the table methods, it applies no schema filter and no
        // system-database check.
        ArrayList <SchemaInfo>  schemaList = new ArrayList<>();
        connection.resetCursorState();

        int errKeyPos[];
        int dbKeyPos[];
        
        RequestMessage request = (new AuthCommandBuilder(session)).buildListDatabases();
        connection.sendMessage(request);
        // Reads the reply for the id one below the connection's current request id, which is the
        // request sendMessage has just sent.
        connection.readReply((connection.getRequestId() - 1));
  
        // A reply with no documents leaves the list empty and raises no error.
        if (0 < connection.getBatchSize())
        {
            BsonDocumentReader  reader = new BsonDocumentReader();
            connection.readRowUnchecked(reader); 
            
            byte buffer[];
            
            if (null != (dbKeyPos = reader.findKey(databasesKey)))
            {
                BsonDocumentReader  valueReader = new BsonDocumentReader();
                BsonDocumentReader  subReader = new BsonDocumentReader();
                int[]   pos = new int[3];
                
                SchemaInfo          schema;
                String              schemaName = null;
                
                buffer = reader.getBuffer();
                valueReader.wrap(buffer, dbKeyPos);
                
                while (valueReader.nextElement(pos))
                {
                    // Only entries of BSON type 3 (embedded document) are examined, and anything
                    // else in the array is skipped.
                    if (3 != buffer[pos[0]])
                    {
                        continue;
                    }
                    
                    subReader.wrap(buffer, pos);
                    
                    dbKeyPos = subReader.findKey(nameKey);
                    // The name must be present and of BSON type 2 (string), or the entry is
                    // ignored.
                    if (null == dbKeyPos || 2 != buffer[dbKeyPos[0]])
                    {
                        continue;
                    }
                    
                    try
                    {
                        // The decode skips the 4-byte length prefix; a name "sales" has value
                        // length 4+5+1 = 10, so 10-5 = 5 bytes are decoded.
                        schemaName = stringDecoder.decode(buffer, dbKeyPos[1]+4, dbKeyPos[2]-5);
                    }
                    catch (LoadException e)
                    {
                        // A name that cannot be decoded is dropped, and the rest of the list is
                        // still built.
                        schemaName = null;
                    }
                    
                    if (schemaName != null)
                    {
                        schema = new SchemaInfo(schemaName, true);
                        schemaList.add(schema);
                    }
                }
            }
            else
            {
                // Without a databases array the reply is an error document. Only an authorization
                // failure or the SNI message raises an exception; any other error, or a missing
                // errmsg, returns an empty list.
                String errmsg = null;
                
                if (null != (errKeyPos = reader.findField(BSONRequest.errmsgKey)))
                {
                    buffer = reader.getBuffer();
                    errmsg = new String(buffer, errKeyPos[1] + 4, errKeyPos[2] - 5);
                    
                    if (MongoDBError.isAuthError(errmsg))
                    {
                        int code = 0;
                        
                        if (null != (errKeyPos = reader.findField(BSONRequest.codeKey)))
                        {
                            // The error code is read as an int32 at the value offset and stays 0
                            // when the reply has no code field.
                            code = BsonDocumentReader.readInt32(buffer, errKeyPos[1]);
                        }

                        throw errorFactory.bsonError("Could not access \"admin\" database on server: " + errmsg + ".", code);
                    }
                    else if (errmsg.contains("no SNI name sent"))
                    {
                        throw errorFactory.bsonError("Unable to connect to the server: The driver does not support SSL Server Name Indication (SNI)", -1);
                    }
                }
            }
        }
        
        return schemaList;
    }

    /**
     * Read all the collections in the database and create a list of matching tables
     */
    public ArrayList <TableInfo> getTables(SchemaInfo schema)
    {
        // Lists collections from a namespace query reply, in which each row carries a qualified
        // "db.collection" name in its name field. Every visible collection is added, and the
        // filters only decide the matched flag stored in each TableInfo.
        ArrayList <TableInfo>		tableList = new ArrayList<>();
        BsonDocumentReader          reader;
        byte                        buffer[];
        int                         pos[];
        
        List <String>               tableFilters = getTableFilters(schema.getName());     
              
        // The system databases admin, local and config yield an empty list unless
        // ShowInternalTables is set.
        if (tableFilters == null || !(isUserDatabase(schema) || showInternalTables))
        {
            return tableList;
        }

        // Filtering is applied to the list of tables
        connection.resetCursorState();            
        
        RequestMessage request = (new AuthCommandBuilder(session)).buildNamespaceQuery(schema.getName());
        connection.sendMessage(request);
        
        try
        {
            connection.readReply(connection.getRequestId() - 1);
        }
        catch (PhoenixException e)
        {
            // This server message is reported as an invalid schema name, and any other failure is
            // rethrown unchanged.
            if (e.getMessage().contains("db already exists with different case"))
            {
                throw errorFactory.bsonError("Invalid schema name: " + e.getMessage(), -1);
            }
            
            throw e;
        }
        
        if (0 < connection.getBatchSize())
        {
            reader = new BsonDocumentReader();
            connection.readRow(reader);
            
            pos = reader.findKey(nameKey);
            buffer = reader.getBuffer();
            reader.wrap(buffer, pos);
            
            while (true)
            {
                // A row without a name field adds nothing, but the loop still moves on to the next
                // row.
                if (null != pos)
                {
                    String tableName = null;
                    try
                    {
                        tableName = stringDecoder.decode(buffer, pos[1]+4, pos[2]-5);
                    }
                    catch (LoadException e)
                    {
                        // A decode failure ends the scan and returns the tables collected so far.
                        return tableList;
                    }

                    // Only the first dot separates database from collection, so
                    // "sales.orders.archive" yields "orders.archive", and a name without a dot is
                    // used whole.
                    String[] splitName = tableName.toString().split("\\.", 2);
                    
                    if (2 == splitName.length)
                    {
                        tableName = splitName[1];
                    }
                    else
                    {
                        tableName = splitName[0];
                    }
                    
                    addTable(schema, tableName, tableFilters, tableList, false);                
                }
                // Handle the situation where there is more than one table
                if (connection.hasRemainingRows())
                { 
                    // The loop decodes from pos and buffer, so both are fetched again from the
                    // reader after each readRow.
                    connection.readRow(reader);
                    pos = reader.findKey(nameKey);
                    buffer = reader.getBuffer();
                }
                else
                {
                    break;
                }
            }
        }
        
        return tableList;
    }
    
    private static final byte[] cursorKey = { 'c','u','r','s','o','r' }; 
    private static final byte[]  idKey = {'i','d'};
    private static final byte[] firstBatchKey = { 'f','i','r','s','t','B','a','t','c','h' }; 
    private static final byte[] nsKey = { 'n','s' }; 

    private ByteKeyMatcher  fieldTree;

    /**
     * Read all the collections in the database and create a list of matching tables
     */
    public ArrayList <TableInfo> getTablesFromOpQuery(SchemaInfo schema)
    {
        // Sends listCollections and reads its cursor-style reply: cursor.id, cursor.ns and the
        // cursor.firstBatch array, then further rows while the cursor id is non-zero. As in
        // getTables, every visible collection is returned with a matched flag, and views are made
        // read-only.
        ArrayList <TableInfo>		tableList = new ArrayList<>();
        BsonDocumentReader          reader;
        byte                        buffer[];
        int                         pos[];
        
        List <String>               tableFilters = getTableFilters(schema.getName());     
              
        if (tableFilters == null || !(isUserDatabase(schema) || showInternalTables))
        {
            return tableList;
        }

        // Filtering is applied to the list of tables
        connection.resetCursorState();            
        
        RequestMessage request = (new AuthCommandBuilder(session)).buildListCollections(schema.getName());
        connection.sendMessage(request);
        
        try
        {
            connection.readReply(connection.getRequestId() - 1);
        }
        catch (PhoenixException e)
        {
            if (e.getMessage().contains("db already exists with different case"))
            {
                throw errorFactory.bsonError("Invalid schema name: " + e.getMessage(), -1);
            }
            
            throw e;
        }
        
        if (0 < connection.getBatchSize())
        {
            reader = new BsonDocumentReader();
            
            connection.readRowUnchecked(reader); 
            
            buffer = reader.getBuffer();
            
            // If ok is not true, the errmsg branch below decides whether to throw.
            if (connection.isTrueValue(buffer, reader.findField(BSONRequest.okKey)))
            {
                pos = reader.findKey(cursorKey);
                
                reader.wrap(buffer, pos);
                
                pos = reader.findKey(idKey);
                
                if (null != pos)
                {
                    // The cursor id and namespace are stored on the connection before the readRow
                    // loop further down, which runs only when this id is non-zero.
                    connection.setCursorId(BsonDocumentReader.readInt64(buffer, pos[1]));
                    
                    pos = reader.findKey(nsKey);
                    
                    // ns is a BSON string; its bytes, without the length prefix and the null
                    // terminator, are copied into a new array.
                    byte dbName[] = new byte[pos[2] - 5];
                    System.arraycopy(buffer, pos[1]+4, dbName, 0, pos[2]-5);
                    
                    connection.setNamespace(dbName);
                    
                    pos = reader.findKey(firstBatchKey);
                    
                    // firstBatch is walked only when it is a BSON array (type 4).
                    if (4 == buffer[pos[0]])
                    {
                        BsonDocumentReader usrReader = new BsonDocumentReader();
                        usrReader.wrap(buffer, pos);
                        
                        pos = new int[3];
                        String  name;
                        boolean isView;
                        
                        while (usrReader.hasMoreElements())
                        {
                            usrReader.nextElement(pos);
                            // The outer reader is reused to look inside each array element, which
                            // is a collection description with name and type fields.
                            reader.wrap(buffer, pos);

                            int[] namePos = reader.findKey(nameKey);
                            
                            if (null != namePos)
                            {
                                name = null;
                                try
                                {
                                    name = stringDecoder.decode(buffer, namePos[1]+4, namePos[2]-5);
                                }
                                catch (LoadException e)
                                {
                                    // An undecodable name is skipped, and the next element is
                                    // examined.
                                    continue;
                                }
                                
                                isView = isViewType(reader, buffer);
                                
                                // Views in firstBatch are kept only when the session uses OP_MSG.
                                if (isView && !session.useOpMsg())
                                {
                                    continue;
                                }

                                addTable(schema, name, tableFilters, tableList, isView);
                            }
                        }
                    }
                }
                
                // A non-zero cursor id means the server holds more rows, and each one is read as a
                // single collection description.
                if (0L != connection.getCursorId())
                {
                    reader = new BsonDocumentReader();
                    connection.readRow(reader);
            
                    while (true)
                    {
                        pos = reader.findKey(nameKey);
                        buffer = reader.getBuffer();
                        if (null != pos)
                        {
                            String tableName = null;
                            try
                            {
                                tableName = stringDecoder.decode(buffer, pos[1]+4, pos[2]-5);
                            }
                            catch (LoadException e)
                            {
                                // When a name cannot be decoded, the loop reads the next row if
                                // one remains, and continue re-runs findKey on it; otherwise the
                                // loop stops.
                                if (connection.hasRemainingRows())
                                {
                                    connection.readRow(reader);
                                    continue;
                                }
                                break;
                            }
                            
                            boolean isView =  isViewType(reader, buffer);
                            
                            addTable(schema, tableName, tableFilters, tableList, isView);                
                        }
                        // Handle the situation where there is more than one table
                        if (connection.hasRemainingRows())
                        { 
                            connection.readRow(reader);
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
            else
            {
                String errmsg = null;
                
                if (null != (pos = reader.findField(BSONRequest.errmsgKey)))
                {
                    // A null errmsg is not an error
                    if (10 != buffer[pos[0]])
                    {
                        errmsg = new String(buffer, pos[1] + 4, pos[2] - 5);
    
                        // On servers reporting a version below 20400, "need to login" yields an
                        // empty list instead of an exception; any other non-null errmsg becomes a
                        // commandNotOk error.
                        if (session.getServerInfo().getServerVersion() < 20400 && errmsg.equals("need to login"))
                        {
                            // No result table is returned
                        }
                        else
                        {
                            throw errorFactory.commandNotOk(errmsg);
                        }
                    }
                }
            }
        }
        
        return tableList;
    }
    
    private boolean isViewType(BsonDocumentReader reader, byte[] buffer)
    {
        // Returns true only when a type field exists, can be decoded and equals "view" ignoring
        // case, so "View" counts as well. A missing or undecodable type counts as an ordinary
        // collection.
        int[] typeKeyPos = reader.findKey(typeKey);
        if (null != typeKeyPos)
        {
            String typeName;
            
            try
            {
                typeName = stringDecoder.decode(buffer, typeKeyPos[1]+4, typeKeyPos[2]-5);
            }
            catch (LoadException e)
            {
                return false;
            }
            
            return (typeName == null || !typeName.toLowerCase().equals("view")) ? false : true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Adds tableName when isVisibleCollection allows it. found becomes true as soon as one filter
     * matches the whole name, because Pattern.matches needs a full match: "ord.*" matches
     * "orders", but "ders" does not. An empty filter list leaves found false, and the table is
     * still added.
     */
    private void addTable(SchemaInfo schema, String tableName, List<String> tableFilters, List<TableInfo> tableList, boolean isView)
    {
        TableInfo   table;
        
        // Filter out anything that is not a collection
        if (isVisibleCollection(tableName))
        {
            boolean found = false;
            
            for (String filter : tableFilters)
            {
                found = Pattern.matches(filter, tableName);
                if (found)
                {
                    break;
                }
            }
            if (isView)
            {
                // Views get the VIEW table type and are marked read-only.
                table = new TableInfo(schema, tableName, found, TableType.VIEW);
                table.markReadOnly();
            }
            else
            {
                table = new TableInfo(schema, tableName, found);
            }
            tableList.add(table);                    
        }
        return;
    }
    
    /**
     * Only admin, local and config count as system databases, and the comparison is
     * case-sensitive.
     */
    private static boolean isUserDatabase(SchemaInfo schema)
    {
        String schemaName = schema.getName();
        return !schemaName.equals("admin") && !schemaName.equals("local") && !schemaName.equals("config");
    }

    /**
     * Names containing "$" or "oplog.rs" are always hidden. Names containing "system." anywhere
     * appear only with ShowInternalTables, and all other names appear.
     */
    private boolean isVisibleCollection(String  tableName)
    {
        if ((tableName.contains("$")) || tableName.contains("oplog.rs"))
        {
            return false;
        }
        else if (tableName.contains("system."))
        {
            if (showInternalTables)
            {
                return true;                
            }
            else
            {
                return false;
            }
        }
        else
        {
            // Collection is not a meta-collection
            return true;
        }
    }

    /**
     * True when no filters are configured, or when any filter has an empty schema regex or one
     * that fully matches schemaName.
     */
    private boolean matchesSchemaFilters(String schemaName)
    {
        List<MongoDBSchemaFilters.SchemaFilterRegex>     regexList;
        boolean                     found =	false;
        
        regexList = session.getSchemaFilterList().getFilterRegexList();
        
        if (regexList.isEmpty())
        {
            found = true;
        }
        else
        {
            for (MongoDBSchemaFilters.SchemaFilterRegex filter : regexList)
            {
                if ((0 == filter.getSchemaRegex().length()) || Pattern.matches(filter.getSchemaRegex(), schemaName))
                {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    
    /**
     * Collects the table regex of each filter whose schema part is empty or fully matches
     * schemaName. With no filters configured, the single pattern ".*" is returned. If filters
     * exist but none applies, the list is empty, so addTable marks every table as unmatched.
     */
    private List <String> getTableFilters(String schemaName)
    {
        List<MongoDBSchemaFilters.SchemaFilterRegex>     filterRegexList;
        ArrayList <String>          tableFilters = new ArrayList<>();
        
        filterRegexList = session.getSchemaFilterList().getFilterRegexList();
        
        // If the 'RegexList' is empty, then we can match everything
        if (filterRegexList.isEmpty())
        {
            tableFilters.add(".*");
        }
        else
        {
            for (MongoDBSchemaFilters.SchemaFilterRegex filter : filterRegexList)
            {
                if ((0 == filter.getSchemaRegex().length()) || Pattern.matches(filter.getSchemaRegex(), schemaName))
                {
                    tableFilters.add(filter.getTableRegex());
                }
            }
        }
        
        return tableFilters;
    }

    /*
     * Fetch the first 'ColumnDiscoverySampleSize' number of rows to determine the columns.
     */
    public ArrayList <SchemaToolColumn> getColumns(TableInfo table)
    {
        // Samples up to ColumnDiscoverySampleSize documents of the collection and merges their
        // fields into one ordered column list. Over OP_MSG the request is an aggregate with a
        // $limit stage; otherwise it is a legacy query. Both forms carry the hint document built
        // here.
        connection.resetCursorState();            

        RequestMessage  request;
        int             i;
        
        AuthCommandBuilder  commandBuilder = new AuthCommandBuilder(session);
        
        int columnDiscoverySampleSize =  session.getColumnDiscoverySampleSize();

        BsonDocument    hint = new BsonDocument();

        if (session.useOpMsg())
        {
            MsgMessage      totalMessage = new MsgMessage(session);
            BsonDocument    doc = new BsonDocument();
            
            BsonStringElement x = new BsonStringElement("aggregate", table.getName());
            doc.addElement(x);
                        
            BsonArray arr = new BsonArray("pipeline");
            
            BsonCommand limitCommand = new BsonCommand("1");
            limitCommand.addElement(new BsonInt32Element("$limit", columnDiscoverySampleSize));
            arr.addElement(limitCommand);
            doc.addElement(arr);
            
            x = new BsonStringElement("$db", table.getSchema().getName());
            doc.addElement(x);

            // Aggregate options go into hint first and the $natural hint after them, and all of
            // hint's elements are then copied into the command in that order.
            commandBuilder.appendAggregateOptions(hint, session.getServerInfo().getServerVersion(), columnDiscoverySampleSize);

            BsonCommand hitCommand = new BsonCommand("hint");
            // Asks the server to scan in reverse natural order.
            hitCommand.addElement(new BsonSortKey("$natural", -1.0));
            hint.addElement(hitCommand);
            
            for (BsonElement element : hint.getElements())
            {
                doc.addElement(element);
            }
            
            totalMessage.setBody(doc);
            
            request = totalMessage;
        }
        else
        {
            QueryMessage    qp = new QueryMessage(session);
            // Legacy queries address the collection by its full "schema.collection" name.
            qp.setCollectionName(table.getSchema().getName() + "." + table.getName());
            
            // Update the namespace for the query
            connection.setNamespace(qp.getCollectionNameBytes());

            // Negative indicate that the cursor should be closed
            qp.setLimit(-columnDiscoverySampleSize);
            
            commandBuilder.appendQueryOptions(hint, -1);

            qp.setQuery(hint);

            request = qp;
        }
            
        connection.sendMessage(request);

        try
        {
            connection.readReply((connection.getRequestId() - 1));
        }
        catch (PhoenixException e)
        {
            // An authorization failure yields no columns instead of an error, and other failures
            // propagate.
            if (MongoDBError.isAuthError(e.toString()))
            {
                return new ArrayList<>();
            }
            
            throw e;
        }

        boolean fullSample = columnDiscoverySampleSize == connection.getBatchSize();
        
        if (0 < connection.getBatchSize())
        {
            BsonDocumentReader reader = new BsonDocumentReader();

            try
            {
                // If readRow returns false here there is no first document, so an empty list is
                // returned.
                if (!connection.readRow(reader))
                {
                    return new ArrayList<>();
                }
            }
            catch (SqlException e)
            {
                if (MongoDBError.isAuthError(e.getMessage()))
                {
                    return new ArrayList<>();
                }
                else
                {
                    throw e;
                }
            }
            
            LinkedHashMap<ByteKeyMatcher, MongoDBSchemaColumn>    colList = new LinkedHashMap<>();

            // fieldTree is created once and reused as the lookup key for every field across all
            // calls.
            if (null == fieldTree)
            {
                fieldTree = new ByteKeyMatcher();
            }

            // The first document is already in reader, so each pass collects the current row and
            // reads the next one only if the sample is not full. With a sample size of 3 and 5
            // rows, rows 1 to 3 are collected and no fourth row is read; with only 2 rows, the
            // loop ends when readRow returns false.
            for (i = 0; i < columnDiscoverySampleSize; )
            {
                collectColumns(reader, colList, null, 0, 0, null, null, true);
                if (++i == columnDiscoverySampleSize)
                {
                   break;
                }
                else if (!connection.readRow(reader))
                {
                    break;
                }
            }

            // A non-zero cursor id after sampling means the server cursor is still open, so it is
            // killed.
            if (connection.getCursorId() != 0)
            {
                connection.killCursor();
            }
            
            ArrayList<SchemaToolColumn> colNames = new ArrayList<>( colList.values() );
            
            // The _id column is flagged as row id and primary key, and each column then runs
            // loadFrom and readData with the session.
            for (SchemaToolColumn col : colNames)
            {
                if (col.getSimpleName().equals("_id"))
                {
                    col.setRowId(true);
                    col.setPrimaryKeyCol(true);
                }
                col.loadFrom(session);
                col.readData(session);
            }
            return colNames;
        }
        else
        {
            return new ArrayList<>();
        }
    }

    /**
     * Walks one BSON document or array. For each element name it finds or creates a
     * MongoDBSchemaColumn, and it recurses into container values with that column's nested column
     * list. rawName joins names with ".", while the mapped name joins the parent's mapped name and
     * the field name with the session's complex-field separator; for example, "city" under
     * "address" gets the raw name "address.city".
     */
    private void collectColumns(
        BsonDocumentReader                                      reader, 
        LinkedHashMap<ByteKeyMatcher, MongoDBSchemaColumn>      colList, 
        byte[]                                                  parentNameBytes,
        int                                                     parentNameLen,
        int                     tmpLen,
        String                  parentName, 
        MongoDBSchemaColumn     parentColumn,
        boolean                 isTopLevel)
    {
        byte                usrBuff[] = reader.getBuffer();
        int             pos[] = new int[3];
        MongoDBSchemaColumn col = null;
        String              complexName = null;
        int                 subColType;
        String              fieldName = null;
        String              rawName;
        
        boolean             hasParent = (null != parentColumn);
        boolean             upperCaseIdentifiers = session.getUpperCaseIdentifiers(); 
        
        int                 arrayLimit = session.getColumnDiscoveryArrayLimit();
        boolean             hasLimit = ((arrayLimit > 0));
        int                 documentSize = 0;
        
        while (reader.nextElement(pos))
        {
            ++documentSize;
            // (pos[0] + 1) is to skip the field type and (pos[1] - (pos[0] + 2)) is total field name length
            fieldTree.setKey( usrBuff, pos[0] + 1, pos[1] - (pos[0] + 2) );
            // Inside an array, every element is folded into the first column already in the list.
            // An array therefore contributes a single element column however many elements it has,
            // and only an element met while the list is empty creates one.
            if (reader.isArray() && ( !colList.isEmpty() ) )
            {
                col = colList.values().iterator().next();
            }
            else
            {
                col = colList.get(fieldTree);
            }

            if (null == col)
            {
                try
                {
                    fieldName = stringDecoder.decode(usrBuff, pos[0] + 1, pos[1] - (pos[0] + 2));
                }
                catch (LoadException e)
                {
                    fieldName = null;
                }
                
                
                // With a positive array limit, each new column created for an array element uses
                // up one unit, and once the limit reaches zero further new ones are skipped. A
                // limit of zero or less turns this check off.
                if (reader.isArray() && hasLimit)
                {
                    if (arrayLimit <= 0)
                    {
                        continue;
                    }
                    else
                    {
                        --arrayLimit;
                    }
                }
                
                if (hasParent && (null != parentName))
                {
                    rawName = parentName + "." + fieldName; 
                    complexName = parentColumn.getMappedName() + session.getComplexFieldSeparator() + fieldName;
                }
                else
                {
                    rawName = fieldName;
                    complexName = fieldName;
                }
                
                col = new MongoDBSchemaColumn(rawName, fieldName, upperCaseIdentifiers);
                
                col.setMappedNameFrom(complexName, session);           
                
                col.setParentField(parentColumn);
                
                // colList keeps the order in which fields first appear across the sample.
                colList.put(fieldTree, col);
            }
            else
            {
                rawName = col.getName();
            }
            
            subColType = BSONRequest.getFieldType(usrBuff, pos);
            
            // These flags accumulate over all sampled documents. primaryKey records that the field
            // was ever an array (type 4), unique an embedded document (type 3), and indexed some
            // other non-null type. nullable records that it was seen with isTopLevel false, and
            // autoIncrement with isTopLevel true.
            col.primaryKey |= (4 == subColType);
            col.unique |= (3 == subColType);
            col.indexed |= (4 != subColType && 3 != subColType && 10 != subColType);
            col.nullable |= !isTopLevel;
            col.autoIncrement |= isTopLevel;
            
            // pos[2], the value length, is passed to incrementCount together with the type.
            col.incrementCount(subColType, pos[2]);
            
            if (BsonType.isContainerType((byte)subColType))
            {
                BsonDocumentReader  nestedReader = new BsonDocumentReader((byte)subColType == 4);
                nestedReader.wrap(usrBuff, pos);
                // Children of an embedded document are walked with isTopLevel true, and children
                // of an array with false.
                collectColumns( nestedReader, col.getNestedColumns(), fieldTree.getBuffer(), fieldTree.getOffset(), fieldTree.getLength(), rawName, col, (subColType == 3) );
            }
        }
        
        // For an array, the number of elements walked, skipped ones included, is recorded on the
        // array's column.
        if (reader.isArray())
        {
            parentColumn.recordSize(documentSize);
        }
        
        return;
    }
}
