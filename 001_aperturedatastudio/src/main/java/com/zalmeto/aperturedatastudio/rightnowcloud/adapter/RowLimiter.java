package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaErrors;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * Helper class that tracks the number of rows fetched by the driver and throws an
 * exception if a user-defined limit is exceeded.
 */
public class RowLimiter {

    /**
     * Version tag
     */
    static String revision = "$Revision$";

    /**
     * Maximum number of rows configured by the user
     */
    int maxRows = Integer.MAX_VALUE;

    /**
     * current number of rows
     */
    int rowCount;

    /**
     * maximum number of rows retrieved in a single call.
     */
    int fetchSize = 2;

    /**
     * Total number of rows fetched by all limiters.
     */
    private static int totalRows;

    /**
     * Reset the limit for a new statement
     *
     * @param rows max rows
     */
    public void setMaxRows(int rows) {
        // 0 means no limit. For example, setMaxRows(0) lets advance count up to Integer.MAX_VALUE
        // rows. Setting a limit also restarts the count for the new statement.
        if (rows == 0) {
            rows = Integer.MAX_VALUE;
        }
        maxRows = rows;
        rowCount = 0;
    }

    /**
     * Count one more row and throw if the row limit is exceeded
     *
     * @throws SchemaException row limit exceeded
     */
    public void advance()
            throws SchemaException {
        // The count is raised before the check. With maxRows 10, the 11th call throws and leaves
        // rowCount at 11. totalRows only counts rows that passed the check.
        rowCount++;
        if (rowCount > maxRows) {
            throw SchemaErrors.rowLimitError(88);
        }
        totalRows++;
    }

    /**
     * Throw if the next batch would exceed the row limit
     *
     * @param preview projected number of rows in the next batch
     * @throws SchemaException row limit exceeded
     */
    public void checkLimit(int preview) throws SchemaException {
        // Looks ahead without counting. With rowCount 8, preview 3 and maxRows 10, this throws
        // before any row of the batch is taken.
        if (rowCount + preview > maxRows) {
            throw SchemaErrors.rowLimitError(88);
        }
    }

    /**
     * Throw when one more row would exceed the row limit; checked before each call to the
     * service. A fetch size of 1 skips the check.
     *
     * @throws SchemaException row limit reached
     */
    public void validate() throws SchemaException {
        if (fetchSize != 1 && rowCount + 1 > maxRows) {
            throw SchemaErrors.rowLimitError(88);
        }
    }

    /**
     * Set the preferred number of rows to fetch at one time.
     *
     * @param size fetch size
     */
    public void setFetchSize(int size) {
        fetchSize = size;
    }

    /**
     * Return the number of rows fetched or updated in the current statement.
     *
     * @return row count
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Set the number of rows fetched/updated in the current statement.
     *
     * @param rc row count
     */
    public void setRowCount(int rc) {
        rowCount = rc;
    }

}
