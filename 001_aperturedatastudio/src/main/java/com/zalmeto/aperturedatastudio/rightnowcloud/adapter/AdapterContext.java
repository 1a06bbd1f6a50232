package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.EntityMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.CloudSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class AdapterContext {

    static String revision = "$Revision$";

    /**
     * Entities in the request
     */
    private ArrayList<AbstractCloudAdapter> tables = new ArrayList<>();

    /**
     * Entities by name
     */
    private HashMap<String, AbstractCloudAdapter> tablesByName = new HashMap<>();

    /**
     * Management of fetch and row limit parameters along with tracking the number of
     * rows used.
     */
    private RowLimiter buffer = new RowLimiter();

    /**
     * Callback for reporting errors
     */
    private CloudSession listener;

    /**
     * Logging channel for the driver
     */
    private final Logger logger;

    public AdapterContext(String name) {
        // The logger name is the fixed prefix plus the name argument, so each adapter name gets
        // its own logging channel.
        logger = Logger.getLogger("datadirect.cloud.adapter." + name );
    }

    /**
     * Add a table metadata to the request
     *
     * @param table table metadata
     * @param owner name under which the table is looked up
     */
    public void addTable(AbstractCloudAdapter table, String owner) {
        // Both collections are updated. Adding a repeated owner replaces the name lookup but keeps
        // the earlier table in the list, so getTableCount counts both.
        tables.add(table);
        tablesByName.put(owner, table);
    }

    /**
     * Return the table based on the database.table name of the entity.
     *
     * @param qualifiedName the qualified name
     * @return table metadata
     */
    public AbstractCloudAdapter getTable(String qualifiedName) {
        return tablesByName.get(qualifiedName);
    }

    /**
     * Return the adapter associated with an entity.
     *
     * @param owner entity metadata
     * @return metadata for the adapter
     */
    public AbstractCloudAdapter getTableFor(EntityMetadata owner) {
        // Looks up by the owner's name, so the table must have been added under that same name.
        String name = owner.getOwner().getName();
        return tablesByName.get(name);
    }

    /**
     * Return the number of tables participating in the request
     *
     * @return size of the table list
     */
    public int getTableCount() {
        return tables.size();
    }


    /**
     * Return the logger for the adapter.
     *
     * @return logging channel
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Return the entity metadata at the given offset
     *
     * @param tableNumber offset in the table list
     * @return metadata at that index
     */
    public AbstractCloudAdapter getTableAt(int tableNumber) {
        return tables.get(tableNumber);
    }

    /**
     * Set the listener used for callbacks
     *
     * @param listener callback functions
     */
    public void setListener(CloudSession listener) {
        this.listener = listener;
    }

    /**
     * Return the listener used for callbacks
     *
     * @return callback functions
     */
    public CloudSession getListener() {
        return listener;
    }

    /**
     * Replace the buffer for the context. This returns the current value so that it
     * may be restored later.
     *
     * @param rowLimit  row limit for the new buffer
     * @param fetchSize fetch size for the new buffer
     * @return the buffer currently in use
     */
    public Object swapBuffer (int rowLimit, int fetchSize) {
        // The old limiter is returned untouched so restoreBuffer can bring back its counts. The
        // new one starts at rowCount 0.
        RowLimiter current = buffer;
        buffer = new RowLimiter();
        buffer.setMaxRows(rowLimit);
        buffer.setFetchSize(fetchSize);
        return current;
    }

    /**
     * Restore a saved buffer.
     * Only put a buffer here from swapBuffer
     *
     * @param saved save buffer from swapBuffer
     */
    public void restoreBuffer (Object saved) {
        // Anything that did not come from swapBuffer fails here with ClassCastException.
        buffer = (RowLimiter) saved;
    }

    public RowLimiter getBuffer() {
        return buffer;
    }

    public void setMaxRows(int limit) {
        buffer.setMaxRows(limit);
    }

    public void setFetchSize(int size) {
        buffer.setFetchSize(size);
    }

    public void setRowCount(int rows) {
        buffer.setRowCount(rows);
    }

    public int getRowCount() {
        return buffer.getRowCount();
    }

    /**
     * Return the result from execution of a prepared operation.
     *
     * @param index index in the result
     * @return result value
     * @throws SchemaException definition or data error
     */
    public int getResultAt(int index)
        throws SchemaException {
        // Always uses the first table added. Throws IndexOutOfBoundsException if no table was
        // added.
        return getTableAt(0).requireNonNegative(index);
    }

    /**
     * Report an error that occurred in the background to the client.
     *
     * @param error error that occurred
     */
    public void reportError(SchemaException error) {
        // Without a listener, the error is dropped.
        if (listener != null) {
            listener.addWarning(error);
        }
    }

    /** Starts a call with its own row limit and fetch size; gives what release puts back. */
    public Object acquire(int rowLimit, int fetchSize) {
        return swapBuffer(rowLimit, fetchSize);
    }

    public void release(Object saved) {
        restoreBuffer(saved);
    }

    /** The row counts of the running fetch, kept between the windows of a result. */
    public Object save() {
        return getBuffer();
    }

    public void restore(Object saved) {
        restoreBuffer(saved);
    }

    public AbstractCloudAdapter get(int tableNumber) {
        return getTableAt(tableNumber);
    }
}
