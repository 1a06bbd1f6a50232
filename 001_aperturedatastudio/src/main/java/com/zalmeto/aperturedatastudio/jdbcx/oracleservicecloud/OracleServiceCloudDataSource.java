package com.zalmeto.aperturedatastudio.jdbcx.oracleservicecloud;

import com.zalmeto.aperturedatastudio.jdbc.oracleservicecloud.OracleServiceCloudDriver;
import com.zalmeto.aperturedatastudio.jdbcx.rightnowcloud.CloudDataSource;
import com.zalmeto.aperturedatastudio.jdbcx.rightnowcloud.CloudDataSourceReferenceLoader;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The data source of the Oracle Service Cloud driver; its JNDI reference is loaded by
 * CloudDataSourceReferenceLoader.
 */
public class OracleServiceCloudDataSource extends CloudDataSource {

    private static final long serialVersionUID = 1L;

    /** Read-only unless set otherwise, as the driver's readonly option is. */
    public OracleServiceCloudDataSource() {
        setReadOnly(true);
    }

    @Override
    protected String getActualDatabaseName() {
        return "oracleservicecloud";
    }

    @Override
    protected String getFactoryClassName() {
        return CloudDataSourceReferenceLoader.class.getName();
    }

    @Override
    protected Connection connect(String nameValuePairs, Properties info) throws SQLException {
        return new OracleServiceCloudDriver().connect("jdbc:zalmeto:oracleservicecloud:" + nameValuePairs, info);
    }
}
