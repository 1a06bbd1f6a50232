package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.FilePersistence;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistenceLayer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistenceTimer;

import java.util.logging.Logger;

/**
 * A database as the driver's metadata, adapter and file layers see it: its properties, metadata,
 * names, logger and files, and the switches those layers read.
 */
public abstract class ClientSession {

    public HsqlProperties props;
    public Logger logger;
    public MetaDatabase metaDatabase;
    public Names names;
    /** The database's files and event log; it also makes the indexes of the engine's tables. */
    public PersistenceLayer persistenceLayer;
    /** The ids of the stores of the database's tables and indexes. */
    public PersistenceTimer persistenceTimer;

    public abstract FilePersistence getPersistence();

    public abstract String getParentPath();

    public abstract DatabaseURLType getUrlType();

    public abstract boolean isFeatureEnabled(int feature);

    public abstract void setLowerCaseIdentifiers(int mode);

    /** The store the database's files are kept in. */
    public FilePersistence getFilePersistence() {
        return getPersistence();
    }

    /** The directory the database's files are in. */
    public String getFileSystemPath() {
        return getParentPath();
    }

    /** Whether the feature bit is set (Database.FEATURE_*). */
    public boolean hasFlag(int feature) {
        return isFeatureEnabled(feature);
    }

    /** 1 keeps identifiers in lower case, any other value in upper case. */
    public void setIdentifierCase(Integer mode) {
        setLowerCaseIdentifiers(mode.intValue());
    }
}
