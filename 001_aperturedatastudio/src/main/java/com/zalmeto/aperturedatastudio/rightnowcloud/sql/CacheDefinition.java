/*
 * Holds the settings of one cache declared on a table, turns them into a CREATE CACHE statement
 * and compares two definitions. Each setting keeps its raw value, where 0 or -1 means unset. A
 * matching resolve method fills an unset value from the table's adapter or from a static default.
 * toSql writes only explicitly set values, so defaults never appear in its text. remap rebinds the
 * table and the referencing entries to another schema by name, and copy gives a definition that
 * shares its referencing map with the source.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.SchemaMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import java.util.HashMap;
import java.util.Map;

public class CacheDefinition {
    static String revision = "$Revision$";
    static final int REFRESH_NEVER = 0;
    static final int REFRESH_ON_DEMAND = 1;
    static final int REFRESH_ALWAYS = 2;
    public static final int PERSIST_NONE = 0;
    public static final int PERSIST_TEMPORARY = 1;
    public static final int PERSIST_MEMORY = 2;
    public static final int PERSIST_DISK = 3;
    public static final int INITIAL_CHECK_NONE = 0;
    public static final int INITIAL_CHECK_FIRSTUSE = 1;
    public static final int INITIAL_CHECK_ONFIRSTCONNECT = 2;
    public static final int REFRESH_MODE_NONE = 0;
    public static final int REFRESH_MODE_ONE = 1;
    public static final int REFRESH_MODE_TWO = 2;
    public static final int REFRESH_MODE_THREE = 3;
    public static final int REFRESH_MODE_FOUR = 4;
    /**
     * Refresh interval in minutes when none is set; 720 minutes is 12 hours, or 43,200,000 ms.
     */
    public static final int DEFAULT_REFRESH_MINUTES = 720;
    private static final int DEFAULT_CHECK_LEVEL = 2;
    /**
     * Fallbacks used by the resolve methods, assigned once in the static block at the end.
     */
    private static int defaultInitialCheck;
    private static int defaultRefreshMode;
    private static int defaultCallLimit;
    Condition owner;
    String filter;
    /**
     * -1 means unset, and resolveRefreshInterval then yields 720.
     */
    private int refreshInterval = -1;
    /**
     * Kept in step with refreshInterval by the constructor and by setRefreshInterval.
     */
    private long refreshIntervalMillis;
    /**
     * 0 means unset for persistence, initialCheck and refreshMode; callLimit uses -1 instead.
     */
    private int persistence = 0;
    private int initialCheck = 0;
    private int refreshMode = 0;
    private int callLimit = -1;
    /**
     * Maps each referenced table to the adapter relationship used to reach it; null means nothing
     * beyond the cache's own table is referenced.
     */
    private HashMap<TableMetadata, Adapter> referencing;
    boolean enabled = true;
    TableMetadata table;

    CacheDefinition(TableMetadata table) {
        // Starts at the 720-minute default, matching the unset refreshInterval of -1.
        this.refreshIntervalMillis = (long) 720 * 60000L;
        this.table = table;
    }

    final void remap(SchemaMetadata schema) {
        // Lookups go by name, so the new schema needs entries with the same names for the cache to
        // stay bound.
        this.table = schema.getColumnByName(this.table.getName());
        if (this.referencing != null) {
            // A fresh map is built so that both keys and values come from the new schema.
            HashMap<TableMetadata, Adapter> remapped = new HashMap<>();

            for (Map.Entry<TableMetadata, Adapter> entry : this.referencing.entrySet()) {
                TableMetadata column = entry.getKey();
                Adapter relationship = entry.getValue();
                remapped.put(schema.getColumnByName(column.getName()), schema.getRelationshipByName(relationship.getName()));
            }

            this.referencing = remapped;
        }

    }

    final CacheDefinition copy() {
        // The constructor sets the default millis, and setRefreshInterval then recomputes them
        // from the copied interval.
        CacheDefinition copy = new CacheDefinition(this.table);
        copy.filter = this.filter;
        copy.setRefreshInterval(this.refreshInterval);
        copy.persistence = this.persistence;
        copy.initialCheck = this.initialCheck;
        copy.refreshMode = this.refreshMode;
        copy.callLimit = this.callLimit;
        copy.enabled = this.enabled;
        // The same map object is shared, so a later change to it shows in both definitions, and
        // differsFrom treats them as equal on referencing.
        copy.referencing = this.referencing;
        return copy;
    }

    // Two disk-persisted definitions are always treated as different.
    final boolean differsFrom(CacheDefinition other) {
        // Resolved persistence is compared first, so unset (0) and MEMORY (2) match. Filters count
        // as different when the references differ and this filter is null or not equal.
        // Referencing maps are compared by identity, so two separate maps with equal content still
        // differ. Example: both unset, each with filter "a>1", and the same map gives false.
        return other.resolvePersistence() != this.resolvePersistence() ? true : other.resolvePersistence() != 3 && this.resolvePersistence() != 3 ? (other.filter != this.filter ? this.filter == null || !this.filter.equals(other.filter) : false) ? true : other.referencing != this.referencing : true;
    }

    final void setRefreshMode(int refreshMode) {
        this.refreshMode = refreshMode;
    }

    public int getRefreshMode() {
        return this.refreshMode;
    }

    /**
     * Falls back in two steps: this cache's mode, then the table adapter's mode, then the static
     * default of 1. For example, an unset cache on an adapter with mode 3 gives 3.
     */
    public int resolveRefreshMode() {
        if (this.refreshMode == 0) {
            int adapterRefreshMode = this.table.getAdapter().getRefreshMode();
            return adapterRefreshMode == 0 ? defaultRefreshMode : adapterRefreshMode;
        } else {
            return this.refreshMode;
        }
    }

    final void setPersistence(int persistence) {
        this.persistence = persistence;
    }

    public int getPersistence() {
        return this.persistence;
    }

    public int resolvePersistence() {
        // Unset persistence resolves to MEMORY (2).
        return this.persistence == 0 ? 2 : this.persistence;
    }

    final void setCallLimit(int callLimit) {
        this.callLimit = callLimit;
    }

    public int getCallLimit() {
        return this.callLimit;
    }

    public int resolveCallLimit() {
        // -1 resolves to the static default of 0.
        return this.callLimit == -1 ? defaultCallLimit : this.callLimit;
    }

    final void setInitialCheck(int initialCheck) {
        this.initialCheck = initialCheck;
    }

    final int getInitialCheck() {
        return this.initialCheck;
    }

    final int resolveInitialCheck() {
        // Unset (0) resolves to FIRSTUSE (1).
        return this.initialCheck == 0 ? defaultInitialCheck : this.initialCheck;
    }

    final void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
        // Example: 30 gives 1,800,000 ms, and -1 gives the 720-minute default of 43,200,000 ms.
        this.refreshIntervalMillis = (long) (refreshInterval == -1 ? 720 : refreshInterval) * 60000L;
    }

    final int getRefreshInterval() {
        return this.refreshInterval;
    }

    final int resolveRefreshInterval() {
        return this.refreshInterval == -1 ? 720 : this.refreshInterval;
    }

    final long getRefreshIntervalMillis() {
        return this.refreshIntervalMillis;
    }

    final HashMap<TableMetadata, Adapter> getReferencing() {
        return this.referencing;
    }

    final void setReferencing(HashMap<TableMetadata, Adapter> referencing) {
        this.referencing = referencing;
    }

    final boolean references(TableMetadata candidate) {
        // The own-table check uses identity; referenced tables are found as map keys.
        if (candidate == this.table) {
            return true;
        } else {
            return this.referencing != null ? this.referencing.containsKey(candidate) : false;
        }
    }

    /**
     * Builds the text from raw values, so unset settings are left out. For example, an interval of
     * 30 and persistence 3 give CREATE CACHE ON T REFRESH_INTERVAL 30 M PERSIST DISK. tableName is
     * appended as given, without quoting.
     */
    final String toSql(String tableName) {
        StringBuilder builder = new StringBuilder(128);
        builder.append("CREATE").append(' ').append("CACHE").append(' ').append("ON").append(' ');
        builder.append(tableName);
        if (this.referencing != null) {
            builder.append(' ').append("REFERENCING").append(' ').append("(");
            boolean first = true;

            // Entries follow HashMap iteration order, so the REFERENCING list is not in insertion
            // order.
            for (Map.Entry<TableMetadata, Adapter> entry : this.referencing.entrySet()) {
                TableMetadata column = entry.getKey();
                Adapter relationship = entry.getValue();
                if (!first) {
                    builder.append(", ");
                } else {
                    first = false;
                }

                String qname = column.getName();
                // Each part of a column.relationship pair is quoted only when IdentifierUtil
                // reports that it needs quoting.
                boolean quoted = IdentifierUtil.needsQuoting(qname);
                if (quoted) {
                    builder.append("\"");
                }

                builder.append(qname);
                if (quoted) {
                    builder.append("\"");
                }

                builder.append(".");
                qname = relationship.getName();
                quoted = IdentifierUtil.needsQuoting(qname);
                if (quoted) {
                    builder.append("\"");
                }

                builder.append(qname);
                if (quoted) {
                    builder.append("\"");
                }
            }

            builder.append(")");
        }

        // This one local holds each setting in turn, not only minutes.
        int minutes = this.getRefreshInterval();
        if (minutes != -1) {
            builder.append(' ').append("REFRESH_INTERVAL").append(' ').append(minutes).append(' ').append("M");
        }

        minutes = this.getInitialCheck();
        if (minutes != 0) {
            builder.append(' ').append("INITIAL_CHECK").append(' ');
            // Any non-zero value other than 2 is written as FIRSTUSE.
            if (minutes == 2) {
                builder.append("ONFIRSTCONNECT");
            } else {
                builder.append("FIRSTUSE");
            }
        }

        minutes = this.getPersistence();
        if (minutes != 0) {
            builder.append(' ').append("PERSIST").append(' ');
            if (minutes == 1) {
                builder.append("TEMPORARY");
            } else if (minutes == 3) {
                builder.append("DISK");
            } else {
                // Any other non-zero value, 2 included, is written as MEMORY.
                builder.append("MEMORY");
            }
        }

        // Only the disabled state is written; enabled is left implied.
        if (!this.enabled) {
            builder.append(' ').append("ENABLED").append(' ').append("FALSE");
        }

        minutes = this.getCallLimit();
        if (minutes != -1) {
            builder.append(' ').append("CALL_LIMIT").append(' ').append(minutes);
        }

        minutes = this.getRefreshMode();
        if (minutes != 0) {
            builder.append(' ').append("REFRESH_MODE").append(' ');
            // The mode is written as its number.
            builder.append(minutes);
        }

        if (this.filter != null) {
            builder.append(' ').append("FILTER").append(' ').append("(");
            // The filter text goes inside the parentheses verbatim.
            builder.append(this.filter);
            builder.append(")");
        }

        return builder.toString();
    }

    public TableMetadata getTable() {
        return this.table;
    }

    static {
        // Defaults read by resolveInitialCheck, resolveRefreshMode and resolveCallLimit.
        defaultInitialCheck = 1;
        defaultRefreshMode = 1;
        defaultCallLimit = 0;
    }
}
