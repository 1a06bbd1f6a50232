package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;

/** getTables through SHOW and DESCRIBE, the plugin way; catalogDefault reports no catalog. */
public class TablesResult extends DelegatingResult {
    final boolean catalogDefault;

    public TablesResult(MetadataArgs args, boolean catalogDefault) {
        super(args);
        this.catalogDefault = catalogDefault;
    }

    @Override
    protected HiveResultSet create(HoneycombStatement statement) {
        return new TablesResultSet(statement, args);
    }

    /** With table types given (argument 4), only the tables of those types. */
    @Override
    public boolean next(int bypassFetch) throws java.sql.SQLException {
        String[] types = (String[]) args.getArg(4);
        while (super.next(bypassFetch)) {
            if (null == types || java.util.Arrays.asList(types).contains(((TablesResultSet) delegate).tableType)) return true;
        }
        return false;
    }
}
