package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.ddtek.portal.api.ResponseAPI;

import java.sql.Driver;

/** The java.sql.Driver of a driver class; the configuration UI sends its requests to it. */
public abstract class BaseDriver implements Driver {

    /** Answers the configuration UI's GET of path. */
    public abstract ResponseAPI executeGetForUI(String path);

    /** Answers the configuration UI's POST of content to path. */
    public abstract ResponseAPI executePostForUI(String path, byte[] content);
}
