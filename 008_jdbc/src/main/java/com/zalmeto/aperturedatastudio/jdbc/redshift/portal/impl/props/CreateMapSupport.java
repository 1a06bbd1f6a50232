package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props;

import java.util.Properties;

final class CreateMapSupport
{
    private CreateMapSupport() {}

    /** The "createmap" option of parsed connection properties, or null. */
    static String getCreateMap(Properties properties)
    {
        return properties.getProperty("createmap");
    }
}
