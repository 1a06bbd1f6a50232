package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BSONRequest;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Writes of a session connected to a replica set. A write that fails because the node is no
 * longer the primary, or because the link to it was lost, is retried on the primary, found by
 * asking the known nodes (isMaster), up to the configured number of discovery attempts
 * (MaxPrimaryNodeDiscoveryAttempts). The new connection replaces the session's and is
 * authenticated against the session's authentication database.
 */
public class MongoDBReplicaSet {
    private final MongoDBSession session;
    private int maxRetries;
    private String authenticationDatabase;

    public MongoDBReplicaSet(MongoDBSession session) {
        this.session = session;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setAuthenticationDatabase(String authenticationDatabase) {
        this.authenticationDatabase = authenticationDatabase;
    }

    /** Kind 1 inserts, 2 deletes and 3 updates, as the session does without a replica set. */
    public void execute(RowBatch batch) {
        for (int attempt = 0;; attempt++) {
            try {
                BSONRequest request = session.bsonRequest;
                switch (batch.kind) {
                    case 1:
                        request.executeUpdateCommand(batch);
                        break;
                    case 2:
                        request.executeLegacyUpdate(batch);
                        break;
                    case 3:
                        request.executeLegacyBatch(batch);
                        break;
                    default:
                        break;
                }
                return;
            } catch (PhoenixException e) {
                if (attempt >= maxRetries || !isPrimaryLost(e)) {
                    throw e;
                }
                connectToPrimary();
            }
        }
    }

    static boolean isPrimaryLost(PhoenixException e) {
        if (e instanceof SqlException && "08S01".equals(((SqlException) e).getSQLState())) {
            return true;
        }
        String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        return m.contains("not master") || m.contains("not primary") || m.contains("notwritableprimary");
    }

    /**
     * Asks the last known primary and then the other nodes; a node that is not the primary names
     * the primary, which is asked in turn.
     */
    private void connectToPrimary() {
        MongoDBServerInfo known = session.getServerInfo();
        ArrayList<String> nodes = new ArrayList<>();
        if (known.getPrimary() != null) {
            nodes.add(known.getPrimary());
        }
        nodes.addAll(known.getSecondaryNodes());
        PhoenixException failure = null;
        for (int i = 0; i < nodes.size(); i++) {
            BSONRequest request = null;
            try {
                request = session.simpleOpen(nodes.get(i));
                MongoDBServerInfo info = new MongoDBServerInfo();
                request.populateServerInfo(info);
                if (!info.isPrimary()) {
                    if (info.getPrimary() != null && !nodes.contains(info.getPrimary())) {
                        nodes.add(info.getPrimary());
                    }
                    request.connection.close();
                    continue;
                }
                session.bsonRequest.connection.close();
                session.bsonRequest = request;
                known.setPrimary(nodes.get(i));
                session.authenticate(authenticationDatabase, Authenticator.create(session, request.connection));
                return;
            } catch (PhoenixException e) {
                failure = e;
                if (request != null) {
                    request.connection.close();
                }
            }
        }
        throw failure != null ? failure : session.getMongoDBError().noNodeForReadPreferenceException("primary");
    }
}
