package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DatabaseMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.JoinRelation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ClientSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ExpressionNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Identifiers;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.MaterializedTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//-----------------------------------------------------------------------------
/**
 * <p>The <code>CacheSettings</code> class holds the settings of a table cache.</p>
 */

public class CacheSettings
{
    static String footprint = "$Revision$";

//
// Public Static Fields
//

    public static final int INITIAL_CHECK_DEFAULT         = 0;
    public static final int INITIAL_CHECK_FIRST_USE       = 1;
    public static final int INITIAL_CHECK_ON_CONNECT      = 2;

    public static final int PERSIST_MODE_DEFAULT          = 0;
    public static final int PERSIST_MODE_TEMPORARY        = 1;
    public static final int PERSIST_MODE_MEMORY           = 2;
    public static final int PERSIST_MODE_DISK             = 3;

    public static final int REFRESH_CAUSE_FIRST_USE       = 0;
    public static final int REFRESH_CAUSE_CONNECT         = 1;
    public static final int REFRESH_CAUSE_COMMAND         = 2;

    public static final int REFRESH_MODE_AUTO             = 0;
    public static final int REFRESH_MODE_FULL             = 1;
    public static final int REFRESH_MODE_APPEND           = 2;
    public static final int REFRESH_MODE_INCREMENTAL      = 3;
    public static final int REFRESH_MODE_RELOAD           = 4;

    /**
     * 720 minutes is 12 hours, the same as the initial refreshIntervalMillis of 43,200,000.
     */
    public static final int DEFAULT_REFRESH_INTERVAL_MINUTES = 720;

    private static final int DEFAULT_PERSIST_MODE         = PERSIST_MODE_MEMORY;
    private static final int DEFAULT_INITIAL_CHECK        = INITIAL_CHECK_FIRST_USE;
    private static final int DEFAULT_REFRESH_MODE         = REFRESH_MODE_RELOAD;
    private static final int DEFAULT_CALL_LIMIT           = 0;


//
// Fields
//

    public ExpressionNode metadataProvider;

    /** The table the cache is intended for */

    public DbTableMeta table;

    /**
     * This is written verbatim inside FILTER ( ) by buildCreateStatement.
     */
    public String filter;

    /** The refresh interval in minutes (-1 for the default) */

    private int refreshInterval = -1;

    /** Millisecond equivalent of the refresh interval */

    private long refreshIntervalMillis = 12L * 60L * 60L * 1000L;

    /** The type of storage used to hold a cache instance generated using this specification */

    private int persistMode = PERSIST_MODE_DEFAULT;

    /** The phase of the first client session at which this cache should be validated */

    private int initialCheck = INITIAL_CHECK_DEFAULT;

    /** The refresh mode */

    private int refreshMode = REFRESH_MODE_AUTO;

    /** The number of client calls to get data from the store before
     *  the cached table is refreshed, or -1 if not set.
     */

    private int callLimit = -1;


    /**
     * When false, buildCreateStatement adds ENABLED FALSE.
     */
    public boolean enabled = true;

    private MaterializedTable compiledStore;

    /**
     * <p>A list of entries identifying other tables that contain data cached in this instance.
     * The key indicates the table whose data should be cached, while the value specifies the
     * relationship in that table that forms the join to this table.</p>
     */

    private HashMap<DbTableMeta, JoinRelation> referencing;

    /** A list of auxiliary caches matching the <code>referencing</code> field */

    private HashMap<DbTableMeta, MaterializedTable> auxStores;

    /** A dirty flag */

    private boolean dirty;


    public CacheSettings(DbTableMeta table)
    {
        this.table = table;
    }


    /**
     * Transform this cache settings object so it refers to the self-consistent database state given by <code>latest</code>.
     * Use this method when there has been a change to the catalog state so existing cache settings
     * objects correctly refer to the up-to-date database metadata objects.
     */

    public void rebind(DatabaseMetadata latest)
    {
        // Relinking the central table definition is easy

        table = latest.getTableByName(table.getSchema().getName(), table.getName());

        // Creating the upgraded list of auxiliary tables is more involved

        if (referencing != null)
        {
            // A new map is built so that every key and join comes from latest. If two old tables
            // resolve to the same new table, the later entry replaces the earlier one.
            HashMap<DbTableMeta, JoinRelation> rebuilt = new HashMap<>();
            Map.Entry<DbTableMeta, JoinRelation> e;
            Iterator<Map.Entry<DbTableMeta, JoinRelation>> it = referencing.entrySet().iterator();
            DbTableMeta table, newTable;
            JoinRelation join;

            while (it.hasNext())
            {
                e = it.next();
                table = e.getKey();
                join = e.getValue();
                newTable = latest.getTableByName(table.getSchema().getName(), table.getName());
                join = latest.getRelationshipByName(join.getName());
                rebuilt.put(newTable, join);
            }
            referencing = rebuilt;
        }
    }


    /**
     * Clone this instance
     */

    public CacheSettings copy()
    {
        // The copy shares the referencing and auxStores maps and the compiled store with this
        // instance. metadataProvider and dirty are not copied, so the clone starts with null and
        // false.
        CacheSettings clone = new CacheSettings(table);
        clone.filter = filter;
        clone.refreshInterval = refreshInterval;
        clone.refreshIntervalMillis = refreshIntervalMillis;
        clone.persistMode = persistMode;
        clone.initialCheck = initialCheck;
        clone.refreshMode = refreshMode;
        clone.callLimit = callLimit;
        clone.enabled = enabled;
        clone.compiledStore = compiledStore;

        clone.referencing = referencing;
        clone.auxStores = auxStores;

        return clone;
    }


    /**
     * Tests if this instance contains functionally significant settings
     * that are different from (i.e. have been modified with respect to)
     * those of the given instance.
     */

    public boolean isChangedFrom(CacheSettings other)
    {
        // Differing effective persist modes count as changed.
        if (other.getEffectivePersistMode() != this.getEffectivePersistMode())
        {
            return true;
        }

        // Two null filters count as unchanged. Otherwise the filters are compared with equals, so
        // a null on one side only counts as changed.
        if ((other.filter != this.filter) && !(this.filter != null && this.filter.equals(other.filter)))
        {
            return true;
        }

        // The maps are compared by reference: an equal but separate map counts as a change. A
        // copy() shares the map, so it compares as unchanged.
        if (other.referencing != this.referencing)
        {
            return true;
        }

        return false;
    }


    public void setRefreshMode(int m)
    {
        refreshMode = m;
    }


    public int getRefreshMode()
    {
        return refreshMode;
    }


    /**
     * Resolves the refresh mode for this cache definition against the configuration
     * settings in the catalog of the table.
     */

    public int getEffectiveRefreshMode()
    {
        // AUTO first defers to the catalog default. If that is also AUTO, it falls back to RELOAD.
        if (refreshMode == REFRESH_MODE_AUTO)
        {
            int cc = table.getCatalog().getDefaultRefreshMode();
            if (cc == REFRESH_MODE_AUTO) cc = DEFAULT_REFRESH_MODE;
            return cc;
        }
        else
        {
            return refreshMode;
        }
    }


    public void setPersistMode(int m)
    {
        persistMode = m;
    }


    public int getPersistMode()
    {
        return persistMode;
    }


    public int getEffectivePersistMode()
    {
        // DEFAULT resolves to MEMORY.
        return (persistMode == PERSIST_MODE_DEFAULT ? PERSIST_MODE_MEMORY : persistMode);
    }


    public void setCallLimit(int limit)
    {
        callLimit = limit;
    }


    public int getCallLimit()
    {
        return callLimit;
    }


    public int getEffectiveCallLimit()
    {
        // An unset limit (-1) resolves to 0.
        return (callLimit == -1 ? 0 : callLimit);
    }


    public void setInitialCheck(int mode)
    {
        initialCheck = mode;
    }


    public int getInitialCheck()
    {
        return initialCheck;
    }


    public int getEffectiveInitialCheck()
    {
        // DEFAULT resolves to FIRST_USE.
        return initialCheck == INITIAL_CHECK_DEFAULT ? INITIAL_CHECK_FIRST_USE : initialCheck;
    }


    public void setRefreshInterval(int minutes)
    {
        // The raw value is kept for getRefreshInterval, and the milliseconds are derived from it.
        // For example, -1 gives 720 minutes, or 43,200,000 ms, and 30 gives 1,800,000 ms. The
        // product is computed in long.
        refreshInterval = minutes;
        if (minutes == -1) minutes = DEFAULT_REFRESH_INTERVAL_MINUTES;
        refreshIntervalMillis = 60000L * (long)minutes;
    }


    public int getRefreshInterval()
    {
        return refreshInterval;
    }


    public int getEffectiveRefreshInterval()
    {
        return refreshInterval == -1 ? DEFAULT_REFRESH_INTERVAL_MINUTES : refreshInterval;
    }


    long getRefreshIntervalMillis()
    {
        return refreshIntervalMillis;
    }


    public HashMap<DbTableMeta, JoinRelation> getReferencing()
    {
        return referencing;
    }


    public void setReferencing(HashMap<DbTableMeta, JoinRelation> tables)
    {
        referencing = tables;
    }


    /**
     * Get the list of materialized table instances corresponding to the secondary
     * tables entered in the <code>referencing</code> field.
     */

    public HashMap<DbTableMeta, MaterializedTable> getAuxStores()
    {
        return auxStores;
    }


    /**
     * Assign a list of materialized table instances corresponding to the secondary
     * tables entered in the <code>referencing</code> field.
     */

    public void setAuxStores(HashMap<DbTableMeta, MaterializedTable> stores)
    {
        auxStores = stores;
    }


    public void setCompiledStore(MaterializedTable z)
    {
        compiledStore = z;
    }


    public MaterializedTable getCompiledStore()
    {
        return compiledStore;
    }


    /**
     * Tests whether the table in this cache definition matches the table given.
     * This method will be 'true' for either the primary table in this instance
     * or any other table included in the 'referencing' clause.
     */

    public boolean hasTable(DbTableMeta table)
    {
        // The main table is matched by identity, while referenced tables are matched by HashMap
        // key lookup.
        if (table == this.table)
        {
            return true;
        }
        else if (referencing != null)
        {
            return referencing.containsKey(table);
        }
        else
        {
            return false;
        }
    }


    /**
     * Builds the CREATE CACHE statement for these settings.
     */

    String buildCreateStatement(String tableName)
    {
        // Only settings that differ from their defaults are written, in a fixed order. For
        // example: CREATE CACHE ON T REFRESH_INTERVAL 30 M PERSIST DISK.
        StringBuilder sql = new StringBuilder(128);
        sql.append("CREATE").append(' ').append("CACHE").append(' ');
        sql.append("ON").append(' ');
        // The table name is appended as given. Only the referenced names below are quoted.
        sql.append(tableName);

        // Build the referencing clause

        if (referencing != null)
        {
            sql.append(' ').append("REFERENCING").append(' '); sql.append("(");
            boolean comma = false;
            Map.Entry<DbTableMeta, JoinRelation> e;
            // The entry order follows HashMap iteration, so the order of the REFERENCING list is
            // not fixed.
            Iterator<Map.Entry<DbTableMeta, JoinRelation>> it = referencing.entrySet().iterator();
            DbTableMeta table;
            JoinRelation join;

            while (it.hasNext())
            {
                e = it.next();
                table = e.getKey();
                join = e.getValue();
                // Each referenced table's own connection session decides whether its names need
                // quotes.
                ClientSession cc = table.getSchema().getDatabase().getParent().getSession();

                if (comma) sql.append(", "); else comma = true;
                String name = table.getName();
                boolean quoted = Identifiers.needsQuotes(name, cc);
                if (quoted) sql.append("\"");
                sql.append(name);
                if (quoted) sql.append("\"");
                sql.append(".");
                name = join.getName();
                quoted = Identifiers.needsQuotes(name, cc);
                if (quoted) sql.append("\"");
                sql.append(name);
                if (quoted) sql.append("\"");
            }
            sql.append(")");
        }

        // Build the refresh interval

        int x = getRefreshInterval();
        if (x != -1)
        {
            sql.append(' ').append("REFRESH_INTERVAL").append(' ').append(x);
            sql.append(' ').append("M");
        }

        // Build the initial check time

        x = getInitialCheck();
        if (x != INITIAL_CHECK_DEFAULT)
        {
            sql.append(' ').append("INITIAL_CHECK").append(' ');
            // Any value other than ON_CONNECT is written as FIRSTUSE.
            if (x == INITIAL_CHECK_ON_CONNECT) sql.append("ONFIRSTCONNECT");
            else sql.append("FIRSTUSE");
        }

        // Build the persist mode

        x = getPersistMode();
        if (x != PERSIST_MODE_DEFAULT)
        {
            sql.append(' ').append("PERSIST").append(' ');
            // Any value other than TEMPORARY or DISK is written as MEMORY.
            if (x == PERSIST_MODE_TEMPORARY) sql.append("TEMPORARY");
            else if (x == PERSIST_MODE_DISK) sql.append("DISK");
            else sql.append("MEMORY");
        }

        // Build the enabled flag if the cache is disabled

        if (!enabled)
        {
            sql.append(' ').append("ENABLED").append(' '); sql.append("FALSE");
        }

        // Build the call limit

        x = getCallLimit();
        if (x != -1)
        {
            sql.append(' ').append("CALL_LIMIT").append(' ').append(x);
        }

        // Build the refresh mode

        x = getRefreshMode();
        if (x != REFRESH_MODE_AUTO)
        {
            // The refresh mode is written as its number, not as a name.
            sql.append(' ').append("REFRESH_MODE").append(' '); sql.append(x);
        }

        // Build the filter condition

        if (filter != null)
        {
            sql.append(' ').append("FILTER").append(' '); sql.append("(");
            sql.append(filter);
            sql.append(")");
        }

        return sql.toString();
    }


    /**
     * Answers the table that is cached in this definition. This is the subject
     * table, not a referencing table.
     */

    public DbTableMeta getTable()
    {
        return table;
    }


    /**
     * Sets the value of the dirty flag
     */

    public void setDirty(boolean d)
    {
        dirty = d;
    }


    /**
     * Gets the value of the dirty flag
     */

    public boolean isDirty()
    {
        return dirty;
    }

}
