package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableRelation;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Catalog;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.DatabaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.IdentifierQuoter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ScanPlan;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation of a local table cache definition.
 * <p>
 * The definition specifies how the data of {@link #table} is cached.
 * 
 */
public class CacheDefinition
{
    static String footprint = "$Revision$";

    /**
     * Indicates that the cache was either newly created or is getting
     * refreshed based on the first reference to the cache.
     */
    public static final int CAUSE_FIRST_USE = 0;

    /**
     * Indicates that the cache was either newly created or is getting
     * refreshed based on the connect of a session.
     */
    public static final int CAUSE_CONNECT = 1;

    /**
     * Indicates that the cache is getting refreshed explicitly by a command.
     */
    public static final int CAUSE_EXPLICIT = 2;

    // Valid values for persistMode field...
    /** Indicate that the cache should be memory resident */
    public static final int PERSIST_MEMORY = 0;

    /** Indicate that the cache is only needed for the duration of a session */
    public static final int PERSIST_TEMPORARY = 1;

    /**
     * Indicate that the cache is shared between sessions. This is the
     * effective mode when no persist mode is set.
     */
    public static final int PERSIST_SHARED = 2;

    /**
     * Indicates that the cache should be stored on disk.
     */
    public static final int PERSIST_DISK = 3;

    // Valid values for initialCheck field...
    /** No initial check set */
    public static final int INITIAL_CHECK_NONE = 0;

    /**
     * Causes the cache to be checked on first use
     */
    public static final int INITIAL_CHECK_FIRST_USE = 1;

    /**
     * Causes the cache to be checked on the first connect
     */
    public static final int INITIAL_CHECK_ON_FIRST_CONNECT = 2;

    // Valid values for refreshMode field...
    /** Indicates that the cache refresh mode should be automatically resolved */
    public static final int REFRESH_MODE_AUTO = 0;

    /** Indicates that the cache should never be refreshed */
    public static final int REFRESH_MODE_NONE = 1;

    /**
     * Indicate that new records should be appended to the local cache
     */
    public static final int REFRESH_MODE_APPEND = 2;

    /**
     * Indicate that records changed since the last refresh should be
     * loaded into the local cache
     */
    public static final int REFRESH_MODE_INCREMENTAL = 3;

    /**
     * Indicates that the entire table should be reloaded from the remote
     * system
     */
    public static final int REFRESH_MODE_FULL = 4;

    /** Default refresh interval in minutes */
    public static final int DEFAULT_REFRESH_INTERVAL = 720; // Refresh in 12
                                                            // hours

    // Values for fetch phase
    private static final int STATE_LOADED = 2;
    private static final int STATE_LOADING = 1;
    private static final int STATE_REFRESHING = 4;

    private static final int STATE_UNLOADED = 0;

    /**
     * information associated with the attached database
     */
    public DatabaseConnection connectionInfo;

    /** Filter expression of the cache */
    public String filter;

    /**
     * -1 means unset. refreshIntervalMillis is kept in step by setRefreshInterval; while unset it
     * holds the default, 720 * 60000 = 43,200,000 ms.
     */
    private int refreshInterval = -1;
    private long refreshIntervalMillis = DEFAULT_REFRESH_INTERVAL * 60000L;

    /**
     * PERSIST_MEMORY is 0, the same value as unset. getEffectivePersistMode therefore reports it
     * as PERSIST_SHARED, and toCreateSql writes no PERSIST clause for it.
     */
    private int persistMode = CacheDefinition.PERSIST_MEMORY;

    private int initialCheck = CacheDefinition.INITIAL_CHECK_NONE;

    private int refreshMode = CacheDefinition.REFRESH_MODE_AUTO;

    /**
     * -1 means no limit.
     */
    private int callLimit = -1;

    // Different external tables can be referenced in the CACHE ON <table> REFERENCING clause
    private HashMap<TableMeta, TableRelation> referencedMappings;

    private HashMap<TableMeta, ScanPlan> cacheContexts;

    public boolean enabled = true;

    private ScanPlan cacheContext;

    public TableMeta table;

    private boolean needsRefresh;

    /**
     * The other settings start unset: interval and call limit at -1, and persist mode, initial
     * check and refresh mode at 0.
     */
    public CacheDefinition(TableMeta m)
    {
        this.table = m;
    }

    /**
     * Re-resolves the table and every referenced table and column by name against cm. A new map
     * replaces referencedMappings instead of editing it, because copies share the old map. Entries
     * that resolve to the same table collapse into one.
     */
    public void remapNames(MetaMap cm)
    {
        HashMap<TableMeta, TableRelation> temp;
        Set<Map.Entry<TableMeta, TableRelation>> es;
        TableMeta key;
        TableRelation value;

        table = cm.findTable(table.getCatalog().getName(), table.getName());

        if (referencedMappings != null)
        {
            temp = new HashMap<>();
            es = referencedMappings.entrySet();
            for (Map.Entry<TableMeta, TableRelation> e : es)
            {
                key = e.getKey();
                value = e.getValue();
                temp.put(cm.findTable(key.getCatalog().getName(), key.getName()), cm.findRelationship(value.getName()));
            }
            referencedMappings = temp;
        }
    }

    /**
     * Get a copy of this definition.
     * <p>
     * The copy shares the table, the cache contexts and the referenced
     * mappings with the original.
     * 
     * @return A copy of the original
     * 
     */
    public CacheDefinition copy()
    {
        CacheDefinition ret;

        ret = new CacheDefinition(this.table);
        ret.filter = filter;
        ret.setRefreshInterval(refreshInterval);
        ret.persistMode = persistMode;
        ret.initialCheck = initialCheck;
        ret.refreshMode = refreshMode;
        ret.callLimit = callLimit;

        ret.enabled = enabled;
        ret.cacheContext = cacheContext;

        ret.referencedMappings = referencedMappings;
        ret.cacheContexts = cacheContexts;

        return ret;
    }

    /**
     * Returns true if this differs from other in any way that cares
     * 
     * @param other
     * @return True if this definition differs from other
     */
    public boolean differsFrom(CacheDefinition other)
    {
        if (other.getEffectivePersistMode() != this.getEffectivePersistMode())
        {
            return true;
        }
        // The reference check covers two nulls or the same string. Otherwise a null on either side
        // counts as differing.
        if ((other.filter != this.filter) && ((this.filter == null) || (!this.filter.equals(other.filter))))
        {
            return true;
        }
        // Identity comparison: a copy that still shares this map does not differ, while an equal
        // but separate map does.
        return other.referencedMappings != referencedMappings;
    }

    // Facilities to set, unset, and check access to the REFRESH MODE

    /**
     * Set the cache refresh mode to use
     * 
     * @param i
     *            The cache refresh mode to use
     */
    public void setRefreshMode(int i)
    {
        refreshMode = i;
    }

    /**
     * Get the specific refresh mode the user had set
     * 
     * @return The specific refresh mode the user had set
     */
    public int getRefreshMode() 
    {
        return refreshMode;
    }

    /**
     * Get the specific cache refresh mode the user had set (if the user had set one),
     * or the default refresh mode for the {@link TableMeta#getMetaNative() meta
     * native} if the user had not set a specific refresh mode.
     * 
     * @return The effective cache refresh mode to use
     */
    public int getEffectiveRefreshMode() 
    {
        // 0 is REFRESH_MODE_AUTO. It defers to the meta native's default, and if that is also 0
        // the table is reloaded in full.
        if (refreshMode == 0)
        {
            int mm;
            mm = (table).getMetaNative().getDefaultRefreshMode();
            if (mm == 0) return REFRESH_MODE_FULL;
            else return mm;
        }

        return refreshMode;
    }

    // Facilities to set, unset, and check access to the PERSIST MODE

    /**
     * Set the cache persistence mode to use
     * 
     * @param i
     *            The cache persistence mode to use
     */
    public void setPersistMode(int i)
    {
        persistMode = i;
    }

    /**
     * Get the specific persist mode the user had set
     * 
     * @return The specific persist mode the user had set
     */
    public int getPersistMode() 
    {
        return persistMode;
    }

    /**
     * Get the specific cache persistence mode the user had set (if the user
     * had set one), or the default persistence mode if the user had not set
     * a specific persistence mode.
     * 
     * @return The effective cache persistence mode to use
     */
    public int getEffectivePersistMode() 
    {
        return persistMode == 0 ? PERSIST_SHARED : persistMode;
    }

    // Facilities to set, unset, and check access to the CALL LIMIT

    /**
     * Set the call limit. A value of -1 means no limit
     * 
     * @param i
     *            The call limit
     */
    public void setCallLimit(int i)
    {
        callLimit = i;
    }

    /**
     * Get the specific call limit set by the user
     * 
     * @return the call limit set by the use or -1 if none has been set
     */
    public int getCallLimit() 
    {
        return callLimit;
    }

    /**
     * Get the specific call limit set by the user, or 0 if none has been set
     * 
     * @return The effective call limit
     */
    public int getEffectiveCallLimit() 
    {
        // Unset (-1) is reported as 0.
        return callLimit == -1 ? 0 : callLimit;
    } 

    // Facilities to set, unset, and check access to the INITIAL CHECK

    /**
     * Set the cache initial check mode to use
     * 
     * @param i
     *            The cache initial check mode to use
     */
    public void setInitialCheck(int i)
    {
        initialCheck = i;
    }

    /**
     * Get the specific initial check mode the user had set
     * 
     * @return The specific initial check mode the user had set
     */
    public int getInitialCheck()
    {
        return initialCheck;
    }

    /**
     * Get the specific cache initial check mode the user had set (if the user
     * had set one), or the default initial check mode if the user had not set
     * a specific initial check mode.
     * 
     * @return The effective cache initial check mode to use
     */
    public int getEffectiveInitialCheck()
    {
        // Unset (0) behaves as INITIAL_CHECK_FIRST_USE.
        return (initialCheck == 0 ? INITIAL_CHECK_FIRST_USE : initialCheck);
    }

    // Facilities to set, unset, and check access to the REFRESH INTERVAL
    /**
     * Set the cache refresh interval in minutes.
     * 
     * <p>
     * Setting this to -1 unsets the interval so that the default refresh
     * interval is used.
     * 
     * @param i
     *            The refresh interval in minutes
     */
    public void setRefreshInterval(int i)
    {
        // The raw value is kept, so -1 stays distinguishable from an explicit 720. Only the
        // millisecond value falls back to the default.
        refreshInterval = i;
        if (i == -1)
        {
            i = DEFAULT_REFRESH_INTERVAL;
        }
        // Multiplied as long: as int, anything above 35,791 minutes would overflow. Example: 30
        // minutes gives 1,800,000 ms.
        refreshIntervalMillis = i * 60000L;
    }

    /**
     * Get the specific cache refresh interval the user had set
     * 
     * @return The cache refresh interval the user had set or -1
     */
    public int getRefreshInterval() 
    {
        return refreshInterval;
    }

    /**
     * Get the specific cache refresh interval the user had set (if the user had
     * set one), or the default refresh interval if the user had not set a
     * specific interval value.
     * 
     * @return The effective cache refresh interval in minutes
     * 
     */
    public int getEffectiveRefreshInterval() 
    {
        return (refreshInterval == -1 ? DEFAULT_REFRESH_INTERVAL : refreshInterval);
    }

    /**
     * Get the effective cache refresh interval in milliseconds.
     * 
     * @return The effective cache refresh interval in milliseconds
     */
    long getRefreshIntervalMillis() 
    {
        return refreshIntervalMillis;
    }

    // Facilities to referenced tables mappings

    /**
     * Get the map of referenced tables of the <em>REFERENCING</em> clause.
     * 
     * @return The referenced tables map, or null if there is none
     */
    public HashMap<TableMeta, TableRelation> getReferencedMappings()
    {
        return referencedMappings;
    }

    /**
     * Set the map of referenced tables of the <em>REFERENCING</em> clause.
     * 
     * @param referencedMappings
     */
    public void setReferencedMappings(HashMap<TableMeta, TableRelation> referencedMappings) 
    {
        this.referencedMappings = referencedMappings;
    }

    public HashMap<TableMeta, ScanPlan> getCacheContexts()
    {
        return cacheContexts;
    }

    public void setCacheContexts(HashMap<TableMeta, ScanPlan> cacheContexts)
    {
        this.cacheContexts = cacheContexts;
    }

    /**
     * Set the specific cache definition context to use during cache refreshes.
     * 
     * @param cacheContext the specific context to use during cache refresh
     */
    public void setCacheContext(ScanPlan cacheContext) 
    {
        this.cacheContext = cacheContext;
    }

    public ScanPlan getCacheContext() 
    {
        return cacheContext;
    }

    /**
     * Returns true if this cache definition directly references the
     * {@link TableMeta} (i.e. is one the cached tables) or if it
     * indirectly references the table (reference tables in the cache
     * definition).
     * 
     * @param table A {@link TableMeta} object
     * @return true if this definition directly or indirectly references the table
     */
    public boolean referencesTable(TableMeta table) 
    {
        // The cached table is matched by identity; referenced tables use the map's key lookup.
        if (table == this.table)
        {
            return true;
        }
        else if (referencedMappings != null)
        {
            return referencedMappings.containsKey(table);
        }
        else
        {
            return false;
        }
    }

    /**
     * Builds a CREATE CACHE statement for tab, which is inserted as given. Only settings that are
     * not unset are appended, in a fixed order. Example: a 30-minute interval on a disabled cache
     * gives "CREATE CACHE ON T REFRESH_INTERVAL 30 M ENABLED FALSE".
     */
    String toCreateSql(String tab)
    {
        StringBuilder sb;
        int i;

        sb = new StringBuilder(128);

        sb.append("CREATE").append(' ').append("CACHE").append(' ').append("ON").append(' ');

        sb.append(tab);

        // Add referencing clause to create cache
        if (referencedMappings != null)
        {
            boolean first = true;
            Catalog current;
            String s;
            boolean quoted;

            sb.append(' ').append("REFERENCING").append(' ').append("(");
            // Entries follow HashMap iteration order, not the order in which they were added.
            for (Map.Entry<TableMeta, TableRelation> entry : referencedMappings.entrySet())
            {
                TableMeta key;
                TableRelation value;

                key = entry.getKey();
                value = entry.getValue();

                // Quoting rules come from the database of the session that owns each referenced
                // table's catalog.
                current = key.getCatalog().getOwner().getParent().getCatalog();

                if (!first)
                {
                    sb.append(", ");
                }
                else
                {
                    first = false;
                }

                s = key.getName();
                // Table and column are quoted separately, only where each needs it. Example: "my
                // table".ID.
                quoted = IdentifierQuoter.needsQuoting(s, current);

                if (quoted)
                {
                    sb.append("\"");
                }
                sb.append(s);
                if (quoted)
                {
                    sb.append("\"");
                }

                sb.append(".");

                s = value.getName();
                quoted = IdentifierQuoter.needsQuoting(s, current);

                if (quoted)
                {
                    sb.append("\"");
                }
                sb.append(s);

                if (quoted)
                {
                    sb.append("\"");
                }
            }
            sb.append(")");
        }

        i = getRefreshInterval();
        if (i != -1)
        {
            sb.append(' ').append("REFRESH_INTERVAL").append(' ').append(i).append(' ').append("M");
        }

        i = getInitialCheck();
        // Any nonzero value other than INITIAL_CHECK_ON_FIRST_CONNECT is written as FIRSTUSE.
        if (i != 0)
        {
            sb.append(' ').append("INITIAL_CHECK").append(' ');
            if (i == INITIAL_CHECK_ON_FIRST_CONNECT)
            {
                sb.append("ONFIRSTCONNECT");
            }
            else
            {
                sb.append("FIRSTUSE");
            }
        }

        i = getPersistMode();
        if (i != 0)
        {
            sb.append(' ').append("PERSIST").append(' ');
            if (i == PERSIST_TEMPORARY)
            {
                sb.append("TEMPORARY");
            }
            else if (i == PERSIST_DISK)
            {
                sb.append("DISK");
            }
            else
            {
                sb.append("MEMORY");
            }
        }

        if (!enabled)
        {
            sb.append(' ').append("ENABLED").append(' ').append("FALSE");
        }

        i = getCallLimit();
        if (i != -1)
        {
            sb.append(' ').append("CALL_LIMIT").append(' ').append(i);
        }

        i = getRefreshMode();
        if (i != REFRESH_MODE_AUTO)
        {
            sb.append(' ').append("REFRESH_MODE").append(' ');
            // The mode is written as its number. Example: REFRESH_MODE 3 for incremental.
            sb.append(i);
        }

        if (filter != null)
        {
            sb.append(' ').append("FILTER").append(' ').append("(");
            // The filter text is inserted verbatim inside the parentheses.
            sb.append(filter);
            sb.append(")");
        }

        return sb.toString();
    }

    public TableMeta getTable()
    {
        return this.table;
    }

    /**
     * Set whether the table needs refresh or not
     * @param value Whether the table needs refresh
     */
    public void setNeedsRefresh(boolean value)
    {
        needsRefresh = value;
        return;
    }

    /**
     * Is the table marked to need refresh
     * @return whether it needs refresh or not
     */
    public boolean isNeedsRefresh()
    {
        return needsRefresh;
    }
}
