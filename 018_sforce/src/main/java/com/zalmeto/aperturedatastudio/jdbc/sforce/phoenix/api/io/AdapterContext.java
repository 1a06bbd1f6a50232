package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.CallContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.DriverSqlException;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.lib.ObjectList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Object to pass back to adapter for communicating with the adapters.
 * 
 * 
 */
public class AdapterContext
        implements CallContext {

    /**
     * Source file identification string.
     */
    static String footprint = "$Revision$";

    /**
     * The connections in the context.
     */
    private final ArrayList<AdapterConnection> connections = new ArrayList<AdapterConnection>();

    /**
     * Connections keyed by the source name.
     */
    private final HashMap<String, AdapterConnection> connectionsByName = new HashMap<String, AdapterConnection>();

    /**
     * Counter for the web service calls made in this context.
     */
    private CallGovernor callGovernor = new CallGovernor();

    /**
     * If accessing from within an active session, this is the session to which
     * the context is linked.
     */
    private Session ownerSession;

    /**
     * Logger for messaging from adapters.
     */
    private final Logger logger;

    /**
     * Warnings available as connection or statement level warnings.
     */
    ObjectList warnings;

    /**
     * Creates a context.
     * 
     * @param name  a name for the context for logging
     */
    public AdapterContext(String name) {
        // The logger name is a fixed prefix followed by the context name, so contexts created with
        // the same name share one logger.
        this.logger = Logger.getLogger("datadirect.cloud.adapter." + name);
    }
    
    /**
     * Registers a connection by name. This is typically the database name.
     * 
     * @param connection  the connection
     * @param lookupName  the name to register it under
     */
    public void register(AdapterConnection connection, String lookupName) {
        // A second registration under an existing lookupName replaces that map entry. The earlier
        // connection stays in the list, so it can still be reached by index and by findByName.
        connections.add(connection);
        connectionsByName.put(lookupName, connection);
    }

    /**
     * Finds a connection using the name as the key.
     * 
     * @param dbName  the key
     * @return the connection or null if there is none
     */
    public AdapterConnection getByKey(String dbName) {
        return connectionsByName.get(dbName);
    }

    /**
     * Find connection by data source name.
     * 
     * @param dsName  the data source name
     * @return the connection or null if there is none
     */
    public AdapterConnection findByName(String dsName) {
        // This is a linear scan in registration order, and the first match wins. Every registered
        // connection's data source must have a non-null name; a null dsName matches nothing.
        int n = connections.size();
        for (int i = 0; i < n; i++) {
            AdapterConnection connection = connections.get(i);
            if (connection.dataSource.getName().equals(dsName)) {
                return connection;
            }
        }
        return null;
    }

    /**
     * Looks up a connection by the metadata object.
     * 
     * @param metadata  the metadata object
     * @return the connection or null if there is none
     */
    public AdapterConnection findByMetadata(TableMetadata metadata) {
        // The lookup uses the database name, so it only finds connections whose lookupName at
        // registration was that database name.
        String dbName = metadata.getDatabase().getName();
        return connectionsByName.get(dbName);

    }

    /**
     * Gets the count of connections in the system.
     * 
     * @return the count
     */
    public int getConnectionCount() {
        return connections.size();
    }

    /**
     * Gets the logger for use in this context.
     * 
     * @return the logger
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Gets a connection by index.
     * 
     * @param index  the zero-origin index for the connection
     * @return the connection at the index
     */
    public AdapterConnection getConnection(int index) {
        return connections.get(index);
    }

    /**
     * Sets the owner session for the context. The owner session is the session
     * that originated the context.
     * 
     * @param owner  the owner session
     */
    public void setOwnerSession(Session owner) {
        // ownerSession is assigned before draining so that addWarning below forwards the warnings
        // to the new owner instead of recording them back into the local list.
        this.ownerSession = owner;

        /**
         * Add undelivered warnings.
         */
        if (owner != null) {
            // Warnings recorded while there was no owner are handed over once; drainWarnings
            // empties the local list as it returns them.
            DriverSqlException[] warns = drainWarnings();
            for (DriverSqlException warn : warns) {
                addWarning(warn);
            }
        }
    }

    /**
     * Gets the owner session for object.
     * 
     * @return the owner
     */
    public Session getOwnerSession() {
        return ownerSession;
    }
    
    /**
     * Gets the call governor instance for the context.
     * 
     * @return the call governor
     */
    public CallGovernor getCallGovernor() {
        return callGovernor;
    }

    /**
     * Set the call count limit for the context.
     * 
     * @param call the total number of calls allowed in the context
     */
    @Override
    public void setCallLimit(int call) {
        callGovernor.setLimit(call);
    }

    /**
     * Sets the call batch limit.
     *
     * @param batchCall  the batch size for context
     */
    @Override
    public void setCallBatchLimit(int batchCall) {
        callGovernor.setBatchLimit(batchCall);
    }

    /**
     * Sets the call count.
     *
     * @param call the call count
     */
    @Override
    public void setCallCount(int call) {
        callGovernor.setCount(call);
    }

    /**
     * Gets the call count for the context.
     *
     * @return the call count
     */
    @Override
    public int getCallCount() {
        return callGovernor.getCount();
    }

    /**
     * Checks the service statement call limit on the first connection.
     *
     * @param number  the number to check
     * @return the result of the first connection's check
     * @throws DriverSqlException  if there is an error
     */
    @Override
    public int checkServiceStmtCallLimit(int number) throws DriverSqlException {
        // Only connection 0 is consulted. With no registered connection, this throws
        // IndexOutOfBoundsException.
        return getConnection(0).checkServiceStmtCallLimit(number);
    }

    /**
     * Temporarily disconnect the call count so that an SQL statement can be run
     * without affecting the current call count limit checking.
     * 
     * @param limit  value to which to set the limit
     * @param batchLimit  the batch limit
     * @return the saved governor
     */
    public Object swapCallGovernor(int limit, int batchLimit) {
        // The saved governor keeps its count and limit untouched, while the new one starts at
        // count 0. The returned object must be passed back to restoreCallGovernor, or later calls
        // keep counting against the temporary limit.
        CallGovernor saved = callGovernor;
        callGovernor = new CallGovernor();
        callGovernor.setLimit(limit);
        callGovernor.setBatchLimit(batchLimit);
        return saved;
    }

    /**
     * Restores a saved call governor.
     * 
     * @param governor  the previously saved governor
     */
    public void restoreCallGovernor(Object governor) {
        // The argument must be a governor returned by swapCallGovernor; any other type throws
        // ClassCastException. Passing null leaves the context with no governor.
        callGovernor = (CallGovernor) governor;
    }

    /**
     * Records a warning, keeping at most ten and replacing an equal earlier
     * one.
     * 
     * @param warn  the warning
     */
    @Override
    public void recordWarning(DriverException warn) {
        // At most ten warnings are kept: once there are ten, the oldest is dropped before adding.
        // An equal warning already in the list is then removed, so the new one moves to the end.
        // With ten stored and a duplicate present, both removals happen and nine remain after the
        // add.
        if (warnings == null) {
            warnings = new ObjectList();
        } else if (warnings.size() > 9) {
            warnings.removeFirst();
        }
        int index = warnings.indexOf(warn);
        if (index >= 0) {
            warnings.remove(index);
        }
        warnings.add(warn);
    }

    /**
     * Gets the warnings in an array and clears the current warnings for the
     * connection.
     * 
     * @return the warnings
     */
    public DriverSqlException[] drainWarnings() {
        if (warnings == null) {
            // When nothing has been recorded yet, the shared empty array is returned rather than a
            // new one.
            return DriverSqlException.EMPTY_ARRAY;
        }
        DriverSqlException[] warns = new DriverSqlException[warnings.size()];
        warnings.toArray(warns);
        // The list is cleared after copying, so each warning is returned by one drain only.
        warnings.clear();
        return warns;
    }

    /**
     * Adds a warning on the connection or statement where applicable.
     * 
     * @param warn  the warning message
     */
    @Override
    public void addWarning(DriverException warn) {
        // With an owner session, the warning goes straight to it and is not kept here. Without
        // one, it waits in the local list until setOwnerSession or drainWarnings takes it.
        if (ownerSession != null) {
            ownerSession.addWarning(warn);
        } else {
            recordWarning(warn);
        }
    } // addWarning
}
