package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.util.ArrayList;

/**
 * A list of engine objects, such as the conditions of a query (HSQLDB's HsqlArrayList).
 */
public class ObjectList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
