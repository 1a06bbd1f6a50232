package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.lib.RowIterator;

/** A session of the SQL engine, as the native metadata reads the engine's own metadata through it. */
public interface DatabaseSession
{
    /** Routines (RoutineRow rows) of the engine's metadata. */
    int ROUTINES = 24;

    /** The rows of one of the engine's metadata tables (such as ROUTINES); all or only the session's own. */
    RowIterator getMetadataRows(int table, boolean all);
}
