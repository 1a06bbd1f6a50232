package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * Parses the refreshdirtycache and refreshschema options for a data source.
 */
public abstract class RefreshSettings extends OptionsParser {

    static String revision3 = "$Revision$";

    public static final int DIRTY_CACHE_OFF = 0;

    public static final int DIRTY_CACHE_ON = 1;

    /**
     * Dirty cache refresh is on unless the option says otherwise.
     */
    public static final int DIRTY_CACHE_DEFAULT = DIRTY_CACHE_ON;

    public static final boolean SCHEMA_REFRESH_DEFAULT = false;

    public static final String REFRESH_DIRTY_CACHE = "refreshdirtycache";

    public static final String REFRESH_SCHEMA = "refreshschema";

    static {
      // Both keys are registered once, when the class is first initialized.
      registerKey(REFRESH_DIRTY_CACHE);
      registerKey(REFRESH_SCHEMA);
    }

    private int refreshDirtyCache;

    private boolean refreshSchema;

    protected RefreshSettings(String dsn, ErrorFactory options) throws SchemaException {
      super(dsn, options);
    }

    /** Reads the refresh options.
     *
     */
    @Override
    protected void validate() throws SchemaException {

      // Until this runs, the fields keep Java defaults: dirty cache 0 (off) and schema refresh
      // false.
      refreshDirtyCache = getIntOption(REFRESH_DIRTY_CACHE, DIRTY_CACHE_DEFAULT);
      refreshSchema = getBooleanOption(REFRESH_SCHEMA, Boolean.valueOf(SCHEMA_REFRESH_DEFAULT));
    }

    public abstract String getSettingsKey();

    /** Get the Refresh Dirty Cache setting
     *
     * @return Refresh Dirty Cache setting value
     */
    public int getDirtyCacheMode() {
      return refreshDirtyCache;
    }

    /**
     * Flag indicating whether the refreshschema option is set.
     *
     * @return Boolean refreshschema
     */
    public boolean isRefreshSchema() {
      return refreshSchema;
    }

    /** The refresh options as the adapters system table shows them. */
    public String getValue() {
      return REFRESH_DIRTY_CACHE + "=" + refreshDirtyCache + ";" + REFRESH_SCHEMA + "=" + refreshSchema;
    }
} // end refreshsettings
