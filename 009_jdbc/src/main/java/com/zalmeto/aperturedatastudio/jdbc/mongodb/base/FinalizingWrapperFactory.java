/*
 * Creates the statement, result set and database metadata wrappers by loading the class named in a
 * static field and calling its no-argument constructor through reflection, then initializing it.
 * Any exception while loading, instantiating or casting is swallowed and the method returns null.
 * In the metadata and statement methods, init runs inside the same try, so an init failure is
 * swallowed too and the created instance is still returned. The two result set methods call init
 * outside the try, so its SQLException reaches the caller.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseConnectionWrapper;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Factory to support finalizer injection.
 *
 *
 * Factory for object wrappers - the wrapper classes are loaded by name and all contain finalizers.
 */
public class FinalizingWrapperFactory extends ReflectiveClassCreator {
    private static String footprint = "$Revision$";

    /**
     * Package-private and not final, so code in this package can point the factory at other
     * classes. Each class needs an accessible no-argument constructor and must extend the matching
     * base wrapper, otherwise creation yields null.
     */
    static String statementWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseStatementWrapper40WithFinalize";
    static String resultSetWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper40WithFinalize";
    static String databaseMetaDataWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDatabaseMetaDataWrapper40WithFinalize";

    @Override
    public com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDatabaseMetaDataWrapper createDatabaseMetaDataWrapper(
            final DatabaseMetaData databaseMetaData, final BaseConnectionWrapper connectionWrapper) {
        com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDatabaseMetaDataWrapper databaseMetaDataWrapper = null;

        try {
            // Init runs inside the try, so if it throws, the already-assigned wrapper is returned
            // anyway.
            databaseMetaDataWrapper = (com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDatabaseMetaDataWrapper)Class.forName(databaseMetaDataWrapperClassName).newInstance();
            databaseMetaDataWrapper.init(databaseMetaData, connectionWrapper);
        } catch (Exception ignore) {
        	//XXX ignore really??
        }

        return databaseMetaDataWrapper;
    }

    @Override
    public com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper createResultSetWrapper(
            final com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseStatementWrapper statement, final ResultSet resultset,
            final BaseConnectionWrapper connectionWrapper) throws SQLException {
        com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper resultsetWrapper = null;

        try {
            // Created by reflection, then init with the statement. A failure to create returns
            // null; an exception from init reaches the caller.
            resultsetWrapper = (com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper)Class.forName(resultSetWrapperClassName).newInstance();
        } catch (Exception ignore) {
        	//XXX ignore really??
        }
        // Needed because a failed reflective creation leaves resultsetWrapper null; init is then
        // skipped and null is returned.
        if (resultsetWrapper != null)
            resultsetWrapper.initForStatement(statement, resultset, connectionWrapper);

        return resultsetWrapper;
    }

    @Override
    public com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper createResultSetWrapper(final ResultSet resultset,
            final BaseConnectionWrapper connectionWrapper) throws SQLException {
        com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper resultsetWrapper = null;

        try {
            resultsetWrapper = (com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper)Class.forName(resultSetWrapperClassName).newInstance();
        } catch (Exception ignore) {
        	//XXX ignore really??
        }
        // Same split as the statement-aware variant: creation failures give null, while an
        // SQLException from init propagates.
        if (resultsetWrapper != null)
            resultsetWrapper.init(resultset, connectionWrapper);

        return resultsetWrapper;
    }

    @Override
    public com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseStatementWrapper createStatementWrapper(final BaseConnectionWrapper connectionWrapper,
            final Statement statement) {
        com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseStatementWrapper statementWrapper = null;

        try {
            // As with metadata, an exception from init is swallowed and the created instance is
            // still returned.
            statementWrapper = (com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseStatementWrapper)Class.forName(statementWrapperClassName).newInstance();
            statementWrapper.init(connectionWrapper, statement);
        } catch (Exception ignore) {
        	//XXX ignore really??
        }

        return statementWrapper;
    }
}
