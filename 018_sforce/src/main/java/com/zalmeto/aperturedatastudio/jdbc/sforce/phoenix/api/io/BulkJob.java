package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.TargetTable;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.DriverSqlException;

import java.util.ArrayList;

/**
 * Base class for bulk jobs run against a connection.
 *
 */
public abstract class BulkJob {

    /**
     * Source file identification string.
     */
    static String footprint = "$Revision$";

    /**
     * Value for <code>keyIndex</code> of {@link JobSettings} that specifies a
     * job with no key field.
     */
    public final static int NO_INDEX = -1;

    /**
     * <code>true</code> once the job has been started.
     */
    protected boolean started;

    /**
     * The connection that owns the job.
     */
    protected final AdapterConnection connection;

    /**
     * Configuration settings for the job.
     */
    public final JobSettings settings;

    /**
     * Job setup structure to initialize a job. The same data for all concrete
     * classes that extend BulkJob.
     *
     */
    public static class JobSettings {

        /**
         * The parent object.
         */
        public final TableMetadata metadata;

        /**
         * Columns for each of the fields.
         */
        public final ColumnMetadata[] columns;

        /**
         * The type of job operation.
         */
        public final int operation;

        /**
         * The index of the first primary key column for operation
         * {@link RowBatch#TYPE_THREE}, otherwise {@link BulkJob#NO_INDEX}.
         */
        public final int keyIndex;

        /**
         * Maximum number of rows to insert or delete in a single call.
         */
        public final int batchSize;

        /**
         * The table to insert, update, upsert, or delete into.
         */
        public final TargetTable table;

        /**
         * The key field for Upsert, Update, Delete, Upsert.
         */
        public final ColumnMetadata keyColumn;

        /**
         * <code>true</code> if the job has a valid key.
         */
        public final boolean keyed;

        /**
         * Maximum number of seconds to wait for the query results before
         * timeouting.
         */
        public final int timeout;

        /**
         * Set true if the job was aborted.
         */
        private boolean aborted;

        /**
         * Creates a job configuration.
         *
         * @param metadata   the metada context for the job.
         * @param columns    the columns in the data
         * @param table      the table that will receive the data
         * @param keyColumn  column containing the key field if any
         * @param operation  the job type
         * @param batchSize  the maximum number of rows per batch
         * @param keyed      flag indicating if a key is present
         * @param timeout    the timeout
         */
        public JobSettings(TableMetadata metadata,
                           ColumnMetadata[] columns,
                           TargetTable table,
                           ColumnMetadata keyColumn,
                           int operation, int batchSize, boolean keyed,
                           int timeout) {
            // The arguments are stored unchecked. When operation is TYPE_THREE, columns and each
            // of its elements must be non-null, because the search below reads every entry.
            this.metadata = metadata;
            this.columns = columns;
            this.table = table;
            this.keyColumn = keyColumn;
            this.operation = operation;
            this.batchSize = batchSize;
            this.keyed = keyed;
            this.timeout = timeout;

            // keyIndex stays NO_INDEX unless the operation is TYPE_THREE and some column has a
            // primary key ordinal of zero or more.
            int index = NO_INDEX;

            if (operation == RowBatch.TYPE_THREE) {
                for (int i = 0; i < columns.length; i++) {
                    // A negative ordinal marks a column outside the primary key. The loop stops at
                    // the first key column, so with columns [name, id, code] where only id and
                    // code have ordinals, keyIndex is 1.
                    if (columns[i].getPrimaryKeyOrdinal() >= 0) {
                        index = i;
                        break;
                    }
                }
            }
            keyIndex = index;
        }

        /**
         * Flag for job that was aborted.
         *
         * @return <code>true</code> if the job was aborted
         */
        public boolean getAborted() {
            return aborted;
        }

        /**
         * Intended to mark an job as aborted.
         *
         * @param aborted  the aborted flag
         */
        public void setAborted(boolean aborted) {
            // The flag lives on the settings, not on the job, so every job built from the same
            // JobSettings object sees the same value.
            this.aborted = aborted;
        }
    }

    /**
     * Creates a job.
     *
     * @param connection  the connection
     * @param settings    the settings
     */
    protected BulkJob(AdapterConnection connection, JobSettings settings) {
        // started is left false. This class never assigns it, so only a subclass can mark the job
        // as started.
        this.connection = connection;
        this.settings = settings;
    }

    /**
     * Starts the job.
     *
     * @throws DriverSqlException  if there is an error
     */
    public abstract void startJob()
            throws DriverSqlException;

    /**
     * Adds a batch to the job in preparation for ending it.
     *
     * @param batch  the row batch
     * @throws DriverSqlException  if there is an error
     */
    public abstract void addBatch(RowBatch batch)
            throws DriverSqlException;

    /**
     * Ends the bulk job.
     *
     * @param checkpoint  the checkpoint
     * @param results     the results for the job
     * @return the job result count
     * @throws DriverSqlException  if there is an error
     */
    public abstract int endBulk(int checkpoint,
                                ArrayList<RowResult> results)
            throws DriverSqlException;

    /**
     * Gets the maximum batch size for the job.
     *
     * @return the maximum number of rows permitted in a batch
     */
    public abstract int getMaxBatchSize();

    /**
     * The base job has no identifier and returns null, so callers must allow for null.
     */
    public String getIdentifier() {
        return null;
    }

    /**
     * Returns either <code>true</code> if the job has been started or
     * <code>false</code> if it has not.
     *
     * @return whether the job has been started
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Gets the row ids for the job.
     *
     * @return the row ids, or <code>null</code> if none
     */
    public Object[] getRowIds() {
        // The base job keeps no row ids.
        return null;
    }
}
