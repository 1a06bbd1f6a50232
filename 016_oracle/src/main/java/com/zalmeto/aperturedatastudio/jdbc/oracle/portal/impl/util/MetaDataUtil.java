package com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Questions about the server's metadata model.
 */
public final class MetaDataUtil {
    private MetaDataUtil() {
    }

    /** True when tables are qualified by catalog in data manipulation statements. */
    public static boolean usesCatalogs(DatabaseMetaData metaData) throws SQLException {
        return metaData.supportsCatalogsInDataManipulation();
    }
}
