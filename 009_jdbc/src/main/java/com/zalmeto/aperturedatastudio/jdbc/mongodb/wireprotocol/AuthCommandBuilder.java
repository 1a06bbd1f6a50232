package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBQueryPushDownInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.HexEncoder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ScramAuthenticator;

import java.nio.charset.StandardCharsets;

/**
 * Builds the read, server and authentication commands of a session: a query of a table (find, or
 * an aggregate pipeline when anything beyond the filter is pushed down), buildinfo, isMaster,
 * getlasterror, getnonce / authenticate (MONGODB-CR), listDatabases, listCollections and the
 * legacy namespace query. With OP_MSG a command is a MsgMessage whose body names the database in
 * "$db"; otherwise it is a query of one document on the pseudo-collection "db.$cmd".
 */
public class AuthCommandBuilder extends CommandBuilder {

    public AuthCommandBuilder(MongoDBSession session) {
        super(session);
    }

    /** A command on database db, in the session's wire format. */
    private RequestMessage command(String db, BsonDocument body) {
        if (session.useOpMsg()) {
            body.addElement(new BsonStringElement("$db", db));
            MsgMessage msg = new MsgMessage(session);
            msg.setBody(body);
            return msg;
        }
        QueryMessage query = new QueryMessage(session);
        query.setCollectionName(db + ".$cmd");
        query.setLimit(1);
        query.setQuery(body);
        return query;
    }

    private static BsonDocument doc(BsonElement first) {
        BsonDocument d = new BsonDocument();
        d.addElement(first);
        return d;
    }

    /** A command whose reply holds an authorization error when the server requires login. */
    public RequestMessage buildUsesAuthRequest(String db) {
        BsonDocument body = doc(new BsonInt32Element("listCollections", 1));
        body.addElement(new BooleanElement("nameOnly", (byte) 1));
        return command(db, body);
    }

    public RequestMessage buildBuildInfoRequest() {
        return command("admin", doc(new BsonInt32Element("buildinfo", 1)));
    }

    /** isMaster: replica set name, primary, secondary flag, hosts and size limits. */
    public RequestMessage buildServerInfoRequest() {
        return command("admin", doc(new BsonInt32Element("isMaster", 1)));
    }

    /** The outcome of the last legacy write on db. */
    public RequestMessage buildUpdateRequest(String db) {
        return command(db, doc(new BsonInt32Element("getlasterror", 1)));
    }

    public RequestMessage getNonceRequest(String db) {
        return command(db, doc(new BsonInt32Element("getnonce", 1)));
    }

    /**
     * MONGODB-CR: the key is the hex MD5 of nonce + user + hex MD5 of "user:mongo:password".
     */
    public RequestMessage authenticateRequest(String db, String nonce) {
        String user = session.getSessionOptions().getString("User");
        char[] password = session.getSessionOptions().getCharArray("Password");
        String key;
        try {
            String digest = md5Hex(user + ":mongo:" + (password == null ? "" : new String(password)));
            key = md5Hex(nonce + user + digest);
        } catch (LoadException e) {
            throw session.getMongoDBError().utilException(e);
        }
        BsonDocument body = doc(new BsonInt32Element("authenticate", 1));
        body.addElement(new BsonStringElement("user", user));
        body.addElement(new BsonStringElement("nonce", nonce));
        body.addElement(new BsonStringElement("key", key));
        return command(db, body);
    }

    private static String md5Hex(String text) throws LoadException {
        byte[] d = ScramAuthenticator.md5(text.getBytes(StandardCharsets.UTF_8));
        return HexEncoder.toHex(d, d.length).toLowerCase();
    }

    public RequestMessage buildListDatabases() {
        return command("admin", doc(new BsonInt32Element("listDatabases", 1)));
    }

    /** listCollections, answered with a cursor of collection descriptions. */
    public RequestMessage buildListCollections(String db) {
        BsonDocument body = doc(new BsonInt32Element("listCollections", 1));
        BsonCommand cursor = new BsonCommand("cursor");
        cursor.addElement(new BsonInt32Element("batchSize", session.getNativeFetchSize()));
        body.addElement(cursor);
        return command(db, body);
    }

    /** The collections of db as servers before listCollections list them: db.system.namespaces. */
    public RequestMessage buildNamespaceQuery(String db) {
        QueryMessage query = new QueryMessage(session);
        query.setCollectionName(db + ".system.namespaces");
        BsonDocument q = new BsonDocument();
        appendQueryOptions(q, -1);
        query.setQuery(q);
        return query;
    }

    /**
     * The aggregate options: a cursor of the given batch size on servers that answer aggregate
     * with a cursor (2.6 on, version 20600).
     */
    public void appendAggregateOptions(BsonDocument command, long serverVersion, int batchSize) {
        if (serverVersion >= 20600L) {
            BsonCommand cursor = new BsonCommand("cursor");
            cursor.addElement(new BsonInt32Element("batchSize", batchSize));
            command.addElement(cursor);
        }
    }

    /**
     * Wraps a legacy query: the filter under "$query" (empty when the document has none yet),
     * the session's read preference and, when maxScan is not negative, "$maxScan".
     */
    public void appendQueryOptions(BsonDocument query, int maxScan) {
        if (query.getElements().isEmpty()) {
            query.addElement(new BsonCommand("$query"));
        }
        if (session.readPreferenceCommand != null) {
            query.addElement(session.readPreferenceCommand);
        }
        if (maxScan >= 0) {
            query.addElement(new BsonInt32Element("$maxScan", maxScan));
        }
    }

    /** The server's name of the table's database (its metadata store), not the SQL schema name. */
    private static String databaseName(TableMeta table) {
        return table.getCatalog().getStore().getName();
    }

    /**
     * A read of the selected table: find with the pushed-down filter (OP_MSG), or a query of
     * "db.collection" with the filter under $query. Without createCursor the reply is one batch.
     * Skip and limit of a table with options come from the push-down info's numbers.
     */
    public RequestMessage buildQuery(NestedSelect select, boolean createCursor) {
        TableMeta table = select.getTableMetadata();
        String db = databaseName(table);
        String collection = table.getMetaObject().getName();
        MongoDBQueryPushDownInfo info = (MongoDBQueryPushDownInfo) select.getUserData();
        BsonElement where = info == null ? null : info.getBSONWhereCondition();
        if (session.useOpMsg()) {
            BsonDocument body = doc(new BsonStringElement("find", collection));
            BsonCommand filter = new BsonCommand("filter");
            if (where != null) {
                filter.addElement(where);
            }
            body.addElement(filter);
            if (info != null && info.getSkip() > 0) {
                body.addElement(new BsonInt32Element("skip", info.getSkip()));
            }
            if (info != null && info.getLimit() >= 0) {
                body.addElement(new BsonInt32Element("limit", info.getLimit()));
            }
            body.addElement(new BsonInt32Element("batchSize", session.getNativeFetchSize()));
            if (!createCursor) {
                body.addElement(new BooleanElement("singleBatch", (byte) 1));
            }
            return command(db, body);
        }
        QueryMessage query = new QueryMessage(session);
        query.setCollectionName(db + "." + collection);
        BsonDocument q = new BsonDocument();
        BsonCommand filter = new BsonCommand("$query");
        if (where != null) {
            filter.addElement(where);
        }
        q.addElement(filter);
        appendQueryOptions(q, -1);
        query.setQuery(q);
        if (!createCursor) {
            query.setLimit(session.getNativeFetchSize());
        } else if (info != null && info.getLimit() >= 0) {
            query.setLimit(info.getLimit());
        }
        return query;
    }

    /**
     * The pushed-down query as an aggregate pipeline: $match (WHERE); $group on the GROUP BY
     * elements (null _id without them) with the aggregates, or else $project of the selected
     * columns into _id, where the reader and the sort keys ("_id.name") find them; $match
     * (HAVING); $sort; $skip; $limit.
     */
    public RequestMessage buildAggregateQuery(NestedSelect select) {
        TableMeta table = select.getTableMetadata();
        String db = databaseName(table);
        MongoDBQueryPushDownInfo info = (MongoDBQueryPushDownInfo) select.getUserData();
        BsonDocument body = doc(new BsonStringElement("aggregate", table.getMetaObject().getName()));
        BsonArray pipeline = new BsonArray("pipeline");
        int stage = 0;
        if (info.getBSONWhereCondition() != null) {
            pipeline.addElement(stage(stage++, "$match", info.getBSONWhereCondition()));
        }
        if (info.getBSONAggregates() != null || info.getBSONGroupByColumns() != null) {
            BsonCommand group = new BsonCommand("$group");
            if (info.getBSONGroupByColumns() != null) {
                BsonCommand id = new BsonCommand("_id");
                for (BsonElement e : info.getBSONGroupByColumns()) {
                    id.addElement(e);
                }
                group.addElement(id);
            } else {
                group.addElement(new NullElement("_id"));
            }
            if (info.getBSONAggregates() != null) {
                for (BsonElement e : info.getBSONAggregates()) {
                    group.addElement(e);
                }
            }
            BsonCommand s = new BsonCommand(Integer.toString(stage++));
            s.addElement(group);
            pipeline.addElement(s);
        } else {
            BsonCommand id = new BsonCommand("_id");
            for (int i = 0; i < select.getColumnCount(); i++) {
                ColumnMetadata2 column = select.getColumn(i);
                String name = column.getColumn().getName();
                id.addElement(new BsonStringElement(name, "$" + name));
            }
            pipeline.addElement(stage(stage++, "$project", id));
        }
        if (info.getBSONHavingCondition() != null) {
            pipeline.addElement(stage(stage++, "$match", info.getBSONHavingCondition()));
        }
        if (info.getBSONSortConditions() != null) {
            BsonCommand sort = new BsonCommand("$sort");
            for (BsonElement e : info.getBSONSortConditions()) {
                sort.addElement(e);
            }
            BsonCommand s = new BsonCommand(Integer.toString(stage++));
            s.addElement(sort);
            pipeline.addElement(s);
        }
        for (BsonElement clause : new BsonElement[] {info.getBSONSkipClause(), info.getBSONLimitClause()}) {
            if (clause != null) {
                BsonCommand s = new BsonCommand(Integer.toString(stage++));
                s.addElement(clause);
                pipeline.addElement(s);
            }
        }
        body.addElement(pipeline);
        appendAggregateOptions(body, session.getServerInfo().getServerVersion(), session.getNativeFetchSize());
        return command(db, body);
    }

    /** Pipeline stage number n: { operator: { element } }. */
    private static BsonCommand stage(int n, String operator, BsonElement element) {
        BsonCommand op = new BsonCommand(operator);
        op.addElement(element);
        BsonCommand s = new BsonCommand(Integer.toString(n));
        s.addElement(op);
        return s;
    }
}
