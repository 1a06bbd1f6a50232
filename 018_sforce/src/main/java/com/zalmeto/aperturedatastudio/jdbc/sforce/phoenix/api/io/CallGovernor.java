package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ApiErrors;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.DriverSqlException;

/**
 * As objects contact web services there is often a cost (not always simply
 * monetary) associated with the calls made. This class counts calls against
 * a limit.
 *
 */
public class CallGovernor {

    /**
     * Source file identification string.
     */
    static String footprint = "$Revision$";

    /**
     * Total number of web service calls made.
     */
    private static int totalCalls;

    /**
     * Maximum number of web service calls.
     */
    int limit = Integer.MAX_VALUE;

    /**
     * Current count of web service requests.
     */
    int count;

    /**
     * This value is used when batching calls internally.
     */
    int batchLimit = 2;

    /**
     * Sets the limit for the call governor and resets the count. A limit of
     * zero means no limit.
     *
     * @param limit  the call limit
     */
    public void setLimit(int limit) {
        // Zero maps to Integer.MAX_VALUE, which count can never exceed, so no limit applies. A
        // negative limit is stored as given and makes the first increment throw.
        if (limit == 0) {
            limit = Integer.MAX_VALUE;
        }
        this.limit = limit;
        this.count = 0;
    }

    /**
     * Counts a call and checks it against the limit.
     *
     * @throws DriverSqlException  if there is an error from exceeding the limit.
     */
    public void increment()
            throws DriverSqlException {
        // The count is raised before the check, so a rejected call still leaves count one above
        // the limit. totalCalls only counts calls that passed.
        count++;
        if (count > limit) {
            throw ApiErrors.error(9088);
        }
        totalCalls++;
    }

    /**
     * Checks whether the incremented count will exceed the limit.
     *
     * @param count  the number of calls to add
     * @throws DriverSqlException  if the limit would be exceeded
     */
    public void checkLimit(int count)
            throws DriverSqlException {
        // This only tests and never changes the count. With limit 10 and count 8, checkLimit(2)
        // passes and checkLimit(3) throws.
        if (this.count + count > limit) {
            throw ApiErrors.error(9088);
        }
    }

    /**
     * Sets the batch limit.
     *
     * @param batchLimit  the batch limit
     */
    public void setBatchLimit(int batchLimit) {
        this.batchLimit = batchLimit;
    }

    /**
     * Gets the count.
     *
     * @return the current call count
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets the count.
     *
     * @param count  the call count
     */
    public void setCount(int count) {
        // The new count is not compared with the limit here; the next increment or checkLimit does
        // that.
        this.count = count;
    }
}
